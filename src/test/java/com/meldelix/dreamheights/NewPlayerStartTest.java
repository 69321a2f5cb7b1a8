/*
 * Starts the game on a fresh install and follows it from the loading dialog through the prologue
 * to the avatar editor. Along the way it checks the server calls, the session and the first HUD
 * values.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.dreamheights.ui.ProgressDialog;

import gameserver.GameServerStandIn;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A first start on a new device, through the prologue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN)
public class NewPlayerStartTest {

	@Test
	public void startsASessionAndPlaysThePrologueIntoTheAvatarEditor() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof ProgressDialog);
			// The expected text names exactly one dialog, at 100%.
			assertEquals("dialog " + ProgressDialog.class.getName() + " 100%\n", StartHarness.dialogs());

			// the first frame closes the dialog, the next ones play the prologue
			StartHarness.waitFor(0.5);
			// Half a second later, the same dialog must be hidden and the prologue drawn.
			assertFalse(dialog.isShowing());
			assertNotNull(StartHarness.find("prologue-background1.png"));

			StartHarness.waitFor(12);
			// By the end of the prologue, the server's call list must show both session creation
			// and game init.
			assertTrue(server.getCalls().contains("UserSessionController.create"));
			assertTrue(server.getCalls().contains("MobileGameController.init"));
			assertTrue(UserSessionManager.getInstance().isSessionInited());
			// The tower code must be non-empty once the session is up.
			assertFalse(UserSessionManager.getInstance().getTowerCode().length() == 0);

			FrameRecorder.Item play = StartHarness.find("button_yellow_middle.png");
			StartHarness.tap(play);
			StartHarness.waitFor(2);
			assertNotNull(StartHarness.find("avatar-header.png"));
			assertTrue(StartHarness.frame().contains("TowerEditText"));
			// The hud flag must be set on both values, so they are drawn on the HUD and not in the
			// tower.
			assertTrue(StartHarness.find("1,000").hud);
			assertTrue(StartHarness.find("20").hud);
			assertEquals(10, DreamheightsApplication.getController().getModel().mPlayer.hearts);
		} finally {
			server.stop();
		}
	}
}
