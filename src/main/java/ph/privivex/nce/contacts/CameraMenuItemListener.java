/*
 * Handles the two capture items of a menu. For each one it checks the runtime permissions it
 * needs, then either starts capture on the recipient-selection activity or asks for those
 * permissions through the main activity instance. The image item needs the camera and storage set,
 * and the video item also needs audio.
 */
package ph.privivex.nce.contacts;

import android.view.MenuItem;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.utils.PermissionUtils;

class CameraMenuItemListener implements MenuItem.OnMenuItemClickListener {
    final MessageRecipientSelectionActivity activity;

    CameraMenuItemListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Each case breaks in both of its branches, so nothing falls through, and any other item
        // id does nothing.
        switch (menuItem.getItemId()) {
            case R.id.capture_image_button:
                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
                    activity.captureImage();
                    break;
                } else {
                    PermissionUtils.requestMultiplePermissions(HalfPriceAndroidClientActivity.getInstance(), activity.getResources().getString(R.string.permission_camera_storage_message), 444, 444, PermissionUtils.VIEW_CALL, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                    break;
                }
            case R.id.capture_video_button:
                // This is cleared before the permission check, so it is reset even when capture
                // has to wait on a permission request.
                MessagesManager.videoCamFromBack = false;
                if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS)) {
                    activity.recordVideo();
                    break;
                } else {
                    PermissionUtils.requestMultiplePermissions(HalfPriceAndroidClientActivity.getInstance(), activity.getResources().getString(R.string.permission_camera_storage_audio_message), 999, 999, PermissionUtils.VIEW_CALL, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS);
                    break;
                }
        }
        // The method returns false in every case, so the click is never reported as consumed.
        return false;
    }
}
