/*
 * Draws the HUD's Z button and manages what it opens. In mode 1 a tap plays a six-frame pop-up
 * animation that reveals a message button, a promotion button and a neighbor button. In mode 2 the
 * same spot acts as a social button that opens the neighbor menu directly. loadResources must run
 * before loadScene, and the pop-up sprites, their hit rects and the pop-up message badge are built
 * lazily on the first showZMenu. onTouch drives everything, with mZMenuShowing and mZMenuAnimating
 * gating input until onAnimationFinished settles the visible state. The neighbor and message menus
 * are full-screen menus built anew on each open: user actions leave through IHudZItemViewDelegate,
 * results come back through the public setters, and onMenuClose drops the neighbor views again.
 */
package com.meldelix.dreamheights.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.DreamHeightsSocialController;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.dreamheights.model.DreamheightsConfig;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.social.DreamheightsSocialManager;
import com.meldelix.dreamheights.social.ZMCEvent;
import com.meldelix.dreamheights.social.ZMCManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.menu.FriendInfo;
import com.meldelix.dreamheights.view.menu.FullScreenMenu;
import com.meldelix.dreamheights.view.menu.IconTabCellView;
import com.meldelix.dreamheights.view.menu.MenuBase;
import com.meldelix.dreamheights.view.menu.NeighborFromFacebookContentView;
import com.meldelix.dreamheights.view.menu.NeighborFromTowercodeContentView;
import com.meldelix.dreamheights.view.menu.NeighborMapContentView;
import com.meldelix.dreamheights.view.menu.NeighborPendingRequestContentView;
import com.meldelix.dreamheights.view.menu.ZMCInboxContentView;
import com.meldelix.sdk.msc.XPromoActivity;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;

/**
 * Scene entity that owns the Z button. It listens to its own pop-up animations and acts as
 * delegate and observer for the full-screen menus and neighbor content views it builds.
 */
public class HudZItemView extends Entity implements AnimatedSprite.IAnimationListener,
        NeighborMapContentView.INeighborMapButtonDelegate,
        NeighborFromFacebookContentView.INeighborFromFacebookButtonDelegate,
        NeighborPendingRequestContentView.IResendNeighborRequestDelegate, FullScreenMenu.IFullScreenMenuDelegate,
        MenuBase.IMenuObserver, NeighborFromTowercodeContentView.ITowerCodeNeighborDelegate {

    /**
     * Told when one of the full-screen menus opens, and when the pop-up menu is closed from the Z
     * button or an observed full-screen menu closes.
     */
    public interface IZItemViewObserver {
        public void onShowZFullScreenMenu();

        public void onZItemMenuClosed();
    }

    /**
     * Receives the user's requests from the neighbor and message menus. The answers come back
     * through this view's setters, such as setNeighborList, setAppFriendList and
     * onTowerCodeResult, which forward to whichever content view is currently built.
     */
    public interface IHudZItemViewDelegate {
        public void onConnectRequest();

        public void onSendNeighborRequest(ArrayList<Long> requests);

        public void onNeighborTabSelected();

        public void onAppFriendsTabSelected();

        public void onTowerCodeTabSelected();

        public void onPendingNeighborTabSelected();

        public void onZItemMenuCreated();

        public void onZMCMessageViewCreated();

        public void onResendNeighborRequest(long reciverZId);

        public void requestSelfFacebookPicture();

        public void onTowerCodeAddRequest(String towerCode);
    }

    ///////////////////////////////////////////
    // Member fields
    ///////////////////////////////////////////
    // Z button
    private static final String ANIMATION_FRAME_FORMAT = "zbutton%04d.png";
    /**
     * Frames are looked up as zbutton0001.png through zbutton0006.png, since initZMenuAnimation
     * formats index i + 1 for i from 0 to 5.
     */
    private static final int ANIMATION_FRAME_COUNT = 6;
    private TextureRegion mZButtonRegion;
    private TextureRegion mSocialButtonRegion;
    private TextureRegion mMinifyButtonRegion;
    private TextureRegion mFriendButtonRegion;
    private TextureRegion mDogButtonRegion;
    private TextureRegion mZMCButtonRegion;
    private TextureRegion mZMCNumberRegion;
    private Sprite mZButton;
    private Sprite mMinifyButton;
    private Sprite mZBtnZMCLable;
    private AlignedText mZBtnZMCNumber;
    private Sprite mZMCButton;
    private Sprite mZMCLable;
    private AlignedText mZMCNumber;
    private Sprite mDogButton;
    private Sprite mFriendButton;
    private Sprite mSocialButton;
    /**
     * Set when showZMenu starts and cleared when closeZMenu starts. Because it flips before the
     * animation plays, onAnimationFinished uses it to tell which of the two animations just ended.
     */
    private boolean mZMenuShowing;
    /**
     * True while either animation plays; showZMenu, closeZMenu and every mode 1 touch are ignored
     * until onAnimationFinished clears it.
     */
    private boolean mZMenuAnimating;
    private AnimatedSprite mZMenuPopupAnimation;
    private AnimatedSprite mZMenuCloseAnimation;
    /**
     * Hit area shared by the Z button and the social button, which sit at the same position. It is
     * built from the region size, so the 1.1 press scale does not widen it.
     */
    private Rect mZButtonRect;
    /**
     * These three rects are built in initZMenuAnimation, so they are null until the first
     * showZMenu. onTouch reads them only while mZMenuShowing is true, which implies they exist.
     */
    private Rect mDogButtonRect;
    private Rect mFriendButtonRect;
    private Rect mZMCButtonRect;

    /**
     * Content views of the neighbor menu. They exist only between showNeighborMenu and onMenuClose
     * for that menu, and every setter that uses them checks for null.
     */
    private NeighborMapContentView mNeiborContentView;
    private NeighborFromFacebookContentView mFacebookContentView;
    private NeighborFromTowercodeContentView mTowerCodeContentView;
    private NeighborPendingRequestContentView mPendingRequestContentView;
    private ZMCInboxContentView mMessageContentView;
    private FullScreenMenu mMenu;
    /**
     * Last message menu built; unlike mMenu it is not cleared when the menu closes.
     */
    private FullScreenMenu mZMCMenu;

    private IZItemViewObserver mObserver;
    private IHudZItemViewDelegate mDelegate;

    /**
     * Tab positions follow the order in which showNeighborMenu adds tab cells and content views.
     * Changing one without the other makes onTabSelectChanged and the tab checks in
     * setAppFriendList and onResendRequestRelpy point at the wrong tab.
     */
    private final int NEIGHBOR_TAB_INDEX = 0;
    private final int APP_FRIENDS_TAB_INDEX = 1;
    private final int TOWER_CODE_TAB_INDEX = 2;
    private final int PENDING_NEIGHBOR_TAB_INDEX = 3;

    /**
     * 1 selects the Z button with its pop-up menu, 2 the social button that opens the neighbor
     * menu directly; setMode and onTouch act on no other values.
     */
    private int mMode = 1;
    /**
     * Set on a mode 2 press inside the button rect, so a release opens the menu only when both the
     * press and the release landed inside it.
     */
    private boolean mHasDown;

    ///////////////////////////////////////////
    // Constructors, Finalizers, and Factories
    ///////////////////////////////////////////
    public HudZItemView(IZItemViewObserver observer) {
        // Only the observer is set here. loadResources and then loadScene must follow before
        // setMode or onTouch, which use the sprites and rect they create; the delegate is optional
        // and null-checked.
        mObserver = observer;
    }

    ///////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////
    public void loadResources() {
        // Regions come from the activity's shared sprite sheet manager. loadScene and
        // initZMenuAnimation read these fields, so this has to run first.
        mZButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_social.png");
        mSocialButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_social.png");
        mMinifyButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_collapse.png");
        mFriendButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_neighbor.png");
        mDogButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_dog.png");
        mZMCButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_zmc.png");
        mZMCNumberRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("zmc_number_bk.png");
    }

    /**
     * Creates the Z button with its badge, the social button over the same spot, the collapse
     * button centred on them, and the shared hit rect; the pop-up parts wait for
     * initZMenuAnimation.
     */
    public void loadScene() {
        float uiX;
        float uiY;
        float width;
        float height;
        float lableX;

        uiX = ContentScale.instance().x(176);
        uiY = ContentScale.instance().yh(0, mZButtonRegion.getHeight());
        mZButton = new TowerSprite(uiX, uiY, mZButtonRegion);
        // Places the message badge flush with the Z button's right edge, in the button's own
        // coordinates. For example, a 90-wide button and a 30-wide badge give x 60 at y 0.
        lableX = mZButton.getWidth() - mZMCNumberRegion.getWidth();

        mZBtnZMCLable = new TowerSprite(lableX, 0, mZMCNumberRegion);
        mZButton.attachChild(mZBtnZMCLable);
        // The count text is centred horizontally on the badge and sits 3 scaled units below its
        // top. It starts as a placeholder and stays hidden until setZMCNumber or
        // initZMenuAnimation finds unread messages.
        mZBtnZMCNumber = new AlignedText(mZBtnZMCLable.getWidth() / 2, 3 * ContentScale.instance().getScaleFactor(),
                ResourceLocator.instance().getFont("Bryant-Bold"), "00", HorizontalAlign.CENTER);
        mZBtnZMCNumber.setColor(ResourceLocator.RedText);
        mZBtnZMCLable.attachChild(mZBtnZMCNumber);
        mZBtnZMCLable.setVisible(false);
        mZBtnZMCNumber.setVisible(false);

        // The social button shares the Z button's position and region size, so mZButtonRect serves
        // both; setMode decides which one shows.
        mSocialButton = new TowerSprite(uiX, uiY, mSocialButtonRegion);
        mSocialButton.setVisible(false);

        width = mZButtonRegion.getWidth();
        height = mZButtonRegion.getHeight();
        mZButtonRect = new Rect((int) uiX, (int) uiY, (int) (uiX + width), (int) (uiY + height));
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mZButtonRect);

        this.attachChild(mZButton);
        this.attachChild(mSocialButton);
        // Centres the collapse button on the Z button: with an 80 by 80 button and a 40 by 40 icon
        // it lands 20 units right of and 20 below the button's corner. The pop-up buttons are
        // later positioned relative to this sprite.
        lableX = uiX + mZButtonRegion.getWidth() / 2 - mMinifyButtonRegion.getWidth() / 2;
        uiY = uiY + mZButtonRegion.getHeight() / 2 - mMinifyButtonRegion.getHeight() / 2;
        mMinifyButton = new TowerSprite(lableX, uiY, mMinifyButtonRegion);
        // Shown only while the pop-up menu is open, in place of the Z button.
        mMinifyButton.setVisible(false);
        this.attachChild(mMinifyButton);
    }

    /**
     * Mode 2 swaps in the social button and mode 1 restores the Z button; any other value is
     * stored without changing visibility. Both sprites must already exist, so loadScene has to run
     * first.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (mMode == 2) {
            mZButton.setVisible(false);
            mSocialButton.setVisible(true);
        } else if (mMode == 1) {
            mZButton.setVisible(true);
            mSocialButton.setVisible(false);
        }
    }

    public void showZMenu(HudView hud) {
        // Ignored while already open or while either animation runs, so repeated taps cannot
        // restart it.
        if (mZMenuShowing || mZMenuAnimating) {
            return;
        }

        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

        // Other HUD menus are closed through the HudView before this one opens.
        hud.closeMenus();

        mZMenuShowing = true;
        mZMenuAnimating = true;
        // The first open builds both animations and the three pop-up buttons.
        if (mZMenuPopupAnimation == null) {
            initZMenuAnimation();
        }
        mZMenuPopupAnimation.setVisible(true);
        mZMenuCloseAnimation.setVisible(false);
        // Plays at 30 milliseconds per frame without looping, so the six frames take about 180 ms;
        // onAnimationFinished on this view is called when it ends.
        mZMenuPopupAnimation.animate(30, false, this);
        DreamheightsStatsManager.getInstance().t_count("hud_clicks", "zbutton", "", "", "", "", "1");
    }

    public void closeZMenu() {

        // Does nothing unless the menu is open and no animation is running.
        if (!mZMenuShowing || mZMenuAnimating) {
            return;
        }
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

        // Clearing mZMenuShowing first tells onAnimationFinished that the reverse animation is the
        // one ending.
        mZMenuShowing = false;
        mZMenuAnimating = true;
        if (mZMenuCloseAnimation == null) {
            initZMenuAnimation();
        }
        // The pop-up buttons hide at once rather than waiting for the reverse animation.
        mZMCButton.setVisible(false);
        mDogButton.setVisible(false);
        mFriendButton.setVisible(false);
        mZMenuPopupAnimation.setVisible(false);
        mZMenuCloseAnimation.setVisible(true);
        mZMenuCloseAnimation.animate(30, false, this);
    }

    /**
     * Returns true when the touch was consumed. In mode 1 every touch is swallowed while an
     * animation runs; a press on the Z button scales it and the collapse button to 1.1, and a
     * release inside the rect toggles the menu. In mode 2 only a press and a release both inside
     * the rect open the neighbor menu.
     */
    public boolean onTouch(TouchEvent sceneTouchEvent, HudView hud) {
        float touchX = sceneTouchEvent.getX();
        float touchY = sceneTouchEvent.getY();

        if (mMode == 1) {
            if (mZMenuAnimating) {
                return true;
            }
            if (sceneTouchEvent.isActionDown()) {
                // Hit tests truncate the touch coordinates to int to match the Rect.
                if (mZButtonRect.contains((int) touchX, (int) touchY)) {
                    mZButton.setScale(1.1f);
                    mMinifyButton.setScale(1.1f);
                    return true;
                }
            } else if (sceneTouchEvent.isActionUp()) {
                // Scale is reset on every release, so a press that slides off the button does not
                // stay enlarged.
                mZButton.setScale(1f);
                mMinifyButton.setScale(1f);
                if (mZButtonRect.contains((int) touchX, (int) touchY)) {
                    if (!mZMenuShowing) {
                        showZMenu(hud);
                    } else {
                        closeZMenu();
                        if (mObserver != null) {
                            mObserver.onZItemMenuClosed();
                        }
                    }
                    return true;
                }
            }

            // Reached by presses, moves and releases outside the Z button, so any of these landing
            // on a pop-up button picks it. Each choice first starts the close animation.
            if (mZMenuShowing) {
                if (mFriendButtonRect.contains((int) touchX, (int) touchY)) {
                    closeZMenu();
                    showNeighborMenu();
                    DreamheightsStatsManager.getInstance().t_count("hud_clicks", "zbutton", "neighborlist", "", "", "", "1");
                    return true;
                }

                if (mDogButtonRect.contains((int) touchX, (int) touchY)) {
                    closeZMenu();
                    launchXPromotePage();
                    return true;
                }

                if (mZMCButtonRect.contains((int) touchX, (int) touchY)) {
                    closeZMenu();
                    showZMCMenu();
                    return true;
                }
            }

        } else if (mMode == 2) {
            if (sceneTouchEvent.isActionDown()) {
                // Cleared on each press so that an earlier press cannot pair with a later release.
                mHasDown = false;
                if (mZButtonRect.contains((int) touchX, (int) touchY)) {
                    mHasDown = true;
                    return true;
                }
            } else if (sceneTouchEvent.isActionUp()) {
                if (mHasDown && mZButtonRect.contains((int) touchX, (int) touchY)) {
                    DreamheightsStatsManager.getInstance().t_count("hud_clicks", "friendbutton", "", "", "", "", "1");
                    showNeighborMenu();
                }
            }
        }
        return false;
    }

    ///////////////////////////////////////////
    // IAnimationListener methods
    ///////////////////////////////////////////
    public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

    }

    public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

    }

    public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
                                        int pInitialLoopCount) {

    }

    /**
     * Called for both animations, and mZMenuShowing tells which one ended. Opening hides the Z
     * button and shows the collapse and pop-up buttons. Closing reverses that and hides the
     * reverse animation, which would otherwise keep drawing its last frame.
     */
    public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
        if (mZMenuShowing) {
            mZButton.setVisible(false);
            // Detaching and reattaching moves the collapse button to the end of the child list, so
            // it draws above the animation sprites and pop-up buttons attached after it in
            // initZMenuAnimation.
            detachChild(mMinifyButton);
            attachChild(mMinifyButton);
            mMinifyButton.setVisible(true);
            mZMCButton.setVisible(true);
            mDogButton.setVisible(true);
            mFriendButton.setVisible(true);
        } else {
            mMinifyButton.setVisible(false);
            mZButton.setVisible(true);
            mZMenuCloseAnimation.setVisible(false);
        }
        // Cleared last, after visibility is settled, so touches resume only once the final state
        // is shown.
        mZMenuAnimating = false;
    }

    /**
     * The delegate may be left unset; every call to it is null-checked.
     */
    public void setDelegate(IHudZItemViewDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Pushes the login state into whichever neighbor content views exist.
     */
    public void changeNeighborMapButtonState(boolean userLogin) {
        if (mNeiborContentView != null) {
            mNeiborContentView.changeFacebookButtonState(userLogin);
        }

        if (mFacebookContentView != null) {
            mFacebookContentView.changeButtonState(userLogin);
        }

        if (mMenu != null) {
            // login to facebook successfully, selected tab maybe not changed, but it's content has been changed. So we must refresh it.
            if (userLogin) {
                // Re-runs the tab handler for the current tab, which also records another
                // tab_click stat and notifies the delegate for that tab again.
                onTabSelectChanged(mMenu.getCurrentTabIndex());

                if (mDelegate != null) {
                    mDelegate.requestSelfFacebookPicture();
                }
            }
        }
    }

    /**
     * Only the neighbor map view receives the player's own picture.
     */
    public void changeSelfFacebookPicture(boolean success, TextureRegion picture) {
        if (mNeiborContentView != null) {
            mNeiborContentView.changeSelfPicture(success, picture);
        }
    }

    /**
     * Ignored while the neighbor menu is not open, since the view is null then.
     */
    public void setNeighborList(FriendInfo[] friendInfos) {
        if (mNeiborContentView != null) {
            mNeiborContentView.setNeighborList(friendInfos);
        }
    }

    public void resetNeighborList() {
        if (mNeiborContentView != null) {
            mNeiborContentView.resetNeighborList();
        }
    }

    public void setAppFriendList(FriendInfo[] friendInfos) {
        // Friend lists are applied only when the app friends tab is current. Results that arrive
        // while the neighbor menu is not open are ignored.
        if (mMenu != null && mMenu.getCurrentTabIndex() == APP_FRIENDS_TAB_INDEX && mFacebookContentView != null) {
            mFacebookContentView.setFacebookAppFriendsList(friendInfos);
        }
    }

    public void onResendRequestRelpy(ArrayList<Long> reciversZId) {
        // Only the first id in the reply is passed on. Replies that arrive while the neighbor
        // menu is not open are ignored.
        if (mMenu == null || mMenu.getCurrentTabIndex() != PENDING_NEIGHBOR_TAB_INDEX) {
            return;
        }

        if (reciversZId != null && mPendingRequestContentView != null) {
            mPendingRequestContentView.onResendReply(reciversZId.get(0));
        }
    }

    public void resetAppFriendList() {
        if (mFacebookContentView != null) {
            mFacebookContentView.resetAppFriendsList();
        }
    }

    public void setPendingFriends(FriendInfo[] pendingFriends) {
        if (mPendingRequestContentView != null) {
            mPendingRequestContentView.setPendingList(pendingFriends);
        }
    }

    public void resetPendingNeighborList() {
        if (mPendingRequestContentView != null) {
            mPendingRequestContentView.resetPendingNeighborList();
        }
    }

    /**
     * The picture is offered, keyed by zId, to each of the three neighbor views that currently
     * exists.
     */
    public void setAppFriendListPicture(long zId, TextureRegion picture) {
        if (mFacebookContentView != null) {
            mFacebookContentView.setFacebookFriendPicture(zId, picture);
        }

        if (mNeiborContentView != null) {
            mNeiborContentView.setFacebookPicture(zId, picture);
        }

        if (mPendingRequestContentView != null) {
            mPendingRequestContentView.setFacebookPicture(zId, picture);
        }
    }

    ///////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////
    private void initZMenuAnimation() {
        // Builds the pop-up animation pair and the three pop-up buttons from the neighbor sprite
        // sheet. It runs once, from the first showZMenu, because both callers check for a null
        // animation and this sets both animations.
        String sheetNameString = "neightbor-sprite-sheet-2.pvr.ccz";

        TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getLibByName(sheetNameString);

        ITexture texture = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getTextureByName(sheetNameString);

        TextureRegion[] animationRegions = new TextureRegion[ANIMATION_FRAME_COUNT];

        for (int i = 0; i < ANIMATION_FRAME_COUNT; i++) {
            animationRegions[i] = lib.get(String.format(ANIMATION_FRAME_FORMAT, i + 1));
        }
        // Both animations share the texture; only the frame order differs.
        TiledTextureRegion tileRegion = new TiledTextureRegion(texture, animationRegions);
        float startPositionX = ContentScale.instance().x(109);
        float startPositionY = ContentScale.instance().yh(-10, animationRegions[0].getHeight());
        mZMenuPopupAnimation = new AnimatedSprite(startPositionX, startPositionY, tileRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mZMenuPopupAnimation.setVisible(false);
        this.attachChild(mZMenuPopupAnimation);

        TextureRegion[] animationReturnRegions = new TextureRegion[ANIMATION_FRAME_COUNT];
        for (int i = 0; i < (ANIMATION_FRAME_COUNT); i++) {
            // Reverses the frames so the close animation plays the sequence backwards: index 0
            // takes frame 5 and index 5 takes frame 0.
            animationReturnRegions[i] = animationRegions[ANIMATION_FRAME_COUNT - 1 - i];
        }
        tileRegion = new TiledTextureRegion(texture, animationReturnRegions);
        mZMenuCloseAnimation = new AnimatedSprite(startPositionX, startPositionY, tileRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mZMenuCloseAnimation.setVisible(false);
        this.attachChild(mZMenuCloseAnimation);

        float buttonX, buttonY, width, height, lableX, lableY;

        // Pop-up buttons are placed up and to the left of the collapse button by offsets
        // multiplied by the scale factor. At a factor of 2 the message button sits 12 units left
        // and 92 units up.
        buttonX = mMinifyButton.getX();
        buttonY = mMinifyButton.getY();

        buttonX = buttonX - 6 * ContentScale.instance().getScaleFactor();
        buttonY = buttonY - 46 * ContentScale.instance().getScaleFactor();
        mZMCButton = new TowerSprite(buttonX, buttonY, mZMCButtonRegion);
        width = mZMCButtonRegion.getWidth();
        height = mZMCButtonRegion.getHeight();
        mZMCButtonRect = new Rect((int) buttonX, (int) buttonY, (int) (buttonX + width), (int) (buttonY + height));
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mZMCButtonRect);
        mZMCButton.setVisible(false);

        // The badge and count positions here are in the message button's own coordinates.
        lableX = 21 * ContentScale.instance().getScaleFactor();
        mZMCLable = new TowerSprite(lableX, 0.0f, mZMCNumberRegion);
        mZMCLable.setVisible(false);
        mZMCButton.attachChild(mZMCLable);
        IFont bFont = ResourceLocator.instance().getFont("Bryant-Bold");
        lableX = 32 * ContentScale.instance().getScaleFactor();
        lableY = 4 * ContentScale.instance().getScaleFactor();
        mZMCNumber = new AlignedText(lableX, lableY, bFont, "00", 4, HorizontalAlign.CENTER);
        mZMCNumber.setColor(ResourceLocator.RedText);
        mZMCNumber.setVisible(false);
        mZMCButton.attachChild(mZMCNumber);

        // Both badges start with the current unread count, because until now setZMCNumber could
        // update only the Z button badge.
        if (ZMCManager.getInstance().getMessageNumber() > 0) {
            mZMCLable.setVisible(true);
            mZMCNumber.setVisible(true);
            mZMCNumber.setText(String.valueOf(ZMCManager.getInstance().getMessageNumber()));
            mZBtnZMCLable.setVisible(true);
            mZBtnZMCNumber.setVisible(true);
            mZBtnZMCNumber.setText(String.valueOf(ZMCManager.getInstance().getMessageNumber()));
        }

        this.attachChild(mZMCButton);

        buttonX = mMinifyButton.getX();
        buttonY = mMinifyButton.getY();
        buttonX = buttonX - 29 * ContentScale.instance().getScaleFactor();
        buttonY = buttonY - 90 * ContentScale.instance().getScaleFactor();
        mDogButton = new TowerSprite(buttonX, buttonY, mDogButtonRegion);
        width = mDogButtonRegion.getWidth();
        height = mDogButtonRegion.getHeight();
        mDogButtonRect = new Rect((int) buttonX, (int) buttonY, (int) (buttonX + width), (int) (buttonY + height));
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mDogButtonRect);
        mDogButton.setVisible(false);
        this.attachChild(mDogButton);

        buttonX = mMinifyButton.getX();
        buttonY = mMinifyButton.getY();
        buttonX = buttonX - 64 * ContentScale.instance().getScaleFactor();
        buttonY = buttonY - 120 * ContentScale.instance().getScaleFactor();
        mFriendButton = new TowerSprite(buttonX, buttonY, mFriendButtonRegion);
        width = mFriendButtonRegion.getWidth();
        height = mFriendButtonRegion.getHeight();
        mFriendButtonRect = new Rect((int) buttonX, (int) buttonY, (int) (buttonX + width), (int) (buttonY + height));
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mFriendButtonRect);

        mFriendButton.setVisible(false);
        this.attachChild(mFriendButton);
    }

    /**
     * Builds a new four-tab neighbor menu on each call and attaches it to this entity. Tabs and
     * content views are added in pairs, in the order fixed by the tab index constants.
     */
    public void showNeighborMenu() {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

        if (mObserver != null) {
            mObserver.onShowZFullScreenMenu();
        }

        int tabCount = 4;
        boolean hasScrollBar = false;

        FullScreenMenu menu = new FullScreenMenu(0, 0, TowerView.instance().getViewWidth(),
                TowerView.instance().getViewHeight(), tabCount, hasScrollBar);
        // mMenu now names this menu, so onMenuClose recognises when it closes and the setters
        // reach its content views.
        mMenu = menu;
        mMenu.setMenuDelegate(this);
        mMenu.addMenuObserver(this);
        this.attachChild(mMenu);

        float cellWidth;
        float cellHeight;
        RectF tabCellRect = mMenu.getTabCellRect();
        RectF contentRect = mMenu.getContentRect();
        cellWidth = tabCellRect.width();
        cellHeight = tabCellRect.height();

        // neighbor map
        IconTabCellView tabIcon = new IconTabCellView(0, 0, cellWidth, cellHeight,
                DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_neighbor_list.png"));
        mMenu.addTabCellView(tabIcon);

        mNeiborContentView = new NeighborMapContentView(0, 0, contentRect.width(), contentRect.height());
        mNeiborContentView.setAddMoreFriendDelegate(this);
        mMenu.addContentView(mNeiborContentView);

        // facebook
        tabIcon = new IconTabCellView(0, 0, cellWidth, cellHeight,
                DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_fb_neighbor.png"));
        mMenu.addTabCellView(tabIcon);

        mFacebookContentView = new NeighborFromFacebookContentView(0, 0, contentRect.width(), contentRect.height());
        mFacebookContentView.setNeighborFromFacebookDelegate(this);
        mMenu.addContentView(mFacebookContentView);

        // tower code add
        tabIcon = new IconTabCellView(0, 0, cellWidth, cellHeight,
                DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_tower_code.png"));
        mMenu.addTabCellView(tabIcon);

        mTowerCodeContentView = new NeighborFromTowercodeContentView(0, 0, contentRect.width(), contentRect.height());
        mTowerCodeContentView.setDelegate(this);
        mMenu.addContentView(mTowerCodeContentView);

        // pending request
        tabIcon = new IconTabCellView(0, 0, cellWidth, cellHeight,
                DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_pending_list.png"));
        mMenu.addTabCellView(tabIcon);

        mPendingRequestContentView = new NeighborPendingRequestContentView(0, 0, contentRect.width(), contentRect.height());
        mPendingRequestContentView.setResendDelegate(this);
        mMenu.addContentView(mPendingRequestContentView);

        // Tab 0 is reported directly rather than through onTabSelectChanged, so opening the menu
        // records no tab_click stat.
        if (mDelegate != null) {
            mDelegate.onZItemMenuCreated();
            mDelegate.onNeighborTabSelected();
        }
    }

    /**
     * Opens the promotion activity with the game id. The account id is added only when it is
     * non-empty. The Facebook zid, user id, token and expiry are added only when the Facebook
     * session is valid and a Facebook zid exists.
     */
    private void launchXPromotePage() {
        DreamheightsStatsManager.getInstance().t_count("hud_clicks", "zbutton", "xpromo", "", "", "", "1");
        Context packageContext = DreamheightsActivity.getInstance();
        Intent intent = new Intent(packageContext, XPromoActivity.class);

        intent.putExtra("gid", DreamheightsConfig.getInstance().getSgsGameId());

        String mzid = UserSessionManager.getInstance().getAzid();
        if (mzid != null && mzid.length() > 0) {
            intent.putExtra("mzid", mzid);
        }

        String zid = UserSessionManager.getInstance().getFBZid();
        if (DreamHeightsSocialController.getInstance().isFacebookSessionValied() && zid != null
                && zid.length() > 0) {
            intent.putExtra("zid", zid);

            DreamheightsSocialManager socialManager = DreamHeightsSocialController.getInstance().getSocialManager();

            // The numeric user id and the expiry are sent as strings.
            intent.putExtra("uid", String.valueOf(socialManager.getCurrentFacebookUser().getId()));
            intent.putExtra("aToken", socialManager.getAccessToken());
            intent.putExtra("exp", String.valueOf(socialManager.getAccessExpires()));
        }

        packageContext.startActivity(intent);
    }

    /**
     * Builds a new one-tab message menu holding the inbox view, then tells the delegate that the
     * view exists; events reach it through setZMCEvent.
     */
    public void showZMCMenu() {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_SWIPE);

        if (mObserver != null) {
            mObserver.onShowZFullScreenMenu();
        }

        DreamheightsStatsManager.getInstance().t_count("hud_clicks", "zbutton", "zmc", "", "", "", "1");

        int tabCount = 1;
        boolean hasScrollBar = false;

        // The ZMC menu gets an observer but no delegate, so its closing reaches onMenuClose only
        // to notify the observer, and mZMCMenu keeps pointing at the last menu built.
        mZMCMenu = new FullScreenMenu(0, 0, TowerView.instance().getViewWidth(),
                TowerView.instance().getViewHeight(), tabCount, hasScrollBar);
        mZMCMenu.addMenuObserver(this);
        this.attachChild(mZMCMenu);

        float cellWidth;
        float cellHeight;
        RectF tabCellRect = mZMCMenu.getTabCellRect();
        RectF contentRect = mZMCMenu.getContentRect();
        cellWidth = tabCellRect.width();
        cellHeight = tabCellRect.height();

        IconTabCellView tabIcon = new IconTabCellView(0, 0, cellWidth, cellHeight,
                DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_neighbor_request.png"));
        mZMCMenu.addTabCellView(tabIcon);

        mMessageContentView = new ZMCInboxContentView(0, 0, contentRect.width(), contentRect.height());
        mZMCMenu.addContentView(mMessageContentView);

        if (mDelegate != null) {
            mDelegate.onZMCMessageViewCreated();
        }
    }

    /**
     * Asks any full-screen menu built so far to close.
     */
    public void closeMenus() {
        if (mMenu != null) {
            mMenu.close();
        }

        if (mZMCMenu != null) {
            mZMCMenu.close();
        }
    }

    ///////////////////////////////////////////
    // Neighbor content view delegate methods
    ///////////////////////////////////////////
    public void onAddMoreFrinedClick() {
        // Valid only while the neighbor menu is open, since mMenu is null otherwise; the content
        // view that calls this exists only then.
        mMenu.selectTab(APP_FRIENDS_TAB_INDEX);
    }

    public void onTowerCodeButtonClick() {
        mMenu.selectTab(TOWER_CODE_TAB_INDEX);
    }

    public void onConnectClick() {
        if (mDelegate != null) {
            mDelegate.onConnectRequest();
        }
    }

    public void onAddSelectedFriendsRequest(ArrayList<Long> reciversFbId) {
        if (mDelegate != null) {
            mDelegate.onSendNeighborRequest(reciversFbId);
        }
    }

    public void onInviteFacebookFrineds() {
        // The invite dialog is posted to the Android UI thread, where dialogs have to be shown;
        // the stat below is recorded without waiting for it.
        DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DreamHeightsSocialController.getInstance().popupAddRequestDialog();
            }
        });

        DreamheightsStatsManager.getInstance().t_count("neighbor_request", "sendfb_click", "", "", "", "", "1");
    }

    /**
     * The badge count follows the list size even when the inbox view is not built, and an empty
     * list hides the badges.
     */
    public void setZMCEvent(ArrayList<ZMCEvent> zmcEvents) {
        if (mMessageContentView != null) {
            mMessageContentView.setZMCEvent(zmcEvents);
        }

        setZMCNumber(zmcEvents.size());
    }

    ///////////////////////////////////////////
    // IResendNeighborRequestDelegate methods
    ///////////////////////////////////////////
    public void onResendRequest(long uid) {
        if (mDelegate != null) {
            mDelegate.onResendNeighborRequest(uid);
        }

        DreamheightsStatsManager.getInstance().t_count("neighbor_request", "pending_resend", "", "", "", "", "1");
    }

    ///////////////////////////////////////////
    // IFullScreenMenuDelegate methods
    ///////////////////////////////////////////
    public void onTabSelectChanged(int selectedTab) {
        // The stat uses selectedTab as an index into ZMENU_TABS and is recorded even when no
        // delegate is set.
        DreamheightsStatsManager.getInstance().t_count("tab_click", "neighborlist", DreamheightsStatsManager.StatsConstants.ZMENU_TABS[selectedTab], "", "", "", "1");
        if (mDelegate == null) {
            return;
        }

        switch (selectedTab) {
        case NEIGHBOR_TAB_INDEX:
            mDelegate.onNeighborTabSelected();
            break;

        case APP_FRIENDS_TAB_INDEX:
            mDelegate.onAppFriendsTabSelected();
            break;

        case TOWER_CODE_TAB_INDEX:
            mDelegate.onTowerCodeTabSelected();
            break;

        case PENDING_NEIGHBOR_TAB_INDEX:
            mDelegate.onPendingNeighborTabSelected();
            break;
        }
    }

    /**
     * Called for both the neighbor and message menus. Only the neighbor menu's views are detached
     * and nulled, which turns the related setters into no-ops until showNeighborMenu runs again;
     * the observer hears about every close.
     */
    public void onMenuClose(MenuBase menu) {
        if (menu == mMenu) {
            mNeiborContentView.detachChildren();
            mNeiborContentView = null;

            mFacebookContentView.detachChildren();
            mFacebookContentView = null;

            mPendingRequestContentView.detachChildren();
            mPendingRequestContentView = null;

            mTowerCodeContentView.detachChildren();
            mTowerCodeContentView = null;

            menu.removeMenuObserver(this);
            mMenu = null;
        }

        if (mObserver != null) {
            mObserver.onZItemMenuClosed();
        }
    }

    /**
     * Returns the Z button's rect object itself, so a caller that changes it moves the hit area.
     */
    public Rect getTouchRect() {
        return mZButtonRect;
    }

    public void setSelfTowerCode(String towerCode) {
        if (mTowerCodeContentView != null) {
            mTowerCodeContentView.setSelfTowerCode(towerCode);
        }
    }

    /**
     * Tower code results are forwarded only while the tower code view exists.
     */
    public void onTowerCodeResult(boolean success, int errorCode, String towerName) {
        if (mTowerCodeContentView != null) {
            mTowerCodeContentView.onTowerCodeResult(success, errorCode, towerName);
        }
    }

    public void onAddTowerCodeRequest(String towerCode) {
        if (mDelegate != null) {
            mDelegate.onTowerCodeAddRequest(towerCode);
        }
    }

    public void onAddTowerCodeTimeout() {
        if (mTowerCodeContentView != null) {
            mTowerCodeContentView.onAddTowerCodeTimeout();
        }
    }

    public void setFacebookButtonEnable(boolean enable) {
        if (mNeiborContentView != null) {
            mNeiborContentView.setFacebookLoginButtonEnable(enable);
        }

        if (mFacebookContentView != null) {
            mFacebookContentView.setFacebookLoginButtonEnable(enable);
        }
    }

    public void setAddTowerCodeButtonEnable(boolean enable) {
        if (mTowerCodeContentView != null) {
            mTowerCodeContentView.setAddButtonEnable(enable);
        }
    }

    /**
     * Zero hides both badges, and any other value shows the count on both; a count of 12 sets both
     * texts to "12". The pop-up badge is skipped until initZMenuAnimation creates it.
     */
    public void setZMCNumber(int number) {
        String numStr;

        if (number == 0) {
            if (mZMCLable != null) {
                mZMCLable.setVisible(false);
                mZMCNumber.setVisible(false);
            }

            mZBtnZMCLable.setVisible(false);
            mZBtnZMCNumber.setVisible(false);
        } else {
            numStr = String.valueOf(number);

            if (mZMCLable != null) {
                mZMCLable.setVisible(true);
                mZMCNumber.setVisible(true);
                mZMCNumber.setText(numStr);
            }

            mZBtnZMCLable.setVisible(true);
            mZBtnZMCNumber.setVisible(true);
            mZBtnZMCNumber.setText(numStr);
        }
    }
}
