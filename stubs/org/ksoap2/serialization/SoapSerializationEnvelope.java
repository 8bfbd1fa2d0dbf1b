// Replacement for ksoap2-android's SoapSerializationEnvelope, written for this project (not the original library).
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject request with xsi types (String, Integer, Long, Boolean) and reads the
 * response: nil is null, typed xsd:string/int/long/boolean leaves are String/Integer/Long/Boolean,
 * other text leaves are SoapPrimitive and elements with children or empty are SoapObject.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the method element takes a default xmlns instead of a prefix. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The single child of the response body element (a Vector if several), or the fault thrown. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject result = (SoapObject) bodyIn;
        if (result.getPropertyCount() == 0) {
            return null;
        } else if (result.getPropertyCount() == 1) {
            return result.getProperty(0);
        }
        Vector<Object> values = new Vector<Object>();
        for (int i = 0; i < result.getPropertyCount(); i++) {
            values.add(result.getProperty(i));
        }
        return values;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject request = (SoapObject) bodyOut;
        String tag = dotNet ? request.name : "n0:" + request.name;
        xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(request.namespace)).append("\" id=\"o0\" c:root=\"1\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.propertyNames.get(i);
            Object value = request.getProperty(i);
            xml.append('<').append(name);
            if (value == null) {
                xml.append(" i:null=\"true\" />");
                continue;
            }
            String type = "d:string";
            if (value instanceof Integer) {
                type = "d:int";
            } else if (value instanceof Long) {
                type = "d:long";
            } else if (value instanceof Boolean) {
                type = "d:boolean";
            }
            // Any value that is not an Integer, Long or Boolean, a nested SoapObject included, is
            // written as its toString() text typed d:string; ksoap2 itself writes a nested
            // SoapObject as child elements.
            xml.append(" i:type=\"").append(type).append("\">").append(escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        xml.append("</").append(tag).append('>');
    }

    private static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    protected Object readBodyElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        return read(parser);
    }

    /** Reads the element at the parser's start tag, leaving the parser on its end tag. */
    private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        String nil = xsiAttribute(parser, "nil");
        if (nil == null) {
            nil = xsiAttribute(parser, "null");
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            skip(parser);
            return null;
        }
        String type = xsiAttribute(parser, "type");
        if (type != null) {
            int colon = type.indexOf(':');
            String typeNamespace = parser.getNamespace(colon < 0 ? null : type.substring(0, colon));
            String typeName = type.substring(colon + 1);
            if (typeNamespace != null && typeNamespace.startsWith("http://www.w3.org/") && typeNamespace.endsWith("/XMLSchema")) {
                if (typeName.equals("string")) {
                    return parser.nextText();
                } else if (typeName.equals("int")) {
                    return Integer.valueOf(parser.nextText().trim());
                } else if (typeName.equals("long")) {
                    return Long.valueOf(parser.nextText().trim());
                } else if (typeName.equals("boolean")) {
                    String text = parser.nextText().trim();
                    return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
                }
            }
        }

        String text = null;
        int event = parser.next();
        if (event == XmlPullParser.TEXT) {
            text = parser.getText();
            event = parser.next();
        }
        if (event == XmlPullParser.END_TAG && text != null) {
            return new SoapPrimitive(parser.getNamespace(), parser.getName(), text);
        }
        SoapObject result = new SoapObject(XSD, "anyType");
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                result.addProperty(parser.getName(), read(parser));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
            event = parser.next();
        }
        return result;
    }

    private static String xsiAttribute(XmlPullParser parser, String name) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String namespace = parser.getAttributeNamespace(i);
            if (name.equals(parser.getAttributeName(i)) && namespace != null && namespace.endsWith("/XMLSchema-instance")) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }
}
