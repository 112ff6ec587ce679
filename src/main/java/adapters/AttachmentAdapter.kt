package adapters

import android.content.Context
import android.widget.ArrayAdapter
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import operations.MessageOperation

/** The operations a message row allows, listed for a long press. */
class AttachmentAdapter(context: Context, val actions: List<ActionResult>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, actions.map { it.operation.name }) {

    data class ActionResult(val operation: MessageOperation, val message: Message? = null) {
        object Type {
            fun forReply() = ActionResult(MessageOperation.Reply)
        }
    }

    companion object {
        /** Copy for text, reply and edit and delete for sent messages, retry and delete for failed ones. */
        fun actionsFor(message: Message): List<ActionResult> {
            val operations = mutableListOf<MessageOperation>()
            if (!message.content.isNullOrEmpty() || !message.comment.isNullOrEmpty()) operations += MessageOperation.Copy
            if (message.status == Message.f_2.Failure) {
                operations += MessageOperation.Retry
            } else if (message.uniqueID != null) {
                operations += MessageOperation.Reply
                if (!message.isIncoming && message.type == Message.g_2.Text) operations += MessageOperation.Edit
            }
            if (!message.isIncoming) operations += MessageOperation.Delete
            return operations.map { ActionResult(it, message) }
        }
    }
}
