package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/** A message's image was tapped. */
public interface ChatActionListener {
    void onImageClick(Message message);
}
