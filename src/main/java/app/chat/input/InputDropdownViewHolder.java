/*
 * Renders a chat message that may carry a dropdown input card, and runs the pick-and-reply flow
 * for it. bind shows the card image. When the message is the last one and the chat has one of
 * three status codes, bind reads the card's options, its preselected entry, its selection limits
 * and its button label, then makes the input area open the selection dialog. The dialog lists the
 * options through OptionsAdapter and narrows them with filterOptions as the search text changes.
 * Through the SelectionListener callback into populateSelection it redraws one chip per pick. The
 * adapter, the chips and the buttons all share the holder's selectedValues list and the
 * selectedValue preselection; the select button sends the picks through the menu listener once
 * their count is nonzero and meets the minimum.
 */
package app.chat.input;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.M_2;

import java.util.ArrayList;
import java.util.regex.Pattern;

import util.ChatPreferences;
import listeners.ChatActionListener;
import listeners.ChatMenuListener;
import dialogs.AlertDialogHelper;
import adapters.ChatAdapter;
import images.ImageLoader;
import json.GsonUtil;

public class InputDropdownViewHolder extends MessageViewHolder {
    private RelativeLayout inputButton;
    private LinearLayout inputContainer;
    private TextView statusView;
    private ImageView cardImage;
    private ImageView dropdownIcon;
    private TextView placeholderView;
    /**
     * Text for the dialog's select button, read from the input card in bind; when null or empty,
     * the layout's own text stays.
     */
    private String selectLabel;
    /**
     * Full option list of the most recently bound input card; it can be null when the card has no
     * options, which the adapter counts as zero rows and filterOptions turns into an empty result.
     */
    private JsonArray options = new JsonArray();
    /**
     * Live selection of the open dialog, holding Message.RespondedMessage.Value objects. It is
     * cleared on every opening, on cancel and after a reply, and is read and changed by the
     * adapter rows, the chip close buttons and the select button.
     */
    private ArrayList selectedValues = new ArrayList();
    /**
     * Replaced by a new adapter each time the dialog opens; refreshAdapter and the single-mode
     * handlers act on whichever dialog opened last.
     */
    OptionsAdapter adapter = null;
    private ChatMenuListener inputResponseListener;
    private ChatActionListener actionListener;
    /**
     * The selection mode and limits are overwritten in bind from the card. A maximum of 0 means no
     * cap, and the minimum is checked only when the select button is pressed.
     */
    boolean multipleSelection = true;
    int maximumSelection = 0;
    int minimumSelection = 0;
    /**
     * Preselection taken from an option whose "selected" flag is true. It is reset to null on each
     * bind of an active card and dropped again when the user removes or replaces that pick.
     */
    Message.RespondedMessage.Value selectedValue = null;

    public InputDropdownViewHolder(View view, ConstraintLayout menuHolder, ChatMenuListener chatMenuListener, ChatActionListener chatActionListener) {
        super(view);
        setContentLayout(menuHolder);
        this.actionListener = chatActionListener;
        this.inputResponseListener = chatMenuListener;
        // The views are looked up once here and reused across binds, since a view holder is
        // rebound to different messages.
        cardImage = view.findViewById(R.id.card_image);
        placeholderView = view.findViewById(R.id.placeholder_text);
        placeholderView.setBackground(M_2.d(0, M_2.e(placeholderView.getContext(), R.attr.placeholder_background_color), ChatPreferences.dpToPx(4.0F), 0, 0));
        placeholderView.setTypeface(ChatPreferences.getTextTypeface());
        inputContainer = view.findViewById(R.id.input_container);
        inputButton = view.findViewById(R.id.input_button);
        dropdownIcon = view.findViewById(R.id.dropdown_icon);

        dropdownIcon.setColorFilter(M_2.e(dropdownIcon.getContext(), R.attr.dropdown_icon_color), PorterDuff.Mode.SRC_ATOP);
        statusView = view.findViewById(R.id.status_view);
        statusView.setTypeface(ChatPreferences.getTextTypeface());
    }

    /**
     * Expects both "value" and "label" keys: Gson's get returns null for a missing key, so
     * getAsString then throws instead of returning a partial value.
     */
    private Message.RespondedMessage.Value parseValue(JsonObject element) {
        return new Message.RespondedMessage.Value(element.get("value").getAsString(), element.get("label").getAsString());
    }

    /**
     * Rebuilds the chip row from picks. It starts from the empty state (placeholder visible, chips
     * hidden, select button in the tertiary colour), and any chip drawn switches the select button
     * to the active colour and hides the placeholder with INVISIBLE, so the placeholder keeps its
     * space. For example, picks [A, B] gives two chips whose close buttons remove index 0 and
     * index 1.
     */
    private void populateSelection(FlowLayout selectionContainer, View placeHolder, TextView select, ArrayList picks, SelectionListener listener) {
        // Reads the field rather than a parameter, so the card's preselection is merged into picks
        // on whichever rebuild first finds it missing.
        Message.RespondedMessage.Value value = selectedValue;
        View inflatedView;
        selectionContainer.removeAllViews();
        placeHolder.setVisibility(View.VISIBLE);
        selectionContainer.setVisibility(View.GONE);
        select.setTextColor(M_2.e(select.getContext(), android.R.attr.textColorTertiary));
        // The contains check stops the preselection from being added twice. After this add, the
        // recursive call below finds it present and takes the loop path.
        if (value != null && value.getLabel() != null && value.getLabel().length() > 0 && !picks.contains(value)) {
            picks.add(value);
            select.setTextColor(M_2.e(select.getContext(), R.attr.select_button_active_color));
            inflatedView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_selected_chip, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            LinearLayout container = inflatedView.findViewById(R.id.chip_container);
            container.setLayoutParams(params);
            container.setBackground(M_2.d(0, M_2.e(container.getContext(), R.attr.field_background_color), ChatPreferences.dpToPx(20.0F), ChatPreferences.dpToPx(1.5F), M_2.e(container.getContext(), R.attr.chip_stroke_color)));
            ImageView close = inflatedView.findViewById(R.id.chip_close);
            close.setColorFilter(M_2.e(close.getContext(), R.attr.chip_close_icon_color));
            TextView chipText = inflatedView.findViewById(R.id.chip_text);
            chipText.setTextColor(M_2.e(chipText.getContext(), android.R.attr.textColorPrimary));
            chipText.setTypeface(ChatPreferences.getTextTypeface());
            chipText.setText(value.getLabel());
            placeHolder.setVisibility(View.INVISIBLE);
            selectionContainer.setVisibility(View.VISIBLE);
            selectionContainer.addView(inflatedView);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The rebind that notifyDataSetChanged requests runs on a later layout pass,
                    // so the checkboxes it redraws reflect the pick change made just below.
                    refreshAdapter();
                    if (!picks.contains(value)) {
                        picks.add(value);
                    } else {
                        picks.remove(value);
                    }
                    if (picks.isEmpty()) selectedValue = null;
                }
            });
            // The nested rebuild has drawn every chip, the preselection's included.
            listener.onSelectionChanged(picks, listener);
            return;
        }
        // Each iteration inflates a fresh chip with the same styling and adds it to the container
        // that was emptied at the top.
        for (int i = 0; i < picks.size(); i++) {
            select.setTextColor(M_2.e(select.getContext(), R.attr.select_button_active_color));
            View chipView = LayoutInflater.from(itemView.getContext()).inflate(R.layout.item_selected_chip, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            LinearLayout container = chipView.findViewById(R.id.chip_container);
            container.setLayoutParams(params);
            container.setBackground(M_2.d(0, M_2.e(container.getContext(), R.attr.field_background_color), ChatPreferences.dpToPx(20.0F), ChatPreferences.dpToPx(1.5F), M_2.e(container.getContext(), R.attr.chip_stroke_color)));
            ImageView close = chipView.findViewById(R.id.chip_close);
            close.setColorFilter(M_2.e(close.getContext(), R.attr.chip_close_icon_color));
            TextView chipText = chipView.findViewById(R.id.chip_text);
            chipText.setTextColor(M_2.e(chipText.getContext(), android.R.attr.textColorPrimary));
            chipText.setTypeface(ChatPreferences.getTextTypeface());
            chipText.setText(((Message.RespondedMessage.Value) picks.get(i)).getLabel());
            placeHolder.setVisibility(View.INVISIBLE);
            selectionContainer.setVisibility(View.VISIBLE);
            selectionContainer.addView(chipView);
            // Copies the loop index into an effectively final local so the anonymous listener can
            // capture it; the chip removes the pick found at that index when it is clicked.
            int finalI = i;
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshAdapter();
                    Message.RespondedMessage.Value chipValue = (Message.RespondedMessage.Value) picks.get(finalI);
                    // picks already contains the chip's own value, so in practice this branch
                    // removes it. The list then shrinks, and the rebuild at the end draws chips
                    // with fresh indices.
                    if (!picks.contains(chipValue)) {
                        picks.add(chipValue);
                    } else {
                        picks.remove(chipValue);
                    }
                    // Removing the card's preselection, or the last pick, forgets the
                    // preselection so it is not re-added on the next rebuild.
                    if (picks.isEmpty() || chipValue.equals(selectedValue)) selectedValue = null;
                    // The chips are redrawn right away, without waiting for an adapter bind, so
                    // the removed chip disappears at once.
                    listener.onSelectionChanged(picks, listener);
                }
            });
        }
    }

    /**
     * The listener passes itself along so that the callee, populateSelection, can call back into
     * the same listener and re-run the rebuild; the lambda in showSelectionDialog is the only
     * implementation shown.
     */
    interface SelectionListener {
        void onSelectionChanged(ArrayList selectedValues, SelectionListener listener);
    }

    /**
     * Builds and shows the picker dialog. value is the preselection captured in bind and seeds the
     * cleared selectedValues, so every opening starts from that preselection and nothing else,
     * even if an earlier opening removed it.
     */
    private void showSelectionDialog(Message.RespondedMessage.Value value, View view) {
        selectedValues.clear();
        TextView search;
        RecyclerView optionList;
        TextView cancel;
        TextView noResults;
        FlowLayout selectionContainer;
        View placeHolder;
        TextView select;
        AlertDialog.Builder alertDialogBuilderUserInput = AlertDialogHelper.createBuilder(view.getContext());
        // The view's context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        LayoutInflater li = ((AppCompatActivity) view.getContext()).getLayoutInflater();
        View dialogView = li.inflate(R.layout.dialog_dropdown_selection, null);
        alertDialogBuilderUserInput.setView(dialogView);
        placeHolder = dialogView.findViewById(R.id.selection_placeholder);
        selectionContainer = dialogView.findViewById(R.id.selection_container);
        select = dialogView.findViewById(R.id.select_button);
        if (selectLabel != null && selectLabel.length() > 0) {
            select.setText(selectLabel);
        }
        select.setTypeface(ChatPreferences.getTitleTypeface());
        select.setTextColor(M_2.e(select.getContext(), android.R.attr.textColorTertiary));
        cancel = dialogView.findViewById(R.id.cancel_button);
        cancel.setTypeface(ChatPreferences.getTitleTypeface());
        cancel.setTextColor(M_2.e(cancel.getContext(), android.R.attr.textColorTertiary));
        // Both buttons get the same padding from the base class, and both get a selectable-item
        // background so they show touch feedback.
        cancel.setPadding(getHorizontalPadding(), getVerticalPadding(), getHorizontalPadding(), getVerticalPadding());
        select.setPadding(getHorizontalPadding(), getVerticalPadding(), getHorizontalPadding(), getVerticalPadding());
        LiveChatUtil.applySelectableItemBackground(cancel);
        LiveChatUtil.applySelectableItemBackground(select);
        search = dialogView.findViewById(R.id.search_input);
        search.setTypeface(ChatPreferences.getTextTypeface());
        RelativeLayout searchContainer = dialogView.findViewById(R.id.search_container);
        // Tints the search field's existing background drawable in place instead of replacing it.
        searchContainer.getBackground().setColorFilter(M_2.e(searchContainer.getContext(), R.attr.field_background_color), PorterDuff.Mode.SRC_ATOP);
        noResults = dialogView.findViewById(R.id.no_results_text);
        noResults.setVisibility(View.GONE);
        optionList = dialogView.findViewById(R.id.options_list);
        // The dialog is created before the listeners are set, so the select and cancel handlers
        // can capture it and dismiss it.
        final AlertDialog dialog = alertDialogBuilderUserInput.create();
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        // Seeds the picks before the adapter exists. When the preselected row is first bound, its
        // checkbox is checked and the chips are drawn through the listener.
        if (value != null && value.getLabel() != null && value.getLabel().length() > 0 && !selectedValues.contains(value)) {
            selectedValues.add(value);
        }
        // The lambda is both the adapter's SelectionListener and the one forwarded into
        // populateSelection, so nested rebuilds reuse it.
        optionList.setAdapter(adapter = new OptionsAdapter(options, (ArrayList picks, SelectionListener selectionListener) -> {
            populateSelection(selectionContainer, placeHolder, select, picks, selectionListener);
        }));
        optionList.setHasFixedSize(true);
        optionList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A query of only spaces trims to empty and restores the full list. For example,
                // "re" keeps only options whose labels contain re in any case. The selection is
                // kept either way because it is held by value, not by row position.
                if (charSequence.toString().trim().length() > 0) {
                    JsonArray filteredArray = filterOptions(charSequence, options);
                    // The "no results" text appears only for a non-blank query that matches
                    // nothing; otherwise it is hidden.
                    if (filteredArray.size() == 0) {
                        noResults.setVisibility(View.VISIBLE);
                    } else {
                        noResults.setVisibility(View.GONE);
                    }
                    adapter.setOptions(filteredArray);
                } else {
                    noResults.setVisibility(View.GONE);
                    adapter.setOptions(options);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With minimumSelection 2 and one pick, the toast reports the minimum of 2 and the
                // dialog stays open. With no picks at all, showMinimumSelectionMessage handles it
                // instead.
                if (selectedValues.size() > 0) {
                    if (selectedValues.size() < minimumSelection) {
                        Toast.makeText(itemView.getContext(), itemView.getContext().getString(R.string.minimum_selection_message, minimumSelection), Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.dismiss();
                        // The display text joins the labels with ", " (for example "Red, Blue").
                        // The full Value list goes along serialized to JSON by Gson.
                        inputResponseListener.sendReply(TextUtils.join(", ", Message.RespondedMessage.Value.getLabels(selectedValues)), Message.g_2.WidgetInputDropdown, GsonUtil.getGson().toJson(selectedValues), null);
                        // Clearing after sending keeps the picks of the next opening from carrying
                        // over.
                        selectedValues.clear();
                    }
                } else {
                    showMinimumSelectionMessage(minimumSelection);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the picks but leaves selectedValue as it is; the next opening
                // re-seeds from the value captured in bind anyway.
                selectedValues.clear();
                dialog.dismiss();
            }
        });
        dialog.show();
        // The dialog window is sized from the display size minus dpToPx(50) on each axis, which
        // leaves a margin around the dialog.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(ChatPreferences.getDisplayWidth() - ChatPreferences.dpToPx(50.0F), ChatPreferences.getDisplayHeight() - ChatPreferences.dpToPx(50.0F));
    }

    /**
     * Depends on showSelectionDialog having created the adapter; it is only called from the chip
     * close handlers, which exist only inside an open dialog.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // The last argument is true for every message except the last one.
        ChatAdapter.setFormattedText(getMessageTextView(), message.getContent(), message, true, !message.isLastMessage());
        // The status is shown only when neither the input nor the card image is visible
        boolean isStatusNeeded = false;
        boolean isImageHidden = false;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRoundedImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
            isImageHidden = true;
        }

        // The click handler is set even when the image is hidden; a GONE view receives no clicks.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onImageClick(message);
            }
        });

        // The input is offered only on the newest message, only when it has an input card, and
        // only for the three status codes listed; otherwise the input container is hidden.
        if (message.isLastMessage() && message.getMeta() != null && message.getMeta().getInputCard() != null && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputContainer.setVisibility(View.VISIBLE);
            placeholderView.setText(message.getMeta().getInputCard().getPlaceholder());
            // Cleared first so that a preselection from a previously bound message cannot leak
            // into this one.
            selectedValue = null;
            options = message.getMeta().getInputCard().getOptions() != null ? message.getMeta().getInputCard().getOptions().getAsJsonArray() : null;
            if (options != null)
                for (int index = 0; index < options.size(); index++) {
                    JsonElement option = options.get(index);
                    if (option.isJsonObject()) {
                        JsonObject object = option.getAsJsonObject();
                        // If several options are flagged selected, the last one in the array wins.
                        // When none is flagged, there is no preselection.
                        if (object.has("selected")) {
                            if (object.get("selected").getAsBoolean())
                                selectedValue = parseValue(object);
                        }
                    }
                }
            // Boolean.TRUE.equals treats a null multiple flag as single-selection mode.
            multipleSelection = Boolean.TRUE.equals(message.getMeta().getInputCard().isMultiple());
            maximumSelection = message.getMeta().getInputCard().getMaximumSelection();
            minimumSelection = message.getMeta().getInputCard().getMinimumSelection();
            selectLabel = message.getMeta().getInputCard().getSelectLabel();
            // Snapshot for the click listener. Later changes to selectedValue during a dialog do
            // not change what the next opening seeds.
            final Message.RespondedMessage.Value value = selectedValue;
            View.OnClickListener listener = view1 -> showSelectionDialog(value, view1);
            inputContainer.setOnClickListener(listener);
            inputButton.setOnClickListener(listener);
        } else {
            inputContainer.setVisibility(View.GONE);
            // The status view is requested only when both the input and the card image are hidden.
            isStatusNeeded = isImageHidden;
        }
        bindStatusView(message, isStatusNeeded, statusView);
    }

    /**
     * Inner class that reads and writes the holder's selectedValues, selectedValue, mode flags and
     * limits directly. Its own options reference is the list currently shown, either the full list
     * or a filtered one.
     */
    class OptionsAdapter extends RecyclerView.Adapter {
        JsonArray options;
        SelectionListener listener;

        OptionsAdapter(JsonArray options, SelectionListener listener) {
            this.options = options;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return options == null ? 0 : options.size();
        }

        /**
         * Swaps in a full or filtered array and redraws every row. Checkbox states are recomputed
         * from selectedValues by value, so filtering does not lose picks.
         */
        public void setOptions(JsonArray options) {
            this.options = options;
            notifyDataSetChanged();
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dropdown_option, parent, false));
        }

        /**
         * The checkbox state comes from membership in selectedValues on every bind, so recycled
         * rows never keep a stale check. The click handlers capture this row's value and label.
         */
        public void bind(OptionViewHolder holder, int position) {
            JsonElement element = options.get(position);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                String label = !object.get("label").isJsonNull() ? object.get("label").getAsString() : null;
                Message.RespondedMessage.Value value = parseValue(object);

                holder.label.setText(label);
                if (!selectedValues.contains(value))
                    holder.checkBox.setChecked(false);
                else {
                    holder.checkBox.setChecked(true);
                    // Binding a checked row redraws the chips, which is how the preselection's
                    // chip first appears when the dialog opens.
                    listener.onSelectionChanged(selectedValues, listener);
                }
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multipleSelection) {
                            if (!selectedValues.contains(value)) {
                                // For example, with maximumSelection 3 and three picks, tapping a
                                // fourth row shows a toast and leaves the selection unchanged.
                                if (maximumSelection != 0 && selectedValues.size() == maximumSelection) {
                                    Toast.makeText(holder.row.getContext(), R.string.maximum_selection_reached, Toast.LENGTH_SHORT).show();
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(value);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(value);
                                // The labels are compared case-insensitively, so unchecking a row
                                // labelled "red" also forgets a preselection labelled "Red".
                                if (selectedValue != null && selectedValue.getLabel() != null && selectedValue.getLabel().equalsIgnoreCase(label)) {
                                    selectedValue = null;
                                }
                            }
                        } else {
                            // In single mode a tap either replaces the only pick or, if this row
                            // was already picked, leaves nothing picked.
                            selectedValue = null;
                            if (!selectedValues.contains(value)) {
                                selectedValues.clear();
                                selectedValues.add(value);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                            }
                            // Rebinds every row so the previously checked option is shown
                            // unchecked; only the tapped holder was updated directly.
                            adapter.notifyDataSetChanged();
                        }
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
                // Mirrors the row handler. The checkbox has already toggled itself by the time
                // this runs, so each branch sets the state explicitly. When the cap blocks a pick,
                // the checkbox is reset to unchecked.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (multipleSelection) {
                            if (!selectedValues.contains(value)) {
                                if (maximumSelection != 0 && selectedValues.size() == maximumSelection) {
                                    Toast.makeText(holder.row.getContext(), R.string.maximum_selection_reached, Toast.LENGTH_SHORT).show();
                                    holder.checkBox.setChecked(false);
                                } else {
                                    holder.checkBox.setChecked(true);
                                    selectedValues.add(value);
                                }
                            } else {
                                holder.checkBox.setChecked(false);
                                selectedValues.remove(value);
                                if (selectedValue != null && selectedValue.getLabel() != null && selectedValue.getLabel().equalsIgnoreCase(label)) {
                                    selectedValue = null;
                                }
                            }
                        } else {
                            // As with a row tap, any pick in single mode drops the preselection.
                            selectedValue = null;
                            if (!selectedValues.contains(value)) {
                                selectedValues.clear();
                                selectedValues.add(value);
                                holder.checkBox.setChecked(true);
                            } else {
                                selectedValues.clear();
                                holder.checkBox.setChecked(false);
                                if (selectedValue != null && selectedValue.getLabel() != null && selectedValue.getLabel().equalsIgnoreCase(label)) {
                                    selectedValue = null;
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        listener.onSelectionChanged(selectedValues, listener);
                    }
                });
            }
        }

        /**
         * Looks up the row, checkbox and label once per inflated row and styles the label; bind
         * fills them in for each position.
         */
        public class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            RelativeLayout row;
            AppCompatCheckBox checkBox;

            public OptionViewHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(R.id.option_row);
                checkBox = itemView.findViewById(R.id.option_checkbox);
                label = itemView.findViewById(R.id.option_label);
                label.setTypeface(ChatPreferences.getTextTypeface());
                label.setTextColor(M_2.e(label.getContext(), R.attr.option_label_text_color));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // onCreateViewHolder only ever returns an OptionViewHolder, so this cast holds for
            // every holder the adapter receives.
            bind((OptionViewHolder) holder, position);
        }
    }

    /**
     * Case-insensitive substring match on the label. The query is quoted, so characters like "."
     * or "*" match literally; "re" keeps "Red" and "Green". Entries that are not objects are
     * dropped. A new array is returned and the input is only read; a null array gives an empty one.
     */
    public JsonArray filterOptions(CharSequence query, JsonArray options) {
        JsonArray filtered = new JsonArray();
        for (int index = 0; options != null && index < options.size(); index++) {
            JsonElement element = options.get(index);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // The key check only tests that "label" is present, and the quoted pattern is
                // compiled again for each entry from the same query.
                if (object.get("label") != null && object.get("label").getAsString() != null && Pattern.compile(Pattern.quote(query.toString()), Pattern.CASE_INSENSITIVE).matcher(object.get("label").getAsString()).find()) {
                    filtered.add(object);
                }
            }
        }
        return filtered;
    }
}
