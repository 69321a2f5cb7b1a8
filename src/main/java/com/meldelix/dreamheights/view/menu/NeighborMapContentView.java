/*
 * Builds a menu panel with a scrolling list that holds the player's own tower row and then the
 * neighbors, a tower-code button, and a Facebook button whose action depends on login state. The
 * constructor lays out the title, the split line and the list, adds the list's background and self
 * row, then places the two buttons. It also adds a hint bubble, but only while the player's feeds
 * value is 0. onTouch picks a target on each down event and sends the rest of that gesture to it.
 * resetNeighborList creates the loading sprite that setNeighborList detaches, so reset must run
 * before each set. setFacebookPicture finds rows through the zId map that only setNeighborList
 * fills.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.ui.BackgroundSprite;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;
import com.meldelix.dreamheights.view.widget.LoadingSprite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class NeighborMapContentView extends MenuContentView implements ImageButton.IImageButtonDelegate
{
    private ListScrollRectangle mNeighborMap;
    private ImageButton mTowercodeButton;
    private ImageButton mFacebookLoginButton;
    private NeighborListItemView mMeItem;

    private String mConnectFacebookLabel;
    private String mAddMoreFriendsLabel;
    /**
     * Set only by changeFacebookButtonState; decides whether the Facebook button starts a connect
     * or an add-friends action.
     */
    private boolean mIsLogined;

    /**
     * These IDs are given to each ImageButton and switched on in onButtonClicked.
     */
    public static final int TOWER_CODE_BUTTON_ID = 1;
    public static final int FACEBOOK_LOGIN_BUTTON_ID = 2;
    private INeighborMapButtonDelegate mButtonDelegate;

    /**
     * Maps a neighbor's zId to its row so setFacebookPicture can update it later; the self row is
     * never put here.
     */
    private HashMap<Long, NeighborListItemView> mNeighborListMap = new HashMap<Long, NeighborListItemView>();

    /**
     * The listener that took the last down event; moves and ups go to it until the next down
     * replaces it.
     */
    private TouchEventDispatcher.ITouchEventListener mTouchTarget;
    private LoadingSprite mLoadingSprite;
    /**
     * Stored in panel-local coordinates and computed once, so it stays valid only while the list
     * keeps its constructor bounds.
     */
    private RectF mNeighborMapRect;
    /**
     * Non-null only while the hint bubble is shown; onHintClicked clears it, which turns off the
     * hint branches in onTouch.
     */
    private RectF mHintRectF;
    private TowerSprite mHintSprite;

    public interface INeighborMapButtonDelegate
    {
        public void onTowerCodeButtonClick();
        public void onConnectClick();
        public void onAddMoreFrinedClick();
    }

    public NeighborMapContentView(float pX, float pY, float pWidth, float pHeight)
    {
        super(pX, pY, pWidth, pHeight);

        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");

        String neighborTitle = LocalizationManager.getInstance().translate("Main", "FriendViewTitle");
        AlignedText title = new AlignedText(10 * ContentScale.instance().getScaleFactor(), 10 * ContentScale.instance().getScaleFactor(), font, neighborTitle, HorizontalAlign.LEFT);
        title.setColor(ResourceLocator.BlueText);
        attachChild(title);

        TextureRegion line = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_split_line.png");
        Sprite lineSprite = new TowerSprite(0, 30 * ContentScale.instance().getScaleFactor() - line.getHeight(), line);
        attachChild(lineSprite);

        // The list starts under the 30-unit header and leaves an 80-unit band at the bottom. With
        // scale 1 and a height of 400, it spans y 30 to 350, a height of 320, and the buttons sit
        // at y 350.
        mNeighborMap = new ListScrollRectangle(0, 30 * ContentScale.instance().getScaleFactor(), pWidth, (pHeight - 80 * ContentScale.instance().getScaleFactor()));
        mNeighborMap.setOnHud(true);
        mNeighborMapRect = new RectF(mNeighborMap.getX(), mNeighborMap.getY(), mNeighborMap.getX() + mNeighborMap.getWidth(), mNeighborMap.getY() + mNeighborMap.getHeight());
        attachChild(mNeighborMap);

        BackgroundSprite background = new BackgroundSprite(0, 0, DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("panel_background_silhouette.png"));
        // The background is added first so it is the list's first entry, and addSelfToNeighborList
        // then appends the player's row after it.
        mNeighborMap.addToList(background);
        addSelfToNeighborList();

        // Tower Code Button
        TextureRegion backgroundTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
        String towerCodeLabel = LocalizationManager.getInstance().translate("Main", "NavigateTowerCode");

        mTowercodeButton = new ImageButton(towerCodeLabel, backgroundTexture,  null, font, TOWER_CODE_BUTTON_ID, this, true);
        mTowercodeButton.setPosition(0, pHeight - 50 * ContentScale.instance().getScaleFactor());
        attachChild(mTowercodeButton);

        // Facebook Login Button;
        TextureRegion loginBackgroundTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_facebook_short.png");
        TextureRegion disabledLoginBackgroundTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_facebook_short_disabled.png");
        TextureRegion facebookLogoTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooicon-hd.png");
        
        mConnectFacebookLabel = LocalizationManager.getInstance().translate("Main", "ConnetShort");
        mAddMoreFriendsLabel = LocalizationManager.getInstance().translate("Main", "AddFbFriends");

        mFacebookLoginButton = new ImageButton(mConnectFacebookLabel, loginBackgroundTexture, disabledLoginBackgroundTexture, facebookLogoTextureRegion, font, FACEBOOK_LOGIN_BUTTON_ID, this, true);
        // The button is right-aligned by placing it 195 scaled units from the right edge, on the
        // same row as the tower-code button.
        mFacebookLoginButton.setPosition(pWidth - 195 * ContentScale.instance().getScaleFactor(), pHeight - 50 * ContentScale.instance().getScaleFactor());
        attachChild(mFacebookLoginButton);
        
        // A feeds value of 0 means the hint has not been dismissed; onHintClicked sets it to 1, so
        // later panels skip this block.
        if (DreamheightsApplication.getController().getModel().mPlayer.feeds == 0)
        {
            // hint bubble
            TextureRegion regionHint = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("friendhint.png");
            float hintX = (pWidth - regionHint.getWidth()) / 2;
            // The bubble sits above the Facebook button and overlaps it by 10 scaled units.
            float hintY = mFacebookLoginButton.getY() - regionHint.getHeight() + 10 * ContentScale.instance().getScaleFactor();
            mHintSprite = new TowerSprite(hintX, hintY, regionHint);
            attachChild(mHintSprite);

            // hint string
            String hintString = LocalizationManager.getInstance().translate("Main", "LoginHint");
            AlignedText hintText = new AlignedText(15 * ContentScale.instance().getScaleFactor(), 24 * ContentScale.instance().getScaleFactor(), font, hintString, HorizontalAlign.LEFT, 180 * ContentScale.instance().getScaleFactor());
            hintText.setColor(ResourceLocator.BrownText);
            mHintSprite.attachChild(hintText);

            // detect rect
            mHintRectF = new RectF(mHintSprite.getX(), mHintSprite.getY(), mHintSprite.getX() + mHintSprite.getWidth(), mHintSprite.getY() + mHintSprite.getHeight() - 20 * ContentScale.instance().getScaleFactor());
        }
    }

    @Override
    public void onButtonClicked(int controlID)
    {
        // With no delegate, every click is ignored, including the stats call.
        if (mButtonDelegate != null)
        {
            switch (controlID)
            {
                case TOWER_CODE_BUTTON_ID:
                    mButtonDelegate.onTowerCodeButtonClick();
                    DreamheightsStatsManager.getInstance().t_count("tower_code", "shortcut", "", "", "", "", "1");
                    break;

                case FACEBOOK_LOGIN_BUTTON_ID:
                    // The same button has two actions: logged out, it logs a stats event and asks
                    // to connect; logged in, it asks to add more friends.
                    if (!mIsLogined)
                    {
                        DreamheightsStatsManager.getInstance().t_count("fblogin", "neighborlist_page", "", "", "", "", "1");
                        mButtonDelegate.onConnectClick();
                    }
                    else
                    {
                        mButtonDelegate.onAddMoreFrinedClick();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(TouchEvent pSceneTouchEvent)
    {
        // The touch is converted to local coordinates because mHintRectF and mNeighborMapRect are
        // stored in local space.
        float coordinates[] = convertSceneToLocalCoordinates(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());

        if (pSceneTouchEvent.isActionDown())
        {
            // A new down clears the old target so a gesture never reaches the previous gesture's
            // widget.
            mTouchTarget = null;

            // The hint is checked first so it wins over the list and buttons under it. No target
            // is set, so the next non-down event inside the rect reaches the last branch and
            // dismisses it.
            if (mHintRectF != null && mHintRectF.contains(coordinates[0], coordinates[1]))
            {
                // the hint is dismissed on release
            }
            else if (mNeighborMapRect.contains(coordinates[0], coordinates[1]))
            {
                mTouchTarget = mNeighborMap;
                mNeighborMap.onTouch(pSceneTouchEvent);

            }
            else if (mFacebookLoginButton.onTouch(pSceneTouchEvent))
            {
                mTouchTarget = mFacebookLoginButton;
            }
            else if (mTowercodeButton.onTouch(pSceneTouchEvent))
            {
                mTouchTarget = mTowercodeButton;
            }

        }
        else if (mTouchTarget != null)
        {
            mTouchTarget.onTouch(pSceneTouchEvent);
        }
        else if (mHintRectF != null && mHintRectF.contains(coordinates[0], coordinates[1]))
        {
            onHintClicked();
        }
            
        // Every event is reported as handled, even when no target took it.
        return true;
    }

    /**
     * Removes the bubble and its rect so later touches skip the hint branches, and marks the hint
     * as seen in the player model.
     */
    public void onHintClicked()
    {
        mHintSprite.detachSelf();
        mHintRectF = null;
        mHintSprite = null;
        
        DreamheightsApplication.getController().getModel().mPlayer.feeds = 1;
    }
    
    @Override
    public GestureDetector.OnGestureListener getGestureListener()
    {
        // When the list owns the gesture, its listener is returned so flings scroll the list
        // instead of the panel.
        return (mTouchTarget == mNeighborMap) ? mNeighborMap.getGestureListener() : super.getGestureListener();
    }

    @Override
    public void onAttached()
    {
        // The list gets this panel's scene-space origin and turns on conversion, so it can map
        // scene touches to its own coordinates.
        float coordinates[] = convertLocalToSceneCoordinates(0, 0);
        mNeighborMap.setConverCoord(coordinates[0], coordinates[1]);
        mNeighborMap.enableConvert(true);
        super.onAttached();
    }

    @Override
    public void onDetached()
    {
        // The list is emptied on detach. After that it holds neither the background nor the self
        // row until reset or set rebuilds them.
        mNeighborMap.removeAllFromList();
        super.onDetached();
    }

    public void setAddMoreFriendDelegate(INeighborMapButtonDelegate delegate)
    {
        mButtonDelegate = delegate;
    }

    public void setFacebookLoginButtonEnable(boolean enable)
    {
        mFacebookLoginButton.setEnable(enable);
    }

    public void changeFacebookButtonState(boolean isLogined)
    {
        mIsLogined = isLogined;
        // Any state change re-enables the button, undoing an earlier
        // setFacebookLoginButtonEnable(false).
        mFacebookLoginButton.setEnable(true);

        if (isLogined)
        {
            mFacebookLoginButton.changeButtonText(mAddMoreFriendsLabel);
            mFacebookLoginButton.changeButtonIcon(false);
            
        }
        else
        {
            mFacebookLoginButton.changeButtonText(mConnectFacebookLabel);
            mFacebookLoginButton.changeButtonIcon(true);
        }
    }

    public void addSelfToNeighborList()
    {
        FriendInfo selfInfo = new FriendInfo();
        selfInfo.pictureRegion = null;
        selfInfo.displayName = LocalizationManager.getInstance().translate("Main", "SelfTower");
        // The floor count is the tower's total plus 2; for example, 10 floors shows as 12.
        selfInfo.sumFloors  = TowerView.instance().getTotalFloorNum() + 2;
        mMeItem = new NeighborListItemView(0, 0, getWidth(), NeighborListItemView.sItemHeight, selfInfo);
        mNeighborMap.addToList(mMeItem);
    }

    /**
     * When logged out, the picture is cleared whatever region is passed in.
     */
    public void changeSelfPicture(boolean isLogined, TextureRegion region)
    {
        if (isLogined)
        {
            mMeItem.setPicture(region);
        }
        else
        {
            mMeItem.setPicture(null);
        }
    }

    public void setNeighborList(FriendInfo[] neighbors)
    {
        // This dereferences the sprite made by resetNeighborList, so calling this without a reset
        // first fails.
        mLoadingSprite.detachSelf();
        mLoadingSprite = null;

        // For null or empty input, only the spinner is removed, and the list keeps the background
        // and self row left by resetNeighborList.
        if ((neighbors == null) || (neighbors.length == 0))
        {
            return;
        }

        // The map and list are rebuilt from scratch so stale zIds can't receive pictures.
        mNeighborListMap.clear();
        mNeighborMap.removeAllFromList();

        BackgroundSprite background = new BackgroundSprite(0, 0, DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("panel_background_silhouette.png"));
        mNeighborMap.addToList(background);

        // The capacity has one extra slot for the self row, which is sorted together with the
        // neighbors.
        ArrayList<NeighborListItemView> allItems = new ArrayList<NeighborListItemView>(neighbors.length + 1);
        allItems.add(mMeItem);

        // Each neighbor row starts below the existing children: with n children, neighbor i gets y
        // = (n + i) × sItemHeight.
        int n = mNeighborMap.getChildCount();
        for (int i = 0; i < neighbors.length; i++)
        {
            NeighborListItemView neighborItem = new NeighborListItemView(0, (n + i) * NeighborListItemView.sItemHeight, getWidth(), NeighborListItemView.sItemHeight, neighbors[i]);
            mNeighborListMap.put(neighbors[i].zId, neighborItem);
            allItems.add(neighborItem);
        }

        // The self row is sorted along with the neighbors, so its position depends on the
        // comparator and not on being added first.
        Collections.sort(allItems, new NeighborListItemView.NeightborListItemViewComparator());

        for (int j = 0; j < allItems.size(); j++)
        {
            mNeighborMap.addToList(allItems.get(j));
        }
    }

    /**
     * Leaves only the background and self row and shows a spinner in the middle of the panel. The
     * zId map is kept, so setFacebookPicture can still update old rows until setNeighborList runs.
     */
    public void resetNeighborList()
    {
        mNeighborMap.removeAllFromList();

        BackgroundSprite background = new BackgroundSprite(0, 0, DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("panel_background_silhouette.png"));
        mNeighborMap.addToList(background);

        mNeighborMap.addToList(mMeItem);

        mLoadingSprite =  new LoadingSprite(getWidth() / 2, getHeight() / 2);
        attachChild(mLoadingSprite);
    }

    public void setFacebookPicture(long zId, TextureRegion pictureRegion)
    {
        // A zId with no row, such as the player's own or one not loaded yet, is ignored.
        NeighborListItemView item = mNeighborListMap.get(zId);
        if (item != null)
        {
            item.setPicture(pictureRegion);
        }
    }
}
