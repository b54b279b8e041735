/*
 * Turns a list of notification models into recycler rows. Each item row shows an unread dot and
 * alert text with its bracketed tokens replaced by resolved names, a count and the group title.
 * When the model has a first user, the row also gets a time line, an optional preview of the
 * comment, join request or post with media icons, and an avatar loaded through Glide. The list
 * comes in through updateData, which must run before any item is bound, because the field starts
 * out null. Binding also installs a guarded click listener that marks the notification read,
 * redraws its row and opens either the group or the post through the host activity's moods
 * manager. Footer rows show a loading layout, and no header or extra holders are built.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.pkmmte.circularimageview.CircularImageView;

import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsNotificationInfoModel;
import ph.privivex.nce.moods.model.MoodsNotificationPreviewModel;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.moods.util.MoodsDateUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.HFRecyclerView;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class MoodsNotificationAdapter extends HFRecyclerView<MoodsNotificationInfoModel> {

    private static final String className = MoodsNotificationAdapter.class.getSimpleName();

    /**
     * Used for Glide requests, the avatar fallback drawable and one string lookup.
     */
    Context context;
    /**
     * Indexed directly by adapter position in onBindViewHolder. Null until updateData supplies a
     * list.
     */
    public List<MoodsNotificationInfoModel> notifications;
    private LayoutInflater layoutInflater;

    /**
     * Replaced with a new instance each time an item holder is created. The name lookups during
     * binding go through the class's static methods instead.
     */
    private ContactDetailsManager contactDetailsManager;

    public MoodsNotificationAdapter(Context context) {
        // The parent gets no data here. The list arrives later through updateData, which also sets
        // the parent's data field.
        super(null, false);

        this.layoutInflater = LayoutInflater.from(context);
        this.context = context;
        this.notifications = null;
    }

    @Override
    protected final RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching to the parent, so the recycler view can attach the row
        // itself.
        View view = inflater.inflate(R.layout.item_moods_notification, parent, false);
        contactDetailsManager = new ContactDetailsManager();
        return new ItemViewHolder(view);
    }

    @Override
    protected final RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Returns null, so this adapter never builds a header holder.
        return null;
    }

    @Override
    protected final RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // The footer row holds only the loading layout bound into moodsLoading.
        View view = inflater.inflate(R.layout.layout_moods_loading_item, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    protected final RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent) {
        return null;
    }

    /**
     * Holder for the footer row. Its single field is filled by ButterKnife through the matching
     * binding class.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.moods_loading)
        RelativeLayout moodsLoading;

        public FooterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holder for one notification row. The fields are package-private so the binding class can
     * assign them directly. onBindViewHolder sets their text, visibility and images.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.parent)
        LinearLayout parent;

        @BindView(R.id.notifDetails)
        TextView notifDetails;
        @BindView(R.id.notifTime)
        TextView notifTime;

        @BindView(R.id.tvMedia)
        TextView tvMedia;
        @BindView(R.id.tvQuote)
        TextView tvQuote;
        @BindView(R.id.tvQuote2)
        TextView tvQuote2;

        @BindView(R.id.notifPhoto)
        CircularImageView notifPhoto;
        @BindView(R.id.notifUnread)
        ImageView notifUnread;

        @BindView(R.id.imgCamera)
        ImageView imgCamera;
        @BindView(R.id.imgVideo)
        ImageView imgVideo;
        @BindView(R.id.imgStickers)
        ImageView imgStickers;
        @BindView(R.id.imgAudio)
        ImageView imgAudio;

        @BindView(R.id.llMediaContent)
        LinearLayout llMediaContent;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Hides all four media icons so that a bind can show only the ones it picks. Otherwise a
     * recycled holder would keep the icons of its previous item.
     */
    private static void hideMediaIcons(ItemViewHolder myViewHolder) {
        myViewHolder.imgAudio.setVisibility(View.GONE);
        myViewHolder.imgStickers.setVisibility(View.GONE);
        myViewHolder.imgCamera.setVisibility(View.GONE);
        myViewHolder.imgVideo.setVisibility(View.GONE);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof MoodsNotificationAdapter.ItemViewHolder){
            MoodsNotificationAdapter.ItemViewHolder myViewHolder = (MoodsNotificationAdapter.ItemViewHolder) holder;

            // Cancels any pending avatar load for this holder. A slow request from the old item
            // then cannot paint over the new item's photo.
            GlideApp.with(context).clear(myViewHolder.notifPhoto);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder){
            ItemViewHolder myViewHolder = (ItemViewHolder) holder;

            final MoodsNotificationInfoModel model = notifications.get(position);

            if (null == model){
                // A null model leaves the holder's views exactly as the previous bind left them.
                return;
            }

            final MoodsNotificationPreviewModel preview = model.getPreview();

            final String postId = model.getPostId();
            final String groupId = model.getGroupId();
            String groupTitle = "";
            String groupDescription = "";
            String alert = "";
            final String groupPhotoUrl = model.getGroupPhotoUrl();

            // Only a read status of 1 hides the unread dot. Any other value shows it.
            if (model.getReadStatus() == 1){
                myViewHolder.notifUnread.setVisibility(View.GONE);
            } else {
                myViewHolder.notifUnread.setVisibility(View.VISIBLE);
            }

            if (model.getAlert() != null) {
                // Each of the three strings is decoded if present. If decoding throws, the raw
                // value is used, and a null value stays an empty string.
                try {
                    alert = MoodsStringUtil.decode(model.getAlert());
                } catch (Exception ex) {
                    alert = model.getAlert();
                }
            }

            if (model.getGroupTitle() != null) {
                try {
                    groupTitle = MoodsStringUtil.decode(model.getGroupTitle());
                } catch (Exception ex) {
                    groupTitle = model.getGroupTitle();
                }
            }

            if (model.getGroupDescription() != null){
                try {
                    groupDescription = MoodsStringUtil.decode(model.getGroupDescription());
                } catch (Exception ex){
                    groupDescription = model.getGroupDescription();
                }
            }

            MyInfo myInfo = Common.getInstance().getMyInfo();

            String first = "";

            // A saved contact for the first user gets that contact's name. Otherwise the name is
            // built from the model's first and last name. When neither is usable, it becomes a
            // fixed label followed by the last four characters of the user. For example, a user
            // ending in 4567 gives that label plus "4567".
            if (model.getFirst() != null && ContactDetailsManager.hasContact(model.getFirst().getUser())) {
                first = ContactDetailsManager.getContactName(model.getFirst().getUser(), model.getFirst().getUser());

            } else if (model.getFirst() != null) {

                if (ContactDetailsManager.hasContact(model.getFirst().getUser()) && ContactDetailsManager.hasDisplayName(model.getFirst().getUser())) {
                    first = ContactDetailsManager.getDisplayName2(model.getFirst().getUser());
                } else {
                    first = (ContactDetailsManager.isUsableText(model.getFirst().getFirstName()) ? model.getFirst().getFirstName() : "") + " " + (ContactDetailsManager.isUsableName(model.getFirst().getLastName()) ? model.getFirst().getLastName() : (!ContactDetailsManager.isUsableText(model.getFirst().getFirstName()) ? ("Voopee User " + model.getFirst().getUser().substring(model.getFirst().getUser().length() - 4)) : ""));
                }
            }

            String second = "";

            // Numbers are normalized before comparing. When the first user is this device's own
            // user, the second name is built from the local profile's first and last name. It
            // falls back to the first user's contact display name, then to the label with the
            // second user's last four characters.
            if (model.getFirst() != null && (StringUtils.normalizeNumber(model.getFirst().getUser()).equals(StringUtils.normalizeNumber(Common.getInstance().getUserNumber())))) {
                second = (myInfo != null && ContactDetailsManager.isUsableText(myInfo.getmFname()) ? (myInfo.getmFname() + " ") : "") + (myInfo != null && ContactDetailsManager.isUsableName(myInfo.getmLname()) ? myInfo.getmLname() : (ContactDetailsManager.hasContact(model.getFirst().getUser()) && ContactDetailsManager.hasDisplayName(model.getFirst().getUser()) ? ContactDetailsManager.getDisplayName2(model.getFirst().getUser()) : (model.getSecond() != null ? "Voopee User " + model.getSecond().getUser().substring(model.getSecond().getUser().length() - 4) : "")));
            } else if (model.getSecond() != null) {
                if (ContactDetailsManager.hasContact(model.getSecond().getUser()) && ContactDetailsManager.hasDisplayName(model.getSecond().getUser())) {
                    second = ContactDetailsManager.getDisplayName2(model.getSecond().getUser());
                } else {
                    second = (ContactDetailsManager.isUsableText(model.getSecond().getFirstName()) ? model.getSecond().getFirstName() + " " : "") + (ContactDetailsManager.isUsableName(model.getSecond().getLastName()) ? model.getSecond().getLastName() : ("Voopee User " + model.getSecond().getUser().substring(model.getSecond().getUser().length() - 4)));
                }
            }

            // Names are trimmed before they replace the tokens, because the built names can end in
            // a space when only a first name is usable.
            if (alert.contains("[first]")) {
                alert = alert.replace("[first]", first.trim());
            }
            if (alert.contains("[second]")) {
                alert = alert.replace("[second]", second.trim());
            }
            if (alert.contains("[count]")) {
                // Shows the model's others count as a number, for example [count] with 3 others
                // becomes "3".
                alert = alert.replace("[count]", String.valueOf(model.getOthers()));
            }
            if (alert.contains("[grouptitle]")) {
                alert = alert.replace("[grouptitle]", groupTitle);
            }
            // The post owner token is replaced only when a post owner exists. Without one, the
            // literal [post_owner] text stays in the alert.
            if (alert.contains("[post_owner]") && model.getPost_owner() != null) {

                String post_owner = "";

                if (model.getPost_owner() != null) {

                    if (ContactDetailsManager.hasContact(model.getPost_owner().getUser()) && ContactDetailsManager.hasDisplayName(model.getPost_owner().getUser())) {
                        post_owner = ContactDetailsManager.getDisplayName2(model.getPost_owner().getUser());
                    } else {
                        post_owner = (ContactDetailsManager.isUsableText(model.getPost_owner().getFirstName()) ? model.getPost_owner().getFirstName() + " " : "") + (ContactDetailsManager.isUsableName(model.getPost_owner().getLastName()) ? model.getPost_owner().getLastName() : ("Voopee User " + model.getPost_owner().getUser().substring(model.getPost_owner().getUser().length() - 4)));
                    }
                }

                // possessive form: names ending in "s" only get an apostrophe
                String literal = "'s";

                // Takes the trimmed name's last character. An empty name yields an empty string,
                // so the suffix stays "'s". The check is case-sensitive: "Jones" becomes "Jones'",
                // but a name ending in an uppercase S still gets "'s".
                String lastLetter = post_owner.trim().isEmpty() ? "" : post_owner.trim().substring(post_owner.trim().length() - 1);

                if (lastLetter.equals("s")){
                    literal = "'";
                }

                if (alert.contains("[post_owner]")) {
                    alert = alert.replace("[post_owner]", post_owner.trim()+literal);
                }
            }

            myViewHolder.notifDetails.setText(alert);

            // These final copies are captured by the click listener built below.
            final String finalAlert = alert;

            final String finalGroupTitle = groupTitle;
            final String finalGroupDescription = groupDescription;

            // Without a first user, the time line, media row and avatar are left as they were, and
            // only the alert text and unread dot are refreshed.
            if(model.getFirst() != null){

                if (null != preview){

                    // A comment on a post shows the time followed by " - " and the comment's
                    // decoded body in tvMedia, with both quote views visible and no media icons.
                    if (model.getSourceType().equals("COMMENT") && model.getParent_type().equals("POST")){

                        if (preview.getData() != null){
                            MoodsBodyModel moodsBodyModel = preview.getData().getMoodsBodyModel();
                            // The trailing " - " leads into the comment text shown in tvMedia.
                            myViewHolder.notifTime.setText(String.format("%s - ", MoodsDateUtil.formatTimestamp(model.getCreatedTs())));

                            String txt = "";

                            try {
                                // Only IllegalArgumentException falls back to the raw text here.
                                txt = MoodsStringUtil.decode(moodsBodyModel.getTxt());
                            } catch (IllegalArgumentException ex){
                                txt = moodsBodyModel.getTxt();
                            }

                            myViewHolder.tvMedia.setText(txt);
                            hideMediaIcons(myViewHolder);
                            myViewHolder.llMediaContent.setVisibility(View.VISIBLE);
                            myViewHolder.tvMedia.setVisibility(View.VISIBLE);

                            myViewHolder.tvQuote.setVisibility(View.VISIBLE);
                            myViewHolder.tvQuote2.setVisibility(View.VISIBLE);
                        } else {
                            // Without preview data, the whole media row and both quotes are hidden
                            // and the time stands alone.
                            myViewHolder.tvMedia.setVisibility(View.GONE);
                            myViewHolder.llMediaContent.setVisibility(View.GONE);
                            myViewHolder.tvQuote.setVisibility(View.GONE);
                            myViewHolder.tvQuote2.setVisibility(View.GONE);
                            hideMediaIcons(myViewHolder);
                            myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()));
                        }

                    } else if (model.getSourceType().equals("REQUEST") && model.getParent_type().equals("GROUP")){

                        // A join request for a group shows everything on the time line, so the
                        // media row is hidden.
                        myViewHolder.llMediaContent.setVisibility(View.GONE);

                        String numMember = "";

                        // The member count arrives as a string. For example, "1" gives "1 member"
                        // and "3" gives "3 members".
                        if (Integer.parseInt(preview.getMember_count()) > 1){
                            numMember = preview.getMember_count()+" members";
                        } else {
                            numMember = preview.getMember_count()+" member";
                        }

                        // At least one non-empty name is needed to build the join sentence.
                        // Otherwise only the time is shown.
                        if ((preview.getFirst_name() != null && preview.getFirst_name().length() > 0) ||
                                (preview.getLast_name() != null && preview.getLast_name().length() > 0)){
                            String finalName = "";

                            // The possessive suffix is chosen from the last name if it is present,
                            // else from the first name. The name shown may instead come from the
                            // device contact.
                            if (!TextUtils.isEmpty(preview.getLast_name())){
                                finalName = preview.getLast_name();
                            } else {
                                finalName = preview.getFirst_name();
                            }

                            String literal = "'s";

                            String lastLetter = finalName.substring(finalName.length() - 1);

                            if (lastLetter.equals("s")){
                                literal = "'";
                            }

                            String mnumber = StringUtils.normalizeNumber(preview.getUser());
                            String fullname = "";

                            // A device contact with a contact id supplies its display name.
                            // Otherwise first and last names are joined, and any literal "null"
                            // text is removed.
                            if (ContactManager.getInstance().contactsByNumber.get(mnumber) != null && ContactManager.getInstance().contactsByNumber.get(mnumber).getContactId() != null) {
                                fullname = (String) ContactManager.getInstance().contactsByNumber.get(mnumber).getDisplayName();
                            }
                            else
                            {
                                fullname = ((preview.getFirst_name() != null ? (preview.getFirst_name()+" ") : "") + (preview.getLast_name() != null ? preview.getLast_name() : "")).replace("null", "");
                            }

                            // Forms: time, " - ", name with possessive, the joined-group string,
                            // then the member count phrase.
                            myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()) + " - " + fullname.trim()+ literal + " " + StringUtils.getString(R.string.moods_joined_your_group) + " " + numMember);
                        } else {
                            myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()));
                        }

                    } else if (model.getParent_type().equals("GROUP") && model.getSourceType().equals("POST")){
                        // Any exception while reading the post preview, including missing data,
                        // falls to the catch below. That catch shows the plain time and hides the
                        // media row.
                        try {

                            String media = "";
                            String sourceUrl = "";
                            Boolean isSourceContent = false;

                            myViewHolder.llMediaContent.setVisibility(View.VISIBLE);
                            myViewHolder.tvMedia.setVisibility(View.VISIBLE);

                            // When source content is present, its final URL becomes the fallback
                            // text for posts that have no text.
                            if (preview.getData().getMoodsBodyModel().getMoodsSourceContentModel() != null){
                                isSourceContent = true;
                                sourceUrl = preview.getData().getMoodsBodyModel().getMoodsSourceContentModel().getFinalUrl();
                            }

                            if (preview.getData().getMoodsBodyModel().getMoodsMediaModel() != null
                                    && preview.getData().getMoodsBodyModel().getMoodsMediaModel().size() > 0){

                                List<MoodsMediaModel> moodsMedia = preview.getData().getMoodsBodyModel().getMoodsMediaModel();
                                boolean isPhoto = false;
                                boolean isVideo = false;
                                boolean isSticker = false;
                                boolean isAudio = false;
                                boolean isGif = false;

                                if (moodsMedia.size() >= 0) {
                                    // The loop scans the media types in order and stops once both
                                    // a photo and a video have been seen. A missing type counts as
                                    // a photo. A type containing gif or webp counts as a GIF, not
                                    // a photo.
                                    for (int i = 0; i < moodsMedia.size(); i++) {

                                        MoodsMediaModel moodsMediaModel = preview.getData().getMoodsBodyModel().getMoodsMediaModel().get(i);

                                        if (!isPhoto || !isVideo) {
                                            // media without a content type counts as a photo
                                            if (moodsMediaModel.getCt() == null || moodsMediaModel.getCt().contains("image")) {
                                                if (!TextUtils.isEmpty(moodsMediaModel.getCt()) && (moodsMediaModel.getCt().contains("gif") || moodsMediaModel.getCt().contains("webp"))) {
                                                    isGif = true;
                                                } else {
                                                    isPhoto = true;
                                                }
                                            } else if (moodsMediaModel.getCt() != null && moodsMediaModel.getCt().contains("video")) {
                                                isVideo = true;
                                            } else if (moodsMediaModel.getCt() != null && moodsMediaModel.getCt().contains("sticker")) {
                                                isSticker = true;
                                            } else if (moodsMediaModel.getCt() != null && moodsMediaModel.getCt().contains("audio")) {
                                                isAudio = true;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }

                                // The base label is photo-related even when no photo was found.
                                // The video, sticker and audio branches below replace it, and the
                                // last branch replaces it with the source URL.
                                if (isPhoto && isGif) {
                                    media = "Photo/GIF";
                                } else if (isGif) {
                                    media = "GIF";
                                } else {
                                    media = StringUtils.getString(R.string.moods_media_a_photo);
                                }

                                // Example: one image/jpeg, one video/mp4 and source content give
                                // the photo label, "/", the video label, "/", and the source
                                // label, with the camera and video icons shown.
                                if ((isPhoto || isGif) && isVideo && isSourceContent){
                                    media += "/" + StringUtils.getString(R.string.moods_media_video).trim() + "/" + StringUtils.getString(R.string.moods_media_source);

                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgCamera.setVisibility(View.VISIBLE);
                                    myViewHolder.imgVideo.setVisibility(View.VISIBLE);
                                } else if ((isPhoto || isGif) && isVideo){
                                    media += "/" + StringUtils.getString(R.string.moods_media_video).trim();

                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgCamera.setVisibility(View.VISIBLE);
                                    myViewHolder.imgVideo.setVisibility(View.VISIBLE);
                                } else if (isPhoto || isGif) {
                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgCamera.setVisibility(View.VISIBLE);
                                } else if (isVideo){
                                    media = context.getString(R.string.moods_media_video);

                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgVideo.setVisibility(View.VISIBLE);
                                } else if (isSticker){
                                    media = StringUtils.getString(R.string.moods_media_sticker).trim();

                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgStickers.setVisibility(View.VISIBLE);
                                } else if (isAudio){
                                    media = StringUtils.getString(R.string.moods_media_audio).trim();

                                    hideMediaIcons(myViewHolder);
                                    myViewHolder.imgAudio.setVisibility(View.VISIBLE);
                                } else {
                                    // The media list has entries but none of a recognised type, so
                                    // no icon is shown and the source URL stands as the text.
                                    hideMediaIcons(myViewHolder);
                                    media = sourceUrl;
                                }

                            } else {
                                // With no media at all, the text falls back to the source URL,
                                // which is empty when the post has no source content.
                                hideMediaIcons(myViewHolder);

                                media = sourceUrl;
                            }

                            String txt = "";

                            try {
                                txt = MoodsStringUtil.decode(preview.getData().getMoodsBodyModel().getTxt());
                            } catch (IllegalArgumentException ex){
                                txt = preview.getData().getMoodsBodyModel().getTxt();
                            }

                            myViewHolder.notifTime.setText(String.format("%s - ",MoodsDateUtil.formatTimestamp(model.getCreatedTs())));
                            // Post text takes priority over the media label. The emoji loader then
                            // works on the same text view using this holder and position.
                            myViewHolder.tvMedia.setText(TextUtils.isEmpty(txt) ? media : txt);

                            if (!TextUtils.isEmpty(txt)) {
                                EmojiCache.getInstance().loadEmojiText(txt, myViewHolder, position, myViewHolder.tvMedia);
                            }

                            // The quote views frame either real text or a media value that is a
                            // link. A plain label such as the video label hides them.
                            myViewHolder.tvQuote.setVisibility(!TextUtils.isEmpty(txt) ? View.VISIBLE : (media.startsWith("http://") || media.startsWith(MoodsConstantsUtil.URL_PREFIX)) ? View.VISIBLE : View.GONE);
                            myViewHolder.tvQuote2.setVisibility(!TextUtils.isEmpty(txt) ? View.VISIBLE : (media.startsWith("http://") || media.startsWith(MoodsConstantsUtil.URL_PREFIX)) ? View.VISIBLE : View.GONE);

                        } catch (Exception e){
                            myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()));
                            myViewHolder.llMediaContent.setVisibility(View.GONE);

                            e.printStackTrace();
                        }
                    } else {
                        myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()));
                        myViewHolder.llMediaContent.setVisibility(View.GONE);
                    }
                } else {
                    myViewHolder.notifTime.setText(MoodsDateUtil.formatTimestamp(model.getCreatedTs()));
                    myViewHolder.llMediaContent.setVisibility(View.GONE);
                }

                String url = model.getFirst().getPhotoUrl();

                if (url != null){
                    // The avatar loads as a bitmap and shows the profile placeholder until it
                    // arrives. The disk cache keeps the decoded resource. The custom target sets
                    // the bitmap on the circular view directly.
                    GlideApp.with(context).asBitmap().load(url).placeholder(R.drawable.avatar_profile).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(new BitmapImageViewTarget(myViewHolder.notifPhoto) {

                        @Override
                        protected void setResource(Bitmap resource) {
                            myViewHolder.notifPhoto.setImageBitmap(resource);
                        }
                    });
                } else {
                    // A missing URL shows the same drawable that the Glide path uses as its
                    // placeholder.
                    myViewHolder.notifPhoto.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.avatar_profile));
                }

            }

            // A new listener is installed on every bind. It captures this bind's model and
            // position, so clicks always act on the row as it was last bound.
            myViewHolder.parent.setOnClickListener(new ClickGuard.GuardedOnClickListener(){

                @Override
                public boolean onGuardedClick(View v) {

                    // The model is marked read before the row is refreshed, so the redraw hides
                    // the unread dot.
                    model.setReadStatus(1);
                    updateData(notifications, position);

                    // Because && binds tighter than ||, a new-post alert alone opens the group. A
                    // joined-group or posted-in alert opens the group only when it contains
                    // neither the watercooler-thread text nor the welcome text. A non-empty group
                    // id is required in every case.
                    if (!TextUtils.isEmpty(groupId) &&
                            !TextUtils.isEmpty(finalAlert) && (finalAlert.contains(StringUtils.getString(R.string.moods_posted_new_post))||
                            (finalAlert.contains(StringUtils.getString(R.string.moods_has_joined_group))||finalAlert.contains(StringUtils.getString(R.string.moods_posted_in))) &&
                                    !(finalAlert.contains(StringUtils.getString(R.string.moods_posted_watercooler_thread))) &&
                                    !(finalAlert.contains(StringUtils.getString(R.string.moods_welcome_to_group))))) {

                        Bundle bundle = new Bundle();
                        bundle.putString("groupId", groupId);
                        bundle.putString("groupName", finalGroupTitle);
                        bundle.putString("groupDesc", finalGroupDescription);
                        bundle.putString("groupImg", groupPhotoUrl);
                        bundle.putBoolean("fromNotif", true);
                        bundle.putString("notifId", model.getNotifId());
                        bundle.putString("readNotif", model.getReadNotif());

                        HalfPriceAndroidClientActivity.getInstance().moodsManager.openGroup(bundle,true);
                    } else if (!TextUtils.isEmpty(postId)){

                        final Bundle bundle = new Bundle();
                        bundle.putInt("position", -1);
                        bundle.putString("postId", postId);
                        bundle.putString("groupName", finalGroupTitle);
                        bundle.putString("groupId", groupId);
                        bundle.putString("groupDesc", finalGroupDescription);
                        bundle.putString("groupImg", groupPhotoUrl);
                        bundle.putString("notifId", model.getNotifId());
                        bundle.putString("readNotif", model.getReadNotif());
                        bundle.putString("sourceId", model.getSourceId());
                        bundle.putString("sourceType", model.getSourceType());

                        HalfPriceAndroidClientActivity.getInstance().moodsManager.openPost(bundle, false);

                    }

                    return false;
                }
            });


        }
    }

    /**
     * Points both this adapter's list and the parent's data field at the given list, then redraws
     * only the given position. The click listener passes the current list, so the other rows stay
     * as they are.
     */
    public void updateData(List<MoodsNotificationInfoModel> notifications, int position){
        try {
            this.notifications = notifications;
            this.data = notifications;
            this.notifyItemChanged(position);
        } catch (Exception ex){

        }
    }
}
