package userprofile

/**
 * Options of a user profile request; Field names the part of the profile to expand.
 */
class UserProfileOptions {
    enum class Field { POSTS, COMMENTS, PLACES }
}
