// Stand-in for AndEngine's org.andengine.audio.sound.SoundFactory: loads samples into the
// SoundManager's SoundPool from raw resources.
package org.andengine.audio.sound;

import android.content.Context;

public final class SoundFactory {
	private SoundFactory() {
	}

	public static Sound createSoundFromResource(final SoundManager pSoundManager, final Context pContext, final int pSoundResID) {
		final int soundID = pSoundManager.getSoundPool().load(pContext, pSoundResID, 1);
		return new Sound(pSoundManager, soundID);
	}
}
