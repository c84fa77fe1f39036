/*
 * Drives the overlay's WebView: it cancels loads on any SSL error, intercepts the in-page close
 * link, and marks the reward as loaded when its URL finishes.
 */
package me.lorlato.sdk.ui;

import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class PageWebViewClient extends WebViewClient
{
	private RewardOverlay overlay;
	
	
	PageWebViewClient(RewardOverlay overlay)
	{
		this.overlay = overlay;
	}
	
	@Override public final void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error)
	{
		handler.cancel();
	}
	
	@Override public final boolean shouldOverrideUrlLoading(WebView webView, String url)
	{
		boolean consume = false;
		Uri uri;
		
		try
		{
			uri = Uri.parse(url);
		}
		catch (NullPointerException e)
		{
			Log.e("Kiip", "Unable to parse url: " + url, e);
			return consume;
		}
		
		// Only the destroyview host on this custom scheme is consumed, which clears the page and
		// hides the overlay. Every other URL returns false and loads normally.
		if ("kiip".equals(uri.getScheme()) && "destroyview".equals(uri.getHost()))
		{
			overlay.webView.clearView();
			overlay.hide();
			
			String swarm = uri.getQueryParameter("swarm");
			
			if (swarm == null)
			{
				String item = uri.getQueryParameter("content");
				
				// Defaults to 1 when the quantity is absent or not an integer, since parseInt
				// throws NumberFormatException in both cases.
				int quantity = 1;
				String requestedQuantity = uri.getQueryParameter("quantity");
				
				try
				{
					quantity = Integer.parseInt(requestedQuantity);
				}
				catch (NumberFormatException e)
				{
					// Ignore non integer exception
				}
				
				String transactionId = uri.getQueryParameter("transaction_id");
				String signature = uri.getQueryParameter("signature");
			}
			
			consume = true;
		}
		
		return consume;
	}
	
	@Override public final void onPageFinished(WebView webView, String url)
	{
		// Only the exact reward URL counts; pages reached from it later do not repeat this.
		if (url.equals(overlay.reward.getUrl()))
		{
			overlay.loadingLayout.setVisibility(View.GONE);
			
			overlay.handler.removeCallbacks(overlay.timeoutRunnable);
			overlay.handler.removeCallbacks(overlay.showCloseRunnable);
			
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus();
			webView.loadUrl("javascript:window.location.hash=\"#display\";");
			// With history cleared, BackKeyListener finds nothing to go back to and hides the
			// overlay.
			webView.clearHistory();
			
			// Measured from show's startTime, e.g. 1250 ms if show ran 1.25 s earlier.
			long loadTime = System.currentTimeMillis() - overlay.startTime;
			
			overlay.reward.reportLoadTime(loadTime);
			overlay.callback.onLoaded(overlay.reward);
		}
	}
}
