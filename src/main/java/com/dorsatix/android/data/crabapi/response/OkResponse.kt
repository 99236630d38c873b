package com.dorsatix.android.data.crabapi.response

/**
 * A successful reply that carries no data.
 */
class OkResponse : BaseResponse()
