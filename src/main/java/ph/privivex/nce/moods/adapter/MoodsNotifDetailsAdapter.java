/*
 * Shows a single notification as one row, using the same moods_notif_details layout as the list
 * adapter. The notification, group title and action word are fixed at construction. getItemCount
 * gives one row when a notification exists, so onBindViewHolder runs only for position 0 and
 * ignores the position. The text follows the list adapter's wording, but only the sentence and
 * time are set; the photo view is never written here.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.util.MoodsDateUtil;

public class MoodsNotifDetailsAdapter extends RecyclerView.Adapter {

    private static final String TAG = MoodsNotifDetailsAdapter.class.getSimpleName();
    /**
     * The only item; null means the list shows nothing.
     */
    private MoodsNotificationInfoModel notificationInfo;
    private LayoutInflater inflater;
    private String groupTitle;
    /**
     * Chooses the verb: post, comment and emote have their own wording, and any other value reads
     * as a request ("joined <group>"). equals is called on it whenever a first actor exists, so it
     * must not be null then.
     */
    private String action;

    public MoodsNotifDetailsAdapter(Context context, MoodsNotificationInfoModel notificationInfo, String groupTitle, String action) {
        inflater = LayoutInflater.from(context);
        this.notificationInfo = notificationInfo;
        this.groupTitle = groupTitle;
        this.action = action;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.moods_notif_details, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        final ViewHolder holder = (ViewHolder) viewholder;
        MoodsNotificationInfoModel notif = notificationInfo;

        //set details
        if (notif.getFirst() != null && notif.getSecond() != null && notif.getOthers() > 0) {
            // Two actors plus others: the names are separated by a comma, with "1 other" for one
            // and, for example, "3 others" for three.
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + ", "
                    + notif.getSecond().getFirstName() + " " + notif.getSecond().getLastName()
                    + " and "
                    + (notif.getOthers() == 1 ? "1 other" : notif.getOthers() + " others")
                    + (action.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (action.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (action.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));

        } else if (notif.getFirst() != null && notif.getSecond() != null && notif.getOthers() == 0) {
            // Exactly two actors: the names are joined by "and" with no comma.
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + " and "
                    + notif.getSecond().getFirstName() + " " + notif.getSecond().getLastName()
                    + (action.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (action.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (action.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));

        } else if (notif.getFirst() != null) {
            // Reached when the second actor is missing, or when it exists but others is negative.
            // Only the first name and the action are shown.
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + (action.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (action.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (action.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));
        }

        // The time is set even without a first actor; the details text then keeps the holder's
        // previous value.
        holder.notifTime.setText(MoodsDateUtil.formatTime(notif.getCreatedTs()));
    }

    @Override
    public int getItemCount() {
        // At most one row, never more.
        return notificationInfo == null ? 0 : 1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.notif_details)
        TextView notifDetails;
        @BindView(R.id.notif_photoe)
        CircularImageView notifPhotoe;
        @BindView(R.id.notif_time)
        TextView notifTime;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }
}
