/*
 * Renders a password input card in the chat list. It lets the visitor show or hide the typed
 * characters and sends the password as a reply whose displayed text is masked. The constructor
 * finds and tints the views once. Bind shows the input row and the submit button only on the last
 * message of a chat with status 2, 5 or 6 whose meta has an input card. The TextWatcher mirrors
 * typed text into the ChatAdapter input-value table under "value" so bind can restore it, but
 * submit reads the field itself. No preset value from the card is ever placed in the field.
 */
package app.chat.input;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.l_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.p_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.M_2;

import java.util.Hashtable;

import util.ChatPreferences;

import listeners.ChatActionListener;
import listeners.ChatMenuListener;

import adapters.ChatAdapter;

import images.ImageLoader;

public class PasswordInputViewHolder extends MessageViewHolder implements TextWatcher {
    private ChatMenuListener actionHandler;
    private ConstraintLayout container;
    private RelativeLayout visibilityToggle;
    private ImageView cardImage;
    private ImageView visibilityIcon;
    private TextView labelText;
    private LinearLayout inputContainer;
    private EditText passwordField;
    private TextView errorText;
    private LinearLayout submitLayout;
    private TextView statusText;
    /**
     * The adapter whose input-value table keeps the typed password across rebinds. It is cleared
     * after a successful send.
     */
    private ChatAdapter formState;

    private ChatActionListener cardClickListener;

    public PasswordInputViewHolder(View itemView, ConstraintLayout parentLayout, ChatMenuListener actionHandler, ChatAdapter chatAdapter, ChatActionListener cardClickListener) {
        super(itemView);
        super.setContentLayout(parentLayout);
        this.actionHandler = actionHandler;
        this.formState = chatAdapter;
        this.cardClickListener = cardClickListener;
        this.container = itemView.findViewById(m_2.a3);
        cardImage = itemView.findViewById(m_2.P1);
        inputContainer = itemView.findViewById(m_2.c2);
        passwordField = itemView.findViewById(m_2.b2);
        passwordField.setBackground(M_2.d(0, M_2.e(passwordField.getContext(), i_2.J), ChatPreferences.dpToPx(4f), 0, 0));
        passwordField.setTypeface(ChatPreferences.getTextTypeface());
        submitLayout = itemView.findViewById(m_2.B1);
        // The submit container's existing background drawable is tinted with SRC_ATOP. The layout
        // must therefore give this view a background, or getBackground returns null here.
        submitLayout.getBackground().setColorFilter(M_2.e(submitLayout.getContext(), i_2.J), PorterDuff.Mode.SRC_ATOP);
        labelText = itemView.findViewById(m_2.D1);
        labelText.setTextColor(M_2.e(submitLayout.getContext(), i_2.a));
        labelText.setTypeface(ChatPreferences.getTitleTypeface());
        visibilityToggle = itemView.findViewById(m_2.e2);
        visibilityIcon = itemView.findViewById(m_2.d2);
        visibilityIcon.setColorFilter(M_2.e(visibilityIcon.getContext(), i_2.e1), PorterDuff.Mode.SRC_ATOP);
        errorText = itemView.findViewById(m_2.Y1);
        errorText.setTypeface(ChatPreferences.getTextTypeface());
        statusText = itemView.findViewById(m_2.j5);
        statusText.setTypeface(ChatPreferences.getTextTypeface());
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        applyBackgroundColor(container, i_2.R0);
        boolean isImageHidden = false;
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
            isImageHidden = true;
        }
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardClickListener.onImageClick(message);
            }
        });
        // The status is shown only when neither the input nor the card image is visible
        boolean isStatusNeeded = false;
        // Worked case: for the last message of a chat with status 5 and an input card, the input
        // and submit views both show and isStatusNeeded stays false. Any other message hides both,
        // and the status appears only if the card image is also hidden.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            inputContainer.setVisibility(View.VISIBLE);
            passwordField.setHint(message.getMeta().getInputCard().getPlaceholder());
            // The submit button is a separate view from the input container, so it is shown here
            // and hidden in the else branch alongside the input row.
            submitLayout.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);
            Hashtable<String, String> stateMap = formState.getInputValues();
            String inputValue = null;
            if (stateMap != null) {
                inputValue = stateMap.get("value");
            }
            // Restores the stored text with the cursor at the end. An empty or missing value
            // clears the field and leaves the table untouched.
            if (inputValue != null && inputValue.length() > 0) {
                this.passwordField.setText(inputValue);
                this.passwordField.setSelection(this.passwordField.getText().toString().length());
            } else {
                this.passwordField.setText(null);
            }
            // Bind never resets the field's transformation, so whether the characters are shown
            // carries over when this holder is rebound.
            visibilityToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A null transformation means the text is currently shown in plain form. This
                    // branch masks it and shows the l_2.q3 icon, while the other branch unmasks it
                    // and shows l_2.r3. Both put the cursor back at the end of the text.
                    if (passwordField.getTransformationMethod() == null) {
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passwordField.setSelection(passwordField.getText().length());
                        visibilityIcon.setImageDrawable(visibilityIcon.getContext().getResources().getDrawable(l_2.q3));
                        visibilityIcon.setColorFilter(M_2.e(visibilityIcon.getContext(), i_2.e1), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        passwordField.setTransformationMethod(null);
                        passwordField.setSelection(passwordField.getText().length());
                        visibilityIcon.setImageDrawable(visibilityIcon.getContext().getResources().getDrawable(l_2.r3));
                        visibilityIcon.setColorFilter(M_2.e(visibilityIcon.getContext(), i_2.e1), PorterDuff.Mode.SRC_ATOP);
                    }
                }
            });
            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptiness is checked on the raw field text without trimming, so a password
                    // made only of spaces is accepted. An empty field shows the p_2.a2 message.
                    if (passwordField == null || passwordField.getText() == null || passwordField.getText().length() <= 0) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(p_2.a2);
                    } else {
                        // The chat shows the fixed mask "********" while the untrimmed field text
                        // goes as the value. Clearing the table afterwards stops a later bind from
                        // restoring the password.
                        actionHandler.sendReply("********", Message.g_2.WidgetInputName, passwordField.getText().toString(), null);
                        formState.setInputValues(null);
                    }
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
            isStatusNeeded = isImageHidden;
        }
        bindStatusView(message, isStatusNeeded, statusText);
    }

    /**
     * With the watcher attached, setText in bind fires the callbacks below, which rewrite the
     * table and hide the error. These two methods let the caller switch the watcher off around
     * bind.
     */
    public void detachWatcher() {
        passwordField.removeTextChangedListener(this);
    }

    public void attachWatcher() {
        passwordField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every edit stores the full field text in a fresh table, replacing the previous one.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Hashtable<String, String> table = new Hashtable();
        table.put("value", s.toString());
        formState.setInputValues(table);
    }

    @Override
    public void afterTextChanged(Editable edt) {
        errorText.setVisibility(View.GONE);
    }
}
