package com.zoho.livechat.android.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import app.chat.ui.ChatFragment
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat

/**
 * The chat screen: shows [ChatFragment] for the chat whose id the intent carries (extra "chid";
 * extra "title" is the conversation id or acknowledgement key, when there is one).
 */
class ChatActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        ZohoLiveChat.setApplicationManager(ZohoLiveChat.ApplicationManager(application, Handler(Looper.getMainLooper())))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_activity)
        if (savedInstanceState == null) {
            val fragment = ChatFragment()
            fragment.arguments = Bundle().apply {
                putString("chid", intent.getStringExtra("chid"))
                putString("title", intent.getStringExtra("title"))
            }
            supportFragmentManager.beginTransaction().replace(R.id.chat_fragment_container, fragment).commitNow()
        }
    }

    /** Shows or hides the chat's app bar. */
    fun Y0(visibility: Int) {
        if (visibility == View.VISIBLE) supportActionBar?.show() else supportActionBar?.hide()
    }

    /** The file chooser answers with request code 0. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0) {
            (supportFragmentManager.findFragmentById(R.id.chat_fragment_container) as? ChatFragment)?.handleAttachmentResult(ActivityResult(resultCode, data))
        }
    }
}
