package com.zoho.livechat.android.modules.messages.domain.entities

/** Upload progress of one message, 0 to 100. */
data class MessageProgress(val messageId: String, val progress: Int)
