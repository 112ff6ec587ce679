/*
 * Checks whether the fragment's chat is closed and, if so, hides the keyboard and shows a dialog
 * that ends the screen. The chat is found through FindChatFromConvIdCoroutine on Dispatchers.IO,
 * and the steps after that lookup run back in the caller's context, where the fragment's view and
 * dialog are touched. When ValueUtils.isChatClosed returns false, nothing else happens.
 */
package app.chat.ui

import android.content.DialogInterface
import com.zoho.livechat.android.p_2
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import utils.ValueUtils

internal class CheckChatClosedCoroutine(
    private val chatFragment: ChatFragment
) {
    suspend fun startCoroutine(scope: CoroutineScope) {
        // withContext hands the lookup result, which may be null, back to the calling context.
        val chat = withContext(Dispatchers.IO) {
            FindChatFromConvIdCoroutine(chatFragment).startCoroutine(scope)
        }

        if (ValueUtils.isChatClosed(chat)) {
            val chatClosedTitle = chatFragment.getString(p_2.O2)
            val chatClosedMessage = chatFragment.getString(p_2.D2)

            // The keyboard is hidden only when ValueUtils.isNotEmpty accepts the fragment's view,
            // which is null before the view is created and after it is destroyed.
            if (ValueUtils.isNotEmpty(chatFragment.view)) {
                LiveChatUtil.hideKeyboard(chatFragment.view)
            }

            fun finishActivityOnOk(chatFragment: ChatFragment, dialogInterface: DialogInterface, which: Int) {
                chatFragment.activity?.finish()
            }
            fun finishActivityOnCancel(chatFragment: ChatFragment, dialog: DialogInterface) {
                chatFragment.activity?.finish()
            }

            // Confirming and cancelling both finish the hosting activity, and both do nothing when
            // the fragment no longer has an activity.
            chatFragment.showAlertDialog(
                title = chatClosedTitle,
                message = chatClosedMessage,
                onOk = { dialogInterface, i -> finishActivityOnOk(chatFragment, dialogInterface, i) },
                onCancel = { dialog -> finishActivityOnCancel(chatFragment, dialog) }
            )
        }
    }
}
