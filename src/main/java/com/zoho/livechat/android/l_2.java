package com.zoho.livechat.android;

/**
 * Drawable resources under the names the code uses; each field points at R.drawable.
 */
public final class l_2 {
    public static final int q3 = R.drawable.q3;
    public static final int r3 = R.drawable.r3;
}
