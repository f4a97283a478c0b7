// Stand-in for ksoap2's SoapSerializationEnvelope, written for this project from its
// callers (the real library is served by no registry here). Writes a SoapObject
// request as the SOAP-encoded method element and reads a response body element into
// a tree of SoapObject / SoapPrimitive.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * .NET (ASMX) style, the only one written: the method element is unprefixed with its
     * namespace as the default xmlns, so the unprefixed parameters inherit it.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    protected void writeBody(StringBuilder out) throws IOException {
        if (bodyOut == null) {
            return;
        }
        if (!(bodyOut instanceof SoapObject)) {
            throw new IOException("cannot serialise body of type " + bodyOut.getClass().getName());
        }
        SoapObject so = (SoapObject) bodyOut;
        String ns = so.getNamespace() == null ? "" : so.getNamespace();
        String tag = so.getName();
        out.append('<').append(tag).append(" xmlns=\"");
        appendEscaped(out, ns);
        out.append("\" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < so.getPropertyCount(); i++) {
            writeProperty(out, so.getPropertyName(i), so.getProperty(i));
        }
        out.append("</").append(tag).append('>');
    }

    private static void writeProperty(StringBuilder out, String name, Object value) throws IOException {
        String type;
        if (value instanceof String) {
            type = "d:string";
        } else if (value instanceof Integer) {
            type = "d:int";
        } else if (value instanceof Boolean) {
            type = "d:boolean";
        } else {
            throw new IOException("cannot serialise property " + name + " of type "
                    + value.getClass().getName());
        }
        out.append('<').append(name).append(" i:type=\"").append(type).append("\">");
        appendEscaped(out, value.toString());
        out.append("</").append(name).append('>');
    }

    /**
     * The first Body child (e.g. XxxResponse) always becomes a SoapObject named after the
     * element; its child elements are its properties (text directly inside it is dropped).
     */
    @Override
    protected Object readBody(XmlPullParser p) throws XmlPullParserException, IOException {
        SoapObject body = new SoapObject(p.getNamespace(), p.getName());
        readContent(p, body);
        return body;
    }

    /**
     * Reads an element's content (parser on its START_TAG, left on its END_TAG). Child elements
     * are added to container. Returns the text when there were no child elements, else null.
     */
    private static Object readContent(XmlPullParser p, SoapObject container)
            throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (true) {
            int ev = p.next();
            if (ev == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = p.getName();
                container.addProperty(childName, readElement(p));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(p.getText());
            } else if (ev == XmlPullParser.END_TAG) {
                break;
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
        if (!hasChildren) {
            return text.toString();
        }
        if (text.toString().trim().length() > 0) {
            throw new XmlPullParserException("element " + p.getName()
                    + " mixes text with child elements", p, null);
        }
        return null;
    }

    /**
     * One response element: child elements -> SoapObject, text -> SoapPrimitive (text kept
     * untrimmed), empty -> empty SoapObject (prints "anyType{}").
     */
    private static Object readElement(XmlPullParser p) throws XmlPullParserException, IOException {
        SoapObject obj = new SoapObject(XSD, "anyType");
        Object content = readContent(p, obj);
        if (content instanceof String && ((String) content).length() > 0) {
            return new SoapPrimitive(XSD, "string", (String) content);
        }
        return obj;
    }
}
