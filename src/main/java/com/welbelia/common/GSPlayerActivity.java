/*
 * Launcher activity whose whole content is a single TextView showing the game state. onCreate
 * marks the game running, switches the rewards support into development mode when the resource
 * flag asks for it, and then initializes that support with a main-thread handler and the key and
 * secret read from resources. The start, stop and destroy callbacks forward to the support class.
 * pauseGame and resumeGame only swap the label text.
 */
package com.welbelia.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.welbelia.player.R;
import com.welbelia.player.kiip.GSKiipSupport;

/**
 * The player's launcher activity: it starts the rewards bridge with the app's key and secret and
 * shows whether the game runs or is paused.
 */
public class GSPlayerActivity extends Activity
{
	private TextView mGameState;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mGameState = new TextView(this);
		setContentView(mGameState);
		// Sets the label before any rewards code runs, so the view never starts out empty.
		resumeGame();

		if(getResources().getBoolean(R.bool.rewards_development))
		{
			GSKiipSupport.setDevelopment();
		}
		// The handler is bound to the main looper, so anything posted to it runs on the UI thread.
		GSKiipSupport.initialize(this, new Handler(Looper.getMainLooper()),
				getString(R.string.rewards_app_key), getString(R.string.rewards_app_secret));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GSKiipSupport.onStart(this);
	}

	@Override
	protected void onStop()
	{
		GSKiipSupport.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		GSKiipSupport.onDestroy(this);
		super.onDestroy();
	}

	public void pauseGame()
	{
		mGameState.setText(R.string.game_paused);
	}

	public void resumeGame()
	{
		mGameState.setText(R.string.game_running);
	}
}
