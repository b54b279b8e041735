/*
 * Points the shared media grid at the MediaStore video table by supplying its content URI, file
 * path column and folder name column. Counts reach the activity through OnVideoSelectedListener.
 */
package com.obladex.mediachooser.fragment;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's videos, of one folder or all; a tap picks one.
 */
public class VideoFragment extends MediaGridFragment {

    public interface OnVideoSelectedListener {
        void onVideoCountChanged(int total);
    }

    @Override
    Uri contentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    String dataColumn() {
        return MediaStore.Video.Media.DATA;
    }

    @Override
    String bucketColumn() {
        return MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
    }

    @Override
    void onCountChanged(int count) {
        // Counts are dropped when the activity does not implement the listener, which includes a
        // null getActivity().
        if (getActivity() instanceof OnVideoSelectedListener) {
            ((OnVideoSelectedListener) getActivity()).onVideoCountChanged(count);
        }
    }
}
