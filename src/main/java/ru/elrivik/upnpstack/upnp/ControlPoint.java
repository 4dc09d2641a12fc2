/*
 * Finds UPnP devices and receives their events. start() opens a socket joined to the SSDP group on
 * port 1900 for NOTIFY, a second socket that sends M-SEARCH and gets the unicast answers, an HTTP
 * server whose port goes into SUBSCRIBE callbacks, and a single-thread executor. Each socket has
 * its own receiver thread. Both receivers take packetLock, so description fetches and listener
 * calls never overlap. The device map has its own lock, so getDevice works from listeners and
 * other threads. stop() closes the sockets and the server, which ends their loops.
 */
package ru.elrivik.upnpstack.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.elrivik.upnpstack.http.HTTPRequest;
import ru.elrivik.upnpstack.http.HTTPResponse;
import ru.elrivik.upnpstack.http.HTTPServer;
import ru.elrivik.upnpstack.upnp.ssdp.SSDPPacket;
import ru.elrivik.upnpstack.util.Debug;
import ru.elrivik.upnpstack.xml.Node;
import unnamed.EventListener;
import unnamed.HttpRequestListener;
import unnamed.NotifyListener;
import unnamed.SearchResponseListener;
import unnamed.ServiceList;
import unnamed.TextUtils;
import unnamed.UdnParser;
import unnamed.XmlParseException;

/**
 * UPnP control point: discovers devices over SSDP, keeps them by UDN, and subscribes to their
 * events (GENA). The network interface is taken from the system property
 * {@code upnpstack.interface} (e.g. "lo"); when unset, the system's default is used.
 * <p>
 * SSDP packets are handled one at a time; a packet is handed to the listeners only once its
 * device has been fetched, so {@link #getDevice(String)} finds it. Events are passed to the
 * event listeners on a separate thread, in arrival order.
 */
public class ControlPoint implements HttpRequestListener {
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final String INTERFACE_PROPERTY = "upnpstack.interface";

    /**
     * Listener lists are iterated over toArray() snapshots, so adding or removing a listener
     * during a dispatch does not disturb it.
     */
    private final Vector searchResponseListeners = new Vector();
    private final Vector notifyListeners = new Vector();
    private final Vector eventListeners = new Vector();
    /**
     * Maps UDN to Device and is guarded by synchronizing on the map itself; stop() empties it.
     */
    private final Map devices = new HashMap();
    /**
     * Held across the HTTP fetches in findOrLoadDevice, so a slow device delays every other SSDP
     * packet.
     */
    private final Object packetLock = new Object();
    private boolean nmprMode;
    /**
     * These four are set by start() and stop() under this object's lock; other threads copy them
     * out under that lock and then use the copy.
     */
    private MulticastSocket notifySocket;
    private MulticastSocket searchSocket;
    private HTTPServer eventServer;
    private ExecutorService eventDispatcher;

    public void addSearchResponseListener(SearchResponseListener listener) {
        searchResponseListeners.add(listener);
    }

    public void removeSearchResponseListener(SearchResponseListener listener) {
        searchResponseListeners.remove(listener);
    }

    public void addNotifyListener(NotifyListener listener) {
        notifyListeners.add(listener);
    }

    public void removeNotifyListener(NotifyListener listener) {
        notifyListeners.remove(listener);
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public void setNMPRMode(boolean mode) {
        nmprMode = mode;
    }

    /**
     * Opens the SSDP sockets and the event server, each served by a daemon thread. Failures are
     * logged; the control point then stays stopped.
     */
    public synchronized void start() {
        // Closing anything from an earlier start first makes the old receiver and server threads
        // exit instead of leaking.
        stop();
        try {
            NetworkInterface networkInterface = getNetworkInterface();
            InetAddress address = getInterfaceAddress(networkInterface);
            InetAddress group = InetAddress.getByName(SSDP_ADDRESS);

            // The socket is created unbound so SO_REUSEADDR can be set before binding port 1900,
            // letting it share that port with other SSDP listeners on the host.
            notifySocket = new MulticastSocket(null);
            notifySocket.setReuseAddress(true);
            notifySocket.bind(new InetSocketAddress(SSDP_PORT));
            if (networkInterface != null) {
                notifySocket.setNetworkInterface(networkInterface);
            }
            // With a null interface the join uses the one set by setNetworkInterface or the system
            // default; the port in the group address is ignored.
            notifySocket.joinGroup(new InetSocketAddress(group, 0), networkInterface);

            // Bound to the interface address on an ephemeral port; a null address binds the
            // wildcard. Devices answer M-SEARCH by unicast to this port.
            searchSocket = new MulticastSocket(new InetSocketAddress(address, 0));
            if (networkInterface != null) {
                searchSocket.setNetworkInterface(networkInterface);
            }

            eventServer = new HTTPServer();
            eventServer.open(address);
            eventServer.addRequestListener(this);
            eventServer.start();

            // One thread keeps events in arrival order; daemon threads do not keep the JVM alive.
            eventDispatcher = Executors.newSingleThreadExecutor(new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "upnp-events");
                    thread.setDaemon(true);
                    return thread;
                }
            });

            // Receivers start last, so a packet listener that calls subscribe finds the event
            // server already open.
            startReceiver(notifySocket, true);
            startReceiver(searchSocket, false);
        } catch (IOException e) {
            Debug.warning(e);
            // Closes whatever was opened before the failing step.
            stop();
        }
    }

    /**
     * Closes the sockets and the event server and forgets the known devices.
     */
    public synchronized void stop() {
        if (notifySocket != null) {
            // Closing the socket makes the blocked receive() throw, which ends that receiver loop.
            notifySocket.close();
            notifySocket = null;
        }
        if (searchSocket != null) {
            searchSocket.close();
            searchSocket = null;
        }
        if (eventServer != null) {
            eventServer.close();
            eventServer = null;
        }
        if (eventDispatcher != null) {
            // Already queued events still run; new submissions are rejected, which
            // httpRequestRecieved catches.
            eventDispatcher.shutdown();
            eventDispatcher = null;
        }
        synchronized (devices) {
            // After a restart each device is fetched again on its next packet.
            devices.clear();
        }
    }

    /**
     * Sends one M-SEARCH for root devices; answers arrive on the search socket's thread.
     */
    public void search() {
        DatagramSocket socket;
        // The send happens outside the lock so a concurrent stop() is not held up by I/O; if
        // stop() closes the socket first, send throws and is logged.
        synchronized (this) {
            socket = searchSocket;
        }
        if (socket == null) {
            return;
        }
        // MX: 1 asks devices to answer within one second. Because it is sent from searchSocket,
        // answers arrive on the "ssdp-search" thread.
        String message = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: upnp:rootdevice\r\n\r\n";
        try {
            byte[] data = message.getBytes("ISO-8859-1");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS),
                    SSDP_PORT));
        } catch (IOException e) {
            Debug.warning(e);
        }
    }

    /**
     * Returns the known device with that UDN (e.g. "uuid:Socket-1_0-221517K0101769"), or null.
     */
    public Device getDevice(String udn) {
        synchronized (devices) {
            return (Device) devices.get(udn);
        }
    }

    /**
     * Subscribes to the service's events; on success the SID is stored in the service.
     *
     * @return true when the device answered 200
     */
    public boolean subscribe(Service service) {
        HTTPServer server;
        synchronized (this) {
            server = eventServer;
        }
        if (server == null) {
            return false;
        }
        try {
            HTTPRequest request = new HTTPRequest("SUBSCRIBE", service.getEventSubURL());
            // Connecting first is needed because CALLBACK uses the local address of this very
            // connection, the one the device can reach. post() reuses the open socket.
            request.connect();
            request.setHeader("CALLBACK", "<http://" + request.getLocalAddress() + ":"
                    + server.getPort() + "/evt>");
            request.setHeader("NT", "upnp:event");
            request.setHeader("TIMEOUT", "Second-1800");
            HTTPResponse response = request.post();
            if (response.getStatusCode() == 200) {
                // The SID is what unsubscribe later sends and what event listeners receive with
                // each event.
                service.setSID(response.getHeaderValue("SID"));
                return true;
            }
        } catch (IOException e) {
            Debug.warning(e);
        }
        // On a non-200 answer or an I/O failure the service's SID is left unchanged.
        return false;
    }

    /**
     * Cancels the subscriptions of all the device's subscribed services.
     */
    public void unsubscribe(Device device) {
        ServiceList services = device.getServiceList();
        for (int i = 0; i < services.size(); i++) {
            Service service = services.getService(i);
            String sid = service.getSID();
            // An empty SID marks a service that is not subscribed.
            if (sid.length() == 0) {
                continue;
            }
            // Cleared before the request, so the service counts as unsubscribed even if
            // UNSUBSCRIBE fails.
            service.setSID("");
            try {
                HTTPRequest request = new HTTPRequest("UNSUBSCRIBE", service.getEventSubURL());
                request.setHeader("SID", sid);
                request.post();
            } catch (IOException e) {
                Debug.warning(e);
            }
        }
    }

    /**
     * Handles an event NOTIFY: answers it, then passes each property to the event listeners.
     */
    public void httpRequestRecieved(HTTPRequest request) {
        // Runs on the event server's thread; any method other than NOTIFY gets 405.
        if (!"NOTIFY".equalsIgnoreCase(request.getMethod())) {
            request.returnResponse(405);
            return;
        }
        final String sid = request.getHeaderValue("SID");
        final long seq = TextUtils.parseLongOrZero(request.getHeaderValue("SEQ"));
        Node propertySet;
        try {
            propertySet = UPnP.getXMLParser().parse(request.getContentInputStream());
        } catch (XmlParseException e) {
            Debug.warning(e);
            request.returnResponse(400);
            return;
        }
        // Answering before dispatch means the device does not wait on listeners.
        request.returnResponse(200);

        ExecutorService dispatcher;
        synchronized (this) {
            dispatcher = eventDispatcher;
        }
        // After stop() the dispatcher is null and the event is dropped, although it was already
        // answered.
        if (dispatcher == null) {
            return;
        }
        // Each child of the property set is a property, and each child of that is one variable.
        // For example, a property holding <Status>1</Status> queues one task with name "Status"
        // and value "1".
        for (int i = 0; i < propertySet.getNNodes(); i++) {
            Node property = propertySet.getNode(i);
            for (int j = 0; j < property.getNNodes(); j++) {
                final String name = property.getNode(j).getName();
                final String value = property.getNode(j).getValue();
                try {
                    dispatcher.execute(new Runnable() {
                        public void run() {
                            fireEvent(sid, seq, name, value);
                        }
                    });
                } catch (RuntimeException e) {
                    Debug.warning(e);
                }
            }
        }
    }

    private void fireEvent(String sid, long seq, String name, String value) {
        Object[] listeners = eventListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            try {
                ((EventListener) listeners[i]).onEvent(sid, seq, name, value);
            } catch (RuntimeException e) {
                // Logging here keeps one failing listener from skipping the listeners after it.
                Debug.warning(e);
            }
        }
    }

    private void startReceiver(final DatagramSocket socket, final boolean multicast) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                receive(socket, multicast);
            }
        }, multicast ? "ssdp-notify" : "ssdp-search");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(DatagramSocket socket, boolean multicast) {
        // One buffer is reused for every datagram; a datagram longer than 4096 bytes is truncated.
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                // close() from stop() lands here and ends the thread.
                break;
            }
            SSDPPacket packet = new SSDPPacket(datagram);
            try {
                // Every datagram on the search socket is handled as a search answer. On the group
                // socket, packets that are not NOTIFY, such as other control points' M-SEARCH, are
                // ignored.
                if (!multicast) {
                    handleSearchResponse(packet);
                } else if (packet.isNotifyRequest()) {
                    handleNotify(packet);
                }
            } catch (RuntimeException e) {
                // Logged so a bad packet does not end the receiver thread.
                Debug.warning(e);
            }
        }
    }

    private void handleSearchResponse(SSDPPacket packet) {
        synchronized (packetLock) {
            // When the device can't be fetched, the listeners are not told about the answer.
            if (findOrLoadDevice(packet) == null) {
                return;
            }
            Object[] listeners = searchResponseListeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                try {
                    ((SearchResponseListener) listeners[i]).onSearchResponse(packet);
                } catch (RuntimeException e) {
                    Debug.warning(e);
                }
            }
        }
    }

    /**
     * An alive for a device that can't be fetched and a byebye for an unknown device are
     * dropped; a byebye forgets the device after the listeners ran.
     */
    private void handleNotify(SSDPPacket packet) {
        synchronized (packetLock) {
            String udn = UdnParser.parse(packet.getUSN());
            // A byebye never triggers a fetch.
            Device device = packet.isByeBye() ? getDevice(udn) : findOrLoadDevice(packet);
            if (device == null) {
                return;
            }
            Object[] listeners = notifyListeners.toArray();
            for (int i = 0; i < listeners.length; i++) {
                try {
                    ((NotifyListener) listeners[i]).onNotify(packet);
                } catch (RuntimeException e) {
                    Debug.warning(e);
                }
            }
            // Removal comes after the listeners so they can still look the device up with
            // getDevice.
            if (packet.isByeBye()) {
                synchronized (devices) {
                    devices.remove(udn);
                }
            }
        }
    }

    /**
     * Returns the packet's device, fetching its description and SCPDs when it is not yet known;
     * null when that fails.
     */
    private Device findOrLoadDevice(SSDPPacket packet) {
        String udn = UdnParser.parse(packet.getUSN());
        Device device = getDevice(udn);
        // The lookup and the put are locked separately, but both callers hold packetLock, so the
        // same device is not fetched twice at once.
        if (device == null) {
            device = loadDevice(packet.getLocation());
            if (device != null) {
                synchronized (devices) {
                    devices.put(udn, device);
                }
            }
        }
        return device;
    }

    private Device loadDevice(String location) {
        try {
            Node deviceNode = fetch(location).getNode("device");
            if (deviceNode == null) {
                return null;
            }
            Device device = new Device(deviceNode, location);
            ServiceList services = device.getServiceList();
            for (int i = 0; i < services.size(); i++) {
                Service service = services.getService(i);
                // If any SCPD fetch fails, the whole device is dropped and not stored, so the next
                // packet for it tries again.
                service.setSCPD(fetch(service.getSCPDURL()));
            }
            return device;
        } catch (IOException e) {
            Debug.warning(e);
        } catch (XmlParseException e) {
            Debug.warning(e);
        }
        return null;
    }

    private static Node fetch(String url) throws IOException, XmlParseException {
        HTTPResponse response = new HTTPRequest("GET", url).post();
        // A non-200 status is turned into an IOException so loadDevice treats it like a network
        // failure.
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.getStatusCode() + " for " + url);
        }
        return UPnP.getXMLParser().parse(response.getContentInputStream());
    }

    /**
     * The interface named by the system property, or null when it is unset.
     */
    private static NetworkInterface getNetworkInterface() throws SocketException {
        String name = System.getProperty(INTERFACE_PROPERTY);
        if (name == null || name.length() == 0) {
            return null;
        }
        NetworkInterface networkInterface = NetworkInterface.getByName(name);
        if (networkInterface == null) {
            // As an IOException this makes start() log the error and stay stopped.
            throw new SocketException("No network interface " + name);
        }
        return networkInterface;
    }

    /**
     * The interface's first IPv4 address, or null (any address) when there is none.
     */
    private static InetAddress getInterfaceAddress(NetworkInterface networkInterface) {
        if (networkInterface != null) {
            Enumeration addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = (InetAddress) addresses.nextElement();
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
        }
        return null;
    }
}
