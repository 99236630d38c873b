/*
 * A subclass of ErrorResponse that adds nothing, so callers can tell validation failures apart by
 * type.
 */
package com.dorsatix.android.data.crabapi.response

class ValidationErrorResponse : ErrorResponse()
