// Stand-in for AndEngine's org.andengine.audio.sound.Sound: one sample in the SoundManager's
// SoundPool. Calls on a released Sound are ignored.
package org.andengine.audio.sound;

public class Sound {
	private final SoundManager mSoundManager;
	private final int mSoundID;
	private int mStreamID;
	private boolean mLooping;
	private float mVolume = 1;
	private boolean mReleased;

	Sound(final SoundManager pSoundManager, final int pSoundID) {
		this.mSoundManager = pSoundManager;
		this.mSoundID = pSoundID;
	}

	public synchronized boolean isReleased() {
		return this.mReleased;
	}

	public synchronized void setLooping(final boolean pLooping) {
		this.mLooping = pLooping;
		if(!this.mReleased && this.mStreamID != 0) {
			this.mSoundManager.getSoundPool().setLoop(this.mStreamID, pLooping ? -1 : 0);
		}
	}

	public synchronized void setVolume(final float pVolume) {
		this.mVolume = pVolume;
		if(!this.mReleased && this.mStreamID != 0) {
			this.mSoundManager.getSoundPool().setVolume(this.mStreamID, pVolume, pVolume);
		}
	}

	public synchronized void play() {
		// A released Sound returns quietly here, where AndEngine's Sound throws a
		// SoundReleasedException.
		if(this.mReleased) {
			return;
		}
		this.mStreamID = this.mSoundManager.getSoundPool().play(this.mSoundID, this.mVolume, this.mVolume, 1, this.mLooping ? -1 : 0, 1);
	}

	public synchronized void stop() {
		if(!this.mReleased && this.mStreamID != 0) {
			this.mSoundManager.getSoundPool().stop(this.mStreamID);
		}
	}

	public synchronized void release() {
		if(this.mReleased) {
			return;
		}
		this.stop();
		this.mSoundManager.getSoundPool().unload(this.mSoundID);
		this.mReleased = true;
	}
}
