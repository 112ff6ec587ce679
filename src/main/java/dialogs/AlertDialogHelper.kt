package dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/** Alert dialogs of the library. */
object AlertDialogHelper {

    /**
     * Shows a dialog with a positive and an optional negative button. Returns null, showing nothing,
     * when there is no activity or it is finishing. A message holding clickable spans gets clickable
     * links.
     */
    @JvmStatic
    fun showAlertDialog(
        context: Activity?,
        title: String,
        message: CharSequence,
        positiveButtonText: String,
        positiveButtonListener: DialogInterface.OnClickListener,
        positiveButtonColor: Int? = null,
        negativeButtonText: String? = null,
        negativeButtonListener: DialogInterface.OnClickListener? = null,
        cancelable: Boolean = true
    ): AlertDialog? {
        if (context == null || context.isFinishing || context.isDestroyed) {
            return null
        }
        val builder = createBuilder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveButtonText, positiveButtonListener)
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeButtonListener)
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.show()
        // The buttons and the message view exist only once the dialog is shown.
        if (positiveButtonColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(positiveButtonColor)
        }
        if (message is Spanned && message.getSpans(0, message.length, ClickableSpan::class.java).isNotEmpty()) {
            dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
        }
        return dialog
    }

    /** A builder for a dialog with a custom view. */
    @JvmStatic
    fun createBuilder(context: Context): AlertDialog.Builder = AlertDialog.Builder(context)
}
