/*
 * Stand-in for ksoap2's HttpTransportSE (ksoap2 is not served by any registry here): POSTs a SOAP
 * 1.1 envelope and parses the answer's body into the envelope's bodyIn. A SOAP fault or an HTTP
 * error throws an IOException.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = writeEnvelope(envelope).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        OutputStream os = conn.getOutputStream();
        os.write(request);
        os.close();
        int code = conn.getResponseCode();
        InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        byte[] answer = is == null ? new byte[0] : readAll(is);
        conn.disconnect();
        Element body = null;
        try {
            body = answer.length == 0 ? null : findBody(answer);
        } catch (Exception e) {
            if (code < 400)
                throw new IOException("not a SOAP answer", e);
        }
        Element first = body == null ? null : firstElement(body.getFirstChild());
        if (first != null && "Fault".equals(first.getLocalName()))
            throw new IOException("SOAP fault: " + childText(first, "faultstring"));
        if (code >= 400)
            throw new IOException("HTTP request failed, HTTP status: " + code);
        envelope.bodyIn = first == null ? null : toSoapObject(first);
    }

    private static String writeEnvelope(SoapEnvelope envelope) {
        SoapObject so = (SoapObject) envelope.bodyOut;
        boolean dotNet = envelope instanceof SoapSerializationEnvelope && ((SoapSerializationEnvelope) envelope).dotNet;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>");
        // dotNet: the method's namespace is the default one, so its properties are in it too
        sb.append(dotNet ? "<" + so.getName() + " xmlns=\"" : "<n0:" + so.getName() + " xmlns:n0=\"")
                .append(escape(so.getNamespace())).append("\">");
        for (int i = 0; i < so.getPropertyCount(); i++) {
            Object value = so.getProperty(i);
            String name = so.getPropertyName(i);
            // Each property goes out as bare element text with no xsi:type attribute, which
            // ksoap2's serialization envelope writes unless its implicitTypes flag is set.
            sb.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        sb.append(dotNet ? "</" + so.getName() + ">" : "</n0:" + so.getName() + ">");
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    private static Element findBody(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element env = doc.getDocumentElement();
        for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "Body".equals(n.getLocalName()))
                return (Element) n;
        }
        throw new IOException("no SOAP body");
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject so = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstElement(element.getFirstChild()); child != null;
             child = firstElement(child.getNextSibling())) {
            // A leaf element's text is stored as a plain String; ksoap2 parses such leaves into
            // SoapPrimitive objects instead, whose toString gives the same text.
            so.addProperty(child.getLocalName(),
                    firstElement(child.getFirstChild()) != null ? toSoapObject(child) : child.getTextContent());
        }
        return so;
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element))
            n = n.getNextSibling();
        return (Element) n;
    }

    private static String childText(Element parent, String localName) {
        for (Element child = firstElement(parent.getFirstChild()); child != null;
             child = firstElement(child.getNextSibling())) {
            if (localName.equals(child.getLocalName()))
                return child.getTextContent();
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) > 0)
            out.write(buffer, 0, len);
        is.close();
        return out.toByteArray();
    }
}
