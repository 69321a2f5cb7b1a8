/*
 * Holds the tower's visitor models and places them on skybridge and business floors. loadVisitors
 * must run first, because it sets the list that every other method reads or appends to, and it
 * restores each visitor by its saved state. A 120-second timer calls getWaitingVisitors, whose
 * parsed results are appended; the first parse that has a visitors array also calls assignVisitors
 * once. A 10-second timer then calls assignVisitors to fill free skybridge slots with waiting
 * visitors. Served or cancelled visitors are detached from their skybridge and removed from the
 * list, and served non-resident visitors are reported through SkybridgePlayerManager.
 */
package com.meldelix.dreamheights.skybridge;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.BusinessFloorController;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.SkybridgeFloorController;
import com.meldelix.dreamheights.controller.VisitorController;
import com.meldelix.dreamheights.model.AvatarSkinIDGenerator;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.ResidentNameConfig;
import com.meldelix.dreamheights.model.TowerUserModel;
import com.meldelix.dreamheights.model.TowerUserModel.VisitorState;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.GetWaitingVisitorTrasaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public class VisitorManager {
	
	private static final String TAG = VisitorManager.class.getSimpleName();

	/**
	 * The caller's list object itself, stored by loadVisitors, so adds and removes here change
	 * that list.
	 */
	private List<TowerUserModel> mVisitors;
	
	private GetWaitingVisitorTimer mWaitingVisitorTimer;
	
	private AssignVisitorTimer mAssignVisitorTimer;

	/**
	 * Both handlers are built on first registration and reused across later register and
	 * unregister calls.
	 */
	private TimerHandler mWaitingVisitorTimerHandler;
	
	private TimerHandler mAssignVisitorTimerHandler;
	
	/**
	 * Starts false; it is only set after the first parse that has a visitors array, and release
	 * starts a new instance with it false.
	 */
	private boolean visitorsAssigned;
	
	/**
	 * volatile so the double-checked read in getInstance cannot see a partly constructed instance.
	 */
	private volatile static VisitorManager sInstance;

	public static VisitorManager getInstance() {
        if (sInstance == null) {
            synchronized (VisitorManager.class) {
                if (sInstance == null) {
                    sInstance = new VisitorManager();
                }
            }
        }
        return sInstance;
	}
	
	/**
	 * The next getInstance builds a fresh manager with no list, timers or flag.
	 */
	public static void release() {
		sInstance = null;
	}

	private VisitorManager() {
		
	}

	public void loadVisitors(List<TowerUserModel> visitors) {
		mVisitors = visitors;
		
		for (int i = 0; i < mVisitors.size(); i++) {
			TowerUserModel visitorModel = mVisitors.get(i);
			visitorModel.generateGoodsForVisitor();
			
			VisitorController visitor = new VisitorController(visitorModel);

			// A visitor saved in the elevator is restored onto its skybridge instead.
			if (visitor.getState() == VisitorState.VISITOR_STATUS_ELEVATOR) {
				visitor.setState(VisitorState.VISITOR_STATUS_SKYBRIDGE);
			}
			
			// Store visitors join their business floor and then also pass the skybridge check
			// below, so they are loaded onto both floors.
			if (visitor.getState() == VisitorState.VISITOR_STATUS_STORE) {
				FloorController floorController = FloorViewManager.getInstance().getFloorControllerById(visitor.getStoreId());
				if (floorController != null && floorController instanceof BusinessFloorController) {
					((BusinessFloorController)floorController).addVisitor(visitor);
				}
			}

			// Visitors in any other state, such as waiting, get a controller but no floor here;
			// assignVisitors places waiting ones later.
			if (visitor.getState() == VisitorState.VISITOR_STATUS_SKYBRIDGE ||
				visitor.getState() == VisitorState.VISITOR_STATUS_STORE) {
				FloorController floorController = FloorViewManager.getInstance().getFloorControllerById(visitor.getVisitorModel().getSkyBridge());
				if (floorController != null && floorController instanceof SkybridgeFloorController) {
					((SkybridgeFloorController)floorController).loadVisitor(visitor);
				}
			}
		}
	}
	
	public void getWaitingVisitors(boolean sendNow) {

		try {
			GetWaitingVisitorTrasaction trans = new GetWaitingVisitorTrasaction(
					mGetWaitingVisitorListener);
			DreamheightsTransactionManager.getManager().addTransaction(trans,
					sendNow);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Visitors are filled in list order, starting at the first WAITING one. Entries after that
	 * index that are not WAITING are skipped. Example: with 5 visitors, indices 2 to 4 waiting,
	 * and skybridges with 1 and 3 free slots, indices 2, 3 and 4 are assigned and the loop stops
	 * at size 5.
	 */
	public void assignVisitors() {
		// Returns mVisitors.size() when none are waiting; returning here keeps get from being
		// called past the end.
		int visitorIndex = getWaitingVisitorIndex();
		
		if (visitorIndex == mVisitors.size()) {
			return;
		}
		
		List<SkybridgeFloorController> skybridges = FloorViewManager.getInstance().getAllSkybridges();
		for (int i = 0; i < skybridges.size(); i++) {
			SkybridgeFloorController skybridge = skybridges.get(i); 
			// Slots are read once per skybridge before it is filled.
			int availableSlotCount = skybridge.getAvailableSlotsForVisitors();
			for (int j = 0; j < availableSlotCount; j++) {
				TowerUserModel visitorModel = mVisitors.get(visitorIndex);
				visitorModel.generateGoodsForVisitor();
				VisitorController visitor = new VisitorController(visitorModel);
				skybridge.assignVisitor(visitor);
				visitorIndex++;
				// Moves on to the next waiting visitor; reaching the end of the list ends the
				// whole assignment.
				while (visitorIndex < mVisitors.size()
						&& mVisitors.get(visitorIndex).getState() != VisitorState.VISITOR_STATUS_WAITING) {
					visitorIndex++;
				}
				if (visitorIndex == mVisitors.size()) {
					return;
				}
			}
		}
	}
	
	/**
	 * A cancel only detaches the visitor; unlike a serve, nothing is reported to the server.
	 */
	public void onVisitorCancelled(VisitorController visitor) {
		removeVisitor(visitor);
	}
	
	public void onVisitorServed(VisitorController visitor) {
		removeVisitor(visitor);
		
		FloorController floorController = FloorViewManager.getInstance().getFloorControllerById(visitor.getVisitorModel().getSkyBridge());
		if (floorController != null) {
			((SkybridgeFloorController)floorController).onVisitorServed(visitor);
		}
		
		String zid = visitor.getZid();
		// Resident ids, such as those generateNpcVisitor creates, are not reported; any other zid
		// must parse as a long.
		if (zid != null && !ResidentNameConfig.getInstance().isResidentZid(zid)) {
			SkybridgePlayerManager.getInstance().onVisitorServed(Long.valueOf(zid));
		}
	}

	public void registerGetWaitingVisitorScheduler() {
		
		// Auto-resetting 120-second timer whose callback calls getWaitingVisitors(true).
		if (mWaitingVisitorTimerHandler == null) {
			mWaitingVisitorTimer = new GetWaitingVisitorTimer();
			mWaitingVisitorTimerHandler = new TimerHandler(120, true,
					mWaitingVisitorTimer);
		}

		DreamheightsActivity.getInstance().getEngine()
				.registerUpdateHandler(mWaitingVisitorTimerHandler);
	}

	public void unregisterGetWaitingVisitorScheduler() {
		DreamheightsActivity.getInstance().getEngine()
				.unregisterUpdateHandler(mWaitingVisitorTimerHandler);
	}
	
	public void registerAssignVisitorScheduler() {
		
		if (mAssignVisitorTimerHandler == null) {
			mAssignVisitorTimer = new AssignVisitorTimer();
			mAssignVisitorTimerHandler = new TimerHandler(
					10.0f, true, mAssignVisitorTimer);
		} else {
			// On reuse, reset restarts the count, so the first call comes 10 seconds after
			// registering again, and auto-reset is turned back on.
			mAssignVisitorTimerHandler.reset();
			mAssignVisitorTimerHandler.setAutoReset(true);
		}

		DreamheightsActivity.getInstance().getEngine()
				.registerUpdateHandler(mAssignVisitorTimerHandler);
	}

	public void unregisterAssignVisitorScheduler() {
		DreamheightsActivity.getInstance().getEngine()
				.unregisterUpdateHandler(mAssignVisitorTimerHandler);
	}
	
	/**
	 * The female NPC model is always appended to the list, but it gets a controller only if the
	 * skybridge at that floor number has a free slot.
	 */
	public void generateNpcVisitor(int floor) {

		TowerUserModel visitorModel = new TowerUserModel();
		visitorModel.setGender(AvatarSkinIDParser.Gender.female);
		visitorModel.setSkin(AvatarSkinIDGenerator.instance().generateAvatarSkinID(AvatarSkinIDParser.Gender.female));
		String zid = ResidentNameConfig.getInstance().createResidentId(false);
		visitorModel.setZid(zid);
		visitorModel.setName(ResidentNameConfig.getInstance().getFirstName(visitorModel.getZid()));
		visitorModel.setFacebookPicture("fakenpc_head.png");
		visitorModel.generateGoodsForVisitor();
		
		mVisitors.add(visitorModel);
		
		SkybridgeFloorController skybridge = (SkybridgeFloorController) FloorViewManager.getInstance().getFloorControllerByNum(floor);
		
		if (skybridge != null) {		
			if (skybridge.getAvailableSlotsForVisitors() > 0) {
				VisitorController visitor = new VisitorController(visitorModel);
				skybridge.assignVisitor(visitor);
			}
		}
	}
	
	/**
	 * All parsed visitors are appended whatever their state; an exception stops the loop, keeps
	 * the entries already added and skips the assignment step for that round.
	 */
	private void parseWaitingVistorResult(JSONObject jsonResult) {
		try {
			JSONArray jsonVisitors = jsonResult.optJSONArray("visitors");
			if (jsonVisitors != null) {
				for (int i = 0; i < jsonVisitors.length(); ++i) {
					JSONObject jsonVistor = jsonVisitors.getJSONObject(i);
					if (jsonVistor != null) {
						TowerUserModel visitorModel = TowerUserModel.parseFromJSONObject(jsonVistor);
						visitorModel.generateGoodsForVisitor();
						mVisitors.add(visitorModel);
					}
				}
				
				// Only the first successful parse assigns at once; after that, filling slots is
				// left to the assign timer.
				if (!visitorsAssigned) {
					assignVisitors();
					visitorsAssigned = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Linear scan: with states store, waiting, waiting it returns 1; with none waiting it returns
	 * the list size.
	 */
	private int getWaitingVisitorIndex() {
		int index = 0;
		while (index < mVisitors.size()) {
			if (mVisitors.get(index).getState() == VisitorState.VISITOR_STATUS_WAITING) {
				break;
			}
			index++;
		}
		return index;
	}
	
	private void removeVisitor(VisitorController visitor) {
		// The visitor is looked up by its controller's skybridge id, and its model is then removed
		// from the list.
		FloorController floorController = FloorViewManager.getInstance().getFloorControllerById(visitor.getSkybridgeId());
		if (floorController != null && floorController instanceof SkybridgeFloorController) {
			((SkybridgeFloorController)floorController).onVisitorCancelled(visitor);
		}
		mVisitors.remove(visitor.getVisitorModel());
	}
	
	/**
	 * Only success is handled; a failed fetch adds nothing and waits for the next timer call.
	 */
	private ZMTransactionListener mGetWaitingVisitorListener = new ZMTransactionListener() {

		@Override
		public void succeededWithResult(JSONObject jsonResult, ZMTransaction t) {
			parseWaitingVistorResult(jsonResult);
		}

		@Override
		public void failedWithResult(JSONObject jsonResult, ZMTransaction t) {
			
		}

		@Override
		public void maxRetriesReached(ZMTransaction t) {
			
		}
		
	};
	
	private class GetWaitingVisitorTimer implements ITimerCallback {

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			getWaitingVisitors(true);
		}
		
	}
	
	private class AssignVisitorTimer implements ITimerCallback {

		@Override
		public void onTimePassed(TimerHandler pTimerHandler) {
			assignVisitors();
		}
		
	}
}
