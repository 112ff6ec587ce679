/*
 * Each constant equals the R.id field of the same name, so code can refer to these ids through
 * this class.
 */
package com.zoho.livechat.android;

/**
 * View id resources under the names the code uses; each field points at R.id.
 */
public final class m_2 {
    /**
     * A field added here needs a matching id in the resources; otherwise R.id has nothing to point
     * at and the build fails.
     */
    public static final int a2 = R.id.a2;
    public static final int a3 = R.id.a3;
    public static final int B1 = R.id.B1;
    public static final int b2 = R.id.b2;
    public static final int c2 = R.id.c2;
    public static final int D1 = R.id.D1;
    public static final int d2 = R.id.d2;
    public static final int e2 = R.id.e2;
    public static final int f2 = R.id.f2;
    public static final int g2 = R.id.g2;
    public static final int h2 = R.id.h2;
    public static final int h5 = R.id.h5;
    public static final int i2 = R.id.i2;
    public static final int i5 = R.id.i5;
    public static final int j2 = R.id.j2;
    public static final int J3 = R.id.J3;
    public static final int j5 = R.id.j5;
    public static final int k2 = R.id.k2;
    public static final int K3 = R.id.K3;
    public static final int k5 = R.id.k5;
    public static final int l2 = R.id.l2;
    public static final int l5 = R.id.l5;
    public static final int m2 = R.id.m2;
    public static final int P1 = R.id.P1;
    public static final int T1 = R.id.T1;
    public static final int U1 = R.id.U1;
    public static final int V1 = R.id.V1;
    public static final int W1 = R.id.W1;
    public static final int X1 = R.id.X1;
    public static final int Y1 = R.id.Y1;
    public static final int Z1 = R.id.Z1;
    public static final int Z2 = R.id.Z2;
}
