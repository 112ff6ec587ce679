/*
 * Opens a chat whose messages are images, taps the first one and checks the viewer that takes over
 * from the chat's app bar: paging, its toolbar, sharing, saving, hiding, leaving, and how it
 * applies the library's language setting. openViewer() builds the chat and waits until the viewer
 * is resumed; field() reads the transcript ChatServer keeps, so expectations use the server's own
 * ids and times. The default Locale is saved at construction and restored after each test, since
 * the viewer changes it.
 */
package app.chat

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ui.ImageViewerFragment
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ui.ImagePager
import com.zoho.livechat.android.ui.activities.ChatActivity
import helpers.TimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.ChatServer
import util.ChatPreferences
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    private val defaultLocale = Locale.getDefault()

    @Before
    fun setUp() = ChatTest.reset()

    @After
    fun tearDown() = Locale.setDefault(defaultLocale)

    /** A chat with an image message per name, from operators Ann, Bob …; opens it and taps the first image. */
    private fun openViewer(vararg names: String): ChatActivity {
        ChatServer.putConversation("c1", "conv1", "v1", "r1", 6)
        // Each name gets a three-byte file in the cache and an image message from Ann or Bob by
        // index; a third name would overrun the two-name list and throw.
        names.forEachIndexed { i, name ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
            ChatServer.addOperatorMessage("c1", "", "Image", attachment = """{"name":"$name","url":"${file.path}"}""", senderName = listOf("Ann", "Bob")[i])
        }
        val activity = ChatTest.open("c1")
        // Waits until every message has a row before tapping the first image.
        assertTrue(ChatTest.idle { ChatTest.rows(activity).size == names.size })
        ChatTest.rows(activity).first().findViewById<ImageView>(R.id.message_image).performClick()
        // The tap must bring up the viewer fragment and resume it.
        assertTrue(ChatTest.idle { viewer(activity)?.isResumed == true })
        return activity
    }

    /**
     * Null when no viewer fragment is attached.
     */
    private fun viewer(activity: ChatActivity) = activity.supportFragmentManager.fragments.filterIsInstance<ImageViewerFragment>().firstOrNull()

    /** Another screen covers the chat and is left again (through the controller that ChatTest.open started). */
    private fun pauseAndResume(activity: ChatActivity) {
        ChatTest.controller(activity).pause().resume()
    }

    /**
     * Expected subtitle: R.string.N, a comma and the TimeFormatter form of the message time.
     */
    private fun subtitle(time: Long) = RuntimeEnvironment.getApplication().getString(R.string.N) + ", " + TimeFormatter.formatTime(time)

    /**
     * Parses transcript entry index as JSON and reads key as a string; throws when the key is
     * missing.
     */
    private fun field(index: Int, key: String) = JsonParser.parseString(ChatServer.transcript("c1")[index]).asJsonObject.get(key).asString

    @Test
    fun viewerOpensOnTappedImageSwipesSharesSavesTogglesAndGoesUp() {
        val activity = openViewer("a.png", "b.jpg")
        val toolbar = activity.findViewById<Toolbar>(R.id.u3)
        val pager = activity.findViewById<ImagePager>(R.id.X4)
        // With the viewer up, the chat's own action bar is hidden.
        assertFalse(activity.supportActionBar!!.isShowing)
        // Both images become pages and the pager starts on the tapped first one, titled with its
        // sender and subtitled from its serverTime.
        assertTrue(ChatTest.idle { pager.adapter?.count == 2 })
        assertEquals(0, pager.currentItem)
        assertEquals("Ann", toolbar.title.toString())
        assertEquals(subtitle(field(0, "serverTime").toLong()), toolbar.subtitle.toString())

        // Moving to the second page retitles the toolbar for Bob's message.
        pager.currentItem = 1
        assertEquals("Bob", toolbar.title.toString())
        assertEquals(subtitle(field(1, "serverTime").toLong()), toolbar.subtitle.toString())

        // The chooser must wrap a send intent for the current page's file, b.jpg as image/jpeg;
        // the class-taking getParcelableExtra calls need API 33.
        toolbar.menu.performIdentifierAction(R.id.R, 0)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        assertEquals("b.jpg", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        // The share sheet covers the viewer and is left again: the chat's app bar stays hidden.
        pauseAndResume(activity)
        ChatTest.idle()
        assertFalse(activity.supportActionBar!!.isShowing)

        // This menu action must insert exactly one row into MediaStore Downloads named b.jpg and
        // show the saved toast.
        toolbar.menu.performIdentifierAction(R.id.i, 0)
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("b.jpg", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(activity.getString(R.string.utils_saved_to_downloads), ShadowToast.getTextOfLatestToast())

        // A tap on the page sends the local broadcast 201; sending it again shows the toolbar.
        pager.findViewWithTag<View>(field(1, "id")).performClick()
        ChatTest.idle()
        assertEquals(View.INVISIBLE, toolbar.visibility)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("201"))
        ChatTest.idle()
        assertEquals(View.VISIBLE, toolbar.visibility)

        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        ChatTest.idle()
        assertNull(viewer(activity))
        assertTrue(activity.supportActionBar!!.isShowing)
    }

    @Test
    fun viewerTakesTheLibraryLanguageOnCreateResumeAndShow() {
        // The language is stored before the viewer opens; on create both the viewer's resources
        // and the JVM default locale must be French.
        ChatPreferences.getPreferences().edit().putString("language", "fr").commit()
        val activity = openViewer("a.png")
        val viewer = viewer(activity)!!
        fun locale() = viewer.resources.configuration.locales[0]
        assertEquals(Locale.FRENCH, locale())
        assertEquals(Locale.FRENCH, Locale.getDefault())
        // Lets delayed main-thread work run before the setting changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // After a resume the locale is still French at once and becomes Locale("in") only after a
        // second on the looper, so the resume applies it with a delay.
        ChatPreferences.getPreferences().edit().putString("language", "id").commit()
        pauseAndResume(activity)
        assertEquals(Locale.FRENCH, locale())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Locale("in"), locale())

        // Hiding then showing applies zh_TW at once, as Locale.TAIWAN.
        ChatPreferences.getPreferences().edit().putString("language", "zh_TW").commit()
        activity.supportFragmentManager.beginTransaction().hide(viewer).commitNow()
        activity.supportFragmentManager.beginTransaction().show(viewer).commitNow()
        assertEquals(Locale.TAIWAN, locale())

        // A blank setting, on hide, makes the viewer's resources follow the system locale while
        // the JVM default stays Taiwan.
        ChatPreferences.getPreferences().edit().putString("language", " ").commit()
        activity.supportFragmentManager.beginTransaction().hide(viewer).commitNow()
        assertEquals(Resources.getSystem().configuration.locales[0], locale())
        assertEquals(Locale.TAIWAN, Locale.getDefault())
    }
}
