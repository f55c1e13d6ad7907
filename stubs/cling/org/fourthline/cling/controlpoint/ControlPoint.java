/*
 * Stand-in for the UPnP library's control point (the library is served by no registry here).
 *
 * search() sends an SSDP M-SEARCH, by default to the SSDP multicast group. The system property
 * "ssdp.search.address" (host:port, several separated by commas) sends it to those addresses
 * instead; then nothing goes to a multicast group. Answers are read for mx seconds; each device
 * description is fetched and the device added to the registry. The socket stays open until
 * shutdown(), and a device that sends ssdp:byebye to it is removed from the registry.
 */
package org.fourthline.cling.controlpoint;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.fourthline.cling.model.message.header.UDAServiceTypeHeader;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ControlPoint {

    private static final String TAG = ControlPoint.class.getSimpleName();
    public static final String SEARCH_ADDRESS_PROPERTY = "ssdp.search.address";
    public static final String SSDP_GROUP = "239.255.255.250:1900";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Registry registry;
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<DatagramSocket>();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    /**
     * Returns at once; the search runs on a thread of its own.
     */
    public void search(final UDAServiceTypeHeader header, final int mx) {
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.e(TAG, "search", e);
            return;
        }
        sockets.add(socket);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSearch(socket, header, mx);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        Log.e(TAG, "search", e);
                    }
                } finally {
                    socket.close();
                    sockets.remove(socket);
                }
            }
        }, "ssdp-search");
        t.setDaemon(true);
        t.start();
    }

    public void shutdown() {
        for (DatagramSocket s : sockets) {
            s.close();
        }
    }

    private void runSearch(DatagramSocket socket, UDAServiceTypeHeader header, int mx) throws IOException {
        byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_GROUP + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + mx + "\r\n"
                + "ST: " + header.getString() + "\r\n\r\n").getBytes(UTF8);
        for (String address : System.getProperty(SEARCH_ADDRESS_PROPERTY, SSDP_GROUP).split(",")) {
            String[] hostPort = address.trim().split(":");
            InetSocketAddress target = new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1]));
            socket.send(new DatagramPacket(request, request.length, target));
        }

        long searchEnd = System.currentTimeMillis() + mx * 1000L;
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), UTF8);
            Map<String, String> headers = parseHeaders(message);
            if (message.startsWith("HTTP/1.1 200") && headers.containsKey("LOCATION")
                    && System.currentTimeMillis() < searchEnd) {
                addDevice(headers.get("LOCATION"));
            } else if (message.startsWith("NOTIFY") && "ssdp:byebye".equalsIgnoreCase(headers.get("NTS"))
                    && headers.containsKey("USN")) {
                registry.removeDevice(headers.get("USN").split("::")[0]);
            }
        }
    }

    private static Map<String, String> parseHeaders(String message) {
        Map<String, String> headers = new HashMap<String, String>();
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ENGLISH), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Fetches the device description at location and adds the device it describes.
     */
    private void addDevice(String location) {
        try {
            URL descriptionURL = new URL(location);
            Document doc;
            InputStream in = descriptionURL.openStream();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                doc = factory.newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            Element root = doc.getDocumentElement();
            String base = text(root, "URLBase");
            URL baseURL = base.length() > 0 ? new URL(base) : descriptionURL;

            List<RemoteService> services = new ArrayList<RemoteService>();
            // Matches service elements at any depth, so services of embedded devices are gathered
            // onto one root device; the library keeps embedded devices and their services apart.
            NodeList serviceNodes = root.getElementsByTagNameNS("*", "service");
            for (int i = 0; i < serviceNodes.getLength(); i++) {
                Element s = (Element) serviceNodes.item(i);
                UDAServiceType type = UDAServiceType.valueOf(text(s, "serviceType"));
                if (type != null) {
                    // Only the control URL is kept. Each service's own description is never
                    // fetched, which the library does before it adds a device.
                    services.add(new RemoteService(type, new URL(baseURL, text(s, "controlURL"))));
                }
            }
            RemoteDevice device = new RemoteDevice(
                    new RemoteDeviceIdentity(text(root, "UDN")),
                    new DeviceDetails(text(root, "friendlyName"), text(root, "manufacturer"), text(root, "modelName")),
                    services.toArray(new RemoteService[services.size()]));
            // A description with no UDN is skipped without any log.
            if (device.getIdentity().getUdn().length() > 0) {
                registry.addDevice(device);
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read device description " + location, e);
        }
    }

    /**
     * Trimmed text of the first element of that name below parent, or "".
     */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
