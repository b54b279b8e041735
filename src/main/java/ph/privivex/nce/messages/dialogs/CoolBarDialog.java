/*
 * Runs a fixed-size dialog where the user picks stickers or emoticons. It keeps one ordered list
 * of page data, which a CoolBarPagerAdapter renders inside a ViewPager. The type string decides
 * the page set: an image-search page, recents and sticker sets, or recent and grouped emoticons.
 * The type comes from the "type" argument, then the fragment tag, then a default resource. Tab
 * buttons, page selection and toolbar items all lead to the show*Tab methods, which keep the
 * selected button, title, hint and page index in step. Recents load on an interruptible worker
 * thread that posts its results back to the UI thread, and emoticon text typed into the bar's
 * input is copied into whichever compose field the host screen shows.
 */
package ph.privivex.nce.messages.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.crop.CropActivity;
import ph.privivex.nce.crop.GalleryCropActivity;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.customviews.RepeatListener;
import ph.privivex.nce.customviews.RobotoLightButton;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.adapters.CoolBarGridAdapter;
import ph.privivex.nce.messages.adapters.CoolBarPagerAdapter;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.messages.stickers.StickerParser;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.webservice.ImageSearch;

public class CoolBarDialog extends OptimizedDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    /**
     * Read only by the selection action-mode callback set on the input in onCreateView. If this or
     * allowSelectionMenu is true, the text selection action mode may start; with both false it is
     * refused.
     */
    public static boolean allowSelectionActionMode = false;
    public static boolean allowSelectionMenu = false;
    private Button stickerButton;
    Button backspaceButton;
    private Button recentButton;
    private Button thirdTabButton;
    private Button moodsButton;
    private Button placesButton;
    private Button emoticonsButton;
    private Button imagesButton;
    private Button specialButton;
    private Button moreButton;
    private TextView titleText;
    private TextView hintText;
    public LinearLayout tabsContainer;
    private MenuItem clearRecentItem;
    public MenuItem deleteStickerItem;
    private MenuItem deleteAllItem;
    private MenuItem insertItem;
    private MenuItem searchItem;
    /**
     * Looked up from the search menu item each time the menu is rebuilt on page 0, and set back to
     * null in dismiss.
     */
    private SearchView searchView = null;
    /**
     * Page indexes are what onPageSelected and every show*Tab method agree on. For the sticker
     * type: 0 is the search page, 1 recents, 2 and 3 the StickerParser sets, 4 the user's own
     * stickers. For the emoticon type: 0 is recents and 1 to 5 the five EmoticonParser groups.
     */
    public NonSwipeableViewPager viewPager;
    public LinearLayout searchInputLayout;
    public EditText inputText;
    public Toolbar toolbar;
    public CoolBarPagerAdapter pagerAdapter;
    public MenuItem addStickerItem;
    public LinearLayout imageSearchLayout;
    /**
     * Set in onAttach and set to null at the end of dismiss. Worker threads test it before posting
     * to the UI thread, so work that ends after the bar closed skips its UI step.
     */
    public Context context;
    private ProgressDialog progressDialog;
    /**
     * Resolved in both onCreateView and onActivityCreated and compared throughout with two string
     * resources. A match with 2131625232 builds the sticker page set and a match with 2131624337
     * the emoticon set. Null, empty or any other value leaves the page list empty.
     */
    String type;
    private LinearLayout firstStickerLayout;
    private LinearLayout extraTabLayout;
    private LinearLayout secondStickerLayout;
    private RelativeLayout thirdStickerLayout;
    private LinearLayout firstEmoticonLayout;
    private LinearLayout secondEmoticonLayout;
    private LinearLayout thirdEmoticonLayout;
    private LinearLayout fourthEmoticonLayout;
    /**
     * Set when the user picks a tab or page. While set, refreshPages leaves the current emoticon
     * page alone instead of moving the pager. The clear and insert actions, a toolbar close and
     * dismiss reset it.
     */
    private boolean pageChangedByUser = false;
    /**
     * Kept so showStickersTab and refreshPages can put the last image search back on page 0; the
     * restore happens only when both this and the response are non-empty. The response is either
     * one of three fixed error texts or JSON holding responseData.results. Both are emptied when
     * the bar closes.
     */
    public String lastSearchQuery = "";
    public String lastSearchResponse = "";
    /**
     * Holds entries of mixed kinds: an empty string for the search page, lists for the sets, or
     * the string "none" for an empty user sticker set. refreshPages hands this same list object to
     * the adapter's items field, so clearing and refilling it changes what that field refers to.
     */
    private List<Object> pages = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Page 1 of the sticker set. On that page the toolbar shows the clear-recent item only when
     * this list is non-empty.
     */
    public List<Object> recentStickers = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Page 0 of the emoticon set. The loader thread refills it while holding the list itself,
     * which is the lock a synchronized list uses, so other calls on the list wait until a refill
     * ends.
     */
    List<Emoticon> recentEmoticons = Collections.synchronizedList(new ArrayList<Emoticon>());
    /**
     * loadRecentItems starts a loader only while this is true. Most actions set it back to true,
     * so the next visit to the recents page reloads.
     */
    public boolean shouldLoadRecent = true;
    private RobotoLightButton newStickerBadge;
    /**
     * Only the newest loader is referenced. Starting another one, a page selection, a scroll-state
     * change, a toolbar close or dismiss interrupts it; an emoticon loader interrupted while
     * filling stops and posts nothing.
     */
    private Thread loaderThread;
    /**
     * Static, so it is shared with other instances and with code outside this class. While true,
     * the toolbar shows only the delete item and a toolbar tap calls resetState instead of closing
     * the bar.
     */
    public static boolean isDeleteMode = false;
    /** The bar is showing; cleared when it is dismissed. */
    public static boolean isOpen = false;
    /** The bar is to be reset once it closes. */
    public static boolean needsReset = false;
    /** The bar may be dismissed by its user. */
    public static boolean dismissible = true;
    /** The sticker pages are to be rebuilt when the bar opens next. */
    public static boolean pendingRefresh = false;
    public boolean closing = false;
    public boolean locked = false;
    /** The grid of the sticker page shown, while one is. */
    public View stickerGrid;
    private LinearLayout recentGroupLayout;
    private LinearLayout emoticonOptionsLayout;

    /**
     * Sets no arguments, so type falls back to the tag given when the dialog is shown, then to
     * string 2131625232.
     */
    public static CoolBarDialog newInstance()
    {
        return new CoolBarDialog();
    }

    /**
     * Reads the body column of every row from MyStickerTable into a synchronized list, used as
     * page 4 of the sticker set. The return type is Object because an empty table yields the
     * string "none" instead of a list, and the adapter receives that as the page entry. An empty
     * cursor is already after the last row once moved to the first, so the loop body does not run.
     */
    private static Object loadMyStickers()
    {
        Object stickers   = Collections.synchronizedList(new ArrayList<String>());

        Cursor cursor = MyStickerTable.queryStickers();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ((List<String>) stickers).add(cursor.getString(cursor.getColumnIndex("body")));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }

        if (stickers != null && ((List<String>) stickers).size() == 0){
            stickers = "none";
        }
        return stickers;
    }

    /**
     * The attached context is used as the host Activity throughout; the casts to Activity
     * elsewhere rely on it being one.
     */
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    public void onViewStateRestored(@Nullable Bundle bundle)
    {
        super.onViewStateRestored(bundle);
    }

    /**
     * Runs after onCreateView in the fragment lifecycle and rebuilds the page list for the
     * resolved type. The list is cleared first, so a repeated call leaves one copy of each page
     * instead of two.
     */
    public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        String s;
        setRetainInstance(false);
        // Lookup order is the "type" argument, then the tag, then string 2131625232. A bundle
        // without "type" gives null, which the branches below treat like an unknown type, leaving
        // no pages.
        if (getArguments() != null)
        {
            (new StringBuilder()).append("arg::").append(getArguments().getString("type"));
            s = getArguments().getString("type");
        }  else
        {
            (new StringBuilder()).append("getTag()::").append(getTag());
            if (!TextUtils.isEmpty(getTag()))
                s = getTag();
            else
                s = context.getString(2131625232);
        }
        type = s;
        (new StringBuilder()).append("type::").append(type);
        pages.clear();
        // Empty and non-sticker types go here; only the emoticon type adds pages, in the order
        // recents then groups one to five.
        if (TextUtils.isEmpty(type) || !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
        {
            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
            {
                pages.add(recentEmoticons);
                pages.add(EmoticonParser.getPrimaryEmoticons());
                pages.add(EmoticonParser.getSecondaryEmoticons());
                pages.add(EmoticonParser.getTertiaryEmoticons());
                pages.add(EmoticonParser.getQuaternaryEmoticons());
                pages.add(EmoticonParser.getQuinaryEmoticons());
            }
        }  else
        {
            // Five sticker pages in fixed order. The index checks in onCreateOptionsMenu,
            // onPageSelected and the show*Tab methods depend on this order.
            pages.add("");
            pages.add(recentStickers);
            pages.add(StickerParser.getPigsaStickers());
            pages.add(StickerParser.getChaiStickers());
            pages.add(loadMyStickers());
        }
    }

    public  void onPause()
    {
        super.onPause();
    }

    /**
     * Marks the bar open on every resume, including a return from the crop screens started by the
     * add item.
     */
    public void onResume()
    {
        super.onResume();
        isOpen = true;
    }

    /**
     * The style is set here because a DialogFragment reads it when it creates its dialog, which
     * happens after onCreate.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setStyle(1, Common.getDialogTheme());
    }

    /**
     * Sizes the window once the dialog exists: 342 dp high, and the screen width less 40 dp wide.
     * For example, if Utils.dpToPx(40) gives 120 on a screen 1080 pixels wide, the width is 960
     * pixels. Touches outside do not close the bar but Back does, and the window pans rather than
     * resizes for the soft keyboard.
     */
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
        {
            android.view.WindowManager.LayoutParams layoutparams = dialog.getWindow().getAttributes();
            layoutparams.height = Utils.dpToPx(342 );
            layoutparams.width = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels - Utils.dpToPx(40);
            layoutparams.dimAmount = 0.3F;
            dialog.getWindow().setAttributes(layoutparams);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
        }
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Returns false when no dialog has been created or it is gone, so callers can test any
     * instance they hold.
     */
    public final boolean isShowing()
    {
        if (getDialog() != null)
            return getDialog().isShowing();
        else
            return false;
    }

    /**
     * Makes the next showing of the bar load its recents again.
     */
    public  void onStop()
    {
        shouldLoadRecent = true;
        super.onStop();
    }

    /**
     * Handles the items looked up in onCreateOptionsMenu: 2131297510 is clearRecentItem,
     * 2131297519 deleteStickerItem, 2131297504 addStickerItem and 2131297527 insertItem. Every
     * branch ends in the superclass call, so the result is whatever the base fragment reports.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        switch (menuitem.getItemId())
        {
        // Clear recents. For the sticker type it removes recent stickers, otherwise the recents
        // stored under this type. It then reloads the bar's own recents page and asks the host
        // screen to reload its recent list.
        case 2131297510:
            pageChangedByUser = false;
            shouldLoadRecent = true;
            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                RecentEmoticonsTable.deleteRecentStickers();
            else
                RecentEmoticonsTable.deleteRecentByType(type);
            // shouldLoadRecent was set just above, so the loadRecentItems call made by
            // showRecentTab starts a fresh loader over the emptied table.
            showRecentTab();
            if (context instanceof MoodsPostActivity)
            {
                ((MoodsPostActivity)context).loadRecentEmoticons();
                return super.onOptionsItemSelected(menuitem);
            } else
            {
                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadRecentEmoticons();
                return super.onOptionsItemSelected(menuitem);
            }

        // On the recents page (page 1 for stickers, page 0 for emoticons) this item clears recents
        // like the branch above; only the emoticon type then reloads the host screen. On any other
        // page it asks the host's registered bar to finish a sticker deletion.
        case 2131297519:
            if (!TextUtils.isEmpty(type) && (type.equals(VoopeeApplication.getAppContext().getString(2131625232))
                    && viewPager.getCurrentItem() == 1 || type.equals(VoopeeApplication.getAppContext().getString(2131624337)) && viewPager.getCurrentItem() == 0))
            {
                shouldLoadRecent = true;
                if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                    RecentEmoticonsTable.deleteRecentStickers();
                else
                    RecentEmoticonsTable.deleteRecentByType(type);
                showRecentTab();
                if (type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
                {
                    if (context instanceof MoodsPostActivity)
                    {
                        ((MoodsPostActivity)context).loadRecentEmoticons();
                        return super.onOptionsItemSelected(menuitem);
                    } else
                    {
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadRecentEmoticons();
                        return super.onOptionsItemSelected(menuitem);
                    }
                }
            } else
            {
                // The instance is taken from the host activity's field. exitStickerSelection does
                // nothing unless delete mode is on.
                CoolBarDialog coolbardialog;
                if (getActivity() instanceof MoodsPostActivity)
                    coolbardialog = MoodsPostActivity.getInstance().stickerCoolBarDialog;
                else
                    coolbardialog = HalfPriceAndroidClientActivity.getInstance().coolBarDialog;
                if (coolbardialog != null && coolbardialog.isShowing())
                    coolbardialog.exitStickerSelection();
            }
            return super.onOptionsItemSelected(menuitem);
        case 2131297504:

            // Adding needs the storage read permission and is capped at 36 user stickers. With 36
            // or more stored, a snackbar appears and no picker opens. Without the permission,
            // PermissionUtils makes a request with code 888 instead.
            if (PermissionUtils.hasPermission((Activity)context, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                if(MyStickerTable.countStickers() >= 36)
                {
                    SnackBarManager.show(toolbar, 2131625231);
                    return  super.onOptionsItemSelected(menuitem);
                }

                // The bottom sheet lists the entries of addstickers_menu. The camera and gallery
                // entries each start a crop screen with the "stickerMode" extra; every choice then
                // closes the sheet.
                BottomSheet.Builder builder = new BottomSheet.Builder((Activity) context).title(2131624817).sheet(R.menu.addstickers_menu);
                builder.listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case R.id.camera: {
                                Intent photoIntent = new Intent(context, CropActivity.class);
                                photoIntent.putExtra("stickerMode", "stickerMode");
                                context.startActivity(photoIntent);
                                break;
                            }
                            case R.id.gallery:{
                                Intent photoIntent = new Intent(context, GalleryCropActivity.class);
                                photoIntent.putExtra("stickerMode", "stickerMode");
                                context.startActivity(photoIntent);
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.show();
            }else{
				PermissionUtils.requestPermissionWithSettings((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, getResources().getString(R.string.write_external_storage_rationale), 888, 0, PermissionUtils.VIEW_CALL_SCREEN);
            }
            return  super.onOptionsItemSelected(menuitem);

        // Insert. A worker thread records as recent each emoticon whose pattern occurs in the
        // bar's input, while this handler copies the input into the host's compose field. The
        // handler runs on the UI thread, and the worker posts its clear of the input to that
        // thread, so the clear can only run after the copy.
        case 2131297527:
            pageChangedByUser = false;
            shouldLoadRecent = true;

            new Thread(new Runnable()
            {
                public void run()
                {
                    Editable editable = inputText.getEditableText();
                    long startMillis = System.currentTimeMillis();
                    new StringBuilder("emoticon s :: ").append(editable);
                    Emoticon[] values;
                    int length = (values = Emoticon.values()).length;
                    // addRecentEmoticon is called once per matching Emoticon value, however often
                    // that emoticon occurs in the text.
                    for (int i = 0; i < length;i++)
                    {
                        Emoticon emoticon = values[i];
                        if (emoticon.getPattern().matcher(editable).find()){
                            new StringBuilder("emoticon e :: ").append(emoticon);
                            RecentEmoticonsTable.addRecentEmoticon(emoticon);
                        }
                    }
                    new StringBuilder("EmoticonParse.replace :: ").append(System.currentTimeMillis() - startMillis).append("ms");
                    // On the mood screen the host reload is called straight from this worker
                    // thread. Elsewhere it is posted to the UI thread together with clearing the
                    // input.
                    if (context instanceof MoodsPostActivity)
                    {
                        ((MoodsPostActivity)context).loadRecentEmoticons();
                    } else
                    {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                inputText.getText().clear();
                                // The recipient-selection screen is reloaded when its cool bar
                                // layout is shown, otherwise the message-detail view.
                                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown())
                                {
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.loadRecentEmoticons();
                                    return;
                                } else
                                {
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadRecentEmoticons();
                                    return;
                                }
                            }

                        });
                        return;
                    }
                }

            }, "AddRecentEmoticons").start();
            // Target field, first match wins: the mood post text on the mood screen; then the
            // recipient-selection compose when its cool bar is shown and no MMS preview is open;
            // then the message-detail compose under the same rule for its emoticon bar; then the
            // recipient-selection MMS preview's compose when its description bar is shown;
            // otherwise the message-detail MMS preview's compose.
            EditText edittext;
            if (context instanceof MoodsPostActivity)
                edittext = ((MoodsPostActivity)context).etMoodPost;
            else
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown() && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment == null)
                edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage;
            else
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.emoticonBar != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.emoticonBar.isShown() && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment == null)
                edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage;
            else
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.descriptionBar.isShown())
                edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.mmsComposeMessage;
            else
                edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.mmsComposeMessage;

            // Selection bounds are raised to 0 because EditText reports -1 when there is no
            // selection. They are ordered with min and max because a selection can run backwards.
            // For start 7 and end 3 the range 3 to 7 is replaced; with (-1, -1) the input is
            // inserted at 0.
            if (edittext != null)
            {
                int selectionStart = Math.max(edittext.getSelectionStart(), 0);
                int selectionEnd = Math.max(edittext.getSelectionEnd(), 0);
                edittext.getText().replace(Math.min(selectionStart, selectionEnd),
                        Math.max(selectionStart, selectionEnd), inputText.getText(), 0, inputText.getText().length());
            }
            // insertEmoticons runs before dismiss because dismiss sets context to null, and
            // insertEmoticons passes context to Common.hideKeyboard.
            insertEmoticons();
            dismiss();
            return  super.onOptionsItemSelected(menuitem);
        }
        return super.onOptionsItemSelected(menuitem);
    }


    /**
     * Builds the bar's view, wires the tabs and pager, and opens the first page. This runs before
     * onActivityCreated, so type is resolved here as well, but the fallback reads the default
     * string from the host activity instead of the attached context. All wiring below runs only
     * when the layout holds the input field.
     */
    public View onCreateView(LayoutInflater layoutinflater, @Nullable ViewGroup viewgroup, @Nullable Bundle bundle)
    {
        String s;
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getArguments() != null)
        {
            s = getArguments().getString("type");
        }else
        {
            (new StringBuilder()).append("getTag()::").append(getTag());
            if (!TextUtils.isEmpty(getTag()))
            {
                s = getTag();
            } else
            {
                s = HalfPriceAndroidClientActivity.getInstance().getString(2131625232);
            }
        }
        type = s;
        (new StringBuilder()).append("type::").append(type);
        View view = layoutinflater.inflate(R.layout.cool_bar_message_dialog_new_layout, viewgroup,
                false);
        toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.hideOverflowMenu();
        setHasOptionsMenu(true);
        imageSearchLayout = (LinearLayout)view.findViewById(R.id.img_search_layout);
        newStickerBadge = (RobotoLightButton)view.findViewById(2131296425);
        titleText = (TextView)view.findViewById(2131296901);
        titleText = (TextView)view.findViewById(2131296901);
        hintText = (TextView)view.findViewById(2131296905);
        viewPager = (NonSwipeableViewPager)view.findViewById(2131298500);
        firstStickerLayout = (LinearLayout)view.findViewById(2131297189);
        extraTabLayout = (LinearLayout)view.findViewById(2131297176);
        secondStickerLayout = (LinearLayout)view.findViewById(2131297174);
        thirdStickerLayout = (RelativeLayout)view.findViewById(2131297178);
        firstEmoticonLayout = (LinearLayout)view.findViewById(2131297175);
        secondEmoticonLayout = (LinearLayout)view.findViewById(2131297173);
        thirdEmoticonLayout = (LinearLayout)view.findViewById(2131297172);
        fourthEmoticonLayout = (LinearLayout)view.findViewById(2131297177);
        searchInputLayout = (LinearLayout)view.findViewById(R.id.searchInputLayout);
        recentGroupLayout = (LinearLayout)view.findViewById(R.id.recentGroupLayout);
        stickerButton = (Button)view.findViewById(R.id.stickerButton);
        recentButton = (Button)view.findViewById(R.id.recentButton);
        thirdTabButton = (Button)view.findViewById(2131296903);
        moodsButton = (Button)view.findViewById(2131296906);
        placesButton = (Button)view.findViewById(2131296898);
        emoticonsButton = (Button)view.findViewById(2131296897);
        imagesButton = (Button)view.findViewById(2131296896);
        specialButton = (Button)view.findViewById(2131296899);
        moreButton = (Button)view.findViewById(R.id.moreButton);
        inputText = (EditText)view.findViewById(R.id.searchInput);
        backspaceButton = (Button)view.findViewById(R.id.backspaceButton);
        tabsContainer = (LinearLayout)view.findViewById(2131297170);
        emoticonOptionsLayout = (LinearLayout)view.findViewById(2131296746);
        HalfPriceAndroidClientActivity.getInstance();
        // The new-sticker badge shows only when the messaging settings report new stickers and the
        // stored newsFreshSignUP flag is false.
        boolean isNewSignUP = Prefs.getBoolean2("newsFreshSignUP");
        StringBuilder stringbuilder = new StringBuilder("New Sticker :: ");

        HalfPriceAndroidClientActivity.getInstance();

        stringbuilder.append(NceAppSettings.Messaging.hasNewStickers()).append(" isNewSignUp :: ").append(isNewSignUP);
        HalfPriceAndroidClientActivity.getInstance();
        if (NceAppSettings.Messaging.hasNewStickers() && !isNewSignUP)
        {
            newStickerBadge.setVisibility(View.VISIBLE);
        } else
        {
            newStickerBadge.setVisibility(View.GONE);
        }

        // For any non-empty type other than the sticker type, the tab strip is scrolled 135 dp
        // across and 45 dp down. The scroll is posted, so it runs after the view is attached.
        if (!TextUtils.isEmpty(type) && !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
        {
            tabsContainer.post(new Runnable()
            {
                public void run()
                {
                    int scrollX = Utils.dpToPx(135);
                    int scrollY = Utils.dpToPx(45);
                    tabsContainer.scrollTo(scrollX, scrollY);
                }
            });
        }
        if (inputText != null)
        {
            inputText.setMovementMethod(new ScrollingMovementMethod());
            // Puts the cursor after any existing input once the view is attached.
            inputText.post(new Runnable() {
                @Override
                public void run()
                {
                    Selection.setSelection((Spannable)  inputText.getText(), inputText.getText().toString().length());
                }
            });

            // Repeats a delete key press on the input while the backspace button is held
            backspaceButton.setOnTouchListener(new RepeatListener(new RepeatListener.DelegateInterface() {
                @Override
                public void setup(CountDownTimer timer) {
                }

                @Override
                public void before(View v) {
                    // The pressed look is held for as long as the button is held, and dropped in
                    // after.
                    backspaceButton.setPressed(true);
                }

                @Override
                public void before(float vl) {

                }

                // Each repeat tick builds a delete key down event and then a delete key up event
                // and passes both to EditText.onKeyDown, found by reflection; 67 is
                // KeyEvent.KEYCODE_DEL. A reflection failure is printed, and that tick deletes
                // nothing.
                @Override
                public void each() {
                    try {
                        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                        java.lang.reflect.Method method = EditText.class.getMethod("onKeyDown", new Class[]{int.class, KeyEvent.class});
                        if (method != null)
                        {
                            method.invoke(inputText, new Object[]{Integer.valueOf(67), ev});
                            ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
                            method.invoke(inputText, new Object[]{Integer.valueOf(67), ev});
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void after(View v) {
                    backspaceButton.setPressed(false);
                }

                @Override
                public void after(float vl) {

                }
            }));

            // The dialog itself handles page changes and every tab button; onClick tells the
            // buttons apart by reference.
            viewPager.setOnPageChangeListener(this);
            stickerButton.setOnClickListener(this);
            recentButton.setOnClickListener(this);
            thirdTabButton.setOnClickListener(this);
            moodsButton.setOnClickListener(this);
            placesButton.setOnClickListener(this);
            emoticonsButton.setOnClickListener(this);
            imagesButton.setOnClickListener(this);
            specialButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            backspaceButton.setOnClickListener(this);

            inputText.setLongClickable(false);

            titleText.setText(type);

            searchInputLayout.setVisibility(View.VISIBLE);


            // Non-sticker types show the four emoticon tab groups and the emoticon options, with
            // the pager height set to the _380dp dimension. The sticker type shows the three
            // sticker tab groups and the recent group instead.
            if (TextUtils.isEmpty(type) || !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
            {
                firstStickerLayout.setVisibility(View.GONE);
                secondStickerLayout.setVisibility(View.GONE);
                thirdStickerLayout.setVisibility(View.GONE);
                firstEmoticonLayout.setVisibility(View.VISIBLE);
                secondEmoticonLayout.setVisibility(View.VISIBLE);
                thirdEmoticonLayout.setVisibility(View.VISIBLE);
                fourthEmoticonLayout.setVisibility(View.VISIBLE);
                recentGroupLayout.setVisibility(View.GONE);
                emoticonOptionsLayout.setVisibility(View.VISIBLE);

                viewPager.getLayoutParams().height = context.getResources().getDimensionPixelSize(R.dimen._380dp);
            } else
            {
                firstStickerLayout.setVisibility(View.VISIBLE);
                secondStickerLayout.setVisibility(View.VISIBLE);
                thirdStickerLayout.setVisibility(View.VISIBLE);
                firstEmoticonLayout.setVisibility(View.GONE);
                secondEmoticonLayout.setVisibility(View.GONE);
                thirdEmoticonLayout.setVisibility(View.GONE);
                fourthEmoticonLayout.setVisibility(View.GONE);
                recentGroupLayout.setVisibility(View.VISIBLE);
                emoticonOptionsLayout.setVisibility(View.GONE);
            }

            shouldLoadRecent = true;


            // The adapter must exist before refreshPages, which writes pagerAdapter.items. The
            // offscreen limit is set afterwards from the filled list, so every page stays built: 5
            // for stickers, 6 for emoticons.
            pagerAdapter= new CoolBarPagerAdapter(context, this, type, pages);

            viewPager.setAdapter(pagerAdapter);
            refreshPages();
            viewPager.setOffscreenPageLimit(pages.size());

            hideKeyboard();

            inputText.setTextIsSelectable(true);
            // The selection action mode is allowed when either static flag is on, and refused only
            // when both are off. onPrepareActionMode returns false in every case, telling the
            // framework the menu did not change, and item clicks are not handled.
            inputText.setCustomSelectionActionModeCallback(new ActionMode.Callback()
            {

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu)
                {
                    if (allowSelectionActionMode && allowSelectionMenu)
                    {
                        return true;
                    } else if (allowSelectionActionMode && !allowSelectionMenu)
                    {
                        return true;
                    } else if (!allowSelectionActionMode && allowSelectionMenu)
                    {
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) { }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    if (allowSelectionActionMode && allowSelectionMenu)
                    {
                        return false;
                    } else
                    if (allowSelectionActionMode && !allowSelectionMenu)
                    {
                        return false;
                    } else
                    if (!allowSelectionActionMode && allowSelectionMenu)
                    {
                        return false;
                    } else
                    if (!allowSelectionActionMode && !allowSelectionMenu)
                    {
                        return false;
                    } else
                    {
                        return false;
                    }
                }
            });

            inputText.setLongClickable(false);
            // Opening page: the sticker type starts on the search page 0. Other types start on
            // recents when the list already holds items, else on showSecondTab's page.
            if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                showStickersTab();
            else if(recentEmoticons.size() > 0)
                showRecentTab();
            else
                showSecondTab();

            // The menu belongs to the dialog's own toolbar, not the activity's, so it is built by
            // calling onCreateOptionsMenu directly.
            onCreateOptionsMenu(toolbar.getMenu(), null);

            // For the emoticon type, the input is capped so that it plus an open MMS preview's
            // compose text stays within 70 characters; with 25 characters there, the cap is 45.
            // The recipient-selection preview is checked first, then the message-detail one. With
            // neither description bar shown, there is no cap.
            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
            {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection == null || HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment == null || !HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.descriptionBar.isShown()) {
                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.descriptionBar.isShown()) {
                        int composedLength = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.mmsComposeMessage.getText().length();
                        String.valueOf(composedLength);
                        inputText.setFilters(new InputFilter[]{new android.text.InputFilter.LengthFilter(70 - composedLength)});
                    } else {
                        inputText.setFilters(new InputFilter[]{new android.text.InputFilter.LengthFilter(Integer.MAX_VALUE)});
                    }
                }else{
                    int composedLength = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.mmsComposeMessage.getText().length();
                    inputText.setFilters(new InputFilter[]{new android.text.InputFilter.LengthFilter(70 - composedLength)});
                }
            }

            onCreateOptionsMenu(toolbar.getMenu(), null);
        }
        return view;
    }

    /**
     * Finishes delete mode. It shows a progress dialog that cannot be cancelled and deletes the
     * selected stickers from MyStickerTable on a worker thread. Back on the UI thread it dismisses
     * the progress and calls resetState, which clears the selection and rebuilds the pages.
     * Outside delete mode it does nothing.
     */
    public final void exitStickerSelection()
    {
        if(isDeleteMode)
        {
            // Any earlier progress dialog is dismissed, so the new one is the only one shown.
            if (progressDialog != null && progressDialog != null)
                progressDialog.dismiss();
            if (progressDialog == null || progressDialog != null && !progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(context, "", (new StringBuilder()).append("Deleting My Sticker(s)...").toString(), true, false);
            }
            (new Thread(new Runnable() {
                public void run()
                {
                    // The static selection set itself is passed. resetState clears it later, on
                    // the UI thread, after this call has returned.
                    MyStickerTable.deleteStickers(CoolBarGridAdapter.selectedStickers);
                    // When dismiss has set context to null in the meantime, the UI step is
                    // skipped.
                    if (context != null){
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run()
                            {
                                progressDialog.dismiss();
                                shouldLoadRecent = true;
                                resetState();
                            }
                        });
                    }
                }
            })).start();
        }

    }

    /**
     * Reloads the recents page, and does nothing while shouldLoadRecent is false. Every type other
     * than the sticker type reads recent emoticons from RecentEmoticonsTable on a worker thread;
     * the sticker type only posts a pager rebuild. Each call interrupts the previous loader, so
     * only the newest one can finish a refill.
     */
    public final void loadRecentItems()
    {
        if (TextUtils.isEmpty(type) || !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
        {
            if ((shouldLoadRecent)){
                // The query runs on the calling thread. Only walking the cursor happens on the
                // worker, which closes the cursor on each of its exit paths.
                final Cursor cursor = RecentEmoticonsTable.getRecentEmoticons();
                if (loaderThread != null)
                {
                    loaderThread.interrupt();
                }
                loaderThread = null;
                loaderThread = new Thread(new Runnable(){
                    public void run()
                    {
                        synchronized (recentEmoticons){
                            int count = cursor.getCount();
                            cursor.moveToFirst();
                            load:
                            {
                                // recentEmoticons is only refilled when the cursor has rows and
                                // the thread was not interrupted. When there are no rows, the list
                                // is emptied before the adapter is rebuilt.
                                if (count == 0)
                                    recentEmoticons.clear();
                                // Thread.interrupted() here also clears the flag. An interrupt
                                // seen at this point skips the refill but still reaches the
                                // rebuild below, while one seen during the loop leaves through
                                // break load without any UI update.
                                if (!cursor.isAfterLast() && !Thread.interrupted() && count > 0)
                                {
                                    recentEmoticons.clear();
                                    do
                                    {
                                        int i = cursor.getColumnIndex("emoticon");
                                        // Labels with no matching Emoticon are skipped, so the
                                        // list can be shorter than the row count.
                                        Emoticon emoticon = Emoticon.getEmoticonByLabel(cursor.getString(i));
                                        if (emoticon!=null)
                                        {
                                            recentEmoticons.add(emoticon);
                                        }

                                        cursor.moveToNext();
                                    } while (!cursor.isAfterLast() && !Thread.currentThread().isInterrupted());
                                    // The loop tests isInterrupted, which keeps the flag set, so
                                    // this second test still sees the interrupt that ended the
                                    // loop.
                                    if (Thread.interrupted())
                                    {
                                        break load;
                                    }
                                    if (context != null)
                                    {
                                        ((Activity) context).runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // The page is read before rebuildPagerAdapter, which
                                                // puts it back itself. Page 1 is then set again, and
                                                // page 0 is set again only when recents are now
                                                // non-empty.
                                                int currentPage = viewPager.getCurrentItem();
                                                rebuildPagerAdapter();
                                                if (currentPage != 1)
                                                {
                                                    if (currentPage == 0 && recentEmoticons.size() > 0)
                                                        viewPager.setCurrentItem(0, false);
                                                } else
                                                {
                                                    viewPager.setCurrentItem(1, false);
                                                }
                                            }
                                        });
                                    }
                                    if (cursor != null)
                                    {
                                        try
                                        {
                                            cursor.close();
                                            return;
                                        } catch (Exception exception)
                                        {
                                            exception.printStackTrace();
                                        }
                                    }
                                    return;
                                }
                                if (context != null)
                                {
                                    ((Activity) context).runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            rebuildPagerAdapter();
                                        }
                                    });
                                }
                                if (cursor != null)
                                {
                                    try
                                    {
                                        cursor.close();
                                        return;
                                    } catch (Exception exception1)
                                    {
                                        exception1.printStackTrace();
                                    }
                                }
                                return;
                            }
                            if(cursor != null)
                            {
                                try
                                {
                                    cursor.close();
                                }catch(Exception exception2)
                                {
                                    exception2.printStackTrace();
                                }
                            }
                        }
                    }
                }, "LoadRecentEmoticonsThread");
                loaderThread.start();
            }
        }else if(shouldLoadRecent){
            if (loaderThread != null)
            {
                loaderThread.interrupt();
            }
            loaderThread = null;
            // For stickers nothing is read here. The worker only posts a rebuild to the UI thread,
            // which then steps the pager back one page, stopping at 0: from page 3 it ends on 2,
            // and from recents on 1 it ends on the search page 0.
            loaderThread = new Thread(new Runnable()
            {
                public void run()
                {
                    if (context != null)
                    {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int previousPage;
                                int currentPage = viewPager.getCurrentItem();
                                if (currentPage - 1 < 0)
                                    previousPage = 0;
                                else
                                    previousPage = currentPage - 1;
                                pagerAdapter.notifyDataSetChanged();
                                rebuildPagerAdapter();
                                viewPager.setCurrentItem(previousPage, false);
                            }
                        });
                    }
                }
            }, "LoadRecentStickersThread");
            loaderThread.start();
        }

    }

    /**
     * Rebuilds the page list in the same order as onActivityCreated, reading the user's stickers
     * again, and sets a new adapter over it. The page index is read first and set again after
     * setAdapter, which otherwise starts the pager at its first page. It touches views, so it runs
     * on the UI thread.
     */
    private void rebuildPagerAdapter() {
        pages.clear();
        int currentPage = viewPager.getCurrentItem();

        if (TextUtils.isEmpty(type) || !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
        {
            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
            {
                pages.add(recentEmoticons);
                pages.add(EmoticonParser.getPrimaryEmoticons());
                pages.add(EmoticonParser.getSecondaryEmoticons());
                pages.add(EmoticonParser.getTertiaryEmoticons());
                pages.add(EmoticonParser.getQuaternaryEmoticons());
                pages.add(EmoticonParser.getQuinaryEmoticons());
            }
        }  else
        {
            pages.add("");
            pages.add(recentStickers);
            pages.add(StickerParser.getPigsaStickers());
            pages.add(StickerParser.getChaiStickers());
            pages.add(loadMyStickers());
        }

        pagerAdapter= new CoolBarPagerAdapter(context, this, type, pages);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setCurrentItem(currentPage,false);

    }

    /**
     * Any change of scroll state cancels the running loader by interrupting it and dropping the
     * reference.
     */
    public void onPageScrollStateChanged(int state)
    {
        if (loaderThread != null)
        {
            loaderThread.interrupt();
        }
        loaderThread = null;
    }

    public void onPageScrolled(int position, float positionOffset, final int positionOffsetPixels)
    {
    }

    /**
     * Maps a page index to a tab for the current type. Sticker type: 0 showStickersTab, 1
     * showRecentTab, 2 showThirdTab, 3 showMoodsTab (after clearing the new-sticker badge), 4
     * showMoreTab. Other types: 0 showRecentTab, 1 showSecondTab, 2 showImagesTab, 3
     * showPlacesTab, 4 showSpecialTab; page 5 changes no tab. The menu is rebuilt afterwards for
     * the new page.
     */
    public void onPageSelected(int i)
    {
        pageChangedByUser = true;
        // The old loader is cancelled before the tab change, so the loader that showRecentTab may
        // start below survives this call.
        if (loaderThread != null)
        {
            loaderThread.interrupt();
        }
        loaderThread = null;
        switch (i)
        {
            case 0:
                if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                    showStickersTab();
                else
                    showRecentTab();
                break;
            case 1:
                if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                    showRecentTab();
                else
                    showSecondTab();
                break;
            case 2:
                if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                    showThirdTab();
                else
                    showImagesTab();
                break;
            case 3:
                if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                {
                    clearNewBadge();
                    showMoodsTab();
                }else
                    showPlacesTab();
                break;
            case 4:
                    if(!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                        showMoreTab();
                    else
                        showSpecialTab();
                break;
            default:
                break;
        }
        onCreateOptionsMenu(toolbar.getMenu(), null);
    }

    /**
     * Rebuilds the toolbar menu on each call, so item visibility follows the current type, page
     * and delete mode. Emoticon type: insert shows, and clear-recent shows on page 0 only when
     * recents exist. Other types: page 0 shows only search; delete mode shows only delete; page 1
     * shows clear-recent when recent stickers exist; page 4 shows add; other pages get an empty
     * menu. Does nothing before the toolbar is found.
     */
    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
    {
        if (toolbar != null)
        {
            // Clearing first keeps repeated calls from stacking duplicate items.
            toolbar.getMenu().clear();
            toolbar.inflateMenu(2131492885);
            clearRecentItem = toolbar.getMenu().findItem(2131297510);
            searchItem = toolbar.getMenu().findItem(2131297981);
            addStickerItem = toolbar.getMenu().findItem(2131297504);
            insertItem = toolbar.getMenu().findItem(2131297527);
            deleteStickerItem = toolbar.getMenu().findItem(2131297519);
            deleteAllItem = toolbar.getMenu().findItem(2131297526);


            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337))) //Emoticons
            {
                insertItem.setVisible(true);
                if (viewPager.getCurrentItem() == 0)
                {
                    addStickerItem.setVisible(false);
                    searchItem.setVisible(false);
                    deleteStickerItem.setVisible(false);
                    deleteAllItem.setVisible(false);
                    if(recentEmoticons != null && recentEmoticons.size() > 0)
                        clearRecentItem.setVisible(true);
                    else
                        clearRecentItem.setVisible(false);
                }else{
                    addStickerItem.setVisible(false);
                    searchItem.setVisible(false);
                    deleteStickerItem.setVisible(false);
                    deleteAllItem.setVisible(false);
                    clearRecentItem.setVisible(false);
                }
            } else
            if (viewPager.getCurrentItem() == 0) // Image Tab
            {
                deleteAllItem.setVisible(false);
                addStickerItem.setVisible(false);
                deleteStickerItem.setVisible(false);
                clearRecentItem.setVisible(false);
                insertItem.setVisible(false);
                searchItem.setVisible(true);


                // The SearchView is set up again on each rebuild. It is not iconified, starts
                // without focus and is expanded; its magnifier icon is removed from the parent,
                // and its close icon is replaced with a tinted drawable.
                if (searchItem != null) {
                    searchView = (SearchView)searchItem.getActionView();
                }

                if (searchView != null)
                {
                    searchView.setQueryHint("Search");
                    searchView.setIconifiedByDefault(false);
                    searchView.clearFocus();
                    searchView.setFocusable(false);
                    searchItem.expandActionView();
                    ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
                    ((ViewGroup) searchIcon.getParent()).removeView(searchIcon);
                    ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
                    Drawable closeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_mms_close);
                    closeDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.transparent_black2), PorterDuff.Mode.SRC_IN);
                    closeIcon.setImageDrawable(closeDrawable);
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s)
                        {
                            // A submitted query runs an image search through the adapter only with
                            // the external-storage write permission; otherwise the permission is
                            // requested with code 888. Returning false leaves SearchView's own
                            // submit handling in place.
                            if (PermissionUtils.hasPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                if(pagerAdapter!=null)
                                    pagerAdapter.searchImages(s);
                            }else{
                                PermissionUtils.requestPermissionWithSettings((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, getResources().getString(R.string.write_external_storage_rationale), 888, 0, PermissionUtils.VIEW_CALL_SCREEN);
                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String s) {
                            return false;
                        }
                    });
                }
            }
            else if(isDeleteMode)
            {
                addStickerItem.setVisible(false);
                searchItem.setVisible(false);
                insertItem.setVisible(false);
                clearRecentItem.setVisible(false);
                deleteAllItem.setVisible(false);
                if(!deleteStickerItem.isVisible())
                    deleteStickerItem.setVisible(true);

            }
            else // Stickers Tab
            {
                searchItem.setVisible(false);
                deleteStickerItem.setVisible(false);
                insertItem.setVisible(false);
                deleteAllItem.setVisible(false);

                if (viewPager.getCurrentItem() == 1) //Recent
                {
                    addStickerItem.setVisible(false);
                    if(recentStickers != null && recentStickers.size() > 0 )
                        clearRecentItem.setVisible(true);
                    else
                        clearRecentItem.setVisible(false);
                }
                else if (viewPager.getCurrentItem() == 4) //My Stickers
                {
                    addStickerItem.setVisible(true);
                    clearRecentItem.setVisible(false);
                }else{
                    // Any page other than 1 and 4 gets an empty menu here.
                    toolbar.getMenu().clear();
                }
            }

            // A tap on the toolbar leaves delete mode when it is on. Otherwise it closes the bar,
            // first focusing the message-detail compose field when that holds text, or else hiding
            // the keyboard, and clears the search state and input.
            toolbar.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if(isDeleteMode)
                        resetState();
                    else{
                        if (loaderThread != null)
                        {
                            loaderThread.interrupt();
                        }

                        if(HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage != null && !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage.getText().toString())) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage.requestFocus();
                        }else{
                            hideKeyboard();
                        }
                        lastSearchQuery = "";
                        lastSearchResponse = "";
                        inputText.getText().clear();
                        pageChangedByUser = false;
                        shouldLoadRecent = true;
                        dismiss();
                    }
                }
            });
            // Clicks on this standalone toolbar's menu do not reach the fragment's menu callbacks,
            // so they are forwarded to onOptionsItemSelected.
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            super.onCreateOptionsMenu(menu, menuinflater);
        }
    }

    /**
     * Handles the tab buttons. It sets pageChangedByUser first, so a later refreshPages keeps the
     * page the user chose. The clear-recent branch compares the view with the menu item and
     * repeats the toolbar's clear and insert actions.
     */
    public void onClick(final View v)
    {
        pageChangedByUser = true;
        if (v == clearRecentItem) {
            if(type.equals(VoopeeApplication.getAppContext().getString(2131625232)) && viewPager.getCurrentItem() == 1 || type.equals(VoopeeApplication.getAppContext().getString(2131624337)) && viewPager.getCurrentItem() == 0)
            {
                pageChangedByUser = false;
                shouldLoadRecent = true;
                if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
                    RecentEmoticonsTable.deleteRecentStickers();
                else
                    RecentEmoticonsTable.deleteRecentByType(type);

                showRecentTab();

                if (context instanceof MoodsPostActivity)
                {
                    ((MoodsPostActivity)context).loadRecentEmoticons();
                } else
                {
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadRecentEmoticons();
                }
            }else{
                pageChangedByUser = false;
                shouldLoadRecent = true;
                final Editable editable = inputText.getEditableText();
                (new Thread(new Runnable()
                {
                    public void run()
                    {
                        long startMillis = System.currentTimeMillis();
                        Emoticon[] arremoticon;
                        int emoticonCount = (arremoticon = Emoticon.values()).length;
                        for (int i = 0; i < emoticonCount;i++)
                        {
                            Emoticon emoticon = arremoticon[i];
                            if (emoticon.getPattern().matcher(editable).find())
                                RecentEmoticonsTable.addRecentEmoticon(emoticon);
                        }

                        new StringBuilder("EmoticonParse.replace :: ").append(System.currentTimeMillis() - startMillis).append("ms");
                        if (context instanceof MoodsPostActivity)
                        {
                            if (context != null)
                                ((Activity) context).runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        ((MoodsPostActivity)context).loadRecentEmoticons();
                                    }
                                });
                            return;
                        }
                        if (context != null)
                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    inputText.getText().clear();
                                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown())
                                    {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.loadRecentEmoticons();
                                        return;
                                    } else
                                    {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.loadRecentEmoticons();
                                        return;
                                    }
                                }
                            });
                    }
                }, "AddRecentEmoticons")).start();
                // Same target order as the insert item, except that the mood post field is not a
                // candidate.
                EditText edittext;
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown() && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment == null)
                    edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage;
                else
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.emoticonBar != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.emoticonBar.isShown() && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment == null)
                    edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage;
                else
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.descriptionBar.isShown())
                    edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.mmsPreviewFragment.mmsComposeMessage;
                else
                    edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.mmsPreviewFragment.mmsComposeMessage;

                if (edittext != null)
                {
                    int selectionStart = Math.max(edittext.getSelectionStart(), 0);
                    int selectionEnd = Math.max(edittext.getSelectionEnd(), 0);
                    edittext.getText().replace(Math.min(selectionStart, selectionEnd),
                            Math.max(selectionStart, selectionEnd), inputText.getText(), 0, inputText.getText().length());
                }
                insertEmoticons();
                dismiss();
            }
        }else if (v == stickerButton)
            showStickersTab();
        else if (v == recentButton)
            showRecentTab();
        else if (v == thirdTabButton)
            showThirdTab();
        else if (v == moodsButton)
        {
            clearNewBadge();
            showMoodsTab();
        } else
        {
            // The emoticons button only updates the title, hint and selection; it does not move
            // the pager.
            if (v == emoticonsButton)
            {
                titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
                hintText.setText(R.string.emoticons_hint);
                stickerButton.setSelected(false);
                emoticonsButton.setSelected(true);
                recentButton.setSelected(false);
                thirdTabButton.setSelected(false);
                moodsButton.setSelected(false);
                imagesButton.setSelected(false);
                placesButton.setSelected(false);
                specialButton.setSelected(false);
                moreButton.setSelected(false);
            } else
            if (v == imagesButton)
            {
                showImagesTab();
            }else if (v == placesButton)
            {
                showPlacesTab();
            } else if (v == specialButton)
            {
                showSpecialTab();
            } else if (v == moreButton)
            {
                showMoreTab();
            }
        }
    }

    /**
     * Moves to page 0. When the adapter has built its message layout and the last search left both
     * a query and a response, it restores them. Any of three fixed error texts is shown as a
     * message. Any other response is parsed as JSON, and Gson maps responseData.results to
     * ImageSearch items. A JSONException is printed, and nothing is shown.
     */
    private void showStickersTab()
    {
        titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));
        hintText.setText(R.string.stickers_hint);

        stickerButton.setSelected(true);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);

        viewPager.setCurrentItem(0, false);
        if(pagerAdapter.messageLayout != null) {
            if (!lastSearchQuery.equals("") && !lastSearchResponse.equals("")) {
                pagerAdapter.searchInput.setText(lastSearchQuery);
                pagerAdapter.searchInput.setSelection(lastSearchQuery.length());

                if (lastSearchResponse.equals("Daily Limits Exceeded") || lastSearchResponse.equals("Request timeout. Please try again later.") || lastSearchResponse.equals("There was a problem with your query. Please try again later.")) {
                    pagerAdapter.showMessage(lastSearchResponse);  //no results
                } else {
                    try {
                        JSONObject jobject = new JSONObject(lastSearchResponse);

                        JSONArray jsonarray = jobject.getJSONObject("responseData").getJSONArray("results");
                        List<ImageSearch> listitems = new Gson().fromJson(jsonarray.toString(), new TypeToken<List<ImageSearch>>() {
                        }.getType());
                        pagerAdapter.showSearchResults(listitems);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Recents are page 0 for the emoticon type and page 1 otherwise, with the same hint for both.
     * Ends with loadRecentItems, so a visit reloads whenever shouldLoadRecent is set.
     */
    private void showRecentTab()
    {
        if (type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
        {
            titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
            viewPager.setCurrentItem(0, false);
        } else
        {
            titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));
            viewPager.setCurrentItem(1, false);
            hideKeyboard();
        }
        hintText.setText(R.string.recent_stickers_text);
        stickerButton.setSelected(false);
        recentButton.setSelected(true);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);

        loadRecentItems();
    }

    /**
     * For the emoticon type it moves to page 1, the first emoticon group. For other types it only
     * sets the texts and hides the keyboard, without moving the pager. Every tab button is left
     * unselected.
     */
    private void showSecondTab()
    {
        if (type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
        {
            hintText.setText(R.string.smilies_emoticon_keyboard_label);
            titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
            viewPager.setCurrentItem(1, false);
        } else
        {
            hintText.setText(R.string.smiley_hint);
            hideKeyboard();
            titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));
        }
        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);
    }

    /**
     * Hides the soft keyboard only when a view in the dialog's window has focus; with no dialog or
     * no focused view it does nothing. It reads the service from context, so a focused view after
     * dismiss has set context to null would make it throw.
     */
    public final void hideKeyboard()
    {
        if (getDialog() != null)
        {
            View view = getDialog().getCurrentFocus();
            if (view != null)
            {
                InputMethodManager inputmethodmanager = (InputMethodManager)context.getSystemService("input_method");
                inputmethodmanager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows sticker page 2; showImagesTab uses the same index for other types, and onPageSelected
     * picks between them by type.
     */
    private void showThirdTab()
    {
        hintText.setText(R.string.speical_emoticon_keyboard_label);
        hideKeyboard();

        titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));

        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(true);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);
        viewPager.setCurrentItem(2, false);
    }

    /**
     * Shows sticker page 3, the same index that showPlacesTab uses for other types.
     */
    private void showMoodsTab()
    {

        hintText.setText(R.string.moods_stickers_hint);
        titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));
        hideKeyboard();

        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(true);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);
        viewPager.setCurrentItem(3, false);
    }

    /**
     * Shows sticker page 4, the user's own stickers; this is also the page where the toolbar
     * offers the add item.
     */
    private void showMoreTab()
    {
        titleText.setText(VoopeeApplication.getAppContext().getString(2131625232));
        hintText.setText(R.string.sticker_catalogue_hint);
        hideKeyboard();

        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        moreButton.setSelected(true);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        viewPager.setCurrentItem(4, false);
    }

    /**
     * Used for non-sticker types on page 2, with the title from string 2131624336.
     */
    private void showImagesTab()
    {

        titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
        hintText.setText(R.string.images_hint);

        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(true);
        placesButton.setSelected(false);
        specialButton.setSelected(false);
        moreButton.setSelected(false);
        viewPager.setCurrentItem(2, false);
    }

    /**
     * Used for non-sticker types on page 3; the hint is a literal string rather than a resource.
     */
    private void showPlacesTab()
    {
        titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
        hintText.setText("Places");
        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(true);
        specialButton.setSelected(false);
        moreButton.setSelected(false);
        viewPager.setCurrentItem(3, false);
    }

    /**
     * Used for non-sticker types on page 4, the last of the emoticon groups before the fifth
     * index.
     */
    private void showSpecialTab()
    {
        titleText.setText(VoopeeApplication.getAppContext().getString(2131624336));
        hintText.setText(R.string.special_hint);
        stickerButton.setSelected(false);
        recentButton.setSelected(false);
        thirdTabButton.setSelected(false);
        moodsButton.setSelected(false);
        emoticonsButton.setSelected(false);
        imagesButton.setSelected(false);
        placesButton.setSelected(false);
        specialButton.setSelected(true);
        moreButton.setSelected(false);
        viewPager.setCurrentItem(4, false);
    }

    /**
     * Refills the page list and brings the pager up to date. For the emoticon type the same list
     * object is given to the adapter and notified, and unless the user changed page the pager
     * moves to a chosen page. For the sticker type it also restores the last image search and then
     * replaces the adapter through rebuildPagerAdapter. Other types leave the list empty and the
     * adapter as it was.
     */
    public final void refreshPages()
    {


        pages.clear();
        if (TextUtils.isEmpty(type) || !type.equals(VoopeeApplication.getAppContext().getString(2131625232)))
        {
            if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337)))
            {
                pages.add(recentEmoticons);
                pages.add(EmoticonParser.getPrimaryEmoticons());
                pages.add(EmoticonParser.getSecondaryEmoticons());
                pages.add(EmoticonParser.getTertiaryEmoticons());
                pages.add(EmoticonParser.getQuaternaryEmoticons());
                pages.add(EmoticonParser.getQuinaryEmoticons());
                pagerAdapter.items = pages;
                pagerAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                // Target page: the current one when it is not 0; 0 when on 0 with recents;
                // otherwise 1. A first open on the empty recents page therefore moves to the first
                // group.
                int targetPage;
                if (viewPager.getCurrentItem() != 0)
                {
                    targetPage = viewPager.getCurrentItem();
                }else if (viewPager.getCurrentItem() == 0 && recentEmoticons.size() > 0)
                {
                    targetPage = 0;
                }else
                {
                    targetPage = 1;
                }
                if (!pageChangedByUser)
                {
                    viewPager.setCurrentItem(targetPage, false);
                }
            }
        }else
        {
            pages.add("");
            pages.add(recentStickers);
            pages.add(StickerParser.getPigsaStickers());
            pages.add(StickerParser.getChaiStickers());
            // The user's stickers are read again here, so stickers added since the last build
            // appear.
            pages.add(loadMyStickers());

            pagerAdapter.items = pages;
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();

            if(pagerAdapter.messageLayout != null) {
                if (!lastSearchQuery.equals("") && !lastSearchResponse.equals("")) {
                    pagerAdapter.searchInput.setText(lastSearchQuery);
                    pagerAdapter.searchInput.setSelection(lastSearchQuery.length());

                    if (lastSearchResponse.equals("Daily Limits Exceeded") || lastSearchResponse.equals("Request timeout. Please try again later.") || lastSearchResponse.equals("There was a problem with your query. Please try again later.")) {
                        pagerAdapter.showMessage(lastSearchResponse);  //no results
                    } else {
                        try {
                            JSONObject jobject = new JSONObject(lastSearchResponse);

                            JSONArray jsonarray = jobject.getJSONObject("responseData").getJSONArray("results");
                            List<ImageSearch> listitems = new Gson().fromJson(jsonarray.toString(), new TypeToken<List<ImageSearch>>() {
                            }.getType());
                            pagerAdapter.showSearchResults(listitems);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            if(viewPager.getCurrentItem() != 1)
            {
                viewPager.getCurrentItem();
            }else if(viewPager.getCurrentItem() == 1)
            {
                recentStickers.size();
            }
            // A new adapter is created over the same list, and the page read before setAdapter is
            // set back.
            rebuildPagerAdapter();
        }
    }

    /**
     * Closes the bar and resets per-showing state. The loader is interrupted, the message-detail
     * compose field gets focus back, the last search and page flags are cleared, and
     * shouldLoadRecent is set so the next showing reloads recents.
     */
    public void dismiss()
    {
        isOpen = false;
        searchView = null;
        if (loaderThread != null)
        {
            loaderThread.interrupt();
        }
        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage != null){
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage.requestFocus();
        }
        lastSearchQuery = "";
        lastSearchResponse = "";
        pageChangedByUser = false;
        shouldLoadRecent = true;
        try
        {
            super.dismiss();
        }catch (Exception e)
        {
            // Failures while dismissing are ignored.
        }

        // Set to null last, so the steps above and the base dismiss can still use it; worker
        // threads test it before posting to the UI thread.
        context = null;
    }

    /**
     * After an insert for the emoticon type, focuses the compose field that took the text and
     * hides the keyboard. The field is the recipient-selection compose when its cool bar is shown,
     * else the message-detail compose when that is shown; a missing or empty field is left alone.
     */
    private void insertEmoticons()
    {
        EditText edittext = null;
        if(HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown()){
            edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.composeMessage;
        }
        else if(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage.isShown()){
            edittext = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.composeMessage;
        }

        if (!TextUtils.isEmpty(type) && type.equals(VoopeeApplication.getAppContext().getString(2131624337)) && edittext != null && !edittext.getText().toString().equals(""))
        {
            edittext.requestFocus();
            Common.resetFocus();
            Common.hideKeyboard((Activity) context);
        }
    }

    /**
     * Acts only while the bar's own badge is visible, so the setting is written once per badge. It
     * hides the host's matching badge on the mood screen, in recipient selection or in message
     * detail, hides its own badge, and stores that there are no new stickers.
     */
    private void clearNewBadge()
    {
        if (newStickerBadge.getVisibility() == View.VISIBLE)
        {
            if (context instanceof MoodsPostActivity)
            {
                ((MoodsPostActivity)context).badge.setVisibility(View.GONE);
            } else
            {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.coolBarLayout.isShown())
                {
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.newStickersIndicator.setVisibility(View.GONE);
                } else
                {
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.badge.setVisibility(View.GONE);
                }
            }
            newStickerBadge.setVisibility(View.GONE);
            NceAppSettings.Messaging.setHasNewStickers(false);
        }
    }



    /**
     * True when the grid adapter's static selection set holds any sticker; that set is shared by
     * every instance of the bar.
     */
    public final boolean hasSelection() {
        return !CoolBarGridAdapter.selectedStickers.isEmpty();
    }

    /** Deletes the user's stickers picked for deletion and shows the pages again. */
    public final void deleteSelection() {
        // A copy is passed, so clearing the set on the next line leaves the list given to the
        // table unchanged. Unlike exitStickerSelection, the deletion runs on the calling thread.
        MyStickerTable.deleteStickers(new ArrayList<String>(CoolBarGridAdapter.selectedStickers));
        CoolBarGridAdapter.selectedStickers.clear();
        refreshPages();
    }

    /**
     * Puts the number of selected stickers in the title through format string 2131625289, or
     * "Selected (0)" when there are none. With a selection, delete is shown and enabled and
     * delete-all hidden. With none, delete is hidden and delete-all shown but disabled. The menu
     * items must already exist, so onCreateOptionsMenu has to have run.
     */
    public final void updateSelectionTitle()
    {
        int size = CoolBarGridAdapter.selectedStickers.size();
        toolbar.setTitle(size != 0 ? getString(2131625289, Integer.valueOf(size)) : "Selected (0)");
        if (size > 0)
        {
            deleteStickerItem.setEnabled(true);
            deleteStickerItem.setVisible(true);
            deleteAllItem.setVisible(false);
            deleteAllItem.setEnabled(false);
        } else
        {
            deleteStickerItem.setEnabled(false);
            deleteStickerItem.setVisible(false);
            deleteAllItem.setVisible(true);
            deleteAllItem.setEnabled(false);
        }
    }

    /**
     * Leaves delete mode and restores the normal bar. It clears the title, rebuilds the pages,
     * shows both search layouts, empties the selection, enables adding and rebuilds the menu.
     * isDeleteMode is cleared before the menu rebuild, so the normal items come back. Paging is
     * left disabled at the end. Does nothing before the view exists.
     */
    public final void resetState()
    {
        if(viewPager!= null) {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            viewPager.setPagingEnabled(true);
            toolbar.setTitle("");
            isDeleteMode = false;
            refreshPages();
            searchInputLayout.setVisibility(View.VISIBLE);
            imageSearchLayout.setVisibility(View.VISIBLE);
            CoolBarGridAdapter.selectedStickers.clear();
            addStickerItem.setEnabled(true);
            viewPager.setPagingEnabled(false);
            onCreateOptionsMenu(toolbar.getMenu(), null);
        }
    }

    /**
     * Handles request code 123 only. Other codes, such as the 888 used by the add and search
     * items, get only the base handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 123: {
                boolean permissionGranted = false;

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Granted only when every result is granted, and the first denial stops the
                    // loop; for {GRANTED, DENIED} the result is false.
                    for (int result : grantResults) {
                        if (result == PackageManager.PERMISSION_GRANTED) {
                            permissionGranted = true;
                        } else {
                            permissionGranted = false;
                            break;
                        }
                    }
                }

                // When not granted and the system would show a rationale for reading storage, a
                // dialog explains it, and Grant asks again with code 123. Otherwise a long toast
                // shows permission_enable_msg.
                if(permissionGranted)
                {
                    SnackBarManager.show(viewPager,R.string.permission_granted);
                }
                else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(VoopeeApplication.getAppContext().getString(R.string.permission_title_read_external));
                    builder.setMessage(VoopeeApplication.getAppContext().getString(R.string.permission_message_read_external));
                    builder.setPositiveButton("Grant",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Requesting through the fragment sends the answer back to
                                    // this method rather than to the activity.
                                    requestPermissions(
                                            new String[]
                                                    {Manifest.permission.READ_EXTERNAL_STORAGE}
                                            , 123);
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.show();
                }
                else
                {
                    Toast.makeText(context,R.string.permission_enable_msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }




}
