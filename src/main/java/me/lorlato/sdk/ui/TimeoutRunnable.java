/*
 * Runs when the reward page has not finished loading in time: it shows the error dialog and
 * reports onError.
 */
package me.lorlato.sdk.ui;

final class TimeoutRunnable implements Runnable
{
	private RewardOverlay overlay;
	
	
	TimeoutRunnable(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void run()
	{
		overlay.errorDialog.show();
		overlay.callback.onError(overlay.reward);
	}
}
