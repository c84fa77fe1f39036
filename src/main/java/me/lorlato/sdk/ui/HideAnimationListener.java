package me.lorlato.sdk.ui;

import android.view.animation.Animation;

/**
 * At the end of the hide animation takes the banner off the window and tells the listener whether
 * it was clicked.
 */
final class HideAnimationListener implements Animation.AnimationListener
{
	private NotificationView view;
	private Animation animation;
	private boolean clicked;
	
	
	HideAnimationListener(NotificationView view, Animation animation, boolean clicked)
	{
		this.view = view;
		this.animation = animation;
		this.clicked = clicked;
	}
	
	@Override public final void onAnimationStart(Animation animation) {}
	
	@Override public final void onAnimationRepeat(Animation animation) {}
	
	@Override public final void onAnimationEnd(Animation animation)
	{
		// The animation is shared by every banner, so it lets go of this listener.
		this.animation.setAnimationListener(null);
		// The banner leaves the window before the listener is told. The clicked flag is the one
		// fixed when the hide began.
		view.removeFromWindow();
		view.listener.onHide(view.reward, clicked);
	}
}
