/*
 * Builds an elevator control panel and shows it as a child MenuScene over a level scene. A lazily
 * created singleton loads its sprite regions and builds the scene once. showMenu then binds the
 * panel to a main scene, an elevator action and an optional observer, fills the header from the
 * elevator's title and description, turns off touch dispatch and registers for the back key.
 * Holding the up or down button drives the elevator until it is released. Exit, upgrade or back
 * all end in hideMenu, which undoes showMenu, resets the elevator and notifies the observer once.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;

import java.util.ArrayList;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.MenuScene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.entity.scene.menu.item.SpriteMenuItem;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.FontUtils;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Serves as its own menu click listener and hard-key listener, so every way of closing the panel
 * goes through hideMenu.
 */
public class ElevatorMenu implements HardKeyManager.IHardKeyListener, MenuScene.IOnMenuItemClickListener {
    /**
     * moveup and movedown run while the up or down button is held, idle runs on release, and reset
     * runs whenever the menu hides. A null title hides the header, and description is read only
     * when title is non-null.
     */
    public interface IElevatorAction {
        void moveup();
        void movedown();
        void idle();
        void reset();
        String title();
        String description();
    }
    
    /**
     * Called at most once per showMenu, because hideMenu clears the reference after notifying.
     */
    public interface IElevatorMenuObserver {
        void onElevatorMenuClosed();
    }

    /**
     * volatile makes the double-checked locking in instance() publish a fully built menu to other
     * threads.
     */
    private static volatile ElevatorMenu mInstance;

    private ElevatorMenu() {}

    /**
     * Loads regions and builds the scene before assigning mInstance, so no caller ever sees a
     * half-built menu. Construction reads DreamheightsActivity, TowerView and ContentScale, so
     * they must be ready by the first call.
     */
    public static ElevatorMenu instance() {
        if (mInstance == null) {
            synchronized (ElevatorMenu.class) {
                if (mInstance == null) {
                    ElevatorMenu menu = new ElevatorMenu();
                    // Load resources.
                    menu.loadResources();
                    // Create menu.
                    menu.createMenu();
                    mInstance = menu;
                }
            }
        }
        return mInstance;
    }

    /**
     * Only drops the cached menu, so the next instance() reloads regions and rebuilds the scene. A
     * menu that is showing is neither hidden nor detached here.
     */
    public static void reset() {
        mInstance = null;
    }

    /**
     * Per AndEngine's setChildScene arguments, the level beneath keeps drawing and updating, but
     * touch is modal to the elevator scene.
     */
    public void showMenu(final Scene mainScene, IElevatorAction elevator, IElevatorMenuObserver observer) {
        mMainScene = mainScene;
        mElevator = elevator;
        mObserver = observer;

        mMainScene.setChildScene(mScene, false, false, true);

        // show header
        if (mElevator.title() == null) {
            mHeader.setVisible(false);
        } else {
            mHeaderTitle.setText(mElevator.title());

            // update header description
            ArrayList<CharSequence> tmpList = new ArrayList<CharSequence>();
            IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
            Text.TextOptions.AutoWrap option = ResourceLocator.instance().isCJKLocale() ? 
                    Text.TextOptions.AutoWrap.LETTERS : Text.TextOptions.AutoWrap.WORDS;
            // Wraps the description at the default label width only to count the lines; two or
            // fewer fit the label built in createMenu.
            ArrayList<CharSequence> lines = FontUtils.splitLines(
                    font,
                    mElevator.description(), 
                    tmpList, 
                    option,
                    maxDescriptionWidth);
            if (lines.size() <= 2) {
                // no need to change
                mHeaderLabel.setText(mElevator.description());
            } else {
                // widen the wrap width until the text fits in three lines, then scale it down
                float newMaxWidth = maxDescriptionWidth * lines.size() / 2.0f;
                float factor = 0.75f;
                // splitLines is given the list and returns it filled, so it is emptied before each
                // pass so that line counts from the last pass don't pile up.
                lines.clear();
                lines = FontUtils.splitLines(
                        font,
                        mElevator.description(), 
                        lines, 
                        option,
                        newMaxWidth * factor);
                while (lines.size() > 3) {
                    factor += (1 - factor) / 2;
                    lines.clear();
                    lines = FontUtils.splitLines(
                            font,
                            mElevator.description(), 
                            lines, 
                            option,
                            newMaxWidth * factor);
                }

                // The old label is detached and a new one is built with the wider wrap width; 128
                // is the same character capacity used in createMenu.
                mHeaderLabel.detachSelf();
                mHeaderLabel = new AlignedText(
                        16 * ContentScale.instance().getScaleFactor(),
                        70 * ContentScale.instance().getScaleFactor(),
                        font, mElevator.description(), 128,
                        HorizontalAlign.LEFT,
                        newMaxWidth * factor);
                // scaleY would shrink the wrapped text to a height of 30 scaled units, and scaleX
                // would shrink its wrap width back to maxDescriptionWidth; the smaller of the two
                // is applied.
                float textHeight = 30 * ContentScale.instance().getScaleFactor();
                float scaleY = textHeight / mHeaderLabel.getHeight();
                float scaleX = maxDescriptionWidth / (newMaxWidth * factor);
                if (scaleX > scaleY) {
                    // Height is the tighter limit here, so the label is rebuilt wider by
                    // scaleX/scaleY to use the spare width. Example: wrap 300, max 200, height 60
                    // gives scaleX 0.667 and scaleY 0.5, so the label is rebuilt at wrap 400 and
                    // scaled by 0.5 to 200 wide.
                    mHeaderLabel = new AlignedText(
                            16 * ContentScale.instance().getScaleFactor(),
                            70 * ContentScale.instance().getScaleFactor(), 
                            font, mElevator.description(), 128,
                            HorizontalAlign.LEFT,
                            newMaxWidth * factor * scaleX / scaleY);
                    mHeaderLabel.setColor(Color.BLACK);
                    mHeaderLabel.setScale(scaleY);
                } else {
                    mHeaderLabel.setColor(Color.BLACK);
                    mHeaderLabel.setScale(scaleX);
                }
                // Scaling around the top-left keeps the label anchored at (16, 70) instead of
                // shrinking toward its centre.
                mHeaderLabel.setScaleCenterX(0);
                mHeaderLabel.setScaleCenterY(0);
                mHeader.attachChild(mHeaderLabel);
            }

            // set visible
            mHeader.setVisible(true);
        }

        // Disable touch event.
        TouchEventDispatcher.getInstance().disable();

        // Register hard key listener.
        HardKeyManager.getInstance().registerHardKeyListener(this);
    }

    /**
     * Reverses showMenu step by step, so showMenu must have run first to set mMainScene and
     * mElevator. Clearing mObserver after the call means a second hideMenu does not notify again,
     * but it still resets the elevator.
     */
    public void hideMenu() {
        // Restore level scene.
        mMainScene.clearChildScene();

        // reset elevator
        mElevator.reset();

        // Enabled touch event.
        TouchEventDispatcher.getInstance().enable();

        // UnRegister hard key listener.
        HardKeyManager.getInstance().unRegisterHardKeyListener(this);

        // notify observer.
        if (mObserver != null) {
            mObserver.onElevatorMenuClosed();
            mObserver = null;
        }
    }

    /**
     * The exit item is created hidden, and onMenuItemClicked ignores it while hidden, so
     * visibility is its only on/off switch.
     */
    public void enableExitMenuItem() {
        if (mExitMenuItem != null) {
            mExitMenuItem.setVisible(true);
        }
    }

    /**
     * Same as the exit item: the upgrade button stays hidden and its clicks are ignored until this
     * runs.
     */
    public void enableUpgradeMenuItem() {
        if (mUpgradeMenuItem != null) {
            mUpgradeMenuItem.setVisible(true);
        }
    }

    // implements IOnMenuItemClickListener
    @Override
    public boolean onMenuItemClicked(
            MenuScene pMenuScene, 
            IMenuItem pMenuItem,
            float pMenuItemLocalX,
            float pMenuItemLocalY) {
        switch (pMenuItem.getID()) {
            case MENU_EXIT:
                if (mExitMenuItem.isVisible()) {
                    // Close the elevator menu.
                    hideMenu();
                    // A stats count is recorded only for a visible exit click that actually closes
                    // the menu.
                    DreamheightsStatsManager.getInstance().t_count("game_actions", "elevator", "cancel", "", "", "", "1");
                }
                return true;
            // Consumed without action because movement is driven by each button's onSelected and
            // onUnselected overrides.
            case MENU_UP:
            case MENU_DOWN:
                return true;
            // The elevator scene is cleared before the settings menu opens, so the two panels are
            // never shown together.
            case MENU_UPGRADE:
                if (mUpgradeMenuItem.isVisible()) {
                    // exit elevator
                    hideMenu();
                    // open the setting menu
                    DreamheightsApplication.getController().getHudController().showSettingMenu();
                }
                return true;
            default:
                break;
        }
        // Any other ID is reported as not handled.
        return false;
    }

    // implements IHardKeyListener
    @Override
    public boolean onBackKeyPressed() {
        // hideMenu is posted to the engine's update thread so the scene changes run there rather
        // than on the key event's thread. It works even while the exit button is hidden, and
        // returning true consumes the key.
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                hideMenu();
            }
        });
        return true;
    }
    
    /**
     * Only looks up a named region in the activity's shared sprite sheet; nothing is loaded here.
     */
    private final TextureRegion loadFromSharedSheet(String url) {
        return DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(url);
    }    

    /**
     * Must run before createMenu, which reads these regions for sizes and sprites.
     */
    private void loadResources() {
        mBackgroundRegion = loadFromSharedSheet(BACKGROUND_IMAGE);
        mExitButtonRegion = loadFromSharedSheet(EXIT_BUTTON_IMAGE);
        mUpButtonRegion = loadFromSharedSheet(UP_BUTTON_IMAGE);
        mDownButtonRegion = loadFromSharedSheet(DOWN_BUTTON_IMAGE);
        mUpgradeButtonRegion = loadFromSharedSheet(UPGRADE_BUTTON_IAMGE);
    }

    private void createMenu() {
        mScene = new MenuScene(TowerView.instance().getCamera());

        // header
        TextureRegion headerRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(
                "move_elevator-msg.png");

        // Hidden until showMenu receives a non-null title.
        mHeader = new TowerSprite(
                ContentScale.instance().x(58),
                ContentScale.instance().yh(157, headerRegion.getHeight()),
                headerRegion);
        mHeader.setVisible(false);
        mScene.attachChild(mHeader);

        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
        // Centred at half the header width, with room for 32 characters.
        mHeaderTitle = new AlignedText(
                headerRegion.getWidth() / 2.0f, 53 * ContentScale.instance().getScaleFactor(),
                font, "", 32, 
                HorizontalAlign.CENTER);
        mHeaderTitle.setColor(new Color(0, 0, 0.49019608f));
        mHeader.attachChild(mHeaderTitle);

        // Default description label; its wrap width equals maxDescriptionWidth, and showMenu may
        // replace it with a scaled one.
        mHeaderLabel = new AlignedText(
                16 * ContentScale.instance().getScaleFactor(), 70 * ContentScale.instance().getScaleFactor(),
                font, "", 128,
                HorizontalAlign.LEFT,
                200 * ContentScale.instance().getScaleFactor());
        mHeaderLabel.setColor(Color.BLACK);
        mHeader.attachChild(mHeaderLabel);

        // Create menu background.
        Sprite background = new TowerSprite(
                ContentScale.instance().x(75),
                ContentScale.instance().yh(60, mBackgroundRegion.getHeight()),
                mBackgroundRegion);
        mScene.attachChild(background);

        // Add text.
        String holdLabel = LocalizationManager.getInstance().translate("Main", "ElevatorOperateHint");
        AlignedText holdLabelText = new AlignedText(0, 0,
                font, holdLabel, HorizontalAlign.LEFT);
        holdLabelText.setPosition(
                ContentScale.instance().x(125), 
                ContentScale.instance().yh(127, holdLabelText.getHeight()));

        // set color
        holdLabelText.setColor(ResourceLocator.ElevatorHintColor);

        // A hint wider than 130 scaled units is shrunk to fit from its left edge, for example 195
        // wide gives a scale of about 0.667.
        float maxWidth = 130 * ContentScale.instance().getScaleFactor();
        if (holdLabelText.getWidth() > maxWidth) {
            holdLabelText.setScale(maxWidth / holdLabelText.getWidth());
            holdLabelText.setScaleCenterX(0);
        }
        mScene.attachChild(holdLabelText);

        // Create exit button.
        mExitMenuItem = new SpriteMenuItem(MENU_EXIT, mExitButtonRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mExitMenuItem.setPosition(
                ContentScale.instance().x(90), 
                ContentScale.instance().yh(126, mExitButtonRegion.getHeight()));
        mScene.addMenuItem(mExitMenuItem);
        // Added to the scene but hidden, so it is inert until enableExitMenuItem runs.
        mExitMenuItem.setVisible(false);

        // Create up button.
        SpriteMenuItem upMenuItem = new SpriteMenuItem(MENU_UP, mUpButtonRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager()) {
            // Fires on press; mElevator is read at event time, so it drives whichever elevator
            // showMenu last bound.
            @Override
            public void onSelected() {
                mElevator.moveup();
            }

            // Fires on release and stops the elevator.
            @Override
            public void onUnselected() {
                mElevator.idle();
            }
        };
        upMenuItem.setPosition(
                ContentScale.instance().x(130), 
                ContentScale.instance().yh(62, mUpButtonRegion.getHeight()));
        mScene.addMenuItem(upMenuItem);

        // Create down button.
        SpriteMenuItem downMenuItem = new SpriteMenuItem(MENU_DOWN, mDownButtonRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager()) {
            @Override
            public void onSelected() {
                mElevator.movedown();
            }

            @Override
            public void onUnselected() {
                mElevator.idle();
            }
        };
        downMenuItem.setPosition(
                ContentScale.instance().x(205),
                ContentScale.instance().yh(71, mDownButtonRegion.getHeight()));
        mScene.addMenuItem(downMenuItem);

        // Create upgrade button.
        mUpgradeMenuItem = new SpriteMenuItem(MENU_UPGRADE, mUpgradeButtonRegion,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mUpgradeMenuItem.setPosition(
                ContentScale.instance().x(80), 
                ContentScale.instance().yh(74, mUpgradeButtonRegion.getHeight()));
        mScene.addMenuItem(mUpgradeMenuItem);
        // Hidden and inert until enableUpgradeMenuItem runs.
        mUpgradeMenuItem.setVisible(false);

        // Set event listener for each menu item.
        mScene.setOnMenuItemClickListener(this);

        // Disable background so that the level scene beneath can be displayed.
        mScene.setBackgroundEnabled(false);
    }

    // Constants
    private static final int MENU_EXIT = 0;
    /**
     * These IDs must stay distinct because onMenuItemClicked switches on them.
     */
    private static final int MENU_UP = 1;
    private static final int MENU_DOWN = 2;
    private static final int MENU_UPGRADE = 3;

    private static final String BACKGROUND_IMAGE = "elevator_panel_background.png";
    private static final String EXIT_BUTTON_IMAGE = "elevator_panel_close.png";
    private static final String UP_BUTTON_IMAGE = "elevator_panel_up.png";
    private static final String DOWN_BUTTON_IMAGE = "elevator_panel_down.png";
    private static final String UPGRADE_BUTTON_IAMGE = "elevator_panel_upgrade.png";

    // Attributes.
    private MenuScene mScene;
    private TextureRegion mBackgroundRegion;
    private Sprite mHeader;
    private AlignedText mHeaderTitle;
    private AlignedText mHeaderLabel;
    private TextureRegion mUpgradeButtonRegion;
    private TextureRegion mUpButtonRegion;
    private TextureRegion mDownButtonRegion;
    private TextureRegion mExitButtonRegion;
    /**
     * mMainScene, mElevator and mObserver are rebound on each showMenu; only mObserver is cleared
     * by hideMenu.
     */
    private Scene mMainScene;
    private IElevatorAction mElevator;
    private IElevatorMenuObserver mObserver;
    private SpriteMenuItem mExitMenuItem;
    private SpriteMenuItem mUpgradeMenuItem;

    /**
     * An instance field set in the constructor, so ContentScale must be ready before instance()
     * first builds the menu.
     */
    private final float maxDescriptionWidth = 200 * ContentScale.instance().getScaleFactor();
}
