/*
 * Gathers public transaction-manager state (a Timer, an authorization flag, an auth-info map and a
 * retry list) with operations for sending and retrying transactions, OAuth login, and promo,
 * game-list and experiment requests.
 */
package com.meldelix.mobile.transport;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class ZDMTransactionManager {
	
	public Timer mTimer;
	public boolean mAuthorized;
	public Map<?, ?> mAuthInfo;
	public List<?> mRetryQueue;

	/**
	 * Returns a new instance on every call, so callers get no shared state through it.
	 */
	protected ZDMTransactionManager sharedInstance() {
		return new ZDMTransactionManager();
	}
	
	protected void dealloc() {
	}
	
	public void sendTransaction() {}
	protected void addToRetryQueue() {}
	protected void launchNextQueuedTransaction(Timer pTimer) {}
	protected void sendTransactionOnSeperateThread() {}
	public void loginWithFBOauth(String pAuthToken, String pFbid, Date pExpir) {}
	public void getMoreGamesList(boolean pAllGames) {}
	public void getPromosList() {}
	public void getExperimentsList() {}

	public void logAcceptedPromo(boolean pFromPopup) {}

	public void logAcceptedGamesList() {}

	public void checkAcceptedPromo() {}

	public void viewedPromo(boolean pFromPopup) {}

	public void acceptedPromo(boolean pFromPopup) {}
}
