// Stand-in for AndEngine's org.andengine.audio.sound.SoundManager: owns the SoundPool the Sounds
// play on.
package org.andengine.audio.sound;

import android.media.AudioManager;
import android.media.SoundPool;

public class SoundManager {
	private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;

	private final SoundPool mSoundPool;

	public SoundManager() {
		this(MAX_SIMULTANEOUS_STREAMS_DEFAULT);
	}

	@SuppressWarnings("deprecation")
	public SoundManager(final int pMaxSimultaneousStreams) {
		this.mSoundPool = new SoundPool(pMaxSimultaneousStreams, AudioManager.STREAM_MUSIC, 0);
	}

	public SoundPool getSoundPool() {
		return this.mSoundPool;
	}

	/**
	 * Releases only the pool; AndEngine's SoundManager also releases each Sound it tracks first.
	 */
	public void releaseAll() {
		this.mSoundPool.release();
	}
}
