/*
 * A single background thread performs one HTTP request at a time and hands the decoded body back
 * for polling. startLoader starts the thread. startRequest stores the URL and optional POST body,
 * sets state 1 and notifies. run wakes, calls fetch, stores the result, and then either returns to
 * 0 or leaves the failed state set. Callers poll isLoading, isFailed, getResult and
 * getResponseCode. Every method that touches shared fields is synchronized on the instance, and
 * run keeps that lock except inside wait(), so these calls block while a fetch is in progress.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpFetcher extends Thread {
    /**
     * Created eagerly; the thread itself does not run until startLoader is called.
     */
    private static HttpFetcher instance = new HttpFetcher();
    
    private HttpFetcher() {
        this.state = Integer.MIN_VALUE;
    }
    public static HttpFetcher getInstance() {
        return instance;
    }
    
    // Integer.MIN_VALUE: not started, 0: idle, 1: request pending,
    // -2147483647: failed, 2147483646: stopped
    private int state;
    private String url;
    private byte[] postData;
    
    private String contentType;
    private int contentLength;
    private int responseCode;
    
    private String userAgent = null;
    private String unusedText = null;
    private String accept = null;
    
    private Object result;
    
    public final synchronized void startLoader() {
        if (this.isActive()) {
            return;
        }
        // start() runs before state becomes 0, but run cannot read state until this synchronized
        // method releases the lock. The thread therefore first sees 0 and waits.
        this.start();
        this.state = 0;
    }
    
    public final synchronized boolean isActive() {
        // The failed state lies inside this range, so a failed loader still counts as active and
        // accepts new requests.
        if (this.state > Integer.MIN_VALUE && this.state < 2147483646) {
            return true;
        }
        return false;
    }
    
    public final synchronized boolean isLoading() {
        // Among the active states only 1 remains, so this is true exactly while a request is
        // queued or being fetched.
        if (this.isActive() && this.state != 0 && this.state != -2147483647) {
            return true;
        }
        return false;
    }
    
    public final synchronized boolean isFailed() {
        if (this.state == -2147483647) {
            return true;
        }
        return false;
    }
    
    public final synchronized void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    
    public final synchronized void setAccept(String accept) {
        this.accept = accept;
    }
    
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();
    
    // Extra headers are sent with the next request only
    public final synchronized void addHeader(String name, String value) {
        this.headerNames.addElement(name);
        this.headerValues.addElement(value);
    }
    
    /**
     * Returns -1 while a request is in flight. Returns 0 even if startLoader was never called;
     * triggerRequest then leaves state unchanged and nothing is fetched.
     */
    public final synchronized int startRequest(String url, byte[] data) {
        if (this.isLoading()) {
            return -1;
        }
        this.url = url;
        this.postData = data;
        this.triggerRequest(1);
        return 0;
    }
    
    /**
     * After a failure this yields null. After a redirect it yields the Location string, which only
     * getResponseCode tells apart from a text body.
     */
    public final synchronized Object getResult() {
        if (this.isLoading()) {
            return null;
        }
        return this.result;
    }
    
    public final synchronized int getResponseCode() {
        return this.responseCode;
    }
    
    private synchronized void triggerRequest(int code) {
        if (!this.isActive()) {
            return;
        }
        this.state = 1;
        this.notify();
    }
    
    public final synchronized void run() {
        // The loop re-tests state after every wake-up, so a spurious notify with state 0 just
        // returns to wait.
        while (this.state != 2147483646) {
            switch (this.state) {
                case 1: {
                    try {
                        this.result = this.fetch(this.url, this.postData);
                        // fetch marks failures itself. Success, including a null result for an
                        // empty body, goes back to idle.
                        if (!this.isFailed()) {
                            this.state = 0;
                        }
                    }
                    catch (Exception ex) {}
                    break;
                }
            }
            try {
                this.wait();
            }
            catch (InterruptedException ex2) {}
        }
    }
    
    // Returns a String for text, an Image for images, the raw bytes otherwise,
    // or the Location header for redirects
    private synchronized Object fetch(final String url, final byte[] postData) {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection)Connector.open(url, Connector.READ);
            String serverName = url;
            int index;
            if ((index = url.indexOf("://")) > 0) {
                serverName = serverName.substring(index + 3);
            }
            int at;
            if ((at = serverName.indexOf('@')) > 0) {
                serverName = serverName.substring(at + 1);
            }
            if ((at = serverName.indexOf('/')) > 0) {
                serverName = serverName.substring(0, at);
            }
            connection.setRequestProperty("Host", serverName);
            if (this.userAgent != null) {
                connection.setRequestProperty("User-agent", this.userAgent);
            }
            if (this.accept != null) {
                connection.setRequestProperty("Accept", this.accept);
            }
            for (int i = 0; i < this.headerNames.size(); ++i) {
                connection.setRequestProperty((String)this.headerNames.elementAt(i), (String)this.headerValues.elementAt(i));
            }
            // Headers are cleared here, after being applied, while the lock keeps addHeader
            // waiting.
            this.headerNames.removeAllElements();
            this.headerValues.removeAllElements();
            if (postData != null) {
                connection.setRequestMethod("POST");
                final OutputStream out;
                if ((out = connection.openOutputStream()) == null) {
                    this.state = -2147483647;
                    connection.close();
                    return null;
                }
                out.write(postData);
                out.close();
            }
            this.responseCode = connection.getResponseCode();
            switch (this.responseCode) {
                case 301:
                case 302:
                case 303:
                case 307: {
                    return connection.getHeaderField("Location");
                }
                case 200: {
                    byte[] buffer;
                    this.contentLength = connection.getHeaderFieldInt("Content-length", -1);
                    // A Content-length of 0 returns null at once, which run treats as success.
                    if (this.contentLength == 0) {
                        return null;
                    }
                    // Unknown or oversized lengths cap the buffer at half the free heap. With
                    // 800000 bytes free, at most 400000 are read and the rest of the body is
                    // dropped.
                    final long available = Runtime.getRuntime().freeMemory() / 2L;
                    if (this.contentLength < 0 || this.contentLength > available) {
                        buffer = new byte[(int)available];
                    }
                    else {
                        buffer = new byte[this.contentLength];
                    }
                    this.contentType = connection.getHeaderField("Content-type");
                    final InputStream in;
                    if ((in = connection.openInputStream()) == null) {
                        this.state = -2147483647;
                        connection.close();
                        return null;
                    }
                    int length = 0;
                    int c;
                    // Reads byte by byte until the buffer is full or the stream ends, then trims
                    // the array to the count read.
                    while (length < buffer.length && (c = in.read()) >= 0) {
                        buffer[length++] = (byte)c;
                    }
                    in.close();
                    if (length < buffer.length) {
                        final byte[] data = new byte[length];
                        System.arraycopy(buffer, 0, data, 0, length);
                        buffer = data;
                    }
                    if (this.contentType == null) {
                        return buffer;
                    }
                    if (this.contentType.startsWith("text/") || this.contentType.equals("text/xml")) {
                        // Decoded with the platform default character encoding.
                        return new String(buffer, 0, length);
                    }
                    if (this.contentType.startsWith("image/")) {
                        // Image data that cannot be decoded throws, and the catch below turns that
                        // into the failed state.
                        return Image.createImage(buffer, 0, length);
                    }
                    return buffer;
                }
                default: {
                    this.state = -2147483647;
                    return null;
                }
            }
        }
        catch (Exception ex) {
            try {
                this.state = -2147483647;
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException ex2) {}
            return null;
        }
        finally {
            // Runs on every return, so the connection is closed on the success and redirect paths
            // too.
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (IOException ex3) {}
        }
    }
}
