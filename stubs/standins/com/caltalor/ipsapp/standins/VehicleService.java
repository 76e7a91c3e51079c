/*
 * Stand-in for the vehicle web service (it can't be had here): an HTTP server on 127.0.0.1. Each
 * of the two SOAP 1.1 paths, /Service/WebService.asmx (driver) and /Service/BmsService.asmx (BMS),
 * answers CheckVersion(version) with "NONE" when no firmware file of its family is newer, else the
 * newest version, and GetVersionFile(version) with the file's URL plus "?" and its checksum. The
 * files are read from <folder>/driver and <folder>/bms, each named by its version, and served under
 * /Files/. POST /Service/WebService.asmx/SaveVehicleClient takes the app's JSON record, prints it
 * and keeps it.
 *
 * Run on its own: java ... com.caltalor.ipsapp.standins.VehicleService <firmware folder> [port]
 */
package com.caltalor.ipsapp.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class VehicleService {
    public static final int PORT = 8079;

    private final File folder;
    private final HttpServer server;
    /** The SaveVehicleClient records received, oldest first. */
    public final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    public VehicleService(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Service/WebService.asmx", exchange -> handle(exchange, "driver"));
        server.createContext("/Service/BmsService.asmx", exchange -> handle(exchange, "bms"));
        server.createContext("/Files/", this::serveFile);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new VehicleService(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Vehicle web service stand-in on 127.0.0.1:" + (args.length > 1 ? args[1] : PORT));
    }

    private void handle(HttpExchange exchange, String family) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestURI().getPath().endsWith("/SaveVehicleClient")) {
            String json = new String(body, StandardCharsets.UTF_8);
            System.out.println("SaveVehicleClient: " + json);
            records.add(json);
            send(exchange, 200, "application/json", "{\"d\":true}");
            return;
        }
        Element method;
        String version;
        try {
            method = firstElement(body(body).getFirstChild());
            version = childText(method, "version");
        } catch (Exception e) {
            send(exchange, 500, "text/xml", fault("Client", "not a SOAP request"));
            return;
        }
        String name = method.getLocalName();
        String result;
        if ("CheckVersion".equals(name)) {
            String newest = newest(family);
            result = newest != null && compare(newest, version) > 0 ? newest : "NONE";
        } else if ("GetVersionFile".equals(name) && version != null && new File(new File(folder, family), version).isFile()) {
            byte sum = 0;
            for (byte b : Files.readAllBytes(new File(new File(folder, family), version).toPath()))
                sum += b;
            result = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/Files/" + family + "/" + version
                    + "?" + (sum & 0xff);
        } else {
            send(exchange, 500, "text/xml", fault("Client", "no " + name + " for version " + version));
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response xmlns=\"" + method.getNamespaceURI()
                + "\"><" + name + "Result>" + result + "</" + name + "Result></" + name + "Response>"));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 ? new File(new File(folder, parts[2]), parts[3]) : null;
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }

    /** The newest version among the family's files, or null. */
    private String newest(String family) {
        String newest = null;
        String[] names = new File(folder, family).list();
        for (String n : names == null ? new String[0] : names) {
            if (newest == null || compare(n, newest) > 0)
                newest = n;
        }
        return newest;
    }

    /** Compares "a.b.c.d" versions part by part; a missing or unreadable part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Element body(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element env = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        for (Element e = firstElement(env.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            if ("Body".equals(e.getLocalName()))
                return e;
        }
        throw new IOException("no body");
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element))
            n = n.getNextSibling();
        return (Element) n;
    }

    private static String childText(Element parent, String localName) {
        for (Element e = firstElement(parent.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
            if (localName.equals(e.getLocalName()))
                return e.getTextContent();
        }
        return null;
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String text) {
        return envelope("<soap:Fault><faultcode>soap:" + code + "</faultcode><faultstring>" + text + "</faultstring></soap:Fault>");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream os = exchange.getResponseBody();
        os.write(data);
        os.close();
    }
}
