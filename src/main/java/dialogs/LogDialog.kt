package dialogs

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.zoho.livechat.android.R

/**
 * Lists the log lines and asks whether to send them. Send is BUTTON_POSITIVE and Cancel
 * BUTTON_NEGATIVE; both go to the listener.
 */
class LogDialog(private val activity: FragmentActivity?, private val listener: DialogInterface.OnClickListener) {

    private var logs: List<String> = emptyList()

    /** The lines to list, one per element; null elements are skipped. */
    fun setLogs(logs: ArrayList<*>?) {
        this.logs = logs?.mapNotNull { it?.toString() } ?: emptyList()
    }

    /** Shows the dialog; does nothing without a live activity. */
    fun show(): AlertDialog? {
        val activity = activity ?: return null
        if (activity.isFinishing || activity.isDestroyed) {
            return null
        }
        val text = if (logs.isEmpty()) activity.getString(R.string.utils_log_dialog_empty) else logs.joinToString("\n")
        return AlertDialogHelper.createBuilder(activity)
            .setTitle(R.string.utils_log_dialog_title)
            .setMessage(text)
            .setPositiveButton(R.string.utils_log_dialog_send, listener)
            .setNegativeButton(R.string.utils_log_dialog_cancel, listener)
            .show()
    }
}
