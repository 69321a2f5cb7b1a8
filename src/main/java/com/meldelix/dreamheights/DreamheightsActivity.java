/*
 * Hosts the AndEngine game for the tower. It hands engine, resource and scene creation to
 * TowerView and the application controller, and reports loading progress through a ProgressDialog
 * from 25 up to 100 percent. The dialog is dismissed after the first drawn frame, and a new player
 * then gets the prologue. Pause and resume handle session statistics, the save, background music,
 * timers, the visitor scheduler and an accelerometer shake detector for the lobby menu. A static
 * instance lets other classes reach this activity, its UI-thread Handler and its mesh, texture and
 * sprite caches. onDestroy unloads everything and clears that instance.
 */
package com.meldelix.dreamheights;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.DreamHeightsSocialController;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LobbyFloorController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.controller.SkybridgeController;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.dreamheights.iap.IAPFacade;
import com.meldelix.dreamheights.mesh.AvatarSnapshotCache;
import com.meldelix.dreamheights.mesh.TowerMeshCache;
import com.meldelix.dreamheights.mesh.TowerMeshTextureCache;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.GameSavingThread;
import com.meldelix.dreamheights.network.DreamheightsTransactionController;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.notification.DreamheightsPushNotificationManager;
import com.meldelix.dreamheights.skybridge.VisitorManager;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.ui.ProgressDialog;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.InterpolatingOverlayShaderProgram;
import com.meldelix.dreamheights.view.OverlayShaderProgram;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SpriteSheetManager;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.GameExitDialog;
import com.meldelix.dreamheights.view.dialog.LoadingDialog;
import com.meldelix.dreamheights.view.floor.SnapshotCache;
import com.meldelix.dreamheights.view.menu.ElevatorMenu;
import com.meldelix.dreamheights.wallpaper.DreamHeightsLiveWallpaper;

import org.andengine.engine.Engine;
import org.andengine.engine.LimitedFPSEngine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.util.GLState;
import org.andengine.ui.IGameInterface;
import org.andengine.ui.activity.BaseGameActivity;

public class DreamheightsActivity extends BaseGameActivity implements AudioManager.OnAudioFocusChangeListener{
	
	private static final String TAG = DreamheightsActivity.class.getSimpleName();

	/**
	 * True until the first onResumeGame, so the resume that follows creation is not counted in
	 * sResumeTimes.
	 */
	private boolean bFirstTimeLaunch;

	/**
	 * Set in the constructor and cleared at the end of onDestroy, so getInstance returns null
	 * between activity instances.
	 */
	private static volatile DreamheightsActivity sInstance;

	private IAPFacade mIAPFacade;

	private Handler mUIThreadHandler;
	private LAUNCH_TYPE mLaunchType;
	private TowerMeshTextureCache mTowerMeshTextureCache;
	private TowerMeshCache mTowerMeshCache;
	private SpriteSheetManager mSpriteSheetManager;
	/**
	 * Static, so the count keeps growing across activity instances in the same process while
	 * bFirstTimeLaunch resets with each instance.
	 */
	public  static int sResumeTimes;

	public DreamheightsActivity(){
		super();
		sInstance = this;
		bFirstTimeLaunch = true;
		// The activity is constructed on the main thread, so this Handler posts to the UI thread.
		mUIThreadHandler = new Handler();
		mLaunchType = LAUNCH_TYPE.LAUNCH_TYPE_NORMAL;
	}
	
	public enum LAUNCH_TYPE{
		LAUNCH_TYPE_LOCAL_NOTIFICATION,
		LAUNCH_TYPE_PUSH_NOTIFICATION,
		LAUNCH_TYPE_NORMAL,
		/**
		 * A count sentinel rather than a real launch type.
		 */
		LAUNCH_TYPE_NUM,
	};

	public static DreamheightsActivity getInstance(){
		return sInstance;
	}
	
	public IAPFacade getIAPFacade() {
		return mIAPFacade;
	}
	
	public Handler getUIThreadHandler() {
		return mUIThreadHandler;
	}
	
	public void setLaunchType(LAUNCH_TYPE launchType){
		mLaunchType = launchType;
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		// super.onCreate calls this while building the engine, so the dialog already exists when
		// onCreate shows it and when the loading callbacks update it.
		mProgressDialog = new ProgressDialog(this); 

		EngineOptions engineOptions = null;

        engineOptions = new EngineOptions(true, 
                EngineOptions.ScreenOrientation.PORTRAIT_FIXED,
                new FillResolutionPolicy(),
                TowerView.instance().getCamera());

		engineOptions.getAudioOptions().setNeedsMusic(true).setNeedsSound(true);

		return engineOptions;
	}

	@Override
	public void onNewIntent(Intent intent){
		processLaunchIntent(intent);
	}

	private void processLaunchIntent(Intent intent){
		DreamheightsApplication.getController().getLocalNotificationManager().processLocalNotificationLaunch(intent);
		DreamheightsPushNotificationManager.getInstance().processLaunchIntent(intent);
	}

	private boolean mIsNew;
	private ProgressDialog mProgressDialog;

	@Override
	public Engine onCreateEngine(EngineOptions pEngineOptions) {

		// Caps drawing at 60 frames per second.
		return new LimitedFPSEngine(pEngineOptions, 60) {
			@Override
			protected void onDrawScene(final GLState pGLState, final Camera pCamera) {
				// This runs on the GL thread after each frame is drawn. The first frames post a
				// dismissal of the loading dialog, and only after that has nulled the field does a
				// later frame play the prologue, once.
				super.onDrawScene(pGLState, pCamera);
				if (mProgressDialog != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Several frames can post this runnable before the first one runs, so
							// the field is checked again here to dismiss the dialog only once.
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}							
						}
					});
				} else if (mIsNew) {
					mIsNew = false;
					TowerView.instance().playPrologue();
				}
			}
		};
	}

	@Override
	protected void onCreateGame() {
		mProgressDialog.setPersentage(25);
		// The tower view is loaded before super.onCreateGame starts the resource, scene and
		// populate callbacks that use it.
		DreamheightsApplication.getController().loadTowerView();
		super.onCreateGame();			
	}


	@Override
	public final void onCreateResources(final IGameInterface.OnCreateResourcesCallback pOnCreateResourcesCallback) throws Exception {
		mProgressDialog.setPersentage(40);
		TowerView.instance().loadResources();    	
		pOnCreateResourcesCallback.onCreateResourcesFinished();			    	
	}


	@Override
	public final void onCreateScene(final IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) throws Exception {
		mProgressDialog.setPersentage(60);
		// The scene built by TowerView becomes the engine's scene.
		pOnCreateSceneCallback.onCreateSceneFinished(TowerView.instance().loadScene());
	}

    @Override
    public final void onPopulateScene(final Scene pScene, final IGameInterface.OnPopulateSceneCallback pOnPopulateSceneCallback) throws Exception {
		mProgressDialog.setPersentage(70);
    	// The transaction listener is set and the session initialised before the save thread
    	// starts and the tower is reported loaded, and only then does the engine get told that
    	// populating is finished.
    	DreamheightsTransactionManager.getManager().setZMListener(DreamheightsTransactionController.getInstance());
		UserSessionManager.getInstance().initSession();
		GameSavingThread.getInstance().startSaveGame();
		TowerAudioLibrary.instance().playBackgroundMusic();
		DreamheightsApplication.getController().onTowerLoaded();
    	pOnPopulateSceneCallback.onPopulateSceneFinished();	
    }

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		
		super.onCreate(pSavedInstanceState);

        AvatarSnapshotCache.getInstance().init();
        SnapshotCache.getInstance().init();

		getShaderProgramManager().loadShaderProgram(InterpolatingOverlayShaderProgram.instance());
		getShaderProgramManager().loadShaderProgram(OverlayShaderProgram.instance());
		mTowerMeshTextureCache = new TowerMeshTextureCache(getTextureManager());
		mTowerMeshCache = new TowerMeshCache(getVertexBufferObjectManager());
		mSpriteSheetManager = new SpriteSheetManager(getTextureManager());
		
		LocalizationManager.getInstance();//we need this in the manager
		
		// Handles a launch from a notification; onNewIntent does the same for intents that arrive
		// while the activity already exists.
		processLaunchIntent(getIntent());
		
		// Audio preloading runs on its own thread, at the same time as the rest of setup.
		Thread audioLoadingThread = new AudioLoadingThread();
		audioLoadingThread.start();

		//just to init it
		TouchEventDispatcher.getInstance();

		mProgressDialog.show();
		
		mIAPFacade = new IAPFacade(this, mUIThreadHandler);
		mIAPFacade.init();

		// The IAP facade gets the UI-thread handler so its callbacks can be posted back to the
		// main thread.
		DreamheightsTransactionManager.getManager().startManager();
	}
	
	
	public void getAudioFocus() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Asks for short-term focus on the music stream. Focus changes arrive in
		// onAudioFocusChange.
		audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}
	
	public void abandonAudioFocus() {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Music stops on both permanent and transient loss and restarts on gain. A request to duck
		// is ignored, so the music keeps playing.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			TowerAudioLibrary.instance().playBackgroundMusic();
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			TowerAudioLibrary.instance().stopBackgroundMusic();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			TowerAudioLibrary.instance().stopBackgroundMusic();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onWindowFocusChanged(boolean pHasWindowFocus) {
		// Music restarts each time the window regains focus, for example after a system dialog
		// closes.
		if (pHasWindowFocus) {
			TowerAudioLibrary.instance().playBackgroundMusic();
		}
		super.onWindowFocusChanged(pHasWindowFocus);
	}
	

	@Override
	public synchronized void onGameCreated() {
		super.onGameCreated();
		// Read after the game is created and the model is loaded; onDrawScene uses it to decide
		// whether to play the prologue.
		mIsNew = DreamheightsApplication.getController().getModel().mPlayer.isNew;
		mProgressDialog.setPersentage(80);
	}


	@Override
	public synchronized void onSurfaceCreated() {	
		super.onSurfaceCreated();		
	}
	
    
	@Override
	public void onSurfaceChanged(int pWidth, int pHeight) {
		super.onSurfaceChanged(pWidth, pHeight);
		
		if (mProgressDialog != null) {
			// The dialog may already be dismissed by a drawn frame, hence the null check.
			mProgressDialog.setPersentage(100);
		}
		
	}

	@Override
	public void onPauseGame() {
		super.onPauseGame();
		
		DreamheightsApplication.getController().getLocalNotificationManager().scheduleAllNotifications();
		
		//stats
		int duration = (int)((System.currentTimeMillis() - mLastActiveTime)/1000);
		DreamheightsStatsManager.getInstance().t_count("session", "duration", "", "", "", "", String.valueOf(duration));
		
		// Stored in seconds, the same unit getActivationIntervalInHours uses.
		DreamheightsApplication.getController().getModel().mPlayer.Deactivation = System.currentTimeMillis()/1000;
		
		TowerAudioLibrary.instance().stopBackgroundMusic();
		
		DreamheightsApplication.getController().saveGameDataAtOnce();
		
		// Resets the launch type so a type set for one launch does not affect later resumes.
		mLaunchType = LAUNCH_TYPE.LAUNCH_TYPE_NORMAL;
		
		// Stops the shake sensor while paused; onResumeGame registers it again only when the lobby
		// menu is open.
		unregisterShakeListener();
		
		LoadingDialog.TimerManager.getInstance().pauseAllTimer();
		
		VisitorManager.getInstance().unregisterAssignVisitorScheduler();
	}
	
	/**
	 * Wall-clock time in milliseconds of the latest onResumeGame. It is zero until the first
	 * resume.
	 */
	private long mLastActiveTime;
	public float getActivationIntervalInHours(){
		// Time in hours from the last pause (Deactivation, in seconds) to the latest resume. For
		// example, Deactivation 1000 and mLastActiveTime 8,200,000 ms give (8200 - 1000) / 3600 =
		// 2.0.
		return (float)((mLastActiveTime/1000 - DreamheightsApplication.getController().getModel().mPlayer.Deactivation)/3600.0);
 	}
 
	@Override
	public void onResumeGame() {
		super.onResumeGame();

		DreamheightsFacebookUserManager.getInstance().reloadPictureBitmap();
        
        mLastActiveTime = System.currentTimeMillis();
        
        // sResumeTimes represents how many times has this game launched, from the second time.
        // Since the first time launch is considered as initialization, not included here.
        if(bFirstTimeLaunch){
        	bFirstTimeLaunch = false;
        } else {
        	++sResumeTimes;
        }
        
        // The visit statistic is counted only for normal launches, not for notification launches.
        if(mLaunchType == LAUNCH_TYPE.LAUNCH_TYPE_NORMAL){
        	DreamheightsStatsManager.getInstance().t_visit("","","","","","");
        }
        
        Context context = getInstance(); 
        TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String uid = tManager.getDeviceId();
        String zId = UserSessionManager.getInstance().getAzid();
        // An empty session id is reported as "-1".
        if(zId.equalsIgnoreCase("")){
        	zId = "-1";
        }
        try{
        	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A missing package entry only skips the device-launch statistic; the rest of the
			// resume goes on.
			DreamheightsStatsManager.getInstance().t_associate("device_launch", zId, pInfo.versionName, "Android", String.format("%s %s", Build.MANUFACTURER, Build.MODEL), uid, "", "", "", "");
        }catch(PackageManager.NameNotFoundException e){
			// ignore if it's not found
		}
		
		DreamheightsApplication.getController().onTowerReloaded();
		
		// Floor 1's controller is cast to LobbyFloorController. Shake detection is turned on only
		// while its menu is open.
		LobbyFloorController controller = (LobbyFloorController)FloorViewManager.getInstance().getFloorViewByNum(1).getFloorController();
		if(!controller.isMenuClosed()){
			registerShakeListner(controller);
		} 

		LoadingDialog.TimerManager.getInstance().resumeAllTimer();
		
		VisitorManager.getInstance().registerAssignVisitorScheduler();
		
		if(DreamHeightsLiveWallpaper.sIsLiveWallpaperRunning){
			DreamheightsStatsManager.getInstance().t_count("live_wallpaper", "view", "", "", "", "", "1");
		}
	}
	
	public TowerMeshTextureCache getTowerMeshTextureCache() {
		return mTowerMeshTextureCache;
	}
	
	public TowerMeshCache getTowerMeshCache() {
		return mTowerMeshCache;
	}
	
	public SpriteSheetManager getSpriteSheetManager() {
		return mSpriteSheetManager;
	}
	
	@Override
	protected void onDestroy() {
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		// Shutdown goes from the loading dialog and audio to the controllers and views, then the
		// caches, the save thread and the session. The static instance is cleared last, just
		// before super.onDestroy.
		TowerAudioLibrary.releaseInstance();

		if(DreamheightsApplication.getController().getLandmarkController() != null){
			DreamheightsApplication.getController().getLandmarkController().unload();
		}
		
		SkybridgeController.getInstance().unload();

		TowerView.instance().unload();

		if( DreamheightsApplication.getController().getHudController() != null){
			DreamheightsApplication.getController().getHudController().unload();
		}

		if(DreamheightsApplication.getController().getElevatorController() != null){
			DreamheightsApplication.getController().getElevatorController().unload();
		}

		ElevatorMenu.reset();

		mIAPFacade.onGameExit();

		DreamHeightsSocialController.release();

		DreamheightsFacebookUserManager.release();

		ResourceLocator.reset();

		FtueController.instance().reset();

        AvatarSnapshotCache.getInstance().unload();
        SnapshotCache.getInstance().unload();

		FloorViewManager.getInstance().unload();
		
		mTowerMeshTextureCache.unload();
		// The cache getters return null after this point.
		mTowerMeshTextureCache = null;
		mTowerMeshCache.unload();
		mTowerMeshCache = null;
		mSpriteSheetManager.unload();
		mSpriteSheetManager = null;
		GameSavingThread.getInstance().stopSaveGame();
		
		UserSessionManager.reset();
		LocalizationManager.getInstance().release();
		VisitorManager.release();
		sInstance = null;
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DreamHeightsSocialController.getInstance().onActivityResult(requestCode, resultCode, data);	
	}
	
	public boolean onKeyUp(final int pKeyCode, final KeyEvent pEvent)
	{
		// Menu, search and camera keys are consumed (true) and never passed to super.
		boolean bAtached = true;
		switch(pKeyCode){
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SEARCH:
		case KeyEvent.KEYCODE_CAMERA:
			break;
		case KeyEvent.KEYCODE_BACK:
        	// Back does nothing during the first-time tutorial or before the game is ready to
        	// play. Otherwise HardKeyManager gets first refusal, and an exit dialog is shown only
        	// if it does not handle the key.
        	if (!FtueController.instance().isFtueShowing() && DreamheightsApplication.getController().mIsGameReady2Play) {
        		if(!HardKeyManager.getInstance().processHardKey(pKeyCode, pEvent)) {
        			GameExitDialog dialog  = new GameExitDialog(TowerView.instance().getViewWidth(),TowerView.instance().getViewHeight());
        			dialog.show();
        		}
        	}
			break;
		default:
			bAtached = super.onKeyUp(pKeyCode, pEvent);
		break;
		}
		
		return bAtached;
	}
	
    private IShakeListener mShakeListener;
    /**
     * Shake detector: it keeps a decaying sum of changes in the magnitude of acceleration and
     * fires when that sum passes the threshold, at most once every 500 ms.
     */
    private SensorEventListener mSensorListener = new SensorEventListener(){
        private long mLast;
        private float SHAKE_THRESHOLD = 4.0f;

        private float mAccel = 0.0f;
        private float mAccelCurrent  = SensorManager.GRAVITY_EARTH;
        private float mAccelLast  = SensorManager.GRAVITY_EARTH;;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            mAccelLast = mAccelCurrent;
            // The magnitude at rest is about 9.81, so delta is near 0 and mAccel decays by a
            // factor of 0.9 on each reading.
            mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
            float delta = mAccelCurrent - mAccelLast;
            // Example: the magnitude jumps from 9.81 to 14.81, so delta is 5 and mAccel becomes 0
            // * 0.9 + 5 = 5. That is above the 4.0 threshold, so a shake fires if more than 500 ms
            // have passed since mLast.
            mAccel = mAccel * 0.9f + delta;

            if(mAccel > SHAKE_THRESHOLD && System.currentTimeMillis() - mLast > 500) {
            	if (mShakeListener != null) {
	                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	                v.vibrate(300);
	                mShakeListener.onShake();
					// After a shake the filter goes back to its resting state, so the same motion
					// does not fire again.
					mAccel = 0.0f;
					mAccelCurrent  = SensorManager.GRAVITY_EARTH;;
					mAccelLast  = SensorManager.GRAVITY_EARTH;;
				}
	            // mLast is updated even when no listener is set, so the 500 ms gap still applies
	            // after one is registered.
	            mLast = System.currentTimeMillis();
            }
        }
    };
    
    public interface IShakeListener{
    	void onShake();
    }
    
    public void registerShakeListner(final IShakeListener listener){
    	// The listener is set at once, while the sensor is registered later on the UI thread at
    	// normal sensor delay.
    	mShakeListener = listener;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
		        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		        manager.registerListener(mSensorListener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			}
		});
    }
    
    public void unregisterShakeListener(){
    	// Clearing the listener first stops any readings already queued from triggering a shake
    	// before the unregistration runs on the UI thread.
    	mShakeListener = null;
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
		        SensorManager manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				manager.unregisterListener(mSensorListener);
			}
		});
    }
      
    private class AudioLoadingThread extends Thread {
        @Override
        public void run() {
        	TowerAudioLibrary.instance().preloadAll();
        }
    
    }
}
