/*
 * Tests casting clips to DLNA renderers and the device list's equality and ordering rules. setUp
 * resets statics, starts an ApiServer and two Renderers, points the UPnP control point's search at
 * both renderers through a system property, and binds the UPnP service, since Robolectric binds
 * none by itself; tearDown undoes each step. The first test drives the app from discovery to
 * playback and back to DLNA switched off. The second uses DlnaDevicesAdapter on its own, and the
 * third sends a play to a local HttpServer that drops the connection on Play.
 */
package org.melsavo.android.massengeschmack;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melsavo.android.massengeschmack.dlna.DlnaDevicesAdapter;
import org.melsavo.android.massengeschmack.standin.ApiServer;
import org.melsavo.android.massengeschmack.standin.Renderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DLNA casting against two stand-in renderers on loopback, and the device list's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {

    /**
     * Created in setUp for each test and stopped in tearDown.
     */
    private ApiServer api;
    private Renderer rendererA;
    private Renderer rendererB;
    private ServiceController<AndroidUpnpServiceImpl> upnp;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        api = new ApiServer(0, new File(ApiServer.DATA_FILE)).start();
        AppTestSupport.storeAccount(api.baseUrl(), "demo", "demo-password");
        rendererA = new Renderer("Renderer A", 0, 0).start();
        rendererB = new Renderer("Renderer B", 0, 0).start();
        // The two SSDP addresses joined by a comma, so the control point's search reaches both
        // renderers.
        System.setProperty(ControlPoint.SEARCH_ADDRESS_PROPERTY, rendererA.ssdpAddress() + "," + rendererB.ssdpAddress());

        upnp = AppTestSupport.bindUpnpService();
    }

    @After
    public void tearDown() {
        upnp.destroy();
        rendererA.stop();
        rendererB.stop();
        api.stop();
        // Clearing the property keeps it from reaching tests that run later in the same JVM.
        System.clearProperty(ControlPoint.SEARCH_ADDRESS_PROPERTY);
    }

    /**
     * Reads each item's friendly name in adapter order, so the asserts compare the list as it is
     * shown.
     */
    private static List<String> names(DlnaDevicesAdapter adapter) {
        String[] names = new String[adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((DlnaDevicesAdapter.DeviceItem) adapter.getItem(i)).getFriendlyName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void clipIsSentToTheChosenRendererAndDeviceListFollowsRenderers() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The subsystem can still be null right after setup, so it is checked before its adapter;
        // a count of 3 is the local device plus both renderers.
        AppTestSupport.waitFor("renderers", () -> activity.getDlnaSubsystem() != null
                && activity.getDlnaSubsystem().getDlnaDevicesAdapter().getCount() == 3);
        DlnaDevicesAdapter adapter = activity.getDlnaSubsystem().getDlnaDevicesAdapter();
        List<String> names = names(adapter);
        assertEquals(activity.getString(R.string.localDevice), names.get(0));
        // The local device is always first, but the renderers come in the order they were found,
        // so their two names are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("Renderer A", "Renderer B")), new HashSet<String>(names.subList(1, 3)));

        // the device selector lists them; choose renderer A
        assertTrue(activity.findViewById(R.id.device_selector_button).performClick());
        // The latest ListPopupWindow is the one the selector click opened, and it must show the
        // very adapter the subsystem keeps.
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertSame(adapter, popup.getListView().getAdapter());
        // The position is looked up by name because the two renderers' order varies from run to
        // run.
        int a = names.indexOf("Renderer A");
        popup.getListView().performItemClick(null, a, 0);
        assertEquals("Renderer A", activity.getPlayTargetDevice().getFriendlyName());

        // a tap on a clip sends it there
        AppTestSupport.waitFor("clips", () -> ((GridView) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getView()).getChildCount() > 0);
        GridView grid = (GridView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        String clip = api.baseUrl().replace("/api/v1/", "/files/nk-1-sd.mp4");
        // Renderer A receives SetAVTransportURI with that address and then Play, in this order,
        // and renderer B receives nothing.
        assertEquals(Arrays.asList("SetAVTransportURI " + clip, "Play"), rendererA.actions());
        assertTrue(rendererB.actions().isEmpty());
        assertEquals(activity.getString(R.string.url_sent_to_device), ShadowToast.getTextOfLatestToast());
        // No activity is started, so with a renderer chosen the tap does not open the local
        // player.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a renderer that goes away leaves the list
        rendererB.stop();
        // Stopping renderer B must remove it from the list; the wait covers the removal arriving
        // from another thread.
        AppTestSupport.waitFor("renderer B to leave", () -> adapter.getCount() == 2);
        assertEquals(Arrays.asList(activity.getString(R.string.localDevice), "Renderer A"), names(adapter));

        // DLNA switched off: on the next resume the subsystem stops and the selector hides
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("enableDlna", false).commit();
        // The resume reads enableDlna again; being off, it stops the subsystem, clears the play
        // target and removes the selector, and idle lets the posted work finish.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getDlnaSubsystem());
        assertNull(activity.getPlayTargetDevice());
        assertNull(activity.findViewById(R.id.device_selector_button));
    }

    /**
     * Builds a RemoteDevice with the given UDN and friendly name and one AVTransport service; the
     * test below uses only its identity, its details and that service object.
     */
    private static RemoteDevice device(String udn, String name) throws Exception {
        return new RemoteDevice(new RemoteDeviceIdentity(udn), new DeviceDetails(name, "Maker", "Model"),
                new RemoteService[] { new RemoteService(new UDAServiceType("AVTransport"), new URL("http://127.0.0.1:1/c")) });
    }

    @Test
    public void devicesAreOneByUdnAndLocalEntriesNeverMatch() throws Exception {
        // first and again differ only in the case of their UDN and in name, other has a blank
        // name, and local is an entry built from a name alone.
        RemoteDevice first = device("uuid:ABC", "Living room");
        DlnaDevicesAdapter.DeviceItem known = new DlnaDevicesAdapter.DeviceItem(first, first.getServices()[0]);
        DlnaDevicesAdapter.DeviceItem again = new DlnaDevicesAdapter.DeviceItem(device("uuid:abc", "Renamed"), null);
        DlnaDevicesAdapter.DeviceItem other = new DlnaDevicesAdapter.DeviceItem(device("uuid:def", " "), null);
        DlnaDevicesAdapter.DeviceItem local = new DlnaDevicesAdapter.DeviceItem("This device");

        // Items with the same UDN, compared without regard to case, are equal; a blank friendly
        // name falls back to manufacturer and model, "Maker Model"; two local entries with the
        // same text are still not equal.
        assertEquals(known, again);
        assertNotEquals(known, other);
        assertNotEquals(local, new DlnaDevicesAdapter.DeviceItem("This device"));
        assertEquals("Maker Model", other.getFriendlyName());

        DlnaDevicesAdapter adapter = new DlnaDevicesAdapter();
        // Adding again after known keeps a single entry under the first name, "Living room", so
        // other lands at position 2.
        adapter.addDevice(local);
        adapter.addDevice(known);
        adapter.addDevice(again);
        adapter.addDevice(other);
        assertEquals(Arrays.asList("This device", "Living room", "Maker Model"), names(adapter));
        assertEquals(2, adapter.getItemPosition(other));

        // Removing again takes out the entry added as known, since the two are equal by UDN.
        adapter.removeDevice(again);
        assertEquals(Arrays.asList("This device", "Maker Model"), names(adapter));
    }

    @Test
    public void playThatGetsNoAnswerIsOnlyLogged() throws Exception {
        // a renderer that takes the address, then drops the connection on Play
        final List<String> actions = new ArrayList<String>();
        // Loopback on port 0, so the JDK server takes a free port; a backlog of 0 leaves the
        // system default.
        HttpServer dropping = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        dropping.createContext("/", exchange -> {
            // The SOAPACTION header is quoted, as in
            // "urn:schemas-upnp-org:service:AVTransport:1#Play" in quotes, so the substring keeps
            // the text after '#' and drops the closing quote, giving Play.
            String action = exchange.getRequestHeaders().getFirst("SOAPACTION");
            actions.add(action.substring(action.indexOf('#') + 1, action.length() - 1));
            // Every action but Play gets a 200 with no body, since -1 means no response body; for
            // Play the exchange closes without any response, so the client sees a dropped
            // connection.
            if (!action.contains("#Play")) {
                exchange.sendResponseHeaders(200, -1);
            }
            exchange.close();
        });
        dropping.start();
        try {
            // The app still discovers the renderers, which proves DLNA is running before play is
            // called.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AppTestSupport.waitFor("renderers", () -> activity.getDlnaSubsystem() != null
                    && activity.getDlnaSubsystem().getDlnaDevicesAdapter().getCount() == 3);
            URL control = new URL("http://127.0.0.1:" + dropping.getAddress().getPort() + "/control");

            // Called directly with a RemoteService whose control URL is the dropping server,
            // bypassing the device list.
            activity.getDlnaSubsystem().play(new RemoteService(new UDAServiceType("AVTransport"), control), "http://127.0.0.1/clip.mp4");

            // Both actions reached the server, in this order, and the dropped Play did not throw
            // into the test; only the first two recorded actions are compared.
            assertEquals(Arrays.asList("SetAVTransportURI", "Play"), actions.subList(0, 2));
        } finally {
            // A delay of 0 stops the server at once without waiting for open exchanges.
            dropping.stop(0);
        }
    }
}
