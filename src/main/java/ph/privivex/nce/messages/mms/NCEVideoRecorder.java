/*
 * Records a video clip of at most 15 seconds with the legacy Camera and MediaRecorder APIs, then
 * finishes and hands the clip path and an encoded thumbnail back to the caller through setResult.
 * onCreate inflates the layout and calls initViews. onResume opens or reuses the camera through
 * initializeCamera2, and a one-shot layout listener sizes the preview. record then prepares and
 * starts the recorder, and a timer drives the progress bar until stopRecording sets the result and
 * finishes. The camera, the recorder and several flags are static, so they outlive an activity
 * recreated on rotation; retainingCamera tells the teardown methods whether to keep the camera.
 */
package ph.privivex.nce.messages.mms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.moods.util.MoodsBitmapUtil;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FileUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.ThemeUtils;

@SuppressLint({ "NewApi" })
public class NCEVideoRecorder extends NCEBaseActivity 
    implements MediaRecorder.OnInfoListener
{
  static final String tag = NCEVideoRecorder.class.getSimpleName();
  private Display display;
  private VideoPreview preview;
  // Result code handed to setResult by stopRecording: -1 after a saved clip, 2 after a failed
  // stop, otherwise 0. It is static, so it persists across instances, and onDestroy resets it to
  // 0.
  private static int resultCode = 0;
  private FrameLayout previewContainer;
  private ImageButton flashButton;
  private ImageButton switchCameraButton;
  private TextView countdownText;
  private TextView cancelView;
  private ProgressBar progressBar;
  private ImageView animationView;
  // Static so that releaseRecorder, which is static, can reach it; null whenever no recorder is
  // prepared.
  private static MediaRecorder mediaRecorder;
  // True between a successful MediaRecorder.start and stopRecording. The orientation listener
  // ignores sensor changes while it is set, so the screen does not rotate mid-clip.
  public static boolean recording = false;
  public static boolean started2 = false;
  // Cleared when a start attempt throws anything other than IllegalStateException, which forces
  // 320x240 on the retry; restored only in onDestroy when the camera is not retained.
  private static boolean highQualityEnabled = true;
  private Timer timer;
  private Handler handler;
  private final int progressStep = 10;
  // Recording cap of 15 seconds in milliseconds; the progress bar maximum and the countdown use
  // the same 15000.
  private final int maxDuration = 15000;
  ImageButton recordButton;
  // Static so the opened camera can outlive a recreated activity; retainingCamera decides whether
  // initializeCamera2 and onDestroy keep it or release it.
  private static Camera camera;
  private Camera.Size videoSize;
  OrientationEventListener orientationListener;
  // Screen angle last snapped by the orientation listener (0, 90, 180 or 270), used by
  // calculateRotation for both the preview and the recorded video.
  int degrees = 0;
  // Set when a rotation is requested or the activity is about to be recreated, so the next
  // instance reuses the camera instead of reopening it; cancel and switchCamera clear it.
  private static boolean retainingCamera = false;
  private String requestingClass;
  // Output path of the current clip; set in prepareVideoRecorder2 and kept in the saved instance
  // state.
  private String videoPath = "";

  // Flash mode string chosen by setFlashMode; empty when the camera lacks the selected mode, in
  // which case applyFlashMode leaves the camera unchanged.
  private String flashMode = "";
  // Position in the flash cycle: 0 off, 1 torch, 2 auto; 2 is the default, and setFlashMode treats
  // any other value as auto.
  private int flashIndex = 2;
  // Camera id passed to Camera.open and Camera.getCameraInfo; switchCamera toggles it between 0
  // and 1.
  private int cameraFacing = 0;

  // Returns null instead of throwing when the camera cannot be opened, for example when another
  // app holds it or the id does not exist.
  private static Camera openCamera(int cameraId) {
	  Camera camera = null;
	  try {
		  camera = Camera.open(cameraId);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return camera;
  }
  
  @Override
protected void onCreate(Bundle savedInstanceState)
  {
	// Window features must be requested before any content is set, so this call comes ahead of
	// super.onCreate and setContentView.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	ThemeUtils.applyTheme(this);
	
    super.onCreate(savedInstanceState);
    overridePendingTransition(0, 0);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.record_video_moving);
    
    // requestingClass later selects the output folder and the thumbnail method; it stays null when
    // the intent carries no extras.
    if(getIntent().getExtras() != null)
        requestingClass = getIntent().getExtras().getString("requestingClass"); 
  
	initViews();
  }
  
  // Binds the views and installs two listeners. One snaps sensor angles and locks the matching
  // screen orientation; the other runs once to size the camera preview after the preview view has
  // real dimensions. onConfigurationChanged calls this again after it re-inflates the layout.
  private void initViews()
  {
	handler = new Handler();
    preview = ((VideoPreview)findViewById(R.id.preview));
    previewContainer = ((FrameLayout)findViewById(R.id.previewContainer));
    flashButton = ((ImageButton)findViewById(R.id.flashButton));
    switchCameraButton = ((ImageButton)findViewById(R.id.switchCameraButton));
    recordButton = ((ImageButton)findViewById(R.id.recordButton));
    countdownText = ((TextView)findViewById(R.id.countdownText));
    cancelView = ((TextView)findViewById(R.id.cancelView));
    animationView = ((ImageView)findViewById(R.id.animationView));
    animationView.setImageResource(R.drawable.record_animation);
   
    progressBar = ((ProgressBar)findViewById(R.id.progressBar));
    // Same 15000 as the recording cap, so each 10 ms timer tick advances the bar by 10.
    progressBar.setMax(15000);

    WindowManager windowManager = (WindowManager)getSystemService("window");
    display = windowManager.getDefaultDisplay();
    cancelView.setOnClickListener(new View.OnClickListener()
    {
      @Override
	public void onClick(View v) {
        cancel(v);
      }
    });
    
    orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
    {
      @Override
      public void onOrientationChanged(int orientation)
      {
        // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device lies flat.
        if (NCEVideoRecorder.recording || orientation == -1)
          return;

        int currDegrees = 0;
        // Snaps the sensor angle to a screen angle, with shared boundaries going to the first
        // matching branch: 100 and 140 give 270, 200 gives 180, 250 gives 90, and 30 or 320 give
        // 0.
        if ((orientation >= 60) && (orientation <= 140))
        {
          currDegrees = 270;
        }
        else if ((orientation >= 140) && (orientation <= 220))
        {
          currDegrees = 180;
        }
        else if ((orientation >= 220) && (orientation <= 300)) {
          currDegrees = 90;
        }
        else {
          currDegrees = 0;
        }

        new StringBuilder().append("orientation:: ").append(orientation).append(", currDegrees:: ").append(currDegrees);
        // A new orientation is requested only when the snapped angle changes, and that request can
        // recreate the activity; retainingCamera is set first so the camera survives the
        // recreation.
        if (degrees != currDegrees)
        {
          retainingCamera = true;
         
          degrees = currDegrees;
          if (degrees == 270)
            NCEVideoRecorder.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          else if (degrees == 180)
            NCEVideoRecorder.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          else if (degrees == 90)
            NCEVideoRecorder.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          else {
            NCEVideoRecorder.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          }
        }
      }
    };
    preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @SuppressWarnings({
                "rawtypes",
                "unchecked"
              })
    	public void onGlobalLayout()
        {
          // Removed first so the sizing runs only on the first layout pass, not on every later
          // layout.
          NCEVideoRecorder.this.preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          // Skipped when no camera has been opened yet, for example if openCamera returned null in
          // onResume.
          if ((camera != null) && (preview != null)) {
            Camera.Parameters cameraParams = camera.getParameters();
            List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
            List<Camera.Size> videoSizes = cameraParams.getSupportedVideoSizes();
            if (previewSizes != null) {
              for (Camera.Size size : previewSizes) {
                new StringBuilder().append("Preview sizes: ").append(size.width).append("/").append(size.height);
              }
            }
            if ((videoSizes != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
              for (Camera.Size size : videoSizes) {
                new StringBuilder().append("Video sizes: ").append(size.width).append("/").append(size.height);
              }
            }

            // The longer side is used as width and the shorter as height whatever the screen
            // orientation, so a 720x1280 portrait preview asks for 1280x720.
            int width = NCEVideoRecorder.this.preview.getWidth() > NCEVideoRecorder.this.preview.getHeight() ? NCEVideoRecorder.this.preview.getWidth() : NCEVideoRecorder.this.preview.getHeight();
            int height = NCEVideoRecorder.this.preview.getWidth() < NCEVideoRecorder.this.preview.getHeight() ? NCEVideoRecorder.this.preview.getWidth() : NCEVideoRecorder.this.preview.getHeight();
            // videoSize is also read by prepareVideoRecorder2 to pick the recording resolution.
            videoSize = VideoPreview.getOptimalVideoSize(videoSizes, previewSizes, width, height);

            new StringBuilder().append("videoPreview size ").append(width).append("x").append(height);
            new StringBuilder().append("videoSize ").append(videoSize.width).append("x").append(videoSize.height);

            // The chosen video size is also applied as the preview size.
            cameraParams.setPreviewSize(videoSize.width, videoSize.height);

            camera.setParameters(cameraParams);
            NCEVideoRecorder.this.preview.setCamera(camera);
            try {
              camera.setPreviewDisplay(NCEVideoRecorder.this.preview.getHolder());
            } catch (Exception e) {
            	e.printStackTrace();
            }
          }
        }
      });
  }

  // Opens or reopens the camera for cameraFacing and applies per-device settings. It hides the
  // switch and flash buttons when they are unsupported, enables continuous video focus when
  // offered, and sets the display orientation for the current snapped angle. Any exception is
  // caught and printed, leaving the camera in whatever state was reached.
  @SuppressWarnings("deprecation")
private void initializeCamera2()
  {
    new StringBuilder().append("initializeCamera() = ").append(retainingCamera);  
	try {
	      // A held camera is released and reopened unless it is being retained; this is how a
	      // change of cameraFacing, which clears retainingCamera, takes effect.
	      if ((camera != null) && (!retainingCamera)) {
	        camera.stopPreview();
	        camera.release();
	        camera = openCamera(cameraFacing);
	      }
	      
	      // Covers the first open and a reopen that returned null. If openCamera still returns
	      // null, the next call throws and the catch ends the method.
	      if (camera == null) {
	        camera = openCamera(cameraFacing);
	        camera.stopPreview();
	      }
	      
	      Camera.Parameters cameraParams = camera.getParameters();
	      if (Camera.getNumberOfCameras() < 2) {
	        switchCameraButton.setVisibility(View.INVISIBLE);
	      }
	      animationView.setVisibility(View.GONE);

	      if (!getPackageManager().hasSystemFeature("android.hardware.camera.flash")) {
	        flashButton.setVisibility(View.INVISIBLE);
	      }

	      // Continuous video focus is set only when the camera lists it, since setParameters
	      // throws on an unsupported mode.
	      if (cameraParams.getSupportedFocusModes().contains("continuous-video")) {
	        cameraParams.setFocusMode("continuous-video");
	      }
	      camera.setParameters(cameraParams);

	      camera.setDisplayOrientation(calculateRotation(degrees, "camera"));
	      preview.setCamera(camera);
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
  
  // Toggles recording. When a clip is running it is stopped and returned; otherwise the recorder
  // is prepared and started. If start throws anything other than IllegalStateException, quality is
  // lowered and preparation is retried once.
  public void record(View view)
  {
	// The button stays disabled for 1.5 seconds, so a quick second tap cannot stop a clip that has
	// just started or start another one.
	recordButton.setEnabled(false);
    
    // Re-enables the record button after a short delay
    CountDownTimer checkerTimer = new CountDownTimer(1500, 500L) {
        @Override
		public final void onTick(long paramLong) {
        }

        @Override
		public final void onFinish() {
          if (recordButton != null) {
            recordButton.setEnabled(true);
            new StringBuilder().append("samtag: ibRecord is not null and set as enabled: ibRecord: ").append(recordButton.isEnabled());
          }	
        }

      };
    checkerTimer.start();
    
    if (recording) {
      // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which releases the orientation lock before the
      // activity finishes.
      setRequestedOrientation(-1);
      stopRecording(false);
    } else {
		// Stops playback in the message thread's adapter before recording starts, but only when
		// that whole chain of objects exists.
		if ((HalfPriceAndroidClientActivity.getInstance() != null) && (HalfPriceAndroidClientActivity.getInstance().messagesManager != null)
				&& (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null)
				&& (ph.privivex.nce.messages.SMSDetailsView.getThreadAdapter() != null)) {
			ph.privivex.nce.messages.SMSDetailsView.getThreadAdapter().stopPlayback();
		}

    	// On a false return the recorder may be partly built, so it is released.
    	if(prepareVideoRecorder2()) {
        try {
          mediaRecorder.start();
          recording = true;
          previewContainer.setVisibility(View.VISIBLE);
        
          if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
             flashButton.setVisibility(View.INVISIBLE);
          }
          switchCameraButton.setVisibility(View.GONE);
          countdownText.setVisibility(View.VISIBLE);
          animationView.setVisibility(View.VISIBLE);
          startTimer();
          recordButton.setBackgroundResource(R.drawable.stop);
          cancelView.setVisibility(View.GONE);
        } catch (IllegalStateException e) {
        	e.printStackTrace();
        	releaseRecorder();
        	Toast.makeText(VoopeeApplication.getAppContext(), "Cannot record video.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        	e.printStackTrace();
        	// The flag stays false until an onDestroy without retention resets it, so later clips
        	// also record at 320x240.
        	highQualityEnabled = false;
    	    
    	    if (recording) {
    	      setRequestedOrientation(-1);
    	      
    	      stopRecording(false);
    	    } else {
    	      // Retry path: a fresh recorder, prepared with highQualityEnabled false, records at
    	      // 320x240.
    	      releaseRecorder();
    	      if(prepareVideoRecorder2()) {
    	        recordButton.setBackgroundResource(R.drawable.stop);
    	        
    	        try
    	          {
    	            mediaRecorder.start();
    	            recording = true;
    	            previewContainer.setVisibility(View.VISIBLE);
    	            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
    	              flashButton.setVisibility(View.INVISIBLE);
    	            }
    	            switchCameraButton.setVisibility(View.GONE);
    	            countdownText.setVisibility(View.VISIBLE);
    	            animationView.setVisibility(View.VISIBLE);
    	            startTimer();
    	          }
    	        catch (Exception e1)
    	          {
    	            e1.printStackTrace();
    	            Toast.makeText(VoopeeApplication.getAppContext(), "Cannot record video.", Toast.LENGTH_SHORT).show();
    	          }
    	      }
    	      else {
    	        releaseRecorder();
    	      }
    	    }
        }  
      } else {
        releaseRecorder();
      }
    }
  }

  // Returns RESULT_CANCELED with an empty intent; clearing retainingCamera lets onDestroy release
  // the camera and the recorder.
  public void cancel(View view)
  {
    try {
      setResult(RESULT_CANCELED, new Intent());
    } catch (Exception e) {
      e.printStackTrace();
    }
    finish();
    retainingCamera = false;
  }

  
  // Cycles auto, off, torch: from the default 2 the index goes to 0, then 1, then back to 2.
  public synchronized void toggleFlash(View view)
  {
    flashIndex += 1;
    flashIndex %= 3;
    setFlashMode(flashIndex);
  }
 
  // Swaps between camera ids 0 and 1 when a front camera exists. The flash button is hidden for id
  // 1, the camera is reopened through initializeCamera2, and the preview is resized with the
  // layout listener's rule and restarted.
  @SuppressWarnings({
    "unchecked",
    "rawtypes"
  })
  public void switchCamera(View view)
  {
    if (getPackageManager().hasSystemFeature("android.hardware.camera.front"))
    {
      // Cleared so that initializeCamera2 releases the current camera and opens the other id.
      retainingCamera = false;
      if (cameraFacing == 0) {
        // Called while cameraFacing is still 0, because setFlashMode does nothing for any other
        // id.
        setFlashMode(flashIndex);
        flashButton.setVisibility(View.INVISIBLE);
        cameraFacing = 1;
        initializeCamera2();
      } else {
        cameraFacing = 0;
        initializeCamera2();
        flashButton.setVisibility(View.VISIBLE);
      }

      if ((camera != null) && (preview != null)) {
        Camera.Parameters cameraParams = camera.getParameters();

        List<Camera.Size> previewSizes = cameraParams.getSupportedPreviewSizes();
        List<Camera.Size> videoSizes = cameraParams.getSupportedVideoSizes();
        if (previewSizes != null) {
          for (Camera.Size size : previewSizes) {
            new StringBuilder().append("Preview sizes: ").append(size.width).append("/").append(size.height);
          }	
        }
        if ((videoSizes != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
          for (Camera.Size size : videoSizes) {
            new StringBuilder().append("Video sizes: ").append(size.width).append("/").append(size.height);
          }
        }

        // Longer side as width and shorter as height, as in the layout listener.
        videoSize = VideoPreview.getOptimalVideoSize(videoSizes, previewSizes, Math.max(preview.getWidth(), preview.getHeight()), Math.min(preview.getWidth(), preview.getHeight()));

        new StringBuilder().append("videoPreview size ").append(preview.getWidth()).append("x").append(preview.getHeight());
        new StringBuilder().append("videoSize ").append(videoSize.width).append("x").append(videoSize.height);

        cameraParams.setPreviewSize(videoSize.width, videoSize.height);

        camera.setParameters(cameraParams);
        preview.setCamera(camera);
        try {
          camera.setPreviewDisplay(preview.getHolder());
          // The preview is restarted here because initializeCamera2 stops or replaces the camera's
          // preview.
          camera.startPreview();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      Toast.makeText(getApplicationContext(), "Front camera not available", Toast.LENGTH_SHORT).show();
    }
  }

  // Leaving the screen while recording ends the clip and delivers it as a normal result; otherwise
  // only the preview stops, and the camera is kept for onResume.
  @Override
protected void onPause()
  {
    super.onPause();
    
    new StringBuilder().append("onPause() = ").append(retainingCamera);
    
    if (orientationListener != null) {
      orientationListener.disable();
    }

    if (recording) {
      stopRecording(false);
    }
    else if (camera != null) {
      camera.stopPreview();
    }
  }

// Maps a cycle index to a flash mode the camera supports, or to an empty string when it does not,
// and updates the button icon. Nothing happens unless a camera is open with id 0. The mode reaches
// the camera here only while recording; otherwise prepareVideoRecorder2 applies it just before
// recording.
@SuppressWarnings("deprecation")
private void setFlashMode(int paramInt)
  {
    try {
      if ((camera != null) && (cameraFacing == 0)) {
        switch (paramInt) { 
        case 0:
          flashMode = (supportsFlashMode("off") ? "off" : "");
          flashButton.setImageResource(R.drawable.flash_off);
          break;
        case 1:
          flashMode = (supportsFlashMode("torch") ? "torch" : "");
          flashButton.setImageResource(R.drawable.flash_torch);
          break;
        default:
          flashMode = (supportsFlashMode("auto") ? "auto" : "");
          flashButton.setImageResource(R.drawable.flash_auto);
        }
        if (recording)
          applyFlashMode();
      }
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

// Reads the static camera directly, so callers must make sure it is open, as setFlashMode does.
// Returns false when the camera reports no flash modes at all.
private static boolean supportsFlashMode(String mode)
  {
    Camera.Parameters params = camera.getParameters();
    List<String> modes = params.getSupportedFlashModes();
    if (modes != null) {
      for (String str : modes) {
        if (str.equals(mode)) {
          return true;
        }
      }
    }
    return false;
  }

  // Builds and prepares a MediaRecorder on the open camera, writing a timestamped .mp4 into a
  // folder chosen by requestingClass, and returns true only after prepare succeeds. The setters
  // follow the order MediaRecorder requires: sources, then output format, then file, size, rates
  // and encoders, and finally preview surface, orientation hint and prepare.
  @SuppressWarnings("deprecation")
private boolean prepareVideoRecorder2()
  {
    new StringBuilder().append("prepareVideoRecorder() = ").append(retainingCamera);
	if (camera != null) {
		// The preview is stopped and the flash applied while the camera is still locked to this
		// process, before unlock hands it over to MediaRecorder.
		camera.stopPreview();
		setFlashMode(flashIndex);
		applyFlashMode();
		try {
			camera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			new StringBuilder().append("Surface texture is unavailable or unsuitable").append(e.getMessage());
			return false;
		}
	}
    mediaRecorder = new MediaRecorder();
    try {
      // Unlocking lets MediaRecorder take the camera. If camera is null, the resulting exception
      // is caught and the check below returns false.
      camera.unlock();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    
    if ((camera == null) || (mediaRecorder == null))
    {
      return false;
    }
    
    mediaRecorder.setCamera(camera);
    mediaRecorder.setOnInfoListener(this);
    mediaRecorder.setVideoSource(1);
    mediaRecorder.setAudioSource(5);
    mediaRecorder.setOutputFormat(2);
    
    File file = null;
    File outputFile = null;
    // Clips for MoodsPostActivity go to Constants.videosDir; all others go to
    // Constants.recordVideosDir.
    if(requestingClass != null && requestingClass.equals("MoodsPostActivity")) {
    	file = new File(Constants.videosDir);
    } else {
        file = new File(Constants.recordVideosDir);
    }
    
    // If the folder is missing and cannot be created, no output file is set and videoPath keeps
    // its earlier value.
    if ((file.exists()) || (file.mkdirs())) {
      String timestamp = Common.getInstance().getTimestamp();
      outputFile = new File(file.getPath() + File.separator + "VID_" + timestamp + ".mp4");
      videoPath = file.getPath() + File.separator + "VID_" + timestamp + ".mp4";
    }
    if (outputFile != null) {
      mediaRecorder.setOutputFile(outputFile.toString());
    }
    // When the 15000 ms cap is reached, MediaRecorder calls onInfo, which stops the recording and
    // returns the clip.
    mediaRecorder.setMaxDuration(maxDuration);
    mediaRecorder.setVideoFrameRate(30);
    
    // The chosen videoSize is capped to 1280x720: 1920x1080 becomes 1280x720, 1080x1920 becomes
    // 720x1280, and 640x480 is used as is. Without a videoSize the recorder uses 720x480, or
    // 320x240 on models whose name contains the listed string. Once high quality is off, it uses
    // 320x240.
    if (highQualityEnabled) {
      if (videoSize != null) {
        if (videoSize.width > 1280)
          mediaRecorder.setVideoSize(1280, 720);
        else if (videoSize.height > 1280) {
          mediaRecorder.setVideoSize(720, 1280);
        }
        else
          mediaRecorder.setVideoSize(videoSize.width, videoSize.height);

        new StringBuilder().append("W :: ").append(videoSize.width).append("H ::").append(videoSize.height);

      }
      else if (!Build.MODEL.contains("S5830"))
      {
        mediaRecorder.setVideoSize(720, 480);
      }
      else {
        mediaRecorder.setVideoSize(320, 240);
      }
    }
    else {
      mediaRecorder.setVideoSize(320, 240);
    }
    
    int width = videoSize != null ? videoSize.width : 0;
    int height = videoSize != null ? videoSize.height : 0;
    
    int cropWidth = videoSize != null ? videoSize.width : 0;
    int cropHeight = videoSize != null ? videoSize.height : 0;

    // Fixed rates: 2.5 Mbit/s video, and mono audio at 44.1 kHz and 96 kbit/s.
    int videoBitRate = 2500000;
      mediaRecorder.setVideoEncodingBitRate(videoBitRate);
      mediaRecorder.setAudioSamplingRate(44100);
      mediaRecorder.setAudioEncodingBitRate(96000);
      mediaRecorder.setAudioChannels(1);
    mediaRecorder.setVideoEncoder(2);
    mediaRecorder.setAudioEncoder(3);

    mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
    try {
      // The hint records the rotation from calculateRotation in video form, which for a
      // front-facing camera skips the mirroring applied to the preview.
      mediaRecorder.setOrientationHint(calculateRotation(degrees, "video"));

      mediaRecorder.prepare();
      return true;
    }
    catch (IllegalStateException e) {
      e.printStackTrace();
      releaseRecorder();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      releaseRecorder();
      return false;
    }
  }

  // Releases and clears the shared camera, except while resultCode is 2. On failure stopRecording
  // releases the camera itself before setting 2, so later calls from onStop or onDestroy find
  // nothing to do until onDestroy resets resultCode.
  @SuppressWarnings("deprecation")
private static void releaseCamera()
  {
    if ((camera != null) && (resultCode != 2)) {
      camera.release();
      camera = null;
    }
  }

  // While recording, back stops the clip but returns it without extras, and resultCode stays
  // unchanged; otherwise back behaves like cancel.
  @Override
public void onBackPressed()
  {
    if (!recording) {
      cancel(cancelView);
      resultCode = 0;
    } else {
      stopRecording(true);
    }
  }

  // Reset before release returns the recorder to idle. The method does nothing when no recorder
  // exists, so lifecycle methods can call it repeatedly.
  private static void releaseRecorder()
  {
    if (mediaRecorder != null) {
      mediaRecorder.reset();
      mediaRecorder.release();

      mediaRecorder = null;
    }
  }

  // Starts the recording animation and a timer that fires every 10 ms on a background thread,
  // adding 10 to the progress bar each time, so the bar reaches 15000 after 15 seconds. The
  // countdown text is updated on the main thread through handler, and only at whole seconds: at
  // progress 3000 it shows "00:" followed by the formatted 12.
  private void startTimer() {
    ((AnimationDrawable)animationView.getDrawable()).start();

    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask()
    {
      @Override
	public void run()
      {
        final int progress = progressBar.getProgress() + 10;
        progressBar.setProgress(progress);
        handler.post(new Runnable()
        {
          @Override
		public void run() {
            if (progress % 1000 == 0) {
              countdownText.setText("00:" + Common.getInstance().formatTwoDigits((15000 - progress) / 1000));
            }
          }
        });
      }
    }
    , 0L, 10L);
  }

  // Converts the snapped screen angle into a rotation for the current camera id. For a
  // front-facing camera (facing 1) it adds the sensor orientation, and for the preview ("camera")
  // it also mirrors the result: orientation 270 at angle 0 gives 270 for video and 90 for the
  // preview. For other cameras it subtracts: orientation 90 at angle 270 gives (360 + 90 - 270) %
  // 360 = 180.
  @SuppressWarnings("deprecation")
private int calculateRotation(int rotation, String cameraOrFlag)
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraFacing, info);
    int mediaRotation = 0;
    if (info.facing == 1) {
      mediaRotation = (info.orientation + rotation) % 360;
      if (cameraOrFlag.equals("camera"))
      {
        mediaRotation = (360 - mediaRotation) % 360;
      }

    }
    else {
      mediaRotation = (360 + (info.orientation - rotation)) % 360;
    }

    return mediaRotation;
  }

  // Stops the recorder and finishes the activity with resultCode and an intent. When paramBoolean
  // is false, the intent gets the clip path under videopath and an encoded thumbnail under
  // thumbnailpath, and resultCode becomes -1 (RESULT_OK); when it is true, nothing is added. If
  // stopping throws, for example because no valid data was recorded, the camera is released,
  // resultCode becomes 2 and the user is asked to retry.
  private void stopRecording(boolean paramBoolean)
  {
    Intent localIntent = new Intent();
    try {
      animationView.clearAnimation();
      mediaRecorder.stop();

      if (!paramBoolean) {
        localIntent.putExtra("videopath", videoPath);
        
        String encodedData = null;
        // For Moods posts the thumbnail is built from the resolved file path through
        // MoodsBitmapUtil; for other callers SmsMmsUtils encodes it.
        if(requestingClass != null && requestingClass.equals("MoodsPostActivity")) {
        	Uri uriFromPath = Uri.fromFile(new File(videoPath));
 		    String moodsPostVideoThumbnailPath = FileUtils.getPath(this, uriFromPath);
 		   encodedData = MoodsBitmapUtil.createThumbnail(moodsPostVideoThumbnailPath, "", -1L);      
        } else {
            encodedData = SmsMmsUtils.getVideoThumbnailEncoded(videoPath);
        }
        localIntent.putExtra("thumbnailpath", encodedData);   
        resultCode = -1;
      }

      MessagesManager.videoCamFromBack = false;

      releaseRecorder();
    } catch (Exception e) {
      e.printStackTrace();
      releaseCamera();
      resultCode = 2;
      Toast.makeText(getApplicationContext(), "No video recorded. Please try again.", Toast.LENGTH_SHORT).show();
    }
    // Cleared even after a failure, so onPause does not try to stop the recording again.
    recording = false;
    setResult(resultCode, localIntent);
    finish();

    // finish only schedules the end of the activity, so these lines still run, and cancelling the
    // timer stops the background ticks.
    progressBar.setProgress(0);
    if (timer != null)
      timer.cancel();
  }

  // Called by the framework when the activity is recreated for a configuration change. Setting
  // retainingCamera here makes onDestroy keep the static camera and recorder for the next
  // instance; no object is passed along.
  @Override
public Object onRetainCustomNonConfigurationInstance()
  {
    new StringBuilder().append("onRetainCustomNonConfigurationInstance() = ").append(retainingCamera);
    retainingCamera = true;
    return null;
  }

  // Only the max-duration event is handled: the clip is kept and returned, as with a manual stop.
  @Override
  public void onInfo(MediaRecorder mr, int what, int extra)
  {
    new StringBuilder().append("onInfo() = ").append(retainingCamera);
    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
      stopRecording(false);
      Toast.makeText(getApplicationContext(), "Time limit has been reached.", Toast.LENGTH_SHORT).show();
    }
  }

  // Unlocks the orientation, then releases the recorder and camera unless the activity is only
  // being recreated for a configuration change. Before API 11, where isChangingConfigurations is
  // unavailable, they are released only when the activity is finishing.
  @Override
protected void onStop() {
    super.onStop();
    
    started2 = false;
    new StringBuilder().append("onStop() = ").append(retainingCamera);
    setRequestedOrientation(-1);
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      if (!isChangingConfigurations()) {
        releaseRecorder();
        releaseCamera();
      }
    } else if (isFinishing()) {
      releaseRecorder();
      releaseCamera();
    }
  }

  // Tears down only when the camera is not retained, and resets the size and the quality choice so
  // the next fresh session starts in high quality.
  @Override
protected void onDestroy()
  {
    super.onDestroy();
    new StringBuilder().append("onDestroy() = ").append(retainingCamera);
    if (!retainingCamera) {
      retainingCamera = false;
      releaseRecorder();
      releaseCamera();
      videoSize = null;
      highQualityEnabled = true;
    }

    // resultCode is reset on every destroy, including one where the camera is retained.
    resultCode = 0;
  }

  // Re-enables the orientation listener, opens or reuses the camera, and reapplies the flash
  // index. When a clip path is already known, its thumbnail is encoded again and the result is not
  // kept.
  @Override
protected void onResume()
  {
    new StringBuilder().append("onResume() = ").append(retainingCamera);
    super.onResume();
    
    if(orientationListener != null)
    {
    	orientationListener.enable();
    }
    
    if(!TextUtils.isEmpty(videoPath)) {
      SmsMmsUtils.getVideoThumbnailEncoded(videoPath);
    }

    initializeCamera2();
    
    setFlashMode(flashIndex);
  }

  @Override
protected void onStart() {
    super.onStart();
    started2 = true;
  }

  // Stores the path, the camera id and the flash state; flashIndex goes under the key flashMode
  // and the mode string under flash.
  @Override
protected void onSaveInstanceState(Bundle outState) { new StringBuilder().append("onSaveInstanceState() = ").append(retainingCamera);
    super.onSaveInstanceState(outState);
    outState.putString("videoPath", videoPath);
    outState.putInt("cameraFacing", cameraFacing);
    outState.putInt("flashMode", flashIndex);
    outState.putString("flash", flashMode);
  }

  // Runs before onResume, so initializeCamera2 and setFlashMode there see the restored camera id
  // and flash index.
  @Override
protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    new StringBuilder().append("onRestoreInstanceState() = ").append(retainingCamera);
    videoPath = savedInstanceState.getString("videoPath");
    cameraFacing = savedInstanceState.getInt("cameraFacing");
    flashIndex = savedInstanceState.getInt("flashMode");
    flashMode = savedInstanceState.getString("flash");
  }
  
  // Handles a configuration change without recreating the activity. It re-inflates the layout and
  // rebinds the views through initViews, sets the preview orientation from the display rotation
  // with the preview form of the calculateRotation formula, and reattaches the camera to the new
  // preview surface.
  @SuppressWarnings("deprecation")
@Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    new StringBuilder().append("onConfigurationChanged() = ").append(retainingCamera);  
    setContentView(R.layout.record_video_moving);
    initViews();
    if ((camera != null) && (preview != null)) {
      Camera cameraObject = camera;
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraFacing, info);

      int rotation = 0;

      rotation = getWindowManager().getDefaultDisplay().getRotation();

      // Display.getRotation reports quarter turns from 0 to 3; 1, for example, becomes 90 degrees.
      switch (rotation) {
      case 0:
        rotation = 0;
        break;
      case 1:
        rotation = 90;
        break;
      case 2:
        rotation = 180;
        break;
      case 3:
        rotation = 270;
        break;
      default:
    	rotation = 0;
    	break;
      }

      int result = 0;

      if (info.facing == 1) {
        result = (rotation + info.orientation) % 360;
        if ("camera".equals("camera")) {
          result = (360 - result) % 360;
        }

      }
      else {
        result = (360 + (info.orientation - rotation)) % 360;
      }

      cameraObject.setDisplayOrientation(result);

      preview.setCamera(camera);
      if (camera != null) {
        try {
          camera.setPreviewDisplay(preview.getHolder());
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  // Pushes flashMode to the camera parameters, returning without change when the device has no
  // flash, no camera is open, or no supported mode was chosen. Errors from setParameters are
  // caught and printed.
  @SuppressWarnings("deprecation")
private void applyFlashMode()
  {
    try {
      if ((!getPackageManager().hasSystemFeature("android.hardware.camera.flash")) || 
        (camera == null) || (flashMode.equals(""))) return;
      Camera.Parameters parameters = camera.getParameters();
      parameters.setFlashMode(flashMode);
      camera.setParameters(parameters);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

}
