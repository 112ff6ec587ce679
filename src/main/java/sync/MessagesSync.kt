package sync

/** Transcript syncs of a chat's messages. */
object MessagesSync {
    /** Why a sync runs: the chat was opened, or the connection came back. */
    enum class SyncType { Initial, Reconnection }
}
