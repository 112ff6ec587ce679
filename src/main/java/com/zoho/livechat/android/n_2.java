package com.zoho.livechat.android;

/**
 * Layout resources under the names the code uses; each field points at R.layout.
 */
public final class n_2 {
    public static final int L = R.layout.L;
    public static final int r = R.layout.r;
}
