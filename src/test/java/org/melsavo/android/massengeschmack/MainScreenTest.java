/*
 * Drives the main screen against an ApiServer serving ApiServer.DATA_FILE: the drawer's
 * subscriptions, the clip grid and its refresh, rotation, a feed chosen in the drawer, wrong
 * credentials and failing requests. It also checks the Magazines catalogue and how the backend
 * picks a clip's address. setUp resets statics, starts the server on a free port and switches DLNA
 * off; each test then stores credentials and builds MainActivity or asks for the backend. Answers
 * arrive on other threads, so the tests wait through AppTestSupport.waitFor before asserting, and
 * the helpers read titles straight from the drawer's and grid's adapters.
 */
package org.melsavo.android.massengeschmack;

import android.app.Dialog;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melsavo.android.massengeschmack.backend.IBackend;
import org.melsavo.android.massengeschmack.json.Magazin;
import org.melsavo.android.massengeschmack.standin.ApiServer;
import org.melsavo.android.massengeschmack.util.Magazines;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, a magazine chosen in the drawer, wrong credentials and the magazine catalogue
 * against the stand-in API server, and the backend rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        api = new ApiServer(0, new File(ApiServer.DATA_FILE)).start();
        // DLNA has a test of its own
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enableDlna", false).commit();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    /**
     * Finds the drawer fragment by id and collects each group's Subscription title in adapter
     * order.
     */
    private static List<String> groupTitles(MainActivity activity) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        ExpandableListAdapter adapter = ((ExpandableListView) drawer.getView()).getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((Subscription) adapter.getGroup(i)).getTitle());
        }
        return titles;
    }

    /**
     * The container fragment's view is the GridView that shows the clips.
     */
    private static GridView grid(MainActivity activity) {
        return (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /**
     * Reads the title of every Video in the grid's adapter, not only the rows laid out on screen.
     */
    private static List<String> clipTitles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Video) adapter.getItem(i)).title);
        }
        return titles;
    }

    @Test
    public void drawerListsSubscriptionsAndGridShowsLatestClips() throws Exception {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Four groups: the built-in latest videos entry first, then the three subscriptions the
        // server lists.
        AppTestSupport.waitFor("subscriptions", () -> groupTitles(activity).size() == 4);
        assertEquals(Arrays.asList(activity.getString(R.string.latestVideos), "Bastelstunde", "Netzkritik", "Zeitschau"),
                groupTitles(activity));

        AppTestSupport.waitFor("clips", () -> grid(activity).getAdapter().getCount() == 4);
        GridView grid = grid(activity);
        assertEquals(Arrays.asList("Netzkritik 1", "Zeitschau 2", "Bastelstunde 1", "Zeitschau 1"), clipTitles(grid));
        // The latest dialog is the loading dialog, which must be hidden once the clips are in.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());

        // each row shows title, description and the thumbnail Picasso fetched
        AppTestSupport.waitFor("thumbnails", () -> api.requests().contains("/thumbs/placeholder.png")
                && ((ImageButton) grid(activity).getChildAt(0).findViewById(R.id.previewImageButton)).getDrawable() != null);
        View first = grid.getChildAt(0);
        assertEquals("Netzkritik 1", ((TextView) first.findViewById(R.id.videoTitle)).getText().toString());
        assertEquals("What the net talked about.", ((TextView) first.findViewById(R.id.videoDescription)).getText().toString());

        // a refresh replaces the clips instead of adding them again
        final int[] changes = { 0 };
        // Counts change notifications, so the refresh is seen to finish exactly once.
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        ((PlaylistAdapter) grid.getAdapter()).update();
        // After one change the list still holds the same four titles, so the reloaded clips
        // replaced the old ones instead of being appended to them.
        AppTestSupport.waitFor("the refresh", () -> changes[0] == 1);
        assertEquals(Arrays.asList("Netzkritik 1", "Zeitschau 2", "Bastelstunde 1", "Zeitschau 1"), clipTitles(grid));
    }

    @Test
    public void afterARotationNoLoadingDialogStaysAndATapPlays() throws Exception {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the first load before recreating, so the rotation happens with clips already
        // shown.
        AppTestSupport.waitFor("clips", () -> grid(controller.get()).getAdapter().getCount() == 4);

        // recreate plays a rotation; the new activity loads again, and no dialog from either
        // instance may stay showing.
        controller.recreate();
        MainActivity activity = controller.get();
        AppTestSupport.waitFor("clips", () -> grid(activity).getAdapter().getCount() == 4);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        VideoListFragment fragment = (VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // Calling the fragment's item handler directly with DLNA off must start
        // VideoPlayerActivity.
        fragment.onItemClick(grid(activity), null, 0, 0);
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingASubscriptionShowsItsFeed() throws Exception {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.waitFor("subscriptions", () -> groupTitles(activity).size() == 4);
        ExpandableListView drawer = (ExpandableListView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();

        // With every group collapsed the flat position equals the group index, so position 3 is
        // the fourth group; the drawer's group click listener selects that subscription.
        drawer.performItemClick(null, 3, 3);   // "Zeitschau", pid 1

        // The action bar title becomes the chosen subscription's title.
        assertEquals("Zeitschau", activity.getSupportActionBar().getTitle().toString());
        AppTestSupport.waitFor("feed", () -> grid(activity).getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Zeitschau 2", "Zeitschau 1"), clipTitles(grid(activity)));
        // The feed request sends the pid list as JSON, [1], percent-encoded as %5B1%5D.
        assertTrue(api.requests().contains("/api/v1/?action=getFeed&from=%5B1%5D"));
    }

    @Test
    public void wrongPasswordToastsOncePerRequestAndLeavesListsEmpty() throws Exception {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "wrong");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // One toast for the subscriptions request and one for the main feed; the sleep and idle
        // afterwards give any late answer time to show, so the exact count proves none followed.
        AppTestSupport.waitFor("the answers", () -> ShadowToast.shownToastCount() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // one request without and one with the credentials each, no endless retry
        assertEquals(2, Collections.frequency(api.requests(), "/api/v1/?action=listSubscriptions"));
        assertEquals(2, Collections.frequency(api.requests(), "/api/v1/?action=getMainFeed"));
        // Only the built-in latest entry stays in the drawer, and the grid holds no clips.
        assertEquals(1, groupTitles(activity).size());
        assertEquals(0, grid(activity).getAdapter().getCount());
    }

    @Test
    public void magazinesNumberParentsAndChildren() {
        // getInstance must return the same array on each call; every magazine's id equals its
        // index, every child's id equals its index within mags, and each child points back to its
        // parent.
        Magazin[] magazines = Magazines.getInstance();

        assertSame(magazines, Magazines.getInstance());
        for (int i = 0; i < magazines.length; i++) {
            assertEquals(i, magazines[i].id);
            for (int j = 0; j < magazines[i].mags.size(); j++) {
                assertEquals(j, magazines[i].mags.get(j).id);
                assertSame(magazines[i], magazines[i].mags.get(j).parent);
            }
        }
        // Spot-checks one parent and one child by index against the titles in the catalogue.
        assertEquals("Fernsehkritik-TV", magazines[1].title);
        assertEquals("Postecke", magazines[1].mags.get(2).title);
        assertEquals(2, magazines[1].mags.get(2).id);
    }

    @Test
    public void clipUrlIsTheSmallestFilmWithTiesToTheLaterAndHttpsForProtocolRelative() {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        IBackend backend = MainActivity.getBackend(RuntimeEnvironment.getApplication());
        String host = api.baseUrl().replace("http://", "").replace("/api/v1/", "");

        Video tie = new Video();
        tie.guid = "zs-1";
        // getClipUrl fills enclosure; for zs-1 the smallest films tie in size and the later one,
        // mobile-b, wins.
        backend.getClipUrl(tie);
        assertEquals("http://" + host + "/files/zs-1-mobile-b.mp4", tie.enclosure);

        Video relative = new Video();
        relative.guid = "zs-2";
        backend.getClipUrl(relative);
        // zs-2's film address is protocol-relative, so it gets https.
        assertEquals("https://" + host + "/files/zs-2-sd.mp4", relative.enclosure);
    }

    @Test
    public void failedRequestsCallBackOnceWithAnEmptyList() throws Exception {
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        // Stopping the server before any request makes every call below fail.
        api.stop();
        IBackend backend = MainActivity.getBackend(RuntimeEnvironment.getApplication());
        final List<Object> answers = new ArrayList<Object>();
        IBackend.Callback callback = new IBackend.Callback() {
            @Override
            public void onDataReady(Object o) {
                answers.add(o);
            }
        };

        // Three requests: the magazines, the latest videos (id -1) and one subscription's clips.
        backend.getMagazines(callback);
        backend.getClips(callback, new Subscription(-1, "latest"));
        backend.getClips(callback, new Subscription(3, "Netzkritik"));
        AppTestSupport.waitFor("the answers", () -> answers.size() == 3);
        // After three answers the sleep and idle let any second callback arrive, so the count of
        // exactly three proves each request answered once, each with an empty list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, answers.size());
        for (Object answer : answers) {
            assertTrue(((List<?>) answer).isEmpty());
        }
    }
}
