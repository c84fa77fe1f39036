package me.lorlato.sdk.ui;

import android.view.View;

/**
 * A click on the banner that comes without a touch, as from a key, tells the listener.
 */
final class ClickListener implements View.OnClickListener
{
	private NotificationView view;
	
	
	ClickListener(NotificationView view)
	{
		this.view = view;
	}
	
	@Override public final void onClick(View v)
	{
		// Fires once per click with no action check, unlike the touch path.
		view.listener.onClick();
	}
}
