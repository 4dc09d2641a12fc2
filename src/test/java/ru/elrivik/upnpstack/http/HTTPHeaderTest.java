/*
 * Checks HTTPHeader.getValue: names match in any case, the first match wins, only text before the
 * blank line is searched, and a missing header or empty text gives "".
 */
package ru.elrivik.upnpstack.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPHeaderTest {

    private static final String HEAD = "HTTP/1.1 200 OK\r\nsid: uuid:first\r\nSID: uuid:second\r\nno colon\r\n"
            + "\r\nTIMEOUT: Second-1800\r\n";

    @Test
    public void findsTheFirstHeaderOfAnyCaseBeforeTheBlankLine() {
        assertEquals("uuid:first", HTTPHeader.getValue(HEAD, "Sid"));
        // TIMEOUT appears only after the blank line, so it is not found.
        assertEquals("", HTTPHeader.getValue(HEAD, "TIMEOUT"));
        assertEquals("", HTTPHeader.getValue(HEAD, "SEQ"));
        assertEquals("", HTTPHeader.getValue("", "SID"));
    }
}
