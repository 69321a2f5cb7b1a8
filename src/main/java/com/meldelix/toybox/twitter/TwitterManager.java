package com.meldelix.toybox.twitter;

/**
 * The Twitter service Toybox hands out. No caller uses any member yet.
 */
public interface TwitterManager {
}
