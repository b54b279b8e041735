/*
 * Single-pager sticker dialog: onCreate gathers the stickers of every StickerGroup into one list,
 * lays them out three to a row and nine to a page, and stores each page in the static pageModels
 * list. The static StickerPageAdapter serves those prebuilt pages to the static pager. On every
 * page change the indicator is rebuilt as a row of page numbers, with the current one in black.
 * show() returns to the first page each time the dialog is shown again.
 */
package ph.privivex.nce.messages.stickers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.Common;

public class StickerDialog_ extends OptimizedDialog implements ViewPager.OnPageChangeListener {

    /**
     * These are static because the static adapter reads them, so every instance shares them.
     * onCreate clears and refills pageModels.
     */
    private static ArrayList<StickerPageModel> pageModels = new ArrayList<>();
    /**
     * Static so the static adapter can add pages to it in instantiateItem; it refers to the pager
     * of the most recently created dialog.
     */
    private static ViewPager pager;
    private StickerPageAdapter pageAdapter;

    private Button closeButton;
    private LinearLayout pageIndicator;

    private List<Sticker> stickers;
    private Context context;
    private StickerGroup group;

    private SMSDetailsView messageDetails;

    @Override
    public void show() {
        super.show();
        // @formatter:off
        if (pager != null && pager.getChildCount() > 0) {
            pager.setCurrentItem(0, false);
            updatePageIndicator(0);
        }
        // @formatter:on
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before super.onCreate and setContentView, because the
        // window refuses feature requests once its content is set.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_dialog_new);

        pager = (ViewPager) findViewById(R.id.stickerPager);
        closeButton = (Button) findViewById(R.id.sticker_close_button);
        pageIndicator = (LinearLayout) findViewById(R.id.stickerContainer);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                StickerDialog_.this.dismiss();
                StickerDialog_.this.hide();
            }
        });

        StickerGroup[] groups;
        int length = (groups = StickerGroup.values()).length;
        // Each pass appends the group's stickers, so every group is laid out below, in order.
        stickers = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            group = groups[i];
            stickers.addAll(StickerParser.getStickersInGroup(group));
        }
        // Cleared before refilling, because the list is static and would otherwise keep the pages
        // of an earlier onCreate.
        pageModels.clear();

        // rows serves as both rows per page and stickers per row. With 20 stickers, pages start at
        // indices 0, 9 and 18 (pages 1–3), rows start at each multiple of 3, and the last row
        // holds indices 18 and 19.
        int rows = 3;
        int stickersPerPage = rows * rows;
        int size = stickers.size();
        StickerRow currentRow = null;
        StickerPage page = null;

        for (int i = 0; i < size; i++) {
            Sticker sticker = stickers.get(i);
            if (i % stickersPerPage == 0) {
                page = new StickerPage(getContext(), i / stickersPerPage + 1);
                pageModels.add(new StickerPageModel(page));
            }
            if (i % rows == 0) {
                currentRow = new StickerRow(getContext());
                page.addView(currentRow);
            }
            StickerClickable icon = new StickerClickable(getContext(), sticker);
            currentRow.addView(icon);
        }
        // Pads the last row with spacers up to three cells. With 20 stickers, 20 % 3 = 2, so
        // realign = 1 and one spacer is added. With 21 stickers, realign = 3, which equals rows,
        // so none are added.
        int realign = rows - size % rows;
        if (realign < rows) {
            for (int i = 0; i < realign; i++) {
                ImageView spacer = new ImageView(getContext());
                // Spacers get the same weight 1 as sticker icons, so a partial row keeps the same
                // column widths.
                spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                spacer.setImageResource(R.drawable.ic_cool_privivex);
                spacer.setPadding(2, 2, 2, 2);
                currentRow.addView(spacer);
            }
        }
        pageAdapter = new StickerPageAdapter();
        pager.setAdapter(pageAdapter);
        // The page-change listener is attached last, so the first indicator update is made
        // directly here.
        pager.setCurrentItem(0);
        updatePageIndicator(0);
        pager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        updatePageIndicator(i);
    }

    /**
     * Rebuilds the indicator from scratch: one TextView per page, numbered from 1, with the page
     * at index shown in black. index must be a valid position in pageModels. Page numbers were
     * assigned as position + 1, so index 0 highlights "1".
     */
    private void updatePageIndicator(int index) {
        int size = pageModels.size();
        int currentPageNumber = pageModels.get(index).page.getPageNumber();
        pageIndicator.removeAllViews();
        for (int i = 1; i <= size; i++) {
            TextView text = new TextView(getContext());
            text.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            if (i == currentPageNumber) {
                text.setText(Integer.toString(i));
                text.setTextColor(android.graphics.Color.BLACK);
            } else {
                text.setText(Integer.toString(i));
            }
            pageIndicator.addView(text);
        }
    }

    protected StickerDialog_() {
        super(null);
    }

    /**
     * One page of the pager: a vertical column of StickerRow views.
     */
    public class StickerPage extends LinearLayout {

        private final int pageNumber;

        public StickerPage(Context context, int pageNumber) {
            super(context);
            this.pageNumber = pageNumber;
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.TOP);
            // The empty listener makes the page clickable, so taps between icons are consumed by
            // the page.
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });
        }

        public int getPageNumber() {
            return this.pageNumber;
        }
    }

    public class StickerClickable extends AppCompatImageView {

        private final Sticker sticker;

        /**
         * The image comes from the sticker's clickable resource and the background from Common's
         * sticker background. Weight 1 splits each row evenly among its cells.
         */
        public StickerClickable(Context context, Sticker sticker) {
            super(context);
            this.sticker = sticker;
            setImageResource(this.sticker.getClickableResId());

            Common.getInstance();
            setBackgroundResource(Common.getStickerBackgroundResId());
            setPadding(2, 2, 2, 2);
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Compose states 1 and 3 send the sticker's text as an MMS and dismiss the
                    // dialog; other states show a snackbar. hide() runs after either branch.
                    int state = StickerDialog_.this.messageDetails.composeState;
                    if ((state == 1) || (state == 3)) {
                        StickerDialog_.this.messageDetails.sendMmsMessage(StickerClickable.this.sticker.getText(), true, null, "");
                        StickerDialog_.this.dismiss();
                    } else {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, getContext().getString(R.string.coolBar_icon_clickable_message_not_sent));
                    }
                    StickerDialog_.this.hide();
                }
            });
        }
    }

    static class StickerPageAdapter extends PagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        /**
         * Releases the page through OptimizedDialog before removing it from the container.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            OptimizedDialog.releaseView((View) object);
            container.removeView((View) object);
        }

        /**
         * The count follows the shared pageModels list, so it changes whenever onCreate refills
         * that list.
         */
        @Override
        public int getCount() {
            return pageModels.size();
        }

        /**
         * Adds the prebuilt page to the static pager at index 0 and returns the page itself as the
         * key, which isViewFromObject matches by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StickerPageModel pageModel = pageModels.get(position);
            StickerDialog_.pager.addView(pageModel.page, 0);
            return pageModel.page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Wraps one built page so the adapter can look it up by position.
     */
    static class StickerPageModel {

        StickerPage page;

        public StickerPageModel(StickerPage page) {
            this.page = page;
        }
    }

    /**
     * One horizontal, left-aligned row of up to three sticker cells.
     */
    public class StickerRow extends LinearLayout {

        public StickerRow(Context context) {
            super(context);
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.HORIZONTAL);
            setHorizontalGravity(Gravity.LEFT);
        }
    }
}
