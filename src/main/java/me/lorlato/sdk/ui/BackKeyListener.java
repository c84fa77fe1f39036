package me.lorlato.sdk.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Back steps through WebView history first and closes the overlay once there is none left. Only
 * the key down acts; the key up is consumed too.
 */
final class BackKeyListener implements View.OnKeyListener
{
	private RewardOverlay overlay;
	
	
	BackKeyListener(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final boolean onKey(View view, int keyCode, KeyEvent event)
	{
		boolean consume = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (overlay.webView.canGoBack())
				{
					overlay.webView.goBack();
				}
				else
				{
					overlay.hide();
				}
			}
			
			consume = true;
		}
		
		return consume;
	}
}
