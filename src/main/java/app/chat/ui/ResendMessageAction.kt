/*
 * Clears the message input, then resends an existing message's content through ResendRequest with
 * the chat's visitor ID and chid, which are null when chat data is missing. The outcome returns
 * through a new ResendCallback bound to the same fragment.
 */
package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resend.ResendRequest

internal class ResendMessageAction(
    private val chatFragment: ChatFragment,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        resendMessage()
    }

    private fun resendMessage() {
        val editText = chatFragment.getChatViewHolder().getMessageEditText()
        // The input is emptied before the request is sent, whatever the resend's later outcome.
        chatFragment.updateInputText(editText, "")

        ResendRequest(
            message = message.content,
            visitorId = chatFragment.getChatData()?.visitorid,
            messageId = message.id,
            chid = chatFragment.getChatData()?.chid,
            callback = ResendCallback(chatFragment)
        ).send()
    }
}
