package com.meldelix.toybox.contacts;

/**
 * The contacts service Toybox hands out. No caller uses any member yet.
 */
public interface ContactManager {
}
