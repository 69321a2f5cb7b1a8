package com.meldelix.dreamheights.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SpriteSheetManager;

import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TextureRegion;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every sprite-sheet region name the code looks up resolves through the game's SpriteSheetManager,
 * and the single images it maps load from assets.
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteSheetRegionsTest {

	// names the code passes to getRegion (any sheet), ".png" left off
	private static final String[] REGION_NAMES = {
		"app-rating-bg", "avatar-header", "avator-bg", "avator-gender-female-normal",
		"avator-gender-female-selected", "avator-gender-male-normal", "avator-gender-male-selected",
		"background", "bgd_exit_dialog", "biaoqing", "big-price-tag", "big-purse", "big_light",
		"big_trucke", "bluehline", "bottom-line", "bottomLandmark", "btn_ignore", "bubble-none",
		"business-goodshadow", "business-indicator-background", "business-indicator-coins-goods",
		"business-indicator-coins", "business-indicator-goods", "business-indicator-purse",
		"business-indicator-reminder", "bussicon", "button_close", "button_collapse", "button_config",
		"button_confirm_left", "button_confirm_right", "button_confirm_right_short", "button_dog",
		"button_facebook_short", "button_facebook_short_disabled", "button_gray_middle",
		"button_gray_small", "button_green_large", "button_green_middle", "button_green_small",
		"button_home-hd", "button_neighbor", "button_save", "button_social", "button_trade_in",
		"button_trade_in_disabled", "button_yellow_middle", "button_yellow_small", "button_zmc",
		"buycashicon", "cash-hd", "cash", "cash_award_cash_icon", "check-hd", "checkgray-hd", "clock",
		"cloud", "collectionicon", "congratulation_background", "construction-apartment-bg",
		"construction-coin", "construction-confirm-cancel-grey", "construction-craft-bg",
		"construction-entertainment-bg", "construction-food-bg", "construction-retail-bg",
		"construction-service-bg", "construction-skybridge-bg", "currencyitembg-hd", "doglogo-hd", "dot0",
		"dot1", "dot2", "dot3", "dot4", "dreamgood", "dreamjob_filled_bg", "dreamjob_filled_goods_bg",
		"earn_cash_background", "elevator-upgrade-background-hd", "elevator-upgrade",
		"elevator_bubble0-hd", "elevator_bubble1-hd", "elevator_bubble2-hd", "elevator_panel_background",
		"elevator_panel_close", "elevator_panel_down", "elevator_panel_up", "elevator_panel_upgrade",
		"facebooicon-hd", "facebooicon", "facebooklogin-hd", "facebooklogin", "facebooklogingray",
		"fakenpc_head", "flag", "friendBk1", "friendBk2", "friendFrame", "friendhint", "ghost-good",
		"goalline", "grass", "hireconfirmbg", "hirelisttitlebg", "huangguan", "hud_cash", "hud_coin",
		"hud_heart-hd", "hudmask_r", "icon_check", "icon_facebook_none_small", "icon_fb_neighbor",
		"icon_heart_one", "icon_heart_three", "icon_heart_two", "icon_mask_neighbor_pending",
		"icon_mask_neighbor_timeout", "icon_neighbor_list", "icon_neighbor_request", "icon_pending_list",
		"icon_tower_code", "indicator", "insentive_fb_login_bg", "landmarkcleared", "landmarkrewardbg-hd",
		"landmarkrewardbg", "loading_bridge_end", "logo", "majorinfobg", "master", "mastergray", "mianban",
		"move_elevator-msg", "nettip-hd", "newemployee-hd", "nocashbtn", "nocasheasy", "nocashmore",
		"noheart-goshop", "noheart-morehearts", "nonemployee", "panel_background_silhouette",
		"panel_mask_standard", "panel_middle_with_handle", "panel_split_line", "panel_standard",
		"panel_tab_background", "panel_tab_of_3", "panel_tab_of_4", "panel_tab_of_5", "progressbar-bg",
		"progressbar", "progressbar_back_left", "progressbar_back_middle", "progressbar_front_left",
		"progressbar_front_middle", "props_skybridge_05", "props_skybridge_06", "props_skybridge_07",
		"props_skybridge_08", "ringlight", "ringlight_bk", "settingaudiobg-hd", "settingicon",
		"settingline", "settingnotybg-hd", "shaft-front", "share_facebook", "shoppingitem_bg",
		"shoppingitem_bg2", "skilleffect_icon", "skybridge-bar", "skybridge_market_left",
		"skybridge_market_right", "skybridge_marketbg1", "skybridge_marketbg2",
		"skybridge_visitor_bubble_avatar", "small-heart", "small_light", "sun", "sunshine",
		"thought_bubble", "tip_bk", "todo-business", "tower_back_1", "tower_back_2", "tower_bridge",
		"towercode_input_frame", "trash_can", "trucke_disable", "trucke_enable", "zmc_number_bk",
		// built from a format or a config: skill boards by skill type, FTUE bubble arrows,
		// the wallpaper's buildings and landmarks
		"skillboard0", "skillboard1", "skillboard2", "skillboard3", "skillboard4",
		"bubble-left", "bubble-right", "bubble-up", "bubble-down", "bubble-up-right", "bubble-down-left",
		"building1", "building2", "building3", "top_landmark1", "top_landmark2", "top_landmark3",
		"top_landmark4", "top_landmark5", "top_landmark6", "top_landmark7",
	};

	// names the code takes from one named sheet's library: {sheet, format, first, last}
	private static final Object[][] SHEET_FRAMES = {
		{ "business-effects-sprite-sheet", "bigcoin%04d", 1, 24 },
		{ "business-effects-sprite-sheet", "smallcoin%04d", 1, 22 },
		{ "collection-coin-animation-sprite-sheet", "money%04d", 1, 13 },
		{ "star-animation-sprite-sheet", "star%04d", 0, 15 },
		{ "construction-sprite-sheet-2", "store_open_animation%04d", 0, 20 },
		{ "swipe-animation-sprite-sheet", "swipe_animation%04d", 0, 23 },
		{ "dreamjob-ring", "dreamring%04d", 1, 18 },
		{ "dreamjob-label-animation-sprite-sheet", "dreamlabel%04d", 1, 7 },
		{ "dreamjob-stock", "dreamstock%04d", 1, 36 },
		{ "dreamjob-shine", "shine%04d", 1, 8 },
		{ "dust-animation-sprite-sheet", "dust-%04d", 1, 8 },
		{ "elevator-indicator", "elevator_Indicator00%02d", 1, 20 },
		{ "ftue-bubble-animation-sprite-sheet", "ftue_animation%04d", 1, 9 },
		{ "loading-animation-sprite-sheet", "loanding00%02d", 0, 11 },
		{ "neightbor-sprite-sheet-2", "zbutton%04d", 1, 6 },
		{ "skill-upgrade-sprite-sheet", "skill_upgrade00%02d", 1, 18 },
		{ "livewallpaper-2-sprite-sheet", "coin%04d", 1, 14 },
		{ "livewallpaper-2-sprite-sheet", "heart%04d", 1, 13 },
		{ "livewallpaper-sprite-sheet", "flag_animation_%d", 1, 6 },
	};

	private static final String[] PROLOGUE_NAMES = {
		"prologue-background1", "prologue-background2", "prologue-background3", "prologue-building1",
		"prologue-roof1", "prologue-player1", "prologue-player2", "prologue-player3", "prologue-player4",
		"prologue-surprise", "prologue-question", "prologue-fan", "prologue-logo", "prologue-cloud",
	};

	private static final String[] PROGRESS_BAR_NAMES = {
		"loadingbar-back-left-hd", "loadingbar-back-middle-hd", "loadingbar-back-right-hd",
		"loadingbar-front-left-hd", "loadingbar-front-middle-hd", "loadingbar-front-right-hd",
	};

	// single images found through gfx/imageMapping: the sky's sprites and the elevators
	private static final String[] MAPPED_IMAGES = {
		"cloud", "star", "balloon", "butterfly", "bird", "helicopter", "superman", "airplane",
		"spaceshuttle", "astronaut", "ufo", "angel", "elevator-1", "elevator-2", "elevator-3",
		"ultimate-elevator",
	};

	private SpriteSheetManager mSheets;

	@Before
	public void indexSheets() {
		mSheets = new SpriteSheetManager(new TextureManager());
		mSheets.init();
	}

	@Test
	public void everyRegionNameTheCodeLooksUpResolves() {
		List<String> missing = new ArrayList<String>();
		for (String name : REGION_NAMES) {
			TextureRegion region = mSheets.getRegion(name + ".png");
			if (region == null || region.getWidth() <= 0 || region.getHeight() <= 0) {
				missing.add(name);
			}
		}
		assertTrue("not in any sheet: " + missing, missing.isEmpty());
	}

	@Test
	public void animationFramesAndNamedSheetImagesComeFromTheirSheetWithTheXmlSizes() throws Exception {
		List<String[]> lookups = new ArrayList<String[]>();
		for (Object[] frames : SHEET_FRAMES) {
			for (int i = (Integer) frames[2]; i <= (Integer) frames[3]; i++) {
				lookups.add(new String[] { (String) frames[0], String.format((String) frames[1], i) });
			}
		}
		for (String name : PROLOGUE_NAMES) {
			lookups.add(new String[] { "prologue", name });
		}
		for (String name : PROGRESS_BAR_NAMES) {
			lookups.add(new String[] { "progress-bar", name });
		}

		Map<String, String> xmls = new HashMap<String, String>();
		for (String[] lookup : lookups) {
			String sheet = lookup[0] + ".pvr.ccz";
			String src = lookup[1] + ".png";
			TexturePackTextureRegionLibrary lib = mSheets.getLibByName(sheet);
			assertNotNull(sheet, lib);
			TextureRegion region = lib.get(src);
			assertNotNull(src + " in " + sheet, region);
			// frames are drawn as tiles of the sheet's own texture
			ITexture texture = mSheets.getTextureByName(sheet);
			assertSame(src, texture, region.getTexture());

			if (!xmls.containsKey(lookup[0])) {
				xmls.put(lookup[0], readAsset("gfx/SpriteSheets/" + lookup[0] + "-hd.xml"));
			}
			Matcher size = Pattern.compile("src=\"" + Pattern.quote(src) + "\"[^>]*\\swidth=\"(\\d+)\" height=\"(\\d+)\"")
					.matcher(xmls.get(lookup[0]));
			assertTrue(src, size.find());
			assertEquals(src, Integer.parseInt(size.group(1)), region.getWidth(), 0f);
			assertEquals(src, Integer.parseInt(size.group(2)), region.getHeight(), 0f);
		}
	}

	@Test
	public void mappedSingleImagesAreInAssets() throws Exception {
		for (String name : MAPPED_IMAGES) {
			String path = ResourceLocator.instance().getAssetPath(name + ".png");
			assertNotNull(name, path);
			InputStream in = DreamheightsApplication.getContext().getAssets().open(path);
			assertTrue(path, in.read() != -1);
			in.close();
		}
	}

	private static String readAsset(String path) throws Exception {
		InputStream in = DreamheightsApplication.getContext().getAssets().open(path);
		try {
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		} finally {
			in.close();
		}
	}
}
