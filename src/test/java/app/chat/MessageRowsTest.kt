/*
 * Drives the chat screen under Robolectric against the in-process ChatServer to check how message
 * rows render and behave: plain text rows, operator input cards (name, email, URL, password,
 * phone, dropdown), action cards with links, articles, images and client actions, and the typing
 * indicator. Most tests go through openCard, which seeds conversation c1 with one operator
 * message, opens it and returns its row. The test then types or taps through small View helpers
 * and reads what the server received through reply() or noReply(). setUp clears the server, the
 * custom action handler and the client action store before each test, and tests that try several
 * cards call ChatTest.reset between them.
 */
package app.chat

import android.animation.AnimationHandler
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ImageViewerFragment
import clientactions.ClientActionStore
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.p_2
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.ChatActivity
import com.zoho.livechat.android.utils.g_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.ChatServer
import util.ChatPreferences
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MessageRowsTest {
    /**
     * Set by openCard or directly by a test; row(), nextCard and the typing test read it, so they
     * only work after a chat has been opened.
     */
    private lateinit var activity: ChatActivity
    /**
     * A getter, so each use asks Robolectric for the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ChatTest.reset()
        // Clears the handler and the stored client actions that
        // actionCardRunsRegisteredClientActionsAndShowsTheirOutcome registers, so action cards in
        // other tests show only their link action.
        ZohoLiveChat.a_2.setCustomActionHandler(null, null)
        ClientActionStore.saveActions(null)
    }

    /** Opens chat c1 (status [status]) holding one operator card; returns the card's row. */
    private fun openCard(type: String, meta: String, status: Int = 6, content: String = "Card"): View {
        // Status 6 is the default; nameCardShowsOnLastOpenMessageOnlyChecksBlankAndSendsTrimmed
        // passes 2 and 4 to check the other outcomes of the same card.
        ChatServer.putConversation("c1", "conv1", "v1", "r1", status)
        ChatServer.addOperatorMessage("c1", content, type, meta)
        activity = ChatTest.open("c1")
        // The card must be the only row before the caller touches it, and noReply counts on
        // exactly one transcript entry.
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == 1 })
        return row()
    }

    /**
     * The newest row; after nextCard or a reply it is not the row openCard returned.
     */
    private fun row() = ChatTest.rows(activity).last()
    private fun <T : View> View.at(id: Int): T = findViewById(id)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Idles after the click so work the click posted runs before the next assertion.
     */
    private fun tap(view: View) = view.performClick().also { ChatTest.idle() }
    private fun str(id: Int) = app.getString(id)
    private fun View.error() = listOf(at<View>(R.id.Y1).visibility, text(R.id.Y1))
    /**
     * Sets the field's text and taps the submit view, R.id.j2 by default; the password card passes
     * R.id.B1 instead.
     */
    private fun View.enter(field: Int, text: String, submit: Int = R.id.j2) = at<EditText>(field).setText(text).also { tap(at(submit)) }
    /**
     * Advances the main looper's clock by the given seconds and runs the delayed tasks that fall
     * due, so timeouts play out without real waiting.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The reply the server got, once it is there: content, type, value. */
    private fun reply(): List<String?> {
        // Size 2 means the operator card plus exactly one reply; a second reply would make this
        // wait fail.
        assertTrue(ChatTest.idle { ChatServer.transcript("c1").size == 2 })
        val json = JsonParser.parseString(ChatServer.transcript("c1").last()).asJsonObject
        // A field that is absent or JSON null comes back as null rather than throwing, so a
        // missing value can be compared directly in the list.
        return listOf("content", "type", "value").map { json.get(it)?.takeUnless { v -> v.isJsonNull }?.asString }
    }

    /**
     * Checks at once, without idling, that the transcript still holds only the operator card.
     */
    private fun noReply() = assertEquals(1, ChatServer.transcript("c1").size)

    /** A second operator card reaches the open screen as the service's push brings it; returns its row. */
    private fun nextCard(type: String, meta: String?): View {
        ChatServer.addOperatorMessage("c1", "Next", type, meta)
        // The row arrives through this broadcast rather than by reopening the chat, so the new
        // card can be bound into a view the list already holds.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("receivelivechat").putExtra("message", "refreshchatlist"))
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == 2 })
        return row()
    }

    /** Lays a list out and returns its rows. */
    private fun rowsOf(list: android.view.ViewGroup): List<View> {
        // RecyclerView creates its child views only during layout, so the list is measured 1000 px
        // wide and at most 3000 px tall and laid out before its children are read; rows past that
        // height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * first throws NoSuchElementException when no laid-out row shows the text, so a missing row
     * fails the test at the lookup.
     */
    private fun rowWith(list: RecyclerView, textId: Int, text: String) = rowsOf(list).first { it.text(textId) == text }

    /**
     * One operator message, then one visitor message; transcript order lines times[0] up with the
     * incoming row and times[1] with the outgoing one.
     */
    @Test
    fun plainRowsShowTextTimeStatusAndSide() {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        ChatServer.addOperatorMessage("c1", "Hi")
        ChatServer.sendMessage("c1", "v1", "Hello")
        activity = ChatTest.open("c1")
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == 2 })
        val (incoming, outgoing) = ChatTest.rows(activity)
        val times = ChatServer.transcript("c1").map { Message.Parser.parse(it)!!.formattedClientTime }
        assertEquals(listOf("Hi", times[0]), listOf(incoming.text(R.id.message_text), incoming.text(R.id.message_time)))
        // Only the outgoing row carries the "Sent" status; the incoming row's status view is GONE.
        assertEquals(listOf("Hello", times[1], "Sent"), listOf(outgoing.text(R.id.message_text), outgoing.text(R.id.message_time), outgoing.text(R.id.message_status)))
        assertEquals(View.GONE, incoming.at<View>(R.id.message_status).visibility)
        assertEquals(View.VISIBLE, outgoing.at<View>(R.id.message_status).visibility)
        // Side is told by padding: incoming rows pad only the right, outgoing rows only the left.
        assertTrue(incoming.paddingLeft == 0 && incoming.paddingRight > 0)
        assertTrue(outgoing.paddingLeft > 0 && outgoing.paddingRight == 0)
    }

    /**
     * One card type under three statuses: with 6 the a2 view shows and the field takes the card's
     * placeholder and value; with 2 a submit shows the p_2.r1 string; with 4 the a2 view is GONE.
     */
    @Test
    fun nameCardShowsOnLastOpenMessageOnlyChecksBlankAndSendsTrimmed() {
        // The image name matches no resource; the row must still render and take input.
        var row = openCard("WidgetInputName", """{"displayCard":{"image":"missing.png"},"inputCard":{"placeholder":"Your name","value":"Ann","error":["Name please"]}}""")
        assertEquals(View.VISIBLE, row.at<View>(R.id.a2).visibility)
        assertEquals(listOf("Your name", "Ann"), row.at<EditText>(R.id.Z1).let { listOf(it.hint.toString(), it.text.toString()) })
        // Two spaces count as blank, so the first entry of the card's error array shows and
        // nothing is sent.
        row.enter(R.id.Z1, "  ")
        assertEquals(listOf(View.VISIBLE, "Name please"), row.error())
        noReply()
        row.enter(R.id.Z1, "  Bob ")
        // "  Bob " is trimmed to "Bob" for both the content and the value.
        assertEquals(listOf("Bob", "WidgetInputName", "Bob"), reply())
        // The reply itself becomes the second row, after which the a2 view on the first row must
        // be GONE.
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == 2 })
        assertEquals(View.GONE, ChatTest.rows(activity).first().at<View>(R.id.a2).visibility)

        ChatTest.reset()
        row = openCard("WidgetInputName", """{"inputCard":{}}""", status = 2)
        // The card has no value, so this submits an empty field.
        tap(row.at(R.id.j2))
        assertEquals(str(p_2.r1), row().text(R.id.Y1))

        ChatTest.reset()
        row = openCard("WidgetInputName", """{"inputCard":{}}""", status = 4)
        assertEquals(View.GONE, row.at<View>(R.id.a2).visibility)
    }

    @Test
    fun emailCardRefusesAnInvalidAddressAndSendsAValidOneTrimmed() {
        val row = openCard("WidgetInputEmail", """{"inputCard":{"error":["Bad email"]}}""")
        // "ann@" has no domain, so the card's own error text shows and nothing is sent.
        row.enter(R.id.W1, "ann@")
        assertEquals(listOf(View.VISIBLE, "Bad email"), row.error())
        noReply()
        // Surrounding spaces are dropped before the address is checked and sent.
        row.enter(R.id.W1, " ann@example.com ")
        assertEquals(listOf("ann@example.com", "WidgetInputEmail", "ann@example.com"), reply())
    }

    @Test
    fun urlCardSendsAUrlAndRefusesAnythingElse() {
        val row = openCard("WidgetInputUrl", """{"inputCard":{}}""")
        // The card has no error array, so the text shown is the p_2.b2 string.
        row.enter(R.id.l2, "not a url")
        assertEquals(listOf(View.VISIBLE, str(p_2.b2)), row.error())
        noReply()
        row.enter(R.id.l2, "https://example.com/shop")
        assertEquals(listOf("https://example.com/shop", "WidgetInputEmail", "https://example.com/shop"), reply())
    }

    @Test
    fun passwordCardTogglesMaskRefusesEmptyAndSendsMasked() {
        val row = openCard("WidgetInputPassword", """{"inputCard":{}}""")
        val field = row.at<EditText>(R.id.b2)
        val icon = row.at<ImageView>(R.id.d2)
        // Two taps on e2 unmask and then mask again: first the transformation is cleared and the
        // icon comes from r3, then PasswordTransformationMethod and q3 return.
        tap(row.at(R.id.e2))
        assertNull(field.transformationMethod)
        assertEquals(R.drawable.r3, shadowOf(icon.drawable).createdFromResId)
        tap(row.at(R.id.e2))
        assertTrue(field.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.q3, shadowOf(icon.drawable).createdFromResId)
        // Submitting the empty field shows the p_2.a2 string and sends nothing.
        tap(row.at(R.id.B1))
        assertEquals(listOf(View.VISIBLE, str(p_2.a2)), row.error())
        noReply()
        row.enter(R.id.b2, "s3cret ", R.id.B1)
        val (content, _, value) = reply()
        // The content is masked while the value keeps the text exactly, trailing space included.
        assertEquals(listOf("********", "s3cret "), listOf(content, value))
    }

    @Test
    fun phoneCardTakesItsCodeFromCardOrNetworkPicksACountryChecksAndSends() {
        val row = openCard("WidgetInputTelephone", """{"inputCard":{"countryCode":"+44","value":"+447700900123","error":["Bad number"]}}""")
        // The card's code is stripped from the prefilled value: "+447700900123" with code "+44"
        // shows as "7700900123".
        assertEquals(listOf("+44", "7700900123"), listOf(row.text(R.id.V1), row.text(R.id.h2)))
        // "12" is refused with the card's own error text.
        row.enter(R.id.h2, "12")
        assertEquals(listOf(View.VISIBLE, "Bad number"), row.error())
        noReply()

        tap(row.at(R.id.T1))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val countries = dialog.findViewById<RecyclerView>(R.id.f2)!!
        // Before filtering, one row per entry of g_2.a(); typing "India" narrows the count to the
        // size of g_2.b("India").
        assertEquals(g_2.a().size, countries.adapter!!.itemCount)
        dialog.findViewById<EditText>(R.id.g2)!!.setText("India")
        assertEquals(g_2.b("India").size, countries.adapter!!.itemCount)
        tap(rowWith(countries, R.id.J3, "India (+91)").at(R.id.K3))
        // Picking a country closes the dialog and replaces the code shown on the card.
        assertFalse(dialog.isShowing)
        assertEquals("+91", row.text(R.id.V1))
        row.enter(R.id.h2, "9876543210")
        // Content and value join the code and the number with one space.
        assertEquals(listOf("+91 9876543210", "WidgetInputTelephone", "+91 9876543210"), reply())

        // A prefilled number without a code is sent with the network country's code, unedited.
        ChatTest.reset()
        // Set before openCard so the card already sees the network country when it is first shown.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("fr")
        val prefilled = openCard("WidgetInputTelephone", """{"inputCard":{"value":"612345678"}}""")
        assertEquals("+33", prefilled.text(R.id.V1))
        tap(prefilled.at(R.id.j2))
        assertEquals("+33 612345678", reply()[0])
    }

    /**
     * Three options in order Red, Green, Blue; only Red is preselected.
     */
    private val colours = """[{"value":"r","label":"Red","selected":true},{"value":"g","label":"Green"},{"value":"b","label":"Blue"}]"""

    /**
     * Tapping input_container opens the options dialog; it must be showing before its views are
     * looked up.
     */
    private fun openDropdown(row: View): Pair<AlertDialog, RecyclerView> {
        tap(row.at(R.id.input_container))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        return dialog to dialog.findViewById<RecyclerView>(R.id.options_list)!!
    }

    /**
     * Chip labels in on-screen order, read from selection_container's children.
     */
    private fun chips(dialog: AlertDialog) = dialog.findViewById<android.view.ViewGroup>(R.id.selection_container)!!.let { c -> (0 until c.childCount).map { c.getChildAt(it).text(R.id.chip_text) } }
    /**
     * Looks the view up inside the dialog, then reuses the View tap so the click is followed by
     * idling.
     */
    private fun AlertDialog.tap(id: Int) = tap(findViewById(id)!!)

    private fun pick(list: RecyclerView, label: String) = tap(rowWith(list, R.id.option_label, label))

    /**
     * Maximum 2, minimum 2, Red preselected. Searching "RE" keeps Red and Green but not Blue, so
     * matching ignores case and finds the text anywhere in a label. Picking Green fills both
     * slots, so Blue is refused with a toast. Closing the Red chip leaves one, which the minimum
     * refuses, and adding Blue then sends "Green, Blue".
     */
    @Test
    fun dropdownMultipleSearchesLimitsChipsAndSendsThePicks() {
        val row = openCard("WidgetInputDropdown", """{"inputCard":{"placeholder":"Colours","isMultiple":true,"maximumSelection":2,"minimumSelection":2,"selectLabel":"Send","options":$colours}}""")
        assertEquals("Colours", row.text(R.id.placeholder_text))
        val (dialog, list) = openDropdown(row)
        rowsOf(list)
        assertEquals(listOf("Red"), chips(dialog))
        assertEquals("Send", dialog.findViewById<TextView>(R.id.select_button)!!.text.toString())
        val search = dialog.findViewById<EditText>(R.id.search_input)!!
        search.setText("RE")
        assertEquals(listOf("Red", "Green"), rowsOf(list).map { it.text(R.id.option_label) })
        search.setText("zz")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.no_results_text)!!.visibility)
        search.setText("")
        pick(list, "Green")
        pick(list, "Blue")
        assertEquals(str(R.string.maximum_selection_reached), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Red", "Green"), chips(dialog))
        tap(dialog.findViewById<android.view.ViewGroup>(R.id.selection_container)!!.getChildAt(0).at(R.id.chip_close))
        assertEquals(listOf("Green"), chips(dialog))
        dialog.tap(R.id.select_button)
        assertEquals(app.getString(R.string.minimum_selection_message, 2), ShadowToast.getTextOfLatestToast())
        noReply()
        rowsOf(list)
        pick(list, "Blue")
        dialog.tap(R.id.select_button)
        assertFalse(dialog.isShowing)
        val (content, type, value) = reply()
        assertEquals(listOf("Green, Blue", "WidgetInputDropdown"), listOf(content, type))
        // The value is a JSON array of the picked options' value and label, without the selected
        // flag; it is compared as parsed JSON so spacing does not matter.
        assertEquals(JsonParser.parseString("""[{"value":"g","label":"Green"},{"value":"b","label":"Blue"}]"""), JsonParser.parseString(value))
    }

    /**
     * Single mode: ticking the preselected Red's box clears it, and picking Green and then Blue
     * leaves only Blue. Cancel closes without sending, and the dialog opened again shows Red once
     * more. With nothing ticked, select shows the minimum message for 0 and sends nothing.
     */
    @Test
    fun dropdownSingleKeepsOnePickUnticksCancelsAndRefusesNoPick() {
        val row = openCard("WidgetInputDropdown", """{"inputCard":{"options":$colours}}""")
        var (dialog, list) = openDropdown(row)
        rowsOf(list)
        tap(rowWith(list, R.id.option_label, "Red").at(R.id.option_checkbox))
        // The list is laid out again after each change so the next lookup and chip read see the
        // rebound rows.
        rowsOf(list)
        assertEquals(emptyList<String>(), chips(dialog))
        pick(list, "Green")
        rowsOf(list)
        pick(list, "Blue")
        rowsOf(list)
        assertEquals(listOf("Blue"), chips(dialog))
        dialog.tap(R.id.cancel_button)
        assertFalse(dialog.isShowing)
        noReply()
        openDropdown(row()).let { dialog = it.first; list = it.second }
        rowsOf(list)
        assertEquals(listOf("Red"), chips(dialog))
        tap(rowWith(list, R.id.option_label, "Red").at(R.id.option_checkbox))
        rowsOf(list)
        dialog.tap(R.id.select_button)
        // Unticking the only preselection leaves nothing to send, and the message is formatted
        // with 0.
        assertEquals(app.getString(R.string.minimum_selection_message, 0), ShadowToast.getTextOfLatestToast())
        noReply()

        // Ticking another option's box drops the preselection.
        ChatTest.reset()
        openDropdown(openCard("WidgetInputDropdown", """{"inputCard":{"options":$colours}}""")).let { dialog = it.first; list = it.second }
        rowsOf(list)
        tap(rowWith(list, R.id.option_label, "Green").at(R.id.option_checkbox))
        rowsOf(list)
        assertEquals(listOf("Green"), chips(dialog))
        dialog.tap(R.id.select_button)
        assertEquals("Green", reply()[0])

        // The next card, on the reused row, has no preselection to send; searching a card without
        // options finds nothing.
        ChatTest.reset()
        openCard("WidgetInputDropdown", """{"inputCard":{"options":$colours}}""")
        dialog = openDropdown(nextCard("WidgetInputDropdown", """{"inputCard":{}}""")).first
        dialog.findViewById<EditText>(R.id.search_input)!!.setText("a")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.no_results_text)!!.visibility)
        dialog.tap(R.id.select_button)
        assertTrue(dialog.isShowing)
        // The two entries are the two operator cards, so the select sent nothing.
        assertEquals(2, ChatServer.transcript("c1").size)
    }

    /**
     * Builds one client action entry whose label is the uppercased name and whose name field is
     * its first letter, so "refund" gives label "REFUND" and name "r".
     */
    private fun clientAction(name: String) = """{"type":"client_action","clientActionName":"$name","label":"${name.uppercase()}","name":"${name[0]}"}"""
    /**
     * One url action followed by four client actions, in order other, refund, track, wait.
     */
    private val actionCard = """{"displayCard":{"image":"missing.png","description":"Pick <b>one</b>","articles":[{"a1":"Returns"}],"actions":[
        {"type":"url","label":"Site","link":"https://example.com/help"},${listOf("other", "refund", "track", "wait").joinToString(",") { clientAction(it) }}]}}"""

    @Test
    fun actionCardShowsItsPartsAndOpensImageArticleAndLink() {
        ChatServer.putArticle("a1", "Returns", "Send it back within 30 days")
        val row = openCard("WidgetActions", actionCard, content = "Your order")
        // "Pick <b>one</b>" must show as "Pick one", so the description's markup is rendered
        // rather than shown as text.
        assertEquals(listOf("Your order", "Pick one"), listOf(row.text(R.id.U2), row.text(R.id.E1)))
        assertEquals(View.VISIBLE, row.at<View>(R.id.P1).visibility)
        // No client action is registered, so only the link shows.
        assertEquals(listOf("Site"), rowsOf(row.at(R.id.K2)).map { it.text(R.id.r1) })
        tap(rowsOf(row.at(R.id.K2))[0].at(R.id.v1))
        // The link is started from the application context, hence shadowOf(app) and not the
        // activity.
        assertEquals("https://example.com/help", shadowOf(app).nextStartedActivity.dataString)

        // "a1" is the key of the card's articles entry and "Returns" its label, which is what the
        // row shows and what the intent must carry as article_id.
        tap(rowWith(row.at(R.id.y1), R.id.x1, "Returns").at(R.id.w1))
        val article = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(ArticlesActivity::class.java.name, "a1"), listOf(article.component!!.className, article.getStringExtra("article_id")))
        // Builds the started intent into a real ArticlesActivity so the text stored by
        // ChatServer.putArticle can be checked on screen.
        val shown = Robolectric.buildActivity(ArticlesActivity::class.java, article).setup().get()
        assertTrue(ChatTest.idle { shown.findViewById<TextView>(R.id.article_content).text.toString() == "Send it back within 30 days" })

        tap(row.at(R.id.P1))
        val viewer = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().single()
        // The card is the only transcript entry, so its id is the one the viewer must receive.
        val id = Message.Parser.parse(ChatServer.transcript("c1")[0])!!.id
        assertEquals(id, viewer.requireArguments().getString("message_id"))
        // The card's image is the viewer's page.
        val pager = activity.findViewById<ImagePager>(R.id.X4)
        assertTrue(ChatTest.idle { pager.adapter?.count == 1 })
        // The pager's single page is tagged with that same message id.
        assertEquals(id, pager.getChildAt(0).tag)

        // A card without a display card, on the reused row, shows nothing of the last one.
        val next = nextCard("WidgetActions", null)
        // E1, z1, P1 and M2 must all be GONE.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE), listOf(R.id.E1, R.id.z1, R.id.P1, R.id.M2).map { next.at<View>(it).visibility })
    }

    /**
     * The handler covers refund, track and wait but not other, so other gets no button; the
     * timeout preference is 10 000 ms.
     */
    @Test
    fun actionCardRunsRegisteredClientActionsAndShowsTheirOutcome() {
        ChatPreferences.getPreferences().edit().putLong("timeout", 10_000L).commit()
        val calls = ArrayList<String>()
        val answers = HashMap<String, SalesIQCustomActionListener>()
        ZohoLiveChat.a_2.setCustomActionHandler(listOf("refund", "track", "wait")) { action, listener ->
            calls.add(action.d + "=" + action.b)
            // Keeps each listener by action so the test can answer success or failure later.
            answers[action.d] = listener
        }
        val row = openCard("WidgetActions", actionCard)
        val actions = row.at<RecyclerView>(R.id.K2)
        // Card order without the unregistered "other": index 1 is refund, 2 is track, 3 is wait.
        assertEquals(listOf("Site", "REFUND", "TRACK", "WAIT"), rowsOf(actions).map { it.text(R.id.r1) })

        tap(rowsOf(actions)[3].at(R.id.v1))
        rowsOf(actions)
        idleFor(5)
        // After 5 s the wait action is still pending and s1 shows.
        assertEquals(View.VISIBLE, rowsOf(actions)[3].at<View>(R.id.s1).visibility)
        // A rebind while pending replaces the countdown; one left running would clear the outcome.
        actions.adapter!!.notifyDataSetChanged()
        rowsOf(actions)
        // 5 s plus 11 s makes 16 s, past the 10 000 ms timeout, so the u0 string shows in the
        // -65536 colour that track's failure also uses.
        idleFor(11)
        assertEquals(listOf(str(R.string.u0), -65536), rowsOf(actions)[3].at<TextView>(R.id.r1).let { listOf(it.text.toString(), it.currentTextColor) })

        tap(rowsOf(actions)[1].at(R.id.v1))
        val refund = rowsOf(actions)[1]
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(refund.at<View>(R.id.s1).visibility, refund.at<View>(R.id.r1).visibility))
        // A second tap while refund is pending makes no further call, as the calls list shows.
        tap(refund.at(R.id.v1))
        assertEquals(listOf("wait=w", "refund=r"), calls)
        answers["refund"]!!.onSuccess("Refunded")
        ChatTest.idle()
        // The text passed to onSuccess replaces the label, and the colour becomes -16711936.
        assertEquals("Refunded", rowsOf(actions)[1].text(R.id.r1))
        assertEquals(-16711936, rowsOf(actions)[1].at<TextView>(R.id.r1).currentTextColor)

        tap(rowsOf(actions)[2].at(R.id.v1))
        answers["track"]!!.onFailure("Not found")
        // The text passed to onFailure shows in the same colour as the timeout.
        assertEquals(listOf("Not found", -65536), rowsOf(actions)[2].at<TextView>(R.id.r1).let { listOf(it.text.toString(), it.currentTextColor) })

        // Each registered action was called once, in tap order; the repeated refund tap added
        // nothing.
        assertEquals(listOf("wait=w", "refund=r", "track=t"), calls)
    }

    @Test
    fun typingIndicatorAddsOnePulsingDotsRowAndRemovesIt() {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        ChatServer.addOperatorMessage("c1", "Hi")
        activity = ChatTest.open("c1")
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == 1 })
        val fragment = ChatTest.fragment(activity)
        // Baseline taken before the indicator starts, since other animations may already be
        // running.
        val running = AnimationHandler.getAnimationCount()
        fragment.updateTypingIndicator(true)
        val dots = row()
        assertEquals("Typing", dots.text(R.id.C8))
        assertEquals(2, ChatTest.rows(activity).size)
        assertEquals(running + 1, AnimationHandler.getAnimationCount())
        // A second true adds neither a row nor an animation.
        fragment.updateTypingIndicator(true)
        assertEquals(listOf(dots), ChatTest.rows(activity).filter { it.findViewById<View>(R.id.z8) != null })
        assertEquals(running + 1, AnimationHandler.getAnimationCount())
        fragment.updateTypingIndicator(false)
        assertEquals(listOf("Hi"), ChatTest.texts(activity))
        assertTrue(ChatTest.rows(activity).none { it.findViewById<View>(R.id.z8) != null })
        // false removes the row and ends its animation, back to the baseline.
        assertEquals(running, AnimationHandler.getAnimationCount())
    }
}
