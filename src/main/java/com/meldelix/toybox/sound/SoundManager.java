package com.meldelix.toybox.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseArray;

/**
 * A SoundManager using the Android SoundPool and SparseArray classes.
 */

public class SoundManager implements Sound {

    private static final Sound sSingleton = new SoundManager();

    private SoundPool mSoundPool = null;
    private AudioManager mManager = null; 
    private SparseArray<Integer> mSounds;

    public static Sound getInstance() {
        return sSingleton;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Context context) {
        mManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // At most two sounds play at once; loaded sounds are keyed by the caller's soundRef and
        // map to pool sample ids.
        mSoundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        mSounds = new SparseArray<Integer>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp() {
        mManager = null;

        if (mSounds != null) {
            mSounds.clear();
        }

        // The pool is released and dropped, and registerSound after this call fails
        // because mSoundPool is null.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        mSoundPool = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void playSound(int soundRef) {
        if (isSoundRegistered(soundRef) && mManager != null && mSoundPool != null) {
            float streamVolumeCurrent = mManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales playback to the current music volume, e.g. 6 of 15 gives 0.4 for both
            // channels.
            float vol = streamVolumeCurrent / streamVolumeMax;
            
            // A loop value of 0 plays the sound once; there is no call to stop a looping one.
            mSoundPool.play(mSounds.get(soundRef), vol, vol, 1, 0, 1f);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerSound(Context context, int soundRef, int resId) {
        // Requires init first; registering the same soundRef again replaces its sample id.
        mSounds.put(soundRef, mSoundPool.load(context, resId, 1));       
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSoundRegistered(int soundRef) {
        return mSounds.get(soundRef) != null ? true : false;
    }
}
