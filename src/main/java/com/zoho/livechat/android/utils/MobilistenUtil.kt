package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.annotation.StringRes
import com.zoho.livechat.android.ZohoLiveChat

/** Toasts and file facts, on the application context. */
object MobilistenUtil {

    /** Shows a toast of the given length (Toast.LENGTH_SHORT / LENGTH_LONG); nothing without an application. */
    @JvmStatic
    fun showToast(message: String, duration: Int) {
        val application = ZohoLiveChat.getApplicationManager()?.application ?: return
        runOnMain { Toast.makeText(application, message, duration).show() }
    }

    /** Shows the message as a short toast. */
    @JvmStatic
    fun showMessage(message: String) {
        showToast(message, Toast.LENGTH_SHORT)
    }

    /** Shows the string resource as a short toast. */
    @JvmStatic
    fun r(@StringRes message: Int) {
        val application = ZohoLiveChat.getApplicationManager()?.application ?: return
        showToast(application.getString(message), Toast.LENGTH_SHORT)
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post(action)
        }
    }

    object FileInfo {

        /**
         * The mime type of the content: what the content resolver reports for a content Uri, else
         * the one of its extension. Null when neither is known.
         */
        @JvmStatic
        fun getMimeType(uri: Uri?): String? {
            if (uri == null) return null
            if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                val type = ZohoLiveChat.getApplicationManager()?.application?.contentResolver?.getType(uri)
                if (type != null) return type
            }
            val name = FileUtil.getFileNameFromUri(uri) ?: return null
            val extension = name.substringAfterLast('.', "")
            if (extension.isEmpty()) return null
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        }
    }
}
