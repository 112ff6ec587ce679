package operations

/** What a visitor can do with a message from its long-press list. */
enum class MessageOperation { Copy, Reply, Edit, Delete, Retry }
