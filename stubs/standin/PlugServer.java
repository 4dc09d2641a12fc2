// Stand-in for a smart plug's UPnP web server: description, SCPDs, SOAP control and GENA eventing
// on 127.0.0.1, answering from the Plug object it serves.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves a plug's UPnP endpoints over HTTP on an ephemeral loopback port, answering from the Plug
 * it wraps. Every request passes through handle, which routes by method and path to the device
 * description, one SCPD per SERVICES row, SOAP control that forwards the action to Plug.invoke, or
 * GENA SUBSCRIBE and UNSUBSCRIBE. Subscriptions live in one map guarded by its own lock.
 * binaryStateChanged and each new basicevent1 subscription queue BinaryState NOTIFY messages on a
 * single event thread, so each subscriber gets its SEQ values in order. start must run before
 * getLocation or any other call, and stop ends both executors and drops all subscriptions.
 */
class PlugServer {

    /** name, serviceType, serviceId, SCPD path, then actions as "Name:in,in:out,out". */
    private static final String[][] SERVICES = {
        {"basicevent1", "urn:Belkin:service:basicevent:1", "urn:Belkin:serviceId:basicevent1", "/eventservice.xml",
            "GetBinaryState::BinaryState", "SetBinaryState:BinaryState:", "ChangeFriendlyName:FriendlyName:FriendlyName"},
        {"metainfo1", "urn:Belkin:service:metainfo:1", "urn:Belkin:serviceId:metainfo1", "/metainfoservice.xml",
            "GetMetaInfo::MetaInfo"},
        {"firmwareupdate1", "urn:Belkin:service:firmwareupdate:1", "urn:Belkin:serviceId:firmwareupdate1",
            "/firmwareupdate.xml",
            "GetFirmwareVersion::FirmwareVersion", "UpdateFirmware:NewFirmwareVersion,ReleaseDate,URL,Signature:status"},
        {"WiFiSetup1", "urn:Belkin:service:WiFiSetup:1", "urn:Belkin:serviceId:WiFiSetup1", "/setupservice.xml",
            "GetApList::ApList", "ConnectHomeNetwork:ssid,auth,password,encrypt,channel:PairingStatus",
            "GetNetworkStatus::NetworkStatus", "CloseSetup::status"},
        {"remoteaccess1", "urn:Belkin:service:remoteaccess:1", "urn:Belkin:serviceId:remoteaccess1",
            "/remoteaccess.xml", "RemoteAccess:DeviceId,DeviceName,dst:homeId,smartprivateKey,statusCode"},
    };

    private static final String EVENTED_SERVICE = "basicevent1";
    private static final String SOAP_ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>%s</s:Body></s:Envelope>";
    private static final int DEFAULT_TIMEOUT = 1800;

    /** One GENA subscription. */
    private static final class Subscription {
        final String sid;
        final String service;
        final String host;
        final int port;
        final String path;
        long expires;
        long nextSeq;

        Subscription(String sid, String service, String host, int port, String path) {
            this.sid = sid;
            this.service = service;
            this.host = host;
            this.port = port;
            this.path = path;
        }
    }

    private final Plug plug;
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();
    private HttpServer http;
    private ExecutorService workers;
    private ExecutorService events;

    PlugServer(Plug plug) {
        this.plug = plug;
    }

    static ThreadFactory daemons(final String name) {
        return new ThreadFactory() {
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 16);
        } catch (IOException e) {
            throw new IllegalStateException("plug stand-in cannot bind", e);
        }
        workers = Executors.newCachedThreadPool(daemons("standin-plug-http-" + plug.getSerial()));
        events = Executors.newSingleThreadExecutor(daemons("standin-plug-events-" + plug.getSerial()));
        http.setExecutor(workers);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    void stop() {
        http.stop(0);
        workers.shutdownNow();
        events.shutdownNow();
        synchronized (subscriptions) {
            subscriptions.clear();
        }
    }

    String getLocation() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/setup.xml";
    }

    int getSubscriberCount() {
        synchronized (subscriptions) {
            pruneExpired();
            int count = 0;
            for (Subscription s : subscriptions.values()) {
                if (s.service.equals(EVENTED_SERVICE)) {
                    count++;
                }
            }
            return count;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/setup.xml")) {
            reply(exchange, 200, "text/xml; charset=\"utf-8\"", description());
            return;
        }
        for (String[] service : SERVICES) {
            if (method.equals("GET") && path.equals(service[3])) {
                reply(exchange, 200, "text/xml; charset=\"utf-8\"", scpd(service));
                return;
            }
            if (method.equals("POST") && path.equals("/upnp/control/" + service[0])) {
                control(exchange, service);
                return;
            }
            if (path.equals("/upnp/event/" + service[0])) {
                if (method.equals("SUBSCRIBE")) {
                    subscribe(exchange, service[0]);
                    return;
                }
                if (method.equals("UNSUBSCRIBE")) {
                    unsubscribe(exchange);
                    return;
                }
            }
        }
        reply(exchange, 404, "text/plain", "not found");
    }

    // ---- description and SCPD ----

    private String description() {
        StringBuilder xml = new StringBuilder();
        boolean meta = plug.describesMetaInfo();
        xml.append("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:Belkin:device-1-0\">\n")
            .append("  <specVersion><major>1</major><minor>0</minor></specVersion>\n  <device>\n")
            .append("    <deviceType>").append(plug.getDeviceType()).append("</deviceType>\n")
            .append("    <friendlyName>").append(Xml.escape(plug.getFriendlyName())).append("</friendlyName>\n")
            .append("    <serialNumber>").append(Xml.escape(plug.getSerial())).append("</serialNumber>\n")
            .append("    <UDN>").append(Xml.escape(plug.getUdn())).append("</UDN>\n")
            .append("    <macAddress>").append(meta ? Xml.escape(plug.getMacAddress()) : "").append("</macAddress>\n")
            .append("    <firmwareVersion>").append(meta ? Xml.escape(plug.getFirmwareVersion()) : "")
            .append("</firmwareVersion>\n    <serviceList>\n");
        for (String[] service : SERVICES) {
            xml.append("      <service>\n")
                .append("        <serviceType>").append(service[1]).append("</serviceType>\n")
                .append("        <serviceId>").append(service[2]).append("</serviceId>\n")
                .append("        <controlURL>/upnp/control/").append(service[0]).append("</controlURL>\n")
                .append("        <eventSubURL>/upnp/event/").append(service[0]).append("</eventSubURL>\n")
                .append("        <SCPDURL>").append(service[3]).append("</SCPDURL>\n")
                .append("      </service>\n");
        }
        xml.append("    </serviceList>\n  </device>\n</root>\n");
        return xml.toString();
    }

    private static String scpd(String[] service) {
        StringBuilder xml = new StringBuilder();
        List<String> variables = new ArrayList<String>();
        xml.append("<?xml version=\"1.0\"?>\n<scpd xmlns=\"urn:Belkin:service-1-0\">\n")
            .append("  <specVersion><major>1</major><minor>0</minor></specVersion>\n  <actionList>\n");
        for (int i = 4; i < service.length; i++) {
            String[] parts = service[i].split(":", -1);
            xml.append("    <action>\n      <name>").append(parts[0]).append("</name>\n      <argumentList>\n");
            for (int direction = 1; direction <= 2; direction++) {
                for (String argument : names(parts[direction])) {
                    xml.append("        <argument><name>").append(argument).append("</name><relatedStateVariable>")
                        .append(argument).append("</relatedStateVariable><direction>")
                        .append(direction == 1 ? "in" : "out").append("</direction></argument>\n");
                    if (!variables.contains(argument)) {
                        variables.add(argument);
                    }
                }
            }
            xml.append("      </argumentList>\n    </action>\n");
        }
        xml.append("  </actionList>\n  <serviceStateTable>\n");
        for (String variable : variables) {
            if (variable.equals("BinaryState")) {
                xml.append("    <stateVariable sendEvents=\"yes\"><name>BinaryState</name><dataType>Boolean</dataType>"
                        + "<defaultValue>0</defaultValue></stateVariable>\n");
            } else {
                xml.append("    <stateVariable sendEvents=\"no\"><name>").append(variable)
                    .append("</name><dataType>string</dataType></stateVariable>\n");
            }
        }
        xml.append("  </serviceStateTable>\n</scpd>\n");
        return xml.toString();
    }

    private static List<String> names(String list) {
        List<String> result = new ArrayList<String>();
        for (String name : list.split(",")) {
            if (name.length() > 0) {
                result.add(name);
            }
        }
        return result;
    }

    // ---- SOAP control ----

    private void control(HttpExchange exchange, String[] service) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
        String action = null;
        if (soapAction != null) {
            soapAction = soapAction.trim().replace("\"", "");
            int hash = soapAction.indexOf('#');
            if (hash >= 0 && soapAction.substring(0, hash).equals(service[1])) {
                action = soapAction.substring(hash + 1);
            }
        }
        String[] declared = null;
        for (int i = 4; action != null && i < service.length; i++) {
            String[] parts = service[i].split(":", -1);
            if (parts[0].equals(action)) {
                declared = parts;
            }
        }
        if (declared == null) {
            fault(exchange, 401, "Invalid Action");
            return;
        }
        String argumentXml = Xml.inner(body, action);
        if (argumentXml == null) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        Map<String, String> in = Xml.children(argumentXml);
        Map<String, String> out;
        try {
            out = plug.invoke(action, in);
        } catch (Plug.ActionException e) {
            fault(exchange, e.code, e.getMessage());
            return;
        }
        StringBuilder response = new StringBuilder();
        response.append("<u:").append(action).append("Response xmlns:u=\"").append(service[1]).append("\">");
        for (Map.Entry<String, String> argument : out.entrySet()) {
            response.append('<').append(argument.getKey()).append('>').append(Xml.escape(argument.getValue()))
                .append("</").append(argument.getKey()).append('>');
        }
        response.append("</u:").append(action).append("Response>");
        reply(exchange, 200, "text/xml; charset=\"utf-8\"", String.format(SOAP_ENVELOPE, response));
    }

    private void fault(HttpExchange exchange, int code, String description) throws IOException {
        String fault = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + Xml.escape(description) + "</errorDescription></UPnPError></detail></s:Fault>";
        reply(exchange, 500, "text/xml; charset=\"utf-8\"", String.format(SOAP_ENVELOPE, fault));
    }

    // ---- GENA ----

    private void subscribe(HttpExchange exchange, String service) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID");
        String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
        String nt = exchange.getRequestHeaders().getFirst("NT");
        long timeout = parseTimeout(exchange.getRequestHeaders().getFirst("TIMEOUT"));
        if (sid != null) {
            if (callback != null || nt != null) {
                reply(exchange, 400, null, "");
                return;
            }
            synchronized (subscriptions) {
                pruneExpired();
                Subscription renewed = subscriptions.get(sid.trim());
                if (renewed == null || !renewed.service.equals(service)) {
                    reply(exchange, 412, null, "");
                    return;
                }
                renewed.expires = expiry(timeout);
            }
            answerSubscription(exchange, sid.trim(), timeout);
            return;
        }
        Subscription created = callback == null || !"upnp:event".equals(nt == null ? null : nt.trim())
                ? null : newSubscription(callback, service);
        if (created == null) {
            reply(exchange, 412, null, "");
            return;
        }
        created.expires = expiry(timeout);
        answerSubscription(exchange, created.sid, timeout);
        exchange.close();
        synchronized (subscriptions) {
            subscriptions.put(created.sid, created);
            if (service.equals(EVENTED_SERVICE)) {
                queueEvent(created, plug.isOn());
            }
        }
    }

    /**
     * Only the first angle-bracketed URL in CALLBACK is used, whereas UPnP eventing lets a
     * subscriber list several for the publisher to try in turn.
     */
    private static Subscription newSubscription(String callback, String service) {
        int open = callback.indexOf('<');
        int close = callback.indexOf('>', open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        try {
            URI uri = new URI(callback.substring(open + 1, close).trim());
            // Events go to loopback callbacks only: nothing leaves the machine.
            if (!"http".equals(uri.getScheme()) || uri.getHost() == null
                    || !InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
                return null;
            }
            String path = uri.getRawPath() == null || uri.getRawPath().length() == 0 ? "/" : uri.getRawPath();
            return new Subscription("uuid:" + UUID.randomUUID(), service, uri.getHost(),
                    uri.getPort() < 0 ? 80 : uri.getPort(), path);
        } catch (Exception e) {
            return null;
        }
    }

    private void answerSubscription(HttpExchange exchange, String sid, long timeout) throws IOException {
        exchange.getResponseHeaders().set("SID", sid);
        exchange.getResponseHeaders().set("TIMEOUT", timeout < 0 ? "infinite" : "Second-" + timeout);
        exchange.getResponseHeaders().set("SERVER", "Unspecified, UPnP/1.0, Unspecified");
        exchange.sendResponseHeaders(200, -1);
    }

    private void unsubscribe(HttpExchange exchange) throws IOException {
        String sid = exchange.getRequestHeaders().getFirst("SID");
        Subscription removed;
        synchronized (subscriptions) {
            removed = sid == null ? null : subscriptions.remove(sid.trim());
        }
        reply(exchange, removed == null ? 412 : 200, null, "");
    }

    private static long parseTimeout(String header) {
        if (header != null) {
            String value = header.trim();
            if (value.equalsIgnoreCase("infinite") || value.equalsIgnoreCase("Second-infinite")) {
                return -1;
            }
            if (value.regionMatches(true, 0, "Second-", 0, 7)) {
                try {
                    return Long.parseLong(value.substring(7).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return DEFAULT_TIMEOUT;
    }

    private static long expiry(long timeout) {
        return timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout * 1000;
    }

    private void pruneExpired() {
        long now = System.currentTimeMillis();
        for (Iterator<Subscription> it = subscriptions.values().iterator(); it.hasNext();) {
            if (it.next().expires < now) {
                it.remove();
            }
        }
    }

    /** Sends the new BinaryState to every basicevent subscriber. */
    void binaryStateChanged(boolean on) {
        synchronized (subscriptions) {
            pruneExpired();
            for (Subscription s : subscriptions.values()) {
                if (s.service.equals(EVENTED_SERVICE)) {
                    queueEvent(s, on);
                }
            }
        }
    }

    /** Called with the subscriptions lock held, so SEQ follows the order of the changes. */
    private void queueEvent(final Subscription s, boolean on) {
        final long seq = s.nextSeq++;
        final String body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><BinaryState>"
                + (on ? "1" : "0") + "</BinaryState></e:property></e:propertyset>";
        try {
            events.execute(() -> deliver(s, seq, body));
        } catch (java.util.concurrent.RejectedExecutionException stopped) {
            // the plug is stopping
        }
    }

    private void deliver(Subscription s, long seq, String body) {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String head = "NOTIFY " + s.path + " HTTP/1.1\r\n"
                + "HOST: " + s.host + ":" + s.port + "\r\n"
                + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                + "CONTENT-LENGTH: " + content.length + "\r\n"
                + "NT: upnp:event\r\n"
                + "NTS: upnp:propchange\r\n"
                + "SID: " + s.sid + "\r\n"
                + "SEQ: " + seq + "\r\n"
                + "CONNECTION: close\r\n\r\n";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(s.host), s.port), 5000);
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
            // Wait for the status line, so events reach the control point one at a time.
            InputStream in = socket.getInputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                // skip
            }
        } catch (IOException e) {
            // The control point is gone: drop its subscription.
            synchronized (subscriptions) {
                subscriptions.remove(s.sid);
            }
        }
    }

    // ---- plumbing ----

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            data.write(buffer, 0, n);
        }
        return data.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.flush();
        }
    }
}
