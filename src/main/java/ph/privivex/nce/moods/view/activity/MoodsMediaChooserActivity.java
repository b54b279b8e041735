/*
 * Shows a grid of device media to pick from and returns the picks to the caller as the mediaList
 * extra with RESULT_OK. onCreate reads count, from, sortAll and any already-selected list from the
 * intent, then seeds the adapter's selection with that list. It then asks the presenter to load
 * media, and the grid is filled in showMediaList. After onCreate, the activity's selectedMedia and
 * the adapter's selectedMedia refer to one list, so clicks, saved state and results all act on the
 * same selection. When from is 0 the user may pick up to 30 items and confirm with the done menu
 * item; otherwise a click that leaves a selection returns at once.
 */
package ph.privivex.nce.moods.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.Iterator;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.moods.adapter.MoodsMediaChooserAdapter;
import ph.privivex.nce.moods.contract.MoodsMediaChooserContract;
import ph.privivex.nce.moods.model.MoodsMediaChooserModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.presenter.MoodsMediaChooserPresenter;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.util.MoodsSortUtil;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class MoodsMediaChooserActivity extends NCEBaseActivity implements Toolbar.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, MoodsMediaChooserContract.View {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.media_gridview)
    GridView mGridView;

    @BindView(R.id.linear_no_items)
    LinearLayout linearNoItems;

    MoodsMediaChooserPresenter presenter;

    private MoodsMediaChooserAdapter adapter;
    /**
     * This becomes the adapter's limit in showMediaList, and is 0 when the extra is absent.
     */
    private int count;
    /**
     * Chooser mode: 0 means multi-select with a done button, and any other value means a single
     * pick. It is 30 when extras exist without the key, and stays 0 when the intent has no extras
     * at all.
     */
    private int from;
    /**
     * These are static, so they describe the latest instance. isVisible follows onCreate, onStart,
     * onStop and onDestroy, and isAlive follows onCreate and onDestroy.
     */
    public static boolean isVisible;
    public static boolean isAlive;
    /**
     * This is set in onCreateOptionsMenu. Multi-select clicks in onItemClick dereference it, so
     * the menu must already exist by then.
     */
    MenuItem doneMenuItem;
    /**
     * The selection passed in by the caller, copied into selectedMedia during onCreate.
     */
    private ArrayList<MoodsMediaModel> mediaList;
    /**
     * onCreate replaces this initial list with the adapter's own selection list.
     */
    private ArrayList<MoodsMediaModel> selectedMedia = new ArrayList<>();

    private boolean sortAll;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setContentView(R.layout.activity_media_chooser);
        ButterKnife.bind(this);
        isVisible = true;
        isAlive = true;
        // The SIP half-price service is refreshed here and again in onDestroy. Both guards skip
        // the refresh when the manager or the service is absent.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refresh();
        }
        // init toolbar
        toolbar.hideOverflowMenu();
        supportInvalidateOptionsMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(R.drawable.i_back_arrow_ico);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        presenter = new MoodsMediaChooserPresenter(this);
        Bundle mediaData = getIntent().getExtras();

        if (mediaData != null) {
            count = mediaData.getInt("count");
            // When the extra is missing, from defaults to 30, which selects single-pick mode.
            from = mediaData.getInt("from", 30);
            sortAll = mediaData.getBoolean("sortAll", false);
            mediaList = mediaData.getParcelableArrayList("mediaList");

        }
        adapter = new MoodsMediaChooserAdapter(this, from);
        // The activity takes the adapter's list so that both names share one selection; the
        // caller's items are then added into it.
        selectedMedia = adapter.selectedMedia;
        if (mediaList != null) {
            selectedMedia.addAll(mediaList);
            adapter.selectedMedia = selectedMedia;
            adapter.notifyDataSetChanged();
            new StringBuilder("moodsPostList size :: ").append(mediaList.size());
        }

        // Multi-select caps the selection at 30 items and single-pick at 1. The adapter was
        // already built with from before this cap is set.
        adapter.maxCount = from != 0 ? 1 : 30;
        // sortAll is passed through to the presenter; the loaded items reach the grid through
        // showMediaList.
        presenter.loadMedia(this, sortAll);

        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A copy, as onDestroy clears selectedMedia before a recreated instance restores it.
        outState.putParcelableArrayList("mediaList", new ArrayList<>(selectedMedia));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Unlike the one-argument overload, this stores the live list rather than a copy.
        outState.putParcelableArrayList("mediaList", selectedMedia);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy

        ArrayList<MoodsMediaModel> savedMedia = savedInstanceState.getParcelableArrayList("mediaList");
        // The selection is replaced in place, not by swapping the reference, so the adapter, which
        // holds the same list, sees the restored items.
        if (savedMedia != null) {
            selectedMedia.clear();
            selectedMedia.addAll(savedMedia);
        }

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public final void showMediaList(ArrayList<MoodsMediaChooserModel> list) {
        // The list is sorted before the adapter gets it. The adapter is attached to the grid only
        // here, so the grid stays empty until the first list arrives.
        MoodsSortUtil.sort(list);
        adapter.limit = count;
        adapter.choosers = list;
        adapter.notifyDataSetChanged();
        mGridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        MoodsMediaChooserModel chooser = (MoodsMediaChooserModel) adapterView.getItemAtPosition(i);
        String uri = chooser.getUri();
        String mimeType = chooser.getMimeType();
        new StringBuilder("size ::").append(adapter.selectedMedia.size());
        // The path is resolved only for the video size check below.
        String path = FileUtils.getPath(adapter.context, Uri.parse(uri));

        // A video over the size limit shows a toast and leaves the selection unchanged.
        if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video") && MoodsFileUtils.isExceedSizeLimit(path)) {
            new StringBuilder("isExceedSizeLimit  ::").append(MoodsFileUtils.isExceedSizeLimit(path));
            Toast.makeText(adapter.context, 2131624698, Toast.LENGTH_LONG).show();
        } else {
            MoodsMediaModel media = new MoodsMediaModel(uri, mimeType);
            // "size <= maxCount - 1" means there is room for one more. With maxCount 30 and 29
            // selected it adds the 30th; with 30 selected, a new item falls through to the toast
            // in the last branch.
            if (!MoodsMediaChooserAdapter.containsFid(adapter.selectedMedia, uri) && adapter.selectedMedia.size() <= adapter.maxCount - 1) {
                adapter.selectedMedia.add(media);
            } else if (MoodsMediaChooserAdapter.containsFid(adapter.selectedMedia, uri)) {
                // deselect the first already selected item with the same file id
                Iterator<MoodsMediaModel> iterator = adapter.selectedMedia.iterator();
                // The break right after the direct list removal is needed, because advancing the
                // iterator after that change would throw ConcurrentModificationException.
                while (iterator.hasNext()) {
                    MoodsMediaModel selected = iterator.next();
                    if (selected.getFid().equals(media.getFid())) {
                        adapter.selectedMedia.remove(selected);
                        break;
                    }
                }
            } else {
                Toast.makeText(adapter.context, StringUtils.getString(2131624676), Toast.LENGTH_SHORT).show();
            }
        }

        // In multi-select mode the grid is redrawn, and the done item is shown only while at least
        // one item is selected.
        if (from == 0) {

            adapter.notifyDataSetChanged();
            if (adapter.selectedMedia.size() > 0) {
                doneMenuItem.setVisible(true);
            } else {
                doneMenuItem.setVisible(false);
            }
        } else {


            // In single-pick mode the screen finishes as soon as a click leaves an item selected;
            // a click that deselects keeps the screen open.
            if (adapter.selectedMedia != null && adapter.selectedMedia.size() > 0) {
                Intent resultIntent = new Intent();
                resultIntent.putParcelableArrayListExtra("mediaList", selectedMedia);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both the activity menu and the toolbar menu are cleared before inflating, so repeated
        // calls do not stack a second done item.
        menu.clear();
        toolbar.getMenu().clear();
        getMenuInflater().inflate(R.menu.moods_menu_done, toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(this);
        doneMenuItem = toolbar.getMenu().findItem(R.id.menu_action_done);

        // Done is already visible on open when the caller passed a non-empty selection.
        if (selectedMedia != null && selectedMedia.size() > 0) {
            doneMenuItem.setVisible(true);
        } else {
            doneMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_done:
                // Finishes with the current selection, which may be an empty list, as RESULT_OK.
                if (adapter.selectedMedia != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.putParcelableArrayListExtra("mediaList", selectedMedia);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                break;
            default:
                break;
        }
        // Returns true for every item, so each toolbar menu click counts as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing this shared list also empties the adapter's selection.
        selectedMedia.clear();
        isVisible = false;
        isAlive = false;
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
            SipManager.getInstance().getHalfPriceService().refresh();
        }
    }
}
