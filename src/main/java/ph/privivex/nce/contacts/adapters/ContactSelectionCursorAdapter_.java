/*
 * Lists contact entries held as '\0'-separated strings. Field 0 is the name, 1 the contact id or
 * the text "null", 4 the number, 5 a numeric label type and 6 a custom label. getView fills each
 * row and changes its look by selectionMode. In that mode, rows for excluded numbers or the user's
 * own number are greyed and disabled, and the badge follows the static pendingNumbers list instead
 * of MessagesCache's thread map. setEntries swaps the list and, unless the activity's currentPage
 * is 1, rebuilds MessagesCache's contactIds and contactEntries from it.
 */
package ph.privivex.nce.contacts.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Adapter that lists contact entries for selection. Each entry is a
 * "\0"-separated string holding the name, contact id, number and labels.
 */
public class ContactSelectionCursorAdapter_ extends BaseAdapter {

    private static final String TAG = ContactSelectionCursorAdapter_.class.getSimpleName();
    
    private final Context context;
    
    private final LayoutInflater inflater;
    
    private boolean showMessageIcon;
    public boolean selectionMode = false;
    private MessagesCache messagesCache;
    private Drawable background;
    private Drawable defaultDrawable;
    
    /**
     * The constructor and setEntries replace this with the caller's list, so the synchronized
     * wrapper does not stay in use.
     */
    private List<String> entries = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Numbers that show the badge while in selection mode.
     */
    public static List<String> pendingNumbers;
    private final int headerCount = 0;

    public ContactSelectionCursorAdapter_(Context context, boolean showMessageIcon, List<String> entries) {
        this.context = context;
        
        this.inflater = LayoutInflater.from(this.context);
        this.entries = entries;
        
        this.showMessageIcon = showMessageIcon;
        messagesCache = MessagesCache.getInstance();
        
        // Creates an empty thread map when none exists, so the badge lookup in getView has a map
        // to search.
        if (MessagesCache.getThreadMap() == null)
        	MessagesCache.setThreadMap(new HashMap<>());
        
        messagesCache = MessagesCache.getInstance();
        notifyDataSetChanged();
        background = Utils.getBadgeBackground();
        defaultDrawable = (Drawable) context.getResources().getDrawable(R.drawable.avatar_neutral);
        
        
        messagesCache = MessagesCache.getInstance();
       
    }

    
    /*
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.contact_selection_layout, parent, false);
            
            // Before Lollipop, the row selector background is set once when the row is inflated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
            	Common.getInstance();
            	view.setBackgroundResource(Common.getRowSelector());
            }
            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.tv_ContactNameTitle);
            holder.typeText = (TextView) view.findViewById(R.id.tv_ContactNameSubtitle);
            holder.subtitleText = (TextView) view.findViewById(R.id.contactCardType2);
            holder.avatarImage = (ImageView) view.findViewById(R.id.iv_AvatarImage);
            holder.checkImage = (ImageView) view.findViewById(R.id.iv_AvatarImage_Frame);
            holder.tagText = (TextView) view.findViewById(R.id.TV_contactSectionTag);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.itemLayout);
            holder.badgeLayout = (LinearLayout) view.findViewById(R.id.ll_badge);
            holder.badgeImage = (ImageView) view.findViewById(R.id.iv_badge_icon);
            
            view.setTag(holder);
        } else {
        	holder = (ViewHolder) view.getTag();
        }
        // Positions past the end of the list leave a recycled row showing its old content instead
        // of throwing.
        if (entries.size() > 0 && position < entries.size()) {
                String contact = entries.get(position);
                // Each entry needs at least seven fields. split drops trailing empties, so an
                // entry whose custom label is empty and last splits into six pieces, and reading
                // index 6 throws.
                String[] splitArray = contact.split("\0");
                String nameText = splitArray[0];
                
                float textSize = holder.nameText.getTextSize();
                CharSequence displayName = ContactManager.formatDisplayName(nameText);
                String contactIdText = splitArray[1];
                String number = splitArray[4];
                
                String number2 = StringUtils.normalizeNumber(number);
                
                String photoUri = null;
                // The literal text "null" as id makes the avatar lookup receive "-1" instead of a
                // contacts URI.
                if (contactIdText.equals("null"))
                {
                	photoUri = "-1";
                }
                else
                {
                	long contactId = Long.valueOf(contactIdText);
                	photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).toString();
                }
                String normalislabel = splitArray[5];
                String cusLabel = splitArray[6];
                
                holder.badgeImage.setBackgroundDrawable(background);
                
                holder.nameText.setText(TextUtils.isEmpty(displayName) ? VoopeeApplication.getAppContext().getString(R.string.blockedNumber) : displayName);
                holder.subtitleText.setText(TextUtils.isEmpty(number) ? VoopeeApplication.getAppContext().getString(R.string.blockedNumber) : number);
                
                //Set type
                try {
                	// Label priority: a status entry for the number gives the fixed label in lower
                	// case, then the custom label, then the standard label for the numeric type,
                	// then other_number. The text "null" counts as absent, so cusLabel "null" with
                	// type "2" shows getLabelForType(2) in lower case.
                	if (ContactManager.getInstance().voopeeStatuses != null)
                	{
                		if ((ContactManager.getInstance().voopeeStatuses.get(number2)) != null) // Voopee
                        {
                			holder.typeText.setText("Voopee".toLowerCase());
                        }
                		else if (cusLabel != null && !cusLabel.equals("null"))
                        {
                        	holder.typeText.setText(cusLabel);
                        }
                        else if (normalislabel != null && !normalislabel.equals("null"))
                        {
                        	holder.typeText.setText(PhoneUtils.getLabelForType(Integer.valueOf(normalislabel)).toLowerCase());
                        }
                        else
                        {
                        	holder.typeText.setText(VoopeeApplication.getAppContext().getString(R.string.other_number).toLowerCase());
                        }

                		
                	}
                	else
                	{
                		if (cusLabel != null && !cusLabel.equals("null"))
                        {
                        	holder.typeText.setText(cusLabel);
                        }
                        else if (normalislabel != null && !normalislabel.equals("null"))
                        {
                        	holder.typeText.setText(PhoneUtils.getLabelForType(Integer.valueOf(normalislabel)).toLowerCase());
                        }
                        else
                        {
                        	holder.typeText.setText(VoopeeApplication.getAppContext().getString(R.string.other_number).toLowerCase());
                        }
                	}
                	
                } catch (Exception e)
                {
                	 // A non-numeric type makes Integer.valueOf throw; this falls back to
                	 // other_number.
                	 holder.typeText.setText(VoopeeApplication.getAppContext().getString(R.string.other_number).toLowerCase());
                }
                
                
                
                // The status frame goes on avatarImage, while the contact photo is loaded into
                // checkImage.
                ContactManager.getInstance().setStatusFrame(holder.avatarImage, null, number2);
                AvatarManager.setAvatar(holder.checkImage, photoUri, contactIdText);
                holder.itemLayout.setClickable(false);
                
                if (selectionMode)
                {
	                holder.typeText.setVisibility(View.GONE);
            		holder.tagText.setVisibility(View.GONE);
            		
            		
            		boolean isDisabled =  false;
		      		  
		            // This check uses cleanNumber rather than normalizeNumber, both for the
		            // excludedNumbers key and for the comparison with the user's own number.
		            if ((ContactManager.getInstance().excludedNumbers.get(StringUtils.cleanNumber(number)) != null) || StringUtils.cleanNumber(number).equals(Common.getInstance().getMyNumber())) 
		            	isDisabled = true;
		            
	            	if (isDisabled)
	            	{         	
	            		// A clickable row handles its own touches, so taps on a disabled row never
	            		// reach the list's item click listener. Enabled rows are made
	            		// non-clickable so their taps do reach it.
	            		view.setBackgroundColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.disabled_row_background));
	            		view.setClickable(true);
	            		view.setEnabled(false);
	            	}
	            	else
	            	{         	
	            		view.setEnabled(true);
	            		Common.getInstance();
	            		view.setBackgroundResource(Common.getRowSelector());
	            		view.setClickable(false);
	            	}
	            	
            	}
                else
                {
                	// Outside selection mode every row is enabled, including excluded numbers.
                	holder.typeText.setVisibility(View.VISIBLE);
            		holder.tagText.setVisibility(View.VISIBLE);
            		view.setEnabled(true);
            		Common.getInstance();
            		view.setBackgroundResource(Common.getRowSelector());
            		view.setClickable(false);
                }
                
            
               
                if (showMessageIcon)
	    		{
	    			if (selectionMode)
	                {	
		    			// In selection mode the raw number is matched against pendingNumbers;
		    			// otherwise the normalized number is looked up as a thread-map key.
		    			if (pendingNumbers != null && pendingNumbers.contains(number))
	
		    				holder.badgeLayout.setVisibility(View.VISIBLE);
		    			else
		    				holder.badgeLayout.setVisibility(View.GONE);
	                }
	    			else
	    			{
	    				if (MessagesCache.getThreadMap() != null && MessagesCache.getThreadMap().containsKey(number2))
	    					holder.badgeLayout.setVisibility(View.VISIBLE);
	    				else
	    					holder.badgeLayout.setVisibility(View.GONE);
	    			}
	    			
	    		}
	    		else
	    			holder.badgeLayout.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    static class ViewHolder {
    	RelativeLayout itemLayout;
    	ImageView avatarImage;
    	ImageView checkImage;
    	ImageView badgeImage;
    	LinearLayout badgeLayout;
		TextView nameText, typeText, subtitleText, tagText;
	}
    
    @Override
    public void notifyDataSetChanged() {
      
      super.notifyDataSetChanged();
    }

	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return entries != null ? entries.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}
	
	private String getEntry(int position)
	{
		// Returns "" for a null list or an out-of-range position instead of throwing, so getItem
		// never fails.
		String data = "";
		try
		{
			data =	entries != null && position < entries.size() ? entries.get(position) : "";
		}catch(Exception e)
		{
			e.printStackTrace();
			data = "";
		}
		return data;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public static void addPending(String number) {   

		// Each call replaces the list, so it holds only the latest number: addPending("A") then
		// addPending("B") leaves ["B"].
		ContactSelectionCursorAdapter_.pendingNumbers = new ArrayList<String>();
		ContactSelectionCursorAdapter_.pendingNumbers.add(number);

    }
    
    /**
     * Returns the pending {@link List} of numbers to select.
     */
    public static List<String> getPending() {
        return pendingNumbers;
    }
    
    public static void clearPending() {
        // With the list null, no row shows the badge while in selection mode.
        pendingNumbers = null;
    }
    
    public final void setEntries(List<String> numbers) {
    	// The lists are compared by identity, so passing the same list object again, even with
    	// changed contents, skips the cache rebuild.
    	if (numbers != entries)
    	{
    		entries = numbers;
	    	if (HalfPriceAndroidClientActivity.getInstance().currentPage != 1)
	    	{	messagesCache.contactIds = new ArrayList<String>();
	        	messagesCache.contactEntries = new ArrayList<String>();
	        	
	    		for (String contact : numbers)
	        	{
	    			String num = contact.split("\0")[4];
	    			String id = contact.split("\0")[1];
	    			// Each cache entry is the id, a '\0', then the number with whitespace removed,
	    			// normalized and formatted.
	    			String serialNumber = id + "\0" + StringUtils.formatNumber(StringUtils.normalizeNumber(num.replaceAll("\\s+","")));
	    			messagesCache.contactEntries.add(serialNumber);
	    			messagesCache.contactIds.add(id);
	    		}
	    	}
    	}
		
	}
}
