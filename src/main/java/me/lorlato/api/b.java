package me.lorlato.api;

import org.json.JSONObject;

/**
 * Leaderboard state from the session payload; b (redeemed) makes saveLeaderboard finish without a
 * request.
 */
public final class b {
	public String a;
	private boolean c;
	public boolean b;
	
	public b(JSONObject json) {
		a = json.optString("id");
		c = json.optBoolean("completed");
		b = json.optBoolean("redeemed");
	}
	
	@Override
	public final String toString() {
		return String.format("[Leaderboard: identifier=%s completed=%s redeemed=%s]", 
			a, c, b);
	}
}
