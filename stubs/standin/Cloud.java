// Stand-in for the plug maker's cloud (api.xbcs.net:8443) and firmware server (fw.xbcs.net:443):
// HTTPS on 127.0.0.1, answering from the homes and Plug objects registered through RemoteAccess.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Cloud {

    public static final int API_PORT = 8443;
    public static final int FIRMWARE_PORT = 443;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern HOME_DEVICES =
            Pattern.compile("/apis/http/device/homeDevices/([^/]+)/remoteDataSynchronization/?");
    private static final Pattern COMMAND = Pattern.compile("<\\s*([A-Za-z_][\\w]*)");

    /** A home: made for the app's DeviceId at its first RemoteAccess, with the plugs registered in it. */
    private static final class Home {
        final String id;
        final String smartKey;
        final List<Plug> plugs = new ArrayList<Plug>();

        Home(String id, String smartKey) {
            this.id = id;
            this.smartKey = smartKey;
        }
    }

    private final int apiPort;
    private final int firmwarePort;
    private final File firmwareFile;
    private final Map<String, Home> homes = new HashMap<String, Home>();
    private final Map<String, Home> homesByDeviceId = new HashMap<String, Home>();
    private final Map<String, Plug> plugsById = new HashMap<String, Plug>();
    private final Map<Plug, Home> homeOfPlug = new HashMap<Plug, Home>();
    private boolean firmwareListAvailable = true;
    private HttpsServer api;
    private HttpsServer firmware;
    private ExecutorService workers;

    /** Ports 8443 and 443; the list from stubs/NewFirmware.txt. */
    public Cloud() {
        this(API_PORT, FIRMWARE_PORT, new File("stubs/NewFirmware.txt"));
    }

    public Cloud(int apiPort, int firmwarePort, File firmwareFile) {
        this.apiPort = apiPort;
        this.firmwarePort = firmwarePort;
        this.firmwareFile = firmwareFile;
    }

    public void start() {
        HttpsConfigurator tls = new HttpsConfigurator(Tls.serverContext());
        ExecutorService pool = Executors.newCachedThreadPool(PlugServer.daemons("standin-cloud-https"));
        HttpsServer newApi = null;
        HttpsServer newFirmware = null;
        try {
            newApi = bind(apiPort, tls, pool);
            newApi.createContext("/", this::handleApi);
            newFirmware = bind(firmwarePort, tls, pool);
            newFirmware.createContext("/", this::handleFirmware);
        } catch (IllegalStateException e) {
            if (newApi != null) {
                newApi.stop(0);
            }
            pool.shutdownNow();
            throw e;
        }
        newApi.start();
        newFirmware.start();
        synchronized (this) {
            api = newApi;
            firmware = newFirmware;
            workers = pool;
        }
    }

    private static HttpsServer bind(int port, HttpsConfigurator tls, ExecutorService pool) {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
            server.setHttpsConfigurator(tls);
            server.setExecutor(pool);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        HttpsServer oldApi;
        HttpsServer oldFirmware;
        ExecutorService oldWorkers;
        synchronized (this) {
            oldApi = api;
            oldFirmware = firmware;
            oldWorkers = workers;
            api = null;
            firmware = null;
            workers = null;
        }
        if (oldApi != null) {
            oldApi.stop(0);
            oldFirmware.stop(0);
            oldWorkers.shutdownNow();
        }
    }

    public synchronized boolean isRunning() {
        return api != null;
    }

    /** false: the firmware server answers 404 for the firmware list. */
    public synchronized void setFirmwareListAvailable(boolean available) {
        firmwareListAvailable = available;
    }

    /**
     * RemoteAccess from a plug: puts it in the home of the app's DeviceId (made, with a random id and
     * key, at that DeviceId's first request) and gives it a plugin id. False when the cloud is down.
     */
    boolean register(Plug plug, String deviceId) {
        String homeId;
        String smartKey;
        String pluginId;
        synchronized (this) {
            if (api == null) {
                return false;
            }
            String owner = deviceId == null ? "" : deviceId;
            Home home = homesByDeviceId.get(owner);
            if (home == null) {
                do {
                    homeId = String.valueOf(1000000 + RANDOM.nextInt(9000000));
                } while (homes.containsKey(homeId));
                home = new Home(homeId, Plug.randomHex(16));
                homes.put(home.id, home);
                homesByDeviceId.put(owner, home);
            }
            Home previous = homeOfPlug.put(plug, home);
            if (previous != null) {
                previous.plugs.remove(plug);
            }
            home.plugs.add(plug);
            pluginId = null;
            for (Map.Entry<String, Plug> entry : plugsById.entrySet()) {
                if (entry.getValue() == plug) {
                    pluginId = entry.getKey();
                }
            }
            while (pluginId == null || (plugsById.containsKey(pluginId) && plugsById.get(pluginId) != plug)) {
                pluginId = String.valueOf(100000 + RANDOM.nextInt(900000));
            }
            plugsById.put(pluginId, plug);
            homeId = home.id;
            smartKey = home.smartKey;
        }
        plug.joinHome(homeId, smartKey, pluginId);
        return true;
    }

    // ---- api.xbcs.net ----

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(PlugServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!exchange.getRequestMethod().equals("POST")) {
                PlugServer.reply(exchange, 405, "text/plain", "POST only");
                return;
            }
            Matcher homeDevices = HOME_DEVICES.matcher(path);
            if (homeDevices.matches()) {
                homeDevices(exchange, homeDevices.group(1), auth);
            } else if (path.equals("/apis/http/plugin/message/") || path.equals("/apis/http/plugin/message")) {
                message(exchange, body, auth, false);
            } else if (path.equals("/apis/http/plugin/upgradeFwVersion")) {
                message(exchange, body, auth, true);
            } else {
                PlugServer.reply(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void homeDevices(HttpExchange exchange, String homeId, String auth) throws IOException {
        List<Plug> plugs;
        String smartKey;
        synchronized (this) {
            Home home = homes.get(homeId);
            plugs = home == null ? null : new ArrayList<Plug>(home.plugs);
            smartKey = home == null ? null : home.smartKey;
        }
        if (plugs == null || !signedWith(auth, smartKey)) {
            PlugServer.reply(exchange, 403, "text/plain", "forbidden");
            return;
        }
        StringBuilder xml = new StringBuilder("<devices>");
        for (Plug plug : plugs) {
            xml.append("<device>")
                .append(element("serialNumber", plug.getSerial()))
                .append(element("friendlyName", plug.getFriendlyName()))
                .append(element("macAddress", plug.getMacAddress()))
                .append(element("pluginId", plug.getPluginId()))
                .append(element("firmwareVersion", plug.getFirmwareVersion()))
                .append(element("modelCode", plug.getModelCode()))
                .append(element("status", plug.isOn() ? "1" : "0"))
                .append(element("fwUpgradeStatus", plug.isFirmwareUpdating() ? "0" : "4"))
                .append("</device>");
        }
        xml.append("</devices>");
        PlugServer.reply(exchange, 200, "application/xml", xml.toString());
    }

    /** plugin/message/ (pluginSetDeviceStatus, changeFriendlyName) and plugin/upgradeFwVersion. */
    private void message(HttpExchange exchange, String body, String auth, boolean upgrade) throws IOException {
        String recipient = Xml.value(body, "recipientId");
        String content = Xml.value(body, "content");
        Plug plug;
        String smartKey;
        synchronized (this) {
            plug = recipient == null ? null : plugsById.get(recipient);
            Home home = plug == null ? null : homeOfPlug.get(plug);
            smartKey = home == null ? null : home.smartKey;
        }
        if (plug == null) {
            PlugServer.reply(exchange, 404, "text/plain", "unknown plugin");
            return;
        }
        if (!signedWith(auth, smartKey)) {
            PlugServer.reply(exchange, 403, "text/plain", "forbidden");
            return;
        }
        Matcher command = COMMAND.matcher(content == null ? "" : content);
        String name = command.find() ? command.group(1) : "";
        // A stopped plug is offline: the command is not applied and the answer shows its unchanged state.
        boolean online = plug.isRunning();
        if (upgrade && name.equals("upgradeFwVersion")) {
            if (online) {
                // Only Plug.startFirmwareUpgrade is called, which sets a flag. No firmware is
                // delivered and the plug's reported version stays the same, unlike a real
                // cloud-ordered upgrade.
                plug.startFirmwareUpgrade();
            }
        } else if (!upgrade && name.equals("pluginSetDeviceStatus")) {
            String status = Xml.value(content, "status");
            if (!"1".equals(status) && !"0".equals(status)) {
                PlugServer.reply(exchange, 400, "text/plain", "bad status");
                return;
            }
            if (online) {
                plug.setState("1".equals(status));
            }
        } else if (!upgrade && name.equals("changeFriendlyName")) {
            String friendlyName = Xml.value(content, "friendlyName");
            if (friendlyName == null || friendlyName.length() == 0) {
                PlugServer.reply(exchange, 400, "text/plain", "no name");
                return;
            }
            if (online) {
                plug.setFriendlyName(friendlyName);
            }
        } else {
            PlugServer.reply(exchange, 400, "text/plain", "unknown command");
            return;
        }
        String xml = "<plugins><plugin>"
                + element("pluginId", plug.getPluginId())
                + element("macAddress", plug.getMacAddress())
                + element("status", plug.isOn() ? "1" : "0")
                + element("friendlyName", plug.getFriendlyName())
                + element("fwUpgradeStatus", plug.isFirmwareUpdating() ? "0" : "4")
                + "</plugin></plugins>";
        PlugServer.reply(exchange, 200, "application/xml", xml);
    }

    /** Checks "SDU deviceId:base64(HmacSHA1(key, deviceId + "\n\n" + t)):t" against the home's key. */
    static boolean signedWith(String header, String smartKey) {
        if (header == null || smartKey == null || !header.startsWith("SDU ")) {
            return false;
        }
        String value = header.substring(4).trim();
        int last = value.lastIndexOf(':');
        int middle = last < 0 ? -1 : value.lastIndexOf(':', last - 1);
        if (middle < 0) {
            return false;
        }
        String deviceId = value.substring(0, middle);
        String signature = value.substring(middle + 1, last);
        String t = value.substring(last + 1);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(smartKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal((deviceId + "\n\n" + t).getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getMimeDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + Xml.escape(value) + "</" + name + ">";
    }

    // ---- fw.xbcs.net ----

    private void handleFirmware(HttpExchange exchange) throws IOException {
        try {
            boolean available;
            synchronized (this) {
                available = firmwareListAvailable;
            }
            if (exchange.getRequestMethod().equals("GET") && available
                    && exchange.getRequestURI().getPath().equals("/wemo/NewFirmware.txt") && firmwareFile.isFile()) {
                PlugServer.reply(exchange, 200, "text/plain",
                        new String(Files.readAllBytes(firmwareFile.toPath()), StandardCharsets.UTF_8));
            } else {
                PlugServer.reply(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }
}
