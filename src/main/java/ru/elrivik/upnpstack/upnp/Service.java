package ru.elrivik.upnpstack.upnp;

import java.net.MalformedURLException;
import java.net.URL;

import ru.elrivik.upnpstack.xml.Node;
import unnamed.ActionList;

/**
 * A service of a {@link Device}: its description entry, the actions from its SCPD and the SID of
 * its event subscription ("" when not subscribed).
 */
public class Service {
    private final Node serviceNode;
    private final String location;
    private final ActionList actionList = new ActionList();
    private String sid = "";

    /**
     * @param serviceNode the service element of the device description
     * @param location URL of the description, against which the service URLs are resolved
     */
    public Service(Node serviceNode, String location) {
        this.serviceNode = serviceNode;
        this.location = location;
    }

    public String getServiceType() {
        return serviceNode.getNodeValue("serviceType");
    }

    public String getServiceID() {
        return serviceNode.getNodeValue("serviceId");
    }

    public String getControlURL() {
        return resolve(serviceNode.getNodeValue("controlURL"));
    }

    public String getEventSubURL() {
        return resolve(serviceNode.getNodeValue("eventSubURL"));
    }

    public String getSCPDURL() {
        return resolve(serviceNode.getNodeValue("SCPDURL"));
    }

    /**
     * Builds the action list from the service's SCPD document.
     */
    public void setSCPD(Node scpd) {
        actionList.clear();
        Node actions = scpd.getNode("actionList");
        if (actions != null) {
            for (int i = 0; i < actions.getNNodes(); i++) {
                Node action = actions.getNode(i);
                if ("action".equals(action.getName())) {
                    actionList.add(new Action(this, action));
                }
            }
        }
    }

    /**
     * Returns the action with that name, or null.
     */
    public Action getAction(String name) {
        for (int i = 0; i < actionList.size(); i++) {
            Action action = actionList.getAction(i);
            if (action.getName().equals(name)) {
                return action;
            }
        }
        return null;
    }

    public synchronized String getSID() {
        return sid;
    }

    public synchronized void setSID(String sid) {
        this.sid = (sid == null) ? "" : sid;
    }

    private String resolve(String path) {
        try {
            return new URL(new URL(location), path).toString();
        } catch (MalformedURLException e) {
            return path;
        }
    }
}
