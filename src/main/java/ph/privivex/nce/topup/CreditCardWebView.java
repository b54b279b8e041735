/*
 * Shows a payment page in a WebView and drives a progress dialog around its loading. The page
 * address arrives as the "newUrl" argument in onActivityCreated. onCreateView builds the view and
 * posts a runnable that loads that address and installs the chrome and view clients. Those clients
 * show the progress dialog while resources load and hide it for JavaScript alerts, load errors and
 * SSL errors. dismissProgress closes and drops the dialog once a page finishes or the view is
 * destroyed.
 */
package ph.privivex.nce.topup;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import android.net.http.SslError;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.Common;

/**
 * Fragment showing the credit card payment page in a web view.
 */
@SuppressLint("ValidFragment")
public class CreditCardWebView extends OptimizedFragment {
	public String url;
	public WebView webView;
	public ProgressDialog progressDialog = null;
	/**
	 * Taken from the activity singleton at construction; onCreateView uses this value for the
	 * first ProgressDialog, and onActivityCreated refreshes it afterwards.
	 */
	Context context = HalfPriceAndroidClientActivity.getInstance();
	Button leftButton;
	Button rightButton;
	private Button middleButton;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = HalfPriceAndroidClientActivity.getInstance();
		if (getArguments() != null) {
			// Without arguments, url stays null.
			url = getArguments().getString("newUrl");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.web_layout_2,
				container, false);
		webView = (WebView) rootView.findViewById(R.id.regWeb);
		leftButton = (Button) rootView.findViewById(R.id.left_button);
		middleButton = (Button) rootView.findViewById(R.id.middleButton);
		rightButton = (Button) rootView.findViewById(R.id.right_button);
		leftButton.setBackgroundResource(R.drawable.back_nav);
		middleButton.setBackgroundResource(R.drawable.refresh_nav);
		rightButton.setBackgroundResource(R.drawable.forward_nav);
		// The back and forward arrows start disabled.
		leftButton.setEnabled(false);
		rightButton
				.setEnabled(false);
		progressDialog = new ProgressDialog(context);
		// Cleared before loading, so the page is fetched anew and no earlier history entries
		// remain.
		webView.clearCache(true);
		webView.clearHistory();
		// The runnable reads url when it runs on the UI thread, not when it is posted, so it uses
		// whatever onActivityCreated has stored by then.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.setVisibility(View.VISIBLE);
				webView.bringToFront();
				webView.loadUrl(url);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
						true);
				webView.getSettings().supportMultipleWindows();
				webView.getSettings().setUseWideViewPort(false);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsAlert(WebView view, String url,
											 String message, JsResult result) {
						// hide() keeps the dialog object for later reuse; super lets the default
						// chrome client handle the alert itself.
						if (progressDialog != null
								&& progressDialog.isShowing())
							progressDialog.hide();
						return super.onJsAlert(view, url, message, result);
					}
				});
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onLoadResource(WebView view, String url) {
						if (progressDialog != null) {
							// Shown for each loaded resource only when the connection state equals
							// 4, with the resource address as its title; once dismissProgress has
							// nulled the dialog, nothing shows until onPageStarted creates a new
							// one.
							if (Common.getInstance().getConnectionState() == 4) {
								progressDialog.setTitle(url);
								progressDialog
										.setMessage(context
												.getString(R.string.button_wait));
								progressDialog.show();
							}
						}
					}

					@Override
					public void onPageStarted(WebView view, String url,
											  Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						if (Common.getInstance().getConnectionState() == 4) {
							// Recreates the dialog that onPageFinished dropped, so each new page
							// can show progress again; cancelling the dialog stops the page load.
							if (progressDialog == null)
								progressDialog = new ProgressDialog(context);
							if (!progressDialog.isShowing()) {
								progressDialog.setCancelable(true);
								progressDialog
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												CreditCardWebView.this.webView
														.stopLoading();
											}
										});
							}
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
												String description, String failingUrl) {
						// The WebView's own error description is shown in a snackbar over the
						// page.
						SnackBarManager.show(webView, description);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.hide();
						}
					}

					/**
					 * Notify the host application that an SSL error occurred
					 * while loading a resource
					 */
					@Override
					public void onReceivedSslError(WebView view,
												   SslErrorHandler handler, SslError error) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.hide();
						}
						// cancel() aborts loading the resource whose certificate check failed, and
						// the user gets no prompt to continue.
						handler.cancel();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// Dismisses and nulls the dialog; onPageStarted builds a fresh one for the
						// next page.
						dismissProgress();

						// Both arrows are disabled again after every page, as at creation.
						rightButton
								.setEnabled(false);
						leftButton
								.setEnabled(false);

						// Make sure that webview is at top of the page
						view.pageUp(true);
					}
				});
			}
		});
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				// Gives the WebView focus on press and release when it lacks it; returning false
				// leaves the event to the WebView, so taps and scrolling still reach the page.
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		return rootView;
	}

	/**
	 * Does nothing when the dialog is already null; nulling it makes onLoadResource skip showing
	 * until onPageStarted creates a new one.
	 */
	public final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Closes the dialog before the view goes, so no dialog window outlives the fragment's
		// view.
		dismissProgress();
		super.onDestroyView();
	}
}
