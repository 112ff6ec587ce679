/*
 * Opens chat c1 with two operator messages, checks both show in order, then sends one through the
 * input and send button.
 */
package app.chat

import android.widget.EditText
import android.widget.TextView
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ChatServer

@RunWith(RobolectricTestRunner::class)
class ChatStartTest {
    @Before
    fun setUp() = ChatTest.reset()

    @Test
    fun opensChatShowsItsMessagesAndSendsOne() {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        ChatServer.addOperatorMessage("c1", "Hello there")
        ChatServer.addOperatorMessage("c1", "How can I help?")
        val activity = ChatTest.open("c1")
        assertTrue(ChatTest.idle { ChatTest.texts(activity).size == 2 })
        assertEquals(listOf("Hello there", "How can I help?"), ChatTest.texts(activity))

        activity.findViewById<EditText>(R.id.message_input).setText("I need a refund")
        activity.findViewById<TextView>(R.id.send_button).performClick()
        // Waits until ChatServer holds the sent message as the third transcript entry and the list
        // shows three rows.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 3 && ChatTest.texts(activity).size == 3 })
        assertEquals("I need a refund", Message.Parser.parse(ChatServer.transcript("c1").last())!!.content)
        val row = ChatTest.rows(activity).last()
        assertEquals("I need a refund", row.findViewById<TextView>(R.id.message_text).text.toString())
        // The row's status text must reach the name of Message.f_2.Sent, which can come after the
        // row first shows, hence the wait.
        assertTrue(ChatTest.idle { row.findViewById<TextView>(R.id.message_status).text == Message.f_2.Sent.name })
        // The input must be empty after sending.
        assertEquals("", activity.findViewById<EditText>(R.id.message_input).text.toString())
    }
}
