/*
 * Completes a reward once its image has loaded. The time since this callback was built is stored
 * as the reward's notification time. The reward is then registered with the manager's view
 * controller. Its resource goes to the request listener if one was given; otherwise the manager
 * shows it itself.
 */
package me.lorlato.api;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import me.lorlato.sdk.api.ImageLoader;
import me.lorlato.sdk.api.Reward;

final class RewardImageCallback extends ImageLoader.DrawableCallback {
	private KPManager manager;
	private JSONObject rewardNode;
	private KPManager.KPRequestListener listener;
    private long startTime;
	
	RewardImageCallback(
        KPManager manager, JSONObject rewardNode, KPManager.KPRequestListener listener) {
        // The construction time starts the measured image load; for example, a drawable arriving
        // 250 ms later gives a notification time of 250.
        this.startTime = System.currentTimeMillis();
		this.manager = manager;
		this.rewardNode = rewardNode;
		this.listener = listener;
	}
	
	@Override
	public final void onDrawableLoaded(Drawable drawable) {
		Reward reward = new Reward(rewardNode, drawable);
        reward.setNotificationTime(System.currentTimeMillis() - startTime);
        manager.viewController.register(reward);
		KPResource resource = reward.getResource();
		if(listener != null) {
			listener.onFinished(manager, resource);
		} else {
			manager.showResource(resource);
		}
	}

}
