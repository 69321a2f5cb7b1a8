/*
 * Callbacks reporting the outcome of a promo view or accept request.
 */
package com.meldelix.mobile.promo;

public interface CrossPromoListener {

	public void promoViewed(CrossPromo promo);
	
	public void promoAccepted(CrossPromo promo);
	
	public void promoFailed(CrossPromo promo);
}
