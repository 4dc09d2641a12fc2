/*
 * Decodes the datagram's bytes into text once, in the constructor. Each header accessor then looks
 * up its named header in that text through HTTPHeader.getValue; isNotifyRequest checks only how
 * the text begins, and isByeBye compares NTS with ssdp:byebye.
 */
package ru.elrivik.upnpstack.upnp.ssdp;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;

import ru.elrivik.upnpstack.http.HTTPHeader;

/**
 * A received SSDP datagram: a NOTIFY, an M-SEARCH or a search response.
 */
public class SSDPPacket {
    private final String data;

    public SSDPPacket(DatagramPacket packet) {
        String text;
        try {
            // Only the packet's offset and length are decoded, so bytes left in a reused receive
            // buffer beyond the length never reach the text.
            text = new String(packet.getData(), packet.getOffset(), packet.getLength(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = new String(packet.getData(), packet.getOffset(), packet.getLength());
        }
        data = text;
    }

    public String getData() {
        return data;
    }

    public boolean isNotifyRequest() {
        return data.startsWith("NOTIFY");
    }

    public String getUSN() {
        return HTTPHeader.getValue(data, "USN");
    }

    public String getLocation() {
        return HTTPHeader.getValue(data, "LOCATION");
    }

    public String getNTS() {
        return HTTPHeader.getValue(data, "NTS");
    }

    public boolean isByeBye() {
        return "ssdp:byebye".equals(getNTS());
    }
}
