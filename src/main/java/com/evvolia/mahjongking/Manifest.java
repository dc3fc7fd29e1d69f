/*
 * Holds the app's messaging permission name as a compile-time string constant.
 */
package com.evvolia.mahjongking;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.evvolia.mahjongking.permission.C2D_MESSAGE";
    }
}
