/*
 * Decodes decimal and hex numeric entities and six named ones, leaving an unknown name or an
 * invalid code point as written. Every caller shares the one instance from getInstance.
 */
package text

/** Turns text from the server (which may hold HTML entities) into display text. */
class ChatTextFormatter private constructor() {

    /** The text with its HTML entities unescaped; null gives "". */
    fun format(text: String?): CharSequence {
        if (text.isNullOrEmpty()) return ""
        // Text without an ampersand holds no entity, so it is returned as it is and the regex
        // never runs.
        if (text.indexOf('&') < 0) return text
        return ENTITY.replace(text) { match ->
            val name = match.groupValues[1]
            when {
                // For example, "&#x41;" parses 41 as hex, which is 65, and gives "A".
                name.startsWith("#x") || name.startsWith("#X") -> codePoint(name.substring(2).toIntOrNull(16)) ?: match.value
                name.startsWith("#") -> codePoint(name.substring(1).toIntOrNull()) ?: match.value
                else -> NAMED[name] ?: match.value
            }
        }
    }

    private fun codePoint(value: Int?): String? =
        if (value != null && Character.isValidCodePoint(value)) String(Character.toChars(value)) else null

    companion object {
        /**
         * At most seven decimal or six hex digits, so every parsed value fits an Int.
         */
        private val ENTITY = Regex("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);")
        private val NAMED = mapOf(
            "amp" to "&",
            "lt" to "<",
            "gt" to ">",
            "quot" to "\"",
            "apos" to "'",
            "nbsp" to "\u00A0",
        )
        private val instance = ChatTextFormatter()

        @JvmStatic
        fun getInstance(): ChatTextFormatter = instance
    }
}
