package me.lorlato.sdk.ui;

/**
 * Hides the notification, not clicked, once the reward's duration has passed.
 */
final class HideRunnable implements Runnable
{
	private NotificationView view;
	
	
	HideRunnable(NotificationView view)
	{
		this.view = view;
	}
	
	@Override public final void run()
	{
		// false marks this hide as timed out, not clicked.
		view.hide(false);
	}
}
