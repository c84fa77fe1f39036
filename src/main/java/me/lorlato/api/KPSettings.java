package me.lorlato.api;

public final class KPSettings {
	public String a, b;
	/**
	 * -1 means no minutes value was given (two-argument constructor).
	 */
	public int c = -1;

	public KPSettings(String appKey, String appSecret) {
		this.a = appKey;
		this.b = appSecret;
	}
	
	public KPSettings(String appKey, String appSecret, int minutes) {
		this(appKey, appSecret);
		this.c = minutes;
	}
}
