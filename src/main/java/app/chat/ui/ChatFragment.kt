package app.chat.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.I_2
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.M_2
import com.zoho.livechat.android.utils.w_2
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import dialogs.LogDialog
import callbacks.ResultCallback
import validation.ValueUtils
import timing.Clock
import java.io.InputStream

class ChatFragment {
  inner class ChatByIdCoroutine(private val chatId: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChat(chatId)
    }
  }

  inner class ChatByConvIdCoroutine(private val convId: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChatFromConvID(convId)
    }
  }

  inner class ChatByChidCoroutine(private val chid: String?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      return LiveChatUtil.getChat(chid)
    }
  }

  inner class ChatLogFlushCoroutine {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      Clock.flush()
      return Unit
    }
  }

  inner class ChatLookupCoroutine(private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): SalesIQChat? {
      // A null fragment yields null, since the fallback needs the fragment too.
      val chat = fragment?.let { LiveChatUtil.getChat(it.chatId) }
      // Falls back to the chat the fragment already holds
      return chat ?: fragment?.chatData
    }
  }

  inner class FileCacheCoroutine(private val resultRef: Ref.ObjectRef<Any>?, private val stream: InputStream?, private val name: String?, private val numberRef: Ref.ObjectRef<Any>?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      // The cached file's name comes from name and the number in numberRef; the result is handed
      // back through resultRef.
      resultRef?.element = w_2.writeFileToCacheDirectory(stream, w_2.getFileName(name, numberRef?.element))
      return Unit
    }
  }

  inner class UnreadCountCoroutine(private val ref: Ref.ObjectRef<Any>?, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      ref?.element = ZohoLiveChat.d_2.e()
      // The unread count is reset to 0 only when GDPR consent is not required; chatData must then
      // be non-null.
      if (!LiveChatUtil.requireChatGDPRConsent()) {
        fragment?.let { it.chatViewModel.updateUnreadCount(it.chatData!!.chid, 0) }
      }
      return Unit
    }
  }

  // Orders messages by server time, newest first
  inner class MessageTimeComparator : Comparator<Message?> {
    override fun compare(lhs: Message?, rhs: Message?): Int {
      // Arguments are swapped for descending order; compareValues ranks null lowest, so messages
      // with no server time, and null messages, sort last.
      return compareValues(rhs?.getServerTime(), lhs?.getServerTime())
    }
  }

  inner class FeedbackDialogCoroutine(private val message: Message?, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      // Messages without a rating attachment never open the feedback dialog.
      if (message?.getAttachment()?.rating == null) {
        return Unit
      }
      val isExpired = fragment?.chatViewModel?.isFeedbackExpired()
      // A null result, as when the fragment or its view model is missing, counts as not expired
      // and the dialog still shows.
      if (isExpired != true) {
        LiveChatUtil.showFeedbackDialog(fragment?.view?.context, fragment?.chatData, message.getAttachment().rating)
      }
      return Unit
    }
  }

  class SendLogDialogCoroutine(private val fragment: ChatFragment?, private val list: ArrayList<*>?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      val dialog = LogDialog(fragment?.activity, object : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, which: Int) {
          when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
              di?.dismiss()
            }
            DialogInterface.BUTTON_POSITIVE -> {
              // The log is sent only when both visitor id and chid are valid; the dialog is
              // dismissed either way.
              if (ValueUtils.isValid(fragment?.chatData?.visitorid) && ValueUtils.isValid(fragment?.chatData?.chid)) {
                fragment?.chatViewModel?.sendLog(fragment.chatData!!.visitorid, fragment.chatData!!.getConvID(), fragment.chatData!!.chid, list!!)
              }
              di?.dismiss()
            }
          }
        }
      })
      dialog.setLogs(list)
      dialog.show()
      return Unit
    }
  }

  // Request code 301 opens a file picker, 302 takes a photo once the camera permission is granted
  class FileAttachmentCoroutine(private val requestCode: Int, private val fragment: ChatFragment?) {
    suspend fun runCoroutine(scope: CoroutineScope?): Any? {
      if (requestCode == 301) {
        if (ValueUtils.isValid(fragment?.activity)) {
          val intent = Intent(Intent.ACTION_GET_CONTENT)
          intent.type = "*/*"
          intent.addCategory(Intent.CATEGORY_OPENABLE)

          try {
            // The result comes back with request code 0, not 301, so handlers must match on 0.
            fragment?.activity?.startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 0)
          } catch (ex: ActivityNotFoundException) {
            Toast.makeText(fragment?.activity, "Please install a File Manager.", Toast.LENGTH_SHORT).show()
          }
        }
      } else if (requestCode == 302) {
        // A null fragment returns here before the permission check runs.
        if (ValueUtils.isValid(fragment?.activity) && ContextCompat.checkSelfPermission(fragment?.requireActivity() ?: return Unit, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          fragment!!.handlePhotoCapture()
        } else if (!fragment!!.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
          I_2.b(Manifest.permission.CAMERA)
        }
      }
      return Unit
    }
  }

  class ChatCallback(private val fragment: ChatFragment?) : ResultCallback {
    override fun onSuccess() {
    }

    override fun onFailure(code: String?, cls: Int, msg: String?) {
      // Only failures reach the fragment; success and completion are ignored.
      fragment?.applyStatus(code, cls)
    }

    override fun onComplete() {
    }
  }

  inner class PlainLinkSpan(private val url: String) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
      // Calling super first lets the color and underline below override the default link style.
      super.updateDrawState(ds)
      ds.color = Color.BLACK
      ds.isUnderlineText = true
    }
  }

  inner class ThemedLinkSpan(private val url: String, private val fragment: ChatFragment?) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(textPaint: TextPaint) {
      super.updateDrawState(textPaint)
      // Falls back to black when no context is available to resolve the themed color.
      if (ValueUtils.isValid(fragment?.context)) {
        textPaint.color = M_2.a(fragment?.context)
      } else {
        textPaint.color = Color.BLACK
      }
      textPaint.isUnderlineText = true
    }
  }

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

  inner class ColorLinkSpan(private val url: String, private val fragment: ChatFragment?) : ClickableSpan() {
    override fun onClick(textView: View) {
      LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
      super.updateDrawState(ds)
      // Same fallback as ThemedLinkSpan, but checked by null rather than ValueUtils.
      ds.color = if (fragment?.context != null) M_2.a(fragment.context) else Color.BLACK
      ds.isUnderlineText = true
    }
  }

  inner class RetryAction(private val height: Int, private val fragment: ChatFragment?) : () -> Unit {
    override fun invoke() {
      fragment?.updateHeight(height)
    }
  }

  inner class DismissKeyboardAction(private val text: EditText?, private val dialog: AlertDialog?) : () -> Unit {
    override fun invoke() {
      LiveChatUtil.hideKeyboard(text)
      dialog?.dismiss()
    }
  }

  object ListSupplier : () -> List<*> {
    override fun invoke(): List<*> {
      // Each call returns a new empty list, so callers never share one instance.
      return ArrayList<Any>()
    }
  }
}
