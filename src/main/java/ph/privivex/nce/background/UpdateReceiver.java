/*
 * Resets app state when a package broadcast arrives for its own package. Depending on the current
 * version code, it clears general caches and pending items, or only the avatar cache. In every
 * case it then empties recent emoticons, returns the saved tab selections to the same defaults the
 * boot receiver uses, and sets the update flag to 1.
 */
package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.utils.Common;

/**
 * Acts only when the package in the data URI is "ph.privivex.nce". Updates to other packages are
 * ignored.
 */
public class UpdateReceiver extends BroadcastReceiver {
    private static Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        appContext = context;

        Uri data = intent.getData();
        String pacakageName = null;
        if (data != null) {
            // For package broadcasts the data URI has the form package:name, so the
            // scheme-specific part is the package name. A null URI leaves it null and nothing
            // happens.
            pacakageName = data.getSchemeSpecificPart();
        }
        if (pacakageName != null && pacakageName.equals("ph.privivex.nce")) {
            // Version code 100 clears caches with the true argument, plus the pending items list
            // and its count. Version 96 clears only the avatar cache. Any other version skips both
            // and goes straight to the common resets.
            if (VoopeeApplication.getAppVersionCode() == 100) {
                VoopeeApplication.clearCaches(true);
                Common.getInstance().getPendingItems().clear();
                Common.getInstance().setPendingCount(0);
            } else if (VoopeeApplication.getAppVersionCode() == 96) {
                VoopeeApplication.avatarFetcher.clearCache();
            }
            RecentEmoticonsTable.clearRecentEmoticons();
            Common.getInstance().setSelectedTab(1);
            Common.getInstance().setContactsTab(1);
            Common.getInstance().setMessagesTab(1);
            Common.getInstance().setSelectedSubTab(1);
            Common.getInstance().setRecentsTab(0);
            Common.getInstance().setLastContactName("");
            Common.getInstance().setLastContactPhoto("");
            Common.getInstance().setLastRecentsInfo(null);
            Common.getInstance().setLastContactId("");
            Common.getInstance().setUpdateFlag(1);
        }

    }
}
