/*
 * Stand-in for a DLNA media renderer (a device that can't be had here). It answers SSDP M-SEARCH
 * for AVTransport on its UDP port with the address of its device description, serves that
 * description and an AVTransport control URL on its HTTP port, takes SetAVTransportURI and then
 * Play (Play with no URI set is refused with a SOAP fault), prints what it plays, and sends
 * ssdp:byebye to the control points that searched it when it stops. Only loopback is used.
 *
 * Run on its own: Renderer NAME SSDP_PORT HTTP_PORT
 */
package org.melsavo.android.massengeschmack.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Renderer {

    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";

    private final String name;
    private final String udn;
    private final DatagramSocket ssdp;
    private final HttpServer http;
    private final Set<SocketAddress> controlPoints = Collections.synchronizedSet(new LinkedHashSet<SocketAddress>());
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    private volatile String currentUri = null;

    public Renderer(String name, int ssdpPort, int httpPort) throws IOException {
        this.name = name;
        this.udn = "uuid:" + UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ssdp = new DatagramSocket(new InetSocketAddress(loopback, ssdpPort));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/description.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, description());
            }
        });
        http.createContext("/AVTransport/control", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                control(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        final Renderer renderer = new Renderer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(renderer::stop));
        System.out.println("Renderer " + args[0] + " answers SSDP at 127.0.0.1:" + args[1]);
    }

    public Renderer start() {
        http.start();
        Thread t = new Thread(this::answerSearches, "renderer-ssdp-" + name);
        t.setDaemon(true);
        t.start();
        return this;
    }

    /**
     * Sends ssdp:byebye to every control point that searched this renderer, then closes.
     */
    public void stop() {
        byte[] byebye = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + AV_TRANSPORT
                + "\r\nNTS: ssdp:byebye\r\nUSN: " + udn + "::" + AV_TRANSPORT + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        synchronized (controlPoints) {
            for (SocketAddress cp : controlPoints) {
                try {
                    ssdp.send(new DatagramPacket(byebye, byebye.length, cp));
                } catch (IOException e) {
                    System.err.println("Renderer " + name + ": byebye to " + cp + " failed: " + e);
                }
            }
        }
        ssdp.close();
        http.stop(0);
    }

    /**
     * Where a control point sends its M-SEARCH for this renderer, as host:port.
     */
    public String ssdpAddress() {
        return "127.0.0.1:" + ssdp.getLocalPort();
    }

    /**
     * The actions received so far, e.g. "SetAVTransportURI http://..." and "Play".
     */
    public List<String> actions() {
        return new ArrayList<String>(actions);
    }

    private void answerSearches() {
        byte[] buffer = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                String st = header(message, "ST");
                // Only an ST of AVTransport or ssdp:all gets an answer, and ssdp:all gets just the
                // single AVTransport response. A UPnP device also answers upnp:rootdevice and its
                // device type, and for ssdp:all sends one response per target.
                if (message.startsWith("M-SEARCH") && (AV_TRANSPORT.equals(st) || "ssdp:all".equals(st))) {
                    controlPoints.add(packet.getSocketAddress());
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                            + "LOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/description.xml\r\n"
                            + "SERVER: Java/1 UPnP/1.0 StandInRenderer/1\r\n"
                            + "ST: " + AV_TRANSPORT + "\r\nUSN: " + udn + "::" + AV_TRANSPORT + "\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!ssdp.isClosed()) {
                    System.err.println("Renderer " + name + ": " + e);
                }
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private String description() {
        // The description advertises SCPD and event URLs, but no context serves them, so the HTTP
        // server answers both with 404. A real renderer serves its service description there and
        // takes event subscriptions.
        return "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + escape(name) + "</friendlyName>"
                + "<manufacturer>Stand-in</manufacturer><modelName>Renderer</modelName>"
                + "<UDN>" + udn + "</UDN>"
                + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<SCPDURL>/AVTransport/scpd.xml</SCPDURL>"
                + "<controlURL>/AVTransport/control</controlURL>"
                + "<eventSubURL>/AVTransport/event</eventSubURL>"
                + "</service></serviceList></device></root>";
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        Document body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            body = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        // InstanceID is never read, and only SetAVTransportURI and Play are handled. Every other
        // AVTransport action is refused with error 401, including ones UPnP AV requires, such as
        // Stop and GetTransportInfo.
        if (action.equals("SetAVTransportURI")) {
            NodeList uri = body.getElementsByTagNameNS("*", "CurrentURI");
            if (uri.getLength() == 0) {
                fault(exchange, 402, "Invalid Args");
                return;
            }
            currentUri = uri.item(0).getTextContent();
            actions.add(action + " " + currentUri);
        } else if (action.equals("Play")) {
            if (currentUri == null) {
                fault(exchange, 701, "Transition not available");
                return;
            }
            actions.add(action);
            System.out.println("Renderer " + name + " plays " + currentUri);
        } else {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        send(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/></s:Body></s:Envelope>");
    }

    private static void fault(HttpExchange exchange, int upnpError, String description) throws IOException {
        send(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + upnpError + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError>"
                + "</detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
