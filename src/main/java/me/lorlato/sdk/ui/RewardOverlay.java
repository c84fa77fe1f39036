/*
 * Shows a reward's web page in a full-window overlay over an activity. The overlay has a dimmed
 * backdrop, a loading box with spinner, text and close button, and a WebView kept hidden until the
 * page loads. show posts two timers on the shared handler: the close-button fade-in after 4 s and
 * the load timeout after 30 s. PageWebViewClient cancels both and reveals the WebView once the
 * reward URL finishes; the timeout instead opens an error dialog whose buttons hide or retry.
 * State makes show and hide each act once per cycle, and release tears the views down.
 */
package me.lorlato.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.lorlato.api.KPManager.KPPosition;
import me.lorlato.api.KPResource;
import me.lorlato.sdk.api.Reward;
import me.lorlato.sdk.web.KiipWebView;

public final class RewardOverlay
{
	/**
	 * onClicked fires when show starts, onLoaded once the reward page finishes, and onDismiss on
	 * every hide. onClose fires only from the close button, before its hide, and onError when the
	 * load timeout fires.
	 */
	public interface OverlayListener
	{
		void onClicked(Reward reward);
		
		void onLoaded(Reward reward);
		void onDismiss(Reward reward);
		
		void onClose(Reward reward);
		void onError(Reward reward);
	}
	
	
	/**
	 * READY allows show; SHOWING allows hide, which returns to READY.
	 */
	private enum State
	{
		READY,
		SHOWING
	}
	
	
	/**
	 * This three-argument form gives a match-parent application window; its only possible flag is
	 * fullscreen, added by the constructor.
	 */
	private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.TYPE_APPLICATION,
		0,
		PixelFormat.TRANSLUCENT);
	
	private State state = State.READY;
	
	/**
	 * Package-visible so PageWebViewClient, RetryClickListener and hide can remove or repost them
	 * on the same handler.
	 */
	final Runnable showCloseRunnable = new FadeInRunnable(this);
	final Runnable timeoutRunnable = new TimeoutRunnable(this);
	
	private final View.OnKeyListener keyListener = new BackKeyListener(this);
	private final View.OnClickListener closeListener = new CloseClickListener(this);
	
	Handler handler;
	OverlayListener callback;
	
	/**
	 * Set in show and read by PageWebViewClient to compute the reported load time.
	 */
	long startTime;
	
	Reward reward;
	
	private WindowManager windowManager;
	private RelativeLayout rootLayout;
	private FrameLayout dimView;
	
	RelativeLayout loadingLayout;
	private TextView loadingText;
	
	ImageButton closeButton;
	
	KiipWebView webView;
	
	AlertDialog errorDialog;
	
	
	public RewardOverlay(Activity activity, Handler handler, OverlayListener callback)
	{
		// Window
		windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
		
		this.handler = handler;
		this.callback = callback;
		
		// Fullscreen
		if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
		{
			// Copies the activity's fullscreen flag so the overlay window matches a fullscreen
			// activity.
			windowParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		
		// Resources
		Resources resources = activity.getResources();
		String packageName = activity.getPackageName();
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		float unit = m.density;
		
		// Close button image and dimmed background layout
		BitmapDrawable closeImage = new BitmapDrawable(BitmapFactory.decodeResource(resources, resources.getIdentifier("kp_close", "drawable", packageName)));
		
		rootLayout = new RelativeLayout(activity);
		// The back-key listener is set on both the root and the WebView, because keys go to
		// whichever of them has focus.
		rootLayout.setOnKeyListener(keyListener);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		dimView = new FrameLayout(activity);
		// The black backdrop starts invisible; show fades it to 30% alpha.
		dimView.setBackgroundColor(Color.BLACK);
		dimView.setVisibility(View.INVISIBLE);
		
		rootLayout.addView(dimView, params);
		
		// Resources
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Loading Layout
		BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeResource(resources, resources.getIdentifier("kp_spinner_bg", "drawable", packageName)));
		
		loadingLayout = new RelativeLayout(activity);
		
		RelativeLayout relativeLayout = new RelativeLayout(activity);
		
		// The loading box is sized in dp, e.g. 182 by 114 becomes 273 by 171 px at density 1.5.
		// The 60 dp spinner sits 13 dp from its top and the text 72 dp down.
		loadingLayout.addView(relativeLayout, (int) (182 * unit), (int) (114 * unit));
		
		relativeLayout.setBackgroundDrawable(background);
		
		params = new RelativeLayout.LayoutParams((int) (60 * unit), (int) (60 * unit));
		
		params.topMargin = (int) (13 * unit);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		ProgressBar progressBar = new ProgressBar(activity);
		
		progressBar.setPadding((int) (14 * unit), (int) (14 * unit), (int) (14 * unit), (int) (14 * unit));
		
		relativeLayout.addView(progressBar, params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params.topMargin = (int) (72 * unit);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		loadingText = new TextView(activity);
		loadingText.setTextColor(Color.RED);
		loadingText.setTextSize(12);
		loadingText.setTypeface(null, Typeface.BOLD);
		loadingText.setSingleLine();
		
		relativeLayout.addView(loadingText, params);
		loadingLayout.setVisibility(View.GONE);
		
		// The 32 by 36 dp close button lives in the loading layout rather than the root, so it
		// shows only with the loading box. show hides it until FadeInRunnable reveals it.
		params = new RelativeLayout.LayoutParams((int) (32 * unit), (int) (36 * unit));
		
		closeButton = new ImageButton(activity);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setBackgroundDrawable(closeImage);
		closeButton.setOnClickListener(closeListener);
		
		loadingLayout.addView(closeButton, params);
		
		rootLayout.addView(loadingLayout, centerParams);
		
		// Web view
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		webView = new KiipWebView(activity);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setOnKeyListener(keyListener);
		// PageWebViewClient decides when the page counts as loaded and handles the in-page close
		// link.
		webView.setWebViewClient(new PageWebViewClient(this));
		
		rootLayout.addView(webView, params);
		
		// Error display
		DialogInterface.OnClickListener dismissHandler = new DismissClickListener(this);
		DialogInterface.OnClickListener retryHandler = new RetryClickListener(this);
		
		// Not cancelable, so the user must pick Dismiss, which hides, or Try Again, which restarts
		// the timeout and reloads.
		errorDialog = new AlertDialog.Builder(activity)
				.setTitle("Kiip")
				.setMessage("Unable to load")
				.setPositiveButton("Dismiss", dismissHandler)
				.setNegativeButton("Try Again", retryHandler)
				.setCancelable(false)
				.create();
	}
	
	
	/**
	 * Removes the window if attached, detaches every child, destroys the WebView and drops the
	 * listeners. A destroyed WebView cannot load pages, so this call belongs after the last show.
	 */
	public final void release()
	{
		// Window
		if (rootLayout.getParent() != null)
		{
			windowManager.removeView(rootLayout);
		}
		
		// Release child views
		rootLayout.removeAllViews();
		
		// Release web view
		webView.setOnKeyListener(null);
		webView.destroy();
		
		// Release listeners
		rootLayout.setOnKeyListener(null);
		closeButton.setOnClickListener(null);
	}
	
	
	public final void show()
	{
		// Needs a reward from setReward and the READY state; a second call while showing does
		// nothing.
		if (reward != null && state == State.READY)
		{
			state = State.SHOWING;
			
			KPResource resource = reward.getResource();
			// Writes into the shared resource; NotificationView reads the same field to pick its
			// slide direction.
			resource.position = KPPosition.FULLSCREEN;
			
			callback.onClicked(reward);
			
			startTime = System.currentTimeMillis();
			
			// Both timers are canceled by onPageFinished for the reward URL or by hide. Otherwise
			// the close button appears at 4 s and the error dialog at 30 s.
			handler.postDelayed(showCloseRunnable, 4000L);
			handler.postDelayed(timeoutRunnable, 30000L);
			
			// Setup and animate the loading animations
			AlphaAnimation alpha = new AlphaAnimation(0, 0.3f);
			
			alpha.setDuration(300);
			// fillAfter keeps the 0.3 alpha after the 300 ms fade ends.
			alpha.setFillAfter(true);
			
			dimView.startAnimation(alpha);
			
			String message = reward.getLoadingMessage();
			
			// Default text used when the reward has no loading message.
			loadingText.setText(message == null ? "loading your kiip reward" : message);
			loadingLayout.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			// The root is attached and focused before the page load starts, so the back-key
			// listener is in place while loading.
			windowManager.addView(rootLayout, windowParams);
			rootLayout.requestFocus();
			webView.loadUrl(reward.getUrl());
		}
	}
	public final void hide()
	{
		// Acts only while SHOWING, so the back key, close button, Dismiss and the close link can
		// each call it without a second onDismiss.
		if (state == State.SHOWING)
		{
			handler.removeCallbacks(timeoutRunnable);
			handler.removeCallbacks(showCloseRunnable);
			
			if (rootLayout.getParent() != null)
			{
				windowManager.removeView(rootLayout);
			}
			
			try
			{
				webView.stopLoading();
			}
			catch (NullPointerException e) {}
			
			// Returns to READY before onDismiss, so a show from inside the callback is accepted.
			state = State.READY;
			
			callback.onDismiss(reward);
		}
	}
	
	
	public final void setReward(Reward reward)
	{
		this.reward = reward;
	}
}
