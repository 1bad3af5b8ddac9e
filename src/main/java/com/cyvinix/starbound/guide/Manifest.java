/*
 * Holds the app's C2D message permission name as a constant for code.
 */
package com.cyvinix.starbound.guide;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyvinix.starbound.guide.permission.C2D_MESSAGE";
    }
}
