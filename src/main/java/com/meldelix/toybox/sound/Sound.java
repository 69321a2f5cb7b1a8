package com.meldelix.toybox.sound;

import android.content.Context;

/**
 * The base SoundManager interface object
 */
public interface Sound {

    /**
     * Initializes the SoundManager
     * @param context The Android app context
     */
    public void init(Context context);

    /**
     * Cleanup method
     */
    public void cleanUp();

    /**
     * Plays the sound
     * @param soundRef A constant representing the sound
     */
    public void playSound(int soundRef);

    /**
     * Loads and registers a sound by its id and resource id
     * @param context The Android app context
     * @param soundRef A constant representing the sound
     * @param resId The resource id of the sound (e.g., <code>R.raw.sound_1</code>)
     */
    public void registerSound(Context context, int soundRef, int resId);

    /**
     * @param soundRef Check to see if this soundRef is registered
     * @return true if it is registered; false otherwise
     */
    public boolean isSoundRegistered(int soundRef);

}
