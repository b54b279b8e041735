/*
 * Handles a tap on the poster's photo by opening followeeId's user wall, with the same logic as
 * UserNameWallClickListener. Any open popup is dismissed first. A null hostFragment then leads to
 * starting MoodsUserWallActivity with extras, and a present one to a Bundle handed to
 * moodsManager.showUserWall with true. Either way, the receiver gets userFollowee, userName,
 * userPhoto and oldMoodsActivityModel.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;

class UserPhotoWallClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final MoodsActivityModel activityModel;
    final String followeeId;
    final String name;
    final MoodsPostModel postModel;
    final String fallbackName;
    
    UserPhotoWallClickListener(final MoodsPostsAdapter moodsPostsAdapter, final String followeeId, final String name, final String fallbackName, final MoodsPostModel moodsPostModel, final MoodsActivityModel activityModel) {
        super();
        this.adapter = moodsPostsAdapter;
        this.followeeId = followeeId;
        this.name = name;
        this.fallbackName = fallbackName;
        this.postModel = moodsPostModel;
        this.activityModel = activityModel;
    }
    
    @Override
    public final boolean onGuardedClick(final View view) {
        this.adapter.dismissPopup();
        if (this.adapter.hostFragment == null) {
            final Intent intent = new Intent(this.adapter.context, MoodsUserWallActivity.class);
            intent.putExtra("userFollowee", this.followeeId);
            String name;
            // A null, empty or whitespace-only name gives fallbackName. For example, null sends
            // fallbackName and "Bo" sends "Bo"; a non-blank name keeps its surrounding spaces.
            if (TextUtils.isEmpty(this.name) || (this.name != null && TextUtils.isEmpty(this.name.trim()))) {
                name = this.fallbackName;
            }
            else {
                name = this.name;
            }
            intent.putExtra("userName", name);
            // postModel must not be null here, as getPhotoUrl is called on it directly; the same
            // holds for activityModel on the next line.
            intent.putExtra("userPhoto", this.postModel.getPhotoUrl());
            intent.putExtra("oldMoodsActivityModel", this.activityModel.toString());
            this.adapter.context.startActivity(intent);
        }
        else {
            final Bundle bundle = new Bundle();
            bundle.putString("userFollowee", this.followeeId);
            String name;
            // The same fallback is applied in the fragment path, so both paths send an identical
            // userName.
            if (TextUtils.isEmpty(this.name) || (this.name != null && TextUtils.isEmpty(this.name.trim()))) {
                name = this.fallbackName;
            }
            else {
                name = this.name;
            }
            bundle.putString("userName", name);
            bundle.putString("userPhoto", this.postModel.getPhotoUrl());
            bundle.putString("oldMoodsActivityModel", this.activityModel.toString());
            HalfPriceAndroidClientActivity.getInstance().moodsManager.showUserWall(bundle, true);
        }
        return false;
    }
}
