package com.zoho.livechat.android.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.ConversationProvider;
import com.zoho.livechat.android.z_2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import server.ChatServer;
import util.ChatPreferences;

/**
 * The library's settings (read from {@link ChatPreferences#getPreferences()}, with defaults), its
 * log, chat lookups and small view and system helpers.
 */
public class LiveChatUtil {

    private static final String TAG = "LiveChat";

    /** The most log lines kept; older ones go first. */
    private static final int MAX_LOGS = 500;

    /** Feedback choices as recorded, in the order the dialog lists them. */
    private static final String[] FEEDBACK_VALUES = {"happy", "neutral", "sad"};

    private static final List<String> logs = new ArrayList<>();

    /** The anonymous id used while no settings can be stored (no application handed in yet). */
    private static String unstoredAnnonId;

    private LiveChatUtil() {
    }

    // ── Settings ───────────────────────────────────────────────────────────

    /** The settings, or null before the host has handed in its application. */
    private static SharedPreferences preferences() {
        try {
            return ChatPreferences.getPreferences();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static String getLanguage() {
        SharedPreferences preferences = preferences();
        return preferences != null ? preferences.getString("language", null) : null;
    }

    public static boolean requireChatGDPRConsent() {
        SharedPreferences preferences = preferences();
        return preferences != null && preferences.getBoolean("require_chat_gdpr_consent", false);
    }

    public static boolean isFileSharingEnabled() {
        SharedPreferences preferences = preferences();
        return preferences == null || preferences.getBoolean("file_sharing_enabled", true);
    }

    public static boolean isVoiceMessageEnabled() {
        SharedPreferences preferences = preferences();
        return preferences != null && preferences.getBoolean("voice_message_enabled", false);
    }

    /** How long a visitor waits for an operator, in seconds; 0 for no waiting timer. */
    public static long getChatWaitingTime() {
        SharedPreferences preferences = preferences();
        return preferences != null ? preferences.getLong("chat_waiting_time", 0L) : 0L;
    }

    public static int getGoogleTranslateConsentConfig() {
        SharedPreferences preferences = preferences();
        return preferences != null ? preferences.getInt("translate_consent_config", 0) : 0;
    }

    public static String getGoogleTranslateConsentPolicyUrl() {
        SharedPreferences preferences = preferences();
        return preferences != null ? preferences.getString("translate_consent_policy_url", null) : null;
    }

    public static boolean isFormContextStarted() {
        SharedPreferences preferences = preferences();
        return preferences != null && preferences.getBoolean("form_context_started", false);
    }

    /** The visitor's anonymous id: created once (a random UUID) and stored. */
    public static synchronized String getAnnonID() {
        SharedPreferences preferences = preferences();
        if (preferences == null) {
            if (unstoredAnnonId == null) {
                unstoredAnnonId = UUID.randomUUID().toString();
            }
            return unstoredAnnonId;
        }
        String id = preferences.getString("annon_id", null);
        if (id == null) {
            id = unstoredAnnonId != null ? unstoredAnnonId : UUID.randomUUID().toString();
            preferences.edit().putString("annon_id", id).apply();
        }
        return id;
    }

    public static void setCurrentChatID(String chid) {
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().putString("current_chat_id", chid).apply();
        }
    }

    // ── Log ────────────────────────────────────────────────────────────────

    public static void log(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e(TAG, throwable.toString(), throwable);
        keep(throwable.toString());
    }

    public static void log(String message) {
        if (message == null) {
            return;
        }
        Log.d(TAG, message);
        keep(message);
    }

    private static void keep(String line) {
        synchronized (logs) {
            logs.add(line);
            while (logs.size() > MAX_LOGS) {
                logs.remove(0);
            }
        }
    }

    /** A copy of the log lines kept. */
    public static ArrayList<String> getLogs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    public static void clearLogs() {
        synchronized (logs) {
            logs.clear();
        }
    }

    // ── Chats ──────────────────────────────────────────────────────────────

    public static SalesIQChat getChat(String chid) {
        return ConversationProvider.getChat(chid);
    }

    public static SalesIQChat getChatFromConvID(String convID) {
        return ConversationProvider.getChatFromConvID(convID);
    }

    /** The chat whose chid, or else whose convID, is the id. */
    public static SalesIQChat getChatWithAnyId(String id) {
        return ConversationProvider.getChatWithAnyId(id);
    }

    public static z_2 getVisitorChatObject(SalesIQChat chat) {
        return chat != null ? new z_2(chat) : null;
    }

    /**
     * Asks the visitor how the chat was: happy, neutral or sad ([rating], when it is one of them,
     * starts checked). The choice goes to the server and the chat's feedback expires.
     */
    public static AlertDialog showFeedbackDialog(Context context, SalesIQChat chat, String rating) {
        if (context == null || chat == null) {
            return null;
        }
        String[] labels = {
                context.getString(R.string.data_feedback_happy),
                context.getString(R.string.data_feedback_neutral),
                context.getString(R.string.data_feedback_sad),
        };
        int checked = -1;
        for (int i = 0; i < FEEDBACK_VALUES.length; i++) {
            if (FEEDBACK_VALUES[i].equalsIgnoreCase(rating)) {
                checked = i;
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.data_feedback_title)
                .setSingleChoiceItems(labels, checked, (di, which) -> {
                    try {
                        ChatServer.recordFeedback(chat.getChid(), FEEDBACK_VALUES[which]);
                        chat.setFeedbackExpired(true);
                    } catch (Exception e) {
                        log(e);
                    }
                    di.dismiss();
                })
                .create();
        dialog.show();
        return dialog;
    }

    // ── System and views ───────────────────────────────────────────────────

    private static Application getApplication() {
        ZohoLiveChat.ApplicationManager manager = ZohoLiveChat.getApplicationManager();
        return manager != null ? manager.getApplication() : null;
    }

    /** Opens the URL in whatever handles it. */
    public static void openUrl(String url) {
        Application application = getApplication();
        if (application == null || url == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            application.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(e);
        }
    }

    /** Puts the text on the clipboard. */
    public static void copyText(String text) {
        Application application = getApplication();
        if (application == null || text == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        }
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** True when there are suggestions and every one is a department. */
    public static boolean hasOnlyDepartmentsSuggestions(List<Suggestion> suggestions) {
        if (suggestions == null || suggestions.isEmpty()) {
            return false;
        }
        for (Suggestion suggestion : suggestions) {
            if (suggestion == null || !suggestion.isDepartment()) {
                return false;
            }
        }
        return true;
    }

    /** The text of the HTML, entities resolved and tags dropped. */
    @SuppressWarnings("deprecation")
    public static String unescapeHtml(String html) {
        if (html == null) {
            return "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return Html.fromHtml(html).toString();
    }

    /** The value as a string, "" for null. */
    public static String getString(Object value) {
        return value == null ? "" : value.toString();
    }

    /** Gives the view the theme's pressed-state background. */
    public static void applySelectableItemBackground(View view) {
        if (view == null) {
            return;
        }
        TypedValue typedValue = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)) {
            view.setBackgroundResource(typedValue.resourceId);
        }
    }
}
