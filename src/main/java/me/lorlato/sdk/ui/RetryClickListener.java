/*
 * Retries the reward page from the error dialog: it re-arms the 30 second load timeout, then
 * reloads the reward URL in the overlay's WebView.
 */
package me.lorlato.sdk.ui;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener
{
	private RewardOverlay overlay;
	
	
	RetryClickListener(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void onClick(DialogInterface dialogInterface, int i)
	{
		overlay.handler.postDelayed(overlay.timeoutRunnable, 30000L);
		overlay.webView.loadUrl(overlay.reward.getUrl());
	}
}
