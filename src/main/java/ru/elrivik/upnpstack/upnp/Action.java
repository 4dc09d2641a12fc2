package ru.elrivik.upnpstack.upnp;

import ru.elrivik.upnpstack.xml.Node;
import unnamed.ArgumentList;
import unnamed.SoapRequest;
import unnamed.SoapResponse;

/**
 * An action of a {@link Service}, built from its SCPD entry. The same object is returned on every
 * lookup, so argument values set by one caller are seen by the next.
 */
public class Action {
    private final Service service;
    private final String name;
    private final ArgumentList argumentList = new ArgumentList();

    public Action(Service service, Node actionNode) {
        this.service = service;
        name = actionNode.getNodeValue("name");
        Node arguments = actionNode.getNode("argumentList");
        if (arguments != null) {
            for (int i = 0; i < arguments.getNNodes(); i++) {
                Node argument = arguments.getNode(i);
                if ("argument".equals(argument.getName())) {
                    argumentList.add(new Argument(argument.getNodeValue("name"),
                            argument.getNodeValue("direction")));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    /**
     * Returns the in-arguments (the same objects, with their current values).
     */
    public ArgumentList getInputArgumentList() {
        ArgumentList result = new ArgumentList();
        for (int i = 0; i < argumentList.size(); i++) {
            Argument argument = argumentList.getArgument(i);
            if (argument.isInDirection()) {
                result.add(argument);
            }
        }
        return result;
    }

    /**
     * Sets the in-argument of that name; an unknown name is ignored.
     */
    public void setArgumentValue(String name, String value) {
        Argument argument = findArgument(name, true);
        if (argument != null) {
            argument.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    /**
     * Returns the value of the out-argument of that name (after {@link #postControlAction()},
     * the device's answer), or "" when the action has no such argument.
     */
    public String getArgumentValue(String name) {
        Argument argument = findArgument(name, false);
        return (argument == null) ? "" : argument.getValue();
    }

    /**
     * Sends the action with its in-arguments. On success the answer's values are copied into the
     * out-arguments and true is returned; a failed call returns false.
     */
    public boolean postControlAction() {
        SoapRequest request = new SoapRequest();
        request.prepare(this, getInputArgumentList());
        SoapResponse response = request.send();
        if (!response.isSuccessful()) {
            return false;
        }
        Node result = response.getBodyNode().getNode(0);
        if (result == null) {
            return false;
        }
        for (int i = 0; i < argumentList.size(); i++) {
            Argument argument = argumentList.getArgument(i);
            Node value = result.getNode(argument.getName());
            if (argument.isOutDirection() && value != null) {
                argument.setValue(value.getValue());
            }
        }
        return true;
    }

    /**
     * Finds an argument by name, preferring the given direction (in or out) when both exist.
     */
    private Argument findArgument(String name, boolean in) {
        Argument found = null;
        for (int i = 0; i < argumentList.size(); i++) {
            Argument argument = argumentList.getArgument(i);
            if (argument.getName().equals(name)) {
                if (in ? argument.isInDirection() : argument.isOutDirection()) {
                    return argument;
                }
                if (found == null) {
                    found = argument;
                }
            }
        }
        return found;
    }
}
