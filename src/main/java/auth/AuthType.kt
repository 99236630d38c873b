package auth

/**
 * How the login code reaches the user: a text message or a call.
 */
enum class AuthType { SMS, CALL }
