/*
 * Shows a popup inviting the player to log in with Facebook, with a title, a separator line, an
 * earn-cash banner and two buttons over a centred background image. The constructor adds a use of
 * the Facebook login sprite sheet, which onDetached releases. Touches are offered to the buttons
 * in list order; a login click notifies the delegate, and every click then closes the dialog.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SpriteSheetManager;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;

import java.util.ArrayList;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Acts as delegate for both of its buttons, so their clicks arrive at onButtonClicked carrying
 * LOGIN_BTN_ID or NOT_NOW_BTN_ID.
 */
public class SkybridgeFBLoginDialog extends PopupDialog implements ImageButton.IImageButtonDelegate {

    private static final String SHEET_FILE_NAME = "insensitive_facebook_login.pvr.ccz";

    private static final int LOGIN_BTN_ID = 1;

    private static final int NOT_NOW_BTN_ID = 2;

    /**
     * Holds the login button then the not-now button; onTouch walks it in that order.
     */
    private ArrayList<ImageButton> mBtnList;

    /**
     * May be null, in which case the login button only closes the dialog.
     */
    private ISkybridgeFBLogingDialogDelegate mDelegate;
    
    public SkybridgeFBLoginDialog(float maxWidth, float maxHeight, ISkybridgeFBLogingDialogDelegate delegate) {
        super(maxWidth, maxHeight);

        this.mDelegate = delegate;

        // #region Create background mask
        VertexBufferObjectManager vertexBufferObjectManager = DreamheightsActivity.getInstance().getVertexBufferObjectManager();
        // Transparent rectangle covering the whole dialog; the background sprite and all content
        // are attached under it.
        Rectangle backDrop = new Rectangle(0.0f, 0.0f, maxWidth, maxHeight, vertexBufferObjectManager);
        backDrop.setColor(ResourceLocator.TransparentColor);
        attachChild(backDrop);

        // #endregion

        final float FACTOR = ContentScale.instance().getScaleFactor();

        this.mBtnList = new ArrayList<ImageButton>();
        // #region Create labels
        IFont titleFont = ResourceLocator.instance().getFont("Bryant-Bold");
        SpriteSheetManager sheetMgr = DreamheightsActivity.getInstance().getSpriteSheetManager();
        // Held from here until onDetached, which removes the same count.
        sheetMgr.addSpriteSheetRefCount(SkybridgeFBLoginDialog.SHEET_FILE_NAME);

        // #region Create backdrop image
        TextureRegion backSprite = sheetMgr.getRegion("insentive_fb_login_bg.png");
        // Centres the background, e.g. dialog width 480 and image width 300 give x = (480 - 300) /
        // 2 = 90.
        float containerX = (maxWidth - backSprite.getWidth()) / 2.0f;
        float containerY = (maxHeight - backSprite.getHeight()) / 2.0f;

        TowerSprite backdropSprite = new TowerSprite(containerX, containerY, backSprite);
        backDrop.attachChild(backdropSprite);
        // #endregion

        // Main title
        String titleText = LocalizationManager.getInstance().translate("Android", "InsensitvieFacebookLoginTitle");
        AlignedText titleLabel = new AlignedText(backdropSprite.getWidth() / 2.0f, 30.0f * FACTOR, titleFont, titleText, HorizontalAlign.CENTER);
        titleLabel.setColor(ResourceLocator.BrownText);
        // Scaling about the label's top centre keeps it centred horizontally as it grows or
        // shrinks.
        titleLabel.setScaleCenter(titleLabel.getWidth() / 2.0f, 0);
        titleLabel.setScale(1.5f);
        // Caps the enlarged title at 230 * FACTOR wide: with width 200 and FACTOR 1, 1.5 gives
        // 300, which is too wide, so scale becomes 230 / 200 = 1.15.
        if (titleLabel.getWidthScaled() > 230 * FACTOR) {
            titleLabel.setScale((230 * FACTOR) / titleLabel.getWidth());
        }
        backdropSprite.attachChild(titleLabel);
        // #endregion

        // #region Separate line
        Rectangle separareLine = new Rectangle(3f * FACTOR, 58f * FACTOR, backdropSprite.getWidth() - 20f * FACTOR, 1f * FACTOR,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        separareLine.setColor(new Color(0.6f, 0.6f, 0.6f, 0.3f));
        backdropSprite.attachChild(separareLine);
        // #endregion

        final float EARN_FREE_CASH_TEXT_WIDTH = 156.0f * FACTOR;
        // #region Earn cash label
        TextureRegion earnCashTextureRegion = sheetMgr.getRegion("earn_cash_background.png");
        // Centres the banner on the background, then shifts it 10 * FACTOR left, e.g. widths 300
        // and 200 with FACTOR 1 give 50 - 10 = 40.
        float earnCashLabelX = -10.0f * FACTOR + (backSprite.getWidth() - earnCashTextureRegion.getWidth()) / 2.0f;
        float earnCashLabelY = 60.0f * FACTOR;
        TowerSprite earnCashSprite = new TowerSprite(earnCashLabelX, earnCashLabelY, earnCashTextureRegion);
        backdropSprite.attachChild(earnCashSprite);

        String earnCashLabelText = LocalizationManager.getInstance().translate("Android", "InsensitiveFacebookLoginEarnFreeCash");
        // Positioned in the banner's own space, left aligned at 85 * FACTOR and given a width of
        // EARN_FREE_CASH_TEXT_WIDTH.
        AlignedText earnCashLabel = new AlignedText(85.0f * FACTOR, 30.0f * FACTOR, titleFont, earnCashLabelText, HorizontalAlign.LEFT,
                EARN_FREE_CASH_TEXT_WIDTH);
        earnCashLabel.setColor(ResourceLocator.GreenText);
        earnCashSprite.attachChild(earnCashLabel);
        // #endregion

        // #region Buttons
        TextureRegion connetFacebookBtnNormalTexture = sheetMgr.getRegion("facebooklogin.png");
        TextureRegion facebookLogo = sheetMgr.getRegion("facebooicon-hd.png");
        String loginLable = LocalizationManager.getInstance().translate("Main", "ConnetFacebook");
        // This button also gets the Facebook logo region as an extra image; the not-now button
        // passes null there.
        ImageButton loginBtn = new ImageButton(loginLable, connetFacebookBtnNormalTexture, null, facebookLogo, titleFont, LOGIN_BTN_ID, this, true);
        float loginBtnX = -5.0f * FACTOR + (backSprite.getWidth() - connetFacebookBtnNormalTexture.getWidth()) / 2.0f;
        // Places the button's top 90 * FACTOR above the background's bottom edge.
        float loginBtnY = backSprite.getHeight() - 90.0f * FACTOR;
        loginBtn.setPosition(loginBtnX, loginBtnY);
        backdropSprite.attachChild(loginBtn);
        mBtnList.add(loginBtn);

        // Not now button
        String notNowLabel = LocalizationManager.getInstance().translate("Main", "Later");
        TextureRegion notNowBtnNormalTexture = sheetMgr.getRegion("button_gray_small.png");
        ImageButton notNowButton = new ImageButton(notNowLabel, notNowBtnNormalTexture, null, null, titleFont, NOT_NOW_BTN_ID, this, true);
        float notNowBtnX = -5.0f * FACTOR + (backSprite.getWidth() - notNowBtnNormalTexture.getWidth()) / 2.0f;
        // Top sits half the button height plus 10 * FACTOR above the background's bottom, e.g.
        // background 300, button 60, FACTOR 1 give 300 - 30 - 10 = 260.
        float notNowBtnY = backSprite.getHeight() - notNowBtnNormalTexture.getHeight() / 2.0f - 10.0f * FACTOR;
        notNowButton.setPosition(notNowBtnX, notNowBtnY);
        backdropSprite.attachChild(notNowButton);
        mBtnList.add(notNowButton);
        // #endregion

    }

    @Override
    public void onButtonClicked(int controlID) {
        switch (controlID) {
        case LOGIN_BTN_ID: 
            if (mDelegate != null) {
                mDelegate.onLogingBtnClick();
            }
            break;
        }

        closeDialog();
    }

    @Override
    public boolean onTouch(TouchEvent pSceneTouchEvent) {
        for (ImageButton btn : this.mBtnList) {
            if (btn.onTouch(pSceneTouchEvent)) {
                break;
            }
        }
        return true;
    }

    @Override
    public void onDetached() {
        super.onDetached();

        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SkybridgeFBLoginDialog.SHEET_FILE_NAME);
    }

    /**
     * Lets the dialog's owner react when the player picks the login button.
     */
    public interface ISkybridgeFBLogingDialogDelegate {

        public void onLogingBtnClick();

    }

}
