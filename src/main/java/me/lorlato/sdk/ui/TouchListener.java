package me.lorlato.sdk.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * A tap on the banner, ended when the finger lifts, tells the listener of the click.
 */
final class TouchListener implements View.OnTouchListener
{
	private NotificationView view;
	
	
	TouchListener(NotificationView view)
	{
		this.view = view;
	}
	
	@Override public final boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			view.listener.onClick();
		}
		// Returning true consumes every event, so only ACTION_UP reaches the listener and the
		// view's own click handling does not see the touch.
		return true;
	}
}
