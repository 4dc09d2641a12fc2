package ru.elrivik.upnpstack.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import ru.elrivik.upnpstack.util.Debug;

/**
 * A small HTTP/1.1 request. Built by the client side with {@link #HTTPRequest(String, String)}
 * and sent with {@link #post()}, or read by {@link HTTPServer} from an accepted connection and
 * answered with {@link #returnResponse(int)}. Every exchange uses its own connection.
 */
public class HTTPRequest {
    /** Connect and read timeout, in milliseconds. */
    static final int TIMEOUT = 5000;

    private final String method;
    private String uri;
    private String host;
    private int port;
    private final StringBuffer headers = new StringBuffer();
    private byte[] content = new byte[0];
    private Socket socket;

    /**
     * A request to send to an absolute http URL.
     */
    public HTTPRequest(String method, String url) throws IOException {
        URL target = new URL(url);
        this.method = method;
        host = target.getHost();
        port = (target.getPort() < 0) ? target.getDefaultPort() : target.getPort();
        uri = (target.getFile().length() == 0) ? "/" : target.getFile();
    }

    /**
     * Reads a request from an accepted connection.
     */
    public HTTPRequest(Socket socket) throws IOException {
        this.socket = socket;
        InputStream in = socket.getInputStream();
        String[] requestLine = readLine(in).split(" ");
        if (requestLine.length < 2) {
            throw new IOException("Bad request line");
        }
        method = requestLine[0];
        uri = requestLine[1];
        headers.append(readHeaders(in));
        content = readContent(in, headers.toString(), false);
    }

    public String getMethod() {
        return method;
    }

    public String getHeaderValue(String name) {
        return HTTPHeader.getValue(headers.toString(), name);
    }

    public void setHeader(String name, String value) {
        headers.append(name).append(": ").append(value).append("\r\n");
    }

    public String getContent() {
        return toString(content);
    }

    public InputStream getContentInputStream() {
        return new ByteArrayInputStream(content);
    }

    public void setContent(String text) {
        try {
            content = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            content = text.getBytes();
        }
    }

    /**
     * Opens the connection to the request's host; {@link #post()} does it when not done yet.
     */
    public void connect() throws IOException {
        if (socket == null) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), TIMEOUT);
                s.setSoTimeout(TIMEOUT);
            } catch (IOException e) {
                s.close();
                throw e;
            }
            socket = s;
        }
    }

    /**
     * Local address of the open connection, as text.
     */
    public String getLocalAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    /**
     * Sends the request, reads the answer and closes the connection.
     */
    public HTTPResponse post() throws IOException {
        connect();
        try {
            StringBuffer head = new StringBuffer();
            head.append(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
            head.append("HOST: ").append(host).append(':').append(port).append("\r\n");
            head.append(headers);
            head.append("Content-Length: ").append(content.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes("ISO-8859-1"));
            out.write(content);
            out.flush();
            return new HTTPResponse(socket.getInputStream());
        } finally {
            socket.close();
        }
    }

    /**
     * Answers a request read by the server with an empty body and closes the connection.
     */
    public void returnResponse(int statusCode) {
        try {
            String reason = (statusCode == 200) ? "OK" : "Error";
            String answer = "HTTP/1.1 " + statusCode + " " + reason + "\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(answer.getBytes("ISO-8859-1"));
            out.flush();
            socket.close();
        } catch (IOException e) {
            Debug.warning(e);
        }
    }

    static String toString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Reads one line ended by LF (a CR before it is dropped); fails at end of stream.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * Reads header lines up to the blank line and returns them joined by CRLF.
     */
    static String readHeaders(InputStream in) throws IOException {
        StringBuffer result = new StringBuffer();
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            result.append(line).append("\r\n");
        }
        return result.toString();
    }

    /**
     * Reads a chunked or Content-Length body; without either, reads to the end of the stream
     * when toEnd is set, else there is no body.
     */
    static byte[] readContent(InputStream in, String headers, boolean toEnd) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String length = HTTPHeader.getValue(headers, "Content-Length");
        try {
            if (HTTPHeader.getValue(headers, "Transfer-Encoding").equalsIgnoreCase("chunked")) {
                while (true) {
                    String sizeLine = readLine(in);
                    int semicolon = sizeLine.indexOf(';');
                    if (semicolon >= 0) {
                        sizeLine = sizeLine.substring(0, semicolon);
                    }
                    int size = Integer.parseInt(sizeLine.trim(), 16);
                    if (size == 0) {
                        break;
                    }
                    copy(in, body, size);
                    readLine(in);
                }
            } else if (length.length() > 0) {
                copy(in, body, Integer.parseInt(length));
            } else if (toEnd) {
                copy(in, body, -1);
            }
        } catch (NumberFormatException e) {
            throw new IOException("Bad body length");
        }
        return body.toByteArray();
    }

    /**
     * Copies count bytes, or everything up to the end of the stream when count is negative.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out, int count) throws IOException {
        byte[] buffer = new byte[4096];
        while (count != 0) {
            int n = in.read(buffer, 0, (count < 0) ? buffer.length : Math.min(count, buffer.length));
            if (n < 0) {
                if (count < 0) {
                    return;
                }
                throw new IOException("Connection closed");
            }
            out.write(buffer, 0, n);
            if (count > 0) {
                count -= n;
            }
        }
    }
}
