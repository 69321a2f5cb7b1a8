/*
 * Builds a scrollable settings panel and turns its widget callbacks into typed events for a
 * delegate. The constructor draws a fixed title and separator line, then calls refreshSettingView.
 * That method builds a SettingView from four stacked sections (account login, audio toggles,
 * notification toggles and an about block), placing each one below the last through a stored
 * bottom coordinate, and wraps it in a ListScrollRectangle. During the build, each toggle, button
 * and clickable text records its id and size in an array indexed by ControlID ordinal, which is
 * then handed to the SettingView. Touches go to the scroll area chosen on touch down, and the
 * login methods swap the button text, welcome text and profile picture.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ClickableText;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;
import com.meldelix.dreamheights.view.widget.ToggleButton;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class SettingContentView extends MenuContentView implements GestureDetector.OnGestureListener, ToggleButton.IToggleButtonDelegate, SettingView.ISettingViewDelegate, ImageButton.IImageButtonDelegate, ClickableText.IClickableTextDelegate
{		
	/**
	 * Receiver for the panel's events; each method is called only when a delegate has been set,
	 * otherwise the event is dropped.
	 */
	public static interface ISettingContentViewDelegate
	{
		/**
		 * Fired for the six on/off settings with the new checked state.
		 */
		void onChecked(boolean bChecked, ControlID id);
		void onControlClicked(ControlID id);
		/**
		 * Requested after a login state change so the receiver can fetch a profile picture and
		 * pass it back through changeFacebookPicture.
		 */
		void onRequestFacebookPicture();
	}
	
	/**
	 * The ordinal of each constant is the int id handed to the widgets and is also the slot in
	 * mClickableControlArray, so reordering constants changes both. control_count is a sentinel
	 * whose ordinal, 11, sizes that array.
	 */
	public static enum ControlID
	{
		login_facebook,
		sound_effect,
		background_music,
		stores_notification,
		get_user_back_notification,
		neighbor_notification,
		new_feature_notification,
		privacy_policy,
		term_of_service,
		custom_support,
		forum_url,
		control_count
	}
	
	/**
	 * Hit-test record for one control: the id, a rectangle from the origin to the control's width
	 * and height in its own local space, and the entity it belongs to.
	 */
	public class ClickableControlInfo
	{
		public ControlID mControlId;
		public RectF mControlRectF;
		public Entity mEntity;
	}
	
	/**
	 * Initial toggle states, read each time the toggles are built; onChecked only forwards changes
	 * and never writes back here.
	 */
	public static class SettingsInfo
	{
		public boolean soundEffect;
		public boolean backgroundMusic;
		public boolean storeNotification;
		public boolean getUserBackNotification;
		public boolean NeighborNotification;
		public boolean NewFeatureNotification;
	}
	
	/**
	 * Scratch arrays reused on every touch so onTouch allocates nothing per event.
	 */
	private float[] mSceneCoordinates = new float[2];
	private float[] mConvertedCoordinates = new float[2];
	/**
	 * Read once at construction; every pixel offset below is a base value multiplied by this
	 * factor, e.g. 13 * 1.5 = 19.5 at a 1.5 factor.
	 */
	private float mScaleFactor = ContentScale.instance().getScaleFactor();
	
	private ISettingContentViewDelegate mDelegate;
	
	private TextureRegion mToggleButtonCheckedTextureRegion;
	private TextureRegion mToogleButtonUncheckedTextureRegion;
	private TextureRegion mLineTextRegion;
	private TextureRegion mButtonBackgroundTextureRegion;
	private SettingView mSettingsView;
	private ListScrollRectangle mScrollRectangle;
	
	private AlignedText mWelcomeMessage;
	private AlignedText mSvnVersionLabel;
	
	private Sprite mFacebookPictureImageSprite;
	private Sprite mLoginedPictureImageSprite;
	private ImageButton mFacebookLoginButton;
	private AlignedText mAzidLabel;
	
	private RectF mScrollRectF;
	private float mHeight;
	private float mWidth;
	
	private String mLoginToFacebookString;
	private String mLogoutFromFacebookString;
	private String mWelcomeMessageString;
	
	/**
	 * Y just below the title separator line. It is the top of the scroll area and is also added
	 * into the login section's bottom.
	 */
	private float mLastLineOffsetY;
	/**
	 * Bottom of each built section, written by its generator and read by the next one to position
	 * itself, so the sections must be built in order.
	 */
	private float mFacebookControlBottom;
	private float mAudioSettingControlBottom;
	private float mNotificationSettingControlBottom;
	
	/**
	 * Listener chosen on the last touch down; it receives every following event until the next
	 * touch down.
	 */
	private TouchEventDispatcher.ITouchEventListener mTarget;
	
	private SettingsInfo mSettingsInfo;
	
	/**
	 * One slot per ControlID below control_count; a refresh overwrites every slot with the new
	 * widgets.
	 */
	private ClickableControlInfo[] mClickableControlArray;
	
	
	/**
	 * Draws the title and the separator line, then builds the scrollable content. mLastLineOffsetY
	 * and the button background region must be set before refreshSettingView, because the scroll
	 * area's top and the about buttons depend on them.
	 */
	public SettingContentView(final float fX, final float fY, final float fWidth, final float fHeight, SettingsInfo settingsInfo) 
	{
		super(fX, fY, fWidth, fHeight);
		
		mSettingsInfo = settingsInfo;
		mHeight = fHeight;
		mWidth = fWidth;
		
		// control_count's ordinal gives one slot for each of the 11 real controls.
		mClickableControlArray = new ClickableControlInfo[ControlID.control_count.ordinal()];
		
    	IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
    	
		String title = LocalizationManager.getInstance().translate("Menu", "SettingTitle");
		float titleOffsetX =  13 * mScaleFactor;
		AlignedText settingTitle = new AlignedText(titleOffsetX, 0,labelFont, title, HorizontalAlign.LEFT);
		settingTitle.setColor(ResourceLocator.BlueText);
		attachChild(settingTitle);
		
		float lineOffsetY = 5 * mScaleFactor;
		this.mLineTextRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingline.png");
		Sprite line = new TowerSprite(0, settingTitle.getY() + settingTitle.getHeight() + lineOffsetY, mLineTextRegion);
		attachChild(line);
		// Separator bottom in this view's coordinates; everything below it scrolls.
		this.mLastLineOffsetY = line.getY() + line.getHeight();
		
		this.mButtonBackgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_green_large.png");
		
		refreshSettingView();
	}
	//////////////////////////////////////////////////////////////////////////////////
	// Interface implementation
	@Override
	public void onChecked(boolean bChecked, int id) 
	{
		// The widget id is a ControlID ordinal; an id outside 0..11 would throw
		// ArrayIndexOutOfBoundsException.
		ControlID controlId = ControlID.values()[id];
		// Only the six toggle ids are forwarded; any other id is ignored.
		switch(controlId) 
		{
			case sound_effect:
			case   background_music:
			case   stores_notification:
			case   get_user_back_notification:
			case   neighbor_notification:
			case   new_feature_notification:
				if (null != mDelegate) 
				{
					mDelegate.onChecked(bChecked, controlId);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onButtonClicked(int id) 
	{
		// Only the login, privacy policy and terms buttons are forwarded, as typed ids.
		ControlID controlId = ControlID.values()[id];
		switch(controlId) 
		{
			case login_facebook:
			case   privacy_policy:
			case   term_of_service:
				if (null != mDelegate) 
				{
					mDelegate.onControlClicked(controlId);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Called by the SettingView and forwarded without filtering by id.
	 */
	@Override
	public  void onControlClicked(ControlID controlId)
	{
		if (null != mDelegate) 
		{
			mDelegate.onControlClicked(controlId);
		}
	}

	@Override
	public void onTextClicked(int id) 
	{
		// Only the support and forum texts are forwarded; other ids are ignored.
		ControlID controlId = ControlID.values()[id];
		switch(controlId) 
		{
			case custom_support:
			case   forum_url:
				if (null != mDelegate) 
				{
					mDelegate.onControlClicked(controlId);
				}
				break;
			default:
				break;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// Public methods
	public void setDelegate(ISettingContentViewDelegate delegate) 
	{
		this.mDelegate = delegate;
	}
	
    /**
     * Takes height before width. The rectangle ignores the entity's position and stays in the
     * entity's local space. A second call with the same id replaces the earlier record.
     */
    private void setClickableControlInfo(ControlID controlId, Entity entity, float height, float width)
	{
    	RectF controlRectF = new RectF();
    	controlRectF.left = 0;
    	controlRectF.top = 0;
    	controlRectF.right = width;
    	controlRectF.bottom = height;
    	ClickableControlInfo controlInfo = new ClickableControlInfo();
    	controlInfo.mControlId = controlId;
    	controlInfo.mControlRectF = controlRectF;
    	controlInfo.mEntity = entity;
    	this.mClickableControlArray[controlId.ordinal()] = controlInfo;
	}
    
    /**
     * Caps the welcome text at 200 scaled units wide by scaling from its left-middle, so the left
     * edge stays put. Example at factor 1: width 250 gives scale 200 / 250 = 0.8. Width 200 or
     * less resets the scale to 1, undoing any earlier shrink after the text changes.
     */
    private void autoShrinkWelcomeMessage(){
    	if(mWelcomeMessage.getWidth() > 200 * mScaleFactor){
    		mWelcomeMessage.setScaleCenter(0, mWelcomeMessage.getHeight()/2);
    		mWelcomeMessage.setScale( 200 * mScaleFactor / mWelcomeMessage.getWidth());
    	}
    	else
    	{
    		mWelcomeMessage.setScale(1.0f);
    	}
    }
	
	/**
	 * Builds the account row: placeholder picture, welcome text centred on the picture's height,
	 * and a horizontally centred login button under them. Also records mFacebookControlBottom for
	 * the audio section.
	 */
	private Entity generateFacebookControl()
	{
    	IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
    	Entity facebookControlContainerEntity = new Entity();
    	facebookControlContainerEntity.setPosition(0, 0);
    	//generate the picture image
		TextureRegion facebookPictureImageTextureRegion = DreamheightsActivity.getInstance()
															.getSpriteSheetManager().
															getRegion("icon_facebook_none_small.png");
		float facebookImageXPos = 33*mScaleFactor;
		float facebookImageYPos = 8*mScaleFactor;
		// Kept in a field because changeFacebookPicture hides it and overlays the downloaded
		// picture at its position and size.
		mFacebookPictureImageSprite = new TowerSprite(facebookImageXPos, facebookImageYPos, facebookPictureImageTextureRegion);
		facebookControlContainerEntity.attachChild(mFacebookPictureImageSprite);
		//Generate the welcome message
		this.mWelcomeMessageString = LocalizationManager.getInstance().translate("Menu", "WelcomeMsg");
		mWelcomeMessage = new AlignedText(0, 0, labelFont, "", 100, HorizontalAlign.LEFT);
		mWelcomeMessage.setText(mWelcomeMessageString);
		float welcomeMessageOffsetX = mFacebookPictureImageSprite.getX() + mFacebookPictureImageSprite.getWidth() + 10 * mScaleFactor;
		// Vertically centres the text on the picture. Example: a picture height of 60 and a text
		// height of 20 give an offset of 20 below the picture's top.
		float welcomeMessageOffsetY = mFacebookPictureImageSprite.getY() + ( mFacebookPictureImageSprite.getHeight() - mWelcomeMessage.getHeight()) / 2.0f;
		mWelcomeMessage.setPosition(welcomeMessageOffsetX, welcomeMessageOffsetY);
		mWelcomeMessage.setColor(ResourceLocator.LightGrayText);
		autoShrinkWelcomeMessage();		
		facebookControlContainerEntity.attachChild(mWelcomeMessage);
		
		//load the Facebook button
		TextureRegion facebookLoginButtonTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().
															getRegion("facebooklogin.png");
		TextureRegion facebookLoginButtonDisableTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().
																getRegion("facebooklogingray.png");
		TextureRegion facebookLogoTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().
															getRegion("facebooicon-hd.png");	
		this.mLoginToFacebookString = LocalizationManager.getInstance().translate("Menu", "LoginFacebook");
		this.mLogoutFromFacebookString = LocalizationManager.getInstance().translate("Menu", "LogoutFacebook");

		// Starts with the logout label; changeFacebookButtonState later sets the label that
		// matches the actual login state.
		this.mFacebookLoginButton = new ImageButton(mLogoutFromFacebookString, facebookLoginButtonTextureRegion
												,facebookLoginButtonDisableTextureRegion, facebookLogoTextureRegion
												,labelFont, ControlID.login_facebook.ordinal(),
												this, true);
		// Centring uses the texture width rather than the button's own width.
		float facebookLoginButtonOffsetX = (mWidth - facebookLoginButtonTextureRegion.getWidth() ) / 2.0f; 
		float facebookLoginBUttonOffsetY =  mFacebookPictureImageSprite.getY() + 
				mFacebookPictureImageSprite.getHeight() + 5 * mScaleFactor ; 
		this.mFacebookLoginButton.setPosition(facebookLoginButtonOffsetX, facebookLoginBUttonOffsetY);
		setClickableControlInfo(ControlID.login_facebook,mFacebookLoginButton, mFacebookLoginButton.getHeight(), mFacebookLoginButton.getWidth());
		facebookControlContainerEntity.attachChild(mFacebookLoginButton);
		
		// Button top plus its texture height plus the title-line offset; the audio section is
		// placed 8 scaled units below this value.
		this.mFacebookControlBottom = mFacebookLoginButton.getY() + facebookLoginButtonTextureRegion.getHeight() + mLastLineOffsetY; 
		return facebookControlContainerEntity;
	}
	
	
	/**
	 * Puts the toggle at a fixed x of 225 scaled units, centred vertically in its row. Example:
	 * row top 40, row height 30, button height 20 gives y = 40 + (30 - 20) / 2 = 45.
	 */
	private void layoutToggleButton(ToggleButton toggleButton, float top, float settingIthemHeight)
	{
		//append the button
		float toggleButtonOffsetX = 225*mScaleFactor;
		float toogleButtonOffsetY =  top + ( settingIthemHeight - toggleButton.getButtonHeight())/2.0f ;
		toggleButton.setPosition(toggleButtonOffsetX, toogleButtonOffsetY);
	}
	
	/**
	 * Adds one labelled toggle row at topOffset inside container and registers the toggle for hit
	 * testing under controlID. The label sits at x 35 and is centred in the row the same way as
	 * the toggle.
	 */
	private void generateToggleButtonAndText(final String string, float topOffset,  float lineItemHeight, Entity container, ControlID controlID, boolean bChecked)
	{
		IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
		//Append the text
		AlignedText soundEffectText = new AlignedText(0, 0, labelFont, string, HorizontalAlign.LEFT);
		float soundEffectTextOffsetX =  35* mScaleFactor;
		float soundEffectTextOffsetY = topOffset + (lineItemHeight - soundEffectText.getHeight())/2.0f;
		soundEffectText.setPosition(soundEffectTextOffsetX,soundEffectTextOffsetY);
		soundEffectText.setColor(ResourceLocator.BrownText);
		container.attachChild(soundEffectText);	
		// The checked and unchecked regions load once and are reused by every toggle across
		// refreshes.
		if(mToggleButtonCheckedTextureRegion == null)
			this.mToggleButtonCheckedTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("check-hd.png");
		if(mToogleButtonUncheckedTextureRegion == null)
			this.mToogleButtonUncheckedTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("checkgray-hd.png");
				
		// The toggle reports clicks to onChecked with controlID's ordinal as its id.
		ToggleButton toggleButton = new ToggleButton(this, bChecked, controlID.ordinal(),
				mToggleButtonCheckedTextureRegion, mToogleButtonUncheckedTextureRegion, true);
		layoutToggleButton(toggleButton, topOffset, lineItemHeight);
		container.attachChild(toggleButton);
		// Registered with the button's size, not the size of the whole row.
		setClickableControlInfo(controlID, toggleButton,toggleButton.getButtonHeight(),toggleButton.getButtonWidth()); 
	}
	
	
	
	/**
	 * Builds the audio block 8 scaled units below the login section. The two toggles split the
	 * background in half: row 1 starts at the background's top and row 2 at its middle, each half
	 * its height.
	 */
	private Entity genenrateAudioSettingControl()
	{
		IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
		Entity audioSettingsContinerEntity = new Entity(0, this.mFacebookControlBottom + 8* mScaleFactor);
		//generate the title
		String audioSettingString = LocalizationManager.getInstance().translate("Menu", "SetAudioTitle");
		AlignedText audioSettingText = new AlignedText(10*mScaleFactor, 0, labelFont, audioSettingString, HorizontalAlign.LEFT);	
		audioSettingText.setColor(ResourceLocator.LightGrayText);
		audioSettingsContinerEntity.attachChild(audioSettingText);
		
		TextureRegion audioSettingsBackgoundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingaudiobg-hd.png");
		Sprite audioSettingBackgroundSprite = new TowerSprite((mWidth - audioSettingsBackgoundRegion.getWidth())/2.0f, audioSettingText.getY() + audioSettingText.getHeight() + 5*mScaleFactor, audioSettingsBackgoundRegion);
		audioSettingsContinerEntity.attachChild(audioSettingBackgroundSprite);
		
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetSoundEffec"),audioSettingBackgroundSprite.getY(),audioSettingBackgroundSprite.getHeight()/2, audioSettingsContinerEntity,ControlID.sound_effect, this.mSettingsInfo.soundEffect);
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetBgMusic"),audioSettingBackgroundSprite.getY() + audioSettingBackgroundSprite.getHeight()/2,audioSettingBackgroundSprite.getHeight()/2,audioSettingsContinerEntity, ControlID.background_music, this.mSettingsInfo.backgroundMusic);
		// The container's y is added to convert the background's bottom from container space into
		// SettingView space, where the next section is placed.
		this.mAudioSettingControlBottom = audioSettingsContinerEntity.getY() + audioSettingBackgroundSprite.getY() + audioSettingBackgroundSprite.getHeight();
		return audioSettingsContinerEntity;
	}
	
	/**
	 * Builds the notification block below the audio block; its background is split into four equal
	 * rows. Example: a height of 200 gives rows 50 tall starting at 0, 50, 100 and 150 below the
	 * background's top.
	 */
	private Entity generateNotificationSettings()
	{
		IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
		
		Entity notificationsContinerEntity = new Entity(0, this.mAudioSettingControlBottom + 8* mScaleFactor);
		//generate the title
		String notificationstring = LocalizationManager.getInstance().translate("Menu", "SetNotyTitle");
		AlignedText notificationsText = new AlignedText(10*mScaleFactor, 0, labelFont, notificationstring, HorizontalAlign.LEFT);	
		notificationsText.setColor(ResourceLocator.LightGrayText);
		notificationsContinerEntity.attachChild(notificationsText);
		//generate the background
		TextureRegion notificationsBackgoundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingnotybg-hd.png");
		Sprite notificationsBackgroundSprite = new TowerSprite((mWidth - notificationsBackgoundRegion.getWidth())/2.0f, notificationsText.getY() + notificationsText.getHeight() + 5 * mScaleFactor, notificationsBackgoundRegion);
		notificationsContinerEntity.attachChild(notificationsBackgroundSprite);
		//generate the toggle button and text
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetWork"),notificationsBackgroundSprite.getY(),notificationsBackgroundSprite.getHeight()/4, notificationsContinerEntity, ControlID.stores_notification, mSettingsInfo.storeNotification);
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetReminder"),notificationsBackgroundSprite.getY() + notificationsBackgroundSprite.getHeight()/4,notificationsBackgroundSprite.getHeight()/4, notificationsContinerEntity, ControlID.get_user_back_notification, mSettingsInfo.getUserBackNotification);
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetNeighbor"),notificationsBackgroundSprite.getY() + notificationsBackgroundSprite.getHeight()/2,notificationsBackgroundSprite.getHeight()/4, notificationsContinerEntity, ControlID.neighbor_notification, mSettingsInfo.NeighborNotification);
		// Multiplying by 3 before dividing by 4 gives the fourth row's top at three quarters of
		// the height.
		generateToggleButtonAndText(LocalizationManager.getInstance().translate("Menu", "SetNewFeature"),notificationsBackgroundSprite.getY() + notificationsBackgroundSprite.getHeight()* 3/4,notificationsBackgroundSprite.getHeight()/4, notificationsContinerEntity, ControlID.new_feature_notification, mSettingsInfo.NewFeatureNotification);
		
		// Converts to SettingView space like the audio section, using the region height for the
		// background's height.
		this.mNotificationSettingControlBottom = notificationsContinerEntity.getY() + notificationsBackgroundSprite.getY() + notificationsBackgoundRegion.getHeight();
		return notificationsContinerEntity;
	}
	
	
	public Entity generateAboutContainer()
	{
		final float textScaler = 0.8f;
		Entity aboutContainerEntity = new Entity(0, this.mNotificationSettingControlBottom + 8*mScaleFactor);
    	IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");
    	
    	//generate the title
    	String aboutString =  LocalizationManager.getInstance().translate("Menu", "SetAboutTitle");
    	AlignedText aboutText = new AlignedText(10*mScaleFactor, 0, labelFont, aboutString, HorizontalAlign.LEFT);
    	aboutText.setColor(ResourceLocator.LightGrayText);
    	aboutContainerEntity.attachChild(aboutText);
    	//generate the line
    	Sprite line = new TowerSprite(0, aboutText.getY() + aboutText.getHeight() + 3 * mScaleFactor, this.mLineTextRegion);
		aboutContainerEntity.attachChild(line);
		//generate the application message
		String useOfApplicationString = LocalizationManager.getInstance().translate("Menu", "SetApplicationMsg");
		float maxAboutWidth = 280 * ContentScale.instance().getScaleFactor();
		// Wraps at 280 scaled units and centres each line.
		AlignedText useOfApplicationText = new AlignedText(0, 0, labelFont, useOfApplicationString, HorizontalAlign.CENTER, maxAboutWidth);
		float useOfApplicationTextOffsetX = (mWidth - useOfApplicationText.getWidth()) / 2.0f;
		float useOfApplicationTextOffsetY = line.getY() + line.getHeight() + 3 * mScaleFactor;
		useOfApplicationText.setPosition(useOfApplicationTextOffsetX, useOfApplicationTextOffsetY);
		useOfApplicationText.setColor(ResourceLocator.LightGrayText);
		useOfApplicationText.setScale(textScaler);
		aboutContainerEntity.attachChild(useOfApplicationText);
		
		
		//generate privacy policy button
		IFont bigLabelFont = ResourceLocator.instance().getFont("DreamHeights");	
		String privacyPolicyString = LocalizationManager.getInstance().translate("Menu", "SetPolicy");
		// Both buttons share the green background region loaded in the constructor and have no
		// disabled image.
		ImageButton privacyButton = new ImageButton(privacyPolicyString, this.mButtonBackgroundTextureRegion, null ,bigLabelFont, ControlID.privacy_policy.ordinal(),this, true);
		float privacyPolicyButtonOffsetX = (mWidth - privacyButton.getWidth() ) / 2.0f;
		float privacyPolicyBUttonOffsetY =  useOfApplicationText.getY() + useOfApplicationText.getHeight() + 5 * mScaleFactor;
		privacyButton.setPosition(privacyPolicyButtonOffsetX, privacyPolicyBUttonOffsetY);
		setClickableControlInfo(ControlID.privacy_policy,privacyButton, privacyButton.getHeight(), privacyButton.getWidth());
		aboutContainerEntity.attachChild(privacyButton);
		
		//generate term of service button
		String termOfServiceString = LocalizationManager.getInstance().translate("Menu", "SetTerms");
		ImageButton tosButton = new ImageButton(termOfServiceString, this.mButtonBackgroundTextureRegion, null,bigLabelFont, ControlID.term_of_service.ordinal(),this,true);
		float termOfServiceButtonOffsetX = (mWidth - tosButton.getWidth() ) / 2.0f;
		float termOfServiceBUttonOffsetY =  privacyButton.getY() + privacyButton.getHeight() + 5 * mScaleFactor;
		tosButton.setPosition(termOfServiceButtonOffsetX, termOfServiceBUttonOffsetY);
		setClickableControlInfo(ControlID.term_of_service,tosButton, tosButton.getHeight(),tosButton.getWidth());
		aboutContainerEntity.attachChild(tosButton);
		
		 
		//generate custom service contact
		String customServiceString = LocalizationManager.getInstance().translate("Menu", "SetServiceTitle");
		AlignedText customServiceText = new AlignedText(0, 0, labelFont, customServiceString, HorizontalAlign.LEFT);
		float customeServiceOffsetX = (mWidth - customServiceText.getWidth() ) / 2.0f;
		float customeServiceOffsetY =  tosButton.getY() + tosButton.getHeight() + 5 * mScaleFactor;
		customServiceText.setPosition(customeServiceOffsetX, customeServiceOffsetY);
		customServiceText.setColor(ResourceLocator.LightGrayText);
		customServiceText.setScale(textScaler);
		aboutContainerEntity.attachChild(customServiceText);
		String customSupportString = LocalizationManager.getInstance().translate("Menu", "SetSupport");
		// Clickable text reports taps to onTextClicked with custom_support's ordinal.
		ClickableText customSupportText = new ClickableText(ControlID.custom_support.ordinal(), 0, 0, labelFont, customSupportString,HorizontalAlign.LEFT, this); 
		
		float customeSupportOffsetX = (mWidth - customSupportText.getWidth() ) / 2.0f;
		float customeSupportOffsetY =   customServiceText.getY() + customServiceText.getHeight() + 3 * mScaleFactor;
		customSupportText.setPosition(customeSupportOffsetX, customeSupportOffsetY);
		customSupportText.setColor(Color.BLUE);
		customSupportText.setScale(textScaler);
		setClickableControlInfo(ControlID.custom_support,customSupportText, customSupportText.getHeight(),customSupportText.getWidth());
		aboutContainerEntity.attachChild(customSupportText);
		
		//generate forum contact
		String forumString = LocalizationManager.getInstance().translate("Menu", "SetForum");
		AlignedText forumText = new AlignedText(0, 0, labelFont, forumString, HorizontalAlign.LEFT);
		float forumOffsetX = (mWidth - forumText.getWidth() ) / 2.0f;
		float forumOffsetY =  customSupportText.getY() + customSupportText.getHeight() + 10 * mScaleFactor;
		forumText.setPosition(forumOffsetX, forumOffsetY);
		forumText.setColor(ResourceLocator.LightGrayText);
		forumText.setScale(textScaler);
		aboutContainerEntity.attachChild(forumText);
		
		String forumURLString = "http://forum.example/community";
		// Shown as-is without translation; taps arrive at onTextClicked as forum_url.
		ClickableText forumURLText = new ClickableText(ControlID.forum_url.ordinal(), 0, 0, labelFont, forumURLString,HorizontalAlign.LEFT, this); 
		
		float forumURLOffsetX = (mWidth - forumURLText.getWidth() ) / 2.0f;
		float forumURLOffsetY =  forumText.getY() + forumText.getHeight() + 3 * mScaleFactor;
		forumURLText.setPosition(forumURLOffsetX, forumURLOffsetY);
		forumURLText.setColor(Color.BLUE);
		forumURLText.setScale(textScaler);
		setClickableControlInfo(ControlID.forum_url,forumURLText, forumURLText.getHeight(),forumURLText.getWidth());
		aboutContainerEntity.attachChild(forumURLText);
		
		//add bottom line
		Sprite bottomLine = new TowerSprite(0, forumURLText.getY() + forumURLText.getHeight() + 8 * mScaleFactor, this.mLineTextRegion);
		aboutContainerEntity.attachChild(bottomLine);
		
		//add the logo
		TextureRegion logoRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("doglogo-hd.png");
		float logoOffsetX = (mWidth - logoRegion.getWidth()) / 2.0f;
		float logoOffsetY = bottomLine.getY() + bottomLine.getHeight() + 3 * mScaleFactor;
		Sprite logoSprite = new TowerSprite(logoOffsetX, logoOffsetY, logoRegion);
		aboutContainerEntity.attachChild(logoSprite);
		
		//add  game name
		
		String gameNameString = LocalizationManager.getInstance().
								translate("Menu", "SetCopyright", "at", 
										"\u00a9", "buildNumber", DreamheightsApplication.getController().getGameVersion() );
		float maxWidth = 280 * ContentScale.instance().getScaleFactor();
		AlignedText gameNameText = new AlignedText(10*ContentScale.instance().getScaleFactor(), 0, labelFont, gameNameString, HorizontalAlign.CENTER, maxWidth);
		float gameNameOffsetY = logoSprite.getY() + logoSprite.getHeight() + 3 * mScaleFactor;
		gameNameText.setPosition( (mWidth - gameNameText.getWidth()) / 2.0f, gameNameOffsetY);
		gameNameText.setColor(ResourceLocator.LightGrayText);
		gameNameText.setScale(textScaler);
		aboutContainerEntity.attachChild(gameNameText);

		float yOffset = gameNameOffsetY + 30*mScaleFactor;
        //Start with a placeholder text of 32 characters
        mAzidLabel = null;
        // Centred on the panel's midline; changeFacebookButtonState replaces the text whenever it
        // gets a non-null value.
        mAzidLabel = new AlignedText(mWidth/2 , yOffset, labelFont, new String(new byte[32], 0, 32), HorizontalAlign.CENTER);
		mAzidLabel.setColor(ResourceLocator.BlueText);	
		aboutContainerEntity.attachChild(mAzidLabel);
		
		return aboutContainerEntity;
	}
	
	/**
	 * Rebuilds all scrollable content from scratch. Any earlier SettingView is detached and
	 * emptied, and the scroll area and its hit rectangle are made only on the first call. The four
	 * generators must run in this order because each one reads the bottom coordinate written by
	 * the one before. The widget fields and the clickable array end up pointing at the newest
	 * widgets.
	 */
	public void refreshSettingView()
	{
		//Init if necessary
		if(mSettingsView != null)
		{
			mSettingsView.detachSelf();
			mSettingsView.detachChildren();
			mSettingsView = null;
		}
		// Fixed content height of 710 scaled units, regardless of how tall the sections turn out.
		mSettingsView = new SettingView(0, 0, mWidth, 710* mScaleFactor);
		
		if(mScrollRectangle == null)
		{
			float scrollOffsetY = this.mLastLineOffsetY;
			this.mScrollRectangle = new ListScrollRectangle(0 , scrollOffsetY, mWidth, mHeight - scrollOffsetY);
			this.mScrollRectangle.setOnHud(true);
			this.attachChild(mScrollRectangle);
			// Hit rectangle for touch routing in this view's coordinates, from the separator line
			// down to the panel's bottom.
			this.mScrollRectF = new RectF(0.0f, scrollOffsetY, this.mWidth, mHeight);
		}
		
		//Generate the facebook control
		Entity facebookControlContainerEntity = this.generateFacebookControl();
		mSettingsView.attachChild(facebookControlContainerEntity);
		Entity audioSettingsContinerEntity = this.genenrateAudioSettingControl();
		mSettingsView.attachChild(audioSettingsContinerEntity);
		Entity notificationsContinerEntity = this.generateNotificationSettings();
		mSettingsView.attachChild(notificationsContinerEntity);
		Entity aboutContainerEntity = this.generateAboutContainer();
		mSettingsView.attachChild(aboutContainerEntity);
		
		//Append the settings view to the scroll list
		this.mScrollRectangle.addToList(mSettingsView);
		
		// Runs after all four generators, so every slot of the array is filled.
		mSettingsView.setClickableControlinfos(this.mClickableControlArray);
		
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	// Touch and gesture handling
	
	@Override
	public boolean onTouch(TouchEvent touchEvent)
	{
		// Converts the touch point into this view's coordinates to test it against mScrollRectF.
		this.mSceneCoordinates[0] = touchEvent.getX();
		this.mSceneCoordinates[1] = touchEvent.getY();
		convertSceneToLocalCoordinates(this.mSceneCoordinates, this.mConvertedCoordinates);
		
		if(touchEvent.getAction() == TouchEvent.ACTION_DOWN)
		{
			// A touch down clears the previous target, so a down outside the scroll area leaves
			// later moves and ups unhandled and returns false until the next down.
			mTarget = null;
			if (mScrollRectF.contains(this.mConvertedCoordinates[0], this.mConvertedCoordinates[1])) 
			{
				mTarget = this.mScrollRectangle;
				// The scroll area's own result is returned for the down event.
				return mTarget.onTouch(touchEvent);
			}
		}
		
		// Forward later events to the target picked on touch down
		boolean bConsumed = false;
		if (null != mTarget)
		{
			bConsumed =  mTarget.onTouch(touchEvent);
		}
		
		return bConsumed;
	}
	

	/**
	 * Gesture input goes straight to the scroll area's listener, not to the callbacks in this
	 * class.
	 */
	@Override
	public GestureDetector.OnGestureListener getGestureListener() 
	{
		return this.mScrollRectangle.getGestureListener();
	}


	@Override
	public boolean onDown(MotionEvent event) 
	{
		return false;
	}


	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX,
			float velocityY) 
	{
		return false;
	}


	@Override
	public void onLongPress(MotionEvent event) 
	{
		
	}


	/**
	 * Only scroll gestures are passed on; the other gesture callbacks here consume nothing.
	 */
	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,float distanceY)
	{
		return this.mScrollRectangle.onScroll(startEvent, endEvent, distanceX, distanceY);
	}


	@Override
	public void onShowPress(MotionEvent event) 
	{
	}


	@Override
	public boolean onSingleTapUp(MotionEvent event) 
	{
		return false;
	}
	
	
	/**
	 * Gives the scroll area the scene position of this view's origin and turns on its coordinate
	 * conversion. This relies on the constructor having already created mScrollRectangle.
	 */
	@Override
	public void onAttached() 
	{
		float coord[] = this.convertLocalToSceneCoordinates(0, 0);
		this.mScrollRectangle.setConverCoord(coord[0], coord[1]);
		this.mScrollRectangle.enableConvert(true);
	}

	/**
	 * Relies on the login button created during the constructor's refresh.
	 */
	public void setFacebookLoginButtonEnable(boolean enable)
	{
		this.mFacebookLoginButton.setEnable(enable);
	}
	
	//Update the controls for the Facebook login state
	public void changeFacebookButtonState(boolean login, String displayName, String azid)
	{
		// On login: show the logout label, replace the welcome text with the display name when one
		// is given, and ask the delegate for a picture. On logout: restore the login label and the
		// welcome text, and drop the downloaded picture. Showing the placeholder again is handled
		// by changeFacebookPicture.
		if(login)
		{
			//Set the button to logout
			this.mFacebookLoginButton.changeButtonText(mLogoutFromFacebookString);
			if(displayName != null){
				mWelcomeMessage.setText(displayName);
				autoShrinkWelcomeMessage();
			}
			
			// Try obtain the user pic 
			if (null != mDelegate)
			{
				mDelegate.onRequestFacebookPicture();
			}

		}
		else
		{
			//Set the button to login
			this.mFacebookLoginButton.changeButtonText(mLoginToFacebookString);
			//Restore the welcome message
			mWelcomeMessage.setText(mWelcomeMessageString);
			autoShrinkWelcomeMessage();
			if(mLoginedPictureImageSprite != null)
			{
				mLoginedPictureImageSprite.detachSelf();
				mLoginedPictureImageSprite = null;
			}
		}
		//Enable the button
		this.mFacebookLoginButton.setEnable(true);
		

        // A null value leaves the label's previous text in place.
        if(azid != null){
            mAzidLabel.setText( azid);
        }

	}

	public void setSvnVersion(String svnVersion)
	{
	}

	
	//change the picture
	public void changeFacebookPicture(boolean login, TextureRegion facebookPictureRegion)
	{
		//clear the old picture if there is one
		if(mLoginedPictureImageSprite!= null && mLoginedPictureImageSprite.hasParent())
		{
			mLoginedPictureImageSprite.detachSelf();
		}
		
		if(login  && facebookPictureRegion!= null)
		{
			if(facebookPictureRegion != null)
			{
				float xOffset = 6*mScaleFactor;
				float yOffset = 3*mScaleFactor;
				mLoginedPictureImageSprite = new TowerSprite(this.mFacebookPictureImageSprite.getX() + xOffset,this.mFacebookPictureImageSprite.getY() + yOffset, facebookPictureRegion);
				this.mFacebookPictureImageSprite.setVisible(false);
				mLoginedPictureImageSprite.setScaleCenter(0,0);
				// Per-axis scale to match the placeholder. Example: placeholder 60x60 and picture
				// 100x50 give scaleX 0.6 and scaleY 1.2.
				mLoginedPictureImageSprite.setScaleX(this.mFacebookPictureImageSprite.getWidth()  /  mLoginedPictureImageSprite.getWidth());
				mLoginedPictureImageSprite.setScaleY(this.mFacebookPictureImageSprite.getHeight() /  mLoginedPictureImageSprite.getHeight());
				// Attached to the placeholder's parent, the account row container, so it scrolls
				// with that row.
				this.mFacebookPictureImageSprite.getParent().attachChild(mLoginedPictureImageSprite);

			}
		}
		else
		{
			this.mFacebookPictureImageSprite.setVisible(true);
		}
	}
}
