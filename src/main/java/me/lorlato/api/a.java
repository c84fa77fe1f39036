package me.lorlato.api;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.json.JSONObject;

import me.lorlato.sdk.api.ImageLoader;
import me.lorlato.sdk.cache.AssetStore;

/**
 * Caches a downloaded notification background and its layout, then reapplies the view helper.
 */
final class a extends ImageLoader.DrawableCallback {
	private d b;
	private JSONObject a_3;

    a(d sessionHandler, JSONObject layout) {
		this.b = sessionHandler;
		this.a_3 = layout;
	}

	@Override
	public final void onDrawableLoaded(Drawable drawable) {
		// A failed download (null drawable) leaves the cached layout as it was.
		if(drawable != null) { 
			AssetStore store = AssetStore.getInstance();
			store.writeString("notification_layout.json", a_3.toString());
			store.writeBitmap("notification_bg.png", ((BitmapDrawable)drawable).getBitmap());
			b.a.j.rebindNotificationView((Context)b.a.f, (Handler)b.a.c);
		}
	}

}
