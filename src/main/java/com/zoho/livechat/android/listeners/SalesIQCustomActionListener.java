package com.zoho.livechat.android.listeners;

/** The host's answer to a client action it ran, with or without a message. */
public interface SalesIQCustomActionListener {
    void onSuccess();

    void onFailure();

    void onSuccess(String message);

    void onFailure(String message);
}
