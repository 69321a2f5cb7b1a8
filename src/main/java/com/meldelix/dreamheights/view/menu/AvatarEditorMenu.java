/*
 * Builds a popup panel for editing the player's avatar, with gender toggles, a random-look button,
 * a tappable name field, save and close buttons, and a live character preview. The constructor
 * raises the floor-menu sprite sheet's reference count and closeMenu lowers it, so every
 * constructed menu must be closed through closeMenu to release it. Attaching registers the panel
 * for popup touches and hard keys; detaching unregisters it and tells the delegate the menu
 * closed. Button and toggle callbacks generate new skins, record stats and report changes to the
 * delegate, which also supplies the text box for name entry.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.AvatarSkinIDGenerator;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ToggleButton;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class AvatarEditorMenu extends Entity 
    implements ToggleButton.IToggleButtonDelegate,
               ImageButton.IImageButtonDelegate,
               TouchEventDispatcher.ITouchEventListener,
               HardKeyManager.IHardKeyListener
{
    private static final String FLOOR_MENU_SHEET = "floor-menu-sprite-sheet.pvr.ccz";
    /**
     * Control ids given to the buttons and matched in the callbacks; the save and close buttons
     * both use close_button, so either one closes the menu.
     */
    private static int male_button_control_id = 0;
    private static int female_button_control_id = 1;
    private static int random_button = 2;
    private static int close_button = 3;
    
    /**
     * Implemented by the owner: onAvatarChanged follows every random skin, showEditBox is asked to
     * place a text box over the name field in scene coordinates, and onMenuClosed is called when
     * the menu detaches.
     */
    public interface IAvatarEditorDelegate
    {
        public void onAvatarChanged(String skinId, AvatarSkinIDParser.Gender gender, String name);
        public void showEditBox(float x, float y, float w, float h, String name);
        public void onMenuClosed();
    };
    
    /**
     * Controls that receive the touches the menu does not consume itself, tried in the order
     * added: male, female, random, save, close.
     */
    ArrayList<TouchEventDispatcher.ITouchEventListener> mControlsArrayList;
    /**
     * Width of the background panel, used to centre the character preview.
     */
    private float mWidth;
        
    private CharacterView mCharacterView;    
    private ToggleButton mMaleToggleButton;
    private ToggleButton mFemaleToggleButton;
    private AlignedText mPlayerName;
    
    private MenuBase.IMenuObserver mObserver;
    private IAvatarEditorDelegate mDelegate = null;
    /**
     * Tap area of the name field, in this menu's local coordinates.
     */
    private RectF mEditRect;
    /**
     * mBottomTop and mBottomRight bound the strip below and to the right of the close button where
     * onTouch lets touches pass.
     */
    private float mBottomTop;
    private float mBottomRight;
    /**
     * Record where the last touch-down landed, above the panel or on the name field, so the events
     * that follow are handled to match.
     */
    private boolean mHasDownOnCancel;
    private boolean mEditHasDown;
    
    public AvatarEditorMenu(final String skinID, AvatarSkinIDParser.Gender gender, String name, IAvatarEditorDelegate delegate)
    {
        mDelegate = delegate; 
        mControlsArrayList = new ArrayList<TouchEventDispatcher.ITouchEventListener>(4);        
        
        /**
         * In the constructor of the AvatarEditorMenu, we dynamically load the resources used by him which are released when this menu closed.
         */
        float scaleFactor = ContentScale.instance().getScaleFactor();
        // Load the textures for this editor menu.
        // 1. "panel_middle_with_handle.png"
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(FLOOR_MENU_SHEET);
        // The sheet's count has just been raised; every region below comes from it, and closeMenu
        // lowers the count again.
        TextureRegion menuAreaRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_middle_with_handle.png");
        Sprite backgroundSprite = new TowerSprite(0, 0, menuAreaRegion);
        attachChild(backgroundSprite);
        mWidth = backgroundSprite.getWidth();        
        
        TextureRegion textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avatar-header.png");
        Sprite textureSprite = new TowerSprite(18 * scaleFactor, 10.667f * scaleFactor, textureRegion);
        attachChild(textureSprite);        
        
        // 2. "settingline.png"
        TextureRegion settingLine = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingline.png");

        // 3. title
        IFont boardTitleFont = ResourceLocator.instance().getFont("Bryant-Bold");
        String titleString = LocalizationManager.getInstance().translate("Menu", "AvatorHead");
        AlignedText titleLabel = new AlignedText(0, 0, boardTitleFont, titleString,
                HorizontalAlign.LEFT);
        // set position
        float x = (mWidth - titleLabel.getWidth()) / 2;
        float y = 23 * scaleFactor;
        titleLabel.setPosition(x, y);
        titleLabel.setColor(ResourceLocator.BoardTitleColor);
        attachChild(titleLabel);
        
        // 4. hint text
        IFont editTextFont = ResourceLocator.instance().getFont("Bryant-Bold");
        String str = LocalizationManager.getInstance().translate("Menu", "AvatorHint");
        float width = 300 * ContentScale.instance().getScaleFactor();
        AlignedText alignedText = new AlignedText(0, 0, editTextFont, str, HorizontalAlign.CENTER, width);
        x = 5 * scaleFactor;
        y = 50 * scaleFactor;
        alignedText.setPosition(x, y);
        alignedText.setColor(ResourceLocator.HintColor);
        alignedText.setScale(0.8f);
        attachChild(alignedText);
        // 5. "avator-bg.png"
        TextureRegion avatorBg = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avator-bg.png");
        y = 80 * ContentScale.instance().getScaleFactor();
        Sprite avatorBgSprite = new TowerSprite(10 * scaleFactor, y, avatorBg);
        attachChild(avatorBgSprite);
        
        // "settingline.png" 
       
        x = 10 * scaleFactor;
        // One separator sits just above the avatar background and one just below it.
        y = avatorBgSprite.getY() - 2 * scaleFactor;
        Sprite separateUpLine = new TowerSprite(x, y, settingLine);
        attachChild(separateUpLine);
        
        x = 10 * scaleFactor;
        y = avatorBgSprite.getY() + avatorBgSprite.getHeight() + 1 * scaleFactor;
        Sprite separateLine = new TowerSprite(x, y, settingLine);
        attachChild(separateLine);
        
        // 6. player name
        x = avatorBgSprite.getX() + 20 * scaleFactor;
        y = avatorBgSprite.getY() + 10 * scaleFactor;
        float w = 150 * scaleFactor;
        float h = 30 * scaleFactor;
        // The name field is 150 by 30 units, placed 20 units right of and 10 units below the
        // avatar background's corner, and goes through MinimumClickableRectHelper before any hit
        // test.
        mEditRect = new RectF(x, y, x + w, y + h);
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mEditRect);
        mPlayerName = new AlignedText(x + 10 * scaleFactor, y, boardTitleFont, new String(new byte[128], 0, 128), HorizontalAlign.LEFT);
        mPlayerName.setColor(Color.BLACK);
        mPlayerName.setText(name);
        attachChild(mPlayerName);
        
        // male button
        TextureRegion maleNormal = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avator-gender-male-normal.png");
        TextureRegion malePressed = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avator-gender-male-selected.png");       
        TextureRegion femaleNormal = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avator-gender-female-normal.png");
        TextureRegion femalePressed = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("avator-gender-female-selected.png");
        // bMale sets the initial state of both toggles, each set the opposite way from the other.
        boolean bMale = (gender == AvatarSkinIDParser.Gender.male);
        mMaleToggleButton = new ToggleButton(this, !bMale, male_button_control_id, maleNormal, malePressed, !bMale);
        x = 254 * scaleFactor;
        y = 88 * scaleFactor;
        mMaleToggleButton.setPosition(x, y);
        attachChild(mMaleToggleButton);
        mControlsArrayList.add(mMaleToggleButton);
        
        // female button
        mFemaleToggleButton = new ToggleButton(this, bMale, female_button_control_id, femaleNormal, femalePressed, bMale);
        x = 206 * scaleFactor;
        y = 88 * scaleFactor;
        mFemaleToggleButton.setPosition(x, y);
        attachChild(mFemaleToggleButton);
        mControlsArrayList.add(mFemaleToggleButton);
        
        // random button
        TextureRegion bkgRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_middle.png");
        String strRandom = LocalizationManager.getInstance().translate("Menu", "AvatorRandomBtn");
        ImageButton randomButton = new ImageButton(strRandom, bkgRegion, null, boardTitleFont, random_button, this, true);
        // set position
        x = (85 * scaleFactor) + ((bkgRegion.getWidth()) / 2);
        y = 190 * scaleFactor;
        randomButton.setPosition(x, y);
        attachChild(randomButton);
        mControlsArrayList.add(randomButton);
        
        // ok button
        TextureRegion yelowBkgRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
        String strOK = LocalizationManager.getInstance().translate("Menu", "AvatorSaveBtn");
        ImageButton okButton = new ImageButton(strOK, yelowBkgRegion, null, boardTitleFont, close_button, this, true);
        // set position
        x = 200 * scaleFactor;
        y = 270 * scaleFactor;
        okButton.setPosition(x, y);
        attachChild(okButton);
        mControlsArrayList.add(okButton);
        
        // close button
        TextureRegion closeButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_save.png");
        ImageButton closeButton = new ImageButton(null, closeButtonRegion, null, boardTitleFont, close_button, this, true);
        // Centres the close button on the panel, shifted 9 units left, with its bottom 3 units
        // above the panel's bottom edge.
        x = ((menuAreaRegion.getWidth() - closeButtonRegion.getWidth()) / 2) - (9 * scaleFactor);
        y = menuAreaRegion.getHeight() - closeButton.getHeight() - (3 * scaleFactor);
        closeButton.setPosition(x, y);
        attachChild(closeButton);
        mControlsArrayList.add(closeButton);
        
        // For example, with a 400-high panel and a 40-high close button, touches with local y
        // above 360 and x right of the button's right edge plus 8 units are not consumed by
        // onTouch.
        mBottomTop = menuAreaRegion.getHeight() - closeButton.getHeight();
        mBottomRight = closeButton.getX() + closeButton.getWidth() + 8 * scaleFactor;
        
        // character view
        mCharacterView = new CharacterView(skinID, gender, name, false, false, true);
        mCharacterView.setAnimation(CharacterView.AnimationType.idle);
        // The preview's bottom rests at 208 units and it is centred 50 units left of the panel
        // middle; randomAvatar repeats this placement after each skin change so it follows the new
        // skin's size.
        x = ((menuAreaRegion.getWidth() - mCharacterView.getAvatatWidth()) / 2) - (50 * scaleFactor);
        y = (208 * scaleFactor) - mCharacterView.getAvatarHeight();
        mCharacterView.setPosition(x, y);
        
        attachChild(mCharacterView);
    }
    
    public void setDelegate(IAvatarEditorDelegate delegate)
    {
        mDelegate = delegate;
    }
    
    public void setObserver(final MenuBase.IMenuObserver observer)
    {
        mObserver = observer;
    }
 
    @Override
    public void onChecked(final boolean bChecked, final int control_id)
    {
       
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
        
        // Pressing the male toggle switches to a random male skin, then re-enables the female
        // toggle and disables the male one, so the current gender cannot be picked again until the
        // other one is chosen.
        if (control_id == male_button_control_id)
        {
            randomAvatar(AvatarSkinIDParser.Gender.male);
            mFemaleToggleButton.setChecked(true);
            mFemaleToggleButton.setEnable(true);
            mMaleToggleButton.setEnable(false);
            
            // stat for changing gender
            DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "changegender", "male", "", "", "1");
            // The FTUE quest stat is counted only while the controller reports the
            // FtueShowGoodsSelling step as shown.
            if (DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling"))
            {
                DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "gender", "", "", "1");
            }
        }
        else if (control_id == female_button_control_id)
        {
            randomAvatar(AvatarSkinIDParser.Gender.female);
            mMaleToggleButton.setChecked(true);
            mMaleToggleButton.setEnable(true);
            mFemaleToggleButton.setEnable(false);
         // stat for changing gender
            DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "changegender", "female", "", "", "1");
            if (DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling"))
            {
                DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "gender", "", "", "1");
            }
        }
    }
    
    /**
     * Keeps the current gender.
     */
    public void randomAvatar()
    {
        randomAvatar(mCharacterView.gender());
    }
    
    public void closeMenu()
    {
        // When attached, detaching runs onDetached, which unregisters touch and key handling and
        // notifies and clears the delegate, before the sprite sheet count is lowered.
        detachSelf();
        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(FLOOR_MENU_SHEET);
        // ftue stat
        if (DreamheightsApplication.getController().showFtue("FtueShowRider"))
        {
            DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "save", "", "", "1");
        }
        if (mObserver != null)
        {
            mObserver.onMenuClose(null);
        }
    }
    
    private void randomAvatar(AvatarSkinIDParser.Gender gender)
    {
        float scaleFactor = ContentScale.instance().getScaleFactor();
        // A fresh skin id for the given gender replaces the preview skin, and the delegate gets
        // the same id with the unchanged name.
        String newSkinId = AvatarSkinIDGenerator.instance().generateAvatarSkinID(gender);
        mCharacterView.refreshSkin(newSkinId, gender);
        float x = ((mWidth - mCharacterView.getAvatatWidth()) / 2) - (50 * scaleFactor);
        float y = (208 * scaleFactor) - mCharacterView.getAvatarHeight();
        mCharacterView.setPosition(x, y);
        
        if (mDelegate != null) mDelegate.onAvatarChanged(newSkinId, gender, mCharacterView.name());
    }
 
    @Override
    public void onButtonClicked(int control_id)
    {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
        
        if (control_id == close_button)
        {
            closeMenu();
        }
        else if (control_id == random_button)
        {
            randomAvatar(mCharacterView.gender());
            
            // stat for random avatar
            DreamheightsStatsManager.getInstance().t_count("avatar", "avatar_editor", "randomavator", "click", "", "", "1");
            if (DreamheightsApplication.getController().showFtue("FtueShowGoodsSelling"))
            {
                DreamheightsStatsManager.getInstance().t_count("quest", "FTUE", "01_avatar_editor", "random", "", "", "1");
            }
        }
    }
    
    @Override
    public boolean onTouch(final TouchEvent pSceneTouchEvent)
    {
        // Local coordinates, so a y below 0 lies above the panel's top edge.
        float[] sceneCoord = convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
        if (pSceneTouchEvent.isActionDown())
        {
            // Each touch-down resets the flags, and the events that follow are interpreted by
            // where this down landed.
            mEditHasDown = false;
            if (mEditRect.contains(sceneCoord[0],  sceneCoord[1]))
            {                
                mEditHasDown = true;
                return true;
            }
            else
            {
                mHasDownOnCancel = false;
                // A down above the panel is consumed and remembered so that the next non-down
                // event closes the menu.
                if ( sceneCoord[1] < 0)
                {
                    // hit cannel button
                    mHasDownOnCancel = true;
                    return true;
                }
            }
        }
        else
        {
            // After a down on the name field, every following event is consumed, and only a
            // release still inside the field opens the edit box.
            if (mEditHasDown)
            {
                if (pSceneTouchEvent.isActionUp() && mEditRect.contains(sceneCoord[0],  sceneCoord[1]))
                {
                    // show edit box
                    float[] edit_coord = convertLocalToSceneCoordinates(mEditRect.left, mEditRect.top);
                    mPlayerName.setVisible(false);
                    mDelegate.showEditBox(edit_coord[0], edit_coord[1] - 10, mEditRect.width(), mEditRect.height() + 20, mPlayerName.getText().toString());
                }
                   
                return true;
            }
            else if (mHasDownOnCancel)
            {
                // Any event after a down above the panel, a move as well as a release, closes the
                // menu.
                closeMenu();
                mHasDownOnCancel = false;
                return true;
            }
        }
        
        // notify controlls
        int size = mControlsArrayList.size();
        for (int i = 0; i < size; i++)
        {
            TouchEventDispatcher.ITouchEventListener temp = mControlsArrayList.get(i);
            if (temp.onTouch(pSceneTouchEvent))
            {
                break;
            }
        }
       
        // Touches in the bottom-right strip beyond the close button return false so lower layers
        // can receive them; every other touch is consumed, even one no control handled.
        return !(sceneCoord[1] > mBottomTop && sceneCoord[0] > mBottomRight);
    }

    /**
     * No gesture listener, double-tap listener or touch region is supplied to the dispatcher; all
     * three return null.
     */
    @Override
    public GestureDetector.OnGestureListener getGestureListener()
    {
        return null;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getDoubleTapListener()
    {
        return null;
    }

    @Override
    public Rect[] getTouchRegion()
    {
        return null;
    }  
    
    @Override
    public void onAttached()
    {
        super.onAttached();
        // register the touch and hard key events
        TowerView.instance().onFloorMenuAttached(1);
        TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
        HardKeyManager.getInstance().registerHardKeyListener(this);
        // ftue: show the name edit box
        if (DreamheightsApplication.getController().showFtue("FtueShowRider"))
        {
           float[] edit_coord = convertLocalToSceneCoordinates(mEditRect.left, mEditRect.top);
           mPlayerName.setVisible(false);
           mDelegate.showEditBox(edit_coord[0], edit_coord[1] - 10, mEditRect.width(), mEditRect.height() + 20, mPlayerName.getText().toString());
        }
    }

    @Override
    public void onDetached()
    {
        super.onDetached();
        // remove this from event dispatcher chains.
        TowerView.instance().onFloorMenuDetached();        
        TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
        HardKeyManager.getInstance().unRegisterHardKeyListener(this);
        // The delegate is notified once and then cleared.
        if (mDelegate != null)
        {
            mDelegate.onMenuClosed();
        }
        mDelegate = null;
    }
    
    public void setName(String name)
    {
        // A null name leaves the label as it is, still hidden if an edit box was opened.
        if (name != null)
        {
            mPlayerName.setVisible(true);
            mPlayerName.setText(name);
        }
    }
    // implement for IHardKeyListener
    @Override
    public boolean onBackKeyPressed()
    {
        // Closing is posted to the engine's update thread rather than run on the thread that
        // delivers the key, and the key is reported as handled.
        DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
        {
            @Override
            public void run() {
                closeMenu();  
            }
        });
        return true;
    }
}
