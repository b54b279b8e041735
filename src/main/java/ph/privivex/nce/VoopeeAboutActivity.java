/*
 * About screen that shows the installed version beside the latest known version, and reveals the
 * update button only when the two differ. Tapping the update button opens Constants.marketUri with
 * ACTION_VIEW. The terms and privacy links share one AlertDialog holding a WebView, built on the
 * first tap. Each tap then retitles the dialog, clears the old page, loads the matching policy
 * page and shows it. Links clicked inside the WebView open in an outside viewer instead of inside
 * the dialog.
 */
package ph.privivex.nce;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

public class VoopeeAboutActivity extends NCEBaseActivity implements View.OnClickListener {
    public static final String PRIVACY_URL = "https://mercury.messenger.example/LEGAL/PrivacyPolicy.html";
    public static final String TERMS_URL = "https://messenger.example/terms-of-services/";

    private TextView versionView;
    private TextView updateVersionView;
    private TextView termsView;
    private TextView privacyView;
    private Button updateButton;
    
    /**
     * Built on the first terms or privacy tap and reused together with legalWebView on every later
     * tap; onDestroy dismisses it.
     */
    AlertDialog legalDialog;
    private WebView legalWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        versionView = (TextView) findViewById(R.id.currentversion);
        updateVersionView = (TextView) findViewById(R.id.latestversion);

        termsView = (TextView) findViewById(R.id.termsofviw);
        // The label is wrapped in bold and underline tags so it reads like a link.
        termsView.setText(Html.fromHtml("<b><u>" + VoopeeApplication.getAppContext().getString(R.string.terms_of_service) + "</u></b>"));

        privacyView = (TextView) findViewById(R.id.privacypolicyview);
        privacyView.setText(Html.fromHtml("<b><u>" + VoopeeApplication.getAppContext().getString(R.string.privacy_policy) + "</u></b>"));

        updateButton = (Button) findViewById(R.id.button_update_now);

        TextView promptView = (TextView) findViewById(R.id.voopee);
        promptView.setText(Constants.labelBB);

        versionView.setText(VoopeeApplication.getAppVersionName());

        String strVersionNumber = VoopeeApplication.getAppVersionName();
        // When Common reports a non-empty latest version it replaces the installed one; otherwise
        // both fields show the installed version, which also hides the update button.
        if (! "".equals(NullChecker.orDefault(Common.getInstance().getLatestVersion(), ""))) {
            strVersionNumber = Common.getInstance().getLatestVersion();
        }

        new StringBuilder("VoopeeApplication.getVersion() :: ").append(VoopeeApplication.getAppVersionName());

        updateVersionView.setText(strVersionNumber);

        // For example, an installed "1.2" with a latest "1.3" shows the button. When they are
        // equal, the button is INVISIBLE, which still keeps its space in the layout.
        if (VoopeeApplication.getAppVersionName().equals(strVersionNumber)) {
            updateButton.setVisibility(View.INVISIBLE);
        }else {
            updateButton.setVisibility(View.VISIBLE);
        }

        termsView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_update_now:
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Constants.marketUri));
            break;
            
            case R.id.privacypolicyview:
            case R.id.termsofviw:
            	
                // The id is kept in a final local so the content switch can use it after the
                // dialog setup.
                final int currentView = view.getId();

                if( legalDialog == null ) {
                	AlertDialog.Builder legalDialogBuilder = new AlertDialog.Builder( this );
                    // The view is inflated with a null root because the dialog supplies the
                    // parent; setView with zero spacing removes the dialog's padding around it.
                    final View legalDialogView = LayoutInflater.from( getApplicationContext() ).inflate(R.layout.dialog_legal, null);
                    legalDialog = legalDialogBuilder.create();
                    legalDialog.setView(legalDialogView, 0, 0, 0, 0);

                    legalWebView = (WebView) legalDialogView.findViewById( R.id.web_view );
                    // Returning true stops the WebView from following a clicked link; the link is
                    // sent to an outside viewer in a new task instead.
                    legalWebView.setWebViewClient(new WebViewClient() {            	
                    @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) 
                        {
                            startActivity( new Intent( Intent.ACTION_VIEW ).setData( Uri.parse( url ) ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
                            return true;
                        }
                    });
                    
                    // A cached copy of the page is used when one exists, and the network is used
                    // otherwise, so reopening a page can load from the cache.
                    legalWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    legalWebView.getSettings().setJavaScriptEnabled(true);
                    
                    legalDialogView.findViewById( R.id.button_dismiss  ).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) 
                        {
                            legalDialog.dismiss();
                        }
                    });
                    
                    // The title is set to null here because the switch below sets the real title
                    // before each show.
                    legalDialog.setTitle( null );
                }

                // clear previously loaded output
                legalWebView.clearView();

                // load appropriate content
                switch (currentView) {
                    case R.id.privacypolicyview:
                        legalDialog.setTitle( VoopeeApplication.getAppContext().getString( R.string.privacy_policy ) );
                        legalWebView.loadUrl( PRIVACY_URL );
                        break;
                    case R.id.termsofviw:
                        legalDialog.setTitle( VoopeeApplication.getAppContext().getString( R.string.terms_of_service ) );
                        legalWebView.loadUrl( TERMS_URL );
                        break;
                    // Only the two link ids reach this point; any other id returns without showing
                    // the dialog.
                    default:
                        return;
                }

                // show legal dialog
                legalDialog.show();
            break;
            
            default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed so its window is not left attached to the destroyed activity.
        if( legalDialog != null )
            legalDialog.dismiss();
    }
}
