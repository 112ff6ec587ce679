package com.zoho.livechat.android;

import clientactions.ActionCountDownTimer;

/** The state of one client action started from an action card. */
public class a_2 {
    /** The action's own id (unused by the card). */
    public String a;
    /** The action's value. */
    public String b;
    /** The action's label. */
    public String c;
    /** The client action's name. */
    public String d;
    /** The key: the card message's id. */
    public String e;
    /** In progress. */
    public boolean f;
    /** The result status ("success", "failure", "timeout"), null while pending. */
    public String g;
    /** The result message. */
    public String h;
    /** When the action started (epoch ms), 0 once it has a result. */
    public long i;
    /** The countdown of the wait. */
    public ActionCountDownTimer j;

    public a_2(String key, String id, String value, String label, String clientActionName, boolean inProgress,
               String status, String message, long startTime, ActionCountDownTimer timer) {
        this.e = key;
        this.a = id;
        this.b = value;
        this.c = label;
        this.d = clientActionName;
        this.f = inProgress;
        this.g = status;
        this.h = message;
        this.i = startTime;
        this.j = timer;
    }
}
