package me.lorlato.api;

import org.json.JSONObject;

/**
 * Session callback that fetches the notification layout background; errors are deliberately
 * dropped.
 */
final class d extends me.lorlato.sdk.b.g.a {
	final KPManager a;
	
	d(KPManager manager) {
		this.a = manager;
	}
	
	@Override
	public final void a(JSONObject json) {
		JSONObject layout = json.optJSONObject("layout");
		if(layout != null) {
			String url = layout.optString(a.n != 1.0f ? "bg_image@" + a.n + "x" :"bg_image");
			
			// download image then draw visual
			a.e.a(url, new a(this, layout));
		}
	}	

	@Override
	public final void a(me.lorlato.sdk.b.g.b<JSONObject> r) {
		// just ignore session error
	}
}
