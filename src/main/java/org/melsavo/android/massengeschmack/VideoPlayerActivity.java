/*
 * Plays one video stream full screen, taking its address from the launching intent's "url" extra.
 * onCreate builds the view, the MediaController and the system UI hider, and onStart creates the
 * MediaPlayer. Once the TextureView's surface exists, the player is bound to it and prepared in
 * the background behind a progress dialog. onPrepared takes a Wi‑Fi lock and starts playback, size
 * callbacks rescale the view, and completion releases the lock and closes the activity. The
 * activity is both the player's listener and the controller's MediaPlayerControl, so the key
 * handler and the control methods guard against mediaPlayer being null between onStop and onStart.
 */
package org.melsavo.android.massengeschmack;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.melsavo.android.massengeschmack.util.SystemUiHider;

public class VideoPlayerActivity extends Activity
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
					MediaPlayer.OnVideoSizeChangedListener,
					MediaPlayer.OnErrorListener,
					MediaController.MediaPlayerControl,
					TextureView.SurfaceTextureListener {
	private static final String TAG = VideoPlayerActivity.class.getSimpleName();
	private MediaPlayer mediaPlayer = null;
	private Surface playerSurface = null;
	private MediaController myMediaController = null;
	/**
	 * Last reported video dimensions in pixels; both stay zero until onVideoSizeChanged, which
	 * keeps setVideoScaling from scaling.
	 */
	private int videoHeight = 0;
	private int videoWidth = 0;
	private TextureView textureView = null;
	private SystemUiHider mSystemUiHider;
	private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION | SystemUiHider.FLAG_FULLSCREEN;
	private String url = null;
	/**
	 * Duration in milliseconds, cached in onPrepared so the controller reads it without touching
	 * the player; 0 before preparation.
	 */
	private int videoDuration = 0;
	/**
	 * Loading dialog shown while preparing; every path that ends preparation cancels and clears
	 * it.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Held from onPrepared until completion or onStop, so Wi‑Fi stays up while streaming.
	 */
	private WifiManager.WifiLock wifiLock = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Set to true only for the four keys below while a player exists; every other key, and
		// every key after onStop, goes to the default handling.
		boolean retval = false;
		if (mediaPlayer != null) {
			switch ( keyCode ) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					if (mediaPlayer.isPlaying())
						mediaPlayer.pause();
					else
						mediaPlayer.start();
					retval = true;
					break;

				// Jumps 30 000 ms ahead, e.g. from 95 000 to 125 000; this only happens while
				// playing, but the key is consumed either way.
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					if (mediaPlayer.isPlaying()) {
						int curPos = mediaPlayer.getCurrentPosition();
						curPos += 30000;	// plus 30s
						mediaPlayer.seekTo(curPos);
					}
					retval = true;
					break;

				// Toggles the on-screen controller.
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (myMediaController.isShowing())
						myMediaController.hide();
					else
						myMediaController.show();
					retval = true;
					break;

				case KeyEvent.KEYCODE_MEDIA_REWIND:
					if (mediaPlayer.isPlaying()) {
						int curPos = mediaPlayer.getCurrentPosition();
						// Example: at 20 000 ms this gives -10 000, which is clamped to 0 so the
						// seek lands at the start.
						curPos -= 30000;	// minus 30s
						if (curPos < 0)
							curPos = 0;
						mediaPlayer.seekTo(curPos);
					}
					retval = true;
					break;
			}
		}

		return retval || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Creating the player only when absent keeps one player across repeated onStart calls and
		// builds a new one after onStop released the old one.
		if ( mediaPlayer == null ) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnErrorListener(this);

			// Keeps the screen on during playback; the wake mode also holds a bright screen wake
			// lock while the player runs.
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The player is null after this until onStart creates a new one, so the key handling and
		// the controller callbacks below fall back to their null cases.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only pauses; the player and the Wi‑Fi lock are kept until onStop.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( dialog != null ) {
			dialog.cancel();
			dialog = null;
		}

		setContentView(R.layout.activity_video_player);

		textureView = (TextureView)findViewById(R.id.mySurfaceView);
		textureView.setSurfaceTextureListener(this);
		// Any touch on the video brings the controller back and hides the system bars again;
		// returning true consumes the touch.
		textureView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if ( myMediaController != null ) {
					myMediaController.show();
                    mSystemUiHider.hide();
                }
				return true;
			}
		});

		final View controlsView = findViewById(R.id.myControllerAnchor);
		// make the MediaController at the bottom of our window
		myMediaController = new MediaController(this);
		myMediaController.setAnchorView(controlsView);
		// The controller drives playback through this activity's MediaPlayerControl methods, not
		// through the player directly.
		myMediaController.setMediaPlayer(this);

		// explicitly set up the SystemUiHider
		mSystemUiHider = SystemUiHider.getInstance(this, textureView, HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.hide();

		// A missing extras bundle or url key leaves url null, and the surface callback passes that
		// value on to setDataSource.
		try {
			Bundle b = getIntent().getExtras();
			if ( b != null ) {
				Log.i(TAG, "found bundle");
				url = b.getString("url");
				if (url != null)
					Log.i(TAG, String.format("found url %s", url));
			}
		} catch ( Exception xcp ) {
			Log.e(TAG, xcp.getMessage());
			xcp.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.i(TAG, "video finished, returning");
		// Stops and resets the finished player and disables the controller before releasing the
		// Wi‑Fi lock and closing the activity.
		mediaPlayer.stop();
		mediaPlayer.reset();
		myMediaController.setEnabled(false);
		if ( wifiLock != null ) {
			wifiLock.release();
			wifiLock = null;
		}
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.i(TAG, "starting media player");
		// Cached for getDuration; the player reports a valid duration only once it is prepared.
		videoDuration = mediaPlayer.getDuration();
		if ( dialog != null ) {
			dialog.cancel();
			dialog = null;
		}

		WifiManager mgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "mgAppWifiLock");
		wifiLock.acquire();
		// acquire does not throw when the lock is not granted, so the state is checked and only
		// logged; playback starts regardless.
		if ( !wifiLock.isHeld() )
			Log.e(TAG, "wifi wakeLock is NOT held");
		mSystemUiHider.hide();
		mediaPlayer.start();
		myMediaController.setEnabled(true);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
		Log.i(TAG, "surface texture available");

		// An earlier dialog is dismissed first, so only one loading dialog exists at a time.
		if ( dialog != null ) {
			dialog.cancel();
			dialog = null;
		}
		dialog = ProgressDialog.show( this, "", getString(R.string.loading), true );

		try {
			// The Surface wrapping the texture is created once and reused until
			// onSurfaceTextureDestroyed releases it.
			if ( playerSurface == null )
				playerSurface = new Surface(surfaceTexture);
			// reset returns the player to its idle state, which setDataSource requires even when
			// the player was used before.
			mediaPlayer.reset();
			mediaPlayer.setSurface(playerSurface);
			mediaPlayer.setDataSource(url);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation runs in the background and ends in onPrepared or onError.
			mediaPlayer.prepareAsync();
		} catch ( Exception xcp ) {
			// Any failure while configuring the player closes the dialog, shows a generic error
			// and ends the activity.
			if ( dialog != null ) {
				dialog.cancel();
				dialog = null;
			}
			Log.e(TAG, String.format("error starting mediaPlayer: %s", xcp.getMessage()));
			xcp.printStackTrace();
			Toast.makeText(this, getText(R.string.genericError), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Keeps the view at the container's width and scales its height so the frame's aspect ratio
	 * matches the video. Example: a 640x480 video in a 1920x1080 container gives scaleY =
	 * (480*1920)/(640*1080) = 1.333, so the shown height is 1440. A 1280x720 video gives 1.0.
	 */
	private void setVideoScaling() {
		RelativeLayout l = (RelativeLayout)findViewById(R.id.myVideoContainer);
		int w = l.getWidth();
		int h = l.getHeight();

		// Skipped until both video dimensions are known, which avoids dividing by zero.
		if ( videoHeight != 0 && videoWidth != 0 ) {
			float scaleX = 1;
			float scaleY = (videoHeight * w * 1.0f) / (videoWidth * h * 1.0f);
            textureView.setScaleX(scaleX);
            textureView.setScaleY(scaleY);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
		Log.i(TAG, String.format("surfaceChanged: %d / %d", w, h));
		setVideoScaling();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true lets the TextureView release the SurfaceTexture, so the Surface built on
		// it is released here as well.
		if ( playerSurface != null ) {
			playerSurface.release();
			playerSurface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int w, int h) {
		Log.i(TAG, String.format("Video size changed: %d / %d", w, h));
		videoHeight = h;
		videoWidth = w;
		// Recomputed here and on surface size changes, because the scale depends on both the video
		// and the container size.
		setVideoScaling();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Resets the player to idle and closes the loading dialog; returning false reports the
		// error as not handled.
		mediaPlayer.reset();
		if ( dialog != null ) {
			dialog.cancel();
			dialog = null;
		}

		Toast.makeText(this, getText(R.string.genericError), Toast.LENGTH_SHORT).show();
		return false;
	}

	/********** MediaController.MediaPlayerControl **************************/
	@Override
	public void start() {
		if ( mediaPlayer != null )
			mediaPlayer.start();
	}

	@Override
	public void pause() {
		// pause is only called while the player is playing.
		if ( mediaPlayer != null )
			if ( mediaPlayer.isPlaying() )
				mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		// Reads the value cached in onPrepared rather than asking the player.
		return videoDuration;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int position) {
		// Seeks requested by the controller are ignored unless the player is playing.
		if ( mediaPlayer != null )
			if ( mediaPlayer.isPlaying() )
				mediaPlayer.seekTo(position);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer == null ? false : mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering progress is not tracked, so the controller always sees 0.
		return 0;
	}

	@Override
	public boolean canPause() {
		// Pausing is offered whenever a player exists.
		return mediaPlayer != null;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
    public int getAudioSessionId() {return 0;}
}
