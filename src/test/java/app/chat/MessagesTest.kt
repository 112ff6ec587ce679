/*
 * Tests the chat screen's message handling under Robolectric against the in-process ChatServer:
 * the long-press menu (copy, reply, edit, delete, retry), attachments through the chooser, camera
 * and pending-image paths, starting new chats and department rules, rating and log dialogs, unread
 * counts, links and list loading. Each test seeds server state, opens a chat with ChatTest, and
 * acts through the screen's views or ChatFragment methods. It then compares what the rows show
 * with ChatServer.transcript, parsed by Message.Parser. setUp resets the shared state and
 * registers the PNG and MP3 MIME types that the file tests need.
 */
package app.chat

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ChatFragment
import app.chat.ui.ReplyActionHandler
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.ConversationProvider
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import server.ChatServer
import util.ChatPreferences
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The status text of a delivered outgoing message, compared with row status strings.
     */
    private val sent = Message.f_2.Sent.name

    @Before
    fun setUp() {
        ChatTest.reset()
        // Registered so photo.png, big.png and voice.mp3 resolve to a MIME type from their
        // extensions.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg")
    }

    private fun openChat(vararg operatorTexts: String): ChatActivity {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        operatorTexts.forEach { ChatServer.addOperatorMessage("c1", it) }
        val a = ChatTest.open("c1")
        // Waits until as many texts show as operator messages were seeded, which is zero for
        // openChat().
        assertTrue(ChatTest.idle { ChatTest.texts(a).size == operatorTexts.size })
        return a
    }

    private fun send(a: ChatActivity, text: String) {
        a.findViewById<EditText>(R.id.message_input).setText(text)
        a.findViewById<View>(R.id.send_button).performClick()
        ChatTest.idle()
    }

    private fun input(a: ChatActivity) = a.findViewById<EditText>(R.id.message_input).text.toString()

    /**
     * Null when no row shows the text, so callers can wait inside ChatTest.idle for a row to
     * appear.
     */
    private fun row(a: ChatActivity, text: String) =
        ChatTest.rows(a).firstOrNull { it.findViewById<TextView>(R.id.message_text)?.text?.toString() == text }

    private fun status(a: ChatActivity, text: String) = row(a, text)?.findViewById<TextView>(R.id.message_status)?.text?.toString()

    private fun serverTexts(chid: String = "c1") = ChatServer.transcript(chid).map { Message.Parser.parse(it)!!.content }

    private fun lastOnServer() = Message.Parser.parse(ChatServer.transcript("c1").last())!!

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogText() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun fragment(a: ChatActivity): ChatFragment = ChatTest.fragment(a)

    /** Long-presses the row and picks the operation from the list it shows; returns the list. */
    private fun pick(a: ChatActivity, text: String, operation: String): List<Any?> {
        // performLongClick returns true only if a listener handled it, so a row without a menu
        // fails here.
        assertTrue(row(a, text)!!.performLongClick())
        ChatTest.idle()
        val list = dialog().listView
        // The operations offered, read from the dialog list's adapter in display order.
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it) }
        list.performItemClick(null, names.indexOf(operation), 0)
        ChatTest.idle()
        return names
    }

    /** Sends a message while the server refuses it (chat closed), so it fails. */
    private fun failedMessage(a: ChatActivity, text: String) {
        // Leaves the conversation closed; retryResendsAFailedMessage reopens it with
        // putConversation before retrying successfully.
        ChatServer.closeConversation("c1")
        send(a, text)
        assertTrue(ChatTest.idle { status(a, text) == Message.f_2.Failure.name })
    }

    /**
     * An operator message offers only Copy and Reply. Replying through the menu and calling
     * ReplyActionHandler directly both set the next sent message's replyToUId to the original's
     * uniqueID, and the transcript grows from 1 to 2 to 3.
     */
    @Test
    fun longPressCopiesAndRepliesToAMessage() {
        val a = openChat("Your order shipped")
        assertEquals(listOf("Copy", "Reply"), pick(a, "Your order shipped", "Copy"))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("Your order shipped", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val original = lastOnServer()
        pick(a, "Your order shipped", "Reply")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.reply_layout).visibility)
        assertEquals("Your order shipped", a.findViewById<TextView>(R.id.reply_text).text.toString())
        send(a, "Thanks")
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 2 })
        assertEquals(original.uniqueID, lastOnServer().replyToUId)

        ReplyActionHandler(fragment(a))(original)
        send(a, "When will it arrive?")
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 3 })
        assertEquals(original.uniqueID, lastOnServer().replyToUId)
    }

    /**
     * Edit loads the text into the input; sending then replaces the message, so screen and server
     * hold "Hello" and nothing of "Helo".
     */
    @Test
    fun editReplacesTheMessageText() {
        val a = openChat()
        send(a, "Helo")
        assertTrue(ChatTest.idle { status(a, "Helo") == sent })
        // A sent message of the visitor's own adds Edit and Delete to Copy and Reply.
        assertEquals(listOf("Copy", "Reply", "Edit", "Delete"), pick(a, "Helo", "Edit"))
        assertEquals("Helo", input(a))
        send(a, "Hello")
        assertTrue(ChatTest.idle { ChatTest.texts(a) == listOf("Hello") })
        assertEquals(listOf("Hello"), serverTexts())
    }

    /**
     * Delete asks first: the negative button leaves screen and server unchanged, the positive one
     * removes the message from both. A failed message offers Retry in place of Reply and Edit, and
     * its prompt uses Q2 rather than P2.
     */
    @Test
    fun deleteAsksFirstThenDeletesByTheMessagesState() {
        val a = openChat()
        send(a, "Bye")
        assertTrue(ChatTest.idle { status(a, "Bye") == sent })
        pick(a, "Bye", "Delete")
        assertEquals(app.getString(R.string.T2), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(app.getString(R.string.P2), dialogText())
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        ChatTest.idle()
        assertEquals(listOf("Bye"), serverTexts())
        assertEquals(listOf("Bye"), ChatTest.texts(a))

        pick(a, "Bye", "Delete")
        dialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(ChatTest.idle { ChatTest.texts(a).isEmpty() })
        assertEquals(emptyList<String>(), serverTexts())

        failedMessage(a, "Oops")
        assertEquals(listOf("Copy", "Retry", "Delete"), pick(a, "Oops", "Delete"))
        assertEquals(app.getString(R.string.Q2), dialogText())
        dialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(ChatTest.idle { ChatTest.texts(a).isEmpty() })
    }

    @Test
    fun retryResendsAFailedMessage() {
        val a = openChat()
        // Taken once; the same view model is checked after both retries.
        val viewModel = fragment(a).getChatViewModel()
        failedMessage(a, "Oops")
        val posted = ArrayList<results.ResultWrapper<*>>()
        // Collects every status result for conv1 from the repository flow, so the test can see one
        // failure and then a success.
        fragment(a).lifecycleScope.launch { repository.ChatRepository.statusFlow("conv1").collect { posted += it } }
        // Set before the retry; the waits below require the retry to have turned it back to false.
        viewModel.chatOpeningApiInProgress = true
        val toasts = ShadowToast.shownToastCount()
        pick(a, "Oops", "Retry")
        assertTrue(ChatTest.idle { !viewModel.chatOpeningApiInProgress && status(a, "Oops") == Message.f_2.Failure.name })
        // single() also checks that the failed retry posted exactly one result.
        assertEquals(ChatServer.ERROR_CHAT_CLOSED, posted.single().errorInfo!!.code)
        ChatTest.idle()
        // Exactly one new toast per failed retry, carrying the closed-chat text.
        assertEquals(listOf(toasts + 1, "Chat c1 is closed"), listOf(ShadowToast.shownToastCount(), ShadowToast.getTextOfLatestToast()))

        // Reopens the conversation with status 6 so the same retry now succeeds.
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        viewModel.chatOpeningApiInProgress = true
        a.findViewById<EditText>(R.id.message_input).setText("half typed")
        pick(a, "Oops", "Retry")
        // Retrying clears text left in the input.
        assertEquals("", input(a))
        assertTrue(ChatTest.idle { !viewModel.chatOpeningApiInProgress && status(a, "Oops") == sent })
        // The server holds the retried message once.
        assertEquals(listOf("Oops"), serverTexts())
        assertTrue(ChatTest.idle { posted.size == 2 && posted.last().isSuccess })
    }

    /**
     * A new temp directory per call keeps names from clashing; the file is deleted when the JVM
     * exits.
     */
    private fun tempFile(name: String) = File(kotlin.io.path.createTempDirectory().toFile(), name).apply { deleteOnExit() }

    private fun chooseFile(a: ChatActivity, file: File) {
        a.findViewById<View>(R.id.attach_button).performClick()
        ChatTest.idle()
        val chooser = shadowOf(a).nextStartedActivityForResult
        assertEquals(0, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        shadowOf(a).receiveResult(chooser.intent, RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * A 4 by 3 PNG written with ImageIO must reach the server as an Image with its name and
     * Dimensions(4, 3).
     */
    @Test
    fun attachPicksAFileAndSendsItWithItsDimensionsAndProgress() {
        val a = openChat()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.attach_button).visibility)
        val png = tempFile("photo.png").also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }
        val progress = ArrayList<Any?>()
        fragment(a).getChatAdapter()!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Collects the payloads of item change notifications, where upload progress arrives.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { progress += payload }
        })
        // Holding the server's lock (its calls are static synchronized) keeps the upload going.
        synchronized(ChatServer::class.java) {
            chooseFile(a, png)
            // A change payload that is a list ending in 0 must arrive while the lock is still
            // held.
            assertTrue(ChatTest.idle { progress.any { (it as? List<*>)?.lastOrNull() == 0 } })
        }
        // The image row shows no text, so status(a, "") finds it.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 1 && status(a, "") == sent })
        assertEquals(Message.g_2.Image, lastOnServer().type)
        assertEquals("photo.png", lastOnServer().getAttachment().name)
        assertEquals(Message.Dimensions(4, 3), lastOnServer().getAttachment().dimensions)
    }

    /**
     * A 51 200 000-byte file picked through the chooser is refused with the file_too_large dialog
     * and never reaches the server.
     */
    @Test
    fun largeFilesAndMediaDurations() {
        val a = openChat()
        val big = tempFile("big.png").also { RandomAccessFile(it, "rw").use { f -> f.setLength(51_200_000L) } }
        chooseFile(a, big)
        assertTrue(ChatTest.idle { ShadowDialog.getLatestDialog() != null })
        assertEquals(app.getString(R.string.file_too_large), dialogText())
        ChatTest.idle()
        assertTrue(ChatServer.transcript("c1").isEmpty())

        // Sent directly (the host's pending image) it goes the large-file way: typing goes off first.
        // The typing dots pulse for ever once bound, so the list is kept from laying out meanwhile.
        val fragment = fragment(a)
        val adapter = fragment.getChatAdapter()!!
        a.findViewById<View>(R.id.messages_list).visibility = View.GONE
        fragment.updateTypingIndicator(true)
        // Position 0 holds the typing row before the send.
        assertEquals(Message.g_2.LoadingDots.ordinal, adapter.getItemViewType(0))
        ZohoLiveChat.setPendingImage(big)
        fragment.sendPendingImage()
        // Afterwards the list holds only the image: the typing row is gone and the large file was
        // stored.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 1 && adapter.itemCount == 1 })
        assertEquals(Message.g_2.Image.ordinal, adapter.getItemViewType(0))
        a.findViewById<View>(R.id.messages_list).visibility = View.VISIBLE

        val audio = tempFile("voice.mp3").also { it.writeBytes(ByteArray(16)) }
        // Robolectric answers this file's data source with a duration of 125 000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, Uri.fromFile(audio)), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        val messages = fragment.getChatViewModel().getMessagesStateFlow()
        synchronized(ChatServer::class.java) {
            ZohoLiveChat.setPendingImage(audio)
            fragment.sendPendingImage()
            assertTrue(ChatTest.idle { messages.value!!.any { it.type == Message.g_2.Audio } })
            // 125 000 ms is 125 s, shown as minutes and seconds "02:05"; read from the view
            // model's flow while the lock is held, before the server stores the audio.
            assertEquals("02:05", messages.value!!.first { it.type == Message.g_2.Audio }.extras!!.durationText)
        }
        // Once the lock is released the audio becomes the second stored message.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 2 })
    }

    /**
     * With file sharing off the attach button is GONE, yet the 302 coroutine still runs. Without
     * CAMERA permission it opens the app details settings screen; once the permission is granted
     * it starts image capture, and the 8 by 6 bitmap returned under "data" is sent as an Image.
     */
    @Test
    fun photoNeedsTheCameraPermission() {
        ChatPreferences.getPreferences().edit().putBoolean("file_sharing_enabled", false).commit()
        val a = openChat()
        assertEquals(View.GONE, a.findViewById<View>(R.id.attach_button).visibility)
        runBlocking { ChatFragment.FileAttachmentCoroutine(302, fragment(a)).runCoroutine(this) }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivityForResult.intent.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        runBlocking { ChatFragment.FileAttachmentCoroutine(302, fragment(a)).runCoroutine(this) }
        val capture = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        shadowOf(a).receiveResult(capture.intent, RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)))
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 1 })
        assertEquals(Message.g_2.Image, lastOnServer().type)
    }

    /**
     * Chat "n1" has no conversation on the server; the first send creates it, stores the text and
     * clears both the input and the saved draft.
     */
    @Test
    fun firstMessageOfANewChatRequestsIt() {
        val a = ChatTest.open("n1")
        send(a, "I need help")
        assertTrue(ChatTest.idle { ChatServer.conversation("n1") != null && status(a, "I need help") == sent })
        assertEquals(listOf("I need help"), serverTexts("n1"))
        assertEquals(listOf("I need help"), ChatTest.texts(a))
        assertEquals("", input(a))
        assertEquals("", fragment(a).getChatData()!!.draft)
    }

    /**
     * Three new chats. n2, status 1 in department Sales with a Sales suggestion stored, sends and
     * titles the bar "Sales". n3, status 2, only shows the transfer-in-progress toast. n4, in
     * Support with no operators online, shows the no-online-user toast and sends nothing.
     */
    @Test
    fun departmentSuggestionsAndRefusedRequests() {
        ChatPreferences.getPreferences().edit().putString("suggestions", """[{"type":"department","text":"Sales"}]""").commit()
        ChatServer.putConversation("n2", null, "v2", null, 1, departmentName = "Sales")
        val a = ChatTest.open("n2")
        send(a, "Price of plan B?")
        assertTrue(ChatTest.idle { serverTexts("n2") == listOf("Price of plan B?") && ChatTest.texts(a) == listOf("Price of plan B?") })
        assertEquals("Sales", a.supportActionBar!!.title)

        ChatServer.putConversation("n3", null, "v3", null, 2)
        send(ChatTest.open("n3"), "Hello?")
        assertTrue(ChatTest.idle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.chat_transfer_already_in_progress) })

        ChatServer.setOperatorsOnline("Support", false)
        ChatServer.putConversation("n4", null, "v4", null, 1, departmentName = "Support")
        send(ChatTest.open("n4"), "Anyone?")
        assertTrue(ChatTest.idle { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_online_user_in_department) })
        assertTrue(serverTexts("n4").isEmpty())
    }

    /**
     * Clicking a plain row opens no dialog. The rating row opens a framework AlertDialog whose
     * item 2 records "sad" as the feedback, and a further click shows no new dialog, leaving the
     * same instance as the latest.
     */
    @Test
    fun ratingMessageOpensFeedbackUntilItExpires() {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        ChatServer.addOperatorMessage("c1", "How did we do?", attachment = """{"rating":"neutral"}""")
        ChatServer.addOperatorMessage("c1", "Bye")
        val a = ChatTest.open("c1")
        assertTrue(ChatTest.idle { ChatTest.texts(a).size == 2 })
        row(a, "Bye")!!.performClick()
        ChatTest.idle()
        assertNull(ShadowDialog.getLatestDialog())

        row(a, "How did we do?")!!.performClick()
        ChatTest.idle()
        val feedback = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        shadowOf(feedback).clickOnItem(2)
        assertEquals("sad", ChatServer.feedback("c1"))

        row(a, "How did we do?")!!.performClick()
        ChatTest.idle()
        assertSame(feedback, ShadowDialog.getLatestDialog())
    }

    /**
     * The dialog shows logged lines; the negative button sends nothing, and the positive one
     * uploads one log for c1 containing the line.
     */
    @Test
    fun logDialogSendsTheLogOnlyOnSend() {
        val a = openChat()
        LiveChatUtil.log("upload failed: timeout")
        fragment(a).showSendLogDialog()
        ChatTest.idle()
        assertTrue(dialogText().contains("upload failed: timeout"))
        dialog().getButton(BUTTON_NEGATIVE).performClick()
        ChatTest.idle()
        assertTrue(ChatServer.logs().isEmpty())

        fragment(a).showSendLogDialog()
        ChatTest.idle()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(ChatTest.idle { ChatServer.logs().size == 1 })
        assertEquals("c1", ChatServer.logs().single().chid)
        assertTrue(ChatServer.logs().single().lines.contains("upload failed: timeout"))
    }

    /**
     * Both chats start with 3 unread. Opening c1 resets its count to 0. With GDPR consent
     * required, c2 keeps 3 even after its chat data has loaded, so the check does not run before
     * loading.
     */
    @Test
    fun openingAChatResetsItsUnreadCountUnlessConsentIsRequired() {
        listOf("c1", "c2").forEach {
            ChatServer.putConversation(it, "conv$it", "v1", "r$it", 6)
            ConversationProvider.put(SalesIQChat(it, "conv$it", "v1", "r$it", 6).apply { unreadCount = 3 })
        }
        ChatTest.open("c1")
        assertTrue(ChatTest.idle { ConversationProvider.getChat("c1")!!.unreadCount == 0 })

        ChatPreferences.getPreferences().edit().putBoolean("require_chat_gdpr_consent", true).commit()
        val a = ChatTest.open("c2")
        assertTrue(ChatTest.idle { fragment(a).getChatData() != null })
        assertEquals(3, ConversationProvider.getChat("c2")!!.unreadCount)
    }

    @Test
    fun aUrlInAMessageOpensIt() {
        val a = openChat("See https://example.com/help or www.example.net/faq")
        val text = row(a, "See https://example.com/help or www.example.net/faq")!!.findViewById<TextView>(R.id.message_text)
        // Spans are sorted by start so the clicks follow text order; each click must start an
        // ACTION_VIEW intent.
        val opened = (text.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.sortedBy { (text.text as Spanned).getSpanStart(it) }.map {
            it.onClick(text)
            shadowOf(app).nextStartedActivity.also { intent -> assertEquals(Intent.ACTION_VIEW, intent.action) }.dataString
        }
        assertEquals(listOf("https://example.com/help", "http://www.example.net/faq"), opened)
    }

    /**
     * Opened with chat id "unknown" and conversation id conv1, so the messages must be found
     * through conv1.
     */
    @Test
    fun listLoadsByConversationIdNewestAtTheBottomAndFollowsNewMessages() {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        ConversationProvider.put(SalesIQChat("c1", "conv1", "v1", "r1", 6))
        (1..30).forEach { ChatServer.addOperatorMessage("c1", "Line $it") }
        val a = ChatTest.open("unknown", "conv1")
        assertTrue(ChatTest.idle { ChatTest.texts(a).lastOrNull() == "Line 30" })
        val shown = ChatTest.texts(a)
        assertEquals(shown.sortedBy { it.removePrefix("Line ").toInt() }, shown)
        assertTrue(shown.size in 2..29)

        // A message the server has not stored shows as the newest too.
        failedMessage(a, "Got it")
        // The failed message, which the server never stored, still goes to the bottom.
        assertEquals("Got it", ChatTest.texts(a).last())
    }
}
