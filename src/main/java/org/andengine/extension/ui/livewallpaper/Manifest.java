/*
 * Declares the same C2D_MESSAGE permission string, nested in this package's Manifest class.
 */
package org.andengine.extension.ui.livewallpaper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldelix.dreamheights.permission.C2D_MESSAGE";
    }
}
