/*
 * Builds and runs an AndEngine live wallpaper: a side-scrolling scene three camera-widths wide
 * (1440 units), made of stacked layer entities with rotating sun rays, drifting clouds, two
 * walking avatars and tap-triggered heart or coin animations. The engine calls
 * onCreateEngineOptions, onCreateResources, onCreateScene and onPopulateScene in that order.
 * Resources set up early (shaders, the sprite sheet manager, the mesh caches) are read by the add
 * methods, and onPopulateScene builds the layers in draw order. One update handler on the grass
 * layer moves clouds and avatars each frame, and a scene touch listener idles a tapped avatar.
 * onOffsetsChanged pans the camera and shifts three layers for parallax as the home screen
 * scrolls.
 */
package com.meldelix.dreamheights.wallpaper;

import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.mesh.TowerMeshCache;
import com.meldelix.dreamheights.mesh.TowerMeshTextureCache;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.SpriteSheetManager;

import java.util.ArrayList;
import java.util.Random;

import org.andengine.engine.LimitedFPSEngine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.extension.ui.livewallpaper.BaseLiveWallpaperService;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.ui.IGameInterface;

public class DreamHeightsLiveWallpaper extends BaseLiveWallpaperService {
	
	/**
	 * Frame counts and per-frame durations in milliseconds for the one-shot coin and heart
	 * effects: 14 × 80 = 1120 ms for a coin and 13 × 80 = 1040 ms for a heart.
	 */
	private static final int COIN_FRAME_COUNT = 14;
	private static final int COIN_ANIMATION_FRAME_DURATION = 80;
	/**
	 * Frame names are numbered from 1 and zero-padded to four digits, so the first coin frame is
	 * coin0001.png.
	 */
	private static final String COIN_ANIMATION_FRAME_FORMAT = "coin%04d.png";
	
	private static final int HEART_FRAME_COUNT = 13;
	private static final int HEART_ANIMATION_FRAME_DURATION = 80;
	private static final String HEART_ANIMATION_FRAME_FORMAT = "heart%04d.png";
	
	/**
	 * The flag loops forever, so one full cycle takes 6 × 150 = 900 ms.
	 */
	private static final int FLAG_FRAME_COUNT = 6;
	private static final int FLAG_ANIMATION_FRAME_DURATION = 150;
	private static final String FLAG_ANIMATION_FRAME_FORMAT = "flag_animation_%d.png";
	
	/**
	 * Names used to look up both a region library and a texture in SpriteSheetManager; heart and
	 * coin read the same sheet.
	 */
	private static final String HEART_ANIMATION_SHEET = "livewallpaper-2-sprite-sheet.pvr.ccz";
	private static final String COIN_ANIMATION_SHEET = "livewallpaper-2-sprite-sheet.pvr.ccz";
	private static final String FLAG_ANIMATION_SHEET = "livewallpaper-sprite-sheet.pvr.ccz";
	
	/**
	 * Number of sun rays, and the total fan angle they are spread over: 70 + 10 + 10 + 10 + 20 +
	 * 20 + 20 = 160 degrees.
	 */
	static final int FAN_COUNT = 13;
	static final int RATION_DEGREES =70 + 10 + 10 + 10 + 20 + 20 + 20;

	/**
	 * Nominal width of one screen in scene units; the world is three of these wide (1440), and
	 * every layout offset below assumes 480 × 800.
	 */
	private static int CAMERA_WIDTH = 480;
	private static int CAMERA_HEIGHT = 800;

	// ===========================================================
	// Fields
	// ===========================================================

	private DreamHeightsLiveWallPaperCamera mCamera;

	/**
	 * Created in onCreateScene; all layers attach to it, and it holds the touch listener.
	 */
	private Scene mScene;

	/** Layers **/
	private Entity mBackgroundLayer;
	/**
	 * Layers are attached to the scene in onPopulateScene order, so later layers draw over earlier
	 * ones.
	 */
	private Entity mSunshineLayer;
	private Entity mSunLayer;
	/**
	 * The bottom landmark, top landmark and building layers also get extra horizontal shifts in
	 * onOffsetsChanged for parallax.
	 */
	private Entity mBottomLandmarkLayer;
	private Entity mTopLandmarkLayer;
	private Entity mBuildingLayer;
	/**
	 * The grass layer also hosts the clouds, avatars and tap effects, and it owns the per-frame
	 * update handler.
	 */
	private Entity mGrassLayer;

	/** Animation Sprite **/
	private ArrayList<Sprite> mCloudsArrayList;
	/**
	 * Index-aligned with mCloudsArrayList; true means the cloud is moving right.
	 */
	private boolean[] mCloudDirection;
	/**
	 * Cloud speed in scene units per second, scaled by the frame time in the update handler.
	 */
	static final int cloudSpeed = 25;
	
	/** Avatar Sprite**/
	
	private ArrayList<CharacterView> mAvatarsArrayList;
	/**
	 * Index-aligned with mAvatarsArrayList; the touch handler uses the same index to pick the
	 * listener for a tapped avatar.
	 */
	private ArrayList<LivewallpaperAnimationListener> mAvatarAnimationListeners;  
	
	/**
	 * Avatar walking speed in scene units per second.
	 */
	static final int avatarSpeed = 30;
	
	static Random sRandom = new Random();
	
	/**
	 * Passed to each CharacterView when the avatars are built.
	 */
	TowerMeshCache mTowerMeshCache;
	TowerMeshTextureCache mTowerMeshTextureCache;

	// For frame by frame animation

	SpriteSheetManager mSpriteSheetManager;

	/**
	 * Set true on resume and false on destroy; being static, it is readable without a reference to
	 * the service.
	 */
	public static boolean sIsLiveWallpaperRunning = false;

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public EngineOptions onCreateEngineOptions() {

		// Keeps the 800-unit height fixed and scales the camera width to the screen aspect. The
		// arithmetic is integer and truncates before the float assignment; for example, 1080 × 800
		// / 1920 gives 450.
		DisplayMetrics dm = DreamheightsApplication.getContext().getResources().getDisplayMetrics();
		float deviceWidth = dm.widthPixels * CAMERA_HEIGHT / dm.heightPixels;
		mCamera = new DreamHeightsLiveWallPaperCamera(0, 0, deviceWidth, CAMERA_HEIGHT);
		// Portrait is fixed, and FillResolutionPolicy stretches the camera to the whole surface.
		final EngineOptions engineOptions = new EngineOptions(true, EngineOptions.ScreenOrientation.PORTRAIT_FIXED, new FillResolutionPolicy(), mCamera);
		return engineOptions;
	}

	@Override
	public org.andengine.engine.Engine onCreateEngine(final EngineOptions pEngineOptions) {
		// Caps rendering and updates at 30 frames per second, so each update step is about 0.033
		// s.
		return new LimitedFPSEngine(pEngineOptions, 30);
	}

	@Override
	public void onDestroyResources() throws Exception {
		super.onDestroyResources();
	}

	@Override
	public void onCreateResources(final IGameInterface.OnCreateResourcesCallback createResourcesCallback) throws Exception {
		// Both shaders must be loaded before any sprite or avatar that uses them is drawn.
		final ShaderProgramManager shaderProgrammanager = getEngine().getShaderProgramManager();
		shaderProgrammanager.loadShaderProgram(InterpolatingShaderForLiveWallPaper.instance());
		shaderProgrammanager.loadShaderProgram(ShaderForWallPaper.getInstance());

		// These caches and the sprite sheet manager must exist before onPopulateScene, since the
		// add methods read them. The callback is signalled only after init.
		mTowerMeshCache = new TowerMeshCache(getVertexBufferObjectManager());
		mTowerMeshTextureCache = new TowerMeshTextureCache(getTextureManager());
		mSpriteSheetManager = new SpriteSheetManager(getTextureManager());
		mSpriteSheetManager.init();
		createResourcesCallback.onCreateResourcesFinished();
	}

	@Override
	public void onCreateScene(final IGameInterface.OnCreateSceneCallback createSceneCallback) throws Exception {
		// Only an empty scene is made here; its content is added in onPopulateScene.
		mScene = new Scene();
		createSceneCallback.onCreateSceneFinished(mScene);
	}

	/**
	 * Looks a region up by its image name in the sprite sheets that SpriteSheetManager loaded.
	 */
	private TextureRegion getRegion(final String name) {
		return mSpriteSheetManager.getRegion(name);
	}
	
	private Sprite getLiveWallPaperSprite(final float pX, final float pY, TextureRegion textureRegion) {
		// Every static scenery sprite goes through here, so all of them use a STATIC vertex buffer
		// and the wallpaper shader.
		return new Sprite(pX, pY, textureRegion, getEngine().getVertexBufferObjectManager(), VertexBufferObject.DrawType.STATIC, ShaderForWallPaper.getInstance());
	}

	private void addLogoOnHud() {
		// Children of a HUD attached to the camera stay fixed on screen while the camera pans, so
		// the logo does not scroll.
		HUD wallpaperHud = new HUD();

		mCamera.setHUD(wallpaperHud);

		TextureRegion logoTextureRegion = getRegion("logo.png");

		// Right-aligns the logo 15 units from the camera's right edge; with a 450-wide camera and
		// a 100-wide logo, x = 335.
		float logoXpos = mCamera.getWidth() - logoTextureRegion.getWidth() - 15;
		Sprite logoSprite = getLiveWallPaperSprite(logoXpos, 50, logoTextureRegion);
		wallpaperHud.attachChild(logoSprite);
	}

	// Background layer: three copies of the background side by side.

	private void addBackgroundLayer() {
		
		mBackgroundLayer = new Entity();
		TextureRegion backgroundTextureRegion = getRegion("background.png");
		
		// The three copies start at x 0, 478 and 956, each 2 units short of a full 480 step, so
		// neighbouring copies overlap.
		Sprite backgroundLeftSprite = getLiveWallPaperSprite(0, 0, backgroundTextureRegion);
		mBackgroundLayer.attachChild(backgroundLeftSprite);
		
		Sprite backgroundMiddleSprite = getLiveWallPaperSprite(CAMERA_WIDTH - 2, 0, backgroundTextureRegion);
		mBackgroundLayer.attachChild(backgroundMiddleSprite);
		
		Sprite backgroundRightSprite = getLiveWallPaperSprite(CAMERA_WIDTH * 2 - 4, 0, backgroundTextureRegion);
		mBackgroundLayer.attachChild(backgroundRightSprite);

		mScene.attachChild(mBackgroundLayer);
	}

	// model : sun shine * 13 (rotate!)
	private void addSunshineLayer() {

		// The layer origin is the centre of the middle screen, (720, 400); ray positions and
		// rotations are relative to it.
		mSunshineLayer = new Entity(CAMERA_WIDTH / 2 + CAMERA_WIDTH, CAMERA_HEIGHT / 2);
		TextureRegion sunshineTextureRegion = getRegion("sunshine.png");
		float anchorX = sunshineTextureRegion.getWidth();
		float anchorY = sunshineTextureRegion.getHeight();
		
		for (int i = 0; i < FAN_COUNT; i++) {
			// Each ray is placed so its bottom-middle lands on the layer's x origin, and it
			// rotates about that bottom-middle point.
			float xOffset = -anchorX / 2;
	
			Sprite sunshineSprite = getLiveWallPaperSprite(xOffset, -650, sunshineTextureRegion);
			sunshineSprite.setRotationCenter(anchorX / 2, anchorY);
			
			// Integer arithmetic spreads the rays over the 160-degree fan starting at -80: ray 0
			// is at -80 and ray 12 is at 1920 / 13 - 80 = 67.
			sunshineSprite.setRotation(i * RATION_DEGREES/FAN_COUNT -  80);
			
			mSunshineLayer.attachChild(sunshineSprite);

			// Each ray's first pass runs to 80 degrees over a duration that shrinks with its
			// index: 60 s for ray 0 and about 4.6 s for ray 12.
			RotationModifier whole = new RotationModifier((60f/FAN_COUNT) * (FAN_COUNT-i), i*12 - 80, 80);
			
			// After its first pass, every ray loops the same 60-second sweep from -80 to 80,
			// jumping back to -80 each time the loop restarts.
			RotationModifier rotationSun = new RotationModifier(60, -80, 80);
			LoopEntityModifier loopRotation = new LoopEntityModifier(rotationSun);
			SequenceEntityModifier wholeSequence = new SequenceEntityModifier(whole, loopRotation);
			
			
			sunshineSprite.registerEntityModifier(wholeSequence);
		}

		mScene.attachChild(mSunshineLayer);
	}

	private void addSunLayer() {
		mSunLayer = new Entity();

		TextureRegion sunsTextureRegion = getRegion("sun.png");
		
		// The sun starts at the left edge of the middle screen, x 480.
		Sprite sunSprite = getLiveWallPaperSprite(CAMERA_WIDTH, 30, sunsTextureRegion);
		mSunLayer.attachChild(sunSprite);

		mScene.attachChild(mSunLayer);
	}

	private void addBottomLandmarkLayer() {
		
		mBottomLandmarkLayer = new Entity();
		mScene.attachChild(mBottomLandmarkLayer);
		
		final TextureRegion bottomLandmarkTextureRegion = getRegion("bottomLandmark.png");
		// Stored as flat (x, y) pairs: three copies at y 275, stepped 488 apart.
		int[] bottomLandmarkOffsetArray = new int[]{
				0, 275,
				488, 275,
				976, 275				
		};

		// The loop runs i from 1 to the number of pairs, so pair i sits at indices 2(i-1) and
		// 2(i-1)+1. The same pattern is used for every offset array below.
		for(int i = 1; i <= bottomLandmarkOffsetArray.length/2; i ++){
			int bottomOffsetWidth = bottomLandmarkOffsetArray[(i-1) * 2];
			int bottomOffsetHeight = bottomLandmarkOffsetArray[(i-1) * 2 + 1];
			final Sprite bottomLandmarkSprite = getLiveWallPaperSprite(bottomOffsetWidth, bottomOffsetHeight, bottomLandmarkTextureRegion);
			mBottomLandmarkLayer.attachChild(bottomLandmarkSprite);
		}		
	}

	private void addTopLandmarkLayer() {
		
		mTopLandmarkLayer = new Entity();
		mScene.attachChild(mTopLandmarkLayer);
		
		// One (x, y) pair per top landmark image; pair i goes with top_landmark{i}.png.
		int[] toplandmarkOffsetArray = new int[]{
				95, 360,
				344, 250,
				525, 400,
				790, 200,
				893, 420,
				1016, 282,
				1310, 330
		};
			
		StringBuilder toplandmarkPackageName = new StringBuilder("top_landmark0.png");

		for(int i = 1; i <= toplandmarkOffsetArray.length/2 ; i ++){
			// Index 12 is the digit after "top_landmark". Swapping in one character gives
			// top_landmark1.png to top_landmark7.png, which holds only while the number stays a
			// single digit.
			int numberIndex = 12;
			toplandmarkPackageName.replace(numberIndex, numberIndex +  1, String.valueOf(i));
			String toplandmarkPackageFileName = toplandmarkPackageName.toString();
			TextureRegion toplandmarkTextureRegion = getRegion(toplandmarkPackageFileName);
			
			int toplandmarkOffsetWidth = toplandmarkOffsetArray[(i-1) * 2];
			int toplandmarkOffsetHeight = toplandmarkOffsetArray[(i-1) * 2 + 1];
			Sprite toplandmarkSprite = getLiveWallPaperSprite(toplandmarkOffsetWidth, toplandmarkOffsetHeight, toplandmarkTextureRegion);
			mTopLandmarkLayer.attachChild(toplandmarkSprite);
		}
		
		int[] flagOffsetArray = new int[]{
			116, 362,
			873, 400
		};
		
		// Load frame-by-frame animation
		final TextureRegion[] spriteTileRegions = new TextureRegion[FLAG_FRAME_COUNT];
		// Builds a tiled region from six named frames of the flag sheet, in order from
		// flag_animation_1.png to flag_animation_6.png, all sharing that sheet's texture.
		final TexturePackTextureRegionLibrary library = mSpriteSheetManager.getLibByName(FLAG_ANIMATION_SHEET);
		for(int i = 0; i < FLAG_FRAME_COUNT; i += 1)
		{
			final String imageFile = String.format(FLAG_ANIMATION_FRAME_FORMAT, i+1);
			final TextureRegion region = library.get(imageFile);
			spriteTileRegions[i] = region;
		}

		final ITexture spriteTexture = mSpriteSheetManager.getTextureByName(FLAG_ANIMATION_SHEET);
		final TiledTextureRegion spriteTexRegion = new TiledTextureRegion(spriteTexture, spriteTileRegions);
		final AnimatedSprite animationSprite = new AnimatedSprite(0, 0, spriteTexRegion, getVertexBufferObjectManager(), ShaderForWallPaper.getInstance());
		mTopLandmarkLayer.attachChild(animationSprite);
	
		// The flag is placed at the first pair, (116, 362), and loops with 150 ms per frame.
		animationSprite.setPosition(flagOffsetArray[0], flagOffsetArray[1]);
		animationSprite.animate(FLAG_ANIMATION_FRAME_DURATION, true);
	}
		

	private void addBuildingLayer() {

		mBuildingLayer = new Entity();
		mScene.attachChild(mBuildingLayer);
		
		final TextureRegion smallLightTextureRegion = getRegion("small_light.png");
		// Lights, trash cans, the static flag and then the buildings are attached in that order,
		// so the buildings draw over the items added before them.
		int[] smallLightOffsetArray = new int[]{
				                                  93, 615, 
				                                 150, 610, 
				                                 910, 610, 
				                                 1180, 630
		                                };
		
		for(int i = 1; i <= smallLightOffsetArray.length/2; i ++){
			final int smallLightOffsetWidth = smallLightOffsetArray[(i-1) * 2];
			final int smallLightOffsetHeight = smallLightOffsetArray[(i-1) * 2 + 1];
			final Sprite smallLightSprite = getLiveWallPaperSprite(smallLightOffsetWidth, smallLightOffsetHeight, smallLightTextureRegion);
			mBuildingLayer.attachChild(smallLightSprite);
		}
		
		final TextureRegion bigLightTextureRegion = getRegion("big_light.png");
		int[] bigLightOffsetArray = new int[]{  592, 610, 
				                                1510, 595
		                               };
		
		for(int i = 1; i <= bigLightOffsetArray.length/2; i ++){
			final int bigLightOffsetWidth = bigLightOffsetArray[(i-1) * 2];
			final int bigLightOffsetHeight = bigLightOffsetArray[(i-1) * 2 + 1];
			final Sprite bigtLightSprite = getLiveWallPaperSprite(bigLightOffsetWidth, bigLightOffsetHeight, bigLightTextureRegion);
			mBuildingLayer.attachChild(bigtLightSprite);
		}
		
		final TextureRegion trashCanTextureRegon = getRegion("trash_can.png");
		int[] trashCanOffsetArray = new int[]{  644, 648, 
				                                1240, 648
			                               };
		
		for(int i = 1; i <= trashCanOffsetArray.length/2; i ++){
			final int trashCanOffsetWidth = trashCanOffsetArray[(i-1) * 2];
			final int trashCanOffsetHeight = trashCanOffsetArray[(i-1) * 2 + 1];
			final Sprite trashCanSprite = getLiveWallPaperSprite(trashCanOffsetWidth, trashCanOffsetHeight, trashCanTextureRegon);
			mBuildingLayer.attachChild(trashCanSprite);
		}
		
		final TextureRegion flagTextureRegon = getRegion("flag.png");
		float xPos = 847;
		float yPos = 614;
		
		final Sprite flagSprite = getLiveWallPaperSprite(xPos, yPos, flagTextureRegon);
		mBuildingLayer.attachChild(flagSprite);
		
		int[] buildingOffsetArray = new int[]{
				                                 185, 372,
				                                 680, 437,
			                                     1290, 330         
		                                   };
		
		StringBuilder buildingPackageName = new StringBuilder("building0.png");

		for(int i = 1; i <= buildingOffsetArray.length/2 ; i ++){
			// Index 8 is the digit after "building", giving building1.png to building3.png.
			int numberIndex = 8;
			buildingPackageName.replace(numberIndex, numberIndex +  1, String.valueOf(i));
			String buildingPackageFileName = buildingPackageName.toString();
			final TextureRegion buildingTextureRegion = getRegion(buildingPackageFileName);
			
			int buildingOffsetWidth = buildingOffsetArray[(i-1) * 2];
			int buildingOffsetHeight = buildingOffsetArray[(i-1) * 2 + 1];
			
			final Sprite buildingSprite = getLiveWallPaperSprite(buildingOffsetWidth, buildingOffsetHeight, buildingTextureRegion);
			mBuildingLayer.attachChild(buildingSprite);
		}
				
	}

	private void addGrassLayer() {

		mGrassLayer = new Entity();
		mScene.attachChild(mGrassLayer);
		
		final TextureRegion grassTextureRegion = getRegion("grass.png");
		
		// Three grass strips at y 650 tile the 1440-wide world; they start at -2 and 962 so they
		// overlap their neighbours by 2 units.
		int[] grassOffsetArray = new int[]{
				-2, 650,
				CAMERA_WIDTH, 650,
				CAMERA_WIDTH * 2 + 2, 650
		};
		
		for(int i = 1; i <= grassOffsetArray.length/2; i ++){
			final int grassOffsetWidth = grassOffsetArray[(i-1) * 2];
			final int grassOffsetHeight = grassOffsetArray[(i-1) * 2 + 1];
			final Sprite grassSprite = getLiveWallPaperSprite(grassOffsetWidth, grassOffsetHeight, grassTextureRegion);
			mGrassLayer.attachChild(grassSprite);
		}
	}

	private void addCloud() {
		
		TextureRegion cloudTextureRegion = getRegion("cloud.png");
		
		int[] cloudOffsetArray = new int[]{
				485, 219,
				817, 167,
				1227, 360  
		};
		
		// Sized to the number of offset pairs, so the sprite list and direction array always have
		// the same length.
		mCloudsArrayList = new ArrayList<Sprite>(cloudOffsetArray.length / 2);
		mCloudDirection = new boolean[cloudOffsetArray.length / 2];
		
		for (int i = 0; i < cloudOffsetArray.length / 2; i++) {
			int cloudXOffset = cloudOffsetArray[i * 2];
			int cloudYOffset = cloudOffsetArray[i * 2 + 1];
			Sprite cloudSprite = getLiveWallPaperSprite(cloudXOffset, cloudYOffset, cloudTextureRegion);
			// Clouds go on the grass layer rather than a sky layer, so they draw above the grass
			// and get no parallax shift.
			mGrassLayer.attachChild(cloudSprite);
			mCloudsArrayList.add(cloudSprite);
			mCloudDirection[i] = true;
		}	
	}
	
	private void addAvatar(){
		
		// Must run before getVIPSkinID, which reads the loaded configuration.
		AvatarSkinIDConfig.loadConfig();
		
		// The two lists are filled in the same order, so each avatar and its listener share an
		// index.
		mAvatarsArrayList = new ArrayList<CharacterView>(2);
		mAvatarAnimationListeners = new ArrayList<LivewallpaperAnimationListener>(2);
		
		final String femaleAvatarSkinID = AvatarSkinIDConfig.getVIPSkinID(AvatarSkinIDConfig.VIPType.VIP_Recruiter);
	
		final CharacterView femaleAvatar = new CharacterView(femaleAvatarSkinID, AvatarSkinIDParser.Gender.female, "female", true, false, mTowerMeshCache, mTowerMeshTextureCache,
				getVertexBufferObjectManager(),  InterpolatingShaderForLiveWallPaper.instance(), false);
		femaleAvatar.setAnimation(CharacterView.AnimationType.walk);
		femaleAvatar.setPosition(330, 600);
		// Direction true means walking right. The female avatar starts at x 330 heading right, and
		// the male starts at x 1000 heading left.
		femaleAvatar.setDirection(true);
		mGrassLayer.attachChild(femaleAvatar);
		mAvatarsArrayList.add(femaleAvatar);
		LivewallpaperAnimationListener femaleAvatarAnimationListener = new LivewallpaperAnimationListener(femaleAvatar);
		mAvatarAnimationListeners.add(femaleAvatarAnimationListener);
		
		final String maleAvatarSkinIDString = AvatarSkinIDConfig.getVIPSkinID(AvatarSkinIDConfig.VIPType.VIP_GrandpaJoe);
	
		final CharacterView maleAvatar = new CharacterView(maleAvatarSkinIDString, AvatarSkinIDParser.Gender.male, "male", true, false, mTowerMeshCache, mTowerMeshTextureCache,
					    getVertexBufferObjectManager(), InterpolatingShaderForLiveWallPaper.instance(), false);
		maleAvatar.setAnimation(CharacterView.AnimationType.walk);
		maleAvatar.setPosition(1000, 620);
		maleAvatar.setDirection(false);
		mGrassLayer.attachChild(maleAvatar);
		mAvatarsArrayList.add(maleAvatar);
		
		LivewallpaperAnimationListener maleAvatarAnimationListener = new LivewallpaperAnimationListener(maleAvatar);
		mAvatarAnimationListeners.add(maleAvatarAnimationListener);
	}
	
	private void registerCloudAndAvatarTrack() {
		IUpdateHandler update = new IUpdateHandler() {
			@Override
			public void reset() {

			}

			@Override
			public void onUpdate(float pSecondsElapsed) {

				// Distance this frame; at 30 fps a step of about 0.033 s moves a cloud about 0.83
				// units.
				float xDelta = pSecondsElapsed * cloudSpeed;
				
				for (int i = 0; i < mCloudsArrayList.size(); i++) {
					Sprite cloudSprite = mCloudsArrayList.get(i);
					if (mCloudDirection[i]) {
						// A cloud moves right only while its right edge stays inside the 1440-wide
						// world; otherwise it turns around without moving this frame.
						if (cloudSprite.getX() + cloudSprite.getWidth() + xDelta < CAMERA_WIDTH * 3) {
							cloudSprite.setPosition(cloudSprite.getX() + xDelta, cloudSprite.getY());
						} else {
							mCloudDirection[i] = false;
						}
					} else {
						// Moving left, a cloud stops and turns once its next x would reach 0 or
						// less, so clouds bounce between both world edges.
						if (cloudSprite.getX() - xDelta > 0) {
							cloudSprite.setPosition(cloudSprite.getX() - xDelta, cloudSprite.getY());
						} else {
							mCloudDirection[i] = true;
						}
					}
				}
				
				
				float xDeltaAvatar = pSecondsElapsed * avatarSpeed;
				for (int i = 0; i < mAvatarsArrayList.size(); i++) {
					CharacterView avatarView = mAvatarsArrayList.get(i);
					// An avatar set to idle, for example by a tap, stays where it is until its
					// animation changes.
					if (avatarView.getCurrentAnimation() == CharacterView.AnimationType.idle) {
						continue;
					}
					
					if (avatarView.getDirection()) {
						// Avatars bounce off the world edges with the same rules as clouds, but
						// use their own stored direction and avatar width.
						if (avatarView.getX() + avatarView.getAvatatWidth() + xDeltaAvatar < CAMERA_WIDTH * 3) {
							avatarView.setPosition(avatarView.getX() + xDeltaAvatar, avatarView.getY());
						} else {
							avatarView.setDirection(false);
						}
					} else {
						if (avatarView.getX() - xDeltaAvatar > 0) {
							avatarView.setPosition(avatarView.getX() - xDeltaAvatar, avatarView.getY());
						} else {
							avatarView.setDirection(true);
						}
					}
				}
				
				
			}
		};
		
		// Registered on the grass layer, so it runs each frame as part of that entity's update.
		mGrassLayer.registerUpdateHandler(update);
		
	}
	
	private void registerAvatarClickHandler(){
		Scene.IOnSceneTouchListener  avatarCliOnSceneTouch = new Scene.IOnSceneTouchListener(){

			@Override
			public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
				// Only the press is handled; every event, handled or not, is reported as consumed.
				if(!pSceneTouchEvent.isActionDown()){
					return true;
				}
				for(int i = 0; i < mAvatarsArrayList.size(); i ++){
					
					CharacterView avatarView = mAvatarsArrayList.get(i);
					
					// Hit box from the avatar's (x, y) to x plus avatar width and y plus avatar
					// height, in scene coordinates.
					RectF avatarViewRect = new RectF(avatarView.getX(), avatarView.getY(),
							avatarView.getX() + avatarView.getAvatatWidth(),
							avatarView.getY() + avatarView.getAvatarHeight());
					if(!avatarViewRect.contains(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())){
						continue;
					}				
					
					// Uses the shared index to get the matching listener, which is also passed to
					// the effect animation.
					LivewallpaperAnimationListener avatarAnimationListener = mAvatarAnimationListeners.get(i);
					avatarAnimationListener.makeAvatarIdle();
					// The effect is centred on the hit box horizontally, 20 units below its top
					// edge.
					float animationXPos = (avatarViewRect.left + avatarViewRect.right)/2;
					float animationYPos = avatarViewRect.top + 20;
					// A value from 0 to 999 below 500 picks hearts, so hearts and coins each have
					// a 50% chance.
					final int heartOrCoinRandom = sRandom.nextInt(1000);
					if(heartOrCoinRandom < 500){
						playHeartAnimation(animationXPos, animationYPos, avatarAnimationListener);
					}else{
						playCoinAnimation(animationXPos, animationYPos, avatarAnimationListener);
					}
					// Only the first avatar hit gets the effect, so where the boxes overlap, the
					// earlier avatar in the list (the female) wins.
					break;
				}				
				return true;
			}			
		};
		
		mScene.setOnSceneTouchListener(avatarCliOnSceneTouch);
	}
	
	// Heart animation
	private void playHeartAnimation(float xpos, float ypos, AnimatedSprite.IAnimationListener pAnimationListener) {
		
		try
		{
			// Load frame-by-frame animation
			final TextureRegion[] spriteTileRegions = new TextureRegion[HEART_FRAME_COUNT];
			// Each tap builds a new tiled region and sprite from heart0001.png to heart0013.png in
			// the shared sheet.
			final TexturePackTextureRegionLibrary library = mSpriteSheetManager.getLibByName(HEART_ANIMATION_SHEET);
			for(int i = 0; i < HEART_FRAME_COUNT; i += 1)
			{
				final String imageFile = String.format(HEART_ANIMATION_FRAME_FORMAT, i+1);
				final TextureRegion region = library.get(imageFile);
				spriteTileRegions[i] = region;
			}

			final ITexture spriteTexture = mSpriteSheetManager.getTextureByName(HEART_ANIMATION_SHEET);
			final TiledTextureRegion spriteTexRegion = new TiledTextureRegion(spriteTexture, spriteTileRegions);
		
			final AnimatedSprite animationSprite = new AnimatedSprite(0, 0, spriteTexRegion, getVertexBufferObjectManager(), ShaderForWallPaper.getInstance());
			
			mGrassLayer.attachChild(animationSprite);
			
			// Uses the first frame's size to put the sprite's bottom-centre at (xpos, ypos).
			animationSprite.setPosition(xpos - spriteTileRegions[0].getWidth()/2, ypos - spriteTileRegions[0].getHeight());
			// Plays once with no loop; pAnimationListener gets the animation callbacks.
			animationSprite.animate(HEART_ANIMATION_FRAME_DURATION, false, pAnimationListener);
		} catch (Exception e) {
			// Any lookup or construction failure is printed and swallowed, so a failed effect
			// leaves the tap handler running.
			e.printStackTrace();
		}

	}
	
	// Coin animation
	private void playCoinAnimation(float xpos, float ypos, AnimatedSprite.IAnimationListener pAnimationListener) {
		
		// Load frame-by-frame animation
		try{
		
		final TextureRegion[] spriteTileRegions = new TextureRegion[COIN_FRAME_COUNT];
		// Same construction as the heart effect, using frames coin0001.png to coin0014.png from
		// the same sheet.
		final TexturePackTextureRegionLibrary library = mSpriteSheetManager.getLibByName(COIN_ANIMATION_SHEET);
		for(int i = 0; i < COIN_FRAME_COUNT; i += 1)
		{
			final String imageFile = String.format(COIN_ANIMATION_FRAME_FORMAT, i+1);
			final TextureRegion region = library.get(imageFile);
			spriteTileRegions[i] = region;
		}

		final ITexture spriteTexture = mSpriteSheetManager.getTextureByName(COIN_ANIMATION_SHEET);
		final TiledTextureRegion spriteTexRegion = new TiledTextureRegion(spriteTexture, spriteTileRegions);
		
		final AnimatedSprite animationSprite = new AnimatedSprite(0, 0, spriteTexRegion, getVertexBufferObjectManager(), ShaderForWallPaper.getInstance());
		
		mGrassLayer.attachChild(animationSprite);

		// Bottom-centre at (xpos, ypos), sized from the first frame.
		animationSprite.setPosition(xpos - spriteTileRegions[0].getWidth()/2, ypos - spriteTileRegions[0].getHeight());
		
		animationSprite.animate(COIN_ANIMATION_FRAME_DURATION, false, pAnimationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void onPopulateScene(final Scene pScene, final IGameInterface.OnPopulateSceneCallback populateSceneCallback) throws Exception {
		// The order is required: attach order sets draw order, addCloud and addAvatar need
		// mGrassLayer, and the two register calls need the cloud and avatar lists and the scene.
		addLogoOnHud();
		addBackgroundLayer();
		addSunshineLayer();
		addSunLayer();
		addBottomLandmarkLayer();
		addTopLandmarkLayer();
		addBuildingLayer();
		addGrassLayer();
		addCloud();
		addAvatar();
		registerCloudAndAvatarTrack();
		registerAvatarClickHandler();
		
		populateSceneCallback.onPopulateSceneFinished();
	}

	@Override
	public void onResumeGame() {
		sIsLiveWallpaperRunning = true;
		super.onResumeGame();
	}

	@Override
	public void onDestroy() {
		sIsLiveWallpaperRunning = false;
		super.onDestroy();
	}

	// Parallax effect

	@Override
	protected void onOffsetsChanged(float pXOffset, float pYOffset, float pXOffsetStep, float pYOffsetStep, int pXPixelOffset, int pYPixelOffset) {
		
		// The camera's left edge runs from 0 to 1440 minus camera width as the launcher offset
		// goes from 0 to 1. With a width of 450 and an offset of 0.5, the centre is 0.5 × 990 +
		// 225 = 720.
		float deltaX = CAMERA_WIDTH * 3 - mCamera.getWidth();
		mCamera.setCenter(pXOffset * deltaX + mCamera.getWidth()/2, mCamera.getCenterY());

		// These layers stay null until onPopulateScene runs, so offset calls that arrive earlier
		// skip them.
		if (mBottomLandmarkLayer != null) {
			// On top of the camera pan, layers shift left by up to 25, 150 and 300 units, so the
			// building layer moves fastest.
			mBottomLandmarkLayer.setPosition(-pXOffset * 25, mBottomLandmarkLayer.getY());
		}

		if (mTopLandmarkLayer != null) {
			mTopLandmarkLayer.setPosition(-pXOffset * 150, mTopLandmarkLayer.getY());
		}
		
		if (mBuildingLayer != null) {
			mBuildingLayer.setPosition(-pXOffset * 300, mBuildingLayer.getY());
		}
	}
}
