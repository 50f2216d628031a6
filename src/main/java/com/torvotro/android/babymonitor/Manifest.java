/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.torvotro.android.babymonitor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torvotro.android.babymonitor.permission.C2D_MESSAGE";
    }
}
