/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package com.lanretec.vvm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lanretec.silentvvm.permission.C2D_MESSAGE";
    }
}
