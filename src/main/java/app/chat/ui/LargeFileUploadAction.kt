/*
 * Turns the fragment's typing indicator off; the attachment sender runs it for large files.
 */
package app.chat.ui

import kotlinx.coroutines.CoroutineScope

internal class LargeFileUploadAction(private val fragment: ChatFragment) {

    suspend fun runSuspend(scope: CoroutineScope) {
        fragment.updateTypingIndicator(false)
    }
}
