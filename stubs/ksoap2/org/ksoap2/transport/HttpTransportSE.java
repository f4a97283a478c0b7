// Stand-in for ksoap2's HttpTransportSE, written for this project from its callers
// (the real library is served by no registry here). Holds the endpoint URL and the
// debug dumps, and provides the three steps a subclass's call() strings together:
// createRequestData, getServiceConnection and parseResponse.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpTransportSE {

    /** Connect and read timeout, in milliseconds. */
    public static final int DEFAULT_TIMEOUT = 20000;

    protected String url;
    protected int timeout;

    /** When true, call() keeps copies of the request and response text below. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public String getUrl() {
        return url;
    }

    /** The request envelope as UTF-8 bytes. */
    protected byte[] createRequestData(SoapEnvelope envelope) throws IOException {
        return envelope.toXml().getBytes(StandardCharsets.UTF_8);
    }

    /** A fresh HttpURLConnection-backed connection to url, for one call. */
    public ServiceConnection getServiceConnection() throws IOException {
        return new HttpServiceConnection(url, timeout);
    }

    /**
     * Pull-parses (namespace-aware) a response envelope from is into envelope.bodyIn and closes
     * is. Anything that is not a SOAP 1.1 envelope throws XmlPullParserException.
     */
    protected void parseResponse(SoapEnvelope envelope, InputStream is)
            throws XmlPullParserException, IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, null); // encoding from BOM / XML declaration, else UTF-8
            envelope.parse(parser);
        } finally {
            is.close();
        }
    }
}
