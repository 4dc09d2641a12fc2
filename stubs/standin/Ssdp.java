// Stand-in for a smart plug's SSDP side: answers M-SEARCH and announces alive/byebye on the
// multicast group 239.255.255.250:1900, joined on the loopback interface only.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers M-SEARCH for this plug, sending one alive on start and one byebye on stop. It listens
 * through a reuse-address socket joined on loopback and sends through a second socket bound to
 * 127.0.0.1.
 */
class Ssdp implements Runnable {

    private static final String GROUP = "239.255.255.250";
    private static final int PORT = 1900;

    private final Plug plug;
    private final String location;
    private MulticastSocket socket;
    private MulticastSocket sender;
    private InetSocketAddress group;
    private NetworkInterface lo;
    private Thread thread;

    Ssdp(Plug plug, String location) {
        this.plug = plug;
        this.location = location;
    }

    static NetworkInterface loopback() throws IOException {
        String name = System.getProperty("upnpstack.interface", "lo");
        NetworkInterface nif = NetworkInterface.getByName(name);
        if (nif == null || !nif.isLoopback()) {
            // Only a loopback interface will do: no traffic may leave the machine.
            throw new IOException("no loopback interface named " + name);
        }
        return nif;
    }

    void start() {
        try {
            lo = loopback();
            group = new InetSocketAddress(InetAddress.getByName(GROUP), PORT);
            // Receives on the group address only (no unicast from elsewhere); several plugs and the
            // app share port 1900 through reuse address.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(group);
            socket.joinGroup(new InetSocketAddress(group.getAddress(), 0), lo);
            // Sends from 127.0.0.1 out of lo.
            sender = new MulticastSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            sender.setNetworkInterface(lo);
            sender.setTimeToLive(1);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            if (sender != null) {
                sender.close();
            }
            throw new IllegalStateException("SSDP stand-in cannot join " + GROUP + " on lo", e);
        }
        thread = new Thread(this, "standin-ssdp-" + plug.getSerial());
        thread.setDaemon(true);
        thread.start();
        // A single root-device alive is sent and never repeated, whereas UPnP devices re-advertise
        // before max-age runs out.
        send(notify("ssdp:alive"), group);
    }

    void stop() {
        send(notify("ssdp:byebye"), group);
        try {
            socket.leaveGroup(new InetSocketAddress(group.getAddress(), 0), lo);
        } catch (IOException ignored) {
        }
        socket.close();
        sender.close();
        thread.interrupt();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (!message.startsWith("M-SEARCH") || !"\"ssdp:discover\"".equals(header(message, "MAN"))) {
                continue;
            }
            String st = header(message, "ST");
            String answerSt = answerTo(st);
            // Replies go only to loopback senders.
            if (answerSt != null && packet.getAddress().isLoopbackAddress()) {
                // Replies at once, ignoring MX, with one root-device answer even for ssdp:all,
                // where UPnP waits a random delay and answers per device and service.
                send(response(answerSt), packet.getSocketAddress());
            }
        }
    }

    /** The ST to answer with, or null when the search is not for this plug. */
    private String answerTo(String st) {
        if (st == null) {
            return null;
        }
        if (st.equals("ssdp:all") || st.equals("upnp:rootdevice")) {
            return "upnp:rootdevice";
        }
        if (st.equals(plug.getDeviceType()) || st.equals(plug.getUdn())) {
            return st;
        }
        return null;
    }

    private String usn(String st) {
        return st.equals(plug.getUdn()) ? st : plug.getUdn() + "::" + st;
    }

    private String response(String st) {
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + location + "\r\n"
                + "SERVER: Unspecified, UPnP/1.0, Unspecified\r\n"
                + "ST: " + st + "\r\n"
                + "USN: " + usn(st) + "\r\n\r\n";
    }

    private String notify(String nts) {
        return "NOTIFY * HTTP/1.1\r\n"
                + "HOST: " + GROUP + ":" + PORT + "\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "LOCATION: " + location + "\r\n"
                + "NT: upnp:rootdevice\r\n"
                + "NTS: " + nts + "\r\n"
                + "SERVER: Unspecified, UPnP/1.0, Unspecified\r\n"
                + "USN: " + usn("upnp:rootdevice") + "\r\n\r\n";
    }

    private void send(String message, SocketAddress to) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            sender.send(new DatagramPacket(data, data.length, to));
        } catch (IOException ignored) {
            // a lost datagram is what SSDP expects now and then
        }
    }

    /** Value of a header, names compared ignoring case; null when absent. */
    static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
