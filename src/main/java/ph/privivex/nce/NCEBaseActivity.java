/*
 * Tracks, in two static flags shared by every subclass, whether an activity of this family is
 * created and whether it is started. onCreate and onStart set the flags, onStop clears started,
 * and onDestroy clears both.
 */
package ph.privivex.nce;

import android.os.Bundle;

import ph.privivex.nce.customviews.OptimizedActivity;

public abstract class NCEBaseActivity extends OptimizedActivity {
    public static boolean created = false;
    public static boolean started = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
        started = true;
    }

    @Override
    protected void onStart() {

        super.onStart();

        started = true;

    }

    @Override
    protected void onStop() {

        super.onStop();

        started = false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        created = false;
        started = false;
    }
}
