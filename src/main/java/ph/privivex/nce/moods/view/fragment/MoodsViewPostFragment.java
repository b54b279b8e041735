/*
 * Shows a single moods post in full: its author, caption, link preview, media block (image/video
 * grid, sticker or audio clip), expressions and comments, plus a composer for new comments. In
 * onCreateView the views are bound and the presenter is injected and given the arguments. The
 * saved draft is then restored, and loading starts. The presenter answers through showPost,
 * showComments, showPostError and the comment and expression callbacks, most of which end in
 * processPost, which fills every view and keeps the post, comments and adapter in fields for later
 * updates. One media player, one comments adapter and one expression popup are shared across these
 * callbacks. saveDraft, run from onDestroyView, writes the draft, releases the player, drops the
 * adapter and detaches the presenter, so a new view starts fresh.
 */
package ph.privivex.nce.moods.view.fragment;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.customviews.CustomGridLayoutManager;
import ph.privivex.nce.customviews.OptimizedEditText;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.moods.adapter.GridLayoutManagerAdapter;
import ph.privivex.nce.moods.adapter.MoodsCommentsAdapter;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsViewPostFragmentComponent;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsViewPostContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsPostEvent;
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
import ph.privivex.nce.moods.module.MoodsViewPostFragmentModule;
import ph.privivex.nce.moods.presenter.MoodsViewPostPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsDateUtil;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.LinkClickableSpan;
import ph.privivex.nce.moods.view.custom.SpannedGridLayoutManager;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;
import ph.privivex.nce.moods.view.MoodsManager;

import rich.link.Regex;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * View side of the post screen: the injected presenter drives it through the two contract views,
 * and the emoji cache calls it back through onEmojisLoaded to replace the plain caption with the
 * rendered one.
 */
public class MoodsViewPostFragment extends OptimizedFragment implements EmojiCache.EmojiLoadingListener, MoodsExpressionContract.View, MoodsViewPostContract.View {
    final static String TAG = MoodsViewPostFragment.class.getSimpleName();
    int pendingCount;
    /**
     * Playback position in milliseconds: pauseAudio saves it, resumeAudio seeks to it, a user drag
     * on the seek bar sets it to progress times 100, and completion, failure and release reset it
     * to 0.
     */
    private int audioPosition;
    /**
     * Comments last handed to processPost, or that list grown by onCommentAdded; the
     * failed-comment path and onCommentUpdated build their new lists from copies of this list, not
     * from the adapter.
     */
    private List<MoodsCommentListModel> originalComments;
    /**
     * Locally stored comments whose send failed, reloaded from the local database on each
     * processPost and appended after the server comments.
     */
    private List<MoodsCommentListModel> failedComments;
    /**
     * Author name resolved in processPost; it feeds the toolbar title, the name row, the grid
     * adapter and the profile bundle, and can be empty when no name source has a value.
     */
    private String userDisplayName;
    /**
     * Together with postModel and activityModel, kept by processPost so onCommentAdded can render
     * the whole post again when no comments adapter exists yet.
     */
    private String groupName;
    /**
     * Ticks every 100 ms while audio plays to move the seek bar; pauseAudio and releaseMediaPlayer
     * unsubscribe it and set it to null.
     */
    Subscription progressSubscription;
    Subscription audioSubscription;
    /**
     * The play button's background is compared with this exact instance to choose between play and
     * pause, so this same object must be set whenever the play state is shown.
     */
    Drawable playDrawable;
    private Drawable pauseDrawable;
    private RichLinkCache richLinkCache;
    private MoodsPostModel postModel;
    private MoodsActivityModel activityModel;
    InputMethodManager inputMethodManager;
    /**
     * The dialog holder and the last dialog built from it are shared by the too-many-attempts,
     * failed-comment and expression-error handlers; while a dialog is showing, none of them opens
     * another.
     */
    private PopUpMaterialDialog popupDialog;
    private AlertDialog alertDialog;
    private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;
    /**
     * True between onStart and onStop; onResume also sets it while this screen is the current
     * moods layout.
     */
    public boolean isStarted;
    /** False while the post shown is someone else's; the edit item is then disabled. */
    public boolean isEditable = true;
    private StickersLocalDataSource stickersDataSource;
    /**
     * ButterKnife fills every bound field in onCreateView; they are null before that, and all
     * rendering methods assume the binding already ran.
     */
    @BindView(2131297633)
    LinearLayout audioParent;
    @BindView(2131297632)
    TextView audioDuration;
    @BindView(2131296417)
    ImageView audioPlay;
    @BindView(2131296418)
    SeekBar audioProgress;
    @BindView(2131297650)
    TextView mSlideshowCount;
    @BindView(2131297652)
    WrapContentViewPager mSlideshowViewPager;
    @BindView(2131297651)
    CirclePageIndicator mCirclePageIndicator;
    @BindView(2131297033)
    ImageView imageSet;
    @BindView(2131297101)
    LinearLayout infoWrap;
    @BindView(2131296761)
    CardView cardView;
    @BindView(2131298034)
    CardView mSlideshowLayout;
    @BindView(2131296993)
    CardView gridCardView;
    @BindView(2131296994)
    WrapRecyclerView gridView;
    @BindView(2131297649)
    CardView moodsRichLink;
    @BindView(com.facebook.R.id.title)
    TextView titleTextView;
    @BindView(2131296818)
    TextView descriptionTextView;
    @BindView(com.google.android.gms.R.id.url)
    TextView urlTextView;
    @BindView(2131297648)
    LinearLayout llMoodsRichlink;
    @BindView(2131297487)
    AppCompatImageView mImgSticker;
    @BindView(2131297768)
    LinearLayout captionParent;
    @BindView(2131297654)
    ConstraintLayout stickerParent;
    @BindView(2131297653)
    TextView tvSticker;
    @BindView(2131297209)
    LinearLayout linearCompose;
    @BindView(2131297939)
    RelativeLayout rl_contact;
    @BindView(2131297770)
    public ExpandableTv contentMessage;
    @BindView(2131298556)
    TextView youtubeUrl;
    @BindView(2131298555)
    TextView youtubeTitle;
    @BindView(2131298554)
    ImageView youtubeThumbnail;
    @BindView(2131298551)
    LinearLayout youtubeInfo;
    @BindView(2131298552)
    FrameLayout youtubeParent;
    @BindView(2131298553)
    ImageView youtubePlay;
    @BindView(2131297771)
    TextView userName;
    @BindView(2131297779)
    ImageView userPhoto;
    @BindView(2131297775)
    ImageView userPresence;
    @BindView(2131297778)
    TextView timeStamp;
    @BindView(2131296744)
    RecyclerView commentsRecyclerView;
    @BindView(2131296743)
    View commentsDivider;
    @BindView(2131296745)
    TextView commentsSummary;
    @BindView(2131297218)
    LinearLayout ll_ParentComments;
    @BindView(2131296863)
    OptimizedEditText composeComment;
    @BindView(com.facebook.R.id.line1)
    View bottomLine;
    @BindView(2131297193)
    View line;
    @BindView(2131297354)
    LinearLayout ll_textAreaBar;
    @BindView(2131297777)
    PercentRelativeLayout postSummaryCount;
    @BindView(2131296893)
    TextView emoteSummary;
    @BindView(2131296594)
    AppCompatImageButton postComment;
    @BindView(2131297636)
    RelativeLayout viewPostParent;
    @BindView(2131296759)
    RelativeLayout parentView;
    @BindView(2131296915)
    LinearLayout errorLayout;
    @BindView(2131296913)
    TextView errorMessage;
    @BindView(2131297776)
    ImageView postSms;
    @BindView(2131297767)
    ImageView postCall;
    @BindView(2131297913)
    RelativeLayout progressBar;
    @BindView(com.facebook.R.id.scrollView)
    public NestedScrollView scrollView;
    @BindView(2131297973)
    ScrollView scrollViewCompose;
    public EmojiCache.AsyncString emojiText;
    /**
     * Views of the expression popup, found in processPost only when an activity model is present;
     * handleEmoteTouch and hideEmoteBubbles need that branch to have run first.
     */
    RelativeLayout emotePopupContainer;
    View emotePopupView;
    /**
     * Layout params of the scroll view that wraps the composer, read once in onCreateView;
     * adjustComposeHeight and onPostComment change its height directly.
     */
    LinearLayout.LayoutParams composeLayoutParams;
    RelativeLayout emoteBarLayout;
    @BindView(2131297694)
    ImageButton btnExpression;
    @BindView(2131296601)
    ImageButton btnReaction;
    @BindView(2131296533)
    ImageButton btnComment;
    @BindView(2131296577)
    ImageButton btnMore;
    @BindView(2131297210)
    RelativeLayout linearExpressions;
    /**
     * The five choice buttons along the popup bar; their x positions are the boundaries
     * handleEmoteTouch uses to map a drag to a choice.
     */
    ImageButton emoteChoice1;
    ImageButton emoteChoice2;
    ImageButton emoteChoice3;
    ImageButton emoteChoice4;
    ImageButton emoteChoice5;
    /**
     * Bubbles shown above the choice under the finger during a drag; hiding them as INVISIBLE
     * keeps their space in the popup layout.
     */
    ImageButton emoteBubble1;
    ImageButton emoteBubble2;
    ImageButton emoteBubble3;
    ImageButton emoteBubble4;
    ImageButton emoteBubble5;
    PopupWindow emotePopup;
    /**
     * Summary icons next to the expression count, one per expression type, shown and overlapped by
     * updateEmoteIcons.
     */
    @BindView(2131296894)
    ImageView emoteWow;
    @BindView(2131296891)
    ImageView emoteSad;
    @BindView(2131296889)
    ImageView emoteLaugh;
    @BindView(2131296892)
    ImageView emoteSmile;
    @BindView(2131296888)
    ImageView emoteHeart;
    /**
     * Created on first need by processPost, showComments or the failed-comment path, and set to
     * null in saveDraft; while it is null, onCommentAdded renders the whole post again instead of
     * updating the list.
     */
    MoodsCommentsAdapter commentsAdapter;
    /**
     * Comment total from the last processPost call; the failed-comment path compares it with 10 to
     * set the adapter's header flag.
     */
    private int commentCount;

    /**
     * Injected in onCreateView through the Dagger component; the fragment reads its post id,
     * models, broadcast flag and counts, and calls it for all loading and sending.
     */
    @Inject
    public MoodsViewPostPresenter presenter;

    /**
     * Sets raw pixel margins of 16 on the left and right, the given top margin and 0 at the
     * bottom; views whose params carry no margins are left unchanged.
     */
    private static void setViewTopMargin(View view, int topmargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(16, topmargin, 16, 0);
            // The margins are changed in place on the existing params, so a new layout pass is
            // needed before they take effect.
            view.requestLayout();
        }
    }

    /**
     * Broadcast flag from when the post was first shown or a comment was last sent; processPost
     * compares it with the model's current flag to decide whether to hide the comment area.
     */
    private int broadcastState;
    private int commentPage;
    /**
     * Pixel cap on the composer area: the single-line height times composeMaxLines, captured on
     * the first pre-draw where the height is known, e.g. 48 px times 6 lines gives 288 px.
     */
    int composeMaxHeight;
    /**
     * Four lines on low and medium density screens, six on all others.
     */
    int composeMaxLines;
    /**
     * The draft text as stored in the database for this post, or empty when none is stored;
     * saveDraft compares it with the composer text to choose between insert, update and delete.
     */
    String draftText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(2131427546, container, false);
        // Binding must come before injection and before any view access; init and parseArguments
        // follow so the presenter knows the post id before the draft lookup and the load.
        ButterKnife.bind(this, rootView);
        // The module wraps this fragment, so the presenter built by the component receives this
        // view to call back.
        DaggerMoodsViewPostFragmentComponent.builder()
                .moodsViewPostFragmentModule(new MoodsViewPostFragmentModule(this))
                .build()
                .inject(this);
        // Makes the next processPost set the toolbar title once; processPost clears it.
        firstOpened = true;
        // The fragment can outlive its view, and saveDraft releases and nulls the player when the
        // view goes, so a new view needs a new player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        stickersDataSource = StickersLocalDataSource.Companion.getInstance(getContext());
        vibrator = (Vibrator) VoopeeApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        inputMethodManager = (InputMethodManager) VoopeeApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Loading state: only the progress view shows until showContent or showPostError switches
        // the layouts.
        presenter.init();
        progressBar.setVisibility(View.VISIBLE);
        viewPostParent.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        presenter.parseArguments(getArguments());
        // Read now because the posted runnable below runs later and needs the value captured.
        final boolean isAutoOpenKeyboard = presenter.autoOpenKeyboard;
        contentMessage.setTextIsSelectable(true);
        // Smaller screens get a lower line cap so the composer leaves room for the post above it.
        if (VoopeeApplication.getAppContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW ||
                VoopeeApplication.getAppContext().getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            composeMaxLines = 4;
        } else {
            composeMaxLines = 6;
        }
        // Heights are 0 before the first layout, so each cap is captured on the first pre-draw
        // that sees a non-zero height and never changed after; returning true lets the draw go
        // ahead.
        composeComment.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (composeMaxHeight == 0) {
                    composeMaxHeight = composeComment.getHeight() * composeMaxLines;
                }

                if (composeDefaultHeight == 0) {
                    composeDefaultHeight = composeComment.getHeight();
                }
                return true;
            }
        });
        // Restores a saved draft for this post into the composer and mirrors it in draftText so
        // saveDraft can tell an edited draft from a new one; a null or empty result clears both,
        // and errors are only printed.
        MoodsDatabaseVariable.getDraft(presenter.postId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        throwable.getMessage();
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public void call(Object draft) {
                        String text = draft != null ? String.valueOf(draft) : "";
                        if (!TextUtils.isEmpty(text)) {
                            draftText = text;
                            composeComment.setText(text);
                        } else {
                            composeComment.setText("");
                            draftText = "";
                        }
                    }
                });
        postComment.setBackgroundResource(2131232793);
        // A tap focuses the composer and shows a scroll bar only once the area has reached its
        // height cap.
        composeComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeComment.requestFocus();
                if (composeLayoutParams.height >= composeMaxHeight) {
                    composeComment.setVerticalScrollBarEnabled(true);
                } else {
                    composeComment.setVerticalScrollBarEnabled(false);
                }
            }
        });
        // Gaining focus registers the keyboard watcher; keyboardCheckRunnable removes it once the
        // keyboard closes, so each new focus registers it again.
        composeComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // watch the layout to detect the soft keyboard opening and closing
                    viewPostParent.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    composeComment.setVerticalScrollBarEnabled(true);
                } else {
                    composeComment.setVerticalScrollBarEnabled(false);
                }
            }
        });
        // This cast requires the composer's scroll view to sit inside a LinearLayout.
        composeLayoutParams = (LinearLayout.LayoutParams) scrollViewCompose.getLayoutParams();
        // Both a layout pass and every text edit re-check the line count, so pasting a long text
        // or wrapping after a width change both apply the cap.
        composeComment.setOnLayoutListener(new OptimizedEditText.OnLayoutListener() {
            @Override
            public void onLayout() {
                adjustComposeHeight();
            }
        });
        composeComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                adjustComposeHeight();
            }
        });
        // Posted so that it runs after the view is attached and laid out; only then do the full
        // scroll and the keyboard request act on measured views.
        composeComment.post(new Runnable() {
            @Override
            public void run() {
                if (isAutoOpenKeyboard) {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    showKeyboard();
                }
            }
        });
        // The themed overload exists only from Lollipop on, so older versions use the untyped
        // call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            playDrawable = getResources().getDrawable(2131232717, HalfPriceAndroidClientActivity.getInstance().getTheme());
            pauseDrawable = getResources().getDrawable(2131232716, HalfPriceAndroidClientActivity.getInstance().getTheme());
        } else {
            playDrawable = getResources().getDrawable(2131232717);
            pauseDrawable = getResources().getDrawable(2131232716);
        }
        richLinkCache = RichLinkCache.getInstance();
        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();
        // When the arguments already carried an activity model, the post renders at once from it;
        // loadComments below then fetches fresh data, which arrives through the presenter's
        // callbacks.
        if (presenter.activityModel != null) {
            broadcastState = presenter.postModel.getBroadcast();
            showPost(presenter.groupName, presenter.postModel, presenter.comments, presenter.commentCount, presenter.postType, presenter.postId, presenter.activityModel);
        }
        // Starts the network load; the screen stays in its loading or cached state until the
        // presenter answers.
        loadComments();
        scrollView.fullScroll(View.FOCUS_UP);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops playback and the keyboard watcher so neither runs while the
        // screen is hidden.
        resetAudioView();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    /**
     * Shows the play icon, pauses playback, cancels a pending keyboard check and unregisters the
     * layout listener; nothing happens when the views are not bound.
     */
    public final void resetAudioView() {
        if (viewPostParent != null && audioPlay != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                audioPlay.setBackground(playDrawable);
            } else {
                audioPlay.setBackgroundDrawable(playDrawable);
            }
            pauseAudio();
            HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewPostParent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                viewPostParent.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * Set in onCreateView and cleared by processPost after it sets the toolbar title, so the title
     * is set only on the first render of each view.
     */
    boolean firstOpened;

    /**
     * Only while the main activity shows page 4 and the moods manager's current layout is this
     * screen does it take over the chrome: main views hidden, home-up mode, no toolbar scrolling,
     * pending bar and FAB hidden, and a title built from the author's name.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 &&
                HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout == MoodsManager.STATE_VIEW_POST) {
            isStarted = true;
            HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout = MoodsManager.STATE_VIEW_POST;
            HalfPriceAndroidClientActivity.getInstance().hideMainViews();
            HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
            HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
            HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);
            fabButtonManager.hideFabNow();
            MoodsPostModel postModel = presenter.postModel;
            String userId = postModel.getUser();
            if (userId != null) {
                String displayName;
                // For the user's own post the name is first name plus last name from the user's
                // own info, with the strings "null" and "(null)" treated as missing; a missing
                // last name falls back to the contact's display name, then to the raw user id.
                if (StringUtils.normalizeNumber(userId).equals(StringUtils.normalizeNumber(Common.getInstance().getUserId()))) {
                    MyInfo model = Common.getInstance().getMyInfo();
                    displayName = (model != null && model.getmFname() != null && !model.getmFname().equals("null") && !model.getmFname().equals("(null)") ?
                            model.getmFname() + " " : "") +
                            (model != null && model.getmLname() != null && !model.getmLname().equals("null") && !model.getmLname().equals("(null)") ? model.getmLname() :
                                    ((ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap
                                            .get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap
                                            .get(StringUtils.normalizeNumber(userId)).getDisplayName() != null) ?
                                            ContactManager.getInstance().contactsMap
                                                    .get(StringUtils.normalizeNumber(userId)).getDisplayName().toString() : userId));
                } else if (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap
                        .get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap
                        .get(StringUtils.normalizeNumber(userId)).getDisplayName() != null) {
                    // For someone else the contact's display name wins; without one, the post's
                    // own first and last names are used, which can leave the name empty.
                    displayName = ContactManager.getInstance().contactsMap
                            .get(StringUtils.normalizeNumber(userId)).getDisplayName().toString();
                } else {
                    displayName = (postModel.getFirstName() != null && !postModel.getFirstName().equals("null") && !postModel.getFirstName().equals("(null)") ? postModel.getFirstName() + " " : "")
                            + (postModel.getLastName() != null && !postModel.getLastName().equals("null") && !postModel.getLastName().equals("(null)") ? postModel.getLastName() : "");
                }
                // A blank name leaves the raw user id as the subject of the title.
                if (!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(displayName.trim())) {
                    userId = displayName.trim();
                }
                // The possessive is chosen case-insensitively: a name such as "Chris" gives
                // "Chris' Post", while "Anna" gives "Anna's Post".
                HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(
                        userId.toLowerCase().endsWith("s") ? userId + "' Post" : userId + "'s Post");
                updateUserPresence();
            }
        }
    }

    /**
     * Asks the moods manager to close this screen; does nothing when the activity or its manager
     * is missing.
     */
    @Override
    public final void closeView() {
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity
                .getInstance().moodsManager != null) {
            HalfPriceAndroidClientActivity.getInstance().moodsManager.closeCurrentView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        new StringBuilder("onDestroyView :: ").append(draftText);
        // Runs before super so the composer and other views are still bound while the draft is
        // written and the resources are released.
        saveDraft();
        super.onDestroyView();
    }

    /**
     * Tears down the view state: persists the composer text against draftText, clears the composer
     * and its listeners, dismisses the expression popup, releases the player, drops the adapter,
     * detaches the presenter and stops the keyboard watcher.
     */
    public final void saveDraft() {
        if (composeComment != null) {
            // Non-empty text that differs from a stored draft updates it; non-empty text with no
            // stored draft inserts it; text equal to the stored draft writes nothing.
            if (!TextUtils.isEmpty(composeComment.getText().toString())) {
                new StringBuilder("insertDraft :: ").append(draftText);
                if (!TextUtils.isEmpty(draftText) && !draftText.equals(composeComment.getText()
                        .toString())) {
                    MoodsDatabaseVariable.updateDraft(presenter.postId, draftText, composeComment.getText().toString())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    throwable.getMessage();
                                }
                            })
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long rowId) {
                                    new StringBuilder("updateDraft :: ").append(rowId);
                                }
                            });
                } else if (TextUtils.isEmpty(draftText)) {
                    // No stored draft yet, so the current text becomes a new draft row for this
                    // post.
                    MoodsDatabaseVariable.insertDraft(composeComment.getText().toString(), presenter.postId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    throwable.printStackTrace();
                                    throwable.getMessage();
                                }
                            })
                            .subscribe(new Action1<Long>() {
                                @Override
                                public void call(Long rowId) {
                                    new StringBuilder("insertDraft :: ").append(rowId);
                                }
                            });
                }
            } else if (!TextUtils.isEmpty(draftText) && composeComment != null && TextUtils.isEmpty(composeComment.getText()
                    .toString())) {
                // The composer was emptied while a draft exists, so the stored draft for this post
                // is deleted.
                MoodsDatabaseVariable.deleteDraft(presenter.postId, draftText)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                throwable.getMessage();
                            }
                        })
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long rowId) {
                                new StringBuilder("deleteDraft :: ").append(rowId);
                            }
                        });
            }
            // The writes above already took the text as arguments, so clearing the composer here
            // does not affect what is stored.
            composeComment.setText("");
            composeComment.setOnClickListener(null);
            composeComment.setOnFocusChangeListener(null);
        }
        if (emotePopup != null && emotePopup.isShowing()) {
            emotePopup.dismiss();
        }
        // The player is nulled here, which is why onCreateView creates a new one for the next
        // view.
        releaseMediaPlayer();
        // Dropped so the next processPost builds an adapter for the new recycler view instead of
        // reusing one bound to the old view.
        commentsAdapter = null;
        if (presenter != null) {
            // After detaching, the presenter should not call back into views that are about to be
            // unbound.
            presenter.detach();
        }
        HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);
        // The keyboard watcher is unregistered here. The focus listener registers it again once
        // the view is recreated.
        if (viewPostParent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewPostParent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                viewPostParent.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    @OnClick(2131296533)
    public void showKeyboard() {
        composeComment.requestFocus();
        // A forced toggle opens the keyboard even if the system has not yet linked the focused
        // composer to the input method.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sends the composer text as a comment, then empties the composer, refreshes the list when it
     * is paged, deletes the stored draft and warns when offline.
     */
    @OnClick(2131296594)
    public void onPostComment() {
        // Taken from the presenter so the next processPost compares the model's flag against the
        // state at the time of sending.
        broadcastState = presenter.broadcast;
        // The composer returns to its single-line height captured on the first pre-draw.
        composeLayoutParams.height = composeDefaultHeight;
        composeComment.requestFocus();
        // Spaces are removed only for the emptiness test: "   " becomes empty and nothing is sent,
        // while " a b " is sent trimmed as "a b".
        String stringText = composeComment.getText().toString()
                .trim()
                .replace(" ", "");
        if (!TextUtils.isEmpty(stringText)) {
            presenter.postComment(composeComment.getText().toString().trim());
            scrollView.fullScroll(View.FOCUS_DOWN);
            composeComment.setText("");
            composeComment.requestFocus();
            // With more than 10 comments the adapter's list is cleared and the next page of 10 is
            // requested from the adapter's last comment id, so the list is rebuilt through the
            // presenter.
            if (commentsAdapter != null && commentsAdapter.postModel.getCommentCount() > 10) {
                commentsAdapter.commentList.clear();
                commentsAdapter.presenter.loadComments(commentsAdapter.sourceId, "10", commentsAdapter.lastCommentId);
                new StringBuilder("lastComId: ").append(commentsAdapter.lastCommentId);
                new StringBuilder("commentsLists size1:: ").append(commentsAdapter.commentList.size());
            }
            // The draft is deleted once its text is sent; draftText is cleared only when the
            // delete succeeds.
            if (!TextUtils.isEmpty(draftText)) {
                MoodsDatabaseVariable.deleteDraft(presenter.postId, draftText)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                throwable.getMessage();
                            }
                        })
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long rowId) {
                                new StringBuilder("deleteDraft by sending :: ").append(rowId);
                                draftText = "";
                            }
                        });
            }
            // The comment has already gone to the presenter; offline, a dialog with one positive
            // button and an empty negative label tells the user.
            if (!NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance())) {
                GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setDialogType(11);
                GenericMaterialDialog.dialogTitle = Utils.getString(VoopeeApplication.getAppContext(), 2131624879);
                GenericMaterialDialog positiveDialog = dialog.setPositiveTextRes(2131624907);
                positiveDialog.negativeText = "";
                positiveDialog.setIcon(2131232522)
                        .setMessage(Utils.getString(VoopeeApplication.getAppContext(), 2131624878))
                        .show();
            }
        }
    }

    /**
     * Opens the author's profile with their id, resolved name and photo URL; the previous activity
     * model travels as its string form when the presenter has one.
     */
    @OnClick(2131297779)
    public void onClickPhoto() {
        String userInfo = presenter.postModel.getUser();
        Bundle moodsData = new Bundle();
        moodsData.putString("userFollowee", userInfo);
        moodsData.putString("userName", userDisplayName);
        moodsData.putString("userPhoto", presenter.postModel.getPhotoUrl());
        if (presenter.oldActivityModel != null) {
            moodsData.putString("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        }

        HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserProfile(moodsData, true);
    }

    /**
     * Same profile bundle as a photo tap, used by the clickable author name in the name row.
     */
    public final void openUserProfile() {
        String userInfo = presenter.postModel.getUser();
        Bundle moodsData = new Bundle();
        moodsData.putString("userFollowee", userInfo);
        moodsData.putString("userName", userDisplayName);
        moodsData.putString("userPhoto", presenter.postModel.getPhotoUrl());
        if (presenter.oldActivityModel != null) {
            moodsData.putString("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        }
        HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserProfile(moodsData, true);
    }

    @OnClick(2131296577)
    public void onClickMore() {
        MoodsActivityModel oldActivityModel = presenter.oldActivityModel;
        MoodsActivityModel activityModel = presenter.activityModel;
        MoodsPostModel postModel = presenter.postModel;
        // The activity model gets the current post model before the menu opens, so edit and delete
        // work on the latest content of the post.
        if (activityModel != null) {
            activityModel.setPost(postModel);
        }
        String postId = presenter.postId;
        int postType = presenter.postType;
        MoodsEditDeletePopupMenu menu = new MoodsEditDeletePopupMenu(HalfPriceAndroidClientActivity.getInstance(), this, btnMore, 0, postType, postId, oldActivityModel, activityModel, postModel);
        menu.show();
    }

    /**
     * Opens the list of who reacted, keyed by post id, the same way as a tap on the expression
     * bar.
     */
    @OnClick(2131296893)
    public void onClickEmoteSummary() {
        Bundle moodsData = new Bundle();
        moodsData.putString("postId", presenter.postId);
        if (presenter.oldActivityModel != null) {
            moodsData.putString("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        }

        HalfPriceAndroidClientActivity.getInstance().moodsManager.openExpressionList(moodsData);
    }

    @OnClick(2131297210)
    public void onClickExpressions() {
        new StringBuilder("goToExpressionList: ").append(TAG);
        Bundle moodsData = new Bundle();
        moodsData.putString("postId", presenter.postId);
        if (presenter.oldActivityModel != null) {
            moodsData.putString("oldMoodsActivityModel", presenter.oldActivityModel.toString());
        }

        HalfPriceAndroidClientActivity.getInstance().moodsManager.openExpressionList(moodsData);
    }

    /**
     * Every layout change, such as the window resizing for the keyboard, restarts a 500 ms delay,
     * so only the last change in a burst runs the keyboard check.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);
            HalfPriceAndroidClientActivity.getHandler().postDelayed(keyboardCheckRunnable, 500L);
        }
    };

    /**
     * While the keyboard is open the main views stay hidden and the check repeats every 500 ms;
     * once it closes, the main views return and the layout listener is removed until the composer
     * gains focus again.
     */
    Runnable keyboardCheckRunnable = new Runnable() {
        @Override
        public void run() {
            HalfPriceAndroidClientActivity.getHandler().removeCallbacks(keyboardCheckRunnable);
            // The check acts only while this screen is the current moods layout on page 4;
            // otherwise it ends without reposting.
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4
                    && HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout == MoodsManager.STATE_VIEW_POST) {
                Rect r = new Rect();
                int screenHeight;
                int keypadHeight;
                if (viewPostParent != null) {
                    viewPostParent.getWindowVisibleDisplayFrame(r);
                    screenHeight = viewPostParent.getRootView().getHeight();
                    // Keyboard height is the root height minus the bottom of the visible frame: a
                    // root of 2000 px with a visible bottom at 1300 px gives 700 px, which is more
                    // than 300 px, so the keyboard counts as open.
                    keypadHeight = screenHeight - r.bottom;
                } else {
                    screenHeight = 0;
                    keypadHeight = 0;
                }

                // keyboard counts as open when it covers more than 15% of the screen
                if (keypadHeight > screenHeight * 0.15) {
                    // Reposting keeps polling, because closing the keyboard may not trigger
                    // another layout callback here.
                    HalfPriceAndroidClientActivity.getHandler().postDelayed(keyboardCheckRunnable, 500L);
                    HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                } else {
                    HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewPostParent.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    } else {
                        viewPostParent.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                    }
                }
            }
        }
    };

    /**
     * One player is created with the view and reused through reset. releaseMediaPlayer releases
     * and nulls it.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Created with the fragment and bound to the looper of the thread that constructs it;
     * playAudio uses it to report a setDataSource failure from the worker thread.
     */
    private Handler handler = new Handler();
    /**
     * Gives a 100 ms buzz each time an expression is chosen.
     */
    Vibrator vibrator;
    /**
     * Height of the composer with one line, captured on the first pre-draw; onPostComment resets
     * the composer area to it.
     */
    int composeDefaultHeight;

    /**
     * Shows the expression popup at the bottom line's window position and routes every touch on it
     * through handleEmoteTouch, so the user can press, drag across the choices and lift to choose.
     */
    private void showEmotePopup(final int postType, final int[] emoteHolder, final MoodsEmoteListModel emoteList) {
        int[] location = new int[2];
        bottomLine.getLocationInWindow(location);
        View rootView = bottomLine.getRootView();
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        // When the anchor sits within the top 300 dp (both sides scaled by dpToPx), the popup is
        // raised 25 dp above it; lower down it is raised 95 dp.
        if (Utils.dpToPx((float) location[1]) <= Utils.dpToPx(300.0F)) {
            emotePopup.showAtLocation(rootView, 0, location[0], location[1] - Utils.dpToPx(25.0F));
        } else {
            emotePopup.showAtLocation(rootView, 0, location[0], location[1] - Utils.dpToPx(95.0F));
        }
        // The interceptor sees each touch before the popup's own views do, which makes the drag
        // selection work across all five buttons.
        emotePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return handleEmoteTouch(postType, event, emoteHolder, emoteList);
            }
        });
    }

    /**
     * Maps the touch x to one of five choices, using the choice buttons' x positions as the
     * boundaries, while the y stays in a band from 30 px above the bar's top to 120 px below it;
     * e.g. a bar top of 800 gives a band of 770 to 920. emoteHolder[0] holds the current choice,
     * and 0 means none.
     */
    private boolean handleEmoteTouch(int postType, MotionEvent event, int[] emoteHolder, MoodsEmoteListModel emoteList) {
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();
        int[] location = new int[2];
        emotePopupContainer.getLocationInWindow(location);
        int barTop = location[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Above the band, or below it after barTop moves down by 120, the code reaches the
                // dismissal below.
                if (touchY >= barTop - 30) {
                    barTop += 120;
                    if (touchY <= barTop) {
                        // More than 100 px right of the fifth choice's left edge clears the choice
                        // but keeps the popup open.
                        if (touchX > (int) emoteChoice5.getX() + 100) {
                            hideEmoteBubbles();
                            emoteHolder[0] = 0;
                            break;
                        }
                        // Each choice owns the range after the previous button's x up to its own:
                        // with buttons at x 0, 100, 200, 300 and 400, an x of 150 picks 2, 350
                        // picks 4 and 450 picks 5.
                        if (touchX > 0 && touchX <= (int) emoteChoice2.getX()) {
                            emoteHolder[0] = 1;
                            hideEmoteBubbles();
                            emoteBubble1.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (touchX > (int) emoteChoice2.getX() && touchX <= (int) emoteChoice3.getX()) {
                            emoteHolder[0] = 2;
                            hideEmoteBubbles();
                            emoteBubble2.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (touchX > (int) emoteChoice3.getX() && touchX <= (int) emoteChoice4.getX()) {
                            emoteHolder[0] = 3;
                            hideEmoteBubbles();
                            emoteBubble3.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (touchX > (int) emoteChoice4.getX() && touchX <= (int) emoteChoice5.getX()) {
                            emoteHolder[0] = 4;
                            hideEmoteBubbles();
                            emoteBubble4.setVisibility(View.VISIBLE);
                            break;
                        }
                        // The fifth choice extends 100 px past its button's left edge; an x of
                        // exactly 0 matches no range and leaves the choice unchanged.
                        if (touchX > (int) emoteChoice5.getX() && touchX <= (int) emoteChoice5.getX() + 100) {
                            emoteHolder[0] = 5;
                            hideEmoteBubbles();
                            emoteBubble5.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // A down or move outside the vertical band clears the choice and closes the popup.
                hideEmoteBubbles();
                emoteHolder[0] = 0;
                emotePopup.dismiss();
                break;
            // Lifting, or a cancelled gesture, commits the current non-zero choice: the icon is
            // updated, the phone vibrates and the presenter sends it; the popup closes either way.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (emoteHolder[0] != 0) {
                    setExpressionIcon(emoteHolder[0]);
                    onEmoteChosen(emoteHolder[0], postType, emoteList);
                }
                hideEmoteBubbles();
                emotePopup.dismiss();
                break;
            default:
                break;
        }
        // Returning false leaves the event to the popup's normal handling as well.
        return false;
    }

    /**
     * Acts only when MoodsFileUtils reports 1 for the audio focus request; it resets the progress,
     * shows a loading label and prepares the clip asynchronously.
     */
    private void playAudio(final String audioUrl) {
        if (MoodsFileUtils.requestAudioFocus() == 1) {
            audioProgress.setProgress(0);
            audioDuration.setText(2131625045);
            // reset, setDataSource and prepareAsync run on a new thread; an exception there is
            // posted through handler to showAudioFailed, so the views are not touched from the
            // worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(audioUrl);
                        mediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAudioFailed();
                            }
                        });
                    }
                }
            }).start();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    showAudioFailed();
                    return true;
                }
            });
            // The seek bar counts in 100 ms steps: a 12,345 ms clip gives a max of 123; playback
            // and the progress timer start together.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    audioProgress.setMax(player.getDuration() / 100);
                    player.start();
                    progressSubscription = startProgressTimer();
                }
            });
            // At the end the play icon returns, pauseAudio stores the position and drops the timer
            // and audio focus, then position and bar go back to 0 so the next tap takes the
            // playAudio path.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        audioPlay.setBackground(playDrawable);
                    } else {
                        audioPlay.setBackgroundDrawable(playDrawable);
                    }
                    pauseAudio();
                    audioPosition = 0;
                    audioProgress.setProgress(0);
                }
            });
            // Only drags by the user seek: progress 45 seeks to 4,500 ms and stores it, so a later
            // resume starts there.
            audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && mediaPlayer != null) {
                        mediaPlayer.seekTo(progress * 100);
                        audioPosition = progress * 100;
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
     * Returns the button to play, forgets the position so the next tap prepares again, shows the
     * failure text and gives up audio focus.
     */
    private void showAudioFailed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            audioPlay.setBackground(playDrawable);
        } else {
            audioPlay.setBackgroundDrawable(playDrawable);
        }
        audioPosition = 0;
        audioDuration.setText(StringUtils.getString(2131624251));
        MoodsFileUtils.abandonAudioFocus();
    }

    /**
     * Caps the composer area at composeMaxHeight once the text has more lines than composeMaxLines
     * and lets it wrap otherwise; with a cap of 6 lines, a seventh line switches to the fixed
     * height.
     */
    void adjustComposeHeight() {
        if (composeComment.getLineCount() > composeMaxLines) {
            new StringBuilder("Setting the height of composeMessage to ").append(composeMaxHeight);
            composeLayoutParams.height = composeMaxHeight;
        } else {
            composeLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Continues from the stored position without preparing again; playback starts only with audio
     * focus and a player present.
     */
    private void resumeAudio() {
        if (MoodsFileUtils.requestAudioFocus() == 1 && mediaPlayer != null) {
            mediaPlayer.seekTo(audioPosition);
            mediaPlayer.start();
            progressSubscription = startProgressTimer();
        }
    }

    /**
     * Switches from loading to content, then renders the post through processPost.
     */
    @Override
    public final void showPost(String groupName, MoodsPostModel post, List<MoodsCommentListModel> listModels, int commentsCount, int page, String sourceId, MoodsActivityModel activityModel) {
        showContent();
        new StringBuilder("moodsActivityModel :: ").append(activityModel);
        processPost(groupName, post, listModels, commentsCount, page, sourceId, activityModel);
    }

    /**
     * The error layout replaces the view only when nothing was rendered from the arguments; with
     * an activity model the cached post stays on screen.
     */
    @Override
    public final void showPostError(String sourceId) {
        if (presenter.activityModel == null) {
            progressBar.setVisibility(View.GONE);
            viewPostParent.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 &&
                    HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout == MoodsManager.STATE_VIEW_POST) {
                HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(" ");
            }
            // The source id doubles as an error code here: ERROR_INVALID_GROUP swaps in a
            // group-specific message, and any other value keeps the layout's default text.
            if (sourceId.equalsIgnoreCase("ERROR_INVALID_GROUP")) {
                errorMessage.setText(Utils.getString(VoopeeApplication.getAppContext(), 2131624282));
            }
        }
    }

    /**
     * Shows the too-many-attempts dialog once, only while the activity exists and its moods
     * manager is on this screen.
     */
    @Override
    public final void showTooManyAttempts() {
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            // Shown only while the moods manager is on layout STATE_VIEW_POST.
            if (HalfPriceAndroidClientActivity.getInstance().moodsManager != null
                    && HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout == MoodsManager.STATE_VIEW_POST) {
                // The first call creates the dialog holder; every call that finds no dialog
                // showing sets listener code 11 and the message, then builds a new dialog from the
                // holder.
                if (alertDialog == null) {
                    popupDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
                    alertDialog = popupDialog.create();
                }
                if (!alertDialog.isShowing()) {
                    popupDialog.setListenerCode(11);
                    popupDialog.setMessage(Utils.getString(VoopeeApplication.getAppContext(), 2131624968));
                    alertDialog = popupDialog.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * A status of 405 shows a dialog with listener code 13 and posts a sticky MoodsPostEvent for
     * this post; other statuses and a null response skip the dialog. In every case the stored
     * comment row is marked failed, and the list is rebuilt once that write returns.
     */
    @Override
    public final void onCommentFailed(final String sourceId, long rowId, MoodsCommentResponse commentResponse) {
        if (commentResponse != null) {
            new StringBuilder("comment status:: ").append(commentResponse.getStatus());
            if (commentResponse.getStatus() == 405) {
                if (alertDialog == null) {
                    popupDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
                    alertDialog = popupDialog.create();
                }
                if (!alertDialog.isShowing()) {
                    popupDialog.setListenerCode(13);
                    popupDialog.setMessage(Utils.getString(VoopeeApplication.getAppContext(), 2131624298));
                    EventBus.getDefault()
                            .postSticky(new MoodsPostEvent(1, 5, presenter.postType, presenter.postId, presenter.oldActivityModel, presenter.activityModel));
                    alertDialog = popupDialog.create();
                    alertDialog.show();
                }
            }
        }

        MoodsDatabaseVariable.setCommentFailed(rowId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        throwable.getMessage();
                    }
                })
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long updatedId) {
                        new StringBuilder("updateToFailedComment :: ").append(updatedId);
                        new StringBuilder("origCommentList :: ").append(originalComments);
                        if (originalComments != null) {
                            new StringBuilder("origCommentList :: ").append(originalComments.size());
                        }
                        // Only a write that changed a row (id above 0), on a post that now has
                        // failed comments, rebuilds the list.
                        if (updatedId > 0L && MoodsDatabaseVariable.getFailedCommentCount(sourceId) > 0) {
                            if (originalComments == null) {
                                originalComments = new ArrayList<>();
                            }
                            // The list is the original comments followed by the failed ones, e.g.
                            // 3 sent and 1 failed gives 4 rows, with the failed one last.
                            List<MoodsCommentListModel> newList = new ArrayList<>(originalComments);
                            List<MoodsCommentListModel> failedList = MoodsDatabaseVariable
                                    .getFailedComments(sourceId, false);
                            if (failedList != null) {
                                newList.addAll(failedList);
                            }
                            new StringBuilder("newList :: ").append(newList);
                            new StringBuilder("newList :: ").append(newList.size());
                            if (newList.size() > 0) {
                                commentsDivider.setVisibility(View.VISIBLE);
                                // A new adapter replaces any existing one; the header flag needs
                                // more than 10 comments in total and more than are listed, e.g. a
                                // count of 25 with 11 listed shows it.
                                commentsAdapter = new MoodsCommentsAdapter(HalfPriceAndroidClientActivity.getInstance(),
                                        MoodsViewPostFragment.this, newList, commentCount > 10 && commentCount > newList.size(), MoodsViewPostFragment.class);
                                commentsRecyclerView.setHasFixedSize(true);
                                commentsRecyclerView.setNestedScrollingEnabled(false);
                                commentsRecyclerView.setItemViewCacheSize(10);
                                commentsRecyclerView.setDrawingCacheEnabled(true);
                                commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                                LinearLayoutManager llm = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
                                commentsRecyclerView.setLayoutManager(llm);
                                llm.setAutoMeasureEnabled(true);
                                commentsAdapter.sourceId = sourceId;
                                // The adapter gets a bare post model whose only field set is the
                                // current user's id.
                                MoodsPostModel postModel = new MoodsPostModel();
                                postModel.setUser(Common.getInstance().getUserId());
                                commentsAdapter.postModel = postModel;
                                commentsRecyclerView.setAdapter(commentsAdapter);
                                commentsRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    /**
     * Adds the user's new comment, holding only its text and the user's id, to the screen.
     */
    @Override
    public final void onCommentAdded(String commentData, String commentId) {
        List<MoodsCommentListModel> newList = new ArrayList<>();
        MoodsCommentListModel commentListModel = new MoodsCommentListModel();
        commentListModel.setData(commentData);
        commentListModel.setUser(Common.getInstance().getUserId());
        new StringBuilder("commentsAdapter :: ").append(commentsAdapter);
        // With an adapter, the comment is appended to a copy of originalComments, the copy becomes
        // the new originalComments, and the whole list is redrawn.
        if (commentsAdapter != null) {
            if (originalComments != null) {
                newList.addAll(originalComments);
            }
            newList.add(commentListModel);
            originalComments = newList;
            commentsAdapter.data = newList;
            commentsAdapter.notifyDataSetChanged();
        } else {
            // Without an adapter, the post is rendered again from the fields kept by processPost
            // with a comment count of 1.
            newList.add(commentListModel);
            processPost(groupName, postModel, originalComments, newList.size(), commentPage, commentId, activityModel);
        }
    }

    /**
     * Replaces each comment whose id matches with a new model holding the edited text, the user's
     * id and the same id, and redraws only that row; requires originalComments and the adapter,
     * which exist once comments are shown.
     */
    @Override
    public final void onCommentUpdated(String commentData, String commentId) {
        List<MoodsCommentListModel> newList = new ArrayList<>(originalComments);
        MoodsCommentListModel commentListModel = new MoodsCommentListModel();
        commentListModel.setData(commentData);
        commentListModel.setUser(Common.getInstance().getUserId());
        commentListModel.setId(commentId);

        new StringBuilder("commentListModel :: ").append(newList);
        for (int i = 0; i < newList.size(); i++) {
            new StringBuilder("commentListModel.get(i).getId() :: ").append(newList.get(i)
                    .getId());
            // Each comment in the list needs a non-null id for this comparison.
            if (newList.get(i).getId().equals(commentId)) {
                newList.set(i, commentListModel);
                commentsAdapter.data = newList;
                commentsAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Renders the cached post again when one exists, then asks for a fresh copy with up to 10
     * comments.
     */
    @Override
    public final void reloadPost() {
        if (presenter.activityModel != null) {
            showPost(presenter.groupName, presenter.postModel, presenter.comments, presenter.commentCount, presenter.postType, presenter.postId, presenter.activityModel);
        }
        presenter.loadPost(10);
    }

    /**
     * Shows a page of comments delivered by the presenter, scrolls to the bottom and focuses the
     * composer.
     */
    @Override
    public final void showComments(List<MoodsCommentListModel> listModels, MoodsPostModel postModel, MoodsActivityModel activityModel, String sourceId, int commentPage, int commentsCount) {
        showContent();
        scrollView.fullScroll(View.FOCUS_DOWN);
        composeComment.requestFocus();
        // The first page creates and configures the adapter; the header flag uses the same rule as
        // elsewhere, more than 10 in total and more than listed.
        if (commentsAdapter == null) {
            commentsDivider.setVisibility(View.GONE);
            commentsAdapter = new MoodsCommentsAdapter(HalfPriceAndroidClientActivity.getInstance(), this, listModels, commentsCount > 10 && commentsCount > listModels.size(), MoodsViewPostFragment.class);
            commentsRecyclerView.setHasFixedSize(true);
            commentsRecyclerView.setNestedScrollingEnabled(false);
            commentsRecyclerView.setItemViewCacheSize(10);
            commentsRecyclerView.setDrawingCacheEnabled(true);
            commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            LinearLayoutManager llm = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
            commentsRecyclerView.setLayoutManager(llm);
            llm.setAutoMeasureEnabled(false);
            commentsAdapter.postModel = postModel;
            commentsAdapter.activityModel = activityModel;
            commentsAdapter.sourceId = sourceId;
            commentsAdapter.position = commentPage;
            commentsAdapter.commentList = listModels;
            commentsRecyclerView.setAdapter(commentsAdapter);
            commentsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            // On a later page the adapter is reused and fully refreshed, and the footer is cleared
            // so another page can be requested.
            new StringBuilder("showComment commentListModel.size():: ").append(listModels.size());
            commentsAdapter.data = listModels;
            commentsAdapter.commentList = listModels;
            commentsAdapter.hasHeader = commentsCount > 10 && commentsCount > listModels.size();
            commentsAdapter.hasFooter = false;
            commentsAdapter.parentClass = MoodsViewPostFragment.class;
            commentsAdapter.postModel = postModel;
            commentsAdapter.activityModel = activityModel;
            commentsAdapter.sourceId = sourceId;
            commentsAdapter.position = commentPage;
            commentsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the emoji cache once the caption text has its emoji rendered; it replaces the
     * plain text set by processPost.
     */
    @Override
    public final void onEmojisLoaded(CharSequence spannableString) {
        new StringBuilder("onLoadingComplete emoji1:: ").append((Object) spannableString);
        setCaption(spannableString);
    }

    /**
     * Shows one icon for each expression whose count is non-zero, checked from get5 (wow) down to
     * get1 (heart); each icon after an earlier visible one gets a -8 dp right margin so the icons
     * overlap. With only smile and heart counted, smile keeps margin 0 and heart gets -8 dp. A
     * null list hides all five.
     */
    private void updateEmoteIcons(MoodsEmoteListModel emoteList) {
        if (emoteList != null) {
            if (emoteList.get5() != 0) {
                emoteWow.setVisibility(View.VISIBLE);
            } else {
                emoteWow.setVisibility(View.GONE);
            }
            // Each later icon checks only the icons already decided, which is why the order of
            // these blocks matters.
            if (emoteList.get4() != 0) {
                emoteSad.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramsSad = (RelativeLayout.LayoutParams) emoteSad.getLayoutParams();
                if (emoteWow.getVisibility() != View.VISIBLE) {
                    paramsSad.setMargins(0, 0, 0, 0);
                } else {
                    paramsSad.setMargins(0, 0, Utils.dipToPixels(-8), 0);
                }
                emoteSad.setLayoutParams(paramsSad);
            } else {
                emoteSad.setVisibility(View.GONE);
            }
            if (emoteList.get3() != 0) {
                emoteLaugh.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramsLaugh = (RelativeLayout.LayoutParams) emoteLaugh.getLayoutParams();
                if (emoteWow.getVisibility() == View.VISIBLE
                        || emoteSad.getVisibility() == View.VISIBLE) {
                    paramsLaugh.setMargins(0, 0, Utils.dipToPixels(-8), 0);
                } else {
                    paramsLaugh.setMargins(0, 0, 0, 0);
                }
                emoteLaugh.setLayoutParams(paramsLaugh);
            } else {
                emoteLaugh.setVisibility(View.GONE);
            }
            if (emoteList.get2() != 0) {
                emoteSmile.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramsSmile = (RelativeLayout.LayoutParams) emoteSmile.getLayoutParams();
                if (emoteLaugh.getVisibility() == View.VISIBLE
                        || emoteWow.getVisibility() == View.VISIBLE
                        || emoteSad.getVisibility() == View.VISIBLE) {
                    paramsSmile.setMargins(0, 0, Utils.dipToPixels(-8), 0);
                } else {
                    paramsSmile.setMargins(0, 0, 0, 0);
                }
                emoteSmile.setLayoutParams(paramsSmile);
            } else {
                emoteSmile.setVisibility(View.GONE);
            }
            if (emoteList.get1() != 0) {
                emoteHeart.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramsHeart = (RelativeLayout.LayoutParams) emoteHeart.getLayoutParams();
                if (emoteSmile.getVisibility() == View.VISIBLE
                        || emoteLaugh.getVisibility() == View.VISIBLE
                        || emoteWow.getVisibility() == View.VISIBLE
                        || emoteSad.getVisibility() == View.VISIBLE) {
                    paramsHeart.setMargins(0, 0, Utils.dipToPixels(-8), 0);
                } else {
                    paramsHeart.setMargins(0, 0, 0, 0);
                }
                emoteHeart.setLayoutParams(paramsHeart);
            } else {
                emoteHeart.setVisibility(View.GONE);
            }
        } else {
            emoteHeart.setVisibility(View.GONE);
            emoteSmile.setVisibility(View.GONE);
            emoteLaugh.setVisibility(View.GONE);
            emoteSad.setVisibility(View.GONE);
            emoteWow.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE so the popup keeps its size while bubbles appear and disappear.
     */
    final void hideEmoteBubbles() {
        emoteBubble1.setVisibility(View.INVISIBLE);
        emoteBubble2.setVisibility(View.INVISIBLE);
        emoteBubble3.setVisibility(View.INVISIBLE);
        emoteBubble4.setVisibility(View.INVISIBLE);
        emoteBubble5.setVisibility(View.INVISIBLE);
    }

    /**
     * 0 shows the icon for no choice and 1 to 5 each show their own icon; any other value leaves
     * the current icon unchanged.
     */
    private void setExpressionIcon(int emoteTypeFinal) {
        switch (emoteTypeFinal) {
            case 0:
                btnExpression.setImageResource(2131232706);
                break;
            case 1:
                btnExpression.setImageResource(2131232673);
                break;
            case 2:
                btnExpression.setImageResource(2131232669);
                break;
            case 3:
                btnExpression.setImageResource(2131232671);
                break;
            case 4:
                btnExpression.setImageResource(2131232675);
                break;
            case 5:
                btnExpression.setImageResource(2131232677);
                break;
            default:
                break;
        }
    }

    /**
     * Vibrates, asks the presenter to send the choice for this post type (0 when a tap clears it),
     * and refreshes the summary icons from the list captured when the post was rendered.
     */
    private void onEmoteChosen(int emote, int postType, MoodsEmoteListModel emoteList) {
        vibrator.vibrate(100L);
        presenter.sendEmote(emote, postType);
        updateEmoteIcons(emoteList);
    }

    /**
     * Nothing changes on success, because the icon was already set when the choice was made.
     */
    @Override
    public final void onEmoteSuccess(int emoteType, MoodsEmoteResponse emoteResponse, String message) {
    }

    /**
     * Statuses 404 and 405 both show the dialog with listener code 13 and post the sticky post
     * event; any other failure shows a toast and reloads the post so the icons match the server
     * again.
     */
    @Override
    public final void onEmoteError(int emoteType, MoodsEmoteResponse emoteResponse) {
        if (emoteResponse != null && emoteResponse.getStatus() == 404) {
            if (alertDialog == null) {
                popupDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
                alertDialog = popupDialog.create();
            }
            if (!alertDialog.isShowing()) {
                popupDialog.setListenerCode(13);
                popupDialog.setMessage(Utils.getString(VoopeeApplication.getAppContext(), 2131624298));
                EventBus.getDefault()
                        .postSticky(new MoodsPostEvent(1, 5, presenter.postType, presenter.postId, presenter.oldActivityModel, presenter.activityModel));
                alertDialog = popupDialog.create();
                alertDialog.show();
            }
        } else if (emoteResponse != null && emoteResponse.getStatus() == 405) {
            if (alertDialog == null) {
                popupDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
                alertDialog = popupDialog.create();
            }
            if (!alertDialog.isShowing()) {
                popupDialog.setListenerCode(13);
                popupDialog.setMessage(Utils.getString(VoopeeApplication.getAppContext(), 2131624298));
                EventBus.getDefault()
                        .postSticky(new MoodsPostEvent(1, 5, presenter.postType, presenter.postId, presenter.oldActivityModel, presenter.activityModel));
                alertDialog = popupDialog.create();
                alertDialog.show();
            }
        } else {
            // The reload asks for as many comments as are known, or 10 when the count is 0, so the
            // list keeps its length.
            Toast.makeText(HalfPriceAndroidClientActivity.getInstance(), 2131624688, Toast.LENGTH_SHORT)
                    .show();
            presenter.loadPost(presenter.commentCount == 0 ? 10 : presenter.commentCount);
        }
    }

    @Override
    public final void onEmoteRemoved(int emoteType, MoodsEmoteResponse emoteResponse) {
    }

    /**
     * A notification id in the arguments selects the notification path; otherwise the post loads
     * with up to 10 comments.
     */
    public final void loadComments() {
        if (!TextUtils.isEmpty(presenter.notificationId)) {
            presenter.loadPostFromNotification();
        } else {
            presenter.loadPost(10);
        }
    }

    /**
     * Sets the presence indicator under the avatar; requires presenter.postModel to be set.
     */
    public final void updateUserPresence() {
        if (presenter != null) {
            String stringUser = presenter.postModel.getUser();
            if (stringUser != null) {
                // For the user's own post the indicator is set here directly; anyone else's is set
                // by the contact manager from the normalized number.
                if (StringUtils.normalizeNumber(stringUser).equals(StringUtils.normalizeNumber(Common.getInstance().getUserId()))) {
                    SipManager.getInstance().getHalfPriceService();
                    if (Utils.isRegistered(HalfPriceService.getSipState()) && !Common.getInstance().isInvisible()) {
                        userPresence.setBackgroundResource(2131232444);
                    } else {
                        userPresence.setBackgroundResource(2131232444);
                    }
                } else {
                    ContactManager.getInstance().setPresence(userPresence, null, StringUtils.normalizeNumber(stringUser), true, true);
                }
            }
        }
    }

    /**
     * Renders the whole post and stores its inputs in fields. In order it merges server and failed
     * comments, resolves the author's name and avatar, then fills the title, summary row, caption,
     * link preview, name row, call and SMS buttons, comment list, expression summary, media block,
     * avatar and time, expression controls and, last, the comment area by broadcast state. model,
     * its data and its body must be non-null; activityModel must be non-null whenever there are
     * comments or expressions.
     */
    private void processPost(String groupName, MoodsPostModel model, List<MoodsCommentListModel> list, int commentsSize, int commentPage, String sourceId, MoodsActivityModel activityModel) {
        originalComments = list;
        this.commentPage = commentPage;
        commentCount = commentsSize;
        this.groupName = groupName;
        postModel = model;
        this.activityModel = activityModel;
        new StringBuilder("processPost :: ").append(originalComments);
        List<MoodsCommentListModel> commentsLists;
        // Works on a copy so appending failed comments does not change originalComments or the
        // caller's list.
        if (list == null) {
            commentsLists = new ArrayList<>();
        } else {
            commentsLists = new ArrayList<>(list);
        }

        MoodsDataModel postData = model.getData();
        MoodsBodyModel postBody = postData.getMoodsBodyModel();

        final List<MoodsMediaModel> media = postBody.getMoodsMediaModel();
        final MoodsSourceContentModel sourceContent = postBody.getMoodsSourceContentModel();
        String postContent;
        // The caption is stored encoded; text that the decoder rejects with
        // IllegalArgumentException is shown as it is.
        try {
            postContent = MoodsStringUtil.decode(postData.getMoodsBodyModel().getTxt());
        } catch (IllegalArgumentException e) {
            postContent = postData.getMoodsBodyModel().getTxt();
        }

        final String user = model.getUser();

        // "-1" stands for no matching contact with a display name; any exception during the lookup
        // also leaves "-1".
        String contactId = "-1";
        try {
            contactId = (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance()
                    .contactsMap.get(StringUtils.normalizeNumber(user)) != null && ContactManager.getInstance()
                    .contactsMap.get(StringUtils.normalizeNumber(user)).getDisplayName() != null
                    ? ContactManager.getInstance()
                    .contactsMap
                    .get(StringUtils.normalizeNumber(user))
                    .getContactId()
                    : "-1");
        } catch (Exception ignored) {
        }
        // The avatar is the post's photo URL when there is one; otherwise a contact match gives
        // its contacts content URI, e.g. id 42 gives that URI with "/42" appended; otherwise it is
        // "-1".
        String avatarId = TextUtils.isEmpty(model.getPhotoUrl()) ? !contactId.equals("-1")
                ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId))
                .toString()
                : contactId
                : model.getPhotoUrl();
        // Own post means the author's normalized number equals the current user's; isEditable
        // follows it.
        boolean isOwnPost = StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getUserId()));
        isEditable = isOwnPost;
        String avatarUrl;
        // For the user's own post the name follows the same order as in onResume and the avatar is
        // the user's own avatar URL.
        if (isOwnPost) {
            MyInfo myInfo = Common.getInstance().getMyInfo();
            userDisplayName = (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname()
                    .equals("null") && !myInfo.getmFname()
                    .equals("(null)") ? myInfo.getmFname() + " " : "") + (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname()
                    .equals("null") && !myInfo.getmLname()
                    .equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance()
                    .contactsMap.get(StringUtils.normalizeNumber(user)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(user))
                    .getDisplayName() != null
                    ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(user)).getDisplayName()
                    .toString()
                    : user));
            avatarUrl = Common.getInstance().getMyAvatarUrl();
        } else {
            // For someone else the contact name wins, then the post's first and last names;
            // avatarUrl stays null so avatarId is used.
            userDisplayName = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(user)) != null && ContactManager.getInstance()
                    .contactsMap.get(StringUtils.normalizeNumber(user)).getDisplayName() != null
                    ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(user)).getDisplayName().toString()
                    : (model.getFirstName() != null && !model.getFirstName().equals("null") && !model.getFirstName()
                    .equals("(null)") ? model.getFirstName() + " " : "") + (model.getLastName() != null && !model.getLastName()
                    .equals("null") && !model.getLastName()
                    .equals("(null)") ? model.getLastName() : "");
            avatarUrl = null;
        }
        new StringBuilder("isFirstOpened :: ").append(firstOpened);
        new StringBuilder("getSourceType :: ").append(presenter.sourceType);
        new StringBuilder("getSourceId :: ").append(presenter.sourceId);

        // The title is set only on the first render while this screen is current; a blank resolved
        // name falls back to the raw user id.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 &&
                HalfPriceAndroidClientActivity.getInstance().moodsManager.currentLayout == MoodsManager.STATE_VIEW_POST && firstOpened) {
            firstOpened = false;
            String title;
            if (TextUtils.isEmpty(userDisplayName) || TextUtils.isEmpty(userDisplayName.trim())) {
                title = user;
            } else {
                title = userDisplayName;
            }
            HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(title.toLowerCase().endsWith("s") ? title + "' Post" : title + "'s Post");
        }

        int emoteSize = model.getEmoteCount();
        long createTs = model.getCreatedTs();
        model.getUpdatedTs();

        // The summary row is hidden whenever there are no expressions; the bottom line then gets
        // top margin 0 when the first media item is an image, a video or has no type, and 8
        // otherwise, e.g. a text-only post with no reactions gets 8.
        if (postSummaryCount != null) {
            if (commentsSize == 0
                    && emoteSize == 0) {
                postSummaryCount.setVisibility(View.GONE);
                if (media != null
                        && media.size() > 0
                        && (TextUtils.isEmpty(media.get(0)
                        .getCt())
                        || media.get(0)
                        .getCt()
                        .contains("image")
                        || media.get(0)
                        .getCt()
                        .contains("video"))) {
                    setViewTopMargin(bottomLine, 0);
                } else {
                    setViewTopMargin(bottomLine, 8);
                }
            } else {
                // With comments but no expressions the row stays hidden and the same margin rule
                // applies; any expression shows the row with margin 0.
                bottomLine.setVisibility(View.VISIBLE);
                if (commentsSize > 0 && emoteSize == 0) {
                    postSummaryCount.setVisibility(View.GONE);
                    if (media != null
                            && media.size() > 0
                            && (TextUtils.isEmpty(media.get(0)
                            .getCt())
                            || media.get(0)
                            .getCt()
                            .contains("image")
                            || media.get(0)
                            .getCt()
                            .contains("video"))) {
                        setViewTopMargin(bottomLine, 0);
                    } else {
                        setViewTopMargin(bottomLine, 8);
                    }
                } else {
                    postSummaryCount.setVisibility(View.VISIBLE);
                    setViewTopMargin(bottomLine, 0);
                }
            }
        }

        // The line limit is lifted and the plain text shown first; the emoji load below calls back
        // onEmojisLoaded with the rendered version.
        if (contentMessage != null) {
            if (!TextUtils.isEmpty(postContent)) {
                captionParent.setVisibility(View.VISIBLE);
                // The line limit is lifted before the plain text is set. The emoji-rendered
                // version replaces it later through onEmojisLoaded and setCaption.
                contentMessage.setMaxLines(Integer.MAX_VALUE);
                contentMessage.setText(postContent);
                // Turning off the forced reload lets the cache reuse an earlier result for the
                // same text.
                EmojiCache.getInstance().setForceReload(false);
                EmojiCache.getInstance().loadEmojis(postContent, null, this, this);
            } else {
                captionParent.setVisibility(View.GONE);
            }
        }

        // A preview appears only when the source content has a final URL; YouTube links use the
        // video card and all other links the generic card.
        if (sourceContent != null) {
            if (sourceContent != null) {
                if (TextUtils.isEmpty(sourceContent.getFinalUrl())) {
                    moodsRichLink.setVisibility(View.GONE);
                } else {
                    moodsRichLink.setVisibility(View.VISIBLE);
                    new StringBuilder("sourceContent.getFinalUrl() :: ").append(sourceContent.getFinalUrl());
                    new StringBuilder("sourceContent :: ").append(sourceContent);
                    final boolean isYt = MoodsStringUtil.isYoutubeUrl(sourceContent.getFinalUrl());
                    if (isYt) {
                        youtubeParent.setVisibility(View.VISIBLE);
                        llMoodsRichlink.setVisibility(View.GONE);

                        youtubeUrl.setText(sourceContent.getCannonicalUrl());
                        if (sourceContent.getTitle() != null && !TextUtils.isEmpty(sourceContent.getTitle())) {
                            youtubeTitle.setText(MoodsStringUtil.decode(sourceContent.getTitle()));
                        } else {
                            youtubeTitle.setText(Regex.extractUrl(postContent)
                                    .replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }
                    } else {
                        youtubeParent.setVisibility(View.GONE);
                        llMoodsRichlink.setVisibility(View.VISIBLE);

                        urlTextView.setText(sourceContent.getCannonicalUrl());

                        titleTextView.setVisibility(View.VISIBLE);
                        if (sourceContent.getTitle() != null && !TextUtils.isEmpty(sourceContent.getTitle())) {
                            titleTextView.setText(MoodsStringUtil.decode(sourceContent.getTitle()));
                        } else if (!TextUtils.isEmpty(postContent)) {
                            titleTextView.setText(Regex.extractUrl(postContent)
                                    .replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }
                    }

                    // isSet turns true as soon as the image request starts, whatever its outcome;
                    // a failed load switches to the layout without image through the listener.
                    boolean isSet = false;
                    if (sourceContent.getImages() != null
                            && sourceContent.getImages().size() > 0
                            && sourceContent.getImages().get(0) != null
                            && !TextUtils.isEmpty((CharSequence) sourceContent.getImages().get(0))) {
                        try {
                            GlideApp.with(HalfPriceAndroidClientActivity.getInstance())
                                    .asBitmap()
                                    .load((String) sourceContent.getImages().get(0))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontAnimate()
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            setCompactLayout(imageSet, infoWrap, false);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                            // A loaded image goes to the thumbnail for YouTube, or
                                            // else to the image view, together with the wider
                                            // layout that shows it.
                                            if (isYt) {
                                                youtubeThumbnail.setImageBitmap(resource);
                                            } else {
                                                imageSet.setImageBitmap(resource);
                                                setCompactLayout(imageSet, infoWrap, true);
                                            }
                                        }
                                    });
                            isSet = true;
                        } catch (Exception ignored) {
                        }
                    }
                    // No usable first image, or an exception while starting the request, leaves
                    // the layout without an image.
                    if (!isSet) {
                        setCompactLayout(imageSet, infoWrap, false);
                    }
                    // Tapping the preview opens the final URL with ACTION_VIEW; when no app can
                    // open it, the exception is only printed.
                    moodsRichLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceContent.getFinalUrl())));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                moodsRichLink.setVisibility(View.GONE);
            }
        } else {
            moodsRichLink.setVisibility(View.GONE);
        }

        // In a group the name row reads "author in group", with both names clickable in blue, e.g.
        // "Sam in Hikers": "Sam" covers 0 to 3, the black " in " covers 3 to 7, "Hikers" covers 7
        // to 13.
        if (!TextUtils.isEmpty(groupName)) {
            SpannableStringBuilder noNameBuilder = new SpannableStringBuilder();
            noNameBuilder.append(!TextUtils.isEmpty(userDisplayName) && !TextUtils.isEmpty(userDisplayName.trim()) ? userDisplayName : user);
            noNameBuilder.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
                @Override
                public void onClick(View widget) {
                    openUserProfile();
                }
            }, 0, noNameBuilder.length(), 0);
            noNameBuilder.append(" in ");
            noNameBuilder.setSpan(new ForegroundColorSpan(Color.BLACK), noNameBuilder.length() - 4, noNameBuilder.length(), 0);
            noNameBuilder.append(groupName);
            noNameBuilder.setSpan(new LinkClickableSpan(Color.rgb(33, 150, 243)) {
                @Override
                public void onClick(View widget) {
                    Bundle moodsData = new Bundle();
                    moodsData.putString("groupId", presenter.groupId);
                    moodsData.putString("groupName", presenter.groupName);
                    moodsData.putString("groupDesc", presenter.groupDesc);
                    moodsData.putString("groupImg", presenter.groupImg);
                    moodsData.putBoolean("fromNotif", false);
                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openGroup(moodsData, true);
                }
            }, noNameBuilder.length() - groupName.length(), noNameBuilder.length(), 0);
            // LinkMovementMethod is what passes taps on the text to the clickable spans.
            userName.setMovementMethod(LinkMovementMethod.getInstance());
            userName.setText(noNameBuilder, TextView.BufferType.SPANNABLE);
            userName.setMaxLines(2);
            userName.setSingleLine(false);
            userName.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // Without a group the row is one line with the trimmed name, or the raw user id when
            // the name is blank, and a guarded tap opens the profile.
            userName.setMaxLines(1);
            userName.setText(!TextUtils.isEmpty(userDisplayName) && !TextUtils.isEmpty(userDisplayName.trim()) ? userDisplayName.trim() : user);
            userName.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public final boolean onGuardedClick(View v) {
                    openUserProfile();
                    return false;
                }
            });
        }

        // Call and SMS buttons appear only on other people's posts.
        if (StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getUserId()))) {
            postSms.setVisibility(View.GONE);
            postCall.setVisibility(View.GONE);
        } else {
            postCall.setImageResource(Common.getCallIcon());
            postSms.setImageResource(Common.getSmsIcon());
            postSms.setVisibility(View.VISIBLE);
            postCall.setVisibility(View.VISIBLE);

            // The contact row appears only when the author is a saved contact that has a display
            // name.
            if (!StringUtils.normalizeNumber(user).equals(StringUtils.normalizeNumber(Common.getInstance().getUserId()))) {
                contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance()
                        .contactsMap.get(StringUtils.normalizeNumber(user)) != null && ContactManager.getInstance()
                        .contactsMap.get(StringUtils.normalizeNumber(user)).getDisplayName() != null
                        ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(user)).getContactId()
                        : "-1";
                rl_contact.setVisibility(contactId.equals("-1") ? View.GONE : View.VISIBLE);
            }

            postCall.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public final boolean onGuardedClick(View v) {
                    // With the RECORD_AUDIO permission the call starts directly; without it the
                    // permission is requested with code 806 and the user id so the call can follow
                    // once it is granted.
                    if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), "android.permission.RECORD_AUDIO")) {
                        NCECallServiceImpl.getInstance().makeCall(user, "");
                    } else {
                        PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(),
                                "android.permission.RECORD_AUDIO", Utils.getString(VoopeeApplication.getAppContext(), 2131625103), 806, PermissionUtils.VIEW_MOODS, user, "");
                    }
                    return false;
                }
            });

            // Opens the message thread with the author 400 ms later on the button's queue: clears
            // the search text, sets messages state 7, resets the session and switches to the
            // messages page.
            postSms.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                @Override
                public final boolean onGuardedClick(View v) {
                    final Runnable openMessages = new Runnable() {
                        @Override
                        public void run() {
                            Common.getInstance().setSearchText("");
                            MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                            messagesManager.openThread(user, true);
                            messagesManager.state = 7;
                            Common.getInstance().setMessagesState(7);
                            HalfPriceAndroidClientActivity.getInstance();
                            HalfPriceAndroidClientActivity.resetSession();
                            HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
                            postSms.setClickable(true);
                            postSms.setEnabled(true);
                        }
                    };
                    postSms.removeCallbacks(openMessages);
                    postSms.postDelayed(openMessages, 400L);
                    return false;
                }
            });
        }

        // Failed comments are stored locally per source id and count toward the total shown here.
        int failedCommentCount = MoodsDatabaseVariable.getFailedCommentCount(sourceId);
        failedComments = new ArrayList<>();

        if (commentsSize > 0 || failedCommentCount > 0) {
            // The comment button shows one icon when the activity model holds a comment of the
            // user's own and another otherwise; activityModel must not be null here.
            if (activityModel.getMyComment() != null) {
                btnComment.setImageResource(2131232705);
            } else {
                btnComment.setImageResource(2131232704);
            }
            commentsDivider.setVisibility(View.GONE);
            // Failed comments are appended; then comments whose edit failed, from the query with
            // true, replace the entries with the same id, e.g. ids a, b, c with a failed edit of b
            // replace b in place.
            if (failedCommentCount > 0) {
                failedComments = MoodsDatabaseVariable.getFailedComments(sourceId, false);
                if (failedComments != null) {
                    commentsLists.addAll(failedComments);
                }
                List<MoodsCommentListModel> updateError = MoodsDatabaseVariable.getFailedComments(sourceId, true);
                new StringBuilder("updateError :: ").append(updateError.size());
                if (updateError.size() > 0) {
                    for (int i = 0; i < updateError.size(); i++) {
                        for (int j = 0; j < commentsLists.size(); j++) {
                            if (updateError.get(i)
                                    .getId()
                                    .equals(commentsLists.get(j).getId())) {
                                commentsLists.set(j, updateError.get(i));
                            }
                        }
                    }
                }
            }
            new StringBuilder("failedComment :: ").append(failedComments.size());
            // The total counts failed comments too: 12 server comments plus 2 failed give 14, and
            // the header shows when 14 exceeds both 10 and the size of the list.
            commentsSize += failedCommentCount;
            // The first render creates the adapter; later renders reuse it, refresh its fields,
            // set it on the recycler view again and redraw.
            if (commentsAdapter == null) {
                commentsAdapter = new MoodsCommentsAdapter(HalfPriceAndroidClientActivity.getInstance(), this, commentsLists, commentsSize > 10 && commentsSize > commentsLists.size(), MoodsViewPostFragment.class);
                commentsRecyclerView.setHasFixedSize(true);
                commentsRecyclerView.setNestedScrollingEnabled(false);
                commentsRecyclerView.setItemViewCacheSize(10);
                commentsRecyclerView.setDrawingCacheEnabled(true);
                commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                LinearLayoutManager llm = new LinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
                commentsRecyclerView.setLayoutManager(llm);
                llm.setAutoMeasureEnabled(true);
                commentsAdapter.postModel = model;
                commentsAdapter.activityModel = activityModel;
                commentsAdapter.sourceId = sourceId;
                commentsAdapter.position = commentPage;
                commentsAdapter.commentList = commentsLists;
                commentsRecyclerView.setAdapter(commentsAdapter);
            } else {
                new StringBuilder("commentListModels.size():: ").append(commentsLists.size());
                commentsAdapter.data = commentsLists;
                commentsAdapter.commentList = commentsLists;
                commentsAdapter.hasHeader = commentsSize > 10 && commentsSize > commentsLists.size();
                commentsAdapter.hasFooter = false;
                commentsAdapter.parentClass = MoodsViewPostFragment.class;
                commentsAdapter.postModel = model;
                commentsAdapter.activityModel = activityModel;
                commentsAdapter.sourceId = sourceId;
                commentsAdapter.position = commentPage;
                commentsRecyclerView.setAdapter(commentsAdapter);
                commentsAdapter.notifyDataSetChanged();
            }

            if (commentsLists.size() > 0) {
                commentsDivider.setVisibility(View.GONE);
                commentsRecyclerView.setVisibility(View.VISIBLE);
            }
            if (commentsSize > 0) {
                commentsSummary.setVisibility(View.GONE);
            }
        } else {
            commentsDivider.setVisibility(View.GONE);
            commentsSummary.setVisibility(View.GONE);
            commentsRecyclerView.setVisibility(View.GONE);
            btnComment.setImageResource(2131232704);
        }

        // The comments block shows for any total above 0, failed comments included.
        ll_ParentComments.setVisibility(commentsSize > 0 ? View.VISIBLE : View.GONE);

        // Builds the reaction summary: the user's own name counts when their own expression is set
        // and not "0", the first followee who reacted is named, and each named person is taken off
        // the remaining count.
        if (emoteSummary != null) {
            if (emoteSize == 0) {
                emoteSummary.setVisibility(View.GONE);
            } else {
                String myEmote = activityModel.getMyEmote();
                boolean myEmoteFlag = !TextUtils.isEmpty(myEmote) && !myEmote.equals("0");

                String userToPass = "";
                if (myEmoteFlag) {
                    MyInfo mInfo = Common.getInstance().getMyInfo();
                    String myUser = Common.getInstance().getUserId();
                    userToPass = (mInfo != null && mInfo.getmFname() != null && !mInfo.getmFname()
                            .equals("null") && !mInfo.getmFname()
                            .equals("(null)") ? mInfo.getmFname() + " " : "") + (mInfo != null && mInfo.getmLname() != null && !mInfo.getmLname()
                            .equals("null") && !mInfo.getmLname()
                            .equals("(null)") ? mInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance()
                            .contactsMap.get(StringUtils.normalizeNumber(myUser)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myUser))
                            .getDisplayName() != null
                            ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myUser)).getDisplayName()
                            .toString()
                            : myUser));
                }
                // With no named person the text is just the count, e.g. "4".
                String emoteSummaryString = String.valueOf(emoteSize);

                String userFollowee = "";
                if (activityModel.getMoodsFolloweeEmoteModel() != null
                        && activityModel.getMoodsFolloweeEmoteModel().size() > 0) {
                    MoodsFolloweeEmoteModel followeeEmoteModel = (MoodsFolloweeEmoteModel) activityModel.getMoodsFolloweeEmoteModel()
                            .get(0);
                    String followeeUser = followeeEmoteModel.getUser();
                    userFollowee = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap
                            .get(StringUtils.normalizeNumber(followeeUser)) != null && ContactManager.getInstance().contactsMap
                            .get(StringUtils.normalizeNumber(followeeUser)).getDisplayName() != null
                            ? ContactManager.getInstance().contactsMap
                            .get(StringUtils.normalizeNumber(followeeUser))
                            .getDisplayName()
                            .toString()
                            : ((followeeEmoteModel.getFirstName() != null && !followeeEmoteModel.getFirstName()
                            .equals("null") && !followeeEmoteModel.getFirstName()
                            .equals("(null)") ? followeeEmoteModel.getFirstName() + " " : "")
                            + (followeeEmoteModel.getLastName() != null && !followeeEmoteModel.getLastName()
                            .equals("null") && !followeeEmoteModel.getLastName()
                            .equals("(null)") ? followeeEmoteModel.getLastName() : followeeUser));
                }

                // Example: 5 reactions with the user's own and a followee Sam give "You, Sam and 3
                // others"; 3 with only the user's own give "You and 2 others"; 1 with only the
                // user's own shows the user's own name.
                if (!TextUtils.isEmpty(userToPass)) {
                    emoteSize--;
                }
                if (!TextUtils.isEmpty(userFollowee)) {
                    emoteSize--;
                }

                if (!TextUtils.isEmpty(userToPass) && !TextUtils.isEmpty(userFollowee)) {
                    emoteSummaryString = emoteSize > 0 ? "You, " + userFollowee + " and " + emoteSize
                            + (emoteSize == 1 ? " other" : " others") : "You and " + userFollowee;
                } else if (!TextUtils.isEmpty(userToPass) && TextUtils.isEmpty(userFollowee)) {
                    emoteSummaryString = emoteSize > 0 ? "You and " + emoteSize
                            + (emoteSize == 1 ? " other" : " others") : userToPass;
                } else if (TextUtils.isEmpty(userToPass) && !TextUtils.isEmpty(userFollowee)) {
                    emoteSummaryString = emoteSize > 0 ? userFollowee + " " + Utils.getString(VoopeeApplication
                            .getAppContext(), 2131624043) + " " + emoteSize
                            + (emoteSize == 1 ? " " + Utils.getString(VoopeeApplication.getAppContext(), 2131624914) : " " + Utils.getString(VoopeeApplication.getAppContext(), 2131624915)) : userFollowee;
                }
                emoteSummary.setVisibility(View.VISIBLE);
                emoteSummary.setText(emoteSummaryString);
            }
        }

        // The grid is used when the first media item is an image, a video or has no type, or is a
        // sticker whose fid or tfid is set and starts with neither of the two hosts checked.
        if (media != null
                && media.size() > 0
                && (TextUtils.isEmpty(media.get(0)
                .getCt())
                || media.get(0)
                .getCt()
                .contains("image")
                || media.get(0)
                .getCt()
                .contains("video")
                || (media.get(0)
                .getCt()
                .contains("sticker") && ((!TextUtils.isEmpty(media.get(0).getFid()) && (!media.get(0)
                .getFid()
                .startsWith("http://media-one.example") && !media.get(0)
                .getFid()
                .startsWith("http://media-two.example"))) || (!TextUtils.isEmpty(media.get(0)
                .getTfid()) && (!media.get(0)
                .getTfid()
                .startsWith("http://media-one.example") && !media.get(0)
                .getTfid()
                .startsWith("http://media-two.example"))))))) {
            gridCardView.setVisibility(View.VISIBLE);
            mSlideshowLayout.setVisibility(View.GONE);
            audioParent.setVisibility(View.GONE);
            stickerParent.setVisibility(View.GONE);
            gridView.setHasFixedSize(true);
            gridView.setNestedScrollingEnabled(false);
            gridView.setItemViewCacheSize(3);
            gridView.setDrawingCacheEnabled(true);
            gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            // The grid adapter receives the resolved name, or the user id when the name is blank,
            // along with the media list and models.
            gridView.setAdapter(new GridLayoutManagerAdapter(HalfPriceAndroidClientActivity
                    .getInstance(), this, !TextUtils.isEmpty(userDisplayName) && !TextUtils
                    .isEmpty(userDisplayName.trim()) ? userDisplayName : user, media, false, -1, sourceId, activityModel, model));
            // Sticker grids have a transparent background, no wrapping and two columns; the first
            // item spans both columns when there is 1 item or more than 2, e.g. 3 items give one
            // wide item above two side by side, while 2 items sit side by side.
            if (media.get(0)
                    .getCt() != null && media.get(0)
                    .getCt()
                    .contains("sticker")) {
                gridView.setBackgroundColor(0);
                gridView.setWrapContent(false);
                CustomGridLayoutManager llm = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return position == 0 && (media.size() > 2 || media.size() == 1) ? 2 : 1;
                    }
                });
                llm.setAutoMeasureEnabled(true);
                gridView.setLayoutManager(llm);
            } else {
                // Images and videos wrap their content on a themed background; 1 or 2 items use
                // the same two-column rule as stickers.
                gridView.setWrapContent(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance()
                            .getResources()
                            .getColor(2131099792, HalfPriceAndroidClientActivity.getInstance()
                                    .getTheme()));
                } else {
                    gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance()
                            .getResources()
                            .getColor(2131099792));
                }
                if (media.size() == 1 || media.size() == 2) {
                    CustomGridLayoutManager llm = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                    llm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return position == 0 && (media.size() > 2 || media.size() == 1) ? 2 : 1;
                        }
                    });
                    llm.setAutoMeasureEnabled(false);
                    gridView.setLayoutManager(llm);
                } else {
                    // Three or more items use a three-column spanned grid where the first item is
                    // SpanInfo(2, 2) and every other item SpanInfo(1, 1).
                    SpannedGridLayoutManager llm = new SpannedGridLayoutManager(new SpannedGridLayoutManager.GridSpanLookup() {
                        @Override
                        public final SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                            switch (position) {
                                case 0:
                                    return media.size() > 2 ? new SpannedGridLayoutManager.SpanInfo(2, 2) : media.size() == 2 ? new SpannedGridLayoutManager.SpanInfo(2, 2) : new SpannedGridLayoutManager.SpanInfo(3, 2);
                                default:
                                    return media.size() == 2 ? new SpannedGridLayoutManager.SpanInfo(1, 2) : new SpannedGridLayoutManager.SpanInfo(1, 1);
                            }
                        }
                    }, 3, 1f);
                    llm.setAutoMeasureEnabled(false);
                    gridView.setLayoutManager(llm);
                }
            }
        } else {
            // Outside the grid, only a sticker from one of the two hosts checked or an audio clip
            // is shown; anything else hides both blocks.
            mSlideshowLayout.setVisibility(View.GONE);
            gridCardView.setVisibility(View.GONE);
            if (media != null
                    && media.size() > 0) {
                new StringBuilder("media :: ").append(media.get(0).toString());
            }

            if (media != null
                    && media.size() > 0
                    && !TextUtils.isEmpty(media.get(0)
                    .getCt())
                    && media.get(0)
                    .getCt()
                    .contains("sticker")
                    && ((!TextUtils.isEmpty(media.get(0)
                    .getFid())
                    && (media.get(0)
                    .getFid()
                    .startsWith("http://media-one.example") || media.get(0)
                    .getFid()
                    .startsWith("http://media-two.example")))
                    || (!TextUtils.isEmpty(media.get(0)
                    .getTfid())
                    && (media.get(0)
                    .getTfid()
                    .startsWith("http://media-one.example") || media.get(0)
                    .getTfid()
                    .startsWith("http://media-two.example"))))) {
                stickerParent.setVisibility(View.VISIBLE);
                // The sticker is looked up in the local sticker table by tfid when present, else
                // by fid; an unknown sticker shows a placeholder image.
                StickersEntity stickersEntity = stickersDataSource
                        .getSticker(!TextUtils.isEmpty(media.get(0)
                                .getTfid()) ? media.get(0)
                                .getTfid() : media.get(0)
                                .getFid());
                if (stickersEntity != null) {
                    StickerParser.loadStickerImage(stickersEntity.imageUrl, mImgSticker);
                } else {
                    mImgSticker.setImageResource(2131232194);
                }
                audioParent.setVisibility(View.GONE);
            } else if (media != null
                    && media.size() > 0
                    && !TextUtils.isEmpty(media.get(0)
                    .getCt())
                    && media.get(0)
                    .getCt()
                    .contains("audio")) {

                stickerParent.setVisibility(View.GONE);
                audioParent.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    audioPlay.setBackground(playDrawable);
                } else {
                    audioPlay.setBackgroundDrawable(playDrawable);
                }
                // The clip URL is the DFS base, a slash and the tfid when present, else the fid.
                final String audioUrl = SettingsProvider.DFS_URL + "/" + (!TextUtils.isEmpty(media.get(0)
                        .getTfid()) ? media.get(0)
                        .getTfid() : media.get(0)
                        .getFid());

                // The duration is read on an io thread and shown on the main thread; the result
                // must be an Integer in milliseconds.
                Observable.fromCallable(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return MoodsFileUtils.getAudioDuration(audioUrl);
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                new StringBuilder("onError :: ").append(e.toString());
                                audioDuration.setText(StringUtils.getString(2131624251));
                            }

                            @Override
                            public void onNext(Object result) {
                                Integer duration = (Integer) result;
                                new StringBuilder("onNext :: ").append(duration);
                                if (duration.intValue() > 0) {
                                    // Durations of 60 s or more show "01:00", shorter ones "00:"
                                    // plus two-digit seconds: 42,300 ms gives "00:42"; 0 or less,
                                    // or an error, shows the fallback text.
                                    if (duration.intValue() / 1000 > 59) {
                                        audioDuration.setText("01:00");
                                    } else {
                                        audioDuration.setText("00:" + Common.getInstance().padTwoDigits(duration.intValue() / 1000));
                                    }
                                } else {
                                    audioDuration.setText(StringUtils.getString(2131624251));
                                }
                            }
                        });

                // Whether the button currently shows play, checked by identity, decides between
                // starting and pausing.
                audioPlay.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                    @Override
                    public final boolean onGuardedClick(View v) {
                        if (v.getBackground() == playDrawable) {
                            // Playback is refused with a snackbar while a call screen is active or
                            // a call resume is pending.
                            if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    v.setBackground(pauseDrawable);
                                } else {
                                    v.setBackgroundDrawable(pauseDrawable);
                                }
                                // A player that already has a duration and a stored position
                                // resumes there; otherwise the clip is prepared from the start.
                                if (mediaPlayer != null && !mediaPlayer.isPlaying() && mediaPlayer.getDuration() > 0 && audioPosition > 0) {
                                    resumeAudio();
                                } else {
                                    playAudio(audioUrl);
                                }
                            } else {
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624771);
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                v.setBackground(playDrawable);
                            } else {
                                v.setBackgroundDrawable(playDrawable);
                            }
                            pauseAudio();
                        }

                        return false;
                    }
                });
                new StringBuilder("currentAudioLength :: ").append(audioPosition / 1000)
                        .append("/")
                        .append(mediaPlayer.getDuration() / 1000);
                // The seek bar takes its range from the player's current state, e.g. a 30,000 ms
                // clip paused at 12,000 ms gives max 300 and progress 120.
                audioProgress.setMax(mediaPlayer.getDuration() / 100);
                audioProgress.setProgress(audioPosition / 100);
            } else {
                stickerParent.setVisibility(View.GONE);
                audioParent.setVisibility(View.GONE);
            }
        }

        updateUserPresence();
        // The user's own avatar URL wins when set; otherwise the photo URL, contact URI or "-1"
        // chosen earlier is used.
        AvatarManager.setAvatar(userPhoto, TextUtils.isEmpty(avatarUrl) ? avatarId : avatarUrl, contactId);
        String displayDate = MoodsDateUtil.formatDate(createTs);
        timeStamp.setText(displayDate);

        // The expression controls are rebuilt on every render; the new popup replaces the previous
        // one and the listeners capture this render's list and choice.
        if (activityModel != null) {
            final MoodsEmoteListModel emoteList = activityModel.getEmoteList();
            // A one-element array so the anonymous listeners below share and update the current
            // choice. A missing or empty getMyEmote counts as 0; any other must be a numeric string.
            final int[] emoteHolder = new int[]{!TextUtils.isEmpty(activityModel.getMyEmote()) ? Integer.valueOf(activityModel
                    .getMyEmote()) : 0};
            updateEmoteIcons(emoteList);
            setExpressionIcon(emoteHolder[0]);
            // Inflated without a parent because the popup window supplies its own container.
            LayoutInflater inflater = (LayoutInflater) VoopeeApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            emotePopupView = inflater.inflate(2131427466, null);
            emotePopup = new PopupWindow(emotePopupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Older platform versions need a background on a popup window for an outside touch to
            // dismiss it.
            emotePopup.setBackgroundDrawable(new BitmapDrawable());
            emotePopup.setTouchable(true);
            emotePopup.setFocusable(true);
            emotePopup.setOutsideTouchable(true);

            // Any scroll of the post closes the popup, since its position was computed from where
            // the post was before.
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (emotePopup != null && emotePopup.isShowing()) {
                        emotePopup.dismiss();
                    }
                }
            });

            emotePopupContainer = (RelativeLayout) emotePopupView.findViewById(2131297219);
            emoteBarLayout = (RelativeLayout) emotePopupView.findViewById(2131297207);
            emoteChoice1 = (ImageButton) emotePopupView.findViewById(2131296468);
            emoteChoice2 = (ImageButton) emotePopupView.findViewById(2131296484);
            emoteChoice3 = (ImageButton) emotePopupView.findViewById(2131296471);
            emoteChoice4 = (ImageButton) emotePopupView.findViewById(2131296478);
            emoteChoice5 = (ImageButton) emotePopupView.findViewById(2131296489);
            emoteBubble1 = (ImageButton) emotePopupView.findViewById(2131296467);
            emoteBubble2 = (ImageButton) emotePopupView.findViewById(2131296483);
            emoteBubble3 = (ImageButton) emotePopupView.findViewById(2131296470);
            emoteBubble4 = (ImageButton) emotePopupView.findViewById(2131296477);
            emoteBubble5 = (ImageButton) emotePopupView.findViewById(2131296488);

            // Removes any earlier touch listener from the scroll view.
            scrollView.setOnTouchListener(null);
            // Choice buttons send the post type captured at render; the tap and long press read
            // the presenter's value when they fire.
            final int postTypeValue = presenter.postType;

            // A tap on a single choice sets it, updates the icon, sends it and closes the popup,
            // the same way as a drag release.
            emoteChoice1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteHolder[0] = 1;
                    setExpressionIcon(1);
                    onEmoteChosen(1, postTypeValue, emoteList);
                    emotePopup.dismiss();
                }
            });
            emoteChoice2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteHolder[0] = 2;
                    setExpressionIcon(2);
                    onEmoteChosen(2, postTypeValue, emoteList);
                    emotePopup.dismiss();
                }
            });
            emoteChoice3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteHolder[0] = 3;
                    setExpressionIcon(3);
                    onEmoteChosen(3, postTypeValue, emoteList);
                    emotePopup.dismiss();
                }
            });
            emoteChoice4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteHolder[0] = 4;
                    setExpressionIcon(4);
                    onEmoteChosen(4, postTypeValue, emoteList);
                    emotePopup.dismiss();
                }
            });
            emoteChoice5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emoteHolder[0] = 5;
                    setExpressionIcon(5);
                    onEmoteChosen(5, postTypeValue, emoteList);
                    emotePopup.dismiss();
                }
            });

            // Any current choice, not only the heart, is cleared by a tap and sent as 0; a tap
            // with no choice sends 1.
            btnExpression.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // a single tap toggles the heart expression
                    emoteHolder[0] = emoteHolder[0] == 0 ? 1 : 0;
                    setExpressionIcon(emoteHolder[0]);
                    onEmoteChosen(emoteHolder[0], presenter.postType, emoteList);
                }
            });
            // Returning true consumes the long press so the tap listener does not also fire.
            btnExpression.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showEmotePopup(presenter.postType, emoteHolder, emoteList);
                    return true;
                }
            });
        }
        // The comment area is hidden and the presenter's view mode set to 5 when the post is now
        // broadcast and it was broadcast before or is the user's own; otherwise the comment
        // controls are restored.
        if (model != null) {
            int currentBroadCastState = model.getBroadcast();
            new StringBuilder("broadCastFromStream: ").append(broadcastState);
            if (currentBroadCastState != 0 && (broadcastState != 0 || isOwnPost)) {
                hideCommentArea();
                presenter.viewMode = 5;
            } else {
                // The summary row shows only when the post has expressions, whatever the comment
                // count.
                if (presenter != null) {
                    if (presenter.commentCount == 0 && presenter.postModel.getEmoteCount() == 0
                            || presenter.commentCount > 0 && presenter.postModel.getEmoteCount() == 0) {
                        postSummaryCount.setVisibility(View.GONE);
                    } else {
                        postSummaryCount.setVisibility(View.VISIBLE);
                    }
                }
                ll_textAreaBar.setVisibility(View.VISIBLE);
                line.setVisibility(View.VISIBLE);
                postComment.setVisibility(View.VISIBLE);
                btnComment.setVisibility(View.VISIBLE);
                btnExpression.setVisibility(View.VISIBLE);
                commentsRecyclerView.setVisibility(View.VISIBLE);
            }
            // Stored last, so the presenter's next value passed through onPostComment reflects
            // this render.
            presenter.broadcast = currentBroadCastState;
        }
    }

    /**
     * The text bar and divider turn INVISIBLE and keep their space while the other controls are
     * GONE; the keyboard is closed too.
     */
    public final void hideCommentArea() {
        postSummaryCount.setVisibility(View.GONE);
        ll_textAreaBar.setVisibility(View.INVISIBLE);
        line.setVisibility(View.INVISIBLE);
        postComment.setVisibility(View.GONE);
        btnComment.setVisibility(View.GONE);
        btnExpression.setVisibility(View.GONE);
        ll_ParentComments.setVisibility(View.GONE);
        commentsRecyclerView.setVisibility(View.GONE);
        Common.getInstance().hideKeyboard(getActivity());
    }

    /**
     * Switches from loading or error to the post content.
     */
    private void showContent() {
        progressBar.setVisibility(View.GONE);
        viewPostParent.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void pauseAudio() {
        mediaPlayer.pause();
        // The position is read right after pausing so a resume continues from the same point.
        audioPosition = mediaPlayer.getCurrentPosition();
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
     * The player is stopped when it is playing, then released and nulled. The position is reset
     * either way.
     */
    public final void releaseMediaPlayer() {
        audioPosition = 0;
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
     * Polls every 100 ms, observed on the main thread: each tick sets the bar to position divided
     * by 100 and the label to elapsed seconds, capped at "01:00"; e.g. 7,850 ms gives progress 78
     * and "00:07".
     */
    final Subscription startProgressTimer() {
        return MoodsRetrofitUtil.wrapObservable(Observable.interval(100L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()))
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object tick) {
                        // Any exception during a tick, such as from a released player, is ignored
                        // and the next tick tries again.
                        try {
                            new StringBuilder("updating progress :: ").append(mediaPlayer.getCurrentPosition() / 100);
                            audioProgress.setProgress(mediaPlayer.getCurrentPosition() / 100);
                            if (mediaPlayer.getCurrentPosition() / 1000 > 59) {
                                audioDuration.setText("01:00");
                            } else {
                                audioDuration.setText("00:" + Common.getInstance().padTwoDigits(mediaPlayer.getCurrentPosition() / 1000));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
    }

    /**
     * Replaces the caption text; onEmojisLoaded uses it to put the emoji-rendered text in place of
     * the plain one.
     */
    public final void setCaption(CharSequence text) {
        contentMessage.setText(text);
    }

    /**
     * true shows the image and gives the info view weight 2 with 5 px padding; false hides the
     * image and gives the info view weight 1 with 16 px padding, so it fills the row.
     */
    static void setCompactLayout(View imageHolder, View viewHolder, boolean noImage) {
        if (noImage) {
            imageHolder.setVisibility(View.VISIBLE);
            viewHolder.setPadding(5, 5, 5, 5);
            viewHolder.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0F));
        } else {
            imageHolder.setVisibility(View.GONE);
            viewHolder.setPadding(16, 16, 16, 16);
            viewHolder.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        }
    }
}
