package timing

import com.zoho.livechat.android.utils.LiveChatUtil

/** Flushes the library's log. */
object Clock {

    @JvmStatic
    fun flush() {
        LiveChatUtil.clearLogs()
    }
}
