/*
 * Renders an email input card in the chat list, then collects the visitor's email address and
 * sends it as a reply. The constructor finds and styles the views once, and bind fills them for
 * each message. The input row appears only on the last message of a chat with status 2, 5 or 6
 * whose meta has an input card. Typed text lives in the ChatAdapter's input-value table under the
 * key "value": the TextWatcher callbacks write it on every edit, bind reads it back to restore the
 * field, and the submit click reads it to validate and send. The watcher is added and removed
 * through attachWatcher and detachWatcher, not inside bind.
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
import com.zoho.livechat.android.p_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.M_2;

import java.util.Hashtable;
import java.util.List;

import util.ChatPreferences;

import listeners.ChatActionListener;
import listeners.ChatMenuListener;

import adapters.ChatAdapter;

import images.ImageLoader;

public class EmailInputViewHolder extends MessageViewHolder implements TextWatcher {
    private ChatMenuListener actionHandler;
    private ConstraintLayout container;
    private ImageView cardImage;
    private LinearLayout inputContainer;
    private EditText inputField;
    private TextView errorText;
    private RelativeLayout submitLayout;
    private TextView statusText;
    /**
     * The adapter is kept as the store for the typed text between binds. Each write replaces the
     * whole table, and only its "value" key is read here.
     */
    private ChatAdapter formState;

    private ChatActionListener cardClickListener;

    public EmailInputViewHolder(View itemView, ConstraintLayout parentLayout, ChatMenuListener actionHandler, ChatAdapter chatAdapter, ChatActionListener cardClickListener) {
        super(itemView);
        super.setContentLayout(parentLayout);
        this.actionHandler = actionHandler;
        this.formState = chatAdapter;
        this.cardClickListener = cardClickListener;
        this.container = itemView.findViewById(m_2.Z2);
        cardImage = itemView.findViewById(m_2.P1);
        inputField = itemView.findViewById(m_2.W1);
        inputField.setBackground(M_2.d(0, M_2.e(inputField.getContext(), i_2.J), ChatPreferences.dpToPx(4f), 0, 0));
        inputField.setTypeface(ChatPreferences.getTextTypeface());
        inputContainer = itemView.findViewById(m_2.X1);
        submitLayout = itemView.findViewById(m_2.j2);
        errorText = itemView.findViewById(m_2.Y1);
        errorText.setTypeface(ChatPreferences.getTextTypeface());
        statusText = itemView.findViewById(m_2.h5);
        statusText.setTypeface(ChatPreferences.getTextTypeface());
    }

    /**
     * When shown, the error text is the first entry of the input card's error list, or p_2.o1 if
     * that list is null or empty. If the meta has no input card, the line becomes visible but
     * keeps whatever text it already had.
     */
    private void showInputError(boolean forInvalid, Message.Meta meta) {
        if (forInvalid) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errList = meta.getInputCard().getError();
                if (errList != null && errList.size() > 0) {
                    errorText.setText(errList.get(0));
                } else {
                    errorText.setText(p_2.o1);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        applyBackgroundColor(container, i_2.R0);
        boolean isImageHidden = false;
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12);
        } else {
            cardImage.setVisibility(View.GONE);
            isImageHidden = true;
        }
        // The listener is set on every bind, even when the image is hidden, so a click always
        // reports the message most recently bound.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClickListener.onImageClick(message);
            }
        });
        // The status is shown only when neither the input nor the card image is visible
        boolean isStatusNeeded = false;
        // Worked case: for a message that is not the last one, the else branch hides the input.
        // With no display-card image, isImageHidden is true and isStatusNeeded becomes true; a
        // visible image keeps it false.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // A stored non-empty value wins over the card's preset value, so text typed before the
            // holder was rebound comes back on the next bind.
            Hashtable<String, String> stateMap = formState.getInputValues();
            String inputValue = null;
            if (stateMap != null) {
                inputValue = stateMap.get("value");
            }
            if (inputValue != null && !inputValue.isEmpty()) {
                this.inputField.setText(inputValue);
                this.inputField.setSelection(this.inputField.getText().toString().length());
            } else if (message.getMeta().getInputCard().getValue() != null) {
                Hashtable<String, String> table = new Hashtable();
                table.put("value", message.getMeta().getInputCard().getValue());
                formState.setInputValues(table);
                this.inputField.setText(message.getMeta().getInputCard().getValue());
                this.inputField.setSelection(this.inputField.getText().toString().length());
            } else {
                // Only the field is cleared here. The table keeps whatever it held, which can be
                // an empty string.
                this.inputField.setText(null);
            }

            String userInput = inputField.getText().toString().trim();
            boolean isNotValidInput = userInput.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(userInput).matches();
            showInputError(isNotValidInput, message.getMeta());
            applyRoundedBackground(submitLayout, ChatPreferences.dpToPx(3f), i_2.a);
            // Submit validates the table value, not the field text. It therefore sees edits only
            // if the watcher was attached while the user typed.
            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Hashtable<String, String> table = formState.getInputValues();
                    String email = null;
                    if (table != null) {
                        email = table.get("value");
                    }
                    if (email == null || email.trim().length() <= 0 || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                        showInputError(true, message.getMeta());
                    } else {
                        // The trimmed address is sent as both the displayed text and the value.
                        // Clearing the table afterwards keeps it from being restored into a later
                        // input card.
                        actionHandler.sendReply(email.trim(), Message.g_2.WidgetInputEmail, email.trim(), null);
                        formState.setInputValues(null);
                    }
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
            isStatusNeeded = isImageHidden;
        }
        bindStatusView(message, isStatusNeeded, statusText);
    }

    /**
     * While the watcher is attached, the setText calls in bind fire onTextChanged and
     * afterTextChanged. These rewrite the table and hide the error line that bind just set, so
     * this pair lets a caller keep the watcher off during bind.
     */
    public void detachWatcher() {
        inputField.removeTextChangedListener(this);
    }

    public void attachWatcher() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each change stores the full current text, untrimmed, in a fresh table that replaces the
     * previous one.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> table = new Hashtable();
        table.put("value", s.toString());
        formState.setInputValues(table);
    }

    /**
     * Any edit hides the error line until the next bind or submit recomputes it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        errorText.setVisibility(View.GONE);
    }
}
