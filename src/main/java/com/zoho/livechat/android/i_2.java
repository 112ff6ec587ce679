package com.zoho.livechat.android;

/**
 * Colour attribute resources under the names the code uses; each field points at R.attr.
 */
public final class i_2 {
    public static final int a = R.attr.a;
    public static final int b = R.attr.b;
    public static final int d2 = R.attr.d2;
    public static final int e1 = R.attr.e1;
    public static final int J = R.attr.J;
    public static final int n2 = R.attr.n2;
    public static final int P1 = R.attr.P1;
    public static final int R0 = R.attr.R0;
    public static final int U0 = R.attr.U0;
    public static final int u1 = R.attr.u1;
}
