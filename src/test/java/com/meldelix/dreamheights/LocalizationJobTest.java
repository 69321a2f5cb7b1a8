/*
 * Starts the game under a French locale on the saved-tower application. It opens the settings
 * screen with two screen taps and checks that the screen's texts were drawn from the shipped
 * English data.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import gameserver.GameServerStandIn;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Localization on a French phone: the game ships only the English localization database, so the menu's
 * strings come from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-" + StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class LocalizationJobTest {

	@Test
	public void menuStringsComeFromTheEnglishDatabase() throws Exception {
		// Guards the setup: the fr qualifier must have set the default locale, or the checks below
		// prove nothing.
		assertEquals("fr", Locale.getDefault().getLanguage());
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			StartHarness.tap(222, 770);	// settings
			StartHarness.waitFor(1);
			StartHarness.tap(395, 63);	// settings tab
			StartHarness.waitFor(1);
			// The frame is the failure message, so a miss prints what was drawn.
			assertNotNull(StartHarness.frame(), StartHarness.find("Setting Title"));
			assertNotNull(StartHarness.find("Set Sound Effec"));
		} finally {
			server.stop();
		}
	}
}
