package com.zoho.livechat.android;

/**
 * String resources under the names the code uses; each field points at R.string.
 */
public final class p_2 {
    public static final int a2 = R.string.a2;
    public static final int b2 = R.string.b2;
    public static final int D2 = R.string.D2;
    public static final int o1 = R.string.o1;
    public static final int O2 = R.string.O2;
    public static final int P2 = R.string.P2;
    public static final int Q2 = R.string.Q2;
    public static final int r1 = R.string.r1;
    public static final int R2 = R.string.R2;
    public static final int S2 = R.string.S2;
    public static final int T2 = R.string.T2;
    public static final int u1 = R.string.u1;
}
