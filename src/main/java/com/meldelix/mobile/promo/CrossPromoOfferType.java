/*
 * Offer kinds for a promo. findByName matches names case-insensitively and returns Unknown for
 * null or unmatched input.
 */
package com.meldelix.mobile.promo;

public enum CrossPromoOfferType {
	Install,
	Play,
	InstallAndPlay,
	Upgrade,
	UpgradeAndPlay,
	Unknown;
	
	public static CrossPromoOfferType findByName(String name) {
		if (name != null) {
			for (CrossPromoOfferType currentType : CrossPromoOfferType.values()) {
				if (currentType.name().equalsIgnoreCase(name)) {
					return currentType;
				}
			}
		}
		
		return Unknown;
	}
}
