package com.meldelix.dreamheights.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.widget.Button;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A device conflict: the player's other device saved a later tower on the server; this
 * phone's player takes the server's copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class SaveConflictJobTest {

	/** The later tower the player's tablet saved on the server. */
	private static final String TABLET_TOWER = "{\"player\":{\"k\":\"s0000000000000000000000000001\",\"n\":\"Tess\",\"isNew\":false,"
		+ "\"cash\":55,\"coins\":99,\"hearts\":40,\"r\":1},\"stateCounter\":9,\"version\":1}";

	/** The tablet saves a later tower before this phone starts; returns the conflict dialog the phone's start shows. */
	private static AlertDialog startWithConflict(GameServerStandIn server) throws Exception {
		SavingJobTest.call(server.start(), "StateController.saveGameState", new JSONObject().put("gameState", TABLET_TOWER)
			.put("stateCounter", "9").put("deviceId", "tablet-1").put("deviceName", "Tess's tablet").put("timestamp", 1700000000));
		server.stop();

		StartHarness.startGame(server);
		// Polls for up to 10 s until Robolectric's latest dialog is an AlertDialog.
		for (int i = 0; i < 10 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			StartHarness.waitFor(1);
		}
		AlertDialog conflict = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(conflict.isShowing());
		// The shown dialogs' texts are the failure message, so the report says what appeared
		// instead.
		assertTrue(StartHarness.dialogs(), StartHarness.dialogs().contains("Tess's tablet"));
		return conflict;
	}

	/** Taps the conflict dialog's "use server" button. */
	private static void tapUseServer(AlertDialog conflict) throws InterruptedException {
		Button useServer = conflict.getButton(AlertDialog.BUTTON_POSITIVE);
		// getLocationOnScreen fills at with the button's top-left x and y; adding half its size
		// taps the center.
		int[] at = new int[2];
		useServer.getLocationOnScreen(at);
		StartHarness.tap(at[0] + useServer.getWidth() / 2, at[1] + useServer.getHeight() / 2);
	}

	@Test
	public void aConflictWithAnotherDeviceIsSettledWithTheServerState() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			AlertDialog conflict = startWithConflict(server);
			Activity activity = DreamheightsActivity.getInstance();
			tapUseServer(conflict);
			StartHarness.waitFor(3);

			// The takeGameState call in the log shows that the server copy was requested.
			assertTrue(server.getCalls().contains("StateController.takeGameState"));
			File saved = new File(activity.getFilesDir(), TowerModel.TOWER_DATA_FILE);
			assertEquals(TABLET_TOWER, SavingJobTest.read(new FileInputStream(saved)));
			// checkSaveModel is run once more, and the file must still exist afterwards.
			PersistenceModel.checkSaveModel();
			assertTrue(saved.exists());
			// the restart dialog asks to start again with it
			assertTrue(ShadowDialog.getLatestDialog() != conflict && ShadowDialog.getLatestDialog().isShowing());
			// and this run's tower no longer overwrites it
			new Instrumentation().callActivityOnPause(activity);
			// After the pause, 2 s of game time pass and the file must still hold the server's
			// text.
			StartHarness.waitFor(2);
			assertEquals(TABLET_TOWER, SavingJobTest.read(new FileInputStream(saved)));
			// the game's next start loads the server's tower, which has no floors, and keeps the player
			DreamheightsApplication.getController().loadTowerModel();
			// The player's n must now come from the server copy.
			assertEquals("Tess", DreamheightsApplication.getController().getModel().mPlayer.n);
		} finally {
			server.stop();
		}
	}

	/** A game of its own needs a fresh process (the game keeps its state in statics): another instrumentation gives it a sandbox of its own. */
	@Test
	@Config(instrumentedPackages = "gameserver")
	public void aFailedDownloadOfTheServerStateAsksAgain() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			AlertDialog conflict = startWithConflict(server);
			// the player takes the server's copy while the server can't be reached: after the retries the conflict dialog asks again
			server.stop();
			tapUseServer(conflict);
			// Polls once a second for up to 15 s, covering the retries, until the conflict dialog
			// shows again.
			for (int i = 0; i < 15 && !conflict.isShowing(); i++) {
				StartHarness.waitFor(1);
			}
			assertTrue("dialogs shown: " + StartHarness.dialogs(), conflict.isShowing());
		} finally {
			server.stop();
		}
	}
}
