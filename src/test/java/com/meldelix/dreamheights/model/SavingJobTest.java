/*
 * Starts the game on a saved tower against a GameServerStandIn, lets the autosave run, then pauses
 * the activity and checks that the save file on the device matches the copy the server holds.
 * `read` turns a stream into one string. `call` posts a single-transaction request to the server's
 * tower_game.json endpoint the way the game client does, so the test can fetch the stored state
 * itself. The last part runs PersistenceModel.checkSaveModel twice, before and after appending a
 * byte to the file. This shows that a save altered outside the game is deleted when it is next
 * checked.
 */
package com.meldelix.dreamheights.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;

import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.uuid.ZUuidManager;

import gameserver.GameServerStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Saving for a returning player (the saved tower of ReturningPlayerStartTest, state counter 3):
 * autosave, save and push on pause, and the integrity check the next load makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class SavingJobTest {

	static String read(InputStream stream) throws Exception {
		Scanner in = new Scanner(stream, "UTF-8");
		try {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// stream as one token; on an empty stream next() throws NoSuchElementException rather
			// than returning an empty string.
			return in.useDelimiter("\\A").next();
		} finally {
			// Closing the Scanner also closes the stream it wraps, so callers passing a
			// FileInputStream need not close it themselves.
			in.close();
		}
	}

	private static int stateCounter(String save) throws Exception {
		return new JSONObject(save).getInt("stateCounter");
	}

	/** One call to the game server as a client of this device's player makes it; its result. */
	static JSONObject call(String serverUrl, String function, JSONObject params) throws Exception {
		// The body carries this device's udid in the headers and one transaction keyed "1" with
		// sequence "1"; the reply is read back from "responses" under that same key.
		JSONObject body = new JSONObject()
			.put("headers", new JSONObject().put("udid", ZUuidManager.getUuid(RuntimeEnvironment.getApplication())))
			.put("transactions", new JSONObject().put("1", new JSONObject()
				.put("functionName", function).put("params", params).put("sequence", "1")));
		HttpURLConnection post = (HttpURLConnection) new URL(serverUrl + "/tower_game.json").openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// getInputStream is what sends the request, and it throws on an HTTP error status, so a
		// failed call fails the test here.
		return new JSONObject(read(post.getInputStream())).getJSONObject("responses").getJSONObject("1");
	}

	@Test
	public void autosavesPushesOnPauseAndTheLoadChecksTheSave() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			Activity activity = StartHarness.startGame(server);
			File saved = new File(activity.getFilesDir(), TowerModel.TOWER_DATA_FILE);
			// Waits 125 seconds of game time so at least one autosave has run; a counter above the
			// saved tower's 3 shows the state moved on and was written.
			StartHarness.waitFor(125);
			String autosaved = read(new FileInputStream(saved));
			int counter = stateCounter(autosaved);
			assertTrue(autosaved, counter > 3);
			assertTrue(autosaved.contains("\"n\":\"Tess\""));
			// within ten minutes an autosave stays on the device
			assertFalse(server.getCalls().contains("StateController.saveGameState"));

			// A pause must write exactly one more state (counter + 1) and push it. The server's
			// copy is then compared character for character with the file.
			new Instrumentation().callActivityOnPause(activity);
			StartHarness.waitFor(2);
			String pausedSave = read(new FileInputStream(saved));
			assertEquals(counter + 1, stateCounter(pausedSave));
			JSONObject onServer = call(DreamheightsConfig.getInstance().getString(BaseConfig.ZGameServerHostname),
				"StateController.takeGameState", new JSONObject());
			assertEquals(pausedSave, onServer.getString("gameState"));

			// the next start keeps the file it saved, and drops one changed since
			PersistenceModel.checkSaveModel();
			assertTrue(saved.exists());
			// Opening in append mode and adding one space changes the file's bytes. The second
			// checkSaveModel must notice that and delete the file, while the first, on the
			// untouched file, keeps it.
			FileWriter edit = new FileWriter(saved, true);
			edit.write(' ');
			edit.close();
			PersistenceModel.checkSaveModel();
			assertFalse(saved.exists());
		} finally {
			server.stop();
		}
	}
}
