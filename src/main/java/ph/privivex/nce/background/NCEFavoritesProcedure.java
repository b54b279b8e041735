/*
 * Runs a batch of favorite additions or removals on a worker thread, shows a horizontal progress
 * dialog while the batch runs, and refreshes the contacts list when it ends. doInBackground
 * branches on the operation id given to the constructor and calls the favorites service once per
 * contact. It posts per-contact feedback to the UI thread through the activity singleton and
 * publishes the running count after each contact. onProgressUpdate creates the dialog on the first
 * count below totalCount and dismisses it when the count reaches totalCount, so the constructor's
 * count must equal the number of contacts passed in.
 */
package ph.privivex.nce.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.client.service.impl.NCEFavoritesServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;

public class NCEFavoritesProcedure extends AsyncTask {
	private static final String TAG = NCEFavoritesProcedure.class.getSimpleName();
	private final Context context;
	private final int operation;
	private ProgressDialog progressDialog;
	/**
	 * Expected number of contacts in the batch: the dialog's maximum, the count that closes the
	 * dialog, and the target for a true result.
	 */
	private final int totalCount;
	private List<ContactInfo> addedContacts;
	
	@Override
	protected Object doInBackground(Object[] params) {
		// execute must receive a ContactInfo[] as its single argument array; loose ContactInfo
		// varargs arrive as an Object[] and this cast throws ClassCastException.
		ContactInfo[] contacts = (ContactInfo[]) params;
		
		Thread.currentThread().setName("NCEFavoritesProcedure");

		boolean result = false;
		int count = 0;		
		addedContacts = new ArrayList<ContactInfo>();

		if ( contacts != null && contacts.length > 0 ) {
			switch ( operation ) {
				case R.id.favoritesAdd:
					for( ContactInfo contact : contacts ) {
						new StringBuilder("Favorites add contact details:: contact ID : ").append(contact.getContactId())
								.append(" name: ").append(contact.getDisplayName())
								.append(" number: ").append(contact.getNumber());

						// A contact id already in ContactManager's favorites map counts as a
						// duplicate: the service is not called and a snackbar replaces the success
						// toast, but the count below still grows so the dialog can close.
						if ( ContactManager.getInstance().favorites.get( contact.getContactId() ) == null ) {
							NCEFavoritesServiceImpl.getInstance().addFavorite( contact.getContactId(), contact );
							// Toasts and snackbars touch views, so they are posted to the UI
							// thread through the activity instead of being shown from this worker
							// thread.
							HalfPriceAndroidClientActivity.getInstance().runOnUiThread( new Runnable() {								
								@Override
								public void run() {
									Common.showToast( "Favorite added successfully!", Common.FAVORITE_ADDED, R.attr.popupSuccess );
								}
							});
						} else {
							HalfPriceAndroidClientActivity.getInstance().runOnUiThread( new Runnable() {								
								@Override
								public void run() {
									SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.favoritesSameContact );
								}
							});
						}
						
						count++;
						// Each published count reaches onProgressUpdate on the UI thread; with
						// three contacts the values are 1, 2, 3 and the dialog closes at 3 when
						// totalCount is 3.
						publishProgress(new Integer[] { count });
					}
					
					new StringBuilder("Favorites set contact details size:: ").append(addedContacts.size());
					break;
				case R.id.favoritesDelete:
					for( ContactInfo contact : contacts ) {
						new StringBuilder("Favorites delete contact details:: phone ID : ").append(contact.getPhoneId())
								.append(" name: ").append(contact.getDisplayName())
								.append(" number: ").append(contact.getNumber());
						// Removal goes to the service directly, without checking the favorites map
						// first.
						NCEFavoritesServiceImpl.getInstance().removeFavorite( contact.getContactId() );
						count++;
						publishProgress(new Integer[] { count });
					}
					break;
				default:
					break;
			}
		}
	    // True only if the processed count matches the constructor's count; a null or empty array
	    // or an unknown operation id leaves count at 0, which is true only when totalCount is 0.
	    result = (count == totalCount);
		return Boolean.valueOf(result);		
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute((Boolean) result);
		// The contacts list shows the new stars, as the profile's star and the add-favourite
		// dialog have it refreshed.
		HalfPriceAndroidClientActivity.getInstance().peopleManager.multiContactView.adapter.refresh();
	}
	
	@Override
    protected void onProgressUpdate(Object[] values){
        // Update the progress dialog
    	Integer[] progress = (Integer[]) values;
        super.onProgressUpdate(progress);
		if (progress.length == 1) {
			// With one contact the first update already equals totalCount, so no dialog was ever
			// created and the null check skips the dismiss.
			if (progress[0].intValue() == totalCount) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog == null) {
					// The dialog is created lazily from the constructor's context and is not
					// cancelable, so it stays up until the count reaches totalCount.
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		            progressDialog.setCancelable(false);
					progressDialog.setMax(totalCount);
				}
				progressDialog.show();
				progressDialog.setProgress(progress[0].intValue());
			}
		}
    }
	
	/**
	 * operation is expected to be R.id.favoritesAdd or R.id.favoritesDelete; with any other id the
	 * task processes nothing.
	 */
	public NCEFavoritesProcedure( Context context, int count, int operation ) {
        this.context = context;
        this.totalCount = count;
        this.operation = operation;
    }

}
