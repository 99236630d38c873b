// Stand-in for the Freshchat SDK's outgoing message (not served).
package com.freshchat.consumer.sdk

class FreshchatMessage {
    private var tag: String? = null
    private var message: String? = null

    fun getTag() = tag

    fun setTag(tag: String) = apply { this.tag = tag }

    fun setMessage(message: String) = apply { this.message = message }
}
