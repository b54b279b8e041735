/*
 * Backs a list of one contact's phone numbers and renders each as a card row with call and message
 * buttons. Each row pairs the entry in numbers with the same-index entry in sources. getView joins
 * that pair through getEntry, splits it back, and sets the row's arrow, badge, avatar and buttons
 * from state held on the activity returned by HalfPriceAndroidClientActivity.getInstance() and its
 * messagesManager. The call button first makes sure the record-audio permission is granted. The
 * message button resets draft flags, runs prepareMessages, opens the thread, shows the messages
 * page and, 300 ms later, collapses the sliding panel.
 */
package ph.privivex.nce.contacts.adapters;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.LinkedList;
import java.util.List;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * A {@link BaseAdapter} for displaying contact information.
 */
public class ContactCardAdapter extends BaseAdapter {

	// Log tag of this class.
	private final String TAG = ContactCardAdapter.class.getSimpleName();
	
	private LayoutInflater inflater;
	/**
	 * Parallel to sources: index i of both lists describes the same row. getCount follows this
	 * list only, so sources must hold at least as many entries.
	 */
	public LinkedList<String> numbers;
	public LinkedList<String> sources;
	/**
	 * Holds normalized numbers that get the badge, and only when the row's source is exactly the
	 * fixed label tested in getView. A null list hides the badge on every row.
	 */
	public List<String> voopeeNumbers;

	
	@Override
	public Object getItem(int position) {
		// Returns the joined pair, so a number "08754123" with source "Mobile" yields
		// "08754123\0Mobile".
		return getEntry(position);
	}
	
	/**
	 * Constructs a {@link ContactCardAdapter}.
	 * 
	 * @param ctx
	 *            The application's environment.
	 * @param nums
	 *            The {@link LinkedList} of numbers to be presented to the user.
	 * @param srcs
	 *            The {@link LinkedList} of contact types to be presented to the user.
	 */
	public ContactCardAdapter(Context ctx, LinkedList<String> nums, LinkedList<String> srcs, List<String> voopee) {
		// The lists are kept by reference, so later changes by the caller show up at the next
		// getCount or getView.
		numbers = nums;
		sources = srcs;
		voopeeNumbers = voopee;
		inflater = LayoutInflater.from(ctx);
	}

	/*
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return numbers.size();
	}

	/**
	 * A field separated String of the ith contact's data.
	 * 
	 * @param i
	 *            The contact's entry for which we wish to get data.
	 * 
	 * @return The field separated String of the ith contact's data.
	 */
	private String getEntry(int i) {

		// getView splits on the same '\0'. If either part itself held a NUL, the split would give
		// more than two pieces and the row would not be bound.
		StringBuilder contactInfo = new StringBuilder();
		contactInfo.append(numbers.get(i));
		contactInfo.append('\0');
		contactInfo.append(sources.get(i));

		return new String(contactInfo);
	}

	/*
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		View rowView;
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// in the tag is reused, so the findViewById lookups run once per row view.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.contact_card_layout, parent, false);
			holder = new ViewHolder();
			
			holder.nameText = (TextView) rowView.findViewById(R.id.contactCardName);
			holder.typeText = (TextView) rowView.findViewById(R.id.contactCardType2);
			holder.voopeeText = (TextView) rowView.findViewById(R.id.tvVoopee);
			holder.avatar = (ImageView) rowView.findViewById(R.id.iv_AvatarImage);
			holder.callButton = (ImageButton) rowView.findViewById(R.id.callButton);
			holder.messageButton = (ImageButton) rowView.findViewById(R.id.messageButton);
			// The icons are set once at inflation, since recycled rows keep them.
			holder.callButton.setImageResource(Common.getCallIcon());
			holder.messageButton.setImageResource(Common.getMessageIcon());
			holder.arrow = (ImageView) rowView.findViewById(R.id.imageView1);
			
			
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) rowView.getTag();
		}
		String entry = getEntry(position);
		
		// 08754123\0Mobile
		String[] info = entry.split("\0");
		
		// String.split drops trailing empty strings, so an empty source turns "08754123\0" into
		// one piece. The row then keeps whatever a recycled view last showed and gets no new
		// listeners.
		if (info != null && info.length == 2) {
			
			final String number = info[0];
			final String numberType = info[1];
			String typeText = numberType.toLowerCase();
			
			// These lookups only feed the verbose log and do not affect what the row shows.
			Log.v(TAG, "SmsMmsUtils.isThreadOpened() :" + SmsMmsUtils.isThreadOpen());
			Log.v(TAG, "getCount() :" + getCount());
			Log.v(TAG, "HalfPriceAndroidClientActivity.getMainInstance().getMessagesManager().getState() :" + HalfPriceAndroidClientActivity.getInstance().messagesManager.state);
			
			String number2 = StringUtils.formatNumber(number);
			Log.v(TAG, "number2 :" + StringUtils.normalizeNumber(number2));
			if (HalfPriceAndroidClientActivity.getInstance().messagesManager.selectedContact != null)
			{
				String number3 = HalfPriceAndroidClientActivity.getInstance().messagesManager.selectedContact.phoneNumber;
				Log.v(TAG, "number3 :" + StringUtils.normalizeNumber(number3));
			}

			// Show the arrow on the number whose message thread is currently open
			if(
					HalfPriceAndroidClientActivity.getInstance().currentPage == 3

				  &&
						(SmsMmsUtils.isThreadOpen() ||
								HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 9 ||
								HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 10 ||
								HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 2
						)
					  &&
					(getCount() > 1)
					  && HalfPriceAndroidClientActivity.getInstance() != null
					  && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
					  && HalfPriceAndroidClientActivity.getInstance().messagesManager.selectedContact != null
					  && StringUtils.normalizeNumber(number2).equals(StringUtils.normalizeNumber(HalfPriceAndroidClientActivity.getInstance().messagesManager.selectedContact.phoneNumber)))
			{
				// The arrow appears only when currentPage is 3, a thread is open or
				// messagesManager.state is 9, 10 or 2, there is more than one row, and this number
				// normalizes to the same value as selectedContact.phoneNumber. With a single
				// number it stays hidden.
				holder.arrow.setVisibility(View.VISIBLE);
				Log.v(TAG, "numberArrow if :" + HalfPriceAndroidClientActivity.getInstance().currentPage);
			}
			else
			{	
				// INVISIBLE rather than GONE keeps the arrow's space, so rows line up whether or
				// not it shows.
				holder.arrow.setVisibility(View.INVISIBLE);
				Log.v(TAG, "numberArrow else :" + HalfPriceAndroidClientActivity.getInstance().currentPage);
			}
			
			// Both conditions must hold: the normalized number is in the list and the source
			// equals the fixed label, compared case-sensitively.
			if (voopeeNumbers != null && voopeeNumbers.contains(StringUtils.normalizeNumber(number)) && numberType != null && numberType.equals("Voopee"))
			{
				holder.voopeeText.setVisibility(View.VISIBLE);
			}
			else 
			{
				holder.voopeeText.setVisibility(View.GONE);
			}
			
			// The user's own number, compared after normalizing both sides, gets no call or
			// message button.
			if (StringUtils.normalizeNumber(number).equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()))) // My number
			{
				holder.messageButton.setVisibility(View.GONE);
				holder.callButton.setVisibility(View.GONE);
			}
			else
			{
				holder.messageButton.setVisibility(View.VISIBLE);
				holder.callButton.setVisibility(View.VISIBLE);
			}
			

		
			// This stays empty unless the lowercased type contains "nu mobile". In that case the
			// number is rebuilt through withPlusPrefix with spaces removed; otherwise the raw
			// number is shown.
			String numberWithoutPlus = "";
			if (!TextUtils.isEmpty(typeText) && typeText.contains("nu mobile"))
				numberWithoutPlus = Constants.withPlusPrefix(number.replace("+", "")).replace(" ", "");
			
			holder.typeText.setText(TextUtils.isEmpty(numberWithoutPlus) ? number : numberWithoutPlus);
			// The name view shows the lowercased source label, while the type view above shows the
			// number.
			holder.nameText.setText(typeText);
			
			// Only rows with the fixed source label get a status frame on the avatar; every other
			// row hides the avatar.
			if (numberType != null && numberType.equals("Voopee"))
				ContactManager.getInstance().setStatusFrame(holder.avatar, null, StringUtils.normalizeNumber(number));
			else
				holder.avatar.setVisibility(View.GONE);
			
			// Listeners are reassigned on every bind so that a recycled row acts on this row's
			// number, not the one it showed before.
			holder.callButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Clears any pending number before deciding whether to call now or ask for
					// permission.
					Common.getInstance().setPendingNumber("");
					
					if (!PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO))
					{
						String rationale = HalfPriceAndroidClientActivity.getInstance().getResources().getString(R.string.permission_required_record_audio);
						// The number travels with the permission request under VIEW_CALL_SCREEN,
						// so the call can follow once the permission is granted.
						PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO, rationale, 0, PermissionUtils.VIEW_CALL_SCREEN, number, "");
						
					}
					else 
					{
						// An empty number shows a message instead of calling.
						if (!TextUtils.isEmpty(number))
							NCECallServiceImpl.getInstance().makeCall(number, "");
						else
							SnackBarManager.showMessage(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.contact_no_number);
						
					}
					
    			}
			});
			
			// The anonymous listener can only capture a final variable, so the holder is copied
			// here.
			final ViewHolder messageHolder = holder;
    		holder.messageButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().peopleManager != null &&
							HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView != null && !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.searchText))
					{
						HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.setSearchText("");
					}
					
					// The button is disabled while the tap is handled, and both branches below
					// enable it again.
					messageHolder.messageButton.setClickable(false);
					messageHolder.messageButton.setEnabled(false);
					
					Common.getInstance().setPendingNumber("");
					
					if(TextUtils.isEmpty(number))
					{
						SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.error_send_no_invalid_number));
						messageHolder.messageButton.setClickable(true);
						messageHolder.messageButton.setEnabled(true);
					}
					else
					{
						// Resets the static draft flags on SMSDetailsView so the newly opened
						// thread starts without a pending speed chat or draft.
						SMSDetailsView.isSpeedChatPending = false;
						SMSDetailsView.hasCreatedDraft = false;
						
						Common.getInstance().setPendingMessage("");
						messageHolder.messageButton.setClickable(true);
						messageHolder.messageButton.setEnabled(true);
						MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
						// Runs before openThread, while messagesManager.state still holds the
						// value from before this tap, since prepareMessages branches on that
						// state.
						ContactCardAdapter.prepareMessages(messagesManager);
						
						messagesManager.openThread(number, true);
						// The state is set to 4 only after openThread, and currentPage to 3 before
						// showMessagesPage, so the page opens with both values already in place.
						messagesManager.state = 4;
						HalfPriceAndroidClientActivity.getInstance().currentPage = 3;
						HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
						messagesManager.loadLastMessagesPage();
						
						Runnable r = new Runnable() {

							@Override
							public void run() {
								HalfPriceAndroidClientActivity.getInstance().slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
								HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();
								HalfPriceAndroidClientActivity.getInstance().isAnchored = false;
							}
							
						};
						
						// Cancels any collapse still waiting from an earlier tap, so rapid taps
						// collapse the panel and toggle the contact sheet only once, 300 ms after
						// the last tap.
						messageHolder.messageButton.removeCallbacks(messageHolder.collapseRunnable);
						messageHolder.collapseRunnable = r;
						messageHolder.messageButton.postDelayed(r, 300);
					}

				}
			});
			
		}
		return rowView;
	}
	
	/**
	 * Acts only when messagesManager.state is 9, 10 or 3; in state 10 it also shows the selected
	 * contact's screen. It rebuilds recipients when they contain no ';'. selectedContact is read
	 * without a null check, so it must be set in those states.
	 */
	public static void prepareMessages(MessagesManager messagesManager)
	{
		if (messagesManager.state == 9 || messagesManager.state == 10 || messagesManager.state == 3)
		{
			if (messagesManager.state == 10)
				HalfPriceAndroidClientActivity.getInstance().showContactScreen(messagesManager.selectedContact.getContactId());
			if (!messagesManager.selectedContact.recipients.contains(";"))
				messagesManager.selectedContact.recipients = messagesManager.selectedContact.buildRecipients();
		}
	}
	
	/**
	 * Caches the row's views. collapseRunnable remembers the last scheduled collapse so the next
	 * tap can cancel it.
	 */
	static class ViewHolder {
		ImageView avatar, arrow;
		TextView nameText, typeText, voopeeText;
		ImageButton callButton, messageButton;
		Runnable collapseRunnable;
	}
}
