/*
 * Handles the server reply to KPManager.unlockAchievement: a reward in the reply starts loading
 * its notification image through RewardImageCallback, otherwise the listener finishes with a null
 * resource.
 */
package me.lorlato.api;

import org.json.JSONObject;

import me.lorlato.sdk.api.SessionClient;

final class AchievementCallback extends SessionClient.Callback {
	private KPManager manager;
	private KPManager.KPRequestListener listener;

    AchievementCallback(KPManager manager, KPManager.KPRequestListener listener) {
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public final void onSuccess(JSONObject json) {
		JSONObject rewardNode = json.optJSONObject("reward");
		if(rewardNode != null) {
			// isNull is checked first so that a JSON null becomes a null url rather than text.
			final String url = !rewardNode.isNull("notification_url") ?
                    rewardNode.optString("notification_url") : null;

			manager.imageLoader.loadDrawable(url, new RewardImageCallback(manager, rewardNode, listener));
		} else if(listener != null) {
			listener.onFinished(manager, null);
		}
	}

	@Override
	public final void onError(SessionClient.Response<JSONObject> response) {
		// A null listener drops the error silently.
		if(listener != null) {
			listener.onError(response.getCode(), response.getBody().optString("message"));
		}
	}
}
