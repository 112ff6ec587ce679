/*
 * Base fragment that forces the app's chosen chat language onto the fragment's resources.
 * applyLocale reads the language from LiveChatUtil, builds a Locale and pushes it into the
 * resources configuration. It runs at creation, whenever the fragment's visibility changes, and
 * one second after each resume. Subclasses must report whether they are embedded and may override
 * the two menu hooks.
 */
package livechat.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.Locale;

public abstract class BaseLiveChatFragment extends Fragment {
    /**
     * Default menu hooks return false; subclasses override them to report that they handled the
     * item.
     */
    public boolean onMenuItemClicked(MenuItem item) {

        return false;

    }

    public boolean onContextMenuItemClicked(MenuItem item) {

        return false;

    }


    protected void applyLocale() {
        try {
            String language = LiveChatUtil.getLanguage();
            Configuration config = new Configuration();
            Locale locale;
            // A null or blank language falls back to the first system locale, or to the older
            // single-locale field when that list is empty; Locale.setDefault is not called on this
            // path.
            if (language == null || language.trim().isEmpty()) {
                LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
                if (localeList.isEmpty()) {
                    locale = Resources.getSystem().getConfiguration().locale;
                } else {
                    locale = localeList.get(0);
                }
            } else {
                // For example, "zh_tw" becomes language zh with country TW, while "fr" becomes new
                // Locale("fr") and also the JVM default.
                if (language.equalsIgnoreCase("zh_TW") || language.equalsIgnoreCase("zh_tw")) {
                    locale = new Locale("zh", "TW");
                } else if (language.equalsIgnoreCase("id")) {
                    // Indonesian is mapped to the legacy "in" language code
                    locale = new Locale("in");
                } else {
                    locale = new Locale(language);
                }
                Locale.setDefault(locale);
            }
            config.locale = locale;
            config.setLocale(locale);
            config.setLayoutDirection(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } catch (Exception e) {
            // Any failure is only logged, and the previous configuration stays in place.
            LiveChatUtil.log(e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale is set before super.onCreate, so the base creation runs with the updated
        // configuration.
        applyLocale();
        super.onCreate(savedInstanceState);
    }

    public abstract boolean isEmbedded();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on both hide and show.
        applyLocale();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when the application manager or its o() result is null; otherwise applyLocale
        // runs after 1000 ms.
        if (ZohoLiveChat.getApplicationManager() != null && ZohoLiveChat.getApplicationManager().o() != null) {
            ZohoLiveChat.getApplicationManager().o().postDelayed(this::applyLocale,1000L);
        }
    }
}
