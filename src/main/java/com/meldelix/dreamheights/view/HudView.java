package com.meldelix.dreamheights.view;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.social.ZMCEvent;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.menu.AvatarEditorMenu;
import com.meldelix.dreamheights.view.menu.CollectionsContentView;
import com.meldelix.dreamheights.view.menu.ElevatorMenu;
import com.meldelix.dreamheights.view.menu.FriendInfo;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.widget.FtueView;

import java.util.ArrayList;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.BaseEntityUpdateHandler;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;

/**
 * Acts as the widget-layer touch listener and as observer of the menus, dialogs and sub-views it
 * opens, so each close callback can clear the menu-showing flag.
 */
public class HudView implements TouchEventDispatcher.ITouchEventListener, MenuBase.IMenuObserver,
        ElevatorMenu.IElevatorMenuObserver, HudSettingView.IHudSettingViewObserver, HudZItemView.IZItemViewObserver,
        PopupDialog.IPopupDialogObserver {
	private static final String TAG = HudView.class.getSimpleName();
	/**
	 * Mode values for setMode. Tower view shows the currency widgets and settings button, and
	 * skybridge swaps them for the home button and heart label.
	 */
	public static final int MODE_TOWER_VIEW = 1;
	public static final int MODE_SKYBRIDGE = 2;
	private int mMode = MODE_TOWER_VIEW;
	private Rect mSettingButtonRect;
	private Sprite mSettingsButton;
	private AlignedText mCoinsLabel;
	private AlignedText mCashLabel;
	private AlignedText mHeartLabel;
	private TextureRegion mCoinRegion;
	private TextureRegion mCashRegion;
	private TextureRegion mSettingsButtonRegion;
	private TextureRegion mHomeRegion;
	private Sprite mHomeButton;
	private Rect mCashRect;
	private Entity mWidgetContainer;
	/**
	 * Scratch buffers reused on every touch: the raw scene point goes in and the HUD-local point
	 * comes out, so no array is allocated per event.
	 */
	private float[] mTouchPoint = new float[2];
	private float[] mConvertPoint = new float[2];
	/**
	 * Set when a down lands on the settings rect. The matching up acts only when this is set, so a
	 * drag that starts elsewhere and ends on the button does nothing.
	 */
	private boolean mSettingBtnHasDown;
	/**
	 * One hit area shared by both elevator indicators. Whichever indicator loads first creates it,
	 * and both sit at the same position.
	 */
	private RectF mElevatorIndicatorRect;
	private boolean mNormalElevatorShown;
	private boolean mVipElevatorShown;
	private boolean mHasMenuShowing;
	private HUD mHud;
	private HUD mPrologueContainer;
	private MenuBase mFloorMenu;
	private AvatarEditorMenu mAavatarEditor;
	private Entity mMenuContainer;
	private Entity mDialogContainer;
	private HudSettingView mSettingView;
	private HudSettingView.IHudSettingViewDelegate mSettingViewDelegate;
	private HudZItemView.IHudZItemViewDelegate mZItemViewDelegate;
	private HudZItemView mZItemView;

	private Sprite mCoinSprite;
	private Sprite mCashSprite;
	private AnimatedSprite mNormalElevatorIndicator;
	private AnimatedSprite mVipElevatorIndicator;
	private static final String ELEVATOR_INDICATOR_SHEET = "elevator-indicator.pvr.ccz";
	private static final String ELEVATOR_INDICATOR_ANIMATION = "elevator_Indicator00%02d.png";

	private Sprite mTodoSprite;
	private AlignedText mTodoCountLabel;
	private TextureRegion mTodoRegion;
	private RectF mTodoIconRect;
	private boolean mTodoPressed;
	private int mTodoCount;
	private int mCoins;
	private int mCash;
	private int mHeart;
	private Sprite mHeartLabelBackground;
	private AlignedText mfpsText;
	private RectF mDebugRectFForVIP;
	private Rectangle mDebugRectangleForVIP;

	/**
	 * Only stores the starting values and delegates; no graphics exist until loadResources and
	 * loadScene have run, in that order.
	 */
	public HudView(int coins, int cash, int heart, HudSettingView.IHudSettingViewDelegate delegate,
	        HudZItemView.IHudZItemViewDelegate iHudZItemViewDelegate) {
		mCoins = coins;
		mCash = cash;
		mHeart = heart;
		mSettingViewDelegate = delegate;
		mZItemViewDelegate = iHudZItemViewDelegate;
	}

	/**
	 * Must run before loadScene, which reads these regions and calls loadScene on the Z-item view
	 * created here.
	 */
	public void loadResources() {
		mCoinRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("hud_coin.png");
		mCashRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("hud_cash.png");
		mSettingsButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
		        .getRegion("button_config.png");
		mTodoRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("todo-business.png");
		mHomeRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_home-hd.png");
		mZItemView = new HudZItemView(this);
		mZItemView.setDelegate(mZItemViewDelegate);
		mZItemView.loadResources();
	}

	/**
	 * Clears the touch listener and drops both HUDs so loadScene can build fresh ones. The
	 * widget-layer registration made in loadScene is not touched here.
	 */
	public void unloadScene() {
		if (this.mHud != null) {
			this.mHud.detachSelf();
			this.mHud.setOnSceneTouchListener(null);
			this.mHud = null;
		}

		if (this.mPrologueContainer != null) {
			this.mPrologueContainer.detachSelf();
			this.mPrologueContainer = null;
		}
	}

	public void loadScene() {
		mHud = new HUD();
		mWidgetContainer = new Entity();
		mDialogContainer = new Entity();
		mMenuContainer = new Entity();

		// Attach order fixes draw order: widgets first, then menus, then dialogs, so a dialog
		// covers an open menu and both cover the widgets.
		mHud.attachChild(mWidgetContainer);
		mHud.attachChild(mMenuContainer);
		mHud.attachChild(mDialogContainer);

		// Installs this HUD on the tower camera. showPrologue later swaps it out and
		// removePrologue puts it back.
		TowerView.instance().getCamera().setHUD(mHud);
		mSettingView = new HudSettingView(mMenuContainer, mSettingViewDelegate, this);

		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");

		mCoinSprite = new TowerSprite(ContentScale.instance().x(0), ContentScale.instance().yh(0,
		        mCoinRegion.getHeight()), mCoinRegion);
		mWidgetContainer.attachChild(mCoinSprite);

		float x = ContentScale.instance().x(75);
		float y = ContentScale.instance().y(30);
		mCoinsLabel = new AlignedText(x, y, font, "", 16, HorizontalAlign.CENTER);
		mCoinsLabel.setColor(ResourceLocator.BrownText);
		mCoinsLabel.setTextWithFormatedNumber(mCoins);
		mWidgetContainer.attachChild(mCoinsLabel);

		float cashSpriteX = ContentScale.instance().xw(0, mCashRegion.getWidth());
		float cashSpriteY = ContentScale.instance().yh(0, mCashRegion.getHeight());
		mCashSprite = new TowerSprite(cashSpriteX, cashSpriteY, mCashRegion);
		mWidgetContainer.attachChild(mCashSprite);

		x = ContentScale.instance().x(260);
		y = ContentScale.instance().y(30);
		mCashLabel = new AlignedText(x, y, font, "", 8, HorizontalAlign.CENTER);
		mCashLabel.setColor(ResourceLocator.BrownText);
		mCashLabel.setTextWithFormatedNumber(mCash);
		mWidgetContainer.attachChild(mCashLabel);

		// Hit area for the cash sprite in the same HUD-local coordinates onTouch converts into,
		// then grown by the helper to a minimum tap size.
		mCashRect = new Rect((int) cashSpriteX, (int) cashSpriteY,
		        (int) (mCashRegion.getWidth() + cashSpriteX),
		        (int) (mCashRegion.getHeight() + cashSpriteY));

		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mCashRect);

		float settingButtonX = ContentScale.instance().x(128);
		float settingButtonY = ContentScale.instance().yh(0, mSettingsButtonRegion.getHeight());
		mSettingsButton = new TowerSprite(settingButtonX, settingButtonY, mSettingsButtonRegion);
		// Settings hit area, built from the sprite's size and grown by the helper. In skybridge
		// mode it also serves the home button.
		mSettingButtonRect = new Rect((int) settingButtonX, (int) settingButtonY,
		        (int) (mSettingsButton.getWidth() + settingButtonX),
		        (int) ((int) mSettingsButton.getHeight() + settingButtonY));
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mSettingButtonRect);

		mWidgetContainer.attachChild(mSettingsButton);
		// The home button takes the settings button's position and starts hidden, because the two
		// are never shown together.
		mHomeButton = new TowerSprite(mSettingsButton.getX(), mSettingsButton.getY(), mHomeRegion);
		mWidgetContainer.attachChild(mHomeButton);
		mHomeButton.setVisible(false);

		TextureRegion heartLableRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
		        .getRegion("hud_heart-hd.png");
		// The heart badge is anchored to the right edge of the view. It stays hidden until
		// skybridge mode or showHeartLabel shows it.
		mHeartLabelBackground = new TowerSprite(TowerView.instance().getViewWidth() - heartLableRegion.getWidth(), 0,
		        heartLableRegion);
		mWidgetContainer.attachChild(mHeartLabelBackground);
		mHeartLabelBackground.setVisible(false);

		float heartX = 15 * ContentScale.instance().getScaleFactor();
		float heartY = 20 * ContentScale.instance().getScaleFactor();
		mHeartLabel = new AlignedText((mHeartLabelBackground.getWidth() - heartY) / 2, heartX, font, new String(
		        new byte[8], 0, 8), HorizontalAlign.CENTER);
		mHeartLabel.setText(String.valueOf(mHeart));
		mHeartLabel.setColor(ResourceLocator.BrownText);
		// Attached to the badge, so its position is relative to the badge and it hides along with
		// it.
		mHeartLabelBackground.attachChild(mHeartLabel);

		x = ContentScale.instance().x(270);
		y = ContentScale.instance().yh(89, mTodoRegion.getHeight());
		mTodoSprite = new TowerSprite(x, y, mTodoRegion);
		mTodoSprite.setZIndex(-1);
		mWidgetContainer.attachChild(mTodoSprite);
		mWidgetContainer.sortChildren(false);

		mTodoIconRect = new RectF(x, y, mTodoSprite.getWidth() + x, mTodoSprite.getHeight() + y);
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mTodoIconRect);

		x = 25 * ContentScale.instance().getScaleFactor();
		y = 20 * ContentScale.instance().getScaleFactor();
		IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
		mTodoCountLabel = new AlignedText(x, y, labelFont, "", 2, HorizontalAlign.LEFT);
		mTodoSprite.attachChild(mTodoCountLabel);
		mTodoSprite.setVisible(false);

		mZItemView.loadScene();
		mWidgetContainer.attachChild(mZItemView);

		// HUD touches are handed to the shared dispatcher tagged as HUD-sourced. This view
		// registers itself on the widget layer just below.
		mHud.setOnSceneTouchListener(new Scene.IOnSceneTouchListener() {
			@Override
			public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
				return TouchEventDispatcher.getInstance().processTouchEvent(pSceneTouchEvent, TouchEventDispatcher.SOURCE_HUD);
			}
		});
		TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.WIDGET_TOUCH_LAYER, this);

	}

	@Override
	public boolean onTouch(TouchEvent event) {
		boolean ret = true;
		mTouchPoint[0] = event.getX();
		mTouchPoint[1] = event.getY();
		mHud.convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);

		if (mMode == MODE_TOWER_VIEW) {
			if (event.isActionDown()) {
				mSettingBtnHasDown = false;
				if (mSettingButtonRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					// A down on settings enlarges it as press feedback. Every up in tower view
					// resets the scale, wherever it lands.
					mSettingsButton.setScale(1.1f);
					mSettingBtnHasDown = true;
					return ret;
				} else if (mCashRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					// Downs on cash and on the elevator indicator are consumed with no feedback,
					// so the Z-item view does not see them; the action happens on the up.
					return ret;
				} else if (mTodoIconRect != null && mTodoSprite.isVisible()
				        && mTodoIconRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					if (!mTodoPressed) {
						mTodoPressed = true;
						mTodoSprite.setScale(1.05f);
					}
					return ret;
				} else if (((mNormalElevatorShown || mVipElevatorShown) && mElevatorIndicatorRect != null && mElevatorIndicatorRect
				        .contains((int) mConvertPoint[0], (int) mConvertPoint[1]))) {
					return ret;
				}
			} else if (event.isActionUp()) {
				mSettingsButton.setScale(1.0f);
				// Settings opens only when both the down and the up fell inside its rect.
				if (mSettingBtnHasDown
				        && mSettingButtonRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					showSettingMenu();
					return ret;
				} else if (mCashRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					showProductsView();
					return ret;
				} else if (mTodoIconRect != null && mTodoSprite.isVisible() && mTodoPressed
				        && mTodoIconRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					mTodoPressed = false;
					mTodoSprite.setScale(1.0f);
					mSettingView.onTodoIconClicked();
				} else if (((mNormalElevatorShown || mVipElevatorShown) && mElevatorIndicatorRect != null && mElevatorIndicatorRect
				        .contains((int) mConvertPoint[0], (int) mConvertPoint[1]))) {
					// Tapping an indicator hides both indicators before handing off to the setting
					// view.
					hideElevatorIndicator();
					mSettingView.onElevatorIndicatorClicked();
				}
			}
		} else if (mMode == MODE_SKYBRIDGE) {
			if (event.isActionDown()) {
				mSettingBtnHasDown = false;
				if (mSettingButtonRect.contains((int) mConvertPoint[0], (int) mConvertPoint[1])) {
					mSettingBtnHasDown = true;
					return ret;
				}
			} else if (event.isActionUp() && mSettingBtnHasDown) {
				DreamheightsStatsManager.getInstance().t_count("hud_clicks", "homebutton", "", "", "", "", "1");
				TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
				mSettingView.onHomeButtonClick();
				mZItemView.closeMenus();
				return ret;
			}
		}
		ret = ret && mZItemView.onTouch(event, this);
		return ret;
	}

	/**
	 * No gesture or double-tap listener and no fixed touch regions are offered to the dispatcher;
	 * only onTouch handles input.
	 */
	@Override
	public GestureDetector.OnGestureListener getGestureListener() {
		return null;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
		return null;
	}

	@Override
	public Rect[] getTouchRegion() {
		return null;
	}

	@Override
	public void onMenuClose(MenuBase menu) {
		// Detaches from the floor menu only when the closing menu is the current one. A null menu
		// clears the avatar editor reference, and the flag is cleared in every case.
		if (menu == mFloorMenu && mFloorMenu != null) {
			mFloorMenu.removeMenuObserver(this);
			mFloorMenu = null;
		}
		if (menu == null) {
			mAavatarEditor = null;
		}
		mHasMenuShowing = false;
	}

	@Override
	public void onElevatorMenuClosed() {
		mHasMenuShowing = false;
	}

	@Override
	public void onSettingMenuClosed() {
		mHasMenuShowing = false;
	}

	@Override
	public void onZItemMenuClosed() {
		mHasMenuShowing = false;
	}

	@Override
	public void onPopupDialogClosed() {
		mHasMenuShowing = false;
	}

	public void closeSettingMenu() {
		mSettingView.closeMenu();
		mHasMenuShowing = false;
	}

	public void hideElevatorMenu() {
		ElevatorMenu.instance().hideMenu();
		mHasMenuShowing = false;
	}

	/**
	 * Closes, in this order, the floor menu, the avatar editor, the settings menu and the Z menus.
	 * The elevator, settings, floor and avatar show methods call it first, so those never stack.
	 * The elevator menu is not closed here.
	 */
	public void closeMenus() {
		if (mFloorMenu != null) {
			mFloorMenu.close();
		}

		if (mAavatarEditor != null) {
			mAavatarEditor.closeMenu();
		}

		closeSettingMenu();
		mZItemView.closeZMenu();
		mZItemView.closeMenus();
		mHasMenuShowing = false;
	}

	public void showElevatorMenu(ElevatorMenu.IElevatorAction elevator) {
		closeMenus();
		hideElevatorIndicator();
		ElevatorMenu.instance().showMenu(mHud, elevator, this);
		mHasMenuShowing = true;
		// The FTUE stats event is sent only when the controller reports that it showed this step.
		if (DreamheightsApplication.getController().showFtue("FtueShowNewResident")) {
			DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "02_rider", "complete", "", "", "1");
		}
	}

	public void showSettingMenu() {
		closeMenus();
		mSettingView.showMenu();
		mHasMenuShowing = true;
	}

	public void refreshCollectionsView(CollectionsContentView.CollectionUpdateData[] delta) {
		mSettingView.refreshCollectionsView(delta);
	}

	public void showProductsView() {
		// Closes only the Z menus and leaves the floor and avatar menus as they are before showing
		// products.
		mZItemView.closeZMenu();
		mZItemView.closeMenus();
		mSettingView.showProductsView();
		mHasMenuShowing = true;

	}

	public void showFloorMenu(MenuBase menu) {
		closeMenus();
		mFloorMenu = menu;
		// Observed so that onMenuClose can release the menu; attached to the menu layer, below
		// dialogs.
		mFloorMenu.addMenuObserver(this);
		mMenuContainer.attachChild(menu);
		mHasMenuShowing = true;
	}

	public void showAvatarEditor(AvatarEditorMenu avatarEditor) {
		closeMenus();
		mAavatarEditor = avatarEditor;
		mAavatarEditor.setObserver(this);
		mMenuContainer.attachChild(avatarEditor);
		mHasMenuShowing = true;
		if (DreamheightsApplication.getController().showFtue("FtueShowRider")) {
			DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "appear", "", "", "1");
		}
	}

	public void showDialog(PopupDialog dialog) {
		// Dialogs do not close menus; they go on the top layer over any open menu.
		mDialogContainer.attachChild(dialog);
		dialog.setObserver(this);
		mHasMenuShowing = true;
	}

	public void showNeighborMenu() {
		mZItemView.showNeighborMenu();
		mHasMenuShowing = true;
	}

	public void showAddNeighborMenu() {
		mZItemView.showNeighborMenu();
		mZItemView.onAddMoreFrinedClick();
		mHasMenuShowing = true;
	}

	public void showZMCMenu() {
		mZItemView.showZMCMenu();
		mHasMenuShowing = true;
	}

	public boolean hasMenuShowing() {
		return mHasMenuShowing;
	}

	@Override
	public void onShowZFullScreenMenu() {
		mHasMenuShowing = true;
	}

	public void showFtueMessage(FtueView control) {
		mHud.attachChild(control);

	}

	/**
	 * Builds the VIP indicator once, lazily, from frames 11 to 20 of the indicator sheet; the
	 * format pads each number to two digits. If the sheet's library is absent, nothing is created.
	 */
	public void loadVipElevatorIndicator() {
		if (mVipElevatorIndicator == null) {
			TexturePackTextureRegionLibrary library = DreamheightsActivity.getInstance().getSpriteSheetManager()
			        .getLibByName(ELEVATOR_INDICATOR_SHEET);
			if (library != null) {
				TextureRegion[] normalElevatorIndicatorRegions;
				normalElevatorIndicatorRegions = new TextureRegion[10];
				for (int i = 0; i < normalElevatorIndicatorRegions.length; i++) {
					normalElevatorIndicatorRegions[i] = library.get(String.format(ELEVATOR_INDICATOR_ANIMATION,
					        i + 10 + 1));
				}
				ITexture elevatorIndicatorTexture = DreamheightsActivity.getInstance().getSpriteSheetManager()
				        .getTextureByName(ELEVATOR_INDICATOR_SHEET);
				TiledTextureRegion tiledRegion = new TiledTextureRegion(elevatorIndicatorTexture,
				        normalElevatorIndicatorRegions);
				// Same position as the normal indicator, so the shared hit rect fits both.
				float y = ContentScale.instance().yh(62, tiledRegion.getHeight());
				float x = ContentScale.instance().x(0);
				mVipElevatorIndicator = new AnimatedSprite(x, y, tiledRegion, DreamheightsActivity.getInstance()
				        .getVertexBufferObjectManager());
				mVipElevatorIndicator.setZIndex(-1);
				mWidgetContainer.attachChild(mVipElevatorIndicator);
				mWidgetContainer.sortChildren(false);
				if (mElevatorIndicatorRect == null) {
					// The hit rect takes the size of the first frame.
					mElevatorIndicatorRect = new RectF(x, y, x + normalElevatorIndicatorRegions[0].getWidth(), y
					        + normalElevatorIndicatorRegions[0].getHeight());
				}

			}
		}
	}

	/**
	 * Marks the VIP indicator shown even in skybridge mode, where it is hidden at once. switchMode
	 * shows it again on return to tower view.
	 */
	public void playVipElevatorIndicator() {
		loadVipElevatorIndicator();
		mVipElevatorIndicator.setVisible(true);
		mVipElevatorIndicator.animate(150, true);
		mVipElevatorShown = true;
		if (mMode == MODE_SKYBRIDGE) {
			mVipElevatorIndicator.setVisible(false);
		}
	}

	/**
	 * Same as the VIP loader but with frames 1 to 10, and the same lazy, once-only creation.
	 */
	public void loadNormalElevatorIndicator() {
		if (mNormalElevatorIndicator == null) {
			TexturePackTextureRegionLibrary library = DreamheightsActivity.getInstance().getSpriteSheetManager()
			        .getLibByName(ELEVATOR_INDICATOR_SHEET);
			if (library != null) {
				TextureRegion[] normalElevatorIndicatorRegions;
				normalElevatorIndicatorRegions = new TextureRegion[10];
				for (int i = 0; i < normalElevatorIndicatorRegions.length; i++) {
					normalElevatorIndicatorRegions[i] = library
					        .get(String.format(ELEVATOR_INDICATOR_ANIMATION, i + 1));
				}
				ITexture elevatorIndicatorTexture = DreamheightsActivity.getInstance().getSpriteSheetManager()
				        .getTextureByName(ELEVATOR_INDICATOR_SHEET);
				TiledTextureRegion tiledRegion = new TiledTextureRegion(elevatorIndicatorTexture,
				        normalElevatorIndicatorRegions);
				float y = ContentScale.instance().yh(62, tiledRegion.getHeight());
				float x = ContentScale.instance().x(0);
				mNormalElevatorIndicator = new AnimatedSprite(x, y, tiledRegion, DreamheightsActivity.getInstance()
				        .getVertexBufferObjectManager());
				mNormalElevatorIndicator.setZIndex(-1);
				mWidgetContainer.attachChild(mNormalElevatorIndicator);
				mWidgetContainer.sortChildren(false);

				if (mElevatorIndicatorRect == null) {
					mElevatorIndicatorRect = new RectF(x, y, x + normalElevatorIndicatorRegions[0].getWidth(), y
					        + normalElevatorIndicatorRegions[0].getHeight());
				}

			}
		}
	}

	public void playNormalElevatorIndicator() {
		loadNormalElevatorIndicator();
		mNormalElevatorIndicator.setVisible(true);
		mNormalElevatorIndicator.animate(150, true);
		mNormalElevatorShown = true;
		if (mMode == MODE_SKYBRIDGE) {
			mNormalElevatorIndicator.setVisible(false);
		}
	}

	/**
	 * Only indicators marked shown are stopped and hidden. Clearing their flags keeps switchMode
	 * from bringing them back.
	 */
	public void hideElevatorIndicator() {
		if (mVipElevatorIndicator != null && mVipElevatorShown) {
			mVipElevatorIndicator.stopAnimation();
			mVipElevatorIndicator.setVisible(false);
			mVipElevatorShown = false;
		}
		if (mNormalElevatorIndicator != null && mNormalElevatorShown) {
			mNormalElevatorIndicator.stopAnimation();
			mNormalElevatorIndicator.setVisible(false);
			mNormalElevatorShown = false;
		}

	}

	/**
	 * The label counts from the old value over several frames, while the field takes the new value
	 * at once.
	 */
	public void setCoins(int coins) {
		updateNumber(mCoinsLabel, mCoins, coins);
		mCoins = coins;
	}

	public void setCash(int cash) {
		updateNumber(mCashLabel, mCash, cash);
		mCash = cash;
	}

	public void setHeart(int heart) {
		updateNumber(mHeartLabel, mHeart, heart);
		mHeart = heart;
	}

	/**
	 * The step is a hundredth of the change, truncated toward zero, with at least one unit per
	 * frame in the direction of the change. Example: 250 to 1000 steps by 7 and reaches 1000 on
	 * update 108 through the clamp. 1000 to 950 gives -50/100 = 0, so it steps by -1 for 50
	 * updates. An unchanged value adds no handler.
	 */
	private void updateNumber(Text text, int oldValue, int value) {
		if (oldValue != value) {
			int increment = (value - oldValue) / 100;
			if (increment == 0) {
				increment = value > oldValue ? 1 : -1;
			}

			IUpdateHandler handler = new NumberUpdateListener(text, oldValue, increment, value);
			text.registerUpdateHandler(handler);
		}
	}

	public void changeUserSessionInfo(boolean login, String displayName, String towerCode, String azid) {
		mSettingView.changeUserSessionInfo(login, displayName, azid);
		if (mZItemView != null) {
			mZItemView.setSelfTowerCode(towerCode);
		}
	}

	public void changeFacebookPicture(boolean login, TextureRegion picture) {
		mSettingView.changeFacebookPicture(login, picture);
	}

	public void changeNeighborMapSelfPicture(boolean login, TextureRegion region) {
		if (mZItemView != null) {
			mZItemView.changeSelfFacebookPicture(login, region);
		}
	}

	public void changeNeighborMapButtonState(boolean login) {
		if (mZItemView != null) {
			mZItemView.changeNeighborMapButtonState(login);
		}
	}

	public void showTodo(int totalNum) {
		// The icon is made visible only in tower view, even for a count of zero. The count is
		// stored in any mode, so switchMode can show the icon later.
		if (mTodoSprite.isVisible() == false && mMode == MODE_TOWER_VIEW) {
			mTodoSprite.setVisible(true);
		}
		mTodoCount = totalNum;
		mTodoCountLabel.setText(String.valueOf(Math.min(mTodoCount, 99)));
		// The FTUE bubble appears only when there is work, no menu is open, and both the
		// controller and the tower view allow this step. Its y offset is raised by 15 scaled units
		// before display.
		if (totalNum > 0 && !hasMenuShowing()
		        && DreamheightsApplication.getController().ftue()
		        && DreamheightsApplication.getController().showFtue("FtueShowTodoIcons")
		        && TowerView.instance().isTowerFTUEEnabled()) {
			FtueConfig.FtueMessageConfig todoIconMessage = FtueConfig.instance().getMessageConfigByKey(
			        "FtueShowTodoIcons");
			FtueConfig.BubbleConfig bubbleConfig = todoIconMessage.bubble;
			bubbleConfig.yOffset += 15 * ContentScale.instance().getScaleFactor();

			todoIconMessage.bubble.setText(LocalizationManager.getInstance().translate(
			        "Main", "FtueShowTodoIcons"));
			FtueController.instance().showFtueMessage(todoIconMessage, FtueView.DEFAULT_LOCATOR);
		}
	}

	public void decreaseTodoCount() {
		// Clamps at zero. At zero the icon hides and the label keeps its last text; otherwise the
		// label is refreshed, capped at 99.
		mTodoCount--;
		if (mTodoCount < 0) {
			mTodoCount = 0;
		}
		if (mTodoCount == 0) {
			mTodoSprite.setVisible(false);
		} else {
			mTodoCountLabel.setText(String.valueOf(Math.min(99, mTodoCount)));
		}
	}

	/**
	 * Per-frame counter: each update moves the value one delta toward the target and writes it to
	 * the label. It unregisters itself on arrival, and the entity must be an AlignedText.
	 */
	private static class NumberUpdateListener extends BaseEntityUpdateHandler {
		private int mValue;
		private int mDelta;
		private int mTarget;

		NumberUpdateListener(IEntity pEntity, int pValue, int pDelta, int pTarget) {
			super(pEntity);
			mValue = pValue;
			mDelta = pDelta;
			mTarget = pTarget;
		}

		@Override
		protected void onUpdate(float pSecondsElapsed, IEntity pEntity) {
			// Using min when rising and max when falling stops the last step from overshooting,
			// which the equality test below relies on.
			mValue = mDelta > 0 ? Math.min(mValue + mDelta, mTarget) : Math.max(mValue + mDelta, mTarget);

			AlignedText text = (AlignedText) pEntity;
			text.setTextWithFormatedNumber(mValue);

			if (mValue == mTarget) {
				text.unregisterUpdateHandler(this);
			}
		}
	}

	public void setNeighborList(FriendInfo[] friends) {
		if (mZItemView != null) {
			mZItemView.setNeighborList(friends);
		}
	}

	public void resetNeighborList() {
		if (mZItemView != null) {
			mZItemView.resetNeighborList();
		}
	}

	public void setAppFrinedList(FriendInfo[] friends) {
		if (mZItemView != null) {
			mZItemView.setAppFriendList(friends);
		}
	}

	public void onResendRequestRelpy(ArrayList<Long> list) {
		if (mZItemView != null) {
			mZItemView.onResendRequestRelpy(list);
		}
	}

	public void resetAppFriendList() {
		if (mZItemView != null) {
			mZItemView.resetAppFriendList();
		}
	}

	public void resetPendingNeighborList() {
		if (mZItemView != null) {
			mZItemView.resetPendingNeighborList();
		}
	}

	public void setPendingList(FriendInfo[] pendingFriends) {
		if (mZItemView != null) {
			mZItemView.setPendingFriends(pendingFriends);
		}
	}

	public void setAppFriendListPicture(long zid, TextureRegion region) {
		if (mZItemView != null) {
			mZItemView.setAppFriendListPicture(zid, region);
		}
	}

	public void setZMCEvent(ArrayList<ZMCEvent> events) {
		// A null event list is ignored.
		if (events != null) {
			if (mZItemView != null) {
				mZItemView.setZMCEvent(events);
			}
		}
	}

	public void setWidgetVisible(boolean visiable) {
		mWidgetContainer.setVisible(visiable);
	}

	/**
	 * Any mode is stored and passed to the Z-item view, but only the two known modes change widget
	 * visibility.
	 */
	public void setMode(int mode) {
		mMode = mode;
		mZItemView.setMode(mMode);
		switch (mode) {
			case MODE_TOWER_VIEW:
				switchMode(true);
				break;
			case MODE_SKYBRIDGE:
				switchMode(false);
				break;

		}
	}

	public void removePrologue() {
		// Must follow showPrologue, which created the container. This restores the main HUD on the
		// camera.
		mPrologueContainer.detachSelf();
		mPrologueContainer = null;
		mHud.setVisible(true);
		TowerView.instance().getCamera().setHUD(mHud);
	}

	public void showPrologue(final PrologueView prologue) {
		// Hides the main HUD and makes a separate HUD holding the prologue the camera's HUD until
		// removePrologue.
		mHud.setVisible(false);
		mPrologueContainer = new HUD();
		mPrologueContainer.attachChild(prologue);

		TowerView.instance().getCamera().setHUD(mPrologueContainer);

	}

	public void setFacebookButtonEnable(boolean enable) {
		mSettingView.setFacebookButtonEnable(enable);
		if (mZItemView != null) {
			mZItemView.setFacebookButtonEnable(enable);
		}

	}

	public void setAddTowerCodeButtonEnable(boolean enable) {
		if (mZItemView != null) {
			mZItemView.setAddTowerCodeButtonEnable(enable);
		}

	}

	public void onAddTowerCodeTimeout() {
		if (mZItemView != null) {
			mZItemView.onAddTowerCodeTimeout();
		}
	}

	public void setSelfTowerCode(String towerCode) {
		// A null code is ignored.
		if (towerCode != null) {
			mZItemView.setSelfTowerCode(towerCode);
		}
	}

	public void onTowerCodeResult(boolean result, final int status, String code) {
		if (mZItemView != null) {
			mZItemView.onTowerCodeResult(result, status, code);
		}
	}

	public void setSvnVersion(String version) {
		mSettingView.setSvnVersion(version);
	}

	private void switchMode(final boolean visiable) {
		mCoinsLabel.setVisible(visiable);
		mCashLabel.setVisible(visiable);
		mCoinSprite.setVisible(visiable);
		mCashSprite.setVisible(visiable);
		mSettingsButton.setVisible(visiable);
		if (visiable == false) {
			mTodoSprite.setVisible(false);
		} else if (mTodoCount > 0) {
			mTodoSprite.setVisible(true);
		}
		if (mNormalElevatorIndicator != null) {
			if (visiable == false) {
				mNormalElevatorIndicator.setVisible(false);
			} else {
				if (mNormalElevatorShown) {
					mNormalElevatorIndicator.setVisible(true);
				}
			}
		}
		if (mVipElevatorIndicator != null) {
			if (visiable == false) {
				mVipElevatorIndicator.setVisible(false);
			} else {
				if (mVipElevatorShown) {
					mVipElevatorIndicator.setVisible(true);
				}
			}
		}
		mHomeButton.setVisible(!visiable);

		mHeartLabelBackground.setVisible(visiable ? false : true);
	}

	public void showHeartLabel(boolean shouldShow) {
		// Overrides the heart visibility set by switchMode until the next mode change.
		mHeartLabelBackground.setVisible(shouldShow);
	}

	public void setZMCNumber(int number) {
		mZItemView.setZMCNumber(number);
	}
}
