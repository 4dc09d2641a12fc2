package ru.elrivik.upnpstack.xml;

import unnamed.AttributeList;
import unnamed.NodeList;

/**
 * An XML element: its name as written (with any prefix, e.g. "s:Body"), its text, its attributes
 * and its child elements.
 */
public class Node {
    private final String name;
    private String value = "";
    private final AttributeList attributeList = new AttributeList();
    private final NodeList nodeList = new NodeList();

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Text content of this element, never null.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = (value == null) ? "" : value;
    }

    public void addNode(Node node) {
        nodeList.add(node);
    }

    public NodeList getNodeList() {
        return nodeList;
    }

    public int getNNodes() {
        return nodeList.size();
    }

    /**
     * Returns the child at the index, or null when out of range.
     */
    public Node getNode(int index) {
        return nodeList.getNode(index);
    }

    /**
     * Returns the first child with exactly this name, or null.
     */
    public Node getNode(String name) {
        return nodeList.findNode(name);
    }

    /**
     * Returns the text of the first child with this name, or "" when there is no such child.
     */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        return (node == null) ? "" : node.getValue();
    }

    public void addAttribute(Attribute attribute) {
        attributeList.add(attribute);
    }
}
