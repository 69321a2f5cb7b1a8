// Stand-in for AndEngine's org.andengine.audio.music.MusicManager: keeps the Music it made, to
// release them all when the engine goes.
package org.andengine.audio.music;

import java.util.ArrayList;

public class MusicManager {
	private final ArrayList<Music> mMusics = new ArrayList<Music>();

	public MusicManager() {
	}

	synchronized void add(final Music pMusic) {
		this.mMusics.add(pMusic);
	}

	synchronized void remove(final Music pMusic) {
		this.mMusics.remove(pMusic);
	}

	public void releaseAll() {
		final ArrayList<Music> musics;
		synchronized(this) {
			musics = new ArrayList<Music>(this.mMusics);
		}
		for(final Music music : musics) {
			music.release();
		}
	}
}
