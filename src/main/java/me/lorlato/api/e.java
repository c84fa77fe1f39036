package me.lorlato.api;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/**
 * Builds and shows a reward once its image is downloaded; the elapsed time since construction is
 * recorded on it.
 */
final class e extends me.lorlato.sdk.b.b.a {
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
	public final void a(Drawable drawable) {
		me.lorlato.sdk.b.e reward = new me.lorlato.sdk.b.e(b, drawable);
        reward.a(System.currentTimeMillis() - a);
        d.j.a(reward);
		KPResource resource = reward.d();
		// With no listener the resource is shown directly; otherwise the listener decides whether
		// to show it.
		if(c != null) {
			c.onFinished(d, resource);
		} else {
			d.showResource(resource);
		}
	}

}
