/*
 * Binds a chat message row that may show an image card and, for the last message of a chat in
 * status 2, 5 or 6 whose meta has an input card, a phone entry made of a country-code label, a
 * number field, a country picker dialog and a submit button. The draft lives in the ChatAdapter's
 * input table under "value" (the number) and "ccode" (the label text). Typing, the picker and
 * bind's seeding step write the table; bind restores from it. Submit joins code and number and
 * checks them against a phone regex. It then sends "code number" to the menu listener and clears
 * the table. The text watcher is attached and detached only through addTextWatcher and
 * removeTextWatcher.
 */
package app.chat.input;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.i_2;
import com.zoho.livechat.android.m_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.p_2;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.M_2;
import com.zoho.livechat.android.utils.g_2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import adapters.ChatAdapter;
import data.Country;
import dialogs.AlertDialogHelper;
import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.ChatMenuListener;
import util.ChatPreferences;

public class PhoneInputViewHolder extends MessageViewHolder implements TextWatcher {
    private EditText inputField;
    private ImageView inputIcon;
    private LinearLayout inputContainer;
    private RelativeLayout submitButton;
    /**
     * Shows the current code. onTextChanged copies this label's text into the table as "ccode" on
     * each edit, so whatever the label shows is what submit later uses.
     */
    private TextView countryCodeText;
    private TextView statusText;
    private TextView errorText;
    private LinearLayout countryPicker;
    private ImageView cardImage;
    private ChatMenuListener inputListener;
    /**
     * Draft store shared by bind, the text watcher, the picker callback and submit; submit sets
     * its table to null after sending.
     */
    private ChatAdapter inputStore;
    private ChatActionListener cardActionListener;

    /**
     * Looks up and styles the views only; the text watcher is not attached here.
     */
    public PhoneInputViewHolder(View itemView, ConstraintLayout constraintLayout, ChatMenuListener menuListener, ChatAdapter chatInputStore, ChatActionListener actionListener) {
        super(itemView);
        setContentLayout(constraintLayout);
        inputListener = menuListener;
        inputStore = chatInputStore;
        cardActionListener = actionListener;
        cardImage = itemView.findViewById(m_2.P1);
        countryPicker = itemView.findViewById(m_2.T1);
        countryCodeText = itemView.findViewById(m_2.V1);
        countryCodeText.setTypeface(ChatPreferences.getTextTypeface());
        inputIcon = itemView.findViewById(m_2.U1);
        inputField = itemView.findViewById(m_2.h2);
        inputField.setBackground(M_2.d(0, M_2.e(inputField.getContext(), i_2.J), ChatPreferences.dpToPx(4), 0, 0));
        inputField.setTypeface(ChatPreferences.getTextTypeface());
        inputContainer = itemView.findViewById(m_2.i2);
        submitButton = itemView.findViewById(m_2.j2);
        errorText = itemView.findViewById(m_2.Y1);
        errorText.setTypeface(ChatPreferences.getTextTypeface());
        statusText = itemView.findViewById(m_2.k5);
        statusText.setTypeface(ChatPreferences.getTextTypeface());
    }

    /**
     * Uses the network country ISO from TelephonyManager and falls back to the configuration
     * locale's country when that is null or empty. Any exception is logged, and whatever was found
     * so far, possibly null or empty, is passed to g_2.c.
     */
    private String detectCountryIso() {
        String countryIso = null;
        try {
            TelephonyManager tm = (TelephonyManager) inputField.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                countryIso = tm.getNetworkCountryIso();
            }
            if (countryIso == null || countryIso.isEmpty()) {
                countryIso = inputField.getContext().getResources().getConfiguration().locale.getCountry();
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return g_2.c(countryIso);
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, isIncoming(), !message.isLastMessage());
        inputIcon.setColorFilter(M_2.e(inputIcon.getContext(), i_2.P1));
        boolean isCardNotAvailable = false;
        // The image shows only when meta, display card and image all exist; otherwise it is hidden
        // and the card is reported absent to the status view.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
            isCardNotAvailable = true;
        }
        cardImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cardActionListener.onImageClick(message);
            }
        });

        // Every other case hides the input container, including a null chat or a meta without an
        // input card.
        if (message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta() != null && message.getMeta().getInputCard() != null) {
            // While the input is shown the status text is bound without the card flag
            isCardNotAvailable = false;
            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());
            String value = null;
            String cCode = null;
            // A non-empty stored number wins, and the stored "ccode" is shown with it even when
            // null, which leaves the label empty.
            Hashtable tb = inputStore.getInputValues();
            if (tb != null) {
                value = (String) tb.get("value");
                cCode = (String) tb.get("ccode");
            }
            // Fetched once per bind and captured by the picker as its starting list.
            final ArrayList<Country> countries = g_2.a();
            if (value != null && value.length() > 0) {
                inputField.setText(value);
                inputField.setSelection(inputField.getText().toString().length());
                countryCodeText.setText(cCode);
            } else if (message.getMeta() != null && message.getMeta().getInputCard() != null && (message.getMeta().getInputCard().getValue() != null || message.getMeta().getInputCard().getCountryCode() != null)) {
                Hashtable tb1 = new Hashtable();
                String code = null;
                value = message.getMeta().getInputCard().getValue();
                if (value != null) {
                    // Keep only the local number when the stored value includes the country code
                    if (message.getMeta().getInputCard().getCountryCode() != null && value.contains(message.getMeta().getInputCard().getCountryCode())) {
                        value = value.replace(message.getMeta().getInputCard().getCountryCode(), "");
                    }
                    tb1.put("value", value);
                }
                // Without a card country code, the detected code shown on screen is stored.
                if (message.getMeta().getInputCard().getCountryCode() != null) {
                    tb1.put("ccode", message.getMeta().getInputCard().getCountryCode());
                    code = message.getMeta().getInputCard().getCountryCode();
                } else {
                    // The detected code goes into both the table and the label, so submit works
                    // even if the user never opens the picker.
                    code = detectCountryIso();
                    tb1.put("ccode", code);
                }

                inputStore.setInputValues(tb1);
                inputField.setText(value);
                inputField.setSelection(inputField.getText().toString().length());
                countryCodeText.setText(code);
            } else {
                // Neither a draft nor a preset exists: the table is left untouched and "ccode"
                // first appears when the user types, copied from this label.
                inputField.setText(null);
                countryCodeText.setText(detectCountryIso());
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

            String userInput = inputField.getText().toString().trim();
            // Only the number is checked here, without the code. The regex accepts an optional 1
            // to 3 digit prefix with optional "+", then 3, 3 and 4 or 5 digits with optional
            // separators and an "x" extension, or a bare run of 8 to 11 digits. For example,
            // "5551234567" passes and "12345" shows the error.
            showError((userInput.length() > 0) && !Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(userInput).matches(), message.getMeta());

            applyRoundedBackground(submitButton, ChatPreferences.dpToPx(3), i_2.a);
            applyRoundedBackground(inputField, ChatPreferences.dpToPx(3), i_2.J);
            applyRoundedBackground(countryPicker, ChatPreferences.dpToPx(3), i_2.J);

            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String value = null, cCode = null;
                    Hashtable tb = inputStore.getInputValues();
                    if (tb != null) {
                        value = (String) tb.get("value");
                        cCode = (String) tb.get("ccode");
                    }
                    // The check runs on code and number joined without a space. For example, ccode
                    // "+1" and value "5551234567" give "+15551234567": "+1" fills the prefix, then
                    // 555, 123 and 4567, so it matches and the reply text is "+1 5551234567".
                    if ((value != null && value.trim().length() > 0) && cCode != null && Pattern.compile("((?:\\+?\\d{1,3}[-. ]*)?(?:[(]?\\d{3}[-. )]*\\d{3}[-. ]*\\d{4,5}(?: *x\\d+)?|\\d{8,11}))").matcher(cCode.trim() + value.trim()).matches()) {
                        String phone = cCode.trim() + " " + value.trim();
                        inputListener.sendReply(phone, Message.g_2.WidgetInputTelephone, phone, null);
                        // Clearing the table keeps the next bind from restoring the number that
                        // was sent.
                        inputStore.setInputValues(null);
                    } else {
                        // Also reached when the table is null, the number is blank, or "ccode" was
                        // never stored.
                        showError(true, message.getMeta());
                    }
                }
            });

            countryPicker.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The view's context is cast to AppCompatActivity, so the row must be inflated
                    // under such an activity or this click throws ClassCastException.
                    AlertDialog.Builder inputDialog = AlertDialogHelper.createBuilder((AppCompatActivity) v.getContext());
                    LayoutInflater li = ((AppCompatActivity) v.getContext()).getLayoutInflater();
                    View customView = li.inflate(n_2.r, null);
                    inputDialog.setView(customView);
                    EditText searchField = customView.findViewById(m_2.g2);
                    searchField.setTypeface(ChatPreferences.getTextTypeface());
                    searchField.requestFocus();
                    RecyclerView countriesListView = customView.findViewById(m_2.f2);
                    AlertDialog dialog = inputDialog.create();

                    // A pick updates the label and the table's "ccode" while keeping any stored
                    // number. Picking before typing leaves a table that has "ccode" but no
                    // "value", so a later bind falls through to the preset or detected code.
                    CountryAdapter adapter = new CountryAdapter(countries, new CountrySelectListener() {
                        @Override
                        public void onCountrySelected(Country country) {
                            countryCodeText.setText(country.getCode());
                            Hashtable tb = inputStore.getInputValues();
                            if (tb == null) {
                                tb = new Hashtable();
                            }
                            tb.put("ccode", country.getCode());
                            inputStore.setInputValues(tb);
                            dialog.dismiss();
                        }
                    });
                    countriesListView.setAdapter(adapter);
                    countriesListView.setHasFixedSize(true);
                    countriesListView.setLayoutManager(new LinearLayoutManager(v.getContext()));

                    // A trimmed, non-empty query swaps in g_2.b(query). Clearing the query reloads
                    // g_2.a() with a fresh call rather than the list captured at bind.
                    searchField.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            if (charSequence.toString().trim().length() > 0) {
                                adapter.updateCountries(g_2.b(charSequence.toString().trim()));
                            } else {
                                adapter.updateCountries(g_2.a());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });

                    // Window attributes are copied out, changed and written back with
                    // setAttributes; only after that write does the TOP gravity take effect.
                    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                    wmlp.gravity = Gravity.TOP;
                    dialog.getWindow().setAttributes(wmlp);

                    dialog.show();
                    InputMethodManager imm = (InputMethodManager) countryCodeText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Forces the soft keyboard up for the search field, which took focus before
                    // the dialog was shown.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        } else {
            inputContainer.setVisibility(View.GONE);
        }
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
        // Unlike a full replacement, this merges into the existing table. Each keystroke stores
        // both the number and the label's current code, so a code set by bind or the picker stays
        // paired with the number.
        Hashtable tb = inputStore.getInputValues();
        if (tb == null) {
            tb = new Hashtable();
        }
        tb.put("value", s.toString());
        tb.put("ccode", countryCodeText.getText().toString());
        inputStore.setInputValues(tb);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Any edit hides the error; it comes back only through bind or a failed submit.
        errorText.setVisibility(View.GONE);
    }

    /**
     * If the meta has no input card, the error becomes visible with its previous text. Otherwise
     * it shows the first entry of the card's error list, or p_2.u1 when that list is null or
     * empty.
     */
    private void showError(boolean show, Message.Meta meta) {
        if (show) {
            errorText.setVisibility(View.VISIBLE);
            if (meta.getInputCard() != null) {
                List<String> errors = meta.getInputCard().getError();
                if (errors != null && errors.size() > 0) {
                    errorText.setText(String.valueOf(errors.get(0)));
                } else {
                    errorText.setText(p_2.u1);
                }
            }
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    /**
     * Lists countries for the picker. updateCountries replaces the list reference and redraws
     * every row, and a null list shows no rows.
     */
    class CountryAdapter extends RecyclerView.Adapter {
        ArrayList<Country> countries;
        CountrySelectListener listener;

        CountryAdapter(ArrayList<Country> countries, CountrySelectListener listener) {
            this.countries = countries;
            this.listener = listener;
        }

        public void updateCountries(ArrayList<Country> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }

        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new CountryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(n_2.L, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCountry((CountryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            if (countries == null) return 0;
            return countries.size();
        }

        /**
         * A row reads "name (code)", e.g. "Canada (+1)". The whole container reports the click
         * with the Country object bound to that row.
         */
        public void bindCountry(CountryViewHolder holder, int index) {
            Country country = countries.get(index);
            holder.nameText.setText(country.getName() + " (" + country.getCode() + ")");
            holder.container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onCountrySelected(country);
                }
            });
        }

        /**
         * Holds the row container, which takes the click, and the name label, which gets the app
         * typeface and a theme color.
         */
        public class CountryViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            LinearLayout container;

            public CountryViewHolder(View itemView) {
                super(itemView);
                container = itemView.findViewById(m_2.K3);
                nameText = itemView.findViewById(m_2.J3);
                nameText.setTypeface(ChatPreferences.getTextTypeface());
                nameText.setTextColor(M_2.e(nameText.getContext(), i_2.d2));
            }
        }
    }

    /**
     * Carries a picked country from a list row back to the holder, which updates the label and
     * table and closes the dialog.
     */
    interface CountrySelectListener {
        void onCountrySelected(Country country);
    }
}
