/*
 * A reply type with no data of its own, told apart from other replies only by its class.
 */
package com.dorsatix.android.data.crabapi.response

class OkResponse : BaseResponse()
