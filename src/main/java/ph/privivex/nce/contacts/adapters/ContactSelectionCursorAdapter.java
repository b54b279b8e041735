/*
 * Binds rows of a contacts cursor to the selection layout, reading columns by position: 1 is the
 * contact id, 3 the name, 6 the numeric phone type, 7 the custom label and 8 the number. Each
 * row's label and colored frame depend on whether the normalized number has an entry in
 * ContactManager's voopeeStatuses map. The avatar is then loaded from the contact's URI. The
 * SectionIndexer methods return fixed values, and getCount follows whichever cursor is current.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ph.privivex.commons.ui.view.OnSelectionCountChangeListener;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

public class ContactSelectionCursorAdapter extends CursorAdapter  implements SectionIndexer{

	private static final String TAG = ContactSelectionCursorAdapter.class.getSimpleName();
	public OnSelectionCountChangeListener selectionListener;
	private final Context context;
	private final int mode;
	private final LayoutInflater inflater;
	private final SparseBooleanArray selectedPositions;
	private final SparseArrayCompat<String> positionKeys;
	
	public ContactSelectionCursorAdapter(Context context, Cursor cursor){
		// The public constructor always selects MODE_MULTIPLE.
		this(context, cursor, MODE_MULTIPLE);
	}
	
	private static final byte MODE_MULTIPLE = 0;
	private ContactSelectionCursorAdapter(Context context, Cursor c, byte mode) {
		
		// Flags 0 set neither auto-requery nor a content observer, so new data arrives only
		// through changeCursor.
		super(context, c,0);
		this.mode = MODE_MULTIPLE;
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		// Both arrays are sized from the first cursor, which must therefore be non-null.
		selectedPositions = new SparseBooleanArray(c.getCount());
		positionKeys = new SparseArrayCompat<String>(c.getCount());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are read by their fixed position in the query projection
		final String contactName =  cursor.getString(3);
		final String number =  cursor.getString(8);
		final String contactLabel = PhoneUtils.getLabelForType(cursor.getInt(6));
		final String customLabel = cursor.getString(7);
	
		final TextView nameTextView = (TextView) view.findViewById(R.id.tv_ContactNameTitle);
		final TextView labelTextView = (TextView) view.findViewById(R.id.tv_ContactNameSubtitle);
		final TextView numberTextView = (TextView) view.findViewById(R.id.contactCardType2);
		final ImageView photo_frame = (ImageView) view.findViewById(R.id.iv_AvatarImage);
		final ImageView photo = (ImageView) view.findViewById(R.id.iv_AvatarImage_Frame);
		
		
		// An empty name or number shows the blockedNumber text in its place.
		nameTextView.setText(TextUtils.isEmpty(contactName) ? context.getString(R.string.blockedNumber) : contactName);
		numberTextView.setText(TextUtils.isEmpty(number) ? context.getString(R.string.blockedNumber) : number);
		
		// Without a number or a standard label, the custom label wins and the frame image is
		// cleared.
		if (TextUtils.isEmpty(number) || TextUtils.isEmpty(contactLabel)) {
            labelTextView.setText(!TextUtils.isEmpty(customLabel) ? customLabel : contactLabel);
            photo_frame.setImageResource(0);
        } else {
        			if (ContactManager.getInstance().voopeeStatuses.get(StringUtils.normalizeNumber(number)) != null) // Voopee
        			{
        				labelTextView.setText("Voopee");
        				
        				// A status value of 1 gives the orange frame; any other value gives the
        				// green one.
        				if (ContactManager.getInstance().voopeeStatuses.get(StringUtils.normalizeNumber(number)).intValue() == 1)
        				{
        					photo_frame.setVisibility(View.VISIBLE);
        					photo_frame.setImageResource(R.drawable.frame_orange);
        				}
        				else
        				{
        					photo_frame.setVisibility(View.VISIBLE);
        					photo_frame.setImageResource(R.drawable.frame_green);
        				}
        				
        			}
        			else
        			{
        	            // A number with no status entry prefers its custom label and hides the
        	            // frame.
        	            labelTextView.setText(TextUtils.isEmpty(customLabel) ? contactLabel : customLabel);
        	            photo_frame.setVisibility(View.GONE);
        				photo_frame.setImageResource(0);
        			}
        }
		// Column 1 must hold a numeric id; a null or non-numeric value makes Long.valueOf throw.
		final long personId = Long.valueOf(cursor.getString(1));
		String personPhoto = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId).toString();
		String id = cursor.getString(1);
		
		 // Displays the thumbnail from the URI
		AvatarManager.setAvatar(photo, personPhoto, id);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// With a null parent, the layout parameters of the layout's root are not applied.
		return inflater.inflate(R.layout.contact_selection_layout, null);
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// There is no real index, so every position falls in section 0 and getSections returns
		// null.
		return 0;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getCount() {
		// Returns 0 while no cursor is set, instead of throwing.
		if(getCursor() != null) {
			return getCursor().getCount();
		}
		return 0;
	}
	

}
