package me.lorlato.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import me.lorlato.sdk.api.ImageLoader;
import me.lorlato.sdk.api.ResourceQueue;
import me.lorlato.sdk.api.SessionClient;
import me.lorlato.sdk.cache.AssetStore;

/**
 * Single-session client: one shared instance, state reset by destroy, requests ignored until
 * authenticated.
 */
public final class KPManager {
	
	public static final int VERSION_CODE = 11;
	public static final String VERSION_NAME = "1.0.10-1 2011-11-22";
	
	/**
	 * Set by setInstance and cleared by destroy.
	 */
	private static KPManager instance;
	
	public final static void setInstance(KPManager manager) {
		instance = manager;
	}
	
	public final static KPManager getInstance() {
		return instance;
	}
	
	public static interface KPRequestListener<T>
	{
		public void onFinished(KPManager manager, T response);
		public void onError(int code, String message);
	}
	
	public static interface KPResourceListener
	{
		public void onReward(KPManager manager, String message, KPResource resource);
		public void onPromo(KPManager manager, KPResource resource);
	}
	
	public static interface KPViewListener
	{		
		public void onNotificationDidShow(KPResource resource);
		public void onNotificationDidDismiss(KPResource resource, boolean clicked);
		
		public void onFullscreenDidShow(KPResource resource);
		public void onFullscreenDidDismiss(KPResource resource);
	}
	
	public static enum KPPosition {
		NOTIFICATION_TOP_CENTER, NOTIFICATION_BOTTOM_CENTER, FULLSCREEN,
	}
	
	final Handler handler;
	
	ResourceQueue viewController;
	
	final SessionClient session;
	final ImageLoader imageLoader;
	
	Activity activity;
	float density;
	
	Map<String, Achievement> achievements;
	Map<String, Leaderboard> leaderboards;
	
	KPViewListener viewListener;

    public interface a { }
	
	public interface b { }
	
	private a swarmListener;
	
	private b contentListener;
	
	private int notificationResource = -1;

    private final Context context;

    /**
     * True while a start request is in flight or a session is held; guarded by startLock so startSession
     * runs at most once at a time.
     */
    volatile boolean startPending = false;

    private Object startLock = new Object();
	
	/**
	 * Creates a new KPManager. Calling other methods will have no effect
	 * until a session has been started successfully.
	 */
	public KPManager(Context context, KPSettings settings) {
        this.context = context.getApplicationContext();
		this.handler = new Handler();
		this.session = new SessionClient(context, settings)
			.setUserAgent(userAgent(context));
		this.imageLoader = new ImageLoader();
		this.achievements = new HashMap<String, Achievement>();
		this.leaderboards = new HashMap<String, Leaderboard>();
		this.density = context.getResources().getDisplayMetrics().density;
        AssetStore.setInstance(new AssetStore(context, "kiip"));
	}

	/**
	 * Routes a reward node to an image download followed by display; without a reward the listener
	 * finishes with null.
	 */
	static boolean fetchRewards(KPManager manager, JSONObject json, KPRequestListener listener) {
		JSONObject rewardNode = json.optJSONObject("reward");
		if(rewardNode != null) {
			String url = !rewardNode.isNull("notification_url") ?
                    rewardNode.optString("notification_url") : null;
			manager.imageLoader.loadDrawable(url, new RewardImageCallback(manager, rewardNode, listener));
			return true;
		}
		if(listener != null) {
			listener.onFinished(manager, null);
		}
		return false;
	}

	static void fetchNotificationLayout(KPManager manager) {
		manager.session.fetchNotificationLayout(new NotificationLayoutCallback(manager));
	}

	/**
	 * Clears the in-flight flag so a later startSession can run again.
	 */
	static boolean clearStartPending(KPManager manager) {
		manager.startPending = false;
		return false;
	}

	public final KPManager setKPViewListener(KPViewListener listener) {
		this.viewListener = listener;
		return this;
	}

    public final KPManager setSwarmListener(a listener) {
        this.swarmListener = listener;
        return this;
    }

    public final KPManager setContentListener(b listener) {
        this.contentListener = listener;
        return this;
    }
	
	private ResourceQueue.ViewListener viewEventReporter = new ViewEventReporter(this);
	
	public final void setContext(Activity activity) {
		// Rebinding the same activity is a no-op; a null activity throws here.
		if(activity.equals(this.activity)) {
			return;
		}
		
		this.activity = activity;
		setInterfaceOrientation(activity.getResources().getConfiguration().orientation);
		if(viewController == null) {
			viewController = new ResourceQueue(activity, handler, viewEventReporter);
		} else {
			// An existing view helper is torn down and reattached to the new activity rather than
			// replaced.
			viewController.reset();
			viewController.init(activity, handler);
			viewController.showNext();
		}
	}

    public final KPManager setNotificationResource(int resource) {
        this.notificationResource = resource;
        return this;
    }

    public final int getNotificationResource() {
        return notificationResource;
    }
	
	
	/**
	 * Asynchronously starts a session. Calling other methods will have no effect
	 * until a session has been started successfully.
	 * @param listener event handler to fire after processing
	 * @return instance of manage to support method chaining
	 */
	public final KPManager startSession(KPRequestListener<KPResource> listener, String... tags) {
		return requestSession(listener, tags);
	}

    private KPManager requestSession(KPRequestListener<KPResource> listener, String... tags) {
        synchronized (startLock) {
            // A second call while a start is pending or active returns without calling the
            // listener.
            if (startPending) return this;
            startPending = true;
        }

        // If already authenticated nothing is sent, and the listener is never called.
        if(!isAuthenticated()) {
            session.startSession(new SessionRequestCallback(this, listener), tags);
        }
        return this;
    }
	
	/**
	 * Ends the session. Calling other methods will have no effect until
	 * a new session is started successfully.
	 * @param listener event handler to fire after processing
	 */
	public final void endSession(KPRequestListener<?> listener) {
		if(isAuthenticated()) {
			PlainRequestCallback cb = listener != null ? new PlainRequestCallback(this, listener) : null;
			session.endSession(cb);
            // Clearing the session token makes isAuthenticated false right away, without waiting
            // for the server reply.
            session.sessionToken = null;
		}
	}
	
	/**
	 * Clears the state of KPManager and ends session if active. Use when Activity
	 * onDestroy is called.
	 */
	public final void destroy(KPRequestListener<?> listener) {
		endSession(listener);
		// Requires a prior setContext; otherwise viewController is null and this throws.
		viewController.reset();
		activity = null;
		// Afterwards getInstance returns null, so callers guarded by a null check stop calling in.
		instance = null;
	}
	
	/**
	 * Passes the user's location to the session when one is active.
	 * @param location where the user currently is.
	 * @param listener event handler to fire after processing
	 */
	public final void setUserLocation(Location location, KPRequestListener<?> listener) {
		if(isAuthenticated() && location != null) {
			NullSafeRequestCallback cb = new NullSafeRequestCallback(this, listener);
			session.updateLocation(location, cb);
		}
	}
	
	/**
	 * Passes user information to the session when one is active.
	 * @param json
	 */
	public final void setUserInfo(Map<String, String> json) {
		if(isAuthenticated()) {
			session.sendSessionInfo(json);
		}
	}	
	
	/**
	 * Unlocks an achievement. Unknown ids report an error, already redeemed
	 * achievements finish without a resource.
	 * @param achievementId identifier of the achievement to unlock
	 * @param listener event handler to fire after processing
	 * @param tags list of tags to match
	 */
	public final void unlockAchievement(String achievementId, KPRequestListener<KPResource> listener, String... tags) {
		if(isAuthenticated()) {
			Achievement achievement = achievements.get(achievementId);
			if(achievement == null) { // achievement ID not found
				// The listener must be non-null here, unlike the network path, which checks for
				// null.
				listener.onError(0, "Invalid achievement_id: " + achievementId);
			} else if(achievement.redeemed) { // already redeemed, don't call again
				listener.onFinished(this, null);
			} else { // call to unlock achievement
				AchievementCallback cb = new AchievementCallback(this, listener);
				session.unlockAchievement(achievementId, cb, tags);
			}
		}
	}
	
	/**
	 * Saves score to the leaderboard specified by the leaderboard id.
	 * @param leaderboardId identifier of the leaderboard to save
	 * @param score current score
	 * @param listener event handler to fire after processing
	 * @param tags list of tags to match
	 */
	public final void saveLeaderboard(String leaderboardId, int score, KPRequestListener<KPResource> listener, String... tags) {
		if(isAuthenticated()) {
			Leaderboard leaderboard = leaderboards.get(leaderboardId);
			if(leaderboard == null) { // leaderboard id not found
				listener.onError(0, "Invalid leaderboard_id: " + leaderboardId);
			} else if(leaderboard.redeemed) { // already redeemed, don't call again
				listener.onFinished(this, null);
			} else { // call to save leaderboard score
				ScoreCallback cb = new ScoreCallback(this, listener);
				session.submitScore(leaderboardId, score, cb, tags);
			}
		}
	}
	
	/**
	 * Fetches the currently active promos.
	 * @param listener event handler to fire after processing
	 */
	public final void getActivePromos(KPRequestListener<List<Map<String, String>>> listener) {
		if(isAuthenticated()) {
			PromosCallback cb = listener != null ? new PromosCallback(this, listener) : null;
			session.fetchActivePromos(cb);
		}
	}
	
	/**
	 * Shows a resource unless there is no activity or it is finishing.
	 * @param resource the resource to display
	 */
	public final boolean showResource(KPResource resource) {
		// Returns false without queueing when no activity is bound or it is finishing.
		if(activity == null || activity.isFinishing()) {
			return false;
		} else {
			return viewController.push(resource);
		}
	}

    public final void setInterfaceOrientation(int interfaceOrientation) {
        switch(interfaceOrientation) {
            case Configuration.ORIENTATION_UNDEFINED:
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_SQUARE:
                session.orientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                session.orientation = "landscape";
                break;
            default:
                // Any orientation value outside these four throws.
                throw new RuntimeException("Invalid Orientation");
        }
    }
	
	/**
	 * Returns true if phone/tablet is connected to the internet
	 * to make remote calls.
	 */
	public final boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
	}

    public final boolean isAuthenticated() {
        // The session token marks authentication; endSession and session errors clear it.
        return session.sessionToken != null;
    }

    private static final String userAgent(Context context) {
        // If the package lookup fails, the user agent carries an empty name, version -1 and an
        // empty short version.
        String packageName = "";
        int packageVersion = -1;
        String packageShortVersion = "";

        try {
            packageName = context.getPackageName();
            packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            packageShortVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // squelch
        }

        return "Android "+Build.VERSION.RELEASE+"; "+
                Locale.getDefault().toString()+"; "+
                Build.MODEL+"/"+Build.DEVICE+"; "+
                packageName+" "+packageVersion+" "+packageShortVersion+
                "; Kiip/Java "+KPManager.VERSION_CODE+" "+KPManager.VERSION_NAME;
    }
}
