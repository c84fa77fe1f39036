package me.lorlato.api;

/**
 * Forwards view events to the host listener and reports them to the server; the host listener is
 * optional.
 */
final class c implements me.lorlato.sdk.b.a.a_2 {
	private KPManager a;
	
	c(KPManager manager) {
		this.a = manager;
	}
	
	@Override
	public final void a(me.lorlato.sdk.b.e reward) {
		if(a.i != null) {
			a.i.onNotificationDidShow(reward.d());
		}
		a.d.a("notification_did_show", reward);
	}

	@Override
	public final void a(me.lorlato.sdk.b.e reward, boolean isOpen) {
		// Records on the reward whether it was opened before anyone is notified.
		reward.a(isOpen);
		if(a.i != null) {
			a.i.onNotificationDidDismiss(reward.d(), isOpen);
		}
		
		// Only unopened notifications are reported as ignored here.
		if(!isOpen) {
			a.d.a("notification_ignored", reward);
		}
	}

	@Override
	public final void b(me.lorlato.sdk.b.e reward) {
		if(a.i != null) {
			a.i.onFullscreenDidShow(reward.d());
		}
		a.d.a("fullscreen_will_show", reward);
	}

	@Override
	public final void c(me.lorlato.sdk.b.e reward) {
		a.d.a("fullscreen_did_show", reward);
	}

	@Override
	public final void d(me.lorlato.sdk.b.e reward) {
		if(a.i != null) {
			a.i.onFullscreenDidDismiss(reward.d());
		}
	}

	@Override
	public final void e(me.lorlato.sdk.b.e reward) {
		a.d.a("fullscreen_canceled", reward);
	}

	@Override
	public final void f(me.lorlato.sdk.b.e reward) {
		a.d.a("fullscreen_timed_out", reward);
	}
}
