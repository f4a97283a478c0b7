// Stand-in for ksoap2's SoapFault, written for this project from its callers
// (the real library is served by no registry here). A SOAP 1.1 <Fault> read from a
// response body; the transport stores it in envelope.bodyIn rather than throwing it.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    /** Text of <faultstring>; "" when the fault carries none, so callers can match on it. */
    public String faultstring;

    public SoapFault() {
        super();
    }

    /** Reads the Fault element the parser is on (START_TAG), leaving it on the END_TAG. */
    public void parse(XmlPullParser p) throws XmlPullParserException, IOException {
        faultstring = "";
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            if ("faultstring".equals(name)) {
                faultstring = readText(p);
            } else {
                SoapEnvelope.skipElement(p); // faultcode, detail and anything else
            }
        }
    }

    private static String readText(XmlPullParser p) throws XmlPullParserException, IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int ev = p.next();
            if (ev == XmlPullParser.TEXT) {
                sb.append(p.getText());
            } else if (ev == XmlPullParser.START_TAG) {
                depth++;
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        return sb.toString();
    }

    @Override
    public String getMessage() {
        return faultstring;
    }
}
