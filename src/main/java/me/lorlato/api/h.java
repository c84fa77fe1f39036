package me.lorlato.api;

import org.json.JSONObject;

/**
 * Achievement unlock callback; same reward handling as the leaderboard callback.
 */
final class h extends me.lorlato.sdk.b.g.a {
	private KPManager b;
	private KPManager.KPRequestListener a;

    h(KPManager manager, KPManager.KPRequestListener listener) {
		this.b = manager;
		this.a = listener;
	}

	@Override
	public final void a(JSONObject json) {
		JSONObject rewardNode = json.optJSONObject("reward");
		if(rewardNode != null) {
			final String url = !rewardNode.isNull("notification_url") ?
                    rewardNode.optString("notification_url") : null;

			b.e.a(url, new e(b, rewardNode, a));
		} else if(a != null) {
			a.onFinished(b, null);
		}
	}

	@Override
	public final void a(me.lorlato.sdk.b.g.b<JSONObject> response) {
		if(a != null) {
			a.onError(response.a(), response.b().optString("message"));
		}
	}
}
