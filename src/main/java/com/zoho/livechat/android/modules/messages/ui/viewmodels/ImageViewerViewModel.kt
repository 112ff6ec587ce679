package com.zoho.livechat.android.modules.messages.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.messages.data.MessagesStore
import com.zoho.livechat.android.modules.messages.domain.entities.ChatImage
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File

/** The images of a chat (its image messages and card images), oldest first, for the image viewer to page through. */
class ImageViewerViewModel : ViewModel() {

    private val images = MutableStateFlow<List<ChatImage>>(emptyList())
    private var job: Job? = null

    /** The images of the chat loaded by [f]. */
    fun e(): StateFlow<List<ChatImage>> = images.asStateFlow()

    /** Loads the images of the chat from the store, and follows the store's changes. */
    fun f(chatId: String) {
        job?.cancel()
        images.value = imagesOf(MessagesStore.get(chatId))
        job = viewModelScope.launch(Dispatchers.Unconfined) {
            MessagesStore.flow(chatId).collect { images.value = imagesOf(it) }
        }
    }

    /** Image messages by their attachment, and cards by their card's image. */
    private fun imagesOf(messages: List<Message>): List<ChatImage> =
        messages.filter { it.type == Message.g_2.Image || it.meta?.displayCard?.image != null }
            .map { message ->
                val attachment = message.getAttachment()
                val url = if (message.type == Message.g_2.Image) attachment.url else message.meta?.displayCard?.image
                ChatImage(
                    imageid = message.id,
                    file = url?.let { File(it) },
                    fileName = attachment.name,
                    time = message.serverTime ?: message.clientTime,
                    displayName = message.displayName,
                    url = url,
                )
            }
            .sortedBy { it.time }
}
