package com.zoho.livechat.android.listeners;

import com.zoho.livechat.android.a_2;

/** The countdown of a client action waiting for its result. */
public interface LoaderTimerListener {
    /** Seconds left. */
    void onTick(int seconds);

    /** The wait ran out for this action. */
    void onFinish(a_2 response);
}
