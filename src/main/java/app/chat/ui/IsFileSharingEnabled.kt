/*
 * Function object that asks LiveChatUtil for the file-sharing setting on each call, so nothing is
 * cached.
 */
package app.chat.ui

import com.zoho.livechat.android.utils.LiveChatUtil

internal object IsFileSharingEnabled : () -> Boolean {
    override fun invoke(): Boolean {
        return LiveChatUtil.isFileSharingEnabled()
    }
}
