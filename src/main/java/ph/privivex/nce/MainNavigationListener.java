/*
 * Handles taps on the navigation drawer menu. Most items only set activity.moreManager.state to a
 * code for the chosen page. The top-up item also sets TopUpPopUpMaterialDialog.closed, minimize
 * calls showMinimize, share opens a plain-text chooser and log starts DebugInfoActivity. For every
 * item except myinfo, twitter, share and log, the drawer is then closed and activity.showMore()
 * runs 250 ms later through NavigationCloseRunnable, after the state has been set.
 */
package ph.privivex.nce;

import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

import ph.privivex.nce.background.TopUpPopUpMaterialDialog;

class MainNavigationListener implements NavigationView.OnNavigationItemSelectedListener {

    final HalfPriceAndroidClientActivity activity;

    MainNavigationListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Ids are matched either as raw resource numbers or as R.id constants; unmatched ids,
        // myinfo and twitter among them, change nothing in the switch.
        switch (menuItem.getItemId()) {

            case 2131296361:
                activity.moreManager.state = 2;
                break;

            case 2131296661:
                activity.moreManager.state = 12;
                break;

            case R.id.more_topup:
                TopUpPopUpMaterialDialog.closed = true;
                activity.moreManager.state = 4;
                break;

            case 2131296819:
                activity.moreManager.state = 11;
                break;

            case 2131296981:
                activity.moreManager.state = 20;
                break;

            case R.id.more_minimize:
                activity.moreManager.showMinimize();
                break;

            case R.id.more_share:

                // Share sends plain text through a chooser so the user picks the app; this method
                // does not close the drawer for it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "I have signed up for the cool Chatterly service. " + "You should sign-up too so we can communicate anytime, anywhere! \n "
                                + "http://www.chatterly.example ");
                sendIntent.setType("text/plain");
                activity.startActivity(Intent.createChooser(sendIntent, "Share using?"));
                break;

            case 2131296990:
                activity.moreManager.state = 21;
                break;

            case 2131297006:
                activity.moreManager.state = 16;
                break;

            case 2131297699:
                activity.moreManager.state = 13;
                break;

            case 2131298042:
                activity.moreManager.state = 7;
                break;

            case 2131298082:
                activity.moreManager.state = 6;
                break;

            case 2131298485:
                activity.moreManager.state = 8;
                break;

            case R.id.more_log:
                // The log item closes the drawer itself, because it is left out of the shared
                // close below, and starts the activity with FLAG_ACTIVITY_NEW_TASK, using the
                // static instance as the context.
                activity.drawerLayout.closeDrawers();
                Intent i = new Intent(HalfPriceAndroidClientActivity.instance, DebugInfoActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                break;

            default:
                break;
        }

        if (menuItem.getItemId() != R.id.more_myinfo && menuItem.getItemId() != R.id.more_twitter && menuItem.getItemId() != R.id.more_share
                && menuItem.getItemId() != R.id.more_log) {

            // new Handler() binds to the calling thread's Looper, so showMore runs on that thread
            // 250 ms after the drawer starts closing.
            activity.drawerLayout.closeDrawers();

            // show the selected page after a short delay
            new Handler().postDelayed(new NavigationCloseRunnable(this), 250);

        }

        // Returning false tells NavigationView not to show the tapped item as selected.
        return false;
    }
}
