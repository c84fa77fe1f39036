/*
 * Handles the overlay's close button: for a click on that button it reports onClose with the
 * current reward, then hides the overlay.
 */
package me.lorlato.sdk.ui;

import android.view.View;

final class CloseClickListener implements View.OnClickListener
{
	private RewardOverlay overlay;
	
	
	CloseClickListener(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void onClick(View view)
	{
		if (view.equals(overlay.closeButton))
		{
			overlay.callback.onClose(overlay.reward);
			overlay.hide();
		}
	}
}
