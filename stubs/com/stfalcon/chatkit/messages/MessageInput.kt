// Stand-in for ChatKit's message input (com.stfalcon.chatkit is not served): a text field with an
// attachment button and a send button.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.dorsatix.android.district.R

/**
 * Puts an attachment button, a text field and a send button in a row; send hands the text to the
 * InputListener and clears it only when that returns true.
 */
class MessageInput(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    val inputEditText = EditText(context)
    val button = ImageButton(context)
    private val attachmentButton = ImageButton(context)
    private var inputListener: InputListener? = null

    init {
        attachmentButton.id = R.id.attachmentButton
        attachmentButton.setImageResource(android.R.drawable.ic_input_add)
        button.setImageResource(android.R.drawable.ic_menu_send)
        addView(attachmentButton)
        addView(inputEditText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(button)
        button.setOnClickListener {
            if (inputListener?.onSubmit(inputEditText.text) == true) inputEditText.text.clear()
        }
    }

    fun setInputListener(listener: InputListener?) {
        inputListener = listener
    }

    fun setAttachmentsListener(listener: AttachmentsListener?) {
        attachmentButton.setOnClickListener { listener?.onAddAttachments() }
    }

    interface InputListener {
        fun onSubmit(input: CharSequence?): Boolean
    }

    fun interface AttachmentsListener {
        fun onAddAttachments()
    }
}
