package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import java.io.File;
import java.util.Scanner;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings tab's toggles, links and the support link the server hands out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class SettingsJobTest {

	/**
	 * Returns and removes the next intent the shadow application recorded, or null once none is
	 * left.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void togglesAreSavedAndSentAndLinksOpen() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();
			// The taps use fixed coordinates for the StartHarness.SCREEN layout.
			StartHarness.tap(222, 770);	// settings
			StartHarness.waitFor(1);
			StartHarness.tap(395, 63);	// settings tab
			StartHarness.waitFor(1);

			StartHarness.tap(372, 389);	// sound effects off
			StartHarness.tap(372, 663);	// neighbour notifications off
			// The 3 s wait lets the settings be saved and the categories be sent before they are
			// read.
			StartHarness.waitFor(3);
			assertFalse(model.mSetting.soundEffect);
			assertFalse(model.mSetting.neighborActivity);
			// newFeature was not tapped and stays true, showing that only the tapped toggles
			// changed.
			assertTrue(model.mSetting.newFeature);
			JsonNode categories = server.getLastParams("SettingsController.pushCategoriesChanged").path("categories");
			// The neighbour toggle is sent as SocialPushNotification, and both values are compared
			// as text.
			assertEquals("false", categories.path("SocialPushNotification").asText());
			assertEquals("true", categories.path("newFeature").asText());
			File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), TowerModel.TOWER_DATA_FILE);
			String text = new Scanner(saved, "UTF-8").useDelimiter("\\A").next();
			// The whole file text is the failure message, so a mismatch shows what was actually
			// saved.
			assertTrue(text, text.contains("\"soundEffect\":false"));

			StartHarness.drag(240, 600, 240, 150);	// down to the links
			StartHarness.waitFor(3);
			// Empties the queue of earlier intents, so the next nextStarted returns the policy
			// link's intent.
			while (nextStarted() != null) {
			}
			StartHarness.tapOn("Set Policy");
			assertEquals("http://www.game-company.example/privacy/privacy-policy.php", nextStarted().getDataString());
			StartHarness.tapOn("Set Support");
			// The support intent is read after a 3 s wait because its address comes from the
			// server.
			StartHarness.waitFor(3);
			Intent support = nextStarted();
			assertEquals(Intent.ACTION_VIEW, support.getAction());
			assertTrue(support.getDataString(), support.getDataString().contains("/support?towerCode="));
		} finally {
			server.stop();
		}
	}
}
