/*
 * Shows the voicemail greetings stored in GreetingsTable and lets the user pick one to apply,
 * record a new one, or enter an edit mode that deletes several at once. onActivityCreated binds
 * the views, registers on the EventBus and calls loadGreetings, which fills five parallel lists
 * (names, ids, paths, urls, row ids) and gives them to a GreetingsAdapter on the UI thread. The
 * two buttons change role according to their current label: the manage button means close or
 * cancel, and the record button means update (enter edit mode) or delete. Applying, deleting and
 * recording first check the network and SIP registration. Applying and deleting run on background
 * threads and send requests through GreetingsManager, and any pending request blocks edit mode and
 * recording.
 */
package ph.privivex.nce.more;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.GreetingsTable;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.more.adapters.GreetingsAdapter;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.GreetingVoicemail;

public class GreetingsView extends OptimizedFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	/**
	 * Null until the first UI-thread run of loadGreetings creates it, which is why most callers
	 * check it first; a refresh updates this same instance instead of replacing it.
	 */
	public GreetingsAdapter greetingsAdapter;
	public ListView greetingsListView;
	private Button manageGreetingButton;
	public Button recordGreetingButton;
	public TextView greetingsTitle, helpGreetingTextView;
	// the manage button, which acts as cancel in edit mode; the toolbar's edit mode labels it
	public Button cancelButton;
	// the help line shown while greetings are picked for deletion; exitEditMode hides it again
	public TextView deleteButton;
	
	private TextView emptyState;
	private LinearLayout greetingsLayout;
	
	/**
	 * Parallel to greetingsIds, greetingsPath, greetingsURL and greetingsRowIds: index i in each
	 * list describes the same row, and onItemClick relies on list positions matching these
	 * indexes.
	 */
	private ArrayList<String> greetingsName;
	private ArrayList<String> greetingsPath;
	private ArrayList<String> greetingsURL;
	
	public boolean isManageGreetingMode;
	
	/**
	 * Name of the greeting picked in the list; closing the view applies it only when it differs
	 * from the stored "GreetingVoicemailView" preference.
	 */
	public String activeGreeting = "";
	/**
	 * The obj_id of the picked row, stored as a string, passed to applyGreeting when the view
	 * closes.
	 */
	public String activeId = "1";
	
	private ArrayList<Integer> greetingsIds;
	private ArrayList<Integer> greetingsRowIds;
	/**
	 * Closed and set to null once loadGreetings has read it.
	 */
	private Cursor greetingCursor;
	
	/**
	 * Created lazily by recordGreeting and reused afterwards; onPause stops its playback, timer
	 * and recording.
	 */
	private MMSAudioDialog mmsAudioDialog;
	private GreetingsManager greetingsManager;
	private ProgressDialog progressDialog;
	
	private EventBus eventBus;
	
	private GenericDialog warningGenDial;
	private String logTag = GreetingsView.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Only inflates here; the views are looked up in onActivityCreated through getView().
		return inflater.inflate(R.layout.fragment_greetings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		greetingsListView = (ListView)getView().findViewById(R.id.GreetingsListView);
		
		manageGreetingButton = (Button) getView().findViewById(R.id.update_greetings_button);
		cancelButton = manageGreetingButton;
		recordGreetingButton = (Button) getView().findViewById(R.id.record_greeting_button);
		emptyState = (TextView)getView().findViewById(R.id.emptyState);
		greetingsTitle = (TextView)getView().findViewById(R.id.GreetingsTitle);
		helpGreetingTextView = (TextView)getView().findViewById(R.id.helpGreetingTextView);
		deleteButton = helpGreetingTextView;
		greetingsLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
		
		greetingsManager = GreetingsManager.getInstance();
		eventBus = EventBus.getDefault();
		// EventBus rejects a second registration of the same subscriber, so the check keeps a
		// re-created view from failing here; onDestroyView unregisters.
		if(!eventBus.isRegistered(this))eventBus.register(this);
		
		// The help line stays hidden until edit mode shows it.
		helpGreetingTextView.setVisibility(View.GONE);
		warningGenDial = new GenericDialog();

		manageGreetingButton.setOnClickListener(this);
		recordGreetingButton.setOnClickListener(this);
		greetingsListView.setOnItemClickListener(this);
		
		// false builds a new adapter rather than refreshing one.
		loadGreetings(false);
	}
	
	@Subscribe
	public void onEvent(CallEvent event){
		// Stops any greeting preview when a call starts so it does not play during the call.
		if(event.type == CallEvent.TYPE_CALL_STARTED)if(greetingsAdapter != null)greetingsAdapter.stopPlayback();
	}
	
	@Override
	public void onClick(View v){
		if(v == manageGreetingButton){
			// The comparison ignores case because exitEditMode sets the close label in upper case.
			if(manageGreetingButton.getText().toString().equalsIgnoreCase(StringUtils.getString(R.string.more_greetings_close_btn))){
				if(!Prefs.getString2("GreetingVoicemailView", Constants.labelAA).equals(activeGreeting) //initially, Prefs.getString2("GreetingVoicemailView") returns AA
						&& activeGreeting != null)applyGreeting(activeId);
				
				HalfPriceAndroidClientActivity.getInstance().moreManager.closeGreetingsView();
				// Set after the view is closed so the greeting and voicemail screen restores its
				// settings.
				GreetingVoicemailFragment.restoreSettings = true;
			}else{
				// Any other label means the button is showing cancel, so it leaves edit mode.
				exitEditMode();
			}
			
		}else if(v == recordGreetingButton){
			if(recordGreetingButton.getText().toString().equalsIgnoreCase(StringUtils.getString(R.string.more_greetings_update_btn))){
				if(GreetingsManager.pendingRequests.size() == 0){ //Block the update menu while a greeting request is pending
					// Edit mode needs more than two rows; with exactly two, for example, only the
					// "none" snackbar appears.
					if(greetingsAdapter != null && greetingsAdapter.getCount() > 2){
						greetingsName.remove(greetingsName.size() - 1); //drop the last entry from the update list
						greetingsAdapter.setEditMode(true);
						recordGreetingButton.setEnabled(false);
						recordGreetingButton.setTextColor(getResources().getColor(R.color.more_control_disable_color));
						manageGreetingButton.setText(R.string.more_greetings_cancel_btn);
						recordGreetingButton.setText(R.string.more_greetings_delete_btn);
						
						// Taps no longer change the active greeting while editing; exitEditMode
						// puts the listener back.
						greetingsListView.setOnItemClickListener(null);
						greetingsTitle.setText(R.string.more_tap_to_delete);
						helpGreetingTextView.setVisibility(View.VISIBLE);
					}else{SnackBarManager.show(greetingsListView, R.string.more_greetings_none);}
				}else{SnackBarManager.show(greetingsListView, R.string.snackbar_more_greetings_cancel);}
				
			}else{
				// Any other label means delete; with nothing selected the tap does nothing.
				if(greetingsAdapter.selectedIds.size() > 0){
					if(!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || !Utils.isRegistered(
							SipManager.getInstance().getHalfPriceService().getSipState())){
						GenericMaterialDialog warningDialog = new GenericMaterialDialog(getActivity()).setDialogType(22);
						warningDialog.positiveText = StringUtils.getString(R.string.dialog_button_ok).toUpperCase();
						warningDialog.negativeText = "";
						GenericMaterialDialog.title = StringUtils.getString(R.string.dialog_title_title);
						warningDialog.setMessage(StringUtils.getString(R.string.text_internet_backup_sip)).show();
					}else{deleteSelectedGreetings();}
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		if(greetingsIds.size() > 0){ 
			// Rows whose id is 0 cannot be picked, and no row can be picked while a request is
			// pending.
			if(greetingsIds.get(position) != 0 && GreetingsManager.pendingRequests.size() <= 0){
				activeGreeting = parent.getItemAtPosition(position).toString();
				activeId = String.valueOf(greetingsIds.get(position));
				// Only local and adapter state change here; the server is told when the view is
				// closed.
				greetingsAdapter.setVoicemailGreeting(activeGreeting);
				greetingsAdapter.notifyDataSetChanged();
				HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Rebuilds every list from the table, hiding one of the first two rows: the part after ';' in
	 * the settings string picks it. With the default "false;false", skippedRow is 1, so the second
	 * cursor row is left out; with "x;true" the first row is left out instead. Any exception, such
	 * as a settings string with no ';', is printed and swallowed, and the list is not updated.
	 * refresh=true only updates an existing adapter.
	 */
	public final void loadGreetings(final boolean refresh){
		try{
			int x = 0;
			int skippedRow = 1;
			greetingsPath = new ArrayList<String>(); 
			greetingsIds = new ArrayList<Integer>();
			greetingsName = new ArrayList<String>();
			greetingsURL = new ArrayList<String>();
			greetingsRowIds = new ArrayList<Integer>();
			
			greetingCursor = GreetingsTable.getAllGreetings();
			// With fewer than two rows the empty state is shown and no adapter is set.
			if(greetingCursor.getCount() < 2){
				showEmptyState();
				if(greetingCursor != null){greetingCursor.close();}
			}else{
				/*
				 * Get the temporary greeting voicemail settings
				 */
				String name = "";
				String playEnabled = "true";
				if(HalfPriceAndroidClientActivity.getInstance() != null
						&& HalfPriceAndroidClientActivity.getInstance().moreManager != null
						&& HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment != null
						&& HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings != null
						&& !HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings.equals("")){
					// Unsaved settings from the greeting and voicemail fragment take priority over
					// the stored preference.
					name = HalfPriceAndroidClientActivity.getInstance().moreManager.greetingVoicemailFragment.pendingSettings;
					playEnabled = name.split(";")[1];
				}else{
					name = Prefs.getString2("GreetingVoicemailSettings", "false;false");
					playEnabled = name.split(";")[1];
				}
				
				//The second setting decides which of the first two rows is left out of the list
				if(playEnabled.equals("true")){
					skippedRow = 0;
				}
				
				if(greetingCursor != null){
					if(greetingCursor.moveToFirst()){
						// x counts cursor positions, including rows deleted below, so skippedRow
						// always refers to the first or second row of the table.
						for(; x < greetingCursor.getCount(); x++){
							String filename = greetingCursor.getString(greetingCursor.getColumnIndex("filename"));
							int objId = greetingCursor.getInt(greetingCursor.getColumnIndex("obj_id"));
							String greetingPath = greetingCursor.getString(greetingCursor.getColumnIndex("path"));
							String url = greetingCursor.getString(greetingCursor.getColumnIndex("url"));
							int rowid = greetingCursor.getInt(greetingCursor.getColumnIndex("_id"));
							
							// A local recording (obj_id -1) whose file is gone is removed from the
							// table and not listed.
							if(!greetingPath.equals("") && !new File(greetingPath).exists() && objId == -1){
								GreetingsTable.deleteByName(filename);
							}else{
								if(x != skippedRow){
									greetingsName.add(filename);
									greetingsIds.add(objId);
									greetingsPath.add(greetingPath);
									greetingsURL.add(url);
									greetingsRowIds.add(rowid);
								}
							}
							// Advances the cursor on every pass, including passes where the row
							// was deleted.
							greetingCursor.moveToNext();
						}
					}
					greetingCursor.close();
					greetingCursor = null;
				}
				/*
				 * Select active greeting 
				 */
				activeGreeting = Prefs.getString2("GreetingVoicemailView", Constants.labelAA);
				
				// activeGreeting was reset above to the stored preference, so any unsaved pick is
				// dropped. Adapter and ListView work is posted to the UI thread because
				// deleteSelectedGreetings calls this method from a background thread.
				HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if(!refresh){
							greetingsAdapter = new GreetingsAdapter(HalfPriceAndroidClientActivity.getInstance(), greetingsIds, greetingsName, greetingsPath, greetingsRowIds, greetingsURL);
							greetingsAdapter.setActiveGreeting(activeGreeting);
							greetingsAdapter.setVoicemailGreeting(activeGreeting);
						}else{
							if(greetingsAdapter != null){
								greetingsAdapter.updateData(HalfPriceAndroidClientActivity.getInstance(), greetingsIds, greetingsName, greetingsPath, greetingsRowIds, greetingsURL);						
								greetingsAdapter.setActiveGreeting(activeGreeting);
								greetingsAdapter.setVoicemailGreeting(activeGreeting);
							}
						}
						
						greetingsListView.setAdapter(greetingsAdapter);
					}
				});	
			}
		}catch (Exception e){e.printStackTrace();}
	}
	
	/**
	 * Runs on a new thread. The id comes from the parameter, which shadows the field, but the name
	 * is read from the activeGreeting field when the thread runs. Offline or unregistered, it only
	 * posts a warning dialog to the UI thread.
	 */
	public final void applyGreeting(final String activeId){
		new Thread(new Runnable(){
			@Override
			public void run(){
				if(!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || !Utils.isRegistered(
					SipManager.getInstance().getHalfPriceService().getSipState())){
					getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run(){
							GenericMaterialDialog warningDialog = new GenericMaterialDialog(getActivity()).setDialogType(22);
							warningDialog.positiveText = StringUtils.getString(R.string.dialog_button_ok).toUpperCase();
							warningDialog.negativeText = "";
							GenericMaterialDialog.title = StringUtils.getString(R.string.dialog_title_title);
							warningDialog.setMessage(StringUtils.getString(R.string.text_internet_backup_sip)).show();
						}
					});
				}else{
					// Saves the choice locally in three places (preference, the shared
					// GreetingVoicemail in Common, and the table's applied mark), then sends the
					// apply request.
					Prefs.putString2("GreetingVoicemailView", activeGreeting);
					GreetingVoicemail gv = Common.getInstance().getGreetingVoicemail();
					if(gv == null){gv = new GreetingVoicemail();}
					gv.setActiveName(activeGreeting);
					Common.getInstance().setGreetingVoicemail(gv);
					
					GreetingsTable.setApplied(activeGreeting);
					
					greetingsManager.sendRequest(activeId, GreetingsManager.ACTION_APPLY, activeGreeting, "", "");
				}
			}
		}).start();
	}
	
	/**
	 * Shows a progress dialog that cannot be cancelled, then deletes on a background thread and
	 * reloads the list.
	 */
	private void deleteSelectedGreetings(){
		if(progressDialog != null){
			// Any earlier progress dialog still showing is dismissed first so only one is on
			// screen.
			if(progressDialog.isShowing()){progressDialog.dismiss();progressDialog = null;}
		}
		if(greetingsAdapter != null)greetingsAdapter.stopPlayback(); //Stop any ongoing greetings voice message
		
		progressDialog = ProgressDialog.show(getActivity(), "", StringUtils.getString(R.string.more_greetings_dialog_deleting), true, false, null);
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run(){
				// Deleting the active greeting falls back to Constants.labelAA in the preference,
				// in Common and in the table.
				if(greetingsAdapter.selectedNames.contains(greetingsAdapter.activeGreeting)){
					Prefs.putString2("GreetingVoicemailView", Constants.labelAA);
					GreetingVoicemail gv = Common.getInstance().getGreetingVoicemail();
					if(gv == null){gv = new GreetingVoicemail();}
					gv.setActiveName(Constants.labelAA);
					Common.getInstance().setGreetingVoicemail(gv);
					
					GreetingsTable.setApplied(Constants.labelAA);
				}
				
				GreetingsManager manager = greetingsManager;
				// These refer to the adapter's own lists, which exitEditMode clears, so every use
				// of them must come before exitEditMode below.
				ArrayList<String> selectedIds = greetingsAdapter.selectedIds;
				ArrayList<String> selectedNames = greetingsAdapter.selectedNames;
				//Only ids above 1 go into the delete request
				ArrayList<String> ids = new ArrayList<String>();
				// Example: selected ids ["1", "5", "7"] give ids [5, 7], sent as "5, 7" after the
				// brackets from toString are stripped. With nothing above 1, no request is sent.
				for(int x = 0; x < selectedIds.size(); x++){
					if(Integer.valueOf(selectedIds.get(x)) > 1){ids.add(selectedIds.get(x));}
				}
				if(ids.size() != 0){
					manager.sendRequest(ids.toString().replace("[", "").replace("]", ""), GreetingsManager.ACTION_DELETE, "", "", "");
				}
				// Table rows and files are removed for every selected item, including ones left
				// out of the request.
				GreetingsTable.deleteByNames(selectedNames);
				GreetingsManager.deleteFiles(greetingsAdapter.selectedPaths);
				loadGreetings(true);
				exitEditMode();
				progressDialog.dismiss();
			}
		});
		thread.start();
	}
	
	public final void recordGreeting(){
		// Dialog type 11 with a recording-specific message is used here, while delete and apply
		// use type 22.
		if(!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) 
				|| !Utils.isRegistered(SipManager.getInstance().getHalfPriceService().getSipState())){
			GenericMaterialDialog warningDialog = new GenericMaterialDialog(getActivity()).setDialogType(11);
			GenericMaterialDialog.title = StringUtils.getString(R.string.dialog_title_title);
			warningDialog.positiveText = StringUtils.getString(R.string.dialog_button_ok).toUpperCase();
			warningDialog.negativeText = "";
			warningDialog.setMessage(StringUtils.getString(R.string.more_greetings_recording_sip_backup)).show();
		}else{
			if(GreetingsManager.pendingRequests.size() > 0){ //Block while a greeting request is pending
				SnackBarManager.show(greetingsListView, R.string.snackbar_record_greetings_cancel_pending);
			}else{
				// New recordings are refused once the table counts ten uploaded greetings.
				if(GreetingsTable.getUploadedCount() < 10){
					if(greetingsAdapter != null)greetingsAdapter.stopPlayback(); //Stop any ongoing greetings voice message
					
					if(mmsAudioDialog == null){
						try{
							mmsAudioDialog = MMSAudioDialog.newInstance();
							mmsAudioDialog.setStyle(MMSAudioDialog.STYLE_NO_TITLE, Common.getDialogStyle());
							Bundle b = new Bundle();
							// The flag puts the shared audio dialog into greetings mode.
							b.putInt("flag", MMSAudioDialog.modeGreetings);
							mmsAudioDialog.setArguments(b);
						}catch(IllegalStateException e){e.printStackTrace();}
					}
					// Showing only when not already shown prevents a second copy of the dialog on
					// repeated taps.
					if(!mmsAudioDialog.isShowing2()){
						mmsAudioDialog.show(getChildFragmentManager(), "greetings");
					}
				}else{
					SnackBarManager.show(greetingsListView, R.string.snackbar_text_greeting_exceed);
				}
			}
		}
	}
	
	/**
	 * The UI updates are posted to the UI thread so this can be called from the delete thread,
	 * while restoring the list listener happens at once on the caller's thread. Always returns
	 * true.
	 */
	public final boolean exitEditMode(){
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run(){
				greetingsAdapter.setEditMode(false);
				isManageGreetingMode = false;
				manageGreetingButton.setText(StringUtils.getString(R.string.more_greetings_close_btn).toUpperCase());
				recordGreetingButton.setText(StringUtils.getString(R.string.more_greetings_update_btn).toUpperCase()); //Restore update button when exiting edit mode
				recordGreetingButton.setEnabled(true);
				recordGreetingButton.setTextColor(getResources().getColor(R.color.more_title_color_light2));
				// Clears the selection so the next edit mode starts with nothing picked.
				greetingsAdapter.selectedIds.clear();
				greetingsAdapter.selectedPaths.clear();
				greetingsAdapter.selectedNames.clear();
				greetingsTitle.setText(StringUtils.getString(R.string.more_greetings_title_view_current));
				helpGreetingTextView.setVisibility(View.GONE);
			}
		});
		
		greetingsListView.setOnItemClickListener(this); //Restore listener after edit mode
		return true;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		
		if(greetingsAdapter != null){
			// The player is stopped and released only if it is still playing.
			MediaPlayer mp = greetingsAdapter.mediaPlayer; //check if a media is still playing, then release it to free the resources.
			if(mp != null && mp.isPlaying()){
				mp.stop();
				mp.release();
			}
		}
		
		eventBus.unregister(this);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Stops preview audio when the fragment is no longer visible.
		if(greetingsAdapter != null)greetingsAdapter.stopPlayback();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if(mmsAudioDialog != null && mmsAudioDialog.isShowing2()){
			mmsAudioDialog.stopPlayback();
			mmsAudioDialog.stopTimer();
			// A recording in progress is stopped when a recorder exists; otherwise the recorder
			// state is reset.
			if(MMSAudioDialog.recording){
				if(mmsAudioDialog.hasRecorder()){
					mmsAudioDialog.stopRecording();
				}else{
					mmsAudioDialog.resetRecorder(false);
				}
			}
		}
	}
	
	/**
	 * Same path as the delete button in onClick, but it reports the result: true only when
	 * deletion was started, and false when nothing is selected or the device is offline or
	 * unregistered.
	 */
	public final boolean confirmDelete(){
		boolean status = false;
		
		if(greetingsAdapter.selectedIds.size() > 0){
			if(!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || !Utils.isRegistered(
					SipManager.getInstance().getHalfPriceService().getSipState())){
				GenericMaterialDialog warningDialog = new GenericMaterialDialog(getActivity()).setDialogType(22);
				warningDialog.positiveText = StringUtils.getString(R.string.dialog_button_ok).toUpperCase();
				warningDialog.negativeText = "";
				GenericMaterialDialog.title = StringUtils.getString(R.string.dialog_title_title);
				warningDialog.setMessage(StringUtils.getString(R.string.text_internet_backup_sip)).show();
			}else{deleteSelectedGreetings();status = true;}
		}
		
		return status;
	}
	
	/**
	 * checked is the number of selected greetings. For example, 2 enables the button with the
	 * delete label, and 0 disables it and greys it out, so an empty selection cannot be deleted.
	 */
	public final void updateActionButton(final int checked){
		//Avoid delete empty greetings
		if(checked > 0){
			recordGreetingButton.setText(StringUtils.getString(R.string.dialog_button_delete));
			recordGreetingButton.setEnabled(true);
			recordGreetingButton.setTextColor(getResources().getColor(R.color.more_title_color_light2));
		}else{
			recordGreetingButton.setText(StringUtils.getString(R.string.more_greetings_delete_btn));
			recordGreetingButton.setEnabled(false);
			recordGreetingButton.setTextColor(getResources().getColor(R.color.more_control_disable_color));
		}
	}
	
	/**
	 * Hides the list area and shows the empty-state text instead.
	 */
	public final void showEmptyState(){
		greetingsLayout.setVisibility(View.GONE);
		emptyState.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		switch(requestCode){
			case 0:
				// Request code 0 reports the microphone result from the first entry only; an empty
				// result array, as from a cancelled request, shows nothing.
				if(grantResults.length > 0){
					boolean denied = grantResults[0] != PackageManager.PERMISSION_GRANTED;
					if(denied){
						SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.permission_microphone_denied);
					}else{
						SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.permission_microphone_granted);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}
