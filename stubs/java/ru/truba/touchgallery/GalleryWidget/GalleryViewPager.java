// Stand-in for the unserved touchgallery library: a view pager of images that leaves drags to the current image while it is zoomed.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.truba.touchgallery.TouchView.FileTouchImageView;

public class GalleryViewPager extends ViewPager {

    /** The page shown now, set by the adapter. */
    public FileTouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mCurrentView != null && mCurrentView.isZoomed()) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }
}
