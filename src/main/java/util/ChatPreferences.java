package util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.zoho.livechat.android.ZohoLiveChat;

/**
 * The library's settings, typefaces and display metrics.
 */
public class ChatPreferences {

    private static final String PREFERENCES_NAME = "livechat_preferences";

    private ChatPreferences() {
    }

    private static Application getApplication() {
        ZohoLiveChat.ApplicationManager manager = ZohoLiveChat.getApplicationManager();
        return manager != null ? manager.getApplication() : null;
    }

    /** The application's resources, else the system's (no app-specific values). */
    private static Resources getResources() {
        Application application = getApplication();
        return application != null ? application.getResources() : Resources.getSystem();
    }

    /** Converts density-independent pixels to pixels, rounded to the nearest pixel. */
    public static int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /** The typeface of regular text. */
    public static Typeface getTextTypeface() {
        return Typeface.DEFAULT;
    }

    /** The typeface of titles and buttons. */
    public static Typeface getTitleTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * The library's settings.
     *
     * @throws IllegalStateException before the host has handed in its application
     *                               ({@link ZohoLiveChat#setApplicationManager}).
     */
    public static SharedPreferences getPreferences() {
        Application application = getApplication();
        if (application == null) {
            throw new IllegalStateException("ZohoLiveChat.setApplicationManager has not been called");
        }
        return application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** The height of the status bar in pixels, 0 when the framework defines none. */
    public static int getStatusBarHeight() {
        Resources resources = getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getDisplayWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDisplayHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
