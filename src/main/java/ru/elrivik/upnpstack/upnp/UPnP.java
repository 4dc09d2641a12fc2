package ru.elrivik.upnpstack.upnp;

import unnamed.XmlParser;

/**
 * Stack-wide settings: the XML parser used for descriptions, SOAP answers and events.
 */
public final class UPnP {
    private static XmlParser xmlParser;

    public static synchronized void setXMLParser(XmlParser parser) {
        xmlParser = parser;
    }

    /**
     * Returns the parser set with {@link #setXMLParser(XmlParser)}, or a default one.
     */
    public static synchronized XmlParser getXMLParser() {
        if (xmlParser == null) {
            xmlParser = new XmlParser();
        }
        return xmlParser;
    }
}
