/*
 * Connects FullScreenViewActivity's view fields to its layout. The constructor finds each view by
 * id in the source view and assigns it, and unbind sets the same fields back to null. unbind
 * clears the target reference first, so a second call throws IllegalStateException.
 */
package ph.privivex.nce.messages;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

public class FullScreenViewActivity_ViewBinding implements Unbinder {

    private FullScreenViewActivity target;

    /**
     * Each findRequiredViewAsType call throws if the id is missing from source or the view is not
     * of the given class, and the message names the field. A layout change therefore fails at bind
     * time rather than later on use.
     */
    @UiThread
    public FullScreenViewActivity_ViewBinding(FullScreenViewActivity target, View source) {
        this.target = target;

        target.footer = Utils.findRequiredViewAsType(source, R.id.footer, "field 'footer'", LinearLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolBar, "field 'mToolbar'", Toolbar.class);
        target.parent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'parent'", FrameLayout.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", GalleryViewPager.class);
        target.mmsIndex = Utils.findRequiredViewAsType(source, R.id.mmsIndex, "field 'mmsIndex'", TextView.class);
        target.mmsCaption = Utils.findRequiredViewAsType(source, R.id.mmsCaption, "field 'mmsCaption'", TextView.class);
        target.mmsName = Utils.findRequiredViewAsType(source, R.id.mmsName, "field 'mmsName'", TextView.class);
        target.mmsDate = Utils.findRequiredViewAsType(source, R.id.mmsDate, "field 'mmsDate'", TextView.class);
        target.mmsSender = Utils.findRequiredViewAsType(source, R.id.mmsSender, "field 'mmsSender'", TextView.class);
        target.llTimer = Utils.findRequiredViewAsType(source, R.id.llTimer, "field 'llTimer'", LinearLayout.class);
    }

    /**
     * this.target is nulled before the fields, so a repeated call hits the null check instead of
     * clearing them again.
     */
    @Override
    @CallSuper
    public void unbind() {
        FullScreenViewActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.footer = null;
        target.mToolbar = null;
        target.parent = null;
        target.mViewPager = null;
        target.mmsIndex = null;
        target.mmsCaption = null;
        target.mmsName = null;
        target.mmsDate = null;
        target.mmsSender = null;
        target.llTimer = null;
    }
}
