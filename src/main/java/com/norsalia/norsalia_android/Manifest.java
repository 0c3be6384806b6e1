/*
 * Holds one custom permission name as a string constant under Manifest.permission.
 */
package com.norsalia.norsalia_android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norsalia.norsalia_android.permission.C2D_MESSAGE";
    }
}
