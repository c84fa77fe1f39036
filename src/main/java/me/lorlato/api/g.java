package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

/**
 * Leaderboard save callback; a reward in the reply leads to an image download before the listener
 * is called.
 */
final class g extends SessionClient.Callback {
	private KPManager b;
	private KPManager.KPRequestListener a;

    g(KPManager manager, KPManager.KPRequestListener listener) {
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
