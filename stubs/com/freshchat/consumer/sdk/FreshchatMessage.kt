// Stand-in for the Freshchat SDK's outgoing message (not served).
package com.freshchat.consumer.sdk

/**
 * A support-chat message with the tag of the conversation it goes to.
 */
class FreshchatMessage {
    private var tag: String? = null
    private var message: String? = null

    fun getTag() = tag

    fun getMessage() = message

    fun setTag(tag: String) = apply { this.tag = tag }

    fun setMessage(message: String) = apply { this.message = message }
}
