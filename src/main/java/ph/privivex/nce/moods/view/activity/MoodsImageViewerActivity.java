/*
 * Full-screen activity that shows the media items passed in its launching intent in a swipeable
 * pager and keeps a toolbar title of the form "name (n/total)" in step with the selected page. The
 * editMode extra chooses the menu: a Facebook share action or a delete action. Sharing an image
 * loads it as a bitmap with Glide and opens a photo share dialog. Sharing video or audio enqueues
 * a download job, then waits for a local broadcast reporting progress 100 before opening a video
 * share dialog. Deleting removes the current item, posts a removal event on the default EventBus
 * and rebuilds the pager, finishing once the list is empty.
 */
package ph.privivex.nce.moods.view.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialogException;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.ViewPagerCards.ExtendedViewPager;
import ph.privivex.nce.moods.adapter.TouchImageAdapter;
import ph.privivex.nce.moods.event.MoodsMediaRemovedEvent;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.service.DownloadIntentService;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class MoodsImageViewerActivity extends NCEBaseActivity implements ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener {

    /**
     * Set true in onCreate and onStart and false in onStop and onDestroy; alive stays true from
     * onCreate until onDestroy.
     */
    public static boolean visible = false;
    public static boolean alive = false;
    /**
     * Points at the most recently created activity until its onDestroy clears it, so getInstance
     * returns null after that; also used as the context for permission and broadcast manager
     * calls.
     */
    private static MoodsImageViewerActivity instance;
    @BindView(R.id.toolbar)
    public Toolbar mToolbar;
    @BindView(R.id.extendedViewPager)
    ExtendedViewPager extendedViewPager;
    LocalBroadcastManager localBroadcastManager;
    String className = MoodsImageViewerActivity.class.getSimpleName();
    /**
     * Registered with shareDialog through callbackManager in onCreate; none of its handlers
     * changes state or shows anything.
     */
    FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            new StringBuilder().append("Success ").append(result.getPostId());
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
            e.getLocalizedMessage();
        }
    };
    private EventBus eventBus;
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates.
     */
    private boolean editMode;
    /**
     * Index of the page shown first, read from the "position" extra.
     */
    private int position;
    private String title;
    private String userFollowee;
    /**
     * elapsedRealtime milliseconds of the last accepted delete; starting at 0 lets the first
     * delete through.
     */
    private long lastClickTime = 0;
    private CallbackManager callbackManager;
    /**
     * Kept only so onDestroy can dismiss a loading dialog that is still showing.
     */
    private ProgressDialog shareProgressDialog;
    ShareDialog shareDialog;
    /**
     * The synchronized wrapper lasts only while the intent has no extras; otherwise onCreate
     * replaces it with the list taken from the bundle.
     */
    private List<MoodsMediaModel> mediaList = Collections.synchronizedList(new ArrayList<>());

    public MoodsImageViewerActivity() {
        // Default title used when the intent carries no extras.
        title = " ";
    }

    public static MoodsImageViewerActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The window is made full screen before super.onCreate and setContentView, so the flag
        // applies before any content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);

        setContentView(R.layout.moods_image_viewer_activity);
        // Fills mToolbar and extendedViewPager through the matching view binding; every later use
        // of those fields depends on this running first.
        ButterKnife.bind(this);

        visible = true;
        alive = true;
        instance = this;

        // Share results are delivered through this callbackManager to shareCallback, so both must
        // exist before any share dialog is shown.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        // Both the SipManager singleton and its service are null-checked before refreshing;
        // onDestroy repeats the same call.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refreshState();
        }

        eventBus = EventBus.getDefault();
        mToolbar.hideOverflowMenu();
        supportInvalidateOptionsMenu();
        // The toolbar must be set as the action bar before the getSupportActionBar calls below,
        // which rely on it.
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // The back arrow closes the viewer directly.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Reads the extras multimediaContent, position, name, userFollowee and editMode; without
        // extras the defaults stay: empty list, position 0, a one-space title and editMode false.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mediaList = b.getParcelableArrayList("multimediaContent");
            position = b.getInt("position");
            title = b.getString("name");
            userFollowee = b.getString("userFollowee");

            editMode = b.getBoolean("editMode");
        }

        // Posted to the toolbar's queue so the title is set after the action bar setup has taken
        // effect. The counter is 1-based: position 2 of 5 items gives "name (3/5)", and a single
        // item shows only the name.
        mToolbar.post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder().append("name: ").append(title);
                mToolbar.setTitle(title + (mediaList.size() == 1 ? "" : " (" + String.valueOf(position + 1) + "/" + mediaList.size() + ")"));
            }
        });

        // The pager gets an adapter and a page listener only when there is at least one item.
        if (mediaList != null && mediaList.size() > 0) {
            TouchImageAdapter adapter = new TouchImageAdapter(getSupportFragmentManager(), this, mediaList);

            extendedViewPager.setAdapter(adapter);
            extendedViewPager.setCurrentItem(position);
            extendedViewPager.addOnPageChangeListener(this);
            // An offscreen limit equal to the item count keeps every page's fragment alive instead
            // of recreating pages while swiping.
            extendedViewPager.setOffscreenPageLimit(mediaList.size());
        }

        // Keeps the toolbar drawn above the pager.
        mToolbar.bringToFront();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus are cleared first so repeated invalidation does not duplicate items; items
        // are inflated into the toolbar's own menu, not the menu passed in.
        menu.clear();
        mToolbar.getMenu().clear();

        if (editMode) {

            // The full edit menu is inflated, then its save, share and save-media items are
            // removed by id, so only the other entries of that resource remain.
            getMenuInflater().inflate(R.menu.menu_image_viewer_edit, mToolbar.getMenu());
            mToolbar.getMenu().removeItem(R.id.menu_item_save_image_viewer);
            mToolbar.getMenu().removeItem(R.id.menu_item_share_image_viewer);
            mToolbar.getMenu().removeItem(R.id.menu_item_save_media_image_viewer);
            mToolbar.setOnMenuItemClickListener(this);

        } else {
            new StringBuilder().append("shareFB oWnWall ").append(userFollowee != null && (StringUtils.normalize(userFollowee).equals(StringUtils.normalize(Common.getInstance().getUserId()))));

            // Outside edit mode the whole viewer menu is shown.
            getMenuInflater().inflate(R.menu.menu_image_viewer, mToolbar.getMenu());
            mToolbar.setOnMenuItemClickListener(this);

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for every handled click, except a delete that is ignored by the click
        // debounce.
        switch (item.getItemId()) {
            case R.id.menu_item_share_fb_image_viewer:
                // Checks whether the package com.facebook.katana is installed; without it only a
                // toast is shown.
                boolean isFbInstalled = MoodsFileUtils.isPackageInstalled(this, "com.facebook.katana");
                String photoUrl;
                // Tfid is preferred when non-empty, otherwise Fid is used; onPageSelected makes
                // the same choice.
                if (!TextUtils.isEmpty(mediaList.get(extendedViewPager.getCurrentItem()).getTfid())) {
                    photoUrl = mediaList.get(extendedViewPager.getCurrentItem()).getTfid();
                } else {
                    photoUrl = mediaList.get(extendedViewPager.getCurrentItem()).getFid();
                }

                boolean isVideo;
                // The item counts as video if its id contains "video" or its content type contains
                // "video" or "audio", so a content type of "audio/mpeg" also takes the video path.
                if (photoUrl.contains("video") || (!TextUtils.isEmpty(mediaList.get(extendedViewPager.getCurrentItem()).getCt()) && (mediaList.get(extendedViewPager.getCurrentItem()).getCt().contains("video") || mediaList.get(extendedViewPager.getCurrentItem()).getCt().contains("audio")))) {
                    isVideo = true;
                } else {
                    isVideo = false;
                }

                if (isFbInstalled) {
                    // With no network, an info dialog is shown instead of sharing.
                    if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                        if (isVideo) {
                            new StringBuilder().append("video :: ").append(photoUrl).append("_1");

                            // The video path needs WRITE_EXTERNAL_STORAGE; without it this tap
                            // only requests the permission and starts no download.
                            if (PermissionUtils.hasPermission(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // While DownloadIntentService reports a download in progress, a
                                // further tap enqueues nothing.
                                if (!DownloadIntentService.isDownloading) {
                                    Intent i = new Intent(this, DownloadIntentService.class);
                                    i.putExtra("url", photoUrl + "_1");
                                    i.putExtra("cancelDownload", false);

                                    try {
                                        // enqueueWork can throw IllegalStateException, which is
                                        // caught so the tap does not crash; the finished download
                                        // arrives later through progressReceiver.
                                        JobIntentService.enqueueWork(this, DownloadIntentService.class, 4, i);
                                    } catch (IllegalStateException ise) {
                                        ise.printStackTrace();
                                    }
                                }
                            } else {
                                PermissionUtils.requestPermission(
                                        instance,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        getResources().getString(R.string.permission_nce_storage_moods),
                                        888,
                                        0,
                                        PermissionUtils.requestCallback);
                            }
                        } else {

                            if (!photoUrl.contains("content://")) {
                                photoUrl = SettingsProvider.DFS_URL + "/" + photoUrl;
                            }

                            // The loading dialog cannot be dismissed by an outside touch; it
                            // closes on load failure or once the bitmap arrives, and it is stored
                            // for onDestroy.
                            final ProgressDialog dialog = new ProgressDialog(this);
                            dialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.label_loading_progress_bar));
                            dialog.setIndeterminate(true);
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            shareProgressDialog = dialog;

                            // Both listener callbacks return false, so Glide carries on with its
                            // normal handling and a successful load still reaches the SimpleTarget
                            // below.
                            GlideApp.with(this)
                                    .asBitmap()
                                    .load(photoUrl)
                                    .listener(new RequestListener() {
                                        @Override
                                        public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                            new StringBuilder().append("error ").append(e.getLocalizedMessage());
                                            dialog.dismiss();
                                            Toast.makeText(MoodsImageViewerActivity.this, R.string.fail_facebook_share, Toast.LENGTH_SHORT).show();

                                            return false;
                                        }

                                        @Override
                                        public final boolean onResourceReady(Object o, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public final void onResourceReady(@NonNull Bitmap result, @Nullable Transition<? super Bitmap> transition) {
                                            // Photo sharing runs only if the share dialog can show
                                            // photo content; otherwise the dialog is closed and a
                                            // failure toast is shown.
                                            if (ShareDialog.canShow(SharePhotoContent.class)) {
                                                SharePhoto photo = new SharePhoto.Builder().setBitmap(result).build();
                                                SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
                                                shareDialog.setShouldFailOnDataError(true);
                                                shareDialog.show(content);

                                                // Marks a share as in progress; onStart resets this
                                                // flag to false when the activity becomes visible
                                                // again.
                                                HalfPriceAndroidClientActivity.isSharing = true;
                                                dialog.dismiss();
                                            } else {
                                                dialog.dismiss();
                                                Toast.makeText(VoopeeApplication.getAppContext(), R.string.fail_facebook_share, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    } else {
                        // The no-network dialog sets its title through a static field and leaves
                        // the negative button text empty, so only the OK button has a label.
                        GenericMaterialDialog mGenericDialogBuilder = new GenericMaterialDialog(this)
                                .setDialogType(11);

                        GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.alert_title_no_internet);
                        mGenericDialogBuilder.positiveText = VoopeeApplication.getAppContext().getString(R.string.label_button_ok).toUpperCase();
                        mGenericDialogBuilder.negativeText = "";

                        mGenericDialogBuilder
                                .setIcon(R.drawable.ic_error_outline_black_18dp)
                                .setMessage(VoopeeApplication.getAppContext().getString(R.string.error_message_share_facebook))
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.fail_no_facebook, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_item_delete_image_viewer:
                // Ignores delete taps less than 1000 ms after the last accepted one: with the last
                // accept at 5000 ms, a tap at 5600 is ignored and one at 6000 is accepted.
                long elapsedTime = SystemClock.elapsedRealtime();
                if (elapsedTime - lastClickTime >= 1000) {
                    lastClickTime = android.os.SystemClock.elapsedRealtime();
                    if (mediaList != null && mediaList.size() > 0) {
                        // The event carries getCurrentItem, which still reports the removed index
                        // because the adapter has not yet been replaced.
                        mediaList.remove(extendedViewPager.getCurrentItem());
                        eventBus.post(new MoodsMediaRemovedEvent(extendedViewPager.getCurrentItem()));

                        if (mediaList.size() > 0) {
                            int current = extendedViewPager.getCurrentItem();
                            // A fresh adapter is built over the shortened list, then the pager
                            // moves to current + 1 unless that equals the new size. Deleting index
                            // 1 of 4 leaves 3 items and selects index 2.
                            TouchImageAdapter adapter = new TouchImageAdapter(getSupportFragmentManager(), this, mediaList);
                            extendedViewPager.setAdapter(adapter);
                            extendedViewPager.setCurrentItem(current + 1 == mediaList.size() ? current : current + 1);
                            extendedViewPager.setOffscreenPageLimit(mediaList.size());

                            mToolbar.post(new Runnable() {
                                @Override
                                public void run() {
                                    new StringBuilder().append("name: ").append(title);
                                    // The title counter uses the pager's new current item and the
                                    // shortened size.
                                    mToolbar.setTitle(title + (mediaList.size() == 1 ? "" : " (" + String.valueOf(extendedViewPager.getCurrentItem() + 1) + "/" + mediaList.size() + ")"));
                                }
                            });

                        } else {
                            // Deleting the last remaining item closes the viewer.
                            finish();
                        }
                    }
                } else {
                    // click arrived too soon after the previous one
                    return false;
                }
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        new StringBuilder().append("onResume: ").append(visible);

        // Registered here and unregistered in onPause, so download progress is handled only while
        // the activity is in the foreground.
        localBroadcastManager = LocalBroadcastManager.getInstance(instance);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("imageviewer_message_progress");
        localBroadcastManager.registerReceiver(progressReceiver, intentFilter);
    }

    /**
     * Acts only on the "imageviewer_message_progress" action with a progress of exactly 100; a
     * missing progress extra reads as -1 and is ignored. fileName is a local path that becomes a
     * file Uri for the video share.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("imageviewer_message_progress")) {
                int progress = intent.getIntExtra("download", -1);
                String mediaURL = intent.getStringExtra("fileName");

                if (progress == 100) {
                    try {
                        if (ShareDialog.canShow(ShareVideoContent.class)) {
                            // Without a file name no share is shown, even when video sharing is
                            // possible.
                            if (mediaURL != null) {
                                File mediaFile = new File(mediaURL);
                                // Create an object representing the video
                                ShareVideo video = new ShareVideo.Builder()
                                        .setLocalUrl(Uri.fromFile(mediaFile))
                                        .build();

                                // Create the content
                                ShareVideoContent content = new ShareVideoContent.Builder()
                                        .setVideo(video)
                                        .build();

                                shareDialog.setShouldFailOnDataError(true);
                                shareDialog.show(content);
                                // Marks a share as in progress, as the photo path does.
                                HalfPriceAndroidClientActivity.isSharing = true;
                            }

                            new StringBuilder().append("File Download Complete FileName : ").append(progress).append(mediaURL);
                        } else {
                            // The failure toast uses the HalfPriceAndroidClientActivity instance
                            // as its context.
                            Toast.makeText(HalfPriceAndroidClientActivity.getInstance(), R.string.fail_facebook_share, Toast.LENGTH_SHORT).show();
                        }
                    } catch (FacebookDialogException e) {
                        // A FacebookDialogException from building or showing the video share
                        // produces the same failure toast.
                        Toast.makeText(getInstance(), R.string.fail_facebook_share, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };


    @Override
    protected void onPause() {
        super.onPause();
        new StringBuilder().append("onPause: ").append(visible);
        if (localBroadcastManager != null) {
            // Pairs with the registration in onResume.
            localBroadcastManager.unregisterReceiver(progressReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
        // Each time the activity becomes visible, the sharing flag set by the share paths is
        // cleared.
        HalfPriceAndroidClientActivity.isSharing = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new StringBuilder().append("onDestroy: ").append(visible);
        visible = false;
        alive = false;
        instance = null;

        // A loading dialog still open when the activity is destroyed mid-load is dismissed here.
        if (shareProgressDialog != null && shareProgressDialog.isShowing()) {
            shareProgressDialog.dismiss();
        }

        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(progressReceiver);
        }

        // Refreshes the service state again, mirroring the call in onCreate.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refreshState();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Updates the 1-based counter, then posts "video" or "image" on eventBus using the same
     * media test as the share path.
     */
    @Override
    public void onPageSelected(final int position) {
        mToolbar.post(new Runnable() {
            @Override
            public void run() {
                new StringBuilder().append("name: ").append(title);
                mToolbar.setTitle(title + (mediaList.size() == 1 ? "" : " (" + String.valueOf(position + 1) + "/" + mediaList.size() + ")"));
            }
        });

        // The media test here runs on the id after the DFS_URL prefix is added, whereas the share
        // path tests the id before prefixing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String photoUrl;
                if (!TextUtils.isEmpty(mediaList.get(position).getTfid())) {
                    photoUrl = mediaList.get(position).getTfid();
                } else {
                    photoUrl = mediaList.get(position).getFid();
                }

                if (!photoUrl.contains("content://")) {
                    photoUrl = SettingsProvider.DFS_URL + "/" + photoUrl;
                }

                if (photoUrl.contains("video") || (!TextUtils.isEmpty(mediaList.get(position).getCt()) && (mediaList.get(position).getCt().contains("video") || mediaList.get(position).getCt().contains("audio")))) {
                    // Plain String events on the default EventBus; "video" and "image" are the
                    // only values posted.
                    eventBus.post("video");
                } else {
                    eventBus.post("image");
                }
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
