package com.welbelia.player.kiip;

import android.app.Activity;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.welbelia.common.GSPlayerActivity;
import com.welbelia.player.GSMetrics;

import java.util.ArrayList;
import java.util.List;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPResource;
import me.lorlato.api.KPSettings;

import org.apache.http.util.EncodingUtils;

/**
 * Static bridge between the game player and the Kiip manager; all manager calls are posted to the
 * handler given to initialize, so they run on that handler's thread.
 */
public class GSKiipSupport 
{
	public static class ScorePair
	{
		double mScore;
		String mBoard;
		public ScorePair(double score, String board)
		{
			mScore = score;
			mBoard = board;
		}
	}
	private static final String PROVIDER = "kiip";
	private static String mAppKey = null, mAppSecret = null;
	private static Handler mHandler = null;
	private static Activity mContext = null;
	//Various flags to control behavior
	private static boolean mBehaviorCall = false,
							mKiipInitalized = false,
							mKiipStarted = false,
							mKiipDevelopment = false,
							mActiveResource = false;
	
	//Message queue to hold all un-submitted achievements
	private static List<String> mAchievementCache = new ArrayList<String>();
	//Message queue to hold all un-submitted scores
	private static List<ScorePair> mScoreCache = new ArrayList<ScorePair>();
	//Message queue to hold all un-displayed ads
	private static List<KPResource> mResourceQueue = new ArrayList<KPResource>();
	
	//Various method pointers for various functions
	private static final Runnable mInitKiip = new Runnable()
	{
		public void run()
		{
			KPManager _kpManager;
			// The secret arrives Base64-encoded and is decoded to an ASCII string before it
			// reaches KPSettings.
			byte[] decodedData = Base64.decode(mAppSecret, Base64.DEFAULT);
			String decodedSecret = EncodingUtils.getAsciiString(decodedData);
			
			KPSettings settings;
			if(mKiipDevelopment)
			{
				Log.i("KiipInfo", "Kiip running in test mode.");
				// Development mode uses the three-argument settings, which stores 100 in the
				// settings' minutes field instead of -1.
				settings = new KPSettings(mAppKey, decodedSecret, 100);
			}
			else
			{
				settings = new KPSettings(mAppKey, decodedSecret);
			}
			_kpManager = new KPManager(mContext, settings);
			
			// The instance is registered before the session starts, so getInstance-based runnables
			// and isConnected see it from here on.
			KPManager.setInstance(_kpManager);
		    _kpManager.setContext(mContext);
		    _kpManager.setKPViewListener(mViewListener);
		    _kpManager.startSession(mStartSessionListener);
		}
	};
	private static final Runnable mStartSession = new Runnable()
	{
		public void run()
		{
			KPManager _kpManager = KPManager.getInstance();
			if(_kpManager != null)
			{
				_kpManager.setContext(mContext);
				_kpManager.startSession(mStartSessionListener);
			}
		}
	};
	private static final Runnable mEndSession = new Runnable()
	{
		public void run()
		{
			KPManager _kpManager = KPManager.getInstance();
			if(_kpManager != null)
			{
				_kpManager.setContext(mContext);
				_kpManager.endSession(mEndSessionListener);
			}
		}
	};
	private static final Runnable mDestroy = new Runnable()
	{
		public void run()
		{
			KPManager _kpManager = KPManager.getInstance();
			if(_kpManager != null)
			{
				_kpManager.setContext(mContext);
				_kpManager.destroy(null);
			}
		}
	};
	/**
	 * Clears mBehaviorCall first so a post arriving during the flush can schedule another pass
	 * rather than be dropped.
	 */
	private static final Runnable mBehaviorQueue = new Runnable()
	{
		public void run()
		{
			mBehaviorCall = false;
			unlockAchievements();
			postScores();
		}
	};
	private static final Runnable mShowNextResource = new Runnable() 
	{
		public void run()
		{
			// Shows at most one resource at a time; mActiveResource is cleared only by the dismiss
			// callbacks, which repost this runnable. A resource that can't be shown now goes back
			// to the front and waits for the next session start.
			if(mKiipStarted && !mActiveResource && !mResourceQueue.isEmpty())
			{
				KPResource resource = mResourceQueue.remove(0);
				KPManager _kpManager = KPManager.getInstance();
				mActiveResource = _kpManager.showResource(resource);
				if(!mActiveResource)
				{
					mResourceQueue.add(0, resource);
				}
			}
		}
	};
	private static KPManager.KPRequestListener<KPResource> mStartSessionListener = new KPManager.KPRequestListener<KPResource>() 
	{
		@Override
		public void onError(int errorCode, String errorString) 
		{
			Log.e("KiipError", "Start Session Failed: ("+ errorCode +") " + errorString);
			//Try to restart the session
			mHandler.postDelayed(mStartSession, 30000);
		}
		@Override
		public void onFinished(KPManager k, KPResource response) 
		{
			// Cached achievements and scores are flushed only from here, since initialize leaves
			// mBehaviorCall set until this runs.
			mKiipStarted = true;
			if(response != null)
			{
				mResourceQueue.add(response);
			}	
			//Display the first promo on the queue if there is one
			if(mResourceQueue.size() > 0)
			{
				mHandler.post(mShowNextResource);
			}
			//If there are achievements/scores to be submitted, do so now
			if(mAchievementCache.size() > 0 || mScoreCache.size() > 0)
			{
				// The one-second delay gives the session a moment before the cached unlocks and
				// scores go out.
				mHandler.postDelayed(mBehaviorQueue, 1000);
			}
			else
			{
				// Nothing waits to be sent, so later unlocks and scores are posted directly.
				mBehaviorCall = false;
			}
		}		
	};
	private static KPManager.KPRequestListener<KPResource> mEndSessionListener = new KPManager.KPRequestListener<KPResource>() {
		@Override
		public void onError(int errorCode, String errorString) 
		{
			Log.e("KiipError", "End Session Failed: ("+ errorCode +") " + errorString);
		}
		@Override
		public void onFinished(KPManager k, KPResource response) 
		{
			if(response != null)
			{
				mResourceQueue.add(response);
				mHandler.post(mShowNextResource);
			}	
		}
	};
	private static final KPManager.KPRequestListener<KPResource> mRequestListener = new KPManager.KPRequestListener<KPResource>()
	{
		public void onError(int code, String message) 
		{
			Log.e("KiipError", "Request error (" + code + ") " + message);
		}

		public void onFinished(KPManager k, KPResource response) 
		{
			if(response != null)
			{
				mResourceQueue.add(response);
				mHandler.post(mShowNextResource);
			}	
		}
	};
	private static final KPManager.KPViewListener mViewListener = new KPManager.KPViewListener()
	{
		public void onNotificationDidShow(KPResource p)
		{
			GSMetrics.trackAdShown(PROVIDER);
		}
		public void onNotificationDidDismiss(KPResource p, boolean clicked)
		{
			mActiveResource = false;
			if(clicked && p != null)
			{
				// A clicked notification goes back to the front of the queue as fullscreen, so it
				// is shown next in the large form.
				p.position = KPManager.KPPosition.FULLSCREEN;
				//Add the active resource to the front of the queue
				mResourceQueue.add(0, p);
				GSMetrics.trackAdClicked(PROVIDER);
			}
			// The 250 ms delay leaves the dismiss animation time to finish before the next
			// resource appears.
			mHandler.postDelayed(mShowNextResource, 250);
		}
		public void onFullscreenDidShow(KPResource p) 
		{
			((GSPlayerActivity) mContext).pauseGame();
		}
		public void onFullscreenDidDismiss(KPResource p)
		{
			mActiveResource = false;
			((GSPlayerActivity) mContext).resumeGame();
			mHandler.postDelayed(mShowNextResource, 250);
		}		
	};
	
	/**
	 * Callers must run on the handler thread; the cache is cleared only when a manager exists,
	 * otherwise entries wait for the next flush.
	 */
	private static void unlockAchievements()
	{
		KPManager _kpManager = KPManager.getInstance();
		if(_kpManager != null)
		{
			if(mAchievementCache.size() > 0)
			{
				for(int i = 0; i < mAchievementCache.size(); i++)
				{
					String achievementName = mAchievementCache.get(i);
					GSMetrics.trackUpdateAchievement(PROVIDER, achievementName);
					_kpManager.unlockAchievement(achievementName, mRequestListener);
				}
				mAchievementCache.clear();
			}
		}
	}
	
	private static void postScores()
	{
		KPManager _kpManager = KPManager.getInstance();
		if(_kpManager != null)
		{
			if(mScoreCache.size() > 0)
			{
				for(int i = 0; i < mScoreCache.size(); i++)
				{
					String leaderboard = mScoreCache.get(i).mBoard;
					GSMetrics.trackUpdateAchievement(PROVIDER, leaderboard);
					// Scores are truncated to int; for example 12.9 is saved as 12.
					_kpManager.saveLeaderboard(leaderboard, (int)mScoreCache.get(i).mScore, mRequestListener);
				}
				mScoreCache.clear();
			}
		}
	}
	
	/**
	 * Only the first call has effect; later calls keep the original key, secret, activity and
	 * handler.
	 */
	public static void initialize(Activity activity, Handler handler, String appKey, String appSecret)
	{
		if(!mKiipInitalized)
		{
			mKiipInitalized = true;
			//Block direct posting until the session has started; the start listener flushes the caches
			mBehaviorCall = true;
			
			mAppKey = appKey;
			mAppSecret = appSecret;
			mContext = activity;
			mHandler = handler;
			mHandler.post(mInitKiip);
		}
	}
	public static boolean isConnected()
	{
		KPManager _kpManager = KPManager.getInstance();
		return _kpManager != null ? ( _kpManager.isAuthenticated() && _kpManager.isNetworkConnected() ) : false;
	}
	public static void setDevelopment()
	{
		mKiipDevelopment = true;
	}
	public static void unlockAchievement(String achievementID)
	{
		mAchievementCache.add(achievementID);
		//If the kiip manager is already setup and we're not already in the process
		//of posting then initiate the post process
		if(!mBehaviorCall && isConnected())
		{
			mBehaviorCall = true;
			mHandler.post(mBehaviorQueue);
		}
	}
	public static void postScore(double score, String leaderboardID)
	{
		mScoreCache.add(new ScorePair(score, leaderboardID));
		//If the kiip manager is already setup and we're not already in the process
		//of posting then initiate the post process
		if(!mBehaviorCall && isConnected())
		{
			mBehaviorCall = true;
			mHandler.post(mBehaviorQueue);
		}
	}
	/**
	 * Each lifecycle hook updates the context first so the posted runnable binds the manager to
	 * the current activity.
	 */
	public static void onStart(Activity activity)
	{
		if(mKiipInitalized)
		{
			mContext = activity;
			mHandler.post(mStartSession);
		}
	}
	public static void onStop(Activity activity)
	{
		if(mKiipInitalized)
		{
			// Cleared at once so no resource is shown while the session is ending.
			mKiipStarted = false;
			mContext = activity;
			mHandler.post(mEndSession);
		}
	}
	public static void onDestroy(Activity activity)
	{
		if(mKiipInitalized)
		{
			mContext = activity;
			mHandler.post(mDestroy);
		}
	}
}
