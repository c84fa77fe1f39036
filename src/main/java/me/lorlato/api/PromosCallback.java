/*
 * Turns the active-promos reply into a list of string maps, one per promo, for the getActivePromos
 * listener, and passes any error on as a code and a message.
 */
package me.lorlato.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

final class PromosCallback extends SessionClient.Callback {
	private KPManager manager;
	private KPManager.KPRequestListener listener;

    PromosCallback(KPManager manager, KPManager.KPRequestListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public final void onSuccess(JSONObject json) {
		JSONArray promoNodes = json.optJSONArray("promos");
		List<Map<String, String>> promos = new ArrayList<Map<String,String>>();
		// A reply without a "promos" array gives an empty list.
		for(int i = 0; promoNodes != null && i < promoNodes.length(); i++) {
			JSONObject node = promoNodes.optJSONObject(i);
			Map<String, String> map = new HashMap<String, String>();
			// optString gives an empty string for a missing key, so every map holds all five keys.
			map.put("id", node.optString("id"));
			map.put("url", node.optString("url"));
			map.put("title", node.optString("title"));
			map.put("message", node.optString("message"));
			map.put("notification_url", node.optString("notification_url"));
			promos.add(map);
		}
		// Unlike the other callbacks, this calls the listener without a null check; KPManager only
		// builds this callback when a listener is given.
		listener.onFinished(manager, promos);
	}

	@Override
	public final void onError(SessionClient.Response<JSONObject> response) {
		listener.onError(response.getCode(), response.getBody().optString("message"));
	}
}
