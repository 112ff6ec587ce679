package app.chat.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

// Orders messages by server time, newest first.
class MessageServerTimeComparator : Comparator<Message?> {
    /**
     * With the arguments swapped, null messages and null server times sort last; 200 comes before
     * 100.
     */
    override fun compare(o1: Message?, o2: Message?) = compareValues(o2?.serverTime, o1?.serverTime)
}
