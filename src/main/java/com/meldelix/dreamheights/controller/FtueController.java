/*
 * Queues first-time-user messages and shows them one at a time as FtueView overlays on the tower
 * view. showFtueMessage adds a message to the queue and shows the head if nothing is on screen.
 * The view then calls onViewClosed, which clears that key through the application controller,
 * drops the head and shows the next one. Two keys also remove earlier hurry hints that no longer
 * apply. Each message that has a tracking tag logs one "quest"/"FTUE" count when it is shown.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.FtueView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FtueController implements FtueView.IFtueViewDelegate {

    /**
     * volatile is used for the double-checked locking in instance(). The tracking map is filled
     * once, when the instance is made.
     */
    private static volatile FtueController mInstance = null;
    private ArrayList<FtueMessage> mQueue;
    private FtueView mView;
    /**
     * Set when a view is shown and cleared when the head is closed or a view is force-closed.
     */
    private volatile boolean mIsFtueShowing;
    /**
     * Maps a message key to its tracking tag. Keys that are not in it are shown but not logged.
     */
    private Map<String, String> mZtrackMap;

    public static FtueController instance() {
        if (mInstance == null) {
            synchronized (FtueController.class) {
                if (mInstance == null) {
                    mInstance = new FtueController();
                    mInstance.loadZtrackMap();
                }
            }
        }
        return mInstance;
    }

    private FtueController() {

    }

    /**
     * Messages reach the view in arrival order. Every message is queued, so that its close can
     * remove it, and the queue head is shown whenever no message is on screen.
     */
    public void showFtueMessage(FtueConfig.FtueMessageConfig config, FtueView.ILocationProvider locator) {
        // The queue is made on the first message. hasPendingFtue and onViewClosed also cope with
        // it being null.
        if (mQueue == null) {
            mQueue = new ArrayList<FtueMessage>();
        }
        // The purge happens before the new message is added, so that message is never removed by
        // it. It may close the open view, and the head is then shown below.
        if ("FtueShowConstructionDone".equals(config.getKey())) {
            ArrayList<String> oldMessages = new ArrayList<String>();
            oldMessages.add("FtueShowHurryBuild");
            oldMessages.add("FtueShowConfirmHurryBuild");
            removeBypassedFtueMessage(oldMessages);
        }
        if ("FtueShowGoodsReady".equals(config.getKey())) {
            ArrayList<String> oldMessages = new ArrayList<String>();
            oldMessages.add("FtueShowStockInstant");
            oldMessages.add("FtueShowConfirmStockInstant");
            removeBypassedFtueMessage(oldMessages);
        }
        mQueue.add(new FtueMessage(config, locator));
        if (!mIsFtueShowing) {
            showFtueMessageInView(mQueue.get(0).config, mQueue.get(0).locator);
        }

    }

    /**
     * @return true if the requested ftue is pending in queue
     */
    public boolean hasPendingFtue(String key) {
        boolean result = false;

        // Returns true on the first queued message whose key matches.
        if (mQueue != null && mQueue.size() != 0) {
            for (FtueMessage ftue : mQueue) {
                if (ftue.config.getKey().equals(key)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public void reset() {
        // Clearing the singleton drops the queue and the map with it, and the next instance()
        // builds a fresh controller.
        mInstance = null;
        FtueView.resetView();
    }

    @Override
    public void onViewClosed(String key) {
        if (mQueue != null) {
            if (mQueue.size() > 0) {
                // Only a close for the head's key clears that key and removes the head. A close
                // for any other key leaves the queue as it is.
                if (mQueue.get(0).config.getKey().equals(key)) {
                    DreamheightsApplication.getController().cleanFtue(mQueue.get(0).config.getKey());
                    mQueue.remove(0);
                    mView = null;
                    mIsFtueShowing = false;
                }
            }
            // This also runs after a close for some other key, whenever nothing is showing, so the
            // head is shown again.
            if (!mIsFtueShowing && mQueue.size() > 0) {
                showFtueMessageInView(mQueue.get(0).config, mQueue.get(0).locator);
            }
        }

    }

    public boolean isFtueShowing() {
        return mIsFtueShowing;
    }

    /**
     * Pairs a message config with the provider that places its view.
     */
    private static class FtueMessage {
        FtueConfig.FtueMessageConfig config;
        FtueView.ILocationProvider locator;

        FtueMessage(FtueConfig.FtueMessageConfig c, FtueView.ILocationProvider l) {
            config = c;
            locator = l;
        }
    }

    private void loadZtrackMap() {
        mZtrackMap = new HashMap<String, String>();
        mZtrackMap.put("FtueShowNewResident", "03_move_in");
        mZtrackMap.put("FtueShowBuildNewStore", "04_new_construction");
        mZtrackMap.put("FtueShowChoosingStore", "05_construction_craft");
        mZtrackMap.put("FtueShowConfirmBuild", "06_construction_craft_confirm");
        mZtrackMap.put("FtueShowStoreUnderConstruction",
                "07_construction_underconstruction");
        mZtrackMap.put("FtueShowHurryBuild", "08_construction_hurry");
        mZtrackMap.put("FtueShowConfirmHurryBuild",
                "09_construction_hurry_confirm");
        mZtrackMap.put("FtueShowConstructionDone", "10_construction_open");
        mZtrackMap.put("FtueShowOpeningStore", "11_store_open");
        mZtrackMap.put("FtueShowClickHireStaffBtn", "12_store_hire");
        mZtrackMap.put("FtueShowHireStaff", "13_store_hire_select");
        mZtrackMap.put("FtueShowNewGoods", "14_store_gostock");
        mZtrackMap.put("FtueShowClickRestockBtn", "15_store_stock");
        mZtrackMap.put("FtueShowGoodsDelivered", "16_store_opentohurry");
        mZtrackMap.put("FtueShowStockInstant", "17_store_stock_hurry");
        mZtrackMap.put("FtueShowConfirmStockInstant", "18_store_stock_confirm");
        mZtrackMap.put("FtueShowGoodsReady", "19_store_stock_finish");
        mZtrackMap.put("FtueShowGoodsSelling", "20_omega");
        mZtrackMap.put("FtueShowApartmentFull", "introduction_apartment_full");
        mZtrackMap.put("FtueShowElevatorUpgrade", "introduction_elevator_upgrade");
        mZtrackMap.put("FtueShowEvict", "introduction_evict");
        mZtrackMap.put("FtueShowCanBuildSB", "skybridge_build");
        mZtrackMap.put("FtueShowSendToStore", "introduction_rider_to_shop");
        mZtrackMap.put("FtueShowFiring", "introduction_fire");
        mZtrackMap.put("FtueShowTodoIcons", "introduction_todo");
        mZtrackMap.put("FtueShowLockedGoods", "skybridge_unlock");
    }

    private void showFtueMessageInView(FtueConfig.FtueMessageConfig config, FtueView.ILocationProvider locator) {
        // The flag is set before the view is made and passed to TowerView.
        mIsFtueShowing = true;
        mView = new FtueView(config, locator, this);
        TowerView.instance().showFtueMessage(mView);

        String ztrackTag = mZtrackMap.get(config.getKey());
        if (ztrackTag != null) {
            DreamheightsStatsManager.getInstance().t_count("quest", "FTUE",
                    mZtrackMap.get(config.getKey()), "", "", "", "1");
        }
    }

    private void removeBypassedFtueMessage(List<String> oldMessages) {
        for (String key : oldMessages) {
            // Each old key is cleared even when it is not in the queue.
            DreamheightsApplication.getController().cleanFtue(key);
        }
        if (mQueue.size() > 0) {
            // Walks the queue from the end and uses the iterator's remove, so deleting entries
            // does not disturb the indexes still to be visited.
            for (ListIterator<FtueMessage> it = mQueue.listIterator(mQueue.size()); it.hasPrevious();) {
                FtueMessage message = it.previous();
                for (String key : oldMessages) {
                    if (message.config.getKey().equals(key)) {
                        it.remove();
                    }
                }
            }
            // Whenever the queue was non-empty, any open view is closed, even if its message was
            // not one of those removed. The state is cleared before close, because close calls
            // onViewClosed, which may show the next queued message.
            if (mView != null) {
                FtueView view = mView;
                mView = null;
                mIsFtueShowing = false;
                view.close();
            }
        }
    }

}
