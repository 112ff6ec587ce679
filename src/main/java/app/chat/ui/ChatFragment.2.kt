package app.chat.ui

import android.widget.Toast
import androidx.activity.result.a_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import callbacks.ActionCallback
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SuggestionsUtil
import errors.TransferErrorCode
import java.io.InputStream
import json.GsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.ValueUtils

class ChatFragment : Fragment() {

    // ── Providers ──────────────────────────────────────────────────────────
    private object AnonIdProvider {
        /**
         * A lambda, so the id is fetched fresh on every call instead of being cached.
         */
        val instance: () -> String = { LiveChatUtil.getAnnonID() }
    }

    private object GsonProvider {
        val instance: () -> Gson = { GsonUtil.getGson() }
    }

    // ── ActionCallback ─────────────────────────────────────────────────────
    private inner class ChatActionCallback(private val fragment: ChatFragment) :
        ActionCallback {
        override fun onFailure(errorMessage: String?, errorCode: Int, data: String?) {
            // Runs in the fragment's lifecycle scope, so getString and the toast run on the main
            // thread and are dropped once the fragment is destroyed.
            fragment.lifecycleScope.launch {
                val message = when (errorCode) {
                    TransferErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code -> fragment.getString(R.string.no_online_user_in_department)
                    TransferErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code -> fragment.getString(R.string.chat_transfer_already_in_progress)
                    else -> fragment.getString(R.string.chat_transfer_error)
                }
                MobilistenUtil.showToast(message, Toast.LENGTH_SHORT)
            }
        }
        /**
         * Only failures reach the user; completion and success are ignored.
         */
        override fun onComplete() = Unit
        override fun onSuccess() = Unit
    }

    // ── Attachment result handler ──────────────────────────────────────────
    private fun handleAttachmentResult(result: a_2?) {
        lifecycleScope.launch {
            val uri = result?.a()?.data
            val mimeType = MobilistenUtil.FileInfo.getMimeType(uri)
            val fileName = FileUtil.getFileNameFromUri(uri)
            var uriInputStream: InputStream? = null
            // Any exception here is logged and not rethrown.
            runCatching {
                // Only files below this size are uploaded
                if (ValueUtils.toSizeValue(uri?.let { getFileLength(it) }) < 51200000L) {
                    uriInputStream = readUriStreamOf(uri)
                    withContext(Dispatchers.Main) {
                        uploadAttachment(
                            fileName,
                            mimeType,
                            uriInputStream,
                            ValueUtils.toLongValue(uri?.let { getFileLength(it) })
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showConfirmDialog(false, confirmDialogInterface = { di, _ ->
                            di?.dismiss()
                            onFileTooLargeDialogDismissed()
                        })
                    }
                }
            }.exceptionOrNull()?.let { LiveChatUtil.log(it) }
        }
    }

    // ── Draft message dispatch ─────────────────────────────────────────────
    private fun sendDraftMessage(
        callback: ((Boolean) -> Unit)? = null,
        success: Boolean,
        responseMessage: String?,
        isFromSuggestionsFlow: Boolean = false,
        message: String? = null,
    ) {
        lifecycleScope.launch {
            // The callback gets the result first, before any other step and whatever the outcome.
            callback?.invoke(success)
            if (success) {
                // The draft is cleared only on success.
                getChatData()?.setDraft("")
                var messageId: Long? = null
                var showErrorMessage = true
                var sendTitle = message

                // In the department-only suggestions flow, the typed text is added to the list as
                // its own message, and the department name is what gets sent as the chat request
                // title. The error message is suppressed in that case.
                if (isFromSuggestionsFlow &&
                    LiveChatUtil.hasOnlyDepartmentsSuggestions(SuggestionsUtil.getSuggestions()) &&
                    ValueUtils.isPresent(getChatData()?.getDepartmentName()) &&
                    !getChatData()?.getDepartmentName().isNullOrEmpty()
                ) {
                    createMessage(getChatData(), sendTitle)?.let { errMsg ->
                        messageId = ValueUtils.orDefault(errMsg.getId(), -1L)
                        getChatViewModel().addMessageAsync(errMsg, getFirstVisibleItemPosition() == 0)
                    }
                    sendTitle = getChatData()?.getDepartmentName()
                    showErrorMessage = false
                }

                // The conversation is synced on IO before the input is cleared and the request or
                // text is sent.
                withContext(Dispatchers.IO) { ConversationProvider.syncConversation(getChatData()) }

                chatViewHolder.messageEditText.setText("")
                if (sendTitle != null) {
                    // Nothing is sent when sendTitle is null.
                    if (isFromSuggestionsFlow) showChatRequest(sendTitle, showErrorMessage, messageId)
                    else onTextEntered(sendTitle)
                }
            } else {
                // On failure, a message is shown only when the response carries one.
                if (responseMessage != null) MobilistenUtil.showMessage(responseMessage)
            }
        }
    }

    // ── Message parsing ────────────────────────────────────────────────────
    private suspend fun parseMessage(payload: String?) =
        Message.Parser.parse(payload)

    private suspend fun parseMessagePayload(payload: String?) =
        Message.Parser.parse(payload)
}
