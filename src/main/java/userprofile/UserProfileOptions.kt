/*
 * Only holds the nested Field enum, which has the values POSTS, COMMENTS and PLACES.
 */
package userprofile

class UserProfileOptions {
    enum class Field { POSTS, COMMENTS, PLACES }
}
