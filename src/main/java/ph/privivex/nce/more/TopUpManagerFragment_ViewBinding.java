/*
 * Binds the top-up layout's views into the fragment's fields and wires six clickable views to its
 * handlers, each through a DebouncingOnClickListener. The constructor must run on the UI thread
 * and does all the binding at once. unbind clears the fields and listeners; it may be called only
 * once. The fragment gets this binding from ButterKnife.bind and calls unbind in onDestroyView.
 */
package ph.privivex.nce.more;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RobotoLightTextView;

public class TopUpManagerFragment_ViewBinding implements Unbinder {
  private TopUpManagerFragment target;

  /**
   * Each clickable view is kept so unbind can remove its listener.
   */
  private View viewReadMore;

  private View viewVoucherItem;

  private View viewCreditCardItem;

  private View viewTopUpDone;

  private View viewTransfer;

  private View viewTransferHistory;

  @UiThread
  public TopUpManagerFragment_ViewBinding(final TopUpManagerFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is missing from the layout
    // or the view has another type, so each bound view must exist in top_up_main.
    target.currentBalance = Utils.findRequiredViewAsType(source, R.id.currentBalance, "field 'currentBalance'", RobotoLightTextView.class);
    target.currentBalanceTimestamp = Utils.findRequiredViewAsType(source, R.id.currentBalanceTimestamp, "field 'currentBalanceTimestamp'", RobotoLightTextView.class);
    target.tv_balance_transfer = Utils.findRequiredViewAsType(source, R.id.tv_balance_transfer, "field 'tv_balance_transfer'", RobotoLightTextView.class);
    target.topUpMain = Utils.findRequiredViewAsType(source, R.id.topUpMain, "field 'topUpMain'", LinearLayout.class);
    target.tvNewCount = Utils.findRequiredViewAsType(source, R.id.tvNewCount, "field 'tvNewCount'", RobotoLightTextView.class);
    view = Utils.findRequiredView(source, R.id.readMoreView, "method 'onClickReadMore'");
    viewReadMore = view;
    // The debouncing listener drops further clicks until the main thread has re-enabled it, so a
    // quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickReadMore();
      }
    });
    view = Utils.findRequiredView(source, R.id.voucherItem, "method 'onClickVoucherItem'");
    viewVoucherItem = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoucherItem();
      }
    });
    view = Utils.findRequiredView(source, R.id.creditCardItem, "method 'onClickCreditCardItem'");
    viewCreditCardItem = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCreditCardItem();
      }
    });
    view = Utils.findRequiredView(source, R.id.topUpDone, "method 'onClickTopUpDone'");
    viewTopUpDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTopUpDone();
      }
    });
    view = Utils.findRequiredView(source, R.id.transferBalanceItem, "method 'onClickTransfer'");
    viewTransfer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTransfer();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivViewHistory, "method 'onClickTransferHistory'");
    viewTransferHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTransferHistory();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TopUpManagerFragment target = this.target;
    // A second call throws, because target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared first, so the check above catches a repeated unbind.
    this.target = null;

    target.currentBalance = null;
    target.currentBalanceTimestamp = null;
    target.tv_balance_transfer = null;
    target.topUpMain = null;
    target.tvNewCount = null;

    // Listeners are removed so the views no longer reach the fragment after its view is destroyed.
    viewReadMore.setOnClickListener(null);
    viewReadMore = null;
    viewVoucherItem.setOnClickListener(null);
    viewVoucherItem = null;
    viewCreditCardItem.setOnClickListener(null);
    viewCreditCardItem = null;
    viewTopUpDone.setOnClickListener(null);
    viewTopUpDone = null;
    viewTransfer.setOnClickListener(null);
    viewTransfer = null;
    viewTransferHistory.setOnClickListener(null);
    viewTransferHistory = null;
  }
}
