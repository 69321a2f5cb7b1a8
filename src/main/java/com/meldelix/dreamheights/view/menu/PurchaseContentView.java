/*
 * Builds the store page: a title, a separator line and a scrolling list holding a two-column grid
 * of product tiles, one per cash or hearts product from the product manager. Each tile has a buy
 * button whose ID is its product's index in mPurchaseProducts, and onButtonClicked uses that ID to
 * find the product. Cash products go to the platform purchase flow behind a blocking loading
 * dialog, and hearts products are paid from the player's in-game cash. A touch that goes down
 * inside the list area hands the rest of its gesture to the scroll rectangle. If no cash products
 * exist on the first build, a fetch is requested and the grid is rebuilt once when it succeeds.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.iap.IAPFacade;
import com.meldelix.dreamheights.iap.IapProduct;
import com.meldelix.dreamheights.iap.IapProductManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.LoadingDialog;
import com.meldelix.dreamheights.view.dialog.NeedCashDialog;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class PurchaseContentView extends MenuContentView implements GestureDetector.OnGestureListener,
        ImageButton.IImageButtonDelegate {

    private static final String LOG_TAG = PurchaseContentView.class.getSimpleName();

    private TextureRegion mBuyButtonBackgroundTextureRegion;
    private float mWidth;
    private float mHeight;
    /**
     * Used as a running vertical cursor during construction: first the gap above the separator,
     * then the separator's bottom edge.
     */
    private float mLastLineOffsetY;
    private PurchaseView mPurchaseProductsView;
    private TextureRegion mProductItemBackgroundTextureRegion;

    private ListScrollRectangle mScrollRectangle;

    /**
     * True until the first successful fetch callback runs; it gates both the fetch request in
     * refreshPurchaseView and the one-time rebuild in the callback.
     */
    private boolean mIsFirstEntered;

    /**
     * In this view's local coordinates, from the top of the scroll area to the bottom of the view;
     * an ACTION_DOWN inside it captures the scroll rectangle as mTarget.
     */
    private RectF mListTouchRect;
    /**
     * Reused on every touch so that no array is allocated per event.
     */
    private float[] mSceneCoordinates = new float[2];
    private float[] mConvertedCoordinates = new float[2];
    private ArrayList<IapProduct> mPurchaseProducts = new ArrayList<IapProduct>();
    /**
     * Recreated on each refresh; generateSingleProductItem takes its current size as the new
     * button's ID, so IDs match product indices only because tiles are built in mPurchaseProducts
     * order.
     */
    private ArrayList<ImageButton> mImageButtons;
    /**
     * Listener captured on ACTION_DOWN; it receives every later event of the same gesture.
     */
    private TouchEventDispatcher.ITouchEventListener mTarget;
    /**
     * The rebuild is posted with runOnUpdateThread so the scene entities are changed on the
     * engine's update thread.
     */
    private IapProductManager.OnGetProductListResult mOnGetProductListResultListener = new IapProductManager.OnGetProductListResult() {
        @Override
        public void onGetProductListResult(boolean success) {
            if (success && DreamheightsActivity.getInstance() != null) {
                DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {

                    @Override
                    public void run() {

                        // Only the first successful result rebuilds; clearing the flag also keeps
                        // refreshPurchaseView from requesting another fetch.
                        if (mIsFirstEntered) {
                            mIsFirstEntered = false;
                            refreshPurchaseView();
                        }
                    }
                });
            }
        }

    };

    public PurchaseContentView(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);

        this.mHeight = pHeight;
        this.mWidth = pWidth;

        mIsFirstEntered = true;

        IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");

        String currencyTitleString = LocalizationManager.getInstance().translate("Menu", "CurrencyTitle");
        AlignedText currencyTitle = new AlignedText(13.0f * ContentScale.instance().getScaleFactor(), 0,
                labelFont, currencyTitleString, HorizontalAlign.LEFT);
        currencyTitle.setColor(ResourceLocator.BlueText);

        this.attachChild(currencyTitle);

        // A 5-unit gap, scaled, between the title and the separator.
        mLastLineOffsetY = 5 * ContentScale.instance().getScaleFactor();
        TextureRegion settingLine = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("settingline.png");
        Sprite line = new TowerSprite(0, currencyTitle.getY() + currencyTitle.getHeight() + mLastLineOffsetY,
                settingLine);

        this.attachChild(line);

        mLastLineOffsetY = line.getY() + line.getHeight();

        mBuyButtonBackgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("button_green_small.png");

        // The scroll area starts 5 scaled units below the separator and fills the remaining
        // height; with the separator bottom at 40 and a scale of 1, the top is 45 and the height
        // is mHeight - 45.
        float scrollerOffsetY = mLastLineOffsetY + 5 * ContentScale.instance().getScaleFactor();
        mScrollRectangle = new ListScrollRectangle(0, scrollerOffsetY, mWidth, mHeight - scrollerOffsetY);
        this.attachChild(mScrollRectangle);
        mScrollRectangle.setOnHud(true);
        // Touch hit area for the list.
        mListTouchRect = new RectF(0f, scrollerOffsetY, mWidth, mHeight);

        // Builds the grid right away from whatever products the manager already holds; this can
        // request a fetch because mIsFirstEntered is still true.
        refreshPurchaseView();

    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Removes the fetch-result listener from the product manager when the view leaves the
        // scene.
        IapProductManager.getInstance().unRegisterCallbackListener(mOnGetProductListResultListener);

    }

    /**
     * Rebuilds from scratch with cash products first and hearts second, so the list indices follow
     * that order. The old grid is detached and dropped, a new PurchaseView is sized from the first
     * tile, the tiles are attached, and the grid replaces the scroll list's contents.
     */
    public void refreshPurchaseView() {

        mPurchaseProducts.clear();
        List<IapProduct> productsByCash = IapProductManager.getInstance().getProductsOfType("cash");
        mPurchaseProducts.addAll(productsByCash);
        List<IapProduct> productsByHearts = IapProductManager.getInstance().getProductsOfType("hearts");
        mPurchaseProducts.addAll(productsByHearts);

        // The fetch depends only on the cash list being empty on first entry; hearts products are
        // not considered.
        if (productsByCash.isEmpty() && mIsFirstEntered) {
            IapProductManager.getInstance().fetchProductList(mOnGetProductListResultListener, true);
        }

        // A fresh list on each rebuild, so button IDs start again at 0.
        mImageButtons = new ArrayList<ImageButton>();

        if (mPurchaseProductsView != null) {
            mPurchaseProductsView.detachSelf();
            mPurchaseProductsView.detachChildren();
            mPurchaseProductsView = null;
        }

        for (IapProduct product : mPurchaseProducts) {

            Sprite itemSprite = generateSingleProductItem(product);

            if (mPurchaseProductsView == null) {
                // The height fits every row: ceil(n / 2) rows, each a tile height plus 5 scaled
                // units; 5 products with 120-high tiles at scale 1 give 3 × 125 = 375.
                mPurchaseProductsView = new PurchaseView(0, 0, mWidth, (int) Math.ceil(mPurchaseProducts.size() / 2.0f)
                        * (itemSprite.getHeight() + 5 * ContentScale.instance().getScaleFactor()),
                        mPurchaseProducts.size());
                mPurchaseProductsView.setPosition(0, 0);
            }

            // two items per row
            float itemX = 0;
            // Even indices go in the left column, ending 2 scaled units left of centre; odd
            // indices start 2 scaled units right of it.
            if (mPurchaseProducts.indexOf(product) % 2 == 0) {
                itemX = mWidth / 2.0f - itemSprite.getWidth() - 2 * ContentScale.instance().getScaleFactor();
            } else {
                itemX = mWidth / 2.0f + 2 * ContentScale.instance().getScaleFactor();
            }

            // Integer division puts each pair on one row; index 3 is row 1, so y is one tile
            // height plus 5 scaled units.
            float itemY = mPurchaseProducts.indexOf(product) / 2
                    * (itemSprite.getHeight() + 5 * ContentScale.instance().getScaleFactor());

            itemSprite.setPosition(itemX, itemY);

            mPurchaseProductsView.attachChild(itemSprite);
        }

        // Gives the grid its buttons so it can dispatch touches to them.
        mPurchaseProductsView.setButtons(mImageButtons);
        mScrollRectangle.removeAllFromList();
        mScrollRectangle.addToList(mPurchaseProductsView);
    }

    /**
     * Only a down inside mListTouchRect captures a target, and that down returns the scroll
     * rectangle's own result. A down outside clears mTarget, so the whole gesture returns false.
     */
    @Override
    public boolean onTouch(TouchEvent event) {
        boolean bUsed = false;

        mSceneCoordinates[0] = event.getX();
        mSceneCoordinates[1] = event.getY();
        convertSceneToLocalCoordinates(mSceneCoordinates, mConvertedCoordinates);

        if (event.getAction() == TouchEvent.ACTION_DOWN) {
            mTarget = null;
            if (mListTouchRect.contains(mConvertedCoordinates[0], mConvertedCoordinates[1])) {
                mTarget = this.mScrollRectangle;
                return mTarget.onTouch(event);
            }
        }

        if (mTarget != null)
            bUsed = mTarget.onTouch(event);

        return bUsed;
    }

    /**
     * Returns the scroll rectangle's gesture listener, not this object.
     */
    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        return this.mScrollRectangle.getGestureListener();
    };

    /**
     * Of the gesture callbacks below, only onScroll does any work; the others consume nothing.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dX, float dY) {
        // Passes the scroll deltas on to the list.
        return this.mScrollRectangle.onScroll(e1, e2, dX, dY);
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onAttached() {

        // Billing support is checked again each time the page is attached.
        DreamheightsActivity.getInstance().getIAPFacade().checkBillingSupported();
        // The scene position of this view's origin is computed at attach time and passed to the
        // scroll rectangle, with conversion turned on.
        float [] floats = this.convertLocalToSceneCoordinates(0, 0);
        this.mScrollRectangle.setConverCoord(floats[0], floats[1]);
        this.mScrollRectangle.enableConvert(true);

    }

    /**
     * Builds one tile: a background with the icon at the left, vertically centred; a title near
     * the top, shrunk to at most 100 scaled units wide; the quantity at the right in brown; and a
     * buy button centred 90 scaled units down. The background region is fetched once and cached.
     */
    private Sprite generateSingleProductItem(IapProduct purchaseProduct) {

        if (mProductItemBackgroundTextureRegion == null) {
            mProductItemBackgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                    .getRegion("currencyitembg-hd.png");
        }
        Sprite productBackgroundSprite = new TowerSprite(0, 0, mProductItemBackgroundTextureRegion);
        TextureRegion imageTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion(purchaseProduct._icon);
        float imageSpriteOffsetX = 21 * ContentScale.instance().getScaleFactor();
        // Centres the icon vertically; a 110-high background and a 60-high icon give y = 25.
        float imageSpriteOffsetY = mProductItemBackgroundTextureRegion.getHeight() / 2.0f
                - imageTextureRegion.getHeight() / 2.0f;
        Sprite imageSprite = new TowerSprite(imageSpriteOffsetX, imageSpriteOffsetY, imageTextureRegion);
        productBackgroundSprite.attachChild(imageSprite);

        IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
        float maxProductTitleWidth = 100 * ContentScale.instance().getScaleFactor();
        float productTitleOffsetY = 10 * ContentScale.instance().getScaleFactor();
        AlignedText productTitle = new AlignedText(mProductItemBackgroundTextureRegion.getWidth() / 2.0f,
                productTitleOffsetY, labelFont, purchaseProduct._description, HorizontalAlign.CENTER);

        // Shrinks evenly to fit; a 150-wide title with a 100 limit gets scale 0.667.
        if (productTitle.getWidth() > maxProductTitleWidth) {
            productTitle.setScale(maxProductTitleWidth / productTitle.getWidth());
        }

        productBackgroundSprite.attachChild(productTitle);

        AlignedText productDescription = new AlignedText(0, 0, labelFont, purchaseProduct._quantity + "",
                HorizontalAlign.CENTER);

        // Places the quantity at the right edge with a 30-unit scaled margin.
        float productDescriptionX = productBackgroundSprite.getWidth() - productDescription.getWidth() - 30
                * ContentScale.instance().getScaleFactor();

        float productDescriptionY = mProductItemBackgroundTextureRegion.getHeight() / 2.0f
                - productDescription.getHeight() / 2.0f;

        productDescription.setColor(ResourceLocator.BrownText);

        productDescription.setPosition(productDescriptionX, productDescriptionY);

        productBackgroundSprite.attachChild(productDescription);

        String showPrice = "";
        TextureRegion currencyImage = null;
        // Hearts are priced in in-game cash, so they show the cash icon and an "x " prefix; cash
        // products show the price string alone, with no icon.
        if (purchaseProduct._type.equals("hearts")) {
            currencyImage = DreamheightsActivity.getInstance().getSpriteSheetManager()
                    .getRegion("cash-hd.png");
            showPrice = "x " + purchaseProduct._price;
        } else {
            showPrice = purchaseProduct._price;
        }

        // The ID is the current size of mImageButtons, which is this product's index in
        // mPurchaseProducts.
        ImageButton payButton = new ImageButton(showPrice, mBuyButtonBackgroundTextureRegion, currencyImage, labelFont,
                mImageButtons.size(), this, true);

        float payButtonX = (mProductItemBackgroundTextureRegion.getWidth() - payButton.getWidth()) / 2.0f;
        float payButtonY = 90 * ContentScale.instance().getScaleFactor();

        payButton.setPosition(payButtonX, payButtonY);

        productBackgroundSprite.attachChild(payButton);

        mImageButtons.add(payButton);
        return productBackgroundSprite;
    }

    @Override
    public void onButtonClicked(int buttonID) {

        // IDs outside the product list are ignored.
        if (buttonID < 0 || buttonID >= mPurchaseProducts.size()) {
            return;
        }
        final IapProduct product = mPurchaseProducts.get(buttonID);
        if (product._type.equals("cash")) {
            // block the UI until the purchase flow reports back
            final LoadingDialog blockLoadingDialog = new LoadingDialog(TowerView.instance().getViewWidth(),
                    TowerView.instance().getViewHeight(), true);
            blockLoadingDialog.show();
            // The dialog is closed either by the purchase flow's UI callback or by the timer set
            // here with 30f.
            LoadingDialog.TimerManager.getInstance().setTimerForLoadingDialog(30f, blockLoadingDialog);
            DreamheightsActivity.getInstance().getIAPFacade().purchaseProduct(product, new IAPFacade.UICallBack() {

                @Override
                public void onUICallBack() {
                    blockLoadingDialog.closeDialog();
                }
            });
        } else if (product._type.equals("hearts")) {
            // A price that fails to parse stays at Integer.MAX_VALUE, which makes the hearts
            // unaffordable for any cash from 0 up to MAX_VALUE - 1.
            int price = Integer.MAX_VALUE;
            try {
                price = Integer.valueOf(product._price);
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            }

            // With cash at 120 and a price of 100, this is 20 and the purchase goes through; with
            // cash at 80 it is -20, and the dialog shows 20 as the amount still needed.
            int needAmount = DreamheightsApplication.getController().getCash() - price;
            // check if the cash is enough
            if (needAmount >= 0) {
                // decrease the player's money, increase the heart
                DreamheightsApplication.getController().decreaseCash(price, "buy hearts");
                DreamheightsApplication.getController().increaseHearts(product._quantity, "buy hearts");
                // Records the spend with the quantity bought and the negated price.
                DreamheightsStatsManager.getInstance().t_economy("game_actions", "expenditure", "true_spend", String.valueOf(product._quantity), "", "", String.valueOf(-price));
            } else {
                // show the dialog, tell player
                // how much money is needed
                NeedCashDialog dialog = new NeedCashDialog(TowerView.instance().getViewWidth(), TowerView.instance()
                        .getViewHeight(), -needAmount);

                dialog.show();
                // Records a lack-of-cash event with the price that could not be paid.
                DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "buy_hearts", String.valueOf(price), "", "", "1");
            }
        }
    }

}
