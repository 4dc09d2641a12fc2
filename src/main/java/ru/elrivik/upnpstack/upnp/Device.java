package ru.elrivik.upnpstack.upnp;

import ru.elrivik.upnpstack.xml.Node;
import unnamed.ServiceList;

/**
 * A root device built from its description's device element and its services' SCPDs.
 */
public class Device {
    private final Node deviceNode;
    private final ServiceList serviceList = new ServiceList();

    /**
     * @param deviceNode the device element of the description
     * @param location URL of the description
     */
    public Device(Node deviceNode, String location) {
        this.deviceNode = deviceNode;
        Node services = deviceNode.getNode("serviceList");
        if (services != null) {
            for (int i = 0; i < services.getNNodes(); i++) {
                Node service = services.getNode(i);
                if ("service".equals(service.getName())) {
                    serviceList.add(new Service(service, location));
                }
            }
        }
    }

    public Node getDeviceNode() {
        return deviceNode;
    }

    public String getFriendlyName() {
        return deviceNode.getNodeValue("friendlyName");
    }

    /**
     * Changes the name held locally (the device itself is renamed by ChangeFriendlyName).
     */
    public void setFriendlyName(String name) {
        Node node = deviceNode.getNode("friendlyName");
        if (node == null) {
            node = new Node("friendlyName");
            deviceNode.addNode(node);
        }
        node.setValue(name);
    }

    public String getSerialNumber() {
        return deviceNode.getNodeValue("serialNumber");
    }

    public String getDeviceType() {
        return deviceNode.getNodeValue("deviceType");
    }

    public ServiceList getServiceList() {
        return serviceList;
    }

    /**
     * Returns the service whose serviceType or serviceId equals the name, or null.
     */
    public Service getService(String name) {
        for (int i = 0; i < serviceList.size(); i++) {
            Service service = serviceList.getService(i);
            if (service.getServiceType().equals(name) || service.getServiceID().equals(name)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Returns the first action of that name in any of the services, or null.
     */
    public Action getAction(String name) {
        for (int i = 0; i < serviceList.size(); i++) {
            Action action = serviceList.getService(i).getAction(name);
            if (action != null) {
                return action;
            }
        }
        return null;
    }
}
