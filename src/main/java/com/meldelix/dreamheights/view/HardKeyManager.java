package com.meldelix.dreamheights.view;

import android.view.KeyEvent;

import java.util.Stack;

public class HardKeyManager {

    public interface IHardKeyListener {
        /*
         * Called when the back key is pressed. Returns true if the key was consumed.
         */
        public boolean onBackKeyPressed();
    }

    private HardKeyManager() {
    }
    
    /*
     * Lazy loading
     */
    private static volatile HardKeyManager mInstance;

    /**
     * Double-checked locking; the volatile field makes the published instance fully built before
     * other threads see it.
     */
    public static HardKeyManager getInstance() {
        if (mInstance == null) {
            synchronized (HardKeyManager.class) {
                if (mInstance == null) {
                    mInstance = new HardKeyManager();
                }
            }
        }
        return mInstance;
    }

    public void registerHardKeyListener(IHardKeyListener listener) {
        // Duplicates are allowed; the last registered listener is asked first.
        mLinsenerStack.push(listener);
    }

    public void unRegisterHardKeyListener(IHardKeyListener listener) {
        // Removes only the first occurrence of the listener.
        mLinsenerStack.remove(listener);
    }

    /*
     * While disabled, every hard key is swallowed. Otherwise the back key is offered to the
     * registered listeners from the top of the stack, popping each one, until one consumes it.
     */
    public boolean processHardKey(int keyCode, KeyEvent event) {
        if (!mIsEnable) {
            return true;
        }

        if (mLinsenerStack.empty()) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Listeners that decline are popped and dropped, so each one must register again
                // to hear later back presses.
                while (!mLinsenerStack.empty()) {
                    if (mLinsenerStack.pop().onBackKeyPressed()) {
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public void enable() {
        mIsEnable = true;
    }

    public void disable() {
        mIsEnable = false;
    }

    private volatile boolean mIsEnable = true;
    private final Stack<IHardKeyListener> mLinsenerStack = new Stack<IHardKeyListener>();
}
