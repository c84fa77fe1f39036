/*
 * Asks for the background image of the notification layout once KPManager.fetchNotificationLayout
 * gets a layout back, and ignores errors.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

final class NotificationLayoutCallback extends SessionClient.Callback {
	final KPManager manager;
	
	NotificationLayoutCallback(KPManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onSuccess(JSONObject json) {
		JSONObject layout = json.optJSONObject("layout");
		if(layout != null) {
			String url = layout.optString(manager.density != 1.0f ? "bg_image@" + manager.density + "x" :"bg_image");
			
			// download image then draw visual
			manager.imageLoader.loadDrawable(url, new NotificationBackgroundCallback(this, layout));
		}
	}	

	@Override
	public final void onError(SessionClient.Response<JSONObject> r) {
		// just ignore session error
	}
}
