/*
 * Holds the package's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.syvaria.padelmode;

@SuppressWarnings("ALL")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syvaria.padelmode.permission.C2D_MESSAGE";
    }
}
