/*
 * Sends a picked or recorded attachment as a chat message. It first gets a file: the given one, or
 * else the stream written to the cache directory under a name built from the name and time. It
 * then reads image bounds, and audio or video duration, and picks a message type from the MIME. It
 * passes the attachment, extras and file to the chat view model's sendMessage. UI steps run on the
 * Main dispatcher, and the message action state is reset at the end on the caller's context.
 */
package app.chat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil
import com.zoho.livechat.android.utils.w_2
import extensions.isNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.ExtrasType
import common.Clock
import java.io.File
import java.io.InputStream

internal class AttachmentSendAction(private val file: File?, private val timestamp: Long?, private val stream: InputStream?, private val name: String, private val size: Long, private val mime: String?, private val fragment: ChatFragment, private val isVoiceNote: Boolean) {

    suspend fun runSuspend(scope: CoroutineScope) {
        // Falls back to the current clock time; the same value names the cached file and, as a
        // string, becomes the send timestamp.
        val time = timestamp ?: Clock.now()
        val f = file ?: if (stream.isNotNull()) {
            w_2.writeFileToCacheDirectory(stream!!, w_2.getFileName(name, time))
        } else {
            null
        }
        // With neither a file nor a stream there is nothing to send, so the focus clearing and
        // state reset at the end are skipped too.
        if (!f.isNotNull()) {
            return
        }
        // Dimensions are read only when size is at most 51200000 and the MIME contains "image";
        // otherwise dimension stays null.
        val dimension = if (size <= 51200000L) {
            mime?.let {
                if (mime.contains("image")) {
                    val opts = BitmapFactory.Options().apply {
                        // A bounds-only decode makes decodeFile return no bitmap but fill outWidth
                        // and outHeight, so the pixels are never loaded.
                        inJustDecodeBounds = true
                        inInputShareable = false
                        inPurgeable = true
                        inPreferredConfig = Bitmap.Config.ALPHA_8
                        inDither = true
                    }
                    BitmapFactory.decodeFile(f!!.absolutePath, opts)
                    w_2.getDimensions(opts.outWidth, opts.outHeight)
                } else {
                    null
                }
            }
        } else {
            null
        }
        var duration = -1L
        var durationString: String? = null
        var isError = false
        // For other types, or when the fragment has no context, duration stays -1 and its string
        // stays null.
        if ((mime?.contains("video") == true || mime?.contains("audio") == true)) {
            if (fragment.context.isNotNull()) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                // If setDataSource throws, the error is logged and isError is set, which later
                // stops a video from being typed as Video.
                val result = runCatching { mediaMetadataRetriever.setDataSource(fragment.context, Uri.fromFile(f)) }
                result.exceptionOrNull()?.let {
                    isError = true
                    LiveChatUtil.log(it)
                }
                // Missing or non-numeric metadata maps to -1 and skips the formatting.
                val durationMillis: Long = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: -1L
                if (durationMillis != -1L) {
                    // apply returns durationMillis unchanged, so duration stays in milliseconds
                    // while the block builds a zero-padded mm:ss string; for example, 125500 gives
                    // 125 s, that is 2 min 5 s, so "02:05".
                    duration = durationMillis.apply {
                        val seconds = durationMillis / 1000
                        val minutes = seconds / 60
                        val remainSeconds = seconds % 60
                        val minutesString = if (minutes < 10) "0" + minutes.toString() else minutes.toString()
                        val secondsString = if (remainSeconds < 10) "0" + remainSeconds.toString() else remainSeconds.toString()
                        durationString = "$minutesString:$secondsString"
                    }
                }
                mediaMetadataRetriever.release()
            }
        }
        // chid, visitorid and rchatid must all be non-null for a send; convID may be null and is
        // passed through as is.
        val chatId = fragment.getChatData()?.chid
        val conversationId = fragment.getChatData()?.convID
        val visitorId = fragment.getChatData()?.visitorid
        val rchatId = fragment.getChatData()?.rchatid
        var largeFile = false
        if (chatId.isNotNull() && visitorId.isNotNull() && rchatId.isNotNull()) {
            // The order decides ties: image is checked first, and a video whose metadata failed
            // becomes Audio only if its MIME also contains "audio", else File.
            val mType = when {
                mime?.contains("image") == true -> Message.g_2.Image
                mime?.contains("video") == true && !isError -> Message.g_2.Video
                mime?.contains("audio") == true -> Message.g_2.Audio
                else -> Message.g_2.File
            }
            val sendTimeStamp = time.toString()
            val attachment = Message.Attachment(name = name, mime = mime, size = size, url = f!!.absolutePath, dimensions = dimension, contentType = mime)
            val extra = Message.Extras(f.absolutePath, f.name, size, duration, durationString, if(isVoiceNote) ExtrasType.VoiceNote else ExtrasType.Attachment)
            if (size >= 51200000L) {
                largeFile = true
            }
            // For large files, LargeFileUploadAction runs on Main before the send, and sendMessage
            // also gets the flag.
            if (largeFile) {
                withContext(Dispatchers.Main) {
                    LargeFileUploadAction(fragment).runSuspend(this)
                }
            }
            fragment.getChatViewModel().sendMessage(
                conversationId,
                chatId!!,
                visitorId!!,
                null,
                mType,
                sendTimeStamp,
                attachment,
                extra,
                attachedFile = f,
                largeFile = largeFile
            )
        }

        // This runs whether or not a message was sent, as long as a file was found.
        withContext(Dispatchers.Main) {
            fragment.getChatViewHolder().getMessageEditText().clearFocus()
            fragment.onScrollRefresh()
        }
        fragment.getChatViewModel().resetMessageActionState()
    }
}
