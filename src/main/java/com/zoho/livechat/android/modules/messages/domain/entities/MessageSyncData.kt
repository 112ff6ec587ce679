package com.zoho.livechat.android.modules.messages.domain.entities

/** Emitted when a transcript sync of a chat has stored its messages. */
data class MessageSyncData(val chatId: String?, val count: Int)
