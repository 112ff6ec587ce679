package clientactions;

import java.util.ArrayList;

/**
 * The client actions started from action cards and their results, kept in memory: a list of
 * Hashtables from message id to {@link com.zoho.livechat.android.a_2}.
 */
public class ClientActionStore {

    private static ArrayList actions = new ArrayList();

    private ClientActionStore() {
    }

    /** The stored list (empty at first). */
    public static synchronized ArrayList getActions() {
        return actions;
    }

    /** Stores the list; null stores an empty one. */
    public static synchronized void saveActions(ArrayList list) {
        actions = list != null ? list : new ArrayList();
    }
}
