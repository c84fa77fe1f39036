/*
 * Finishes loading the notification layout: once the background image arrives, the layout JSON and
 * the bitmap go into the asset store, and the manager's view queue rebinds its notification view
 * to the current activity and handler.
 */
package me.lorlato.api;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import me.lorlato.sdk.api.ImageLoader;
import me.lorlato.sdk.cache.AssetStore;

final class NotificationBackgroundCallback extends ImageLoader.DrawableCallback {
	private NotificationLayoutCallback layoutCallback;
	private JSONObject layout;

    NotificationBackgroundCallback(NotificationLayoutCallback layoutCallback, JSONObject layout) {
		this.layoutCallback = layoutCallback;
		this.layout = layout;
	}

	@Override
	public final void onDrawableLoaded(Drawable drawable) {
		// A null drawable writes nothing and leaves the view as it is.
		if(drawable != null) { 
			AssetStore store = AssetStore.getInstance();
			store.writeString("notification_layout.json", layout.toString());
			store.writeBitmap("notification_bg.png", ((BitmapDrawable)drawable).getBitmap());
			layoutCallback.manager.viewController.rebindNotificationView(layoutCallback.manager.activity,
					layoutCallback.manager.handler);
		}
	}

}
