/*
 * Gives every test the same start: reset() hands the library its application before anything reads
 * preferences, then clears preferences, ChatServer and the stores. open() starts ChatActivity and
 * records its controller, which reset() and controller() later use. idle() drives the main looper
 * and the wall clock together so work from other threads gets to run.
 */
package app.chat

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ChatFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.modules.messages.data.MessagesStore
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.ChatServer
import util.ChatPreferences

/** What the tests share: a clean library and server, the chat screen, and waiting for it. */
object ChatTest {
    /** The screens started so far; reset() destroys them, so they take no more pushes. */
    private val opened = ArrayList<ActivityController<ChatActivity>>()

    fun reset() {
        // runCatching keeps one failing controller from stopping the rest of the reset.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // Must come before getPreferences(), which throws until an application manager is set.
        ZohoLiveChat.setApplicationManager(ZohoLiveChat.ApplicationManager(RuntimeEnvironment.getApplication(), Handler(Looper.getMainLooper())))
        ChatPreferences.getPreferences().edit().clear().commit()
        ChatServer.reset()
        ConversationProvider.getChats().forEach { ConversationProvider.remove(it.chid) }
        MessagesStore.clear()
    }

    fun open(chid: String, title: String? = null): ChatActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ChatActivity::class.java).putExtra("chid", chid).putExtra("title", title)
        // setup() drives the activity through create, start and resume to visible; idle() then
        // runs its first posted work for up to 300 ms.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        opened.add(controller)
        val activity = controller.get()
        idle()
        return activity
    }

    /**
     * Throws NoSuchElementException for an activity not started by open() since the last reset().
     */
    fun controller(activity: ChatActivity) = opened.first { it.get() === activity }

    /**
     * Throws when the container holds no ChatFragment.
     */
    fun fragment(activity: ChatActivity) = activity.supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as ChatFragment

    /** Runs the main looper until [done] holds (or for a short while when nothing is awaited). */
    fun idle(timeoutMs: Long = 5000, done: () -> Boolean = { false }): Boolean {
        // Only the exact NOTHING lambda gets the 300 ms window; any other condition waits up to
        // timeoutMs, 5000 by default, which is roughly 500 rounds of looper idle plus a 10 ms
        // sleep at most.
        val deadline = System.currentTimeMillis() + (if (done === NOTHING) 300 else timeoutMs)
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The sleep lets work on other threads finish between looper passes.
            Thread.sleep(10)
        }
        // One last check after the deadline decides the result.
        return done()
    }

    private val NOTHING: () -> Boolean = { false }
    fun idle() = idle(300, NOTHING)

    /** The message list laid out, its rows top to bottom. */
    fun rows(activity: ChatActivity): List<android.view.View> {
        val list = activity.findViewById<RecyclerView>(R.id.messages_list)
        // Plain ints passed to measure are read as measure specs in UNSPECIFIED mode with those
        // sizes; layout then fixes the rows' positions.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        // Only rows attached as children are returned, sorted by top so the order is the on-screen
        // one.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
    }

    /**
     * Rows without a message_text view are dropped.
     */
    fun texts(activity: ChatActivity) = rows(activity).mapNotNull { it.findViewById<TextView>(R.id.message_text)?.text?.toString() }
}
