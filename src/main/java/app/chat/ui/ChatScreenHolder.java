/*
 * Holds the chat screen's views. The container and the message field are found once at
 * construction. Every other getter searches the container again on each call and returns null when
 * the id is not under it.
 */
package app.chat.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;

/** The views of the chat screen. */
public class ChatScreenHolder {
    private final View containerView;
    private final EditText messageEditText;

    public ChatScreenHolder(View view) {
        // The container and the message field are both looked up in the whole view passed in; the
        // other getters only look inside the container.
        containerView = view.findViewById(R.id.chat_container);
        messageEditText = view.findViewById(R.id.message_input);
    }

    public View getContainerView() { return containerView; }
    public EditText getMessageEditText() { return messageEditText; }
    /**
     * Each call repeats the lookup; the view is not cached.
     */
    public TextView placeholderView() { return containerView.findViewById(R.id.chat_placeholder); }
    public TextView getEndTimerView() { return containerView.findViewById(R.id.end_timer); }
    public LinearLayout getQueueLayout() { return containerView.findViewById(R.id.queue_layout); }
    public TextView getQueueText() { return containerView.findViewById(R.id.queue_text); }
    public TextView getSendButton() { return containerView.findViewById(R.id.send_button); }
    public TextView getAttachButton() { return containerView.findViewById(R.id.attach_button); }
    public TextView getNetworkStatusView() { return containerView.findViewById(R.id.network_status); }
    public TextView getConnectedBanner() { return containerView.findViewById(R.id.connected_banner); }
    public TextView getChatEndedView() { return containerView.findViewById(R.id.chat_ended); }
    public LinearLayout getInputLayout() { return containerView.findViewById(R.id.input_layout); }
    public LinearLayout getReplyLayout() { return containerView.findViewById(R.id.reply_layout); }
    public TextView getReplyText() { return containerView.findViewById(R.id.reply_text); }
    public TextView getReplyClose() { return containerView.findViewById(R.id.reply_close); }
    public RecyclerView getMessagesList() { return containerView.findViewById(R.id.messages_list); }
}
