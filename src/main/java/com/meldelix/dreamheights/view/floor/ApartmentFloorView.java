/*
 * Draws a row of resident indicators for an apartment floor, one slot per possible resident, in a
 * single sprite batch on the floor's "status" container. loadResources must run before loadScene,
 * because building the row reads the indicator region's texture and size. When the resident count
 * changes, the delta is added, the old batch is detached and a new row is built.
 */
package com.meldelix.dreamheights.view.floor;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;

import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.region.TextureRegion;

public class ApartmentFloorView extends FloorView{
	/**
	 * Sets both the number of slots drawn and the capacity of the sprite batch.
	 */
	public static final int MAX_RESIDENTS_PER_FLOOR = 5;
	private static final String indicatorImage = "indicator.png";
	
	/**
	 * Not clamped: a count above five tints every slot the same way, and a count of zero or below
	 * tints none.
	 */
	private int mResidentsNum;
	private SpriteBatch mIndicatorBatch;
	private TextureRegion mIndicatorRegion;
	
	public ApartmentFloorView(int floorNumber, String id, int residents) {
		super(floorNumber, id);
		mResidentsNum = residents;
	}

	@Override
	public void loadResources() {
		super.loadResources();
		loadApartmentResources();
	}

	@Override
	public void loadScene(Layer sceneLayer) {
		super.loadScene(sceneLayer);
		loadApartmentScene(sceneLayer);
	}
	
	@Override
	public void onResidentCountChanged(int changecount){
		// changecount is a delta, so 3 residents with a change of -1 leaves 2.
		mResidentsNum += changecount;
		// Detaching the previous batch keeps only one row attached; the null check covers a change
		// that arrives before loadScene has built any row.
		if (mIndicatorBatch != null){
			mIndicatorBatch.detachSelf();
			mIndicatorBatch=null;
		}
		showIndicators(mResidentsNum);
	}
	
	private void loadApartmentResources(){
		mIndicatorRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(indicatorImage);
	}
	
	private void loadApartmentScene(Layer sceneLayer){
		showIndicators(mResidentsNum);
	}
	
	private void showIndicators(int residentNum){
		mIndicatorBatch = new SpriteBatch(mIndicatorRegion.getTexture(), MAX_RESIDENTS_PER_FLOOR, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		// The row starts 185 units right and 85 units down from the floor origin, scaled; each
		// later slot sits stepx further right, so slot 3 is at x + 3 * stepx.
		float x = ContentScale.instance().x(getPosition().x + 185);
		float y = ContentScale.instance().yh(getPosition().y + 85, mIndicatorRegion.getHeight());
		float stepx = ContentScale.instance().x(11);
    	// Slots below residentNum are drawn with blue 0, the rest untinted; every slot is
    	// always drawn, so the batch capacity of MAX_RESIDENTS_PER_FLOOR is never exceeded.
    	for (int i = 0; i < MAX_RESIDENTS_PER_FLOOR; i ++){
    		if (i < residentNum){
    			mIndicatorBatch.draw(mIndicatorRegion, i * stepx + x, y, mIndicatorRegion.getWidth(), mIndicatorRegion.getHeight(), 1.0f, 1.0f, 1.0f, 0.0f, 1.0f);	
    		}
    		else{
    			mIndicatorBatch.draw(mIndicatorRegion, i * stepx + x, y, mIndicatorRegion.getWidth(), mIndicatorRegion.getHeight(), 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);
    		}    		
    	}
    	// Quads drawn into a SpriteBatch are not rendered until submit is called.
    	mIndicatorBatch.submit();
    	getContainer("status").attachChild(mIndicatorBatch);
	}
}
