package me.lorlato.api;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Caches a downloaded notification background and its layout, then reapplies the view helper.
 */
final class a extends me.lorlato.sdk.b.b.a {
	private d b;
	private JSONObject a_3;

    a(d sessionHandler, JSONObject layout) {
		this.b = sessionHandler;
		this.a_3 = layout;
	}

	@Override
	public final void a(Drawable drawable) {
		// A failed download (null drawable) leaves the cached layout as it was.
		if(drawable != null) { 
			me.lorlato.sdk.k.a store = me.lorlato.sdk.k.a.a();
			store.a("notification_layout.json", a_3.toString());
			store.a("notification_bg.png", ((BitmapDrawable)drawable).getBitmap());
			b.a.j.a((Context)b.a.f, (Handler)b.a.c);
		}
	}

}
