/*
 * Feeds a view pager with one TouchImageFragment per entry of mediaList, each built when getItem
 * asks for it; getCount gives the page count, which is 0 when the list is null.
 */
package ph.privivex.nce.moods.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.view.fragment.TouchImageFragment;

/**
 * One zoomable page per medium of a post; a post with a single video plays it at once.
 */
public class TouchImageAdapter extends FragmentStatePagerAdapter {

    final Context context;
    final List<MoodsMediaModel> mediaList;

    public TouchImageAdapter(FragmentManager fragmentManager, Context context, List<MoodsMediaModel> mediaList) {
        super(fragmentManager);
        this.context = context;
        this.mediaList = mediaList;
    }

    @Override
    public Fragment getItem(int position) {
        MoodsMediaModel media = mediaList.get(position);
        // The flag is true only when the list holds exactly one entry whose ct is non-null and
        // contains "video"; a list of two videos gives false on both pages.
        return TouchImageFragment.newInstance(media, mediaList.size() == 1 && media.getCt() != null && media.getCt().contains("video"));
    }

    @Override
    public int getCount() {
        return mediaList != null ? mediaList.size() : 0;
    }
}
