package me.lorlato.api;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import me.lorlato.sdk.api.ImageLoader;
import me.lorlato.sdk.api.Reward;

/**
 * Builds and shows a reward once its image is downloaded; the elapsed time since construction is
 * recorded on it.
 */
final class e extends ImageLoader.DrawableCallback {
	private KPManager d;
	private JSONObject b;
	private KPManager.KPRequestListener c;
    private long a;
	
	e(
        KPManager manager, JSONObject layout, KPManager.KPRequestListener listener) {
        this.a = System.currentTimeMillis();
		this.d = manager;
		this.b = layout;
		this.c = listener;
	}
	
	@Override
	public final void onDrawableLoaded(Drawable drawable) {
		Reward reward = new Reward(b, drawable);
        reward.setNotificationTime(System.currentTimeMillis() - a);
        d.j.register(reward);
		KPResource resource = reward.getResource();
		// With no listener the resource is shown directly; otherwise the listener decides whether
		// to show it.
		if(c != null) {
			c.onFinished(d, resource);
		} else {
			d.showResource(resource);
		}
	}

}
