/*
 * Drives several Toybox services under Robolectric and checks what each one visibly does. The
 * feature manager's flags decide how many notifications the shadow notification manager keeps, and
 * its sideboard-logging flag makes the log manager write framed sideboard blocks. Each service
 * comes from a static Toybox getter, so the order of calls inside a test matters: features are
 * initialized before they are read, the sound manager is initialized before a sound is registered,
 * and profiler mode is switched on before profiling. The last test builds a MultiStepManager
 * directly and checks that each callback fires once all its prerequisite steps are complete, and
 * that one finished step can complete another in turn.
 */
package com.meldelix.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;

import com.meldelix.toybox.features.FeatureManager;
import com.meldelix.toybox.features.FeatureManagerListener;
import com.meldelix.toybox.logging.DefaultLogManager;
import com.meldelix.toybox.profiler.Profiler;
import com.meldelix.toybox.sound.Sound;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;

/** The services Toybox hands out: features, notifications, sound, logging, profiler; and the multi-step manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToyboxServicesTest {

	@Test
	public void featuresDriveNotificationsAndSideboardLogs() {
		Application app = RuntimeEnvironment.getApplication();
		FeatureManager features = Toybox.getFeatureManager();
		// Collects every feature name passed to the listener, so the test can check that
		// committing a list reports each changed feature.
		final List<String> changed = new ArrayList<String>();
		features.register(new FeatureManagerListener() {
			public void onFeatureChanged(String feature) {
				changed.add(feature);
			}
		});
		// The second list names features held off: later, flurry stays inactive even though the
		// committed list names it.
		features.initialize(app, Arrays.asList("sideboard-logging"), Arrays.asList("flurry"));
		assertTrue(features.isUsingDefaults());

		// Without unique_notifications only one notification is shown at a time.
		ShadowNotificationManager shown = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Intent launcher = new Intent(app, android.app.Activity.class);
		Toybox.getNotificationManager().postLocalNotification(app, 5, android.R.drawable.star_on, "Tower", "Rent is due", launcher);
		Toybox.getNotificationManager().postLocalNotification(app, 6, android.R.drawable.star_on, "Tower", "Stock is in", launcher);
		// Ids 5 and 6 leave one notification, not two, so without the flag a new post replaces the
		// one already shown.
		assertEquals(1, shown.size());

		// A disable wins over the server's list; the choice survives in the cache.
		features.commitFeatures(Arrays.asList("unique_notifications", "flurry"));
		assertFalse(features.isUsingDefaults());
		assertTrue(changed.contains("unique_notifications"));
		assertFalse(features.isActive("flurry"));
		// Initializing again with null lists reads back the committed choice, so the committed
		// feature and the earlier default stay active.
		features.initialize(app, null, null);
		assertTrue(features.isActive("unique_notifications"));
		assertTrue(features.isActive("sideboard-logging"));

		Toybox.getNotificationManager().postLocalNotification(app, 1, android.R.drawable.star_on, "Tower", "Rent is due", launcher);
		Toybox.getNotificationManager().postLocalNotification(app, 2, android.R.drawable.star_on, "Tower", "Stock is in", launcher);
		// With unique_notifications on, ids 1 and 2 each get their own entry next to the one left
		// from before: 1 + 2 = 3.
		assertEquals(3, shown.size());
		// Clearing by id removes only that entry: 3 - 1 = 2.
		Toybox.getNotificationManager().clearLocalNotification(app, 1);
		assertEquals(2, shown.size());
	}

	@Test
	public void logKeepsTheLast200EntriesFailedAssertsAndSideboards() {
		// Turns sideboard-logging on, so the sideboard block is expected to reach the log below.
		Toybox.getFeatureManager().initialize(RuntimeEnvironment.getApplication(), Arrays.asList("sideboard-logging"), null);
		DefaultLogManager log = (DefaultLogManager) Toybox.getLogManager();
		// A passing condition (true) writes nothing, so the count stays 0.
		log.ntAddAssertEntryFromFile(true, "save", "kept quiet");
		assertEquals(0, log.logCount());
		log.ntAddAssertEntryFromFile(false, "save", "no tower");
		// Slots follow write order: the failure line lands in slot 0 and a device-info line in
		// slot 1, with a null optional message printed as "null".
		assertEquals("ASSERTION FAILED - func save msg: no tower optMsg: null", log.getLogs().get(0));
		assertTrue(log.getLogs().get(1).startsWith("OS Version: "));
		log.createSideboardLog("save");
		log.addToSideboardLog("save", "floors 12");
		log.addSideboardToLog("save");
		// The sideboard is flushed as one entry in slot 2, its lines framed by a begins line and
		// an ends line padded with '='.
		assertTrue(log.getLogs().get(2).matches("(?s)Sideboard Log: save begins =+\nfloors 12\nSideboard Log: save ends =+\n"));
		for (int i = 3; i <= 200; i++) {
			log.add("entry " + i);
		}
		// Writes total 3 + 198 = 201, so the count is capped at 200 and the 201st write, "entry
		// 200", wraps round into slot 0.
		assertEquals(200, log.logCount());
		assertEquals("entry 200", log.getLogs().get(0));
	}

	@Test
	public void soundPlaysOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int resId = app.getResources().getIdentifier("alert_rider", "raw", app.getPackageName());
		Sound sound = Toybox.getSoundManager();
		sound.init(app);
		sound.registerSound(app, 1, resId);
		sound.playSound(1);
		// Reads the private mSoundPool field by reflection so the shadow can report playbacks;
		// renaming that field breaks this test.
		Field pool = sound.getClass().getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		ShadowSoundPool shadow = shadowOf((SoundPool) pool.get(sound));
		List<ShadowSoundPool.Playback> played = shadow.getResourcePlaybacks(resId);
		assertEquals(1, played.size());
		// A loop value of 0 means the sound plays once with no repeat.
		assertEquals(0, played.get(0).loop);
	}

	@Test
	public void profilerTimesCheckpoints() {
		// PROFILER_MODE is a static flag, so it must be set before profiling, and it stays set for
		// later code in the same process.
		ToyboxConstants.PROFILER_MODE = true;
		Profiler profiler = Toybox.getProfiler();
		profiler.startProfile("load");
		profiler.checkpoint("load", "tower");
		assertTrue(profiler.isProfileRunning("load"));
		profiler.stopProfileAndPrint("load");
		assertFalse(profiler.isProfileRunning("load"));
		List<ShadowLog.LogItem> printed = ShadowLog.getLogsForTag(Profiler.DEFAULT_LOG_TAG);
		String last = printed.get(printed.size() - 1).msg;
		// The newest line under DEFAULT_LOG_TAG holds the total time and one indented line per
		// checkpoint. The line itself is passed as the failure message.
		assertTrue(last, last.matches("Profile load: \\d+ ms\n  tower: \\d+ ms"));
	}

	/**
	 * The callbacks are named as strings in registerStep, so renaming a method here must be
	 * matched in those calls.
	 */
	public static class Delegate {
		final List<String> mCalls = new ArrayList<String>();

		public void onReady() {
			mCalls.add("ready");
		}

		public void onShown() {
			mCalls.add("shown");
		}
	}

	@Test
	public void multiStepRunsEachCallbackOnceItsStepsAreDone() {
		MultiStepManager steps = new MultiStepManager(RuntimeEnvironment.getApplication());
		Delegate delegate = new Delegate();
		// "ready" waits for both "tower" and "server". "shown" waits on the step "ready", so
		// finishing "ready" completes the chain.
		steps.registerStep("ready", delegate, "onReady", "tower", "server");
		steps.registerStep("shown", delegate, "onShown", "ready");
		steps.completeStep("tower");
		assertEquals(0, delegate.mCalls.size());
		steps.completeStep("server");
		// Completing "server" a second time must not fire onReady again: the expected list holds
		// "ready" once.
		steps.completeStep("server");
		// Idling the main looper lets any callbacks posted to it run before the calls are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ready", "shown"), delegate.mCalls);
		assertTrue(steps.isStepComplete("shown"));
	}
}
