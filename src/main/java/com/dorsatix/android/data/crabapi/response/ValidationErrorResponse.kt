package com.dorsatix.android.data.crabapi.response

/**
 * The body of a 422 reply: {"message": ...}.
 */
class ValidationErrorResponse : ErrorResponse()
