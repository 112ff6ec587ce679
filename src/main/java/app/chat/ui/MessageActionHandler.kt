/*
 * Routes a message action from the attachment adapter: copying text, passing reply and edit back
 * to the fragment, confirming and carrying out deletes, and resending. Because the class is itself
 * a function of ActionResult, it can serve directly as a callback. A delete takes two steps:
 * handleAction shows a dialog, and only its positive button reaches deleteMessageWithConfirm.
 */
package app.chat.ui

import android.content.DialogInterface
import com.zoho.livechat.android.i_2
import com.zoho.livechat.android.p_2
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.M_2
import operations.MessageOperation
import dialogs.AlertDialogHelper
import adapters.AttachmentAdapter.ActionResult
import utils.ValueUtils

class MessageActionHandler(private val chatFragment: ChatFragment) : (ActionResult) -> Unit {
    override fun invoke(messageOperationData: ActionResult) {
        handleAction(messageOperationData)
    }

    private fun handleAction(messageOperationData: ActionResult) {
        when (messageOperationData.operation) {
            // Copy prefers the content and falls back to the comment. If both are null, or there
            // is no message, nothing is copied.
            MessageOperation.Copy -> {
                (messageOperationData.message?.content ?: messageOperationData.message?.comment)
                    ?.let(LiveChatUtil::copyText)
            }

            // Reply and Edit go back to ChatFragment.handleAction with the same ActionResult.
            MessageOperation.Reply, MessageOperation.Edit -> {
                chatFragment.handleAction(messageOperationData)
            }

            // The dialog is shown only while the fragment has an activity, because requireActivity
            // throws IllegalStateException otherwise.
            MessageOperation.Delete -> {
                if (chatFragment.activity != null) {
                    // The confirmation text depends only on uniqueID: a null or empty value
                    // selects one string and any other value selects the other.
                    AlertDialogHelper.showAlertDialog(
                        context = chatFragment.requireActivity(),
                        title = chatFragment.getString(p_2.T2),
                        message = chatFragment.getString(
                            if (ValueUtils.isNullOrEmpty(
                                    messageOperationData.message?.uniqueID
                                )
                            ) {
                                p_2.Q2
                            } else {
                                p_2.P2
                            }
                        ),
                        positiveButtonText = chatFragment.getString(p_2.S2),
                        positiveButtonListener = { dialogInterface, which -> deleteMessageWithConfirm(messageOperationData, chatFragment, dialogInterface, which) },
                        positiveButtonColor = M_2.e(
                            chatFragment.activity,
                            i_2.u1
                        ),
                        negativeButtonText = chatFragment.getString(p_2.R2),
                        negativeButtonListener = { dialogInterface, which -> dismissDialog(dialogInterface, which) },
                        cancelable = true
                    )
                }
            }
            // Retry resends only when a message is attached.
            MessageOperation.Retry -> {
                messageOperationData.message?.let {
                    chatFragment.resendMessage(it)
                }
            }
            else -> {
                // Any other operation is logged by name and otherwise ignored.
                LiveChatUtil.log("Unhandled message action: ${messageOperationData.operation}")
            }
        }
    }

    /**
     * Runs only from the positive button. The dialog is dismissed before any deletion, and a null
     * message stops here.
     */
    private fun deleteMessageWithConfirm(
        messageOperationData: ActionResult,
        chatFragment: ChatFragment,
        dialog: DialogInterface,
        which: Int
    ) {
        dialog.dismiss()
        messageOperationData.message?.let { messageData ->
            when {
                messageData.conversationId != null -> {
                    when (messageData.status) {
                        // A Failure message that has a conversation ID is deleted through
                        // deleteMessage by chat ID and message ID with an extra true argument,
                        // never through deleteMessageFromRemote.
                        Message.f_2.Failure -> {
                            chatFragment.getChatViewModel()
                                .deleteMessage(
                                    messageData.chatId,
                                    messageData.id,
                                    true
                                )
                        }
                        else -> {
                            // Any other status is deleted remotely, keyed by conversation ID and
                            // uniqueID.
                            chatFragment.getChatViewModel()
                                .deleteMessageFromRemote(
                                    messageData.conversationId,
                                    messageData.uniqueID
                                )
                        }
                    }
                }
                else -> {
                    // Without a conversation ID, the message is deleted by chat ID and message ID,
                    // and its status is not checked.
                    chatFragment.getChatViewModel()
                        .deleteMessage(
                            messageData.chatId,
                            messageData.id
                        )
                }
            }
        }
    }

    /**
     * Negative button handler: it closes the dialog and deletes nothing.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
