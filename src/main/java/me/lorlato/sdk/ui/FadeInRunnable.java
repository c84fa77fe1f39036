/*
 * Reveals the overlay's close button with a 300 ms fade from transparent to opaque; RewardOverlay
 * posts it 4 seconds after show.
 */
package me.lorlato.sdk.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;

final class FadeInRunnable implements Runnable
{
	private RewardOverlay overlay;
	
	
	FadeInRunnable(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void run()
	{
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		
		alpha.setDuration(300);
		
		overlay.closeButton.setVisibility(View.VISIBLE);
		overlay.closeButton.startAnimation(alpha);
	}
}
