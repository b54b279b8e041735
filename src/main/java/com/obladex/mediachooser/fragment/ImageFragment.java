/*
 * Points the shared media grid at the MediaStore image table by supplying its content URI, file
 * path column and folder name column. Counts reach the activity through OnImageSelectedListener.
 */
package com.obladex.mediachooser.fragment;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's pictures, of one folder or all; a tap picks one.
 */
public class ImageFragment extends MediaGridFragment {

    public interface OnImageSelectedListener {
        void onImageCountChanged(int total);
    }

    @Override
    Uri contentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String dataColumn() {
        return MediaStore.Images.Media.DATA;
    }

    @Override
    String bucketColumn() {
        return MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
    }

    @Override
    void onCountChanged(int count) {
        // Counts are dropped when the activity does not implement the listener, which includes a
        // null getActivity().
        if (getActivity() instanceof OnImageSelectedListener) {
            ((OnImageSelectedListener) getActivity()).onImageCountChanged(count);
        }
    }
}
