/*
 * Opens HTTP connections and reads their responses. openFollowingRedirects loops over redirect
 * responses, handing each new connection to the listener before its response code is read so the
 * request body can be written first. It returns the final connection whatever its status.
 * getResponseStream then turns a 200 into an input stream and any other code into ServiceException
 * 1051.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpHelper {

    /**
     * A single shared lock serialises Connector.open calls across all threads using this class.
     */
    private static Object lock = new Object();

    
    public static HttpConnection openFollowingRedirects(String url, RequestWorker listener) throws  Exception, IOException {
        HttpConnection connection = null;
        while (url != null) {
            synchronized (lock) {
                connection = (HttpConnection)Connector.open(url);
            }
            // prepare runs on every hop, including redirected ones, so the request parameters are
            // written again for each new URL.
            if (listener != null) listener.prepare(connection);
            int responseCode;
            // Reading the response code sends the request; 301, 302, 303 and 307 are followed, and
            // any other code ends the loop.
            switch (responseCode = connection.getResponseCode()) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_SEE_OTHER:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    url = connection.getHeaderField("Location");
                    // With no Location header, the code is re-polled every 100 ms for about one
                    // second; if it becomes 200, url stays null, the loop ends and this connection
                    // is returned, otherwise ConnectionNotFoundException is thrown.
                    if (url == null) {
                        long start = System.currentTimeMillis();
                        int innerResponseCode = responseCode;
                        while (((System.currentTimeMillis() - start) < 1000) &&
                               (innerResponseCode != HttpConnection.HTTP_OK)) {
                            Thread.currentThread().sleep(100);
                            innerResponseCode = connection.getResponseCode();
                        }
                        if (innerResponseCode != HttpConnection.HTTP_OK) {
                            throw new ConnectionNotFoundException();
                        }
                    }
                    else {
                        if (url.startsWith("/")) {
                            StringBuffer fullUrl = new StringBuffer();
                            fullUrl.append("http://");
                            fullUrl.append(connection.getHost());
                            fullUrl.append(':');
                            fullUrl.append(connection.getPort());
                            fullUrl.append(url);
                            url = fullUrl.toString();
                        }
                        // The redirected connection is closed before the next open, so only the
                        // last connection is returned.
                        connection.close();
                    }
                    break;
                default:
                    url = null;
                    break;
            }
        }
        return connection;
    }


    /**
     * Open the response stream of a connection.
     * 
     * @return the HTTP response stream
     * @throws ServiceException if the response code is not 200
     */
    
    public static InputStream getResponseStream(HttpConnection connection) throws  IOException, ServiceException {
        int responseCode;
        if ((responseCode = connection.getResponseCode()) == HttpConnection.HTTP_OK)
            return ((InputConnection)connection).openInputStream();

        // The detail Vector holds the numeric response code followed by the server's response
        // message.
        Vector detail = new Vector();
        detail.addElement(new Integer(responseCode));
        detail.addElement(connection.getResponseMessage());
        throw new ServiceException(1051, detail);
    }

}
