/*
 * Plays the tower game's sound effects and looping background music on a dedicated HandlerThread
 * using AndEngine Sound and Music objects. Public methods only post messages to an AudioHandler
 * bound to that thread's Looper. handleMessage then dispatches each message to a private handle
 * method, so the sound maps and the music player are touched from one thread. instance() builds
 * the singleton lazily and queues the map setup as its first message. Sounds are created on first
 * play, or all at once by preloadAll, and releaseInstance queues a release that quits the thread's
 * looper.
 */
package com.meldelix.dreamheights.audio;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.view.TowerView;

import java.util.HashMap;
import java.util.Map;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;

public class TowerAudioLibrary {

	// Constants.
	private static final int EVENT_LOADCONFIG = 0;
	private static final int EVENT_PRELOADALL = 1;
	private static final int EVENT_BGM = 2;
	private static final int EVENT_PLAYSOUND = 3;
	private static final int EVENT_STOPSOUND = 4;
	private static final int EVENT_STOPALLSOUNDS = 5;
	private static final int EVENT_RELEASE = 6;

	/**
	 * Carried in arg1 of an EVENT_BGM message.
	 */
	private static final int BGM_PLAY = 0;
	private static final int BGM_STOP = 1;

	/**
	 * Carried in arg2 of an EVENT_PLAYSOUND message, while arg1 holds the sound id.
	 */
	private static final int PLAYSOUND_UNLOOP = 0;
	private static final int PLAYSOUND_LOOP = 1;

	/**
	 * Logical sound ids used as keys in both maps, not resource ids: handleLoadConfig maps each
	 * one to an R.raw value, so SOUND_ELEVATOR_MOVE (3) plays R.raw.elevator_lp.
	 */
	public static final int SOUND_CONSTRUCTION = 1;
	public static final int SOUND_ELEVATOR_ARRIVE = 2;
	public static final int SOUND_ELEVATOR_MOVE = 3;
	public static final int SOUND_ELEVATOR_START = 4;
	public static final int SOUND_ELEVATOR_STOP = 5;
	public static final int SOUND_MENU_APARTMENT = 6;
	public static final int SOUND_MENU_CRAFT = 7;
	public static final int SOUND_MENU_ENTERTAINMENT = 8;
	public static final int SOUND_MENU_FOOD = 9;
	public static final int SOUND_MENU_SERVICE = 10;
	public static final int SOUND_MENU_SHOPPING = 11;
	public static final int SOUND_FLOOR_OPEN = 12;
	public static final int SOUND_HURRY_CASH = 13;
	public static final int SOUND_MENU_CLICK = 14;
	public static final int SOUND_MENU_SWIPE = 15;
	public static final int SOUND_STORE_HARVEST = 16;
	public static final int SOUND_STORE_RESTOCK = 17;

	public static final int SOUND_RIDER_ALERT = 18;
	public static final int SOUND_DREAM_JOB = 19;
	public static final int SOUND_EVICT = 20;
	public static final int SOUND_HIRE = 21;

	/**
	 * Volatile so the unsynchronized first check in double-checked locking cannot see a reference
	 * to a partly constructed object.
	 */
	private static volatile TowerAudioLibrary sAudioLibrary = null;

	/**
	 * Started in the constructor; its looper runs every handle method below.
	 */
	private HandlerThread audioThread = new HandlerThread("AudioThread");
	private AudioHandler audioHandler;

	// Singleton.
	public static TowerAudioLibrary instance() {
		if (sAudioLibrary == null) {
			synchronized (TowerAudioLibrary.class) {
				if (sAudioLibrary == null) {
					sAudioLibrary = new TowerAudioLibrary();
					// Queues the map setup on the new thread, so it runs before messages that
					// callers post after receiving this instance.
					sAudioLibrary.loadConfig();
				}
			}
		}
		return sAudioLibrary;
	}

	/**
	 * Queues a release on the audio thread and clears the reference, so a later instance() call
	 * builds a new library with a new thread.
	 */
	public static void releaseInstance() {
		if (sAudioLibrary != null) {
			synchronized (TowerAudioLibrary.class) {
				if (sAudioLibrary != null) {
					sAudioLibrary.release();
					sAudioLibrary = null;
				}
			}
		}
	}

	/**
	 * Runs on the audio thread; a message whose arg1 or arg2 matches no known mode is dropped
	 * silently.
	 */
	private class AudioHandler extends Handler {
		public AudioHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == EVENT_LOADCONFIG) {
				handleLoadConfig();
			}
			else if(msg.what == EVENT_PRELOADALL) {
				handlePreloadAll();
			}
			else if(msg.what == EVENT_BGM) {
				if(msg.arg1 == BGM_PLAY) {
					handlePlayBackgroundMusic();
				}
				else if(msg.arg1 == BGM_STOP) {
					handleStopBackgroundMusic();
				}
			}
			else if(msg.what == EVENT_PLAYSOUND) {
				if(msg.arg2 == PLAYSOUND_UNLOOP) {
					handlePlaySound(msg.arg1, false);
				}
				else if(msg.arg2 == PLAYSOUND_LOOP) {
					handlePlaySound(msg.arg1, true);
				}
			}
			else if(msg.what == EVENT_STOPSOUND) {
				handleStopSound(msg.arg1);
			}
			else if(msg.what == EVENT_STOPALLSOUNDS) {
				handleStopAllSounds();
			}
			else if(msg.what == EVENT_RELEASE) {
				handleRelease();
			}
		}
	};

	/**
	 * Logical id to R.raw id, filled once by handleLoadConfig and read when a sound is created.
	 */
	private Map<Integer, Integer> mSoundAssetsMap;
	/**
	 * Cache of created Sound objects keyed by logical id; it is cleared and set to null on
	 * release.
	 */
	private Map<Integer, Sound> mSoundMap;
	private Music mBackgroundMusic;

	/*
	 * Private Constructor
	 */
	private TowerAudioLibrary() {
		// getLooper waits until the started thread has prepared its looper, so start must come
		// first.
		audioThread.start();
		audioHandler = new AudioHandler(audioThread.getLooper());
	}

	//
	// Load resources in audio handler thread
	//
	private void handleLoadConfig() {
		// The null checks make a repeated config load leave the existing maps untouched.
		if (mSoundAssetsMap == null) {
			mSoundAssetsMap = new HashMap<Integer, Integer>();
			mSoundAssetsMap.put(SOUND_CONSTRUCTION, R.raw.construction);
			mSoundAssetsMap.put(SOUND_ELEVATOR_ARRIVE, R.raw.elevator_arrive);
			mSoundAssetsMap.put(SOUND_ELEVATOR_MOVE, R.raw.elevator_lp);
			mSoundAssetsMap.put(SOUND_ELEVATOR_START, R.raw.elevator_start);
			mSoundAssetsMap.put(SOUND_ELEVATOR_STOP, R.raw.elevator_stop);
			mSoundAssetsMap.put(SOUND_MENU_APARTMENT, R.raw.floor_menu_apartment);
			mSoundAssetsMap.put(SOUND_MENU_CRAFT, R.raw.floor_menu_craft);
			mSoundAssetsMap.put(SOUND_MENU_ENTERTAINMENT, R.raw.floor_menu_entertainment);
			mSoundAssetsMap.put(SOUND_MENU_FOOD, R.raw.floor_menu_food);
			mSoundAssetsMap.put(SOUND_MENU_SERVICE, R.raw.floor_menu_service);
			mSoundAssetsMap.put(SOUND_MENU_SHOPPING, R.raw.floor_menu_shopping);
			mSoundAssetsMap.put(SOUND_FLOOR_OPEN, R.raw.floor_open);
			mSoundAssetsMap.put(SOUND_HURRY_CASH, R.raw.hurry_cash);
			mSoundAssetsMap.put(SOUND_MENU_CLICK, R.raw.menu_click);
			mSoundAssetsMap.put(SOUND_MENU_SWIPE, R.raw.menu_swipe);
			mSoundAssetsMap.put(SOUND_STORE_HARVEST, R.raw.store_harvest);
			mSoundAssetsMap.put(SOUND_STORE_RESTOCK, R.raw.store_stock);
			mSoundAssetsMap.put(SOUND_RIDER_ALERT, R.raw.alert_rider);
			mSoundAssetsMap.put(SOUND_DREAM_JOB, R.raw.avatar_dream_job);
			mSoundAssetsMap.put(SOUND_EVICT, R.raw.avatar_evict);
			mSoundAssetsMap.put(SOUND_HIRE, R.raw.avatar_job);
		}
		if (mSoundMap == null) {
			mSoundMap = new HashMap<Integer, Sound>();
		}
	}

	//
	// Play background music
	//
	private void handlePlayBackgroundMusic() {
		// Bail if controller not ready.
		if(DreamheightsApplication.getController() != null && DreamheightsApplication.getController().getBackgoundMusic()) {
			// Music plays only when a controller exists with music enabled and the activity is not
			// finishing; audio focus is requested before playback.
			if(DreamheightsActivity.getInstance() != null && !DreamheightsActivity.getInstance().isFinishing()) {
				DreamheightsActivity.getInstance().getAudioFocus();

				if(mBackgroundMusic == null || !mBackgroundMusic.isPlaying()) {
					// A stopped player is released and rebuilt from the asset, so each restart
					// reloads the file and then loops it at 0.4 volume.
					if (mBackgroundMusic != null) {
						mBackgroundMusic.release();
					}
					if(mBackgroundMusic == null || mBackgroundMusic.isReleased() || !mBackgroundMusic.isPlaying()) {
						try {
							mBackgroundMusic = MusicFactory.createMusicFromAsset(TowerView.instance().getEngine().getMusicManager(), DreamheightsApplication.getContext(), "sfx/background_music.mp3");
							mBackgroundMusic.setLooping(true);
							mBackgroundMusic.setVolume(0.4f);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// If creation throws after the release above, the field still holds the
					// released player, and this check skips play.
					if (mBackgroundMusic != null && !mBackgroundMusic.isReleased()) {
						mBackgroundMusic.play();
					}
				}
			}
		}
	}

	private void handleStopBackgroundMusic() {
		if(DreamheightsApplication.getController() != null) {
			if(DreamheightsActivity.getInstance() != null) {
				// Focus is abandoned whenever a controller and activity exist, even when no music
				// is playing.
				DreamheightsActivity.getInstance().abandonAudioFocus();
			}
		}
		if(mBackgroundMusic != null && !mBackgroundMusic.isReleased() && mBackgroundMusic.isPlaying()) {
			mBackgroundMusic.stop();
		}
	}

	/**
	 * Both methods only enqueue the request; playback starts or stops later on the audio thread.
	 */
	public void playBackgroundMusic() {
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_BGM, BGM_PLAY, 0));
	}

	public void stopBackgroundMusic() {
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_BGM, BGM_STOP, 0));
	}

	//
	// Sound control methods
	//
	private void releaseAllSounds() {
		mSoundMap.clear();
		mSoundMap = null;
	}

	private void handlePlaySound(int resId, boolean loop) {
		// Bail if sound effects are turned off.
		if(!DreamheightsApplication.getController().getSoundEffect()) {
			return;
		}

		// Skip the main menu click and swipe sounds on Samsung devices.
		//
		if(Build.MANUFACTURER.compareTo("samsung") == 0 && (resId == SOUND_MENU_CLICK || resId == SOUND_MENU_SWIPE)) {
			return;
		}

		// A cached sound is reused; a missing or released one is rebuilt from mSoundAssetsMap and
		// cached. If creation throws, the next check returns without playing.
		Sound sound = mSoundMap.get(resId);
		// Sound not loaded yet or already released.
		if( sound == null || sound.isReleased()) {
			try {
				Sound snd = SoundFactory.createSoundFromResource(TowerView.instance().getEngine().getSoundManager(), DreamheightsApplication.getContext(), mSoundAssetsMap.get(resId));
				mSoundMap.put(resId, snd);
				sound = snd;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		if (sound == null || sound.isReleased()) {
			return;
		}
		// Looping is set on every play because a cached Sound keeps the setting from its last use.
		sound.setLooping(loop);
		sound.play();
	}

	public void playSound(int resId) {
		playSound(resId, false);
	}

	public void playSound(int resId, boolean loop) {
		// For example, playSound(SOUND_ELEVATOR_MOVE, true) posts what=3, arg1=3 and arg2=1.
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_PLAYSOUND, resId, (loop ? PLAYSOUND_LOOP : PLAYSOUND_UNLOOP)));
	}

	public void stopSound(int resId) {
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_STOPSOUND, resId, 0));
	}

	private void handleStopSound(int resId) {
		// An id that was never loaded gives null, which the Sound overload ignores.
		handleStopSound(mSoundMap.get(resId));
	}

	private void handleStopAllSounds() {
		for(Map.Entry<Integer, Sound> sound : mSoundMap.entrySet()) {
			handleStopSound(sound.getValue());
		}
	}

	private void handleStopSound(Sound sound) {
		if(sound != null && !sound.isReleased()) {
			// Looping is cleared before stop.
			sound.setLooping(false);
			sound.stop();
		}
	}

	//
	// Preload all sounds
	//
	private void handlePreloadAll() {
		// Creates all 21 sounds, replacing any cached entries with new objects.
		load(SOUND_CONSTRUCTION);
		load(SOUND_ELEVATOR_ARRIVE);
		load(SOUND_ELEVATOR_MOVE);
		load(SOUND_ELEVATOR_START);
		load(SOUND_ELEVATOR_STOP);
		load(SOUND_MENU_APARTMENT);
		load(SOUND_MENU_CRAFT);
		load(SOUND_MENU_ENTERTAINMENT);
		load(SOUND_MENU_FOOD);
		load(SOUND_MENU_SERVICE);
		load(SOUND_MENU_SHOPPING);
		load(SOUND_FLOOR_OPEN);
		load(SOUND_HURRY_CASH);
		load(SOUND_MENU_CLICK);
		load(SOUND_MENU_SWIPE);
		load(SOUND_STORE_HARVEST);
		load(SOUND_STORE_RESTOCK);
		load(SOUND_RIDER_ALERT);
		load(SOUND_DREAM_JOB);
		load(SOUND_EVICT);
		load(SOUND_HIRE);

	}

	private void load(int resId) {
		// Unlike handlePlaySound, this puts a new Sound without checking the current entry. A
		// failure is printed and skipped, so the remaining sounds still load.
		try {
			Sound snd = SoundFactory.createSoundFromResource(TowerView.instance().getEngine().getSoundManager(), DreamheightsApplication.getContext(), mSoundAssetsMap.get(resId));
			mSoundMap.put(resId, snd);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	//
	// Release.
	//
	private void handleRelease() {
		// Drops messages queued after the release request, clears the cache and quits the looper,
		// ending the thread.
		audioHandler.removeCallbacksAndMessages(null);
		releaseAllSounds();
		audioHandler.getLooper().quit();
	}

	//
	// Message-enqueuing methods
	//
	private void loadConfig() {
		// Sent only from instance(), right after construction.
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_LOADCONFIG, 0, 0));
	}

	public void preloadAll() {
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_PRELOADALL, 0, 0));
	}

	public void stopAllSounds() {
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_STOPALLSOUNDS, 0, 0));
	}

	public void release() {
		// Only enqueues the cleanup; messages queued earlier still run first on the audio thread.
		audioHandler.sendMessage(audioHandler.obtainMessage(EVENT_RELEASE, 0, 0));
		audioThread = null;
	}
}
