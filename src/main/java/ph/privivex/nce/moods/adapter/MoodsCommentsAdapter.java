/*
 * Shows a post's comments in a RecyclerView, with an optional header row that pages in earlier
 * comments and an optional footer that either opens the full post screen or fetches more. For each
 * comment row, onBindViewHolder resolves the display name and avatar from the phone's contacts or
 * the signed-in user's profile. It also sets up the expandable text, a rich-link preview card, the
 * long-press edit/delete menus and the timestamps. The Dagger-injected presenter answers page
 * requests through onPreviousCommentsLoaded, which prepends the page to commentList, broadcasts it
 * on EventBus, recomputes hasHeader and rebinds everything. RichLinkCache delivers fetched
 * previews to onRichLinkResult, which applies them to the ItemViewHolder passed back with the
 * result.
 */
package ph.privivex.nce.moods.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pkmmte.circularimageview.CircularImageView;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsViewCommentsComponent;
import ph.privivex.nce.moods.contract.MoodsViewCommentsContract;
import ph.privivex.nce.moods.event.MoodsCommentEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsDataModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.model.MoodsViewPreviousCommentsResponse;
import ph.privivex.nce.moods.module.MoodsViewCommentsModule;
import ph.privivex.nce.moods.presenter.MoodsViewCommentsPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.moods.util.MoodsDateUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.CommentExpandableTv;
import ph.privivex.nce.moods.view.custom.HFRecyclerView;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsViewPostFragment;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

import rich.link.Regex;
import rich.link.SourceContent;

/**
 * Extends the header/footer-aware HFRecyclerView, whose hasHeader and data fields this class also
 * writes. It implements the presenter's view contract so that page results come back here.
 */
public class MoodsCommentsAdapter extends HFRecyclerView<MoodsCommentListModel> implements RichLinkCache.RichlinkLoadingListener, MoodsViewCommentsContract.View {

    static final String TAG = MoodsCommentsAdapter.class.getSimpleName();

    protected LayoutInflater layoutInflater;
    public List<MoodsCommentListModel> commentList;
    Context context;

    /**
     * Null when built with the first constructor. The photo, header and footer clicks check it to
     * choose between starting an Activity with an Intent and handing a Bundle to the main
     * activity's moodsManager.
     */
    Fragment fragment;
    /**
     * An outer position supplied by the caller, not a row index. It is forwarded as the "position"
     * extra, to makeExpandable and to the edit menu. onBindViewHolder's parameter of the same name
     * shadows it, which is why the listeners write MoodsCommentsAdapter.this.position.
     */
    public int position;
    public String sourceId;
    public MoodsActivityModel activityModel;
    public MoodsPostModel postModel;

    /**
     * Compared with MoodsPostsAdapter.class on header and footer clicks. When they are equal,
     * those rows open the full post screen instead of paging comments in place.
     */
    public Class<?> parentClass;

    /**
     * A single map kept for the adapter's lifetime and handed to every row's makeExpandable, so
     * expand/collapse flags live outside the recycled views.
     */
    private final SparseBooleanArray expandedStates;
    private RichLinkCache richLinkCache;

    /**
     * The last page returned by the presenter. getFirstCommentId and getLastCommentId fall back to
     * its first and last ids when commentList is empty.
     */
    private MoodsViewPreviousCommentsResponse previousCommentsResponse;

    /**
     * Filled by the Dagger component in each constructor. The module receives this adapter as its
     * view, so the presenter replies through onPreviousCommentsLoaded and the other contract
     * callbacks.
     */
    @Inject
    public MoodsViewCommentsPresenter presenter;

    /**
     * Holds null until the first in-place page request, which refreshes it from the last id in the
     * list.
     */
    public String lastCommentId;

    /**
     * The Dagger injection must run before anything touches presenter. fragment stays null here,
     * so navigation from this adapter starts Activities on context.
     */
    public MoodsCommentsAdapter(Context context, List<MoodsCommentListModel> commentList, boolean showFooter, Class<?> parentClass){
        super(commentList,showFooter);
        DaggerMoodsViewCommentsComponent.builder()
                .moodsViewCommentsModule(new MoodsViewCommentsModule(this))
                .build()
                .inject(this);
        this.layoutInflater = LayoutInflater.from(context);
        this.commentList = commentList;
        this.context = context;
        this.parentClass = parentClass;
        this.expandedStates = new SparseBooleanArray();
        richLinkCache = RichLinkCache.getInstance();
    }

    /**
     * Same setup as the first constructor but keeps fragment. That switches navigation to
     * moodsManager and enables the behaviour tied to MoodsViewPostFragment: selectable text and
     * timestamps.
     */
    public MoodsCommentsAdapter(Context context, Fragment fragment, List<MoodsCommentListModel> commentList, boolean showFooter, Class<?> parentClass){
        super(commentList,showFooter);
        DaggerMoodsViewCommentsComponent.builder()
                .moodsViewCommentsModule(new MoodsViewCommentsModule(this))
                .build()
                .inject(this);
        this.layoutInflater = LayoutInflater.from(context);
        this.commentList = commentList;
        this.context = context;
        this.fragment = fragment;
        this.parentClass = parentClass;
        this.expandedStates = new SparseBooleanArray();
        richLinkCache = RichLinkCache.getInstance();
    }

    @Override
    protected final RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new ItemViewHolder(inflater.inflate(R.layout.custom_comment_item, parent,false));
    }

    @Override
    protected final RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new MoodsCommentsAdapter.HeaderViewHolder(inflater.inflate(R.layout.custom_comment_header, parent, false));
    }

    @Override
    protected final RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new MoodsCommentsAdapter.FooterViewHolder(inflater.inflate(R.layout.custom_comment_footer, parent, false));
    }

    /**
     * Returns null because this adapter defines no extra row type.
     */
    @Override
    protected final RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder instanceof ItemViewHolder){
            ItemViewHolder myViewHolder = (ItemViewHolder) holder;

            // Cancels both Glide loads tied to this row, so an image still in flight for the
            // previous comment cannot land on the comment that reuses this holder.
            GlideApp.with(HalfPriceAndroidClientActivity.getInstance()).clear(myViewHolder.imageSet);
            GlideApp.with(HalfPriceAndroidClientActivity.getInstance()).clear(myViewHolder.richLinkImageTarget);
        }
    }

    /**
     * Binds one of three row kinds by holder type: comment items, the header with the "view
     * previous" button, and the footer with the "see all" button. position is the adapter
     * position, which counts the header row when hasHeader is set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder mh= (ItemViewHolder) holder;

            final String user;
            final String id;
            final long createdTs;
            final long updatedTs;
            final MoodsDataModel data;
            final int modelPosition;
            String photoUrl = "";
            String fullText = "";
            String userAvatarUrl = "";

            if (fragment != null && fragment instanceof MoodsViewPostFragment) {
                // Comment text is selectable only on the full post screen.
                mh.commentUserText.setTextIsSelectable(true);
            }

            // the header occupies the first adapter position
            if (hasHeader)
                modelPosition = position - 1;
            else
                modelPosition = position;

            // Only the first comment under the header gets a 5px top margin, and every other row
            // resets to zero. The reset matters because a reused holder would otherwise keep the
            // margin from its earlier row.
            if(hasHeader && position == 1){
                if(mh.commentLl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                    ((ViewGroup.MarginLayoutParams) mh.commentLl.getLayoutParams()).setMargins(0,5,0,0);
                    mh.commentLl.requestLayout();
                }
            }else if(mh.commentLl.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
                ((ViewGroup.MarginLayoutParams) mh.commentLl.getLayoutParams()).setMargins(0,0,0,0);
                mh.commentLl.requestLayout();
            }

            // The raw adapter position is passed to getItem. modelPosition is used only for the
            // edit menu below.
            final MoodsCommentListModel model = getItem(position);
            data = model.getData();

            MoodsBodyModel moodsBodyModel = data.getMoodsBodyModel();
            MoodsSourceContentModel moodsSourceContentModel = moodsBodyModel.getMoodsSourceContentModel();

            try {
                // If decode rejects the stored text with IllegalArgumentException, the raw text is
                // shown, trimmed, instead.
                fullText = MoodsStringUtil.decode(moodsBodyModel.getTxt()).trim();
            }catch (IllegalArgumentException e) {
                fullText = moodsBodyModel.getTxt().trim();
            }

            user = model.getUser();
            photoUrl = model.getPhotoUrl();
            id = model.getId();
            createdTs = model.getCreatedTs();
            updatedTs = model.getUpdatedTs();

            // "-1" stays as the contact id when the commenter is not a contact with a display
            // name, or when the lookup throws. It still flows into the fallback photo URI and the
            // avatar call.
            String contactId = "-1";
            try {
                if(ContactDetailsManager.hasContact(user) && ContactDetailsManager.hasDisplayName(user)){
                    contactId = ContactDetailsManager.getContactId2(user);
                }
            }catch (Exception e){

            }

            // Without a server photo, the avatar falls back to the contact's photo through the
            // Contacts content URI. For example, contactId "-1" yields CONTENT_URI with "/-1"
            // appended.
            if(TextUtils.isEmpty(photoUrl)) {
                Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
                photoUrl = personUri.toString();
            }

            try {
                // Both numbers are normalized before comparing, so the signed-in user is
                // recognized even when the formats differ. For that user the name is the first
                // name plus a space (if usable), then the last name, else the contact's display
                // name, else the raw number. For example, first name F with no usable last name
                // and no contact gives "F " followed by the number.
                if(StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber())) ){
                    MyInfo info =  Common.getInstance().getMyInfo();

                    String name1 = ContactDetailsManager.isUsableText(info.getmFname()) ? info.getmFname().trim() + " " : "";
                    String name2;

                    if(ContactDetailsManager.isUsableName(info.getmLname())){
                        name2 = info.getmLname().trim();
                    }else if(ContactDetailsManager.hasContact(user) && ContactDetailsManager.hasDisplayName(user)){
                        name2 = ContactDetailsManager.getDisplayName2(user);
                    }else{
                        name2 = user;
                    }

                    mh.displayName = name1+name2;
                    // The signed-in user's own avatar URL takes priority over photoUrl in the
                    // avatar call below.
                    userAvatarUrl = Common.getInstance().getMyAvatarUrl();
                }else{
                    // Other commenters use their contact display name first, else the server's
                    // first and last names. When both names are unusable, displayName becomes an
                    // empty string.
                    if(ContactDetailsManager.hasContact(user) && ContactDetailsManager.hasDisplayName(user)){
                        mh.displayName = ContactDetailsManager.getDisplayName2(user);
                    }else{
                        String name1 = ContactDetailsManager.isUsableText(model.getFirstName()) ? model.getFirstName().trim() + " " : "";
                        String name2 = ContactDetailsManager.isUsableName(model.getLastName()) ? model.getLastName().trim() : "";
                        mh.displayName = name1+name2;
                    }
                }
            }catch (Exception e){

            }

            // A final copy for the click listener. mh.displayName is assigned only inside the try
            // above, so if a lookup threw, this holds the holder's earlier value.
            final String displayName = mh.displayName;

            // Tapping the photo opens the commenter's wall. The name extra falls back to the raw
            // user string when displayName is null, empty or whitespace, and activityModel is sent
            // as its toString or as an empty string.
            mh.commentUserPhoto.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public boolean onGuardedClick(View v) {

                    // Without a fragment an Activity is started; with one, the same keys go into a
                    // Bundle handed to moodsManager.openUserWall.
                    if(fragment == null){
                        Intent intent = new Intent(context, MoodsUserWallActivity.class);
                        intent.putExtra("userFollowee", user);
                        intent.putExtra("userName",(TextUtils.isEmpty(displayName) || (displayName != null && TextUtils.isEmpty(displayName.trim()))) ? user : displayName);
                        intent.putExtra("userPhoto", model.getPhotoUrl());
                        intent.putExtra("oldMoodsActivityModel", activityModel != null ? activityModel.toString() : "");
                        context.startActivity(intent);
                    }else {

                        Bundle b = new Bundle();
                        b.putString("userFollowee", user);
                        b.putString("userName",(TextUtils.isEmpty(displayName) || (displayName != null && TextUtils.isEmpty(displayName.trim()))) ? user : displayName);
                        b.putString("userPhoto", model.getPhotoUrl());
                        b.putString("oldMoodsActivityModel", activityModel != null ? activityModel.toString() : "");

                        HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(b, true);
                    }

                    return false;
                }
            });

            // The avatar is requested as a 36dp square converted to pixels, and contactId is
            // passed along as well.
            AvatarManager.setAvatarImage(mh.commentUserPhoto, (!TextUtils.isEmpty(userAvatarUrl)) ? userAvatarUrl : photoUrl, contactId, Utils.dpToPx(36), Utils.dpToPx(36), true);

            if(mh.commentUserText != null){
                if(!TextUtils.isEmpty(fullText)){
                    mh.commentUserText.setVisibility(View.VISIBLE);

                    // makeExpandable receives the adapter-wide expandedStates and the outer
                    // position field, not the row index, plus the models its own handlers need.
                    mh.commentUserText.makeExpandable(fragment,
                                                        expandedStates,
                                                        this.position,
                                                        sourceId,
                                                        activityModel,
                                                        postModel,
                                                        model,
                                                        displayName,
                                                        fullText,
                                                        null,
                                                        mh);

                    // The preview card shows only when the text contains a URL and preview data
                    // was stored with the comment. Otherwise the card is hidden, so a reused
                    // holder never keeps a stale card.
                    if(Regex.containsUrl(fullText)){
                        if(moodsSourceContentModel != null){
                            mh.loadRichLinkFromModel(moodsSourceContentModel, fullText);
                        }else{
                            mh.moodsRichLink.setVisibility(View.GONE);
                        }
                    }else{
                        mh.moodsRichLink.setVisibility(View.GONE);
                    }

                }else{
                    // A comment with no text hides the text view but can still show a stored
                    // preview card.
                    mh.commentUserText.setVisibility(View.GONE);

                    if(moodsSourceContentModel != null){
                        mh.loadRichLinkFromModel(moodsSourceContentModel, fullText);
                    }else{
                        mh.moodsRichLink.setVisibility(View.GONE);
                    }

                }
            }

            // The three long-press listeners on the text, the photo and the container are
            // identical. For a non-empty id, a comment counts as failed if it carries the draft id
            // or has both timestamps at zero. The edit/delete menu opens only on the post screen
            // and only for the signed-in user's own comments. Returning false leaves the long
            // press unconsumed.
            mh.commentUserText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (!TextUtils.isEmpty(id)) {
                        String draftNumber = MoodsConstantsUtil.DRAFT_COMMENT_ID;
                        boolean isFailed = id.equals(draftNumber) || (updatedTs == 0 && createdTs == 0);
                        Log.d(TAG, "isFailed :: " + isFailed);
                        if ((context instanceof MoodsViewPostActivity || (fragment != null && fragment instanceof MoodsViewPostFragment))  && (StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber())))) {
                            MoodsEditDeletePopupMenu menu;
                            // modelPosition is the list index adjusted for the header; for
                            // example, adapter position 3 with a header is index 2.
                            menu = new MoodsEditDeletePopupMenu(context, fragment, view, MoodsCommentsAdapter.this.position, modelPosition, id, activityModel, activityModel, postModel, data, sourceId, isFailed);
                            menu.show();
                        }
                    }
                    return false;
                }
            });

            // Same rule as the text long press, so the avatar also opens the menu.
            mh.commentUserPhoto.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (!TextUtils.isEmpty(id)) {
                        String draftNumber = MoodsConstantsUtil.DRAFT_COMMENT_ID;
                        boolean isFailed = id.equals(draftNumber) || (updatedTs == 0 && createdTs == 0);
                        Log.d(TAG, "isFailed :: " + isFailed);
                        if ((context instanceof MoodsViewPostActivity || (fragment != null && fragment instanceof MoodsViewPostFragment))  && (StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber())))) {
                            MoodsEditDeletePopupMenu menu;
                            menu = new MoodsEditDeletePopupMenu(context, fragment, view, MoodsCommentsAdapter.this.position, modelPosition, id, activityModel, activityModel, postModel, data, sourceId, isFailed);
                            menu.show();
                        }
                    }
                    return false;
                }
            });

            // Same rule again on the whole container, so a long press anywhere on the row behaves
            // the same way.
            mh.commentLl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    if (!TextUtils.isEmpty(id)) {
                        String draftNumber = MoodsConstantsUtil.DRAFT_COMMENT_ID;
                        boolean isFailed = id.equals(draftNumber) || (updatedTs == 0 && createdTs == 0);
                        Log.d(TAG, "isFailed :: " + isFailed);
                        if ((context instanceof MoodsViewPostActivity || (fragment != null && fragment instanceof MoodsViewPostFragment))  && (StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber())))) {
                            MoodsEditDeletePopupMenu menu;
                            menu = new MoodsEditDeletePopupMenu(context, fragment, view, MoodsCommentsAdapter.this.position, modelPosition, id, activityModel, activityModel, postModel, data, sourceId, isFailed);
                            menu.show();
                        }
                    }
                    return false;
                }
            });

            if(mh.commentUserTimestamp != null){

                // The timestamp, the edited label and the failed icon appear only inside
                // MoodsViewPostFragment. Everywhere else all three are hidden.
                if(fragment instanceof MoodsViewPostFragment){

                    String commentTime = "";

                    if (!TextUtils.isEmpty(id)) {

                        String draftNumber = MoodsConstantsUtil.DRAFT_COMMENT_ID;

                        // This is the same failed test the menus use. Such comments show the
                        // failed-comment string and icon instead of a time.
                        if(id.equals(draftNumber) || (updatedTs == 0 && createdTs == 0)){
                            commentTime = Utils.getString(VoopeeApplication.getAppContext(), R.string.moods_failed_comment);
                            mh.failedIcon.setVisibility(View.VISIBLE);
                        }else{
                            // An edit time wins over the creation time. For example, createdTs
                            // 1000 with updatedTs 0 formats 1000, while updatedTs 2000 formats
                            // 2000.
                            long millis = updatedTs != 0 ? updatedTs : createdTs;
                            commentTime = MoodsDateUtil.formatTimestamp(millis);
                            mh.failedIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // An empty id leaves the timestamp text blank and the icon hidden.
                        mh.failedIcon.setVisibility(View.GONE);
                    }

                    mh.commentUserTimestamp.setText(commentTime);
                    mh.commentUserTimestamp.setVisibility(View.VISIBLE);

                    // The edited label depends only on updatedTs being non-zero, independent of
                    // the failed check above.
                    if(updatedTs != 0){
                        mh.commentEdited.setVisibility(View.VISIBLE);
                    }else {
                        mh.commentEdited.setVisibility(View.GONE);
                    }

                }else{
                    mh.commentUserTimestamp.setVisibility(View.GONE);
                    mh.commentEdited.setVisibility(View.GONE);
                    mh.failedIcon.setVisibility(View.GONE);
                }

            }
        } else if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder vh = (HeaderViewHolder) holder;

            // postModel must be non-null by the time the header or footer binds, because both read
            // its id.
            String postId = postModel.getId();
            String firstComment = getFirstCommentId();
            String lastComId = getLastCommentId();
            String firstComId = getFirstListCommentId();
            int commentCount = postModel.getCommentCount();

            Log.d(TAG, "commentsLists size:: " + commentList.size());

            vh.viewPrevComments.setVisibility(View.VISIBLE);

            // From the posts list, this tap opens the full post with the keyboard requested.
            // Inside a post, it asks the presenter for 10 comments anchored on the first known id,
            // and the reply arrives in onPreviousCommentsLoaded.
            vh.viewPrevComments.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public boolean onGuardedClick(View v) {
                    if(parentClass.equals(MoodsPostsAdapter.class)){
                        if(fragment == null){
                            Intent intent = new Intent(context, MoodsViewPostActivity.class);
                            intent.putExtra("position", MoodsCommentsAdapter.this.position);
                            intent.putExtra("postId", postId);
                            intent.putExtra("moodsActivityModel", activityModel.toString());
                            intent.putExtra("moodsPostModel", postModel.toString());
                            intent.putExtra("showKeyboard", true);
                            context.startActivity(intent);
                        }else {
                            Bundle b = new Bundle();
                            b.putInt("position", MoodsCommentsAdapter.this.position);
                            b.putString("postId", postId);
                            b.putString("moodsActivityModel", activityModel.toString());
                            b.putString("moodsPostModel", postModel.toString());
                            b.putBoolean("showKeyboard", true);

                            // When hosted in a group wall, the group's name, id, description and
                            // image are added to the bundle.
                            if(fragment instanceof MoodsGroupWallFragment){
                                b.putString("groupName", ((MoodsGroupWallFragment) fragment).groupName);
                                b.putString("groupId", ((MoodsGroupWallFragment) fragment).groupId);
                                b.putString("groupDesc", ((MoodsGroupWallFragment) fragment).groupDesc);
                                b.putString("groupImg", ((MoodsGroupWallFragment) fragment).groupImg);
                            }

                            HalfPriceAndroidClientActivity.getInstance().moodsManager.openViewPost(b, false);
                        }
                    }else{
                        if(!lastComId.equals(0) || lastCommentId.isEmpty() || lastCommentId.equals(null)){
                            // Stores the last id in the list in the public lastCommentId before
                            // the request goes out.
                            lastCommentId = lastComId;
                            Log.d(TAG,"lastComId1: "+lastCommentId);
                        }
                        // firstComment is the first list id, else the first id of the previous
                        // response, else "0" when nothing is known.
                        presenter.loadPreviousComments(postId,"10",firstComment);
                    }

                    return false;
                }
            });

        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder vh = (FooterViewHolder) holder;

            String postId = postModel.getId();
            String firstComment = getFirstCommentId();
            String lastComId = getLastCommentId();
            String firstComId = getFirstListCommentId();
            int commentCount = postModel.getCommentCount();

            Log.d(TAG, "commentsLists size:: " + commentList.size());

            // The button label is a format string filled with the post's total comment count.
            vh.seeAllComments.setText(String.format(Utils.getString(VoopeeApplication.getAppContext(), R.string.moods_view_all_comments), commentCount));

            vh.seeAllComments.setVisibility(View.VISIBLE);

            vh.seeAllComments.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public boolean onGuardedClick(View v) {
                    // Footer taps need a network connection. Without one, a snackbar shows the
                    // no-connection message and nothing else happens.
                    if(NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())){
                        // From the posts list the full post opens without the keyboard, unlike the
                        // header path.
                        if(parentClass.equals(MoodsPostsAdapter.class)){

                                if(fragment == null){
                                    Intent intent = new Intent(context, MoodsViewPostActivity.class);
                                    intent.putExtra("position", MoodsCommentsAdapter.this.position);
                                    intent.putExtra("postId", postId);
                                    intent.putExtra("moodsActivityModel", activityModel.toString());
                                    intent.putExtra("moodsPostModel", postModel.toString());
                                    intent.putExtra("showKeyboard", false);
                                    context.startActivity(intent);
                                }else {
                                    Bundle b = new Bundle();
                                    b.putInt("position", MoodsCommentsAdapter.this.position);
                                    b.putString("postId", postId);
                                    b.putString("moodsActivityModel", activityModel.toString());
                                    b.putString("moodsPostModel", postModel.toString());
                                    b.putBoolean("showKeyboard", false);

                                    if(fragment instanceof MoodsGroupWallFragment){
                                        b.putString("groupName", ((MoodsGroupWallFragment) fragment).groupName);
                                        b.putString("groupId", ((MoodsGroupWallFragment) fragment).groupId);
                                        b.putString("groupDesc", ((MoodsGroupWallFragment) fragment).groupDesc);
                                        b.putString("groupImg", ((MoodsGroupWallFragment) fragment).groupImg);
                                    }

                                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openViewPost(b, false);
                                }



                        }else{
                            if(!lastComId.equals(0) || lastCommentId.isEmpty() || lastCommentId.equals(null)){
                                lastCommentId = lastComId;
                                Log.d(TAG,"lastComId2: "+lastCommentId);
                            }
                            // In place, the footer requests 10 comments anchored on the last list
                            // id, where the header uses the first.
                            presenter.loadPreviousComments(postId,"10",lastComId);
                        }
                    }else {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, Utils.getString(VoopeeApplication.getAppContext(), R.string.error_no_connection));
                    }

                    return false;
                }
            });

        }
    }

    /**
     * Returns the first list item's id, or null for a null or empty list, unlike the "0" default
     * of the two helpers below.
     */
    private String getFirstListCommentId(){
        String comId = null;
        if(commentList != null && commentList.size() != 0){
            comId = commentList.get(0).getId();
        }
        return comId;
    }

    /**
     * Prefers the current list's first id, then the last response's first id, and otherwise
     * returns "0".
     */
    private String getFirstCommentId(){
        String comId = "0";
        if(commentList != null && commentList.size() != 0){
            Log.d(TAG,"getItemCount() :: "+(getItemCount() -1));
            Log.d(TAG,"commentsLists.size()) :: "+commentList.size());
            comId = commentList.get(0).getId();
        } else if(previousCommentsResponse != null){
            comId = previousCommentsResponse.getFirstComment();
        }

        return comId;
    }

    /**
     * Mirrors getFirstCommentId for the last entry: the last list id, then the response's last id,
     * else "0".
     */
    private String getLastCommentId(){
        String comId = "0";
        if(commentList != null && commentList.size() != 0){
            comId = commentList.get(commentList.size()-1).getId();
        }else if(previousCommentsResponse != null){
            comId = previousCommentsResponse.getLastComment();
        }

        return comId;
    }

    @Override
    public final void onCommentsStateReset() {

    }

    @Override
    public final void onCommentsStateEmpty() {

    }

    @Override
    public final void onPreviousCommentsLoaded(MoodsViewPreviousCommentsResponse details) {
        previousCommentsResponse = details;
        Log.d(TAG, "moodsViewPreviousCommentsResponse.getCommentList() ::" + details.getCommentList());
        List<MoodsCommentListModel> tempModelList = details.getCommentList();
        if(tempModelList != null){
            // Inserting at index 0 puts the fetched page ahead of the existing comments. It
            // changes the caller's list in place, since commentList is the same object given to
            // the constructor.
            commentList.addAll(0, tempModelList);
            // Points the base class's data at the same list, so its item lookup sees the prepended
            // page.
            data = commentList;

            // Broadcasts the whole updated list so other screens can pick up the new comments.
            MoodsCommentEvent moodsCommentEvent = new MoodsCommentEvent(2, 1, 0, 0, null, null, null, commentList);
            EventBus.getDefault().post(moodsCommentEvent);

            int commentCount = postModel.getCommentCount();

            Log.d(TAG, "commentsLists size:: " + commentList.size());

            if(commentCount > 10 && commentCount > commentList.size()){
                hasHeader = true;
            }else{
                hasHeader = false;
            }

        }

        notifyDataSetChanged();

    }

    @Override
    public final void onRichLinkResult(String url, Object o, SourceContent sourceContent) {

        if(o != null && o instanceof ItemViewHolder){
            ItemViewHolder holder = (ItemViewHolder) o;
            holder.loadRichLink(sourceContent,url, holder);
        }

    }

    /**
     * ButterKnife.bind fills seeAllComments through the matching binding class. A failure is
     * printed and leaves the button null.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.btn_see_all_comments) Button seeAllComments;

        public FooterViewHolder(View view) {
            super(view);
            try{
                ButterKnife.bind(this, view);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * ButterKnife.bind fills viewPrevComments through the matching binding class. A failure is
     * printed and leaves the button null.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.viewPrevComment) Button viewPrevComments;

        public HeaderViewHolder(View view) {
            super(view);
            try{
                ButterKnife.bind(this, view);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A static nested class, so it holds no reference to the adapter while RichLinkCache keeps it
     * during a fetch.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public EmojiCache.AsyncString emojiAsyncString;
        public RichLinkCache.AsyncString richLinkAsyncString;

        /**
         * Set during each bind and read by the photo click through a final copy.
         */
        private String displayName = null;

        /**
         * The Glide target of the current preview image load, kept so onViewRecycled can cancel
         * it.
         */
        Target richLinkImageTarget;


        @BindView(R.id.comment_ll) LinearLayout commentLl;
        @BindView(R.id.commentUserPhoto) CircularImageView commentUserPhoto;
        @BindView(R.id.commentUserText) public CommentExpandableTv commentUserText;
        @BindView(R.id.commentUserTimestamp) TextView commentUserTimestamp;
        @BindView(R.id.commentEdited) TextView commentEdited;
        @BindView(R.id.failedIcon) CircularImageView failedIcon;

        @BindView(R.id.moods_rich_link) CardView moodsRichLink;
        @BindView(R.id.infowrap) LinearLayout infoWrap;
        @BindView(R.id.imageset) ImageView imageSet;
        @BindView(R.id.titletv) TextView titleTextView;
        @BindView(R.id.urltv) TextView urlTextView;
        @BindView(R.id.descriptiontv) TextView descriptionTextView;

        public ItemViewHolder(View view) {
            super(view);
            try{
                ButterKnife.bind(this, view);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * The SPANNABLE buffer lets spans on the text be changed later without replacing the text.
         */
        public final void showParsedEmoji(CharSequence comment) {

                Log.d(TAG, "showParsedEmoji:: comment:: " + comment);
                commentUserText.setText(comment, TextView.BufferType.SPANNABLE);

        }

        public final void loadRichLink(SourceContent sourceContent, String url, ItemViewHolder holder){

            if(this.commentUserText.getText() != null){
                Log.d(TAG,"loadRichlink:: commentUserText.getText():: "+this.commentUserText.getText().toString());
            }

            if(holder.commentUserText.getText() != null){
                Log.d(TAG,"loadRichlink:: holder.commentUserText.getText():: "+holder.commentUserText.getText().toString());
            }

            Log.d(TAG,"loadRichlink:: sourceContent:: "+sourceContent);
            Log.d(TAG,"loadRichlink:: getAdapterPosition():: "+getAdapterPosition());

            if(this.commentUserText.getText() != null && this.commentUserText.getText().toString().contains(url.replace("http://",""))){

                if(sourceContent != null){
                    // A missing finalUrl hides the card, since the card's click opens that url.
                    if(TextUtils.isEmpty(sourceContent.finalUrl)){
                        moodsRichLink.setVisibility(View.GONE);
                    }else{
                        moodsRichLink.setVisibility(View.VISIBLE);

                        urlTextView.setText(sourceContent.cannonicalUrl);
                        titleTextView.setVisibility(View.VISIBLE);

                        if(sourceContent.title !=null && !TextUtils.isEmpty(sourceContent.title)){
                            titleTextView.setText(sourceContent.title);
                        }else {
                            // Without a title, the card shows the url found in the text with its
                            // http or https scheme removed.
                            titleTextView.setText(Regex.extractUrl(url).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }

                        //  Put images here
                        int padding = 16;
                        try {

                            // Loads the first image as a Bitmap. On success the image is shown,
                            // and the info block gets 5px padding and layout weight 2. With no
                            // image, a failed load or an exception, the image is hidden, and the
                            // block gets 16px padding and weight 1.
                            if(sourceContent.images !=null && sourceContent.images.size() > 0 && sourceContent.images.get(0) != null && !TextUtils.isEmpty(sourceContent.images.get(0))){
                                richLinkImageTarget = GlideApp.with(HalfPriceAndroidClientActivity.getInstance()).
                                        asBitmap().
                                        load(sourceContent.images.get(0)).
                                        diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                                        dontAnimate().
                                        listener(
                                                new RequestListener() {
                                                    @Override
                                                    public boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                        // Returning false lets Glide deliver the bitmap to
                                                        // the SimpleTarget below.
                                                        return false;
                                                    }
                                                    @Override
                                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                                        imageSet.setVisibility(View.GONE);
                                                        int padding = 16;

                                                        infoWrap.setPadding(padding,padding,padding,padding);
                                                        infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                                                        // Returning false lets Glide continue to the
                                                        // target's own failure handling after this fallback
                                                        // layout.
                                                        return false;
                                                    }
                                                }
                                        ).into(new SimpleTarget() {
                                            @Override
                                            public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                                int padding;
                                                Bitmap bitmap = (Bitmap) resource;

                                                imageSet.setImageBitmap(bitmap);
                                                imageSet.setVisibility(View.VISIBLE);
                                                padding = 5;

                                                infoWrap.setPadding(padding,padding,padding,padding);
                                                infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
                                            }
                                        });
                            }else{
                                imageSet.setVisibility(View.GONE);
                                infoWrap.setPadding(padding,padding,padding,padding);
                                infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                            }

                        } catch (Exception e) {
                            imageSet.setVisibility(View.GONE);
                            infoWrap.setPadding(padding,padding,padding,padding);
                            infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        }

                        // Tapping the card opens finalUrl with ACTION_VIEW, started from the main
                        // activity.
                        moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                            @Override
                            public boolean onGuardedClick(View v) {

                                if(sourceContent != null){
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(sourceContent.finalUrl));
                                    HalfPriceAndroidClientActivity.getInstance().startActivity(intent);
                                }

                                return false;
                            }
                        });

                    }
                }else{
                    // A null sourceContent hides the card. When the text no longer matches, the
                    // card is left as it was.
                    moodsRichLink.setVisibility(View.GONE);
                }

            }


        }

        /**
         * Builds the same card layout as loadRichLink, but from the preview stored with the
         * comment and without the text-match check. The title is decoded with
         * MoodsStringUtil.decode. url is the comment's full text and is used only for the fallback
         * title.
         */
        public final void loadRichLinkFromModel(final MoodsSourceContentModel sourceContentModel, String url){

            if(sourceContentModel != null){
                if(TextUtils.isEmpty(sourceContentModel.getFinalUrl())){
                    moodsRichLink.setVisibility(View.GONE);
                }else{
                    moodsRichLink.setVisibility(View.VISIBLE);

                    urlTextView.setText(sourceContentModel.getCannonicalUrl());
                    titleTextView.setVisibility(View.VISIBLE);

                    if(sourceContentModel.getTitle() !=null && !TextUtils.isEmpty(sourceContentModel.getTitle())){
                        titleTextView.setText(MoodsStringUtil.decode(sourceContentModel.getTitle()));
                    }else {
                        titleTextView.setText(Regex.extractUrl(url).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                    }

                    //  Put images here
                    int padding = 16;
                    try {

                        // Uses the same image rules as loadRichLink: padding 5px and weight 2 when
                        // the bitmap arrives, otherwise the image is hidden with padding 16px and
                        // weight 1.
                        if(sourceContentModel.getImages() !=null && sourceContentModel.getImages().size() > 0 && sourceContentModel.getImages().get(0) != null && !TextUtils.isEmpty(sourceContentModel.getImages().get(0))){
                            richLinkImageTarget = GlideApp.with(HalfPriceAndroidClientActivity.getInstance()).
                                    asBitmap().
                                    load(sourceContentModel.getImages().get(0)).
                                    diskCacheStrategy(DiskCacheStrategy.RESOURCE).
                                    dontAnimate().
                                    listener(
                                            new RequestListener() {
                                                @Override
                                                public boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                    return false;
                                                }
                                                @Override
                                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                                    imageSet.setVisibility(View.GONE);
                                                    int padding = 16;

                                                    infoWrap.setPadding(padding,padding,padding,padding);
                                                    infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                                                    return false;
                                                }
                                            }
                                    ).into(new SimpleTarget() {
                                        @Override
                                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                            int padding;
                                            Bitmap bitmap = (Bitmap) resource;

                                            imageSet.setImageBitmap(bitmap);
                                            imageSet.setVisibility(View.VISIBLE);
                                            padding = 5;

                                            infoWrap.setPadding(padding,padding,padding,padding);
                                            infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
                                        }
                                    });
                        }else{
                            imageSet.setVisibility(View.GONE);
                            infoWrap.setPadding(padding,padding,padding,padding);
                            infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        }

                    } catch (Exception e) {
                        imageSet.setVisibility(View.GONE);
                        infoWrap.setPadding(padding,padding,padding,padding);
                        infoWrap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    }

                    // Opens the stored finalUrl with ACTION_VIEW when the card is tapped.
                    moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public boolean onGuardedClick(View v) {

                            if(sourceContentModel != null){
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sourceContentModel.getFinalUrl()));
                                HalfPriceAndroidClientActivity.getInstance().startActivity(intent);
                            }

                            return false;
                        }
                    });

                }
            }else{
                // A null model hides the card.
                moodsRichLink.setVisibility(View.GONE);
            }
        }
    }
}
