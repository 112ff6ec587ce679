/*
 * Copies the chat's chid, conversation id and status once, when constructed, into final fields, so
 * later changes to that SalesIQChat do not reach the getters or toString.
 */
package com.zoho.livechat.android;

import com.zoho.livechat.android.models.SalesIQChat;

/** The visitor's chat as handed on a success status. */
public class z_2 {
    private final String chid;
    private final String convID;
    private final int status;

    /**
     * A null chat throws NullPointerException here.
     */
    public z_2(SalesIQChat chat) {
        this.chid = chat.getChid();
        this.convID = chat.getConvID();
        this.status = chat.getStatus();
    }

    public String getChid() {
        return chid;
    }

    public String getConvID() {
        return convID;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "z_2{chid=" + chid + ", convID=" + convID + ", status=" + status + "}";
    }
}
