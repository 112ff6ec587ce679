package app.chat

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ChatServer

/**
 * Starts the chat screen under Robolectric as a host would, for a conversation put on the server
 * stand-in, and prints what it shows. Run: see README ("Start the chat screen").
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenLauncher {
    @Test
    fun launch() {
        ChatTest.reset()
        ChatServer.putConversation("chat-1", "conversation-1", "visitor-1", "r-1", 6, attenderName = "Operator")
        ChatServer.addOperatorMessage("chat-1", "Welcome! How can we help?")
        ChatServer.sendMessage("chat-1", "visitor-1", "Where is my order? https://example.com/orders/1")
        val activity = ChatTest.open("chat-1")
        ChatTest.idle { ChatTest.texts(activity).size == 2 }
        println("Chat screen: " + activity.supportActionBar?.title)
        ChatTest.texts(activity).forEachIndexed { i, text -> println("  row ${i + 1}: $text") }
    }
}
