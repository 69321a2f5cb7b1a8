package com.meldelix.dreamheights.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.input.touch.TouchEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SkybridgeUserTowerViewTest {

	private final List<String> mCalls = new ArrayList<String>();

	private final SkybridgeUserTowerView.IUserTowerDelegate mDelegate = new SkybridgeUserTowerView.IUserTowerDelegate() {
		public void onUserTowerClick(int index) { mCalls.add("click " + index); }
		public void onCooldownExpired(int index) { mCalls.add("expired " + index); }
		public void onShopGoodAndEnterCoolDown(int index) { mCalls.add("shop " + index); }
		public void onAddFriendRequest(int index) { mCalls.add("addFriend " + index); }
	};

	@Before
	public void createActivity() {
		// the activity's managers, the fonts and the sprite sheets are all a tower needs; the scene is not loaded
		Robolectric.buildActivity(DreamheightsActivity.class).create();
		ResourceLocator.instance().laodFonts();
		DreamheightsActivity.getInstance().getSpriteSheetManager().init();
		SkybridgeUserTowerView.initUserTowerRegion();
	}

	private static SkybridgeMarketView.UserData user(long lastVisit) {
		SkybridgeMarketView.UserData data = new SkybridgeMarketView.UserData();
		data.zid = "rn1";
		data.name = "Ann";
		data.floorCount = 12;
		data.goods = "goods";
		data.lastVisit = lastVisit;
		return data;
	}

	private static TouchEvent touch(int action) {
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0);
		return TouchEvent.obtain(0, 0, action, 0, event);
	}

	@Test
	public void aShoppedGoodPutsTheTowerIntoCooldownThroughTheDelegate() {
		SkybridgeMarketView.UserData data = user(0);
		SkybridgeUserTowerView view = new SkybridgeUserTowerView(data, 2, mDelegate);

		view.onCarterArrivatedWithClick();
		assertTrue(view.isShopping());
		view.onUpdate(2.0f);

		assertFalse(view.isShopping());
		assertEquals(Arrays.asList("shop 2"), mCalls);
		assertTrue(System.currentTimeMillis() - data.lastVisit < 60000);
		// in cooldown: nothing more to buy
		view.onCarterArrivatedWithClick();
		assertFalse(view.isShopping());
		assertEquals(1, mCalls.size());
	}

	@Test
	public void aTowerVisitedADayAgoReportsItsCooldownExpiredAndSellsAgain() {
		SkybridgeUserTowerView view = new SkybridgeUserTowerView(user(System.currentTimeMillis() - 24 * 3600 * 1000L), 1, mDelegate);
		assertEquals(Arrays.asList("expired 1"), mCalls);

		view.onCarterArrivatedWithClick();
		assertTrue(view.isShopping());
	}

	@Test
	public void aReleaseAfterAPressIsAClickButNotAfterACancel() {
		SkybridgeUserTowerView view = new SkybridgeUserTowerView(user(0), 0, mDelegate);

		view.onTouch(touch(TouchEvent.ACTION_DOWN));
		view.onTouch(touch(TouchEvent.ACTION_CANCEL));
		view.onTouch(touch(TouchEvent.ACTION_UP));
		assertTrue(mCalls.isEmpty());

		view.onTouch(touch(TouchEvent.ACTION_DOWN));
		view.onTouch(touch(TouchEvent.ACTION_UP));
		assertEquals(Arrays.asList("click 0"), mCalls);
	}

	@Test
	public void carterAtTheLastSlotAsksForAFriend() {
		SkybridgeUserTowerView view = new SkybridgeUserTowerView(null, 5, mDelegate);

		view.onCarterArrivatedWithClick();

		assertEquals(Arrays.asList("addFriend 5"), mCalls);
		assertFalse(view.isShopping());
	}
}
