/*
 * Shows the numbers on the stop (block) list in a ListView and lets the user open, add or remove
 * entries. loadStopThisPersons fills six parallel lists and hands them to a new
 * StopThisPersonAdapter. If Common holds a pending StopThisPerson list, that list first replaces
 * the StopThisPersonTable rows; otherwise the rows come from the table. Tapping a row fills
 * AddStopPersonFragment's public fields through moreManager and opens it. A long press asks for
 * confirmation, then deletes the number locally and through HalfPriceService, and reloads. The
 * list is loaded in onCreateView and again in every onResume, so the first display loads it twice.
 */
package ph.privivex.nce.more;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEUpdateConnections;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.StopThisPersonTable;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.stopthisperson.BlockCallerModel;
import ph.privivex.nce.stopthisperson.adapters.StopThisPersonAdapter;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.StopThisPerson;

public class StopThisPersonFragment extends OptimizedFragment implements View.OnClickListener,
AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	
	private static final String TAG = StopThisPersonFragment.class.getSimpleName();

	private StopThisPersonAdapter adapter;

	private ListView listView;
	private TextView emptyView;
	private Button addButton;
	private View headerView;
	private LinearLayout footerLayout;
	private TransferRecipientDialog transferDialog;
	
	/**
	 * Read from the static activity instance when the fragment object is built, and moreManager
	 * below copies that activity's field at the same moment, so the fragment must be created after
	 * the activity instance exists.
	 */
	private HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity
			.getInstance();

	public MoreManager moreManager = activity.moreManager;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Re-reads the instance once attached; moreManager keeps the value taken at construction.
		activity  = HalfPriceAndroidClientActivity.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_stop_this_person,
				container, false);

		// Inflated with no parent and added as a list header before setAdapter runs, since older
		// Android versions require headers to be added before the adapter.
		headerView = LayoutInflater.from(activity).inflate(R.layout.stop_person_sub_header, null);
		listView = (ListView) rootView.findViewById(R.id.listview);
		addButton =(Button) rootView.findViewById(R.id.btnAdd);
		emptyView = (TextView) rootView.findViewById(R.id.empty);
				
				

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
				
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Top of the first child in pixels, or 0 when nothing is laid out. Example: top 50
				// with app.height 1000 gives 0.05, below the threshold, so the button shows; top
				// 60 gives 0.06 and hides it.
				int topRowVerticalPosition =
				        (listView == null || listView.getChildCount() == 0) ?
				                0 : listView.getChildAt(0).getTop();
				        
				// offset of the top row relative to the screen height
				float percentage = (float)topRowVerticalPosition / (float)activity.app.height;
				
				
				// The add button is visible only while position 0 (the header) is the first
				// visible item and its top offset ratio stays under the threshold.
				if(firstVisibleItem == 0){
					if(percentage < 0.0537384f){
						addButton.setVisibility(View.VISIBLE);
					}else{
						addButton.setVisibility(View.GONE);
					}
				}else{
					addButton.setVisibility(View.GONE);
				}
		 
			}
		});
		
		addButton.setOnClickListener(this);

		
		listView.addHeaderView(headerView);
		// The header's inner layout is looked up through the list, and its clicks go to onClick.
		footerLayout = (LinearLayout) listView.findViewById(R.id.addanotherpersonlayout);
		footerLayout.setOnClickListener(this);
		
		// Reuses the dialog's existing instance when there is one, so only one transfer dialog is
		// created.
		transferDialog =  TransferRecipientDialog.getInstance() != null ? TransferRecipientDialog.getInstance() : new TransferRecipientDialog();
	
		loadStopThisPersons();
		
		

		
		
		return rootView;
	}

	
	/**
	 * Held only while a load runs; it is closed and nulled in the finally block.
	 */
	Cursor cursor;

	public final void loadStopThisPersons() {

		System.out.println("loadStopThisPerson->>>>>>>>>>>>>>..");
		// Closes any cursor left by an earlier load before a new query replaces it.
		if (cursor != null) {
			cursor.close();
		}
		cursor = null;		
		cursor = StopThisPersonTable.getStopThisPersons();
		System.out.println(cursor.getCount() + ":::::::laman ng cursor");
		 
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<CharSequence> names = new ArrayList<CharSequence>();
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> status = new ArrayList<String>();
		ArrayList<String> imageIds = new ArrayList<String>();
		ArrayList<String> contactIds = new ArrayList<String>();
		CharSequence s;
		try {
			// A non-null pending list replaces the table: rows are cleared, rebuilt from the list,
			// and the cursor is re-queried.
			if(Common.getInstance().getStopThisPersonList() != null){
				StopThisPersonTable.clearStopThisPersons();
				List<StopThisPerson> stPersons = Common.getInstance().getStopThisPersonList();
				// ID counts up with i, so ids here are 0-based list positions, not table row ids.
				for (int i = 0, ID = 0; i < stPersons.size(); i++, ID++) {
					 String number = StringUtils
							.normalizeNumber(PhoneUtils.formatPhoneNumber(stPersons
									.get(i).getmStopNum()));
					 // Shows the contact's display name when the number belongs to a contact, else
					 // the number itself.
					 if(ContactDetailsManager.hasContact(number)){ 
					 	s =  ContactDetailsManager
							.getDisplayName2(number);
					 }else{
						 s = number;
					 }
						 
					
					 ids.add(String.valueOf(ID));
					 names.add(s);
					 numbers.add(StringUtils.normalizeNumber(number));
					 String stat = "";
					 // Only the status string "1" maps to "On"; any other value becomes "Off".
					 if(stPersons.get(i).getmStopStatus().equals("1")){
						 stat = "On";
					 }else{
						 stat = "Off";
					 }
					 status.add(stat);
					 // The row is stored with the displayed text as its name.
					 StopThisPersonTable.addStopThisPerson(s.toString(),  number, stat ,stPersons.get(i).getmImageId(),stPersons.get(i).getmContactId());
				}
				// Clears the pending list so the next load reads from the table instead.
				Common.getInstance().setStopThisPersonList(null);
				cursor.close();
				cursor = StopThisPersonTable.getStopThisPersons();
				System.out.println(cursor.getCount() + ":::::::laman ulit ng cursor");
			}else{
				
				// moveToFirst is false for an empty result, which takes the empty-state branch.
				if (cursor != null && cursor.moveToFirst()) {
					emptyView.setVisibility(View.GONE);
					for (int i = 0; i < cursor.getCount(); i++) {
						String number = StringUtils.normalizeNumber(cursor.getString(cursor
								.getColumnIndex("number")));
						ids.add(cursor.getString(cursor.getColumnIndex("_id")));
						// Looks the name up in ContactManager's map by contact key, falling back
						// to the number.
						names.add(ContactManager.getInstance().contactsByNumber
								.get(StringUtils.toContactKey(number)) != null ? ContactManager
								.getInstance().contactsByNumber.get(
										StringUtils.toContactKey(number))
								.getDisplayName() : number);
						numbers.add(number);
						imageIds.add(cursor.getString(cursor.getColumnIndex("imageId")));
						contactIds.add(cursor.getString(cursor.getColumnIndex("contactId")));
						status.add(cursor.getString(cursor.getColumnIndex("status")));
						// Advances once per row; the loop bound is the cursor's row count.
						cursor.moveToNext();
					}
				} else {
					SpannableString ss;
					emptyView.setVisibility(View.VISIBLE);
					// The "@" is a placeholder character that the span below draws as the contact
					// icon.
					ss = new SpannableString(
							"Tap  @  to add a contact to block.");
						// setBounds is needed because ImageSpan draws the drawable at its bounds,
						// which would otherwise be empty.
						Drawable d = getResources().getDrawable(
								R.drawable.icn_contact);
						d.setBounds(0, 0, d.getIntrinsicWidth(),
								d.getIntrinsicHeight());

						ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
						ss.setSpan(span, ss.toString().indexOf("@"), ss.toString().indexOf("@") + 1,
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							
						emptyView.setText(ss);
				}

			}
		} finally {
			// Runs even if building the lists throws, so the cursor is never left open.
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
		// A new adapter is built on every load, including the empty case with empty lists.
		adapter =  new StopThisPersonAdapter(activity,
				ids, names,
				numbers,status,imageIds,contactIds);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long arg3) {
		AddStopPersonFragment addStopPersonFragment =  moreManager.addStopPersonFragment;
		// Header rows added with addHeaderView return null here, so tapping the header goes to the
		// new-entry branch below.
		String item = parent.getItemAtPosition(position) != null ? parent.getItemAtPosition(position).toString() : null;
		
		if(item != null){
			// The item's string form is "--"-separated: index 0 is used as contact id, 1 as name,
			// 2 as number, 3 as status.
			String[] splitter = item.split("--");
			String name = splitter[1];
			// A name of "Add Person" also opens the screen as a new, blank entry.
			if (!name.equals("Add Person")) {
				String contactId = splitter[0];
				String number = StringUtils.normalizeNumber(splitter[2]);
				String status = splitter[3];
				Utils.setCurrentScreen(13);
				addStopPersonFragment.contactName = ContactManager
						.formatContactName(name).toString();
				addStopPersonFragment.contactId = contactId;
				addStopPersonFragment.contactNumber = number;
				addStopPersonFragment.status = status;
				// Marks the screen as editing an existing entry, with fields prefilled from the
				// row.
				addStopPersonFragment.isNewEntry = false;
	
			} else {
				addStopPersonFragment.contactName = "";
				addStopPersonFragment.contactId = "";
				addStopPersonFragment.contactNumber = "";
				addStopPersonFragment.status = "";
				addStopPersonFragment.isNewEntry = true;
			}	
			moreManager.showAddStopThisPerson();
		}else{
			addStopPersonFragment.contactName = "";
			addStopPersonFragment.contactId = "";
			addStopPersonFragment.contactNumber = "";
			addStopPersonFragment.status = "";
			addStopPersonFragment.isNewEntry = true;
			moreManager.showAddStopThisPerson();
		}
	
	}
	
	@Override  
	public boolean onItemLongClick(AdapterView<?> parent, final View arg1, 
                                   final int position, long arg3) {  
		
		// Returning false for the header leaves the long press unhandled.
		if (parent.getItemAtPosition(position) == null) {
			return false;
		}
		String item = parent.getItemAtPosition(position).toString();
		
		final String[] splitter = item.split("--");
		// Kept raw; it is normalized before each use in the confirm handler.
		final String number = splitter[2];
		String name = splitter[1];
		
		new  AlertDialog.Builder(getContext()).setMessage(String.format(getContext().getString( R.string.remove_from_stop_this_person), name)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removal runs only when connectionState is 1 and a network is available;
				// otherwise nothing changes and a message is shown.
				if(NCEUpdateConnections.connectionState == 1 && NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())){
					// Deletes the table row and the in-memory blocked entry by the same normalized
					// number, so both stay in step.
					StopThisPersonTable.deleteStopThisPersonByNumber(StringUtils.normalizeNumber(number));
					ContactManager.getInstance().blockedNumbers
							.remove(StringUtils.normalizeNumber(number));
					BlockCallerModel blockCaller = new BlockCallerModel(-1,StringUtils.normalizeNumber(number));
					
					// The returned service is not used; blockCaller is called statically.
					SipManager.getInstance().getHalfPriceService();
					HalfPriceService.blockCaller(blockCaller);
					// Reloads so the list no longer shows the removed number.
					loadStopThisPersons();
					}else{
						SnackBarManager.showMessage(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.unable_to_block_caller);
					}
				dialog.dismiss();
				
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//dismiss
				dialog.dismiss();
			}
		}).show();
		
		return  true;
	} 
	

	@Override
	public void onClick(View v) {
		// The header layout is matched by id, and the add button by reference.
		if(v.getId() == R.id.addanotherpersonlayout){
			System.out.println("CLICKED ----> ");
			moreManager.setReadMoreTitle("StopThisPersonView");
		}else if(v == addButton){
			moreManager.showMore();
		}

	}
	
	public final void showTransferDialog(){
		// isShowing is set before show, so a second call made before the flag is cleared shows
		// nothing.
		if(transferDialog != null && !transferDialog.isShowing){
			transferDialog.isShowing = true;
			transferDialog.show(getChildFragmentManager(),"stop-dialog" );
		}
	}

	/**
	 * @return the transferDialog
	 */
	public final TransferRecipientDialog getTransferDialog() {
		// Lazily recreates the dialog the same way onCreateView does.
		if(transferDialog == null){
			transferDialog = TransferRecipientDialog.getInstance() != null ? TransferRecipientDialog.getInstance() : new TransferRecipientDialog();
		}
		return transferDialog;
	}
	
	public final void refresh(){
		loadStopThisPersons();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment returns, picking up changes made on the add screen.
		loadStopThisPersons();
	}
	
}
