/*
 * Tracks which landmark from the configured list the tower is working toward, and runs the reveal
 * sequence when that landmark is reached. Floor-count changes pick the next landmark and may open
 * the achieved dialog. Closing that dialog leads into playAnimation, either through an optional
 * social feed post or through the rate popup. The reveal is a chain of callbacks: a camera move up
 * driven by an engine update handler, a roof shake, the landmark update, an optional move to the
 * landmark top, and a move back that restores camera bounds and touch input. moveCamera and the
 * update handler share the camera fields.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;
import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.LandmarkConfig;
import com.meldelix.dreamheights.model.LandmarkConfig.LandmarkInfo;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.LandmarkView;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerCamera;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.LandmarkAchievedDialog;
import com.meldelix.dreamheights.view.dialog.LoadingDialog;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.RoofView;
import com.meldelix.toybox.facebook.listeners.BaseFacebookDialogListener;

import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;

/*
  controller for all the animation, logic for unlocking landmarks.
*/
public class LandmarkController implements
    LandmarkView.ILandmarkActionDelegate,
    RoofView.RoofShakeAnimationDelegate,
    LandmarkAchievedDialog.ILandmarkRewardDialogDelegate,
    PopupDialog.IPopupDialogObserver
{
    private LandmarkConfig mLandmarkConfig;
    private LandmarkView mLandmarkView;

    /**
     * Configured landmarks in order; changeLandmark steps through them by index.
     */
    private List<LandmarkInfo> mInfoList;
    /**
     * Landmark currently targeted. It is null when no range matched or the list is used up, which
     * skips the achieved dialog and the landmark update in setLandmarkView.
     */
    private LandmarkInfo mInfo;

    // camera position before and after the landmark appears.
    private float mCameraOriX;
    private float mCameraOriY;
    /**
     * Camera center Y that shows the current landmark's starting floor, set by playAnimation from
     * mInfo.from.
     */
    private float mCameraDesY;

    private TowerCamera mCamera;
    // start time of camera move in.
    private long mStartTime;
    // how long camera moved in.
    private int mCameraMoveDuration;

    // sign of the camera movement, -1 or 1.
    private int mCameraMoveDirection;

    /**
     * One of the CAMERA_MOVE_* constants; the update handler uses it to pick the follow-up step
     * when a move ends.
     */
    private int mMoveState;

    /**
     * Duration of the move back from the landmark top: the move-to-top time plus 1000 ms, so the
     * return covers both legs at the same speed.
     */
    private int mDurationIncreased;

    /**
     * Stays -1 until changeLandmark first finds a matching range; after that it only advances by
     * one per call.
     */
    private int mLastListIndex = -1;

    /**
     * Y the update handler starts from, and the Y it snaps to when a move ends.
     */
    private float mCameraStart;
    private float mCameraEnd;
    private static final int CAMERA_MOVE_UP = 1;
    private static final int CAMERA_MOVE_TO_TOP = 2;
    private static final int CAMERA_MOVE_BACK = 3;

    /**
     * Length in ms of the move up, and also the roof shake delay and the vibration time.
     */
    private static final int CAMERA_MOVE_TO_ROOF_DRUATION = 1000;

    private LandmarkAchievedDialog mDialog;

    /*
      upper floor of the current landmark. when the floor number reaches it,
      the achieved dialog is shown and the next landmark is taken.
     */
    private int mPreFloorLimit;
    /**
     * A single handler instance, so moveCamera registers and onUpdate unregisters the same object.
     */
    private LandmarkUpateHandler mHandler = new LandmarkUpateHandler();
    private boolean mIsFirstTimePlay;
    /**
     * Landmark top converted to a camera-center Y by setLandmarkView; it is compared with
     * mCameraDesY to decide whether an extra move is needed.
     */
    private float mLandmarkTop;
    private String mDescription;
    /**
     * False until onLandmarkLoaded finishes its first floor check. While false, no dialog is shown
     * and changeLandmark places the landmark directly without animation.
     */
    private boolean mInited;
    private String mThumbnailPath;

    // every outcome of the feed dialog continues the landmark flow.
    private BaseFacebookDialogListener mFacebookDialogListener =
        new BaseFacebookDialogListener() {
            @Override
            public void onComplete(Bundle values) {
                super.onComplete(values);
                afterLandmarkDialogClosed();
            }

            @Override
            public void onFacebookError(FacebookError e) {
                super.onFacebookError(e);
                afterLandmarkDialogClosed();
            }

            @Override
            public void onError(DialogError e) {
                super.onError(e);
                afterLandmarkDialogClosed();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                afterLandmarkDialogClosed();
            }};

    /**
     * The view is registered as a camera center observer here and removed again once the floor
     * count reaches 80.
     */
    public LandmarkController(boolean isFistTimePlay) {
        mIsFirstTimePlay = isFistTimePlay;
        mLandmarkConfig = LandmarkConfig.getInstance();
        mInfoList = mLandmarkConfig.getLandmarkConfigList();
        mLandmarkView = new LandmarkView();
        TowerView.instance().getCamera().addCameraCenterObserver(mLandmarkView);
        mLandmarkView.setDelegate(this);
        mCamera = TowerView.instance().getCamera();
    }

    public LandmarkView getView() {
        return mLandmarkView;
    }

    /**
     * mInfo is set to the first entry before playAnimation because playAnimation reads mInfo.from;
     * changeLandmark then replaces it with the landmark for floorCount.
     */
    public void showFirstLandmark(int floorCount) {
            mInfo = mInfoList.get(0);
            playAnimation();
            changeLandmark(floorCount);
    }

    /*
      when the current landmark is reached, show the achieved dialog and switch to the next landmark.
     */
    public void onFloorCountChanged(int floorCount) {
        // mPreFloorLimit starts at 0, so the first call passes for any floor count unless this is
        // the first play.
        if (floorCount >= mPreFloorLimit && !mIsFirstTimePlay) {
            // From floor 80 on no landmark is shown: the view is detached and dropped.
            if (floorCount >= 80) {
                if (mLandmarkView != null) {
                    // remove the observer from camera.
                    TowerView.instance().getCamera().removeCameraCenterObserver(mLandmarkView);
                    mLandmarkView.detach();
                    mLandmarkView = null;
                }
            } else {
                if (mInited && mInfo != null) {
                    if (mDialog == null) {
                        mDialog = new LandmarkAchievedDialog(TowerView.instance().getViewWidth(),
                                                             TowerView.instance().getViewHeight());
                        mDialog.setDelegate(this);
                    }
                    // The name is read before changeLandmark advances mLastListIndex, so the
                    // dialog names the landmark just reached.
                    mDescription = LandmarkConfig.getInstance().getLandmarkName(mLastListIndex);
                    // key for http image address
                    mThumbnailPath = mInfo.icon;
                    mDialog.setLandmarkThumbnail(mThumbnailPath, mDescription, mInfo.height);
                    TowerView.instance().showDialog(mDialog);
                }
                // Runs even when no dialog is shown, so the target still moves on to the next
                // landmark.
                changeLandmark(floorCount);
            }
        }
    }

    /**
     * Order matters: the check runs while mInited is still false, so the loaded floor count sets
     * the landmark silently instead of opening the dialog.
     */
    public void onLandmarkLoaded() {
        onFloorCountChanged(TowerView.instance().getTotalFloorNum());
        mInited = true;
    }

    /**
     * The goal line is shown either here or, after the extra move, when the move to the top ends.
     */
    public void onNewLandmarkImageMovedUp() {
        if (mLandmarkTop < mCameraDesY) {
            // landmark top lies beyond the camera destination, move the camera on to it.
            moveCamera(CAMERA_MOVE_TO_TOP);
        } else {
            mLandmarkView.showNewGoalLine();
        }

    }

    /**
     * Last step of the reveal; when this move ends, the update handler re-enables bounds, bouncing
     * and touch.
     */
    public void onLandmarkShowFinished() {
        moveCamera(CAMERA_MOVE_BACK);
        // let the landmark follow the camera elastically again.
        mLandmarkView.setLandmarkElasticY(mCamera.getCenterY());
        mLandmarkView.setLandmarkElasticEnable(true);
    }

    public void onShakeFinished() {
        setLandmarkView();
    }

    /**
     * A failed login continues as if no feed was asked for. A successful one closes the loading
     * dialog and posts only if the login check also passes.
     */
    public void dialogFinishUICallBack(boolean willFeed) {
        mDialog.closeDialog();
        mDialog = null;
        if (!willFeed) {
            afterLandmarkDialogClosed();
        } else {
            if (DreamHeightsSocialController.getInstance().isFacebookLogined()) {
                postFeed2Facebook();
            } else {
                // show loading while logging in to facebook.
                final LoadingDialog dialog = new LoadingDialog(TowerView.instance().getViewWidth(),
                                                               TowerView.instance().getViewHeight(),
                                                               true);
                dialog.show();
                DreamHeightsSocialController.getInstance().loginFacebook(new DreamHeightsSocialController.LoginFacebookListener() {

                        @Override
                        public void onLoginFacebook(boolean isSuccessfully) {
                            if (!isSuccessfully) {
                                dialog.closeDialog();
                                afterLandmarkDialogClosed();
                            } else {
                                if (DreamHeightsSocialController.getInstance().isFacebookLogined()) {
                                    dialog.closeDialog();
                                    postFeed2Facebook();
                                }
                            }
                        }
                    });
            }
        }
    }

    private void afterLandmarkDialogClosed() {
        if (DreamheightsApplication.getController().getTotalFloorNum() == 4) {
            // at floor 4 the landmark animation plays instead of the rate game flow.
            playAnimation();
        } else {
            // This controller is passed as the popup observer, and onPopupDialogClosed plays the
            // reveal.
            DreamheightsApplication.getController().rateGame(this, 0);
        }
    }

    /*
      send post feed to facebook.
     */
    private void postFeed2Facebook() {
            // The store page for this package serves as the main link, the image link and the
            // property link.
            String marketLink = "https://play.google.com/store/apps/details?id=" + DreamheightsActivity.getInstance().getPackageName();
            String header = LocalizationManager.getInstance().translate("Social", "1_feed_name");
            // The caption takes the landmark name stored when the dialog opened.
            String caption = LocalizationManager.getInstance().translate("Social", "1_feed_caption", "landmark", mDescription);
            String mainLink = marketLink;

            // image shown in feed.
            String imageRealName = mThumbnailPath.replace(".", "-hd.");
            // String.replace changes every dot, so a thumbnail named tower.png becomes
            // tower-hd.png before it is appended to the base address.
            String imageUrl = "http://landmark-assets.example/static-live/fb" + imageRealName;
            String imageLink = marketLink;

            // properties shown in feed.
            String property_text = LocalizationManager.getInstance().translate("Social", "1_feed_properties_value");
            String property_key = LocalizationManager.getInstance().translate("Social", "1_feed_properties_key");
            String property_link = marketLink;

            // The feed's description field is left empty.
            String description = "";

            // Builds a JSON feed object with a name, a link, a caption, a description, one image
            // entry and one property entry.
            String format = "{\"name\":\"%s\"," +
                "\"to\":\"\"," +
                "\"href\":\"%s\"," +
                "\"caption\":\"%s\"," +
                "\"description\":\"%s\"," +
                "\"media\":[{\"type\":\"image\",\"src\":\"%s\",\"href\":\"%s\"}]," +
                "\"properties\":{\"%s\":{\"text\":\"%s\",\"href\":\"%s\"}}" +
                "}";
            String postMessage = String.format(format, header,mainLink, caption, description, imageUrl, imageLink, property_key, property_text, property_link);
            DreamHeightsSocialController.getInstance().postFeed2Facebook(postMessage, mFacebookDialogListener);
    }

    /**
     * Closing the rate popup starts the reveal.
     */
    public void onPopupDialogClosed() {
        playAnimation();
    }

    public void unload() {
        mLandmarkView = null;
        mDialog = null;
        mCamera = null;
    }

    /*
      update the landmark view and remember the landmark top.
     */
    private void setLandmarkView() {
        if (mInfo != null) {
            // updateLandmark's result is shifted by half the view height minus 20 so it can be
            // compared with camera-center values such as mCameraDesY.
            mLandmarkTop = mLandmarkView.updateLandmark(mInfo.nameKey, mInfo.from, mInfo.floor,
                                                        mInfo.img, mInfo.height, mInited) +
                TowerView.instance().getViewHeight() / 2.0f - 20.0f;
        }
        // The dust animation started at the end of the move up stops once the landmark is updated.
        mLandmarkView.stopDustanimation();
    }

    /**
     * When the shake finishes the roof calls onShakeFinished, which updates the landmark. With no
     * roof view no shake runs and that callback does not come.
     */
    private void shakeRoof(long delay) {
        RoofView roof = FloorViewManager.getInstance().getRoofView();
        if (roof != null) {
            // call shake animation for roof.
            roof.setRoofShakeAnimationDelegate(this);
            roof.playShakeAnimation(delay);
        }
    }

    /**
     * Moves the camera by wall-clock time since mStartTime, not by pSecondsElapsed, then runs the
     * follow-up step for mMoveState.
     */
    private class LandmarkUpateHandler implements IUpdateHandler {

        public void onUpdate(float pSecondsElapsed) {
            long current = System.currentTimeMillis();
            if (current - mStartTime < mCameraMoveDuration) {
                // Speed is |desY - oriY| per second for every move. For example, with oriY 1000
                // and desY 400 on the move up (direction -1): at 500 ms the portion is -300 and
                // the center is 1000 - 300 = 700, reaching 400 at 1000 ms.
                float portion = (current - mStartTime) / 1000.0f * (mCameraDesY - mCameraOriY);
                mCamera.setCenter(mCameraOriX, mCameraStart - mCameraMoveDirection * portion);
            } else {
                // The handler stops itself, then the center snaps to mCameraEnd so the last
                // partial step is corrected.
                TowerView.instance().getEngine().unregisterUpdateHandler(mHandler);
                mCamera.setCenter(mCameraOriX, mCameraEnd);
                if (mMoveState == CAMERA_MOVE_UP) {
                    // call shake animation for roof.
                    shakeRoof(CAMERA_MOVE_TO_ROOF_DRUATION);
                    // means that camera moves up is finished.
                    // play the background animation.
                    mLandmarkView.playDustAnimation(mInfo.img, CAMERA_MOVE_TO_ROOF_DRUATION);
                    // camera moved to the top, vibrate.
                    Vibrator vibrator = (Vibrator)DreamheightsActivity.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(CAMERA_MOVE_TO_ROOF_DRUATION);
                } else if (mMoveState == CAMERA_MOVE_BACK) {

                    mCamera.setBoundsEnabled(true);
                    mCamera.setEnableBouncing(true);
                    TouchEventDispatcher.getInstance().enable();
                    // Only the first play's reveal hands over to assignRider; clearing the flag
                    // also lets onFloorCountChanged act from then on.
                    if (mIsFirstTimePlay) {
                        mIsFirstTimePlay = false;
                        DreamheightsApplication.getController().assignRider();
                    }
                } else if (mMoveState == CAMERA_MOVE_TO_TOP) {
                    mLandmarkView.showNewGoalLine();
                }
            }
        }

        public void reset() {

        }
    }

    /*
      play landmark show animation.
     */
    private void playAnimation() {
        // Touch input stays off until the move back finishes.
        TouchEventDispatcher.getInstance().disable();
        mCameraOriX = mCamera.getCenterX();
        mCameraOriY = mCamera.getCenterY();
        // Target center: the screen Y of the landmark's from floor minus half the view height.
        // mInfo must be non-null here.
        mCameraDesY = ContentScale.instance().y((mInfo.from * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y))- TowerView.instance().getViewHeight() / 2.0f;
        // Bounds and bouncing are turned off so the camera can be placed freely; the end of the
        // move back turns them on again.
        mCamera.setBoundsEnabled(false);
        mCamera.setEnableBouncing(false);
        moveCamera(CAMERA_MOVE_UP);
        // display off the green line.
        mLandmarkView.setGoalLineVisiable(false);

        // disable landmark elastic move.
        mLandmarkView.setLandmarkElasticEnable(false);
    }

    /*
      start a camera move for the given state.
     */
    private void moveCamera(int toTop) {
        // toTop holds one of the CAMERA_MOVE_* states, not a flag.
        mStartTime = System.currentTimeMillis();
        TowerView.instance().getEngine().registerUpdateHandler(mHandler);

        mMoveState = toTop;
        if (mMoveState == CAMERA_MOVE_UP) {
            mCameraMoveDuration = CAMERA_MOVE_TO_ROOF_DRUATION;
            mCameraMoveDirection = -1;
            mCameraStart = mCameraOriY;
            mCameraEnd = mCameraDesY;
        }
        else if (mMoveState == CAMERA_MOVE_TO_TOP) {
            mCameraMoveDirection = -1;
            // Keeps the move-up speed. With oriY 1000, desY 400 and top 100: (400 - 100) / (1000 -
            // 400) * 1000 = 500 ms. The return then gets 1500 ms to go from 100 to 1000.
            mCameraMoveDuration = (int)((mCameraDesY - mLandmarkTop)/ ( (mCameraOriY - mCameraDesY)) * 1000);
            mDurationIncreased = mCameraMoveDuration + 1000;
            mCameraStart = mCameraDesY;
            mCameraEnd = mLandmarkTop;
        }
        else {
            // Direction 1 makes the handler add t * (oriY - desY), moving back toward mCameraOriY.
            mCameraMoveDirection = 1;
            if (mLandmarkTop < mCameraDesY) {
                // camera returns from the landmark top.
                mCameraStart = mLandmarkTop;
                mCameraMoveDuration = mDurationIncreased;
            } else {
                mCameraStart = mCameraDesY;
                mCameraMoveDuration = CAMERA_MOVE_TO_ROOF_DRUATION;
            }
            mCameraEnd = mCameraOriY;
        }
    }

    /*
      pick the landmark matching the floor count, or the next one in the list.
     */
    private void changeLandmark(int floorCount) {
        mInfo = null;
        int listSize = mInfoList.size();
        // First call: search for the range where from <= floorCount < floor. With no match, mInfo
        // stays null and the index stays -1.
        if (mLastListIndex == -1) {
            for (int i = 0; i < listSize; i++) {
                LandmarkInfo info = mInfoList.get(i);
                if (floorCount >= info.from && floorCount < info.floor) {
                    mInfo = info;
                    mLastListIndex = i;
                    mPreFloorLimit = info.floor;
                    break;
                }
            }
        } else if (++mLastListIndex < listSize){
            mInfo = mInfoList.get(mLastListIndex);
            mPreFloorLimit = mInfo.floor;
        }

        // Before loading finishes, the landmark is placed directly, and its elastic Y is set to
        // the same camera center that playAnimation uses as its target.
        if (!mInited) {
            setLandmarkView();
            // do not run animation at first.
            if (mInfo != null) {
                float offSetY = ContentScale.instance().y(mInfo.from * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y) -
                    TowerView.instance().getViewHeight() / 2.0f;
                mLandmarkView.setLandmarkElasticY(offSetY);
            }
        }
    }
}
