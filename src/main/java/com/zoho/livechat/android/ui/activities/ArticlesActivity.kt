/*
 * Loads the article named by the intent's "article_id" extra on the IO dispatcher, then fills the
 * title and content views back on the main thread. A failed load is logged and leaves both views
 * empty.
 */
package com.zoho.livechat.android.ui.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import server.ChatServer

/** Shows one article (extra "article_id"): its title and content, as the server holds them. */
class ArticlesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.articles_activity)
        val titleView = findViewById<TextView>(R.id.article_title)
        val contentView = findViewById<TextView>(R.id.article_content)
        val articleId = intent.getStringExtra("article_id")
        lifecycleScope.launch {
            val article = withContext(Dispatchers.IO) {
                // Any exception from the server call, whatever the id, is logged and turned into
                // null.
                runCatching { ChatServer.article(articleId) }
                    .onFailure { LiveChatUtil.log(it) }
                    .getOrNull()
            }
            titleView.text = article?.title.orEmpty()
            contentView.text = article?.content.orEmpty()
            // The screen title changes only when the article has a title.
            article?.title?.let { title = it }
        }
    }
}
