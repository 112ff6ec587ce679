/*
 * Each test puts conversation c1 on ChatServer, opens the chat screen through start(), then sends
 * one or more receivelivechat local broadcasts whose "message" extra names the event, and checks
 * views, timers, dialogs, toasts, WaitingChatStore and ChatServer. start() sets the activity and
 * fragment fields that push(), the view helpers and the assertions use, so it must run first in
 * each test. Where the screen is expected to read its chat again, store() first writes a newer
 * record to ConversationProvider and the push comes after it. push() idles the main looper
 * briefly, and ChatTest.idle with a condition waits for work that lands later.
 */
package app.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ui.ChatFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ChatServer
import util.ChatPreferences
import waiting.WaitingChatStore

/** The realtime pushes (`receivelivechat` broadcasts) to an open chat, one test per event. */
@RunWith(RobolectricTestRunner::class)
class ChatEventsTest {
    /**
     * Set by start(); reading either before it throws UninitializedPropertyAccessException, and a
     * second start() in the same test replaces both.
     */
    private lateinit var activity: ChatActivity
    private lateinit var fragment: ChatFragment

    /**
     * Clears preferences, ChatServer, ConversationProvider and MessagesStore and destroys earlier
     * screens, so each test starts with nothing left behind.
     */
    @Before
    fun setUp() = ChatTest.reset()

    /**
     * Status defaults to 6 and the queue position is always 3; waitingSince becomes the server's
     * waiting-timer start. before() runs after the conversation exists on ChatServer but before
     * the screen opens, so whatever it adds is part of the first load, as with the card message in
     * the first refreshchat test.
     */
    private fun start(status: Int = 6, title: String? = null, waitingSince: Long = 0L, before: () -> Unit = {}) {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", status, queuePosition = 3, waitingTimerStartTime = waitingSince)
        before()
        activity = ChatTest.open("c1", title)
        fragment = ChatTest.fragment(activity)
        // Waits, up to the 5 s default, until the fragment has loaded conv1, so later pushes reach
        // a screen that already holds the chat.
        assertTrue(ChatTest.idle { fragment.getChatData()?.convID == "conv1" })
    }

    /** Sends the push as the service would. */
    private fun push(vararg extras: Pair<String, Any?>) {
        val intent = Intent("receivelivechat")
        // Boolean values go in as boolean extras and every other value is cast to String?, so an
        // Int would throw ClassCastException and null becomes a null string extra; "endtimertime"
        // to "120" is a string, "offlinecase" to true a boolean.
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String?)
        // Sent through the activity's LocalBroadcastManager, so start() must have run; the short
        // idle() after it lets the receiver's main-thread work finish before the caller asserts.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        ChatTest.idle()
    }

    /** The service stores a new record of the chat. */
    private fun store(chid: String, status: Int, queue: Int = 0, convID: String? = "conv1") =
        SalesIQChat(chid, convID, "v1", "r1", status).also { it.queuePosition = queue; ConversationProvider.put(it) }

    private fun view(id: Int) = activity.findViewById<TextView>(id)
    /**
     * Checks only the view's own visibility, so a VISIBLE view inside a hidden parent still counts
     * as shown.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun input() = activity.findViewById<EditText>(R.id.message_input)
    /**
     * Reads "m:ss" text as seconds, e.g. "8:20" gives 8 * 60 + 20 = 500; text without a colon
     * throws.
     */
    private fun seconds(id: Int) = view(id).text.split(":").let { it[0].toInt() * 60 + it[1].toInt() }
    /**
     * Null until a dialog has shown; a latest dialog that is not an AlertDialog makes the cast
     * throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun refreshchatReadsTheOpenChatAgainAndOfflinecaseAnother() {
        start { ChatServer.addOperatorMessage("c1", "Your email?", "WidgetInputEmail", meta = """{"inputCard":{"placeholder":"Email"}}""") }
        // The visibility of R.id.X1 in the first row, or null while the list has no rows.
        val cardInput = { ChatTest.rows(activity).firstOrNull()?.findViewById<View>(R.id.X1)?.visibility }
        assertTrue(ChatTest.idle { cardInput() == View.VISIBLE })
        ChatServer.closeConversation("c1")
        // Syncing before the push lets the screen see the closed state when it reads the chat
        // again; the wait below then expects status 4, which ValueUtils treats as closed.
        ConversationProvider.syncConversation(fragment.getChatData())
        push("message" to "refreshchat", "chid" to "c1")
        assertTrue(ChatTest.idle { fragment.getChatData()?.status == 4 && cardInput() == View.GONE })
        assertTrue(shown(R.id.chat_ended))
        assertFalse(shown(R.id.input_layout))

        // A different chat, c2 with conv2, is stored; with offlinecase set, the push for it
        // switches the open screen to c2 and brings the input back.
        store("c2", 6, convID = "conv2")
        push("message" to "refreshchat", "chid" to "c2", "offlinecase" to true)
        assertEquals("c2", fragment.getChatData()?.chid)
        assertTrue(shown(R.id.input_layout))
        assertFalse(shown(R.id.chat_ended))
    }

    @Test
    fun refreshchatEndchatStopsTimersHidesKeyboardAndEndsTheChat() {
        ChatPreferences.getPreferences().edit().putLong("chat_waiting_time", 600L).commit()
        // Status 2 with the waiting start at now, so the refreshchat with StartWaitingTimer has a
        // waiting timer to start; chattimerstart then adds the end timer, ending 120 s after now.
        start(status = 2, waitingSince = System.currentTimeMillis())
        push("message" to "refreshchat", "chid" to "c1", "StartWaitingTimer" to true)
        push("message" to "chattimerstart", "chid" to "c1", "endtimerstart" to System.currentTimeMillis().toString(), "endtimertime" to "120")
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The soft keyboard is shown first so the endchat push can be seen hiding it.
        imm.showSoftInput(input(), 0)
        // Both timers must exist (the !! throws otherwise) and be running; they are kept so the
        // same objects can be checked after endchat.
        val timers = listOf(fragment.getWaitingTimer()!!, fragment.getEndChatTimer()!!)
        assertTrue(shown(R.id.end_timer) && timers.all { shadowOf(it).hasStarted() })

        push("message" to "refreshchat", "chid" to "c1", "endchat" to true)
        assertFalse(shown(R.id.end_timer))
        // The same timer objects, not replacements, must have stopped.
        assertTrue(timers.none { shadowOf(it).hasStarted() })
        assertFalse(shadowOf(imm).isSoftInputVisible)
        assertTrue(shown(R.id.chat_ended))
        assertFalse(shown(R.id.input_layout))
    }

    @Test
    fun refreshchatSentmailToastsTheOutcomeAndClearsInput() {
        start()
        // Each outcome is tried in turn: sentmail true expects the sent text, false the failed
        // text; the input is refilled first so each push is seen clearing it.
        for ((sent, text) in listOf(true to R.string.transcript_mail_sent, false to R.string.transcript_mail_failed)) {
            input().setText("mail me")
            push("message" to "refreshchat", "chid" to "c1", "sentmail" to sent)
            assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast())
            assertEquals("", input().text.toString())
        }
    }

    @Test
    fun refreshchatWaitingTimerCountsDownEndsAndShowsTheConnectedBanner() {
        ChatPreferences.getPreferences().edit().putLong("chat_waiting_time", 600L).commit()
        // With 600 s allowed and the wait begun 60 s ago, about 540 s remain; the range 480..540
        // checked below leaves slack for time spent before the text is read.
        start(status = 2, waitingSince = System.currentTimeMillis() - 60_000L)
        push("message" to "refreshchat", "chid" to "c1", "StartWaitingTimer" to true)
        assertTrue(shown(R.id.queue_layout))
        assertTrue(seconds(R.id.queue_text) in 480..540)
        // Kept so the stopped state is checked on this same timer after EndWaitingTimer.
        val timer = fragment.getWaitingTimer()!!

        // One push ends the waiting timer and shows the connected banner, its text built from
        // R.string.connected_to with attender_name.
        push("message" to "refreshchat", "chid" to "c1", "EndWaitingTimer" to true, "show_connected_to_banner" to true, "attender_name" to "Anna")
        assertFalse(shadowOf(timer).hasStarted())
        assertTrue(shown(R.id.connected_banner))
        assertEquals(activity.getString(R.string.connected_to, "Anna"), view(R.id.connected_banner).text.toString())

        // With a stored record of status 6, starting the waiting timer again must leave the queue
        // layout hidden; the change is awaited since it may come after the push's short idle.
        store("c1", 6)
        push("message" to "refreshchat", "chid" to "c1", "StartWaitingTimer" to true)
        assertTrue(ChatTest.idle { !shown(R.id.queue_layout) })
    }

    @Test
    fun refreshchatIstranslatedAsksConsentAndRecordsTheAnswer() {
        // The policy URL and a consent config of 2 are stored before the screen opens.
        ChatPreferences.getPreferences().edit().putString("translate_consent_policy_url", "https://example.com/policy").putInt("translate_consent_config", 2).commit()
        start()
        // Each call pushes istranslated for language acc1, takes the dialog that must show (the !!
        // throws otherwise), clicks the given button and returns that dialog.
        val answer = { button: Int ->
            push("message" to "refreshchat", "chid" to "c1", "istranslated" to true, "lang" to "acc1")
            val asked = dialog()!!
            asked.getButton(button).performClick()
            ChatTest.idle()
            asked
        }
        val first = answer(DialogInterface.BUTTON_POSITIVE)
        // The message must be Spanned, end with the policy text and hold exactly one
        // ClickableSpan.
        val message = first.findViewById<TextView>(android.R.id.message)!!.text as Spanned
        assertTrue(message.toString().endsWith(activity.getString(R.string.translation_consent_policy)))
        assertEquals(1, message.getSpans(0, message.length, ClickableSpan::class.java).size)
        val visitor = fragment.getChatData()!!.visitorid
        // The positive answer is recorded on ChatServer as the visitor's consent for acc1.
        assertEquals(listOf(ChatServer.Consent(visitor, "acc1", true)), ChatServer.consents())

        // With config 1, a positive then a negative answer must add exactly one record, the
        // negative one, so the list ends as true then false.
        ChatPreferences.getPreferences().edit().putInt("translate_consent_config", 1).commit()
        answer(DialogInterface.BUTTON_POSITIVE)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(ChatServer.Consent(visitor, "acc1", false), ChatServer.consents().drop(1).single())
    }

    @Test
    fun refreshchatlistClearsInputAndReadsMessagesAgain() {
        start()
        // The draft shows that refreshchatlist clears the input; the operator message added
        // afterwards must then be the only text in the list.
        input().setText("draft")
        ChatServer.addOperatorMessage("c1", "Anything else?")
        push("message" to "refreshchatlist")
        assertEquals("", input().text.toString())
        assertTrue(ChatTest.idle { ChatTest.texts(activity) == listOf("Anything else?") })
    }

    @Test
    fun appstatusRefreshesTheQueueLayout() {
        start(status = 2)
        // ChatServer holds queue position 3, so expecting 2 shows that appstatus reads the record
        // stored in ConversationProvider.
        store("c1", 2, queue = 2)
        push("message" to "appstatus")
        assertTrue(shown(R.id.queue_layout))
        assertEquals(activity.getString(R.string.queue_position, 2), view(R.id.queue_text).text.toString())
        // Once a record of status 6 is stored, the next appstatus hides the queue layout.
        store("c1", 6)
        push("message" to "appstatus")
        assertFalse(shown(R.id.queue_layout))
    }

    @Test
    fun triggeredChatWaitsForItsBotThenLoadsIt() {
        // The title ack1 is the key WaitingChatStore files the awaited bot under.
        start(title = "ack1")
        val send = view(R.id.send_button)
        // has_to_wait stores bot b1 under ack1 and disables the input.
        push("message" to "triggered_chat", "bot_id" to "b1", "has_to_wait" to true)
        assertEquals("b1", WaitingChatStore.get("ack1")?.botId)
        assertFalse(input().isEnabled)
        store("t1", 5, convID = "ack1")
        // A push for another bot, b2, leaves the input disabled; only b1's push loads t1, whose
        // convID is ack1, enables the input with the send button at full alpha and removes the
        // store entry.
        push("message" to "triggered_chat", "bot_id" to "b2")
        assertFalse(input().isEnabled)
        push("message" to "triggered_chat", "bot_id" to "b1")
        assertEquals("t1", fragment.getChatData()?.chid)
        assertTrue(input().isEnabled && send.alpha == 1f)
        assertNull(WaitingChatStore.get("ack1"))

        // A wait for b3 followed by an intelligent trigger for b4 must leave the input enabled.
        push("message" to "triggered_chat", "bot_id" to "b3", "has_to_wait" to true)
        push("message" to "triggered_chat", "bot_id" to "b4", "is_intelligent_trigger" to true)
        assertTrue(input().isEnabled && send.alpha == 1f)
        store("t2", 5, convID = "ack2")
        // An acknowledgement_key alone loads the stored chat whose convID matches it, and
        // must_force_load_triggered_chat does the same for ack3.
        push("message" to "triggered_chat", "acknowledgement_key" to "ack2")
        assertEquals("t2", fragment.getChatData()?.chid)
        store("t3", 5, convID = "ack3")
        push("message" to "triggered_chat", "must_force_load_triggered_chat" to true, "acknowledgement_key" to "ack3")
        assertEquals("t3", fragment.getChatData()?.chid)
    }

    @Test
    fun validateConversationForDeletionClosesTheScreenOfAGoneOrClosedChat() {
        start()
        // While c1 is open on ChatServer the check shows no dialog.
        push("message" to "validate_conversation_for_deletion")
        assertNull(dialog())
        // The first case closes c1, the second removes it; each expects the dialog titled
        // R.string.O2 and the screen finishing, by the positive button when closed and by cancel
        // when removed.
        for ((change, ok) in listOf({ ChatServer.closeConversation("c1") } to true, { ChatServer.removeConversation("c1") } to false)) {
            if (!ok) {
                // The first case already finished the screen, so its fragment is removed and
                // start() puts c1 on ChatServer again and opens a new screen, replacing activity
                // and fragment.
                activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
                start()
            }
            change()
            push("message" to "validate_conversation_for_deletion")
            assertTrue(ChatTest.idle { dialog()?.isShowing == true })
            assertEquals(activity.getString(R.string.O2), dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            if (ok) dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick() else dialog()!!.cancel()
            ChatTest.idle()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun closeuiFinishesTheScreenUnlessTheChatIsClosed() {
        // The chat opens with status 4, so closeui must not finish the screen.
        start(status = 4)
        push("message" to "closeui")
        assertFalse(activity.isFinishing)
        // A status 6 record and a refreshchat let the screen take the new status before closeui,
        // which then finishes it.
        store("c1", 6)
        push("message" to "refreshchat", "chid" to "c1")
        push("message" to "closeui")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun checkandshareScreenshotSendsThePendingImageOnce() {
        start()
        val file = File(activity.cacheDir, "shot.png")
        // A 4 x 4 PNG is written to the cache to serve as the pending image.
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        ZohoLiveChat.setPendingImage(file)
        push("message" to "checkandshareScreenshot")
        // Waits for the image to reach ChatServer as the only transcript entry, which must parse
        // as an Image message named shot.png.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 1 })
        val sent = Message.Parser.parse(ChatServer.transcript("c1").single())!!
        assertEquals(Message.g_2.Image, sent.type)
        assertEquals("shot.png", sent.getAttachment().name)
        // The pending image must have been taken, so a second push sends nothing and the
        // transcript stays at one entry.
        assertNull(ZohoLiveChat.takePendingImage())
        push("message" to "checkandshareScreenshot")
        ChatTest.idle()
        assertEquals(1, ChatServer.transcript("c1").size)
    }

    @Test
    fun setTitleRebuildsTheTitleFromTheChat() {
        start()
        // The title changes on the stored record only; the !! needs c1 to be in
        // ConversationProvider after the screen's load.
        ConversationProvider.getChat("c1")!!.title = "Refunds"
        push("message" to "setTitle")
        assertEquals("Refunds", activity.supportActionBar?.title)
    }

    @Test
    fun chattimerstartCountsDownTheEndTimerAndRefreshesTheChat() {
        start()
        val seen = ArrayList<String?>()
        // Records the chid of each refreshchat broadcast on the same action; the chattimerstart
        // push itself carries another message and is not recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("message") == "refreshchat") seen.add(intent.getStringExtra("chid"))
            }
        }, IntentFilter("receivelivechat"))
        // An end 120 s from now shows "2:00", which seconds() reads as 120; the range 100..120
        // leaves slack, and exactly one refreshchat for c1 must follow.
        push("message" to "chattimerstart", "chid" to "c1", "endtimerstart" to System.currentTimeMillis().toString(), "endtimertime" to "120")
        assertTrue(shown(R.id.end_timer))
        assertTrue(seconds(R.id.end_timer) in 100..120)
        assertEquals(listOf("c1"), seen)
    }

    @Test
    fun endchattimerEndsTheOpenChatsTimerOnly() {
        // The title conv1 lets acknowledgement_key conv1 identify the open chat.
        start(title = "conv1")
        val timerStart = { push("message" to "chattimerstart", "chid" to "c1", "endtimerstart" to System.currentTimeMillis().toString(), "endtimertime" to "120") }
        timerStart()
        // An end for another chat, c2 with conv2, leaves the open chat's end timer shown.
        push("message" to "endchattimer", "chat_id" to "c2", "acknowledgement_key" to "conv2")
        assertTrue(shown(R.id.end_timer))
        // Either chat_id c1 or acknowledgement_key conv1 alone must end the timer, make the
        // freshly stored record the fragment's chat data (the same object) and clear the input.
        for (match in listOf("chat_id" to "c1", "acknowledgement_key" to "conv1")) {
            timerStart()
            input().setText("bye")
            val fresh = store("c1", 6)
            push("message" to "endchattimer", match)
            assertFalse(shown(R.id.end_timer))
            assertTrue(fragment.getChatData() === fresh)
            assertEquals("", input().text.toString())
        }
        // ChatServer must record one ended timer for c1 per matching push, two in all, and none
        // for c2.
        assertTrue(ChatTest.idle { ChatServer.endedTimers() == listOf("c1", "c1") })
    }

    @Test
    fun ontypingShowsTypingOnlyForTheChatsOwnTyping() {
        start()
        // Typing for r1, the fourth value start() puts on the conversation, shows the typing
        // subtitle; typing for another id, r9, clears it.
        push("message" to "ontyping", "chid" to "r1", "typing" to true)
        assertEquals(activity.getString(R.string.chat_typing_status), activity.supportActionBar?.subtitle)
        push("message" to "ontyping", "chid" to "r9", "typing" to true)
        assertNull(activity.supportActionBar?.subtitle)
    }

    @Test
    fun wmsconnectAndNetworkstatusShowTheNetworkStateAndSyncWhenConnected() {
        start()
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The current network is saved before being cleared so it can be put back.
        val online = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // For each event, no active network must show the network status; with the network back,
        // the status hides and the operator message added meanwhile becomes the last row, so the
        // event also fetches new messages.
        for ((event, text) in listOf("wmsconnect" to "Back online", "networkstatus" to "Still here?")) {
            connectivity.setActiveNetworkInfo(null)
            push("message" to event)
            assertTrue(shown(R.id.network_status))
            connectivity.setActiveNetworkInfo(online)
            ChatServer.addOperatorMessage("c1", text)
            push("message" to event)
            assertFalse(shown(R.id.network_status))
            assertTrue(ChatTest.idle { ChatTest.texts(activity).lastOrNull() == text })
        }
    }
}
