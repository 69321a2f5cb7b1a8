/*
 * Holds one pending registration for MultiStepManager: its name, callback target, no-argument
 * method name and required step names.
 */
package com.meldelix.toybox;

public class MultiStepEntry
{
    public String _name;
    public Object _delegate;
    public String _callback;
    public String[] _necessarySteps;

    public MultiStepEntry(String name, Object delegate, String callback, String[] necessary)
    {
        _name = name;
        _delegate = delegate;
        _callback = callback;
        _necessarySteps = necessary;
    }
}
