/*
 * A purchase prompt for when the player lacks cash. The constructor asks the IAP facade for the
 * product that best fits the required amount, then lays out a centred background with two text
 * rows and three buttons. onTouch hands each touch to the buttons in turn. The shared click
 * listener either starts that purchase behind a blocking LoadingDialog or opens the full products
 * view, and every click closes this dialog. A reference on the dialog's sprite sheet is taken
 * while the layout is built and released in onDetached.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.iap.IAPFacade;
import com.meldelix.dreamheights.iap.IapProduct;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * A dialog allowing the user to purchase a product fitting the required amount.
 *
 */
public class NeedCashDialog extends PopupDialog
{
    /**
     * Read once when the class loads, so ContentScale must be set up before this class is first
     * used; all pixel offsets below are multiplied by it.
     */
    private static final float mScaleFactor = ContentScale.instance().getScaleFactor();

    private Rectangle mContainer;

    private static final String SPRITE_SHEET = "need-cash-dialog.pvr.ccz";

    protected static final int BTN_ID_BESTFIT = 100;
    protected static final int BTN_ID_VIEWALL = 101;
    protected static final int BTN_TD_CANCEL  = 102;

    private ImageButton mBtnBestFitProduct;
    private ImageButton mBtnViewAllProduct;
    private ImageButton mBtnCancel;

    /**
     * Product chosen by the IAP facade for the required cash; the code allows it to be null, and
     * then the quantity label keeps its fixed fallback text.
     */
    private IapProduct mBestFitProduct;

    private final ImageButton.IImageButtonDelegate mOnClickListener = new ImageButton.IImageButtonDelegate()
    {

	@Override
	public void onButtonClicked(int controlID)
	{
	    switch(controlID)
	    {
	    // A UI-blocking LoadingDialog covers the purchase. It is closed by the purchase UI
	    // callback or by the 30-second timer, whichever fires first.
	    case BTN_ID_BESTFIT:
		final LoadingDialog loadingDialog = new LoadingDialog(TowerView.instance().getViewWidth(),
			TowerView.instance().getViewHeight(), true);
		loadingDialog.show();

		LoadingDialog.TimerManager.getInstance().setTimerForLoadingDialog(30, loadingDialog);

		DreamheightsActivity.getInstance().getIAPFacade().purchaseProduct(mBestFitProduct, new IAPFacade.UICallBack() {

		    @Override
		    public void onUICallBack() {
			loadingDialog.closeDialog();
		    }

		});
		break;
	    case BTN_ID_VIEWALL:
		TowerView.instance().showProductsView();
		break;

	    }

	    // Every click closes this dialog, including cancel, which has no case of its own.
	    closeDialog();
	}

    };

    public NeedCashDialog(float width, float height, int cashRequired)
    {
	super(width, height);

	mBestFitProduct = DreamheightsActivity
	.getInstance()
	.getIAPFacade()
	.getBestFitProduct(cashRequired);

	mContainer = new Rectangle(0, 0, width, height,
		DreamheightsActivity.getInstance().getVertexBufferObjectManager());
	mContainer.setColor(ResourceLocator.TransparentColor);
	attachChild(mContainer);
	init();
    }

    private void init()
    {
	// Paired with removeSpriteSheetRefCount in onDetached, and taken before any region of the
	// sheet is looked up below.
	DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);

	IFont sTitleFont = ResourceLocator.instance().getFont("DreamHeights");
	IFont sFont = ResourceLocator.instance().getFont("Bryant-Bold");

	TextureRegion textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
	.getRegion("landmarkrewardbg.png");
	// Centres the background in the dialog, e.g. a 600-wide texture in an 800-wide dialog starts
	// at x = 100.
	float posX = (mMaxWidth - textureRegion.getWidth()) / 2;
	float posY = (mMaxHeight - textureRegion.getHeight()) / 2;
	Sprite background = new TowerSprite(posX, posY, textureRegion);
	mContainer.attachChild(background);

	String desc = LocalizationManager.getInstance().translate(
		"Menu", "NocashDesc");
	posX = 22 * mScaleFactor;
	// Both text rows are placed by subtracting from the background's height rather than from its
	// top, so they keep their distance from that edge.
	posY = background.getHeight() - 188 * mScaleFactor;
	AlignedText text = new AlignedText(posX, posY, sFont, desc, HorizontalAlign.LEFT);
	text.setColor(Color.BLACK);
	background.attachChild(text);

	desc = LocalizationManager.getInstance().translate(
		"Menu", "NocashAsk");
	posX = 22 * mScaleFactor;
	posY = background.getHeight() - 145 * mScaleFactor;
	AlignedText text2 = new AlignedText(posX, posY, sFont, desc, HorizontalAlign.LEFT);
	text2.setColor(ResourceLocator.BlueText);
	background.attachChild(text2);

	// bestfit product
	textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
	.getRegion("nocasheasy.png");
	mBtnBestFitProduct = new ImageButton(null, textureRegion, null, null, BTN_ID_BESTFIT,
		mOnClickListener, true);
	// The best-fit button ends 2 scaled pixels left of the background's centre, and the view-all
	// button starts 2 right of it. That leaves a gap of 4 times the scale factor, e.g. 6 pixels at
	// scale 1.5.
	posX = background.getWidth() / 2 - mBtnBestFitProduct.getWidth() - 2 * mScaleFactor;
	posY = 82 * mScaleFactor;
	mBtnBestFitProduct.setPosition(posX, posY);

	desc = LocalizationManager.getInstance().translate(
		"Menu", "NocashBuy");
	text = new AlignedText(0, 0, sTitleFont, desc, HorizontalAlign.LEFT);
	// Centres the caption inside the button from the two widths, e.g. a 200-wide button and
	// 120-wide text give x = 40.
	posX = (mBtnBestFitProduct.getWidth() - text.getWidth()) / 2;
	posY = 10 * mScaleFactor;
	text.setPosition(posX, posY);
	text.setColor(Color.WHITE);
	mBtnBestFitProduct.attachChild(text);

	// Shown only when no best-fit product was found; otherwise the product's quantity replaces it.
	String quantity = "9";
	if (mBestFitProduct != null)
	{
	    quantity = String.valueOf(mBestFitProduct._quantity);
	}
	text = new AlignedText(0, 0, sTitleFont, quantity, HorizontalAlign.LEFT);
	posX = 70 * mScaleFactor;
	posY = 43 * mScaleFactor;
	text.setPosition(posX, posY);
	text.setColor(ResourceLocator.BrownText);
	mBtnBestFitProduct.attachChild(text);

	background.attachChild(mBtnBestFitProduct);

	// button to view all products
	textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("nocashmore.png");
	mBtnViewAllProduct = new ImageButton(null, textureRegion, null, null, BTN_ID_VIEWALL,
		mOnClickListener, true);
	posX = background.getWidth() / 2 + 2 * mScaleFactor;
	posY = 82 * mScaleFactor;
	mBtnViewAllProduct.setPosition(posX, posY);

	desc = LocalizationManager.getInstance().translate(
		"Menu", "NocashMore");
	text = new AlignedText(0, 0, sTitleFont, desc, HorizontalAlign.LEFT);
	posX = (mBtnViewAllProduct.getWidth() - text.getWidth()) / 2;
	posY = 10 * mScaleFactor;
	text.setPosition(posX, posY);
	text.setColor(Color.WHITE);
	mBtnViewAllProduct.attachChild(text);

	desc = LocalizationManager.getInstance().translate(
		"Menu", "NocashView");
	text2 = new AlignedText(0, 0, sTitleFont, desc, HorizontalAlign.LEFT);
	posX = (mBtnViewAllProduct.getWidth() - text2.getWidth()) / 2;
	posY = 75 * mScaleFactor;
	text2.setPosition(posX, posY);
	text2.setColor(ResourceLocator.BrownText);
	mBtnViewAllProduct.attachChild(text2);

	background.attachChild(mBtnViewAllProduct);

	// cancel button
	textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("nocashbtn.png");
	desc = LocalizationManager.getInstance().translate("Menu", "NocashNotnow");
	mBtnCancel = new ImageButton(desc, textureRegion, null, sFont, BTN_TD_CANCEL,
		mOnClickListener, true);
	posX = (background.getWidth() - textureRegion.getWidth()) / 2;
	// Half the texture height is taken off the background height, so the button's middle lies 7
	// scaled pixels inside that edge and the button straddles it.
	posY = background.getHeight() - textureRegion.getHeight() / 2 - 7 * mScaleFactor;
	mBtnCancel.setPosition(posX, posY);
	background.attachChild(mBtnCancel);
    }

    public void show()
    {
	// check billing is supported before showing the dialog.
	DreamheightsActivity
	.getInstance()
	.getIAPFacade()
	.checkBillingSupported();

	TowerView.instance().showDialog(this);
    }

    @Override
    public boolean onTouch(TouchEvent touchEvent)
    {
	// The buttons get the touch in order, and the first that handles it ends the chain. The event
	// reaches PopupDialog only when no button handles it.
	return mBtnBestFitProduct.onTouch(touchEvent)
	|| mBtnViewAllProduct.onTouch(touchEvent)
	|| mBtnCancel.onTouch(touchEvent)
	|| super.onTouch(touchEvent);
    }

    @Override
    public void onDetached()
    {
	super.onDetached();

	// Releases the sprite-sheet reference taken in init, once the dialog leaves the scene.
	DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
    }
}
