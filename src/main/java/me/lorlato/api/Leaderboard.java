package me.lorlato.api;

import org.json.JSONObject;

/**
 * Leaderboard state from the session payload; redeemed makes saveLeaderboard finish without a
 * request.
 */
public final class Leaderboard {
	public String identifier;
	private boolean completed;
	public boolean redeemed;
	
	/**
	 * Missing fields read as an empty identifier and false flags.
	 */
	public Leaderboard(JSONObject json) {
		identifier = json.optString("id");
		completed = json.optBoolean("completed");
		redeemed = json.optBoolean("redeemed");
	}
	
	@Override
	public final String toString() {
		return String.format("[Leaderboard: identifier=%s completed=%s redeemed=%s]", 
			identifier, completed, redeemed);
	}
}
