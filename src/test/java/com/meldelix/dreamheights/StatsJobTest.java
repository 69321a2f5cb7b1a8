/*
 * Checks that a counted settings event travels through the engine queue to the server's stats. It
 * also checks that an event still queued when the transaction manager stops is sent exactly once
 * after it starts again. The game runs with the saved-tower application from
 * ReturningPlayerStartTest. Stats are polled in loops that mix game frames with real sleeps,
 * because the flush timer runs on the wall clock.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;

import com.meldelix.dreamheights.network.DreamheightsTransactionManager;

import gameserver.GameServerStandIn;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Counted events queue on the engine queue and reach the server's stats controller. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class StatsJobTest {

	@Test
	public void countedEventsReachTheServer() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			StartHarness.tap(222, 770);	// settings
			StartHarness.waitFor(1);
			StartHarness.tap(395, 63);	// settings tab
			StartHarness.waitFor(1);
			StartHarness.tap(372, 389);	// sound effects off: counted
			// the engine queue goes out 10 to 11 s after the last request, by the transport's flush
			// timer, which runs on the wall clock
			JsonNode counted = null;
			// Up to 40 polls, each 0.25 s of frames plus 0.5 s of real sleep, about 30 s of wall
			// time; the loop stops once a matching stat is seen.
			for (int i = 0; i < 40 && counted == null; i++) {
				StartHarness.waitFor(0.25);
				Thread.sleep(500);
				for (JsonNode stat : server.getStats()) {
					// path never returns null: a missing field reads as empty text and simply
					// fails to match.
					if ("count".equals(stat.path("statfunction").asText()) && "settings".equals(stat.path("data").path(0).asText())) {
						counted = stat;
					}
				}
			}
			assertEquals("sound_effects", counted.path("data").path(1).asText());
			assertEquals("off", counted.path("data").path(2).asText());

			// one still queued when the game is left goes out once on the next start, not again after
			StartHarness.tap(372, 389);	// sound effects on: counted
			DreamheightsTransactionManager.getManager().stopManager();	// as the exit's last save does
			DreamheightsTransactionManager.getManager().startManager();	// as the next start does
			// Polls until the stat arrives, then expects exactly one copy.
			assertEquals(1, soundOnStats(server, true));
			DreamheightsTransactionManager.getManager().stopManager();
			DreamheightsTransactionManager.getManager().startManager();
			// Polls the full 40 rounds after the second restart and expects the count still at
			// one, so the restart sent nothing again.
			assertEquals(1, soundOnStats(server, false));
		} finally {
			server.stop();
		}
	}

	/** How often the server got the "sound effects on" stat, after 30 s or, if asked, once it got it. */
	private static int soundOnStats(GameServerStandIn server, boolean untilSent) throws InterruptedException {
		int on = 0;
		// With untilSent false the loop runs all 40 polls, so a late duplicate would still be
		// counted.
		for (int i = 0; i < 40 && !(untilSent && on > 0); i++) {
			StartHarness.waitFor(0.25);
			Thread.sleep(500);
			// The count is redone over the whole stats list on each poll, so it is a total, not
			// the number added since the last poll.
			on = 0;
			for (JsonNode stat : server.getStats()) {
				if ("sound_effects".equals(stat.path("data").path(1).asText()) && "on".equals(stat.path("data").path(2).asText())) {
					on++;
				}
			}
		}
		return on;
	}
}
