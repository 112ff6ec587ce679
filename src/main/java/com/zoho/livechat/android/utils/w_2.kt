package com.zoho.livechat.android.utils

import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/** Files kept in the application's cache folder. */
object w_2 {

    /**
     * Copies the stream into the cache folder as name (replacing a file of that name), closes the
     * stream and returns the file.
     *
     * @throws IOException without a stream, an application or on a write error
     */
    @JvmStatic
    fun writeFileToCacheDirectory(stream: InputStream?, name: String): File {
        if (stream == null) throw IOException("No stream to write to $name")
        val application = ZohoLiveChat.getApplicationManager()?.application
            ?: throw IOException("ZohoLiveChat.setApplicationManager has not been called")
        val file = File(application.cacheDir, safeName(name))
        stream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file
    }

    /** A cache file name unique to the number: "<number>_<name>", or the name alone without a number. */
    @JvmStatic
    fun getFileName(name: String?, number: Any?): String {
        val base = safeName(if (name.isNullOrEmpty()) "file" else name)
        return if (number == null) base else "${number}_$base"
    }

    @JvmStatic
    fun getDimensions(width: Int, height: Int): Message.Dimensions = Message.Dimensions(width, height)

    /** The name without folder parts, so the file stays inside the cache folder. */
    private fun safeName(name: String): String {
        val last = name.substringAfterLast('/').substringAfterLast('\\')
        return if (last.isEmpty() || last == "." || last == "..") "file" else last
    }
}
