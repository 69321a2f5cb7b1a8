/*
 * Holds one permission name constant, read as Manifest.permission.C2D_MESSAGE.
 */
package com.meldelix.toybox;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.meldelix.dreamheights.permission.C2D_MESSAGE";
    }
}
