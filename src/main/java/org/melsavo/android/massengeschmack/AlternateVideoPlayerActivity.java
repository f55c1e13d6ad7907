/*
 * Plays a video streamed from the URL passed as the intent extra "url" on a SurfaceView, with a
 * MediaController that drives the player through the MediaPlayerControl methods below. onCreate
 * reads the URL and wires up the views, and onStart creates and resets the player. surfaceCreated
 * then attaches the display and starts asynchronous preparation, and onPrepared takes a Wi-Fi lock
 * and starts playback. onCompletion stops playback, releases the lock and finishes the activity,
 * while onStop releases the player. Video size changes, surface changes and orientation changes
 * each feed setSurfaceSize, which fits the surface to the video's aspect ratio inside its parent
 * view.
 */
package org.melsavo.android.massengeschmack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import org.melsavo.android.massengeschmack.util.SystemUiHider;

public class AlternateVideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, 
					MediaPlayer.OnCompletionListener, MediaController.MediaPlayerControl,
					SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener {

	private static final String TAG = AlternateVideoPlayerActivity.class.getSimpleName();
	private MediaPlayer mediaPlayer = null;
	private WifiManager.WifiLock wifiLock = null;
	private String url = null;
	private MediaController myMediaController = null;
	private SystemUiHider mSystemUiHider = null;
	private int videoDuration = 0;
	private ProgressDialog dialog = null;
	private SurfaceView surfaceView = null;
	/**
	 * Video dimensions from onVideoSizeChanged. They stay 0 until the player reports them, and
	 * setSurfaceSize does nothing while either is 0.
	 */
	private int vW = 0;
	private int vH = 0;
	private int sW = 0;
	private int sH = 0;
	/**
	 * Last size applied to the surface, compared in setSurfaceSize so that an unchanged result is
	 * not set again.
	 */
	private int prevSW = 0;
	private int prevSH = 0;
	private boolean isLandscape = true;
	/**
	 * Once true, isLandscape comes from onConfigurationChanged or from the first guess in
	 * setSurfaceSize, and is no longer inferred from the container shape.
	 */
	private boolean orientationDetected = false;
	private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION | SystemUiHider.FLAG_FULLSCREEN; 

	/**
	 * Releases the player and the Wi-Fi lock. Until onStart creates a new one mediaPlayer is null,
	 * which is why the MediaPlayerControl methods check for null.
	 */
	protected void onStop() {
	    super.onStop();
		
	    if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	    
	    if (wifiLock != null) {
	    	wifiLock.release();
	    	wifiLock = null;
	    }
	}
	
	/**
	 * Pauses rather than stops, because a stopped MediaPlayer has to be prepared again before
	 * start() can resume it.
	 */
	protected void onPause() {
		super.onPause();
		
		if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
			mediaPlayer.pause();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alternate_video_player);	    
		
		surfaceView = (SurfaceView)findViewById(R.id.myAlternateSurfaceView);		
		// The callback is registered before onStart creates the player. surfaceCreated only
		// arrives after that, so mediaPlayer exists by then.
		surfaceView.getHolder().addCallback(this);
		
		mSystemUiHider = SystemUiHider.getInstance(this, surfaceView, HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.hide();
		
		myMediaController = new MediaController(this);		
		myMediaController.setAnchorView(findViewById(R.id.myControllerAnchor));
		myMediaController.setMediaPlayer(this);
		
		try {
			Bundle b = this.getIntent().getExtras();
			if (b != null) {
				Log.i(TAG, "found bundle");
				url = b.getString("url");
				if (url != null)
					Log.i(TAG, String.format("found url %s", url));
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("%s", e.getMessage()));
			e.printStackTrace();
		}
		
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	if (myMediaController != null) {
		    		myMediaController.show();
		    		mSystemUiHider.hide();
		    	}
		        // return true so that the event will not be passed on
		        // to the mediacontroller 
		        return true;
		    }
		});
	}
	
	/**
	 * Creates the player on the first start and again after onStop released it.
	 */
	protected void onStart() {
		super.onStart();
		
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			// While playing, the player holds a wake lock that keeps the screen on and bright,
			// which needs the WAKE_LOCK permission.
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
		}
		
		// reset puts the player into the idle state, the only state in which setDataSource in
		// surfaceCreated is accepted.
		mediaPlayer.reset();
	}

	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "starting media player");	
		// Cached once here and returned by getDuration, so the controller sees 0 until preparation
		// finishes.
		videoDuration = mediaPlayer.getDuration();
		
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
		
		WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// A full Wi-Fi lock keeps the radio active while the stream plays; it is released in
		// onCompletion or onStop.
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mgAppWifiLock");
		wifiLock.acquire();
		if (wifiLock.isHeld() != true) {
			Log.e(TAG, "wifi wakeLock is NOT held");
		}
		mSystemUiHider.hide();
		mediaPlayer.start();
		myMediaController.setEnabled(true);
	}

	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "video finished, returning");
		// stop then reset returns the player to idle. finish ends the activity, and the lifecycle
		// then reaches onStop, which releases the player.
		mediaPlayer.stop();
		mediaPlayer.reset();
		myMediaController.setEnabled(false);
		// release wifi lock
		if (wifiLock != null) {
	    	wifiLock.release();
	    	wifiLock = null;
	    }
		finish();
	}

	///// MediaController.MediaPlayerControl /////
	
	public void start() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying() == true)
			mediaPlayer.pause();
	}

	public int getDuration() {
		return videoDuration;
	}

	public int getCurrentPosition() {
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	/**
	 * Seek requests are applied only while the player is playing; while it is paused the request
	 * is ignored.
	 */
	public void seekTo(int pos) {
		if (mediaPlayer != null && mediaPlayer.isPlaying() == true)
			mediaPlayer.seekTo(pos);
	}

	public boolean isPlaying() {
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}

	/**
	 * Reporting 0 means the controller shows no buffered range.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return mediaPlayer != null;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(TAG, "surface created");
		
		if (mediaPlayer != null) {
			// Attaching the display before preparing gives the video a target, and
			// setScreenOnWhilePlaying keeps the screen on through the surface holder.
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setScreenOnWhilePlaying(true);
		}
		try {
			Log.i(TAG, String.format("set video url: %s", url));
			// prepareAsync returns at once and playback continues in onPrepared. Any exception
			// thrown here is only logged and shown as a toast, leaving the player unprepared.
			mediaPlayer.setDataSource(url);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, String.format("%s", e.getMessage()));
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "error playing video", Toast.LENGTH_SHORT).show();
		}
	}

	public void onConfigurationChanged(Configuration newConfig){
	    Log.i(TAG, "configuration changed");
		super.onConfigurationChanged(newConfig);
	    // Records the orientation from the configuration, so setSurfaceSize no longer has to guess
	    // it from the container's shape.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	Log.i(TAG, "landscape");
	    	isLandscape = true;
	    	orientationDetected = true;
	    } else {
	    	Log.i(TAG, "portrait");
	    	isLandscape = false;
	    	orientationDetected = true;
	    }
	    setSurfaceSize();
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(TAG, String.format("surface changed: %d / %d", width, height));
		sW = width;
		sH = height;
		// Each surface change reapplies the fit, with the container size measured again inside
		// setSurfaceSize.
		setSurfaceSize();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(TAG, "surface destroyed");
		if (mediaPlayer != null) {
			// Clears the display so the player no longer refers to the destroyed surface.
			mediaPlayer.setDisplay(null);			
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i(TAG, String.format("video size changed: %d / %d", width, height));
		vW = width;
		vH = height;

		setSurfaceSize();
	}
	
	private void setSurfaceSize() {
		// Until the player exists and the video size is known, there is no aspect ratio to fit.
		if (mediaPlayer == null || vH == 0 || vW == 0)
			return;

        float videoWidth = vW;
        float videoHeight = vH;
        View v = (View) surfaceView.getParent();
        float containerWidth = v.getWidth();
        float containerHeight = v.getHeight();
        
        Log.i(TAG, String.format("container size: %f / %f", containerWidth, containerHeight));
        
        // Before any configuration change, the first call guesses the orientation from the
        // parent's shape: wider than tall counts as landscape.
        if (orientationDetected == false) {
	        if (containerWidth > containerHeight)
	        	isLandscape = true;
	        else
	        	isLandscape = false;
	        orientationDetected = true;
	        Log.i(TAG, String.format("orientation detected: %s", isLandscape? "landscape" : "portrait"));
        }
        
        // The swap makes the longer side the width in landscape and the height in portrait,
        // whichever way the parent's measured size happens to be oriented.
        if (isLandscape == true) {        
        	if (containerHeight > containerWidth) {
        		// swap
        		float tmp = containerWidth;
        		containerWidth = containerHeight;
        		containerHeight = tmp;        		
        	}
        } else {
        	if (containerHeight < containerWidth) {
        		// swap
        		float tmp = containerWidth;
        		containerWidth = containerHeight;
        		containerHeight = tmp;        		
        	}
        }
        
        Log.i(TAG, String.format("corrected container size: %f / %f", containerWidth, containerHeight));

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) containerWidth;
        // Fits to the container width first. For example, a 1280x720 video in a 1920x1080
        // container gives 1920x1080, and in a portrait 1080x1920 container gives 1080x607.
        lp.height = (int) (containerWidth * (videoHeight / videoWidth));
        // For example, a 720x1280 video in a 1920x1080 container would be 3413 tall, so it becomes
        // 607x1080 instead.
        if (lp.height > containerHeight) {
        	// too tall for the container, fit to its height instead
        	lp.width = (int) (containerHeight * (videoWidth / videoHeight));
        	lp.height = (int) containerHeight;
        }
        // Setting layout params requests a new layout, so they are only set when the computed size
        // differs from the last one.
        if (prevSH != lp.height || prevSW != lp.width) {
      	    Log.i(TAG, String.format("surface size: %d / %d", lp.width, lp.height));
      	    prevSW = lp.width;
      	    prevSH = lp.height;
      	    surfaceView.setLayoutParams(lp);
        }
	}
}
