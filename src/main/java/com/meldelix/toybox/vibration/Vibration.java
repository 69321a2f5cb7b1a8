package com.meldelix.toybox.vibration;

/**
 * The vibration service Toybox hands out. No caller uses any member yet.
 */
public interface Vibration {
}
