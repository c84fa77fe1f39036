package me.lorlato.api;

import me.lorlato.sdk.api.ResourceQueue;
import me.lorlato.sdk.api.Reward;

/**
 * Forwards view events to the host listener and reports them to the server; the host listener is
 * optional.
 */
final class c implements ResourceQueue.ViewListener {
	private KPManager a;
	
	c(KPManager manager) {
		this.a = manager;
	}
	
	@Override
	public final void onShown(Reward reward) {
		if(a.i != null) {
			a.i.onNotificationDidShow(reward.getResource());
		}
		a.d.saveEvent("notification_did_show", reward);
	}

	@Override
	public final void onHidden(Reward reward, boolean isOpen) {
		// Records on the reward whether it was opened before anyone is notified.
		reward.setClicked(isOpen);
		if(a.i != null) {
			a.i.onNotificationDidDismiss(reward.getResource(), isOpen);
		}
		
		// Only unopened notifications are reported as ignored here.
		if(!isOpen) {
			a.d.saveEvent("notification_ignored", reward);
		}
	}

	@Override
	public final void onClicked(Reward reward) {
		if(a.i != null) {
			a.i.onFullscreenDidShow(reward.getResource());
		}
		a.d.saveEvent("fullscreen_will_show", reward);
	}

	@Override
	public final void onRewarded(Reward reward) {
		a.d.saveEvent("fullscreen_did_show", reward);
	}

	@Override
	public final void onDismissed(Reward reward) {
		if(a.i != null) {
			a.i.onFullscreenDidDismiss(reward.getResource());
		}
	}

	@Override
	public final void onFinished(Reward reward) {
		a.d.saveEvent("fullscreen_canceled", reward);
	}

	@Override
	public final void onCancelled(Reward reward) {
		a.d.saveEvent("fullscreen_timed_out", reward);
	}
}
