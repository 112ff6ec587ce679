/*
 * Turns a selected message into a reply by storing its uniqueID in the view model's
 * replyMessageUId and then passing a reply ActionResult that carries the message to
 * ChatFragment.handleAction. A null message is ignored.
 */
package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import adapters.AttachmentAdapter

class ReplyActionHandler(private val chatFragment: ChatFragment) : (Message?) -> Unit {
    override fun invoke(message: Message?) {
        setReplyMessage(message)
    }

    private fun setReplyMessage(message: Message?) {
        if (message != null) {
            // This is set before handleAction runs, so the reply ID is already in place when the
            // fragment handles the reply.
            chatFragment.getChatViewModel().replyMessageUId.value = message.uniqueID
            chatFragment.handleAction(
                AttachmentAdapter.ActionResult.Type.forReply()
                    .copy(message = message)
            )
        }
    }
}
