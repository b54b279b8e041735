// Stand-in for the unserved touchgallery library: pages of image files for a GalleryViewPager, each page tagged "fullscreen" plus its position.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.truba.touchgallery.TouchView.FileTouchImageView;

public class FilePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> paths;
    /** Viewing time left for timed items, as set by the caller; 0 when untimed. */
    public long remainingTime;

    /** records are the raw entries the paths were taken from; the pages need only the paths. */
    public FilePagerAdapter(Context context, List<String> paths, String[] records) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FileTouchImageView view = new FileTouchImageView(context);
        view.setTag("fullscreen" + position);
        view.setUrl(paths.get(position));
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (container instanceof GalleryViewPager) {
            ((GalleryViewPager) container).mCurrentView = (FileTouchImageView) object;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
