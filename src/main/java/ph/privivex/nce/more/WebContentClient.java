/*
 * Follows page loads for a WebContent and keeps its loading dialog and buttons in step. The dialog
 * is created and shown when a page starts and shown again for each resource loaded. It is closed
 * on an error, on an SSL error or when the page finishes. At page finish the dialog reference is
 * cleared, the back and forward buttons are enabled to match the history, and the view scrolls to
 * the top.
 */
package ph.privivex.nce.more;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.net.http.SslError;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.SnackBarManager;

/** Web content client */
class WebContentClient extends WebViewClient {
    final WebContent webContent;

    WebContentClient(WebContent webContent) {
        this.webContent = webContent;
    }

    /**
     * Shows the dialog again for each resource only while it exists; after onPageFinished clears
     * it, resource loads show nothing until the next page starts.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (webContent.loadingDialog != null) {
            webContent.loadingDialog.setTitle(url);
            webContent.loadingDialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.please_wait_dialog_message));
            webContent.loadingDialog.show();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new dialog is created when none exists, because onPageFinished drops the old one.
        if (webContent.loadingDialog == null) {
            webContent.loadingDialog = new ProgressDialog(HalfPriceAndroidClientActivity.getInstance());
        }
        webContent.loadingDialog.setTitle(url);
        webContent.loadingDialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.please_wait_dialog_message));
        webContent.loadingDialog.show();
        webContent.loadingDialog.setCancelable(true);

        // Cancelling does nothing beyond closing the dialog; the page keeps loading.
        webContent.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing to do when the loading dialog is cancelled
            }
        });
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The WebView's error description is shown in a snackbar before the dialog is closed.
        SnackBarManager.show(view, description);
        if (webContent.loadingDialog != null && webContent.loadingDialog.isShowing())
            webContent.loadingDialog.dismiss();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (webContent.loadingDialog != null && webContent.loadingDialog.isShowing())
            webContent.loadingDialog.dismiss();
        // Cancelling the handler stops the load of a page whose certificate check failed.
        handler.cancel();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (webContent.loadingDialog != null) {
            if (webContent.loadingDialog.isShowing())
                webContent.loadingDialog.dismiss();
            // Cleared so the next page start creates a new dialog.
            webContent.loadingDialog = null;
        }
        if (webContent.webView.canGoForward())
            webContent.forwardButton.setEnabled(true);
        else
            webContent.forwardButton.setEnabled(false);

        if (webContent.webView.canGoBack())
            webContent.backButton.setEnabled(true);
        else
            webContent.backButton.setEnabled(false);

        // Scrolls to the top of the finished page.
        view.pageUp(true);
    }
}
