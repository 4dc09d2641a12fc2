package unnamed;

import ru.elrivik.upnpstack.http.HTTPRequest;

/**
 * 
 * 
 * Listener for incoming HTTP requests
 */
public interface HttpRequestListener {
    
    /**
     * Invoked when client HTTP request has been recieved
     * 
     * @param httpRequest HTTP request object
     */
    void httpRequestRecieved(HTTPRequest httpRequest);
    
}
