package com.zoho.livechat.android.utils

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.livechat.android.ZohoLiveChat

/** File names of Uris. */
object FileUtil {

    /**
     * The display name of a content Uri (OpenableColumns.DISPLAY_NAME), else the Uri's last path
     * segment. Null for a null Uri or one without either.
     */
    @JvmStatic
    fun getFileNameFromUri(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val resolver = ZohoLiveChat.getApplicationManager()?.application?.contentResolver
            try {
                resolver?.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) {
                        val name = cursor.getString(column)
                        if (!name.isNullOrEmpty()) return name
                    }
                }
            } catch (e: SecurityException) {
                // No read access to the provider's columns: fall back to the path.
            } catch (e: IllegalArgumentException) {
                // The provider does not know the column: fall back to the path.
            }
        }
        return uri.lastPathSegment
    }
}
