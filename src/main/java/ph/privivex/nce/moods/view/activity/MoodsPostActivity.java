/*
 * Lets the user write a new mood post or edit an existing one: text with emoji, plus a grid of
 * photos and videos, one sticker, one audio clip, or a link preview. onCreate binds the views,
 * injects the presenter and reads the intent extras. A serialized post in the extras switches to
 * edit mode and refills the caption, media and preview. Attachments from the camera, video
 * recorder, media chooser and share intents go into the shared mediaList and are passed to
 * displayMedia, which picks a sticker, audio or grid view from the first item's content type.
 * createPost finishes the screen and hands the post to the presenter, waiting for one asynchronous
 * animation check per media item before uploading. The static fields instance, isStarted,
 * isCreated and cameraImagePath are shared by every instance of the screen.
 */
package ph.privivex.nce.moods.view.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.rohitarya.glide.facedetection.transformation.core.GlideFaceDetector;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.customviews.CustomGridLayoutManager;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.EmoticonsOnCoolBarAdapter;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.moods.adapter.GridLayoutManagerAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsPostComponent;
import ph.privivex.nce.moods.contract.MoodsPostContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.model.PendingPostModel;
import ph.privivex.nce.moods.module.MoodsPostModule;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.util.MoodsListUtil;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.SpannedGridLayoutManager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FFmpegUtils;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;
import ph.privivex.nce.webservice.MyInfo;

import rich.link.Regex;
import rich.link.SourceContent;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Serves three roles. It is the view of the moods post contract for MoodsPostPresenter
 * (submitPost, showSuccessCreatePost, showFailedCreatePost). It is the RichLinkCache listener that
 * receives link preview data. It is the StickerDialog callback that refreshes the sticker badge.
 */
public class MoodsPostActivity extends NCEBaseActivity implements
        StickerDialog.StickerCallBack,
        RichLinkCache.RichlinkLoadingListener,
        MoodsPostContract.View {

    /**
     * Shared by every instance. It is set true in onCreate and onStart and set false in onPause,
     * onStop and onDestroy, so a resume after a pause leaves it false.
     */
    public static boolean isStarted;
    /**
     * Shared by every instance: true from onCreate until onDestroy.
     */
    public static boolean isCreated;
    /**
     * Sent as the requestingClass extra to NCEVideoRecorder in openCamera.
     */
    final String tag = MoodsPostActivity.class.getSimpleName();
    /**
     * The Post or Update action found in onCreateOptionsMenu. It stays null until the menu is
     * built, which is why every place that toggles it checks for null first.
     */
    public MenuItem postMenuItem;
    /**
     * Link preview card. Its visibility, VISIBLE or GONE, is read across the class as the sign
     * that a preview is attached, alongside mediaList and the text, when deciding whether the post
     * action is shown.
     */
    @BindView(R.id.moodsRichLinkParent)
    public CardView moodsRichLinkParent;

    /**
     * Container of the inline audio player. displayMedia shows it for an audio item, and it is
     * hidden whenever photos, video or a sticker take its place.
     */
    @BindView(R.id.audio_parent)
    public LinearLayout audioParent;
    @BindView(R.id.audioDuration)
    public TextView audioDuration;

    @BindView(R.id.line1)
    View line;

    @BindView(R.id.parent)
    public LinearLayout parent;

    @BindView(R.id.fragment_replaced_with_coolbar)
    RelativeLayout coolbar;
    @BindView(R.id.userProfileButtons)
    RelativeLayout actionButtonsLayout;

    /**
     * Post text box. Its text becomes the caption, and the watcher added in setupInputListeners
     * tracks typed emoji and starts link previews.
     */
    @BindView(R.id.moodsPostTextMessage)
    public EditText etMoodPost;

    @BindView(R.id.post_message)
    TextView postMessage;

    @BindView(R.id.post_sms)
    ImageView postSms;

    @BindView(R.id.post_call)
    ImageView postCall;

    @BindView(R.id.post_profile_summary)
    PercentRelativeLayout postSummaryCount;

    @BindView(R.id.post_member_container)
    RelativeLayout rl_contact;

    @BindView(R.id.post_profile_photo)
    ImageView userPhoto;

    @BindView(R.id.post_ringing_presence)
    ImageView userPresence;

    /**
     * Name shown in the header, filled by loadUserInfo; showMediaGrid passes its current text to
     * GridLayoutManagerAdapter.
     */
    @BindView(2131297771)
    TextView userName;

    @BindView(R.id.moods_activity_common_post_view_toolbar)
    Toolbar toolbar;

    @BindView(R.id.moods_user_wall_toolbar_common_overflow)
    ImageView btn_overflow;

    @BindView(R.id.audioPlay)
    public ImageButton audioPlay;

    @BindView(R.id.audioProgress)
    SeekBar audioProgress;

    /**
     * Sticker update badge, toggled by updateBadge.
     */
    @BindView(2131296425)
    public ImageView badge;

    @BindView(R.id.camera_icon)
    ImageView cameraIcon;

    @BindView(R.id.gallery_icon)
    ImageView galleryIcon;

    @BindView(R.id.rl_toolbar_sticker_icon)
    ImageView stickerBarIcon;

    @BindView(R.id.rl_toolbar_voice_icon)
    ImageView voiceIcon;

    @BindView(R.id.card_media_grid_view)
    CardView gridCardView;

    /**
     * Grid for photos and videos. showMediaGrid picks its layout manager by item count, and
     * createPost in edit mode reads the post media back from its adapter.
     */
    @BindView(R.id.rv_media_grid_view)
    public WrapRecyclerView mediaRecyclerview;

    /**
     * RecyclerView used by showMediaGrid only for a list holding a lone sticker.
     */
    @BindView(2131296995)
    public RecyclerView stickerRecyclerView;

    @BindView(R.id.postRichLink)
    LinearLayout moodsRichLink;

    @BindView(R.id.moodsRichLinkProgress)
    ProgressBar moodsRichLinkProgress;

    @BindView(R.id.imageSet)
    ImageView imageSet;

    @BindView(R.id.infoWrap)
    LinearLayout infoWrap;

    @BindView(R.id.title)
    TextView titleTextView;

    @BindView(R.id.url)
    TextView urlTextView;

    @BindView(R.id.description)
    TextView descriptionTextView;

    /**
     * Single sticker view, used by showSticker for a sticker id that carries the fixed server
     * prefix it checks.
     */
    @BindView(R.id.moodsPostSticker)
    public ConstraintLayout stickerParent;

    @BindView(R.id.ivSticker)
    AppCompatImageView mImgSticker;

    @BindView(R.id.post_tv_sticker)
    TextView tvSticker;

    @BindView(R.id.post_remove_sticker_image)
    ImageView removeSticker;

    @BindView(R.id.post_remove_audio_image)
    ImageView removeAudio;

    /**
     * Activity model parsed from the moodsActivityModel extra. submitPost clones it by parsing its
     * toString output with Gson, so that output has to be JSON that describes a
     * MoodsActivityModel.
     */
    MoodsActivityModel activityModel;
    /**
     * Post being edited, parsed from the moodsPostModel extra. Together with a non-null postId it
     * selects the edit branches in onCreate, createPost and the toolbar title.
     */
    MoodsPostModel postModel;

    Bitmap avatarBitmap;
    /**
     * Path of the clip last handed to a play button.
     */
    String audioPath;
    /**
     * Link preview that is sent with the post. onRichLinkResult or the edit extras fill it. It is
     * set to null whenever displayMedia, showMediaGrid, showSticker or the remove dialog hide the
     * preview card, so a hidden preview is not posted.
     */
    public MoodsSourceContentModel sourceContent;
    public RichLinkCache.AsyncString richLinkTask;
    public EmojiCache.AsyncString emojiTask;
    @Inject
    MoodsPostPresenter presenter;

    /**
     * Request codes for startActivityForResult: 100 for the still camera, 101 for NCEVideoRecorder
     * and 600 for the media chooser. The sticker gallery uses 17, and the permission requests use
     * 333, 444, 888 and 999.
     */
    public static final int MY_CAMERA_REQUEST_CODE = 100;
    public static final int VIDEO_CAMERA_REQUEST_CODE = 101;
    public static final int REQUEST_MEDIA_CHOOSE_MORE = 600;

    /**
     * Attachments of the post. The first item's content type decides how displayMedia shows the
     * list, and createPost walks it to build the uploads. Several handlers assign the field from
     * MoodsListUtil.removeStickersAndAudio or replace its contents, so code should read the field
     * each time rather than keep a reference to it.
     */
    public List<MoodsMediaModel> mediaList = new ArrayList<>();
    /**
     * Created here, then released and set to null by releaseAudio. playAudio creates a new one
     * when it finds null.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    private Handler handler = new Handler();
    String avatarUrl = "";
    /**
     * Play and pause icons for the audio button, loaded with the theme on API 21 and above. The
     * play icon marks idle or paused playback; the pause icon marks playback in progress.
     */
    public Drawable audioPlayDrawable;
    Drawable audioPauseDrawable;
    /**
     * Ticker from trackAudioProgress that moves the seek bar; pauseAudio and releaseAudio
     * unsubscribe it.
     */
    Subscription progressSubscription;
    Subscription audioSubscription;
    /**
     * Media of the post being edited, as read from the extras.
     */
    List<MoodsMediaModel> postMediaList;
    private boolean isRichLinkLoading;
    /**
     * Target group from the groupId extra. It is passed to every presenter call and stored with
     * local post rows.
     */
    private String groupId;
    /**
     * Server id of the edited post; null for a new post.
     */
    private String postId;
    /**
     * Origin named by the from extra. The value stream selects the share title; any other value is
     * appended to the post-to title.
     */
    private String from = "";
    private MoodsActivityModel oldActivityModel;
    /**
     * Position of the post in the caller's list, or -1 when it is not given. It is forwarded in
     * the MoodsPostEvent built by submitPost.
     */
    private int postPosition = -1;
    /**
     * Name of the calling screen; submitPost maps it to the event's source number.
     */
    private String requestingClass;
    boolean isEditMode;
    private Unbinder unbinder;
    /**
     * Local sticker store, used by showSticker to find the downloaded image for a sticker id.
     */
    private StickersLocalDataSource stickersDataSource;
    /**
     * Modal dialog shown while a picked image is turned into a personal sticker in
     * onActivityResult.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds either the URI returned by the sticker gallery or the output URI handed to the camera,
     * whichever flow ran last.
     */
    private Uri mediaUri;
    /**
     * Path resolved for a sticker import, written on the worker thread started in
     * onActivityResult.
     */
    private String filePath = "";
    private long lastOptionClickTime = 0L;
    Bundle extras;
    /**
     * Decoded text of the edited post, empty for a new post. hasUnsavedChanges compares the text
     * box against it.
     */
    String caption = "";
    /**
     * Playback offset in milliseconds, saved by pauseAudio or by a drag on the seek bar. A value
     * above zero makes the play button resume instead of restarting; releaseAudio resets it to
     * zero.
     */
    int audioSeekPosition;
    /**
     * The emoji and audio dialogs are created once in onCreate, while the sticker dialog is
     * created again on every sticker tap.
     */
    private CoolBarDialog emojiDialog;
    private StickerDialog stickerDialog;
    private MMSAudioDialog audioDialog;
    /**
     * Sticker bar dialog, created lazily by initStickerCoolBar.
     */
    public CoolBarDialog stickerCoolBarDialog;

    /**
     * Adapter for the recent emoticons strip. loadRecentEmoticons builds it on first use, and
     * onDestroy clears it.
     */
    EmoticonsOnCoolBarAdapter emoticonsAdapter;
    /**
     * Copy of the edited post's media taken in onCreate; hasUnsavedChanges compares mediaList
     * against it.
     */
    List<MoodsMediaModel> originalMediaList = new ArrayList<>();
    /**
     * Set while createPost classifies media, whenever an item resolves to a video type. Together
     * with FFmpegUtils.isEncoding it makes the post wait in the pending queue. It is reset after
     * the hand-off.
     */
    private boolean hasVideo;
    /**
     * Two-char emoji sequences typed into the text box. onTextChanged adds them, beforeTextChanged
     * removes them on deletion, and createPost clears the list.
     */
    List<CharSequence> emojiChars = new ArrayList<>();

    /**
     * Share state from ACTION_SEND: sharedText comes from EXTRA_TEXT, sharedStreamUri from
     * EXTRA_STREAM or the sharedURI extra, and sharedUri from the sharedURI extra. Non-null values
     * change the title and make createPost bring the main activity back after posting.
     */
    private String sharedText;
    private Uri sharedStreamUri;
    private Uri sharedUri;
    /**
     * Recent emoticons strip; tapping an entry inserts it at the cursor.
     */
    @BindView(R.id.rl_toolbar_emoji_icon)
    ImageView emojiBarIcon;

    @BindView(R.id.rl_coolbar_list)
    HListView emoticonList;

    /**
     * Most recently created instance; set in onCreate and cleared in onDestroy.
     */
    private static MoodsPostActivity instance;

    public static MoodsPostActivity getInstance() {
        if (instance == null) {
            instance = new MoodsPostActivity();
        }
        return instance;
    }

    /** OK on the no-connection dialog: the draft stays and the keyboard goes away. */
    public final void onNoConnection() {
        Common.hideKeyboard(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    /**
     * Sets up the editor in this order: views, static flags, toolbar, injected presenter, user
     * header, dialogs, edit extras, shared content, and finally the title and icons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.moods_activity_common_post_view);
        // Binds every @BindView field, so no view may be touched before this line. The unbinder is
        // released last in onDestroy.
        unbinder = ButterKnife.bind(this);
        GlideFaceDetector.initialize(this);
        // getString falls back to the current static value when the saved state has no such key.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath", cameraImagePath);
        }
        isStarted = true;
        isCreated = true;
        instance = this;

        toolbar.hideOverflowMenu();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setMotionEventSplittingEnabled(false);
        supportInvalidateOptionsMenu();

        stickersDataSource = StickersLocalDataSource.Companion.getInstance(this);

        // Starts from an empty list, so the only items are the edit data and shared media added
        // below.
        mediaList.clear();

        // Hides this layout's profile header, counts, contact row and call and message actions.
        // Only the text box and the sticker and audio remove buttons stay in view, and the media
        // grid stays hidden until media exists.
        btn_overflow.setVisibility(View.GONE);
        line.setVisibility(View.INVISIBLE);
        rl_contact.setVisibility(View.GONE);
        postSummaryCount.setVisibility(View.GONE);
        postSummaryCount.setVisibility(View.GONE);
        actionButtonsLayout.setVisibility(View.GONE);
        etMoodPost.setVisibility(View.VISIBLE);
        removeSticker.setVisibility(View.VISIBLE);
        removeAudio.setVisibility(View.VISIBLE);

        postMessage.setVisibility(View.GONE);
        postCall.setVisibility(View.GONE);
        postSms.setVisibility(View.GONE);

        gridCardView.setVisibility(View.GONE);

        postCall.setImageResource(Common.getCallIcon());
        postSms.setImageResource(Common.getSmsIcon());

        // Dagger fills presenter here, so any code that uses presenter has to run after this call.
        DaggerMoodsPostComponent.builder()
                .moodsPostModule(new MoodsPostModule(this))
                .build()
                .inject(this);

        // Registers the presenter on its event bus. The check skips a second registration, and
        // onDestroy unregisters it.
        if (!presenter.eventBus.isRegistered(presenter)) {
            presenter.eventBus.register(presenter);
        }

        // May call finish() when no SIP manager or service is running; finish() does not return
        // early, so the rest of onCreate still runs.
        loadUserInfo();

        // Emoji picker, created once with the keyEmoji type argument. An IllegalStateException
        // during setup is only logged.
        if (emojiDialog == null) {
            try {
                emojiDialog = CoolBarDialog.newInstance();
                Bundle emojiBundle = new Bundle();
                String type = VoopeeApplication.getAppContext().getString(R.string.keyEmoji);
                emojiBundle.putString("type", type);
                emojiDialog.setArguments(emojiBundle);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        initStickerCoolBar();

        // Audio recorder dialog in moods mode without a title bar; onClickVoice or showAudioDialog
        // shows it.
        if (audioDialog == null) {
            try {
                audioDialog = MMSAudioDialog.newInstance();
                audioDialog.setStyle(DialogFragment.STYLE_NO_TITLE, Common.getDialogTheme());
                Bundle bundle = new Bundle();
                bundle.putInt("flag", MMSAudioDialog.modeMoods);
                audioDialog.setArguments(bundle);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        updateBadge();

        loadRecentEmoticons();

        // Only Character tags are inserted, at the current selection start. Taps on entries with
        // any other kind of tag do nothing.
        emoticonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (view.getTag() instanceof Character) {
                    etMoodPost.getText().insert(etMoodPost.getSelectionStart(), String.valueOf(view.getTag()));
                }
            }
        });

        // New-post mode, unless the extras below carry a serialized post.
        isEditMode = false;

        extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getString("groupId");
            postId = extras.getString("postId");
            from = extras.getString("from");
            postPosition = extras.getInt("postPosition", -1);
            requestingClass = extras.getString("requestingClass");
            // A serialized post turns on edit mode. The caption, media and preview are filled only
            // when postId is also present.
            if (extras.getString("moodsPostModel") != null) {
                postModel = new Gson().fromJson(extras.getString("moodsPostModel"), MoodsPostModel.class);
                isEditMode = true;

                if (postId != null && postModel != null) {
                    // The stored text is decoded with MoodsStringUtil. If decoding throws, the raw
                    // stored text becomes the caption.
                    try {
                        caption = MoodsStringUtil.decode(postModel.getData().getMoodsBodyModel().getTxt());
                    } catch (Exception e) {
                        caption = postModel.getData().getMoodsBodyModel().getTxt();
                    }

                    etMoodPost.setText(caption);
                    // Puts the cursor at the end of the restored caption.
                    etMoodPost.setSelection(caption.length());

                    toolbar.setTitle(StringUtils.getString(R.string.moods_edit_post));

                    MoodsBodyModel bodyModel = postModel.getData().getMoodsBodyModel();
                    postMediaList = bodyModel.getMoodsMediaModel();
                    final MoodsSourceContentModel sourceContentModel = bodyModel.getMoodsSourceContentModel();
                    sourceContent = sourceContentModel;

                    // mediaList becomes the editable copy and originalMediaList the baseline; both
                    // are filled from the same post media.
                    if (postMediaList != null) {
                        mediaList.addAll(postMediaList);
                        originalMediaList.addAll(postMediaList);
                    }

                    // Media is shown before the preview is built below. The step at the end of
                    // displayMedia that hides a visible preview therefore runs before this preview
                    // is made visible.
                    displayMedia(mediaList);

                    // Preview of an edited post. It mirrors showRichLink but reads the stored
                    // MoodsSourceContentModel, and a missing final URL means no preview.
                    if (sourceContentModel != null) {
                        final String message = bodyModel.getTxt();
                        if (moodsRichLinkParent != null && moodsRichLink != null) {
                            if (sourceContentModel != null) {
                                if (TextUtils.isEmpty(sourceContentModel.getFinalUrl())) {
                                    moodsRichLinkParent.setVisibility(View.GONE);
                                } else {
                                    // YouTube detection reads the post text, not the stored URL. A
                                    // YouTube link fills the youtube views instead of the generic
                                    // card.
                                    final boolean isYoutube = MoodsStringUtil.isYoutubeLink(message);
                                    if (isYoutube) {
                                        youtubeParent.setVisibility(View.VISIBLE);
                                        moodsRichLinkProgress.setVisibility(View.GONE);
                                        youtubeUrl.setText(sourceContentModel.getCannonicalUrl());
                                        if (sourceContentModel.getTitle() != null && !TextUtils.isEmpty(sourceContentModel.getTitle())) {
                                            youtubeTitle.setText(sourceContentModel.getTitle());
                                        } else {
                                            youtubeTitle.setText(Regex.extractUrl(message).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                                        }
                                    } else {
                                        moodsRichLinkParent.setVisibility(View.VISIBLE);
                                        moodsRichLink.setVisibility(View.VISIBLE);
                                        moodsRichLinkProgress.setVisibility(View.GONE);
                                        urlTextView.setText(sourceContentModel.getCannonicalUrl());
                                        titleTextView.setVisibility(View.VISIBLE);
                                        if (sourceContentModel.getTitle() != null && !TextUtils.isEmpty(sourceContentModel.getTitle())) {
                                            titleTextView.setText(sourceContentModel.getTitle());
                                        } else {
                                            titleTextView.setText(Regex.extractUrl(message).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                                        }
                                    }

                                    // A thumbnail is loaded only when the first image entry is a
                                    // non-empty string. Otherwise the text block takes the wider
                                    // layout from setImageLayoutVisible.
                                    if (sourceContentModel.getImages() != null && sourceContentModel.getImages().size() > 0
                                            && sourceContentModel.getImages().get(0) != null
                                            && !TextUtils.isEmpty(sourceContentModel.getImages().get(0))) {
                                        try {
                                            // Glide caches the decoded resource on disk and skips
                                            // the fade. Both listener callbacks return false, so
                                            // Glide still delivers to the target, and a failed
                                            // load collapses the image area.
                                            GlideApp.with(MoodsPostActivity.this).asBitmap().load(sourceContentModel.getImages().get(0))
                                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                                    .dontAnimate()
                                                    .listener(new RequestListener() {
                                                        @Override
                                                        public final boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                            return false;
                                                        }

                                                        @Override
                                                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                                            setImageLayoutVisible(imageSet, infoWrap, false);
                                                            return false;
                                                        }
                                                    })
                                                    .into(new SimpleTarget() {
                                                        @Override
                                                        public final void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                                            // For a normal link the bitmap fills imageSet and
                                                            // the layout makes room for it. For YouTube it
                                                            // becomes the thumbnail, and the title and play
                                                            // overlays are raised above it.
                                                            Bitmap mBitmap = (Bitmap) resource;
                                                            if (!isYoutube) {
                                                                imageSet.setImageBitmap(mBitmap);
                                                                setImageLayoutVisible(imageSet, infoWrap, true);
                                                            } else {
                                                                youtubeThumbnail.setImageBitmap(mBitmap);
                                                                youtubeInfo.bringToFront();
                                                                youtubePlay.bringToFront();
                                                            }
                                                        }
                                                    });
                                        } catch (Exception e) {
                                            // Any exception while starting the request also
                                            // collapses the image area.
                                            setImageLayoutVisible(imageSet, infoWrap, false);
                                        }
                                    } else {
                                        setImageLayoutVisible(imageSet, infoWrap, false);
                                    }

                                    // A long press offers to remove the preview. Returning true
                                    // marks the long press as handled.
                                    moodsRichLinkParent.setOnLongClickListener(new View.OnLongClickListener() {
                                        @Override
                                        public boolean onLongClick(View v) {
                                            showRemoveRichLinkDialog();
                                            return true;
                                        }
                                    });

                                    // A tap on a YouTube link opens YoutubePlayerActivity with the
                                    // video id taken from the text's first URL. Any other link
                                    // hands its final URL to an app that handles ACTION_VIEW.
                                    moodsRichLinkParent.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (sourceContentModel != null) {
                                                if (isYoutube) {
                                                    String videoId = MoodsStringUtil.getYoutubeVideoId(Regex.extractUrl(message));
                                                    Intent intent = new Intent(MoodsPostActivity.this, YoutubePlayerActivity.class);
                                                    intent.putExtra("videoId", videoId);
                                                    startActivity(intent);
                                                } else {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(sourceContentModel.getFinalUrl()));
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                moodsRichLinkParent.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // An edited post without stored preview data shows no card.
                        moodsRichLinkParent.setVisibility(View.GONE);
                    }
                }
            }

            // Activity model from before the edit, forwarded unchanged in the MoodsPostEvent.
            if (extras.getString("oldMoodsActivityModel") != null) {
                oldActivityModel = new Gson().fromJson(extras.getString("oldMoodsActivityModel"), MoodsActivityModel.class);
            }

            if (extras.getString("moodsActivityModel") != null) {
                activityModel = new Gson().fromJson(extras.getString("moodsActivityModel"), MoodsActivityModel.class);
            }
            new StringBuilder("GroupId :: ").append(groupId);
        }

        // A sharedURI extra is attached directly through shareMedia, using its resolved file path.
        // Otherwise the intent is checked for an ACTION_SEND share. The extra is cast to Uri, so
        // callers must store a Uri under that key.
        if (getIntent() != null) {
            sharedUri = getIntent().getExtras() != null ? (Uri) getIntent().getExtras().get("sharedURI") : null;

            new StringBuilder("sharedURI :: ").append(sharedUri);

            if (sharedUri != null) {
                shareMedia(sharedUri, Utils.getFilePath(MoodsPostActivity.this, sharedUri));
            } else {
                processIntent(getIntent());
            }
        }

        toolbar.hideOverflowMenu();
        supportInvalidateOptionsMenu();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Edit mode gets the edit title. Otherwise && binds tighter than ||, so the share title
        // appears when from equals stream ignoring case, or when a stream URI or non-empty text
        // was shared. Any other case shows the moods_post_to string, a space and from; for
        // example, from set to Friends shows that string followed by Friends.
        toolbar.setTitle(postId != null && postModel != null ? StringUtils.getString(R.string.moods_edit_post) :
                !TextUtils.isEmpty(from) && from.equalsIgnoreCase("stream") || sharedStreamUri != null || !TextUtils.isEmpty(sharedText)
                        ? StringUtils.getString(R.string.share) : StringUtils.getString(R.string.moods_post_to) + " " + from);

        // Asks the SIP service to refresh its notification, as onDestroy does again.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().postNotificationUpdate();
        }

        // API 21 added the getDrawable overload that resolves theme attributes; older versions use
        // the deprecated one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play_circle_filled_black_24dp, getTheme());
            audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_filled_black_24dp, getTheme());
        } else {
            audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play_circle_filled_black_24dp);
            audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_filled_black_24dp);
        }
    }

    /**
     * Clears both the passed menu and the toolbar menu before inflating menu_post into the
     * toolbar, so repeated invalidation does not add the item twice. setupInputListeners runs here
     * because postMenuItem first exists at this point, so its first state reflects the restored
     * caption or shared content.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        toolbar.getMenu().clear();

        menu.clear();

        toolbar.inflateMenu(R.menu.menu_post);
        postMenuItem = toolbar.getMenu().findItem(R.id.postMenuItem);
        postMenuItem.setTitle(isEditMode ? StringUtils.getString(R.string.moods_update) : StringUtils.getString(R.string.voo_post));
        new StringBuilder(" title :: ").append((Object) postMenuItem.getTitle());

        setupInputListeners();

        // Returning false leaves the click unconsumed; the work is done in handleMenuItemClick.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                handleMenuItemClick(item);
                return false;
            }
        });

        return true;
    }

    /**
     * Home goes through onBackPressed and its discard check. The post action needs a network
     * connection; without one it shows an error dialog and leaves the draft in place.
     */
    private void handleMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.postMenuItem: {
                lastOptionClickTime = SystemClock.elapsedRealtime();

                // createPost calls finish() once a post is sent, so a repeated tap does nothing.
                if (isFinishing()) {
                    break;
                }

                // With a connection the post is sent and nothing else in this case runs.
                if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                    createPost();
                    break;
                }
                // Dialog type 11, with OK as the positive text and an empty negative text. The
                // title is assigned through a static field of GenericMaterialDialog.
                GenericMaterialDialog dialog = new GenericMaterialDialog(MoodsPostActivity.this).setDialogType(11);
                GenericMaterialDialog.title = StringUtils.getString(R.string.str_what_wrong);
                dialog.positiveText = StringUtils.getString(R.string.okay).toUpperCase();
                dialog.negativeText = "";
                dialog.setIcon(R.drawable.wrong_cross)
                        .setMessage(StringUtils.getString(R.string.str_check_your_connection))
                        .show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Recomputes the post action with the rule shared by setupInputListeners, displayMedia and
     * onMediaRemoved. It is hidden when the trimmed text is empty, mediaList is empty and the
     * preview is GONE. It is shown when there is media or a visible preview, or when the text is
     * not blank; for example, spaces plus one photo shows it. With empty text, no media and an
     * INVISIBLE preview, no branch matches and the item keeps its state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String text = null;

        if (etMoodPost != null && etMoodPost.getText() != null) {
            text = etMoodPost.getText().toString();
        }

        if (text != null) {
            if (text.trim().length() == 0 && (mediaList == null || mediaList.size() == 0)
                    && moodsRichLinkParent.getVisibility() == View.GONE) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(false);
                    postMenuItem.setVisible(false);
                }
            } else if (text.trim().length() == 0 && (mediaList.size() > 0
                    || moodsRichLinkParent.getVisibility() == View.VISIBLE)) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            } else if (text.trim().length() > 0) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Leaving the screen resets the button to the play icon and pauses playback. pauseAudio saves
     * the offset, so the next tap resumes from there.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            audioPlay.setBackground(audioPlayDrawable);
        } else {
            audioPlay.setBackgroundDrawable(audioPlayDrawable);
        }
        pauseAudio();
        isStarted = false;
    }

    /**
     * setIntent makes later getIntent calls see this share rather than the intent that created the
     * screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        processIntent(intent);
    }

    /**
     * Handles ACTION_SEND only; a null intent or any other action is ignored.
     */
    private void processIntent(Intent intent) {

        new StringBuilder("processIntent :: ").append(intent);

        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equals(Intent.ACTION_SEND)) {
            sharedUri = intent.getExtras() != null ? (Uri) intent.getExtras().get("sharedURI") : null;
            // EXTRA_STREAM wins, and the sharedURI extra is the fallback.
            sharedStreamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? (Uri)
                    intent.getParcelableExtra(Intent.EXTRA_STREAM) : sharedUri;
            if (sharedStreamUri != null) {
                // When the main activity exists, the file is attached on this screen. Otherwise
                // the URI is forwarded to the main activity in a new intent, and nothing is
                // attached here.
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    new StringBuilder("onNewIntent uri :: ").append(sharedStreamUri);

                    // A document URI needs a resolvable document path, and any other URI needs a
                    // non-empty file path. A URI that resolves to neither is dropped.
                    if (sharedStreamUri != null && Utils.isDocumentUri(sharedStreamUri)
                            && Utils.getDocumentFilePath(sharedStreamUri) != null) {
                        shareMedia(sharedStreamUri, Utils.getDocumentFilePath(sharedStreamUri));
                    } else if (sharedStreamUri != null && !Utils.isDocumentUri(sharedStreamUri)) {
                        String path = Utils.getFilePath(MoodsPostActivity.this, sharedStreamUri);

                        if (!TextUtils.isEmpty(path) && (SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("gif")
                                || SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("webp"))) {
                            shareMedia(sharedStreamUri, path);
                        } else if (!TextUtils.isEmpty(path)) {
                            shareMedia(sharedStreamUri, path);
                        }
                    }
                } else {
                    Intent sharedUriIntent = new Intent(MoodsPostActivity.this, HalfPriceAndroidClientActivity.class);
                    sharedUriIntent.putExtra("sharedURI", sharedStreamUri);
                    startActivity(sharedUriIntent);
                }
            } else {
                // Text shares fill the text box through post(), so setText runs on a later turn of
                // the main loop, after the current lifecycle call has returned.
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                new StringBuilder("onNewIntent extraText :: ").append(sharedText).append(" too ").append(etMoodPost);

                if (!TextUtils.isEmpty(sharedText) && etMoodPost != null) {
                    etMoodPost.post(new Runnable() {
                        @Override
                        public void run() {
                            etMoodPost.setText(sharedText);
                        }
                    });
                }
            }
        }
    }

    /**
     * Any unsaved change opens the discard dialog instead of leaving. Otherwise the keyboard is
     * hidden and the default back action runs.
     */
    @Override
    public void onBackPressed() {
        if (hasUnsavedChanges()) {
            showDiscardDialog();
        } else {
            Common.getInstance();
            Common.hideKeyboard(MoodsPostActivity.this);
            super.onBackPressed();
        }

        new StringBuilder("isEqual ? :: ").append(isSameMediaList(originalMediaList, mediaList));
    }

    /**
     * Unregisters the presenter, cancels a pending camera refresh and clears the static
     * references. It then releases audio and the emoticon label cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.eventBus.unregister(presenter);
        }

        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
            uploadSubscription = null;
        }

        instance = null;
        isCreated = false;
        isStarted = false;

        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().postNotificationUpdate();
        }

        // cameraImagePath is static and shared by every instance. A recreated instance restores
        // the path of a pending capture from its saved state.
        cameraImagePath = null;

        releaseAudio();

        if (emoticonsAdapter != null && emoticonsAdapter.cachedLabels != null) {
            emoticonsAdapter.cachedLabels.clear();
            emoticonsAdapter.cachedLabels = null;
        }

        emoticonsAdapter = null;

        // Unbinding comes last because releaseAudio above still uses the bound seek bar.
        // ButterKnife's unbind sets the bound fields to null.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Keeps the path of a pending capture across recreation; onCreate reads it back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    /**
     * A previous sticker dialog is handed to the main activity's stickerDialog field first. A new,
     * non-cancelable dialog with this screen as callback then replaces it and is shown under the
     * tag coolbar.
     */
    @OnClick(R.id.rl_toolbar_sticker_icon)
    public void onClickSticker() {
        if (stickerDialog != null) {
            HalfPriceAndroidClientActivity.getInstance().stickerDialog = stickerDialog;
        }

        stickerDialog = StickerDialog.newInstance();
        stickerDialog.setCancelable(false);
        stickerDialog.setCallBack(MoodsPostActivity.this);
        if (!stickerDialog.isDialogShowing()) {
            stickerDialog.show(getSupportFragmentManager(), "coolbar");
        }
    }

    /**
     * Recording needs the audio and storage permissions; without them, request 333 is sent. During
     * an active call or a pending call resume, the dialog is refused with a snackbar. A dialog
     * that is already showing is not shown again.
     */
    @OnClick(R.id.rl_toolbar_voice_icon)
    public void onClickVoice() {

        if (PermissionUtils.hasPermissions(this, PermissionUtils.AUDIO_STORAGE_PERMISSIONS)) {
            if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                if (!audioDialog.isShowing2()) {
                    audioDialog.show(getSupportFragmentManager(), "MoodsPost");
                }
            } else {
                SnackBarManager.show(parent, StringUtils.getString(R.string.str_end_ongoing_call));
            }
        } else {
            PermissionUtils.requestMultiplePermissions(this, StringUtils.getString(R.string.permission_recording_audio), 333, 333, PermissionUtils.VIEW_MOODS, PermissionUtils.AUDIO_STORAGE_PERMISSIONS);
        }
    }

    /**
     * Opens MoodsEditDeletePopupMenu anchored to the tapped view, passing the post id and the
     * models. onCreate sets the overflow button to GONE.
     */
    @OnClick(R.id.moods_user_wall_toolbar_common_overflow)
    public void ClickOverflow(View view) {

        MoodsEditDeletePopupMenu moodPopupMenu = new MoodsEditDeletePopupMenu(MoodsPostActivity.this, null, view, 2, 0, postId, activityModel, activityModel, postModel);
        moodPopupMenu.show();

    }

    @OnClick(R.id.camera_icon)
    public void onClickCamera() {
        // The icon stays disabled until the sheet is dismissed, so repeated taps cannot stack
        // sheets.
        cameraIcon.setEnabled(false);
        cameraIcon.setClickable(false);

        Common.getInstance();
        Common.hideKeyboard(MoodsPostActivity.this);
        BottomSheet.Builder builder = new BottomSheet.Builder(this);
        builder.title(StringUtils.getString(R.string.select_action));
        BottomSheet.Builder sheetBuilder = builder.sheet(R.menu.popup_menu_camera);
        sheetBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cameraIcon.setEnabled(true);
                cameraIcon.setClickable(true);
            }
        });
        sheetBuilder.listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With exactly 30 attachments, a toast refuses either capture. Otherwise the
                // chosen item checks its permissions first.
                if (mediaList != null && mediaList.size() == 30) {
                    Toast.makeText(VoopeeApplication.getAppContext(), StringUtils.getString(R.string.str_30_items_only), Toast.LENGTH_SHORT).show();
                } else {
                    switch (item.getItemId()) {
                        // The first menu id records video and needs camera, storage and audio
                        // permissions, using request 999. The second takes a photo and needs
                        // camera and storage, using request 444.
                        case 2131296289:
                            if (PermissionUtils.hasPermissions(MoodsPostActivity.this, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS)) {
                                openCamera(true);
                            } else {
                                PermissionUtils.requestMultiplePermissions(MoodsPostActivity.this, StringUtils.getString(R.string.permission_camera_audio), 999, 999, PermissionUtils.VIEW_MOODS, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS);
                            }
                            break;
                        case 2131296290:
                            if (PermissionUtils.hasPermissions(MoodsPostActivity.this, PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
                                openCamera(false);
                            } else {
                                PermissionUtils.requestMultiplePermissions(MoodsPostActivity.this, StringUtils.getString(R.string.permission_camera_storage), 444, 444, PermissionUtils.VIEW_MOODS, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                            }
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        sheetBuilder.show();
    }

    /**
     * The chooser needs READ_EXTERNAL_STORAGE; without it, request 888 is sent.
     */
    @OnClick(R.id.gallery_icon)
    public void onClickGallery() {
        if (PermissionUtils.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            openMediaChooser();
        } else {
            PermissionUtils.requestPermissionWithSettings(this, "android.permission.READ_EXTERNAL_STORAGE", StringUtils.getString(R.string.permission_storage), 888, 0, PermissionUtils.VIEW_MOODS);
        }
    }

    @OnClick(R.id.rl_toolbar_emoji_icon)
    public void onClickEmojiIcon() {

        // When the dialog has an input field, it is reset before each showing: left-aligned, no
        // cursor, not clickable and emptied.
        if (emojiDialog.inputText != null) {
            emojiDialog.inputText.setGravity(Gravity.LEFT);
            emojiDialog.inputText.setCursorVisible(false);
            emojiDialog.inputText.setClickable(false);
            emojiDialog.inputText.setHorizontalScrollBarEnabled(false);
            emojiDialog.inputText.getText().clear();
        }

        // The isShowing check keeps the fragment from being added twice.
        if (!emojiDialog.isShowing()) {
            emojiDialog.show(getSupportFragmentManager(), VoopeeApplication.getAppContext().getString(R.string.keyEmoji));
        }

    }

    /**
     * Assigns mediaList from MoodsListUtil.removeStickersAndAudio and hides the sticker view.
     * setupInputListeners then recomputes the post action, which hides it when nothing else
     * remains.
     */
    @OnClick(R.id.post_remove_sticker_image)
    public void onClickRemoveSticker() {
        mediaList = MoodsListUtil.removeStickersAndAudio(mediaList);
        stickerParent.setVisibility(View.GONE);
        setupInputListeners();
    }

    /**
     * Works like sticker removal, and releaseAudio also stops any playback and resets the seek bar
     * and offset.
     */
    @OnClick(R.id.post_remove_audio_image)
    public void onClickRemoveAudio() {
        mediaList = MoodsListUtil.removeStickersAndAudio(mediaList);
        audioParent.setVisibility(View.GONE);
        releaseAudio();
        setupInputListeners();
    }

    /**
     * Applies the post-action rule once, then attaches the text watcher and key listener.
     * addTextChangedListener adds to any watchers already attached, while setOnKeyListener
     * replaces the earlier key listener. Callers are onCreateOptionsMenu, the two remove handlers
     * and the preview removal dialog.
     */
    private void setupInputListeners() {
        String text = null;

        if (etMoodPost != null && etMoodPost.getText() != null) {
            text = etMoodPost.getText().toString();
        }

        if (text != null) {
            if (text.trim().length() == 0 && (mediaList == null || mediaList.size() == 0)
                    && moodsRichLinkParent.getVisibility() == View.GONE) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(false);
                    postMenuItem.setVisible(false);
                }
            } else if (text.trim().length() == 0 && (mediaList.size() > 0
                    || moodsRichLinkParent.getVisibility() == View.VISIBLE)) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            } else if (text.trim().length() > 0) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            }
        }

        etMoodPost.addTextChangedListener(new TextWatcher() {
            // An emoji outside the Basic Multilingual Plane is two UTF-16 chars. A two-char
            // deletion whose first char is a surrogate or OTHER_SYMBOL is therefore taken as one
            // emoji, and its first matching entry is removed from emojiChars. This is skipped
            // while isFromSend is true after posting.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                new StringBuilder("moods post beforeTextChanged isFromSend: ").append(isFromSend);

                if (count == 2 && !isFromSend) {
                    // Both arms of the ternary equal start + count, because s.length() - count ==
                    // start means s.length() is start + count. So removedChar is exactly the span
                    // being deleted.
                    CharSequence removedChar = s.subSequence(start, (s.length() - count) == start ? s.length() : start + count);
                    new StringBuilder("moods post removed char : ").append((Object) removedChar);

                    if (count == 2 && (Character.getType(removedChar.charAt(0)) == Character.SURROGATE
                            || Character.getType(removedChar.charAt(0)) == Character.OTHER_SYMBOL)
                            && emojiChars != null && emojiChars.size() > 0) {
                        int index = emojiChars.indexOf(removedChar);
                        if (index >= 0) {
                            emojiChars.remove(index);
                        }
                    }
                }
            }

            // A two-char insertion led by a surrogate or OTHER_SYMBOL is recorded as an emoji, for
            // example a supplementary-plane emoji whose first char is a high surrogate. Recording
            // one clears isFromSend.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                CharSequence addedChar;

                if (count == 2) {
                    addedChar = s.subSequence(start, (s.length() - count) == start ? s.length() : start + count);
                    new StringBuilder("moods post added char :: ").append((Object) addedChar);

                    if (Character.getType(addedChar.charAt(0)) == Character.SURROGATE
                            || Character.getType(addedChar.charAt(0)) == Character.OTHER_SYMBOL) {

                        if (emojiChars == null) {
                            emojiChars = new ArrayList<>();
                        }

                        emojiChars.add(addedChar);

                        isFromSend = false;
                    }
                }

                // Same post-action rule as in setupInputListeners, applied to the trimmed new
                // text.
                if (text.length() == 0 && (mediaList == null || mediaList.size() == 0)
                        && moodsRichLinkParent.getVisibility() == View.GONE) {
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(false);
                        postMenuItem.setVisible(false);
                    }
                } else if (text.length() == 0 && (mediaList.size() > 0
                        || moodsRichLinkParent.getVisibility() == View.VISIBLE)) {
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(true);
                        postMenuItem.setVisible(true);
                    }
                } else if (text.length() > 0) {
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(true);
                        postMenuItem.setVisible(true);
                    }

                    // a link followed by a new line loads its preview
                    if (mediaList.size() == 0 && moodsRichLinkParent.getVisibility() == View.GONE
                            && Regex.containsUrl(etMoodPost.getText().toString()) && moodsRichLinkParent.getVisibility() == View.GONE
                            && s.length() > 0 && s.subSequence(s.length() - 1, s.length()).toString().equalsIgnoreCase("\n")) {
                        // The preview card is shown with only its spinner. RichLinkCache loads the
                        // first URL and reports back through this activity's listener methods.
                        String textPostMessage = Regex.extractUrl(etMoodPost.getText().toString());
                        moodsRichLinkParent.setVisibility(View.VISIBLE);
                        moodsRichLink.setVisibility(View.GONE);
                        moodsRichLinkProgress.setVisibility(View.VISIBLE);
                        RichLinkCache.getInstance().load(textPostMessage, MoodsPostActivity.this, MoodsPostActivity.this);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Enter or D-pad center on key down starts the same preview load from a key event.
        // Returning false lets the newline still be inserted.
        etMoodPost.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (mediaList.size() == 0 && moodsRichLinkParent.getVisibility() == View.GONE) {
                                if (Regex.containsUrl(etMoodPost.getText().toString()) && moodsRichLinkParent.getVisibility() == View.GONE) {
                                    String textPostMessage = Regex.extractUrl(etMoodPost.getText().toString());
                                    moodsRichLinkParent.setVisibility(View.VISIBLE);
                                    moodsRichLink.setVisibility(View.GONE);
                                    moodsRichLinkProgress.setVisibility(View.VISIBLE);
                                    RichLinkCache.getInstance().load(textPostMessage, MoodsPostActivity.this, MoodsPostActivity.this);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                return false;
            }
        });
    }

    /**
     * Dispatches on request code. 17 imports a personal sticker, the camera and video codes add a
     * captured file, and the chooser code replaces the whole list. Results other than RESULT_OK
     * leave everything as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 17: {
                if (resultCode == RESULT_OK) {
                    if (data != null && (data == null || data.getData() != null)) {

                        // Personal stickers are capped at 36. At the cap the import is refused
                        // with a snackbar.
                        if (MyStickerTable.getCount() >= 36) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            SnackBarManager.show(mediaRecyclerview, StringUtils.getString(R.string.could_not_add_no_sticker));
                        } else {

                            // Indeterminate, non-cancelable progress dialog, shown while the
                            // worker thread below resolves and stores the image.
                            progressDialog = ProgressDialog.show(this, "", StringUtils.getString(R.string.notif_loading), true, false);

                            mediaUri = data.getData();

                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    Common.getInstance();
                                    String fileName = Common.getTimestamp();

                                    // Picker URIs carry the media URI in one of their path
                                    // segments, chosen by getPickerUriIndex. A null path shows the
                                    // failure snackbar, and the storing steps below are skipped.
                                    if (Utils.isPickerUri(mediaUri)) {
                                        int index = Utils.getPickerUriIndex(mediaUri.getPathSegments());
                                        filePath = Utils.getImagePath(MoodsPostActivity.this, Uri.parse(mediaUri.getPathSegments().get(index)));
                                        if (filePath == null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackBarManager.show(mediaRecyclerview, StringUtils.getString(R.string.sticker_failed_notification));
                                                    initStickerCoolBar();
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                    } else {
                                        // Other URIs are queried for the MediaStore DATA column.
                                        // With no row, the URI string itself is used as the path,
                                        // and the cursor is closed whenever it exists.
                                        String[] filePathColumn = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                                        Cursor cursor = getContentResolver().query(mediaUri,
                                                filePathColumn, null, null, null);
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                            filePath = cursor.getString(columnIndex);
                                        } else {
                                            filePath = mediaUri.toString();
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }

                                    new StringBuilder("Recipient PATH :: ").append(filePath);

                                    if (filePath != null) {

                                        if (filePath.contains("https://")) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    SnackBarManager.show(mediaRecyclerview, StringUtils.getString(R.string.sticker_failed_notification));
                                                }
                                            });
                                        } else {
                                            // The memory cache is keyed by the text after the last
                                            // slash; for example, /dir/pic.png_mySticker looks up
                                            // pic.png_mySticker. On a miss the image is prepared
                                            // at size 300, and stickerPaths maps the path to the
                                            // key returned in results[1]. On a hit the path maps
                                            // to itself.
                                            String cacheKey = filePath + "_mySticker";

                                            if (VoopeeApplication.mmsPhotoFetcher.getBitmapFromMemCache(cacheKey != null && cacheKey.contains("/") ?
                                                    cacheKey.substring(cacheKey.lastIndexOf("/") + 1) : cacheKey) == null) {
                                                Object[] results = BitmapUtils.prepareImageNoBitmap(filePath, 0, null, false, 300);

                                                if (results != null) {
                                                    String preparedKey = (String) results[1];
                                                    new StringBuilder().append(preparedKey).append("_mySticker");
                                                    MessagesCache.getInstance().stickerPaths.put(filePath, preparedKey);
                                                }
                                            } else {
                                                MessagesCache.getInstance().stickerPaths.put(filePath, filePath);
                                            }

                                            // The sticker row is written only when the file
                                            // exists. It is keyed by the stickerPaths entry and
                                            // uses a timestamp name.
                                            if (!new File(filePath).exists()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        SnackBarManager.show(mediaRecyclerview, StringUtils.getString(R.string.sticker_cant_open));
                                                    }
                                                });
                                            } else {
                                                MyStickerTable.insertSticker(MessagesCache.getInstance().stickerPaths.get(filePath), fileName);
                                            }

                                            // Rebuilds the sticker bar unless the screen is
                                            // finishing; exceptions are logged.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        if (!isFinishing()) {
                                                            initStickerCoolBar();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    // Dismisses the progress dialog on the main thread once the
                                    // worker reaches its end, whatever the earlier outcome.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }

                            }).start();

                        }

                    } else {
                        // A result without a data URI only dismisses any progress dialog.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                }
                break;
            }

            case MY_CAMERA_REQUEST_CODE:

                // The photo is read from cameraImagePath because EXTRA_OUTPUT was set. The post
                // action is hidden here and shown again when displayMedia reaches showMediaGrid.
                if (resultCode == RESULT_OK) {
                    audioParent.setVisibility(View.GONE);
                    stickerRecyclerView.setVisibility(View.GONE);
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(false);
                        postMenuItem.setVisible(false);
                    }

                    mediaRecyclerview.setVisibility(View.VISIBLE);
                    MoodsMediaModel model = new MoodsMediaModel();
                    String mimetype = "image/jpeg";
                    String fid = MoodsFileUtils.getFileUri(MoodsPostActivity.this, mimetype, new File(cameraImagePath));
                    model.setFid(fid);
                    model.setCt(mimetype);
                    mediaList.add(model);
                    // After the photo is appended, the list is passed through
                    // MoodsListUtil.removeStickersAndAudio, before displayMedia decides the view
                    // from its first item.
                    mediaList = MoodsListUtil.removeStickersAndAudio(mediaList);
                    displayMedia(mediaList);
                    new StringBuilder("From Camera capture Photo :: ").append(fid)
                            .append(" mimeType ::  image/jpeg\n origPath :: ").append(cameraImagePath);

                    final String capturedPath = cameraImagePath;

                    // Emits the captured path from an io thread to the main thread, where onNext
                    // refreshes the grid adapter once more. onDestroy unsubscribes it if it is
                    // still pending.
                    uploadSubscription = Observable.fromCallable(new Callable() {
                        @Override
                        public Object call() {
                            return capturedPath;
                        }
                    })
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                                    if (mediaRecyclerview != null && mediaRecyclerview.getAdapter() != null) {
                                        mediaRecyclerview.getAdapter().notifyDataSetChanged();
                                    }
                                }
                            });
                }

                break;

            case VIDEO_CAMERA_REQUEST_CODE:

                // The recorder returns its file in the videopath extra. The clip is appended as
                // video/mp4 and displayed.
                if (resultCode == RESULT_OK && data != null) {

                    audioParent.setVisibility(View.GONE);
                    stickerRecyclerView.setVisibility(View.GONE);
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(false);
                        postMenuItem.setVisible(false);
                    }

                    mediaRecyclerview.setVisibility(View.VISIBLE);

                    new StringBuilder("Post VideoPath :: ").append(data.getStringExtra("videopath"));

                    String videoPath = data.getStringExtra("videopath");

                    File videoFile = new File(videoPath);

                    MoodsMediaModel model = new MoodsMediaModel();

                    String mimetype = "video/mp4";
                    String fid = MoodsFileUtils.getFileUri(MoodsPostActivity.this, mimetype, videoFile);
                    model.setFid(fid);
                    model.setCt(mimetype);
                    mediaList.add(model);

                    displayMedia(mediaList);
                    new StringBuilder("From Camera capture Video :: ").append(fid).append(" mimeType ::  video/mp4");

                    // Inserting a MediaStore row with the file path and MIME type makes the clip
                    // visible to other media apps.
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, videoPath);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }
                break;

            case REQUEST_MEDIA_CHOOSE_MORE:

                // The chooser received the current list in openMediaChooser, so its result
                // replaces mediaList entirely. If the result lacks a mediaList extra, the list
                // stays empty and displayMedia shows the empty state.
                if (resultCode == RESULT_OK && data != null) {
                    this.audioParent.setVisibility(View.GONE);
                    this.stickerRecyclerView.setVisibility(View.GONE);
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(false);
                        postMenuItem.setVisible(false);
                    }
                    mediaRecyclerview.setVisibility(View.VISIBLE);
                    this.mediaList.clear();
                    ArrayList mediaList;
                    if ((mediaList = data.getParcelableArrayListExtra("mediaList")) != null) {

                        this.mediaList.addAll(mediaList);
                        this.mediaList = MoodsListUtil.removeStickersAndAudio(this.mediaList);

                        for (MoodsMediaModel media : this.mediaList) {
                            new StringBuilder("uri :: ").append(media.getFid());
                            new StringBuilder("mimeType :: ").append(media.getCt());
                        }

                        new StringBuilder("postsize ::").append(this.mediaList.size());
                    }

                    displayMedia(this.mediaList);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Subscription of the refresh after a camera result; onDestroy cancels it.
     */
    private Subscription uploadSubscription;

    /**
     * Uses activityModel from the extras without a null check. The model is cloned by a Gson round
     * trip, so the event carries a separate object holding the new post data, with the old model
     * alongside.
     */
    @Override
    public final void submitPost(MoodsContentModel data) {

        new StringBuilder("requestingClass:: ").append(requestingClass);

        MoodsActivityModel newActivityModel = new Gson().fromJson(activityModel.toString(), MoodsActivityModel.class);
        newActivityModel.getPost().setData(data.toString());

        // The source number comes from requestingClass, and the first match wins. null gives 3,
        // MoodsViewPost gives 1, MoodsUserWall gives 2, MoodsGroupWall gives 4, and anything else
        // gives 0. For example, a name ending in MoodsUserWallActivity gives 2.
        presenter.eventBus.post(new MoodsPostEvent(requestingClass == null ? 3 :
                requestingClass.contains("MoodsViewPost") ? 1 :
                        requestingClass.contains("MoodsUserWall") ? 2 :
                                requestingClass.contains("MoodsGroupWall") ? 4 : 0, 1, postPosition, this.postId, oldActivityModel, newActivityModel));
    }

    /**
     * Picks the view from the first item's content type: sticker goes to showSticker, audio to the
     * inline player, and anything else to showMediaGrid. A null or empty list hides every media
     * view and recomputes the post action. In every branch, a visible preview is hidden and
     * sourceContent is cleared at the end, so showing media drops an attached preview.
     */
    public final void displayMedia(List<MoodsMediaModel> moodsMediaList) {
        if (moodsMediaList != null && moodsMediaList.size() > 0) {

            if (!TextUtils.isEmpty(moodsMediaList.get(0).getCt()) && moodsMediaList.get(0).getCt().contains("sticker")) {
                // A sticker uses fid and falls back to tfid when fid is empty.
                String sticker = moodsMediaList.get(0).getFid();
                if (TextUtils.isEmpty(sticker)) {
                    sticker = moodsMediaList.get(0).getTfid();
                }
                showSticker(sticker);
            } else if (!TextUtils.isEmpty(moodsMediaList.get(0).getCt()) && moodsMediaList.get(0).getCt().contains("audio")) {
                // Audio uses fid and falls back to tfid when fid is empty.
                String audioPath = moodsMediaList.get(0).getFid();

                if (TextUtils.isEmpty(audioPath)) {
                    audioPath = moodsMediaList.get(0).getTfid();
                }

                if (audioPath != null) {
                    if (moodsRichLinkParent.getVisibility() == View.VISIBLE) {
                        moodsRichLinkParent.setVisibility(View.GONE);
                        sourceContent = null;
                    }

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play_circle_filled_black_24dp, getTheme());
                        audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_filled_black_24dp, getTheme());
                    } else {
                        audioPlayDrawable = getResources().getDrawable(R.drawable.ic_play_circle_filled_black_24dp);
                        audioPauseDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_filled_black_24dp);
                    }

                    // mediaList is rebuilt to hold one audio item with only fid and the audio
                    // type, so any other entries are dropped.
                    MoodsMediaModel mediaModel = new MoodsMediaModel();
                    mediaModel.setFid(audioPath);
                    mediaModel.setCt("audio");
                    mediaList.clear();
                    mediaList.add(mediaModel);

                    stickerRecyclerView.setVisibility(View.GONE);
                    mediaRecyclerview.setVisibility(View.GONE);
                    if (postMenuItem != null) {
                        postMenuItem.setEnabled(true);
                        postMenuItem.setVisible(true);
                    }
                    audioParent.setVisibility(View.VISIBLE);
                    audioPlay.setVisibility(View.VISIBLE);
                    stickerParent.setVisibility(View.GONE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        audioPlay.setBackground(audioPlayDrawable);
                    } else {
                        audioPlay.setBackgroundDrawable(audioPlayDrawable);
                    }

                    String dsdFilePath;
                    if (Character.isDigit(audioPath.charAt(0))) {
                        dsdFilePath = SettingsProvider.DFS_URL + "/" + audioPath;
                    } else {
                        dsdFilePath = Uri.parse(audioPath).getPath();
                    }

                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                    // The overload with a header map lets the retriever read the remote URL form
                    // on API 14 and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        retriever.setDataSource(dsdFilePath, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(dsdFilePath);
                    }

                    String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Above 59 seconds the label shows 01:00; otherwise it shows 00: plus
                    // Common.padTwoDigits of the whole seconds, which is 42 for 42,500 ms. Zero or
                    // less shows the unavailable text, and missing metadata leaves the label
                    // untouched.
                    if (timeString != null) {
                        int timeInMilis = Integer.parseInt(timeString);

                        if (timeInMilis > 0) {
                            if ((timeInMilis / 1000) > 59) {
                                audioDuration.setText("01:00");
                            } else {
                                Common.getInstance();
                                audioDuration.setText("00:" + Common.padTwoDigits(timeInMilis / 1000));
                            }
                        } else {
                            audioDuration.setText(StringUtils.getString(R.string.lb_unavailable));
                        }
                    }

                    final String path = audioPath;
                    // The play button pauses while playing, resumes from audioSeekPosition after a
                    // pause or seek, and otherwise starts a fresh playback of this clip.
                    audioPlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MoodsPostActivity.this.audioPath = path;
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                pauseAudio();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    audioPlay.setBackground(audioPlayDrawable);
                                } else {
                                    audioPlay.setBackgroundDrawable(audioPlayDrawable);
                                }
                            } else if (audioSeekPosition > 0) {
                                resumeAudio();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    audioPlay.setBackground(audioPauseDrawable);
                                } else {
                                    audioPlay.setBackgroundDrawable(audioPauseDrawable);
                                }
                            } else {
                                playAudio(path);
                            }
                        }
                    });
                }

            } else {
                showMediaGrid(moodsMediaList);
            }

        } else {
            // Empty list: every media view is hidden, then the post-action rule is applied to the
            // text.
            stickerRecyclerView.setVisibility(View.GONE);
            gridCardView.setVisibility(View.GONE);
            mediaRecyclerview.setVisibility(View.GONE);
            audioParent.setVisibility(View.GONE);
            stickerParent.setVisibility(View.GONE);

            if (etMoodPost != null && etMoodPost.getText() != null) {
                String charSequence = etMoodPost.getText().toString();
                if (charSequence != null) {
                    if (charSequence.trim().length() == 0 && (mediaList == null || mediaList.size() == 0)
                            && moodsRichLinkParent.getVisibility() == View.GONE) {
                        if (postMenuItem != null) {
                            postMenuItem.setEnabled(false);
                            postMenuItem.setVisible(false);
                        }
                    } else if (charSequence.trim().length() == 0 && (mediaList.size() > 0
                            || moodsRichLinkParent.getVisibility() == View.VISIBLE)) {
                        if (postMenuItem != null) {
                            postMenuItem.setEnabled(true);
                            postMenuItem.setVisible(true);
                        }
                    } else if (charSequence.trim().length() > 0) {
                        if (postMenuItem != null) {
                            postMenuItem.setEnabled(true);
                            postMenuItem.setVisible(true);
                        }
                    }
                }
            }

        }

        if (moodsRichLinkParent.getVisibility() == View.VISIBLE) {
            moodsRichLinkParent.setVisibility(View.GONE);
            sourceContent = null;
        }

    }

    /**
     * Set by createCameraImageFile and restored in onCreate. The camera result reads it, and the
     * discard dialog deletes its file.
     */
    private static String cameraImagePath;

    /**
     * Builds App_IMG_ plus a timestamp plus .jpeg under Constants.photosDir, records it in
     * cameraImagePath and returns the File. Nothing is created on disk here; the camera app writes
     * to this location through EXTRA_OUTPUT.
     */
    private static File createCameraImageFile() {
        Common.getInstance();
        String fileName = Common.getTimestamp();
        cameraImagePath = Constants.photosDir + "App_IMG_" + fileName + ".jpeg";

        new StringBuilder("MEDIA_TYPE_IMAGE :: ").append(cameraImagePath);
        return new File(cameraImagePath);
    }

    /**
     * Fills the header with the user's own name, photo and presence. Without a running SIP manager
     * and service, the screen is finished.
     */
    public final void loadUserInfo() {

        String sipNum = Common.getInstance().getSipNumber();
        String linkId = "-1";
        try {
            // Contact id of the user's own number, looked up by normalized number. It stays -1
            // when no matching contact has a display name or when the lookup throws.
            linkId = ContactManager.getInstance().contactsByNumber != null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)) != null
                    && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)).getDisplayName() != null ?
                    ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)).getContactId() : "-1";
        } catch (Exception e) {
        }

        // Contacts provider URI for that id, or -1 when there is none.
        String img_url = !linkId.equals("-1")
                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(linkId).longValue()).toString()
                : "-1";

        MyInfo myInfo = Common.getInstance().getMyInfo();
        // The name is the first name plus a space, then the last name, or else the contact's
        // display name, or else the SIP number. The strings null and (null) count as missing. So a
        // first name F with last name (null) and no contact gives F, a space and the SIP number.
        String name = myInfo != null && myInfo.getmFname() != null
                && !myInfo.getmFname().equals("null")
                && !myInfo.getmFname().equals("(null)") ?
                myInfo.getmFname() + " " : "";
        name += myInfo != null && myInfo.getmLname() != null
                && !myInfo.getmLname().equals("null")
                && !myInfo.getmLname().equals("(null)") ?
                myInfo.getmLname() :
                ContactManager.getInstance().contactsByNumber != null && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)) != null
                        && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)).getDisplayName() != null ?
                        ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(sipNum)).getDisplayName().toString() : sipNum;

        String displayName = name;
        Common.getInstance();
        avatarUrl = Common.getAvatarPath();

        if (userName != null) {
            // Falls back to the SIP number when the built name is empty.
            userName.setText(TextUtils.isEmpty(displayName) || (displayName != null && TextUtils.isEmpty(displayName)) ? sipNum : displayName);
        }

        // The avatar is first looked up in the memory cache under the text after the last
        // underscore, then decoded from the file if it exists, and otherwise loaded from DFS_URL
        // plus the path.
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatarBitmap = VoopeeApplication.avatarFetcher.getBitmapFromMemCache(avatarUrl.contains("_") ?
                    avatarUrl.substring(avatarUrl.lastIndexOf("_") + 1) : avatarUrl);

            if (avatarBitmap == null) {
                avatarBitmap = BitmapUtils.decodeFileIfExists(avatarUrl);
            }

            if (avatarBitmap != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userPhoto.setImageBitmap(avatarBitmap);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AvatarManager.setAvatar(userPhoto, SettingsProvider.DFS_URL + "/" + avatarUrl, "-1");
                    }
                });
            }
        } else {
            // Without an avatar path, the contact photo URI and contact id are used.
            AvatarManager.setAvatar(userPhoto, !TextUtils.isEmpty(avatarUrl) ? avatarUrl : img_url, linkId);
        }

        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            ImageView userPresence = this.userPresence;
            if (userPresence != null) {

                // The user's own number shows blue when the SIP state is registered and presence
                // is not hidden, and red otherwise. Any other number is delegated to
                // ContactManager.updatePresence.
                if (StringUtils.normalizeNumber(sipNum).equals(StringUtils.normalizeNumber(Common.getInstance().getSipNumber()))) {
                    SipManager.getInstance().getHalfPriceService();
                    if (Utils.isRegisteredState(HalfPriceService.getSipState())
                            && !Common.getInstance().isPresenceHidden()) {
                        userPresence.setBackgroundResource(R.drawable.circle_blue);
                    } else {
                        userPresence.setBackgroundResource(R.drawable.circle_red);
                    }
                } else {
                    ContactManager.getInstance().updatePresence(userPresence, null, StringUtils.normalizeNumber(sipNum), true, true);
                }
            }
        } else {
            MoodsPostActivity.this.finish();
        }

    }

    /**
     * Shows one sticker and makes it the only attachment. An id holding the fixed server prefix
     * checked below uses the single sticker view, with the locally stored image or a placeholder
     * when the store has no entry. Any other non-empty id becomes a one-item grid. An empty id
     * only hides the other media views, and nothing happens when the preview card is not bound.
     */
    @SuppressLint("CheckResult")
    public final void showSticker(String sticker) {

        MoodsMediaModel model = new MoodsMediaModel();

        if (moodsRichLinkParent != null) {
            if (moodsRichLinkParent.getVisibility() == View.VISIBLE) {
                moodsRichLinkParent.setVisibility(View.GONE);
                sourceContent = null;
            }

            gridCardView.setVisibility(View.GONE);
            mediaRecyclerview.setVisibility(View.GONE);
            audioParent.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(sticker) && sticker.contains("http://mmm.alpha.example")) {

                audioParent.setVisibility(View.GONE);
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
                mediaRecyclerview.setVisibility(View.GONE);
                stickerParent.setVisibility(View.VISIBLE);
                stickerRecyclerView.setVisibility(View.GONE);

                model.setFid(sticker);
                model.setCt("sticker");
                mediaList.clear();
                mediaList.add(model);

                StickersEntity entity = stickersDataSource.getSticker(sticker);

                if (entity != null) {
                    StickerParser.loadStickerImage(entity.localPath, mImgSticker);
                } else {
                    mImgSticker.setImageResource(R.drawable.ic_image_white_24dp);
                }

            } else if (!TextUtils.isEmpty(sticker)) {

                audioParent.setVisibility(View.GONE);
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
                mediaRecyclerview.setVisibility(View.VISIBLE);
                stickerParent.setVisibility(View.GONE);
                stickerRecyclerView.setVisibility(View.VISIBLE);

                if (sticker != null) {
                    model.setFid(sticker);
                    model.setCt("sticker");
                    mediaList.clear();
                    mediaList.add(model);
                    showMediaGrid(mediaList);
                } else {
                    Toast.makeText(MoodsPostActivity.this, StringUtils.getString(R.string.moods_empty_sticker), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    public final void onRichLinkLoaded() {
        isRichLinkLoading = false;
    }

    /**
     * Stores the preview data only; showRichLink draws the card. Description and title are encoded
     * with MoodsStringUtil.encode, and a missing title falls back to the URL taken from result
     * with its scheme stripped.
     */
    @Override
    public final void onRichLinkResult(final String result, Object data, final SourceContent content) {
        sourceContent = new MoodsSourceContentModel();
        sourceContent.setCannonicalUrl(content.cannonicalUrl);
        sourceContent.setDescription(MoodsStringUtil.encode(content.description));
        sourceContent.setFinalUrl(content.finalUrl);
        sourceContent.setImages(content.images);

        if (content.title != null && !TextUtils.isEmpty(content.title)) {
            sourceContent.setTitle(MoodsStringUtil.encode(content.title));
        } else {
            sourceContent.setTitle(MoodsStringUtil.encode(Regex.extractUrl(result).replaceAll("(http:\\/\\/|https:\\/\\/)", "")));
        }
        sourceContent.setUrl(content.url);

        isRichLinkLoading = false;
    }

    @Override
    public final void onRichLinkError() {
        isRichLinkLoading = false;
    }

    /**
     * allPermissionsGranted ends true only when every result is granted. [GRANTED, DENIED] gives
     * false, and an empty array, as after a cancelled request, leaves it false. Each request code
     * is passed on with the same message and permission set that were requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allPermissionsGranted = false;

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = true;
            } else {
                allPermissionsGranted = false;
                break;
            }
        }

        switch (requestCode) {

            case 333:
                PermissionUtils.handleMultiplePermissionResult(MoodsPostActivity.this, allPermissionsGranted, StringUtils.getString(R.string.permission_recording_audio), 333, 333, PermissionUtils.AUDIO_STORAGE_PERMISSIONS);
                break;
            case 444:
                PermissionUtils.handleMultiplePermissionResult(MoodsPostActivity.this, allPermissionsGranted, StringUtils.getString(R.string.permission_camera_storage), 444, 444, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                break;
            case 888:
                PermissionUtils.handlePermissionResult(MoodsPostActivity.this, allPermissionsGranted, "android.permission.READ_EXTERNAL_STORAGE", StringUtils.getString(R.string.permission_storage), 888, 0);
                break;
            case 999:
                PermissionUtils.handleMultiplePermissionResult(MoodsPostActivity.this, allPermissionsGranted, StringUtils.getString(R.string.permission_camera_audio), 999, 999, PermissionUtils.CAMERA_STORAGE_AUDIO_PERMISSIONS);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the item at the given index. With two or more left, the adapter is only refreshed
     * and keeps its layout manager. With one left, displayMedia rebuilds the view, for example
     * turning a two-item grid into one full-width item or showing a remaining sticker or audio
     * item. With none left, every media view is hidden, and the post action is then recomputed.
     */
    @Override
    public final void onMediaRemoved(int position) {
        new StringBuilder("moodsMediaListFinal: ").append(this.mediaList.size());

        mediaList.remove(position);

        if (mediaList != null && mediaList.size() > 0) {
            if (mediaRecyclerview != null && mediaRecyclerview.getAdapter() != null && mediaList.size() > 1) {
                mediaRecyclerview.getAdapter().notifyDataSetChanged();
            } else {
                displayMedia(mediaList);
            }
        } else {
            stickerRecyclerView.setVisibility(View.GONE);
            gridCardView.setVisibility(View.GONE);
            mediaRecyclerview.setVisibility(View.GONE);
            audioParent.setVisibility(View.GONE);
            stickerParent.setVisibility(View.GONE);
        }

        String text = null;

        if (etMoodPost != null && etMoodPost.getText() != null) {
            text = etMoodPost.getText().toString();
        }

        if (text != null) {
            if (text.trim().length() == 0 && etMoodPost.getText().toString().trim().isEmpty()
                    && (mediaList == null || mediaList.size() == 0)
                    && moodsRichLinkParent.getVisibility() == View.GONE) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(false);
                    postMenuItem.setVisible(false);
                }
            } else if (text.trim().length() == 0 && etMoodPost.getText().toString().trim().isEmpty()
                    && (mediaList.size() > 0 || moodsRichLinkParent.getVisibility() == View.VISIBLE)) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            } else if (text.trim().length() > 0 && !etMoodPost.getText().toString().trim().isEmpty()) {
                if (postMenuItem != null) {
                    postMenuItem.setEnabled(true);
                    postMenuItem.setVisible(true);
                }
            }
        }
    }

    /**
     * For a new post, any text (even spaces), any media or a visible preview counts as a change.
     * For an edit, the text must equal the decoded caption exactly and mediaList must match
     * originalMediaList under isSameMediaList; anything else counts as changed.
     */
    final boolean hasUnsavedChanges() {
        if (!isEditMode) {
            return (!TextUtils.isEmpty(etMoodPost.getText().toString()) || mediaList.size() > 0
                    || moodsRichLinkParent.getVisibility() == View.VISIBLE);
        } else {
            if (caption.equals(etMoodPost.getText().toString()) && isSameMediaList(originalMediaList, mediaList)) {
                return false;
            } else {
                new StringBuilder("caption :: ").append(caption);
                new StringBuilder("caption et:: ").append(etMoodPost.getText().toString());
                return true;
            }
        }
    }

    /**
     * Two nulls are equal, and one null is not. Lists of the same size are compared with
     * List.equals, which checks elements in order with MoodsMediaModel.equals, so [a, b] and [b,
     * a] differ.
     */
    public static boolean isSameMediaList(List<MoodsMediaModel> list1, List<MoodsMediaModel> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }

        if ((list1 == null && list2 != null) || (list1 != null && list2 == null)) {
            return false;
        }

        if (list1.size() == list2.size()) {
            return list1.equals(list2);
        }

        return false;
    }

    /**
     * Set by createPost. While it is true, the watcher does not remove emoji entries on deletion;
     * it returns to false when an emoji is typed.
     */
    private boolean isFromSend;

    /**
     * Posts the show to the decor view, so it runs on a later main-loop turn rather than inside
     * the caller. The isShowing2 check keeps the dialog from appearing twice.
     */
    public final void showAudioDialog() {

        getWindow().getDecorView().getRootView().post(new Runnable() {
            @Override
            public void run() {
                if (!audioDialog.isShowing2()) {
                    audioDialog.show(MoodsPostActivity.this.getSupportFragmentManager(), "MoodsPost");
                }
            }
        });

    }

    /**
     * Replacing the text runs the attached text watchers, so the post action and emoji tracking
     * update as well.
     */
    public final void setPostText(CharSequence appendMessage) {
        etMoodPost.setText(appendMessage);
    }

    /**
     * Shows gridMedia with a new GridLayoutManagerAdapter on every call and turns on the post
     * action. It hides the audio player, the single sticker view and any preview.
     */
    private void showMediaGrid(final List<MoodsMediaModel> gridMedia) {
        gridCardView.setVisibility(View.VISIBLE);
        audioParent.setVisibility(View.GONE);

        if (postMenuItem != null) {
            postMenuItem.setEnabled(true);
            postMenuItem.setVisible(true);
        }

        stickerParent.setVisibility(View.GONE);

        if (moodsRichLinkParent.getVisibility() == View.VISIBLE) {
            moodsRichLinkParent.setVisibility(View.GONE);
            sourceContent = null;
        }

        final GridLayoutManagerAdapter gridLayoutManagerAdapter = new GridLayoutManagerAdapter(MoodsPostActivity.this,
                null, userName.getText().toString(), gridMedia, true, -1, postId, activityModel, postModel);

        // A list holding one sticker goes to stickerRecyclerView in a two-column grid, where that
        // item spans both columns.
        if (gridMedia.size() == 1 &&
                !TextUtils.isEmpty(gridMedia.get(0).getCt()) && gridMedia.get(0).getCt().contains("sticker")) {

            stickerRecyclerView.setHasFixedSize(true);
            stickerRecyclerView.setNestedScrollingEnabled(false);
            stickerRecyclerView.setItemViewCacheSize(1);
            stickerRecyclerView.setDrawingCacheEnabled(true);
            stickerRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            stickerRecyclerView.setVisibility(View.VISIBLE);

            mediaRecyclerview.setVisibility(View.GONE);

            CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(MoodsPostActivity.this, 2);

            // Position 0 spans both columns when there is one item or more than two items.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return position == 0 && (gridMedia.size() > 2 || gridMedia.size() == 1) ?
                            2 : 1;
                }
            });
            layoutManager.setAutoMeasureEnabled(true);

            stickerRecyclerView.setLayoutManager(layoutManager);
            stickerRecyclerView.swapAdapter(gridLayoutManagerAdapter, true);

        } else {

            mediaRecyclerview.setHasFixedSize(true);
            mediaRecyclerview.setNestedScrollingEnabled(false);
            mediaRecyclerview.setItemViewCacheSize(3);
            mediaRecyclerview.setDrawingCacheEnabled(true);
            mediaRecyclerview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mediaRecyclerview.setVisibility(View.VISIBLE);
            stickerRecyclerView.setVisibility(View.GONE);

            mediaRecyclerview.setWrapContent(true);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                mediaRecyclerview.setBackgroundColor(getResources().getColor(R.color.media_grid_background, getTheme()));

            } else {

                mediaRecyclerview.setBackgroundColor(getResources().getColor(R.color.media_grid_background));

            }

            // One or two items use a two-column grid: one item spans both columns, and two items
            // sit side by side.
            if (gridMedia.size() == 1 || gridMedia.size() == 2) {

                CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(MoodsPostActivity.this, 2);

                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return position == 0 && (gridMedia.size() > 2 || gridMedia.size() == 1) ?
                                2 : 1;
                    }
                });
                layoutManager.setAutoMeasureEnabled(false);

                mediaRecyclerview.setLayoutManager(layoutManager);
            } else {

                // Three or more items use SpannedGridLayoutManager with 3 columns. The first item
                // gets SpanInfo(2, 2), and each later item gets SpanInfo(1, 1).
                SpannedGridLayoutManager layoutManager = new SpannedGridLayoutManager(
                        new SpannedGridLayoutManager.GridSpanLookup() {
                            @Override
                            public final SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                                switch (position) {
                                    case 0: {
                                        SpannedGridLayoutManager.SpanInfo item;
                                        if (gridMedia.size() > 2) {
                                            item = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else if (gridMedia.size() == 2) {
                                            item = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else {
                                            item = new SpannedGridLayoutManager.SpanInfo(3, 2);
                                        }
                                        return item;
                                    }
                                    default: {
                                        SpannedGridLayoutManager.SpanInfo item;

                                        if (gridMedia.size() == 2) {
                                            item = new SpannedGridLayoutManager.SpanInfo(1, 2);
                                        } else {
                                            item = new SpannedGridLayoutManager.SpanInfo(1, 1);
                                        }

                                        return item;
                                    }
                                }
                            }

                        },
                        3,
                        1f
                );

                layoutManager.setAutoMeasureEnabled(false);

                mediaRecyclerview.setLayoutManager(layoutManager);
            }

            // swapAdapter with true removes and recycles the old views instead of reusing them for
            // the new adapter.
            mediaRecyclerview.swapAdapter(gridLayoutManagerAdapter, true);
        }

        gridLayoutManagerAdapter.notifyDataSetChanged();
    }

    /**
     * Attaches one shared file. The resolver's content type picks the branch: gif or webp
     * extensions get an asynchronous animation check, image/webp becomes a gif item, video gets a
     * path or URI as fid, and anything else keeps the resolver's type.
     */
    private void shareMedia(final Uri uri, String path) {
        String mimetype;

        boolean fromShareUri = uri != null && !TextUtils.isEmpty(uri.toString()) && !uri.toString().startsWith("content://com.") ?
                true : false;

        MoodsMediaModel mediaModel = new MoodsMediaModel();

        if (!fromShareUri) {
            new StringBuilder("SmsMmsUtils.getFileExtension(path) :: ").append(SmsMmsUtils.getFileExtension(path));
            if (SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("gif")
                    || SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("webp")) {
                mimetype = "image/gif";
                mediaModel.setCt(mimetype);
            } else if (SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("jpeg")) {
                mimetype = "image/jpeg";
                mediaModel.setCt(mimetype);
            } else if (SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("png")) {
                mimetype = "image/png";
                mediaModel.setCt(mimetype);
            }
        }

        // With no resolvable type, nothing is attached.
        String mimeType = getContentResolver().getType(uri);
        File attachment = new File(path);

        // When the given path points to no existing file, the path is resolved again from the URI.
        if (!TextUtils.isEmpty(path) && !attachment.exists() && attachment.length() <= 0) {
            path = Utils.getFilePath(MoodsPostActivity.this, uri);
        }

        if (!TextUtils.isEmpty(mimeType)) {

            // A video that MoodsFileUtils.isUnsupportedVideo flags is refused with a toast and not
            // attached.
            if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video") && MoodsFileUtils.isUnsupportedVideo(path)) {
                Toast.makeText(MoodsPostActivity.this, StringUtils.getString(R.string.unsupported_audio_video_file),
                        Toast.LENGTH_LONG).show();
            } else {
                // gif and webp files are checked for animation asynchronously. The callback
                // chooses image/gif or image/jpeg, sets the fid, and only then adds and displays
                // the item.
                if (SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("gif")
                        || SmsMmsUtils.getFileExtension(path).equalsIgnoreCase("webp")) {
                    final boolean finalFromShareUri = fromShareUri;
                    final String finalPath = path;
                    final MoodsMediaModel finalMediaModel = mediaModel;
                    SmsMmsUtils.checkAnimated(path, new ph.privivex.nce.model.Callback() {
                        @Override
                        public final void onResult(Object value) {
                            if ((Boolean) value) {
                                finalMediaModel.setCt("image/gif");
                            } else {
                                finalMediaModel.setCt("image/jpeg");
                            }

                            finalMediaModel.setFid(finalFromShareUri ? uri.toString() : finalPath);

                            if (mediaList == null) {
                                mediaList = new ArrayList<>();
                            }

                            mediaList.add(finalMediaModel);

                            displayMedia(mediaList);
                        }
                    });

                } else if (mimeType.equals("image/webp")) {
                    new StringBuilder("devtag: shareMedia: mimeType.equals(\"image/webp\") uri: ").append(uri.toString());
                    // A webp reported by the resolver, when the extension is not gif or webp, is
                    // stored as a gif item.
                    mediaModel.setCt("image/gif");
                    mediaModel.setFid(fromShareUri ? uri.toString() : path);

                    if (mediaList == null) {
                        mediaList = new ArrayList<>();
                    }

                    mediaList.add(mediaModel);

                    displayMedia(mediaList);
                } else if (mimeType.contains("video")) {

                    new StringBuilder("devtag: shareMedia: uri authority: ").append(uri.getAuthority());
                    new StringBuilder("devtag: shareMedia: uri: ").append(uri.toString());
                    new StringBuilder("devtag: shareMedia: getFilePath: ").append(Utils.getFilePath(MoodsPostActivity.this, uri));
                    new StringBuilder("devtag: shareMedia: Uri.parse(path).toString(): ").append(Uri.parse(path).toString());

                    // Video fid: a file URI uses the parsed path, a document URI keeps the URI
                    // string, and any other URI is resolved to a file path.
                    mediaModel.setFid(FileUtils.isFileUri(uri) ? Uri.parse(path).toString() : Utils.isDocumentUri(uri) ?
                            uri.toString() : Utils.getFilePath(MoodsPostActivity.this, uri));
                    mediaModel.setCt("video");

                    if (mediaList == null) {
                        mediaList = new ArrayList<>();
                    }

                    mediaList.add(mediaModel);

                    displayMedia(mediaList);

                } else {
                    // Other types keep the resolver's MIME type. For the fid, file URIs go through
                    // FileUtils.getDocumentPath, document URIs keep the URI string, and other URIs
                    // are resolved to a file path.
                    mediaModel.setCt(mimeType);
                    mediaModel.setFid(FileUtils.isFileUri(uri) ? FileUtils.getDocumentPath(MoodsPostActivity.this, uri) :
                            Utils.isDocumentUri(uri) ? uri.toString() : Utils.getFilePath(MoodsPostActivity.this, uri));

                    if (mediaList == null) {
                        mediaList = new ArrayList<>();
                    }

                    mediaList.add(mediaModel);

                    displayMedia(mediaList);
                }
            }
        }
    }

    /**
     * Sends the post and closes the screen; nothing is sent without media, untrimmed text or a
     * visible preview. A new post without media goes straight to the presenter. A new post with
     * media is stored as a local row and uploaded once every item has been checked. An edit does
     * the same through updatePost and the edited-post uploader.
     */
    public final void createPost() {
        List<MoodsMediaModel> media = null;
        // uploadedCount counts finished per-item checks for this call only, so it is reset first.
        uploadedCount = 0;

        // Stops the watcher from removing emoji entries while the screen closes after posting.
        isFromSend = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (emojiChars != null) {
                    emojiChars.clear();
                }
            }
        }).start();

        final List<MoodsFileToUploadModel> fileToUploadModels = new ArrayList<>();
        if ((mediaList.size() > 0) || (!TextUtils.isEmpty(etMoodPost.getText().toString())) || moodsRichLinkParent.getVisibility() == View.VISIBLE) {
            if (postId == null && postModel == null) {

                // finish() does not stop this method. The callbacks below still run and read this
                // instance's fields after the screen has started closing.
                finish();

                MoodsBodyModel moodsBodyModel = new MoodsBodyModel();
                moodsBodyModel.setMoodsMediaModel(mediaList);
                final String txt = etMoodPost.getText().toString().trim();

                // Text-only post: local id -1 and empty media JSON.
                if (mediaList == null || mediaList.size() == 0) {
                    presenter.createPost(-1L, groupId, etMoodPost.getText().toString().trim(), sourceContent, null, "");
                } else {
                    String json = mediaList != null ? mediaList.toString() : "";

                    String content = sourceContent != null ? sourceContent.toString() : null;
                    String status = "0";
                    // Stores a local row with status 0 that holds the text, media JSON and
                    // preview; its id ties the upload to that row. A MoodsUploadEvent with the
                    // same status is posted next.
                    final long dbPostId = MoodsDatabaseVariable.insertPost(txt, groupId, json, content, status);

                    presenter.eventBus.post(new MoodsUploadEvent(status));

                    for (int i = 0; i < mediaList.size(); i++) {
                        final MoodsMediaModel mediaModel = mediaList.get(i);

                        String fid = mediaModel.getFid() != null ? mediaModel.getFid() : mediaModel.getTfid();
                        final String mediaPath = fid;
                        // Each item gets one asynchronous animation check. Results may arrive in
                        // any order, and the hand-off waits until all of them have been counted.
                        SmsMmsUtils.checkAnimatedByMime(fid, mediaModel.getCt(),
                                new ph.privivex.nce.model.Callback() {
                                    @Override
                                    public final void onResult(Object value) {
                                        Boolean isAnimated = (Boolean) value;

                                        new StringBuilder("mediaModel = ").append(mediaModel);

                                        // An item whose tfid is a known sticker posts the whole
                                        // list directly. This branch does not increment
                                        // uploadedCount.
                                        if (mediaModel.getTfid() != null && StickerParser.hasStickerEntry(mediaModel.getTfid())) {
                                            new StringBuilder("sticker ::").append(mediaModel.getTfid());

                                            presenter.createPost(-1L, groupId,
                                                    etMoodPost.getText().toString().trim(),
                                                    sourceContent, mediaList, mediaList.toString());
                                            finish();

                                            Common.getInstance();
                                            Common.hideKeyboard(MoodsPostActivity.this);
                                        } else {
                                            // only files that are not on the server yet are uploaded
                                            if (!TextUtils.isEmpty(mediaModel.getFid()) && !Character.isDigit(mediaModel.getFid().charAt(0))
                                                    && !mediaModel.getFid().startsWith("http://mmm.beta.example")
                                                    && !mediaModel.getFid().startsWith("http://mmm.alpha.example")
                                                    || !TextUtils.isEmpty(mediaModel.getTfid())
                                                    && !Character.isDigit(mediaModel.getTfid().charAt(0))
                                                    && !mediaModel.getTfid().startsWith("http://mmm.beta.example")
                                                    && !mediaModel.getTfid().startsWith("http://mmm.alpha.example")
                                                    || !TextUtils.isEmpty(mediaModel.getFid()) && mediaModel.getFid().contains(Constants.stickersDir)) {
                                                new StringBuilder("filePath = ").append(mediaPath);

                                                // The filter above skips ids that start with a digit
                                                // or with either server prefix, so 12345 is treated
                                                // as already uploaded. Items in the stickers
                                                // directory are always included. Paths that begin
                                                // with /storage/ become file URIs, and anything else
                                                // is parsed as a URI string.
                                                Uri uri;
                                                if (mediaPath.startsWith("/storage/")) {
                                                    uri = Uri.fromFile(new File(mediaPath));
                                                } else {
                                                    uri = Uri.parse(mediaPath);
                                                }

                                                // The MIME type is the resolver's answer, or a
                                                // wildcard from the content type when there is none.
                                                // A gif or webp, by extension or MIME, becomes
                                                // image/gif or image/jpeg from the animation check.
                                                String mimetype = getContentResolver().getType(uri);

                                                if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("audio")) {
                                                    mimetype = "audio/*";
                                                } else if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("sticker")) {
                                                    mimetype = "sticker/*";
                                                } else if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("video")) {
                                                    mimetype = "video/*";
                                                    hasVideo = true;
                                                } else if (SmsMmsUtils.getFileExtension(mediaPath).equalsIgnoreCase("gif")
                                                        || (!TextUtils.isEmpty(mimetype) && mimetype.contains("gif"))
                                                        || SmsMmsUtils.getFileExtension(mediaPath).equalsIgnoreCase("webp")
                                                        || (!TextUtils.isEmpty(mimetype) && mimetype.contains("webp"))) {

                                                    if (isAnimated) {
                                                        mimetype = "image/gif";
                                                    } else {
                                                        mimetype = "image/jpeg";
                                                    }
                                                }

                                                new StringBuilder("Uri = ").append(uri);

                                                // Any video type marks the post, so it can wait for
                                                // encoding below.
                                                if (!TextUtils.isEmpty(mimetype) && mimetype.contains("video")) {
                                                    hasVideo = true;
                                                }

                                                // Document URIs resolve through
                                                // FileUtils.getPathFromUri; others resolve through
                                                // Utils.getFilePath.
                                                String path = Utils.isDocumentUri(uri) ? FileUtils.getPathFromUri(MoodsPostActivity.this, uri)
                                                        : Utils.getFilePath(MoodsPostActivity.this, uri);
                                                MoodsFileToUploadModel moodsFileToUploadModel = new MoodsFileToUploadModel();
                                                // Sticker and audio content types replace the MIME
                                                // type with plain labels.
                                                if (mediaModel.getCt() != null && mediaModel.getCt().contains("sticker")) {
                                                    moodsFileToUploadModel.setMimeType("sticker");
                                                } else if (mediaModel.getCt() != null && mediaModel.getCt().contains("audio")) {
                                                    moodsFileToUploadModel.setMimeType("audio");
                                                } else {
                                                    moodsFileToUploadModel.setMimeType(mimetype);
                                                }

                                                moodsFileToUploadModel.setPath(path);
                                                moodsFileToUploadModel.setUri(uri);

                                                fileToUploadModels.add(moodsFileToUploadModel);

                                                new StringBuilder("fileToUpload ::: ").append(moodsFileToUploadModel.getMimeType());
                                                new StringBuilder("fileToUploadModels :: ").append(moodsFileToUploadModel.getMimeType());
                                            }

                                            // Counts every non-sticker item, uploaded or not, so
                                            // the hand-off fires when the last check finishes.
                                            // With three items, one already on the server, the
                                            // count reaches 3 after the third callback and two
                                            // files are uploaded.
                                            uploadedCount++;

                                            new StringBuilder("finalI :: ").append(uploadedCount);
                                            if (uploadedCount == mediaList.size()) {
                                                new StringBuilder("fileToUploadModels :: ").append(fileToUploadModels);
                                                new StringBuilder("hasVideo :: ").append(hasVideo);

                                                // While FFmpegUtils is encoding, a post with video
                                                // waits in FFmpegUtils.pendingPosts.
                                                // showSuccessCreatePost and showFailedCreatePost
                                                // send queued posts one at a time.
                                                if (hasVideo && FFmpegUtils.isEncoding) {
                                                    new StringBuilder("add to queue :: ").append(dbPostId);
                                                    PendingPostModel pendingPostModel = new PendingPostModel();
                                                    pendingPostModel.setGroupId(groupId);
                                                    pendingPostModel.setListCount(fileToUploadModels.size());
                                                    pendingPostModel.setTextPost(txt);
                                                    pendingPostModel.setSourceContentModel(sourceContent);
                                                    pendingPostModel.setNewMoodsMediaModelsList(MoodsListUtil.getNewMediaModels(mediaList));
                                                    pendingPostModel.setMoodsMediaJson(mediaList != null ? mediaList.toString() : "");
                                                    pendingPostModel.setFilesToUploadModel(fileToUploadModels);
                                                    pendingPostModel.setId(dbPostId);

                                                    FFmpegUtils.pendingPosts.add(pendingPostModel);
                                                } else {
                                                    // Otherwise the upload starts now, carrying the
                                                    // local row id.
                                                    presenter.uploadPost(MoodsPostActivity.this, groupId, fileToUploadModels.size(),
                                                            txt, sourceContent, MoodsListUtil.getNewMediaModels(mediaList),
                                                            mediaList != null ? mediaList.toString() : "",
                                                            fileToUploadModels, dbPostId);
                                                }

                                                // A shared post brings the main activity back on tab
                                                // 4.
                                                if (HalfPriceAndroidClientActivity.getInstance() != null && (sharedUri != null || sharedStreamUri != null || sharedText != null)) {
                                                    Common.getInstance().setCurrentTab(4);

                                                    Intent intent = new Intent(MoodsPostActivity.this, HalfPriceAndroidClientActivity.class);
                                                    startActivity(intent);
                                                }

                                                hasVideo = false;

                                                Common.getInstance();
                                                Common.hideKeyboard(MoodsPostActivity.this);
                                            }
                                        }
                                    }
                                });
                    }
                }
            } else if (postId != null && postModel != null) {

                // For an edit, the grid adapter's list is taken as the post media when the grid
                // has an adapter; it sets the item count and the JSON of the update.
                if (mediaRecyclerview != null && mediaRecyclerview.getAdapter() != null) {
                    media = ((GridLayoutManagerAdapter) mediaRecyclerview.getAdapter()).mediaModels;
                }

                if (mediaList != null && mediaList.size() > 0) {

                    finish();

                    for (int i = 0; i < mediaList.size(); i++) {
                        final MoodsMediaModel mediaModel = mediaList.get(i);
                        String fid = mediaModel.getFid() != null ? mediaModel.getFid() : mediaModel.getTfid();
                        final int finalI = i;
                        final List<MoodsMediaModel> finalMedia = media;

                        SmsMmsUtils.checkAnimatedByMime(fid, mediaModel.getCt(),
                                new ph.privivex.nce.model.Callback() {
                                    @Override
                                    public final void onResult(Object value) {
                                        Boolean isAnimated = (Boolean) value;

                                        new StringBuilder("mediaModel = ").append(mediaModel);

                                        // A known sticker updates the post directly and, as for
                                        // new posts, is not counted.
                                        if (mediaModel.getTfid() != null && StickerParser.hasStickerEntry(mediaModel.getTfid())) {
                                            new StringBuilder("sticker ::").append(mediaModel.getTfid());

                                            presenter.updatePost(-1L, groupId,
                                                    etMoodPost.getText().toString(),
                                                    sourceContent, mediaList, mediaList != null ? mediaList.toString() : "", postId);

                                            Common.getInstance();
                                            Common.hideKeyboard(MoodsPostActivity.this);
                                        } else {
                                            // Same filter as for new posts, without the
                                            // stickers-directory case.
                                            if (!TextUtils.isEmpty(mediaModel.getFid()) && !Character.isDigit(mediaModel.getFid().charAt(0))
                                                    && !mediaModel.getFid().startsWith("http://mmm.beta.example")
                                                    && !mediaModel.getFid().startsWith("http://mmm.alpha.example")
                                                    || !TextUtils.isEmpty(mediaModel.getTfid())
                                                    && !Character.isDigit(mediaModel.getTfid().charAt(0))
                                                    && !mediaModel.getTfid().startsWith("http://mmm.beta.example")
                                                    && !mediaModel.getTfid().startsWith("http://mmm.alpha.example")) {
                                                Uri uri;

                                                String filePath = mediaModel.getFid() != null ? mediaModel.getFid() :
                                                        mediaModel.getTfid();

                                                if (filePath.startsWith("/storage/")) {
                                                    uri = Uri.fromFile(new File(filePath));
                                                } else {
                                                    uri = Uri.parse(filePath);
                                                }

                                                String mimetype = getContentResolver().getType(uri);

                                                if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("audio")) {
                                                    mimetype = "audio/*";
                                                } else if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("sticker")) {
                                                    mimetype = "sticker/*";
                                                } else if (mimetype == null && mediaModel.getCt() != null && mediaModel.getCt().equals("video")) {
                                                    mimetype = "video/*";
                                                } else if (SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("gif")
                                                        || (!TextUtils.isEmpty(mimetype) && mimetype.contains("gif"))
                                                        || SmsMmsUtils.getFileExtension(filePath).equalsIgnoreCase("webp")
                                                        || (!TextUtils.isEmpty(mimetype) && mimetype.contains("webp"))) {

                                                    if (isAnimated.booleanValue()) {
                                                        mimetype = "image/gif";
                                                    } else {
                                                        mimetype = "image/jpeg";
                                                    }
                                                }

                                                new StringBuilder("Uri = ").append(!TextUtils.isEmpty(mediaModel.getFid()) ?
                                                        mediaModel.getFid() : mediaModel.getTfid());

                                                // Edits always resolve the path through
                                                // FileUtils.getPathFromUri.
                                                String path = FileUtils.getPathFromUri(MoodsPostActivity.this, uri);

                                                MoodsFileToUploadModel moodsFileToUploadModel = new MoodsFileToUploadModel();
                                                if (mediaModel.getCt() != null && mediaModel.getCt().contains("sticker")) {
                                                    moodsFileToUploadModel.setMimeType("sticker");
                                                } else if (mediaModel.getCt() != null && mediaModel.getCt().contains("audio")) {
                                                    moodsFileToUploadModel.setMimeType("audio");
                                                } else {
                                                    moodsFileToUploadModel.setMimeType(mimetype);
                                                }

                                                moodsFileToUploadModel.setPath(path);
                                                moodsFileToUploadModel.setUri(uri);

                                                fileToUploadModels.add(moodsFileToUploadModel);
                                            }

                                            // The hand-off runs in the last callback to finish,
                                            // counted by uploadedCount. uploadList is the same list object as
                                            // fileToUploadModels, so it holds whatever the
                                            // callbacks have added by that point.
                                            uploadedCount++;
                                            if (uploadedCount == mediaList.size()) {
                                                final String txt = etMoodPost != null ? etMoodPost.getText().toString() : "";
                                                MoodsPostPresenter postPresenter = presenter;
                                                MoodsPostActivity activity = MoodsPostActivity.this;
                                                final String groupId = MoodsPostActivity.this.groupId;
                                                // listCount is the adapter list's size when that
                                                // list is known, and otherwise the number of files
                                                // to upload.
                                                final int listCount = finalMedia != null ? finalMedia.size() : fileToUploadModels.size();
                                                final MoodsSourceContentModel moodsSourceContentModel = sourceContent;
                                                final List<MoodsMediaModel> finalMediaList = MoodsListUtil.getNewMediaModels(mediaList);
                                                final String json = finalMedia != null ? finalMedia.toString() : "";
                                                final List<MoodsFileToUploadModel> uploadList = fileToUploadModels;
                                                final String finalPostId = postId;
                                                long dbPostId;

                                                // When updateEditedPost returns 0, a new edited row
                                                // is inserted. Otherwise the existing row's id is
                                                // looked up by the server post id.
                                                if (MoodsDatabaseVariable.updateEditedPost(txt, json,
                                                        moodsSourceContentModel != null ? moodsSourceContentModel.toString() : null,
                                                        "0", finalPostId) == 0) {
                                                    dbPostId = MoodsDatabaseVariable.insertEditedPost(txt, groupId, json,
                                                            moodsSourceContentModel != null ? moodsSourceContentModel.toString() : null,
                                                            "0", finalPostId);
                                                } else {
                                                    dbPostId = MoodsDatabaseVariable.getIdByPostId(finalPostId);
                                                }

                                                // The second event argument is true when there is
                                                // nothing to upload.
                                                postPresenter.eventBus.post(new MoodsUploadEvent("0", uploadList == null || uploadList.size() == 0));

                                                // With a positive listCount, files go through
                                                // fileUploader with an EditedPostUploadCallback;
                                                // otherwise updatePost runs directly. Either
                                                // subscription is kept in the presenter's static
                                                // maps under the row id, so it outlives this
                                                // finished screen.
                                                if (listCount > 0) {
                                                    Subscription subscription = postPresenter.fileUploader.uploadFiles(activity,
                                                            SettingsProvider.DFS_URL, uploadList, dbPostId,
                                                            new MoodsPostPresenter.EditedPostUploadCallback(postPresenter, listCount, finalMediaList, dbPostId,
                                                                    groupId, txt, moodsSourceContentModel, finalPostId, json));
                                                    if (subscription != null) {
                                                        MoodsPostPresenter.pendingSubscriptions.put(dbPostId, subscription);
                                                        MoodsPostPresenter.compositeSubscription.add(subscription);
                                                    }
                                                } else {
                                                    Subscription subscription = postPresenter.updatePost(dbPostId, groupId, txt,
                                                            moodsSourceContentModel, finalMediaList,
                                                            finalMediaList != null ? finalMediaList.toString() : "", finalPostId);
                                                    if (subscription != null) {
                                                        MoodsPostPresenter.pendingSubscriptions.put(dbPostId, subscription);
                                                        MoodsPostPresenter.compositeSubscription.add(subscription);
                                                    }
                                                }

                                                if (HalfPriceAndroidClientActivity.getInstance() != null && (sharedUri != null || sharedStreamUri != null || sharedText != null)) {
                                                    Common.getInstance().setCurrentTab(4);

                                                    Intent intent = new Intent(MoodsPostActivity.this, HalfPriceAndroidClientActivity.class);
                                                    startActivity(intent);
                                                }

                                                Common.getInstance();
                                                Common.hideKeyboard(MoodsPostActivity.this);
                                            }
                                        }
                                    }
                                });
                    }
                } else {
                    // Edit without attachments: the adapter list, if any, is sent as the media and
                    // the screen closes.
                    String postText = etMoodPost != null ? etMoodPost.getText().toString() : "";
                    presenter.updatePost(-1L, groupId, postText, sourceContent, media, media != null ? media.toString() : "", postId);

                    finish();
                }
            }
        }

        // Hides the keyboard on every path, including when nothing was sent.
        Common.getInstance();
        Common.hideKeyboard(MoodsPostActivity.this);
    }

    /**
     * Queries recent emoticons on the caller's thread. Then, on the main thread, it builds the
     * strip adapter the first time or swaps in the new cursor. Nothing happens when the cursor is
     * closed or the emoji dialog is missing.
     */
    public final void loadRecentEmoticons() {

        final Cursor cursor = RecentEmoticonsTable.getRecentEmoticons();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!cursor.isClosed() && emojiDialog != null && cursor != null) {

                    if (emoticonsAdapter == null) {

                        emoticonsAdapter = new EmoticonsOnCoolBarAdapter(MoodsPostActivity.getInstance(), cursor, etMoodPost, null);

                        emoticonList.removeAllViewsInLayout();
                        emoticonList.setAdapter(emoticonsAdapter);

                    } else {

                        emoticonsAdapter.changeCursor(cursor);

                        emoticonList.setAdapter(emoticonsAdapter);

                    }

                }
            }
        });
    }

    /**
     * Neither back nor an outside touch closes this dialog, so the user has to choose; No only
     * dismisses it and keeps the draft.
     */
    final void showDiscardDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(StringUtils.getString(R.string.dialog_message_discard_changes))
                .setPositiveButton(StringUtils.getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Common.getInstance();
                        Common.hideKeyboard(MoodsPostActivity.this);
                        // Yes deletes the file of the last camera capture and rescans it. When
                        // this screen was opened by a share, the main activity is finished too.
                        if (cameraImagePath != null) {
                            new File(cameraImagePath).delete();
                            SmsMmsUtils.scanMediaFile(new File(cameraImagePath));
                        }
                        MoodsPostActivity.this.finish();

                        if (HalfPriceAndroidClientActivity.getInstance() != null && (sharedUri != null || sharedStreamUri != null)) {
                            HalfPriceAndroidClientActivity.getInstance().finishActivity();
                        }
                    }
                })
                .setNegativeButton(StringUtils.getString(R.string.no).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Opens HomeScreenMediaChooser in bucket mode with no preselected bucket, and the pick comes
     * back as request 17. An IllegalStateException triggers one retry, and a second one
     * propagates.
     */
    public final void openStickerGallery() {
        BitmapUtils.isLoading = true;
        HomeScreenMediaChooser.selectedBucket = null;
        Intent intent = new Intent(this, HomeScreenMediaChooser.class);
        intent.putExtra("isBucket", true);
        intent.putExtra("loadAll", false);
        try {
            startActivityForResult(intent, 17);
        } catch (IllegalStateException e) {
            startActivityForResult(intent, 17);
        }
    }

    /**
     * Creates the sticker bar dialog once. Later calls, such as after a sticker import, leave the
     * existing dialog as it is.
     */
    public final void initStickerCoolBar() {
        if (stickerCoolBarDialog == null) {
            try {
                stickerCoolBarDialog = CoolBarDialog.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("type", VoopeeApplication.getAppContext().getString(2131625232));
                stickerCoolBarDialog.setArguments(bundle);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Video goes to NCEVideoRecorder, which answers on request 101 with a videopath extra. Photos
     * go to the system capture intent, which answers on request 100.
     */
    public final void openCamera(boolean isVideo) {
        if (isVideo) {
            Intent intent = new Intent(MoodsPostActivity.this, NCEVideoRecorder.class);
            intent.putExtra("requestingClass", this.tag);
            startActivityForResult(intent, VIDEO_CAMERA_REQUEST_CODE);
        } else {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                mediaUri = FileProvider.getUriForFile(MoodsPostActivity.this, getApplicationContext().getPackageName() + ".localstorage.documents", createCameraImageFile());
            } else {
                mediaUri = Uri.fromFile(createCameraImageFile());
            }

            // With EXTRA_OUTPUT the camera writes the full image to mediaUri. The result handler
            // reads cameraImagePath rather than the returned intent, and the discard dialog
            // deletes the file at cameraImagePath.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mediaUri);
            new StringBuilder("camera path :: ").append(mediaUri);
            startActivityForResult(intent, MY_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Passes the current count and, when allowed, the current list, so the chooser starts from it.
     * New posts pass the list only when its first item is not a sticker or audio, so those are not
     * carried into a photo selection; edits pass any non-empty list. An IllegalStateException on
     * launch is only logged.
     */
    public final void openMediaChooser() {
        Intent intent = new Intent(MoodsPostActivity.this, MoodsMediaChooserActivity.class);
        intent.putExtra("sortAll", true);
        intent.putExtra("count", this.mediaList != null ? this.mediaList.size() : 0);
        intent.putExtra("from", 0);

        if (!isEditMode ? this.mediaList != null && this.mediaList.size() > 0 && !this.mediaList.get(0).getCt().contains("sticker") &&
                !this.mediaList.get(0).getCt().contains("audio") : this.mediaList != null && this.mediaList.size() > 0) {
            intent.putParcelableArrayListExtra("mediaList", (ArrayList) this.mediaList);
        }

        try {
            startActivityForResult(intent, REQUEST_MEDIA_CHOOSE_MORE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        BitmapUtils.isLoading = true;
    }

    /**
     * Sends the entry at index 0 of FFmpegUtils.pendingPosts and removes it. Entries are appended
     * at the end, so each success or failure callback moves the queue along by one post.
     */
    private void sendNextPendingPost() {
        if (FFmpegUtils.pendingPosts.size() > 0) {
            PendingPostModel pendingPostModel = FFmpegUtils.pendingPosts.get(0);

            new StringBuilder("onCompleted next id :: ").append(pendingPostModel.getId());

            presenter.uploadPost(this, pendingPostModel.getGroupId(), pendingPostModel.getListCount(),
                    pendingPostModel.getTextPost(), pendingPostModel.getSourceContentModel(),
                    pendingPostModel.getNewMoodsMediaModelsList(),
                    pendingPostModel.getMoodsMediaJson(), pendingPostModel.getFilesToUploadModel(),
                    pendingPostModel.getId());

            FFmpegUtils.pendingPosts.remove(pendingPostModel);
        }
    }

    /**
     * Presenter callback: starts the next queued post, then shows the success toast through
     * runOnUiThread, so it appears on the main thread whichever thread calls this.
     */
    @Override
    public final void showSuccessCreatePost() {
        new StringBuilder("showSuccessCreatePost hasPendingVideo :: ").append(FFmpegUtils.pendingPosts.size() > 0);

        sendNextPendingPost();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VoopeeApplication.getAppContext(), StringUtils.getString(R.string.moods_message_post_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes the same queue step as on success, so a failed post does not hold back later queued
     * posts; only the toast message differs.
     */
    @Override
    public final void showFailedCreatePost() {
        new StringBuilder("showFailedCreatePost hasPendingVideo :: ").append(FFmpegUtils.pendingPosts.size() > 0);

        sendNextPendingPost();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VoopeeApplication.getAppContext(), StringUtils.getString(R.string.moods_message_post_sent), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * StickerDialog callback: recomputes the badge after a sticker group was viewed.
     */
    @Override
    public final void onStickerGroupViewed() {
        updateBadge();
    }

    /**
     * The badge shows when settings flag sticker updates and this is not a fresh sign-up, or when
     * the local store counts any new stickers. A fresh sign-up with the flag set but no new
     * stickers hides it.
     */
    private void updateBadge() {

        StickersLocalDataSource stickersDataSource = StickersLocalDataSource.Companion.getInstance(this);

        boolean isNewsFreshSignup = Prefs.getBoolean2("newsFreshSignUP");

        if ((NceAppSettings.Messaging.hasStickerUpdates() && !isNewsFreshSignup) || stickersDataSource.countNewStickers() > 0) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private int uploadedCount;

    /**
     * Full reset: the seek bar and the saved offset go to zero, so the next tap plays from the
     * start. It also stops the progress ticker and gives up audio focus.
     */
    public final void releaseAudio() {

        if (audioProgress != null) {
            audioProgress.setProgress(0);
        }

        audioSeekPosition = 0;

        // The player is stopped while playing, then released and set to null. playAudio
        // creates a new player whenever the field is null.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }

        if (audioSubscription != null && !audioSubscription.isUnsubscribed()) {
            audioSubscription.unsubscribe();
            audioSubscription = null;
        }

        MoodsFileUtils.abandonAudioFocus();
    }

    /**
     * Every 100 ms, on the main thread, moves the seek bar, whose units are tenths of a second,
     * and updates the label, which is capped at 01:00. For example, 12,340 ms sets progress 123
     * and label seconds 12. Exceptions are swallowed, such as those from calls on a player
     * released between ticks.
     */
    private Subscription trackAudioProgress(final MediaPlayer mediaPlayer) {
        return MoodsRetrofitUtil.applyDefaults(Observable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()))
                .subscribe(new Observer() {
                    @Override
                    public void onNext(Object o) {
                        try {
                            new StringBuilder("updating progress :: ").append(mediaPlayer.getCurrentPosition() / 100);

                            audioProgress.setProgress(mediaPlayer.getCurrentPosition() / 100);

                            if ((mediaPlayer.getCurrentPosition() / 1000) > 59) {
                                audioDuration.setText("01:00");
                            } else {
                                Common.getInstance();
                                audioDuration.setText("00:" + Common.padTwoDigits(mediaPlayer.getCurrentPosition() / 1000));
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Play button of a voice clip just recorded for the post: pauses, resumes or plays the file.
     */
    public class AudioClickEvent implements View.OnClickListener {
        private final String path;

        /**
         * Stores the file URI string; playAudio later parses it and plays its path.
         */
        public AudioClickEvent(File audioFile) {
            this.path = Uri.fromFile(audioFile).toString();
        }

        /**
         * Makes the same pause, resume or play choice as the button set up in displayMedia.
         */
        @Override
        public void onClick(View v) {
            audioPath = path;
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pauseAudio();
                audioPlay.setBackgroundDrawable(audioPlayDrawable);
            } else if (audioSeekPosition > 0) {
                resumeAudio();
                audioPlay.setBackgroundDrawable(audioPauseDrawable);
            } else {
                playAudio(path);
            }
        }
    }

    /**
     * Starts playback only when audio focus is granted. The player is reset and prepared
     * asynchronously on a worker thread, and the prepared and completion listeners set below
     * handle the rest.
     */
    void playAudio(final String path) {
        new StringBuilder("playAudio :: ").append(path).append(" : ").append(audioPath);
        // 1 means audio focus was granted
        if (MoodsFileUtils.requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (audioProgress != null) {
                audioProgress.setProgress(0);
            }
            if (audioDuration != null) {
                audioDuration.setText(StringUtils.getString(2131625226));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.reset();
                        // A digit-leading path is an id under DFS_URL; anything else is parsed as
                        // a URI and its path is used, as in displayMedia.
                        mediaPlayer.setDataSource(Character.isDigit(path.charAt(0))
                                ? SettingsProvider.DFS_URL + "/" + path : Uri.parse(path).getPath());
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The seek bar maximum is in tenths of a second, so 30,000 ms gives 300.
                    audioProgress.setMax(mp.getDuration() / 100);
                    mp.start();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        audioPlay.setBackground(audioPauseDrawable);
                    } else {
                        audioPlay.setBackgroundDrawable(audioPauseDrawable);
                    }
                    progressSubscription = trackAudioProgress(mp);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        audioPlay.setBackground(audioPlayDrawable);
                    } else {
                        audioPlay.setBackgroundDrawable(audioPlayDrawable);
                    }
                    // At the end the player is released, so the next tap builds a new one and
                    // starts from zero.
                    releaseAudio();
                }
            });
            audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek: progress 50 seeks to 5,000 ms and saves that
                    // offset for a later resume.
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress * 100);
                        audioSeekPosition = progress * 100;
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
    }

    /**
     * Seeks to the saved offset before starting, then restarts the progress ticker.
     */
    void resumeAudio() {
        // Resumes only when audio focus is granted and a player exists.
        if (MoodsFileUtils.requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && mediaPlayer != null) {
            mediaPlayer.seekTo(audioSeekPosition);
            mediaPlayer.start();
            progressSubscription = trackAudioProgress(mediaPlayer);
        }
    }

    /**
     * Saves the current offset for resumeAudio, stops the ticker and gives up audio focus. Pausing
     * at offset 0 leaves audioSeekPosition at 0, so the next tap plays from the start.
     */
    final void pauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();

            audioSeekPosition = mediaPlayer.getCurrentPosition();
        }

        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }

        if (audioSubscription != null && !audioSubscription.isUnsubscribed()) {
            audioSubscription.unsubscribe();
            audioSubscription = null;
        }

        MoodsFileUtils.abandonAudioFocus();
    }

    /**
     * Views of the YouTube preview, filled by showRichLink and by the edit preview in onCreate.
     */
    @BindView(R.id.youtubeParent)
    FrameLayout youtubeParent;

    @BindView(R.id.youtubeThumbnail)
    ImageView youtubeThumbnail;

    @BindView(R.id.youtubeInfo)
    LinearLayout youtubeInfo;

    @BindView(R.id.youtubeTitle)
    TextView youtubeTitle;

    @BindView(R.id.youtubeUrl)
    TextView youtubeUrl;

    @BindView(R.id.youtubePlay)
    ImageView youtubePlay;

    /**
     * Yes drops the preview data and hides the card, so it is not posted, then recomputes the post
     * action. Back and outside touches cannot cancel the dialog.
     */
    private void showRemoveRichLinkDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(MoodsPostActivity.this).setMessage(StringUtils.getString(R.string.ucdm_delete))
                .setPositiveButton(StringUtils.getString(R.string.yes).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sourceContent = null;
                        moodsRichLinkParent.setVisibility(View.GONE);
                        setupInputListeners();
                    }
                })
                .setNegativeButton(StringUtils.getString(R.string.no).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Draws fetched preview data into the card, as the edit preview in onCreate does. in is the
     * message text, used for YouTube detection and as the source of the fallback title. No data,
     * or no final URL, hides the card.
     */
    public final void showRichLink(final SourceContent data, final String in) {

        if (moodsRichLinkParent != null && moodsRichLink != null) {
            if (data != null) {
                if (TextUtils.isEmpty(data.finalUrl)) {
                    moodsRichLinkParent.setVisibility(View.GONE);
                } else {
                    final boolean isYoutube = MoodsStringUtil.isYoutubeLink(in);
                    if (isYoutube) {
                        youtubeParent.setVisibility(View.VISIBLE);
                        moodsRichLinkProgress.setVisibility(View.GONE);
                        youtubeUrl.setText(data.cannonicalUrl);
                        if (data.title != null && !TextUtils.isEmpty(data.title)) {
                            youtubeTitle.setText(data.title);
                        } else {
                            youtubeTitle.setText(Regex.extractUrl(in).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }

                    } else {
                        moodsRichLinkParent.setVisibility(View.VISIBLE);
                        moodsRichLink.setVisibility(View.VISIBLE);
                        moodsRichLinkProgress.setVisibility(View.GONE);
                        urlTextView.setText(data.cannonicalUrl);
                        titleTextView.setVisibility(View.VISIBLE);
                        if (data.title != null && !TextUtils.isEmpty(data.title)) {
                            titleTextView.setText(data.title);
                        } else {
                            titleTextView.setText(Regex.extractUrl(in).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }
                    }

                    if (data.images != null && data.images.size() > 0 && data.images.get(0) != null && !TextUtils.isEmpty(data.images.get(0))) {
                        try {
                            GlideApp.with(MoodsPostActivity.this).asBitmap().load(data.images.get(0))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontAnimate()
                                    .listener(new RequestListener() {
                                        @Override
                                        public final boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }

                                        @Override
                                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                            setImageLayoutVisible(imageSet, infoWrap, false);
                                            return false;
                                        }
                                    })
                                    .into(new SimpleTarget() {
                                        @Override
                                        public final void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                            Bitmap mBitmap = (Bitmap) resource;

                                            if (!isYoutube) {
                                                imageSet.setImageBitmap(mBitmap);
                                                setImageLayoutVisible(imageSet, infoWrap, true);
                                            } else {
                                                youtubeThumbnail.setImageBitmap(mBitmap);
                                                youtubeInfo.bringToFront();
                                                youtubePlay.bringToFront();
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            setImageLayoutVisible(imageSet, infoWrap, false);
                        }
                    } else {
                        setImageLayoutVisible(imageSet, infoWrap, false);
                    }

                    moodsRichLinkParent.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showRemoveRichLinkDialog();
                            return true;
                        }
                    });

                    moodsRichLinkParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (data != null) {
                                if (isYoutube) {
                                    String videoId = MoodsStringUtil.getYoutubeVideoId(Regex.extractUrl(in));
                                    Intent intent = new Intent(MoodsPostActivity.this, YoutubePlayerActivity.class);
                                    intent.putExtra("videoId", videoId);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(data.finalUrl));
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                }
            } else {
                moodsRichLinkParent.setVisibility(View.GONE);
            }
        }

    }

    /**
     * With an image, the text block gets 5 px padding and weight 2; without one, it gets 16 px and
     * weight 1. A width of 0 with a weight lets the LinearLayout share free space by weight, so
     * the block's share depends on its siblings' weights.
     */
    static void setImageLayoutVisible(View imageView, View contentView, boolean visible) {
        if (visible) {
            imageView.setVisibility(View.VISIBLE);

            contentView.setPadding(5, 5, 5, 5);
            contentView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0F));
        } else {
            imageView.setVisibility(View.GONE);
            contentView.setPadding(16, 16, 16, 16);
            contentView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        }
    }
}
