/*
 * Shows the device's photos, and in one mode also its videos, in a grid so the user can pick one,
 * and returns the choice to the starting activity as a content URI. The "caller" intent extra
 * picks the mode through getPickMode: images only, or images and videos mixed. loadMedia queries
 * MediaStore on a background thread, builds an AwesomeCursor whose rows hold a media id and a
 * type, and hands it to ImageAdapter on the UI thread. A tap reads the tapped row, sets RESULT_OK
 * with the matching URI and finishes.
 */
package ph.privivex.nce.messages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.contacts.MessageRecipientSelectionActivity;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.more.MyInfoFragment;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * Grid picker activity that loads media again on every resume and sets a progress dialog that
 * dismissProgressDialog and onDestroy take down.
 */
public class CustomGalleryActivity extends NCEBaseActivity {
    /**
     * Shared across instances; true from onCreate/onStart until onStop or onDestroy, so it tracks
     * whether this screen is visible.
     */
    public static boolean active = false;

    /**
     * Universal Image Loader options built once in onCreate; thumbnails in bindView are loaded
     * through Glide.
     */
    private DisplayImageOptions displayOptions;
    LinearLayout topPanel, bottomPanel;
    GridView gridView;
    ImageAdapter adapter;
    private ProgressDialog progressDialog;

    /**
     * Simple class name of the opening screen, from the "caller" extra; stays null when the intent
     * has no extras, which gives pick mode 0.
     */
    private String caller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_custom_gallery);
        active = true;


        // Shows the stub drawable while loading and for an empty URI and the error drawable on
        // failure, and caches in memory and on disk.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_stub);
        builder.showImageForEmptyUri(R.drawable.ic_stub);
        builder.showImageOnFail(R.drawable.ic_error);
        builder.resetViewBeforeLoading(false);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        // Power-of-two subsampling plus RGB_565 (2 bytes per pixel instead of 4) keeps decoded
        // bitmaps small.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        DisplayImageOptions.Builder configuredBuilder = builder.bitmapConfig(Bitmap.Config.RGB_565);
        configuredBuilder.displayer(new SimpleBitmapDisplayer());
        // This Handler is created inside onCreate, so it is tied to the main thread's looper.
        configuredBuilder.handler(new Handler());

        displayOptions = configuredBuilder.build();


        topPanel = (LinearLayout) findViewById(R.id.llTopPanel);

        bottomPanel = (LinearLayout) findViewById(R.id.llBottomPanel);

        gridView = (GridView) findViewById(R.id.grid);
        // The adapter starts with no cursor; the grid stays empty until loadMedia swaps one in.
        adapter = new ImageAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Takes down any dialog left from an earlier tap before a new one is shown.
                dismissProgressDialog();
                // Each row has the MediaStore id in column 0 and, in mode 0, the type in column 1:
                // 1 for image, 2 for video.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                int media_id = c.getInt(0);

                if (getPickMode() == 0) {
                    int media_type = c.getInt(1);

                    // The id is appended to the images or videos collection URI; for example id 42
                    // with type 2 gives the video collection URI ending in /42.
                    String sourcePath = media_type == 1 ? Uri
                            .withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(media_id)).toString()
                            : Uri
                            .withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(media_id)).toString();
                    // Not cancelable, so the user can't dismiss it while the result is being set
                    // and the activity finishes.
                    progressDialog = ProgressDialog.show(CustomGalleryActivity.this, "",
                            "Processing " + (media_type == 1 ? "image..."
                                    :"video..."),
                            true, false);
                    // The MIME type goes on the result with the data, so the receiver can tell a
                    // video from an image without querying.
                    Intent intent = new Intent();
                    intent.setDataAndType(Uri.parse(sourcePath),
                            media_type == 1 ? "image/*" : "video/*");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if (getPickMode() == 1) {
                    String sourcePath = Uri
                            .withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(media_id)).toString();
                    progressDialog = ProgressDialog.show(CustomGalleryActivity.this, "",
                            getApplicationContext().getString(R.string.progress_msg_processing_image),
                            true, false);

                    Intent intent = new Intent();
                    intent.setData(Uri.parse(sourcePath));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

            }
        });


        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {


            }
        });
        // The extra is read only after the listeners are set, but before loadMedia, which depends
        // on it through getPickMode.
        if (getIntent().getExtras() != null)
            caller = getIntent().getStringExtra("caller");
        loadMedia();

        SipManager.getInstance().getHalfPriceService().refreshState();
    }

    /**
     * Builds the grid's cursor on a new thread so the ContentResolver queries don't block the UI;
     * the adapter is only changed inside runOnUiThread. The switch covers modes 0 and 1, which are
     * all getPickMode returns.
     */
    private void loadMedia() {
        switch (getPickMode()) {
            case 0:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the _ID column is fetched, newest first by DATE_TAKEN; the type
                            // column is added by hand when rows are copied.
                            Cursor imagecursor = getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.Media._ID}, null, null,
                                    MediaStore.Images.Media.DATE_TAKEN + " desc");

                            Cursor videocursor = getContentResolver().query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Video.Media._ID}, null, null,
                                    MediaStore.Video.Media.DATE_TAKEN + " desc");

                            int image_column_index = imagecursor
                                    .getColumnIndex(MediaStore.Images.Media._ID);
                            int imagecount = imagecursor.getCount();

                            int video_column_index = videocursor
                                    .getColumnIndex(MediaStore.Video.Media._ID);
                            int videocount = videocursor.getCount();

                            // Rows are added with newRow().add(id).add(type), so column 0 is the
                            // id and column 1 the type that onItemClick and bindView read.
                            AwesomeCursor awesomeCursor = new AwesomeCursor(
                                    CustomGalleryActivity.this);

                            // An empty query counts as done at once, so the loop below runs only
                            // while a source has rows left.
                            boolean imageDone = imagecount == 0;

                            boolean videoDone = videocount == 0;


                            // Takes one image and then one video each pass, so the two lists
                            // alternate rather than merge by date; with 3 images and 1 video the
                            // order is image1, video1, image2, image3. When one source runs out,
                            // the rest of the other follows.
                            while (!imageDone || !videoDone) {

                                if (!imageDone) {
                                    if (imagecursor.moveToNext()) {

                                        awesomeCursor
                                                .newRow()
                                                .add(imagecursor
                                                        .getInt(image_column_index))
                                                .add(1);
                                    } else
                                        imageDone = true;
                                }

                                if (!videoDone) {
                                    if (videocursor.moveToNext()) {

                                        awesomeCursor
                                                .newRow()
                                                .add(videocursor
                                                        .getInt(video_column_index))
                                                .add(2);
                                    } else
                                        videoDone = true;
                                }
                            }
                            imagecursor.close();
                            videocursor.close();

                            // The finished cursor is invalidated once, after all rows are added
                            // and the source cursors are closed, then handed to the adapter.
                            awesomeCursor.invalidate();
                            CustomGalleryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // changeCursor closes the adapter's previous cursor, so each
                                    // reload on resume replaces the last one.
                                    adapter.changeCursor(awesomeCursor);
                                }
                            });
                        } catch (final Exception ex) {
                            // Any failure in the query or copy is shown as a short toast with the
                            // exception text, and the grid keeps its old cursor.
                            CustomGalleryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CustomGalleryActivity.this,
                                            "Loading media failed! " + ex.toString(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                },"loadmediafiles").start();
                break;
            case 1:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Images-only form of the load above: one query, each row tagged as
                            // type 1.
                            Cursor imagecursor = getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[]{MediaStore.Images.Media._ID}, null, null,
                                    MediaStore.Images.Media.DATE_TAKEN + " desc");

                            int image_column_index = imagecursor
                                    .getColumnIndex(MediaStore.Images.Media._ID);
                            int imagecount = imagecursor.getCount();


                            AwesomeCursor awesomeCursor = new AwesomeCursor(
                                    CustomGalleryActivity.this);

                            boolean imageDone = imagecount == 0;

                            // The image cursor is walked to its end; the loop exits on the first
                            // failed moveToNext.
                            while (!imageDone) {
                                    if (imagecursor.moveToNext()) {

                                        awesomeCursor
                                                .newRow()
                                                .add(imagecursor
                                                        .getInt(image_column_index))
                                                .add(1);
                                    } else
                                        imageDone = true;
                            }
                            imagecursor.close();

                            awesomeCursor.invalidate();
                            CustomGalleryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.changeCursor(awesomeCursor);
                                }
                            });
                        } catch (final Exception ex) {
                            CustomGalleryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CustomGalleryActivity.this,
                                            "Loading photos failed! " + ex.toString(),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                },"loadphotos").start();
                break;
        }
    }

    /**
     * Returns 1 (images only) only when caller is the CoolBarDialog or MyInfoFragment simple name;
     * a null caller, SMSDetailsView, MessageRecipientSelectionActivity or any other value gives 0
     * (images and videos).
     */
    private int getPickMode(){
        if ((caller != null) && (!caller.equals(SMSDetailsView.class.getSimpleName()))
                            && (!caller.equals(MessageRecipientSelectionActivity.class.getSimpleName()))
                            && ((caller.equals(CoolBarDialog.class.getSimpleName())) || (caller.equals(MyInfoFragment.class.getSimpleName())))){ // gallery for images only
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Adapts the loaded cursor to grid cells, one thumbnail per row, with a video badge in mixed
     * mode.
     */
    public class ImageAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public ImageAdapter(Context ctx) {
            // Starts with a null cursor and no auto-requery; data comes only through changeCursor.
            super(ctx, null, false);
            inflater = (LayoutInflater) CustomGalleryActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = inflater.inflate(R.layout.awesome_gallery_item, parent,
                    false);
            ViewHolder h = new ViewHolder();
            h.thumbnail = (ImageView) v.findViewById(R.id.imgThumb);
            h.videoIcon = (ImageView) v.findViewById(R.id.imgVideoIcon);
            v.setTag(h);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            final ViewHolder h = (ViewHolder) v.getTag();
            // The cursor has already been moved to this row by CursorAdapter, so getPosition is
            // the grid index.
            final int position = cursor.getPosition();
            final int media_id = cursor.getInt(0);
            String sourcePath = null;

            // getPickMode is read on every bind; caller is set before the first load, so the mode
            // matches the columns the cursor was built with.
            if (getPickMode() == 0) {
                int media_type = cursor.getInt(1);

                sourcePath = media_type == 1 ? Uri
                        .withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(media_id)).toString()
                        : Uri
                        .withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(media_id)).toString();

                // The badge is set in both branches because recycled cells may still show it from
                // an earlier video row.
                if (media_type == 1) {
                    h.videoIcon.setVisibility(View.GONE);
                } else {
                    h.videoIcon.setVisibility(View.VISIBLE);
                }
            } else if (getPickMode() == 1) {
                sourcePath = Uri
                        .withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(media_id)).toString();
            }


            // Glide loads the content URI string and caches the transformed result on disk,
            // cross-fading from the stub placeholder, or showing the error drawable if loading
            // fails.
            GlideApp.with(CustomGalleryActivity.this)
                    .load(sourcePath)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transition(DrawableTransitionOptions
                            .withCrossFade())
                    .error(R.drawable.ic_error)
                    .placeholder(R.drawable.ic_stub)
                    .into(h.thumbnail);


            // Both views get the row index as their id, and the holder records it too, so the cell
            // can be matched to its row.
            h.videoIcon.setId(position);
            h.thumbnail.setId(position);
            h.position = position;

        }

    }

    /**
     * Holds one cell's views and the row position it was last bound to.
     */
    class ViewHolder {
        ImageView thumbnail;
        ImageView videoIcon;
        int position;
    }

    /**
     * Dismisses the dialog only while its owning activity can still show windows, then drops the
     * reference even if it was not showing.
     */
    public final void dismissProgressDialog()
    {
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing())
            {

                // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1); older versions
                // check isFinishing only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    // ProgressDialog.show wraps this activity in a ContextWrapper, so the base
                    // context is unwrapped to reach the activity's state.
                    if ((((ContextWrapper) this.progressDialog.getContext()).getBaseContext() instanceof Activity))
                    {
                        Activity activity = (Activity)((ContextWrapper) progressDialog.getContext()).getBaseContext();
                        if ((!activity.isFinishing()) && (!activity.isDestroyed()))
                        {
                            progressDialog.dismiss();
                        }
                    } else {
                        progressDialog.dismiss();
                    }
                }
                else{
                    if ((((ContextWrapper) this.progressDialog.getContext()).getBaseContext() instanceof Activity))
                    {
                        Activity activity = (Activity)((ContextWrapper) progressDialog.getContext()).getBaseContext();
                        if ((!activity.isFinishing()))
                        {
                            progressDialog.dismiss();
                        }
                    } else {
                        progressDialog.dismiss();
                    }
                }



            }
            // Cleared whether or not a dismiss happened, so the next call does nothing until a new
            // dialog is shown.
            this.progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well, so the first launch starts a second load; returning to the
        // screen reloads the lists to pick up new media.
        loadMedia();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again here because onStop clears it while the instance lives on.
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared once the screen is no longer visible.
        active = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
        // Dismissed directly first, then dismissProgressDialog checks the activity state and
        // clears the field.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        dismissProgressDialog();
        SipManager.getInstance().getHalfPriceService().refreshState();
    }
}
