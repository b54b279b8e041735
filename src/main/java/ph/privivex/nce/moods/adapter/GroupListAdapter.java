/*
 * Shows one row per moods group: its decoded title, its photo, who wrote the latest post and a
 * short caption for that post, with icons for the post's media. The list arrives through setGroups
 * or setGroupsAndNotifyItem, which store it in both this adapter's field and the base class data
 * before refreshing rows. onBindViewHolder fills the name and photo, then picks the poster's label
 * and hands caption and icon work to bindPostCaption. Each ViewHolder reads the shared list at its
 * current adapter position when tapped, to open the group, or long-pressed, to show a delete sheet
 * that calls back into the fragment.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cocosw.bottomsheet.BottomSheet;
import com.pkmmte.circularimageview.CircularImageView;

import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.HFRecyclerView;
import ph.privivex.nce.moods.view.fragment.MoodsGroupListFragment;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * {@code GroupListAdapter} sets the content of {@link MoodsGroupListFragment}
 */
public class GroupListAdapter extends HFRecyclerView<MoodsGroupModel> {

    /**
     * Read by onBindViewHolder and by every holder's listeners, always indexed by adapter
     * position; it stays null until one of the setters runs.
     */
    public List<MoodsGroupModel> groups;
    public Context context;
    /**
     * Receives the delete request chosen from the long-press sheet.
     */
    MoodsGroupListFragment fragment;
    public String tag = GroupListAdapter.class.getSimpleName();
    protected LayoutInflater inflater;
    /**
     * One sheet builder is shared by all rows; its item listener is replaced on each long press.
     */
    BottomSheet.Builder bottomSheet;
    /**
     * Overwritten on every bind that has a post; it only carries a value between steps within that
     * bind.
     */
    private String userName;
    /**
     * Holds the title of the row bound most recently, decoded when decoding succeeds and raw
     * otherwise.
     */
    private String groupTitle;

    public GroupListAdapter(Context context, MoodsGroupListFragment fragment) {
        // The base class starts with no data; setGroups supplies the list later.
        super(null, false);
        this.fragment = fragment;
        inflater = LayoutInflater.from(context);
        // The sheet is tied to the activity instance rather than the passed context, and its menu
        // is loaded once here.
        bottomSheet = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
        this.bottomSheet.sheet(R.menu.menu_group_moods);
        this.context = context;
    }

    @Override
    protected final RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {

        return null;
    }

    @Override
    protected final RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    protected final RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    protected final RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent) {
        return null;
    }

    /**
     * viewType is ignored: every row is inflated from the group item layout and wrapped in a
     * ViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.moods_group_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancels any pending photo load for the recycled row so a late image cannot land in a row
        // now showing another group.
        super.onViewRecycled(holder);
        if (holder instanceof ViewHolder) {
            GlideApp.with(this.context).clear(((ViewHolder) holder).groupPhoto);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (holder instanceof ViewHolder) {
            final ViewHolder vh = (ViewHolder) holder;
            // With no list set, a group row is left as it was.
            if (groups != null) {
                final MoodsPostModel moodsPostModel = groups.get(i).getPost();
                // If decoding throws IllegalArgumentException, the raw title is shown and passed
                // to the emoji loader instead, with the same position check.
                try {
                    groupTitle = MoodsStringUtil.decode(groups.get(i).getTitle());
                    vh.txtGroupName.setText(groupTitle);
                    EmojiCache.getInstance().loadEmojiText(MoodsStringUtil.decode(groups.get(i).getTitle()), vh, i, vh.txtGroupName);
                } catch (IllegalArgumentException e) {
                    groupTitle = groups.get(i).getTitle();
                    vh.txtGroupName.setText(groups.get(i).getTitle());
                    EmojiCache.getInstance().loadEmojiText(groups.get(i).getTitle(), vh, i, vh.txtGroupName);
                }
                String groupPhotoUrl = groups.get(i).getPhotoUrl();
                // A null URL shows the placeholder directly; otherwise Glide shows it while
                // loading.
                if (groupPhotoUrl != null) {
                    // Crops to a circle, scales to a 100 dp square and caches the transformed
                    // result on disk.
                    GlideApp.with(context).load(groupPhotoUrl).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_photo)
                            .override(Utils.dpToPx(100), Utils.dpToPx(100))
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(vh.groupPhoto);
                } else {
                    vh.groupPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_photo));
                }

                // A group without a post shows the no-post text, hides the caption and clears all
                // media icons.
                if (moodsPostModel == null) {
                    new StringBuilder().append(groupTitle).append(" GroupListUpdate");
                    vh.txtGroupPostUserName.setText(StringUtils.getString(R.string.no_group_post));
                    vh.txtGroupPostCaption.setVisibility(View.GONE);
                    hideMediaIcons(vh);
                } else {
                    new StringBuilder().append(groupTitle).append(" GroupListUpdate1");
                    final String msisdn = moodsPostModel.getUser();
                    // Both numbers are normalized first, so the current user's own post is
                    // labelled as "you" whatever its number format.
                    if (StringUtils.normalizeNumber(msisdn).equals(StringUtils.normalizeNumber(Common.getInstance().getMsisdn()))) {
                        userName = StringUtils.getString(R.string.you);
                    } else if (ContactDetailsManager.hasContact(msisdn) && ContactDetailsManager.hasDisplayName(msisdn)) {
                        userName = ContactDetailsManager.getDisplayName2(msisdn);
                    } else {
                        // Falls back to the names carried in the post: a usable first name plus a
                        // space, then a usable last name. Example: first "Ana" with an unusable
                        // last name gives "Ana ", which is trimmed before display.
                        userName = (ContactDetailsManager.isUsableText(moodsPostModel.getFirstName())
                                ? moodsPostModel.getFirstName() + " " : "")
                                + (ContactDetailsManager.isUsableName(moodsPostModel.getLastName()) ? moodsPostModel.getLastName() : "");
                    }
                    // A non-blank name is shown trimmed with ": " appended; otherwise the
                    // moods_user format string gets the last four digits of the number, so
                    // "09171234567" gives "4567".
                    vh.txtGroupPostUserName.setText(!TextUtils.isEmpty(userName) && (userName == null || !TextUtils.isEmpty(userName.trim())) ? userName.trim() + ": " : String.format(StringUtils.getString(R.string.moods_user), msisdn.substring(msisdn.length() - 4)));
                    bindPostCaption(vh, i, moodsPostModel);
                }
            }
        } else if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).moodsLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the caption line and the media icons for a post. A link URL is the default caption,
     * the media types found set the icons and a summary label, and the post's own text, when
     * present, replaces that label. Any exception in these steps is printed and the row keeps
     * whatever was already set.
     */
    private void bindPostCaption(ViewHolder vh, int position, MoodsPostModel model) {
        vh.txtGroupPostCaption.setVisibility(View.VISIBLE);
        try {
            String cap;
            List<MoodsMediaModel> mediaModelList;
            boolean hasPhoto = false, hasGif = false, hasVideo = false, hasAudio = false,
                    hasLink = false, hasSticker = false;
            String caption, sourceUrl = "";
            // A source content model marks the post as a link, and its final URL becomes the first
            // caption.
            if (model.getData().getMoodsBodyModel().getMoodsSourceContentModel() != null) {
                hasLink = true;
                sourceUrl = model.getData().getMoodsBodyModel().getMoodsSourceContentModel().getFinalUrl();
            }
            cap = (hasLink) ? sourceUrl : "";
            // With no media the caption stays as the link URL, or empty when there is no link.
            if (model.getData().getMoodsBodyModel().getMoodsMediaModel() == null || model.getData().getMoodsBodyModel().getMoodsMediaModel().size() <= 0) {
                hideMediaIcons(vh);
            } else {
                mediaModelList = model.getData().getMoodsBodyModel().getMoodsMediaModel();
                if (mediaModelList != null) {
                    for (int ctr = 0; ctr < mediaModelList.size(); ctr++) {
                        MoodsMediaModel mediaModel = model.getData().getMoodsBodyModel().getMoodsMediaModel().get(ctr);
                        new StringBuilder(" GroupListUpdater: ").append(groupTitle).append(" size: ").append(mediaModelList.size()).append(" CT:").append(mediaModel.getCt());
                        // Scanning stops early once both a photo and a video have been seen.
                        if (hasPhoto && hasVideo) {
                            break;
                        } else {
                            // A content type without "image" is checked for video, sticker and
                            // audio in that order. A null type, or one containing "image", counts
                            // as a GIF if it also contains "gif" or "webp", and as a photo
                            // otherwise. Examples: "image/webp" gives GIF, "image/jpeg" gives
                            // photo, "video/mp4" gives video.
                            if (mediaModel.getCt() != null && (mediaModel.getCt() == null || !mediaModel.getCt().contains("image"))) {
                                if (mediaModel.getCt() != null && mediaModel.getCt().contains("video")) {
                                    hasVideo = true;
                                } else if (mediaModel.getCt() != null && mediaModel.getCt().contains("sticker")) {
                                    hasSticker = true;
                                } else if (mediaModel.getCt() != null && mediaModel.getCt().contains("audio")) {
                                    hasAudio = true;
                                }
                            } else if (!TextUtils.isEmpty(mediaModel.getCt()) &&
                                    (mediaModel.getCt().contains("gif") || mediaModel.getCt().contains("webp"))) {
                                hasGif = true;
                            } else
                                hasPhoto = true;
                        }

                    }
                }
                // A photo-or-GIF label is set first; both kinds give "Photo/GIF", GIF alone "GIF",
                // and anything else the photo string. The video, sticker, audio and fallback
                // branches below then overwrite it.
                cap = (hasGif && hasPhoto) ? "Photo/GIF" : (hasGif) ? "GIF" :
                        StringUtils.getString(R.string.photo).trim();
                // Each branch hides every icon before showing its own, so a recycled row never
                // keeps an earlier post's icons. Photo with video and link gives
                // "Photo/Video/Link", and photo with video alone appends the video string. Photo
                // with only a link gets no link suffix.
                if ((hasPhoto || hasGif) && (hasVideo) && (hasLink)) {
                    hideMediaIcons(vh);
                    vh.imgCamera.setVisibility(View.VISIBLE);
                    vh.imgVideo.setVisibility(View.VISIBLE);
                    cap += "/Video" + "/Link";
                } else if ((hasPhoto || hasGif) && (hasVideo)) {
                    hideMediaIcons(vh);
                    vh.imgCamera.setVisibility(View.VISIBLE);
                    vh.imgVideo.setVisibility(View.VISIBLE);
                    cap += "/" + StringUtils.getString(R.string.video).trim();
                } else if ((hasPhoto || hasGif)) {
                    hideMediaIcons(vh);
                    vh.imgCamera.setVisibility(View.VISIBLE);
                } else if (hasVideo) {
                    hideMediaIcons(vh);
                    vh.imgVideo.setVisibility(View.VISIBLE);
                    cap = StringUtils.getString(R.string.video).trim();
                } else if (hasSticker) {
                    hideMediaIcons(vh);
                    vh.imgStickers.setVisibility(View.VISIBLE);
                    cap = StringUtils.getString(R.string.sticker);
                } else if (hasAudio) {
                    hideMediaIcons(vh);
                    vh.imgAudio.setVisibility(View.VISIBLE);
                    cap = StringUtils.getString(R.string.audio);
                } else {
                    // Media whose types matched none of the kinds, for example "application/pdf",
                    // show no icon and fall back to the link URL, or empty.
                    hideMediaIcons(vh);
                    cap = sourceUrl;
                }
            }
            // Body text that fails to decode is used as is.
            try {
                caption = MoodsStringUtil.decode(model.getData().getMoodsBodyModel().getTxt());
            } catch (IllegalArgumentException e) {
                caption = model.getData().getMoodsBodyModel().getTxt();
            }
            // Non-empty post text always wins over the media or link label, and only real text
            // goes to the emoji loader.
            vh.txtGroupPostCaption.setText(!TextUtils.isEmpty(caption) ? caption : cap);
            if (!TextUtils.isEmpty(caption))
                EmojiCache.getInstance().loadEmojiText(caption, vh, position, vh.txtGroupPostCaption);
            new StringBuilder().append(groupTitle).append(" GroupListUpdaterx: ").append(caption);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides all four media icons so the caller can then show just the ones that apply.
     */
    private static void hideMediaIcons(GroupListAdapter.ViewHolder viewHolder) {
        viewHolder.imgAudio.setVisibility(View.GONE);
        viewHolder.imgStickers.setVisibility(View.GONE);
        viewHolder.imgCamera.setVisibility(View.GONE);
        viewHolder.imgVideo.setVisibility(View.GONE);
    }

    /**
     * The same list becomes both the adapter's list and the base class data, then every row is
     * rebound.
     */
    public final void setGroups(List<MoodsGroupModel> groups) {
        this.groups = groups;
        data = groups;
        notifyDataSetChanged();
    }

    /**
     * Redraws only the given row; any exception thrown by the notify call is ignored, so the new
     * list is stored even then.
     */
    public final void setGroupsAndNotifyItem(List<MoodsGroupModel> groups, int groupPosition) {
        this.groups = groups;
        data = groups;
        try {
            notifyItemChanged(groupPosition);
        } catch (Exception e) {
        }
    }

    /**
     * Holds the loading indicator that onBindViewHolder makes visible for footer rows; its field
     * is filled by the footer binding class.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.moods_loading)
        RelativeLayout moodsLoading;

        protected FooterViewHolder() {
            super(null);
        }
    }

    /**
     * Declared as an inner class so its listeners can read the adapter's list, fragment and sheet
     * builder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.group_photo)
        CircularImageView groupPhoto;
        @BindView(R.id.txtGroupName)
        TextView txtGroupName;
        @BindView(R.id.txtGroupPostCaption)
        TextView txtGroupPostCaption;
        @BindView(R.id.txtGroupPostUserName)
        TextView txtGroupPostUserName;
        @BindView(R.id.txtGroupTime)
        TextView txtGroupTime;
        @BindView(R.id.group_view)
        CardView groupView;
        @BindView(R.id.imgCamera)
        ImageView imgCamera;
        @BindView(R.id.imgVideo)
        ImageView imgVideo;
        @BindView(R.id.imgStickers)
        ImageView imgStickers;
        @BindView(R.id.imgAudio)
        ImageView imgAudio;
        public EmojiCache.AsyncString asyncText;

        public ViewHolder(final View itemView) {
            super(itemView);
            // Fills every annotated view field; the listeners below need groupView to be set
            // already.
            ButterKnife.bind(this, itemView);

            // Reads the tapped group at its current adapter position, decodes title and
            // description, and opens the group with these values in a bundle. If either decode
            // throws, both raw values are used. An out-of-range position throws inside the try and
            // is only printed.
            groupView.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public final boolean onGuardedClick(View v) {
                    try {
                        String id = groups.get(getAdapterPosition()).getId();
                        String title, desc;
                        try {
                            title = MoodsStringUtil.decode(groups.get(getAdapterPosition()).getTitle());
                            desc = MoodsStringUtil.decode(groups.get(getAdapterPosition()).getDescription());
                        } catch (IllegalArgumentException e) {
                            title = groups.get(getAdapterPosition()).getTitle();
                            desc = groups.get(getAdapterPosition()).getDescription();
                        }
                        String photoUrl = groups.get(getAdapterPosition()).getPhotoUrl();
                        MoodsPostModel moodsPostModel = groups.get(getAdapterPosition()).getPost();
                        Bundle bundle = new Bundle();
                        bundle.putString("groupId", id);
                        bundle.putString("groupName", title);
                        bundle.putString("groupDesc", desc);
                        bundle.putString("groupImg", photoUrl);
                        // The post is passed as its string form, or as null when the group has no
                        // post.
                        bundle.putString("oldMoodsPostModel", moodsPostModel != null ? moodsPostModel.toString() : null);
                        bundle.putInt("groupPosition", getAdapterPosition());
                        bundle.putBoolean("fromNotif", false);

                        HalfPriceAndroidClientActivity.getInstance().moodsManager.openGroup(bundle, true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

            });
            // The sheet's item listener is set again on each long press, so the chosen action
            // applies to the row that was pressed last.
            groupView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    bottomSheet.listener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // An out-of-range position yields an empty group id, and the position
                            // itself is still passed on.
                            String groupId = getAdapterPosition() >= 0 && groups.size() > getAdapterPosition() ? groups.get(getAdapterPosition()).getId() : "";
                            switch (item.getItemId()) {
                                case R.id.delete_group:
                                    // asks for confirmation before the group is deleted
                                    fragment.showAlertDialog(groupId, getAdapterPosition());
                                    break;
                            }
                            return false;
                        }
                    });
                    bottomSheet.show();
                    return false;
                }
            });
        }

        /**
         * Sets the text only while this holder still shows the given position, so text that
         * arrives after the row was recycled is dropped; a negative position never matches.
         */
        public final void setTextIfPosition(final CharSequence text, final int position, final TextView textView) {
            final int adapterPosition = getAdapterPosition();

            if (position >= 0 && position == adapterPosition) {
                textView.setText(text);
            }
        }
    }
}
