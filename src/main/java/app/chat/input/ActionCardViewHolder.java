/*
 * Renders a chat message as a card: the title comes from the message content, and the message's
 * display card adds an optional description, article list, rounded image and action buttons, with
 * each part hidden when its data is absent. Tapping an article opens ArticlesActivity with the
 * article id, and a url action opens its link. A client action is passed to handleCustomAction on
 * the object from a_2.b() and tracked in ClientActionStore, a list of one-entry Hashtables keyed
 * by message id. A click stores a pending entry stamped with Clock.now(), and the success and
 * failure callbacks replace it through saveResult; a countdown timer started on a later bind
 * replaces it through onFinish. bindAction reads the stored entry back to show a progress bar, a
 * coloured result, or a restarted countdown.
 */
package app.chat.input;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.ui.activities.ArticlesActivity;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.M_2;
import com.zoho.livechat.android.v_2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import listeners.ChatActionListener;
import clientactions.ActionCountDownTimer;
import clientactions.ClientActionStore;
import util.ChatPreferences;
import common.Clock;
import adapters.ChatAdapter;
import images.ImageLoader;

public class ActionCardViewHolder extends MessageViewHolder {

    /**
     * Receives image taps on the card through onImageClick.
     */
    private ChatActionListener cardListener;
    private TextView titleText, descriptionText, articlesLabel, timeText;
    private ImageView image;
    private RecyclerView articlesList, actionsList;
    private LinearLayout articlesContainer, actionsContainer;
    private LinearLayoutManager articlesLayoutManager, actionsLayoutManager;
    /**
     * Replaced by each bind that has actions; the click handler and the result callbacks refresh
     * the row through this field, so they redraw whichever adapter the row holds at that moment.
     */
    private ActionsAdapter actionsAdapter;

    /**
     * Views are looked up once here and reused by every bind, and so are the two layout managers.
     * The title and description get ChatPreferences typefaces plus applyTextStyle, and both action
     * backgrounds are tinted with the colour M_2.e resolves for attr J.
     */
    public ActionCardViewHolder(View view, ConstraintLayout constraintLayout, ChatActionListener chatActionListener) {
        super(view);
        super.setContentLayout(constraintLayout);
        this.cardListener = chatActionListener;
        image = view.findViewById(R.id.P1);
        titleText = view.findViewById(R.id.U2);
        titleText.setTypeface(ChatPreferences.getTitleTypeface());
        applyTextStyle(titleText);
        descriptionText = view.findViewById(R.id.E1);
        descriptionText.setTypeface(ChatPreferences.getTextTypeface());
        articlesContainer = view.findViewById(R.id.z1);
        articlesLabel = view.findViewById(R.id.A1);
        articlesLabel.setTypeface(ChatPreferences.getTitleTypeface());
        articlesList = view.findViewById(R.id.y1);
        articlesLayoutManager = new LinearLayoutManager(articlesList.getContext());
        actionsContainer = view.findViewById(R.id.M2);
        // SRC_ATOP paints the colour only where the background already has pixels, so its shape
        // and corners are kept.
        actionsContainer.getBackground().setColorFilter(M_2.e(actionsContainer.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionsList = view.findViewById(R.id.K2);
        actionsList.getBackground().setColorFilter(M_2.e(actionsList.getContext(), R.attr.J), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());
        applyTextStyle(descriptionText);
        timeText = view.findViewById(R.id.k0);
        // This later call replaces the title typeface set a few lines above, so the label ends up
        // with the text typeface.
        articlesLabel.setTypeface(ChatPreferences.getTextTypeface());
    }

    @Override
    public void bind(SalesIQChat salesIQChat, Message message) {
        super.bind(salesIQChat, message);
        // The title is set on every bind, including the branch below that has no display card.
        ChatAdapter.setFormattedText(titleText, message.getContent(), message, isIncoming(), false);
        // Without meta or a display card, only the title and time are bound and the card's parts
        // are hidden, so a reused row shows nothing of an earlier message.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            String description = message.getMeta().getDisplayCard().getDescription();
            if (description != null) {
                descriptionText.setVisibility(View.VISIBLE);
                ChatAdapter.setRichText(descriptionText, LiveChatUtil.unescapeHtml(description), message, true, false, true);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
            // Each entry is a raw map of article id to title, and a fresh ArticlesAdapter is
            // attached on each bind.
            List articles = message.getMeta().getDisplayCard().getArticles();
            if (articles != null && articles.size() > 0) {
                articlesContainer.setVisibility(View.VISIBLE);
                // Boolean.TRUE.equals treats a null flag as "show the label".
                if(Boolean.TRUE.equals(message.getMeta().getDisplayCard().isHideLabel())){
                    articlesLabel.setVisibility(View.GONE);
                } else{
                    articlesLabel.setVisibility(View.VISIBLE);
                }
                articlesList.setLayoutManager(articlesLayoutManager);
                ArticlesAdapter articlesAdapter = new ArticlesAdapter(articles);
                articlesList.setAdapter(articlesAdapter);
            } else {
                articlesContainer.setVisibility(View.GONE);
            }
            if (message.getMeta().getDisplayCard().getImage() != null) {
                image.setVisibility(View.VISIBLE);
                ImageLoader.loadRoundedImage(image, message.getMeta().getDisplayCard().getImage(), 10);
            } else {
                image.setVisibility(View.GONE);
            }
            List<Message.Meta.DisplayCard.Action> actions = message.getMeta().getDisplayCard().getActions();
            if (actions != null) {
                // Drop client actions whose name is not in the supported list
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);
                    if (action != null && "client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType()))) {
                        String clientActionName = LiveChatUtil.getString(action.getClientActionName());
                        if (!ZohoLiveChat.a_2.a().contains(clientActionName)) {
                            actions.remove(i);
                        }
                    }
                }
                // If the filter removes every action, the whole actions block is hidden.
                if (actions.size() > 0) {
                    actionsContainer.setVisibility(View.VISIBLE);
                    actionsList.setLayoutManager(actionsLayoutManager);
                    actionsAdapter = new ActionsAdapter(actions, message);
                    actionsList.setAdapter(actionsAdapter);
                } else {
                    actionsContainer.setVisibility(View.GONE);
                }
            } else {
                actionsContainer.setVisibility(View.GONE);
            }
            timeText.setText(message.getFormattedClientTime());
            // The click listener is set only when a display card exists. In the other branch the
            // image is hidden, so it cannot be tapped.
            image.setOnClickListener(view -> onImageClick(message, view));
        } else {
            descriptionText.setVisibility(View.GONE);
            articlesContainer.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            actionsContainer.setVisibility(View.GONE);
            timeText.setText(message.getFormattedClientTime());
        }
    }

    /**
     * Forwards the tapped card's message to the ChatActionListener.
     */
    private void onImageClick(Message message, View view) {
        cardListener.onImageClick(message);
    }

    /**
     * Binds each article map to a row that opens that article when tapped.
     */
    public class ArticlesAdapter extends RecyclerView.Adapter {

        private List articles;

        ArticlesAdapter(List list) {
            this.articles = list;
        }

        @NonNull
        @Override
        public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.N0, parent, false));
        }

        @Override
        public int getItemCount() {
            return articles == null ? 0 : articles.size();
        }

        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindArticle((ArticleViewHolder) holder, position);
        }

        public void bindArticle(ArticleViewHolder articleViewHolder, int position) {
            // Each item must be a LinkedTreeMap with String keys and values, or the cast throws.
            // An empty map returns without binding, so a reused row keeps its previous title and
            // click target.
            LinkedTreeMap articleMap = (LinkedTreeMap) articles.get(position);
            // Only the first entry (article id -> title) is shown
            for (Object obj : articleMap.keySet()) {
                String articleId = (String) obj;
                articleViewHolder.titleText.setText((String) articleMap.get(obj));
                articleViewHolder.container.setOnClickListener(view -> openArticle(articleId, view));
                return;
            }
        }

        /**
         * Uses the outer row's context to start ArticlesActivity, passing the id under the extra
         * "article_id".
         */
        private void openArticle(String articleId, View view) {
            Intent intent = new Intent(ActionCardViewHolder.this.itemView.getContext(), ArticlesActivity.class);
            intent.putExtra("article_id", articleId);
            ActionCardViewHolder.this.itemView.getContext().startActivity(intent);
        }

        class ArticleViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout container;
            private TextView titleText;

            ArticleViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.w1);
                titleText = view.findViewById(R.id.x1);
                titleText.setTypeface(ChatPreferences.getTextTypeface());
                // Titles take the colour M_2.e resolves for attr a, which is the same colour
                // bindAction uses for plain action labels.
                titleText.setTextColor(M_2.e(titleText.getContext(), R.attr.a));
            }
        }
    }

    /**
     * Binds the card's action buttons. It implements LoaderTimerListener so that the countdown
     * timers started in bindAction report back to onFinish here.
     */
    public class ActionsAdapter extends RecyclerView.Adapter implements LoaderTimerListener {

        private List actions;
        private Message message;
        /**
         * Holds the last timer that bindAction found or started. It is a single field shared by
         * all of this adapter's rows.
         */
        private ActionCountDownTimer countDownTimer;

        ActionsAdapter(List list, Message message) {
            this.actions = list;
            // The message id is the Hashtable key used for every lookup in ClientActionStore.
            this.message = message;
        }

        @NonNull
        @Override
        public ActionsAdapter.ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ActionsAdapter.ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.M0, parent, false));
        }

        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindAction((ActionsAdapter.ActionViewHolder) holder, position);
        }

        /**
         * Label, colour and progress bar are reset at the start of each bind because holders are
         * reused across positions. The whole body is wrapped in try, so any exception is logged
         * and the row stays partly bound.
         */
        public void bindAction(ActionsAdapter.ActionViewHolder actionViewHolder, int position) {
            try {
                Message.Meta.DisplayCard.Action action = (Message.Meta.DisplayCard.Action) actions.get(position);
                String label = action.getLabel();
                String actionValue = action.getName();
                actionViewHolder.labelText.setText(label);
                actionViewHolder.labelText.setVisibility(View.VISIBLE);
                actionViewHolder.labelText.setTextColor(M_2.e(actionViewHolder.labelText.getContext(), R.attr.a));
                actionViewHolder.progressBar.setVisibility(View.GONE);
                if ("url".equalsIgnoreCase(action.getType())) {
                    actionViewHolder.button.setOnClickListener(view -> openActionUrl(action, view));
                } else if (action.getType().equalsIgnoreCase("client_action")) {
                    String clientActionName = action.getClientActionName();
                    boolean timerStarted = false;
                    // Scans the store for the first entry that has this message's id and whose d,
                    // c and b equal this action's client action name, label and name.
                    ArrayList actionList = ClientActionStore.getActions();
                    if (actionList != null && actionList.size() > 0) {
                        for (int j = 0; j < actionList.size(); j++) {
                            Hashtable hashtable = (Hashtable) actionList.get(j);
                            if (hashtable != null) {
                                com.zoho.livechat.android.a_2 clientActionResponse = (com.zoho.livechat.android.a_2) hashtable.get(message.getId());
                                if (clientActionResponse != null && clientActionResponse.d.equals(clientActionName) && clientActionResponse.c.equals(label) && clientActionResponse.b.equals(actionValue)) {
                                    this.countDownTimer = clientActionResponse.j;
                                    // A non-zero i is the Clock.now() stamp a click stores. For
                                    // example, with the default 30000 preference and a stamp 12 s
                                    // old, remainingSeconds returns 18, and the timer runs 18000
                                    // ms with 1000 ms ticks. Any timer already on the entry is
                                    // cancelled first, so only one counts down.
                                    if (clientActionResponse.i != 0) {
                                        int remainingSeconds = remainingSeconds(clientActionResponse.i);
                                        if (remainingSeconds != 0) {
                                            if (this.countDownTimer != null) {
                                                this.countDownTimer.cancel();
                                            }
                                            this.countDownTimer = new ActionCountDownTimer(remainingSeconds * 1000, 1000L, clientActionResponse);
                                            this.countDownTimer.setTimerListener(this);
                                            this.countDownTimer.start();
                                            // Kept on the entry, so the next bind cancels it.
                                            clientActionResponse.j = this.countDownTimer;
                                            timerStarted = true;
                                        }
                                    }
                                    // A non-null g is a result written by saveResult or onFinish.
                                    // A null g means the action is still pending, so the label
                                    // gives way to the progress bar.
                                    if (clientActionResponse.g != null) {
                                        actionViewHolder.labelText.setVisibility(View.VISIBLE);
                                        String resultMessage = clientActionResponse.h;
                                        if (resultMessage != null) {
                                            // The stored text "Timeout" is replaced by the string
                                            // resource u0. Status "success" turns the label green,
                                            // "failure" or "timeout" turns it red, and any other
                                            // status keeps the attr a colour.
                                            if (resultMessage.equalsIgnoreCase("Timeout")) {
                                                actionViewHolder.labelText.setText(actionViewHolder.labelText.getContext().getResources().getString(R.string.u0));
                                            } else {
                                                actionViewHolder.labelText.setText(clientActionResponse.h);
                                            }
                                            if (clientActionResponse.g.equalsIgnoreCase("success")) {
                                                actionViewHolder.labelText.setTextColor(Color.GREEN);
                                            } else if (clientActionResponse.g.equalsIgnoreCase("failure") || clientActionResponse.g.equalsIgnoreCase("timeout")) {
                                                actionViewHolder.labelText.setTextColor(Color.RED);
                                            }
                                        }
                                        com.zoho.livechat.android.a_2 responseObject = new com.zoho.livechat.android.a_2(message.getId(), message.getId(), actionValue, label, clientActionName, false, null, null, 0, timerStarted ? countDownTimer : null);
                                        Hashtable entryHashtable = new Hashtable();
                                        entryHashtable.put(message.getId(), responseObject);
                                        // With updateOnly true, storeEntry only removes the
                                        // matched entry. The result therefore appears on this
                                        // bind, the next bind finds no entry, and a new click is
                                        // accepted.
                                        storeEntry(entryHashtable, message, actionValue, label, clientActionName, true);
                                    } else {
                                        actionViewHolder.progressBar.setVisibility(View.VISIBLE);
                                        actionViewHolder.labelText.setVisibility(View.GONE);
                                    }
                                    // Only the first matching entry is used.
                                    break;
                                } else {
                                    actionViewHolder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    actionViewHolder.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The store is read again at click time, so an entry saved after this
                            // row was bound still counts.
                            ArrayList actionList = ClientActionStore.getActions();
                            // Ignore the click while an entry for this action is already stored
                            if (actionList != null && actionList.size() > 0) {
                                // Any matching entry blocks the click, whether it is pending or
                                // holds a result that has not yet been shown.
                                boolean isNewAction = true;
                                for (int j = 0; j < actionList.size(); j++) {
                                    Hashtable hashtable = (Hashtable) actionList.get(j);
                                    if (hashtable != null) {
                                        com.zoho.livechat.android.a_2 clientActionResponse = (com.zoho.livechat.android.a_2) hashtable.get(message.getId());
                                        if (clientActionResponse != null && clientActionResponse.d.equals(clientActionName) && clientActionResponse.c.equals(label) && clientActionResponse.b.equals(actionValue)) {
                                            isNewAction = false;
                                        }
                                    }
                                }
                                if (!isNewAction) {
                                    return;
                                }
                            }
                            // Nothing happens unless a_2.b() returns an object and the name is in
                            // a_2.a().
                            if (ZohoLiveChat.a_2.b() != null && ZohoLiveChat.a_2.a().contains(clientActionName)) {
                                // The new entry carries Clock.now() and no result. A bind then
                                // shows the progress bar and can restart the countdown from this
                                // stamp.
                                com.zoho.livechat.android.a_2 responseObject = new com.zoho.livechat.android.a_2(message.getId(), message.getId(), actionValue, label, clientActionName, true, null, null, Clock.now(), null);
                                // When the store returns null, a new list is started.
                                if (actionList == null) {
                                    actionList = new ArrayList();
                                }
                                Hashtable entryHashtable = new Hashtable();
                                entryHashtable.put(message.getId(), responseObject);
                                actionList.add(entryHashtable);
                                // The pending entry is saved before handleCustomAction runs, so it
                                // is already present when a callback's saveResult looks for it to
                                // replace.
                                ClientActionStore.saveActions(actionList);
                                v_2 customAction = new v_2(null, actionValue, label, clientActionName);
                                try {
                                    // All four callbacks go through saveResult. The String
                                    // variants also pass a message, which bindAction later shows
                                    // as the label.
                                    ZohoLiveChat.a_2.b().handleCustomAction(customAction, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            saveResult(message, customAction, "success", null);
                                        }

                                        @Override
                                        public void onFailure() {
                                            saveResult(message, customAction, "failure", null);
                                        }

                                        @Override
                                        public void onSuccess(String sampleString) {
                                            saveResult(message, customAction, "success", sampleString);
                                        }

                                        @Override
                                        public void onFailure(String graphAPIErrorMsg) {
                                            saveResult(message, customAction, "failure", graphAPIErrorMsg);
                                        }
                                    });
                                    // Refreshes at once so the row rebinds and shows the progress
                                    // bar for the pending entry.
                                    if (actionsAdapter != null) {
                                        actionsAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    LiveChatUtil.log(e);
                                }
                            }
                        }
                    });
                }
                // Only the last row hides its divider; for example, with 3 actions, positions 0
                // and 1 show it and position 2 does not.
                if (position == getItemCount() - 1) {
                    actionViewHolder.divider.setVisibility(View.GONE);
                } else {
                    actionViewHolder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        /**
         * Builds a result entry with the given status and message and an i of 0, so no countdown
         * restarts. It swaps this entry into the store in place of the pending one, then redraws
         * the rows.
         */
        private void saveResult(Message message, v_2 customAction, String resultStatus, String resultMsg) {
            com.zoho.livechat.android.a_2 response = new com.zoho.livechat.android.a_2(LiveChatUtil.getString(message.getId()), customAction.a, customAction.b, customAction.c, customAction.d, false, resultStatus, resultMsg, 0, null);
            Hashtable table = new Hashtable();
            table.put(LiveChatUtil.getString(message.getId()), response);
            storeEntry(table, message, customAction.b, customAction.c, customAction.d, false);
            actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Removes the first stored entry keyed by the message id whose d, c and b match the given
         * name, label and value. The new table is appended only when updateOnly is false, so a
         * replaced entry moves to the end of the list. If nothing matches, nothing is added, but
         * the list is still saved.
         */
        private void storeEntry(Hashtable entryHashtable, Message message, String actionValue, String actionLabel, String clientActionName, boolean updateOnly) {
            ArrayList actionList = ClientActionStore.getActions();
            for (int j = 0; j < actionList.size(); j++) {
                Hashtable hashtable = (Hashtable) actionList.get(j);
                if (hashtable != null) {
                    com.zoho.livechat.android.a_2 clientActionResponse = (com.zoho.livechat.android.a_2) hashtable.get(message.getId());
                    if (clientActionResponse != null && clientActionResponse.d.equals(clientActionName) && clientActionResponse.c.equals(actionLabel) && clientActionResponse.b.equals(actionValue)) {
                        actionList.remove(j);
                        if (!updateOnly) {
                            actionList.add(entryHashtable);
                        }
                        break;
                    }
                }
            }
            ClientActionStore.saveActions(actionList);
        }

        @Override
        public void onTick(int seconds) {

        }

        /**
         * Runs when a countdown expires. It rewrites the response so that bindAction shows the
         * timeout text in red and restarts no timer (i is 0), swaps it into the store under key e,
         * and redraws the rows.
         */
        @Override
        public void onFinish(com.zoho.livechat.android.a_2 response) {
            response.f = false;
            response.g = "timeout";
            response.h = "Timeout";
            response.i = 0;
            Hashtable entryHashtable = new Hashtable();
            entryHashtable.put(response.e, response);
            updateStoredEntry(entryHashtable, response);
            if (actionsAdapter != null) {
                actionsAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Works like storeEntry with updateOnly false, but matches on the response's own e, d, c
         * and b. A null store list is tolerated and then saved as is.
         */
        private void updateStoredEntry(Hashtable entryHashtable, com.zoho.livechat.android.a_2 entryToUpdate) {
            ArrayList actionList = ClientActionStore.getActions();
            if (actionList != null) {
                for (int j = 0; j < actionList.size(); j++) {
                    Hashtable hashtable = (Hashtable) actionList.get(j);
                    if (hashtable != null) {
                        com.zoho.livechat.android.a_2 clientActionResponse = (com.zoho.livechat.android.a_2) hashtable.get(LiveChatUtil.getString(entryToUpdate.e));
                        if (clientActionResponse != null && clientActionResponse.d.equals(entryToUpdate.d) && clientActionResponse.c.equals(entryToUpdate.c) && clientActionResponse.b.equals(entryToUpdate.b)) {
                            actionList.remove(j);
                            actionList.add(entryHashtable);
                            break;
                        }
                    }
                }
            }
            ClientActionStore.saveActions(actionList);
        }

        private static void openActionUrl(Message.Meta.DisplayCard.Action action, View view) {
            // Opens the action's link through LiveChatUtil.openUrl.
            LiveChatUtil.openUrl(action.getLink());
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout button;
            private View divider;
            private TextView labelText;
            private ProgressBar progressBar;

            ActionViewHolder(View view) {
                super(view);
                button = view.findViewById(R.id.v1);
                labelText = view.findViewById(R.id.r1);
                labelText.setTypeface(ChatPreferences.getTitleTypeface());
                divider = view.findViewById(R.id.t1);
                progressBar = view.findViewById(R.id.s1);
            }
        }

        /**
         * Takes the "timeout" preference in ms (default 30000, which gives 30) and subtracts the
         * whole seconds elapsed since currTime, where the difference from Clock.now() is divided
         * by 1000. A currTime of 0 or less returns 0. For example, a stamp 12500 ms old gives 30 -
         * 12 = 18.
         */
        public int remainingSeconds(long currTime) {
            int timeout = (int) ChatPreferences.getPreferences().getLong("timeout", 30000) / 1000;
            int remainingTime = 0;
            if (currTime > 0) {
                remainingTime = timeout - (int) ((Clock.now() - currTime) / 1000);
            }
            return remainingTime;
        }
    }
}
