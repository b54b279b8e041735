package com.obladex.mediachooser.fragment;

import android.content.Intent;

import com.obladex.mediachooser.activity.HomeScreenMediaChooser;

/**
 * The folders holding the phone's videos; a tap opens the chooser on that folder, whose pick
 * comes back to this chooser.
 */
public class BucketVideoFragment extends VideoFragment {

    @Override
    boolean listsBuckets() {
        return true;
    }

    @Override
    void pick(String bucket) {
        Intent intent = new Intent(getActivity(), HomeScreenMediaChooser.class);
        intent.putExtra("name", bucket);
        intent.putExtra("image", false);
        intent.putExtra("isFromBucket", true);
        getActivity().startActivityForResult(intent, 2000);
    }

    @Override
    void onCountChanged(int count) {
    }
}
