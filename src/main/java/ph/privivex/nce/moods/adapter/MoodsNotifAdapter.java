/*
 * Shows a list of notification groups, one row per MoodsParentNotifModel, each row using the
 * moods_notif_details layout. onBindViewHolder picks the group title and hands each non-null kind
 * of notification (post, comment, emote, request) to bindNotification. bindNotification writes the
 * sentence, time and avatar into the shared holder. Because every kind writes to the same three
 * views, the last kind present in that order decides what the row shows. Avatars are loaded
 * through Glide and drawn as circles.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pkmmte.circularimageview.CircularImageView;

import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.model.MoodsNotificationModel;
import ph.privivex.nce.moods.model.MoodsParentNotifModel;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsDateUtil;

public class MoodsNotifAdapter extends RecyclerView.Adapter {

    private static final String TAG = MoodsNotifAdapter.class.getSimpleName();
    /**
     * Row source, kept by reference; a null list yields zero rows.
     */
    private List<MoodsParentNotifModel> notifications;
    private LayoutInflater inflater;
    /**
     * Used for Glide requests and for the resources that build the circular drawable.
     */
    private Context context;

    public MoodsNotifAdapter(Context context, List<MoodsParentNotifModel> notifications) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = inflater.inflate(R.layout.moods_notif_details, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {

        final ViewHolder holder = (ViewHolder) viewholder;
        MoodsParentNotifModel moodsParentNotifModel = notifications.get(position);
        MoodsNotificationModel moodsNotificationModel = moodsParentNotifModel.getNotification();
        String groupTitle = null;

        // The attached group model's title wins over the parent's own title. For post, comment and
        // emote, a null or empty result just drops the " in ..." suffix.
        if (moodsParentNotifModel.getMoodsGroupModel() != null)
            groupTitle = moodsParentNotifModel.getMoodsGroupModel().getTitle();
        else
            groupTitle = moodsParentNotifModel.getTitle();

        // With no notification on the parent nothing is written, so the views keep what this
        // recycled holder last showed.
        if (moodsNotificationModel != null) {
            MoodsNotificationInfoModel moodsPostNotificationModel = moodsNotificationModel.getMoodsPostNotificationModel();
            MoodsNotificationInfoModel moodsCommentNotificationModel = moodsNotificationModel.getMoodsCommentNotificationModel();
            MoodsNotificationInfoModel moodsEmoteNotificationModel = moodsNotificationModel.getMoodsEmoteNotificationModel();
            MoodsNotificationInfoModel moodsRequestNotificationModel = moodsNotificationModel.getMoodsRequestNotificationModel();

            // Calls share one holder, so if several kinds are present each overwrites the previous
            // one, and request, bound last, wins.
            if (moodsPostNotificationModel != null)
                bindNotification(holder, moodsPostNotificationModel, "post", groupTitle);
            if (moodsCommentNotificationModel != null)
                bindNotification(holder, moodsCommentNotificationModel, "comment", groupTitle);
            if (moodsEmoteNotificationModel != null)
                bindNotification(holder, moodsEmoteNotificationModel, "emote", groupTitle);
            if (moodsRequestNotificationModel != null)
                bindNotification(holder, moodsRequestNotificationModel, "request", groupTitle);
        }
    }

    /**
     * Fills one row from a single notification: the actor names with an action phrase, the
     * formatted time and the first actor's photo. A type other than post, comment or emote is
     * worded as a request. For example, with others = 2, type "comment" and title "Team", the text
     * is "<first>, <second> and 2 others commented on your post in Team". With others = 1 it ends
     * "and 1 other". With others = 0 the comma goes and the two names are joined by "and". Without
     * a first actor no text is set.
     */
    private void bindNotification(final ViewHolder holder, final MoodsNotificationInfoModel notif, String type, String groupTitle) {

        //set details
        if (notif.getFirst() != null && notif.getSecond() != null && notif.getOthers() > 0)
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + ", "
                    + notif.getSecond().getFirstName() + " " + notif.getSecond().getLastName()
                    + " and "
                    + (notif.getOthers() == 1 ? "1 other" : notif.getOthers() + " others")
                    + (type.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (type.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (type.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));
        else if (notif.getFirst() != null && notif.getSecond() != null && notif.getOthers() == 0)
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + " and "
                    + notif.getSecond().getFirstName() + " " + notif.getSecond().getLastName()
                    + (type.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (type.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (type.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));
        else if (notif.getFirst() != null)
            holder.notifDetails.setText(notif.getFirst().getFirstName() + " "
                    + notif.getFirst().getLastName()
                    + (type.equals("post") ? " posted" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                    (type.equals("comment") ? " commented on your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                            (type.equals("emote") ? " reacted to your post" + (!TextUtils.isEmpty(groupTitle) ? " in " + groupTitle : "") :
                                    (" joined " + groupTitle))) //request notif
                    ));

        // The photo is shown only when the first actor has a non-null photo URL.
        boolean showPhoto = false;

        // Without a first actor, neither the time nor the photo is touched.
        if (notif.getFirst() != null) {

            //set time
            holder.notifTime.setText(MoodsDateUtil.formatTime(notif.getCreatedTs()));

            String urlPhotoe = notif.getFirst().getPhotoUrl();
            if (urlPhotoe != null)
                showPhoto = true;

            //set user photoe.
            if (showPhoto) {
                // Hidden until a bitmap arrives, so the view stays gone if the load never delivers
                // one.
                holder.notifPhotoe.setVisibility(View.GONE);

                // Requests a bitmap sized to 100 dp square in pixels. It keeps the resized result
                // in the disk cache, so repeat rows skip the full decode.
                GlideApp
                        .with(context)
                        .asBitmap()
                        .load(urlPhotoe)
                        .override(Utils.dpToPx(100), Utils.dpToPx(100))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(new BitmapImageViewTarget(holder.notifPhotoe) {
                            // Runs with the loaded bitmap. It makes the view visible again and
                            // wraps the bitmap in a circular RoundedBitmapDrawable rather than
                            // setting it as is.
                            @Override
                            protected void setResource(Bitmap resource) {
                                holder.notifPhotoe.setVisibility(View.VISIBLE);
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                holder.notifPhotoe.setImageDrawable(circularBitmapDrawable);
                            }
                        });

            } else
                holder.notifPhotoe.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return notifications == null ? 0 : notifications.size();
    }

    /**
     * ButterKnife fills the annotated fields from the inflated row in the constructor, so the
     * fields are usable right after construction.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.notif_details)
        TextView notifDetails;
        /**
         * The avatar; bindNotification toggles its visibility on each bind that has a first actor.
         */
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
