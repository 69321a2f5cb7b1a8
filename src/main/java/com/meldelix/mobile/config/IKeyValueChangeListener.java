package com.meldelix.mobile.config;

/*
 * Interface to allow other objects in the system to be notified when
 * settings change in the app.
 */
public interface IKeyValueChangeListener
{
    /**
     * The scope is the changeScope() of the notifying object, which lets one listener tell config
     * changes from settings changes.
     */
    public abstract void keyChanged(String scope, String key, Object newValue, Object oldValue);
}
