package ph.privivex.nce.more;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.stopthisperson.adapters.ContactsFilterAdapter_;

/**
 * The page for adding or changing a blocked number. It holds the same form as
 * StopThisPersonDialog (name and number, completed from the contacts); the toolbar's save action
 * (ToolbarManager, More state 18) blocks the number and stores it.
 */
public class AddStopPersonFragment extends OptimizedFragment implements View.OnTouchListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = AddStopPersonFragment.class.getSimpleName();

	public HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
	public MoreManager moreManager = activity != null ? activity.moreManager : null;

	/** The entry being changed; all empty for a new entry. */
	public String contactName = "";
	public String contactId = "";
	public String contactNumber = "";
	public String status = "";
	public boolean isNewEntry = true;
	/** The toolbar title of the page, or null for the default. */
	public String title;

	public AutoCompleteTextView nameField, numberField;
	private ContactsFilterAdapter_ contactsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frame_stop_this_person, container, false);
		activity = HalfPriceAndroidClientActivity.getInstance();
		moreManager = activity.moreManager;

		nameField = (AutoCompleteTextView) view.findViewById(R.id.nameField);
		numberField = (AutoCompleteTextView) view.findViewById(R.id.numberField);

		// The page's own buttons and switch belong to the dialog form; here the toolbar saves.
		hide(view.findViewById(R.id.blockSwitch));
		hide(view.findViewById(R.id.confirmButton));
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this);
		}

		// No keyboard opens until a field is touched.
		nameField.setInputType(InputType.TYPE_NULL);
		numberField.setInputType(InputType.TYPE_NULL);
		nameField.setOnTouchListener(this);
		numberField.setOnTouchListener(this);
		nameField.setOnItemClickListener(this);
		numberField.setOnItemClickListener(this);

		nameField.setText(contactName);
		numberField.setText(contactNumber);

		contactsAdapter = new ContactsFilterAdapter_(activity, true);
		nameField.setAdapter(contactsAdapter);
		numberField.setAdapter(contactsAdapter);

		if (!TextUtils.isEmpty(title)) {
			new ToolbarManager().setToolbarTitle(TAG, title);
		}
		return view;
	}

	private static void hide(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		nameField.setInputType(InputType.TYPE_CLASS_TEXT);
		numberField.setInputType(InputType.TYPE_CLASS_PHONE);
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Entries are '\0'-separated, name in field 0 and number in field 4.
		String[] fields = ((String) parent.getItemAtPosition(position)).split("\0");
		nameField.setAdapter(null);
		numberField.setAdapter(null);
		nameField.setText(fields[0]);
		numberField.setText(fields[4]);
		if (fields.length > 1) {
			contactId = fields[1];
		}
		nameField.dismissDropDown();
		numberField.dismissDropDown();
		nameField.setAdapter(contactsAdapter);
		numberField.setAdapter(contactsAdapter);
	}

	@Override
	public void onClick(View v) {
		moreManager.showStopThisPerson();
	}
}
