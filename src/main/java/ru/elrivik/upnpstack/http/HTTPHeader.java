/*
 * Parses and holds one "name: value" header line, and scans a block of header lines for a named
 * header. The reader-based getValue reads until the end of the stream or the first empty line,
 * skips lines without a name, and matches names case-insensitively. It returns the first match's
 * value, or an empty string when the header is absent or reading fails.
 */
package ru.elrivik.upnpstack.http;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import ru.elrivik.upnpstack.util.Debug;

public class HTTPHeader {
    static private int MAX_LENGTH = 1024;
    private String name = "";
    private String value = "";

    public HTTPHeader(String line) {
        // A line without a colon leaves name and value empty, so hasName is false. For "ST : x",
        // the name is "ST" and the value is "x".
        int colonIndex = line.indexOf(':');
        int valueStart = colonIndex + 1;
        if (colonIndex >= 0) {
            name = line.substring(0, colonIndex).trim();
            // When the colon is the last character, the value stays an empty string.
            if (line.length() > valueStart) {
                value = line.substring(valueStart).trim();
            }
        }
    }

    public HTTPHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static final String getValue(LineNumberReader reader, String headerName) {
        try {
            for (String line = reader.readLine(); line != null && line.length() > 0;
                    line = reader.readLine()) {
                HTTPHeader header = new HTTPHeader(line);
                if (!header.hasName()) {
                    continue;
                }
                if (headerName.equalsIgnoreCase(header.getName())) {
                    return header.getValue();
                }
            }

            return "";
        } catch (IOException e) {
            Debug.warning(e);
        }
        return "";
    }

    public static final String getValue(String data, String headerName) {
        // an empty buffer size would make LineNumberReader throw
        if (data == null || data.length() == 0) {
            return "";
        }

        StringReader stringReader = new StringReader(data);
        // The buffer is capped at MAX_LENGTH, 1024 characters; a 10-character input gets a
        // 10-character buffer.
        LineNumberReader reader = new LineNumberReader(stringReader, Math.min(data.length(), MAX_LENGTH));
        return getValue(reader, headerName);
    }
    public String getName() {
        return name;
    }
    public String getValue() {
        return value;
    }

    public boolean hasName() {
        return name.length() > 0;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
