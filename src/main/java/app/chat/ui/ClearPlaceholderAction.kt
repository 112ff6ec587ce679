/*
 * For non-null, non-empty text, hides the chat placeholder view and sets the fragment's progress
 * to 0; otherwise does nothing.
 */
package app.chat.ui

import extensions.hide
import extensions.isNotNullOrEmpty

internal class ClearPlaceholderAction(private val fragment: ChatFragment) {

    suspend fun runSuspend(text: String?) {
        if(text.isNotNullOrEmpty()) {
            fragment.getChatViewHolder().placeholderView().hide()
            fragment.invokeSetProgress(0f)
        }
    }
}
