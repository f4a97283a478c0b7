// Stand-in for ksoap2's ServiceConnection, written for this project from its callers
// (the real library is served by no registry here). The HTTP connection a transport
// uses for one SOAP call.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {

    void setRequestProperty(String key, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    void connect() throws IOException;

    OutputStream openOutputStream() throws IOException;

    /** The response body; throws IOException on an HTTP error status (see getErrorStream). */
    InputStream openInputStream() throws IOException;

    /** The body of an HTTP error response, or null when there is none. */
    InputStream getErrorStream();

    void disconnect() throws IOException;
}
