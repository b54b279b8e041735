/*
 * Shows the stickers of one group as swipeable pages of up to three rows of three, with a numbered
 * page indicator in the dialog's container. The constructor takes the group's option stickers from
 * StickerParser, loads four slide animations and builds all pages up front. Every sticker view and
 * page forwards its touches to one shared GestureDetector. Its listener turns horizontal flings
 * into showNext or showPrevious with matching animations, then refreshes the indicator. Tapping a
 * sticker sends its text through the message details view when the compose state allows it,
 * otherwise shows a rejection snackbar, and then hides the dialog.
 */
package ph.privivex.nce.messages.stickers;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.Common;

public class StickerViewFlipper extends ViewFlipper {


    private GestureDetector gestureDetector;

    private final StickerDialog dialog;
    private final SMSDetailsView detailsView;
    private final LinearLayout pageIndicator;

    private final StickerGroup group;

    private final List<Sticker> stickers;

    private Animation nextInAnimation;
    private Animation nextOutAnimation;
    private Animation prevInAnimation;
    private Animation prevOutAnimation;


    public StickerViewFlipper(Context context, StickerDialog stickerDialog, StickerGroup stickerGroup) {
        super(context);

        this.group = stickerGroup;
        this.dialog = stickerDialog;
        // Both views are read once from the dialog here, so the dialog must already have them set
        // when this flipper is built.
        this.detailsView = getStickerDialog().messageDetails;
        this.pageIndicator = getStickerDialog().stickerContainer;

        // The group needs at least one option sticker; with none, no page exists and
        // updatePageIndicator has no current page to read.
        this.stickers = StickerParser.getStickersInGroup(getStickerGroup());
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        setAlwaysDrawnWithCacheEnabled(true);

        Context viewContext = getContext();

        // One detector is shared by every page and sticker view, so a fling is recognised wherever
        // it starts.
        this.gestureDetector = new GestureDetector(new StickerGestureListener());
        this.nextInAnimation = AnimationUtils.loadAnimation(viewContext, R.anim.slide_in_left);
        this.nextOutAnimation = AnimationUtils.loadAnimation(viewContext, R.anim.slide_out_left);
        this.prevInAnimation = AnimationUtils.loadAnimation(viewContext, R.anim.slide_in_right);
        this.prevOutAnimation = AnimationUtils.loadAnimation(viewContext, R.anim.slide_out_right);
        buildPages();
    }

    private void buildPages() {
        int countPages = stickers.size();
        Context context = getContext();
        StickerPage stickerPage = null;
        StickerRow stickerRow = null;
        for (int index = 0; index < countPages; index++) {
            Sticker sticker = stickers.get(index);
            // Each ninth sticker starts a new page. For example, index 9 gives 9 % 9 == 0 and page
            // number 9 / 9 + 1 = 2, so page numbers start at 1.
            if (index % 9 == 0) {
                stickerPage = new StickerPage(context, index / 9 + 1);
                addView(stickerPage);
            }
            // Every third sticker starts a new row on the current page. Since 9 is a multiple of
            // 3, a new page always begins with a new row.
            if (index % 3 == 0) {
                stickerRow = new StickerRow(context);
                stickerPage.addView(stickerRow);
            }
            stickerRow.addView(new StickerClickable(getContext(), sticker));
        }
        // Pads the last row to three cells. With 7 stickers, 7 % 3 = 1 gives 2 blanks. With 9
        // stickers, the result is 3, so no blanks are added.
        int blankCount = 3 - countPages % 3;
        if (blankCount < 3) {
            for (int i = 0; i < blankCount; i++) {
                ImageView imageView = new ImageView(getContext());
                // Weight 1 matches the sticker views' weight, so blanks take the same width as
                // real stickers.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                imageView.setImageResource(R.drawable.sticker_blank);
                imageView.setPadding(2, 2, 2, 2);
                stickerRow.addView(imageView);
            }
        }
        updatePageIndicator();
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public StickerDialog getStickerDialog() {
        return dialog;
    }

    public StickerGroup getStickerGroup() {
        return group;
    }

    /**
     * Rebuilds one number per page each time. The current page's number is drawn in black, and the
     * others keep the default text colour.
     */
    public final void updatePageIndicator() {
        int childCount = getChildCount();
        // Every child is a StickerPage whose number is its position plus one, so it lines up with
        // the loop counter i.
        int currentPageNumber = ((StickerPage) getCurrentView()).getPageNumber();

        pageIndicator.removeAllViews();
        for (int i = 1; i <= childCount; i++) {
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (i == currentPageNumber) {
                textView.setText(Integer.toString(i));
                textView.setTextColor(Color.BLACK);
            } else {
                textView.setText(Integer.toString(i));
            }
            pageIndicator.addView(textView);
        }
    }

    public class StickerClickable extends AppCompatImageView {

        private final Sticker sticker;

        public StickerClickable(Context context, Sticker sticker) {
            super(context);
            this.sticker = sticker;
            setImageResource(this.sticker.getClickableResId());
            setBackgroundResource(Common.getInstance().getStickerBackgroundResId());
            setPadding(2, 2, 2, 2);
            setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only compose states 1 and 3 send the sticker; any other state shows the
                    // rejection message.
                    if ((detailsView.composeState == 1) ||
                            (detailsView.composeState == 3)) {
                        // The sticker is sent as its text, which StickerParser can later turn back
                        // into an image.
                        detailsView.sendMmsMessage(StickerClickable.this.sticker.getText(), true, null, "");
                    } else {
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, getContext().getString(R.string.your_message_has_been_rejected) );
                    }
                    // The dialog is hidden whether the sticker was sent or rejected.
                    dialog.hide();
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The event goes to the detector first and then to normal handling, so taps still
            // reach the click listener.
            gestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    public class StickerPage extends LinearLayout {
        private final int pageNumber;

        public StickerPage(Context context, int pageNumber) {
            super(context);
            this.pageNumber = pageNumber;
            setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.TOP);
            // The empty listener makes the page clickable, so it takes the whole touch sequence
            // and flings over empty space are detected.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        public int getPageNumber() {
            return this.pageNumber;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Feeds the shared detector, as the sticker views do.
            gestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
    }

    public class StickerGestureListener extends GestureDetector.SimpleOnGestureListener {
        public StickerGestureListener() {
        }

        @Override
        public boolean onFling(
                MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            // Any exception is swallowed, and the page stays unchanged.
            try {
                // Thresholds are in raw pixels from the event coordinates.
                if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
                    // Fling happened vertically
                    return false;
                }
                // For example, a fling from x 400 to x 300 moves 100 px, which exceeds 80. With a
                // horizontal speed above 500, it advances to the next page.
                if ((e1.getX() - e2.getX()) > 80.0F &&
                        (Math.abs(velocityX) > 500.0F)) {
                    // Fling happened leftwards
                    setInAnimation(nextInAnimation);
                    setOutAnimation(nextOutAnimation);
                    // ViewFlipper wraps around, so a fling on the last page shows the first.
                    showNext();
                    updatePageIndicator();
                } else if ((e2.getX() - e1.getX()) > 80.0F &&
                        (Math.abs(velocityX) > 500.0F)) {
                    // Fling happened rightwards
                    setInAnimation(prevInAnimation);
                    setOutAnimation(prevOutAnimation);
                    // Likewise, a fling on the first page shows the last.
                    showPrevious();
                    updatePageIndicator();
                }
            } catch (Exception e) {
            }
            // Always returns false, so the fling is never reported as consumed.
            return false;
        }
    }

    public class StickerRow extends LinearLayout {
        public StickerRow(Context context) {
            super(context);
            setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.HORIZONTAL);
            setHorizontalGravity(Gravity.LEFT);
        }
    }
}
