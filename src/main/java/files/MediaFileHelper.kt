package files

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.FileUriExposedException
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zoho.livechat.android.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/** Shares media files and saves them to the Downloads folder. */
object MediaFileHelper {

    /** Authority of the FileProvider a host may declare for shared files. */
    private const val FILE_PROVIDER_SUFFIX = ".livechat.fileprovider"

    /**
     * Opens a share chooser for the file. The mime type comes from the extension (".png" gives
     * "image/png"); an unknown one shares as any type. Does nothing without a readable file.
     */
    @JvmStatic
    fun shareFile(context: Context, extensionWithDot: String, title: String?, file: File?) {
        if (file == null || !file.canRead()) return
        val uri = contentUriOf(context, file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeTypeOf(extensionWithDot)
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(intent, title ?: context.getString(R.string.utils_share_title))
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(chooser)
        } catch (e: ActivityNotFoundException) {
            toast(context, R.string.utils_share_failed)
        } catch (e: RuntimeException) {
            // From API 24 a file:// Uri may not leave the app; without the host's FileProvider the
            // file cannot be shared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && e is FileUriExposedException) {
                toast(context, R.string.utils_share_failed)
            } else {
                throw e
            }
        }
    }

    /**
     * Copies the file into the public Downloads folder as fileName (the file's own name when
     * fileName is empty), through MediaStore on API 29 and above. title is the saved item's title
     * (on API 29 and above). Shows a toast with the outcome; returns whether the file was saved.
     */
    @JvmStatic
    fun saveToDownloads(context: Context, title: String?, fileName: String, file: File?): Boolean {
        if (file == null || !file.canRead()) {
            toast(context, R.string.utils_save_failed)
            return false
        }
        val name = fileName.ifEmpty { file.name }
        val saved = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveThroughMediaStore(context, title, name, file)
            } else {
                saveToPublicDirectory(name, file)
            }
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
        toast(context, if (saved) R.string.utils_saved_to_downloads else R.string.utils_save_failed)
        return saved
    }

    private fun saveThroughMediaStore(context: Context, title: String?, name: String, file: File): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name))
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            if (!title.isNullOrEmpty()) put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
        return try {
            val output = resolver.openOutputStream(item) ?: throw IOException("No output stream for $item")
            output.use { out -> FileInputStream(file).use { it.copyTo(out) } }
            resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            true
        } catch (e: IOException) {
            resolver.delete(item, null, null)
            throw e
        }
    }

    @Suppress("DEPRECATION")
    private fun saveToPublicDirectory(name: String, file: File): Boolean {
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!directory.isDirectory && !directory.mkdirs()) return false
        val target = uniqueFile(directory, name)
        FileInputStream(file).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        return true
    }

    /** name, or "name (1).ext", "name (2).ext" … when the name is taken. */
    private fun uniqueFile(directory: File, name: String): File {
        var target = File(directory, name)
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val extension = if (dot > 0) name.substring(dot) else ""
        var count = 1
        while (target.exists()) {
            target = File(directory, "$base ($count)$extension")
            count++
        }
        return target
    }

    /**
     * A content Uri from the host's FileProvider when it declares one for this file (authority
     * "<package>.livechat.fileprovider"), else the file's own Uri.
     */
    private fun contentUriOf(context: Context, file: File): Uri {
        val authority = context.packageName + FILE_PROVIDER_SUFFIX
        if (context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA) != null) {
            try {
                return FileProvider.getUriForFile(context, authority, file)
            } catch (e: IllegalArgumentException) {
                // The provider does not cover this file's folder.
            }
        }
        return Uri.fromFile(file)
    }

    private fun mimeTypeOf(name: String): String {
        val extension = name.substringAfterLast('.').lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"
    }

    private fun toast(context: Context, message: Int) {
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
