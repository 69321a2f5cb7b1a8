/*
 * Runs a reflective callback once every step it depends on has been marked complete. Completed
 * step names are kept in a set, and waiting registrations are kept in a list. registerStep fires
 * at once if its prerequisites are already done, and otherwise queues an entry. completeStep
 * records a name, pulls out every queued entry whose prerequisites are now all met, and then fires
 * each one. Firing calls the entry's named method on its delegate and then marks the entry's own
 * name complete, so one completion can cascade to entries waiting on it.
 */
package com.meldelix.toybox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * Tracks named steps and invokes a registered callback once all of its necessary steps are complete.
 */
public class MultiStepManager
{

    /**
     * Bound to the main looper of the given context, so posted callbacks run on the main thread.
     */
    private Handler _handler;
    private ArrayList<MultiStepEntry> _entries; // outstanding steps
    private HashSet<String> _completedSteps; // set of completed steps
    private final static String TAG = MultiStepManager.class.getSimpleName();

    public MultiStepManager(Context context)
    {
        _handler = new Handler(context.getMainLooper());
        _entries = new ArrayList<MultiStepEntry>(12);
        _completedSteps = new HashSet<String>(12);
    }

    public void clear()
    {
        _entries.clear();
        _completedSteps.clear();
    }

    /**
     * With no necessary steps the empty-array check returns true, so the callback fires and the
     * name is marked complete immediately. Entries with the same name are not deduplicated.
     */
    public void registerStep(String name, Object delegate, String selName, String... necessarySteps)
    {
        if (BaseConfig.DEBUG_LOGGING)
            Log.d(TAG, "register step: " + name);

        if (isStepComplete(necessarySteps))
            completeEntry(name, delegate, selName);
        else
            _entries.add(new MultiStepEntry(name, delegate, selName, necessarySteps));
    }

    /**
     * Matches names ignoring case, unlike the case-sensitive completed set. Scanning from the end
     * removes only the most recently added matching entry.
     */
    public void unregisterStep(String name)
    {
        if (name == null)
            return;

        if (BaseConfig.DEBUG_LOGGING)
            Log.d(TAG, "unregister step: " + name);

        for (int i = _entries.size() - 1; i >= 0; i--)
        {
            MultiStepEntry entry = _entries.get(i);
            if (name.equalsIgnoreCase(entry._name))
            {
                _entries.remove(i);
                return;
            }
        }
    }

    public boolean isStepComplete(String entryName)
    {
        return _completedSteps.contains(entryName);
    }

    /**
     * Only forgets the name; entries that already fired because of it are not queued again.
     */
    public void uncompleteStep(String entryName)
    {
        if (BaseConfig.DEBUG_LOGGING)
            Log.d(TAG, "uncomplete step: " + entryName);
        _completedSteps.remove(entryName);
    }

    public void completeStep(String entryName)
    {
        // The already-complete guard also ends the cascade, because each fired entry calls back
        // into completeStep with its own name.
        if (entryName == null || _completedSteps.contains(entryName))
            return;

        if (BaseConfig.DEBUG_LOGGING)
            Log.d(TAG, "complete step " + entryName);
        _completedSteps.add(entryName);

        // Ready entries are collected and removed before any callback fires, so the nested
        // completeStep calls made while firing see an updated list and never alter this scan.
        ArrayList<MultiStepEntry> completedEntries = new ArrayList<MultiStepEntry>();
        int size = _entries.size();
        int i = 0;
        while (i < size)
        {
            MultiStepEntry entry = _entries.get(i);
            if (isStepComplete(entry._necessarySteps))
            {
                completedEntries.add(entry);
                // The index is not advanced after a removal because the next entry shifts into
                // slot i. With entries [A,B,C] and A ready, A is removed, B moves to index 0, and
                // size drops from 3 to 2.
                _entries.remove(i);
                size--;
            }
            else
                i++;
        }

        // now that we have completed everything, notify all completed entries
        size = completedEntries.size();
        for (i = 0; i < size; i++)
            completeEntry(completedEntries.get(i));
    }

    public void logOutstandingSteps()
    {
        int size = _entries.size();
        for (int i = 0; i < size; i++)
        {
            MultiStepEntry entry = _entries.get(i);
            // A stored entry may have a null delegate.
            Log.d(TAG, "outstanding step " + entry._name + ": " + (entry._delegate != null ? entry._delegate.getClass().getSimpleName() : "null") + "." + entry._callback);
            for (String necessaryStep : entry._necessarySteps)
            {
                if (!_completedSteps.contains(necessaryStep))
                    Log.d(TAG, "   " + necessaryStep);
            }
        }
    }

    public void logCompletedSteps()
    {
        for (String step : _completedSteps)
        {
            Log.d(TAG, "completed step " + step);
        }
    }

    protected void completeEntry(MultiStepEntry entry)
    {
        completeEntry(entry._name, entry._delegate, entry._callback);
    }

    /**
     * A null delegate or method name skips the callback but still marks the step complete.
     */
    protected void completeEntry(final String name, final Object delegate, final String selectorName)
    {
        if (delegate != null && selectorName != null)
        {
            if (BaseConfig.DEBUG_LOGGING)
                Log.d(TAG, "invoking callback for step " + name + ": " + delegate.getClass().getSimpleName() + "." + selectorName);

            // check if on the main thread and call callback
            if (Looper.getMainLooper().getThread().equals(Thread.currentThread()))
                invokeCallback(name, delegate, selectorName);
            else
            {
                boolean post = _handler.post(new Runnable()
                {
                    public void run()
                    {
                        invokeCallback(name, delegate, selectorName);
                    }
                });
                // A failed post is only logged: the callback is lost, but the step is still marked
                // complete below.
                if (!post)
                {
                    Log.e(TAG, "could not add callback to message queue for step " + name);
                }
            }

        }
        completeStep(name);
    }

    /**
     * getMethod finds only public methods with no parameters. Any failure, including exceptions
     * thrown by the callback, is logged and not rethrown.
     */
    protected void invokeCallback(String entryName, Object delegate, String selectorName)
    {
        try
        {
            java.lang.reflect.Method callback = delegate.getClass().getMethod(selectorName);
            callback.invoke(delegate);
        }
        catch (Exception e)
        {
            Log.e(TAG, "could not invoke callback \"" + selectorName + "\" for step " + entryName + " on " + delegate.toString(),
                    e);
        }
    }

    protected boolean isStepComplete(String[] steps)
    {
        for (String step : steps)
        {
            if (!_completedSteps.contains(step))
                return false;
        }
        return true;
    }

}
