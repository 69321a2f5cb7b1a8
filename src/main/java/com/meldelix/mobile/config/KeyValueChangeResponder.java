/*
 * Base class for objects that broadcast key changes to IKeyValueChangeListener instances.
 * Listeners register for one key or under ALL_KEYS. Subclasses call notifyListeners after changing
 * a value, and each callback receives the scope string from changeScope, the key, and the new and
 * old values.
 */
package com.meldelix.mobile.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class KeyValueChangeResponder
{
    // magical key that listeners can register with allowing them to listen for all changes
    public static final String ALL_KEYS = "__ListenToAllKeys___";

    /**
     * Maps each key to its listeners, kept in registration order without duplicates.
     */
    protected Map<String, List<IKeyValueChangeListener>> _listeners;

    protected abstract String changeScope();

    public KeyValueChangeResponder()
    {
        _listeners = new HashMap<String, List<IKeyValueChangeListener>>();
    }

    public final void registerListener(String pKey, IKeyValueChangeListener pListener)
    {
        List<IKeyValueChangeListener> listeners = _listeners.get(pKey);
        if (listeners == null) {
            listeners = new ArrayList<IKeyValueChangeListener>();
            _listeners.put(pKey, listeners);
        }
        // Registering the same listener twice for one key is ignored. A listener registered both
        // under a key and under ALL_KEYS hears that key twice.
        if (!listeners.contains(pListener)) listeners.add(pListener);
    }

    protected final void notifyListeners(String pKey, Object pValue, Object pOldValue)
    {
        // Nothing fires when both values are null or when they are equal, but a change from
        // non-null to null still fires. Key-specific listeners are called before ALL_KEYS
        // listeners.
        if ((pValue != null) || (pOldValue != null)) {
            if ((pValue == null) || (!pValue.equals(pOldValue))) {
                if (_listeners.containsKey(pKey)) {
                    for (IKeyValueChangeListener l : _listeners.get(pKey)) l.keyChanged(changeScope(), pKey, pValue, pOldValue);
                }
                // never send a NotifyListeners invocation for our "we listen to all keys" group
                if (!pKey.equals(ALL_KEYS) && _listeners.containsKey(ALL_KEYS))
                {
                    for (IKeyValueChangeListener l : _listeners.get(ALL_KEYS)) l.keyChanged(changeScope(), pKey, pValue, pOldValue);
                }
            }
        }
    }

    protected final void notifyListeners(String[] pKeys, Object[] pValues, Object[] pOldValues)
    {
        // Lengths are checked before any notification, so a mismatch fires none.
        if ((pKeys.length != pValues.length) || (pKeys.length != pOldValues.length)) {
            throw new IllegalArgumentException("When notifying multiple listeners all parameters must be of equal length");
        }

        for (int i = 0; i < pKeys.length; i++) {
            String key = pKeys[i];
            Object value = pValues[i];
            Object oldValue = pOldValues[i];
            notifyListeners(key, value, oldValue);
        }
    }
}
