/*
 * Holds the chat's messages newest first and turns each into a row whose view type is the ordinal
 * of its Message.g_2 type, which onCreateViewHolder maps back to a layout and holder. When typing
 * is on, a loading-dots row takes position 0 and every message sits one position lower, so
 * getItem, getItemCount and indexOfMessage all apply the same shift. Binding removes the input
 * cards' text watchers, binds, then adds them back, and a progress payload redraws only a row's
 * status. The static text helpers make URLs clickable through the fragment of the most recently
 * built adapter.
 */
package adapters;

import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;

import app.chat.input.ActionCardViewHolder;
import app.chat.input.EmailInputViewHolder;
import app.chat.input.EmailInputViewHolder2;
import app.chat.input.InputDropdownViewHolder;
import app.chat.input.LoadingDotsViewHolder;
import app.chat.input.MessageViewHolder;
import app.chat.input.NameInputViewHolder;
import app.chat.input.PasswordInputViewHolder;
import app.chat.input.PhoneInputViewHolder;
import app.chat.ui.ChatFragment;

/**
 * The chat's message list, newest first (index 0 shows at the bottom), with a row per message
 * type. It also keeps the value typed into the open input card.
 */
public class ChatAdapter extends RecyclerView.Adapter<MessageViewHolder> {
    /**
     * The first element of a progress payload list, compared by identity in the payload bind.
     */
    public enum PAYLOAD_TYPE { Progress }

    /**
     * Static so the static text helpers can reach a fragment for link spans, and weak so it does
     * not keep the fragment alive; while it is empty no links are made.
     */
    private static WeakReference<ChatFragment> linkFragment = new WeakReference<>(null);

    private final ChatFragment fragment;
    private final List<Message> messages = new ArrayList<>();
    private SalesIQChat chat;
    /**
     * Only stored and handed back here; null until setInputValues is called.
     */
    private Hashtable<String, String> inputValues;
    /**
     * True while the loading-dots row occupies position 0.
     */
    private boolean typing;

    public ChatAdapter(ChatFragment fragment) {
        this.fragment = fragment;
        // Each new adapter replaces the shared link target, so links in every row now open through
        // this fragment.
        linkFragment = new WeakReference<>(fragment);
    }

    /** Sets the text, with each URL in it as a link that opens it. */
    public static void setFormattedText(TextView view, String text, Message message, boolean incoming, boolean notLast) {
        // A null view is ignored, and null text is shown as empty.
        if (view == null) return;
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        boolean hasLink = linkUrls(spannable);
        view.setText(spannable);
        // Without a link, the view's movement method is left as it was.
        if (hasLink) view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Sets HTML text (bold, italics, links); with links on, bare URLs are links too. */
    public static void setRichText(TextView view, String text, Message message, boolean incoming, boolean notLast, boolean links) {
        // The view must not be null here; null text becomes an empty string before HTML parsing.
        SpannableString spannable = new SpannableString(Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_COMPACT));
        // With links off, only the anchors written in the HTML are clickable.
        if (links) linkUrls(spannable);
        view.setText(spannable);
        // Set even when there are no bare URLs, because HTML anchors need it to respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Makes each URL in the text a link that opens it; true when there was one. */
    private static boolean linkUrls(SpannableString spannable) {
        // Read once; if the fragment is gone the loop never runs and false comes back, leaving the
        // text plain.
        ChatFragment fragment = linkFragment.get();
        Matcher matcher = Patterns.WEB_URL.matcher(spannable);
        boolean hasLink = false;
        while (fragment != null && matcher.find()) {
            // A URL matched without its scheme ("www.example.net") opens as http.
            String url = matcher.group().matches("(?i)[a-z]+://.*") ? matcher.group() : "http://" + matcher.group();
            // ThemedLinkSpan is an inner class of ChatFragment, hence fragment.new; the exclusive
            // span covers exactly the matched characters.
            spannable.setSpan(fragment.new ThemedLinkSpan(url, fragment), matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            hasLink = true;
        }
        return hasLink;
    }

    /**
     * Copies the list and marks only index 0, the newest message, as last; for [m3, m2, m1], m3
     * gets true and m2 and m1 false, and then every row redraws.
     */
    public void setMessages(List<Message> list, boolean typing) {
        messages.clear();
        messages.addAll(list);
        this.typing = typing;
        for (int i = 0; i < messages.size(); i++) messages.get(i).setLastMessage(i == 0);
        notifyDataSetChanged();
    }

    /**
     * Only stores the chat; rows see it at their next bind, because no redraw is requested.
     */
    public void updateChat(SalesIQChat chat) {
        this.chat = chat;
    }

    public Hashtable<String, String> getInputValues() {
        return inputValues;
    }

    public void setInputValues(Hashtable<String, String> values) {
        inputValues = values;
    }

    /** The row of a message id, or -1. */
    public int indexOfMessage(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) return typing ? i + 1 : i;
        }
        return -1;
    }

    /**
     * Returns null for the dots row, which callers read as the LoadingDots type and an empty bind.
     */
    private Message getItem(int position) {
        if (typing) {
            return position == 0 ? null : messages.get(position - 1);
        }
        return messages.get(position);
    }

    @Override
    public int getItemCount() {
        return messages.size() + (typing ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        return message == null ? Message.g_2.LoadingDots.ordinal() : message.getType().ordinal();
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Message.g_2 type = Message.g_2.values()[viewType];
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Only the default branch gives its holder a content layout, so only plain message rows
        // get bind's side padding. Each layout's root must be the ViewGroup or ConstraintLayout it
        // is cast to.
        switch (type) {
            case LoadingDots: {
                View view = inflater.inflate(R.layout.row_loading_dots, parent, false);
                return new LoadingDotsViewHolder(view, (ViewGroup) view);
            }
            case WidgetActions: {
                View view = inflater.inflate(R.layout.row_action_card, parent, false);
                return new ActionCardViewHolder(view, (ConstraintLayout) view, fragment);
            }
            case WidgetInputName: {
                View view = inflater.inflate(R.layout.row_input_name, parent, false);
                // The text input cards receive this adapter as well as the fragment; the dropdown
                // and action card rows do not.
                return new NameInputViewHolder(view, (ConstraintLayout) view, fragment, this, fragment);
            }
            case WidgetInputPassword: {
                View view = inflater.inflate(R.layout.row_input_password, parent, false);
                return new PasswordInputViewHolder(view, (ConstraintLayout) view, fragment, this, fragment);
            }
            case WidgetInputEmail: {
                View view = inflater.inflate(R.layout.row_input_email, parent, false);
                return new EmailInputViewHolder(view, (ConstraintLayout) view, fragment, this, fragment);
            }
            case WidgetInputUrl: {
                View view = inflater.inflate(R.layout.row_input_url, parent, false);
                return new EmailInputViewHolder2(view, (ConstraintLayout) view, fragment, this, fragment);
            }
            case WidgetInputTelephone: {
                View view = inflater.inflate(R.layout.row_input_phone, parent, false);
                return new PhoneInputViewHolder(view, (ConstraintLayout) view, fragment, this, fragment);
            }
            case WidgetInputDropdown: {
                View view = inflater.inflate(R.layout.row_input_dropdown, parent, false);
                return new InputDropdownViewHolder(view, (ConstraintLayout) view, fragment, fragment);
            }
            default: {
                View view = inflater.inflate(R.layout.row_message, parent, false);
                MessageViewHolder holder = new MessageViewHolder(view);
                holder.setContentLayout((ViewGroup) view);
                return holder;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        Message message = getItem(position);
        // With the watcher off, any changes bind makes to an input field happen while no watcher
        // is attached.
        detachWatcher(holder);
        holder.bind(chat, message);
        attachWatcher(holder);
        // The dots row gets no click or long-press listeners.
        if (message == null) return;
        holder.itemView.setOnClickListener(v -> fragment.onMessageClick(message));
        holder.itemView.setOnLongClickListener(v -> fragment.showMessageActions(message));
        // Image taps go to onImageClick only for rows whose layout has an image view.
        if (holder.getImageView() != null) holder.getImageView().setOnClickListener(v -> fragment.onImageClick(message));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A progress payload is (type, message id, progress): only the status is redrawn.
        if (!payloads.isEmpty() && payloads.get(0) instanceof List) {
            List<?> payload = (List<?>) payloads.get(0);
            // Only the first payload is examined: [Progress, id, 40] sets the status to "40%",
            // while anything else leads to a full bind.
            if (payload.size() == 3 && payload.get(0) == PAYLOAD_TYPE.Progress) {
                holder.showProgress((Integer) payload.get(2));
                return;
            }
        }
        onBindViewHolder(holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull MessageViewHolder holder) {
        // Removed here too, so a holder waiting in the pool carries no watcher.
        detachWatcher(holder);
        // The dots row left the list: its pulse stops with it.
        if (holder instanceof LoadingDotsViewHolder) ((LoadingDotsViewHolder) holder).resetDots();
    }

    /**
     * The checks run in order and only the first matching class gets its watcher; dropdown, action
     * card and plain rows have none.
     */
    private static void attachWatcher(MessageViewHolder holder) {
        if (holder instanceof NameInputViewHolder) ((NameInputViewHolder) holder).attachWatcher();
        else if (holder instanceof PasswordInputViewHolder) ((PasswordInputViewHolder) holder).attachWatcher();
        else if (holder instanceof EmailInputViewHolder) ((EmailInputViewHolder) holder).attachWatcher();
        else if (holder instanceof EmailInputViewHolder2) ((EmailInputViewHolder2) holder).addTextWatcher();
        else if (holder instanceof PhoneInputViewHolder) ((PhoneInputViewHolder) holder).addTextWatcher();
    }

    /**
     * Must list the same classes as attachWatcher, so that each added watcher is removed before
     * the next bind or recycle.
     */
    private static void detachWatcher(MessageViewHolder holder) {
        if (holder instanceof NameInputViewHolder) ((NameInputViewHolder) holder).detachWatcher();
        else if (holder instanceof PasswordInputViewHolder) ((PasswordInputViewHolder) holder).detachWatcher();
        else if (holder instanceof EmailInputViewHolder) ((EmailInputViewHolder) holder).detachWatcher();
        else if (holder instanceof EmailInputViewHolder2) ((EmailInputViewHolder2) holder).removeTextWatcher();
        else if (holder instanceof PhoneInputViewHolder) ((PhoneInputViewHolder) holder).removeTextWatcher();
    }
}
