/*
 * Shows an avatar as one cached image rather than as live meshes. The constructor either reuses a
 * snapshot from AvatarSnapshotCache or builds an animated avatar from the meshes parsed from the
 * skin ID. On the first draw that is not culled, the avatar is rendered into a snapshot texture,
 * the children are swapped for a sprite of that texture, the mesh buffers are released, and a new
 * snapshot is cached. If the snapshot reports that its hardware needs a refresh, the update pass
 * rebuilds the avatar so the next draw re-renders it. Culling tests the scaled character box
 * against the camera and the active GL scissor box.
 */
package com.meldelix.dreamheights.view;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.mesh.AvatarSnapshotCache;
import com.meldelix.dreamheights.mesh.TowerAnimatedAvatar;
import com.meldelix.dreamheights.mesh.TowerAnimatedMesh;
import com.meldelix.dreamheights.mesh.TowerMeshCache;
import com.meldelix.dreamheights.mesh.TowerMeshTextureCache;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.PixelFormat;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TowerStaticCharacterView extends Entity {
    /**
     * This class has following functions:
     * 1. Create an animated character using the input meshes
     * 2. Read pixel of the animated character and create a static image sprite
     * 3. Fetch snapshot given skinID and gender
     */

    String mSkinID;
    AvatarSkinIDParser.Gender mGender;
    TowerAnimatedAvatar mStaticAvatar;
    /**
     * While false, the next draw that is not culled renders the children into a snapshot and sets
     * this to true.
     */
    private boolean mSnapshotTaken;
    /**
     * Makes the next unculled draw ask the cache to refresh the snapshot before it is re-rendered.
     */
    private boolean mNeedRefreshSnapshot;
    private Sprite mSnapshotSprite;
    /**
     * The unscaled size, taken from the texture region or the first-frame mesh bounds, used both
     * as the snapshot size and as the culling extent.
     */
    private float mCharacterHeight;
    private float mCharacterWidth;
    private Snapshot mSnapshot;
    private boolean mOnHud;
    /**
     * Scratch array reused by isCulled to hold GL_SCISSOR_BOX as x, y, width and height.
     */
    private int[] mParentScissorBox = new int[4];

    /**
     * Added after the avatar's minimum corner is moved to zero; with min x = -40 the avatar x
     * becomes 40 - 17 = 23.
     */
    private static float characterXOffset = -17f;
    private static float characterYOffset = -7f;

    private TowerMeshCache mTowerMeshCache;
    private TowerMeshTextureCache mTowerMeshTextureCache;
    private VertexBufferObjectManager mVertexBufferObjectManager;

    public TowerStaticCharacterView(String skinID, AvatarSkinIDParser.Gender gender, boolean bVip, boolean bOnHUD, TowerMeshCache pTowerMeshCache, TowerMeshTextureCache pTowerMeshTextureCache, VertexBufferObjectManager pVertexBufferObjectManager) {
        mSkinID = skinID;
        mGender = gender;
        mOnHud = bOnHUD;
        mTowerMeshCache = pTowerMeshCache;
        mTowerMeshTextureCache = pTowerMeshTextureCache;
        mVertexBufferObjectManager = pVertexBufferObjectManager;

        // Three cases: no cached snapshot, so build and capture; a stale one, so rebuild and
        // refresh it; or a valid one, so show it directly.
        Snapshot avatarSnapshot = AvatarSnapshotCache.getInstance().getSnapshot(skinID, gender);
        if(avatarSnapshot == null) {
            mSnapshotTaken = false;
            generateAvatar();
        } else if(avatarSnapshot.needRefreshHardware()) {
            mNeedRefreshSnapshot = true;
            mSnapshotTaken = false;
            generateAvatar();
        } else {
            mSnapshot = avatarSnapshot;
            mSnapshotTaken = true;
            mSnapshotSprite = new TowerSprite(0, 0, avatarSnapshot.getSnapshotTextureRegion());
            mCharacterHeight = avatarSnapshot.getSnapshotTextureRegion().getHeight();
            mCharacterWidth = avatarSnapshot.getSnapshotTextureRegion().getWidth();

            mSnapshotSprite.setScaleCenter(0, 0);
            attachChild(mSnapshotSprite);
        }
    }

    public TowerStaticCharacterView(String skinID, AvatarSkinIDParser.Gender gender, boolean bVip, boolean bOnHUD)
    {
        this(skinID, gender, bVip, bOnHUD, DreamheightsActivity.getInstance().getTowerMeshCache(), DreamheightsActivity.getInstance().getTowerMeshTextureCache(),
            DreamheightsActivity.getInstance().getVertexBufferObjectManager());
    }

    private void generateAvatar() {
        mStaticAvatar = new TowerAnimatedAvatar(true, mTowerMeshCache, mTowerMeshTextureCache, mVertexBufferObjectManager, OverlayShaderProgram.instance());
        mStaticAvatar.setScaleX(1f);

        ArrayList<AvatarSkinIDParser.MeshInfo> meshesArrayList = AvatarSkinIDParser.instance().parseSkinID(mSkinID, mGender, false);

        // Reserves a slot for every MeshOrder value before the parsed meshes are inserted.
        mStaticAvatar.SetMeshCount(TowerAnimatedAvatar.MeshOrder.MeshCount.ordinal());
        for (int i=0; i<meshesArrayList.size(); ++i) {
            AvatarSkinIDParser.MeshInfo meshInfo = meshesArrayList.get(i);
            mStaticAvatar.InsertMesh(meshInfo.meshName, meshInfo.imageName, meshInfo.color.redColor, meshInfo.color.greenColor,
                    meshInfo.color.blueColor, mGender, false);
        }

        // Example: min (-40, -10) and max (60, 110) give width 100, height 120 and position (23,
        // 3).
        TowerAnimatedMesh.Demensions minDemensions = mStaticAvatar.getFirstFrameMinDemension();
        TowerAnimatedMesh.Demensions maxDemensions = mStaticAvatar.getFirstFrameMaxDemension();
        mStaticAvatar.setPosition(-minDemensions.x + characterXOffset, -minDemensions.y + characterYOffset);
        mCharacterHeight = (float)(maxDemensions.y - minDemensions.y);
        mCharacterWidth = (float)(maxDemensions.x - minDemensions.x);

        // Attached as a child so the next draw can render it into the snapshot.
        attachChild(mStaticAvatar);
    }

    @Override
    protected void onManagedUpdate(float pSecondsElapsed) {
        // The null avatar check means this only runs while no rebuilt avatar is waiting to be
        // captured.
        if(mSnapshot != null && mSnapshot.needRefreshHardware() && mStaticAvatar == null) {
            //Snapshot has been restored after GL hardware lost
            //need to detach the snapshot we created before
            if(mSnapshotSprite != null) {
                mSnapshotSprite.detachSelf();
                mSnapshotSprite = null;
            }
            mNeedRefreshSnapshot = true;
            detachChildren();
            mSnapshotTaken = false;
            generateAvatar();
        }
        super.onManagedUpdate(pSecondsElapsed);
    }

    @Override
    protected void onManagedDraw(GLState pGLState, Camera pCamera)
    {
        if(!isCulled(pCamera)) {
            // Cleared before the refresh so the cache is refreshed only once per rebuild.
            if(mNeedRefreshSnapshot) {
                mNeedRefreshSnapshot = false;
                AvatarSnapshotCache.getInstance().refreshSnapshot(pGLState, mSkinID, mGender);
            }
            if (!mSnapshotTaken) {
                // Draws the live avatar at the entity's current transform for this frame, before
                // the capture pass.
                super.onManagedDraw(pGLState, pCamera);
                boolean bScissorTestTurnOn = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);

                // Scissoring is turned off so the parent's clip rectangle cannot cut off the
                // capture, and it is turned back on at the end.
                if (bScissorTestTurnOn) {
                    pGLState.disableScissorTest();
                }

                boolean bNeedAddSnapshot = false;
                Snapshot snapshot = AvatarSnapshotCache.getInstance().getSnapshot(mSkinID, mGender);
                if (snapshot == null) {
                    // The size is truncated to whole pixels and stored in the compact RGBA_4444
                    // format.
                    snapshot = new Snapshot((int) mCharacterWidth, (int) mCharacterHeight, PixelFormat.RGBA_4444);
                    bNeedAddSnapshot = true;
                }
                snapshot.beginSnapshot(pGLState, false, true);

                float previousScaleX = getScaleX(), previousScaleY = getScaleY(),
                        previousX = getX(), previousY = getY();

                // The capture needs the origin and unit scale so the avatar fits the snapshot
                // texture; the saved transform is restored afterwards.
                setPosition(0, 0);
                setScale(1f, 1f);
                super.onManagedDraw(pGLState, pCamera);
                snapshot.endSnapShot();

                //Now that snapshot is taken, the children are not needed anymore, the entity only needs to show a snapshot.
                detachChildren();
                mSnapshotSprite = new TowerSprite(0, 0, snapshot.getSnapshotTextureRegion());
                mSnapshotSprite.setScaleCenter(0, 0);
                setPosition(previousX, previousY);
                setScale(previousScaleX, previousScaleY);
                attachChild(mSnapshotSprite);
                mSnapshotTaken = true;

                //release buffer to save video memory
                mStaticAvatar.releaseBufferObjects();
                mStaticAvatar = null;

                // Only a newly created snapshot is added; a refreshed one is already in the cache.
                if (bNeedAddSnapshot) {
                    AvatarSnapshotCache.getInstance().addAvatarSnapshot(mSkinID, mGender, snapshot);
                }
                mSnapshot = snapshot;

                if (bScissorTestTurnOn) {
                    pGLState.enableScissorTest();
                }
            } else {
                super.onManagedDraw(pGLState, pCamera);
            }
        }
    }

    /**
     * An axis-aligned overlap test that uses the scene position of the local origin plus the
     * scaled size. Example: x 500, width 100 and scale 0.5 end at 550, so a rect whose left edge
     * is 560 culls it.
     */
    private boolean isCulledInRect(RectF rect) {
        float[] currentPositionAtScreen = convertLocalToSceneCoordinates(0, 0);
        boolean bCulled;
        if(currentPositionAtScreen[0] > rect.right
                || currentPositionAtScreen[0] + mCharacterWidth * getScaleX() < rect.left
                || currentPositionAtScreen[1] > rect.bottom
                || currentPositionAtScreen[1] + mCharacterHeight * getScaleY() < rect.top) {
            bCulled = true;
        } else {
            bCulled = false;
        }
        return bCulled;
    }

    @Override
    public boolean isCulled(Camera pCamera) {
        /**
         * The entity is culled when it lies outside the camera (unless it is on the HUD)
         * or outside the parent scissor box.
         */
        boolean bIsCulled = false;
        if(!mOnHud) {
            // HUD entities skip the camera test because they are not placed in camera space.
            RectF cameraRectF = new RectF(pCamera.getXMin(), pCamera.getYMin(), pCamera.getXMax(), pCamera.getYMax());
            bIsCulled = isCulledInRect(cameraRectF);
        }

        if(!bIsCulled) {
            boolean bScissorTestTurnOn = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST);
            if(bScissorTestTurnOn) {
                GLES20.glGetIntegerv(GLES20.GL_SCISSOR_BOX, mParentScissorBox, 0);
                float ratio = TowerView.sRatio;
                // The scissor box has its origin at the bottom left, so y is flipped against the
                // view height and scaled by ratio. Example: height 800, ratio 1, y 100 and h 300
                // give 700 and 400, which become the RectF's bottom and top.
                float parentScissorRectTop = TowerView.instance().getViewHeight() - mParentScissorBox[1] * ratio;
                float parentScissorRectBottom = parentScissorRectTop - mParentScissorBox[3] * ratio;
                RectF sisscorRectF = new RectF(mParentScissorBox[0] * ratio, parentScissorRectBottom,
                        mParentScissorBox[0] * ratio + mParentScissorBox[2] * ratio, parentScissorRectTop);
                bIsCulled = isCulledInRect(sisscorRectF);
            }
        }
        return bIsCulled;
    }
    /**
     * Unscaled; callers multiply by the entity scale for the on-screen size.
     */
    public float getCharacterHeight() {
        return mCharacterHeight;
    }

    public float getCharacterWidth() {
        return mCharacterWidth;
    }
}
