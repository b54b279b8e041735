/*
 * Shows money-transfer history rows in a ListView, built from parallel string lists indexed by
 * position. getView reuses a row and its cached child views through the row tag, then fills the
 * row from the number, amount, timestamp and status at that position. The status chooses the icon
 * and the labels, and the other party appears by contact name when one is known.
 */
package ph.privivex.nce.more.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Locale;

import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.customviews.OptimizedImageView;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

public class TransferHistoryAdapter extends BaseAdapter {

  /**
   * These lists are parallel. Numbers sets the count, so amounts, timestamps and statuses must
   * each have at least as many entries.
   */
  private ArrayList<String> numbers, amounts, timestamps, statuses,referenceIds;
  private LayoutInflater inflater;

  public TransferHistoryAdapter(Context context, ArrayList<String> numbers,
      ArrayList<String> amounts, ArrayList<String> timestamps,
      ArrayList<String> statuses, ArrayList<String> referenceIds) {
    this.numbers = numbers;
    this.amounts = amounts;
    this.timestamps = timestamps;
    this.statuses = statuses;
    this.referenceIds =referenceIds;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return numbers.size();
  }

  @Override
  public Object getItem(int arg0) {
    return numbers.get(arg0);
  }

  @Override
  public long getItemId(int arg0) {
    return arg0;
  }

  class ViewHolder {
    RobotoLightTextView titleView, contactNameView, amountView, dateView,statusView,typeLabelView;
    OptimizedImageView iconView;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder = null;
    // Child views are inflated and looked up only for a new row; a recycled row brings its holder
    // back through its tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.row_transaction_history, parent,
          false); 
      holder = new ViewHolder();
      holder.titleView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistoryRefNo);
      holder.contactNameView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistoryRecipient);
      holder.amountView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistoryAmount);
      holder.dateView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistoryDate);
      holder.statusView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistory_status);
      holder.typeLabelView = (RobotoLightTextView) convertView
          .findViewById(R.id.transHistory_recipientLabel);
      holder.iconView = (OptimizedImageView) convertView
          .findViewById(R.id.transHistoryIcon);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    

    String number = numbers.get(position);
    String amount = amounts.get(position);
    String date = timestamps.get(position);
    String status = statuses.get(position);
        
    // Status "0" marks a sent transfer. Any other value shows the received icon and label, and
    // also the failed status text further down.
    if (status.equals("0")){
    	holder.iconView.setImageResource(R.drawable.ic_sent_icon);
    	holder.typeLabelView.setText(StringUtils.getString(R.string.labelSent));
    }else{
    	holder.iconView.setImageResource(R.drawable.ic_receive_icon);    	
    	holder.typeLabelView.setText(StringUtils.getString(R.string.labelReceived));
    }

    CharSequence name = "";
    // The contact lookup uses the normalized number. A missing contact, or a null or empty display
    // name, falls back to the raw number.
    if (ContactManager.getInstance().contactMap
        .get(StringUtils.normalizeNumber(number)) != null) {
      name = ContactManager.getInstance().contactMap.get(StringUtils.normalizeNumber(number))
          .getDisplayName();
    }

    if (name == null || name.equals(""))
      name = number;

    holder.titleView.setText("Voopee - "+number);
    holder.contactNameView.setText(name);
    // The amount must parse as a double, or this throws. The English locale keeps a dot as the
    // decimal mark, so "12.5" shows as "RM 12.50".
    holder.amountView.setText("RM "
		+ String.format(Locale.ENGLISH, "%.2f", Double.valueOf(amount)));

	holder.statusView
			.setText(status.equals("0") ? StringUtils
					.getString(R.string.statusSent) : StringUtils
					.getString(R.string.statusFailed));
	
	// The converted timestamp is turned into a string and parsed back as a Long, so toTimestamp's
	// result must print as an integer.
	String sDate = String.valueOf(Utils.toTimestamp(date));
    holder.dateView.setText(Utils.formatDate(Long.valueOf(sDate)));

    return convertView;
  }

}
