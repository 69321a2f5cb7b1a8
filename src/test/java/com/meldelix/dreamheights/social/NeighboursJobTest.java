/*
 * Covers the neighbour menu's tower-code tab, the pending list and the inbox against two extra
 * server players. The test copies its own tower code to the clipboard, types a friend's code into
 * the game's input window and checks the anonymous request and the pending entry. It then logs in
 * to Facebook and closes the menu in the same frame the Facebook friends tab asks for app friends,
 * so the late reply lands on a closed menu. After one two-minute poll of the message centre, a
 * request from the second player appears in the inbox and is accepted. `type` relies on the text
 * box being the last window added through the window manager.
 */
package com.meldelix.dreamheights.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.android.AsyncFacebookRunner;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.controller.UserSessionManager;

import gameserver.GameServerStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The neighbour menu's tower-code tab, the pending list and the message-centre inbox. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class NeighboursJobTest {

	/** Types into the game's text box, the last window shown, and presses enter. */
	private static void type(String text) throws InterruptedException {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
				com.meldelix.dreamheights.DreamheightsActivity.getInstance().getWindowManager())).getViews();
		// The last view added is taken as the text box and its first child as the EditText; if
		// another window was added after it, the cast fails.
		EditText edit = (EditText) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		edit.setText(text);
		// Enter submits the text to the game, as the soft keyboard's action would.
		StartHarness.key(KeyEvent.KEYCODE_ENTER);
	}

	@Test
	public void addsByTowerCodeAndAcceptsARequest() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			String friend = server.addPlayer("{\"player\":{\"n\":\"Fran\",\"k\":\"0\",\"r\":\"0\"},\"floors\":[]}");
			String asker = server.addPlayer("{\"player\":{\"n\":\"Ada\",\"k\":\"0\",\"r\":\"0\"},\"floors\":[]}");
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			// The code is read before the menu opens, so the copied text can be compared with it.
			String myCode = UserSessionManager.getInstance().getTowerCode();
			StartHarness.tap(294, 770);	// social
			StartHarness.waitFor(1);
			StartHarness.tap(198, 590);	// neighbours
			StartHarness.waitFor(2);
			StartHarness.tap(292, 63);	// tower code tab
			StartHarness.waitFor(1);

			StartHarness.tapOn("Btn Copy Code");
			ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			// String.valueOf turns a missing clip into "null", which fails the comparison instead
			// of throwing.
			assertEquals(myCode, String.valueOf(clipboard.getText()));

			StartHarness.tapOn("Enter Tower Code Text");
			type(friend);
			StartHarness.tapOn("Tower Code Add Btn");
			StartHarness.waitFor(3);
			// addPlayer returns the tower code of the new player, which must be the first and only
			// neighbour id sent.
			assertEquals(friend, server.getLastParams("NeighborController.anonymousNeighborRequest").path("neighborIds").path(0).asText());
			StartHarness.tap(395, 63);	// pending tab
			StartHarness.waitFor(3);
			assertNotNull(StartHarness.find("Fran"));

			// log in to Facebook, tap the Facebook friends tab and close the menu at once: the late app friends reply must not crash the game
			AsyncFacebookRunner.setResponse("me", "{\"id\":\"5001\",\"first_name\":\"Mia\",\"last_name\":\"Lee\","
					+ "\"email\":\"mia@mail.example\",\"gender\":\"female\",\"birthday\":\"01/02/1990\",\"friends\":{\"data\":[]}}");
			AsyncFacebookRunner.setResponse("friends.getAppUsers", "[]");
			StartHarness.tap(86, 63);	// neighbour map tab
			StartHarness.waitFor(1);
			StartHarness.tapOn("Connet Short");
			StartHarness.waitFor(4);
			StartHarness.tapOn("Later");
			StartHarness.waitFor(1);
			// The same down time for both events makes them one gesture, so the lift counts as a
			// tap on the tab.
			long down = SystemClock.uptimeMillis();
			StartHarness.touch(MotionEvent.ACTION_DOWN, down, 189, 63);	// Facebook friends tab
			StartHarness.waitFor(0.05);
			StartHarness.touch(MotionEvent.ACTION_UP, down, 189, 63);	// lifted: asks the server for the app friends
			// The back key arrives before the app friends reply; the test passes only if handling
			// that reply after the menu closed does not crash the game.
			StartHarness.key(KeyEvent.KEYCODE_BACK);	// closes the menu in the same frame
			StartHarness.waitFor(3);
			// The call being recorded proves the request actually went out before the menu closed.
			assertTrue(server.getCalls().contains("UserController.getAppFriends"));

			// the message centre is polled every 2 minutes
			server.sendNeighborRequest(asker, myCode);
			// 121 seconds is one second past the two-minute poll interval, so the pending request
			// has been fetched.
			StartHarness.waitFor(121);
			StartHarness.tap(294, 770);	// social
			StartHarness.waitFor(1);
			StartHarness.tap(285, 701);	// inbox
			StartHarness.waitFor(2);
			assertNotNull(StartHarness.find("Ada wants to be your neighbor."));
			StartHarness.tapOn("Accept");
			StartHarness.waitFor(3);
			assertTrue(server.getCalls().contains("NeighborController.AcceptNeighborRequest"));
			// The entry disappearing after Accept shows the inbox refreshed once the server call
			// succeeded.
			assertEquals(null, StartHarness.find("Ada wants to be your neighbor."));
		} finally {
			server.stop();
		}
	}
}
