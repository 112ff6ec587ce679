package com.zoho.livechat.android.utils

import com.google.gson.JsonParser
import util.ChatPreferences

/** A suggestion offered before a chat starts: a department to pick or a question to ask. */
data class Suggestion(val type: String?, val text: String?) {
    val isDepartment: Boolean get() = "department".equals(type, ignoreCase = true)
}

/** The suggestions setting. */
object SuggestionsUtil {

    /** Read from the setting "suggestions", a JSON array of {"type", "text"}; empty by default. */
    @JvmStatic
    fun getSuggestions(): List<Suggestion> {
        val json = try {
            ChatPreferences.getPreferences().getString("suggestions", null)
        } catch (e: IllegalStateException) {
            null
        }
        if (json.isNullOrBlank()) return emptyList()
        return try {
            JsonParser.parseString(json).asJsonArray
                .filter { it.isJsonObject }
                .map { element ->
                    val item = element.asJsonObject
                    Suggestion(
                        item.get("type")?.takeUnless { it.isJsonNull }?.asString,
                        item.get("text")?.takeUnless { it.isJsonNull }?.asString,
                    )
                }
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            emptyList()
        }
    }
}
