/*
 * Base entity for modal popups: while attached, it sits on the popup touch layer, receives
 * hard-key events and reports every touch as handled. Subclasses lay out their content and call
 * closeDialog, which detaches the entity and then notifies each registered observer once.
 */
package com.meldelix.dreamheights.view.dialog;

import android.graphics.Rect;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.input.touch.TouchEvent;

public class PopupDialog extends Entity implements TouchEventDispatcher.ITouchEventListener, 
	HardKeyManager.IHardKeyListener {
	//-----
	// Interface
	public interface IPopupDialogObserver {
		public void onPopupDialogClosed();
	}	
	//------
	// Member data	
	protected float mMaxWidth;	
	protected float mMaxHeight;
	/**
	 * Filled by setObserver and cleared on every close, so each registration is notified at most
	 * once.
	 */
	protected List<IPopupDialogObserver> mObservers;

	//------
	// Ctor
	public PopupDialog(float maxWidth, float maxHeight) {
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mObservers = new ArrayList<IPopupDialogObserver>();
	}//---end Ctor(.)
	
	@Override
	public boolean onTouch(TouchEvent ev) {
		// Returning true marks every touch offered to the popup as handled.
		return true;
	}//---end onTouch(.)
	
	@Override
	public GestureDetector.OnGestureListener getGestureListener() {
		return null;
	}//---end getGestureListener(.)
	@Override
	public GestureDetector.OnDoubleTapListener getDoubleTapListener() {

		return null;
	}//---end getDoubleTapListener(.)
	
	@Override
	public Rect[] getTouchRegion() {
		return null;
	}//---end getTouchRegion(.)
	
	@Override
	public void onAttached(){
		super.onAttached();
		// popup dialogs live on touch layer 1
		TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
		HardKeyManager.getInstance().registerHardKeyListener(this);
	}//---end onAttached(.)
	
	@Override
	public void onDetached(){
		// Unregisters before the base detach, the reverse of the order used in onAttached.
		TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.POPUP_TOUCH_LAYER, this);
		HardKeyManager.getInstance().unRegisterHardKeyListener(this);
		super.onDetached();
	}//---end onDetached(.)
	
	//------
	// Public APIs
	public void setObserver(IPopupDialogObserver ob){
		// Adds rather than replaces, so registering the same observer twice notifies it twice.
		mObservers.add(ob);
	}//---end setObserver
	public void removeObserver(IPopupDialogObserver ob){
		mObservers.remove(ob);
	}//---end removeObserver(.)
	
	/**
	 * Detaching first runs onDetached cleanup before any observer hears of the close. Observers
	 * must not add or remove observers inside the callback while the list is being iterated, and
	 * because the list is then cleared, a second close notifies no one.
	 */
	public void closeDialog(){
		detachSelf();
		for(IPopupDialogObserver ob : mObservers){
			ob.onPopupDialogClosed();
		}
		mObservers.clear();
	}//---end closeDialog()
	
	@Override
	public boolean onBackKeyPressed() {
		final PopupDialog dialog= this;
		// The close is posted to the update thread, and true is returned at once to mark the key
		// as handled.
		DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {			
			@Override
			public void run() {				
				dialog.closeDialog();
			}
		});
		return true;
	}
}//---end Class
