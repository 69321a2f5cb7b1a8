/*
 * Draws an avatar built from cached TowerAnimatedMesh parts, one per body slot, each with its own
 * solid-colour vertex buffer and texture. Setup runs in order: SetMeshCount sizes the per-slot
 * arrays, SetAnimationCount, SetAnimationName and SetAnimationTime fill the named time ranges,
 * then InsertMesh fills slots, and computeBound can run once all parts are in. playAnimation
 * registers an update handler whose UpdateFrame advances mCurrentAnimationTime, and draw asks each
 * mesh to build its in-between frame at that time. In no-animation mode the first-frame vertices
 * are copied once into static buffers and drawn with OverlayShaderProgram. releaseBufferObjects
 * empties the slots and unloads buffers with the GL state saved in preDraw.
 */
package com.meldelix.dreamheights.mesh;

import android.opengl.GLES20;
import android.util.Log;

import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.view.OverlayShaderProgram;

import java.nio.FloatBuffer;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.Entity;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.HighPerformanceVertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributesBuilder;
import org.andengine.util.color.Color;

public class TowerAnimatedAvatar extends Entity{
	float mTotalAnimationTime = 0.0f;	//all the mesh animations are same, we just record the first mesh
	
	/**
	 * Counted in 0.05-second steps by UpdateFrame, so 1.0 is one step; it is compared directly
	 * with MeshAnimation begin and end times and passed to BuildMiddleFrame.
	 */
	float mCurrentAnimationTime = 0.0f;	//current animation time
	float mLastAnimationTime = 0.0f;		//animation time at the last redraw

	MESH_ANIMATION_MODE mMeshAnimationMode = MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_NONE;	
	MESH_ANIMATION_STATE mMeshAnimationState = MESH_ANIMATION_STATE.MESH_ANIMATION_STATE_NONE;
	
	/**
	 * Counts distinct filled slots; SetMeshCount and releaseBufferObjects reset it to zero.
	 */
	int mMeshTotalCount = 0;	//mesh number in animation
	int mMeshCurrentNum = 0;		//current mesh insert
	
	/**
	 * Next free index in mMeshAnimationArray for SetAnimationName.
	 */
	int mAnimationCurrentNum = 0;
	int mAnimationTotalCount = 0;
	/**
	 * Index of the playing animation; it is 0 by default and after stopAnimation.
	 */
	int mCurrentAnimationIndex = 0;

	float mNormalizedScale = 1.0f;	
	
	int mSpeed = 0;
	
	/**
	 * Non-null exactly while the handler is registered on this entity, so play registers it at
	 * most once.
	 */
	IUpdateHandler mUpdateHandler = null;
	/**
	 * Seconds gathered across engine ticks until at least 0.05 have passed.
	 */
	float mElapsedTime = 0.0f;

	/**
	 * Colour attribute at location 1: four normalized unsigned bytes, stored as one packed float
	 * per vertex.
	 */
	public static final VertexBufferObjectAttributes VERTEXBUFFEROBJECTATTRIBUTES_COLOR = new VertexBufferObjectAttributesBuilder(1)
																		   .add(1, "a_color", 4, GLES20.GL_UNSIGNED_BYTE, true)
																		   .build();
	
	/**
	 * Position attribute at location 0, three floats per vertex, used only by the no-animation
	 * buffers.
	 */
	public static final VertexBufferObjectAttributes VERTEXBUFFEROBJECTATTRIBUTES_VERTEX = new VertexBufferObjectAttributesBuilder(1)
																		   .add(0, "a_position", 3, GLES20.GL_FLOAT, false)
																		   .build();
	
	//static meshes related to one animation
	TowerAnimatedMesh[] mMeshesArray;
	//per-mesh color buffers
	HighPerformanceVertexBufferObject[] mColorsVertexBufferObjects;
	//we suppose mesh count is the same on all the animations
	ITexture[] mMeshTextureArray;
	/**
	 * Allocated only when mNoAnimation is set; holds each slot's first-frame positions.
	 */
	HighPerformanceVertexBufferObject[] mNoAnimationVertexBufferObjects;
	
	/**
	 * Saved in preDraw; releaseBufferObjects unloads from hardware only once it is set, that is,
	 * after at least one draw.
	 */
	GLState mGlState;
	
	boolean mNoAnimation = false;
	
	ShaderProgram mShaderProgram;
	
	//we define the mesh draw order here
	public enum MeshOrder
	{
		/**
		 * Each ordinal is both the array slot and the draw position, so later entries such as the
		 * hat are drawn over earlier ones.
		 */
		Mesh_bare_leg_L,
		Mesh_bare_leg_R,
		Mesh_hair_back,
		Mesh_leg_L,
		Mesh_leg_R,
		Mesh_bare_arm_L,
		Mesh_arm_L,
		Mesh_bare_tops,
		Mesh_tops,
		Mesh_bare_arm_R,
		Mesh_arm_R,
		Mesh_head,
		Mesh_hair,
		Mesh_expression,
		Mesh_beard,
		Mesh_glasses,
		Mesh_hat,
		MeshCount
	};
	
	public enum MESH_ANIMATION_MODE {
		MESH_ANIMATION_MODE_ONCE,	// play only once
		MESH_ANIMATION_MODE_LOOP,	// loop play
		MESH_ANIMATION_MODE_BACK,	// play back
		MESH_ANIMATION_MODE_NONE		// none animation mode
	}
	
	public enum MESH_ANIMATION_STATE {
		MESH_ANIMATION_STATE_RUN,	// running
		MESH_ANIMATION_STATE_PAUSE,	// paused
		MESH_ANIMATION_STATE_STOP,	// stopped
		MESH_ANIMATION_STATE_NONE		// no state yet		
	}

	/**
	 * Begin and end stay -1 until SetAnimationTime finds a matching name.
	 */
	public class MeshAnimation {
		String name;
		float beginTime;
		float endTime;
	}
	
	TowerMeshCache mTowerMeshCache = null;
	TowerMeshTextureCache mTowerMeshTextureCache = null;
	TowerAnimatedMesh.Demensions mMaxDemensions;//global max demension	
	TowerAnimatedMesh.Demensions mMinDemensions;//global min demension
	TowerAnimatedMesh.Demensions mFirstFrameMaxDemensions;// first frame max demension	
	TowerAnimatedMesh.Demensions mFirstFrameMinDemensions;// first frame min demension
	MeshAnimation[] mMeshAnimationArray;//animation sets
	VertexBufferObjectManager mVertexBufferObjectManager;
	
	/**
	 * Forwards each engine tick to UpdateFrame on the avatar it was built with.
	 */
	public class AvatarUpdateHandler implements IUpdateHandler {
		private TowerAnimatedAvatar mDelegateAnimatedAvatar = null;

		public AvatarUpdateHandler(final TowerAnimatedAvatar pTempAvatar){
			 mDelegateAnimatedAvatar = pTempAvatar;
		}

		@Override
		public void reset() {
			
		}

		@Override
		public void onUpdate(float pSecondsElapsed) {
			if(null != mDelegateAnimatedAvatar)
				mDelegateAnimatedAvatar.UpdateFrame(pSecondsElapsed);
		}
		
	}
	
	/**
	 * Starts in LOOP mode with state NONE, so nothing advances until playAnimation sets RUN.
	 */
	public TowerAnimatedAvatar(boolean noAnimation, TowerMeshCache towerMeshCache, TowerMeshTextureCache towerMeshTextureCache, VertexBufferObjectManager vertexBufferObjectManager, ShaderProgram shaderProgram) {
		super();
		
		mNoAnimation = noAnimation;
		
		mMeshAnimationMode = MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_LOOP;
		mTowerMeshCache = towerMeshCache;
		mTowerMeshTextureCache = towerMeshTextureCache;
		mVertexBufferObjectManager = vertexBufferObjectManager;
		mShaderProgram = shaderProgram;
	}
	
	/**
	 * Works only in RUN state. Example: ticks of 0.016 s add up to 0.064 after four calls, which
	 * adds 1.28 steps and clears the sum. LOOP jumps back to beginTime once past endTime; ONCE
	 * resets to 0 and pauses.
	 */
	public void UpdateFrame(float pSecondsElapsed){

		if (mMeshAnimationMode != MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_NONE && mMeshAnimationState == MESH_ANIMATION_STATE.MESH_ANIMATION_STATE_RUN) {
			mElapsedTime += pSecondsElapsed;
			//advance the animation in steps of 0.05 seconds per frame
			if (mElapsedTime < 0.05f)
				return;
			mCurrentAnimationTime += (mElapsedTime/ 0.05f);			
			mElapsedTime = 0.0f;
	
			if (mMeshAnimationMode == MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_LOOP) { //loop play
				if (mCurrentAnimationTime > mMeshAnimationArray[mCurrentAnimationIndex].endTime)
					mCurrentAnimationTime = mMeshAnimationArray[mCurrentAnimationIndex].beginTime;
				
			}else if (mMeshAnimationMode == MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_ONCE) { //display only once play
				if (mCurrentAnimationTime > mMeshAnimationArray[mCurrentAnimationIndex].endTime) {
					mCurrentAnimationTime = 0.0f;				
					pauseAnimation();
				}
			}
			
		}
    }
	
	public void SetAnimationMode(MESH_ANIMATION_MODE pAnimationMode) {
		mMeshAnimationMode = pAnimationMode;
	}
	
	/**
	 * A count of zero or less is ignored and the previous arrays stay. The count must exceed the
	 * highest slot from getMeshOrder, since InsertMesh indexes these arrays by slot.
	 */
	public void SetMeshCount(int meshNoOfSequences) {
		if (meshNoOfSequences > 0) {
			mMeshTotalCount = meshNoOfSequences;
			mMeshesArray = new TowerAnimatedMesh[mMeshTotalCount];
			
			mColorsVertexBufferObjects = new HighPerformanceVertexBufferObject[mMeshTotalCount];
			mMeshTextureArray = new ITexture[mMeshTotalCount];
	
			mMeshCurrentNum = 0;
			mCurrentAnimationTime = 0;
			
			if (mNoAnimation) {
				mNoAnimationVertexBufferObjects = new HighPerformanceVertexBufferObject[mMeshTotalCount];
				mFirstFrameMinDemensions = new TowerAnimatedMesh.Demensions();
				mFirstFrameMaxDemensions = new TowerAnimatedMesh.Demensions();
			}
		} 
	}
	
	/**
	 * Replaces any earlier animation list; every entry must then be filled with SetAnimationName
	 * before SetAnimationTime or playAnimation read it.
	 */
	public void SetAnimationCount(int animationTotalCount) {
		mAnimationTotalCount = animationTotalCount;
		mMeshAnimationArray = new MeshAnimation[mAnimationTotalCount];
		mAnimationCurrentNum = 0;
	}
	
	/**
	 * Names beyond the count given to SetAnimationCount are dropped without notice.
	 */
	public void SetAnimationName(String animationName) {
		MeshAnimation meshAnimation = new MeshAnimation();
		meshAnimation.name = animationName;
		meshAnimation.beginTime = -1;
		meshAnimation.endTime = -1;
		if (mAnimationCurrentNum < mMeshAnimationArray.length) {
			mMeshAnimationArray[mAnimationCurrentNum] = meshAnimation;
			mAnimationCurrentNum++;
		}
	}
	
	/**
	 * The first entry whose name matches gets the range; an unknown name changes nothing.
	 */
	public void SetAnimationTime(String animationName, float beginTimeInSeconds, float endTimeInSeconds) {
		
		for (int i=0; i<mMeshAnimationArray.length; i++) {
			MeshAnimation meshAnimation = mMeshAnimationArray[i];
			if(meshAnimation.name.equals(animationName)) {
				meshAnimation.beginTime = beginTimeInSeconds;
				meshAnimation.endTime = endTimeInSeconds;
				break;
			}
		}
	}
	
	/**
	 * Ignored in NONE mode and for no-animation avatars. When the name matches the current
	 * animation the search is skipped; an unknown name is logged and the index is left as it was.
	 */
	public void playAnimation(String pAnimationName) {
		if (mMeshAnimationMode != MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_NONE && !mNoAnimation) {
			mMeshAnimationState = MESH_ANIMATION_STATE.MESH_ANIMATION_STATE_RUN;
			
			//if current animation same with requested animation, no need to switch
			if (!mMeshAnimationArray[mCurrentAnimationIndex].name.equals(pAnimationName))	{
				// If no name matches, the index stays at -1 and the check below logs it.
				int animationIndex = -1;
				for (int i=0; i<mMeshAnimationArray.length; i++) {
					if (mMeshAnimationArray[i].name.equals(pAnimationName)) {
						animationIndex = i;
						
						break;					
					}
				}
				
				if( animationIndex < 0 ) {
					Log.e("Play wrong animation!! ", pAnimationName);
					return;
				}
				mCurrentAnimationIndex = animationIndex;
			}
			
			// Playing always rewinds to the range start, even if the same animation is already
			// running.
			mCurrentAnimationTime = mMeshAnimationArray[mCurrentAnimationIndex].beginTime;
			
			// Only one handler is registered per avatar. Pause and stop remove it from this entity.
			if(null==mUpdateHandler)
			{
				mUpdateHandler = new AvatarUpdateHandler(this);
				registerUpdateHandler(mUpdateHandler);
			}
		}
		
	}
	
	/**
	 * Keeps index and time, but a later playAnimation rewinds to beginTime anyway.
	 */
	public void pauseAnimation(){
		if (mMeshAnimationMode != MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_NONE) {
			mMeshAnimationState = MESH_ANIMATION_STATE.MESH_ANIMATION_STATE_PAUSE;
			
			if(null!=mUpdateHandler)
			{
				unregisterUpdateHandler(mUpdateHandler);
				mUpdateHandler = null;
			}
		}		
	}
	
	/**
	 * Unlike pause, it also goes back to the first animation at time 0.
	 */
	public void stopAnimation(){
		if (mMeshAnimationMode != MESH_ANIMATION_MODE.MESH_ANIMATION_MODE_NONE) {
			mMeshAnimationState = MESH_ANIMATION_STATE.MESH_ANIMATION_STATE_STOP;
			mCurrentAnimationIndex = 0;
			mCurrentAnimationTime = 0;			
			
			if(null!=mUpdateHandler)
			{
				unregisterUpdateHandler(mUpdateHandler);
				mUpdateHandler = null;
			}
		}		
	}
	
	public String GetCurrentAnimationName() {
		return mMeshAnimationArray[mCurrentAnimationIndex].name;
	}
	
	/**
	 * Female meshes are looked up under a "female_" prefix, so "hair" becomes "female_hair"; other
	 * genders keep the name.
	 */
	public String modifyMeshName(String pMeshFileName, AvatarSkinIDParser.Gender pGender) {
		String meshName = pMeshFileName;
		
		if (pGender == AvatarSkinIDParser.Gender.female)
			meshName = "female_"+pMeshFileName;
		
		return meshName;
	}
	
	/**
	 * The cache key may carry the gender prefix, but the slot comes from the bare name. Example:
	 * "hair" for a female gives key "female_hair" and slot Mesh_hair, ordinal 12. A mesh missing
	 * from the cache leaves everything as it was.
	 */
	public void InsertMesh(String pMeshFileName, String pTextureFileName, int colorRed, int colorGreen, int colorBlue, AvatarSkinIDParser.Gender pGender, boolean noChangeOnMeshName) {
		
		String meshName;
		
		if (!noChangeOnMeshName)
			meshName = modifyMeshName(pMeshFileName, pGender);
		else
			meshName = pMeshFileName;
		
		TowerAnimatedMesh towerAnimatedMesh = mTowerMeshCache.GetMesh(meshName);
		
		if (towerAnimatedMesh != null) {
			// A repeated slot replaces the stored mesh and logs it without raising the count.
			int meshOrder = getMeshOrder(pMeshFileName);
			if (mMeshesArray[meshOrder] == null)
				mMeshCurrentNum++;
			else
				Log.e("Duplicated mesh ", meshName);
			mMeshesArray[meshOrder] = towerAnimatedMesh;
			
			// Past the declared count the mesh stays in its slot, but no colour, texture or vertex
			// buffer is built for it.
			if (mMeshCurrentNum > mMeshTotalCount)
				return;
			
			//we assume the total animation time and mesh are the same
			if (mMeshCurrentNum == 1)
				mTotalAnimationTime = towerAnimatedMesh.GetFramesTotalTime();
			else if (mTotalAnimationTime != towerAnimatedMesh.GetFramesTotalTime()) {
				;
			}
			
			//here we built the vertex buffer for color
			HighPerformanceVertexBufferObject colorVertexBufferObject = new HighPerformanceVertexBufferObject(mVertexBufferObjectManager, towerAnimatedMesh.GetVertexCount(), VertexBufferObject.DrawType.STATIC, true, VERTEXBUFFEROBJECTATTRIBUTES_COLOR);
			mColorsVertexBufferObjects[meshOrder] = colorVertexBufferObject;
			
			float[] colorFloats = colorVertexBufferObject.getBufferData();
			final Color color = new Color(colorRed / 255f, colorGreen / 255f, colorBlue / 255f, 1f);
			final float colorABGRPackedFloat = color.getABGRPackedFloat();
			for (int i = 0; i < colorFloats.length; i++)
				colorFloats[i] = colorABGRPackedFloat;
			colorVertexBufferObject.setDirtyOnHardware();
			
			//build texture buffer
			ITexture textureObjecTexture = mTowerMeshTextureCache.GetTexture(pTextureFileName);
			// Without a texture in the cache the slot keeps whatever it held before.
			if (textureObjecTexture != null) {
				mMeshTextureArray[meshOrder] = textureObjecTexture;
			}
			
			if (mNoAnimation) {
				// Three floats per vertex. While copying, the shared first-frame bounds are
				// widened, so they cover every mesh inserted since SetMeshCount.
				HighPerformanceVertexBufferObject vertextBufferObject = new HighPerformanceVertexBufferObject(mVertexBufferObjectManager, towerAnimatedMesh.GetVertexCount() * 3, VertexBufferObject.DrawType.STATIC, true, VERTEXBUFFEROBJECTATTRIBUTES_VERTEX);
				  FloatBuffer vertextBuffer = towerAnimatedMesh.getFirstFrameVertices();
				  final float[] vertextArray = vertextBufferObject.getBufferData();
				  
				  //now we compute the maximum demensions for this mesh
				  for (int i=0; i<towerAnimatedMesh.GetVertexCount(); i++) {
				      	vertextArray[i*3 + 0] = vertextBuffer.get(i*3 + 0);
				      	if (vertextArray[i*3 + 0] > mFirstFrameMaxDemensions.x)
				      		mFirstFrameMaxDemensions.x = vertextArray[i*3 + 0];
				      	if (vertextArray[i*3 + 0] < mFirstFrameMinDemensions.x)
				      		mFirstFrameMinDemensions.x = vertextArray[i*3 + 0];
				      	vertextArray[i*3 + 1] = vertextBuffer.get(i*3 + 1);
				      	if (vertextArray[i*3 + 1] > mFirstFrameMaxDemensions.y)
				      		mFirstFrameMaxDemensions.y = vertextArray[i*3 + 1];
				      	if (vertextArray[i*3 + 1] < mFirstFrameMinDemensions.y)
				      		mFirstFrameMinDemensions.y = vertextArray[i*3 + 1];				      	
				      	vertextArray[i*3 + 2] = vertextBuffer.get(i*3 + 2);
				      	if (vertextArray[i*3 + 2] > mFirstFrameMaxDemensions.z)
				      		mFirstFrameMaxDemensions.z = vertextArray[i*3 + 2];
				      	if (vertextArray[i*3 + 2] < mFirstFrameMinDemensions.z)
				      		mFirstFrameMinDemensions.z = vertextArray[i*3 + 2];				      	
				}
	
				mNoAnimationVertexBufferObjects[meshOrder] = vertextBufferObject;			
			}
		}
	}
	
	@Override
	protected void preDraw(GLState pGLState, Camera pCamera) {
		mGlState = pGLState;
		
		pGLState.enableBlend();
		pGLState.blendFunction(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		/* Drawing. */
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
	}

	@Override
	protected void postDraw(GLState pGLState, Camera pCamera) {
		pGLState.disableBlend();
	}
	
	@Override
	protected void draw(GLState pGLState, Camera pCamera) {	
		boolean recomputeVertext = false;
		
		//check whether the animation time advanced by at least one frame
		if (Math.abs(mLastAnimationTime - mCurrentAnimationTime) >= 1.0f)
			recomputeVertext = true;
		
		for (int i=0; i<mMeshesArray.length; i++) {
			TowerAnimatedMesh towerAnimatedMesh = mMeshesArray[i];
			if (towerAnimatedMesh != null) {
				if (mNoAnimation)
					towerAnimatedMesh.DrawMesh(pGLState, mColorsVertexBufferObjects[i], mMeshTextureArray[i], OverlayShaderProgram.instance(), mNoAnimationVertexBufferObjects[i]);
				else {
					towerAnimatedMesh.BuildMiddleFrame(mCurrentAnimationTime);
					towerAnimatedMesh.DrawMesh(pGLState, mColorsVertexBufferObjects[i], mMeshTextureArray[i], mShaderProgram);					
				}
			}
		}
		if (recomputeVertext)
			mLastAnimationTime = mCurrentAnimationTime;
	}
	
	//compute the max and min demensions, this must be computed after all the mesh is built.
	public void computeBound() {
		// Runs only on the first call; later calls keep that result even if meshes change. Only x
		// and y are merged from each mesh's GetMin and GetMax.
		if (mMinDemensions == null || mMaxDemensions == null) {
			mMinDemensions = new TowerAnimatedMesh.Demensions();
			mMaxDemensions = new TowerAnimatedMesh.Demensions();
			
			for (int i=0; i<mMeshesArray.length; i++) {
				TowerAnimatedMesh towerAnimatedMesh = mMeshesArray[i];
				if (towerAnimatedMesh != null) {
					TowerAnimatedMesh.Demensions tamMin = towerAnimatedMesh.GetMin();
					TowerAnimatedMesh.Demensions tamMax = towerAnimatedMesh.GetMax();
					if (tamMin.x < mMinDemensions.x) mMinDemensions.x = tamMin.x;
					if (tamMin.y < mMinDemensions.y) mMinDemensions.y = tamMin.y;
					if (tamMax.x > mMaxDemensions.x) mMaxDemensions.x = tamMax.x;
					if (tamMax.y > mMaxDemensions.y) mMaxDemensions.y = tamMax.y;
				}
			}			
		}
	}
	
	public TowerAnimatedMesh.Demensions getMinDemensions() {
		return mMinDemensions;
	}

	public TowerAnimatedMesh.Demensions getMaxDemensions() {
		return mMaxDemensions;
	}

	public TowerAnimatedMesh.Demensions getFirstFrameMinDemension() {
		return mFirstFrameMinDemensions;
	}

	public TowerAnimatedMesh.Demensions getFirstFrameMaxDemension() {
		return mFirstFrameMaxDemensions;
	}
	
	/**
	 * True when the hat slot is filled.
	 */
	public boolean doesCharacterWearHat() {
		return mMeshesArray[getMeshOrder("hat")]!=null;
	}
	
	/**
	 * Clears only filled slots, and each filled slot is expected to have a colour buffer, plus a
	 * vertex buffer in no-animation mode.
	 */
	public void releaseBufferObjects() {
		for (int i=0; i<mMeshesArray.length; i++) {
			if (mMeshesArray[i] != null) {
				mMeshesArray[i] = null;
				mMeshTextureArray[i] = null;
				if (mGlState != null)
					mColorsVertexBufferObjects[i].unloadFromHardware(mGlState);
				mColorsVertexBufferObjects[i] = null;
				if (mNoAnimation) {
					if (mGlState!=null)
						mNoAnimationVertexBufferObjects[i].unloadFromHardware(mGlState);
					mNoAnimationVertexBufferObjects[i] = null;
				}
			}
		}
		
		mMeshCurrentNum = 0;
	}

	/**
	 * Exact, case-sensitive match on the bare part name; any other name maps to slot 0,
	 * Mesh_bare_leg_L.
	 */
	public int getMeshOrder(String meshName) 	
	{
		return meshName.equals("bare_leg_l") ? MeshOrder.Mesh_bare_leg_L.ordinal() :
										  meshName.equals("bare_leg_r") ? MeshOrder.Mesh_bare_leg_R.ordinal() :
										  meshName.equals("bare_tops") ? MeshOrder.Mesh_bare_tops.ordinal() :
										  meshName.equals("bare_arm_l") ? MeshOrder.Mesh_bare_arm_L.ordinal() :
										  meshName.equals("bare_arm_r") ? MeshOrder.Mesh_bare_arm_R.ordinal() :
										  meshName.equals("leg_l") ? MeshOrder.Mesh_leg_L.ordinal() :
										  meshName.equals("leg_r") ? MeshOrder.Mesh_leg_R.ordinal() :
										  meshName.equals("arm_l") ? MeshOrder.Mesh_arm_L.ordinal() :
										  meshName.equals("arm_r") ? MeshOrder.Mesh_arm_R.ordinal() :
										  meshName.equals("tops") ? MeshOrder.Mesh_tops.ordinal() :
										  meshName.equals("head") ? MeshOrder.Mesh_head.ordinal() :
	  									  meshName.equals("hair") ? MeshOrder.Mesh_hair.ordinal() :										  
	  									  meshName.equals("hair_back") ? MeshOrder.Mesh_hair_back.ordinal() :	
	  									  meshName.equals("hat") ? MeshOrder.Mesh_hat.ordinal() :
	  									  meshName.equals("expression") ? MeshOrder.Mesh_expression.ordinal() :
	  									  meshName.equals("beard") ? MeshOrder.Mesh_beard.ordinal() :
	  									  meshName.equals("glasses") ? MeshOrder.Mesh_glasses.ordinal() : MeshOrder.Mesh_bare_leg_L.ordinal();
	}
}
