/*
 * Spawns elevator riders on an AndEngine timer. The constructor draws a first interval between the
 * configured min and max for the current floor count and creates the TimerHandler, which
 * startAssignTimer registers with the tower engine. On each tick onTimer draws a new interval. If
 * the elevator can take a rider, onTimer then sends either a VIP or a normal rider to a chosen
 * floor, with the VIP chance set by how recently the player was active. The player model counts
 * served VIPs, and that count caps further VIP spawns.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.RiderConfig;
import com.meldelix.dreamheights.view.TowerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;

public class RiderAssignmentController {
    
    private TimerHandler mUpdateHandler;
    private ITimerCallback mITimerCallback;
    
    private float mNextAssignmentInterval;
    /**
     * Activity buckets; onTimer maps each one to its own VIP probability from the config.
     */
    private static final int sCrazyUser = 1;
    private static final int sHeavyUser = 2;
    private static final int sMediumUser = 3;
    private static final int sLightUser = 4;
    /**
     * sDebugForVIP makes every tick try a VIP; sGenerateVIPDirectly forces one VIP on the next
     * tick and is cleared after it.
     */
    public static boolean sDebugForVIP = false;
    public static boolean sGenerateVIPDirectly = false;
    private static Random sRandom = new Random();
    
    public RiderAssignmentController() {
        if (sGenerateVIPDirectly) {
            // These defaults are replaced by a config-based interval whenever
            // RiderConfig.instance() returns a config, and the handler is created only in that
            // case.
            mNextAssignmentInterval = 10.f;
        } else {
            mNextAssignmentInterval = 60.f;
        }
        mITimerCallback = new ITimerCallback() {
            
            @Override
            public void onTimePassed(
                    org.andengine.engine.handler.timer.TimerHandler pTimerHandler) {
                onTimer();
            }
        };
        
        RiderConfig rc = RiderConfig.instance();
        if (rc != null) {
            RiderConfig.ConfigInfo info = rc.getConfigInfoByTotalFloorNum(DreamheightsApplication.getController().getTotalFloorNum());
            float minInterval = info.minInterval;
            float maxInterval = info.maxInterval;
            // Uniform between min and max; for example min 20, max 40 and nextFloat 0.25 give 20 ×
            // 0.25 + 20 = 25 seconds.
            mNextAssignmentInterval = (maxInterval - minInterval) * sRandom.nextFloat() + minInterval;
            mUpdateHandler = new TimerHandler(mNextAssignmentInterval, mITimerCallback);
        }
    }
    
    public void startAssignTimer() {
        TowerView.instance().getEngine().registerUpdateHandler(mUpdateHandler);
    }
    
    public void assignNormalRiderForFTUE() {
        CharacterController rider = CharacterController.createNormalRiderController();
        int destinationFloor = 2; // always assign apartment
        ElevatorController ec = DreamheightsApplication.getController()
                .getElevatorController();
        if (ec != null && ec.canServeRider()) {
            ec.serveRider(rider, destinationFloor);
            TodoController.getInstance().onRiderArrived(false);
        }
    }
    
    void assignNormalRider() {
        CharacterController rider = CharacterController.createNormalRiderController();
        int destinationFloor = -1;
        
        ArrayList<Integer> apartmentFloors = new ArrayList<Integer>();
        ArrayList<Integer> openFloors = new ArrayList<Integer>();
        
        List<FloorModel> floorModelList = DreamheightsApplication.getController().getModel().mFloors;
        
        // prefer not full apartment floors; other open apartment/business floors are the fallback
        if (floorModelList.size() - 2 < 7) {
            for (int i = 0; i < floorModelList.size(); i++) {
                FloorModel floor = floorModelList.get(i);
                if (floor.isFloorOpened() && floor.isApartmentFloor()) {
                    if (floor.getFloorResidents().size() < 5) {
                        apartmentFloors.add(floor.n);
                    } else { // full apartment floor, add to normal open floor list
                        openFloors.add(floor.n);
                    }
                }
            }
        } else {
            for (int i = 0; i < floorModelList.size(); i++) {
                FloorModel floor = floorModelList.get(i);
                if (floor.isFloorOpened()) {
                    if (floor.isApartmentFloor() && floor.getFloorResidents().size() < 5) {
                        apartmentFloors.add(floor.n);
                    } else if (floor.isApartmentFloor() || floor.isBusinessFloor()) {
                        openFloors.add(floor.n);
                    }
                }
            }
        }
        
        // When any non-full apartment floor exists, one is chosen with an 80% chance; otherwise a
        // random fallback floor is used. If both lists are empty the destination stays -1 and no
        // rider is served.
        if (apartmentFloors.size() > 0 && sRandom.nextFloat() < 0.8) { // a chance of 80%
            int i = sRandom.nextInt(apartmentFloors.size());
            destinationFloor = apartmentFloors.get(i);
        } else if (openFloors.size() > 0) {
            int i = sRandom.nextInt(openFloors.size());
            destinationFloor = openFloors.get(i);
        }
        
        if (destinationFloor != -1) {
            ElevatorController ec = DreamheightsApplication.getController()
                    .getElevatorController();
            if (ec != null && ec.canServeRider()) {
                ec.serveRider(rider, destinationFloor);
                TodoController.getInstance().onRiderArrived(false);
            }
        }
    }
    
    /**
     * The random branch picks an ordinal from 1 through VIP_Courier's ordinal, so the type at
     * ordinal 0 is never picked there. The VIP gets destination -1, and the player's vip count
     * grows only when the elevator takes it.
     */
    private void assignVIP(float probabilityOfGrandpa) {
        AvatarSkinIDConfig.VIPType type;
        
        if (sRandom.nextFloat() < probabilityOfGrandpa) {
            type = AvatarSkinIDConfig.VIPType.VIP_GrandpaJoe;
        } else {
            type = AvatarSkinIDConfig.VIPType.values()[sRandom.nextInt(AvatarSkinIDConfig.VIPType.VIP_Courier.ordinal()) + 1];
        }
        VipController vip = new VipController(type);
        
        ElevatorController ec = DreamheightsApplication.getController().getElevatorController();
        if (ec != null && ec.canServeRider()) {
            ec.serveRider(vip, -1);
            DreamheightsApplication.getController().getModel().mPlayer.vip++;
            TodoController.getInstance().onRiderArrived(true);
        }
    }
    
    protected void onTimer() {
        // The timer is reset and given its new interval before any early return, so it keeps
        // firing even when the elevator cannot serve.
        mUpdateHandler.reset();
        RiderConfig rc = RiderConfig.instance();
        RiderConfig.ConfigInfo info = rc.getConfigInfoByTotalFloorNum(DreamheightsApplication.getController().getTotalFloorNum());
        float minInterval = info.minInterval;
        float maxInterval = info.maxInterval;
        mNextAssignmentInterval = (maxInterval - minInterval) * sRandom.nextFloat() + minInterval;
        mUpdateHandler.setTimerSeconds(mNextAssignmentInterval);
        
        ElevatorController ec = DreamheightsApplication.getController().getElevatorController();
        if (ec == null || ec.canServeRider() == false) {
            return;
        }
        
        if (sDebugForVIP) {
            assignVIP(0.2f);
            return;
        }
        
        // Once more than 5 VIPs have been served, only normal riders come, unless sDebugForVIP,
        // checked above, is set.
        if (DreamheightsApplication.getController().getModel().mPlayer.vip > 5) { // vip limit reached
            assignNormalRider();
            return;
        }
        
        float activateInHours = DreamheightsActivity.getInstance().getActivationIntervalInHours();
        int userType = 0;
        // For example 3 hours falls in the medium bucket, so the VIP chance is info.vip.medium and
        // the grandpa chance stays 0; only the light bucket (5 hours or more) gets a 0.5 grandpa
        // chance.
        if (activateInHours < 0.5) {
            userType = sCrazyUser;
        } else if (activateInHours < 2.0f) {
            userType = sHeavyUser;
        } else if (activateInHours < 5) {
            userType = sMediumUser;
        } else {
            userType = sLightUser;
        }
        
        float probabilityOfVip = 0;
        float probabilityOfGrandpa = 0;
        switch (userType) {
            case sCrazyUser:
                probabilityOfVip = info.vip.creazy;
                break;
            case sHeavyUser:
                probabilityOfVip = info.vip.heavy;
                break;
            case sMediumUser:
                probabilityOfVip = info.vip.medium;
                break;
            case sLightUser:
                probabilityOfVip = info.vip.light;
                probabilityOfGrandpa = 0.5f;
                break;
        }
        
        // A forced VIP ignores probabilityOfVip but still uses the bucket's grandpa chance.
        if (sGenerateVIPDirectly) {
            assignVIP(probabilityOfGrandpa);
            sGenerateVIPDirectly = false;
            return;
        }
        
        if (sRandom.nextFloat() < probabilityOfVip) {
            assignVIP(probabilityOfGrandpa);
        } else {
            assignNormalRider();
        }
    }
    
}
