package utils

import com.zoho.livechat.android.models.SalesIQChat

/** Null, empty and number helpers. */
object ValueUtils {

    /** Status of a closed chat (SalesIQChat.status). */
    private const val STATUS_CLOSED = 4

    /** True for a non-null, non-empty string. */
    @JvmStatic
    fun isNotEmpty(value: String?): Boolean = !value.isNullOrEmpty()

    /** True for any non-null value. */
    @JvmStatic
    fun isNotEmpty(value: Any?): Boolean = value != null

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /** The string as a Long, 0 when it is not a number. */
    @JvmStatic
    fun toLong(value: String?): Long = value?.trim()?.toLongOrNull() ?: 0L

    /** The string as an Int, 0 when it is not a number. */
    @JvmStatic
    fun toInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    /** The value, 0 for null. */
    @JvmStatic
    fun toLongValue(value: Long?): Long = value ?: 0L

    /** The string as a Long, [default] when it is not a number. */
    @JvmStatic
    fun orDefault(value: String?, default: Long): Long = value?.trim()?.toLongOrNull() ?: default

    /** A missing chat counts as closed. */
    @JvmStatic
    fun isChatClosed(chat: SalesIQChat?): Boolean = chat == null || chat.status == STATUS_CLOSED
}
