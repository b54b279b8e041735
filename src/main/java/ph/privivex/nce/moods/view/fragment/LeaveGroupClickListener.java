/*
 * Handles the positive button of the leave-group confirmation. With a network it asks the
 * fragment's presenter to leave the group and stores the returned subscription on the fragment.
 * Without a network it shows a no-network dialog instead and sends no request.
 */
package ph.privivex.nce.moods.view.fragment;

import android.content.Context;
import android.content.DialogInterface;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.utils.StringUtils;

public class LeaveGroupClickListener implements DialogInterface.OnClickListener {
    /**
     * The fragment is the one that built the confirmation dialog; its presenter and
     * leaveSubscription are used directly, so this listener must stay in the same package.
     */
    final MoodsGroupListFragment fragment;
    /**
     * Both values are passed unchanged to presenter.leaveGroup.
     */
    final String groupId;
    final int position;

    public LeaveGroupClickListener( MoodsGroupListFragment fragment, String groupId, int position) {
        this.fragment = fragment;
        this.groupId = groupId;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
            // Stored on the fragment so that its onGroupLeft can unsubscribe it once the leave
            // completes.
            fragment.leaveSubscription = fragment.presenter.leaveGroup(groupId, position);
        } else {
            Context context;
            // getContext() is null while the fragment is detached, so the activity's static
            // instance becomes the dialog's context.
            if (fragment.getContext() != null) {
                context = fragment.getContext();
            } else {
                context =  HalfPriceAndroidClientActivity.getInstance();
            }
            GenericMaterialDialog noNetworkDialog = new GenericMaterialDialog(context).setDialogType(11);
            GenericMaterialDialog.titleText = StringUtils.getString(2131624879);
            noNetworkDialog.positiveText = StringUtils.getString(R.string.nm_ok);
            noNetworkDialog.negativeText = "";
            noNetworkDialog.setIcon(R.drawable.ic_dialog_logo).
                    setMessage(StringUtils.getString(R.string.network_unavailable_message)).show();
        }
    }
}
