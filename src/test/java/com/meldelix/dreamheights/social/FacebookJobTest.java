/*
 * Takes a returning player through Facebook from the neighbour and settings menus, using canned
 * Graph responses set on AsyncFacebookRunner and two server players whose ids match the friends in
 * those responses. It logs in from the neighbour map. It unticks one of the two app friends and
 * sends a neighbour request for the other, opens the invite dialog, then logs out from the
 * settings tab. Finally it crafts up to the first landmark and shares it, which must log in again
 * and open the stream.publish dialog with the landmark in the attachment. Taps use raw screen
 * coordinates of StartHarness.SCREEN, so a moved button breaks the test.
 */
package com.meldelix.dreamheights.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.controller.DreamHeightsSocialController;
import com.meldelix.dreamheights.controller.UserSessionManager;

import gameserver.GameServerStandIn;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Facebook, and the neighbour menu's Facebook parts: log in from the neighbour map, the Facebook friends tab
 * (untick, add selected, invite), log out from the settings tab, then share a landmark, which logs
 * in again and posts to the feed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class FacebookJobTest {

	@Test
	public void logsInAddsFriendsInvitesLogsOutAndPostsALandmark() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		// The ids given here match the ids in the friends list of the canned "me" response, so
		// both friends are known to the server as app players.
		server.addPlayer("{\"player\":{\"n\":\"Fran\",\"k\":\"0\",\"r\":\"0\"},\"floors\":[]}", "5002");
		server.addPlayer("{\"player\":{\"n\":\"Nell\",\"k\":\"0\",\"r\":\"0\"},\"floors\":[]}", "5003");
		AsyncFacebookRunner.setResponse("me", "{\"id\":\"5001\",\"first_name\":\"Mia\",\"last_name\":\"Lee\","
				+ "\"email\":\"mia@mail.example\",\"gender\":\"female\",\"birthday\":\"01/02/1990\","
				+ "\"friends\":{\"data\":[{\"name\":\"Fran\",\"id\":\"5002\"},{\"name\":\"Nell\",\"id\":\"5003\"}]}}");
		// friends.getAppUsers must list the same ids for both friends to show in the Facebook
		// friends tab.
		AsyncFacebookRunner.setResponse("friends.getAppUsers", "[5002,5003]");
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);

			// the neighbour map's Facebook button logs in, then leads to the Facebook friends
			StartHarness.tap(294, 770);	// social
			StartHarness.waitFor(1);
			StartHarness.tap(198, 590);	// neighbours
			StartHarness.waitFor(2);
			StartHarness.tapOn("Connet Short");
			StartHarness.waitFor(4);
			// A non-null FBZid shows the login reached the game server and was tied to the player,
			// not only to the Facebook client.
			assertNotNull(UserSessionManager.getInstance().getFBZid());	// the server tied the player to Facebook
			assertNotNull(StartHarness.find("Login Facebook Success Mia Lee"));
			StartHarness.tapOn("Later");
			StartHarness.waitFor(1);
			StartHarness.tapOn("Add Fb Friends");
			StartHarness.waitFor(3);
			assertNotNull(StartHarness.frame(), StartHarness.find("Nell"));
			// The first row's tick box; with it cleared, only the second friend's id must be sent
			// in the request.
			StartHarness.tap(100, 220);	// untick the first friend, Fran
			StartHarness.tapOn("Add Neighbor Button");
			StartHarness.waitFor(3);
			JsonNode ids = server.getLastParams("NeighborController.NeighborRequest").path("neighborIds");
			assertEquals(1, ids.size());
			// A friend who has been asked leaves the list, while the unticked one stays.
			assertNull(StartHarness.find("Nell"));	// asked, so no longer listed
			assertNotNull(StartHarness.find("Fran"));
			StartHarness.tapOn("Invite Fb Friends");
			StartHarness.waitFor(2);
			// getDialogParameters returns the bundle of the last dialog opened with that action,
			// so non-null means the invite dialog was opened.
			assertNotNull(Facebook.getDialogParameters("apprequests"));
			StartHarness.tapOn("button_close.png");
			StartHarness.waitFor(1);

			StartHarness.tap(222, 770);	// settings
			StartHarness.waitFor(1);
			StartHarness.tap(395, 63);	// settings tab
			StartHarness.waitFor(1);
			StartHarness.tapOn("Logout Facebook");
			StartHarness.waitFor(3);
			// After logout both the session check and the login button confirm the state, since
			// the later share must log in again.
			assertFalse(DreamHeightsSocialController.getInstance().isFacebookSessionValied());
			assertNotNull(StartHarness.find("Login Facebook"));
			StartHarness.tapOn("button_close.png");
			StartHarness.waitFor(1);

			// a fifth floor reaches the first landmark; share it, which logs in first
			StartHarness.drag(240, 300, 240, 500);
			StartHarness.waitFor(2);
			StartHarness.tap(240, 340);	// roof
			StartHarness.waitFor(3);
			StartHarness.tap(203, 369);	// craft
			StartHarness.waitFor(2);
			StartHarness.tap(203, 369);	// confirm
			StartHarness.waitFor(3);
			assertNotNull(StartHarness.frame(), StartHarness.find("share_facebook.png"));
			StartHarness.tapOn("share_facebook.png");
			StartHarness.waitFor(4);
			// Sharing while logged out must first log in, then open the feed dialog.
			assertTrue(DreamHeightsSocialController.getInstance().isFacebookLogined());
			Bundle feed = Facebook.getDialogParameters("stream.publish");
			assertNotNull(feed);
			// Passing the attachment as the message shows its text if the landmark name is
			// missing.
			assertTrue(feed.getString("attachment"), feed.getString("attachment").contains("Clock Tower"));
		} finally {
			server.stop();
		}
	}
}
