/*
 * Bundles the credentials and timeout that KPManager's constructor hands to SessionClient.
 */
package me.lorlato.api;

public final class KPSettings {
	public String appKey, appSecret;
	/**
	 * Stays -1 unless the three-argument constructor is used.
	 */
	public int sessionTimeout = -1;

	public KPSettings(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}
	
	public KPSettings(String appKey, String appSecret, int minutes) {
		this(appKey, appSecret);
		this.sessionTimeout = minutes;
	}
}
