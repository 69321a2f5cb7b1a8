/*
 * Fetches other players from the server and hands the parsed neighbor and relation lists to one
 * registered delegate. getSkybridgePlayer builds exclusion lists from cooldown entries and queues
 * a transaction; its success callback runs parsePlayerResult, which turns the "neighbors" and
 * "relations" arrays into tagged models and posts them to the delegate on the activity's update
 * thread. visitUser and onVisitorServed queue transactions whose listener ignores every outcome.
 * One eagerly created instance holds the delegate, so each setDelegate call replaces the previous
 * one.
 */
package com.meldelix.dreamheights.skybridge;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.TowerCooldownUserManager;
import com.meldelix.dreamheights.model.TowerCooldownUserModel;
import com.meldelix.dreamheights.model.TowerUserModel;
import com.meldelix.dreamheights.model.TowerUserModel.UserType;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.GetSkybridgePlayerTransaction;
import com.meldelix.dreamheights.network.transaction.VisitUserTransaction;
import com.meldelix.dreamheights.network.transaction.VisitorServedTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkybridgePlayerManager {

	private static final String TAG = SkybridgePlayerManager.class.getSimpleName();

	/**
	 * Created when the class loads; the private constructor makes getInstance the only way to
	 * reach it.
	 */
	private static SkybridgePlayerManager sInstance = new SkybridgePlayerManager();

	/**
	 * May be null, in which case parsed player lists are dropped.
	 */
	private IPlayerManagerDelegate mDelegate;

	/**
	 * Only success is acted on; on failure or exhausted retries the delegate is never called, so a
	 * caller waiting for onPlayerReceived gets nothing.
	 */
	private ZMTransactionListener mGetPlayerListener = new ZMTransactionListener() {

		@Override
		public void succeededWithResult(JSONObject obj, ZMTransaction t) {
			parsePlayerResult(obj);
		}

		@Override
		public void failedWithResult(JSONObject obj, ZMTransaction t) {
			
		}

		@Override
		public void maxRetriesReached(ZMTransaction t) {
			
		}
		
	};
	
	/**
	 * Shared by visitUser and onVisitorServed; all three callbacks are empty, so their results are
	 * not observed.
	 */
	private ZMTransactionListener mVisitUserListener = new ZMTransactionListener() {

		@Override
		public void succeededWithResult(JSONObject obj, ZMTransaction t) {

		}

		@Override
		public void failedWithResult(JSONObject obj, ZMTransaction t) {

		}

		@Override
		public void maxRetriesReached(ZMTransaction t) {

		}
		
	};
	
	/**
	 * Constructor
	 */
	private SkybridgePlayerManager() {

	}
	
	private void parsePlayerResult(JSONObject playerResult) {
		// Both lists start empty and are final so the Runnable can capture them; a missing JSON
		// array leaves its list empty rather than null.
		final ArrayList<TowerUserModel> neighborArray = new ArrayList<TowerUserModel>();
		final ArrayList<TowerUserModel> relationArray = new ArrayList<TowerUserModel>();

		JSONArray neighborsArray = playerResult.optJSONArray("neighbors");
		if (neighborsArray != null) {
			neighborArray.addAll(getPlayerFromArray(neighborsArray, UserType.NEIGHBOR));
		}
		
		JSONArray relationsArray = playerResult.optJSONArray("relations");
		if (relationsArray != null) {
			relationArray.addAll(getPlayerFromArray(relationsArray, UserType.RELATION));
		}
		
		// With no delegate, or with the activity absent or finishing, the result is discarded, not
		// queued; mDelegate is read again when the Runnable runs, so a delegate set in between
		// receives the lists.
		if (mDelegate != null && DreamheightsActivity.getInstance() != null &&
				!DreamheightsActivity.getInstance().isFinishing()) {
			DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable() {

				@Override
				public void run() {
					mDelegate.onPlayerReceived(neighborArray, relationArray);
				}
				
			});
		}
	}

	/**
	 * Entries whose parse returns null are skipped, so the result can be shorter than the input: 3
	 * entries with one unparsable give 2 models, each tagged with the given type.
	 */
	private ArrayList<TowerUserModel> getPlayerFromArray(JSONArray playerJsonArray, UserType type) {
		ArrayList<TowerUserModel> playerArray = new ArrayList<TowerUserModel>();
		int count = playerJsonArray.length();
		for (int i = 0; i < count; ++i) {
			JSONObject playerJson = playerJsonArray.optJSONObject(i);
			TowerUserModel model = TowerUserModel.parseFromJSONObject(playerJson);
			if (model != null) {
				model.setUserType(type);
				playerArray.add(model);
			}
		}
		return playerArray;
	}
	
	public static SkybridgePlayerManager getInstance() {
		return sInstance;
	}

	/**
	 * Any exception while building params is printed and swallowed, and then no transaction is
	 * queued.
	 */
	public void getSkybridgePlayer() {
		try {
			JSONObject params = new JSONObject();
			
			JSONArray excludedNeighbors = new JSONArray();
			List<TowerCooldownUserModel> neighbors = TowerCooldownUserManager.getInstance().getCooldownUserList(TowerCooldownUserManager.TYPE_NEIBHGOR);
			for (TowerCooldownUserModel userModel : neighbors) {
				// Collects the z field of each cooldown entry; the strangers list below is always
				// sent empty.
				excludedNeighbors.put(userModel.z);
			}
			
			JSONArray excludedRelations = new JSONArray();
			List<TowerCooldownUserModel> relations = TowerCooldownUserManager.getInstance().getCooldownUserList(TowerCooldownUserManager.TYPE_RELATION);
			for (TowerCooldownUserModel userModel : relations) {
				excludedRelations.put(userModel.z);
			}
			
			JSONArray excludedStrangers = new JSONArray();
			
			params.put("excludedNeighbors", excludedNeighbors);
			params.put("excludedRelations", excludedRelations);
			params.put("excludedStrangers", excludedStrangers);
			
			GetSkybridgePlayerTransaction trans = new GetSkybridgePlayerTransaction(params, mGetPlayerListener);
			// The second argument is the same flag that getWaitingVisitors names sendNow.
			DreamheightsTransactionManager.getManager().addTransaction(trans, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void visitUser(long zid) {
		try {
			JSONObject params = new JSONObject();
			params.put("hostZid", zid);
			
			VisitUserTransaction trans = new VisitUserTransaction(params, mVisitUserListener);
			DreamheightsTransactionManager.getManager().addTransaction(trans, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Called from VisitorManager.onVisitorServed with the served visitor's zid parsed as a long.
	 */
	public void onVisitorServed(long zid) {
		try {
			JSONObject params = new JSONObject();
			params.put("visitorZid", zid);
			
			VisitorServedTransaction trans = new VisitorServedTransaction(params, mVisitUserListener);
			DreamheightsTransactionManager.getManager().addTransaction(trans, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
						
	public void setDelegate(IPlayerManagerDelegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Called on the activity's update thread with two non-null lists, either of which may be
	 * empty.
	 */
	public interface IPlayerManagerDelegate {
		public void onPlayerReceived(ArrayList<TowerUserModel> neighborModel, ArrayList<TowerUserModel> relationModel);
	}

}
