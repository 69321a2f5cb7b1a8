/*
 * Repeats the identical permission name constant, reachable in this package as
 * Manifest.permission.C2D_MESSAGE.
 */
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldelix.dreamheights.permission.C2D_MESSAGE";
    }
}
