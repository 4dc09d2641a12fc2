/*
 * Parses the reply that arrives on a request's connection right after the request is written. The
 * status line, the header block and the body are read in that order from the same stream. All
 * three are kept, so the stream is not needed afterwards. A malformed status line or body length
 * fails with an IOException.
 */
package ru.elrivik.upnpstack.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The answer to an {@link HTTPRequest}: status code, headers and body.
 */
public class HTTPResponse {
    private final int statusCode;
    private final String headers;
    private final byte[] content;

    HTTPResponse(InputStream in) throws IOException {
        String[] statusLine = HTTPRequest.readLine(in).split(" ");
        // The line is split on single spaces, so "HTTP/1.1 200 OK" gives "200" at index 1; the
        // reason phrase is not kept.
        if (statusLine.length < 2 || !statusLine[0].startsWith("HTTP/")) {
            throw new IOException("Bad status line");
        }
        try {
            statusCode = Integer.parseInt(statusLine[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad status line");
        }
        headers = HTTPRequest.readHeaders(in);
        // Reading to the end of the stream is allowed here because post() sends "Connection:
        // close", so a body with neither length nor chunking ends when the peer closes.
        content = HTTPRequest.readContent(in, headers, true);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccessful() {
        // Any other code, including other 2xx codes, counts as a failure.
        return statusCode == 200;
    }

    public String getHeaderValue(String name) {
        return HTTPHeader.getValue(headers, name);
    }

    public String getContent() {
        return HTTPRequest.toString(content);
    }

    public InputStream getContentInputStream() {
        return new ByteArrayInputStream(content);
    }
}
