package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

/**
 * Session callback that fetches the notification layout background; errors are deliberately
 * dropped.
 */
final class d extends SessionClient.Callback {
	final KPManager a;
	
	d(KPManager manager) {
		this.a = manager;
	}
	
	@Override
	public final void onSuccess(JSONObject json) {
		JSONObject layout = json.optJSONObject("layout");
		if(layout != null) {
			String url = layout.optString(a.n != 1.0f ? "bg_image@" + a.n + "x" :"bg_image");
			
			// download image then draw visual
			a.e.loadDrawable(url, new a(this, layout));
		}
	}	

	@Override
	public final void onError(SessionClient.Response<JSONObject> r) {
		// just ignore session error
	}
}
