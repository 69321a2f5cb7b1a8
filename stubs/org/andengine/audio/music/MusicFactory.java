// Stand-in for AndEngine's org.andengine.audio.music.MusicFactory: prepares a MediaPlayer on an
// asset (paths from the assets root).
package org.andengine.audio.music;

import java.io.IOException;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public final class MusicFactory {
	private MusicFactory() {
	}

	public static Music createMusicFromAsset(final MusicManager pMusicManager, final Context pContext, final String pAssetPath) throws IOException {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		// The path is opened as given, without the asset base path that AndEngine's MusicFactory
		// puts in front of it.
		final AssetFileDescriptor descriptor = pContext.getAssets().openFd(pAssetPath);
		try {
			mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			descriptor.close();
		}
		mediaPlayer.prepare();
		return MusicFactory.register(pMusicManager, mediaPlayer);
	}

	private static Music register(final MusicManager pMusicManager, final MediaPlayer pMediaPlayer) {
		final Music music = new Music(pMusicManager, pMediaPlayer);
		if(pMusicManager != null) {
			pMusicManager.add(music);
		}
		return music;
	}
}
