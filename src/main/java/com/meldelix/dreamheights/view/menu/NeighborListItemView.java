/*
 * Renders one friend row in the neighbor list: a picture inside a frame, the display name, a bar
 * chart of the tower's height and a red label in metres. When the row's display is initialised it
 * asks the Facebook user manager to download the friend's picture. The picture arrives through
 * onFacebookUserPictureCreated and replaces the default image, and the download delegate is
 * removed by the same zId when the row detaches. A nested comparator orders rows by descending
 * sumFloors.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import java.util.Comparator;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class NeighborListItemView extends ListItemRectangle implements DreamheightsFacebookUserManager.IFacebookUserPictureDelegate{
	
	public static float sItemHeight = 60.0f * ContentScale.instance().getScaleFactor();
	
	private FriendInfo mInfo;
	private Sprite mDefaultPicture;
	private Sprite mFacebookPicture;
	private Sprite mPictureFrame;
	
	public NeighborListItemView(float x, float y, float width, float height, FriendInfo neighbor) {
		super(x, y, width, height);
		
		mInfo = neighbor;
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		
		// Picture
		{
			//draw default picture
			TextureRegion picture = neighbor.pictureRegion;
			// Friends without a preloaded picture region get the generic small icon.
			if(neighbor.pictureRegion == null) {
				picture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_facebook_none_small.png");
			}
			float xpos = 7.0f * ContentScale.instance().getScaleFactor();
			float ypos = 12.0f * ContentScale.instance().getScaleFactor();
			mDefaultPicture = new TowerSprite(xpos, ypos, picture);
			attachChild(mDefaultPicture);
			
			//draw a frame
			xpos = 5.0f * ContentScale.instance().getScaleFactor();
			ypos = 10.0f * ContentScale.instance().getScaleFactor();
			TextureRegion pictureFrame = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("friendFrame.png");
			mPictureFrame = new TowerSprite(xpos, ypos, pictureFrame);
			attachChild(mPictureFrame);
		}

		// User Name
		{
			AlignedText label = new AlignedText(50.0f * ContentScale.instance().getScaleFactor(), 10.0f * ContentScale.instance().getScaleFactor(), font, neighbor.displayName, HorizontalAlign.LEFT);
			label.setColor(ResourceLocator.BrownText);
			attachChild(label);
		}
		
		//draw tower height
		{
			// The count excludes one floor, and each remaining floor is shown as 4 m. For
			// sumFloors 11 that gives 10 floors, a "40m" label and 5 bars.
			int towerHeight = neighbor.sumFloors - 1;
			drawTowerHeight(towerHeight);
			
			AlignedText label = new AlignedText(width - 15.0f * ContentScale.instance().getScaleFactor(), 30.f * ContentScale.instance().getScaleFactor(), font, String.format("%dm", towerHeight * 4), HorizontalAlign.RIGHT);
			label.setColor(ResourceLocator.RedText);
			attachChild(label);
		}
	}
	
	private void drawTowerHeight(int height) {
		// One bar is drawn per two floors, using integer division, so zero or a negative height
		// draws nothing. Bars step 4 units apart; that step is not multiplied by the scale factor.
		int floors = height / 2;
		
		float left = 50.0f * ContentScale.instance().getScaleFactor();
		float bottom = 30.0f * ContentScale.instance().getScaleFactor();
		float top = 50.0f * ContentScale.instance().getScaleFactor();
		
		Color color2 = new Color(0.0f, 0.0f, 0.0f, 0.1f);
		Color color1 = new Color( 0.9019608f, 0.21960784f, 0.0f );
		
		for(int i=0; i<floors; ++i) {
			float x = i * 4 + left + 1.0f * ContentScale.instance().getScaleFactor();
			
			Line line1 = new Line(x, bottom, x, top, 2.0f, DreamheightsActivity.getInstance().getVertexBufferObjectManager()	);
			line1.setColor(color1);
		
			float offset = 2.0f * ContentScale.instance().getScaleFactor();
			// A translucent black copy shifted by 2*scale acts as a drop shadow. It is attached
			// before the coloured line so it draws underneath.
			Line line2 = new Line(x + offset, bottom + offset, x + offset, top + offset, 2.0f, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
			line2.setColor(color2);
			
			attachChild(line2);
			attachChild(line1);

		}


	}
	
	public void setPicture(TextureRegion picture) {
		// A null picture removes any downloaded sprite and re-attaches the default one if it was
		// detached.
		if(picture == null) {
			//set default picture
			if(mFacebookPicture != null) {
				if(mFacebookPicture.hasParent()) {
					mFacebookPicture.detachSelf();
				}
			}
			if(!mDefaultPicture.hasParent()) {
				attachChild(mDefaultPicture);
			}
		}else{
			//set facebook picture
			if(mDefaultPicture.hasParent()) {
				mDefaultPicture.detachSelf();
			}
			if(mFacebookPicture != null) {
				if(mFacebookPicture.hasParent()) {
					mFacebookPicture.detachSelf();					
				}
			}
			float xoffset = 8.0f * ContentScale.instance().getScaleFactor();
			float yoffset = 13.0f * ContentScale.instance().getScaleFactor();
			mFacebookPicture = new TowerSprite(xoffset, yoffset, picture);
			mFacebookPicture.setScaleCenter(0, 0);
			// The sprite is scaled from its top-left corner to the frame's size minus 8*scale on
			// each axis, so it fills the frame's inner area.
			mFacebookPicture.setScale((mPictureFrame.getWidth() - 8.0f * ContentScale.instance().getScaleFactor()) / mFacebookPicture.getWidth(),
					                  (mPictureFrame.getHeight() - 8.0f * ContentScale.instance().getScaleFactor()) / mFacebookPicture.getHeight());
			// Index 0 puts the downloaded picture first among the children, so the frame and text
			// draw over it.
			attachChild(mFacebookPicture, 0);
		}
	}
	
	@Override
	protected void onInitedDisplay() {
		// A missing URL or the literal text "null" skips the download, leaving the default picture
		// in place.
		if(mInfo.picUrl != null && !mInfo.picUrl.equals("null")) {
			DreamheightsFacebookUserManager.getInstance().downloadPictureWithDelegate(mInfo.zId, mInfo.picUrl, this);
		}
		
	}
	
	@Override
	public void onDetached() {
		super.onDetached();
		// Removing the delegate by zId stops a download that finishes later from calling back into
		// a detached row.
		DreamheightsFacebookUserManager.getInstance().removeDelegateById(mInfo.zId);
	}
	
	@Override
	public void onFacebookUserPictureCreated(long zid, TextureRegion picture) {
		setPicture(picture);
	}
	
	/***************
	 * Inner class *
	 ***************/
	
	public static class NeightborListItemViewComparator implements Comparator<NeighborListItemView> {

		@Override
		public int compare(NeighborListItemView lhs, NeighborListItemView rhs) {
			// Subtracting lhs from rhs sorts taller towers first. For example, lhs 5 and rhs 8
			// give 3, which places lhs after rhs.
			return (rhs.mInfo.sumFloors - lhs.mInfo.sumFloors);
		}
		
	}

}
