/*
 * Promo lifecycle states. findByName matches case-insensitively, so "rewardpending" gives
 * RewardPending, and null or unknown text gives Unknown.
 */
package com.meldelix.mobile.promo;

public enum CrossPromoState {
	New,
	Viewed,
	Accepted,
	Declined,
	Completed,
	Cancelled,
	Suspended,
	RewardPending,
	Rewarded,
	RewardFailed,
	Invalid,
	Unknown;
	
	public static CrossPromoState findByName(String name) {
		if (name != null) {
			for (CrossPromoState currentState : CrossPromoState.values()) {
				if (currentState.name().equalsIgnoreCase(name)) {
					return currentState;
				}
			}
		}
		
		return Unknown;
	}
}
