/*
 * Shows a single mood post with its author, text, link preview, media, reactions and comments, and
 * lets the user comment, react and play attached audio. onCreate injects the presenter, hands it
 * the intent extras, shows a loading state and asks for the post; results come back through the
 * View callbacks showPost, showPostError and showComments, each of which reconfigures the visible
 * sections. The user's reaction lives in the selectedEmote field, which the reaction button's tap
 * handler and the long-press drag picker both read and write, and any change goes to
 * presenter.sendEmote. Audio playback shares mediaPlayer, playbackPosition and
 * progressSubscription across play, pause, resume, completion and onDestroy. Closing the screen
 * goes through presenter.onFinish, and only closeView ends the activity.
 */
package ph.privivex.nce.moods.view.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.CustomGridLayoutManager;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.moods.adapter.GridLayoutManagerAdapter;
import ph.privivex.nce.moods.adapter.MoodsCommentsAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsViewPostComponent;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsDataModel;
import ph.privivex.nce.moods.model.MoodsEmoteListModel;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsFolloweeEmoteModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.module.MoodsViewPostModule;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsDateUtil;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.SpannedGridLayoutManager;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;
import ph.privivex.nce.webservice.MyInfo;

import rich.link.SourceContent;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves as the view for both the view-post and expression contracts, as the toolbar's menu
 * listener, and as the receiver of emoji-rendered text from EmojiCache, so all four roles share
 * the same bound views and fields.
 */
public class MoodsViewPostActivity extends NCEBaseActivity implements Toolbar.OnMenuItemClickListener, EmojiCache.EmojiLoadingListener, MoodsExpressionContract.View, MoodsViewPostContract.View {
    private static final String TAG = MoodsViewPostActivity.class.getSimpleName();
    /**
     * Supplied by the Dagger component built in onCreate. Every load, comment post and reaction
     * goes through it, and the click handlers read its public fields (postModel, activityModel,
     * oldActivityModel, postId, postType, commentCount) directly, so those fields must be filled
     * before any handler can run.
     */
    @Inject
    MoodsViewPostPresenter presenter;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.userPhoto)
    ImageView userPhoto;
    @BindView(R.id.presence)
    ImageView userPresence;
    @BindView(R.id.name)
    TextView userName;
    @BindView(R.id.timestamp)
    TextView timeStamp;
    public RichLinkCache.AsyncString richLinkAsync;
    /**
     * showPost first fills this with the decoded plain text, then setContentText replaces it with
     * the emoji-rendered version when EmojiCache reports back.
     */
    @BindView(R.id.msg)
    public ExpandableTv contentMessage;
    @BindView(R.id.scrollView)
    NestedScrollView scrollView;
    @BindView(R.id.card_view)
    CardView cardView;
    @BindView(R.id.moodsRichLink)
    CardView moodsRichLink;
    @BindView(R.id.image_set)
    ImageView imageSet;
    @BindView(R.id.info_wrap)
    LinearLayout infoWrap;
    @BindView(R.id.title)
    TextView titleTextView;
    @BindView(R.id.url)
    TextView urlTextView;
    @BindView(R.id.description)
    TextView descriptionTextView;
    @BindView(R.id.mSlidingImage)
    WrapContentViewPager mSlideshowViewPager;
    @BindView(R.id.indicator)
    CirclePageIndicator mCirclePageIndicator;
    @BindView(R.id.mSlideshowCount)
    TextView mSlideshowCount;
    /**
     * Holds images, videos and stickers from outside the built-in sticker host; showPost picks its
     * layout manager for each post.
     */
    @BindView(R.id.grid_view)
    WrapRecyclerView gridView;
    @BindView(R.id.audio_parent)
    LinearLayout audioParent;
    @BindView(R.id.audio_duration)
    TextView audioDuration;
    @BindView(R.id.audio_progress)
    SeekBar audioProgress;
    @BindView(R.id.audio_play)
    ImageView audioPlay;
    @BindView(R.id.image_sticker)
    AppCompatImageView mImgSticker;
    @BindView(R.id.tv_sticker)
    TextView tvSticker;
    @BindView(R.id.slideshow)
    CardView mSlideshowLayout;
    @BindView(R.id.sticker_parent)
    ConstraintLayout stickerParent;

    /**
     * Created along with the activity and reused for every clip. onDestroy releases it and sets it
     * to null, and playAudio makes a new one if it finds null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * The once-a-second progress ticker. It is set when playback starts or resumes and cleared on
     * pause, on completion and in onDestroy; each clear unsubscribes it first so no later tick
     * writes to the seek bar.
     */
    Subscription progressSubscription;
    public EmojiCache.AsyncString emojiAsync;
    @BindView(R.id.post_summary_count)
    PercentRelativeLayout postSummaryCount;
    @BindView(R.id.view_post_parent)
    RelativeLayout viewPostParent;
    @BindView(R.id.error_layout)
    LinearLayout errorLayout;
    @BindView(R.id.commentsDivider)
    View commentsDivider;
    @BindView(R.id.commentsSummary)
    TextView commentsSummary;
    @BindView(R.id.commentsRecyclerView)
    RecyclerView commentsRecyclerView;

    /**
     * Built either by showPost, when the post already has comments, or by the first showComments
     * call; later showComments calls swap its data in place rather than making a new adapter.
     */
    MoodsCommentsAdapter commentsAdapter;
    @BindView(R.id.composeComment)
    EditText composeComment;
    @BindView(R.id.btnComment)
    ImageButton btnComment;
    @BindView(R.id.post_sms)
    ImageView postSms;
    @BindView(R.id.post_call)
    ImageView postCall;
    @BindView(R.id.btn_more)
    ImageButton btnMore;
    @BindView(R.id.postComment)
    AppCompatImageButton postComment;
    @BindView(R.id.emoteParent)
    LinearLayout linearExpressions;
    @BindView(R.id.big_emotions)
    RelativeLayout linearBigEmotions;
    @BindView(R.id.small_emotions)
    RelativeLayout linearSmallEmotions;
    @BindView(R.id.emoteCount)
    TextView emoteSummary;
    @BindView(R.id.emote_heart)
    ImageView emoteHeart;
    @BindView(R.id.emote_smile)
    ImageView emoteSmile;
    @BindView(R.id.emote_laugh)
    ImageView emoteLaugh;
    @BindView(R.id.emote_sad)
    ImageView emoteSad;
    @BindView(R.id.emote_wow)
    ImageView emoteWow;
    @BindView(R.id.progressBar)
    RelativeLayout progressBar;

    @BindView(R.id.btn_emotion_heart_big)
    ImageButton btnEmotionHeartBig;
    @BindView(R.id.btn_emotion_smile_big)
    ImageButton btnEmotionSmileBig;
    @BindView(R.id.btn_emotion_laugh_big)
    ImageButton btnEmotionLaughBig;
    @BindView(R.id.btn_emotion_sad_big)
    ImageButton btnEmotionSadBig;
    @BindView(R.id.btn_emotion_wow_big)
    ImageButton btnEmotionWowBig;

    @BindView(R.id.btn_emotion_heart_small)
    ImageButton btnEmotionHeartSmall;
    @BindView(R.id.btn_emotion_smile_small)
    ImageButton btnEmotionSmileSmall;
    @BindView(R.id.btn_emotion_laugh_small)
    ImageButton btnEmotionLaughSmall;
    @BindView(R.id.btn_emotion_sad_small)
    ImageButton btnEmotionSadSmall;
    @BindView(R.id.btn_emotion_wow_small)
    ImageButton btnEmotionWowSmall;
    @BindView(R.id.btn_expression)
    ImageButton btnExpression;

    @BindView(R.id.btnReaction)
    ImageButton btnReaction;

    /**
     * Loaded once in onCreate and swapped onto audioPlay as its background to show whether a tap
     * will play or pause.
     */
    Drawable audioPlayDrawable;
    Drawable audioPauseDrawable;

    /**
     * Milliseconds into the current clip. Zero makes the next play tap start from the beginning
     * through playAudio; a positive value makes it resume from that point. Pausing and dragging
     * the seek bar set it, while starting and completion reset it to 0.
     */
    int playbackPosition;
    /**
     * The user's reaction, set from the post and changed by a tap or the drag picker. 1 to 5 are
     * the reactions, 0 is none. While dragging, 6 means past the last one.
     */
    int selectedEmote ;
    /**
     * Refreshed on every onResume so the floating button matches the current state.
     */
    private FabButtonManager fabButtonManager;
    /**
     * Used by showPost to look up a local sticker image by its tfid or fid.
     */
    private StickersLocalDataSource stickersDataSource;

    private AvatarManager avatarManager;
    private RichLinkCache richLinkCache;
    private ToolbarManager toolbarManager;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A theme only affects views inflated after it is applied, so this call must come before
        // super.onCreate and setContentView.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_moods_viewpost);

        // Fills the presenter field, so it must come before presenter.init and parseArguments,
        // which would otherwise run on null.
        DaggerMoodsViewPostComponent.builder().moodsViewPostModule(new MoodsViewPostModule(this)).build().inject(this);
        this.fabButtonManager = new FabButtonManager();
        this.toolbarManager = new ToolbarManager();
        this.avatarManager = new AvatarManager();
        presenter.init();
        Bundle extras = getIntent().getExtras();
        // Copies the launching intent's extras into the presenter, including the autoOpenKeyboard
        // flag read on the next line.
        presenter.parseArguments(extras);
        boolean needsComment = presenter.autoOpenKeyboard;

        // Binds every @BindView field. The visibility calls and listeners below would run on null
        // views if this moved any later.
        ButterKnife.bind(this);
        // Starts in the loading state, with only the progress bar visible until showPost or
        // showPostError changes it.
        progressBar.setVisibility(View.VISIBLE);
        viewPostParent.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        mToolbar.hideOverflowMenu();

        supportInvalidateOptionsMenu();
        // The toolbar becomes the action bar before the up arrow is enabled, because
        // getSupportActionBar returns that toolbar's bar.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24px);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes straight to closeView, skipping presenter.onFinish.
                closeView();
            }
        });

        postComment.setBackgroundResource(R.drawable.ic_send_post);
        // Ties the big reaction icons to the comment box: they disappear as soon as there is any
        // text and come back when it is emptied, including when the code clears the box after a
        // post.
        composeComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Returns early when the views are not bound, so the ten visibility calls below
                // never run on a null view.
                if (btnEmotionHeartBig == null) {
                    return;
                }

                if (TextUtils.isEmpty(sequence)) {
                    btnEmotionHeartBig.setVisibility(View.VISIBLE);
                    btnEmotionSmileBig.setVisibility(View.VISIBLE);
                    btnEmotionLaughBig.setVisibility(View.VISIBLE);
                    btnEmotionSadBig.setVisibility(View.VISIBLE);
                    btnEmotionWowBig.setVisibility(View.VISIBLE);
                } else {
                    btnEmotionHeartBig.setVisibility(View.GONE);
                    btnEmotionSmileBig.setVisibility(View.GONE);
                    btnEmotionLaughBig.setVisibility(View.GONE);
                    btnEmotionSadBig.setVisibility(View.GONE);
                    btnEmotionWowBig.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Posted so it runs after the first layout pass. When needsComment is true the comment box
        // takes focus for typing; when false, any focus the box got by default is cleared.
        composeComment.post(new Runnable() {
            @Override
            public void run() {
                if (needsComment) {
                    composeComment.requestFocus();
                } else {
                    composeComment.clearFocus();
                }
            }
        });
        // The overload of getDrawable that takes a theme exists only from API 21, so older devices
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play, getTheme());
            audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause, getTheme());
        } else {
            audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play);
            audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause);
        }

        richLinkCache = RichLinkCache.getInstance();
        // The first load asks for 10 comments. onEmoteError uses the same default when
        // presenter.commentCount is 0.
        presenter.loadPost(10);
        // Starts the scroll at the top of the post.
        scrollView.fullScroll(View.FOCUS_UP);

        stickersDataSource = StickersLocalDataSource.Companion.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Playback and its progress ticks end with the screen.
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Closing is routed through the presenter. The activity actually closes only when
        // closeView calls super.finish.
        presenter.onFinish();
    }

    @Override
    public final void closeView() {
        super.finish();
    }

    @Override
    protected void onResume() {
        fabButtonManager.updateFabForState();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        mToolbar.getMenu().clear();
        getMenuInflater().inflate(R.menu.activity_moods_friends, mToolbar.getMenu());
        mToolbar.setOnMenuItemClickListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.call_half_price:
                Intent i = new Intent(getApplicationContext(), HalfPriceAndroidClientActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;
        }
        return true;
    }



    @OnClick(R.id.postComment)
    public void onPostComment() {
        if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
            SipManager.getInstance().getHalfPriceService();
            if (Utils.isSipRegistered(HalfPriceService.getSipState())) {
                // Whitespace at both ends is trimmed and inner spaces are removed before the
                // emptiness test, so "  " counts as empty and " a b " as "ab". The presenter still
                // receives the untrimmed original text.
                if (!TextUtils.isEmpty(composeComment.getText().toString().trim().replace(" ", ""))) {
                    presenter.postComment(composeComment.getText().toString());
                    // Clearing the box also brings back the big reaction icons through the text
                    // watcher. showComments clears it again once the list is refreshed.
                    composeComment.setText("");
                    Common.getInstance();
                    Common.hideKeyboard(this);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
                return;
            }
        }
        // Reached when the device is offline or SIP is not registered. The title is set through a
        // static field of the dialog class, while the button texts are set on this instance.
        GenericMaterialDialog dialog = new GenericMaterialDialog(this).setDialogType(11);
        GenericMaterialDialog.dialogTitle = VoopeeApplication.getAppContext().getString(R.string.failed);
        dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
        dialog.negativeText = "";
        dialog.setIcon(R.drawable.ic_dialog_alert)
                .setMessage(VoopeeApplication.getAppContext().getString(R.string.failed_post_comment))
                .show();
    }

    @OnClick(R.id.userPhoto)
    public void onClickPhoto() {
        String userFollowee = presenter.postModel.getUser();
        Intent intent = new Intent(this, MoodsUserWallActivity.class);
        intent.putExtra("userFollowee", userFollowee);
        intent.putExtra("userName", userName.getText().toString());
        intent.putExtra("userPhoto", presenter.postModel.getPhotoUrl());
        intent.putExtra("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        startActivity(intent);
    }

    @OnClick(R.id.name)
    public void onClickName() {
        String userFollowee = presenter.postModel.getUser();
        Intent intent = new Intent(this, MoodsUserWallActivity.class);
        intent.putExtra("userFollowee", userFollowee);
        intent.putExtra("userName", userName.getText().toString());
        intent.putExtra("userPhoto", presenter.postModel.getPhotoUrl());
        intent.putExtra("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        startActivity(intent);
    }

    @OnClick(R.id.postComment)
    public void onClickBtnComment() {
        composeComment.requestFocus();
    }

    @OnClick(R.id.btn_more)
    public void onClickMore() {
        MoodsActivityModel oldActivityModel = presenter.oldActivityModel;
        MoodsActivityModel newActivityModel = presenter.activityModel;
        MoodsPostModel moodsPostModel = presenter.postModel;
        newActivityModel.setPost(moodsPostModel);
        String sourceId = presenter.postId;
        int position = presenter.postType;
        (new MoodsEditDeletePopupMenu(this, btnMore, position, sourceId, oldActivityModel, newActivityModel, moodsPostModel)).show();
    }

    @OnClick(R.id.emoteCount)
    public void onClickEmoteSummary() {
        Intent expressionsIntent = new Intent(this, ExpressionViewPagerActivity.class);
        expressionsIntent.putExtra("postId", presenter.postId);
        expressionsIntent.putExtra("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        startActivity(expressionsIntent);
    }

    @OnClick(R.id.emoteParent)
    public void onClickExpressions() {
        Intent expressionsIntent = new Intent(this, ExpressionViewPagerActivity.class);
        expressionsIntent.putExtra("postId", presenter.postId);
        expressionsIntent.putExtra("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        startActivity(expressionsIntent);
    }

    @Override
    public final void showPost(String liveViewPostId, MoodsPostModel moodsPostModel, List<MoodsCommentListModel> moodsCommentListModels, int commentCount, int position, String sourceId, MoodsActivityModel activityModel) {
        progressBar.setVisibility(View.GONE);
        viewPostParent.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        // Assumes the data and body are present. The media list and the source content may be null
        // and are checked before use.
        MoodsDataModel data = moodsPostModel.getData();
        MoodsBodyModel moodsBodyModel = data.getMoodsBodyModel();
        List<MoodsMediaModel> moodsMediaModel = moodsBodyModel.getMoodsMediaModel();
        MoodsSourceContentModel moodsSourceContentModel = moodsBodyModel.getMoodsSourceContentModel();

        // When the body text cannot be decoded, the raw text is shown instead.
        String completeTextUtf8 = "";
        try {
            completeTextUtf8 = MoodsStringUtil.decodeUtf8(data.getMoodsBodyModel().getTxt());
        } catch (IllegalArgumentException e) {
            completeTextUtf8 = data.getMoodsBodyModel().getTxt();
        }

        long ts = moodsPostModel.getCreatedTs();
        // Holds the total reaction count. The summary below subtracts one for each named reactor
        // to get the number of "others".
        int relId = moodsPostModel.getEmoteCount();

        String userFollowee = moodsPostModel.getUser();
        String userDisplayName;
        String _userPhoto;
        String userPhoto;
        // "-1" marks an author who is not among the device contacts. It changes only when a
        // contact with a display name matches the normalized number.
        String userId = "-1";
        if (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getDisplayName() != null) {
            userId = ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getContactId();
        }
        // The photo source is chosen in this order: the post's own url, then the matched contact's
        // photo uri built from its id (for example id 42 gives the Contacts content uri ending in
        // /42), and otherwise the string "-1", which is handed to AvatarManager.
        if (!TextUtils.isEmpty(moodsPostModel.getPhotoUrl())) {
            userPhoto = moodsPostModel.getPhotoUrl();
        } else if (!userId.equals("-1")) {
            userPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(userId)).toString();
        } else {
            userPhoto = userId;
        }

        // On the user's own post, presence comes from this device's SIP registration and
        // appear-offline setting, the name comes from the user's own profile, and the user's own
        // photo url is used. That url later wins over userPhoto.
        if (StringUtils.normalizeNumber(userFollowee).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()))) {
            SipManager.getInstance().getHalfPriceService();
            if (Utils.isSipRegistered(HalfPriceService.getSipState()) && !Common.getInstance().isAppearOffline()) {
                userPresence.setBackgroundResource(R.drawable.ic_presence_online);
            } else {
                userPresence.setBackgroundResource(R.drawable.ic_presence_offline);
            }
            MyInfo myInfo = Common.getInstance().getMyInfo();
            // Builds the first name, a space, then the last name. A missing part, or one that is
            // literally "null" or "(null)", becomes empty, and a missing last name falls back to
            // the contact's display name and then to the raw number. For example, first name "Ana"
            // with no last name and no contact gives "Ana " followed by the number.
            userDisplayName = (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() : "") + " " + (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getDisplayName() != null ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getDisplayName().toString() : userFollowee));
            Common.getInstance();
            _userPhoto = Common.getMyPhotoUrl();
        } else {
            // On someone else's post, presence comes from the contact manager, the name is the
            // contact's display name when one is known and otherwise the post's first and last
            // names with "null" strings dropped, and no override photo is set.
            ContactManager.getInstance().setPresence(userPresence, null, StringUtils.normalizeNumber(userFollowee), true, true);
            userDisplayName = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getDisplayName() != null
                    ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userFollowee)).getDisplayName().toString()
                    : (moodsPostModel.getFirstName() != null && !moodsPostModel.getFirstName().equals("null") && !moodsPostModel.getFirstName().equals("(null)") ? moodsPostModel.getFirstName() : "") + " " + (moodsPostModel.getLastName() != null && !moodsPostModel.getLastName().equals("null") && !moodsPostModel.getLastName().equals("(null)") ? moodsPostModel.getLastName() : "");
            _userPhoto = null;
        }

        String actionBarTitle = "";
        // A name made only of spaces, such as " " when both parts were dropped, falls back to the
        // raw user id. The header name below uses the same rule.
        if (!TextUtils.isEmpty(userDisplayName) && (userDisplayName == null || !TextUtils.isEmpty(userDisplayName.trim()))) {
            actionBarTitle = userDisplayName;
        } else {
            actionBarTitle = userFollowee;
        }
        // For example, the display name "Ana Cruz" gives the title "Ana Cruz's Post".
        mToolbar.setTitle(actionBarTitle + "'s Post");

        moodsPostModel.getUpdatedTs();

        // The full text is shown at once, then replaced by the emoji-rendered version through
        // onEmojisLoaded. The rich link card is hidden here and may be turned back on by the
        // source-content block below, so that block must stay after this one.
        if (contentMessage != null) {
            if (!TextUtils.isEmpty(completeTextUtf8)) {
                contentMessage.setVisibility(View.VISIBLE);
                contentMessage.setMaxLines(Integer.MAX_VALUE);
                contentMessage.setText(completeTextUtf8);
                EmojiCache.getInstance().setCancelled(false);
                EmojiCache.getInstance().loadEmojis(completeTextUtf8, null, this, this);
                moodsRichLink.setVisibility(View.GONE);
            } else {
                contentMessage.setVisibility(View.GONE);
                moodsRichLink.setVisibility(View.GONE);
            }
        }

        // The card appears only when the title or the description is non-empty. The url line shows
        // the canonical url, and the title and description are each decoded, falling back to the
        // raw text.
        if (moodsSourceContentModel != null) {
            if (moodsSourceContentModel != null && (((moodsSourceContentModel.getTitle() != null && !TextUtils.isEmpty(moodsSourceContentModel.getTitle())) || (moodsSourceContentModel.getDescription() != null && !TextUtils.isEmpty(moodsSourceContentModel.getDescription()))))) {
                moodsRichLink.setVisibility(View.VISIBLE);
                urlTextView.setText(moodsSourceContentModel.getCannonicalUrl());
                if (moodsSourceContentModel.getTitle() != null && !TextUtils.isEmpty(moodsSourceContentModel.getTitle())) {
                    titleTextView.setVisibility(View.VISIBLE);
                    try {
                        titleTextView.setText(MoodsStringUtil.decodeUtf8(moodsSourceContentModel.getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        titleTextView.setText(moodsSourceContentModel.getTitle());
                    }
                } else {
                    titleTextView.setVisibility(View.GONE);
                }
                if (moodsSourceContentModel.getDescription() != null && !TextUtils.isEmpty(moodsSourceContentModel.getDescription())) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    try {
                        descriptionTextView.setText(MoodsStringUtil.decodeUtf8(moodsSourceContentModel.getDescription()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        descriptionTextView.setText(moodsSourceContentModel.getDescription());
                    }
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                // Becomes true as soon as the image request is issued, not when the image arrives.
                // The target applies the image layout when the image loads, and a failed load only
                // hides the image view.
                boolean hasImage = false;
                if (moodsSourceContentModel.getImages() != null && moodsSourceContentModel.getImages().size() > 0 && moodsSourceContentModel.getImages().get(0) != null && !TextUtils.isEmpty((CharSequence) moodsSourceContentModel.getImages().get(0))) {
                    try {
                        GlideApp.with(MoodsViewPostActivity.this)
                                .asBitmap()
                                .load((String) moodsSourceContentModel.getImages().get(0))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .dontAnimate()
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        imageSet.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        imageSet.setImageBitmap(resource);
                                        setViewWithWeight(imageSet, infoWrap, true);
                                    }
                                });
                        hasImage = true;
                    } catch (Exception e) {
                        // falls back to the text-only layout below
                    }
                }
                if (!hasImage) {
                    setViewWithWeight(imageSet, infoWrap, false);
                }

                // A tap opens the post's stored url, not the canonical one shown on the card, with
                // whatever app handles ACTION_VIEW.
                moodsRichLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (moodsSourceContentModel != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(moodsSourceContentModel.getUrl()));
                            startActivity(i);
                        }
                    }
                });
            } else {
                moodsRichLink.setVisibility(View.GONE);
            }
        } else {
            moodsRichLink.setVisibility(View.GONE);
        }

        userName.setText(!TextUtils.isEmpty(userDisplayName) && (userDisplayName == null || !TextUtils.isEmpty(userDisplayName.trim())) ? userDisplayName : userFollowee);

        // On the user's own post, call and SMS are hidden, the more button is shown and the
        // timestamp sits to its left. On other posts, call and SMS are shown and the timestamp is
        // aligned right. removeRule exists only from API 17, so older devices keep the opposite
        // rule as well.
        if (StringUtils.normalizeNumber(userFollowee).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()))) {
            postSms.setVisibility(View.GONE);
            postCall.setVisibility(View.GONE);
            btnMore.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeStamp.getLayoutParams();
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_more);
            layoutParams.addRule(RelativeLayout.START_OF, R.id.btn_more);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            timeStamp.setLayoutParams(layoutParams);
        } else {
            postCall.setImageResource(Common.getCallIcon());
            postSms.setImageResource(Common.getSmsIcon());
            postSms.setVisibility(View.VISIBLE);
            postCall.setVisibility(View.VISIBLE);
            btnMore.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeStamp.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutParams.removeRule(RelativeLayout.LEFT_OF);
                layoutParams.removeRule(RelativeLayout.START_OF);
            }
            timeStamp.setLayoutParams(layoutParams);

            postCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL opens the dialer with the author's number filled in and does not
                    // place the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userFollowee));
                    MoodsViewPostActivity.this.startActivity(intent);
                }
            });

            postSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a messaging app addressed to the author through the smsto scheme.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + userFollowee));
                    MoodsViewPostActivity.this.startActivity(intent);
                }
            });
        }

        // With no comments, the whole comments block is hidden and the comment icon stays grey.
        if (commentCount == 0) {
            commentsDivider.setVisibility(View.GONE);
            commentsSummary.setVisibility(View.GONE);
            commentsRecyclerView.setVisibility(View.GONE);
            btnComment.setImageResource(R.drawable.ic_chat_bubble_outline_grey_24px);
        } else {
            // The comment icon turns red when the activity model holds a comment by the user.
            if (activityModel.getMyComment() != null) {
                btnComment.setImageResource(R.drawable.ic_chat_bubble_outline_red_24px);
            } else {
                btnComment.setImageResource(R.drawable.ic_chat_bubble_outline_grey_24px);
            }

            commentsDivider.setVisibility(View.VISIBLE);
            // The third argument is true when fewer comments were loaded than exist: 10 loaded of
            // 25 gives true, and 25 of 25 gives false. showComments sets hasHeader with the same
            // rule.
            commentsAdapter = new MoodsCommentsAdapter(MoodsViewPostActivity.this, moodsCommentListModels, moodsCommentListModels.size() < commentCount, MoodsViewPostActivity.class);
            commentsRecyclerView.setHasFixedSize(true);
            commentsRecyclerView.setNestedScrollingEnabled(false);
            commentsRecyclerView.setItemViewCacheSize(10);
            commentsRecyclerView.setDrawingCacheEnabled(true);
            commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MoodsViewPostActivity.this);
            linearLayoutManager.setAutoMeasureEnabled(true);
            commentsRecyclerView.setLayoutManager(linearLayoutManager);
            commentsAdapter.postModel = moodsPostModel;
            commentsAdapter.activityModel = activityModel;
            commentsAdapter.sourceId = sourceId;
            commentsAdapter.position = position;
            // Replaces any earlier adapter and recycles its views, so a repeated showPost does not
            // leave stale rows.
            commentsRecyclerView.swapAdapter(commentsAdapter, true);
            commentsRecyclerView.setVisibility(View.VISIBLE);
            commentsSummary.setVisibility(View.VISIBLE);
            // Uses the singular only for exactly one: 1 gives "1 comment" and 3 gives "3
            // comments".
            commentsSummary.setText(commentCount == 1 ? commentCount + " comment" : commentCount + " comments");
        }

        if (emoteSummary != null) {
            // With no reactions, the summary is hidden and the comments summary is placed to the
            // right of where it would sit.
            if (relId == 0) {
                emoteSummary.setVisibility(View.GONE);
                RelativeLayout.LayoutParams commentSummaryLayoutLayoutParams = (RelativeLayout.LayoutParams) commentsSummary.getLayoutParams();
                commentSummaryLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.emoteCount);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    commentSummaryLayoutLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            } else {
                RelativeLayout.LayoutParams commentSummaryLayoutLayoutParams = (RelativeLayout.LayoutParams) commentsSummary.getLayoutParams();
                commentSummaryLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.emoteCount);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    commentSummaryLayoutLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
                }

                String emoteSummaryString = "";
                String myEmoteName = "";
                // An empty emote or "0" means the user has not reacted, so no name of the user's
                // own is used.
                if (!TextUtils.isEmpty(activityModel.getMyEmote()) && !activityModel.getMyEmote().equals("0")) {
                    MyInfo myInfo = Common.getInstance().getMyInfo();
                    String userMe = Common.getInstance().getMyNumber();
                    // Uses the same first, space, last pattern. A missing last name falls back to
                    // the user's contact display name and then to the user's own number. Because
                    // of the middle space, the result is never empty once this branch runs.
                    myEmoteName = (myInfo != null && ContactDetailsManager.isUsableText(myInfo.getmFname()) ? myInfo.getmFname() : "") + " " + (myInfo != null && ContactDetailsManager.isUsableName(myInfo.getmLname()) ? myInfo.getmLname() : (ContactDetailsManager.hasContact(userMe) && ContactDetailsManager.hasDisplayName(userMe)) ? ContactDetailsManager.getDisplayName2(userMe) : userMe);
                }
                String nearestFolloweeEmoteName = "";
                String emoteSum = String.valueOf(relId);
                // Only the first entry in the followee reaction list is named.
                if (activityModel.getMoodsFolloweeEmoteModel() != null && activityModel.getMoodsFolloweeEmoteModel().size() > 0) {
                    MoodsFolloweeEmoteModel moodsFolloweeEmoteModel = (MoodsFolloweeEmoteModel) activityModel.getMoodsFolloweeEmoteModel().get(0);
                    String usr = moodsFolloweeEmoteModel.getUser();
                    if (ContactDetailsManager.hasContact(usr) && ContactDetailsManager.hasDisplayName(usr)) {
                        nearestFolloweeEmoteName = ContactDetailsManager.getDisplayName2(usr);
                    } else {
                        // Also never empty, because of the middle space, so any followee entry
                        // counts as a named reactor.
                        nearestFolloweeEmoteName =
                                (ContactDetailsManager.isUsableText(moodsFolloweeEmoteModel.getFirstName()) ? moodsFolloweeEmoteModel.getFirstName() : "") +
                                        " " +
                                        (ContactDetailsManager.isUsableName(moodsFolloweeEmoteModel.getLastName()) ? moodsFolloweeEmoteModel.getLastName() : usr);
                    }
                }

                // For example, with 5 reactions where the user and a followee "Ben" both reacted,
                // 5 − 2 = 3 gives "You, Ben and 3 others". With 2 reactions and both named, 0
                // gives "You and Ben".
                if (!TextUtils.isEmpty(myEmoteName)) {
                    relId -= 1;
                }
                if (!TextUtils.isEmpty(nearestFolloweeEmoteName)) {
                    relId -= 1;
                }

                if (!TextUtils.isEmpty(myEmoteName) && !TextUtils.isEmpty(nearestFolloweeEmoteName)) {
                    if (relId > 0) {
                        emoteSummaryString = "You, " + nearestFolloweeEmoteName + " and " + (relId == 1 ? relId + " other" : relId + " others");
                    } else {
                        emoteSummaryString = "You and " + nearestFolloweeEmoteName;
                    }
                } else if (!TextUtils.isEmpty(myEmoteName) && TextUtils.isEmpty(nearestFolloweeEmoteName)) {
                    if (relId > 0) {
                        emoteSummaryString = "You and " + (relId == 1 ? relId + " other" : relId + " others");
                    } else {
                        emoteSummaryString = myEmoteName;
                    }
                } else if (TextUtils.isEmpty(myEmoteName) && !TextUtils.isEmpty(nearestFolloweeEmoteName)) {
                    if (relId > 0) {
                        emoteSummaryString = nearestFolloweeEmoteName + " and " + (relId == 1 ? relId + " other" : relId + " others");
                    } else {
                        emoteSummaryString = nearestFolloweeEmoteName;
                    }
                } else {
                    // Reaction sum
                    emoteSummaryString = emoteSum;
                }

                emoteSummary.setVisibility(View.VISIBLE);
                emoteSummary.setText(emoteSummaryString);
            }
        }

        // Load after the text the stickers/slideshow
        if (moodsMediaModel != null && moodsMediaModel.size() > 0 &&
                (TextUtils.isEmpty(moodsMediaModel.get(0).getCt()) ||
                        moodsMediaModel.get(0).getCt().contains("image") ||
                        moodsMediaModel.get(0).getCt().contains("video") ||
                        (moodsMediaModel.get(0).getCt().contains("sticker") && ((!TextUtils.isEmpty(moodsMediaModel.get(0).getFid()) && !moodsMediaModel.get(0).getFid().startsWith("http://mmm.voopee.com")) || (!TextUtils.isEmpty(moodsMediaModel.get(0).getTfid()) && !moodsMediaModel.get(0).getTfid().startsWith("http://mmm.voopee.com")))))) {
            gridView.setVisibility(View.VISIBLE);
            mSlideshowLayout.setVisibility(View.GONE);
            audioParent.setVisibility(View.GONE);
            stickerParent.setVisibility(View.GONE);

            // Sticker grids use two columns. The first item spans both columns when it is not a
            // sticker or is landscape (height less than width); every other item takes one. For
            // example, a first sticker of 200×100 spans 2 columns.
            if (moodsMediaModel.get(0).getCt().contains("sticker")) {
                CustomGridLayoutManager gridLayoutManager = new CustomGridLayoutManager(MoodsViewPostActivity.this, 2);
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        boolean isLandscape = false;
                        try {
                            isLandscape = !moodsMediaModel.get(position).getCt().contains("sticker") || (moodsMediaModel.get(position).getCt().contains("sticker") && (moodsMediaModel.get(position).getZh() < moodsMediaModel.get(position).getZw()));
                        } catch (Exception e) {
                            // treated as portrait
                        }
                        if (position == 0 && isLandscape) {
                            return 2;
                        }
                        return 1;
                    }
                });
                gridView.setLayoutManager(gridLayoutManager);
            } else {
                // Other media use a three-column spanned grid with ratio 1.5. Only a post with
                // exactly three items lets a landscape or non-sticker first item take SpanInfo(2,
                // 1); with any other count every item is SpanInfo(1, 1).
                SpannedGridLayoutManager spannedGridLayoutManager = new SpannedGridLayoutManager(new SpannedGridLayoutManager.GridSpanLookup() {
                    @Override
                    public SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                        boolean isLandscape = false;
                        if (moodsMediaModel.size() == 3) {
                            try {
                                isLandscape = !moodsMediaModel.get(position).getCt().contains("sticker") || (moodsMediaModel.get(position).getCt().contains("sticker") && (moodsMediaModel.get(position).getZh() < moodsMediaModel.get(position).getZw()));
                            } catch (Exception e) {
                                // treated as portrait
                            }
                            if (position == 0 && isLandscape) {
                                return new SpannedGridLayoutManager.SpanInfo(2, 1);
                            }
                        }
                        return new SpannedGridLayoutManager.SpanInfo(1, 1);
                    }
                }, 3, 1.5f);
                gridView.setLayoutManager(spannedGridLayoutManager);
            }

            gridView.setHasFixedSize(false);
            gridView.setNestedScrollingEnabled(false);
            gridView.setItemViewCacheSize(10);
            gridView.setDrawingCacheEnabled(true);
            gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The name passed to the adapter uses the same fallback to the raw user id as the
            // header.
            gridView.setAdapter(new GridLayoutManagerAdapter(this, null, (!TextUtils.isEmpty(userDisplayName) && (userDisplayName == null || !TextUtils.isEmpty(userDisplayName.trim()))) ? userDisplayName : userFollowee, moodsMediaModel, false, -1, sourceId, activityModel, moodsPostModel));

        } else {
            mSlideshowLayout.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            if (moodsMediaModel != null && moodsMediaModel.size() > 0) {
                new StringBuilder("media :: ").append(moodsMediaModel.get(0).toString());
            }
            // A sticker from the built-in host is shown alone in the sticker view, with the grid
            // and slideshow hidden.
            if (moodsMediaModel != null && moodsMediaModel.size() > 0 && !TextUtils.isEmpty(moodsMediaModel.get(0).getCt()) && moodsMediaModel.get(0).getCt().contains("sticker") && ((!TextUtils.isEmpty(moodsMediaModel.get(0).getFid()) && moodsMediaModel.get(0).getFid().startsWith("http://mmm.voopee.com")) || (!TextUtils.isEmpty(moodsMediaModel.get(0).getTfid()) && moodsMediaModel.get(0).getTfid().startsWith("http://mmm.voopee.com")))) {
                // Load sticker
                stickerParent.setVisibility(View.VISIBLE);
                // Looks the sticker up by tfid when present and otherwise by fid. An id with no
                // local entry shows the default sticker image.
                StickersEntity stickersEntity = stickersDataSource.getStickerById(!TextUtils.isEmpty(moodsMediaModel.get(0).getTfid()) ? moodsMediaModel.get(0).getTfid() : moodsMediaModel.get(0).getFid());
                if (stickersEntity != null) {
                    StickerParser.loadStickerImage(stickersEntity.imagePath, mImgSticker);
                } else {
                    mImgSticker.setImageResource(R.drawable.ic_sticker_default);
                }
                audioParent.setVisibility(View.GONE);
            } else if (moodsMediaModel != null && moodsMediaModel.size() > 0 && !TextUtils.isEmpty(moodsMediaModel.get(0).getCt()) && moodsMediaModel.get(0).getCt().contains("audio")) {
                // Load audio
                stickerParent.setVisibility(View.GONE);
                audioParent.setVisibility(View.VISIBLE);
                // setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    audioPlay.setBackground(audioPlayDrawable);
                } else {
                    audioPlay.setBackgroundDrawable(audioPlayDrawable);
                }


                // Built from DFS_URL plus tfid, falling back to fid. The metadata is read from
                // this URL before showPost returns. A source that cannot be opened or has no
                // duration gives 0, which shows the default time.
                String audioUrl = (SettingsProvider.DFS_URL + "/" + (!TextUtils.isEmpty(moodsMediaModel.get(0).getTfid()) ? moodsMediaModel.get(0).getTfid() : moodsMediaModel.get(0).getFid()));
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                String durationStr = null;
                try {
                    // The overload that takes a header map exists from API 14. Both forms run on
                    // the calling thread here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mmr.setDataSource(audioUrl, new HashMap<String, String>());
                    } else {
                        mmr.setDataSource(audioUrl);
                    }
                    durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // A missing duration becomes 0. Any non-empty string must parse as an integer
                // number of milliseconds.
                final int duration = TextUtils.isEmpty(durationStr) ? 0 : Integer.parseInt(durationStr);

                // Shows whole seconds, capped at one minute: 45000 ms shows "00:45" and 75000 ms
                // shows "01:00".
                if (duration > 0) {
                    if (duration / 1000 > 59) {
                        audioDuration.setText("01:00");
                    } else {
                        Common.getInstance();
                        audioDuration.setText("00:" + Common.formatTwoDigits(duration / 1000));
                    }
                } else {
                    audioDuration.setText(R.string.default_audio_time);
                }

                // Toggles playback. Pausing keeps the position. Otherwise a saved position
                // resumes, and zero starts fresh through playAudio with tfid or, failing that,
                // fid. The pause icon appears right away, before the clip is prepared.
                audioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pauseAudio();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                audioPlay.setBackground(audioPlayDrawable);
                            } else {
                                audioPlay.setBackgroundDrawable(audioPlayDrawable);
                            }
                        } else {
                            if (playbackPosition > 0) {
                                resumeAudio(audioProgress, audioDuration);
                            } else {
                                playAudio(audioProgress, audioPlay, !TextUtils.isEmpty(moodsMediaModel.get(0).getTfid()) ? moodsMediaModel.get(0).getTfid() : moodsMediaModel.get(0).getFid(), audioDuration);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                audioPlay.setBackground(audioPauseDrawable);
                            } else {
                                audioPlay.setBackgroundDrawable(audioPauseDrawable);
                            }
                        }
                    }
                });

                new StringBuilder("currentAudioLength :: ").append(playbackPosition / 1000).append("/").append(mediaPlayer.getDuration() / 1000);
                // The seek bar counts whole seconds, and progress is kept in the same unit.
                audioProgress.setMax(mediaPlayer.getDuration() / 1000);
                audioProgress.setProgress(playbackPosition / 1000);

            } else {
                stickerParent.setVisibility(View.GONE);
                audioParent.setVisibility(View.GONE);
            }
        }

        // The user's own photo url, set only on the user's own posts, takes precedence over the
        // photo chosen earlier.
        AvatarManager.setAvatar(this.userPhoto, !TextUtils.isEmpty(_userPhoto) ? _userPhoto : userPhoto, userId);
        String relTime = MoodsDateUtil.getRelativeTime(ts);
        timeStamp.setText(relTime);

        // Reaction Count
        MoodsEmoteListModel emoteList = activityModel.getEmoteList();
        // The selectedEmote field holds the user's reaction for both the tap and the drag picker.
        // A missing or empty own emote counts as 0. Any other value must parse as an integer.
        selectedEmote = !TextUtils.isEmpty(activityModel.getMyEmote()) ?  Integer.valueOf(activityModel.getMyEmote()) : 0;
        // Each of the five small icons shows when its count is non-zero. An icon that follows any
        // visible icon gets a −10dp left margin so the icons overlap. For example, heart 0, smile
        // 3 and laugh 1 give smile a margin of 0 and laugh −10dp.
        if (emoteList != null) {
            if (emoteList.get1() != 0) {
                emoteHeart.setVisibility(View.VISIBLE);
            } else {
                emoteHeart.setVisibility(View.GONE);
            }
            if (emoteList.get2() != 0) {
                LinearLayout.LayoutParams emoteSmileParams = (LinearLayout.LayoutParams) emoteSmile.getLayoutParams();
                emoteSmile.setVisibility(View.VISIBLE);
                if (emoteHeart.getVisibility() == View.VISIBLE) {
                    emoteSmileParams.setMargins(Utils.dpToPx(-10), 0, 0, 0);
                } else {
                    emoteSmileParams.setMargins(0, 0, 0, 0);
                }
                emoteSmile.setLayoutParams(emoteSmileParams);
            } else {
                emoteSmile.setVisibility(View.GONE);
            }

            if (emoteList.get3() != 0) {
                emoteLaugh.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams emoteLaughParams = (LinearLayout.LayoutParams) emoteLaugh.getLayoutParams();
                if (emoteHeart.getVisibility() == View.VISIBLE || emoteSmile.getVisibility() == View.VISIBLE) {
                    emoteLaughParams.setMargins(Utils.dpToPx(-10), 0, 0, 0);
                } else {
                    emoteLaughParams.setMargins(0, 0, 0, 0);
                }
                emoteLaugh.setLayoutParams(emoteLaughParams);
            } else {
                emoteLaugh.setVisibility(View.GONE);
            }

            if (emoteList.get4() != 0) {
                emoteSad.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams emoteSadParams = (LinearLayout.LayoutParams) emoteSad.getLayoutParams();
                if (emoteHeart.getVisibility() == View.VISIBLE || emoteSmile.getVisibility() == View.VISIBLE || emoteLaugh.getVisibility() == View.VISIBLE) {
                    emoteSadParams.setMargins(Utils.dpToPx(-10), 0, 0, 0);
                } else {
                    emoteSadParams.setMargins(0, 0, 0, 0);
                }
                emoteSad.setLayoutParams(emoteSadParams);
            } else {
                emoteSad.setVisibility(View.GONE);
            }

            if (emoteList.get5() != 0) {
                emoteWow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams emoteWowParams = (LinearLayout.LayoutParams) emoteWow.getLayoutParams();
                if (emoteHeart.getVisibility() == View.VISIBLE || emoteSmile.getVisibility() == View.VISIBLE || emoteLaugh.getVisibility() == View.VISIBLE || emoteSad.getVisibility() == View.VISIBLE) {
                    emoteWowParams.setMargins(Utils.dpToPx(-10), 0, 0, 0);
                } else {
                    emoteWowParams.setMargins(0, 0, 0, 0);
                }
                emoteWow.setLayoutParams(emoteWowParams);
            } else {
                emoteWow.setVisibility(View.GONE);
            }
        } else {
            emoteHeart.setVisibility(View.GONE);
            emoteSmile.setVisibility(View.GONE);
            emoteLaugh.setVisibility(View.GONE);
            emoteSad.setVisibility(View.GONE);
            emoteWow.setVisibility(View.GONE);
        }

        // The button's icon reflects the reaction just parsed from the activity model.
        setExpressionIcon(selectedEmote);

        // A tap toggles between no reaction and heart: from 0 it becomes 1, and from any reaction,
        // for example 3, it becomes 0. Both the new and the previous value are sent.
        btnExpression.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previousEmote = selectedEmote;
                selectedEmote = previousEmote == 0 ? 1 : 0;
                setExpressionIcon(selectedEmote);
                reactToEmote(selectedEmote, previousEmote);
            }
        });

        // A long press opens the small picker and lets the scroll view's touches drive the choice
        // through onEmotionTouch. Returning true consumes the press, so the tap handler above does
        // not also fire.
        btnExpression.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hideBigEmotions();
                linearSmallEmotions.setVisibility(View.VISIBLE);
                linearSmallEmotions.setDrawingCacheEnabled(true);
                btnReaction.setVisibility(View.VISIBLE);
                // previousEmote is the reaction held before the drag, which the tap handler also
                // keeps in the field.
                final int previousEmote = MoodsViewPostActivity.this.selectedEmote;
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return onEmotionTouch(previousEmote, event);
                    }
                });
                return true;
            }
        });
    }

    @Override
    public final void showPostError(String errorMessage) {
        progressBar.setVisibility(View.GONE);
        viewPostParent.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        mToolbar.setTitle(" ");
    }

    @Override
    public final void showTooManyAttempts() {

    }

    @Override
    public final void onCommentFailed(String sourceId, long commentType, MoodsCommentResponse moodsCommentResponse) {

    }

    @Override
    public final void onCommentAdded(String sourceId, String altGuid) {

    }

    @Override
    public final void onCommentUpdated(String status, String message) {

    }

    @Override
    public final void reloadPost() {

    }

    @Override
    public final void showComments(List<MoodsCommentListModel> commentListModel, MoodsPostModel moodsPostModel, MoodsActivityModel activityModel, String sourceId, int position, int commentCount) {
        composeComment.setText("");
        Common.getInstance();
        Common.hideKeyboard(MoodsViewPostActivity.this);
        // Scroll to Bottom
        scrollView.fullScroll(View.FOCUS_DOWN);
        if (this.commentsAdapter == null) {
            commentsDivider.setVisibility(View.VISIBLE);
            commentsAdapter = new MoodsCommentsAdapter(MoodsViewPostActivity.this, commentListModel, commentListModel.size() < commentCount, MoodsViewPostActivity.class);
            commentsRecyclerView.setHasFixedSize(false);
            commentsRecyclerView.setNestedScrollingEnabled(false);
            commentsRecyclerView.setItemViewCacheSize(10);
            commentsRecyclerView.setDrawingCacheEnabled(true);
            commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MoodsViewPostActivity.this);
            commentsRecyclerView.setLayoutManager(linearLayoutManager);
            commentsAdapter.postModel = moodsPostModel;
            commentsAdapter.activityModel = activityModel;
            commentsAdapter.sourceId = sourceId;
            commentsAdapter.position = position;
            commentsRecyclerView.swapAdapter(commentsAdapter, true);
            commentsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            new StringBuilder("commentListModel.size():: ").append(commentListModel.size());
            commentsAdapter.data = commentListModel;
            // The same header rule as in showPost: fewer loaded than the total gives true. The
            // footer is always turned off here.
            commentsAdapter.hasHeader = commentListModel.size() < commentCount;
            commentsAdapter.hasFooter = false;
            commentsAdapter.parentClass = MoodsViewPostActivity.class;
            commentsAdapter.postModel = moodsPostModel;
            commentsAdapter.activityModel = activityModel;
            commentsAdapter.sourceId = sourceId;
            commentsAdapter.position = position;
            commentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onEmoteSuccess(int position, MoodsEmoteResponse emoteResponse, String sourceId) {

    }

    @Override
    public final void onEmoteError(int position, MoodsEmoteResponse emoteResponse) {
        Toast.makeText(this, R.string.default_mood_api_failure, Toast.LENGTH_SHORT).show();
        presenter.loadPost(presenter.commentCount == 0 ? 10 : presenter.commentCount);
    }

    @Override
    public final void onEmoteRemoved(int position, MoodsEmoteResponse historyResponse) {

    }

    @Override
    public final void onEmojisLoaded(CharSequence content) {
        new StringBuilder("onLoadingComplete emoji1:: ").append((Object) content);
        setContentText(content);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the big icons keep their layout space while the picker
     * is in use. The text watcher hides them with GONE.
     */
    final void hideBigEmotions() {
        btnEmotionHeartBig.setVisibility(View.INVISIBLE);
        btnEmotionSmileBig.setVisibility(View.INVISIBLE);
        btnEmotionLaughBig.setVisibility(View.INVISIBLE);
        btnEmotionSadBig.setVisibility(View.INVISIBLE);
        btnEmotionWowBig.setVisibility(View.INVISIBLE);

    }

    /**
     * 0 shows the grey placeholder, and 1 to 5 show heart, smile, laugh, sad and wow in that
     * order. Any other value, such as 6, leaves the current icon unchanged.
     */
    private void setExpressionIcon(int reactionId) {
        switch (reactionId) {
            case 0:
                btnExpression.setImageResource(R.drawable.ic_emoji_smile_grey_64dp);
                break;
            case 1:
                btnExpression.setImageResource(R.drawable.ic_emotion_love);
                break;
            case 2:
                btnExpression.setImageResource(R.drawable.ic_emotion_smile);
                break;
            case 3:
                btnExpression.setImageResource(R.drawable.ic_emotion_laugh);
                break;
            case 4:
                btnExpression.setImageResource(R.drawable.ic_emotion_sad);
                break;
            case 5:
                btnExpression.setImageResource(R.drawable.ic_emotion_wow);
                break;
        }
    }

    /**
     * Forwards the new reaction and the one held before it to the presenter unchanged.
     */
    private void reactToEmote(int selectedEmote, int reactionId) {
        presenter.sendEmote(selectedEmote, reactionId);
    }

    /**
     * Plays a clip from the start. It builds the url, resets the seek bar and label, prepares the
     * player on a worker thread, and lets the prepared, completion and seek listeners start
     * playback, run the progress ticker and reset the state at the end.
     */
    private void playAudio(SeekBar progress, ImageView playButton, String url, TextView durationView) {
        if (!url.contains("content://")) {
            url = SettingsProvider.DFS_URL + "/" + url;
        }
        progress.setProgress(0);
        durationView.setText(R.string.audio_start_time);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        playbackPosition = 0;
        final String audioUrl = url;
        // the data source may be remote, so it is set off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(audioUrl);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Sets the seek bar maximum in whole seconds: a 42500 ms clip gives 42.
                progress.setMax(player.getDuration() / 1000);
                player.start();
                progressSubscription = observeProgress(player, progress, durationView);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    playButton.setBackground(audioPlayDrawable);
                } else {
                    playButton.setBackgroundDrawable(audioPlayDrawable);
                }
                // Completion rewinds the seek bar and the saved position, so the next tap starts
                // again through playAudio.
                progress.setProgress(0);
                playbackPosition = 0;
                if (progressSubscription != null) {
                    progressSubscription.unsubscribe();
                    progressSubscription = null;
                }
            }
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser && mediaPlayer != null) {
                    // Converts seconds to milliseconds (12 gives 12000). Storing the value also
                    // makes a paused clip resume from the dragged point.
                    playbackPosition = value * 1000;
                    mediaPlayer.seekTo(playbackPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void resumeAudio(SeekBar progress, TextView durationView) {
        // Seeks to the saved position, restarts the player and creates a new ticker, because
        // pausing unsubscribed the old one.
        mediaPlayer.seekTo(playbackPosition);
        mediaPlayer.start();
        progressSubscription = observeProgress(mediaPlayer, progress, durationView);
    }

    private void pauseAudio() {
        mediaPlayer.pause();
        // Saves the exact position in milliseconds so the next play tap resumes here.
        playbackPosition = mediaPlayer.getCurrentPosition();
        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
    }

    /**
     * Maps the finger's x to a reaction using the left edges of the small buttons. Up to the
     * smile's edge is heart, then smile, laugh and sad, and the wow zone runs 100 px past the wow
     * button's edge; anything further is 6. For example, with smile at 120 and laugh at 240, x =
     * 150 gives 2. An x of 0 or less keeps the last pick.
     */
    private boolean onEmotionTouch(int previousEmote, MotionEvent event) {
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                linearSmallEmotions.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The touch listener is removed only once a reaction is picked or held. If the
                // finger lifts with none, the picker keeps intercepting touches.
                if (selectedEmote != 0) {
                    scrollView.setOnTouchListener(null);
                }
                // 6 means the finger was released past the last emotion. A lift that picked
                // nothing new sends nothing and keeps the reaction held before.
                if (selectedEmote != 6 && selectedEmote != previousEmote) {
                    setExpressionIcon(selectedEmote);
                    reactToEmote(selectedEmote, previousEmote);
                } else {
                    selectedEmote = previousEmote;
                }
                linearSmallEmotions.setVisibility(View.GONE);
                hideBigEmotions();
                break;
            case MotionEvent.ACTION_MOVE:
                if (x > 0 && x <= (int) btnEmotionSmileSmall.getX()) {
                    hideBigEmotions();
                    btnEmotionHeartBig.setVisibility(View.VISIBLE);
                    selectedEmote = 1;
                } else if (x > (int) btnEmotionSmileSmall.getX() && x <= (int) btnEmotionLaughSmall.getX()) {
                    hideBigEmotions();
                    btnEmotionSmileBig.setVisibility(View.VISIBLE);
                    selectedEmote = 2;
                } else if (x > (int) btnEmotionLaughSmall.getX() && x <= (int) btnEmotionSadSmall.getX()) {
                    hideBigEmotions();
                    btnEmotionLaughBig.setVisibility(View.VISIBLE);
                    selectedEmote = 3;
                } else if (x > (int) btnEmotionSadSmall.getX() && x <= (int) btnEmotionWowSmall.getX()) {
                    hideBigEmotions();
                    btnEmotionSadBig.setVisibility(View.VISIBLE);
                    selectedEmote = 4;
                } else if (x > (int) btnEmotionWowSmall.getX() && x <= (int) btnEmotionWowSmall.getX() + 100) {
                    hideBigEmotions();
                    btnEmotionWowBig.setVisibility(View.VISIBLE);
                    selectedEmote = 5;
                } else if (x > (int) btnEmotionWowSmall.getX() + 100) {
                    hideBigEmotions();
                    selectedEmote = 6;
                }
                break;
            default:
                break;
        }
        // Every touch is consumed while the listener is installed, so the scroll view does not
        // scroll during a pick.
        return true;
    }

    /**
     * Ticks once a second, emitted on the io scheduler and delivered on the main thread. Each tick
     * sets the seek bar to the current whole second and updates the label: 30 s shows "00:30", and
     * anything above 90 s shows "01:00".
     */
    private Subscription observeProgress(MediaPlayer mediaPlayer, SeekBar progress, TextView audioDuration) {
        Observable<Long> observable =
                Observable.interval(1L, TimeUnit.SECONDS).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());

        return MoodsRetrofitUtil.wrapObservable(observable)
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        new StringBuilder("updating progress :: ").append(mediaPlayer.getCurrentPosition() / 1000);
                        progress.setProgress(mediaPlayer.getCurrentPosition() / 1000);
                        if (mediaPlayer.getCurrentPosition() / 1000 > 90) {
                            audioDuration.setText("01:00");
                        } else {
                            Common.getInstance();
                            audioDuration.setText("00:" + Common.formatTwoDigits(mediaPlayer.getCurrentPosition() / 1000));
                        }
                    }
                });
    }

    /**
     * Fills the same link card as the source-content block in showPost, but from a fetched
     * SourceContent. The title and description are shown without decoding, and a tap opens
     * finalUrl.
     */
    public final void showRichLink(final SourceContent sourceContent) {
        if (sourceContent != null) {
            if ((sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) || (sourceContent.description != null && !TextUtils.isEmpty(sourceContent.description))) {
                moodsRichLink.setVisibility(View.VISIBLE);
                urlTextView.setText(sourceContent.cannonicalUrl);
                if (sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) {
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(sourceContent.title);
                } else {
                    titleTextView.setVisibility(View.GONE);
                }
                if (sourceContent.description != null && !TextUtils.isEmpty(sourceContent.description)) {
                    descriptionTextView.setVisibility(View.VISIBLE);
                    descriptionTextView.setText(sourceContent.description);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }

                boolean hasImage = false;
                // As in showPost, hasImage is true once the request is issued. The layout with the
                // image is applied only when the bitmap arrives.
                if (sourceContent.images != null && sourceContent.images.size() > 0 && sourceContent.images.get(0) != null && !TextUtils.isEmpty(sourceContent.images.get(0))) {
                    try {
                        GlideApp.with(MoodsViewPostActivity.this)
                                .asBitmap()
                                .load(sourceContent.images.get(0))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .dontAnimate()
                                .listener(new RequestListener<Bitmap>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                        imageSet.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        imageSet.setImageBitmap(resource);
                                        setViewWithWeight(imageSet, infoWrap, true);
                                    }
                                });
                        hasImage = true;
                    } catch (Exception e) {
                        // falls back to the text-only layout below
                    }
                }
                if (!hasImage) {
                    setViewWithWeight(imageSet, infoWrap, false);
                }

                moodsRichLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sourceContent != null) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(sourceContent.finalUrl));
                            startActivity(i);
                        }
                    }
                });
            } else {
                moodsRichLink.setVisibility(View.GONE);
            }
        } else {
            moodsRichLink.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the post text, for example with the emoji-rendered content from onEmojisLoaded.
     */
    public final void setContentText(CharSequence content) {
        contentMessage.setText(content);
    }

    /**
     * With an image, the image view is shown and the text box gets weight 2 with 5 px padding.
     * Without one, the image view is hidden and the text box gets weight 1 with 16 px padding. A
     * width of 0 lets the weight decide each view's share of the row.
     */
    private static void setViewWithWeight(View imageView, View textView, boolean hasImage) {
        if (hasImage) {
            imageView.setVisibility(View.VISIBLE);
            textView.setPadding(5, 5, 5, 5);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        } else {
            imageView.setVisibility(View.GONE);
            textView.setPadding(16, 16, 16, 16);
            textView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
