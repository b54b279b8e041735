/*
 * Tracks loading of the terms page in the activity's WebView. Each page start shows the activity's
 * non-cancelable pageProgressDialog, creating it if onStop cleared it. Each finish or load error
 * hides the dialog again, and errors are also shown in a snackbar. Only the terms address loads
 * inside the WebView; all other links go to an external viewer.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

class TermsWebViewClient
  extends WebViewClient
{
  final TermsAndConditionsActivity activity;

  TermsWebViewClient(TermsAndConditionsActivity activity) {
    this.activity = activity;
  }
  
  public void onLoadResource(WebView view, String url) {}
  
  public void onPageFinished(WebView view, String url)
  {
    if ((this.activity.pageProgressDialog != null) && (this.activity.pageProgressDialog.isShowing())) {
      // hide rather than dismiss keeps the same dialog for the next page start.
      this.activity.pageProgressDialog.hide();
    }
    // pageUp(true) jumps to the top, so every loaded page opens at its beginning.
    view.pageUp(true);
  }
  
  public void onPageStarted(WebView view, String url, Bitmap favicon)
  {
    super.onPageStarted(view, url, favicon);
    if (this.activity.pageProgressDialog == null) {
      this.activity.pageProgressDialog = new ProgressDialog(this.activity);
    }
    if (this.activity.pageProgressDialog != null)
    {
      this.activity.pageProgressDialog.setMessage(StringUtils.getString(2131624575));
      this.activity.pageProgressDialog.show();
      this.activity.pageProgressDialog.setCancelable(false);
      this.activity.pageProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {}
      });
    }
  }
  
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    // The WebView's error description is shown as is, anchored to the title view.
    SnackBarManager.showText(this.activity.titleView, description);
    if ((this.activity.pageProgressDialog != null) && (this.activity.pageProgressDialog.isShowing())) {
      this.activity.pageProgressDialog.hide();
    }
  }
  
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    // Returning false lets the WebView load the terms address itself.
    if (url.equals("https://terms.example/terms-of-services/")) {
      return false;
    }
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setData(Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.activity.startActivity(intent);
    return true;
  }
}
