/*
 * A fragment that shows a web page in a WebView with back, reload and forward buttons. It loads
 * the URL stored in Prefs under "newsUrl", with a default, after clearing the cache and history.
 * The loading dialog, the WebView and the back and forward buttons are fields that
 * WebContentClient reads and changes. That client shows and closes the dialog while pages load and
 * enables the back and forward buttons to match the history.
 */
package ph.privivex.nce.more;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.myinfo.Prefs;

/**
 * Web content fragment
 * @see OptimizedFragment
 */
public class WebContent extends OptimizedFragment implements View.OnClickListener {
    Button backButton;
    private Button reloadButton;
    Button forwardButton;
    public ProgressDialog loadingDialog;
    public WebView webView;

    public WebContent() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browser, container,
                false);
        webView = (WebView) view.findViewById(R.id.web_view);

        // Every request from this WebView sends the user agent "Android".
        webView.getSettings().setUserAgentString("Android");
        backButton = (Button) view.findViewById(R.id.back_button);
        reloadButton = (Button) view.findViewById(R.id.reload_button);
        forwardButton = (Button) view.findViewById(R.id.forward_button);
        // Overview mode, which zooms out to fit the page width, is turned on only from API 18
        // (JELLY_BEAN_MR2) upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            webView.getSettings().setLoadWithOverviewMode(true);

        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(100);
        // Any press or release gives the WebView focus if it lacks it. Returning false still lets
        // the WebView handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        backButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        System.out.println("---------------> Loading.......");
        String url = Prefs.getString("newsUrl", "http://www.news.example");
        System.out.println("URL from NewsActivity---------> " + url);
        loadingDialog = new ProgressDialog(HalfPriceAndroidClientActivity.getInstance());
        // The cache and history are cleared before loading, so the back button starts with nothing
        // to go back to.
        webView.clearCache(true);
        webView.clearHistory();
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true marks every page console message as handled, so none reach the log.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                return true;
            }

        });
        // The client receives this fragment so it can update the loading dialog and the buttons.
        webView.setWebViewClient(new WebContentClient(this));

        return view;
    }

    @Override
    public void onClick(View v) {
        // Back and forward move only when the history allows it; otherwise the tap does nothing.
        if (v == backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v == reloadButton) {
            webView.reload();
        } else if (v == forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }
}
