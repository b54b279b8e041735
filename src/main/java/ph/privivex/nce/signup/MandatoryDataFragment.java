/*
 * Runs the sign-up screen where the user enters a first name, last name and e-mail and can set a
 * profile photo, then drives the save through the half-price service. A photo comes from the
 * gallery (request 1), the camera (request 3) or the existing temp file, goes through square
 * cropping (request 2), and is shown in the round photo view; a cancelled or failed step falls
 * back to restorePhoto. Static flags such as pickingPhoto, awaitingCapture and usingDefaultPhoto
 * carry the photo state from onClick and onActivityResult to submitMandatoryData. Saving has two
 * phases: startSaving shows a progress dialog, starts a 15-second timer and registers the profile;
 * handleSipState then calls submitMandatoryData on VOOPEE_REGISTER_MANDATORY_DONE, and on
 * MANDATORY_SUCCESSFUL stores the fields and moves to fragment 5. If the timer runs out first,
 * onFinish shows a toast and moves to fragment 5 anyway.
 */
package ph.privivex.nce.signup;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.pkmmte.circularimageview.CircularImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import ph.privivex.nce.Constants;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.client.service.impl.NCEUploadPhotoServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.CreditCardDialog;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class MandatoryDataFragment extends OptimizedFragment implements View.OnClickListener{
    /**
     * Shared instance handed out by getInstance; onDestroy nulls it, so the next getInstance call
     * builds a fresh fragment.
     */
    private static MandatoryDataFragment instance;
    /**
     * Used with String.matches in inputFilter, which must match the whole inserted chunk, so only
     * a chunk made of one character from these ranges is caught by this test.
     */
    private final String emojiFilterRegex = "([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])";
    /**
     * Set in onResume and cleared in onStop and onDestroy.
     */
    public static boolean visible = false;
    /**
     * True while the empty_photo placeholder is shown; onClick uses it to choose which
     * bottom-sheet menu to show, and restorePhoto shows the placeholder while it is true.
     */
    public static boolean usingDefaultPhoto = true;
    /**
     * True once a picked or captured image has been sent to cropping; submitMandatoryData then
     * uploads the temp file and clears it.
     */
    public static boolean pickingPhoto = false;
    /**
     * Set true by the remove-photo menu item so that submitMandatoryData sends a photo removal
     * instead of an upload.
     */
    public static boolean awaitingCapture = false;
    /**
     * Set on every activity result and reset in onDestroy; restorePhoto reads it when deciding
     * whether to load the temp file.
     */
    public static boolean resultReceived = false;
    /**
     * Reset to false at the start of submitMandatoryData.
     */
    public static boolean cropCancelled = false;
    
    private int countryPosition = 0;
    public static int saveMode = 0;
    /**
     * Resolved in onActivityCreated and again in startSaving if it is still null; startSaving
     * skips the roaming and SIM updates when it is null.
     */
    private HalfPriceService halfPriceService = null;
    /**
     * Static, so each startSaving call can cancel the countdown left by a previous call before
     * starting a new one.
     */
    private static CountDownTimer countDownTimer; 
    
	PopUpMaterialDialog infoDialog;
    View rootView;
    CircularImageView photoView;
    EditText firstNameEdit;
    EditText lastNameEdit;
    EditText emailEdit;
	Bitmap photoBitmap;
    /**
     * Background decoder started by restorePhoto; a running one is interrupted and dropped before
     * a new load begins.
     */
    Thread imageLoadThread;
    /**
     * One dialog is shared by startSaving, the timer, the crop result and restorePhoto; each of
     * them checks for null before dismissing it.
     */
    ProgressDialog progressDialog;

    private CreditCardDialog creditCardDialog;
    
    /**
     * Lazily creates the shared fragment on first use.
     */
    public static MandatoryDataFragment getInstance(){
    	if(instance == null){
    		instance  = new MandatoryDataFragment();
    	}
    	return instance;
    }
    
    /**
     * The camera writes the full image to the capture URI; the request-3 branch of
     * onActivityResult then crops from that same URI.
     */
    public final void launchCamera(){
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, NCEFileUtility.getCaptureUri());
        MandatoryDataFragment.this.startActivityForResult(intent, 3);
        BitmapUtils.cameraOpened = true;
    }
    
    /**
     * Clears the chooser's selected bucket before the picker opens; the request-1 branch of
     * onActivityResult handles a picked image.
     */
    public final void pickFromGallery(){
    	HomeScreenMediaChooser.selectedBucket = null;
    	Crop.pickImage(getActivity());
    	BitmapUtils.pickerOpened = true;
    }
    
    /**
     * Handles three request codes in turn: 1 is a gallery pick, 2 is a finished crop and 3 is a
     * camera capture. Any cancel or failure resets pickingPhoto and awaitingCapture and calls
     * restorePhoto, so the view goes back to whatever was shown before.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(resultCode != Activity.RESULT_CANCELED && requestCode == 2){
        	cropCancelled = true;
        }
        
        // restorePhoto checks this flag later, so it is set before the branches run.
        resultReceived = true;
        
        // With RESULT_OK and data whose file path resolves, the image goes to cropping. With
        // RESULT_OK, non-null data and no resolvable path, no branch runs and the flags stay as
        // they were.
        if (requestCode == 1) {
        	BitmapUtils.pickerOpened = false;
        	
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (Utils.getFilePath(data.getData()) != null) {
                        pickingPhoto = true;
                        awaitingCapture = false;
                        Common.getInstance().setPhotoPending(false);
                        beginCrop(data.getData());
                    }
                 } else {
                    awaitingCapture = false;
                	pickingPhoto = false;
                	SnackBarManager.setSnackBar(photoView, R.string.snackbar_message_unsupported_file_type);
                 }
            } else {
                awaitingCapture = false;
                pickingPhoto = false;
                restorePhoto();
            }
        } else if (requestCode == 2) {
        	Common.getInstance().setPhotoPending(false);
        	BitmapUtils.pickerOpened = false;
        	
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) 
                {
					if (progressDialog != null) progressDialog.dismiss();
                     
					Uri output = Crop.getOutput(data);
					
					// The bitmap is the first element of the returned array; a null array leaves
					// pic null. usingDefaultPhoto is cleared even when no bitmap comes back, and
					// in that case the view keeps its old image.
					Object[] toReturn = BitmapUtils.prepareImage(output.getPath(), -1, null, false, 500, null);
					Bitmap pic = (toReturn != null ? (Bitmap) toReturn[0] : null); 
                    usingDefaultPhoto = false;
                    if(pic != null){
	                    photoView.setImageBitmap(pic);
	                    photoView.setupBitmap(true);
	                    photoView.setRounded(true);
                    }
                } else {
                	if (progressDialog != null) progressDialog.dismiss();
                	awaitingCapture = false;
                	pickingPhoto = false;
                	restorePhoto();
                	SnackBarManager.setSnackBar(photoView, R.string.cannot_retrieve_cropped_images);
                }
            } else {
            	if (progressDialog != null) progressDialog.dismiss();
            	awaitingCapture = false;
            	pickingPhoto = false;
            	restorePhoto();
            }
        } else if (requestCode == 3) {
        	BitmapUtils.pickerOpened = false;
        	
        	if (resultCode == Activity.RESULT_OK) {
        		Common.getInstance().setPhotoPending(false);
                awaitingCapture = false;
                pickingPhoto = true;
                beginCrop(NCEFileUtility.getCaptureUri());
            } else {
                awaitingCapture = false;
                pickingPhoto = false;
                restorePhoto();
            }
        }
    }
    
    /**
     * Crops the source as a square into the fixed crop output URI; the request-2 branch reads the
     * finished crop back through Crop.getOutput.
     */
    private void beginCrop(Uri source) {
        String type = VoopeeApplication.getAppContext().getContentResolver().getType(source);
        boolean isPng = (type != null && type.toLowerCase().contains("image/png"));
        Uri output = NCEFileUtility.getCropOutputUri(); 
        Crop.of(source, output).asSquare().start(SignUpActivity.getInstance(), this);
    }
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        rootView = inflater.inflate(R.layout.fragment_mandatory_main, container, false);
        bindViews(rootView);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, which keeps the fields
        // reachable.
        if(SignUpActivity.getInstance() != null) SignUpActivity.getInstance().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        return rootView;
    }
    
    @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Takes the activity's service first and the SipManager's service second. If neither
		// exists the field stays null, and startSaving tries the lookup again.
		halfPriceService = SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService : (SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : SignUpActivity.getInstance().halfPriceService);
		
		String callerNumber = Utils.formatPhoneNumber(Common.getInstance().getPhoneNumber()); 
		
		String fname = Prefs.getString2("FNAME", null);
		String lname = Prefs.getString2("LNAME", null);
		// The account e-mail is the default when no e-mail is stored.
		String email = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail());
		String country = Prefs.getString2("COUNTRY", null);
		countryPosition = Prefs.getInt2("COUNTRY_POS", 0);
		
		firstNameEdit.setText(StringUtils.defaultString("", fname));
		lastNameEdit.setText(StringUtils.defaultString("", lname));
		emailEdit.setText((email == null || email.equals("") || email.equals("null")? AccountsUtils.getAccountEmail() : email));
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	visible = true;
    }

    
	@Override
	public void onPause() {
		super.onPause();
        // Reports this screen to analytics under the name "Mandatory".
        Common.getInstance().setAnalyticsScreen("Mandatory");
	}
    
    final void bindViews(View root) {
    	// The newly inflated photo view shows the placeholder, so the flag is reset to match it.
    	usingDefaultPhoto = true;
        photoView = (CircularImageView) root.findViewById(2131297078);
        photoView.setupBitmap(true);
        photoView.setRounded(true);
        photoView.setBorder(true);
        
        firstNameEdit = (EditText) root.findViewById(2131296876);
        lastNameEdit = (EditText) root.findViewById(2131296877);
        emailEdit = (EditText) root.findViewById(2131296875);
        
        // Each name field gets a 20-character limit plus the character filter; the length filter
        // runs first.
        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(20);
      
        firstNameEdit.setFilters(new InputFilter[] { inputFilters[0], inputFilter });
        // Capitalises the first letter of each word the user types.
        firstNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        lastNameEdit.setFilters(new InputFilter[] { inputFilters[0], inputFilter });
        lastNameEdit.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        
        // Stops the text-selection action menu from opening on the name fields.
        disableSelectionActionMode(firstNameEdit);
        disableSelectionActionMode(lastNameEdit);
        
        // Each edit to either name field re-evaluates the Next button.
        firstNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateNextButton();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
        
        lastNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateNextButton();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
        
        // Only recolours the text: opaque red while the text is not a valid e-mail, opaque black
        // otherwise. The e-mail does not affect the Next button; validateMandatoryData performs
        // the check that blocks saving.
        emailEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!Utils.isValidEmail(s.toString())){
					emailEdit.setTextColor(0xffff0000);
				} else {
					emailEdit.setTextColor(0xff000000);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});

        // The credit-card and info dialogs are built once per view binding and attached to the
        // sign-up activity.
        creditCardDialog = new CreditCardDialog(SignUpActivity.getInstance(), Common.getCountryList(), 4);
        String message2 = StringUtils.getStringRes(R.string.popup_dialog_message_register_get_credit);
    	String title2 = StringUtils.getStringRes(R.string.popup_dialog_title_register_get_credit);
    	
		infoDialog = new PopUpMaterialDialog(SignUpActivity.getInstance());
		infoDialog.setListenerCode(8);
		infoDialog.setTitle(title2);
		infoDialog.setMessage(message2);
		infoDialog.positiveText = "";
		infoDialog.negativeText = StringUtils.getStringRes(R.string.popup_dialog_button_register_get_credit_yes);
    	// A tap on the photo opens the photo bottom sheet in onClick.
    	photoView.setOnClickListener(this);
    }
	
	/**
	 * onCreateActionMode returns false, which cancels the action mode, so no cut/copy/paste
	 * toolbar appears for the field.
	 */
	private void disableSelectionActionMode(EditText editText) {
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				return false;
			}
			@Override
			public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
				return false;
			}
		});
	}
	
	/**
	 * Enables Next when either name has at least one character other than a space. For example,
	 * first "  " and last "" gives disabled; first "" and last "Ana" gives enabled. A null field
	 * counts as empty, and only spaces are stripped, so a tab still counts as content.
	 */
	public final void updateNextButton(){
		if(( firstNameEdit != null && !(TextUtils.isEmpty(firstNameEdit.getText().toString().replace(" ", "")) )) 
				|| ( lastNameEdit != null && !(TextUtils.isEmpty(lastNameEdit.getText().toString().replace(" ", "")) ))
		){
			SignUpActivity.getInstance().enableNextButton();
		} else {
			SignUpActivity.getInstance().disableNextButton();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Hides the keyboard before the bottom sheet opens.
		Common.getInstance().hideKeyboard(SignUpActivity.getInstance());
		
		if(v == photoView){
			// Creates the temp photo directory before any menu action can write into it or read
			// from it.
			File tempDir = new File(Constants.tempPhotosDir);
            if (!tempDir.exists()) {
            	tempDir.mkdirs();
            }
            NCEFileUtility.getTempFile();
            
			new BottomSheet.Builder(SignUpActivity.getInstance()).title(R.string.sheet_title_view_contact)
					.sheet(usingDefaultPhoto ? R.menu.add_photo_menu_remove : R.menu.add_photo_remove).listener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								// Gallery item: opens the picker when storage can be read,
								// otherwise asks for storage permission with request code 888. In
								// both cases the photo is no longer marked as removed.
								case 2131297670:
									if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
										pickFromGallery();
									} else {
										PermissionUtils.requestPermissionWithSettings(SignUpActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE, getResources().getString(R.string.please_allow_access_to_storage_first_before_adding_photo), 888, 0, PermissionUtils.VIEW_SIGN_UP);
									}
									Common.getInstance().setPhotoRemoved(false);
									awaitingCapture = false;
									break;
								// Camera item: opens the camera only when both camera and storage
								// permissions are granted, otherwise asks for them under request
								// code 444.
								case 2131297673: {
									if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
										launchCamera();
									} else {
										PermissionUtils.requestMultiplePermissions(SignUpActivity.getInstance(), getResources().getString(R.string.please_allow_access_to_camera_storage_first_before_adding_photo), 444, 444, PermissionUtils.VIEW_SIGN_UP, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
									}
									Common.getInstance().setPhotoRemoved(false);
									awaitingCapture = false;
									break;
								}
								// Remove item: shows the placeholder, deletes the temp file and
								// marks the photo as removed. awaitingCapture is set so that
								// submitMandatoryData sends a removal.
								case 2131297671: {
									cropCancelled = true;
									awaitingCapture = true;
									usingDefaultPhoto = true;
									photoView.setImageResource(R.drawable.empty_photo);
									photoView.setupBitmap(true);
									photoView.setRounded(true);
									if (NCEFileUtility.getTempFile().exists())
										NCEFileUtility.getTempFile().delete();
									Common.getInstance().setPhotoRemoved(true);
									break;
								}
								// Re-crop item: crops the current temp file again. When that file
								// is empty (length 0), it crops the fallback file instead.
								case 2131297672: {
									pickingPhoto = true;
									awaitingCapture = false;
									Common.getInstance().setPhotoPending(false);
									beginCrop(Uri.fromFile(NCEFileUtility.getTempFile().length() == 0 ? NCEFileUtility.getTempFallbackFile() : NCEFileUtility.getTempFile()));
									Common.getInstance().setPhotoRemoved(false);
									break;
								}
								default:
									break;
							}
							return false;
						}
					}).show();
		}
	}
    
    /**
     * Next on this screen: at least one name is needed and a typed e-mail must be valid. The
     * names and e-mail go to Prefs, where the mandatory data is taken from, and saving starts.
     */
    public final void validateMandatoryData() {
        Common.hideKeyboard(SignUpActivity.getInstance());
        String fname = firstNameEdit != null ? firstNameEdit.getText().toString().trim() : "";
        String lname = lastNameEdit != null ? lastNameEdit.getText().toString().trim() : "";
        String email = emailEdit != null ? emailEdit.getText().toString().trim() : "";
        // Both names are blank after trimming, so only the button state is refreshed and nothing
        // is saved.
        if (TextUtils.isEmpty(fname) && TextUtils.isEmpty(lname)) {
            updateNextButton();
            return;
        }
        // An empty e-mail passes; a non-empty one must be valid. For example, "" continues to
        // saving, while "abc" shows the invalid-e-mail snackbar and stops.
        if (!TextUtils.isEmpty(email) && !Utils.isValidEmail(email)) {
            SnackBarManager.show(emailEdit, StringUtils.getString(R.string.signup_myinfoview_emailtext_invalidemail));
            return;
        }
        Prefs.putString2("FNAME", fname);
        Prefs.putString2("LNAME", lname);
        Prefs.putString2("EMAIL", email);
        startSaving();
    }

    /**
     * Opens phase one of the save: the data itself is sent later, when handleSipState receives
     * VOOPEE_REGISTER_MANDATORY_DONE.
     */
    public final void startSaving(){
    	if(halfPriceService == null) halfPriceService = SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService : (SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : SignUpActivity.getInstance().halfPriceService);
    	
    	if (progressDialog != null) {
			progressDialog.dismiss();
		}
    	// The dialog is indeterminate and cannot be cancelled by the user.
    	progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", getActivity().getString(R.string.dialog_message_please_wait), true, false);
    	
    	if(countDownTimer != null) {countDownTimer.cancel();}
        // Runs for 15 s and ticks every 1 s. If no success state arrives before it ends, onFinish
        // treats the save as failed but still goes to the congratulations screen.
        countDownTimer = new CountDownTimer(15000L, 1000L) {
            @Override
            public void onFinish() {
            	if (progressDialog != null) progressDialog.dismiss();
            	
            	// Deletes the temp photo so that an unsent image is not picked up later.
            	if(NCEFileUtility.getTempFile().exists())
                    NCEFileUtility.getTempFile().delete();
            	
                Toast.makeText(SignUpActivity.getInstance(), "Saving info unsuccessful", Toast.LENGTH_SHORT).show();
                // Stops the timer, nulls it and dismisses any dialog that is still showing.
                cancelPendingSave();
                
                Common.getInstance().setBottomBarVisibility(View.GONE);
                SignUpActivity.getInstance().showFragment(5);
                SignUpActivity.getInstance().hideBottomBar();
                SignUpActivity.getInstance().congratulationsFragment.show();
            }
            @Override
            public void onTick(long millisUntilFinished) {
                // Re-shows the wait dialog on each tick if it was dismissed while the activity is
                // still running, so the user stays blocked until the timer ends or the save
                // succeeds.
                if(progressDialog == null || (progressDialog != null && (!progressDialog.isShowing()) && !SignUpActivity.getInstance().isFinishing())){
                	progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", getActivity().getString(R.string.dialog_message_please_wait), true, false);
                	progressDialog.setCancelable(false);
                	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							System.out.println("onCancel");
						}
                	});
                }
            }
         };
         countDownTimer.start();
         
         // Updates roaming and SIM state before registering, and only when a service was found.
         if (halfPriceService != null) {
             halfPriceService.updateRoamingState();
             halfPriceService.handleSimState();
         }
     	 // Starts profile registration; its completion reaches handleSipState as
     	 // VOOPEE_REGISTER_MANDATORY_DONE.
     	 HalfPriceService.registerProfile(SipManagerState.VOOPEE_REGISTER_MANDATORY);
    }
    
    
    
    /**
     * With removePhoto true, sends a photo removal to the service. Otherwise it uploads the temp
     * file only when the file exists and is non-empty, and it schedules the photo timeout before
     * the upload starts.
     */
    private void uploadProfile(boolean removePhoto){
		if (removePhoto) {
			SnackBarManager.setSnackBar(photoView, R.string.removed_a_photo);
			SipManager.getInstance().getHalfPriceService().uploadPhoto(null, true, null, null);
		} else {
			File tempFile = NCEFileUtility.getTempFile();
			if(tempFile.exists() && tempFile.length() > 0){
				NCETimers.getInstance().schedulePhotoTimeout();
				SnackBarManager.setSnackBar(photoView, StringUtils.getStringRes(R.string.added_a_photo));
				SipManager.getInstance().getHalfPriceService().saveFile(tempFile, null);
			}
		}
    }
    
    private void submitMandatoryData(){
    	cropCancelled = false;
    	
		// Stores the index of the saved country, or of "Malaysia" when none is saved, in the
		// country array. If the name is not found, COUNTRY_POS is left unchanged.
		String[] countryList = this.getResources().getStringArray(R.array.country);
    	for (int i=0; i<countryList.length; i++) {
    		if (countryList[i].equals(Prefs.getString2("COUNTRY", "Malaysia"))) {
    			Prefs.putInt2("COUNTRY_POS", i);
    			break;
    		}
		}

        // Three photo outcomes. A pending removal is sent as a removal. With no new pick and no
        // upload pending, a publish job is queued only when the upload service still holds a
        // pending upload. Otherwise the temp file is uploaded and the photo flags are cleared.
        if(awaitingCapture){
        	awaitingCapture = false;
			uploadProfile(true);
        } else if(!pickingPhoto && !Common.getInstance().isUploadPending()){
        	if(NCEUploadPhotoServiceImpl.getInstance().pendingUpload != null){
        		Context context = VoopeeApplication.getAppContext();
    			Intent intent = new Intent(context, NCEPresenceSync.class);
    			intent.setAction("ph.privivex.nce.ACTION_PUBLISH");
    			// enqueueWork can throw IllegalStateException; it is caught so that the mandatory
    			// data below is still sent.
    			try {
    				JobIntentService.enqueueWork(VoopeeApplication.getAppContext(), NCEPresenceSync.class, 2, intent);
    			} catch (IllegalStateException e) {
    				e.printStackTrace();
    			}
        	}
        } else {
        	Common.getInstance().setPhotoPending(false);
        	Common.getInstance().setPhotoRemoved(false);
        	uploadProfile(false);
        	pickingPhoto = false;
        }
    	
    	// The names are taken untrimmed from the fields and become null when a field is empty. The
    	// e-mail and country come from Prefs.
    	String fname = null, lname = null;
		if(firstNameEdit != null && !TextUtils.isEmpty(firstNameEdit.getText().toString())){
			fname = firstNameEdit.getText().toString();
		}
		if(lastNameEdit != null && !TextUtils.isEmpty(lastNameEdit.getText().toString())){
			lname = lastNameEdit.getText().toString();
		}
		
		String email = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail());
		String country = Prefs.getString2("COUNTRY","Indonesia");

        MandatoryDataModel mandatoryDataModel = new MandatoryDataModel(
				fname,
				lname,
				email,
				"", "", "", "", "", "", "",
				country
		);

		// Sends the model to the service; success comes back to handleSipState as
		// MANDATORY_SUCCESSFUL.
		HalfPriceService.sendMandatoryData(mandatoryDataModel);
		
    }
    
    @Override
    public void onDestroy() {
    	// Clears the singleton and resultReceived, reports RESULT_CANCELED to the activity, and
    	// stops any pending save.
    	super.onDestroy();
    	instance = null;
    	resultReceived = false;
        if(SignUpActivity.getInstance() != null) SignUpActivity.getInstance().setResult(Activity.RESULT_CANCELED);
        cancelPendingSave();
        visible = false;
    }

    /**
     * Picks the image to show after a cancelled or failed photo step, in this order: the
     * placeholder when the photo was removed or is the default, then the non-empty temp file, then
     * the avatar of a matching contact, then the fallback file. UI changes are posted to the
     * activity's UI thread.
     */
    final void restorePhoto() {
    	if(Common.getInstance().isPhotoRemoved() || usingDefaultPhoto){
			SignUpActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					usingDefaultPhoto = true;
                    photoView.setImageResource(R.drawable.empty_photo);
                    photoView.setupBitmap(true);
                    photoView.setRounded(true);
				}});
			return;
    	}
    	
        // Both files are looked up once at the start; the temp file is checked again inside the
        // load branch.
        File tempFile = NCEFileUtility.getTempFile();
        File tempFallbackFile = NCEFileUtility.getTempFallbackFile();
        if (tempFile.exists() && tempFile.length() > 0) {
            try {
            	if(imageLoadThread != null) imageLoadThread.interrupt();
            	imageLoadThread = null;
            	
            	if(!Common.getInstance().isPhotoRemoved() || resultReceived || !awaitingCapture) {
	            	final File tempFile2 = NCEFileUtility.getTempFile();
	        		if(tempFile2.exists() && tempFile2.length() > 0){
		        		imageLoadThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// The cache key is the part of the absolute path after its last
								// "_", or the whole path when there is no "_". For example,
								// "/p/temp_42.jpg" gives "42.jpg". When the cache has nothing, the
								// file is decoded directly.
								photoBitmap = VoopeeApplication.avatarFetcher.loadBitmap(tempFile2.getAbsolutePath().contains("_") ? tempFile2.getAbsolutePath().substring(tempFile2.getAbsolutePath().lastIndexOf("_") + 1) : tempFile2.getAbsolutePath());
								
		                		if(photoBitmap == null){
		                    		photoBitmap = BitmapUtils.decodeFileIfExists(tempFile2.getAbsolutePath());
		                    	}
		                		
		                		if (photoBitmap != null) {
		                			SignUpActivity.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Common.getInstance().setPhotoLoading(false);
		                            		usingDefaultPhoto = false;
		                            		photoView.setImageBitmap(photoBitmap);
		                            		photoView.setupBitmap(true);
		                            		photoView.setRounded(true);
		                            		if (progressDialog != null) progressDialog.dismiss();
										}});
		                		} else {
		                			SignUpActivity.getInstance().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (progressDialog != null) progressDialog.dismiss();
											usingDefaultPhoto = true;
											photoView.setImageResource(R.drawable.empty_photo);
											photoView.setupBitmap(true);
											photoView.setRounded(true);
										}});
		                		}
							}
		        		});
		        		
		        		imageLoadThread.start();
	        		} else {
	        			// The file disappeared after the outer check, so a second restorePhoto
	        			// call takes the no-temp-file branch.
	        			restorePhoto();
	        		}
            	}
            	else {
					usingDefaultPhoto = true;
					photoView.setImageResource(R.drawable.empty_photo);
					photoView.setupBitmap(true);
					photoView.setRounded(true);
				}
			} catch (Exception ex) {
                ex.printStackTrace();
            }
    	} else {
            // First tries the contact stored under the normalized caller number, then the contact
            // reached through the msisdn entry in contactsByName and its id in contactsById. The
            // placeholder is disabled before displaying the avatar.
            if(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getCallerNumber())) != null){
            	SignUpActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) progressDialog.dismiss();
						VoopeeApplication.avatarFetcher.setPlaceholderEnabled(false);
		            	VoopeeApplication.avatarFetcher.displayAvatar(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getCallerNumber())), photoView, true);
					}}); 
            } else if(ContactManager.getInstance().contactsByName.get(StringUtils.normalizeNumber(Common.getInstance().getMsisdn())) != null
            		&& ContactManager.getInstance().contactsById.get(ContactManager.getInstance().contactsByName.get(StringUtils.normalizeNumber(Common.getInstance().getMsisdn())).getContactId()) != null){
            	SignUpActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) progressDialog.dismiss();
						VoopeeApplication.avatarFetcher.setPlaceholderEnabled(false);
		            	VoopeeApplication.avatarFetcher.displayAvatar(ContactManager.getInstance().contactsById.get(
		            			ContactManager.getInstance().contactsByName.get(
		            					StringUtils.normalizeNumber(Common.getInstance().getMsisdn())).getContactId()), photoView, true);
					}
            	});
			} else {
            	// Unlike the temp file, the fallback file is loaded on the calling thread; only
            	// the view update is posted to the UI thread.
            	if (tempFallbackFile.exists() && tempFallbackFile.length() > 0) {
            		photoBitmap = VoopeeApplication.avatarFetcher.loadBitmap(tempFallbackFile.getAbsolutePath().contains("_") ? tempFallbackFile.getAbsolutePath().substring(tempFallbackFile.getAbsolutePath().lastIndexOf("_") + 1) : tempFallbackFile.getAbsolutePath());
                	
            		if(photoBitmap == null){
	            		photoBitmap = BitmapUtils.decodeFileIfExists(tempFallbackFile.getAbsolutePath());
                	}
            		
            		if (photoBitmap != null) {
                		SignUpActivity.getInstance().runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				usingDefaultPhoto = false;
                        		photoView.setImageBitmap(photoBitmap);
                        		photoView.setupBitmap(true);
                        		photoView.setRounded(true);
                        		if (progressDialog != null) progressDialog.dismiss();
                			}
                		});
            		} else {
            			SignUpActivity.getInstance().runOnUiThread(new Runnable() {
                			@Override
                			public void run() {
                				if (progressDialog != null) progressDialog.dismiss();
                				usingDefaultPhoto = true;
                        		photoView.setImageResource(R.drawable.empty_photo);
                        		photoView.setupBitmap(true);
                        		photoView.setRounded(true);
                			}
                		});
            		}
            	}
            }
        }
    }

	@Override
    public void onStop() {
    	super.onStop();
    	// Leaving the screen stops the countdown and closes the wait dialog.
    	cancelPendingSave();
    	visible = false;
    }
    
    /**
     * Nulls the timer after cancelling it, so a later startSaving does not cancel a stale timer.
     * Repeated calls just find nothing left to stop.
     */
    private void cancelPendingSave(){
    	if(countDownTimer != null) {countDownTimer.cancel();}
    	countDownTimer = null;
    	if(progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Handles the two phases of the save; any exception is printed and swallowed, for example a
     * null field after the view is gone.
     */
    public final void handleSipState(SipManagerState state) {
        try {
            if (state != null) {
                switch (state) {
                    case VOOPEE_REGISTER_MANDATORY_DONE:
		                submitMandatoryData();
		                break;
		            case MANDATORY_SUCCESSFUL:
                        // Stops the failure countdown before anything else, so onFinish cannot
                        // also run and show the failure toast.
                        cancelPendingSave();
                        // Stores the raw field text, untrimmed, which overwrites the trimmed
                        // values that validateMandatoryData saved.
                        Prefs.putString2("FNAME", firstNameEdit.getText().toString());
                        Prefs.putString2("LNAME", lastNameEdit.getText().toString());
                        Prefs.putString2("EMAIL", emailEdit.getText().toString());
                        Prefs.putString2("FNAME", firstNameEdit.getText().toString());
                        Prefs.putString2("LNAME", lastNameEdit.getText().toString());
                        Prefs.putString2("EMAIL", emailEdit.getText().toString());
                        
                        // Saves the same field text as the user's info before moving to the
                        // congratulations screen.
                        MyInfo myInfo = new MyInfo();
                        myInfo.setmFname(firstNameEdit.getText().toString());
                        myInfo.setmLname(lastNameEdit.getText().toString());
                        myInfo.setmEmail(emailEdit.getText().toString());
                        
                        Common.getInstance().saveMyInfo(myInfo);
                        
                        SnackBarManager.setSnackBar(firstNameEdit, R.string.my_info_successfully_saved);
                        
                        Common.getInstance().setBottomBarVisibility(View.GONE);
                        SignUpActivity.getInstance().showFragment(5);
                        SignUpActivity.getInstance().hideBottomBar();
                        SignUpActivity.getInstance().congratulationsFragment.show();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
	
	// Rejects digits, emoji-range characters and anything that is not a letter, digit or space
	private InputFilter inputFilter = new InputFilter(){
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// The filter receives each inserted chunk, and returning "" drops the whole chunk. For
			// example, "5" fails the digit test, "é" and "@" fail the last test, and "a" is kept.
			// A multi-character chunk such as a pasted "ab1" matches none of the three tests and
			// is kept whole.
			if (source.toString().matches("\\d") || 
					source.toString().matches(emojiFilterRegex) ||
					source.toString().matches(("[^A-Za-z0-9 ]"))
			) {
                return "";
            }
			
			return source;
		}
		
        
	};
	
}
