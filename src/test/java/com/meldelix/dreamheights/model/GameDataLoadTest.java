package com.meldelix.dreamheights.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.ElevatorViewConfig;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The configs, the starter tower and the localization database load through the game's own
 * classes, with the entries the jobs rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class GameDataLoadTest {

	private static final String[] BUSINESS_TYPES = { "craft", "retail", "service", "food", "entertainment" };

	private TowerModel mTower;

	@Before
	public void loadStarterTower() {
		// a saved tower would win over the one in assets
		new File(DreamheightsApplication.getContext().getFilesDir(), TowerModel.TOWER_DATA_FILE).delete();
		mTower = new TowerModel();
		mTower.loadData();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(Locale.US);
		LocalizationManager.getInstance().release();
	}

	private static void assertTranslated(String pkg, String key) {
		String text = LocalizationManager.getInstance().translate(pkg, key);
		assertFalse(pkg + "." + key + " gave " + text, text.startsWith("???"));
	}

	@Test
	public void theStarterTowerHasALobbyARoofAKnownElevatorAndAPlayerWithMoney() {
		List<String> ids = new ArrayList<String>();
		for (FloorModel floor : mTower.mFloors) {
			ids.add(floor.i);
		}
		assertTrue(ids.toString(), ids.contains(FloorViewConfig.CONFIG_BASE_FLOOR_LOBBY));
		assertEquals(FloorViewConfig.CONFIG_BASE_FLOOR_ROOF, ids.get(ids.size() - 1));
		assertTrue(mTower.mPlayer.cash > 0);
		assertTrue(mTower.mPlayer.coins > 0);
		assertTrue(mTower.mPlayer.hearts > 0);
		assertTrue(ElevatorConfig.instance().getSpeedById(mTower.mElevator.id) > 0);
		assertNotNull(mTower.mSetting);

		// every floor has a look, and the built ones a type and a name
		for (String id : ids) {
			assertNotNull(id, FloorViewConfig.instance().getFloorVisualById(id));
			if (!id.equals("lobby") && !id.equals("roof") && !id.equals("basement")) {
				assertNotNull(id, FloorConfig.getInstance().getFloorType(id));
				assertTranslated(LocalizationManager.PKG_FLOORS, id);
			}
		}
		// each first-time message the new player will see has its bubble
		for (String key : mTower.mPlayer.ftue.keySet()) {
			assertNotNull(key, FtueConfig.instance().getMessageConfigByKey(key).bubble);
		}
	}

	@Test
	public void newFloorsOfEveryKindCanBeHandedOut() {
		int n = mTower.mFloors.size();
		String apartment = FloorConfig.getInstance().getNewFloor(n, FloorConfig.FLOOR_TYPE_APARTMENT);
		assertEquals(FloorConfig.FLOOR_TYPE_APARTMENT, FloorConfig.getInstance().getFloorType(apartment));
		String skybridge = FloorConfig.getInstance().getNewFloor(n + 1, FloorConfig.FLOOR_SUBTYPE_SKYBRIDGE);
		assertEquals(FloorConfig.FLOOR_SUBTYPE_SKYBRIDGE, FloorConfig.getInstance().getFloorType(skybridge));

		// the stores a young tower builds: "<subtype>-<level>-0" for the first levels
		for (String type : BUSINESS_TYPES) {
			for (int level = 1; level <= 3; level++) {
				String id = type + "-" + level + "-0";
				assertEquals(id, FloorConfig.FLOOR_TYPE_BUSINESS, FloorConfig.getInstance().getFloorType(id));
				assertEquals(id, type, FloorConfig.getInstance().getFloorSubType(id));
				assertNotNull(id, FloorViewConfig.instance().getFloorVisualById(id));
				assertTranslated(LocalizationManager.PKG_FLOORS, id);
			}
			assertNotNull(type, ConstructionConfig.getInstance().getBackgroundUrl(type));
			assertFalse(type, FloorViewConfig.instance().getBusinessFloorTypeName(type, true).startsWith("???"));
			assertFalse(type, FloorViewConfig.instance().getBusinessFloorTypeName(type, false).startsWith("???"));
		}
		// the roof's price for the next floor
		assertTrue(ConstructionConfig.getInstance().getCostByLevel(n + 1) > 0);
	}

	@Test
	public void elevatorsLandmarksRidersAndCollectionsHaveTheirEntries() {
		// the elevator chain has more than one level, each with a look and a name
		String id = mTower.mElevator.id;
		int levels = 0;
		while (id != null) {
			assertNotNull(id, ElevatorViewConfig.instance().getElevatorImage(id));
			assertTranslated(LocalizationManager.PKG_MAIN, ElevatorConfig.instance().getElevatorName(id));
			assertTranslated(LocalizationManager.PKG_MAIN, ElevatorConfig.instance().getElevatorDescription(id));
			if (ElevatorConfig.instance().getNextElevatorID(id) != null) {
				assertTrue(id, ElevatorConfig.instance().getUpgradeCost(id) > 0);
			}
			id = ElevatorConfig.instance().getNextElevatorID(id);
			levels++;
		}
		assertTrue(levels > 1);

		List<LandmarkConfig.LandmarkInfo> landmarks = LandmarkConfig.getInstance().getLandmarkConfigList();
		assertTrue(landmarks.size() > 1);
		for (int i = 0; i < landmarks.size(); i++) {
			assertTrue(landmarks.get(i).floor > 0 && landmarks.get(i).award > 0);
			assertNotNull(FloorViewConfig.instance().getImagePathByName(landmarks.get(i).img));
			assertFalse(LandmarkConfig.getInstance().getLandmarkName(i).startsWith("???"));
		}

		RiderConfig.ConfigInfo riders = RiderConfig.instance().getConfigInfoByTotalFloorNum(mTower.mFloors.size());
		assertTrue(riders.minInterval > 0 && riders.minInterval <= riders.maxInterval);
		assertTrue(riders.rider.business + riders.rider.apartment > 0);

		CollectionConfig collections = CollectionConfig.getInstance();
		assertTrue(collections.getCollectionCount() >= CollectionConfig.CURRENT_COLLECTION_COUNT);
		for (int i = 0; i < collections.getCollectionCount(); i++) {
			CollectionConfig.CollectionInfo info = collections.getCollectionInfoByIndex(i);
			assertTrue(info.awardCount > 0 && !info.items.isEmpty());
			assertFalse(collections.getCollectionDescription(info.title).startsWith("???"));
			for (String goods : info.items) {
				String name = LocalizationManager.getInstance().getGoodsSingularNameById(goods);
				assertTrue(goods + " gave " + name, name.length() > 0 && !name.contains("???"));
			}
		}
	}

	@Test
	public void avatarSkinsBannedWordsAndClientSettingsLoad() {
		for (AvatarSkinIDConfig.VIPType vip : AvatarSkinIDConfig.VIPType.values()) {
			if (vip != AvatarSkinIDConfig.VIPType.VIPCount) {
				assertNotNull(vip.toString(), AvatarSkinIDConfig.getVIPSkinID(vip));
			}
		}
		String[] components = { "body", "expression", "hat", "hair", "glasses", "jacket", "pants" };
		for (String component : components) {
			assertFalse(component, AvatarSkinIDConfig.getMaleNormalAvatarConfig().get(component).isEmpty());
			assertFalse(component, AvatarSkinIDConfig.getFemaleNormalAvatarConfig().get(component).isEmpty());
			assertFalse(component, AvatarSkinIDConfig.getMaleVIPAvatarConfig().get(component).isEmpty());
			assertFalse(component, AvatarSkinIDConfig.getFemaleVIPAvatarConfig().get(component).isEmpty());
		}
		assertFalse(AvatarSkinIDConfig.getMaleNormalAvatarConfig().get("body").get(0).meshPairs.isEmpty());

		assertTrue(BannedTextConfig.getInstance().isStringValid("Sunny Tower"));
		assertFalse(BannedTextConfig.getInstance().isStringValid("You IDIOT"));

		// the asset's values win over the defaults
		assertEquals("237", DreamheightsConfig.getInstance().getSgsGameId());
		assertFalse(DreamheightsConfig.getInstance().getString("ZGameServerHostname").contains("game-dev.example"));
		assertFalse(DreamheightsConfig.getInstance().getFacebooAppId().startsWith("YOUR_"));
	}

	@Test
	public void englishStringsComeBackAndAnotherLanguageFallsBackToThem() {
		LocalizationManager.getInstance().release();
		Locale.setDefault(Locale.US);
		assertEquals("en", LocalizationManager.getInstance().getLocale());
		String english = LandmarkConfig.getInstance().getLandmarkName(0);
		assertFalse(english, english.startsWith("???"));
		assertTranslated(LocalizationManager.PKG_MENU, "DetailFood");
		assertEquals("???Menu.NoSuchKey???", LocalizationManager.getInstance().translate(LocalizationManager.PKG_MENU, "NoSuchKey"));

		// no French database: the English one answers
		LocalizationManager.getInstance().release();
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", LocalizationManager.getInstance().getLocale());
		assertEquals(english, LandmarkConfig.getInstance().getLandmarkName(0));
		// a goods name is put in the generic plural pattern
		String plural = LocalizationManager.getInstance().getGoodsPluralNameById("food-1-0-0");
		assertTrue(plural, plural.length() > 0 && !plural.contains("???") && !plural.contains("{"));
	}
}
