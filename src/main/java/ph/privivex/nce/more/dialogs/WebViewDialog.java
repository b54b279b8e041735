/*
 * Shows a web page in a WebView inside a dialog, with back, reload and forward buttons and a
 * progress dialog. loadPage loads the url, turns on JavaScript and installs a chrome client and a
 * web client. These clients show, retitle and dismiss one shared ProgressDialog as resources load,
 * pages start and finish, and errors or alerts arrive. While the host context is SignUpActivity,
 * the navigation buttons stay disabled. Otherwise they follow the WebView's history after each
 * page finishes. Pressing back closes the dialog and, under SignUpActivity, opens a credit card
 * dialog.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import android.net.http.SslError;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.Common;

public class WebViewDialog extends OptimizedDialog implements android.view.View.OnClickListener {
    // The Context
    private Context context;

    // ProgressDialog ref.
    private ProgressDialog progressDialog = null;

    // CreditCardDialog ref.
    private CreditCardDialog creditCardDialog = null;

    /*
     * Browser's buttons
     */
    private Button backButton;

    private Button reloadButton;

    private Button forwardButton;

    /*
     * WebView
     */
    private WebView webView;

    /**
     * This is the address loaded by every loadPage call, including the ones made by the reload
     * button.
     */
    private String url;

    /**
     * Constructor.
     *
     * @param context - context.
     * @param url     - the page to load.
     */
    public WebViewDialog(final Context context,
                         final String url) {

        // The dialog takes its theme from Common rather than from the caller.
        super(context, Common.getDialogTheme());
        this.context = context;
        this.url = url;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // FEATURE_PROGRESS has to be requested before super.onCreate and setContentView. Otherwise
        // the setFeatureInt call below has no progress feature to act on.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_dialog);
        // The window pans, rather than resizes, when the soft keyboard opens over page inputs.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // setting progress bar
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        /* initialize UI components */
        webView = (WebView) findViewById(R.id.webview);
        backButton = (Button) findViewById(R.id.back);
        reloadButton = (Button) findViewById(R.id.reload);
        forwardButton = (Button) findViewById(R.id.forward);

        // During sign-up, back and forward are disabled from the start. onPageFinished keeps them
        // disabled.
        if (context instanceof SignUpActivity) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
        }

        // Set the button images
        backButton.setBackgroundResource(R.drawable.back);
        reloadButton.setBackgroundResource(R.drawable.reload);
        forwardButton.setBackgroundResource(R.drawable.forward);

        /* create progress dialog */
        progressDialog = new ProgressDialog(context);

        /* clear cache */
        webView.clearCache(true);
        // Clearing the cache and the history before the first load makes the page come from the
        // network with no earlier entries to go back to.
        webView.clearHistory();

        // Returning false leaves every touch to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v,
                                   final MotionEvent event) {

                return false;
            }
        });

        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);

        /* load the page */
        loadPage();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // The progress dialog is dismissed here so that it is not left on screen after this dialog
        // stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * This method loads the url page into the webview.
     */
    private void loadPage() {

        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view,
                                     final String url,
                                     final String message,
                                     final JsResult result) {

                // An alert closes the spinner so the alert can be seen. Returning false leaves the
                // alert to the WebView's default handling.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                return false;
            }
        });
        // assign a WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(final android.webkit.WebView view,
                                       final String url) {
                // This runs once for every resource and re-shows the spinner titled with that
                // resource's url. Once onPageFinished has nulled the field, later resources show
                // nothing until the next onPageStarted creates a new one.
                if (progressDialog != null) {
                    progressDialog.setTitle(url);
                    progressDialog.setMessage(context.getString(R.string.please_wait));
                    progressDialog.show();
                }
            }

            @Override
            public void onReceivedError(final android.webkit.WebView view,
                                        final int errorCode,
                                        final String description,
                                        final String failingUrl) {

                // The error description is shown as a snackbar on the WebView, and any spinner is
                // closed.
                SnackBarManager.showText(view, description);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedSslError(final android.webkit.WebView view,
                                           final android.webkit.SslErrorHandler handler,
                                           final SslError error) {
                // refuse pages with an invalid certificate
                handler.cancel();
            }

            @Override
            public void onPageStarted(final WebView view,
                                      final String url,
                                      final Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // A new progress dialog is created if the field was cleared, because
                // onPageFinished sets it to null after dismissing it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                }

                progressDialog.setTitle(url);
                progressDialog.setMessage(getContext().getString(R.string.please_wait));
                progressDialog.show();
                // Making the spinner cancellable lets the user abort a slow page. The cancel
                // listener below stops the WebView's load.
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancel the web request
                        webView.stopLoading();
                    }
                });
            }

            @Override
            public void onPageFinished(final android.webkit.WebView view,
                                       final String url) {

                // The dialog is both dismissed and dropped, so the next page start builds a fresh
                // one.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (context instanceof SignUpActivity) {
                    forwardButton.setEnabled(false);
                    backButton.setEnabled(false);
                } else {
                    // Outside sign-up, each button is enabled only while the WebView has history
                    // in that direction.
                    if (webView.canGoForward()) {
                        forwardButton.setEnabled(true);
                    } else {
                        forwardButton.setEnabled(false);
                    }

                    if (webView.canGoBack()) {
                        backButton.setEnabled(true);
                    } else {
                        backButton.setEnabled(false);
                    }
                }

                // This scrolls the finished page to its top.
                view.pageUp(true);
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Back and forward act only when the WebView's history allows them, so a press at either
        // end does nothing.
        if (v == backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == reloadButton) {
            // Reload calls loadPage, which loads the original url again, not the current page, and
            // installs new clients.
            loadPage();
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The spinner is closed before the dialog goes, so it does not stay on screen after this
        // dialog has gone.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        dismiss();

        if (context instanceof SignUpActivity) {

            // The congratulations fragment's credit card dialog is reused when it exists.
            // Otherwise a new one is built with mode 5, and this dialog's field keeps it.
            if (((SignUpActivity) context).congratulationsFragment.creditCardDialog == null) {
                creditCardDialog = new CreditCardDialog(
                        context
                        , Common.getDialogTheme()
                        , 5
                );
            } else {
                creditCardDialog = ((SignUpActivity) context).congratulationsFragment.creditCardDialog;
            }
            creditCardDialog.show();
        }
    }

}
