package ru.elrivik.upnpstack.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import ru.elrivik.upnpstack.util.Debug;
import unnamed.HttpRequestListener;

/**
 * Accepts connections on an ephemeral port in one daemon thread and hands each request to the
 * listeners, which answer it. Requests are handled one at a time, in arrival order.
 */
public class HTTPServer implements Runnable {
    private final Vector listeners = new Vector();
    private ServerSocket serverSocket;

    /**
     * Binds to an ephemeral port on the address, or on all addresses when it is null.
     */
    public void open(InetAddress bindAddress) throws IOException {
        serverSocket = new ServerSocket(0, 50, bindAddress);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void addRequestListener(HttpRequestListener listener) {
        listeners.add(listener);
    }

    public void start() {
        Thread thread = new Thread(this, "upnp-http-server");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            Debug.warning(e);
        }
    }

    public void run() {
        ServerSocket server = serverSocket;
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                break;
            }
            try {
                socket.setSoTimeout(HTTPRequest.TIMEOUT);
                HTTPRequest request = new HTTPRequest(socket);
                Object[] targets = listeners.toArray();
                for (int i = 0; i < targets.length; i++) {
                    ((HttpRequestListener) targets[i]).httpRequestRecieved(request);
                }
            } catch (Exception e) {
                Debug.warning(e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    Debug.warning(e);
                }
            }
        }
    }
}
