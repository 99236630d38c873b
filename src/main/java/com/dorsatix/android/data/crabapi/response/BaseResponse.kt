/*
 * Root of every reply type. It holds no data; alsoIf runs a step only when the predicate matches
 * the reply and then returns the same reply, so calls can be chained.
 */
package com.dorsatix.android.data.crabapi.response

open class BaseResponse {
    fun alsoIf(predicate: (BaseResponse) -> Boolean, block: (BaseResponse) -> Unit): BaseResponse {
        if (predicate(this)) block(this)
        return this
    }

    /**
     * The same as alsoIf under another name.
     */
    fun onIf(predicate: (BaseResponse) -> Boolean, block: (BaseResponse) -> Unit) = alsoIf(predicate, block)
}
