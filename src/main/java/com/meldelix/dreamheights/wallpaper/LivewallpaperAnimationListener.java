/*
 * Listener for a tap-reaction sprite. The caller idles the avatar with makeAvatarIdle when the
 * reaction starts. Only onAnimationFinished acts: it removes the sprite and sets the avatar
 * walking again.
 */
package com.meldelix.dreamheights.wallpaper;

import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;

import org.andengine.entity.sprite.AnimatedSprite;

/**
 * Keeps one wallpaper avatar still while its tap reaction (a heart or a coin) plays, then takes the
 * finished reaction away and lets the avatar walk on.
 */
public class LivewallpaperAnimationListener implements AnimatedSprite.IAnimationListener {
	/**
	 * One listener per avatar; the avatar is fixed at construction.
	 */
	private CharacterView mAvatar;

	public LivewallpaperAnimationListener(CharacterView avatar) {
		mAvatar = avatar;
	}

	/**
	 * The wallpaper's track handler skips idle avatars, so this also stops the avatar moving.
	 */
	public void makeAvatarIdle() {
		mAvatar.setAnimation(CharacterView.AnimationType.idle);
	}

	/**
	 * The start, frame and loop events need no handling.
	 */
	@Override
	public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
	}

	@Override
	public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
	}

	@Override
	public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
	}

	@Override
	public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
		// the reaction plays once; it would otherwise stay on its last frame. It is taken away
		// outside its parent's walk over its children.
		SafeDetachEntityHelper.safelyDetachSelf(pAnimatedSprite);
		// Walking resumes only after the reaction is queued for removal, so the avatar does not
		// move while it still shows.
		mAvatar.setAnimation(CharacterView.AnimationType.walk);
	}
}
