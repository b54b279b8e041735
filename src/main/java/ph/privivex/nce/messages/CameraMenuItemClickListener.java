/*
 * Handles the camera popup menu of the open chat. Taking a picture or recording a video starts the
 * matching capture on the SMSDetailsView at once when the needed permissions are already held;
 * otherwise it asks for them through PermissionUtils instead. The method returns false in every
 * case, so the click is never reported as consumed.
 */
package ph.privivex.nce.messages;

import android.view.MenuItem;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

class CameraMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    final SMSDetailsView detailsView;

    CameraMenuItemClickListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Item ids other than the two menu entries fall through the switch and do nothing.
        switch (item.getItemId()) {
            case R.id.menu_take_picture :
                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
                    this.detailsView.openCamera();
                    break;
                }
                // Without camera and storage permissions, both request values are 444 and the
                // camera is not opened in this branch.
                PermissionUtils.requestMultiplePermissions(HalfPriceAndroidClientActivity.getInstance(),
                        StringUtils.getString(R.string.approve_camera_permission_text),
                        444, 444,
                        PermissionUtils.VIEW_CHAT, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                break;
            case R.id.menu_record_video :
                // Cleared before the permission check, so it is reset even when the recorder is
                // not shown yet.
                MessagesManager.videoCamFromBack = false;

                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS))
                {
                    this.detailsView.showVideoRecorder();
                }else{
                    // Video also needs audio permission; if any is missing, request code 999 is
                    // sent instead of showing the recorder.
                    PermissionUtils.requestMultiplePermissions(HalfPriceAndroidClientActivity.getInstance(),
                            StringUtils.getString(R.string.approve_video_permissions_text),
                            999, 999,
                            PermissionUtils.VIEW_CHAT, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS);
                }

                break;


        }
        return false;
    }
}
