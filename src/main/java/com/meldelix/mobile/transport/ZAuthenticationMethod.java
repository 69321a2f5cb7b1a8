package com.meldelix.mobile.transport;

/**
 * How the session authenticates; None means no authentication.
 */
public enum ZAuthenticationMethod {
	None,
	ZLive,
	SocialNetwork
}
