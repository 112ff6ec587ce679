package com.zoho.livechat.android;

import android.app.Application;
import android.os.Handler;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.ConversationProvider;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * What the library needs from its host: the application and a main-thread handler, and the
 * client actions the host handles.
 */
public class ZohoLiveChat {
    private static ApplicationManager applicationManager;

    public static ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    public static void setApplicationManager(ApplicationManager manager) {
        applicationManager = manager;
    }

    private static File pendingImage;

    /** The host hands in an image (a screenshot) for the open chat to send. */
    public static void setPendingImage(File image) {
        pendingImage = image;
    }

    /** The pending image, cleared once taken. */
    public static File takePendingImage() {
        File image = pendingImage;
        pendingImage = null;
        return image;
    }

    public static class ApplicationManager {
        private final Application application;
        private final Handler handler;

        public ApplicationManager(Application application, Handler handler) {
            this.application = application;
            this.handler = handler;
        }

        public Application getApplication() {
            return application;
        }

        /** The main-thread handler. */
        public Handler o() {
            return handler;
        }
    }

    /** Runs a client action the host registered. */
    public interface CustomActionHandler {
        void handleCustomAction(v_2 action, SalesIQCustomActionListener listener);
    }

    /** Client actions: the names the host handles and its handler. */
    public static class a_2 {
        private static final Set<String> names = new HashSet<>();
        private static CustomActionHandler handler;

        public static Set<String> a() {
            return names;
        }

        public static CustomActionHandler b() {
            return handler;
        }

        /** The host hands in the action names it handles and its handler. */
        public static void setCustomActionHandler(Collection<String> actionNames, CustomActionHandler actionHandler) {
            names.clear();
            if (actionNames != null) names.addAll(actionNames);
            handler = actionHandler;
        }
    }

    public static class d_2 {
        /** The unread count over all chats. */
        public static int e() {
            int count = 0;
            for (SalesIQChat chat : ConversationProvider.getChats()) {
                count += chat.getUnreadCount();
            }
            return count;
        }
    }
}
