package com.meldelix.dreamheights.controller;

import android.graphics.Point;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TowerCamera;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.IFloorView;

import java.util.ArrayList;
import java.util.Collections;

public class TodoController implements TowerCamera.ICameraCenterObserver {	
	private ArrayList<Integer> mPendingTodos = new ArrayList<Integer>();
	private static TodoController sInstance;
	private boolean mNeedRestoreBouncing;
		
	public static TodoController getInstance() {
		if (sInstance == null) sInstance = new TodoController();
		return sInstance;
	}

	private TodoController() {}

	public void decreaseTodo(int floor) {
		if ( mPendingTodos.contains(floor)) {
			// The cast selects remove(Object), so the floor value is deleted rather than the
			// element at that index.
			mPendingTodos.remove((Integer) floor);
			Collections.sort(mPendingTodos);
			DreamheightsApplication.getController().getHudController().decreaseTodoCount();
		}
	}
	
	public void addTodo(int floor) {
		if (! mPendingTodos.contains(floor)) {
			mPendingTodos.add(floor);		
			Collections.sort(mPendingTodos);	
			DreamheightsApplication.getController().getHudController().showTodo(mPendingTodos.size());			
		}
	}
	
	public void onRiderArrived(boolean bMatchWaiting) {
		DreamheightsApplication.getController().getHudController().onRiderArrived(bMatchWaiting);
	}
	
	public void onTodoIconClicked() {
		int floor = mPendingTodos.get(0);
		IFloorView floorView = FloorViewManager.getInstance().getFloorViewByNum(floor);
		Point pos = floorView.getPosition();
		// The target center is the floor's scaled y plus 69 scaled units, minus half the view
		// height.
		float y = ContentScale.instance().y(pos.y) + ContentScale.instance().getScaleFactor() * 69 
				- TowerView.instance().getViewHeight()/2.0F;
		TowerCamera camera = TowerView.instance().getCamera();
		camera.setEnableBouncing(false);
		// The flag is false while scroll runs, so an observer still registered from an earlier
		// click cannot turn bouncing back on mid-scroll.
		mNeedRestoreBouncing = false;
		camera.scroll(y - camera.getCenterY());
		mNeedRestoreBouncing = true;
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
		camera.addCameraCenterObserver(this);
	}
	
	public void onElevatorIndicatorClicked() {
		// Scrolls so the camera center lands at half the view height before the elevator view
		// handles the click.
		float y = TowerView.instance().getViewHeight()/2.0F;
		TowerCamera camera = TowerView.instance().getCamera();
		camera.scroll(y - camera.getCenterY());
		TowerView.instance().getElevatorView().onClick();
	}

	@Override
	public void onCameraCenterChanged(float x, float y) {
		if (mNeedRestoreBouncing) {
			TowerCamera camera = TowerView.instance().getCamera();
			// Until view bounds are enabled, bouncing stays off and the observer stays registered;
			// after that, the restore happens once.
			if (camera.getViewBoundEnabled()) {
				camera.setEnableBouncing(true);
				mNeedRestoreBouncing = false;
				camera.removeCameraCenterObserver(this);
			}
		}
	}
	
}
