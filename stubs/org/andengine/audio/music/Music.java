// Stand-in for AndEngine's org.andengine.audio.music.Music: one piece of music on an Android
// MediaPlayer. Calls on a released Music are ignored.
package org.andengine.audio.music;

import android.media.MediaPlayer;

public class Music {
	private final MusicManager mMusicManager;
	private final MediaPlayer mMediaPlayer;
	private boolean mReleased;

	Music(final MusicManager pMusicManager, final MediaPlayer pMediaPlayer) {
		this.mMusicManager = pMusicManager;
		this.mMediaPlayer = pMediaPlayer;
	}

	public synchronized boolean isReleased() {
		return this.mReleased;
	}

	public synchronized boolean isPlaying() {
		return !this.mReleased && this.mMediaPlayer.isPlaying();
	}

	public synchronized void play() {
		// A released Music ignores the call here, where AndEngine's Music throws a
		// MusicReleasedException.
		if(!this.mReleased) {
			this.mMediaPlayer.start();
		}
	}

	public synchronized void stop() {
		if(!this.mReleased) {
			this.mMediaPlayer.stop();
		}
	}

	public synchronized void setLooping(final boolean pLooping) {
		if(!this.mReleased) {
			this.mMediaPlayer.setLooping(pLooping);
		}
	}

	public synchronized void setVolume(final float pVolume) {
		if(!this.mReleased) {
			this.mMediaPlayer.setVolume(pVolume, pVolume);
		}
	}

	public synchronized void release() {
		if(this.mReleased) {
			return;
		}
		this.mReleased = true;
		this.mMediaPlayer.release();
		if(this.mMusicManager != null) {
			this.mMusicManager.remove(this);
		}
	}
}
