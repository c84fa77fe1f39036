/*
 * Shows a reward as a banner in its own application window, sliding in from the top or bottom and
 * hiding itself after the reward's duration. The constructor builds the view tree once: from an
 * app-supplied layout resource when KPManager reports one, otherwise from a cached JSON layout and
 * background image, or from built-in bounds and styles when those are missing or bad. setReward
 * must come before show, which fills the views, adds the container to the WindowManager and posts
 * hideRunnable. hide animates the banner out, and removeFromWindow detaches the container and
 * cancels the pending hide.
 */
package me.lorlato.sdk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPManager.KPPosition;
import me.lorlato.api.KPResource;
import me.lorlato.sdk.api.Reward;
import me.lorlato.sdk.cache.AssetStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationView
{
	/**
	 * onShow is called by show just before the banner is added to the window.
	 */
	public interface NotificationListener
	{
		void onShow(Reward reward);
		void onHide(Reward reward, boolean clicked);
		void onClick();
	}
	
	
	/**
	 * Default offset in dp for the built-in layout: no horizontal shift and 8 dp from the top or
	 * bottom edge.
	 */
	private static final Point defaultOffset = new Point(0, 8);
	
	/**
	 * Built-in bounds in dp: a 304 by 59 banner with icon, title and message placed inside it by
	 * left and top. Each value is scaled by display density before use, so at density 2 the banner
	 * becomes 608 by 118 px.
	 */
	private static final Rect portraitBounds = new Rect(0, 0, 304, 59);
	private static final Rect iconBounds = new Rect(15, 5, 70, 47);
	private static final Rect titleBounds = new Rect(75, 5, 261, 25);
	private static final Rect messageBounds = new Rect(75, 27, 305, 47);
	
	/**
	 * Built-in text styles: a 13 dp red title and an 11 dp dark grey message, both bold, with a
	 * white shadow one unit below. The radius is near zero because a radius of 0 would remove the
	 * shadow.
	 */
	private static final TextStyle titleStyle = new TextStyle(13, Color.argb(255, 255, 0, 0), new TextStyle.Shadow(0.00001f, 0, 1, Color.argb(255, 255, 255, 255)));
	private static final TextStyle messageStyle = new TextStyle(11, Color.argb(255, 37, 37, 37), new TextStyle.Shadow(0.00001f, 0, 1, Color.argb(255, 255, 255, 255)));
	
	/**
	 * Each slide moves a full view height relative to the view itself: the top slides run between
	 * -1 and 0 heights, the bottom ones between 0 and 1. They are static, so every
	 * NotificationView shares these four objects, and show and hide set their 300 ms duration on
	 * each use.
	 */
	private static final Animation hideToTop = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1);
	private static final Animation showFromTop = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
	
	private static final Animation showFromBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0);
	private static final Animation hideToBottom = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1);
	
	/**
	 * Base window params: wrap-content size, not focusable and not touch modal, so key input stays
	 * with the activity and touches outside the banner reach the windows behind it. show adds its
	 * vertical gravity to a copy, never to this object.
	 */
	private final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.WRAP_CONTENT,
		WindowManager.LayoutParams.TYPE_APPLICATION,
		WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		PixelFormat.TRANSLUCENT);
	
	private final Runnable hideRunnable = new HideRunnable(this);
	
	/**
	 * Stays null unless the cached JSON layout is used. The fallback path sets it back to null
	 * even if parsing filled it before failing.
	 */
	public String notificationId = null;
	
	private boolean showing = false;
	Reward reward;
	
	private JSONObject layoutJson;
	private Drawable background;
	
	RelativeLayout container;
	private RelativeLayout contentView;
	private Drawable defaultIcon;
	
	private ImageView iconView;
	private TextView titleView;
	private TextView messageView;
	
	/**
	 * offsetX and offsetY are in px after density scaling. height is the banner height in px; show
	 * adds offsetY to it to size the window.
	 */
	private int offsetX;
	private int offsetY;
	private int height;
	
	WindowManager windowManager;
	private Handler handler;
	NotificationListener listener;
	
	
	public NotificationView(Context context, Handler handler, NotificationListener listener)
	{
		this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		this.handler = handler;
		this.listener = listener;
		
		// Load layout and background image from assets
		AssetStore assetStore = AssetStore.getInstance();
		
		// A missing layout text leaves layoutJson and background null, and unparsable JSON nulls
		// both. Either case sends the default path below into its fallback.
		try
		{
			String layoutText = assetStore.readString("notification_layout.json");
			
			if (layoutText != null)
			{
				layoutJson = new JSONObject(layoutText);
				Bitmap bitmap = assetStore.readBitmap("notification_bg.png");
				background = bitmap == null ? null : new BitmapDrawable(bitmap);
			}
		}
		catch (JSONException e)
		{
			layoutJson = null;
			background = null;
		}
		
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		container = new RelativeLayout(context);
		
		// Icon shown when the reward's resource has no image, taken from the app's drawable named
		// icon.
		defaultIcon = new BitmapDrawable(BitmapFactory.decodeResource(resources, resources.getIdentifier("icon", "drawable", packageName)));
		
		// Setup custom layout if available
		int nvLayout = KPManager.getInstance().getNotificationResource();
		
		// A positive resource id means the app supplies its own banner layout. On that path the
		// offsets stay 0, and show leaves the content margins alone.
		if (nvLayout > 0)
		{
			contentView = (RelativeLayout) LayoutInflater.from(context).inflate(nvLayout, container, false);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
			
			// Banner height for the custom layout is its fixed height plus both vertical margins,
			// e.g. 60 + 4 + 4 = 68 px.
			height = params.topMargin + params.bottomMargin + params.height;
			
			container.addView(contentView);
			
			// The custom layout needs views with these three ids. A missing one is only logged
			// here, but show dereferences all three views.
			iconView = contentView.findViewById(resources.getIdentifier("kp_notification_icon", "id", packageName));
			
			if (iconView == null)
			{
				Log.e("Kiip", "Required ImageView id not found: kp_notification_icon");
			}
			
			titleView = contentView.findViewById(resources.getIdentifier("kp_notification_title", "id", packageName));
			
			if (titleView == null)
			{
				Log.e("Kiip", "Required TextView id not found: kp_notification_title");
			}
			
			messageView = contentView.findViewById(resources.getIdentifier("kp_notification_message", "id", packageName));
			
			if (messageView == null)
			{
				Log.e("Kiip", "Required TextView id not found: kp_notification_message");
			}
		}
		else
		{
			// The built-in layout is used when the layout JSON or the background image is absent,
			// or further down when parsing the JSON throws.
			boolean fallback = (layoutJson == null || background == null);
			
			// Display density converts dp values from the JSON or the constants to px, e.g. a
			// y_offset of 10 at density 1.5 becomes 15.
			DisplayMetrics m = Resources.getSystem().getDisplayMetrics();
			float unit = m.density;
			
			Rect backgroundBounds = null;
			Rect iconBounds = null;
			Rect titleBounds = null;
			Rect messageBounds = null;
			
			TextStyle titleStyle = null;
			TextStyle messageStyle = null;
			
			contentView = new RelativeLayout(context);
			iconView = new ImageView(context);
			titleView = new TextView(context);
			messageView = new TextView(context);
			
			if (!fallback)
			{
				try
				{
					String gravityString = layoutJson.optString("gravity");
					
					JSONObject iconJson = layoutJson.optJSONObject("icon");
					JSONObject titleJson = layoutJson.optJSONObject("title");
					JSONObject messageJson = layoutJson.optJSONObject("message");
					
					backgroundBounds = parseBounds(layoutJson);
					
					contentView.setBackgroundDrawable(background);
					
					notificationId = layoutJson.optString("notification_id");
					
					offsetX = (int) (layoutJson.optInt("x_offset") * unit);
					offsetY = (int) (layoutJson.optInt("y_offset") * unit);
					height = (int) (backgroundBounds.height() * unit);
					
					// Only horizontal gravity comes from the JSON. Any value other than left or
					// right, including a missing one, centers horizontally; show adds TOP or
					// BOTTOM later.
					if ("left".equals(gravityString))
					{
						windowParams.gravity = Gravity.LEFT;
					}
					else if ("right".equals(gravityString))
					{
						windowParams.gravity = Gravity.RIGHT;
					}
					else if ("center_horizontal".equals(gravityString))
					{
						windowParams.gravity = Gravity.CENTER_HORIZONTAL;
					}
					else
					{
						windowParams.gravity = Gravity.CENTER_HORIZONTAL;
					}
					
					// Each element is optional: a missing icon, title or message object leaves its
					// bounds null, and that view is never added.
					iconBounds = iconJson == null ? null : parseBounds(iconJson);
					
					if (titleJson != null)
					{
						titleBounds = parseBounds(titleJson);
						titleStyle = new TextStyle(titleJson);
					}
					
					if (messageJson != null)
					{
						messageBounds = parseBounds(messageJson);
						messageStyle = new TextStyle(messageJson);
					}
				}
				catch (JSONException e)
				{
					// Reached when a required key is missing, such as width or height in
					// parseBounds, or text or size in TextStyle. Both cached assets are then
					// deleted from the store, and the built-in layout is used.
					fallback = true;
					
					assetStore.delete("notification_layout.json");
					assetStore.delete("notification_bg.png");
				}
			}
			
			if (fallback)
			{
				// Cleared because the parse above may have set it before the exception was thrown.
				notificationId = null;
				
				contentView.setBackgroundResource(resources.getIdentifier("kp_notification_bg_portrait", "drawable", packageName));
				
				// show ORs TOP or BOTTOM onto this and keeps the horizontal centering.
				windowParams.gravity = Gravity.CENTER;
				
				backgroundBounds = portraitBounds;
				
				offsetX = (int) (defaultOffset.x * unit);
				offsetY = (int) (defaultOffset.y * unit);
				height = (int) (backgroundBounds.height() * unit);
				
				iconBounds = NotificationView.iconBounds;
				titleBounds = NotificationView.titleBounds;
				messageBounds = NotificationView.messageBounds;
				titleStyle = NotificationView.titleStyle;
				messageStyle = NotificationView.messageStyle;
			}
			
			// The content view takes the background's size in px, and each child is placed by left
			// and top margins. For example, at density 2 the built-in icon is 110 by 84 px at 30,
			// 10.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (backgroundBounds.width() * unit), (int) (backgroundBounds.height() * unit));
			
			container.addView(contentView, params);
			
			if (iconBounds != null)
			{
				params = new RelativeLayout.LayoutParams((int) (iconBounds.width() * unit), (int) (iconBounds.height() * unit));
				
				params.leftMargin = (int) (iconBounds.left * unit);
				params.topMargin = (int) (iconBounds.top * unit);
				
				contentView.addView(iconView, params);
			}
			
			if (titleBounds != null)
			{
				params = new RelativeLayout.LayoutParams((int) (titleBounds.width() * unit), (int) (titleBounds.height() * unit));
				
				params.leftMargin = (int) (titleBounds.left * unit);
				params.topMargin = (int) (titleBounds.top * unit);
				
				// titleStyle is non-null whenever titleBounds is, because both come from the same
				// JSON object or both from the constants.
				TextStyle.applyStyle(titleView, titleStyle);
				
				contentView.addView(titleView, params);
			}
			
			if (messageBounds != null)
			{
				params = new RelativeLayout.LayoutParams((int) (messageBounds.width() * unit), (int) (messageBounds.height() * unit));
				
				params.leftMargin = (int) (messageBounds.left * unit);
				params.topMargin = (int) (messageBounds.top * unit);
				
				TextStyle.applyStyle(messageView, messageStyle);
				
				contentView.addView(messageView, params);
			}
		}
		
		// touchListener and clickListener are declared at the bottom, but field initializers run
		// before the constructor body, so both are already set here.
		contentView.setOnTouchListener(touchListener);
		contentView.setOnClickListener(clickListener);
	}
	
	
	public final void show()
	{
		// Does nothing while the banner is already showing or before setReward has supplied a
		// reward.
		if (!showing && reward != null)
		{
			showing = true;
			
			KPResource resource = reward.getResource();
			
			// Any position other than NOTIFICATION_TOP_CENTER gives a bottom banner, including
			// FULLSCREEN, which RewardOverlay.show writes into the same resource.
			int gravity = resource.position == KPPosition.NOTIFICATION_TOP_CENTER ? Gravity.TOP : Gravity.BOTTOM;
			
			listener.onShow(reward);
			
			iconView.setImageDrawable(resource.image == null ? defaultIcon : resource.image);
			titleView.setText(resource.title);
			messageView.setText(resource.message);
			
			// Only the built-in layouts get their margins reset here. offsetY becomes the top
			// margin for a top banner or the bottom margin otherwise, keeping the banner that far
			// from the screen edge.
			if (KPManager.getInstance().getNotificationResource() <= 0)
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
				
				layoutParams.setMargins(0, 0, 0, 0);
				
				if ((gravity & Gravity.TOP) == Gravity.TOP)
				{
					layoutParams.topMargin = offsetY;
				}
				else
				{
					layoutParams.bottomMargin = offsetY;
				}
				
				contentView.setLayoutParams(layoutParams);
			}
			
			// A fresh copy keeps windowParams unchanged, so one show's vertical gravity never
			// carries into the next. The window is offsetY taller than the banner to hold the
			// margin, e.g. 118 + 16 = 134 px at density 2 with the built-in layout.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			
			params.copyFrom(windowParams);
			
			params.gravity |= gravity;
			params.x = offsetX;
			params.height = height + offsetY;
			
			windowManager.addView(container, params);
			
			Animation anim = resource.position == KPPosition.NOTIFICATION_TOP_CENTER ? showFromTop : showFromBottom;
			
			anim.setDuration(300);
			
			contentView.startAnimation(anim);
			
			// Auto-hide after the reward's duration. hide and removeFromWindow remove this post.
			handler.postDelayed(hideRunnable, reward.getDuration());
		}
	}
	
	/**
	 * Acts only while showing and clears the flag at once, so repeated calls do nothing. The
	 * container stays attached when this returns, and clicked is passed on to
	 * HideAnimationListener.
	 */
	public final void hide(boolean clicked)
	{
		if (showing)
		{
			showing = false;
			
			handler.removeCallbacks(hideRunnable);
			
			// The direction is read from the reward's position at hide time, so it matches show's
			// choice only if the position did not change in between.
			Animation anim = reward.getResource().position == KPPosition.NOTIFICATION_TOP_CENTER ? hideToTop : hideToBottom;
			
			anim.setDuration(300);
			
			contentView.startAnimation(anim);
			
			anim.setAnimationListener(new HideAnimationListener(this, anim, clicked));
		}
	}
	
	/**
	 * Removes the container only if it is attached, so this works whether or not show ran. It also
	 * resets showing and cancels the pending auto-hide.
	 */
	public final void removeFromWindow()
	{
		if (container.getParent() != null)
		{
			windowManager.removeView(container);
		}
		
		showing = false;
		
		handler.removeCallbacks(hideRunnable);
	}
	
	
	public final void setReward(Reward reward)
	{
		this.reward = reward;
	}
	
	
	/**
	 * width and height are required and throw when missing; x and y default to 0. For example,
	 * {x:75, y:5, width:186, height:20} gives Rect(75, 5, 261, 25).
	 */
	private static Rect parseBounds(JSONObject json) throws JSONException
	{
		Rect bounds = new Rect(0, 0, json.getInt("width"), json.getInt("height"));
		
		bounds.offsetTo(json.optInt("x"), json.optInt("y"));
		
		return bounds;
	}
	
	
	private final View.OnTouchListener touchListener = new TouchListener(this);
	private final View.OnClickListener clickListener = new ClickListener(this);
}
