/*
 * Lists the two authentication kinds, SMS and CALL.
 */
package auth

enum class AuthType { SMS, CALL }
