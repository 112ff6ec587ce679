package com.zoho.livechat.android;

/** A client action handed to the host's handler. */
public class v_2 {
    /** The action's id. */
    public String a;
    /** Its value. */
    public String b;
    /** Its label. */
    public String c;
    /** The client action's name. */
    public String d;

    public v_2(String id, String value, String label, String clientActionName) {
        this.a = id;
        this.b = value;
        this.c = label;
        this.d = clientActionName;
    }
}
