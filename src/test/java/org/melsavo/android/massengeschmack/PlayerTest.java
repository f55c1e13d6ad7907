/*
 * Robolectric tests that follow a tap on the first clip in the grid through to playback in
 * VideoPlayerActivity and AlternateVideoPlayerActivity. setUp starts a local ApiServer, stores an
 * account that points at it and switches DLNA off. It also hooks every MediaPlayer the app
 * creates, so that its shadow turns invalid-state calls into errors and the player is recorded in
 * players. Each test registers the clip's MediaInfo under the clip address before it builds a
 * player activity. It then makes the surface available by hand and advances the main looper clock
 * with idleFor, so that the shadow's scheduled prepare, error and completion events happen.
 */
package org.melsavo.android.massengeschmack;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.MediaController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melsavo.android.massengeschmack.standin.ApiServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both players: a tap in the grid plays the clip on the phone. The stand-in API server gives the
 * clip's address; the media part and the display are the host's (Robolectric's MediaPlayer shadow
 * with the clip registered, and the surface made available as the display would).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Ten minutes in milliseconds. It serves as the MediaInfo duration, with a preparation delay
     * of 0, and as the idle time that carries playback to completion.
     */
    private static final int CLIP_LENGTH = 600000;

    private ApiServer api;
    /**
     * Every MediaPlayer created during one test, in creation order, so the last entry is the one
     * the newest activity uses.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        api = new ApiServer(0, new File(ApiServer.DATA_FILE)).start();
        // The account and clipUrl() are both built from api.baseUrl(), so the tests never depend
        // on a fixed host or port.
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        // With enableDlna false, the tests expect a tap to start one of the on-device player
        // activities; the later asserts check which one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableDlna", false).commit();
        // calls in a state the phone refuses end in onError, as on the phone
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // Recording here is the only way a test can reach a player the activity keeps to
            // itself, as the onVideoSizeChanged call in the alternate-player test needs.
            players.add(player);
        });
    }

    @After
    public void tearDown() {
        // Stops the server, so the next test's setUp can start a fresh one.
        api.stop();
    }

    /**
     * Starts the app, taps the first clip ("Netzkritik 1") and returns the player intent.
     */
    private Intent tapFirstClip() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clips arrive from the server asynchronously, so this polls until the grid shows at least
        // one child before anything is tapped.
        AppTestSupport.waitFor("clips", () -> {
            View grid = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            return ((GridView) grid).getChildCount() > 0;
        });
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The item id comes from the adapter, so the click matches a real tap. Robolectric does
        // not launch the resulting activity; it only records the intent, which the tests then
        // build themselves.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        return shadowOf(activity).getNextStartedActivity();
    }

    private String clipUrl() {
        // For example, a base URL ending in /api/v1/ becomes the same host with
        // /files/nk-1-sd.mp4. This string must equal both the app's "url" extra and the key the
        // MediaInfo is registered under.
        return api.baseUrl().replace("/api/v1/", "/files/nk-1-sd.mp4");
    }

    private static void press(android.app.Activity activity, int keyCode) {
        // Sends both down and up, so the activity sees a full key press whichever action it
        // handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs every task due by then, including
        // the shadow MediaPlayer's timed events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The display makes the player's surface available.
     */
    private static void showTexture(VideoPlayerActivity player) {
        TextureView view = (TextureView) player.findViewById(R.id.mySurfaceView);
        // Calls the listener the activity set, doing what the display would. The texture name 0
        // and the 320x240 size are only what the callback needs to run.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    private static SurfaceView showSurface(AlternateVideoPlayerActivity player) {
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.myAlternateSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated, as when a real surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return surface;
    }

    private static boolean controllerShowing(VideoPlayerActivity player) throws Exception {
        // The controller is a private field with no getter, so it is read by reflection.
        Field f = VideoPlayerActivity.class.getDeclaredField("myMediaController");
        f.setAccessible(true);
        return ((MediaController) f.get(player)).isShowing();
    }

    @Test
    public void tapPlaysSmallestFilmInVideoPlayerWithMediaKeys() throws Exception {
        Intent intent = tapFirstClip();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clipUrl(), intent.getStringExtra("url"));

        // Without registered MediaInfo, ShadowMediaPlayer rejects the data source, so this must
        // come before the activity is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl()), new ShadowMediaPlayer.MediaInfo(CLIP_LENGTH, 0));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        showTexture(player);
        // With a preparation delay of 0, 10 ms is enough for prepare to finish and playback to
        // start.
        idleFor(10);
        assertTrue(player.isPlaying());
        assertEquals(CLIP_LENGTH, player.getDuration());

        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());

        int before = player.getCurrentPosition();
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Runs the tasks the seek posted before the position is read.
        idleFor(0);
        // Fast forward must move exactly 30000 ms ahead of the position read just before.
        assertEquals(before + 30000, player.getCurrentPosition());
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        idleFor(0);
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        idleFor(0);
        // Two rewinds from before + 30000 must end at 0, not at a negative position, so the rewind
        // has to stop at the start of the clip.
        assertEquals(0, player.getCurrentPosition());

        // The starting visibility is read rather than assumed, because DPAD_DOWN only has to
        // toggle it.
        boolean showing = controllerShowing(player);
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(!showing, controllerShowing(player));
        press(player, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(showing, controllerShowing(player));

        // Idling the whole clip length reaches completion, after which the activity must be
        // finishing.
        idleFor(CLIP_LENGTH);
        assertTrue(player.isFinishing());
    }

    @Test
    public void playerErrorShowsGenericError() throws Exception {
        Intent intent = tapFirstClip();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(CLIP_LENGTH, 0);
        // The error fires 1000 ms into playback; the later idleFor(2000) goes past it.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl()), info);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        showTexture(player);

        idleFor(2000);

        assertEquals(player.getString(R.string.genericError), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Partly covered, then back: play goes on. Left, then back with a new display: the clip plays
     * again on a new player.
     */
    @Test
    public void bothPlayersGoOnAfterPauseAndPlayAgainAfterStop() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl()), new ShadowMediaPlayer.MediaInfo(CLIP_LENGTH, 0));
        // Built by hand, since only the "url" extra matters once the tap path has been covered.
        Intent intent = new Intent().putExtra("url", clipUrl());
        ActivityController<VideoPlayerActivity> first = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        showTexture(first.get());
        idleFor(10);
        // The surface stays while paused, so start() must resume the same playback.
        first.pause().resume();
        first.get().start();
        assertTrue(first.get().isPlaying());
        // The texture is destroyed before stop, as the display does when the activity is left. A
        // fresh texture then comes after restart.
        first.get().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        first.pause().stop().restart().resume();
        showTexture(first.get());
        idleFor(10);
        assertTrue(first.get().isPlaying());

        ActivityController<AlternateVideoPlayerActivity> second = Robolectric.buildActivity(AlternateVideoPlayerActivity.class, intent).setup();
        SurfaceView surface = showSurface(second.get());
        idleFor(10);
        second.pause().resume();
        second.get().start();
        assertTrue(second.get().isPlaying());
        second.get().surfaceDestroyed(shadowOf(surface).getFakeSurfaceHolder());
        second.pause().stop().restart().resume();
        showSurface(second.get());
        idleFor(10);
        assertTrue(second.get().isPlaying());
        // Under EMULATE, any call made in a wrong state would end in onError; zero toasts means
        // every lifecycle step kept the players valid.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * The qualifiers give a 1920 by 1080 dp landscape screen. At Robolectric's default mdpi
     * density 1 dp is 1 px, which gives the parent's pixel size asserted below.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land")
    public void alternatePlayerFitsVideoToItsParentAndCloses() throws Exception {
        // This preference makes the tap choose the alternate player, as the next asserts check.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableAlternateVideoPlayer", true).commit();
        Intent intent = tapFirstClip();
        assertEquals(AlternateVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clipUrl(), intent.getStringExtra("url"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clipUrl()), new ShadowMediaPlayer.MediaInfo(CLIP_LENGTH, 0));
        AlternateVideoPlayerActivity player = Robolectric.buildActivity(AlternateVideoPlayerActivity.class, intent).setup().get();
        SurfaceView surface = showSurface(player);
        idleFor(10);
        assertTrue(player.isPlaying());

        View parent = (View) surface.getParent();
        assertEquals(1920, parent.getWidth());
        assertEquals(1080, parent.getHeight());
        // A 640x480 video in a 1920x1080 parent is limited by height: 1080 / 480 = 2.25, so the
        // width is 640 × 2.25 = 1440, which keeps the 4:3 ratio.
        player.onVideoSizeChanged(players.get(players.size() - 1), 640, 480);
        ViewGroup.LayoutParams lp = surface.getLayoutParams();
        assertEquals(1440, lp.width);
        assertEquals(1080, lp.height);

        idleFor(CLIP_LENGTH);
        assertTrue(player.isFinishing());
    }

    @Test
    public void alternatePlayerToastsOnUnplayableAddress() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlternateVideoPlayerActivity.class)
                .putExtra("url", "not a video");
        // setDataSource for this address throws the IOException, so playback fails before any
        // player is prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("not a video"), new java.io.IOException("unplayable"));
        AlternateVideoPlayerActivity player = Robolectric.buildActivity(AlternateVideoPlayerActivity.class, intent).setup().get();
        showSurface(player);

        assertEquals("error playing video", ShadowToast.getTextOfLatestToast());
        // The error only shows a toast; the activity stays open.
        assertFalse(player.isFinishing());
    }
}
