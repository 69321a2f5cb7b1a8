/*
 * Ease curve modelled as a body thrown upward: with overshoot d it rises to 1 + d and falls back
 * to exactly 1 at the end, using v0 = sqrt(2G(1 + d)) and total time mT = rise time v0/G plus fall
 * time sqrt(2d/G).
 */
package com.meldelix.dreamheights.controller;

import org.andengine.util.modifier.ease.IEaseFunction;

public class EaseHireAnim implements IEaseFunction {
	private static volatile EaseHireAnim mInstance;
	private float mV0;
	private float mOverShootDistance = 0.5f;
	private static float G = 9.8f;
	float mT;
	private EaseHireAnim(){
		
	}
	
	public static EaseHireAnim getInstance(){
		if (mInstance == null){
			synchronized (EaseHireAnim.class){
				if (mInstance == null){
					mInstance = new EaseHireAnim();
					mInstance.init();
				}
			}
		}
		return mInstance;
	}
	
	private void init(){
		// With d = 0.5, v0 = sqrt(29.4) ≈ 5.42 and mT ≈ 0.553 + 0.319 ≈ 0.872, so getValue(1) is
		// about 1.
		mV0 = (float) (Math.sqrt(2f * G * (1 +  mOverShootDistance)));
		float fallTime = (float)(Math.sqrt(2f * mOverShootDistance / G));
		mT = mV0 / G + fallTime;
	}
	@Override
	public float getPercentage(float pSecondsElapsed, float pDuration) {
		return getValue(pSecondsElapsed / pDuration);
	}

	
	
	/**
	 * 
	 * @param distance  of the actual distance / target distance
	 */
	public void setOverShootDistance(float distance) {
		// Changes the single shared instance for every user and recomputes v0 and mT.
		this.mOverShootDistance = distance;
		this.init();
	}
	
	
	public float getValue(float pPercentage) {
		return mV0 * pPercentage * mT - G * pPercentage * pPercentage * mT * mT /2;
	}
}
