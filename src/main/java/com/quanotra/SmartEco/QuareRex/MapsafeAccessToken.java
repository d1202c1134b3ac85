package com.quanotra.SmartEco.QuareRex;

/**
 * This class holds information about an access token for a particular
 * SSO provider.
 * 
 */
public class MapsafeAccessToken {
	/**
	 * Both fields are set once in the constructor and never change. Neither is checked for null,
	 * so a null provider or token is kept and returned as given.
	 */
	private final String mProvider;
	private final String mToken;

	/**
	 * Constructs an instance of this class with the specified parameters.
	 * 
	 * @param provider
	 *            The name of the SSO provider connected with the token (e.g.
	 *            "facebook.com").
	 * @param token
	 *            The access token acquired from the specified provider.
	 */
	public MapsafeAccessToken(String provider, String token) {
		mProvider = provider;
		mToken = token;
	}

	/**
	 * Get the name of the SSO provider connected with this access token.
	 * 
	 * @return The name of the SSO provider connected with this access token
	 *         (e.g. "facebook.com").
	 */
	public String getProvider() {
		return mProvider;
	}

	/**
	 * Get the access token acquired from the provider specified by
	 * {@link #getProvider()}.
	 * 
	 * @return The access token.
	 */
	public String getToken() {
		return mToken;
	}
}
