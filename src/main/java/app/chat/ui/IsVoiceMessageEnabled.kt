/*
 * Function object that asks LiveChatUtil for the voice-message setting on each call, so nothing is
 * cached.
 */
package app.chat.ui

import com.zoho.livechat.android.utils.LiveChatUtil

internal object IsVoiceMessageEnabled : () -> Boolean {
    override fun invoke(): Boolean {
        return LiveChatUtil.isVoiceMessageEnabled()
    }
}
