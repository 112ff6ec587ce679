/*
 * Runs one live-chat conversation screen: it finds or builds the chat named by its "chid"
 * argument, syncs it, and binds the message list, input row, reply bar, queue banner and timers to
 * it. Messages arrive through the view model's message flow, and showMessages sorts them
 * newest-first for a reversed list. Text goes out through onTextEntered; a chat without a
 * conversation id is requested first, and sendDraftMessage then replays the text. The nested
 * helper classes and link spans hold the fragment and call back into it, reading currentChat
 * through getChatData and replacing it through setChat. screenHolder is set in onViewCreated, and
 * onDestroyView unregisters the receiver and cancels the three timers.
 */
package app.chat.ui

import adapters.AttachmentAdapter
import adapters.ChatAdapter
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import callbacks.ActionCallback
import callbacks.ResultCallback
import com.google.gson.Gson
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.ui.viewmodels.ChatViewModel
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.utils.FileUtil
import com.zoho.livechat.android.utils.I_2
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.M_2
import com.zoho.livechat.android.utils.MobilistenUtil
import com.zoho.livechat.android.utils.SuggestionsUtil
import com.zoho.livechat.android.utils.w_2
import dialogs.LogDialog
import errors.TransferErrorCode
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import json.GsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import listeners.ChatActionListener
import listeners.ChatMenuListener
import repository.ChatRepository
import timing.Clock
import utils.ValueUtils

class ChatFragment : Fragment(), ChatMenuListener, ChatActionListener {


    // ── Providers ──────────────────────────────────────────────────────────
    private object AnonIdProvider {
        /**
         * Each invoke calls LiveChatUtil.getAnnonID again; nothing is cached in this object.
         */
        val instance: () -> String = { LiveChatUtil.getAnnonID() }
    }

    private object GsonProvider {
        /**
         * Each invoke calls GsonUtil.getGson again; nothing is cached in this object.
         */
        val instance: () -> Gson = { GsonUtil.getGson() }
    }

    // ── ActionCallback ─────────────────────────────────────────────────────
    private inner class ChatActionCallback(private val fragment: ChatFragment) :
        ActionCallback {
        /**
         * errorMessage and data are ignored. The two known transfer codes get their own strings
         * and every other code gets the generic transfer error. The toast runs on lifecycleScope,
         * whose dispatcher is the main thread, and it is dropped if the fragment's lifecycle is
         * destroyed first.
         */
        override fun onFailure(errorMessage: String?, errorCode: Int, data: String?) {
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
         * Completion and success show nothing; this callback only reports failures.
         */
        override fun onComplete() = Unit
        override fun onSuccess() = Unit
    }

    // ── Attachment result handler ──────────────────────────────────────────
    fun handleAttachmentResult(result: ActivityResult?) {
        // The size is read twice, once for the check and once for the upload. For example, a
        // 40,000,000-byte file is below the 51,200,000 limit, so its stream is opened and handed
        // to uploadAttachment. A 60,000,000-byte file opens the file_too_large dialog instead.
        lifecycleScope.launch {
            val uri = result?.data?.data
            val mimeType = MobilistenUtil.FileInfo.getMimeType(uri)
            val fileName = FileUtil.getFileNameFromUri(uri)
            var uriInputStream: InputStream? = null
            // Any exception from the size query or from opening the stream is caught here and only
            // logged, so the user sees nothing when it fails.
            runCatching {
                // Only files below this size are uploaded
                if (ValueUtils.toLongValue(uri?.let { getFileLength(it) }) < 51200000L) {
                    // The stream is opened here and passed on to AttachmentSendAction; this method
                    // never closes it.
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
                        // The dialog is not cancelable, so only its OK button closes it. That
                        // button also runs onFileTooLargeDialogDismissed.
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
        // The callback hears the outcome before any other work runs. On success, the draft is
        // cleared and the conversation is synced before the text is replayed. On failure, only the
        // server's message is shown, and only when it is non-null.
        lifecycleScope.launch {
            callback?.invoke(success)
            if (success) {
                getChatData()?.setDraft("")
                var messageId: Long? = null
                var showErrorMessage = true
                var sendTitle = message

                // This branch runs only for a suggestions-flow send where all suggestions are
                // departments and the chat has a department name. In that case the visitor's
                // question is shown at once as a local message, and the department name becomes
                // the title to send.
                if (isFromSuggestionsFlow &&
                    LiveChatUtil.hasOnlyDepartmentsSuggestions(SuggestionsUtil.getSuggestions()) &&
                    ValueUtils.isNotEmpty(getChatData()?.getDepartmentName()) &&
                    !getChatData()?.getDepartmentName().isNullOrEmpty()
                ) {
                    // messageId keeps the inserted message's id so that showChatRequest can find
                    // and delete this local copy later. The second argument says whether the list
                    // currently shows its newest item.
                    createMessage(getChatData(), sendTitle)?.let { typedMessage ->
                        messageId = ValueUtils.orDefault(typedMessage.id, -1L)
                        getChatViewModel().addMessageAsync(typedMessage, getFirstVisibleItemPosition() == 0)
                    }
                    sendTitle = getChatData()?.getDepartmentName()
                    // With showErrorMessage false, showChatRequest sends nothing if the local
                    // question can no longer be found.
                    showErrorMessage = false
                }

                // The sync runs on IO and finishes before the input is cleared and the text is
                // sent.
                withContext(Dispatchers.IO) { ConversationProvider.syncConversation(getChatData()) }

                getChatViewHolder().getMessageEditText().setText("")
                // When neither message nor the department branch gives a title, nothing is sent.
                // Otherwise the text goes to showChatRequest in the suggestions flow, or back
                // through onTextEntered, which sends directly once the chat has a conversation id.
                if (sendTitle != null) {
                    if (isFromSuggestionsFlow) showChatRequest(sendTitle, showErrorMessage, messageId)
                    else onTextEntered(sendTitle)
                }
            } else {
                if (responseMessage != null) MobilistenUtil.showMessage(responseMessage)
            }
        }
    }

    // ── Message parsing ────────────────────────────────────────────────────
    private suspend fun parseMessage(payload: String?) =
        Message.Parser.parse(payload)

    /**
     * Both parse helpers pass the raw payload to Message.Parser.parse unchanged.
     */
    private suspend fun parseMessagePayload(payload: String?) =
        Message.Parser.parse(payload)


  /**
   * Looks up a held chat by its chat id through LiveChatUtil.getChat; the result may be null.
   */
  inner class ChatByIdCoroutine(private val chatId: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChat(chatId)
    }
  }

  /**
   * Looks up a held chat by conversation id instead of chat id.
   */
  inner class ChatByConvIdCoroutine(private val convId: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChatFromConvID(convId)
    }
  }

  /**
   * Does the same getChat lookup as ChatByIdCoroutine, keyed by chid.
   */
  inner class ChatByChidCoroutine(private val chid: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChat(chid)
    }
  }

  /**
   * Flushes Clock and returns Unit, so callers always get a non-null result.
   */
  inner class ChatLogFlushCoroutine {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      Clock.flush()
      return Unit
    }
  }

  /**
   * A null fragment yields null, because both the lookup and the fallback go through it.
   */
  inner class ChatLookupCoroutine(private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      val chat = fragment?.let { LiveChatUtil.getChat(it.getChatId()) }
      // Falls back to the chat the fragment already holds
      return chat ?: fragment?.getChatData()
    }
  }

  /**
   * Ref.ObjectRef acts as an out-parameter. The value returned by w_2.writeFileToCacheDirectory
   * goes into resultRef.element, because runCoroutine itself only returns Unit.
   */
  inner class FileCacheCoroutine(private val resultRef: Ref.ObjectRef<Any>?, private val stream: InputStream?, private val name: String?, private val numberRef: Ref.ObjectRef<Any>?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      resultRef?.element = w_2.writeFileToCacheDirectory(stream, w_2.getFileName(name, numberRef?.element))
      return Unit
    }
  }

  /**
   * Stores the value of ZohoLiveChat.d_2.e() in ref. The unread count is reset to 0 only when GDPR
   * consent is not required. The !! requires a chat to be set, which onViewCreated ensures by
   * calling setChat first and running this only for a non-null chat.
   */
  inner class UnreadCountCoroutine(private val ref: Ref.ObjectRef<Any>?, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      ref?.element = ZohoLiveChat.d_2.e()
      if (!LiveChatUtil.requireChatGDPRConsent()) {
        fragment?.let { it.getChatViewModel().updateUnreadCount(it.getChatData()!!.chid, 0) }
      }
      return Unit
    }
  }

  // Orders messages by server time, newest first
  inner class MessageTimeComparator : Comparator<Message?> {
    /**
     * The arguments are swapped so that later times sort first. For example, lhs 5 and rhs 9 gives
     * compareValues(9, 5) > 0, so 9 comes first. compareValues ranks null lowest, so a message
     * with no serverTime sorts after all timed ones.
     */
    override fun compare(lhs: Message?, rhs: Message?): Int {
      return compareValues(rhs?.serverTime, lhs?.serverTime)
    }
  }

  inner class FeedbackDialogCoroutine(private val message: Message?, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      // Only messages whose attachment carries a rating can open the feedback dialog.
      if (message?.getAttachment()?.rating == null) {
        return Unit
      }
      val isExpired = fragment?.getChatViewModel()?.isFeedbackExpired()
      // A null fragment leaves isExpired null, which passes this check as not expired.
      if (isExpired != true) {
        LiveChatUtil.showFeedbackDialog(fragment?.view?.context, fragment?.getChatData(), message.getAttachment().rating)
      }
      return Unit
    }
  }

  /**
   * This class is nested rather than inner, so it reaches the fragment only through the passed
   * reference.
   */
  class SendLogDialogCoroutine(private val fragment: ChatFragment?, private val list: ArrayList<*>?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      val dialog = LogDialog(fragment?.activity, object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
          when (which) {
            // Any button other than negative or positive is ignored and does not dismiss the
            // dialog.
            DialogInterface.BUTTON_NEGATIVE -> {
              di?.dismiss()
            }
            DialogInterface.BUTTON_POSITIVE -> {
              // Logs are sent only when both visitorid and chid are non-empty; the dialog is
              // dismissed either way. list!! throws if the list is null.
              if (ValueUtils.isNotEmpty(fragment?.getChatData()?.visitorid) && ValueUtils.isNotEmpty(fragment?.getChatData()?.chid)) {
                fragment?.getChatViewModel()?.sendLog(fragment.getChatData()!!.visitorid, fragment.getChatData()!!.getConvID(), fragment.getChatData()!!.chid, list!!)
              }
              di?.dismiss()
            }
          }
        }
      })
      // The logs are set before show so that the dialog opens with them.
      dialog.setLogs(list)
      dialog.show()
      return Unit
    }
  }

  // Request code 301 opens a file picker, 302 takes a photo once the camera permission is granted
  class FileAttachmentCoroutine(private val requestCode: Int, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      if (requestCode == 301) {
        if (ValueUtils.isNotEmpty(fragment?.activity)) {
          val intent = Intent(Intent.ACTION_GET_CONTENT)
          intent.type = "*/*"
          intent.addCategory(Intent.CATEGORY_OPENABLE)

          try {
            // The chooser is started with request code 0, and a missing file manager is reported
            // with a toast.
            fragment?.activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
          } catch (ex: ActivityNotFoundException) {
            Toast.makeText(fragment?.activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
          }
        }
      } else if (requestCode == 302) {
        // A null fragment returns early through the elvis. With the camera permission granted, the
        // photo launcher starts. When the permission is missing and no rationale is due, I_2.b is
        // called with CAMERA. When a rationale is due, nothing happens.
        if (ValueUtils.isNotEmpty(fragment?.activity) && ContextCompat.checkSelfPermission(fragment?.requireActivity() ?: return Unit, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          fragment!!.handlePhotoCapture()
        } else if (!fragment!!.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
          I_2.b(Manifest.permission.CAMERA)
        }
      }
      return Unit
    }
  }

  /**
   * Only failures do anything; they reach applyStatus as a toast.
   */
  class ChatCallback(private val fragment: ChatFragment?) : ResultCallback {
    override fun onSuccess() {
    }

    override fun onFailure(errorMessage: String?, errorCode: Int, data: String?) {
      fragment?.applyStatus(errorMessage, errorCode)
    }

    override fun onComplete() {
    }
  }

  /**
   * Each link span opens its url through LiveChatUtil.openUrl and underlines it. The spans differ
   * only in how they pick the link color; this one always uses black.
   */
  inner class PlainLinkSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
      // super runs first so that the default link styling is applied before the color is
      // overridden.
      super.updateDrawState(ds)
      ds.color = Color.BLACK
      ds.isUnderlineText = true
    }
  }

  /**
   * Uses M_2.a's color when the fragment has a context, and black otherwise.
   */
  inner class ThemedLinkSpan(private val url: String, private val fragment: ChatFragment?) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(textPaint: TextPaint) {
      super.updateDrawState(textPaint)
      if (ValueUtils.isNotEmpty(fragment?.context)) {
        textPaint.color = M_2.a(fragment?.context)
      } else {
        textPaint.color = Color.BLACK
      }
      textPaint.isUnderlineText = true
    }
  }

  /**
   * Behaves the same as PlainLinkSpan: black and underlined.
   */
  inner class BlackLinkSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(textPaint: TextPaint) {
      super.updateDrawState(textPaint)
      textPaint.color = Color.BLACK
      textPaint.isUnderlineText = true
    }
  }

  /**
   * Takes the color from M_2.a with the fragment's activity, with no black fallback.
   */
  inner class LinkClickSpan(private val url: String, private val fragment: ChatFragment?) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
      super.updateDrawState(ds)
      ds.color = M_2.a(fragment?.activity)
      ds.isUnderlineText = true
    }
  }

  /**
   * Makes the same choice as ThemedLinkSpan, written as a null check on context.
   */
  inner class ColorLinkSpan(private val url: String, private val fragment: ChatFragment?) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
      super.updateDrawState(ds)
      ds.color = if (fragment?.context != null) M_2.a(fragment.context) else Color.BLACK
      ds.isUnderlineText = true
    }
  }

  /**
   * Applies the stored height through updateHeight. It does nothing when the fragment is null.
   */
  inner class RetryAction(private val height: Int, private val fragment: ChatFragment?) : () -> Unit {
    override fun invoke() {
      fragment?.updateHeight(height)
    }
  }

  /**
   * Hides the keyboard for the field before dismissing the dialog; a null dialog only hides the
   * keyboard.
   */
  inner class DismissKeyboardAction(private val text: EditText?, private val dialog: AlertDialog?) : () -> Unit {
    override fun invoke() {
      LiveChatUtil.hideKeyboard(text)
      dialog?.dismiss()
    }
  }

  /**
   * Returns a new empty ArrayList on each call, so no two callers share one list.
   */
  object ListSupplier : () -> List<*> {
    override fun invoke(): List<*> {
      return ArrayList<Any>()
    }
  }

    // ── The screen ─────────────────────────────────────────────────────────
    private var currentChat: SalesIQChat? = null
    /**
     * Set from the "chid" argument in onViewCreated, and replaced by loadTriggeredChat.
     */
    private var currentChatId: String? = null
    /**
     * Assigned in onViewCreated; any method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var screenHolder: ChatScreenHolder
    private var chatAdapter: ChatAdapter? = null
    /**
     * Each timer is cancelled before it is replaced, and all three are cancelled in onDestroyView.
     */
    private var waitingTimer: CountDownTimer? = null
    private var queueTimer: CountDownTimer? = null
    private var endChatTimer: CountDownTimer? = null
    private var triggeredChatJob: Job? = null
    /**
     * Passed to the adapter on every showMessages call, so changing it needs a re-render, as
     * updateTypingIndicator does.
     */
    private var typingIndicatorShown = false
    private var lastMessage: Message? = null

    /** A message to bring into view once the list has loaded. */
    var pendingMessage: Message? = null

    /**
     * Created on first access and scoped to this fragment through ViewModelProvider(this), so it
     * outlives configuration changes.
     */
    private val viewModel: ChatViewModel by lazy { ViewModelProvider(this).get(ChatViewModel::class.java) }

    /**
     * Registered for "receivelivechat" in onViewCreated. Each broadcast launches a
     * ChatIntentHandler and invokes it with the new coroutine scope.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            lifecycleScope.launch { ChatIntentHandler(intent, this@ChatFragment)(this) }
        }
    }

    /**
     * Registering in a property initializer meets the rule that activity-result launchers are
     * registered before the fragment is created.
     */
    private val photoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onPhotoTaken(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.chat_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The chat id must be read before the lookup coroutine below, which calls getChatId.
        currentChatId = arguments?.getString("chid")
        screenHolder = ChatScreenHolder(view)
        chatAdapter = ChatAdapter(this)
        // reverseLayout puts position 0 at the bottom. That is why messages are sorted
        // newest-first and scrollToPosition(0) shows the newest message.
        screenHolder.messagesList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        screenHolder.messagesList.adapter = chatAdapter
        screenHolder.sendButton.setOnClickListener { onSendClicked() }
        screenHolder.attachButton.setOnClickListener {
            // The attach button always takes the file-picker path, 301.
            lifecycleScope.launch { FileAttachmentCoroutine(301, this@ChatFragment).runCoroutine(this) }
        }
        screenHolder.replyClose.setOnClickListener {
            // The view model's action state is reset together with hiding the bar, so a closed
            // reply does not stay attached to the next send.
            viewModel.resetMessageActionState()
            setReplyLayoutVisible(false)
        }
        screenHolder.messageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit launches its own ClearPlaceholderAction with the current text.
                lifecycleScope.launch { ClearPlaceholderAction(this@ChatFragment).runSuspend(s?.toString()) }
            }
        })
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, IntentFilter("receivelivechat"))
        lifecycleScope.launch {
            // A chat the library does not hold yet starts as a new one; either way it is refreshed from the server.
            val chat = withContext(Dispatchers.IO) {
                // The lookup tries the current chat id, then FindChatFromConvIdCoroutine. If
                // neither finds a chat and a chat id exists, a new SalesIQChat is built with the
                // anonymous id. If there is no chat id either, syncConversation receives null.
                val found = ChatLookupCoroutine(this@ChatFragment).runCoroutine(this) ?: FindChatFromConvIdCoroutine(this@ChatFragment).startCoroutine(this)
                ConversationProvider.syncConversation(found ?: getChatId()?.let { SalesIQChat(it, null, LiveChatUtil.getAnnonID(), null, 1) })
            }
            // setChat must come before UnreadCountCoroutine, which reads getChatData()!!.
            setChat(chat)
            val unreadCount = Ref.ObjectRef<Any>()
            if (chat != null) UnreadCountCoroutine(unreadCount, this@ChatFragment).runCoroutine(this)
            viewModel.setAndRefreshCurrentConversationData(chat?.convID, chat?.chid)
            chatAdapter?.updateChat(chat)
            with(BindChatViewCoroutine(this@ChatFragment)) { startCoroutine() }
            updateOptionsMenu()
            // Status updates are collected only for a chat with a conversation id. They run in a
            // child coroutine so that this block can finish.
            chat?.convID?.let { convId ->
                launch { ChatRepository.statusFlow(convId).collect { onStatus(it) } }
            }
        }
        // A null message state clears the list; any other state goes through MessageLoadAction.
        lifecycleScope.launch { viewModel.getMessagesStateFlow().collect { if (it == null) showMessages(emptyList()) else MessageLoadAction(this@ChatFragment).collectMessages(it) } }
        lifecycleScope.launch { viewModel.syncFlow.collect { SyncMessagesAction(this@ChatFragment).runSuspend(it) } }
        lifecycleScope.launch { viewModel.progressFlow.collect { ProgressUpdateAction(this@ChatFragment).applyProgress(it) } }
    }

    override fun onDestroyView() {
        // The receiver is unregistered before super, while requireContext still has a context.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        waitingTimer?.cancel()
        queueTimer?.cancel()
        endChatTimer?.cancel()
        super.onDestroyView()
    }

    fun getChatData(): SalesIQChat? = currentChat

    /**
     * Only replaces the reference. Callers refresh the adapter and layout themselves, as onStatus
     * and loadTriggeredChat do.
     */
    fun setChat(chat: SalesIQChat?) {
        currentChat = chat
    }

    fun getChatId(): String? = currentChatId

    fun setChatId(chatId: String?) {
        currentChatId = chatId
    }

    /** The conversation id or acknowledgement key the host opened the screen with. */
    fun getChatTitle(): String? = arguments?.getString("title")

    fun getChatViewModel(): ChatViewModel = viewModel

    fun getChatViewHolder(): ChatScreenHolder = screenHolder

    fun getChatAdapter(): ChatAdapter? = chatAdapter

    fun getEndChatTimer(): CountDownTimer? = endChatTimer

    fun getWaitingTimer(): CountDownTimer? = waitingTimer

    fun getQueueTimer(): CountDownTimer? = queueTimer

    /**
     * Looks up the action bar view in the host activity; returns null when the fragment is
     * detached.
     */
    fun getToolbar(): Toolbar? = activity?.findViewById(androidx.appcompat.R.id.action_bar)

    fun getActionBar() = (activity as? AppCompatActivity)?.supportActionBar

    fun getTriggeredChatJob(): Job? = triggeredChatJob

    /**
     * Each call builds a new presenter; it holds no state of its own.
     */
    fun getChatPresenter() = ChatPresenter()

    /** Binds the chat's state to the screen. */
    inner class ChatPresenter {
        fun bindView(view: View) {
            view.visibility = View.VISIBLE
            updateChatLayout()
        }
    }

    /** A success refreshes the open chat; an error was shown where it happened (ResendCallback). */
    private fun onStatus(result: results.ResultWrapper<*>) {
        // The chat is re-read by chid and the old object is kept if the lookup finds nothing. The
        // adapter and layout are then refreshed. A failure changes nothing here.
        if (result.isSuccess) {
            setChat(LiveChatUtil.getChat(currentChat?.chid) ?: currentChat)
            chatAdapter?.updateChat(currentChat)
            updateChatLayout()
        }
    }

    private fun onSendClicked() {
        // Whitespace-only input is ignored; "  hi " is sent as "hi".
        val text = screenHolder.messageEditText.text.toString().trim()
        if (text.isNotEmpty()) onTextEntered(text)
    }

    /** Sends the visitor's text; the first message of a chat the server does not hold yet requests the chat. */
    fun onTextEntered(text: String) {
        // Without a chat, the text is dropped silently. The client-side id passed to sendMessage
        // is the current time as a string.
        val chat = getChatData() ?: return
        if (chat.convID == null) {
            requestChat(chat, text)
            return
        }
        viewModel.sendMessage(chat.convID, chat.chid, chat.visitorid, text, Message.g_2.Text, common.Clock.now().toString())
        clearInputField()
        setReplyLayoutVisible(false)
    }

    private fun requestChat(chat: SalesIQChat, text: String) {
        // fromSuggestions is worked out before the request, from the suggestions and department
        // name as they stand now. The text is kept as the chat's draft while the request runs.
        val fromSuggestions = LiveChatUtil.hasOnlyDepartmentsSuggestions(SuggestionsUtil.getSuggestions()) && !chat.departmentName.isNullOrEmpty()
        chat.draft = text
        lifecycleScope.launch {
            // The chat request runs on IO, and the result is handled back on lifecycleScope.
            val result = withContext(Dispatchers.IO) {
                ConversationProvider.requestChat(chat, chat.departmentName)
            }
            val code = result.errorInfo?.code
            // For these two codes the visitor sees the transfer toast, and the text is neither
            // sent nor cleared from the input.
            if (code == TransferErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code || code == TransferErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code) {
                ChatActionCallback(this@ChatFragment).onFailure(result.errorInfo?.message, code, null)
            } else {
                // A returned chat replaces the current one before sendDraftMessage runs, so its
                // onTextEntered call can see the new conversation id.
                result.data?.let { setChat(it) }
                sendDraftMessage(success = result.isSuccess, responseMessage = result.errorInfo?.message, isFromSuggestionsFlow = fromSuggestions, message = text)
            }
        }
    }

    /** The visitor's own message, not yet sent. */
    private fun createMessage(chat: SalesIQChat?, text: String?): Message? {
        // Returns null when either the chat or the text is missing. One clock reading serves as
        // the id, the server time and the client time.
        if (chat == null || text == null) return null
        val time = common.Clock.now()
        return Message(time.toString(), chat.chid, chat.convID, content = text, sender = Message.VISITOR, status = Message.f_2.Sending, serverTime = time, clientTime = time)
    }

    /** Shows the requested chat under its title, then sends the visitor's question. */
    private fun showChatRequest(title: String, showErrorMessage: Boolean, messageId: Long?) {
        getChatData()?.title = title
        getActionBar()?.title = title
        // The local question is found by comparing its id with messageId as a string.
        val question = viewModel.getMessagesStateFlow().value?.find { it.id == messageId.toString() }
        if (question != null) {
            // The local copy is deleted before resending, so the question does not appear twice.
            // Its content is sent, or the title when the content is null.
            viewModel.deleteMessage(question.chatId, question.id)
            onTextEntered(question.content ?: title)
        } else if (showErrorMessage) {
            onTextEntered(title)
        }
    }

    private fun getFirstVisibleItemPosition(): Int =
        (screenHolder.messagesList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    fun showMessages(messages: List<Message>) {
        // Under the reversed layout, a first visible position of 0 means the newest message is in
        // view, and an empty list gives -1. The list jumps to the newest message only when the
        // user was already there, so reading older messages is not interrupted.
        val atBottom = getFirstVisibleItemPosition() <= 0
        chatAdapter?.setMessages(messages.sortedWith(MessageTimeComparator()), typingIndicatorShown)
        invokeUpdateState()
        if (atBottom) screenHolder.messagesList.scrollToPosition(0)
    }

    fun setLastMessage(message: Message) {
        lastMessage = message
    }

    /** Brings a message into view, and lists its actions when asked. */
    fun onMessageAction(message: Message, showActions: Boolean) {
        // pendingMessage is cleared first, so the message is not brought into view again. The
        // index is -1 when there is no adapter or the message is not listed, and then no scroll
        // happens.
        pendingMessage = null
        val index = chatAdapter?.indexOfMessage(message.id) ?: -1
        if (index >= 0) screenHolder.messagesList.scrollToPosition(index)
        if (showActions) showMessageActions(message)
    }

    /** The empty-chat placeholder shows while there are no messages. */
    fun invokeUpdateState() {
        // The placeholder shows only when the adapter is missing or has no items.
        screenHolder.placeholderView().visibility = if ((chatAdapter?.itemCount ?: 0) == 0) View.VISIBLE else View.GONE
    }

    fun invokeSetProgress(progress: Float) {
        // Progress sets the placeholder's alpha, where 0 is invisible and 1 is opaque.
        screenHolder.placeholderView().alpha = progress
    }

    fun onScrollRefresh() {
        // Scrolls back to the newest message only when the list is within one item of it.
        if (getFirstVisibleItemPosition() <= 1) screenHolder.messagesList.scrollToPosition(0)
    }

    fun updateTypingIndicator(show: Boolean) {
        // The new flag is applied by re-rendering the messages the view model currently holds.
        typingIndicatorShown = show
        showMessages(viewModel.getMessagesStateFlow().value ?: emptyList())
    }

    fun onMessageClick(message: Message): Boolean {
        // The click is always reported as handled, even when no feedback dialog opens.
        lifecycleScope.launch { FeedbackDialogCoroutine(message, this@ChatFragment).runCoroutine(this) }
        return true
    }

    /** Lists what can be done with a message; a pick runs it. */
    fun showMessageActions(message: Message): Boolean {
        // Returns false and shows no dialog when a message has no actions. The picked row index
        // selects the action to run.
        val actions = AttachmentAdapter.actionsFor(message)
        if (actions.isEmpty()) return false
        AlertDialog.Builder(requireContext())
            .setAdapter(AttachmentAdapter(requireContext(), actions)) { dialog, which ->
                dialog.dismiss()
                MessageActionHandler(this)(actions[which])
            }
            .show()
        return true
    }

    fun handleAction(result: AttachmentAdapter.ActionResult) {
        val message = result.message ?: return
        // Edit puts the text into the input with the cursor at its end. Any other operation is
        // treated as a reply and opens the reply bar.
        if (result.operation == operations.MessageOperation.Edit) {
            viewModel.editMessageId.value = message.id
            updateInputText(screenHolder.messageEditText, message.content ?: "")
        } else {
            viewModel.replyMessageUId.value = message.uniqueID
            screenHolder.replyText.text = message.content
            setReplyLayoutVisible(true)
        }
    }

    fun resendMessage(message: Message) {
        ResendMessageAction(this, message)()
    }

    fun updateInputText(editText: EditText, text: String) {
        editText.setText(text)
        // The cursor moves to the end of the new text.
        editText.setSelection(text.length)
    }

    fun applyStatus(message: String?, code: Int) {
        // The error code is shown when there is no message.
        Toast.makeText(context, message ?: code.toString(), Toast.LENGTH_SHORT).show()
    }

    fun showAlertDialog(title: String, message: String, onOk: (DialogInterface, Int) -> Unit, onCancel: (DialogInterface) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onOk)
            .setOnCancelListener(onCancel)
            .show()
    }

    fun handlePhotoCapture() {
        photoLauncher.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    private fun onPhotoTaken(result: ActivityResult) {
        // The camera result's "data" extra is a Bitmap; without it nothing is uploaded.
        val bitmap = result.data?.extras?.get("data") as? Bitmap ?: return
        val file = File(requireContext().cacheDir, "photo_${common.Clock.now()}.jpg")
        // The bitmap is written as JPEG at quality 90, and use closes the file before the upload
        // reads it.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        uploadAttachment(file.name, "image/jpeg", file.inputStream(), file.length())
    }

    fun updateHeight(height: Int) {
        // requestLayout is needed for the new height to take effect.
        screenHolder.messagesList.layoutParams.height = height
        screenHolder.messagesList.requestLayout()
    }

    fun updateOptionsMenu() {
        // The menu is invalidated even without a chat. The title falls back from the chat title to
        // the attender name, then to the department name.
        activity?.invalidateOptionsMenu()
        val chat = getChatData() ?: return
        getActionBar()?.title = chat.title ?: chat.attenderName ?: chat.departmentName
    }

    /** Input while the chat is open; the ended layout once it is closed. */
    fun updateChatLayout() {
        // Status 4 or 7 counts as ended: the input row is hidden and the ended view is shown. The
        // attach button follows IsFileSharingEnabled().
        val ended = getChatData()?.status == 4 || getChatData()?.status == 7
        screenHolder.inputLayout.visibility = if (ended) View.GONE else View.VISIBLE
        screenHolder.chatEndedView.visibility = if (ended) View.VISIBLE else View.GONE
        screenHolder.attachButton.visibility = if (IsFileSharingEnabled()) View.VISIBLE else View.GONE
        updateChatButtonState()
    }

    fun onChatEnded() {
        // Switches to the ended layout without checking the chat's status.
        screenHolder.inputLayout.visibility = View.GONE
        screenHolder.chatEndedView.visibility = View.VISIBLE
        setReplyLayoutVisible(false)
    }

    fun clearInputField() {
        // Clears both the field and the chat's stored draft.
        screenHolder.messageEditText.setText("")
        getChatData()?.draft = ""
    }

    /**
     * Ticks every second and shows the time left as mm:ss. For example, 125,000 ms gives 125
     * seconds, shown as "02:05". When the timer finishes, the text is cleared before onFinish
     * runs. The timer is started here and returned.
     */
    private fun countDown(view: android.widget.TextView, remainingMs: Long, onFinish: () -> Unit = {}) =
        object : CountDownTimer(remainingMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                view.text = String.format("%02d:%02d", seconds / 60, seconds % 60)
            }

            override fun onFinish() {
                view.text = ""
                onFinish()
            }
        }.start()

    /** Counts down what is left of the waiting time, in seconds, since the chat started waiting. */
    fun startWaitingTimer(startTime: Long, waitingTime: Long) {
        waitingTimer?.cancel()
        // startTime is in milliseconds and waitingTime in seconds. For example, startTime
        // 1,000,000 with waitingTime 30 at now 1,010,000 leaves 20,000 ms.
        val remaining = startTime + waitingTime * 1000 - common.Clock.now()
        // With no time left, the old timer is cancelled and the queue layout is left as it is.
        if (remaining <= 0) return
        screenHolder.queueLayout.visibility = View.VISIBLE
        // When the wait runs out, the queue position takes over through refreshQueueLayout.
        waitingTimer = countDown(screenHolder.queueText, remaining) { refreshQueueLayout() }
    }

    fun showConnectedToBanner(show: Boolean, attenderName: String?) {
        // The banner text is always refreshed, even when it is being hidden.
        screenHolder.connectedBanner.text = getString(R.string.connected_to, attenderName)
        screenHolder.connectedBanner.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun refreshMessages() {
        viewModel.refreshMessages()
    }

    /** Shows the chat's place in the queue, re-read every few seconds while it can show. */
    fun refreshQueueLayout() {
        queueTimer?.cancel()
        // The chat is re-read by chid, and the current object is kept when the lookup fails.
        setChat(LiveChatUtil.getChat(getChatData()?.chid) ?: getChatData())
        val chat = getChatData()
        if (chat == null || !chat.canShowQueue()) {
            screenHolder.queueLayout.visibility = View.GONE
            return
        }
        screenHolder.queueLayout.visibility = View.VISIBLE
        screenHolder.queueText.text = getString(R.string.queue_position, chat.queuePosition)
        // The position is re-read every 5 s. After 60 s, onFinish calls this method again, which
        // starts a new timer. So polling continues until canShowQueue is false or onDestroyView
        // cancels the timer. A null position on a tick keeps the old text.
        queueTimer = object : CountDownTimer(60_000L, 5_000L) {
            override fun onTick(millisUntilFinished: Long) {
                val position = LiveChatUtil.getChat(chat.chid)?.queuePosition ?: return
                screenHolder.queueText.text = getString(R.string.queue_position, position)
            }

            override fun onFinish() = refreshQueueLayout()
        }.start()
    }

    /** Input stays off until the triggered chat arrives, or loads it after 30 s. */
    fun waitForTriggeredChat() {
        screenHolder.messageEditText.isEnabled = false
        screenHolder.sendButton.alpha = 0.5f
        // Cancelling the previous job keeps at most one 30 s wait pending.
        triggeredChatJob?.cancel()
        triggeredChatJob = lifecycleScope.launch {
            delay(30_000L)
            // The title argument is used as the key for loading the chat.
            loadTriggeredChat(getChatTitle())
        }
    }

    fun loadTriggeredChat(key: String?) {
        // The key is tried as a conversation id, then as a chat id, and the current chat is kept
        // if both fail. Input is re-enabled either way.
        val chat = LiveChatUtil.getChatFromConvID(key) ?: LiveChatUtil.getChat(key) ?: getChatData()
        setChat(chat)
        chat?.chid?.let { setChatId(it) }
        viewModel.setAndRefreshCurrentConversationData(chat?.convID, chat?.chid)
        chatAdapter?.updateChat(chat)
        screenHolder.messageEditText.isEnabled = true
        screenHolder.sendButton.alpha = 1.0f
        updateChatLayout()
    }

    suspend fun validateConversationForDeletion() {
        // The sync finishes on IO before the closed check starts.
        withContext(Dispatchers.IO) { with(SyncConversationCoroutine(this@ChatFragment)) { startCoroutine() } }
        CheckChatClosedCoroutine(this).startCoroutine(lifecycleScope)
    }

    /** Sends the image the host handed the library, once. */
    fun sendPendingImage() {
        // takePendingImage hands over the file, and the method returns when there is none. The
        // MIME type falls back to "image/png".
        val file = ZohoLiveChat.takePendingImage() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            AttachmentSendAction(file, null, null, file.name, file.length(), MobilistenUtil.FileInfo.getMimeType(Uri.fromFile(file)) ?: "image/png", this@ChatFragment, false).runSuspend(this)
        }
    }

    fun startEndChatTimer(startTime: Long, seconds: Int) {
        endChatTimer?.cancel()
        // Multiplying by 1000L keeps the arithmetic in Long, so a large seconds value cannot
        // overflow Int.
        val remaining = startTime + seconds * 1000L - common.Clock.now()
        if (remaining <= 0) return
        screenHolder.endTimerView.visibility = View.VISIBLE
        endChatTimer = countDown(screenHolder.endTimerView, remaining)
    }

    fun setReplyLayoutVisible(visible: Boolean) {
        screenHolder.replyLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun updateChatButtonState() {
        // The send button's opacity follows whether the input field is enabled.
        screenHolder.sendButton.alpha = if (screenHolder.messageEditText.isEnabled) 1.0f else 0.5f
    }

    fun getFileLength(uri: Uri): Long? {
        // A file uri is measured directly, and File.length gives 0 for a missing file. Other uris
        // query the SIZE column. The result is null when the query returns no cursor, no row or a
        // null size, and use closes the cursor.
        if (uri.scheme == "file") return uri.path?.let { File(it).length() }
        return requireContext().contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }

    private fun readUriStreamOf(uri: Uri?): InputStream? = uri?.let { requireContext().contentResolver.openInputStream(it) }

    private fun uploadAttachment(name: String?, mime: String?, stream: InputStream?, size: Long) {
        lifecycleScope.launch(Dispatchers.IO) {
            // A missing name is sent as "file". The upload runs on IO.
            AttachmentSendAction(null, null, stream, name ?: "file", size, mime, this@ChatFragment, false).runSuspend(this)
        }
    }

    private fun showConfirmDialog(cancelable: Boolean, confirmDialogInterface: (DialogInterface?, Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.file_too_large)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok, confirmDialogInterface)
            .show()
    }

    private fun onFileTooLargeDialogDismissed() {
        // Runs ClearFocusAction on lifecycleScope.
        lifecycleScope.launch { ClearFocusAction(this@ChatFragment).runSuspend(this) }
    }

    /** Shows the library's log lines; Send hands them to the server. */
    fun showSendLogDialog() {
        // LiveChatUtil.getLogs is read when the dialog is opened, and its list is both shown and
        // sent.
        lifecycleScope.launch { SendLogDialogCoroutine(this@ChatFragment, LiveChatUtil.getLogs()).runCoroutine(this) }
    }

    override fun sendReply(text: String, type: Message.g_2, value: String?, attachment: Message.Attachment?) {
        val chat = getChatData() ?: return
        // Without a chat, the reply is dropped. The current time as a string serves as the
        // client-side id, as in onTextEntered.
        viewModel.sendMessage(chat.convID, chat.chid, chat.visitorid, text, type, common.Clock.now().toString(), attachment, value = value)
    }

    /** Opens the image viewer over the chat, on this message's image. */
    override fun onImageClick(message: Message) {
        // The viewer gets the time from serverTime, or clientTime when there is none.
        val viewer = ImageViewerFragment()
        viewer.arguments = Bundle().apply {
            putString("chat_id", message.chatId)
            putString("message_id", message.id)
            putString("display_name", message.displayName)
            putString("file_name", message.getAttachment().name)
            putLong("time", message.serverTime ?: message.clientTime)
        }
        // add, rather than replace, keeps the chat underneath. Because of the back stack entry,
        // Back removes only the viewer.
        parentFragmentManager.beginTransaction()
            .add(R.id.chat_fragment_container, viewer)
            .addToBackStack(null)
            .commit()
    }

    /** A scroll position kept for a message list. */
    class MessageScrollStack

    companion object {
        fun showMessageInHolder(message: Message, holder: holder.ChatViewHolder) {
            // Formats the content through ChatAdapter.setFormattedText, passing the holder's
            // incoming flag and the negation of isLastMessage, and then shows the row.
            ChatAdapter.setFormattedText(holder.messageTextView, message.content, message, holder.isIncoming, !message.isLastMessage)
            holder.itemView.visibility = View.VISIBLE
        }
    }
}
