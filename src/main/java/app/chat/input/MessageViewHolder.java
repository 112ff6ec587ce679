/*
 * Fills a row from a Message using the view ids it finds. A view the layout lacks is null and bind
 * skips it, so layouts with only some of these views still bind. The bound message decides the
 * side padding, whether the status shows and whether an image loads, and isIncoming answers from
 * it for subclasses too. The remaining helpers give subclasses shared styling, the status line,
 * paddings and a minimum-selection toast.
 */
package app.chat.input;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.M_2;

import adapters.ChatAdapter;
import images.ImageLoader;
import util.ChatPreferences;

/**
 * A message row: its text, time and status. The card rows extend it.
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set by the adapter only for plain message rows; while it is null, bind adds no side padding.
     */
    private ViewGroup contentLayout;
    private final TextView messageText;
    private final TextView timeText;
    private final TextView statusText;
    private final ImageView imageView;
    /**
     * Null after binding the dots row, in which case isIncoming reports true.
     */
    private Message message;

    public MessageViewHolder(View itemView) {
        super(itemView);
        messageText = itemView.findViewById(R.id.message_text);
        timeText = itemView.findViewById(R.id.message_time);
        statusText = itemView.findViewById(R.id.message_status);
        imageView = itemView.findViewById(R.id.message_image);
    }

    public void setContentLayout(ViewGroup layout) {
        contentLayout = layout;
    }

    public void bind(SalesIQChat chat, Message message) {
        this.message = message;
        // A null message leaves every view as it was.
        if (message == null) return;
        ChatAdapter.setFormattedText(messageText, message.getContent(), message, isIncoming(), !message.isLastMessage());
        // Outgoing rows lean right, incoming ones left.
        if (contentLayout != null) {
            int side = ChatPreferences.dpToPx(48f);
            // An incoming row gets 0 left and 48dp right padding, and an outgoing row the reverse.
            contentLayout.setPadding(isIncoming() ? 0 : side, 0, isIncoming() ? side : 0, 0);
        }
        if (timeText != null) timeText.setText(message.getFormattedClientTime());
        if (statusText != null) {
            statusText.setVisibility(isIncoming() ? View.GONE : View.VISIBLE);
            statusText.setText(message.getStatus().name());
        }
        if (imageView != null) {
            Message.Attachment attachment = message.getAttachment();
            // Any row that is not an image with an attachment hides the view, so a recycled row
            // does not show its earlier picture.
            if (message.getType() == Message.g_2.Image && attachment != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadRoundedImage(imageView, attachment.getUrl(), 10);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /** Shows the upload progress of the bound message in its status. */
    public void showProgress(int progress) {
        // Stays until the next full bind rewrites the status; for example, 40 shows "40%".
        if (statusText != null) statusText.setText(progress + "%");
    }

    public Context getContext() {
        return itemView.getContext();
    }

    public TextView getMessageTextView() {
        return messageText;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public boolean isIncoming() {
        return message == null || message.isIncoming();
    }

    public void applyRoundedBackground(View view, int radiusPx, int attr) {
        view.setBackground(M_2.d(0, M_2.e(view.getContext(), attr), radiusPx, 0, 0));
    }

    public void applyBackgroundColor(ConstraintLayout layout, int attr) {
        layout.setBackgroundColor(M_2.e(layout.getContext(), attr));
    }

    public void applyTextStyle(TextView textView) {
        textView.setTypeface(ChatPreferences.getTextTypeface());
    }

    /** The time and, for the visitor's messages, the delivery status; shown only when asked. */
    public void bindStatusView(Message message, boolean show, TextView view) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        String status = message.getFormattedClientTime();
        // For an outgoing failed message this reads "<time> · Failure"; incoming ones get the time
        // alone.
        if (!message.isIncoming()) status += " · " + message.getStatus().name();
        view.setText(status);
    }

    public int getHorizontalPadding() {
        // Recomputed from dp on each call.
        return ChatPreferences.dpToPx(12f);
    }

    public int getVerticalPadding() {
        return ChatPreferences.dpToPx(8f);
    }

    public void showMinimumSelectionMessage(int minimum) {
        Toast.makeText(getContext(), getContext().getString(R.string.minimum_selection_message, minimum), Toast.LENGTH_SHORT).show();
    }
}
