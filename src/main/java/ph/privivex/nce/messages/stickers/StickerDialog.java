/*
 * Dialog that shows stickers in tabs, one per StickerGroup in declaration order, each tagged with
 * the group's enum name. StickerTabContentFactory builds each tab's content as a
 * StickerViewFlipper for its group. On a tab change, the now-current flipper refreshes its page
 * indicator.
 */
package ph.privivex.nce.messages.stickers;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.messages.SMSDetailsView;

public class StickerDialog extends OptimizedDialog {

    SMSDetailsView messageDetails;
    LinearLayout stickerContainer;
    private TabHost tabHost;
    private Button closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_dialog);

        // The close button dismisses the dialog and then hides it.
        closeButton = (Button) findViewById(R.id.sticker_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StickerDialog.this.dismiss();
                StickerDialog.this.hide();
            }
        });
        stickerContainer = (LinearLayout) findViewById(R.id.stickerContainer);
        tabHost = (TabHost) findViewById(R.id.stickerTab);
        // A TabHost found with findViewById needs setup() before any tab is added.
        tabHost.setup();

        for (StickerGroup group : StickerGroup.values()) {
            TextView header = new TextView(getContext());
            header.setText(group.getDescription());
            header.setPadding(5, 10, 5, 10);
            header.setGravity(Gravity.CENTER);
            // Each tab indicator is a centred text header showing the group's description on the
            // shared header background.
            header.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.sticker_header_background));
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(group.name());
            tabSpec.setIndicator(header);
            tabSpec.setContent(new StickerTabContentFactory(getContext(), this, group));
            tabHost.addTab(tabSpec);
        }

        // The first group is selected before the change listener is attached, so this selection
        // never reaches the listener.
        tabHost.setCurrentTabByTag(StickerGroup.values()[0].name());
        tabHost.setOnTabChangedListener(new OnStickerTabChangeListener());
    }

    protected StickerDialog() {
        super(null);
    }

    /**
     * Keeps the context, dialog and group, so each tab's content is built for its own group when
     * TabHost asks for it.
     */
    public class StickerTabContentFactory implements TabHost.TabContentFactory {

        private final Context context;
        private final StickerDialog dialog;
        private final StickerGroup group;

        StickerTabContentFactory(Context context, StickerDialog dialog, StickerGroup group) {
            this.context = context;
            this.dialog = dialog;
            this.group = group;
        }

        @Override
        public View createTabContent(String tag) {
            return new StickerViewFlipper(this.context, this.dialog, this.group);
        }
    }

    public class OnStickerTabChangeListener implements TabHost.OnTabChangeListener {
        /**
         * The cast holds because the factory creates every tab's content as a StickerViewFlipper.
         */
        @Override
        public void onTabChanged(String tabId) {
            ((StickerViewFlipper) StickerDialog.this.tabHost.getCurrentView()).updatePageIndicator();
        }
    }
}
