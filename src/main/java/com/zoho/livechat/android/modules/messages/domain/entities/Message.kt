/*
 * One chat message, with its attachment, extras and card metadata. Server payloads become a
 * Message through Parser.parse, which reads the JSON object field by field and turns any failure
 * into null. copy makes a new Message that changes only content, status, server time and ids.
 * Status is the one mutable field, so a held message's delivery state can be changed in place.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import json.GsonUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One chat message. Payloads from the server are JSON objects read by [Parser.parse].
 */
class Message(
    val id: String,
    val chatId: String?,
    val conversationId: String? = null,
    val uniqueID: String? = null,
    val content: String? = null,
    val comment: String? = null,
    val type: g_2 = g_2.Text,
    var status: f_2 = f_2.Sent,
    val sender: String? = null,
    val displayName: String? = null,
    val serverTime: Long? = null,
    val clientTime: Long = System.currentTimeMillis(),
    private val attachment: Attachment? = null,
    val extras: Extras? = null,
    val meta: Meta? = null,
    val replyToUId: String? = null,
) {
    /** Set by the list adapter on the newest message only. */
    var isLastMessage: Boolean = false

    /** Messages the visitor did not send show on the left. */
    val isIncoming: Boolean get() = sender != VISITOR

    /**
     * A new formatter is made on each read, so no instance is shared between threads; a clientTime
     * of 14:05 local time gives "02:05" plus the locale's PM marker.
     */
    val formattedClientTime: String get() = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(clientTime))

    /** The attachment; a message without one has an empty one. */
    fun getAttachment(): Attachment = attachment ?: Attachment()

    /**
     * All other fields carry over, including the stored nullable attachment rather than the empty
     * one getAttachment returns. isLastMessage is not passed, so every copy starts with it false.
     */
    fun copy(content: String? = this.content, status: f_2 = this.status, serverTime: Long? = this.serverTime, id: String = this.id, uniqueID: String? = this.uniqueID, conversationId: String? = this.conversationId) =
        Message(id, chatId, conversationId, uniqueID, content, comment, type, status, sender, displayName, serverTime, clientTime, attachment, extras, meta, replyToUId)

    /** Message types; each card type has its own row. */
    enum class g_2 { Text, Image, Video, Audio, File, WidgetInputName, WidgetInputEmail, WidgetInputUrl, WidgetInputPassword, WidgetInputTelephone, WidgetInputDropdown, WidgetActions, LoadingDots }

    /** Delivery status. */
    enum class f_2 { Sending, Sent, Failure }

    /**
     * Every field has a default, so Attachment() is the empty attachment that getAttachment falls
     * back to; Parser fills it from the payload's "attachment" object with Gson.
     */
    data class Attachment(
        val name: String? = null,
        val mime: String? = null,
        val size: Long = 0,
        val url: String? = null,
        val dimensions: Dimensions? = null,
        val contentType: String? = null,
        val rating: String? = null,
    )

    data class Dimensions(val width: Int, val height: Int)

    /**
     * Parser never sets extras, so only messages built in code carry them.
     */
    data class Extras(val path: String, val fileName: String, val size: Long, val durationMs: Long, val durationText: String?, val type: model.ExtrasType)

    /**
     * Read by Gson from the payload's "meta" object.
     */
    class Meta(val displayCard: DisplayCard? = null, val inputCard: InputCard? = null) {
        class DisplayCard(
            val image: String? = null,
            val description: String? = null,
            val articles: List<Any?>? = null,
            val isHideLabel: Boolean? = null,
            val actions: MutableList<Action>? = null,
        ) {
            class Action(val type: String? = null, val clientActionName: String? = null, val label: String? = null, val name: String? = null, val link: String? = null)
        }

        class InputCard(
            val placeholder: String? = null,
            val value: String? = null,
            val error: List<String>? = null,
            val countryCode: String? = null,
            val options: JsonElement? = null,
            val isMultiple: Boolean? = null,
            val maximumSelection: Int = 0,
            val minimumSelection: Int = 0,
            val selectLabel: String? = null,
        )
    }

    class RespondedMessage {
        /** A picked option; equal when value and label are. */
        data class Value(val value: String?, val label: String?) {
            companion object {
                /**
                 * Each element is cast to Value, so a null element or one of any other type throws
                 * instead of being skipped.
                 */
                @JvmStatic
                fun getLabels(values: ArrayList<*>): List<String?> = values.map { (it as Value).label }
            }
        }
    }

    object Parser {
        /** Reads one message payload; null for a blank or malformed one. */
        fun parse(payload: String?): Message? {
            // Null, empty and whitespace-only payloads return null before any JSON parsing.
            if (payload.isNullOrBlank()) return null
            // Any exception inside becomes null. For example, a missing "id" makes the !! throw,
            // and a "type" of "Sticker" makes valueOf throw; both give null.
            return runCatching {
                // A payload that is a JSON array or primitive throws here, so it yields null.
                val json = JsonParser.parseString(payload).asJsonObject
                val gson = GsonUtil.getGson()
                // Absent fields take the constructor defaults: Text type and Sent status.
                // clientTime falls back to the parse time.
                Message(
                    id = json.string("id")!!,
                    chatId = json.string("chatId"),
                    conversationId = json.string("conversationId"),
                    uniqueID = json.string("uniqueID"),
                    content = json.string("content"),
                    comment = json.string("comment"),
                    type = json.string("type")?.let { g_2.valueOf(it) } ?: g_2.Text,
                    status = json.string("status")?.let { f_2.valueOf(it) } ?: f_2.Sent,
                    sender = json.string("sender"),
                    displayName = json.string("displayName"),
                    serverTime = json.get("serverTime")?.takeUnless { it.isJsonNull }?.asLong,
                    clientTime = json.get("clientTime")?.takeUnless { it.isJsonNull }?.asLong ?: System.currentTimeMillis(),
                    attachment = json.get("attachment")?.let { gson.fromJson(it, Attachment::class.java) },
                    meta = json.get("meta")?.let { gson.fromJson(it, Meta::class.java) },
                    replyToUId = json.string("replyToUId"),
                )
            }.getOrNull()
        }

        /**
         * An absent key and a JSON null both give null; a number comes back as its text.
         */
        private fun JsonObject.string(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString
    }

    companion object {
        /**
         * The sender value of the visitor's own messages; any other sender, null included, counts
         * as incoming.
         */
        const val VISITOR = "visitor"
    }
}
