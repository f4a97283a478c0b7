// Stand-in for ksoap2's HttpURLConnection-backed ServiceConnection, written for this
// project from its callers (the real library is served by no registry here).
// http and https both go through java.net.HttpURLConnection.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpServiceConnection implements ServiceConnection {

    private final HttpURLConnection connection;

    /** timeoutMs is used for both connect and read; expiry surfaces as SocketTimeoutException. */
    public HttpServiceConnection(String url, int timeoutMs) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
    }

    /**
     * Content-Length is not sent as a raw header (HttpURLConnection may drop or duplicate it);
     * it switches the connection to fixed-length streaming of exactly that many bytes.
     */
    @Override
    public void setRequestProperty(String key, String value) throws IOException {
        if ("Content-Length".equalsIgnoreCase(key)) {
            try {
                connection.setFixedLengthStreamingMode(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                throw new IOException("bad Content-Length: " + value, e);
            }
            return;
        }
        connection.setRequestProperty(key, value);
    }

    @Override
    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    @Override
    public void connect() throws IOException {
        connection.connect(); // a no-op once connected
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }
}
