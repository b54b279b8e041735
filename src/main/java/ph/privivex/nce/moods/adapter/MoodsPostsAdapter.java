/*
 * Binds a feed of posts into a RecyclerView whose rows are an optional header, then the pending
 * uploads held in uploadList, then the loaded posts in postModels, plus a footer row. Post rows
 * wire up navigation, comment previews, a five-way expression picker and one shared MediaPlayer
 * for audio posts. Pending rows show upload progress with cancel, remove and retry, which go
 * through the injected presenter and the upload database. Because the header and uploads come
 * before the posts, every method that talks to the presenter or to RecyclerView converts between a
 * post index and a row position by adding or subtracting the header and the upload count.
 * Expression results come back through the onEmote callbacks, which update the model and rebind
 * one row.
 */
package ph.privivex.nce.moods.adapter;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.hiteshsondhi88.libffmpeg.Util;
import com.pkmmte.circularimageview.CircularImageView;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.database.entity.local.StickersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPhoneCallReceiver;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.customviews.CustomGridLayoutManager;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.component.DaggerMoodsPostsAdapterComponent;
import ph.privivex.nce.moods.contract.MoodsExpressionContract;
import ph.privivex.nce.moods.contract.MoodsRetryUploadContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsDataModel;
import ph.privivex.nce.moods.model.MoodsEmoteListModel;
import ph.privivex.nce.moods.model.MoodsEmoteResponse;
import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsFolloweeEmoteModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.module.MoodsPostsAdapterModule;
import ph.privivex.nce.moods.presenter.MoodsPostsAdapterPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsDateUtil;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.util.MoodsListUtil;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.moods.util.MoodsSortUtil;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.activity.YoutubePlayerActivity;
import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.HFRecyclerView;
import ph.privivex.nce.moods.view.custom.SpannedGridLayoutManager;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;
import ph.privivex.nce.moods.view.dialog.MoodsEditDeletePopupMenu;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNewsFeedFragment;
import ph.privivex.nce.moods.view.fragment.MoodsUserWallFragment;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FFmpegUtils;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

import rich.link.Regex;
import rich.link.SourceContent;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The contract overrides are the entry points for results from outside. The onEmote methods take a
 * post index, notifyDataChanged rebinds everything, and showRetryState acts on one pending holder.
 * onBindViewHolder tells the four holder classes apart with instanceof checks, so a new holder
 * type needs its own branch there.
 */
public class MoodsPostsAdapter extends HFRecyclerView<MoodsActivityModel> implements MoodsExpressionContract.View, MoodsRetryUploadContract.View {

    static final String logTag = MoodsPostsAdapter.class.getSimpleName();
    /**
     * Static and reassigned by every constructor, so all instances post to the handler of the most
     * recently built adapter. It comes from the no-argument Handler constructor, so the
     * constructor must run on a thread with a Looper. playAudio uses it to bring its worker-thread
     * failure handling back to that thread.
     */
    private static Handler postHandler;
    /**
     * Filled by the Dagger component in the constructor. Rows use its expressionInteractor to send
     * expressions and its eventBus to announce upload changes. They keep upload work in its
     * subscriptions map and compositeSubscription, keyed by upload id, and reach its adapter field
     * when a pending row is removed.
     */
    @Inject
    MoodsPostsAdapterPresenter presenter;
    protected LayoutInflater layoutInflater;
    /**
     * Null means the adapter runs outside a fragment, and goToViewPost and
     * goToViewPostWithKeyboard then start MoodsViewPostActivity directly. Otherwise its concrete
     * class decides the header content, whether row call and message buttons show, which fragment
     * gets a shortened upload list, and which RecyclerView onEmoteError searches.
     */
    public Fragment hostFragment;
    /**
     * avatarLoaded turns true after the first user wall header avatar request, and nothing here
     * sets it back, so later header binds keep the image already shown. popupPending is true from
     * the moment showExpressionPopup shows the picker until dismissPopup runs, and dismissPopup
     * only closes the window while it is true.
     */
    public boolean avatarLoaded = false, popupPending = false;
    /**
     * One player serves the whole list. playAudio creates it on first use and reuses it after
     * reset. stopAudio releases it and sets it back to null, so any use outside playAudio has to
     * check for null first.
     */
    public MediaPlayer audioPlayer;
    /**
     * Pending uploads drawn between the header and the posts. Its size is the offset every
     * position conversion adds or subtracts, and null or empty counts as zero. Replace it only
     * through setUploadList, so that the base class extraItems stays the same list.
     */
    public List<MoodsContentModel> uploadList;
    /**
     * Created lazily around popupView on the first post row bind, then reused by every row. Its
     * background, focus and touch settings are reapplied on each bind.
     */
    public PopupWindow popupWindow;
    /**
     * Assigned from outside. While it is null, the post more button and the group header more
     * button do nothing.
     */
    public MoodsEditDeletePopupMenu editDeletePopupMenu;
    public RichLinkCache richLinkCache;
    public boolean isLoading;
    /**
     * Inflated once, by the first post row bind that finds it null. The expression buttons and
     * indicators below are looked up in it.
     */
    View popupView;
    ContactDetailsManager contactDetailsManager;
    /**
     * The window location of expressionParent gives the top of the vertical touch band that
     * onExpressionTouch accepts.
     */
    RelativeLayout expressionParent, expressionRowParent;
    /**
     * onExpressionTouch compares the finger's x with the X of the expression buttons and shows the
     * matching indicator, so the order of the buttons in the layout decides which expression a
     * touch picks.
     */
    ImageButton expressionBtnOne, expressionBtnTwo, expressionBtnThree, expressionBtnFour, expressionBtnFive,
            indicatorOne, indicatorTwo, indicatorThree, indicatorFour, indicatorFive;
    /**
     * The 100 ms ticker from startProgressUpdates that moves the seek bar. onPrepared unsubscribes
     * an older one before storing the new one, and pauseAudio and stopAudio unsubscribe it and set
     * it to null.
     */
    Subscription progressSubscription;
    Subscription audioSubscription;
    /**
     * Id of the post whose audio the player holds; empty after a load failure or stopAudio.
     * bindMediaGrid compares it with each row's post id to choose between showing the live
     * position and fetching the file duration.
     */
    String playingAudioId;
    int defaultHeight = 200;
    /**
     * audioPosition is the player position in milliseconds; pauseAudio saves it and resumeAudio
     * seeks to it, while playAudio and stopAudio reset it to 0. audioItemPosition is the adapter
     * position of the row that started playback; onPrepared sets it, and refreshAudioRow and
     * stopAudio rebind that row.
     */
    int audioPosition, audioItemPosition;
    /**
     * popupItemPosition and popupSelection belong to the row that last opened the picker. The
     * picker buttons are shared by all rows, so their click listeners read these fields instead of
     * a row's own values. showExpressionPopup must therefore run before any picker button click,
     * since it is what sets popupSelection.
     */
    int popupItemPosition;
    int[] popupSelection;
    Context context;
    /**
     * Loaded once in the constructor. The audio buttons get these exact instances as backgrounds,
     * and the click handlers in bindMediaGrid test v.getBackground() == audioPlayDrawable by
     * reference. Any other drawable set on that button would therefore be read as the pause state.
     */
    private Drawable audioPlayDrawable, audioPauseDrawable;
    /**
     * After every setter this is the same list as the base class data. Its indices are post
     * indices, which the presenter callbacks use; row positions are these indices shifted by the
     * header and uploadList.
     */
    private List<MoodsActivityModel> postModels;
    /**
     * Created once and handed to every caption's makeExpandable call. The same object is shared by
     * post rows and pending rows for the adapter's whole life.
     */
    private final SparseBooleanArray expandedStates;
    private RecyclerView recyclerView;
    private View parentGroup;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int screenWidth;
    /**
     * Each bind builds a new grid adapter into this field just before calling bindMediaGrid, which
     * reads the field rather than a parameter. Reversing that order would attach the previously
     * bound row's adapter.
     */
    private GridLayoutManagerAdapter mediaGridAdapter;
    /**
     * bindMediaGrid reads it to find a locally stored sticker by tfid, or by fid when tfid is
     * empty.
     */
    private StickersLocalDataSource stickersDataSource;
    /**
     * onPostLongPress uses it for a 100 ms vibration on every expression send.
     */
    Vibrator vibrator;

    long lastTimestamp;

    /**
     * The adapter starts with no posts; setPosts supplies them. The presenter is injected before
     * anything can call it, and the drawables, handler and caches are set up here once for all
     * rows.
     */
    public MoodsPostsAdapter(Context context, boolean hasHeader, Fragment fragment, RecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        // A null data list with the header flag, so getPostsCount reports 0 until setPosts runs.
        super(null, hasHeader);
        layoutInflater = LayoutInflater.from(context);

        // The module receives this adapter, which gives the injected presenter its way back to the
        // list. presenter is null until this call returns.
        DaggerMoodsPostsAdapterComponent.builder()
                .moodsPostsAdapterModule(new MoodsPostsAdapterModule(this))
                .build().inject(this);

        this.hostFragment = fragment;
        postModels = null;

        this.context = context;
        audioPlayDrawable = ContextCompat.getDrawable(context, 2131232717);
        audioPauseDrawable = ContextCompat.getDrawable(context, 2131232716);

        postHandler = new Handler();

        expandedStates = new SparseBooleanArray();
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;

        richLinkCache = RichLinkCache.getInstance();

        screenWidth = Common.scaleWidth(VoopeeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels);
        vibrator = (Vibrator) VoopeeApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        stickersDataSource = StickersLocalDataSource.Companion.getInstance(context);
    }

    /**
     * Static, so listeners can call it without the adapter. The model is passed as its toString
     * text, so whatever reads the bundle must parse that form; a null model leaves the key out.
     * The manager comes from the current HalfPriceAndroidClientActivity instance, which must
     * exist.
     */
    private static void goToExpressionList(String postId, MoodsActivityModel activityModel) {
        Log.d(logTag, "goToExpressionList: " + logTag);
        Bundle bundle = new Bundle();
        bundle.putString("postId", postId);
        if (activityModel != null) {
            bundle.putString("oldMoodsActivityModel", activityModel.toString());
        }
        HalfPriceAndroidClientActivity.getInstance().moodsManager.showExpressionList(bundle);
    }

    /**
     * position is the post index (postsPos from the bind), not the adapter row. For example, row 4
     * with a header and one upload opens index 2. Both models must be non-null, since their
     * toString text is sent. Without a host fragment, a new MoodsViewPostActivity gets the values
     * as extras. With a host, MoodsManager shows the post from a bundle, and a group wall host
     * adds its four group fields.
     */
    void goToViewPost(int position, String postId, MoodsActivityModel activityModel, MoodsPostModel postModel) {
        if (hostFragment == null) {
            Intent intent = new Intent(context, MoodsViewPostActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("postId", postId);
            intent.putExtra("moodsActivityModel", activityModel.toString());
            intent.putExtra("moodsPostModel", postModel.toString());
            context.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("postId", postId);
            bundle.putString("moodsActivityModel", activityModel.toString());
            bundle.putString("moodsPostModel", postModel.toString());
            if (hostFragment instanceof MoodsGroupWallFragment) {
                bundle.putString("groupName", ((MoodsGroupWallFragment) hostFragment).groupName);
                bundle.putString("groupId", ((MoodsGroupWallFragment) hostFragment).groupId);
                bundle.putString("groupDesc", ((MoodsGroupWallFragment) hostFragment).groupDesc);
                bundle.putString("groupImg", ((MoodsGroupWallFragment) hostFragment).groupImg);
            }
            HalfPriceAndroidClientActivity.getInstance().moodsManager.showViewPost(bundle, false);
        }
    }

    /**
     * Same routing and extras as goToViewPost plus a true showKeyboard flag. The comment button
     * uses this path, while every other tap on a post uses goToViewPost.
     */
    private void goToViewPostWithKeyboard(int position, String postId, MoodsActivityModel activityModel, MoodsPostModel postModel) {
        if (hostFragment == null) {
            Intent intent = new Intent(context, MoodsViewPostActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("postId", postId);
            intent.putExtra("moodsActivityModel", activityModel.toString());
            intent.putExtra("moodsPostModel", postModel.toString());
            intent.putExtra("showKeyboard", true);
            context.startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("postId", postId);
            bundle.putString("moodsActivityModel", activityModel.toString());
            bundle.putString("moodsPostModel", postModel.toString());
            bundle.putBoolean("showKeyboard", true);
            if (hostFragment instanceof MoodsGroupWallFragment) {
                bundle.putString("groupName", ((MoodsGroupWallFragment) hostFragment).groupName);
                bundle.putString("groupId", ((MoodsGroupWallFragment) hostFragment).groupId);
                bundle.putString("groupDesc", ((MoodsGroupWallFragment) hostFragment).groupDesc);
                bundle.putString("groupImg", ((MoodsGroupWallFragment) hostFragment).groupImg);
            }
            HalfPriceAndroidClientActivity.getInstance().moodsManager.showViewPost(bundle, false);
        }
    }

    /**
     * Continues a paused clip. Audio focus must be granted and the player must exist, otherwise
     * nothing happens. It seeks to the millisecond position pauseAudio saved and starts a fresh
     * ticker; the old one was already cleared by pauseAudio.
     */
    private void resumeAudio(SeekBar audioSeekBar, TextView audioDuration) {
        if (MoodsFileUtils.requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED && audioPlayer != null) {
            audioPlayer.seekTo(audioPosition);
            audioPlayer.start();
            progressSubscription = startProgressUpdates(audioPlayer, audioSeekBar, audioDuration);
        }
    }

    /**
     * Loads and starts a post's audio in the shared player. Focus is requested first, and the
     * whole call does nothing if focus is refused. The listeners are installed on the main thread
     * right after the loading thread starts. The seek bar listener converts between bar units and
     * milliseconds at 100 ms per step.
     */
    private void playAudio(final SeekBar audioSeekBar, String postId, String audioUrl, final TextView audioDuration,
            final View audioRow, final int position) {
        if (MoodsFileUtils.requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // Server-side ids are turned into a full URL under SettingsProvider.DFS_URL, while
            // content URIs are played as given. For example, an id "a1b2" becomes DFS_URL +
            // "/a1b2".
            if (!audioUrl.contains("content://")) {
                audioUrl = SettingsProvider.DFS_URL + "/" + audioUrl;
            }
            audioSeekBar.setProgress(0);
            // Clears the bar and shows a fixed string resource in the duration view while the new
            // clip loads.
            audioDuration.setText(StringUtils.getString(2131625226));

            // When another post was playing, its row is rebound so that its button goes back to
            // the play drawable. audioItemPosition still names that earlier row here, because
            // onPrepared only moves it to the new row later. By the time the rebind runs,
            // playingAudioId already holds the new post.
            if (!TextUtils.isEmpty(playingAudioId) && !playingAudioId.equals(postId)) {
                refreshAudioRow(audioRow);
            }

            if (audioPlayer == null) {
                audioPlayer = new MediaPlayer();
            }

            // Set before loading finishes, so bindMediaGrid already treats this post as the
            // playing one. The saved position restarts at 0.
            playingAudioId = postId;
            audioPosition = 0;

            final String finalUrl = audioUrl;
            // reset, setDataSource and prepareAsync run off the main thread; prepareAsync returns
            // at once and onPrepared fires later. On any exception, postHandler returns to the
            // main thread, which clears playingAudioId, releases focus and rebinds the row so it
            // shows the idle play state.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        audioPlayer.reset();
                        audioPlayer.setDataSource(finalUrl);
                        audioPlayer.prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                        postHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playingAudioId = "";
                                MoodsFileUtils.releaseAudio();
                                notifyItemChanged(position);
                            }
                        });
                    }
                }
            }).start();

            // Runs when the clip is ready. It records the row for later refreshes, starts
            // playback, and replaces the ticker only after stopping the previous one, so a single
            // ticker updates the views.
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioItemPosition = position;
                    mp.start();
                    if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
                        progressSubscription.unsubscribe();
                    }
                    progressSubscription = startProgressUpdates(audioPlayer, audioSeekBar, audioDuration);
                }
            });

            // At the end, the bar and saved position return to 0 and the row is rebound.
            // playingAudioId is kept, so the rebind shows this post as current at position 0, with
            // max set from the duration.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    audioSeekBar.setProgress(0);
                    audioPosition = 0;
                    refreshAudioRow(audioRow);
                }
            });

            // On a player error, playback is paused and the position recorded. Returning false
            // tells MediaPlayer the error was not handled, so it also calls the completion
            // listener above.
            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    pauseAudio();
                    return false;
                }
            });

            audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Releasing the thumb seeks only while the player is playing. The bar counts
                // tenths of a second, so progress 250 seeks to 25,000 ms.
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (audioPlayer != null && audioPlayer.isPlaying()) {
                        audioPlayer.seekTo(seekBar.getProgress() * 100);
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioPlayer != null) {
                            audioPlayer.seekTo(progress * 100);
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the expression picker above the row's bottomLine. dismissPopup runs first and clears
     * popupPending, so the picker opens whenever the window exists and is not showing. The row's
     * position and selection array are stored for the shared buttons, and touches on the window
     * are routed to onExpressionTouch for this row.
     */
    void showExpressionPopup(final ItemViewHolder itemViewHolder, final int position, final int[] currentPosition) {
        dismissPopup();
        if (popupWindow != null && !popupWindow.isShowing() && !popupPending) {
            popupPending = true;
            popupItemPosition = position;
            popupSelection = currentPosition;
            int[] location = new int[2];
            itemViewHolder.bottomLine.getLocationInWindow(location);
            View rootView = itemViewHolder.bottomLine.getRootView();
            // Chooses the vertical offset. When the line's window y, run through dpToPixels, is at
            // most dpToPixels(300), the picker sits 25 dp above the line; otherwise it sits 95 dp
            // above. Gravity 0 makes x and y plain offsets from the window's top left.
            if (Utils.dpToPixels((float) location[1]) <= Utils.dpToPixels(300.0F)) {
                popupWindow.showAtLocation(rootView, 0, location[0], location[1] - Utils.dpToPixels(25.0F));
            } else {
                popupWindow.showAtLocation(rootView, 0, location[0], location[1] - Utils.dpToPixels(95.0F));
            }
            // The interceptor sees each touch on the window first. Because onExpressionTouch
            // returns false, the window still handles the touch normally afterwards, so clicks on
            // the picker buttons still reach their listeners.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return onExpressionTouch(itemViewHolder, position, motionEvent, currentPosition);
                }
            });
        } else {
            dismissPopup();
        }
    }

    // highlights the expression under the finger and sends it when the finger is lifted
    boolean onExpressionTouch(ItemViewHolder itemViewHolder, int position, MotionEvent event, int[] currentPosition) {
        // Turns a finger position into a choice from 0 to 5 in currentPosition[0], where 0 means
        // none. A touch counts only inside a band from 30 px above the top of expressionParent to
        // 120 px below it. Within that band, the gap between button X positions that holds x
        // decides the choice. Down and move use the same rules, and up or cancel commits.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int[] location = new int[2];
        expressionParent.getLocationInWindow(location);
        int top = location[1];
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Band check example: with top at 700, y from 670 to 820 is inside. Any y above
                // 670 or below 820 falls through to clearing the choice and closing the picker.
                if (y >= top - 30) {
                    top += 120;
                    if (y <= top) {
                        // Anything right of the fifth button's X plus 100 px means no choice: the
                        // indicators hide but the picker stays open.
                        if (x > (int) expressionBtnFive.getX() + 100) {
                            currentPosition[0] = 0;
                            hideExpressionButtons();
                            break;
                        }
                        // Each range is open on the left and closed on the right, between
                        // neighbouring button X values. With buttons two to five at 120, 240, 360
                        // and 480: x = 200 picks 2, x = 240 still picks 2, and x = 500 picks 5. An
                        // x of 0 or less matches nothing and keeps the previous choice and
                        // indicator.
                        if (x > 0 && x <= (int) expressionBtnTwo.getX()) {
                            currentPosition[0] = 1;
                            hideExpressionButtons();
                            indicatorOne.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnTwo.getX() && x <= (int) expressionBtnThree.getX()) {
                            currentPosition[0] = 2;
                            hideExpressionButtons();
                            indicatorTwo.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnThree.getX() && x <= (int) expressionBtnFour.getX()) {
                            currentPosition[0] = 3;
                            hideExpressionButtons();
                            indicatorThree.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnFour.getX() && x <= (int) expressionBtnFive.getX()) {
                            currentPosition[0] = 4;
                            hideExpressionButtons();
                            indicatorFour.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnFive.getX() && x <= (int) expressionBtnFive.getX() + 100) {
                            currentPosition[0] = 5;
                            hideExpressionButtons();
                            indicatorFive.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                // Reached only when y is outside the band. It clears the choice and closes the
                // picker, so sliding off vertically cancels the selection.
                hideExpressionButtons();
                currentPosition[0] = 0;
                dismissPopup();
                break;
            // Lifting or cancelling sends a choice of 1 to 5: the row icon changes at once, before
            // any server answer, and onPostLongPress sends the value for this row. A choice of 0
            // sends nothing. In every case the indicators hide and the picker closes.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentPosition[0] != 0) {
                    setExpressionIcon(itemViewHolder, currentPosition[0]);
                    onPostLongPress(currentPosition[0], position);
                }
                hideExpressionButtons();
                dismissPopup();
                break;
            // Moving repeats the down rules, so the indicator follows the finger across the
            // buttons.
            case MotionEvent.ACTION_MOVE:
                if (y >= top - 30) {
                    top += 120;
                    if (y <= top) {
                        if (x > (int) expressionBtnFive.getX() + 100) {
                            hideExpressionButtons();
                            currentPosition[0] = 0;
                            break;
                        }
                        if (x > 0 && x <= (int) expressionBtnTwo.getX()) {
                            currentPosition[0] = 1;
                            hideExpressionButtons();
                            indicatorOne.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnTwo.getX() && x <= (int) expressionBtnThree.getX()) {
                            currentPosition[0] = 2;
                            hideExpressionButtons();
                            indicatorTwo.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnThree.getX() && x <= (int) expressionBtnFour.getX()) {
                            currentPosition[0] = 3;
                            hideExpressionButtons();
                            indicatorThree.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnFour.getX() && x <= (int) expressionBtnFive.getX()) {
                            currentPosition[0] = 4;
                            hideExpressionButtons();
                            indicatorFour.setVisibility(View.VISIBLE);
                            break;
                        }
                        if (x > (int) expressionBtnFive.getX() && x <= (int) expressionBtnFive.getX() + 100) {
                            currentPosition[0] = 5;
                            hideExpressionButtons();
                            indicatorFive.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
                hideExpressionButtons();
                currentPosition[0] = 0;
                dismissPopup();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Margins are in pixels. The call also forces left and right to 16 and bottom to 0. Views
     * whose layout params are not margin params are left untouched.
     */
    private static void setViewTopMargin(View view, int topMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(16, topMargin, 16, 0);
            view.requestLayout();
        }
    }

    /**
     * Records the parent ViewGroup and replaces contactDetailsManager for every new holder. The
     * row is inflated without attaching to the parent, because RecyclerView adds it itself.
     */
    @Override
    protected final RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        parentGroup = parent;
        View view = layoutInflater.inflate(2131427567, parent, false);
        contactDetailsManager = new ContactDetailsManager();
        return new ItemViewHolder(view, context);
    }

    /**
     * When header or pending holders are recycled, their Glide loads into the avatar and imageSet
     * are cancelled, so a late result does not land in a reused view. Post row holders are not
     * cleared here.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (!(holder instanceof ItemViewHolder)) {
            if (holder instanceof HeaderViewHolderUserWall) {
                HeaderViewHolderUserWall userWallHolder = (HeaderViewHolderUserWall) holder;
                GlideApp.with(context).clear(userWallHolder.imageProfile);
            } else if (holder instanceof PendingViewHolder) {
                PendingViewHolder pendingViewHolder = (PendingViewHolder) holder;
                GlideApp.with(context).clear(pendingViewHolder.imageSet);
            }
        }
    }

    /**
     * Dispatches on the holder class. Post rows, the user or group header, the footer and pending
     * upload rows each have their own branch; any other holder is left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // The call and message icons are reset first, outside the try, so they update even
            // when the rest of the bind fails.
            if (itemViewHolder.postCall != null) {
                itemViewHolder.postCall.setImageResource(Common.getCallIconRes());
            }
            if (itemViewHolder.postSms != null) {
                itemViewHolder.postSms.setImageResource(Common.getSmsIconRes());
            }

            // Everything from reading the item to the broadcast controls sits in one try. An
            // exception stops the bind there and is logged, leaving the remaining views as an
            // earlier bind left them. The expression section below still runs afterwards.
            try {
                final MoodsActivityModel activityModel = getItem(position);

                if (activityModel != null && activityModel.getPost() != null) {
                    final MoodsPostModel postModel = activityModel.getPost();
                    MoodsDataModel moodsDataModel = postModel.getData();
                    MoodsBodyModel moodsBodyModel = moodsDataModel.getMoodsBodyModel();
                    MoodsSourceContentModel moodsSourceContentModel = moodsBodyModel.getMoodsSourceContentModel();
                    Log.d(logTag, "prepareRow moodsSourceContentModel:: " + moodsSourceContentModel);
                    final String userId = postModel.getUser();
                    String myPhoto = "";
                    final String userName;

                    // Own posts take the name from ContactDetailsManager.getMyContactName and keep
                    // the stored profile photo URL in myPhoto, which later wins over every other
                    // photo source. Other users' names come from getOthersContactName, given the
                    // post's first and last name.
                    if (ContactDetailsManager.isMe(userId)) {
                        Common.getPrefs().getMyInfo();
                        userName = ContactDetailsManager.getMyContactName(userId);
                        myPhoto = Common.getPrefs().getMyPhotoUrl();
                    } else {
                        userName = ContactDetailsManager.getOthersContactName(logTag, userId, postModel.getFirstName(), postModel.getLastName());
                    }

                    setPresenceIcon(userId, itemViewHolder.userPresence);

                    final int postsPos;

                    // Converts the row position to the post index. Example: with a header and two
                    // pending uploads, row 5 is post 5 - 2 - 1 = 2; with no header and no uploads
                    // the two are equal. The listeners below capture this value, so a row must be
                    // rebound when rows above it move.
                    if (hasHeader) {
                        if (uploadList != null && uploadList.size() > 0) {
                            postsPos = position - uploadList.size() - 1;
                        } else {
                            postsPos = position - 1;
                        }
                    } else {
                        if (uploadList != null && uploadList.size() > 0) {
                            postsPos = position - uploadList.size();
                        } else {
                            postsPos = position;
                        }
                    }

                    List<MoodsMediaModel> mediaModelList = moodsBodyModel.getMoodsMediaModel();
                    final String sourceId = postModel.getUser();
                    final String postId = postModel.getId();

                    // The caption is normalized and trimmed. If normalizeText throws
                    // IllegalArgumentException, the raw text is only trimmed. A null caption stays
                    // null and counts as empty below.
                    String postContent = moodsDataModel.getMoodsBodyModel().getTxt();
                    if (postContent != null) {
                        try {
                            postContent = MoodsStringUtil.normalizeText(moodsDataModel.getMoodsBodyModel().getTxt()).trim();
                        } catch (IllegalArgumentException e) {
                            postContent = moodsDataModel.getMoodsBodyModel().getTxt().trim();
                        }
                    }

                    // Looks the author up in ContactManager.contactsMap by normalized number. Only
                    // an entry with a display name yields its contact id; anything else, including
                    // an exception, leaves "-1".
                    String contactId = "-1";

                    try {
                        contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getContactId() : "-1";
                    } catch (Exception e) {
                    }

                    // Photo sources in order: the post's photoUrl, then the Contacts content URI
                    // when a contact id was found (id "57" gives that URI with 57 appended), and
                    // otherwise the literal "-1". AvatarManager receives the result together with
                    // the same contact id.
                    String userPhoto = !TextUtils.isEmpty(postModel.getPhotoUrl()) ? postModel.getPhotoUrl()
                            : !contactId.equals("-1")
                            ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId).longValue()).toString()
                            : contactId;

                    int numberOfComments = postModel.getCommentCount();
                    int numberOfEmotes = postModel.getEmoteCount();
                    long timeStamp = postModel.getCreatedTs();
                    postModel.getUpdatedTs();

                    // Tapping the photo or the name opens the author's wall through MoodsManager,
                    // passing the number, the name (or userId when the name is empty) and the
                    // post's photo URL.
                    itemViewHolder.userPhoto.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("number", sourceId);
                            bundle.putString("name", !TextUtils.isEmpty(userName) ? userName : userId);
                            bundle.putString("photo", postModel.getPhotoUrl());
                            HalfPriceAndroidClientActivity.getInstance().moodsManager.showUserWall(bundle);
                            return false;
                        }
                    });

                    itemViewHolder.userName.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("number", sourceId);
                            bundle.putString("name", !TextUtils.isEmpty(userName) ? userName : userId);
                            bundle.putString("photo", postModel.getPhotoUrl());
                            HalfPriceAndroidClientActivity.getInstance().moodsManager.showUserWall(bundle);
                            return false;
                        }
                    });

                    if (itemViewHolder.contentMessage != null) {
                        if (!TextUtils.isEmpty(postContent)) {
                            itemViewHolder.captionParent.setVisibility(View.VISIBLE);
                            // The expandable caption gets the post index rather than the row,
                            // along with the ids, both models, the shared expandedStates and this
                            // adapter.
                            itemViewHolder.contentMessage.makeExpandable(hostFragment, expandedStates, this, postsPos, postId, activityModel, postModel, postContent, itemViewHolder);

                            if (Regex.containsUrl(postContent)) {
                                if (moodsSourceContentModel != null) {
                                    itemViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                                } else {
                                    itemViewHolder.moodsRichLink.setVisibility(View.GONE);
                                }
                            } else {
                                itemViewHolder.moodsRichLink.setVisibility(View.GONE);
                            }
                            if (moodsSourceContentModel != null) {
                                itemViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                            } else {
                                itemViewHolder.moodsRichLink.setVisibility(View.GONE);
                            }

                        } else {
                            itemViewHolder.captionParent.setVisibility(View.GONE);
                            if (moodsSourceContentModel != null) {
                                itemViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                            } else {
                                itemViewHolder.moodsRichLink.setVisibility(View.GONE);
                            }
                        }
                    }

                    // This block runs for every post after the caption branch above. Whether the
                    // rich link card ends up shown therefore depends only on the post's source
                    // content model and its final URL.
                    if (moodsSourceContentModel != null)
                        itemViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                    else {
                        itemViewHolder.moodsRichLink.setVisibility(View.GONE);
                    }

                    if (itemViewHolder.userName != null) {
                        // Uses the trimmed name when it has any non-blank text. Otherwise a string
                        // resource is formatted with the last four characters of userId, so
                        // "user123456" gives "3456". userId needs at least four characters for
                        // that substring.
                        itemViewHolder.userName.setText(!TextUtils.isEmpty(userName) &&
                                !TextUtils.isEmpty(userName.trim()) ?
                                userName.trim() : String.format(StringUtils.getString(2131625250), userId.substring(userId.length() - 4)));
                    }

                    // Own posts hide the call and message buttons. Both numbers pass through
                    // normalizeNumber before they are compared.
                    if (itemViewHolder.postSms != null && itemViewHolder.postCall != null) {
                        if (StringUtils
                                .normalizeNumber(userId)
                                .equals(StringUtils
                                        .normalizeNumber(Common.getPrefs().getMyNumber()))) {
                            itemViewHolder.postSms.setVisibility(View.GONE);
                            itemViewHolder.postCall.setVisibility(View.GONE);

                        } else {

                            // On a user wall the row buttons stay hidden as well. Elsewhere their
                            // icons are refreshed and both buttons are shown.
                            if (hostFragment == null || !(hostFragment instanceof MoodsUserWallFragment)) {
                                itemViewHolder.postCall.setImageResource(Common.getCallIconRes());
                                itemViewHolder.postSms.setImageResource(Common.getSmsIconRes());
                                itemViewHolder.postSms.setVisibility(View.VISIBLE);
                                itemViewHolder.postCall.setVisibility(View.VISIBLE);
                            } else {
                                itemViewHolder.postSms.setVisibility(View.GONE);
                                itemViewHolder.postCall.setVisibility(View.GONE);
                            }

                            // rl_contact shows only when the author is a saved contact with a
                            // display name, using the same lookup as above.
                            if (!StringUtils.normalizeNumber(userId).equals(StringUtils.normalizeNumber(Common.getPrefs().getMyNumber()))) {
                                contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                        ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getContactId() : "-1";

                                if (contactId.equals("-1")) {
                                    itemViewHolder.rl_contact.setVisibility(View.GONE);
                                } else {
                                    itemViewHolder.rl_contact.setVisibility(View.VISIBLE);
                                }
                            }

                            // Call dials the author's number. Message passes the number along with
                            // the drawable currently shown in the author's photo.
                            itemViewHolder.postCall.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                                @Override
                                public final boolean onGuardedClick(View v) {
                                    Common.doCall(sourceId);
                                    return false;
                                }
                            });

                            itemViewHolder.postSms.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                                @Override
                                public final boolean onGuardedClick(View v) {
                                    Common.doText(userId,
                                            itemViewHolder.userPhoto
                                                    .getDrawable());
                                    return false;
                                }
                            });
                        }
                    }

                    PercentRelativeLayout postSummary = itemViewHolder.postSummaryCount;

                    // Controls the summary row and bottom line spacing. With neither comments nor
                    // expressions, the summary is hidden; the line's top margin is 0 when the
                    // first media item is an image, a video or has no content type, and 8
                    // otherwise. The same margin rule applies with comments but no expressions.
                    // Any expression count shows the summary with margin 0.
                    if (numberOfComments == 0 && numberOfEmotes == 0) {
                        itemViewHolder.postSummaryCount.setVisibility(View.GONE);

                        if (mediaModelList != null && mediaModelList.size() > 0 && (TextUtils.isEmpty(mediaModelList.get(0).getCt()) ||
                                mediaModelList.get(0).getCt().contains("image") ||
                                mediaModelList.get(0).getCt().contains("video"))) {

                            setViewTopMargin(itemViewHolder.bottomLine, 0);
                        } else {
                            setViewTopMargin(itemViewHolder.bottomLine, 8);
                        }
                    } else {
                        itemViewHolder.bottomLine.setVisibility(View.VISIBLE);

                        if (numberOfComments > 0 &&
                                numberOfEmotes == 0) {
                            itemViewHolder.postSummaryCount.setVisibility(View.GONE);

                            if (mediaModelList != null && mediaModelList.size() > 0 && (TextUtils.isEmpty(mediaModelList.get(0).getCt()) ||
                                    mediaModelList.get(0).getCt().contains("image") ||
                                    mediaModelList.get(0).getCt().contains("video"))) {

                                setViewTopMargin(itemViewHolder.bottomLine, 0);
                            } else {
                                setViewTopMargin(itemViewHolder.bottomLine, 8);
                            }
                        } else {
                            itemViewHolder.postSummaryCount.setVisibility(View.VISIBLE);
                            setViewTopMargin(itemViewHolder.bottomLine, 0);
                        }
                    }

                    // build comments display
                    if (itemViewHolder.commentsSummary != null) {
                        // Shows at most the first two comments of the activity's list, after
                        // MoodsSortUtil.sortComments; a null list becomes empty. A new
                        // MoodsCommentsAdapter and layout manager are built on every bind and
                        // tagged with the post index. The comments adapter gets a header when the
                        // post has more than two comments in total.
                        if (numberOfComments > 0) {
                            List commentModels = activityModel.getCommentList();
                            if (commentModels == null) {
                                commentModels = new ArrayList<>();
                            } else {
                                MoodsSortUtil.sortComments(commentModels);
                            }

                            // subList is a view on the first two entries. For example, five loaded
                            // comments show entries 0 and 1.
                            if (commentModels.size() > 2) {
                                commentModels = commentModels.subList(0, 2);
                            }

                            // The comment button icon depends on whether getMyComment is set. A
                            // post with no comments uses the second icon.
                            if (activityModel.getMyComment() != null) {
                                itemViewHolder.btnComment.setImageResource(2131232705);
                            } else {
                                itemViewHolder.btnComment.setImageResource(2131232704);
                            }

                            if (itemViewHolder.commentsRecyclerView != null) {
                                itemViewHolder.commentsDivider.setVisibility(View.GONE);

                                MoodsCommentsAdapter commentsAdapter = new MoodsCommentsAdapter(context, hostFragment, commentModels, false, MoodsPostsAdapter.class);

                                CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(context);
                                layoutManager.setItemPrefetchEnabled(true);
                                layoutManager.setInitialPrefetchItemCount(2);
                                layoutManager.setAutoMeasureEnabled(true);

                                itemViewHolder.commentsRecyclerView.setLayoutManager(layoutManager);
                                commentsAdapter.activityModel = activityModel;
                                commentsAdapter.postModel = postModel;
                                commentsAdapter.sourceId = postId;
                                commentsAdapter.position = postsPos;

                                if (numberOfComments > 2) {
                                    commentsAdapter.hasHeader = true;
                                }

                                itemViewHolder.commentsRecyclerView.setAdapter(commentsAdapter);
                                itemViewHolder.commentsRecyclerView.setVisibility(View.VISIBLE);
                            }
                            // commentsSummary is hidden in both branches; the comment previews
                            // appear through the nested list.
                            itemViewHolder.commentsSummary.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.btnComment.setImageResource(2131232704);
                            itemViewHolder.commentsDivider.setVisibility(View.GONE);
                            itemViewHolder.commentsSummary.setVisibility(View.GONE);

                            if (itemViewHolder.commentsRecyclerView != null) {
                                itemViewHolder.commentsRecyclerView.setVisibility(View.GONE);
                            }
                        }
                    }

                    // set emote summary display
                    if (itemViewHolder.emoteSummary != null) {
                        // Builds the expression summary text. myEmoteName is set only when
                        // getMyEmote is a non-empty id other than "0". followerEmoteName is set
                        // only when the activity carries followee expressions, taken from the
                        // first entry. Name parts that are null or the literal text "null" or
                        // "(null)" are skipped.
                        if (numberOfEmotes == 0) {
                            itemViewHolder.emoteSummary.setVisibility(View.GONE);
                        } else {
                            String myEmoteId = activityModel.getMyEmote();
                            String myEmoteName = "";
                            String followerEmoteName = "";

                            // My display name is the MyInfo first name plus a space, then the
                            // MyInfo last name. When the last name is missing, the contact display
                            // name for my number, or the number itself, takes its place.
                            if (!TextUtils.isEmpty(myEmoteId) && !myEmoteId.equals("0")) {
                                MyInfo myInfo = Common.getPrefs().getMyInfo();
                                String myNumber = Common.getPrefs().getMyNumber();

                                myEmoteName = (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() + " " : "") +
                                        (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getDisplayName() != null
                                                ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getDisplayName().toString()
                                                : myNumber));
                            }

                            String emoteSum = String.valueOf(numberOfEmotes);

                            if (activityModel.getMoodsFolloweeEmoteModel() != null && activityModel.getMoodsFolloweeEmoteModel().size() > 0) {
                                MoodsFolloweeEmoteModel followerEmoteModel = activityModel.getMoodsFolloweeEmoteModel().get(0);
                                String followerNumber = followerEmoteModel.getUser();

                                followerEmoteName = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(followerNumber)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(followerNumber)).getDisplayName() != null
                                        ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(followerNumber)).getDisplayName().toString()
                                        : (followerEmoteModel.getFirstName() != null && !followerEmoteModel.getFirstName().equals("null") && !followerEmoteModel.getFirstName().equals("(null)") ? followerEmoteModel.getFirstName() + " " : "") + (followerEmoteModel.getLastName() != null && !followerEmoteModel.getLastName().equals("null") && !followerEmoteModel.getLastName().equals("(null)") ? followerEmoteModel.getLastName() : followerNumber);
                            }

                            // emoteIndex counts the expressions not already named. Example: 6
                            // expressions with mine and one followee's named gives 6 - 1 - 1 = 4.
                            // The text becomes the fixed lead string, the followee's name, the
                            // joining word, 4, and the word used for counts other than one.
                            int emoteIndex = 0;

                            if (!TextUtils.isEmpty(myEmoteName)) {
                                emoteIndex = numberOfEmotes - 1;
                            } else {
                                emoteIndex = numberOfEmotes;
                            }

                            if (!TextUtils.isEmpty(followerEmoteName)) {
                                emoteIndex--;
                            }

                            // There are four outcomes: both names, only mine, only a followee's,
                            // or neither. With neither, the text stays the bare count. With only
                            // my expression and a total of 1, emoteIndex is 0 and the text is my
                            // own name rather than the lead string.
                            if (!TextUtils.isEmpty(myEmoteName) && !TextUtils.isEmpty(followerEmoteName)) {
                                if (emoteIndex > 0) {
                                    emoteSum = StringUtils.getString(2131625570) + ", " + followerEmoteName + " " + StringUtils.getString(2131624043) + " " + emoteIndex + (emoteIndex == 1 ? " " + StringUtils.getString(2131624914) : " " + StringUtils.getString(2131624915));
                                } else {
                                    emoteSum = StringUtils.getString(2131625570) + " " + StringUtils.getString(2131624043) + " " + followerEmoteName;
                                }
                            } else if (!TextUtils.isEmpty(myEmoteName) && TextUtils.isEmpty(followerEmoteName)) {
                                if (emoteIndex > 0) {
                                    emoteSum = StringUtils.getString(2131625570) + " " + StringUtils.getString(2131624043) + " " + emoteIndex + (emoteIndex == 1 ? " " + StringUtils.getString(2131624914) : " " + StringUtils.getString(2131624915));
                                } else {
                                    emoteSum = myEmoteName;
                                }
                            } else if (TextUtils.isEmpty(myEmoteName) && !TextUtils.isEmpty(followerEmoteName)) {
                                if (emoteIndex > 0) {
                                    emoteSum = followerEmoteName + " " + StringUtils.getString(2131624043) + " " + emoteIndex + (emoteIndex == 1 ? " " + StringUtils.getString(2131624914) : " " + StringUtils.getString(2131624915));
                                } else {
                                    emoteSum = followerEmoteName;
                                }
                            }

                            itemViewHolder.emoteSummary.setVisibility(View.VISIBLE);
                            itemViewHolder.emoteSummary.setText(emoteSum);
                        }
                    }

                    // myPhoto is filled only for own posts and takes priority over userPhoto; the
                    // contact id is passed along with it.
                    AvatarManager.setAvatar(itemViewHolder.userPhoto,
                            !TextUtils.isEmpty(myPhoto) ? myPhoto : userPhoto, contactId);

                    String timeAgo = MoodsDateUtil.formatDate(timeStamp);

                    itemViewHolder.timeStamp.setText(timeAgo);

                    // The grid adapter gets the adapter row position, not the post index, and the
                    // author name, or userId when the name is blank. bindMediaGrid then reads it
                    // from mediaGridAdapter.
                    if (itemViewHolder.gridCardView != null) {
                        mediaGridAdapter = new GridLayoutManagerAdapter(HalfPriceAndroidClientActivity.getInstance(), hostFragment,
                                !TextUtils.isEmpty(userName) &&
                                        !TextUtils.isEmpty(userName.trim()) ?
                                        userName : userId, mediaModelList, false, position, postId, activityModel, postModel);
                        bindMediaGrid(itemViewHolder, position, postId, mediaModelList);
                    }

                    parentGroup.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                            return false;
                        }
                    });

                    // The name header, audio duration, caption area and sticker pane all open the
                    // post through goToViewPost, using the post index captured at this bind.
                    itemViewHolder.postNameParent.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                            return false;
                        }
                    });

                    itemViewHolder.audioDuration.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                            return false;
                        }
                    });

                    itemViewHolder.post_caption_parent.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                            return false;
                        }
                    });

                    // The list's seek bar cannot be dragged: returning true consumes every touch
                    // before the SeekBar sees it, and a finger lift opens the post instead.
                    itemViewHolder.audioProgress.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                goToViewPost(postsPos, postId, activityModel, postModel);
                            }
                            return true;
                        }
                    });

                    itemViewHolder.stickerParent.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                            return false;
                        }
                    });

                    // The expression strip, each expression icon and the summary text all open the
                    // expression list for this post.
                    itemViewHolder.linearExpressions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.emoteHeart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.emoteSmile.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.emoteLaugh.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.emoteSad.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.emoteWow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    itemViewHolder.commentsSummary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToViewPost(postsPos, postId, activityModel, postModel);
                        }
                    });

                    itemViewHolder.emoteSummary.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToExpressionList(postId, activityModel);
                        }
                    });

                    // The comment button is the only path here that opens the post with the
                    // keyboard flag.
                    itemViewHolder.btnComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToViewPostWithKeyboard(postsPos, postId, activityModel, postModel);
                        }
                    });

                    // The more button needs both a host fragment and a menu. The menu gets the
                    // post index and the host's class.
                    itemViewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (hostFragment != null && editDeletePopupMenu != null) {
                                editDeletePopupMenu.showMenu(v, postsPos, postId, activityModel, hostFragment.getClass(), postModel);
                            }
                        }
                    });

                    // broadcast posts hide the comment and expression controls
                    if (postModel.getBroadcast() == 0) {
                        // Controls shown for non-broadcast posts. The counts are read again from
                        // the post: the summary hides when there are no expressions, and the
                        // comment area shows only when there is at least one comment. Any
                        // broadcast value other than 0 hides them all; onEmoteError sets it to 1
                        // when the server answers 405.
                        int numberOfC = postModel.getCommentCount();
                        int numberOfE = postModel.getEmoteCount();

                        if (numberOfC == 0 && numberOfE == 0
                                || (numberOfC > 0 && numberOfE == 0)) {
                            itemViewHolder.postSummaryCount.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.postSummaryCount.setVisibility(View.VISIBLE);
                        }

                        if (numberOfC > 0) {
                            itemViewHolder.ll_CommentsParent.setVisibility(View.VISIBLE);
                        } else {
                            itemViewHolder.ll_CommentsParent.setVisibility(View.GONE);
                        }
                        itemViewHolder.btnComment.setVisibility(View.VISIBLE);
                        itemViewHolder.btnExpression.setVisibility(View.VISIBLE);
                        itemViewHolder.commentsRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.postSummaryCount.setVisibility(View.GONE);
                        itemViewHolder.btnComment.setVisibility(View.GONE);
                        itemViewHolder.btnExpression.setVisibility(View.GONE);
                        itemViewHolder.ll_CommentsParent.setVisibility(View.GONE);
                        itemViewHolder.commentsRecyclerView.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            MoodsActivityModel activityModel = getItem(position);
            MoodsEmoteListModel emoteListModel = activityModel.getEmoteList();
            // A one-element array, so the toggle, the picker buttons and the popup touch handler
            // all change the same selection for this row. It starts from getMyEmote(): 0 means
            // none and 1 to 5 an expression, and a missing or empty value counts as 0. Any other
            // stored value must be a decimal string.
            final int[] currentPosition = {!TextUtils.isEmpty(activityModel.getMyEmote()) ? Integer.valueOf(activityModel.getMyEmote()) : 0};

            // The expression summary icons and the picker are set up only for rows that hold a
            // post.
            if (activityModel != null && activityModel.getPost() != null) {
                // Stacks the five summary icons in the order 5, 4, 3, 2, 1. An icon with a
                // non-zero count is shown, and if any icon handled before it is visible, it gets a
                // right margin of -8 dp so it overlaps that neighbour. Example: counts only for 1
                // and 5 show both, with icon 1 pulled 8 dp into icon 5. Icon 5's own params are
                // never changed here.
                if (emoteListModel != null) {
                    // WOW
                    if (emoteListModel.get5() != 0) {
                        itemViewHolder.emoteWow.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.emoteWow.setVisibility(View.GONE);
                    }

                    // SAD
                    if (emoteListModel.get4() != 0) {
                        itemViewHolder.emoteSad.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemViewHolder.emoteSad.getLayoutParams();

                        if (itemViewHolder.emoteWow.getVisibility() != View.VISIBLE) {
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, Utils.dpToPx(-8), 0);
                        }
                        itemViewHolder.emoteSad.setLayoutParams(params);
                    } else {
                        itemViewHolder.emoteSad.setVisibility(View.GONE);
                    }

                    // LAUGH
                    if (emoteListModel.get3() != 0) {
                        itemViewHolder.emoteLaugh.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemViewHolder.emoteLaugh.getLayoutParams();

                        if (itemViewHolder.emoteWow.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteSad.getVisibility() != View.VISIBLE) {
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, Utils.dpToPx(-8), 0);
                        }
                        itemViewHolder.emoteLaugh.setLayoutParams(params);
                    } else {
                        itemViewHolder.emoteLaugh.setVisibility(View.GONE);
                    }

                    // SMILE
                    if (emoteListModel.get2() != 0) {
                        itemViewHolder.emoteSmile.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemViewHolder.emoteSmile.getLayoutParams();

                        if (itemViewHolder.emoteLaugh.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteWow.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteSad.getVisibility() != View.VISIBLE) {
                            params.setMargins(0, 0, 0, 0);
                            itemViewHolder.emoteSmile.setLayoutParams(params);
                        } else {
                            params.setMargins(0, 0, Utils.dpToPx(-8), 0);
                        }
                        itemViewHolder.emoteSmile.setLayoutParams(params);
                    } else {
                        itemViewHolder.emoteSmile.setVisibility(View.GONE);
                    }

                    // love
                    if (emoteListModel.get1() != 0) {
                        itemViewHolder.emoteHeart.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemViewHolder.emoteHeart.getLayoutParams();

                        if (itemViewHolder.emoteSmile.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteLaugh.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteWow.getVisibility() != View.VISIBLE
                                && itemViewHolder.emoteSad.getVisibility() != View.VISIBLE) {
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            params.setMargins(0, 0, Utils.dpToPx(-8), 0);
                        }
                        itemViewHolder.emoteHeart.setLayoutParams(params);
                    } else {
                        itemViewHolder.emoteHeart.setVisibility(View.GONE);
                    }
                } else {
                    // Without an expression list, every summary icon is hidden.
                    itemViewHolder.emoteHeart.setVisibility(View.GONE);
                    itemViewHolder.emoteSmile.setVisibility(View.GONE);
                    itemViewHolder.emoteLaugh.setVisibility(View.GONE);
                    itemViewHolder.emoteSad.setVisibility(View.GONE);
                    itemViewHolder.emoteWow.setVisibility(View.GONE);
                }

                // Restores the button icon from the stored selection, so a rebind after a server
                // answer shows the model's value.
                setExpressionIcon(itemViewHolder, currentPosition[0]);

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The picker is inflated with a null root the first time any post row binds, and
                // its views are looked up once. Later binds reuse them.
                if (popupView == null) {
                    popupView = inflater.inflate(2131427466, null);
                    expressionParent = (RelativeLayout) popupView.findViewById(R.id.expression_layout);
                    expressionRowParent = (RelativeLayout) popupView.findViewById(R.id.expression_row_layout);

                    expressionBtnOne = (ImageButton) popupView.findViewById(R.id.btn_expression_one);
                    expressionBtnTwo = (ImageButton) popupView.findViewById(R.id.btn_expression_two);
                    expressionBtnThree = (ImageButton) popupView.findViewById(R.id.btn_expression_three);
                    expressionBtnFour = (ImageButton) popupView.findViewById(R.id.btn_expression_four);
                    expressionBtnFive = (ImageButton) popupView.findViewById(R.id.btn_expression_five);

                    indicatorOne = (ImageButton) popupView.findViewById(R.id.btn_indicator_one);
                    indicatorTwo = (ImageButton) popupView.findViewById(R.id.btn_indicator_two);
                    indicatorThree = (ImageButton) popupView.findViewById(R.id.btn_indicator_three);
                    indicatorFour = (ImageButton) popupView.findViewById(R.id.btn_indicator_four);
                    indicatorFive = (ImageButton) popupView.findViewById(R.id.btn_indicator_five);
                }

                // The window wraps its content and is focusable. Its background, touch and
                // outside-touch settings are set again on every bind.
                if (popupWindow == null)
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);

                // The picker buttons are shared by all rows. Each click writes the choice into
                // popupSelection and sends it for popupItemPosition, the values
                // showExpressionPopup stored for the row that opened the picker. Unlike a touch
                // release, these clicks do not change the row's icon before the answer.
                expressionBtnOne.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupSelection[0] = 1;
                        dismissPopup();
                        onPostLongPress(1, popupItemPosition);
                    }
                });

                expressionBtnTwo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupSelection[0] = 2;
                        dismissPopup();
                        onPostLongPress(2, popupItemPosition);
                    }
                });

                expressionBtnThree.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupSelection[0] = 3;
                        dismissPopup();
                        onPostLongPress(3, popupItemPosition);
                    }
                });

                expressionBtnFour.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupSelection[0] = 4;
                        dismissPopup();
                        onPostLongPress(4, popupItemPosition);
                    }
                });

                expressionBtnFive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupSelection[0] = 5;
                        dismissPopup();
                        onPostLongPress(5, popupItemPosition);
                    }
                });

                // A short tap toggles. With no expression it picks 1; with any expression it
                // clears to 0. Either way the icon changes at once and the new value, 1 or 0, is
                // sent.
                itemViewHolder.btnExpression.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                    @Override
                    public final boolean onGuardedClick(View v) {
                        if (currentPosition[0] == 0) {
                            currentPosition[0] = 1;
                            setExpressionIcon(itemViewHolder, 1);
                            onPostLongPress(1, position);
                        } else {
                            currentPosition[0] = 0;
                            setExpressionIcon(itemViewHolder, 0);
                            onPostLongPress(0, position);
                        }
                        return false;
                    }
                });

                // A long press opens the picker instead, and returning true stops a tap from also
                // being delivered.
                itemViewHolder.btnExpression.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showExpressionPopup(itemViewHolder, position, currentPosition);
                        return true;
                    }
                });
            }
        } else if (holder instanceof HeaderViewHolderUserWall) {
            // Header for a user wall or a group wall. On a user wall, the name, photo and contact
            // id come from the first post row when it exists, otherwise from the MoodsUser shared
            // preferences. On a group wall they come from the host fragment's arguments.
            final HeaderViewHolderUserWall headerViewHolder = (HeaderViewHolderUserWall) holder;

            if (headerViewHolder.postCallUserWall != null) {
                headerViewHolder.postCallUserWall.setImageResource(Common.getCallIconRes());
            }
            if (headerViewHolder.postSmsUserWall != null) {
                headerViewHolder.postSmsUserWall.setImageResource(Common.getSmsIconRes());
            }
            Log.d(logTag, "prepareHeader -> uploadList.size() :: " + ((uploadList != null && uploadList.size() > 0) ? (Object) uploadList.size() : (Object) ("0, position:: " + position)));
            if (headerViewHolder != null && headerViewHolder instanceof HeaderViewHolderUserWall) {
                final HeaderViewHolderUserWall headerViewHolderUserWall = (HeaderViewHolderUserWall) headerViewHolder;

                if (headerViewHolderUserWall.txtName != null) {
                    // The presence area shows only on user walls.
                    headerViewHolderUserWall.rlPresence.setVisibility(hostFragment instanceof MoodsUserWallFragment ? View.VISIBLE : View.GONE);

                    if (hostFragment instanceof MoodsUserWallFragment) {
                        String userName;

                        // Row of the first post: 1 right after the header, or uploadList.size() +
                        // 1 with pending uploads. For example, two uploads give row 3.
                        if (postModels != null && postModels.size() > 0) {
                            int pos = 1;

                            if (uploadList != null && uploadList.size() > 0) {
                                pos = uploadList.size() + 1;
                            }

                            MoodsActivityModel activityModel = getItem(pos);
                            String myPhoto = null;

                            if (activityModel != null) {
                                MoodsPostModel postModel = activityModel.getPost();
                                final String userId = postModel.getUser();
                                String firstName = postModel.getFirstName();
                                String lastName = postModel.getLastName();

                                // userId is shown first and replaced further down by the resolved
                                // name.
                                headerViewHolderUserWall.txtName.setText(userId);

                                // Own wall: the name comes from MyInfo with the contact or number
                                // fallback, the photo from the stored URL. The description,
                                // divider and more button are hidden.
                                if (StringUtils.normalizeNumber(userId).equals(StringUtils.normalizeNumber(Common.getPrefs().getMyNumber()))) {
                                    MyInfo myInfo = Common.getPrefs().getMyInfo();

                                    userName = (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() + " " : "") +
                                            (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                                    ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName().toString()
                                                    : userId));

                                    myPhoto = Common.getPrefs().getMyPhotoUrl();

                                    headerViewHolder.txtWallDescription.setVisibility(View.GONE);
                                    headerViewHolder.line.setVisibility(View.GONE);
                                    headerViewHolder.img_more.setVisibility(View.GONE);
                                    headerViewHolder.txtVoopee.setVisibility(View.VISIBLE);

                                } else {
                                    // Someone else's wall: the contact display name comes first,
                                    // then the post's first and last names, then the number. An
                                    // empty result shows the fixed description text; otherwise the
                                    // call and message buttons are shown. Both buttons act on this
                                    // wall's userId.
                                    userName = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                            ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName().toString()
                                            : (firstName != null && !firstName.equals("null") && !firstName.equals("(null)") ? firstName + " " : "") + (lastName != null && !lastName.equals("null") && !lastName.equals("(null)") ? lastName : userId);

                                    headerViewHolder.img_more.setVisibility(View.GONE);
                                    headerViewHolder.txtVoopee.setVisibility(View.VISIBLE);

                                    if (userName.equals("")) {
                                        headerViewHolder.txtWallDescription.setText(StringUtils.getString(2131624722));
                                        headerViewHolder.txtWallDescription.setVisibility(View.VISIBLE);
                                        headerViewHolder.line.setVisibility(View.VISIBLE);
                                    } else {
                                        headerViewHolder.postCallUserWall.setVisibility(View.VISIBLE);
                                        headerViewHolder.postSmsUserWall.setVisibility(View.VISIBLE);
                                        headerViewHolder.txtWallDescription.setVisibility(View.GONE);
                                        headerViewHolder.line.setVisibility(View.GONE);
                                    }

                                    headerViewHolderUserWall.postCallUserWall.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                                        @Override
                                        public final boolean onGuardedClick(View v) {
                                            Common.doCall(userId);
                                            return false;
                                        }
                                    });

                                    headerViewHolderUserWall.postSmsUserWall.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                                        @Override
                                        public final boolean onGuardedClick(View v) {
                                            Common.doText(userId, headerViewHolderUserWall.imageProfile.getDrawable());
                                            return false;
                                        }
                                    });
                                }

                                String contactId = "-1";

                                // Same contact id lookup as in post rows: "-1" when the contact is
                                // not found or on any exception.
                                try {
                                    contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                            ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getContactId() : "-1";
                                } catch (Exception e) {
                                }

                                String userPhoto = !TextUtils.isEmpty(postModel.getPhotoUrl()) ? postModel.getPhotoUrl()
                                        : !contactId.equals("-1")
                                        ? ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId).longValue()).toString()
                                        : contactId;

                                headerViewHolderUserWall.txtName.setText(
                                        !TextUtils.isEmpty(userName) &&
                                                !TextUtils.isEmpty(userName.trim()) ?
                                                userName : userId);

                                // The header avatar is requested once per adapter, at 100 x 100
                                // dp; later binds keep the image already in place.
                                if (!avatarLoaded) {
                                    AvatarManager.setAvatarImage(headerViewHolderUserWall.imageProfile,
                                            !TextUtils.isEmpty(myPhoto) ? myPhoto : userPhoto, contactId, Utils.dpToPx(100), Utils.dpToPx(100), true);
                                    avatarLoaded = true;
                                }
                                setPresenceIcon(userId, headerViewHolder.userPresence);

                            } else {
                                // The activity for the first post row is missing. Name, number,
                                // photo and an unknown flag then come from the MoodsUser
                                // preferences, with defaults "Moods User", "", "" and false.
                                SharedPreferences sharedPrefs = context.getSharedPreferences("MoodsUser", Context.MODE_PRIVATE);
                                String fullName = sharedPrefs.getString("name", "Moods User");
                                String userId = sharedPrefs.getString("number", "");
                                String userPhoto = sharedPrefs.getString("photo", "");
                                boolean isUnknown = sharedPrefs.getBoolean("unknown", false);

                                // set description
                                if (isUnknown) {
                                    headerViewHolder.txtWallDescription.setText(StringUtils.getString(2131624722));
                                    headerViewHolder.txtWallDescription.setVisibility(View.VISIBLE);
                                    headerViewHolder.line.setVisibility(View.VISIBLE);
                                } else {
                                    headerViewHolder.txtWallDescription.setVisibility(View.GONE);
                                    headerViewHolder.line.setVisibility(View.GONE);
                                }

                                String contactId = "-1";

                                try {
                                    // A missing contact gives "-1", or "-2" when the preferences
                                    // mark the user as unknown. An empty stored photo becomes the
                                    // contact's content URI when a real id was found, otherwise
                                    // the "-1" or "-2" text itself.
                                    contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                            ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getContactId() : (!isUnknown ? "-1" : "-2");
                                } catch (Exception e) {
                                }

                                if (TextUtils.isEmpty(userPhoto)) {
                                    if (!contactId.equals("-1") && !contactId.equals("-2")) {
                                        userPhoto = ContentUris
                                                .withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)).toString();
                                    } else {
                                        userPhoto = contactId;
                                    }
                                }

                                headerViewHolder.txtName.setText(fullName);
                                AvatarManager.setAvatarImage(headerViewHolder.imageProfile,
                                        userPhoto, contactId
                                        , Utils.dpToPx(100), Utils.dpToPx(100), true);
                                setPresenceIcon(userId, headerViewHolder.userPresence);
                            }
                        } else {
                            // No posts loaded: the same preference fallback, plus the more button
                            // hidden and the presence icon and txtVoopee shown.
                            SharedPreferences sharedPrefs = context.getSharedPreferences("MoodsUser", Context.MODE_PRIVATE);
                            String fullName = sharedPrefs.getString("name", "Moods User");
                            String userId = sharedPrefs.getString("number", "");
                            String userPhoto = sharedPrefs.getString("photo", "");
                            boolean isUnknown = sharedPrefs.getBoolean("unknown", false);

                            // set description
                            if (isUnknown) {
                                headerViewHolder.txtWallDescription.setText(StringUtils.getString(2131624722));
                                headerViewHolder.txtWallDescription.setVisibility(View.VISIBLE);
                                headerViewHolder.line.setVisibility(View.VISIBLE);
                            } else {
                                headerViewHolder.txtWallDescription.setVisibility(View.GONE);
                                headerViewHolder.line.setVisibility(View.GONE);
                            }

                            String contactId = "-1";

                            try {
                                contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getDisplayName() != null
                                        ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(userId)).getContactId() : (!isUnknown ? "-1" : "-2");
                            } catch (Exception e) {
                            }

                            if (TextUtils.isEmpty(userPhoto)) {
                                if (!contactId.equals("-1") && !contactId.equals("-2")) {
                                    userPhoto = ContentUris
                                            .withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)).toString();
                                } else {
                                    userPhoto = contactId;
                                }
                            }

                            headerViewHolder.txtName.setText(fullName);
                            headerViewHolder.img_more.setVisibility(View.GONE);
                            headerViewHolder.userPresence.setVisibility(View.VISIBLE);
                            headerViewHolder.txtVoopee.setVisibility(View.VISIBLE);
                            AvatarManager.setAvatarImage(headerViewHolder.imageProfile,
                                    userPhoto, contactId
                                    , Utils.dpToPx(100), Utils.dpToPx(100), true);
                            setPresenceIcon(userId, headerViewHolder.userPresence);
                        }
                    } else if (hostFragment instanceof MoodsGroupWallFragment && hostFragment.getArguments() != null) {
                        String groupName = hostFragment.getArguments().getString("groupName");
                        String groupDesc = hostFragment.getArguments().getString("groupDesc");
                        hostFragment.getArguments().getString("groupId");
                        String groupImage = hostFragment.getArguments().getString("groupImg");

                        headerViewHolder.img_more.setVisibility(View.VISIBLE);
                        headerViewHolder.line.setVisibility(View.GONE);
                        headerViewHolder.userPresence.setVisibility(View.GONE);
                        headerViewHolder.txtVoopee.setVisibility(View.GONE);
                        headerViewHolder.txtName.setText(groupName);
                        headerViewHolder.txtWallDescription.setText(groupDesc);
                        if (groupImage != null) {
                            // Glide loads the image as a 100 x 100 dp bitmap, shows the
                            // placeholder until it arrives, and caches the transformed resource on
                            // disk. A SimpleTarget writes the bitmap straight into imageProfile.
                            GlideApp.with(context)
                                    .asBitmap()
                                    .load(groupImage)
                                    .placeholder(2131232426)
                                    .override(Utils.dpToPx(100),
                                            Utils.dpToPx(100))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            headerViewHolder.imageProfile.setImageBitmap(resource);
                                        }
                                    });
                        } else {
                            headerViewHolder.imageProfile.setImageDrawable(ContextCompat.getDrawable(context, 2131232426));
                        }
                        // The more button opens the group menu only while the arguments and
                        // editDeletePopupMenu are both present.
                        headerViewHolder.img_more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (hostFragment.getArguments() != null) {
                                    if (editDeletePopupMenu != null) {
                                        editDeletePopupMenu.showMoreMenu(v, MoodsGroupWallFragment.class);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else if (holder instanceof FooterViewHolder) {
            // The footer only makes moodsLoading visible.
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            footerViewHolder.moodsLoading.setVisibility(View.VISIBLE);
        } else if (holder instanceof PendingViewHolder) {
            // Pending upload rows are bound by bindPendingRow with their adapter position.
            bindPendingRow((PendingViewHolder) holder, position);
        }
    }

    @Override
    protected final RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
        // Header layout, used for both user and group walls.
        View view = layoutInflater.inflate(2131427577, parent, false);
        return new HeaderViewHolderUserWall(view);
    }

    @Override
    protected final RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = layoutInflater.inflate(2131427557, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    protected final RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent) {
        // Rows for the base class's extra items, which setUploadList points at the pending
        // uploads.
        View view = layoutInflater.inflate(2131427560, parent, false);
        return new PendingViewHolder(view);
    }

    /**
     * Binds one pending upload from uploadList and shows it as my own post, dimmed to 30 percent
     * opacity, with remove and retry controls. The index is the row position minus 1 when there is
     * a header; for example, row 2 with a header is upload 1.
     */
    private void bindPendingRow(final PendingViewHolder pendingViewHolder, final int position) {
        Log.d(logTag, "prepareRow: " + uploadList);
        if (uploadList != null) {
            MoodsContentModel moodsContentModel;
            int pos = position;

            if (hasHeader) {
                pos = position - 1;
            }

            // The index must fall inside uploadList; the base class decides which rows count as
            // extra items.
            moodsContentModel = uploadList.get(pos);

            if (moodsContentModel != null) {
                final MoodsBodyModel moodsBodyModel = moodsContentModel.getBody();
                MoodsSourceContentModel moodsSourceContentModel = moodsBodyModel.getMoodsSourceContentModel();
                String postContent = "";

                if (moodsBodyModel.getTxt() != null) {
                    postContent = moodsBodyModel.getTxt();
                }

                if (moodsSourceContentModel != null) {
                    pendingViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                } else {
                    pendingViewHolder.moodsRichLink.setVisibility(View.GONE);
                }

                List<MoodsMediaModel> mediaModelList = moodsBodyModel.getMoodsMediaModel();
                String myNumber = Common.getPrefs().getMyNumber();
                String myName = "";
                String contactId = "-1";

                try {
                    contactId = ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getDisplayName() != null
                            ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getContactId() : "-1";
                } catch (Exception e) {
                }

                // My photo comes from ContactManager.photoUrls for my number, otherwise from the
                // Contacts content URI for my contact id; with "-1" that URI ends in -1. The
                // stored profile URL, when set, still wins below.
                String myPhoto = ContactManager.getInstance().photoUrls != null && ContactManager.getInstance().photoUrls.get(StringUtils.normalizeNumber(myNumber)) != null
                        ? ContactManager.getInstance().photoUrls.get(StringUtils.normalizeNumber(myNumber))
                        : ContentUris
                        .withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId).longValue()).toString();

                MyInfo myInfo = Common.getPrefs().getMyInfo();
                myName = (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") ? myInfo.getmFname() + " " : "") +
                        (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)") ? myInfo.getmLname() : (ContactManager.getInstance().contactsMap != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)) != null && ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getDisplayName() != null
                                ? ContactManager.getInstance().contactsMap.get(StringUtils.normalizeNumber(myNumber)).getDisplayName().toString()
                                : myNumber));

                if (pendingViewHolder.userName != null) {
                    // Same name rule as post rows, falling back to the last four characters of
                    // myNumber.
                    pendingViewHolder.userName.setText(
                            !TextUtils.isEmpty(myName) &&
                                    !TextUtils.isEmpty(myName.trim()) ?
                                    myName.trim() : String.format(StringUtils.getString(2131625250), myNumber.substring(myNumber.length() - 4)));
                }

                // Pending rows never show call or message buttons.
                if (pendingViewHolder.postSms != null && pendingViewHolder.postCall != null) {
                    pendingViewHolder.postSms.setVisibility(View.GONE);
                    pendingViewHolder.postCall.setVisibility(View.GONE);
                }

                String myPhotoUrl = Common.getPrefs().getMyPhotoUrl();
                AvatarManager.setAvatar(pendingViewHolder.userPhoto,
                        !TextUtils.isEmpty(myPhotoUrl) ? myPhotoUrl : myPhoto, contactId);

                // Status "1" in any case is the state the remove button sets when cancelling:
                // retry shows, linearButtons is disabled and the bar stops spinning. Otherwise
                // status "0" gives an indeterminate bar, retry hides and remove stays visible.
                if (moodsBodyModel.getStatus() != null && moodsBodyModel.getStatus().equalsIgnoreCase("1")) {
                    pendingViewHolder.imageViewRemove.setVisibility(View.VISIBLE);
                    pendingViewHolder.linearButtons.setEnabled(false);
                    pendingViewHolder.progressBar.setIndeterminate(false);
                    pendingViewHolder.imageViewRetry.setVisibility(View.VISIBLE);
                } else {
                    if ("0".equals(moodsBodyModel.getStatus()))
                        pendingViewHolder.progressBar.setIndeterminate(true);
                    else if ("1".equals(moodsBodyModel.getStatus()))
                        pendingViewHolder.progressBar.setIndeterminate(false);

                    pendingViewHolder.imageViewRemove.setVisibility(View.VISIBLE);
                    pendingViewHolder.imageViewRetry.setVisibility(View.GONE);
                    pendingViewHolder.linearButtons.setEnabled(true);
                }

                // Remove has two meanings. While the status is not "1", it cancels: the status
                // becomes "1", the database marks the upload cancelled, the row rebinds into the
                // retry look, an event with code "3" is posted, and the FFmpeg process stored
                // under the upload id is destroyed. Once the status is "1", the next press deletes
                // the upload from the database and the list.
                pendingViewHolder.imageViewRemove.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                    @Override
                    public final boolean onGuardedClick(View v) {
                        Log.d(logTag, "id " + moodsBodyModel.getId());
                        if (moodsBodyModel.getStatus() != null &&
                                !moodsBodyModel.getStatus().equalsIgnoreCase("1") && uploadList != null && uploadList.size() > 0) {
                            // cancel the running upload
                            pendingViewHolder.progressBar.setIndeterminate(false);
                            // The model inside uploadList gets the new status as well, because the
                            // rebind reads the status from there.
                            uploadList.get(hasHeader ? position - 1 : position).getBody().setStatus("1");

                            long id = moodsBodyModel.getId();
                            MoodsDatabaseVariable.markUploadCancelled(id);
                            presenter.adapter.notifyItemChanged(position);
                            presenter.eventBus.post(new MoodsUploadEvent(id, "3"));

                            Log.d(logTag, "stopping id :: " + moodsBodyModel.getId());
                            Util.destroyProcess(FFmpegUtils.processes.get(moodsBodyModel.getId()));
                        } else {
                            // drop the failed upload from the list
                            long id = moodsBodyModel.getId();
                            MoodsDatabaseVariable.deleteUpload(id);
                            MoodsPostsAdapter adapter = presenter.adapter;
                            // Removal happens only when the index lies inside the upload list of
                            // the presenter's adapter. The host fragment then receives the
                            // shortened list. A news feed host also calls showEmptyState(false)
                            // when isEmptyState() is true, and showList() otherwise.
                            if (adapter.uploadList != null && adapter.uploadList.size() > (adapter.hasHeader ? position - 1 : position)) {
                                adapter.uploadList.remove(adapter.hasHeader ? position - 1 : position);
                                if (adapter.hostFragment != null) {
                                    if (adapter.hostFragment instanceof MoodsNewsFeedFragment) {
                                        MoodsNewsFeedFragment fragment = (MoodsNewsFeedFragment) adapter.hostFragment;
                                        fragment.setUploadList(adapter.uploadList);
                                        if (fragment.isEmptyState()) {
                                            fragment.showEmptyState(false);
                                        } else {
                                            fragment.showList();
                                        }
                                    } else if (adapter.hostFragment instanceof MoodsGroupWallFragment) {
                                        ((MoodsGroupWallFragment) adapter.hostFragment).setUploadList(adapter.uploadList);
                                    } else if (adapter.hostFragment instanceof MoodsUserWallFragment) {
                                        ((MoodsUserWallFragment) adapter.hostFragment).setUploadList(adapter.uploadList);
                                    }
                                }
                            }
                            presenter.eventBus.post(new MoodsUploadEvent(id, "3"));
                        }
                        return false;
                    }
                });

                // Kept final for the retry listener: the raw caption, or "" when there is none.
                final String retryText = postContent;
                pendingViewHolder.imageViewRetry.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                    @Override
                    public final boolean onGuardedClick(View v) {
                        // Retry needs a network and a valid SIP state; otherwise a snackbar shows
                        // and nothing changes. On success the row returns to the running look with
                        // status "0" and is rebound.
                        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isValid(HalfPriceService.getSipState())) {
                            pendingViewHolder.imageViewRetry.setVisibility(View.GONE);
                            pendingViewHolder.linearButtons.setVisibility(View.VISIBLE);
                            pendingViewHolder.imageViewRemove.setVisibility(View.VISIBLE);
                            pendingViewHolder.progressBar.setIndeterminate(true);
                            uploadList.get(hasHeader ? position - 1 : position).getBody().setStatus("0");
                            notifyItemChanged(position);

                            // list collects the files that must be sent again, and doneCount
                            // counts finished callbacks. Example: three media items, one of whose
                            // fid starts with a digit, end with two entries in list. The last of
                            // the three callbacks to finish starts the upload.
                            final List list = new ArrayList<>();
                            final AtomicInteger doneCount = new AtomicInteger();
                            // With media, every entry is checked asynchronously. The upload itself
                            // starts once the callbacks of all entries have returned.
                            // Without media, the post is sent directly.
                            if (moodsBodyModel.getMoodsMediaModel() != null && moodsBodyModel.getMoodsMediaModel().size() > 0) {
                                for (int i = 0; i < moodsBodyModel.getMoodsMediaModel().size(); i++) {
                                    final MoodsMediaModel mediaModel = moodsBodyModel.getMoodsMediaModel().get(i);
                                    // fid is preferred and tfid is used when fid is null. The
                                    // chosen text feeds checkAnimatedByMime and the extension
                                    // checks.
                                    String fid;
                                    if (mediaModel.getFid() != null) {
                                        fid = mediaModel.getFid();
                                    } else {
                                        fid = mediaModel.getTfid();
                                    }
                                    Log.d(logTag, "mediaModel = " + mediaModel);
                                    final String mediaPath = fid;
                                    final int mediaIndex = i;
                                    SmsMmsUtils.checkAnimatedByMime(fid, mediaModel.getCt(), new Callback() {
                                        @Override
                                        public final void onResult(Object result) {
                                            Boolean animated = (Boolean) result;
                                            // only local files have to be uploaded again
                                            if (!TextUtils.isEmpty(mediaModel.getFid())
                                                    && !Character.isDigit(mediaModel.getFid().charAt(0))
                                                    && !mediaModel.getFid().startsWith("http://mmm.media-one.example")
                                                    && !mediaModel.getFid().startsWith("http://mmm.media-two.example")
                                                    || !TextUtils.isEmpty(mediaModel.getTfid())
                                                    && !Character.isDigit(mediaModel.getTfid().charAt(0))
                                                    && !mediaModel.getTfid().startsWith("http://mmm.media-one.example")
                                                    && !mediaModel.getTfid().startsWith("http://mmm.media-two.example")) {
                                                Uri uri = Uri.parse(mediaModel.getFid() != null ? mediaModel.getFid()
                                                        : mediaModel.getTfid());
                                                String type = context.getContentResolver().getType(uri);
                                                if (type == null && mediaModel.getCt() != null
                                                        && mediaModel.getCt().equals("audio")) {
                                                    type = "audio/*";
                                                } else if (type == null && mediaModel.getCt() != null
                                                        && mediaModel.getCt().equals("sticker")) {
                                                    type = "sticker/*";
                                                } else if (type == null && mediaModel.getCt() != null
                                                        && mediaModel.getCt().equals("video")) {
                                                    type = "video/*";
                                                } else if (SmsMmsUtils.getFileExtension(mediaPath).equalsIgnoreCase("gif")
                                                        || !TextUtils.isEmpty(type) && type.contains("gif")
                                                        || SmsMmsUtils.getFileExtension(mediaPath).equalsIgnoreCase("webp")
                                                        || !TextUtils.isEmpty(type) && type.contains("webp")) {
                                                    // gif and webp files, judged by the path's extension
                                                    // or the resolved type, become image/gif when
                                                    // checkAnimatedByMime reported animation and
                                                    // image/jpeg otherwise. This check runs only when
                                                    // none of the content-type fallbacks applied.
                                                    if (animated) {
                                                        type = "image/gif";
                                                    } else {
                                                        type = "image/jpeg";
                                                    }
                                                }
                                                Log.d(logTag, "Uri = " + mediaPath);
                                                // FileUtils.getPath resolves the URI to a file path.
                                                // When it returns null, the fid or tfid text is used
                                                // as the path.
                                                String filePath = FileUtils.getPath(context, uri);
                                                MoodsFileToUploadModel fileToUpload = new MoodsFileToUploadModel();
                                                fileToUpload.setPath(filePath == null ? mediaPath : filePath);
                                                fileToUpload.setMimeType(type);
                                                fileToUpload.setUri(uri);
                                                list.add(fileToUpload);
                                            }
                                            // Runs once, in the callback that finishes last. The
                                            // upload record is rewritten with the caption, the
                                            // media text, the source content text, status "0" and
                                            // the post id, and an upload event is posted. If any
                                            // local files were collected, they go to
                                            // retryFileUpload along with the full media list;
                                            // otherwise uploadPost sends the post with the media
                                            // list as it is.
                                            if (doneCount.incrementAndGet() == moodsBodyModel.getMoodsMediaModel().size()) {
                                                String groupId = moodsBodyModel.getGroupId();
                                                int size = list.size();
                                                MoodsSourceContentModel sourceContentModel = moodsBodyModel.getMoodsSourceContentModel();
                                                List<MoodsMediaModel> mediaList = MoodsListUtil.copyMediaList(moodsBodyModel.getMoodsMediaModel());
                                                String mediaString;
                                                if (moodsBodyModel.getMoodsMediaModel() != null) {
                                                    mediaString = moodsBodyModel.getMoodsMediaModel().toString();
                                                } else {
                                                    mediaString = "";
                                                }
                                                String postId = moodsBodyModel.getPostId();
                                                long id = moodsBodyModel.getId();
                                                MoodsDatabaseVariable.updateUpload(retryText, mediaString,
                                                        sourceContentModel != null ? sourceContentModel.toString() : null,
                                                        "0", postId, id);
                                                presenter.eventBus.post(new MoodsUploadEvent("0", pendingViewHolder == null));
                                                if (size > 0) {
                                                    Subscription subscription = presenter.retryFileUpload(context, list, size,
                                                            mediaList, id, groupId, retryText, sourceContentModel, postId,
                                                            pendingViewHolder, mediaString);
                                                    // The work is stored under the upload id in
                                                    // presenter.subscriptions and also in
                                                    // compositeSubscription. A null subscription is not
                                                    // stored.
                                                    if (subscription != null) {
                                                        presenter.subscriptions.put(id, subscription);
                                                        presenter.compositeSubscription.add(subscription);
                                                    }
                                                } else {
                                                    Subscription subscription = presenter.uploadPost(id, groupId, retryText,
                                                            sourceContentModel, mediaList,
                                                            mediaList != null ? mediaList.toString() : "", postId,
                                                            pendingViewHolder);
                                                    if (subscription != null) {
                                                        presenter.subscriptions.put(id, subscription);
                                                        presenter.compositeSubscription.add(subscription);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Without media, the post is sent directly with no media list and
                                // an empty media text.
                                Subscription subscription = presenter.uploadPost(moodsBodyModel.getId(), moodsBodyModel.getGroupId(), retryText,
                                        moodsBodyModel.getMoodsSourceContentModel(), null, "", moodsBodyModel.getPostId(),
                                        pendingViewHolder);
                                if (subscription != null) {
                                    presenter.subscriptions.put(moodsBodyModel.getId(), subscription);
                                    presenter.compositeSubscription.add(subscription);
                                }
                            }
                        } else {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131625471));
                        }
                        return false;
                    }
                });

                Log.d(logTag, "mediaModel: " + mediaModelList);

                // Pending rows use the same media binding. The activity is looked up only when
                // position is below the post count, so the postModel and post id passed on may be
                // null.
                if (pendingViewHolder.gridCardView != null) {
                    MoodsActivityModel activityModel = null;

                    if (postModels != null && position < postModels.size()) {
                        activityModel = getItem(position);
                    }

                    MoodsPostModel postModel = null;

                    if (activityModel != null) {
                        postModel = activityModel.getPost();
                    }

                    // For the grid, a blank name falls back to my number.
                    myName = TextUtils.isEmpty(myName) ||
                            myName != null && TextUtils.isEmpty(myName.trim()) ?
                            myNumber : myName;
                    mediaGridAdapter = new GridLayoutManagerAdapter(HalfPriceAndroidClientActivity.getInstance(), hostFragment,
                            myName, mediaModelList, false, position, postModel != null ? postModel.getId() : null, activityModel, postModel);
                    bindMediaGrid(pendingViewHolder, position, postModel != null ? postModel.getId() : null, mediaModelList);
                }

                if (pendingViewHolder.contentMessage != null) {
                    if (!TextUtils.isEmpty(postContent)) {
                        pendingViewHolder.captionParent.setVisibility(View.VISIBLE);
                        // The caption gets the upload index and no ids or models.
                        pendingViewHolder.contentMessage.makeExpandable(hostFragment, expandedStates, this, pos, null, null, null, postContent, pendingViewHolder);

                        if (Regex.containsUrl(postContent)) {
                            if (moodsSourceContentModel != null) {
                                pendingViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                            } else {
                                pendingViewHolder.moodsRichLink.setVisibility(View.GONE);
                            }
                        } else {
                            pendingViewHolder.moodsRichLink.setVisibility(View.GONE);
                        }

                        if (moodsSourceContentModel != null) {
                            pendingViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                        } else {
                            pendingViewHolder.moodsRichLink.setVisibility(View.GONE);
                        }
                    } else {
                        pendingViewHolder.captionParent.setVisibility(View.GONE);
                        if (moodsSourceContentModel != null) {
                            pendingViewHolder.showSourceRichLink(moodsSourceContentModel, postContent);
                        } else {
                            pendingViewHolder.moodsRichLink.setVisibility(View.GONE);
                        }
                    }
                }

                // An unsent post shows no time; presence is taken from my own number, and the post
                // area is drawn at 30 percent opacity.
                pendingViewHolder.timeStamp.setVisibility(View.GONE);
                setPresenceIcon(myNumber, pendingViewHolder.userPresence);
                pendingViewHolder.postParent.setAlpha(0.3f);
            }
        }
    }

    /**
     * Shows the media area of a post or pending row according to the first media item's content
     * type. Images, video, a missing type, or stickers stored outside the first fixed prefix get a
     * grid. Stickers under that prefix get a single sticker pane, audio gets a player, and
     * anything else gets nothing. The lint suppression covers the duration observables whose
     * Subscription is not kept.
     */
    @SuppressLint("CheckResult")
    private void bindMediaGrid(final RecyclerView.ViewHolder holder, final int pos, final String postId, final List<MoodsMediaModel> mediaList) {

        // Each call, for any row, fully stops and releases a player that is playing, so binding a
        // new media row ends playback.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            Log.d(logTag, "pauseAudio :: " + pos + " : " + audioItemPosition);
            stopAudio(true);
        }

        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            if (mediaList != null && mediaList.size() > 0) {
                Log.d(logTag, "media :: " + mediaList.get(0).toString());
            }
            if (mediaList != null && mediaList.size() > 0 && (TextUtils.isEmpty(mediaList.get(0).getCt()) ||
                    mediaList.get(0).getCt().contains("image") ||
                    mediaList.get(0).getCt().contains("video") || (mediaList.get(0).getCt().contains("sticker") &&
                    (!TextUtils.isEmpty(mediaList.get(0).getFid()) && !mediaList.get(0).getFid().startsWith("http://mmm.media-one.example") ||
                            (!TextUtils.isEmpty(mediaList.get(0).getTfid()) && !mediaList.get(0).getTfid().startsWith("http://mmm.media-one.example")))))) {
                itemViewHolder.gridCardView.setVisibility(View.VISIBLE);
                itemViewHolder.audioParent.setVisibility(View.GONE);
                itemViewHolder.stickerParent.setVisibility(View.GONE);
                itemViewHolder.mSlideshowLayout.setVisibility(View.GONE);
                // The grid takes the adapter the caller last stored in mediaGridAdapter.
                itemViewHolder.gridView.setAdapter(mediaGridAdapter);

                // Sticker grids are transparent, not flattened, and use two columns.
                if (mediaList.get(0).getCt() != null && mediaList.get(0).getCt().contains("sticker")) {
                    itemViewHolder.gridView.setBackgroundColor(0);
                    itemViewHolder.gridView.setFlattened(false);
                    CustomGridLayoutManager layout = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                    layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            // The first cell spans both columns when there is one sticker or more
                            // than two. So 3 stickers show one wide cell followed by two half
                            // cells, while 2 stickers sit side by side.
                            return (position == 0) && (mediaList.size() > 2 || mediaList.size() == 1) ? 2 : 1;
                        }
                    });
                    itemViewHolder.gridView.setLayoutManager(layout);
                } else {
                    // Photo and video grids are flattened and use a color resource, which from API
                    // 23 (M) on is read with the theme.
                    itemViewHolder.gridView.setFlattened(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        itemViewHolder.gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099792, HalfPriceAndroidClientActivity.getInstance().getTheme()));
                    } else {
                        itemViewHolder.gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099792));
                    }

                    // One or two items use the same two-column rule as stickers: a single item is
                    // full width, and two sit side by side.
                    if (mediaList.size() == 1 || mediaList.size() == 2) {
                        CustomGridLayoutManager layout = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                return (position == 0) && (mediaList.size() > 2 || mediaList.size() == 1) ? 2 : 1;
                            }
                        });
                        itemViewHolder.gridView.setLayoutManager(layout);
                    } else {
                        // Three or more items use SpannedGridLayoutManager with 3 and 1f. In this
                        // branch the first cell always gets SpanInfo(2, 2) and every later cell
                        // SpanInfo(1, 1).
                        SpannedGridLayoutManager layoutManager = new SpannedGridLayoutManager(new SpannedGridLayoutManager.GridSpanLookup() {
                            @Override
                            public final SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                                SpannedGridLayoutManager.SpanInfo spanInfo = null;

                                switch (position) {
                                    case 0:
                                        if (mediaList.size() > 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else if (mediaList.size() == 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(3, 2);
                                        }
                                        break;

                                    default:
                                        if (mediaList.size() == 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(1, 2);
                                        } else {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(1, 1);
                                        }
                                        break;
                                }
                                return spanInfo;
                            }
                        }, 3, 1f);

                        itemViewHolder.gridView.setLayoutManager(layoutManager);
                    }
                }
            } else {
                // No grid: the slideshow stays hidden, and either the sticker pane or the audio
                // pane is chosen.
                itemViewHolder.gridCardView.setVisibility(View.GONE);
                itemViewHolder.mSlideshowLayout.setVisibility(View.GONE);

                if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).getCt()) && mediaList.get(0).getCt().contains("sticker") &&
                        (!TextUtils.isEmpty(mediaList.get(0).getFid()) && mediaList.get(0).getFid().startsWith("http://mmm.media-one.example") ||
                                (!TextUtils.isEmpty(mediaList.get(0).getTfid()) && mediaList.get(0).getTfid().startsWith("http://mmm.media-one.example")))) {
                    itemViewHolder.stickerParent.setVisibility(View.VISIBLE);

                    // The sticker is looked up locally by tfid, or by fid when tfid is empty. When
                    // no entity exists, a fixed drawable is shown instead.
                    StickersEntity stickersEntity = stickersDataSource.getSticker(!TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid());

                    if (stickersEntity != null) {
                        StickerParser.loadStickerImage(stickersEntity.stickerPath, itemViewHolder.mImgSticker);
                    } else {
                        itemViewHolder.mImgSticker.setImageResource(2131232194);
                    }
                    itemViewHolder.audioParent.setVisibility(View.GONE);
                } else if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).getCt()) && mediaList.get(0).getCt().contains("audio")) {
                    // Audio pane. The button starts with the play drawable; from API 16
                    // (JELLY_BEAN) setBackground is used, and before that the older
                    // setBackgroundDrawable.
                    itemViewHolder.stickerParent.setVisibility(View.GONE);
                    itemViewHolder.audioParent.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        itemViewHolder.audioPlay.setBackground(audioPlayDrawable);
                    } else {
                        itemViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                    }

                    itemViewHolder.audioPlay.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            // While the call screen is active or a call receiver resume is
                            // pending, a tap only shows a snackbar and changes nothing, for play
                            // and pause alike.
                            if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                                if (v.getBackground() == audioPlayDrawable) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        v.setBackground(audioPauseDrawable);
                                    } else {
                                        v.setBackgroundDrawable(audioPauseDrawable);
                                    }
                                    // Resumes only when the player holds this post's clip, is
                                    // paused, has a known duration and has a saved position above
                                    // 0. Otherwise playback starts fresh from tfid, or from fid
                                    // when tfid is empty.
                                    if (audioPlayer != null &&
                                            !audioPlayer.isPlaying() &&
                                            audioPlayer.getDuration() > 0 && audioPosition > 0 &&
                                            !TextUtils.isEmpty(playingAudioId) &&
                                            playingAudioId.equals(postId)) {
                                        // resume
                                        resumeAudio(itemViewHolder.audioProgress, itemViewHolder.audioDuration);
                                    } else {
                                        // set new
                                        SeekBar audioSeekBar = itemViewHolder.audioProgress;
                                        ImageView audioPlayView = itemViewHolder.audioPlay;
                                        playAudio(audioSeekBar, postId,
                                                !TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid(),
                                                itemViewHolder.audioDuration, itemViewHolder.audioParent, pos);
                                    }
                                } else {
                                    // The button was in the pause state: it switches back to the
                                    // play drawable, and the player is paused if it exists.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        v.setBackground(audioPlayDrawable);
                                    } else {
                                        v.setBackgroundDrawable(audioPlayDrawable);
                                    }
                                    if (audioPlayer != null) {
                                        pauseAudio();
                                    }
                                }
                            } else {
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624771));
                            }

                            return false;
                        }
                    });

                    // The playing post shows the live position. The tag is cleared so that a
                    // pending duration fetch for this holder is ignored. The bar's max is duration
                    // / 100 and its progress audioPosition / 100: a 45,000 ms clip paused at
                    // 12,300 ms gives max 450, progress 123 and "00:" + formatSeconds(12).
                    if (postId.equals(playingAudioId) && audioPlayer != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            itemViewHolder.audioPlay.setBackground(audioPlayDrawable);
                        } else {
                            itemViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                        }
                        itemViewHolder.audioPlay.invalidate();
                        itemViewHolder.audioDuration.setTag(null);
                        Log.d(logTag, "currentAudioLength :: " + (audioPosition / 1000) + "/" + (audioPlayer.getDuration() / 1000));
                        itemViewHolder.audioProgress.setMax(audioPlayer.getDuration() / 100);
                        itemViewHolder.audioProgress.setProgress(audioPosition / 100);
                        // Any position above 59 seconds shows "01:00".
                        if ((audioPosition / 1000) > 59) {
                            itemViewHolder.audioDuration.setText("01:00");
                        } else {
                            itemViewHolder.audioDuration.setText("00:" + Common.getPrefs().formatSeconds(audioPosition / 1000));
                        }
                    } else {
                        // Other posts reset the bar and fetch the file duration on an io thread.
                        // The duration view is first tagged with the full path, and both result
                        // handlers return early if the tag has changed, which happens when the
                        // holder was rebound for another post before the result arrived.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            itemViewHolder.audioPlay.setBackground(audioPlayDrawable);
                        } else {
                            itemViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                        }
                        itemViewHolder.audioProgress.setMax(0);
                        itemViewHolder.audioProgress.setProgress(0);
                        final String audioPath = SettingsProvider.DFS_URL + "/" + (!TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid());
                        itemViewHolder.audioDuration.setTag(audioPath);
                        Observable.fromCallable(new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return MoodsFileUtils.getAudioDuration(audioPath);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(logTag, "onError :: " + e.toString());
                                if (!audioPath.equals(itemViewHolder.audioDuration.getTag())) {
                                    return;
                                }
                                itemViewHolder.audioDuration.setText(StringUtils.getString(2131624251));
                            }

                            @Override
                            public void onNext(Integer duration) {
                                Log.d(logTag, "onNext :: " + duration);

                                if (!audioPath.equals(itemViewHolder.audioDuration.getTag())) {
                                    return;
                                }

                                // A positive duration shows as "00:" + formatSeconds(seconds),
                                // capped at "01:00" above 59 seconds; for example, 42,800 ms shows
                                // "00:" + formatSeconds(42). Zero or less shows the same fixed
                                // string resource as an error.
                                if (duration > 0) {
                                    if ((duration / 1000) > 59) {
                                        itemViewHolder.audioDuration.setText("01:00");
                                    } else {
                                        itemViewHolder.audioDuration.setText("00:" + Common.getPrefs().formatSeconds(duration / 1000));
                                    }
                                } else {
                                    itemViewHolder.audioDuration.setText(StringUtils.getString(2131624251));
                                }
                            }
                        });
                    }
                } else {
                    // Any other content type hides both the sticker and audio panes.
                    itemViewHolder.stickerParent.setVisibility(View.GONE);
                    itemViewHolder.audioParent.setVisibility(View.GONE);
                }
            }
        } else if (holder instanceof PendingViewHolder) {
            // The pending row path repeats the same rules with these differences: the call-screen
            // check guards only starting playback, pausing always works, and a null post id, which
            // pending rows can have, is never treated as playing.
            final PendingViewHolder pendingViewHolder = (PendingViewHolder) holder;

            if (mediaList != null && mediaList.size() > 0) {
                Log.d(logTag, "media :: " + mediaList.get(0).toString());
            }
            if (mediaList != null && mediaList.size() > 0 && (TextUtils.isEmpty(mediaList.get(0).getCt()) ||
                    mediaList.get(0).getCt().contains("image") ||
                    mediaList.get(0).getCt().contains("video") || (mediaList.get(0).getCt().contains("sticker") &&
                    (!TextUtils.isEmpty(mediaList.get(0).getFid()) && !mediaList.get(0).getFid().startsWith("http://mmm.media-one.example") ||
                            (!TextUtils.isEmpty(mediaList.get(0).getTfid()) && !mediaList.get(0).getTfid().startsWith("http://mmm.media-one.example")))))) {
                pendingViewHolder.gridCardView.setVisibility(View.VISIBLE);
                pendingViewHolder.audioParent.setVisibility(View.GONE);
                pendingViewHolder.stickerParent.setVisibility(View.GONE);
                pendingViewHolder.mSlideshowLayout.setVisibility(View.GONE);
                pendingViewHolder.gridView.setAdapter(mediaGridAdapter);

                if (mediaList.get(0).getCt() != null && mediaList.get(0).getCt().contains("sticker")) {
                    pendingViewHolder.gridView.setBackgroundColor(0);
                    pendingViewHolder.gridView.setFlattened(false);
                    CustomGridLayoutManager layout = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                    layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            return (position == 0) && (mediaList.size() > 2 || mediaList.size() == 1) ? 2 : 1;
                        }
                    });
                    pendingViewHolder.gridView.setLayoutManager(layout);
                } else {
                    pendingViewHolder.gridView.setFlattened(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        pendingViewHolder.gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099792, HalfPriceAndroidClientActivity.getInstance().getTheme()));
                    } else {
                        pendingViewHolder.gridView.setBackgroundColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(2131099792));
                    }

                    if (mediaList.size() == 1 || mediaList.size() == 2) {
                        CustomGridLayoutManager layout = new CustomGridLayoutManager(HalfPriceAndroidClientActivity.getInstance(), 2);
                        layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                return (position == 0) && (mediaList.size() > 2 || mediaList.size() == 1) ? 2 : 1;
                            }
                        });
                        pendingViewHolder.gridView.setLayoutManager(layout);
                    } else {
                        SpannedGridLayoutManager layoutManager = new SpannedGridLayoutManager(new SpannedGridLayoutManager.GridSpanLookup() {
                            @Override
                            public final SpannedGridLayoutManager.SpanInfo getSpanInfo(int position) {
                                SpannedGridLayoutManager.SpanInfo spanInfo = null;

                                switch (position) {
                                    case 0:
                                        if (mediaList.size() > 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else if (mediaList.size() == 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(2, 2);
                                        } else {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(3, 2);
                                        }
                                        break;

                                    default:
                                        if (mediaList.size() == 2) {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(1, 2);
                                        } else {
                                            spanInfo = new SpannedGridLayoutManager.SpanInfo(1, 1);
                                        }
                                        break;
                                }
                                return spanInfo;
                            }
                        }, 3, 1f);

                        pendingViewHolder.gridView.setLayoutManager(layoutManager);
                    }
                }
            } else {
                pendingViewHolder.gridCardView.setVisibility(View.GONE);
                pendingViewHolder.mSlideshowLayout.setVisibility(View.GONE);

                if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).getCt()) && mediaList.get(0).getCt().contains("sticker") &&
                        (!TextUtils.isEmpty(mediaList.get(0).getFid()) && mediaList.get(0).getFid().startsWith("http://mmm.media-one.example") ||
                                (!TextUtils.isEmpty(mediaList.get(0).getTfid()) && mediaList.get(0).getTfid().startsWith("http://mmm.media-one.example")))) {
                    pendingViewHolder.stickerParent.setVisibility(View.VISIBLE);

                    StickersEntity stickersEntity = stickersDataSource.getSticker(!TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid());

                    if (stickersEntity != null) {
                        StickerParser.loadStickerImage(stickersEntity.stickerPath, pendingViewHolder.mImgSticker);
                    } else {
                        pendingViewHolder.mImgSticker.setImageResource(2131232194);
                    }
                    pendingViewHolder.audioParent.setVisibility(View.GONE);
                } else if (mediaList != null && mediaList.size() > 0 && !TextUtils.isEmpty(mediaList.get(0).getCt()) && mediaList.get(0).getCt().contains("audio")) {
                    pendingViewHolder.stickerParent.setVisibility(View.GONE);
                    pendingViewHolder.audioParent.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pendingViewHolder.audioPlay.setBackground(audioPlayDrawable);
                    } else {
                        pendingViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                    }

                    pendingViewHolder.audioPlay.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            if (v.getBackground() == audioPlayDrawable) {
                                if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        v.setBackground(audioPauseDrawable);
                                    } else {
                                        v.setBackgroundDrawable(audioPauseDrawable);
                                    }
                                    if (audioPlayer != null &&
                                            !audioPlayer.isPlaying() &&
                                            audioPlayer.getDuration() > 0 && audioPosition > 0 &&
                                            !TextUtils.isEmpty(playingAudioId) &&
                                            playingAudioId.equals(postId)) {
                                        // resume
                                        resumeAudio(pendingViewHolder.audioProgress, pendingViewHolder.audioDuration);
                                    } else {
                                        // set new
                                        SeekBar audioSeekBar = pendingViewHolder.audioProgress;
                                        ImageView audioPlayView = pendingViewHolder.audioPlay;
                                        playAudio(audioSeekBar, postId,
                                                !TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid(),
                                                pendingViewHolder.audioDuration, pendingViewHolder.audioParent, pos);
                                    }
                                } else {
                                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624771));
                                }
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    v.setBackground(audioPlayDrawable);
                                } else {
                                    v.setBackgroundDrawable(audioPlayDrawable);
                                }
                                if (audioPlayer != null) {
                                    pauseAudio();
                                }
                            }

                            return false;
                        }
                    });

                    if (postId != null && postId.equals(playingAudioId) && audioPlayer != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pendingViewHolder.audioPlay.setBackground(audioPlayDrawable);
                        } else {
                            pendingViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                        }
                        pendingViewHolder.audioDuration.setTag(null);
                        Log.d(logTag, "currentAudioLength :: " + (audioPosition / 1000) + "/" + (audioPlayer.getDuration() / 1000));
                        pendingViewHolder.audioProgress.setMax(audioPlayer.getDuration() / 100);
                        pendingViewHolder.audioProgress.setProgress(audioPosition / 100);
                        if ((audioPosition / 1000) > 59) {
                            pendingViewHolder.audioDuration.setText("01:00");
                        } else {
                            pendingViewHolder.audioDuration.setText("00:" + Common.getPrefs().formatSeconds(audioPosition / 1000));
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            pendingViewHolder.audioPlay.setBackground(audioPlayDrawable);
                        } else {
                            pendingViewHolder.audioPlay.setBackgroundDrawable(audioPlayDrawable);
                        }
                        pendingViewHolder.audioProgress.setMax(0);
                        pendingViewHolder.audioProgress.setProgress(0);
                        final String audioPath = SettingsProvider.DFS_URL + "/" + (!TextUtils.isEmpty(mediaList.get(0).getTfid()) ? mediaList.get(0).getTfid() : mediaList.get(0).getFid());
                        pendingViewHolder.audioDuration.setTag(audioPath);
                        Observable.fromCallable(new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                return MoodsFileUtils.getAudioDuration(audioPath);
                            }
                        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.d(logTag, "onError :: " + e.toString());
                                if (!audioPath.equals(pendingViewHolder.audioDuration.getTag())) {
                                    return;
                                }
                                pendingViewHolder.audioDuration.setText(StringUtils.getString(2131624251));
                            }

                            @Override
                            public void onNext(Integer duration) {
                                Log.d(logTag, "onNext :: " + duration);

                                if (!audioPath.equals(pendingViewHolder.audioDuration.getTag())) {
                                    return;
                                }

                                if (duration > 0) {
                                    if ((duration / 1000) > 59) {
                                        pendingViewHolder.audioDuration.setText("01:00");
                                    } else {
                                        pendingViewHolder.audioDuration.setText("00:" + Common.getPrefs().formatSeconds(duration / 1000));
                                    }
                                } else {
                                    pendingViewHolder.audioDuration.setText(StringUtils.getString(2131624251));
                                }
                            }
                        });
                    }
                } else {
                    pendingViewHolder.stickerParent.setVisibility(View.GONE);
                    pendingViewHolder.audioParent.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For my own number, the presence icon is a background resource chosen by whether the SIP
     * state is valid and presence is off. For anyone else, ContactManager.loadAvatar fills the
     * view by normalized number.
     */
    private static void setPresenceIcon(String userId, ImageView userPresence) {
        if (StringUtils
                .normalizeNumber(userId)
                .equals(StringUtils
                        .normalizeNumber(Common.getPrefs().getMyNumber()))) {
            SipManager.getInstance().getHalfPriceService();
            userPresence.setBackgroundResource(Utils.isValid(HalfPriceService.getSipState()) && !Common.getPrefs().isPresenceOn() ? 2131232444 : 2131232446);
        } else {
            ContactManager.getInstance().loadAvatar(userPresence, null, StringUtils.normalizeNumber(userId), true, true);
        }
    }

    /**
     * Closes the picker only if it is showing and was opened through showExpressionPopup.
     * popupPending is cleared in every case, so the next long press can open it again.
     */
    public final void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing() && popupPending) {
            popupWindow.dismiss();
        }
        popupPending = false;
    }

    /**
     * INVISIBLE hides the five indicators while keeping the space they take in the layout.
     * popupView must already have been inflated by a post row bind, or these fields are null.
     */
    final void hideExpressionButtons() {
        indicatorOne.setVisibility(View.INVISIBLE);
        indicatorTwo.setVisibility(View.INVISIBLE);
        indicatorThree.setVisibility(View.INVISIBLE);
        indicatorFour.setVisibility(View.INVISIBLE);
        indicatorFive.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps a selection to the expression button's image: 0 has its own image for no expression,
     * and 1 to 5 one image each. Values outside 0 to 5 leave the image unchanged.
     */
    private static void setExpressionIcon(ItemViewHolder itemViewHolder, int currentPosition) {
        switch (currentPosition) {
            case 0:
                itemViewHolder.btnExpression.setImageResource(2131232706);
                break;

            case 1:
                itemViewHolder.btnExpression.setImageResource(2131232673);
                break;

            case 2:
                itemViewHolder.btnExpression.setImageResource(2131232669);
                break;

            case 3:
                itemViewHolder.btnExpression.setImageResource(2131232671);
                break;

            case 4:
                itemViewHolder.btnExpression.setImageResource(2131232675);
                break;

            case 5:
                itemViewHolder.btnExpression.setImageResource(2131232677);
                break;

            default:
                break;
        }
    }

    /**
     * Sends an expression choice for an adapter row, whatever triggered it. It closes the picker,
     * vibrates for 100 ms, converts the row to a post index, and hands emoteId, the post id and
     * that index to the presenter's expression interactor, with the presenter as the listener. A
     * row with no item shows an error toast instead.
     */
    void onPostLongPress(final int emoteId, final int pos) {
        dismissPopup();

        vibrator.vibrate(100L);

        final MoodsActivityModel activityModel = getItem(pos);

        if (activityModel != null) {
            int adjustedPostsPos = pos;

            // Example: with a header and three uploads, row 6 becomes post 6 - 3 - 1 = 2. Without
            // a header and with no uploads, the row is used unchanged.
            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    adjustedPostsPos = (pos - uploadList.size() - 1);
                } else {
                    adjustedPostsPos = (pos - 1);
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    adjustedPostsPos = (pos - uploadList.size());
                }
            }

            final String finalPostId = activityModel.getPost().getId();

            presenter.expressionInteractor.sendEmote(emoteId, finalPostId, adjustedPostsPos, presenter);
        } else {
            Toast.makeText(context, StringUtils.getString(2131624688), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies a successful expression. The post's count, the expression list and my expression id
     * come from the response. The row is rebound at the post index shifted back to a row; for
     * example, post 2 with a header and one upload rebinds row 4. position must be a valid index
     * of postModels, and failures in the notification are ignored.
     */
    @Override
    public final void onEmoteSuccess(int position, MoodsEmoteResponse emoteResponse, String emoteId) {
        final MoodsActivityModel activityModel = postModels.get(position);

        Log.d(logTag, "position:: " + position + ", postId:: " + activityModel.getPost().getId());

        activityModel.getPost().setEmoteCount(emoteResponse.getEmoteCount());
        activityModel.setEmoteList(emoteResponse.getEmoteList());
        activityModel.setMyEmote(emoteId);
        postModels.set(position, activityModel);

        try {
            // shift past the header and pending uploads
            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position + 1;
                } else {
                    position = position + 1;
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    position = position + uploadList.size();
                }
            }

            notifyItemChanged(position);
        } catch (Exception e) {
        }
    }

    /**
     * Handles a failed expression by status. 404 shows a dialog, takes the post out of postModels
     * and removes its row. 405 hides the post's comment and expression controls in the visible row
     * at once and marks the post as broadcast. Anything else shows a toast and rebinds everything,
     * which resets the icon to the model's value after the early change made on touch.
     */
    @Override
    public final void onEmoteError(int position, MoodsEmoteResponse emoteResponse) {
        if (emoteResponse != null && emoteResponse.getStatus() == 404) {
            PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
            popUpDialog.setListenerCode(11);
            popUpDialog.message = "";
            popUpDialog.setMessage(StringUtils.getString(2131624968));
            popUpDialog.show();
            // The model is removed first; removePostAt then converts the same index to a row and
            // notifies the removal.
            postModels.remove(position);
            removePostAt(postModels, position);

        } else if (emoteResponse != null && emoteResponse.getStatus() == 405) {
            Log.d(logTag, "response for broadCast : " + emoteResponse.getStatus());
            MoodsManager manager = HalfPriceAndroidClientActivity.getInstance().moodsManager;

            if (hostFragment != null) {
                // the row position is shifted past the header and pending uploads
                int rowPosition = hasHeader
                        ? uploadList != null && uploadList.size() > 0 ? uploadList.size() + position + 1 : position + 1
                        : uploadList != null && uploadList.size() > 0 ? uploadList.size() + position : position;

                if (hostFragment instanceof MoodsNewsFeedFragment) {
                    // findViewHolderForLayoutPosition returns null for rows that are not laid out,
                    // so an off-screen row is left as it is. Setting broadcast to 1 below makes
                    // every later bind hide the same controls.
                    RecyclerView.ViewHolder rowHolder = ((MoodsNewsFeedFragment) hostFragment).moodNewsFeedList.findViewHolderForLayoutPosition(rowPosition);
                    if (rowHolder != null) {
                        View childView = rowHolder.itemView;
                        childView.findViewById(R.id.btn_expression).setVisibility(View.GONE);
                        childView.findViewById(R.id.commentButton).setVisibility(View.GONE);
                        childView.findViewById(R.id.comment_recycler_layout).setVisibility(View.GONE);
                        childView.findViewById(R.id.post_summary_count).setVisibility(View.GONE);
                    }
                } else if (hostFragment instanceof MoodsUserWallFragment) {
                    RecyclerView.ViewHolder rowHolder = ((MoodsUserWallFragment) hostFragment).moodsUserWallRecycler.findViewHolderForLayoutPosition(rowPosition);
                    if (rowHolder != null) {
                        View childView = rowHolder.itemView;
                        childView.findViewById(R.id.btn_expression).setVisibility(View.GONE);
                        childView.findViewById(R.id.commentButton).setVisibility(View.GONE);
                        childView.findViewById(R.id.comment_recycler_layout).setVisibility(View.GONE);
                        childView.findViewById(R.id.post_summary_count).setVisibility(View.GONE);
                    }
                } else if (hostFragment instanceof MoodsGroupWallFragment) {
                    RecyclerView.ViewHolder rowHolder = ((MoodsGroupWallFragment) hostFragment).moodsGroupWallRecycler.findViewHolderForLayoutPosition(rowPosition);
                    if (rowHolder != null) {
                        View childView = rowHolder.itemView;
                        childView.findViewById(R.id.btn_expression).setVisibility(View.GONE);
                        childView.findViewById(R.id.commentButton).setVisibility(View.GONE);
                        childView.findViewById(R.id.comment_recycler_layout).setVisibility(View.GONE);
                        childView.findViewById(R.id.post_summary_count).setVisibility(View.GONE);
                    }
                }
                postModels.get(position).getPost().setBroadcast(1);
                PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                popUpDialog.setListenerCode(13);
                popUpDialog.message = "";
                popUpDialog.setMessage(StringUtils.getString(2131624298));
                popUpDialog.show();
            }
        } else {
            Toast.makeText(context, StringUtils.getString(2131624688), Toast.LENGTH_SHORT).show();
            try {
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Works like onEmoteSuccess but stores "0" as my expression, so the rebind shows the
     * no-expression icon.
     */
    @Override
    public final void onEmoteRemoved(int position, MoodsEmoteResponse emoteResponse) {
        final MoodsActivityModel activityModel = postModels.get(position);

        Log.d(logTag, "position:: " + position + ", postId:: " + activityModel.getPost().getId());

        activityModel.getPost().setEmoteCount(emoteResponse.getEmoteCount());
        activityModel.setEmoteList(emoteResponse.getEmoteList());
        activityModel.setMyEmote("0");
        postModels.set(position, activityModel);

        try {
            // shift past the header and pending uploads
            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position + 1;
                } else {
                    position = position + 1;
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position;
                }
            }

            notifyItemChanged(position);
        } catch (Exception e) {
        }
    }

    /**
     * Pauses, records the position in milliseconds for resumeAudio, stops the tickers and releases
     * audio focus. audioPlayer must not be null; the callers in this class check it or hold the
     * player.
     */
    public final void pauseAudio() {
        audioPlayer.pause();
        audioPosition = audioPlayer.getCurrentPosition();

        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }

        if (audioSubscription != null && !audioSubscription.isUnsubscribed()) {
            audioSubscription.unsubscribe();
            audioSubscription = null;
        }

        MoodsFileUtils.releaseAudio();
    }

    /**
     * Rebinds the row stored in audioItemPosition and passes the given view as the payload. The
     * row argument does not choose which position is rebound.
     */
    void refreshAudioRow(View row) {
        Log.d(logTag, "refreshPreviousAudio -> getAudioPosition :: " + audioItemPosition);
        notifyItemChanged(audioItemPosition, row);
    }

    /**
     * With fullStop true, even a paused player is stopped and released; with false, only a playing
     * one is. Stopping clears the clip id and position, posts a rebind of the playing row and
     * releases focus. The tickers are cancelled in every case.
     */
    public final void stopAudio(boolean fullStop) {
        if (audioPlayer != null && (audioPlayer.isPlaying() || fullStop)) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
            audioPosition = 0;
            playingAudioId = "";

            // The rebind is posted instead of done here because bindMediaGrid calls stopAudio from
            // inside onBindViewHolder, and RecyclerView rejects change notifications while it is
            // laying out.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(audioItemPosition);
                }
            });

            MoodsFileUtils.releaseAudio();
        }

        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }

        if (audioSubscription != null && !audioSubscription.isUnsubscribed()) {
            audioSubscription.unsubscribe();
            audioSubscription = null;
        }
    }

    /**
     * Every 100 ms, through MoodsRetrofitUtil.applyProgressTicker, reads the player's position on
     * the main thread and shows it. Progress is in tenths of a second, and the text is "00:" +
     * formatSeconds(seconds), or "01:00" past 59 seconds. For example, 8,450 ms gives progress 84
     * and "00:" + formatSeconds(8). Exceptions within a tick are swallowed.
     */
    Subscription startProgressUpdates(final MediaPlayer audioPlayer, final SeekBar audioSeekBar, final TextView audioDuration) {
        return MoodsRetrofitUtil.applyProgressTicker(Observable.interval(100L, TimeUnit.MILLISECONDS)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        try {
                            Log.d(logTag, "updating progress :: " + (audioPlayer.getCurrentPosition() / 100));
                            audioSeekBar.setProgress(audioPlayer.getCurrentPosition() / 100);
                            if ((audioPlayer.getCurrentPosition() / 1000) > 59) {
                                audioDuration.setText("01:00");
                            } else {
                                audioDuration.setText("00:" + Common.getPrefs().formatSeconds(audioPlayer.getCurrentPosition() / 1000));
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Replaces the whole list: postModels and the base data become the same reference, and every
     * row is rebound.
     */
    public final void setPosts(List<MoodsActivityModel> posts) {
        Log.d(logTag, "setPosts: " + posts);
        postModels = posts;
        data = posts;
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
        }

    }

    /**
     * Takes the updated list and rebinds one post, converting its index to a row; for example,
     * index 0 with a header and no uploads is row 1.
     */
    public final void updatePostAt(List<MoodsActivityModel> postModels, int position) {
        try {
            this.postModels = postModels;
            data = postModels;

            // shift past the header and pending uploads
            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position + 1;
                } else {
                    position = position + 1;
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position;
                }
            }

            notifyItemChanged(position);
        } catch (Exception e) {
        }
    }

    /**
     * Takes the list after the removal and notifies the row of the old index as removed.
     */
    public final void removePostAt(List<MoodsActivityModel> postModels, int position) {
        try {
            this.postModels = postModels;
            data = postModels;

            // shift past the header and pending uploads
            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position + 1;
                } else {
                    position = position + 1;
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    position = uploadList.size() + position;
                }
            }

            notifyItemRemoved(position);
            // Later rows are rebound too, because their listeners captured row positions and post
            // indices at bind time, and those are now one too high.
            notifyItemRangeChanged(position, getItemCount());
        } catch (Exception e) {
        }

    }

    /**
     * Notifies addedSize new rows starting at the first post row, so the new posts are treated as
     * inserted at the top of the posts. Example: a header and two uploads with 10 added gives
     * notifyItemRangeInserted(3, 10).
     */
    public final void appendPosts(List<MoodsActivityModel> posts, int addedSize) {
        try {
            this.postModels = posts;
            data = postModels;

            int firstPosition = 0;

            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    firstPosition = uploadList.size() + 1; // 1 for header
                } else {
                    firstPosition = 1; // 1 for header
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    firstPosition = uploadList.size();
                }
            }

            notifyItemRangeInserted(firstPosition, addedSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebinds updateSize rows starting at the first post row; for example, 5 rows from row 1 when
     * there is only a header.
     */
    public final void refreshPosts(List<MoodsActivityModel> posts, int updateSize) {
        this.postModels = posts;
        data = posts;

        int firstPosition = 0;

        if (hasHeader) {
            if (uploadList != null && uploadList.size() > 0) {
                firstPosition = uploadList.size() + 1; // 1 for header
            } else {
                firstPosition = 1; // 1 for header
            }
        } else {
            if (uploadList != null && uploadList.size() > 0) {
                firstPosition = uploadList.size();
            }
        }

        try {
            notifyItemRangeChanged(firstPosition, updateSize);
        } catch (Exception e) {
        }

    }

    /**
     * Returns before touching any state when the size is not positive, the start is at or past the
     * end of the list, or the size exceeds the list. Otherwise it stores the list and notifies
     * sizeAffected rows inserted at startPosition shifted to a row; for example, start 4 with no
     * header and two uploads inserts from row 6.
     */
    public final void insertPosts(List<MoodsActivityModel> posts, int sizeAffected, int startPosition) {
        Log.d(logTag, "insertPosts: list size:: " + posts.size() + ", sizeAffected:: " + sizeAffected + ", startPos:: " + startPosition);

        if (sizeAffected == 0) return;
        if (sizeAffected < 0) return;
        if (startPosition >= posts.size()) return;
        if (sizeAffected > posts.size()) return;

        this.postModels = posts;
        data = postModels;

        try {
            int truePos = startPosition;

            if (hasHeader) {
                if (uploadList != null && uploadList.size() > 0) {
                    truePos = uploadList.size() + startPosition + 1; // 1 for header
                } else {
                    truePos = startPosition + 1; // 1 for header
                }
            } else {
                if (uploadList != null && uploadList.size() > 0) {
                    truePos = uploadList.size() + startPosition;
                }
            }

            Log.d(logTag, "insertPosts: getItemCount:: " + getItemCount() + ", getPostsCount:: " + getPostsCount() +
                    ", truePos:: " + truePos);

            notifyItemRangeInserted(truePos, sizeAffected);
        } catch (Exception e) {
        }
    }

    /**
     * Zero until setPosts runs, since postModels starts null.
     */
    public final int getPostsCount() {
        return postModels == null ? 0 : postModels.size();
    }

    /**
     * Replaces the pending uploads for both the adapter and the base class. No notification is
     * sent.
     */
    public final void setUploadList(List<MoodsContentModel> uploadList) {
        this.uploadList = uploadList;
        this.extraItems = uploadList;
    }

    /**
     * Contract callback that rebinds every row.
     */
    @Override
    public final void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Puts a pending row into the look bindPendingRow shows for status "1": retry and remove
     * visible, buttons disabled, bar not spinning. The stored status is not changed.
     */
    @Override
    public final void showRetryState(PendingViewHolder pendingViewHolder) {
        pendingViewHolder.imageViewRetry.setVisibility(View.VISIBLE);
        pendingViewHolder.linearButtons.setEnabled(false);
        pendingViewHolder.progressBar.setIndeterminate(false);
        pendingViewHolder.imageViewRemove.setVisibility(View.VISIBLE);
    }

    /**
     * ButterKnife binds these fields in the constructor. None of them is annotated as optional, so
     * each id must exist in the header layout.
     */
    static class HeaderViewHolderUserWall extends RecyclerView.ViewHolder {
        @BindView(R.id.ddis_number)
        TextView txtName;
        @BindView(R.id.txt_ddis_wall_desc)
        TextView txtWallDescription;
        @BindView(R.id.img_profile)
        ImageView imageProfile;
        @BindView(R.id.postSms)
        ImageView postSmsUserWall;
        @BindView(R.id.postCall)
        ImageView postCallUserWall;
        @BindView(R.id.img_more)
        ImageView img_more;
        @BindView(R.id.view)
        View line;
        @BindView(R.id.txt_voopee)
        TextView txtVoopee;
        @BindView(R.id.img_user_presence)
        ImageView userPresence;
        @BindView(R.id.rl_presence)
        RelativeLayout rlPresence;

        public HeaderViewHolderUserWall(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Post row views. richLinkAsync, emojiAsync, youtubeLink and messageIndex are not read
     * anywhere in this adapter.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RichLinkCache.AsyncString richLinkAsync;
        public EmojiCache.AsyncString emojiAsync;
        public boolean youtubeLink = false;
        public int messageIndex = 0;
        @BindView(R.id.userPhoto)
        CircularImageView userPhoto;
        @BindView(R.id.userName)
        TextView userName;
        @BindView(R.id.text_caption_parent)
        LinearLayout captionParent;
        @BindView(R.id.text_caption)
        public ExpandableTv contentMessage;
        @BindView(R.id.postSms)
        ImageView postSms;
        @BindView(R.id.postCall)
        ImageView postCall;
        @BindView(R.id.userPresence)
        ImageView userPresence;
        @BindView(R.id.gridView)
        WrapRecyclerView gridView;
        @BindView(R.id.timeStamp)
        TextView timeStamp;
        @BindView(R.id.post_comments)
        RecyclerView commentsRecyclerView;
        @BindView(R.id.emoHeart)
        ImageView emoteHeart;
        @BindView(R.id.emoSmile)
        ImageView emoteSmile;
        @BindView(R.id.emoLaugh)
        ImageView emoteLaugh;
        @BindView(R.id.emoSad)
        ImageView emoteSad;
        @BindView(R.id.emoWow)
        ImageView emoteWow;
        @BindView(R.id.post_summary_count)
        PercentRelativeLayout postSummaryCount;
        @BindView(R.id.post_emote_summary)
        TextView emoteSummary;
        @BindView(R.id.post_comments_summary)
        TextView commentsSummary;
        @BindView(com.facebook.R.id.line1)
        View bottomLine;
        @BindView(R.id.post_divider2)
        View commentsDivider;
        @BindView(R.id.audio_progress)
        SeekBar audioProgress;
        @BindView(R.id.audio_duration)
        TextView audioDuration;
        @BindView(R.id.play_audio)
        ImageView audioPlay;
        @BindView(R.id.info_wrap)
        LinearLayout infoWrap;
        @BindView(R.id.image_set)
        ImageView imageSet;
        @BindView(R.id.sticker_parent)
        ConstraintLayout stickerParent;
        @BindView(R.id.sticker_caption)
        TextView tvSticker;
        @BindView(R.id.image_sticker)
        AppCompatImageView mImgSticker;
        @BindView(R.id.gridCardView)
        CardView gridCardView;
        @BindView(R.id.audio_parent)
        LinearLayout audioParent;
        @BindView(R.id.linear_expressions)
        RelativeLayout linearExpressions;
        @BindView(R.id.btn_expression)
        ImageButton btnExpression;
        @BindView(R.id.post_more)
        ImageButton btnMore;
        @BindView(R.id.commentButton)
        ImageButton btnComment;
        @BindView(R.id.emoLink)
        ImageButton btnReaction;
        @BindView(R.id.descriptionTextView)
        TextView descriptionTextView;
        @BindView(com.google.android.gms.R.id.url)
        TextView urlTextView;
        @BindView(com.facebook.R.id.title)
        TextView titleTextView;
        @BindView(R.id.slideshowLayout)
        CardView mSlideshowLayout;
        @BindView(R.id.slideshowViewPager)
        WrapContentViewPager mSlideshowViewPager;
        @BindView(R.id.slideshow_count)
        TextView mSlideshowCount;
        @BindView(R.id.moodsRichLink)
        CardView moodsRichLink;
        @BindView(R.id.llMoodsRichLink)
        LinearLayout llMoodsRichLink;
        @BindView(R.id.circles)
        CirclePageIndicator mCirclePageIndicator;
        @BindView(R.id.youtubeUrl)
        TextView youtubeUrl;
        @BindView(R.id.youtubeTitle)
        TextView youtubeTitle;
        @BindView(R.id.youtubePlay)
        ImageView youtubePlay;
        @BindView(R.id.youtubeThumbnail)
        ImageView youtubeThumbnail;
        @BindView(R.id.youtubeInfo)
        LinearLayout youtubeInfo;
        @BindView(R.id.youtubeParent)
        FrameLayout youtubeParent;
        @BindView(2131296761)
        CardView parent;
        @BindView(R.id.comment_recycler_layout)
        LinearLayout ll_CommentsParent;
        @BindView(R.id.rl_contact)
        RelativeLayout rl_contact;
        @BindView(R.id.post_name_parent)
        RelativeLayout postNameParent;
        @BindView(R.id.caption_parent)
        LinearLayout post_caption_parent;
        private Context appContext;

        /**
         * Keeps the given context for Glide and link intents, binds the views, and tunes both
         * nested lists for life inside a row: fixed size, no nested scrolling, small view caches
         * and a high-quality drawing cache. A failed bind is only logged, which leaves unbound
         * fields null.
         */
        public ItemViewHolder(View itemView, Context context) {
            super(itemView);
            this.appContext = context;
            try {
                ButterKnife.bind(this, itemView);

                if (commentsRecyclerView != null) {
                    commentsRecyclerView.setHasFixedSize(true);
                    commentsRecyclerView.setNestedScrollingEnabled(false);
                    commentsRecyclerView.setItemViewCacheSize(2);

                    commentsRecyclerView.setDrawingCacheEnabled(true);
                    commentsRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                }

                if (gridView != null) {
                    gridView.setHasFixedSize(true);
                    gridView.setNestedScrollingEnabled(false);
                    gridView.setItemViewCacheSize(3);

                    gridView.setDrawingCacheEnabled(true);
                    gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Sets the caption text only when position is non-negative and still equals the holder's
         * adapter position, so a result that arrives after the holder has been reused for another
         * row is dropped.
         */
        public final void setMessageAt(CharSequence message, int position) {
            if (position < 0) {
                return;
            }

            if (position != getAdapterPosition()) {
                return;
            }

            contentMessage.setText(message);
        }

        public final void showRichLink(final SourceContent sourceContent, final String contentStr) {
            Log.d(logTag, "showRichlink :: " + sourceContent);

            if (contentMessage.getText() != null) {
                Log.d(logTag, "loadRichlink:: contentMessage.getText():: " + contentMessage.getText().toString());
            }

            if (contentMessage.getText() != null &&
                    contentMessage.getText().toString().contains(contentStr.replace("http://", ""))) {
                if (sourceContent != null) {
                    if (!TextUtils.isEmpty(sourceContent.finalUrl)) {
                        moodsRichLink.setVisibility(View.VISIBLE);

                        final boolean isYoutube = MoodsStringUtil.isYoutubeUrl(sourceContent.finalUrl);

                        if (isYoutube) {
                            llMoodsRichLink.setVisibility(View.GONE);
                            youtubeParent.setVisibility(View.VISIBLE);
                            youtubeUrl.setText(sourceContent.cannonicalUrl);
                            // Without a title, the URL extracted from contentStr is shown with its
                            // http or https scheme removed.
                            if (sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) {
                                youtubeTitle.setText(MoodsStringUtil.normalizeText(sourceContent.title));
                            } else {
                                youtubeTitle.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            }
                        } else {
                            youtubeParent.setVisibility(View.GONE);
                            llMoodsRichLink.setVisibility(View.VISIBLE);
                            urlTextView.setText(sourceContent.cannonicalUrl);
                            titleTextView.setVisibility(View.VISIBLE);
                            if (sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) {
                                titleTextView.setText(MoodsStringUtil.normalizeText(sourceContent.title));
                            } else {
                                titleTextView.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            }
                        }

                        // The first image is loaded as a bitmap. A failed load, or an exception
                        // while starting it, collapses the side image. On success, the general
                        // layout shows the image with a narrower info area, and the video layout
                        // puts it in the thumbnail with the info and play views brought to the
                        // front.
                        if (sourceContent.images != null && sourceContent.images.size() > 0 && sourceContent.images.get(0) != null && !TextUtils.isEmpty(sourceContent.images.get(0))) {
                            try {
                                GlideApp.with(appContext)
                                        .asBitmap()
                                        .load(sourceContent.images.get(0))
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .dontAnimate()
                                        .listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                applyImageLayout(imageSet, infoWrap, false);
                                                return false;
                                            }

                                            @Override
                                            public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public final void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                if (!isYoutube) {
                                                    imageSet.setImageBitmap(resource);
                                                    applyImageLayout(imageSet, infoWrap, true);
                                                } else {
                                                    youtubeThumbnail.setImageBitmap(resource);
                                                    youtubeInfo.bringToFront();
                                                    youtubePlay.bringToFront();
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                applyImageLayout(imageSet, infoWrap, false);
                            }
                        } else {
                            applyImageLayout(imageSet, infoWrap, false);
                        }

                        // Tapping the card opens the extracted video id in YoutubePlayerActivity
                        // for video links, and otherwise sends ACTION_VIEW with the final URL.
                        moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                            @Override
                            public final boolean onGuardedClick(View v) {
                                if (sourceContent != null) {
                                    if (isYoutube) {
                                        String videoId = MoodsStringUtil.getYoutubeId(sourceContent.finalUrl);
                                        Intent intent = new Intent(appContext, YoutubePlayerActivity.class);
                                        intent.putExtra("videoId", videoId);
                                        appContext.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(sourceContent.finalUrl));
                                        appContext.startActivity(intent);
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        moodsRichLink.setVisibility(View.GONE);
                    }
                } else {
                    moodsRichLink.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Same card as showRichLink, but built from the stored MoodsSourceContentModel and shown
         * without checking the caption text. When there is no title, the general layout uses the
         * URL from contentStr if it is non-empty and hides the title otherwise. The video layout
         * leaves the title as it was when contentStr is empty.
         */
        public final void showSourceRichLink(final MoodsSourceContentModel sourceContent, final String contentStr) {
            Log.d(logTag, "showRichlink :: " + sourceContent);
            if (sourceContent != null) {
                if (!TextUtils.isEmpty(sourceContent.getFinalUrl())) {
                    moodsRichLink.setVisibility(View.VISIBLE);

                    final boolean isYoutube = MoodsStringUtil.isYoutubeUrl(sourceContent.getFinalUrl());

                    if (isYoutube) {
                        llMoodsRichLink.setVisibility(View.GONE);
                        youtubeParent.setVisibility(View.VISIBLE);
                        youtubeUrl.setText(sourceContent.getCannonicalUrl());

                        if (sourceContent.getTitle() != null && !TextUtils.isEmpty(sourceContent.getTitle())) {
                            youtubeTitle.setText(MoodsStringUtil.normalizeText(sourceContent.getTitle()));
                        } else {
                            if (!TextUtils.isEmpty(contentStr)) {
                                youtubeTitle.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            }
                        }
                    } else {
                        youtubeParent.setVisibility(View.GONE);
                        llMoodsRichLink.setVisibility(View.VISIBLE);
                        urlTextView.setText(sourceContent.getCannonicalUrl());
                        titleTextView.setVisibility(View.VISIBLE);
                        if (sourceContent.getTitle() != null && !TextUtils.isEmpty(sourceContent.getTitle())) {
                            titleTextView.setText(MoodsStringUtil.normalizeText(sourceContent.getTitle()));
                        } else {
                            if (!TextUtils.isEmpty(contentStr)) {
                                titleTextView.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            } else {
                                titleTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    if (sourceContent.getImages() != null && sourceContent.getImages().size() > 0 && sourceContent.getImages().get(0) != null && !TextUtils.isEmpty(sourceContent.getImages().get(0))) {
                        try {
                            GlideApp.with(appContext)
                                    .asBitmap()
                                    .load(sourceContent.getImages().get(0))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontAnimate()
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            applyImageLayout(imageSet, infoWrap, false);
                                            return false;
                                        }

                                        @Override
                                        public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public final void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            if (!isYoutube) {
                                                imageSet.setImageBitmap(resource);
                                                applyImageLayout(imageSet, infoWrap, true);
                                            } else {
                                                youtubeThumbnail.setImageBitmap(resource);
                                                youtubeInfo.bringToFront();
                                                youtubePlay.bringToFront();
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            applyImageLayout(imageSet, infoWrap, false);
                        }
                    } else {
                        applyImageLayout(imageSet, infoWrap, false);
                    }

                    moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            if (sourceContent != null) {
                                if (isYoutube) {
                                    String videoId = MoodsStringUtil.getYoutubeId(sourceContent.getFinalUrl());
                                    Intent intent = new Intent(appContext, YoutubePlayerActivity.class);
                                    intent.putExtra("videoId", videoId);
                                    appContext.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(sourceContent.getFinalUrl()));
                                    appContext.startActivity(intent);
                                }
                            }
                            return false;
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
         * true shows the image and gives the info area weight 2 with 5 px padding; false hides the
         * image and gives weight 1 with 16 px padding. The width is 0, so the weight alone sizes
         * the area inside its LinearLayout.
         */
        private static void applyImageLayout(View imageView, View infoView, boolean shouldShowImage) {
            if (shouldShowImage) {
                imageView.setVisibility(View.VISIBLE);
                infoView.setPadding(5, 5, 5, 5);
                infoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            } else {
                imageView.setVisibility(View.GONE);
                infoView.setPadding(16, 16, 16, 16);
                infoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Pending upload row views, bound with ButterKnife like ItemViewHolder. progressBar, the
     * remove and retry buttons and linearButtons carry the upload state that bindPendingRow and
     * showRetryState set.
     */
    public static class PendingViewHolder extends RecyclerView.ViewHolder {
        public RichLinkCache.AsyncString richLinkAsync;
        public EmojiCache.AsyncString emojiAsync;
        @BindView(R.id.userPhoto)
        ImageView userPhoto;
        @BindView(R.id.userName)
        TextView userName;
        @BindView(R.id.text_caption_parent)
        LinearLayout captionParent;
        @BindView(R.id.text_caption)
        public ExpandableTv contentMessage;
        @BindView(R.id.post_parent)
        RelativeLayout postParent;
        @BindView(R.id.postSms)
        ImageView postSms;
        @BindView(R.id.postCall)
        ImageView postCall;
        @BindView(R.id.userPresence)
        ImageView userPresence;
        @BindView(R.id.gridView)
        WrapRecyclerView gridView;
        @BindView(R.id.timeStamp)
        TextView timeStamp;
        @BindView(R.id.post_summary_count)
        PercentRelativeLayout postSummaryCount;
        @BindView(R.id.post_comments_summary)
        TextView commentsSummary;
        @BindView(R.id.audio_progress)
        SeekBar audioProgress;
        @BindView(R.id.audio_duration)
        TextView audioDuration;
        @BindView(R.id.play_audio)
        ImageView audioPlay;
        @BindView(R.id.info_wrap)
        LinearLayout infoWrap;
        @BindView(R.id.image_set)
        ImageView imageSet;
        @BindView(R.id.sticker_parent)
        ConstraintLayout stickerParent;
        @BindView(R.id.sticker_caption)
        TextView tvSticker;
        @BindView(R.id.image_sticker)
        AppCompatImageView mImgSticker;
        @BindView(R.id.gridCardView)
        CardView gridCardView;
        @BindView(R.id.audio_parent)
        LinearLayout audioParent;
        @BindView(R.id.post_more)
        ImageButton btnMore;
        @BindView(R.id.descriptionTextView)
        TextView descriptionTextView;
        @BindView(com.google.android.gms.R.id.url)
        TextView urlTextView;
        @BindView(com.facebook.R.id.title)
        TextView titleTextView;
        @BindView(R.id.slideshowLayout)
        CardView mSlideshowLayout;
        @BindView(R.id.slideshowViewPager)
        WrapContentViewPager mSlideshowViewPager;
        @BindView(R.id.slideshow_count)
        TextView mSlideshowCount;
        @BindView(R.id.moodsRichLink)
        CardView moodsRichLink;
        @BindView(R.id.llMoodsRichLink)
        LinearLayout llMoodsRichLink;
        @BindView(R.id.circles)
        CirclePageIndicator mCirclePageIndicator;
        @BindView(R.id.youtubeUrl)
        TextView youtubeUrl;
        @BindView(R.id.youtubeTitle)
        TextView youtubeTitle;
        @BindView(R.id.youtubePlay)
        ImageView youtubePlay;
        @BindView(R.id.youtubeThumbnail)
        ImageView youtubeThumbnail;
        @BindView(R.id.youtubeInfo)
        LinearLayout youtubeInfo;
        @BindView(R.id.youtubeParent)
        FrameLayout youtubeParent;
        @BindView(R.id.progress_bar)
        ProgressBar progressBar;
        @BindView(R.id.button_remove)
        ImageView imageViewRemove;
        @BindView(R.id.button_retry)
        ImageView imageViewRetry;
        @BindView(R.id.rl_buttons)
        RelativeLayout linearButtons;
        @BindView(R.id.post_name_parent)
        RelativeLayout postNameParent;
        private Context context;
        private boolean retryEnabled = false;
        private int boundPosition = 0;

        /**
         * Takes its context from the item view and applies the same nested grid tuning as post
         * rows. Unlike ItemViewHolder, it does not catch a failed bind.
         */
        public PendingViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            ButterKnife.bind(this, itemView);

            if (gridView != null) {
                gridView.setHasFixedSize(true);
                gridView.setNestedScrollingEnabled(false);
                gridView.setItemViewCacheSize(3);

                gridView.setDrawingCacheEnabled(true);
                gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            }
        }

        public final void setMessageAt(CharSequence message, int position) {
            if (position < 0) {
                return;
            }

            if (position != getAdapterPosition()) {
                return;
            }

            contentMessage.setText(message);
        }

        /**
         * Same gating, layouts and click handling as ItemViewHolder.showRichLink. Here a missing
         * title with an empty contentStr hides the title in the general layout.
         */
        public final void showRichLink(final SourceContent sourceContent, final String contentStr) {
            if (contentMessage.getText() != null) {
                Log.d(logTag, "loadRichlink:: contentMessage.getText():: " + contentMessage.getText().toString());
            }

            if (contentMessage.getText() != null &&
                    contentMessage.getText().toString().contains(contentStr.replace("http://", ""))) {
                if (sourceContent != null) {
                    if (!TextUtils.isEmpty(sourceContent.finalUrl)) {
                        moodsRichLink.setVisibility(View.VISIBLE);

                        final boolean isYoutube = MoodsStringUtil.isYoutubeUrl(sourceContent.finalUrl);

                        if (isYoutube) {
                            llMoodsRichLink.setVisibility(View.GONE);
                            youtubeParent.setVisibility(View.VISIBLE);
                            youtubeUrl.setText(sourceContent.cannonicalUrl);
                            if (sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) {
                                youtubeTitle.setText(MoodsStringUtil.normalizeText(sourceContent.title));
                            } else {
                                youtubeTitle.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            }
                        } else {
                            youtubeParent.setVisibility(View.GONE);
                            llMoodsRichLink.setVisibility(View.VISIBLE);
                            urlTextView.setText(sourceContent.cannonicalUrl);
                            titleTextView.setVisibility(View.VISIBLE);
                            if (sourceContent.title != null && !TextUtils.isEmpty(sourceContent.title)) {
                                titleTextView.setText(MoodsStringUtil.normalizeText(sourceContent.title));
                            } else {
                                if (!TextUtils.isEmpty(contentStr)) {
                                    titleTextView.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                                } else {
                                    titleTextView.setVisibility(View.GONE);
                                }
                            }
                        }

                        if (sourceContent.images != null && sourceContent.images.size() > 0 && sourceContent.images.get(0) != null && !TextUtils.isEmpty(sourceContent.images.get(0))) {
                            try {
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(sourceContent.images.get(0))
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .dontAnimate()
                                        .listener(new RequestListener<Bitmap>() {
                                            @Override
                                            public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                                applyImageLayout(imageSet, infoWrap, false);
                                                return false;
                                            }

                                            @Override
                                            public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public final void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                if (!isYoutube) {
                                                    imageSet.setImageBitmap(resource);
                                                    applyImageLayout(imageSet, infoWrap, true);
                                                } else {
                                                    youtubeThumbnail.setImageBitmap(resource);
                                                    youtubeInfo.bringToFront();
                                                    youtubePlay.bringToFront();
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                applyImageLayout(imageSet, infoWrap, false);
                            }
                        } else {
                            applyImageLayout(imageSet, infoWrap, false);
                        }

                        moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                            @Override
                            public final boolean onGuardedClick(View v) {
                                if (sourceContent != null) {
                                    if (isYoutube) {
                                        String videoId = MoodsStringUtil.getYoutubeId(sourceContent.finalUrl);
                                        Intent intent = new Intent(context, YoutubePlayerActivity.class);
                                        intent.putExtra("videoId", videoId);
                                        context.startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(sourceContent.finalUrl));
                                        context.startActivity(intent);
                                    }
                                }
                                return false;
                            }
                        });
                    } else {
                        moodsRichLink.setVisibility(View.GONE);
                    }
                } else {
                    moodsRichLink.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows the stored source content of a pending upload, with the same layouts, image
         * loading and click handling as the post row version, and without checking the caption
         * text.
         */
        public final void showSourceRichLink(final MoodsSourceContentModel moodsSourceContentModel, final String contentStr) {
            if (moodsSourceContentModel != null) {
                if (!TextUtils.isEmpty(moodsSourceContentModel.getFinalUrl())) {
                    moodsRichLink.setVisibility(View.VISIBLE);

                    final boolean isYoutube = MoodsStringUtil.isYoutubeUrl(moodsSourceContentModel.getFinalUrl());

                    if (isYoutube) {
                        llMoodsRichLink.setVisibility(View.GONE);
                        youtubeParent.setVisibility(View.VISIBLE);
                        youtubeUrl.setText(moodsSourceContentModel.getCannonicalUrl());
                        if (moodsSourceContentModel.getTitle() != null && !TextUtils.isEmpty(moodsSourceContentModel.getTitle())) {
                            youtubeTitle.setText(MoodsStringUtil.normalizeText(moodsSourceContentModel.getTitle()));
                        } else {
                            youtubeTitle.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                        }
                    } else {
                        youtubeParent.setVisibility(View.GONE);
                        llMoodsRichLink.setVisibility(View.VISIBLE);
                        urlTextView.setText(moodsSourceContentModel.getCannonicalUrl());
                        titleTextView.setVisibility(View.VISIBLE);
                        if (moodsSourceContentModel.getTitle() != null && !TextUtils.isEmpty(moodsSourceContentModel.getTitle())) {
                            titleTextView.setText(MoodsStringUtil.normalizeText(moodsSourceContentModel.getTitle()));
                        } else {
                            if (!TextUtils.isEmpty(contentStr)) {
                                titleTextView.setText(Regex.extractUrl(contentStr).replaceAll("(http:\\/\\/|https:\\/\\/)", ""));
                            } else {
                                titleTextView.setVisibility(View.GONE);
                            }
                        }
                    }

                    if (moodsSourceContentModel.getImages() != null && moodsSourceContentModel.getImages().size() > 0 && moodsSourceContentModel.getImages().get(0) != null && !TextUtils.isEmpty(moodsSourceContentModel.getImages().get(0))) {
                        try {
                            GlideApp.with(context)
                                    .asBitmap()
                                    .load(moodsSourceContentModel.getImages().get(0))
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .dontAnimate()
                                    .listener(new RequestListener<Bitmap>() {
                                        @Override
                                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                            applyImageLayout(imageSet, infoWrap, false);
                                            return false;
                                        }

                                        @Override
                                        public final boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public final void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                            if (!isYoutube) {
                                                imageSet.setImageBitmap(resource);
                                                applyImageLayout(imageSet, infoWrap, true);
                                            } else {
                                                youtubeThumbnail.setImageBitmap(resource);
                                                youtubeInfo.bringToFront();
                                                youtubePlay.bringToFront();
                                            }
                                        }
                                    });
                        } catch (Exception e) {
                            applyImageLayout(imageSet, infoWrap, false);
                        }
                    } else {
                        applyImageLayout(imageSet, infoWrap, false);
                    }

                    moodsRichLink.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
                        @Override
                        public final boolean onGuardedClick(View v) {
                            if (moodsSourceContentModel != null) {
                                if (isYoutube) {
                                    String videoId = MoodsStringUtil.getYoutubeId(moodsSourceContentModel.getFinalUrl());
                                    Intent intent = new Intent(context, YoutubePlayerActivity.class);
                                    intent.putExtra("videoId", videoId);
                                    context.startActivity(intent);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(moodsSourceContentModel.getFinalUrl()));
                                    context.startActivity(intent);
                                }
                            }
                            return false;
                        }
                    });
                } else {
                    moodsRichLink.setVisibility(View.GONE);
                }
            } else {
                moodsRichLink.setVisibility(View.GONE);
            }
        }

        private static void applyImageLayout(View imageView, View infoView, boolean shouldShowImage) {
            if (shouldShowImage) {
                imageView.setVisibility(View.VISIBLE);
                infoView.setPadding(5, 5, 5, 5);
                infoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
            } else {
                imageView.setVisibility(View.GONE);
                infoView.setPadding(16, 16, 16, 16);
                infoView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Footer holder; moodsLoading is its only bound view.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.moodsLoading)
        RelativeLayout moodsLoading;

        public FooterViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
