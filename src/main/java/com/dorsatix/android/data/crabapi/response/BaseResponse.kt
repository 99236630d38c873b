package com.dorsatix.android.data.crabapi.response

/**
 * What every API call returns: a parsed body, OkResponse or an ErrorResponse.
 */
open class BaseResponse {
    /** Runs [block] when [predicate] holds for this response; returns this response. */
    fun alsoIf(predicate: (BaseResponse) -> Boolean, block: (BaseResponse) -> Unit): BaseResponse {
        if (predicate(this)) block(this)
        return this
    }

    /** Same as [alsoIf]. */
    fun onIf(predicate: (BaseResponse) -> Boolean, block: (BaseResponse) -> Unit) = alsoIf(predicate, block)
}
