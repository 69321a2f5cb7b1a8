/*
 * Plays a bakery (floor index 3) and a workshop (floor index 5) of the ten-floor tower through
 * taps, checking goods states, cash, coins and hearts after each step. A fresh server and game
 * start before the test and the server stops after it. Rows are found from the last frame's drawn
 * text, and fixed screen points stand in for buttons that carry no text. The last part fires two
 * restock animations half a second apart and checks that both end with their pictures gone.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.GoodsModel.GoodsState;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.model.TowerModel;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;
import com.meldelix.dreamheights.view.floor.BusinessFloorView;

import gameserver.GameServerStandIn;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A business floor's goods (sell, hurry restock and sale, collect), unlocking a slot, hiring and firing staff. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = TenFloorTowerApplication.class)
public class BusinessJobTest {
	/**
	 * Created in start() and stopped in stop(), which JUnit runs even when the test fails.
	 */
	private GameServerStandIn mServer;
	private TowerModel mModel;

	@Before
	public void start() throws Exception {
		mServer = new GameServerStandIn();
		StartHarness.startGame(mServer);
		StartHarness.waitFor(3);
		mModel = DreamheightsApplication.getController().getModel();
	}

	@After
	public void stop() {
		mServer.stop();
	}

	/**
	 * Fails with the asked name as the message when nothing in the last frame shows it, instead of
	 * returning null.
	 */
	private static FrameRecorder.Item shown(String regionOrText) {
		FrameRecorder.Item item = StartHarness.find(regionOrText);
		assertNotNull(regionOrText, item);
		return item;
	}

	private static void tapOn(String regionOrText) throws InterruptedException {
		FrameRecorder.Item item = shown(regionOrText);
		StartHarness.tap(item);
		StartHarness.waitFor(1.5);
	}

	/** Taps the button of the goods row named by its label, then (a hurry) its confirm half. */
	private static void tapRowButton(String goodsLabel, boolean confirm) throws InterruptedException {
		// The row's button sits 72 pixels below the top of its label, at x 347, and the confirm
		// half of a hurry opens at x 440 on the same line. For example, a label whose top is at
		// 400 is tapped at 347,472.
		float y = shown(goodsLabel).screenTop + 72;
		StartHarness.tap(347, y);
		StartHarness.waitFor(1);
		if (confirm) {
			StartHarness.tap(440, y);
			StartHarness.waitFor(1.5);
		}
	}

	private int goods(int floor, int index) {
		// s of the given floor's goods entry, compared with GoodsState ordinals in the asserts.
		return mModel.mFloors.get(floor).g.get(index).s;
	}

	@Test
	public void runsTheBakeryAndTheWorkshop() throws Exception {
		FloorModel bakery = mModel.mFloors.get(3);
		// The same point opens either a quick action or the floor menu, depending on whether a
		// good is stocked.
		StartHarness.tap(240, 320); // the bakery, its first good stocked: put on sale
		StartHarness.waitFor(1.5);
		assertEquals(GoodsState.GoodStateIsSelling.ordinal(), goods(3, 0));

		StartHarness.tap(240, 320); // nothing stocked now: the floor menu
		StartHarness.waitFor(1.5);
		tapRowButton("Cupcake 1s", true); // hurry the restocking good: x1 Stock Now, Confirm
		// One cash for the hurry, 55 to 54.
		assertEquals(54, mModel.mPlayer.cash);
		assertEquals(GoodsState.GoodStateStocked.ordinal(), goods(3, 1));

		StartHarness.tap(240, 320); // the second good goes on sale
		StartHarness.waitFor(1.5);
		assertEquals(GoodsState.GoodStateIsSelling.ordinal(), goods(3, 1));
		StartHarness.tap(240, 320);
		StartHarness.waitFor(1.5);
		tapRowButton("Bagel 1s", true); // hurry the sale: x1 Sell Now, Confirm
		// Another cash for the hurried sale; the sold good's 100 coins wait on the floor and the
		// first good goes back to be stocked.
		assertEquals(53, mModel.mPlayer.cash);
		assertEquals(100, bakery.c);
		assertEquals(GoodsState.GoodStateToStock.ordinal(), goods(3, 0));

		StartHarness.tap(240, 320); // collect: 100 coins and 3% a skill point of the staff's food skills (3 + 3)
		StartHarness.waitFor(1.5);
		assertEquals(0, bakery.c);
		// 6 skill points at 3% each is 18% of 100, which is 18, so 40000 + 100 + 18 = 40118.
		assertEquals(40118, mModel.mPlayer.coins);

		StartHarness.tap(240, 40); // the workshop (floor 5): its menu
		StartHarness.waitFor(1.5);
		tapRowButton("Vase 1s", false); // Restock
		assertEquals(GoodsState.GoodStateIsStocking.ordinal(), goods(5, 0));

		StartHarness.tap(240, 40);
		StartHarness.waitFor(1.5);
		shown("Ghost Goods"); // a locked slot's name
		StartHarness.tap(347, 523); // the second slot: x1 Unlock (a heart below floor 7)
		StartHarness.waitFor(1);
		assertEquals(6, mModel.mPlayer.hearts);
		assertEquals(GoodsState.GoodStateNoEmployee.ordinal(), goods(5, 1));

		tapOn("nonemployee.png"); // a vacancy tab
		tapOn("Empty Staff Hire");
		// The resident's row is tapped 15 pixels below the top of his name.
		StartHarness.tap(240, shown("Ben Brown").screenTop + 15); // works at the bakery, dreams of the workshop
		StartHarness.waitFor(1.5);
		tapOn("Hire"); // confirm the move
		StartHarness.waitFor(1);
		assertEquals(5, mModel.mResidentMap.get("z1002002").w);
		// The workshop now has two residents.
		assertEquals(2, mModel.mFloors.get(5).getFloorResidents().size());
		shown("dreamjob_filled_bg.png");
		tapOn("Dream Job Filled Button Text");
		assertNull(StartHarness.find("dreamjob_filled_bg.png"));

		tapOn("Fire"); // the workshop is restocking: confirm, hurried for 1 cash
		StartHarness.tap(357, 463); // x1 Fire
		StartHarness.waitFor(1.5);
		// One more cash for the hurried firing, 53 to 52, and the workshop goes back to one
		// resident.
		assertEquals(52, mModel.mPlayer.cash);
		assertEquals(0, mModel.mResidentMap.get("z1002002").w);
		assertEquals(1, mModel.mFloors.get(5).getFloorResidents().size());

		// Set directly on the model to force the path where both hearts and the cash to buy them
		// are short.
		mModel.mPlayer.hearts = 0; // no hearts for the third slot and too little cash to buy them
		mModel.mPlayer.cash = 5;
		tapOn("bussicon.png");
		StartHarness.tap(347, 652); // x1 Unlock: the need-hearts dialog
		StartHarness.waitFor(1);
		tapOn("noheart-morehearts.png"); // 10 hearts cost 10 cash: the cash tab instead
		shown("Heart Product10");
		// The third slot stays locked while only the cash tab was shown.
		assertEquals(GoodsState.GoodStateLock.ordinal(), goods(5, 2));
		StartHarness.tap(225, 763); // close it
		StartHarness.waitFor(1);

		mModel.mPlayer.cash = 52; // with the cash back, the dialog sells the hearts
		StartHarness.tap(347, 652);
		StartHarness.waitFor(1);
		tapOn("noheart-morehearts.png");
		// Ten hearts cost 10 cash, 52 to 42; the unlock then spends one of them, 10 to 9.
		assertEquals(42, mModel.mPlayer.cash);
		assertEquals(10, mModel.mPlayer.hearts);
		StartHarness.tap(347, 652); // x1 Unlock, now paid
		StartHarness.waitFor(1);
		assertEquals(9, mModel.mPlayer.hearts);
		assertEquals(GoodsState.GoodStateNoEmployee.ordinal(), goods(5, 2));

		// two dream-job restock bursts on the workshop 0.5 s apart (two quick instant restocks): both play out, no crash
		BusinessFloorView workshop = (BusinessFloorView) FloorViewManager.getInstance().getFloorControllerByNum(5).getView();
		ResidentModel ben = mModel.mResidentMap.get("z1002002");
		workshop.playInstantlyRestockAnimation(new TowerStaticCharacterView(ben.k, ben.getGender(), false, true));
		StartHarness.waitFor(0.5);
		// Half a second into the first burst its dreamring picture is drawn. Four seconds after
		// the second burst neither dreamring nor dreamstock remains, so both played out and
		// cleared their pictures.
		assertNotNull(StartHarness.findStarting("dreamring"));
		workshop.playInstantlyRestockAnimation(new TowerStaticCharacterView(ben.k, ben.getGender(), false, true));
		StartHarness.waitFor(4);
		assertNull(StartHarness.findStarting("dreamring"));
		assertNull(StartHarness.findStarting("dreamstock"));
	}
}
