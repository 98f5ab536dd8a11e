/*
 * Sends requests over HTTP on a background thread. send resets result and starts a RequestWorker,
 * which posts the params, reads the full response and stores either an ObjectStreamer or the
 * exception in result. awaitResult polls that field, rethrowing failures and returning the stream,
 * or null on timeout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

public final class RequestSender {

    public static Vector buildHeader(byte action, AppContext context) {
        Vector basePacket = new Vector();
        // The header Vector holds an Integer (7), the client version as a Long and the action
        // Byte, in that order.
        basePacket.addElement(new Integer(17 - 10));
        basePacket.addElement(new Long(VersionParser.parseVersion(context.getVersion())));
        basePacket.addElement(new Byte(action));
        
        return basePacket;
    }

    /**
     * Volatile so the polling thread sees the worker thread's write; it is null while a request is
     * in flight.
     */
    public volatile Object result;


    /** 
     * Asynchronously send a request.
     */
    public final void send(
               Object source,
               String url,
               Vector params) {
        // Clearing result first stops awaitResult returning a previous request's response.
        result = null;
        createWorker().start(this, source, url, params);
    }

    public static ObjectStreamer createStream() {
        return new ObjectStreamer();
    }

    private static RequestWorker createWorker() {
        return new RequestWorker() {
            public final void run() {
                Object response;
                try {
                    try {
                        String url = this.url;
                        HttpConnection connection = HttpHelper.openFollowingRedirects(url, this);
                        this.connection = connection;
                        // A non-200 response makes getResponseStream throw, and that
                        // ServiceException becomes the stored result.
                        input = HttpHelper.getResponseStream(connection);
                        response = readResponse();
                    }
                    catch (Exception e) {
                        response = e;
                    }
                    catch (Throwable t) {
                        LicenceManager.rethrow(t);
                        response = t;
                    }
                }
                finally {
                    // close runs before result is published, which works because readResponse has
                    // already copied the whole body into memory.
                    close();
                }
                owner.result = response;
            }

            public final void prepare(HttpConnection connection) throws  Exception {
                this.connection = connection;
                try {
                    // Called before the response code is read, so the method, content type and
                    // body are all set before the request is sent.
                    connection.setRequestMethod(connection.POST);
                    connection.setRequestProperty("content-type", "application/octet-stream");
                    output = ((OutputConnection)connection).openOutputStream();
                    writeParams();
                }
                catch (Throwable t) {
                    throw t;
                }
            }
        };
    }

    public final ObjectStreamer awaitResult(long timeout) throws Exception, SecurityException {
        long sleepTime = timeout;
        // The decrement happens before each check, so a timeout of 100 ms gives a single 50 ms
        // sleep, and a timeout of 50 or less does not wait at all.
        while ((sleepTime -= 50) > 0 && result == null) {
            try {
                Thread.currentThread().sleep(50);
            }
            catch (InterruptedException e) {
                throw e;
            }
        }
        // A SecurityException is rethrown unchanged, while other exceptions are wrapped with code
        // 10; an existing ServiceException keeps its own code.
        if (result != null && (result instanceof Exception)) {
            if (result instanceof SecurityException)
                throw (Exception)result;
            else
                throw ServiceException.wrap(10, (Exception)result);
        }
        return (ObjectStreamer)result;
    }

}
