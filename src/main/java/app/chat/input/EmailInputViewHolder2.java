/*
 * Binds a chat message row that may show an image card and, for the last message of a chat in
 * status 2, 5 or 6 whose meta carries an input card, a text field with a submit button. Each edit
 * goes through onTextChanged into the ChatAdapter's input table under "value". Bind restores the
 * field from that table, or else seeds it from the card's preset value. Submit checks the stored
 * text against Android's Patterns.WEB_URL, passes the trimmed text to the menu listener and clears
 * the table. The constructor does not register the text watcher; callers attach and detach it with
 * addTextWatcher and removeTextWatcher.
 */
package app.chat.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.p_2;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.M_2;

import java.util.Hashtable;
import java.util.List;

import util.ChatPreferences;

import listeners.ChatActionListener;
import listeners.ChatMenuListener;
import adapters.ChatAdapter;
import images.ImageLoader;

/**
 * URL reply widget for the last message of a chat. The typed text is kept in the adapter's input
 * table under "value", and submit reads it from there rather than from the field.
 */
public class EmailInputViewHolder2 extends MessageViewHolder implements TextWatcher {
    private EditText inputField;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    private TextView statusText;
    private TextView errorText;
    private ImageView cardImage;
    private ChatMenuListener inputListener;
    /**
     * Shared draft store: bind and submit read its input table, onTextChanged replaces it on every
     * edit, and submit sets it to null after a reply is sent.
     */
    private ChatAdapter inputStore;
    private ChatActionListener cardActionListener;

    /**
     * Looks up and styles the views only; no listener is attached here, so edits are not mirrored
     * into the store until addTextWatcher is called.
     */
    public EmailInputViewHolder2(View itemView, ConstraintLayout constraintLayout, ChatMenuListener menuListener, ChatAdapter chatInputStore, ChatActionListener actionListener) {
        super(itemView);
        setContentLayout(constraintLayout);
        inputListener = menuListener;
        inputStore = chatInputStore;
        cardActionListener = actionListener;
        cardImage = itemView.findViewById(m_2.P1);
        inputField = itemView.findViewById(m_2.l2);
        inputField.setBackground(M_2.d(0, M_2.e(inputField.getContext(), i_2.J), ChatPreferences.dpToPx(4), 0, 0));
        inputField.setTypeface(ChatPreferences.getTextTypeface());
        inputContainer = itemView.findViewById(m_2.m2);
        submitButton = itemView.findViewById(m_2.j2);
        errorText = itemView.findViewById(m_2.Y1);
        errorText.setTypeface(ChatPreferences.getTextTypeface());
        statusText = itemView.findViewById(m_2.l5);
        statusText.setTypeface(ChatPreferences.getTextTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // The last argument is false only for the chat's last message.
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        boolean isCardNotAvailable = false;
        // The image shows only when meta, display card and image are all present; any missing link
        // hides it and marks the card as absent for the status view.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
            isCardNotAvailable = true;
        }
        cardImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cardActionListener.onImageClick(message);
            }
        });
        // Every case other than this one hides the input container, including a null chat or a
        // meta without an input card.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            // While the input is shown the status text is bound without the card flag
            isCardNotAvailable = false;
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            String value = null;
            // A non-empty stored draft wins over the card's preset. For example, a table holding
            // "example.org" and a card value "x" shows "example.org".
            Hashtable tb = inputStore.getInputValues();
            if (tb != null) {
                value = (String) tb.get("value");
            }
            if (value != null && value.length() > 0) {
                inputField.setText(value);
                inputField.setSelection(inputField.getText().toString().length());
            } else if (message.getMeta().getInputCard().getValue() != null) {
                // Seeding the table with the preset lets an untouched submit send the card value,
                // because submit reads only the table.
                Hashtable tb1 = new Hashtable();
                tb1.put("value", message.getMeta().getInputCard().getValue());
                inputStore.setInputValues(tb1);
                inputField.setText(message.getMeta().getInputCard().getValue());
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                // Clears any text from the row's earlier binding when neither a draft nor a preset
                // exists; the table itself is left as it was.
                inputField.setText(null);
            }
            // Posted to the view's queue, so focus and the keyboard request run after bind has
            // returned.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });
            // At bind time an empty field never shows the error; only non-empty text that fails
            // WEB_URL does.
            String userInput = inputField.getText().toString().trim();
            showError((userInput.length() > 0) && !Patterns.WEB_URL.matcher(userInput).matches(), message.getMeta());
            applyRoundedBackground(submitButton, ChatPreferences.dpToPx(3), i_2.a);
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String value = null;
                    Hashtable tb = inputStore.getInputValues();
                    if (tb != null) {
                        value = (String) tb.get("value");
                    }
                    // Submit fails and shows the error when the table is null, or when "value" is
                    // missing, blank or not matched by WEB_URL.
                    if ((value != null && value.trim().length() > 0) && Patterns.WEB_URL.matcher(value).matches()) {
                        inputListener.sendReply(value.trim(), Message.g_2.WidgetInputEmail, value.trim(), null);
                        // Clearing the table keeps the next bind from restoring the text that was
                        // just sent.
                        inputStore.setInputValues(null);
                    } else {
                        showError(true, message.getMeta());
                    }
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
        }
        // The flag is always false while the input container is shown.
        bindStatusView(message, isCardNotAvailable, statusText);
    }

    public void removeTextWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void addTextWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A fresh table replaces the old one, so only "value" survives each edit.
        Hashtable tb = new Hashtable();
        tb.put("value", s.toString());
        inputStore.setInputValues(tb);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the error; it comes back only through bind or a failed submit.
        errorText.setVisibility(View.GONE);
    }

    /**
     * If the meta has no input card, the error becomes visible but keeps whatever text it last
     * had. Otherwise it shows the first entry of the card's error list, or p_2.b2 when that list
     * is null or empty.
     */
    private void showError(boolean show, Message.Meta meta) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errors = meta.getInputCard().getError();
                if (errors != null && errors.size() > 0) {
                    errorText.setText(String.valueOf(errors.get(0)));
                } else {
                    errorText.setText(p_2.b2);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }
}
