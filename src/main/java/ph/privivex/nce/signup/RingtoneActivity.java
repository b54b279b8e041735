/*
 * Runs the ringtone step of signup, where the user can preview a ringtone, pick another one in a
 * dialog, skip, or continue to SignUpActivity. The click handler shares currentRingtone,
 * ringtoneManager and vibrator. Each action stops the previous sound and vibration before starting
 * anything new. A preview plays the sound with a looping vibration, and a one-shot timer posts a
 * stop back to the main thread after five seconds. The static activeInstance and isCreated fields
 * let TellMyFriendsActivity finish this screen when the user continues from there.
 */
package ph.privivex.nce.signup;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.signup.dialog.SelectRingtoneDialog;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

public class RingtoneActivity extends NCEBaseActivity implements View.OnClickListener {

	private LinearLayout layoutSkip, layoutContinue, layoutPlayRingtone, layoutChangeRingtone;
	private Button btnSkip, btnContinue, btnPlayRingtone, btnChangeRingtone;
	private RingtoneManager ringtoneManager;
	/**
	 * Starts as null, and nothing in onCreate assigns it, so the dialog built there receives null;
	 * the first preview fills it from the bundled resource URI.
	 */
	public Ringtone currentRingtone = null;
	private Uri ringtoneDirUri;
	private SelectRingtoneDialog ringtoneDialog;
	private Vibrator vibrator;
	private Timer previewTimer;

	/**
	 * Set in onCreate; onDestroy clears it only while it still points at the instance being
	 * destroyed, so destroying an older instance leaves a newer one's registration in place.
	 */
	public static RingtoneActivity activeInstance;
	public static int isCreated = 0;
	private static final long vibratePattern[] = {0, 1000, 200, 1000, 200};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		// Both branches clear fullscreen; from JELLY_BEAN the system UI is also made visible, so
		// the status bar shows.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		setContentView(R.layout.activity_ringtone);
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

		btnSkip				= (Button)findViewById(R.id.btn_skip);
		btnContinue			= (Button)findViewById(R.id.btn_continue);
		btnPlayRingtone		= (Button)findViewById(R.id.btn_playRingtone);
		btnChangeRingtone	= (Button)findViewById(R.id.btn_changeRingtone);

		layoutSkip				= (LinearLayout)findViewById(R.id.layout_skip);
		layoutContinue			= (LinearLayout)findViewById(R.id.layout_continue);
		layoutPlayRingtone		= (LinearLayout)findViewById(R.id.layout_playRingtone);
		layoutChangeRingtone	= (LinearLayout)findViewById(R.id.layout_changeRingtone);

		btnSkip.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnPlayRingtone.setOnClickListener(this);
		btnChangeRingtone.setOnClickListener(this);

		layoutSkip.setOnClickListener(this);
		layoutContinue.setOnClickListener(this);
		layoutPlayRingtone.setOnClickListener(this);
		layoutChangeRingtone.setOnClickListener(this);

		ringtoneManager = new RingtoneManager(this);
		Common.getInstance().setCurrentScreen("Mandatory");

		ringtoneDialog = new SelectRingtoneDialog(this,currentRingtone);
		ringtoneDirUri = Uri.fromFile(new File("file:///system/media/audio/ringtones/"));

		// setStopPreviousRingtone(true) makes the manager stop the last ringtone it handed out
		// when it returns a new one.
		if (currentRingtone != null) {
			currentRingtone.stop();
		}
		vibrator.cancel();
		ringtoneManager.stopPreviousRingtone();
		ringtoneManager.setStopPreviousRingtone(true);

		activeInstance = this;
		isCreated = 1;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen writes status 0 through Common and commits it, then cancels vibration
		// so it does not keep running in the background.
		Common.getInstance().setStatus(0);
		Common.getInstance().commitChanges();
		Common.getInstance().setCurrentScreen("Voopee");
		vibrator.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 6 is the app view TellMyFriendsActivity sets before coming back here; any other value
		// calls Constants.isDisabled().
		if (Common.getInstance().getAppView() != 6) {
			Constants.isDisabled();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ringtoneManager != null) {
			if (ringtoneManager.getCursor() != null) {
				ringtoneManager.getCursor().close();
			}
		}
		ringtoneManager = null;
		HalfPriceService.contactsChanged = false;
		if (activeInstance == this) {
			activeInstance = null;
			isCreated = 0;
		}
	}

	@Override
	public void onClick(View view) {
		// Every click first cancels any looping preview vibration.
		vibrator.cancel();
		if (view == btnSkip || view == layoutSkip) {
			// Skip records app view 5 and stops playback, but opens SignUpActivity without
			// finishing this screen.
			Common.getInstance().setAppView(5);
			if (currentRingtone != null) {
				currentRingtone.stop();
			}
			ringtoneManager.stopPreviousRingtone();
			ringtoneManager.setStopPreviousRingtone(true);
			startActivity(new Intent(RingtoneActivity.this, SignUpActivity.class));

		} else if (view == btnContinue || view == layoutContinue) {

			// If an instance is registered, it is finished (this may be the current screen).
			// CLEAR_TOP then removes the activities above an existing SignUpActivity in the task.
			if (isCreated !=0) {
				activeInstance.finish();
			}
			Common.getInstance().setAppView(8);
			Intent i = new Intent(RingtoneActivity.this, SignUpActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

		} else if (view == btnPlayRingtone || view == layoutPlayRingtone) {
			// Stops any current playback first, so repeated taps restart the sound instead of
			// layering it.
			if (currentRingtone != null) {
				currentRingtone.stop();
			}
			ringtoneManager.stopPreviousRingtone();
			ringtoneManager.setStopPreviousRingtone(true);
				if (currentRingtone != null) {
					currentRingtone.play();
				} else {
					currentRingtone = RingtoneManager.getRingtone(RingtoneActivity.this, Uri.parse("android.resource://ph.privivex.nce/2131558417"));
					currentRingtone.play();
				}

				vibrator.vibrate(vibratePattern,0);

				// stop the preview after five seconds
				final Handler handler = new Handler();
				// Cancels the earlier preview's timer so it cannot cut a new preview short: with
				// taps at 0 s and 3 s, the sound stops at 8 s instead of 5 s.
				if (previewTimer != null) {
					previewTimer.cancel();
				}
				// The task cancels its own Timer after firing so the timer thread ends. The stop
				// is posted through a Handler made on the UI thread, so the ringtone and vibrator
				// are handled on the main thread.
				final Timer timer = new Timer();
				previewTimer = timer;
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						timer.cancel();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (currentRingtone != null) {
									currentRingtone.stop();
								}
								// The activity may have been destroyed within the five seconds,
								// which nulls the manager, so it is rebuilt from the application
								// context.
								if ( ringtoneManager == null) {
									ringtoneManager = new RingtoneManager(getApplicationContext());
								}
								ringtoneManager.stopPreviousRingtone();
								ringtoneManager.setStopPreviousRingtone(true);
								vibrator.cancel();
							}
						});
					}
				};
				// 5 * 1000 = 5000 ms, one-shot.
				timer.schedule(task, 5*1000);

		} else if (view == btnChangeRingtone || view == layoutChangeRingtone) {

			if (currentRingtone != null) {
				currentRingtone.stop();
			}

			ringtoneManager.stopPreviousRingtone();
			ringtoneManager.setStopPreviousRingtone(true);
			vibrator.cancel();
			// A new dialog is built only when none is showing, so repeated taps do not stack
			// dialogs; each new one receives the current ringtone.
			if (!ringtoneDialog.isShowing()) {
				ringtoneDialog = new SelectRingtoneDialog(RingtoneActivity.this,currentRingtone);
				ringtoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ringtoneDialog.show();
			}
		}
	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
