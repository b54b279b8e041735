/*
 * Starts a call to contactNumber on a guarded click. Without the RECORD_AUDIO permission, it asks
 * for it and passes PermissionUtils a message string, request code 806, the VIEW_CALL_SCREEN
 * marker and the number. With the permission, it opens the call screen directly.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

class ContactCallClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final String contactNumber;

    ContactCallClickListener(final MoodsPostsAdapter moodsPostsAdapter, final String contactNumber) {
        super();
        this.adapter = moodsPostsAdapter;
        this.contactNumber = contactNumber;
    }

    @Override
    public final boolean onGuardedClick(final View view) {
        // The permission is checked on every click, since the user can revoke a runtime permission
        // between calls.
        if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), "android.permission.RECORD_AUDIO")) {
            PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(), "android.permission.RECORD_AUDIO", StringUtils.getString(2131625103), 806, PermissionUtils.VIEW_CALL_SCREEN, this.contactNumber, "");
        } else {
            NCECallServiceImpl.getInstance().launchCallScreen(this.contactNumber, "");
        }
        return false;
    }
}
