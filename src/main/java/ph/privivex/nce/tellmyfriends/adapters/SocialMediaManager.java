/*
 * Wraps two sharing paths. The first is a SocialAuth adapter set up for Twitter, whose
 * authorization result goes to ResponseListener. The second is a Facebook ShareDialog that posts
 * the app link. Once authorization completes, ResponseListener posts a fixed message: a story when
 * the provider reports as facebook and a status otherwise. MessageListener then turns the post's
 * status code into a snackbar. All UI work goes through the singleton main activity and its
 * content frame, so that activity must exist when these methods run.
 */
package ph.privivex.nce.tellmyfriends.adapters;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.UnsupportedEncodingException;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;

public class SocialMediaManager {

	/**
	 * Built with a ResponseListener, so every authorization made through this adapter reports
	 * there.
	 */
	SocialAuthAdapter socialAuthAdapter = new SocialAuthAdapter(new ResponseListener());
	
	/**
	 * initialize data
	 */
	public SocialMediaManager() {
		//configure twitter
		socialAuthAdapter.addProvider(SocialAuthAdapter.Provider.TWITTER, R.drawable.share_btn_twitter);
		// Registers the callback URL used by the Twitter authorization flow.
		socialAuthAdapter.addCallBack(SocialAuthAdapter.Provider.TWITTER, "http://www.talkio.example");
	}

	public final void authorizeTwitter() {
		
		// Authorization opens a dialog, so it is posted to the main activity's UI thread whatever
		// thread the caller is on.
		HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				socialAuthAdapter.authorize(HalfPriceAndroidClientActivity.getInstance(), SocialAuthAdapter.Provider.TWITTER);
				
			}
		});
	}
	
	/**
	 * Shows the Facebook share dialog for the app link.
	 */
	public final void shareLink(Fragment fragment) {
		
		// A new callback manager is made on each call and is not stored. The registered callback
		// methods are all empty.
		CallbackManager callbackManager = CallbackManager.Factory.create();
		
		ShareDialog shareDialog = new ShareDialog(fragment);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
			@Override
			public void onSuccess(com.facebook.share.Sharer.Result result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				
			}
		});
		
		// The dialog is shown only when link content can be displayed. Otherwise nothing happens
		// and the shown flag keeps its old value.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
		    .setContentUrl(Uri.parse("http://www.talkio.example"))
		    .setImageUrl(Uri.parse("http://media.talkio.example/logo_for_fb1.png"))
		    .build();
			
			shareDialog.show(linkContent);  // Show facebook ShareDialog
			// Set only after the dialog was actually shown, for the main activity to read.
			HalfPriceAndroidClientActivity.shareDialogShown = true;
		}
	}
	
	
	
	/**
	 * Handle Twitter event
	 */
	final class ResponseListener implements DialogListener {
		
		/*
		 * Called after authentication is completed; posts to the provider that was used.
		 */
		@Override
		public final void onComplete(Bundle bundle) {

			// The provider name in the bundle picks the post method. A missing name throws
			// NullPointerException, which is caught with nothing posted.
			String providerName = bundle.getString("provider");
			try {
				if (providerName.equalsIgnoreCase("facebook")) {
					// Facebook gets a story with a name, caption, message, link and picture. Both
					// kinds of post report back to a new MessageListener.
					socialAuthAdapter.updateStory("http://www.talkio.example","Talkio","Talkio-Mobile","I have signed up for the cool Talkio service.  You should sign-up too so we can communicate anytime, anywhere! ","http://www.talkio.example","https://scontent-a-lax.xx.fbcdn.net/hphotos-xfa1/t1.0-9/1621790_876807889012153_293386802_n.jpg", new MessageListener());
				} else {
					// Every other provider, here Twitter, gets the message with the link appended
					// as a plain status update.
					socialAuthAdapter.updateStatus("I have signed up for the cool Talkio service.  You should sign-up too so we can communicate anytime, anywhere! http://www.talkio.example", new MessageListener(), false);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (java.lang.NullPointerException npe) {
				
			}
		}

		@Override
		public final void onError(final SocialAuthError error) {
			StringBuilder errmsg = new StringBuilder("Authentication Error: ");
			errmsg.append(error.getInnerException());
			
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			
					// A 403 inner exception shows the Twitter-specific message, and any other
					// error shows the generic API error. The test matches the text "Status :403"
					// in the inner exception's string form.
					if (error.getInnerException().toString().contains("Status :403")) {
							SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.twitterMsg);
					} else {
							SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.api_error);
					}
				}
			});
			
		}

		@Override
		public final void onCancel() {
		//do nothing
		}

		@Override
		public final void onBack() {

		}
	}
	
	
	/**
	 * Triggers when the message send event
	 */
	final class MessageListener implements SocialAuthListener {

		/*
		 * response listener when a message being tried to send
		 */
		@Override
		public final void onExecute(final String provider, final Object response) {
			// The response is cast straight to Integer, so the library must pass a numeric status
			// code here.
			final Integer status = (Integer) response;

			// 200, 201 and 204 count as success. Any other code, for example 403, shows the
			// failure message.
			if (status.intValue() == 200 || status.intValue() == 201 || status.intValue() == 204) {
				SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.streamPostedSuccessfully);
			} else {
				SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.streamPostedUnsuccessfully);
			}
		}

		@Override
		public final void onError(SocialAuthError socialAuthError) {
		
			// The failure snackbar is shown from the UI thread.
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.streamPostedUnsuccessfully);
					
				}
			});
		}
	}
}
