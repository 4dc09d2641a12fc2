// Stand-in for a smart plug (a socket or light switch): its state and UPnP actions,
// served over HTTP (PlugServer) and announced over SSDP (Ssdp) on the loopback interface.
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Plug {

    public static final String SOCKET = "urn:Belkin:device:controllee:1";
    public static final String LIGHT_SWITCH = "urn:Belkin:device:lightswitch:1";
    public static final String DEFAULT_FIRMWARE = "WeMo_WW_2.00.11057.PVT-OWRT-SNS";

    /** A Wi-Fi network the plug sees; encrypt is "NONE" for an open network. */
    public static final class Network {
        final String ssid;
        final int channel;
        final int signal;
        final String auth;
        final String encrypt;

        Network(String ssid, int channel, int signal, String auth, String encrypt) {
            this.ssid = ssid;
            this.channel = channel;
            this.signal = signal;
            this.auth = auth;
            this.encrypt = encrypt;
        }
    }

    /** A failed action: answered as a SOAP fault with this UPnP error code. */
    static final class ActionException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ActionException(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String deviceType;
    private final String serial;
    private final String macAddress;
    private final String firmwareVersion;
    private String friendlyName;
    private boolean on;
    private boolean describesMetaInfo = true;
    private final List<Network> networks = new ArrayList<Network>();
    private final Set<String> refused = new HashSet<String>();

    private String connectedSsid;
    private int statusPolls;
    private boolean setupClosed;

    private String updateFirmwareVersion;
    private boolean firmwareUpdating;

    private Cloud cloud;
    private String homeId;
    private String smartKey;
    private String pluginId;

    private PlugServer server;
    private Ssdp ssdp;

    public Plug(String deviceType, String friendlyName, String serial, String macAddress,
            String firmwareVersion, boolean on) {
        if (!SOCKET.equals(deviceType) && !LIGHT_SWITCH.equals(deviceType)) {
            throw new IllegalArgumentException("unknown device type " + deviceType);
        }
        this.deviceType = deviceType;
        this.friendlyName = friendlyName;
        this.serial = serial;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.on = on;
    }

    public Plug(String deviceType, String friendlyName, String serial, String macAddress) {
        this(deviceType, friendlyName, serial, macAddress, DEFAULT_FIRMWARE, false);
    }

    // ---- configuration ----

    /** Adds a network the plug sees (GetApList, GetNetworkStatus). */
    public synchronized Plug addNetwork(String ssid, int channel, int signal, String auth, String encrypt) {
        networks.add(new Network(ssid, channel, signal, auth, encrypt));
        return this;
    }

    /** Whether the description carries macAddress and firmwareVersion (else they are empty). */
    public synchronized Plug setDescribesMetaInfo(boolean describes) {
        describesMetaInfo = describes;
        return this;
    }

    /** The cloud that RemoteAccess registers the plug with; without a running one RemoteAccess answers "F". */
    public synchronized Plug setCloud(Cloud cloud) {
        this.cloud = cloud;
        return this;
    }

    /** Makes an action answer a SOAP fault (HTTP 500, UPnP error 501) until allowed again. */
    public synchronized void refuse(String actionName) {
        refused.add(actionName);
    }

    public synchronized void allow(String actionName) {
        refused.remove(actionName);
    }

    // ---- life cycle ----

    public void start() {
        if (isRunning()) {
            return;
        }
        PlugServer newServer = new PlugServer(this);
        newServer.start();
        Ssdp newSsdp = new Ssdp(this, newServer.getLocation());
        synchronized (this) {
            server = newServer;
            ssdp = newSsdp;
        }
        try {
            newSsdp.start();
        } catch (RuntimeException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        PlugServer oldServer;
        Ssdp oldSsdp;
        synchronized (this) {
            oldServer = server;
            oldSsdp = ssdp;
            server = null;
            ssdp = null;
        }
        if (oldSsdp != null) {
            oldSsdp.stop();
        }
        if (oldServer != null) {
            oldServer.stop();
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /** The description URL, http://127.0.0.1:port/setup.xml; null when stopped. */
    public synchronized String getLocation() {
        return server == null ? null : server.getLocation();
    }

    // ---- changes made on the plug itself ----

    /** Sets the relay as if switched on the plug; subscribers hear of a change. */
    public void setState(boolean newState) {
        PlugServer events;
        synchronized (this) {
            if (on == newState) {
                return;
            }
            on = newState;
            events = server;
        }
        if (events != null) {
            events.binaryStateChanged(newState);
        }
    }

    /** The button on the plug: toggles the relay. */
    public void press() {
        boolean target;
        synchronized (this) {
            target = !on;
        }
        setState(target);
    }

    synchronized void setFriendlyName(String name) {
        friendlyName = name;
    }

    /** Firmware upgrade ordered through the cloud. */
    synchronized void startFirmwareUpgrade() {
        // Only a flag is raised here, so the plug never installs new firmware. getFirmwareVersion
        // keeps the version given at construction, and the cloud and GetFirmwareVersion go on
        // reporting it. A real plug ordered to upgrade downloads and installs new firmware.
        firmwareUpdating = true;
    }

    synchronized void joinHome(String homeId, String smartKey, String pluginId) {
        this.homeId = homeId;
        this.smartKey = smartKey;
        this.pluginId = pluginId;
    }

    // ---- accessors ----

    public synchronized boolean isOn() {
        return on;
    }

    public synchronized String getFriendlyName() {
        return friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSerial() {
        return serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getUdn() {
        return (LIGHT_SWITCH.equals(deviceType) ? "uuid:Lightswitch-1_0-" : "uuid:Socket-1_0-") + serial;
    }

    /** "Socket" or "Lightswitch", the cloud's model code. */
    public String getModelCode() {
        return LIGHT_SWITCH.equals(deviceType) ? "Lightswitch" : "Socket";
    }

    public synchronized boolean describesMetaInfo() {
        return describesMetaInfo;
    }

    /** The ssid given to ConnectHomeNetwork; null if never called. */
    public synchronized String getConnectedSsid() {
        return connectedSsid;
    }

    public synchronized boolean isSetupClosed() {
        return setupClosed;
    }

    /** NewFirmwareVersion given to UpdateFirmware; null if never called. */
    public synchronized String getUpdateFirmwareVersion() {
        return updateFirmwareVersion;
    }

    public synchronized boolean isFirmwareUpdating() {
        return firmwareUpdating;
    }

    public synchronized String getHomeId() {
        return homeId;
    }

    public synchronized String getSmartKey() {
        return smartKey;
    }

    public synchronized String getPluginId() {
        return pluginId;
    }

    public int getSubscriberCount() {
        PlugServer current;
        synchronized (this) {
            current = server;
        }
        return current == null ? 0 : current.getSubscriberCount();
    }

    // ---- UPnP actions ----

    /** Runs an action with its in-arguments; returns its out-arguments in order. */
    Map<String, String> invoke(String action, Map<String, String> in) throws ActionException {
        Map<String, String> out = new LinkedHashMap<String, String>();
        synchronized (this) {
            if (refused.contains(action)) {
                throw new ActionException(501, "Action Failed");
            }
        }
        if (action.equals("GetBinaryState")) {
            out.put("BinaryState", isOn() ? "1" : "0");
        } else if (action.equals("SetBinaryState")) {
            String value = in.get("BinaryState");
            if (!"0".equals(value) && !"1".equals(value)) {
                throw new ActionException(402, "Invalid Args");
            }
            setState("1".equals(value));
            out.put("BinaryState", value);
        } else if (action.equals("ChangeFriendlyName")) {
            String name = in.get("FriendlyName");
            if (name == null || name.length() == 0) {
                throw new ActionException(402, "Invalid Args");
            }
            setFriendlyName(name);
            out.put("FriendlyName", name);
        } else if (action.equals("GetMetaInfo")) {
            out.put("MetaInfo", macAddress + "|" + serial + "|Plugin Device|" + firmwareVersion + "|"
                    + (LIGHT_SWITCH.equals(deviceType) ? "WeMo.LightSwitch.B2C" : "WeMo.Switch.B2C") + "|"
                    + getModelCode());
        } else if (action.equals("GetFirmwareVersion")) {
            out.put("FirmwareVersion", "FirmwareVersion:" + firmwareVersion + "|SkuNo:Plugin Device");
        } else if (action.equals("UpdateFirmware")) {
            // Unlike a real plug, which downloads and installs the named firmware, this stub only
            // records NewFirmwareVersion and sets the updating flag. Its firmwareVersion field
            // stays unchanged.
            synchronized (this) {
                updateFirmwareVersion = in.get("NewFirmwareVersion");
                firmwareUpdating = true;
            }
            out.put("status", "success");
        } else if (action.equals("GetApList")) {
            out.put("ApList", apList());
        } else if (action.equals("ConnectHomeNetwork")) {
            String ssid = in.get("ssid");
            if (ssid == null || ssid.length() == 0) {
                throw new ActionException(402, "Invalid Args");
            }
            // The password arrives encrypted (or empty) and is not checked.
            synchronized (this) {
                connectedSsid = ssid;
                statusPolls = 0;
            }
            out.put("PairingStatus", "Connecting");
        } else if (action.equals("GetNetworkStatus")) {
            out.put("NetworkStatus", networkStatus());
        } else if (action.equals("CloseSetup")) {
            synchronized (this) {
                setupClosed = true;
            }
            out.put("status", "success");
        } else if (action.equals("RemoteAccess")) {
            Cloud target;
            synchronized (this) {
                target = cloud;
            }
            boolean registered = target != null && target.register(this, in.get("DeviceId"));
            synchronized (this) {
                out.put("homeId", registered ? homeId : "");
                out.put("smartprivateKey", registered ? smartKey : "");
                out.put("statusCode", registered ? "S" : "F");
            }
        } else {
            throw new ActionException(401, "Invalid Action");
        }
        return out;
    }

    private synchronized String apList() {
        StringBuilder list = new StringBuilder("Page:1/1/" + networks.size() + "$\n");
        for (Network n : networks) {
            list.append(n.ssid).append('|').append(n.channel).append('|').append(n.signal).append('|')
                    .append(n.auth).append('/').append(n.encrypt).append(",\n");
        }
        return list.toString();
    }

    private synchronized String networkStatus() {
        if (connectedSsid == null) {
            return "2";
        }
        if (statusPolls++ == 0) {
            return "0";
        }
        for (Network n : networks) {
            if (n.ssid.equals(connectedSsid)) {
                return "1";
            }
        }
        return "2";
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
