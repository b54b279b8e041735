/*
 * Handles a choice from the attachment options list by comparing the item's label with the
 * record-video, take-photo, pick-image and pick-video labels. The two pick options build an
 * ACTION_PICK intent, resolve a gallery activity and start it for a result. Images use request
 * code 200 and videos use 400. A label that matches none of these does nothing, and the list
 * dialog is dismissed afterwards.
 */
package ph.privivex.nce.contacts;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.SmsMmsUtils;

class ThreadMenuItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MessageRecipientSelectionActivity activity;

    ThreadMenuItemClickListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view,
                            int position, long id) {
        // Labels are compared with equals, so an item that matches no constant falls straight
        // through to the dismiss.
        String label = activity.optionAdapter.items.get(position);
        if (label.equals(Constants.labelRecordVideo)) {
            // A recorder opened from here is not one reopened from the preview.
            MessagesManager.videoCamFromBack = false;
            activity.recordVideo();
        } else if (label.equals(Constants.labelTakePhoto)) {
            activity.captureImage();
        } else if (label.equals(Constants.labelPickImage)) {
            View rootView = activity.getView();
            rootView.findViewById(R.id.title_bar).setClickable(true);
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            BitmapUtils.isLoading = true;
            intent.setType("image/*");
            // The result is read as the package name at index 0 and the class name at index 1;
            // setClassName uses them to target that gallery directly.
            java.lang.String[] activityInfo =
                    SmsMmsUtils.resolveGalleryActivity(intent);
            intent.setClassName(activityInfo[0], activityInfo[1]);
            // Request code 200 lets the activity's result callback tell this image pick apart from
            // the video pick's 400.
            activity.startActivityForResult(intent, 200);
        } else if (label.equals(Constants.labelPickVideo)) {
            try {
                View rootView = activity.getView();
                rootView.findViewById(R.id.title_bar).setClickable(true);
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                BitmapUtils.isLoading = true;
                intent.setType("video/*");
                java.lang.String[] activityInfo =
                        SmsMmsUtils.resolveGalleryActivity(intent);
                intent.setClassName(activityInfo[0], activityInfo[1]);
                activity.startActivityForResult(intent, 400);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        activity.listDialog.dismiss();
    }
}
