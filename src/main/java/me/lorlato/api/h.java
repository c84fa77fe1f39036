package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

/**
 * Achievement unlock callback; same reward handling as the leaderboard callback.
 */
final class h extends SessionClient.Callback {
	private KPManager b;
	private KPManager.KPRequestListener a;

    h(KPManager manager, KPManager.KPRequestListener listener) {
		this.b = manager;
		this.a = listener;
	}

	@Override
	public final void onSuccess(JSONObject json) {
		JSONObject rewardNode = json.optJSONObject("reward");
		if(rewardNode != null) {
			final String url = !rewardNode.isNull("notification_url") ?
                    rewardNode.optString("notification_url") : null;

			b.e.loadDrawable(url, new e(b, rewardNode, a));
		} else if(a != null) {
			a.onFinished(b, null);
		}
	}

	@Override
	public final void onError(SessionClient.Response<JSONObject> response) {
		if(a != null) {
			a.onError(response.getCode(), response.getBody().optString("message"));
		}
	}
}
