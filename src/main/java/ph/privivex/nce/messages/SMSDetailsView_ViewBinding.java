/*
 * Looks up the views of an SMS details screen inside a given root view and assigns them to fields
 * of an SMSDetailsView, then clears those fields again when unbound. The constructor runs on the
 * UI thread with the inflated layout as source. Each lookup fails if the id is absent or the view
 * has a different type, so a layout change that drops or retypes a view breaks construction.
 * unbind may be called once: it drops the target reference first, so a second call throws.
 */
package ph.privivex.nce.messages;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.R;

import it.sephiroth.android.library.widget.HListView;

import ph.privivex.nce.customviews.OptimizedEditText;

public class SMSDetailsView_ViewBinding implements Unbinder {
    /**
     * The view whose fields are filled; unbind sets this to null, which marks the binding as
     * cleared.
     */
    private SMSDetailsView target;

    @UiThread
    public SMSDetailsView_ViewBinding(SMSDetailsView target, View source) {
        this.target = target;

        // Each lookup finds the view by id in source and casts it to the given class; the quoted
        // field description goes into the error raised when the view is missing or has the wrong
        // type. Lookups run in this order, so the first missing view stops the rest.
        target.smsLinearLayout = Utils.findRequiredViewAsType(source, R.id.sms_layout, "field 'smsLinearLayout'", LinearLayout.class);
        target.fabScrollUp = Utils.findRequiredViewAsType(source, R.id.fab_scroll_up, "field 'fabScrollUp'", FloatingActionButton.class);
        target.tifLinearLayout = Utils.findRequiredViewAsType(source, R.id.tif_layout, "field 'tifLinearLayout'", LinearLayout.class);
        target.llCantReply = Utils.findRequiredViewAsType(source, R.id.ll_cant_reply_container, "field 'llCantReply'", LinearLayout.class);
        target.sendButton = Utils.findRequiredViewAsType(source, R.id.send_button_sms, "field 'sendButton'", AppCompatImageButton.class);
        target.composeMessage = Utils.findRequiredViewAsType(source, R.id.compose_message, "field 'composeMessage'", OptimizedEditText.class);
        target.mCoolbarToggle = Utils.findRequiredViewAsType(source, R.id.coolbar_toggle, "field 'mCoolbarToggle'", Button.class);
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
        // The message list must be a RecyclerView and emoticonList below an HListView; changing a
        // view's type in the layout needs the matching class here.
        target.smsThreadDetailsListView = Utils.findRequiredViewAsType(source, R.id.sms_thread_details_listview, "field 'smsThreadDetailsListView'", RecyclerView.class);
        target.textAreaBar = Utils.findRequiredViewAsType(source, R.id.sms_text_area_bar, "field 'textAreaBar'", LinearLayout.class);
        target.buttonLoadMore = Utils.findRequiredViewAsType(source, R.id.load_more_button, "field 'buttonLoadMore'", Button.class);
        target.progressLoadMore = Utils.findRequiredViewAsType(source, R.id.progress_load_more, "field 'progressLoadMore'", ProgressBar.class);
        target.layoutLoadMore = Utils.findRequiredViewAsType(source, R.id.layout_load_more, "field 'layoutLoadMore'", LinearLayout.class);
        target.unreadPopUp = Utils.findRequiredViewAsType(source, R.id.unread_pop_up, "field 'unreadPopUp'", TextView.class);
        target.emoticonBar = Utils.findRequiredViewAsType(source, R.id.emoticon_bar, "field 'emoticonBar'", LinearLayout.class);
        target.emoticonList = Utils.findRequiredViewAsType(source, R.id.emoticon_list, "field 'emoticonList'", HListView.class);
        target.gallery = Utils.findRequiredViewAsType(source, R.id.btn_gallery, "field 'gallery'", ImageView.class);
        target.micBtn = Utils.findRequiredViewAsType(source, R.id.btn_mic, "field 'micBtn'", ImageView.class);
        target.camera = Utils.findRequiredViewAsType(source, R.id.btn_camera, "field 'camera'", ImageView.class);
        target.badge = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badge'", ImageView.class);
        target.stickerBarIcon = Utils.findRequiredViewAsType(source, R.id.sticker_bar_icon, "field 'stickerBarIcon'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copied to a local so the field can be nulled before the views are released; a null here
        // means unbind already ran, and the exception makes a repeated unbind visible.
        SMSDetailsView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is cleared, so the target no longer holds views from
        // the old layout; a field added to the constructor needs a matching line here.
        target.smsLinearLayout = null;
        target.fabScrollUp = null;
        target.tifLinearLayout = null;
        target.llCantReply = null;
        target.sendButton = null;
        target.composeMessage = null;
        target.mCoolbarToggle = null;
        target.scrollView = null;
        target.smsThreadDetailsListView = null;
        target.textAreaBar = null;
        target.buttonLoadMore = null;
        target.progressLoadMore = null;
        target.layoutLoadMore = null;
        target.unreadPopUp = null;
        target.emoticonBar = null;
        target.emoticonList = null;
        target.gallery = null;
        target.micBtn = null;
        target.camera = null;
        target.badge = null;
        target.stickerBarIcon = null;
    }
}
