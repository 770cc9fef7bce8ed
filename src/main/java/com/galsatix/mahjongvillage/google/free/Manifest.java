/*
 * Exposes one permission name string, scoped under the app's own package name.
 */
package com.galsatix.mahjongvillage.google.free;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galsatix.mahjongvillage.google.free.permission.C2D_MESSAGE";
    }
}
