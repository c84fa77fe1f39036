/*
 * Hides the overlay when pressed; RewardOverlay wires it to the error dialog's Dismiss button.
 */
package me.lorlato.sdk.ui;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{
	private RewardOverlay overlay;
	
	
	DismissClickListener(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void onClick(DialogInterface dialogInterface, int i)
	{
		overlay.hide();
	}
}
