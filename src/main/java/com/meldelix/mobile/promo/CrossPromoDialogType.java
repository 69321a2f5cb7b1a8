/*
 * Dialog variants; CrossPromo builds ui keys from their lowercased names.
 */
package com.meldelix.mobile.promo;

public enum CrossPromoDialogType {
	Popup,
	Completed,
	Offer,
	Reward
}
