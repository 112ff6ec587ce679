/*
 * Renders a name input card in the chat list and sends the entered name as a reply. The
 * constructor finds and styles the views once, and bind fills them for each message. The input row
 * appears only on the last message of a chat with status 2, 5 or 6 whose meta has an input card.
 * The text lives in the ChatAdapter input-value table under "value": the TextWatcher writes it on
 * each edit, bind restores it, and the submit click reads it to check and send. Any non-blank text
 * is accepted, and showing the input row also focuses the field and opens the keyboard.
 */
package app.chat.input;

import android.text.Editable;
import android.text.TextWatcher;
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
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.M_2;

import java.util.Hashtable;
import java.util.List;

import util.ChatPreferences;

import listeners.ChatActionListener;
import listeners.ChatMenuListener;

import adapters.ChatAdapter;

import images.ImageLoader;

public class NameInputViewHolder extends MessageViewHolder implements TextWatcher {
    private ImageView iconImage;
    private EditText inputField;
    private TextView errorText;
    private LinearLayout inputContainer;
    private RelativeLayout submitLayout;
    private TextView statusText;
    private ChatMenuListener actionHandler;
    /**
     * The adapter whose input-value table carries the typed text between binds and into the submit
     * click.
     */
    private ChatAdapter formState;

    private ImageView cardImage;

    private ChatActionListener cardClickListener;

    public NameInputViewHolder(View itemView, ConstraintLayout parentLayout, ChatMenuListener actionHandler, ChatAdapter chatAdapter, ChatActionListener cardClickListener) {
        super(itemView);
        super.setContentLayout(parentLayout);
        this.actionHandler = actionHandler;
        this.formState = chatAdapter;
        this.cardClickListener = cardClickListener;
        cardImage = itemView.findViewById(m_2.P1);
        inputField = itemView.findViewById(m_2.Z1);
        inputField.setBackground(M_2.d(0, M_2.e(inputField.getContext(), i_2.J), ChatPreferences.dpToPx(4f), 0, 0));
        inputField.setTypeface(ChatPreferences.getTextTypeface());
        inputContainer = itemView.findViewById(m_2.a2);
        submitLayout = itemView.findViewById(m_2.j2);
        iconImage = itemView.findViewById(m_2.k2);
        iconImage.setColorFilter(M_2.e(iconImage.getContext(), i_2.U0));
        errorText = itemView.findViewById(m_2.Y1);
        errorText.setTypeface(ChatPreferences.getTextTypeface());
        statusText = itemView.findViewById(m_2.i5);
        statusText.setTypeface(ChatPreferences.getTextTypeface());
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        boolean isImageHidden = false;
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
            isImageHidden = true;
        }
        // The listener is set on every bind regardless of image visibility, so a click reports the
        // message bound last.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClickListener.onImageClick(message);
            }
        });
        // The status is shown only when neither the input nor the card image is visible
        boolean isStatusNeeded = false;
        // Worked case: a message that is not the last, or a chat whose status is not 2, 5 or 6,
        // hides the input. The status line then appears only if no card image is shown.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // The error line starts hidden on each bind. No check of the text is made until
            // submit.
            errorText.setVisibility(View.GONE);
            Hashtable<String, String> stateMap = formState.getInputValues();
            String inputValue = null;
            if (stateMap != null) {
                inputValue = stateMap.get("value");
            }
            // A stored non-empty value wins over the card's preset, so text typed before a rebind
            // comes back. Otherwise the preset is also written into the table, so submit sees it
            // without an edit.
            if (inputValue != null && inputValue.length() > 0) {
                this.inputField.setText(inputValue);
                this.inputField.setSelection(this.inputField.getText().toString().length());
            } else if (message.getMeta().getInputCard().getValue() != null) {
                Hashtable<String, String> table = new Hashtable();
                table.put("value", message.getMeta().getInputCard().getValue());
                formState.setInputValues(table);
                this.inputField.setText(message.getMeta().getInputCard().getValue());
                this.inputField.setSelection(this.inputField.getText().toString().length());
            } else {
                // Only the field is cleared here. The table is left as it was, possibly holding an
                // empty string.
                this.inputField.setText(null);
            }
            // The request is posted to the field's queue, so focus and the keyboard are requested
            // after the current bind returns rather than during it. This runs on every bind that
            // shows the input row.
            inputField.post(new Runnable() {
                @Override
                public void run() {
                    inputField.requestFocus();
                    LiveChatUtil.showKeyboard(inputField);
                }
            });
            applyRoundedBackground(submitLayout, ChatPreferences.dpToPx(3f), i_2.a);
            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Submit reads the table, not the field. A value typed while the watcher was
                    // detached is not seen here.
                    Hashtable<String, String> table = formState.getInputValues();
                    String inputVal = null;
                    if (table != null) {
                        inputVal = table.get("value");
                    }
                    // Whitespace-only input such as "   " trims to length 0 and takes the error
                    // path. The shown text is the card's first error entry, or p_2.r1 when that
                    // list is null or empty.
                    if (inputVal == null || inputVal.trim().length() <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        List<String> errorList = message.getMeta().getInputCard().getError();
                        if (errorList != null && errorList.size() > 0) {
                            errorText.setText(String.valueOf(errorList.get(0)));
                        } else {
                            errorText.setText(p_2.r1);
                        }
                    } else {
                        // The trimmed name is sent as both the shown text and the value. The table
                        // is then cleared so the next input card starts empty.
                        actionHandler.sendReply(inputVal.trim(), Message.g_2.WidgetInputName, inputVal.trim(), null);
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
     * While the watcher is attached, the setText calls in bind trigger onTextChanged and
     * afterTextChanged. These rewrite the table and hide the error line, so this pair lets a
     * caller keep the watcher off during bind.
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
     * Stores the whole current text, untrimmed, in a new table that replaces the old one.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> table = new Hashtable();
        table.put("value", s.toString());
        formState.setInputValues(table);
    }

    /**
     * Any edit hides the error shown by a failed submit.
     */
    @Override
    public void afterTextChanged(Editable s) {
        errorText.setVisibility(View.GONE);
    }
}
