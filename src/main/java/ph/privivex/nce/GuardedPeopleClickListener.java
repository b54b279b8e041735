package ph.privivex.nce;

import android.view.View;

import ph.privivex.nce.moods.view.custom.ClickGuard;

class GuardedPeopleClickListener extends ClickGuard.GuardedOnClickListener {

    final HalfPriceAndroidClientActivity activity;

    GuardedPeopleClickListener(HalfPriceAndroidClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onGuardedClick(View view) {

        // Prepares the people page again through the static activity instance, not the activity field.
        HalfPriceAndroidClientActivity.getInstance().startPrepareTask();

        return false;

    }
}
