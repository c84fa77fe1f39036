/*
 * Turns the reward queue's view callbacks into host callbacks and saved session events. Shown,
 * hidden and clicked tell the manager's view listener, when one is set, and also save an event
 * through the session. onDismissed only tells the listener. onRewarded, onClosed and onTimedOut
 * only save events.
 */
package me.lorlato.api;

import me.lorlato.sdk.api.ResourceQueue;
import me.lorlato.sdk.api.Reward;

final class ViewEventReporter implements ResourceQueue.ViewListener {
	private KPManager manager;
	
	ViewEventReporter(KPManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onShown(Reward reward) {
		if(manager.viewListener != null) {
			manager.viewListener.onNotificationDidShow(reward.getResource());
		}
		manager.session.saveEvent("notification_did_show", reward);
	}

	@Override
	public final void onHidden(Reward reward, boolean isOpen) {
		// The click is stored on the reward before the listener or any saved event reads it, so
		// later events report whether the banner was opened.
		reward.setClicked(isOpen);
		if(manager.viewListener != null) {
			manager.viewListener.onNotificationDidDismiss(reward.getResource(), isOpen);
		}
		
		// A banner that closed by being opened saves no event here; only an ignored banner is
		// recorded.
		if(!isOpen) {
			manager.session.saveEvent("notification_ignored", reward);
		}
	}

	@Override
	public final void onClicked(Reward reward) {
		if(manager.viewListener != null) {
			manager.viewListener.onFullscreenDidShow(reward.getResource());
		}
		// The event is named fullscreen_will_show, although the host is told onFullscreenDidShow.
		manager.session.saveEvent("fullscreen_will_show", reward);
	}

	@Override
	public final void onRewarded(Reward reward) {
		manager.session.saveEvent("fullscreen_did_show", reward);
	}

	@Override
	public final void onDismissed(Reward reward) {
		if(manager.viewListener != null) {
			manager.viewListener.onFullscreenDidDismiss(reward.getResource());
		}
	}

	@Override
	public final void onClosed(Reward reward) {
		manager.session.saveEvent("fullscreen_canceled", reward);
	}

	@Override
	public final void onTimedOut(Reward reward) {
		manager.session.saveEvent("fullscreen_timed_out", reward);
	}
}
