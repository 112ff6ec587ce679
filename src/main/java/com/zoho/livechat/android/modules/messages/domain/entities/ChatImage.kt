package com.zoho.livechat.android.modules.messages.domain.entities

import java.io.File

/** One image of a chat, as the image viewer pages through them; [url] is the path or URL its page loads. */
data class ChatImage(val imageid: String, val file: File?, val fileName: String?, val time: Long, val displayName: CharSequence?, val url: String?)
