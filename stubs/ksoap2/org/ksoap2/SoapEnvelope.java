// Stand-in for ksoap2's SoapEnvelope, written for this project from its callers
// (the real library is served by no registry here). SOAP 1.1 only: writes the
// envelope frame of a request and reads the frame of a response, turning a
// <Fault> body into a SoapFault in bodyIn. The body itself is handled by
// SoapSerializationEnvelope.
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** After a call: a SoapFault, or what readBody made of the first Body child (null for an empty Body). */
    public Object bodyIn;
    /** The request body, set by setOutputSoapObject. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        if (version != VER11) {
            throw new IllegalArgumentException("only SOAP 1.1 (VER11) is supported, got " + version);
        }
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The whole request envelope as one line of XML (no declaration), ending in CRLF. */
    public String toXml() throws IOException {
        StringBuilder out = new StringBuilder(512);
        out.append("<v:Envelope xmlns:i=\"").append(XSI)
           .append("\" xmlns:d=\"").append(XSD)
           .append("\" xmlns:c=\"").append(ENC)
           .append("\" xmlns:v=\"").append(ENV).append("\">");
        out.append("<v:Header /><v:Body>");
        writeBody(out);
        out.append("</v:Body></v:Envelope>\r\n");
        return out.toString();
    }

    /** Writes bodyOut inside v:Body. A plain SoapEnvelope knows no body format. */
    protected void writeBody(StringBuilder out) throws IOException {
        if (bodyOut != null) {
            throw new IOException("SoapEnvelope cannot serialise " + bodyOut.getClass().getName()
                    + "; use SoapSerializationEnvelope");
        }
    }

    /**
     * Reads a response envelope from a namespace-aware parser positioned before the root
     * element. The Header is skipped; bodyIn gets a SoapFault or readBody's result for the
     * first Body child; further Body children are skipped.
     */
    public void parse(XmlPullParser p) throws XmlPullParserException, IOException {
        bodyIn = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if (p.getEventType() == XmlPullParser.START_TAG && "Header".equals(p.getName())
                && ENV.equals(p.getNamespace())) {
            skipElement(p);
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        boolean first = true;
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if (!first) {
                skipElement(p);
            } else if ("Fault".equals(p.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(p);
                bodyIn = fault;
            } else {
                bodyIn = readBody(p);
            }
            first = false;
        }
        p.require(XmlPullParser.END_TAG, ENV, "Body");
        p.nextTag();
        p.require(XmlPullParser.END_TAG, ENV, "Envelope");
    }

    /** Reads the first Body child (parser on its START_TAG, left on its END_TAG). */
    protected Object readBody(XmlPullParser p) throws XmlPullParserException, IOException {
        throw new XmlPullParserException("SoapEnvelope cannot read body element " + p.getName()
                + "; use SoapSerializationEnvelope", p, null);
    }

    /** Skips the element whose START_TAG the parser is on, leaving it on the matching END_TAG. */
    protected static void skipElement(XmlPullParser p) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                depth++;
            } else if (ev == XmlPullParser.END_TAG) {
                depth--;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
    }

    /**
     * Appends text escaped for XML content or a double-quoted attribute. Characters XML 1.0
     * cannot carry at all (most C0 controls, lone surrogates) become '?'.
     */
    protected static void appendEscaped(StringBuilder out, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                case '\n':
                case '\t': out.append(c); break;
                default:
                    if (c < 0x20 || c == 0xFFFE || c == 0xFFFF) {
                        out.append('?');
                    } else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                            && Character.isLowSurrogate(s.charAt(i + 1))) {
                        out.append(c).append(s.charAt(++i));
                    } else if (Character.isSurrogate(c)) {
                        out.append('?');
                    } else {
                        out.append(c);
                    }
            }
        }
    }
}
