/*
 * Shows sharing options and routes every button click through one guarded listener that switches
 * on the view id. Depending on the id, it opens the more screen, shows a contact-picking dialog,
 * shares a link or starts Twitter authorization (both only when a network is available), or sets
 * the more-screen title. The contacts dialog is created in onCreateView and the social media
 * manager in onResume, so clicks rely on both having run.
 */
package ph.privivex.nce.more;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.contacts.dialogs.SelectContactsDialog;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.tellmyfriends.adapters.SocialMediaManager;

public class TellMyFriendsView extends OptimizedFragment {
	View rootView;

	private Button selectContactsButton;
	private Button inviteButton;
	private Button socialShareButton;
	private Button messageButton;
	private LinearLayout buttonLayout;

	private SocialMediaManager socialMediaManager ;

/**
 * Returns true for every id, including ones the switch does not handle.
 */
private	View.OnClickListener clickListener  = new ClickGuard.GuardedOnClickListener() {

	@Override
	public final boolean onGuardedClick(View v) {  
 
		switch (v.getId()) {
		case R.id.Share_via_Message_TellMyFriendsView:
			HalfPriceAndroidClientActivity.getInstance().moreManager.showMore();
			break;
			
		case  R.id.inviteContactsBTN_Ex:
		// Shows the dialog only when it is not already showing, and registers it with the activity
		// as pendingResult first.
		if(!contactsDialog.isDialogShowing()){
			HalfPriceAndroidClientActivity.getInstance().pendingResult = contactsDialog;
			contactsDialog.show(getChildFragmentManager(),"tellmyfriends");
		}		
		// getDialog() is null until the dialog fragment has built its dialog, so the dismiss
		// listener is attached only once that has happened; on dismiss it clears the dialog's
		// loadingListener.
		if(contactsDialog.getDialog() != null){
				contactsDialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface arg0) {
						if(contactsDialog != null)
							contactsDialog.loadingListener = null;
					}
				});
			}
		break;
		case R.id.Share_via_Facebook_TellMyFriendsView:
			
			// Without a network, a "connection not available" snackbar is shown on the button
			// layout instead of sharing.
			if(NetworkUtils.isNetworkAvailable(HalfPriceAndroidClientActivity.getInstance()))
			 socialMediaManager.shareLink(TellMyFriendsView.this);
			else
				SnackBarManager.showText(buttonLayout, VoopeeApplication.getAppContext().getString(R.string.connection_not_available));
			break;
		
		case R.id.SHARE_TO_TWITTER_EX:
			if(NetworkUtils.isNetworkAvailable(HalfPriceAndroidClientActivity.getInstance()))
			socialMediaManager.authorizeTwitter();
			else
				SnackBarManager.showText(buttonLayout, VoopeeApplication.getAppContext().getString(R.string.connection_not_available)); 
			break;
		// Falls through to default, which only breaks.
		case R.id.LAYOUT_MESSAGE_mytny:
			HalfPriceAndroidClientActivity.getInstance().moreManager.setReadMoreTitle("TellMyFriendsView");
			

		default:
			break;
		}
		return true;
	}
};


public SelectContactsDialog contactsDialog;
	
    String TAG = "TellMyFriendsView";

   
	public TellMyFriendsView() {
	} 
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.tell_friend_view, container,	false);
		 selectContactsButton = (Button) rootView.findViewById(R.id.inviteContactsBTN_Ex);
		 
		 buttonLayout = (LinearLayout) rootView.findViewById(R.id.LAYOUT_MESSAGE_mytny);
		 inviteButton = (Button) rootView.findViewById(R.id.Share_via_Message_TellMyFriendsView);
		 socialShareButton = (Button) rootView.findViewById(R.id.Share_via_Facebook_TellMyFriendsView);
		 messageButton = (Button) rootView.findViewById(R.id.SHARE_TO_TWITTER_EX);

		 // A new dialog is made on each view creation, replacing any earlier one.
		 contactsDialog = new SelectContactsDialog();
		 
		 selectContactsButton.setOnClickListener(clickListener);
		 inviteButton.setOnClickListener(clickListener);
		 buttonLayout.setOnClickListener(clickListener);
		 socialShareButton.setOnClickListener(clickListener);
		 messageButton.setOnClickListener(clickListener);
		 
			
		return rootView;  
	}
	
	

	@Override  
	public void onResume() {
		super.onResume();
		// Recreated on every resume, so each return to the fragment uses a fresh manager.
		socialMediaManager = new SocialMediaManager();
		
	}
	

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	
	}
}
