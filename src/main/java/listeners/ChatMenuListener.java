package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/** Sends a card's reply: the text shown, the message type, the value and an optional attachment. */
public interface ChatMenuListener {
    void sendReply(String text, Message.g_2 type, String value, Message.Attachment attachment);
}
