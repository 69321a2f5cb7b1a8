/*
 * Tab cell that shows a character avatar at three quarters of its size, centred across the cell
 * and offset from the cell's height.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;

public class ApartmentTabCellView extends TabCellView {

	private TowerStaticCharacterView mAvatar;
	
	public ApartmentTabCellView(float pX, float pY, float pWidth, float pHeight){	
		super(pX, pY, pWidth, pHeight);
	}
		
	/**
	 * A null avatar leaves the previous one in place.
	 */
	public void setAvatar(TowerStaticCharacterView avatar){
		if (avatar != null) {
			mAvatar = avatar;
			
			float xOffset = 8*ContentScale.instance().getScaleFactor();
			float yOffset = 3*ContentScale.instance().getScaleFactor();
		
			mAvatar.setScale(0.75f);

			float ch = mAvatar.getCharacterHeight();
			float cw = mAvatar.getCharacterWidth();
			
			// Character sizes are multiplied by 0.75 to match the scale just set. x centres the
			// avatar and adds 8 scaled units; y is the cell height minus the scaled character
			// height, plus 3 scaled units.
			mAvatar.setPosition((this.getWidth() - (cw * 0.75f))/2 + xOffset, this.getHeight() - (ch * 0.75f) + yOffset);
			this.attachChild(avatar);			
		}		
	}
	
	public TowerStaticCharacterView getAvatar() {
		return mAvatar;
	}	
}
