/*
 * Shows the stored news items as a list, rebuilt from NewsTable each time the fragment resumes.
 * loadNews seeds a default row when the table is empty. It copies the title, description, URL and
 * read flag of each row that has a URL into parallel arrays for a NewsList adapter. It then
 * restores the scroll position saved in onPause. Tapping an item marks it read, records it in
 * preferences and opens it with an ACTION_VIEW intent, while the action button returns to the More
 * screen. The static scroll position outlives fragment instances until resetScrollPosition clears
 * it.
 */
package ph.privivex.nce.more;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.news.NewsList;

public class NewsActivity extends OptimizedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Static, so the position survives the fragment being recreated. It is set in onPause and
     * applied after each reload.
     */
    static int savedScrollPosition = 0;
    private static int selectedIndex = 0;
    private Button actionButton;
    private List<Map<String, ?>> items;
    ListView newsList;
    NewsList newsAdapter;
    private int pendingIndex = -1;
    private long pendingId = -1;
    View rootView;

    public static void resetScrollPosition() {
        savedScrollPosition = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the first visible row. This needs newsList, which initViews sets in
        // onCreateView before the fragment can resume or pause.
        savedScrollPosition = this.newsList.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so any change to NewsTable since the last display
        // is shown.
        loadNews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.news, container, false);
        initViews(this.rootView);
        return this.rootView;
    }

    /**
     * Called from onCreateView and again at the start of each loadNews run. Views are therefore
     * re-found from rootView, and items and selectedIndex are reset, on every reload.
     */
    public final void initViews(View rootView) {
        this.newsList = null;
        this.newsAdapter = null;
        this.items = null;
        this.newsList = (ListView) rootView.findViewById(R.id.list_news);
        this.actionButton = (Button) rootView.findViewById(R.id.action_button);
        this.actionButton.setOnClickListener(this);
        this.items = new LinkedList<>();
        selectedIndex = 0;
    }

    public final void loadNews() {
        // runOnUiThread runs the block at once when already on the UI thread and queues it
        // otherwise. Either way, the table is read on the UI thread.
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewsActivity.this.initViews(NewsActivity.this.rootView);
                Cursor newsCursor = NewsTable.getAllNews();
                List<String> m_sHeaderList = new ArrayList<>();
                List<String> m_sContentList = new ArrayList<>();
                List<String> m_sURLLIST = new ArrayList<>();
                List<String> m_sNewsReadList = new ArrayList<>();
                try {
                    // A null or empty cursor leads to one default row being inserted and the table
                    // being queried again, so a first run shows that item instead of an empty
                    // list.
                    if ((newsCursor != null && newsCursor.getCount() == 0) || newsCursor == null) {
                        if (newsCursor != null) {
                            // The empty cursor is closed before it is replaced, so it is not left
                            // open.
                            newsCursor.close();
                        }
                        NewsTable.insertNews(new String[]{"Acme"}, new String[]{"Acme"}, new String[]{"http://www.acme.example"}, new String[]{""}, new String[]{"default"}, new String[]{"1"});
                        newsCursor = NewsTable.getAllNews();
                    }
                    if (newsCursor != null && newsCursor.moveToFirst()) {
                        while (!newsCursor.isAfterLast()) {
                            // A row without a URL is skipped as a whole. The four lists therefore
                            // stay the same length, and index i of each describes the same row.
                            if (newsCursor.getString(newsCursor.getColumnIndex("newsUrl")) != null) {
                                m_sHeaderList.add(newsCursor.getString(newsCursor.getColumnIndex("newsTitle")));
                                m_sContentList.add(newsCursor.getString(newsCursor.getColumnIndex("newsDesc")));
                                new StringBuilder("defualtURL :: ").append(newsCursor.getString(newsCursor.getColumnIndex("newsUrl")));
                                new StringBuilder("defualtRead :: ").append(newsCursor.getString(newsCursor.getColumnIndex("read")));
                                // Every branch adds exactly one URL and one read flag, which keeps
                                // the four lists aligned.
                                if (newsCursor.getString(newsCursor.getColumnIndex("newsUrl")).equals("http://www.acme.example")) {
                                    m_sURLLIST.add("http://www.acme.example");
                                    m_sNewsReadList.add(newsCursor.getString(newsCursor.getColumnIndex("read")));
                                } else if (newsCursor.getString(newsCursor.getColumnIndex("newsUrl")).equals("http://www.acme.example/mobile/index.html")) {
                                    // Rows with the old mobile page URL are rewritten to the main site URL
                                    NewsTable.updateNewsUrl("http://www.acme.example/mobile/index.html", "http://www.acme.example");
                                    m_sURLLIST.add("http://www.acme.example");
                                    m_sNewsReadList.add(newsCursor.getString(newsCursor.getColumnIndex("read")));
                                } else {
                                    m_sURLLIST.add(newsCursor.getString(newsCursor.getColumnIndex("newsUrl")));
                                    m_sNewsReadList.add(newsCursor.getString(newsCursor.getColumnIndex("read")));
                                }
                            }
                            newsCursor.moveToNext();
                        }
                    }
                } finally {
                    if (newsCursor != null) {
                        newsCursor.close();
                    }
                }
                // Each array is sized from its own list, so all four match the number of rows the
                // adapter shows.
                String[] headers = (String[]) m_sHeaderList.toArray(new String[m_sHeaderList.size()]);
                String[] contents = (String[]) m_sContentList.toArray(new String[m_sContentList.size()]);
                String[] urls = (String[]) m_sURLLIST.toArray(new String[m_sURLLIST.size()]);
                String[] readFlags = (String[]) m_sNewsReadList.toArray(new String[m_sNewsReadList.size()]);
                NewsActivity.this.newsAdapter = new NewsList(HalfPriceAndroidClientActivity.getInstance(), headers, contents, urls, readFlags);
                NewsActivity.this.newsList.setDivider(null);
                NewsActivity.this.newsList.setAdapter(NewsActivity.this.newsAdapter);
                // Returns to the row that was first visible when the fragment last paused, or row
                // 0 after resetScrollPosition.
                NewsActivity.this.newsList.setSelection(NewsActivity.savedScrollPosition);
                NewsActivity.this.newsList.setOnItemClickListener(NewsActivity.this);
                // The news count preference and the shortcut badge are refreshed after every load,
                // and the newsFreshSignUP flag is cleared.
                Prefs.putInt2("news", NewsList.queryCount());
                MoreManager.updateShortcutBadge();
                Prefs.putBoolean2("newsFreshSignUP", false);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View parentView, int position, long id) {
        // position indexes extras directly, so extras must follow the adapter's row order. The
        // same entry is the key for markAsRead, the stored newsUrl and the URI that is opened.
        NewsTable.markAsRead(this.newsAdapter.extras[position]);
        // The count preference is recomputed right after the item is marked, before the viewer is
        // started.
        Prefs.putInt2("news", NewsList.queryCount());
        Prefs.putString2("newsUrl", this.newsAdapter.extras[position]);
        Intent myIntent = new Intent("android.intent.action.VIEW");
        myIntent.setData(Uri.parse(this.newsAdapter.extras[position]));
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled; any other view passed here is ignored.
        if (v == this.actionButton) {
            HalfPriceAndroidClientActivity.getInstance().moreManager.showMore();
        }
    }
}
