package com.welbelia.player;

import android.util.Log;

/**
 * Records the player's ad and achievement events in the app's log.
 */
public class GSMetrics
{
	private static final String TAG = "GSMetrics";

	/**
	 * Each event is one info line under the GSMetrics tag, with the provider name first.
	 */
	public static void trackAdShown(String provider)
	{
		Log.i(TAG, provider + ": ad shown");
	}
	public static void trackAdClicked(String provider)
	{
		Log.i(TAG, provider + ": ad clicked");
	}
	public static void trackUpdateAchievement(String provider, String name)
	{
		Log.i(TAG, provider + ": achievement updated: " + name);
	}
}
