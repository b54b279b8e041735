/*
 * Supplies the pages of a pager of expression lists, one page per entry in the emoteLists
 * SparseArray. For each position, instantiateItem inflates a page holding a RecyclerView and sets
 * up its layout manager and caches. It also pauses the shared avatar fetcher while the list
 * scrolls and attaches a MoodsExpressionsAdapter over the list stored under that position's key.
 * The page view itself serves as the key object: destroyItem removes it and isViewFromObject
 * compares by identity. The public recyclerView field holds only the list of the page built most
 * recently.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsViewEmoteList;

public class ExpressionPagerAdapter extends PagerAdapter {

    private Context context;
    private Fragment fragment;
    public RecyclerView recyclerView;
    private MoodsActivityModel activityModel;
    /**
     * Keyed by page position. getCount returns its size, so the keys must run from 0 to size minus
     * 1 for every counted page to find its list.
     */
    private SparseArray<List<MoodsViewEmoteList>> emoteLists;


    public ExpressionPagerAdapter(Context context, Fragment fragment, SparseArray<List<MoodsViewEmoteList>> emoteLists, MoodsActivityModel activityModel) {
        this.context = context;
        this.fragment = fragment;
        this.emoteLists = emoteLists;
        this.activityModel = activityModel;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).
                inflate(R.layout.expressions_pager_item_recycler, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(context);
        customLinearLayoutManager.setAutoMeasureEnabled(true);
        customLinearLayoutManager.setItemPrefetchEnabled(true);
        // When this list sits inside another scrolling RecyclerView, up to 7 items are prefetched
        // as it comes into view.
        customLinearLayoutManager.setInitialPrefetchItemCount(7);

        customLinearLayoutManager.enabled = true;

        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(customLinearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading resumes only when scrolling stops, and dragging or settling pauses
                // it. The fetcher is a static field, so scrolling any page pauses it everywhere.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    VoopeeApplication.avatarFetcher.setPaused(false);
                } else {
                    VoopeeApplication.avatarFetcher.setPaused(true);
                }
            }
        });

        RecyclerView.Adapter adapter;

        // Cases 0 to 5 differ only in the key. Any position past 5 gets a null adapter and stays
        // empty. The view cache is sized to the whole list so rows that scroll off are kept rather
        // than rebound. A missing list gives a cache size of 1 and passes null to the adapter.
        switch(position) {
            case 0:
                recyclerView.setItemViewCacheSize(emoteLists.get(0) != null ?
                        emoteLists.get(0).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(0));
                break;
            case 1:
                recyclerView.setItemViewCacheSize(emoteLists.get(1) != null ?
                        emoteLists.get(1).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(1));
                break;
            case 2:
                recyclerView.setItemViewCacheSize(emoteLists.get(2) != null ?
                        emoteLists.get(2).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(2));
                break;
            case 3:
                recyclerView.setItemViewCacheSize(emoteLists.get(3) != null ?
                        emoteLists.get(3).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(3));
                break;
            case 4:
                recyclerView.setItemViewCacheSize(emoteLists.get(4) != null ?
                        emoteLists.get(4).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(4));
                break;
            case 5:
                recyclerView.setItemViewCacheSize(emoteLists.get(5) != null ?
                        emoteLists.get(5).size() : 1);
                adapter = new MoodsExpressionsAdapter(context, fragment, activityModel, emoteLists.get(5));
                break;
            default:
                adapter = null;
                break;
        }

        // The RecyclerView was just inflated, so there are no views from an earlier adapter to
        // remove or recycle.
        recyclerView.swapAdapter(adapter, true);

        container.addView(rootView);

        return rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return emoteLists.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Every page has a null title, so any title strip bound to this pager shows no text.
        return null;
    }
}
