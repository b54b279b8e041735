/*
 * Turns a short tap on a post into opening that post. The press time is stored on ACTION_DOWN and
 * compared on ACTION_UP against the adapter's defaultHeight threshold. The timestamp lives on the
 * adapter, so every row using this listener shares one value.
 */
package ph.privivex.nce.moods.adapter;

import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsPostModel;

class PostTapTouchListener implements View.OnTouchListener {
    final MoodsPostsAdapter adapter;
    final MoodsActivityModel activityModel;
    final MoodsPostModel postModel;
    final int position;
    final String postId;
    
    PostTapTouchListener(final MoodsPostsAdapter moodsPostsAdapter, final int position, final String postId, final MoodsActivityModel moodsActivityModel, final MoodsPostModel moodsPostModel) {
        this.adapter = moodsPostsAdapter;
        this.position = position;
        this.postId = postId;
        this.activityModel = moodsActivityModel;
        this.postModel = moodsPostModel;
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            default: {
                // Other actions, such as ACTION_MOVE and ACTION_CANCEL, are not consumed and leave
                // lastTimestamp unchanged.
                return false;
            }
            case MotionEvent.ACTION_DOWN: {
                this.adapter.lastTimestamp = Calendar.getInstance().getTimeInMillis();
                // This listener must consume ACTION_DOWN for Android to deliver the matching
                // ACTION_UP to it.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Only a release less than defaultHeight ms after the press calls goToViewPost. For
                // example, down at 1000 and up at 1150 with defaultHeight 200 calls it. Longer
                // holds are consumed and ignored.
                if (Calendar.getInstance().getTimeInMillis() - this.adapter.lastTimestamp < this.adapter.defaultHeight) {
                    this.adapter.goToViewPost(this.position, this.postId, this.activityModel, this.postModel);
                }
                return true;
            }
        }
    }
}
