/*
 * Stand-in for Cling's ControlPoint (Cling is not served here). search() sends an SSDP
 * M-SEARCH and, for each answer, reads the device description at its LOCATION and puts the
 * root device into the registry. execute() posts the action as a SOAP request to the service's
 * control URL and reports the output arguments or the error. Both run on a worker thread.
 */
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Discovery and action calls both go to one cached thread pool, so search and execute return at
 * once and results come back on pool threads, through the registry's listeners or through the
 * callback. Cling's ControlPoint is an interface whose execute returns a Future. Here execute
 * returns nothing, so the callback is the only way to learn the outcome.
 */
public class ControlPoint {
    private static final String SSDP_GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final int SEARCH_MX = 3;
    private static final int TIMEOUT_MS = 5000;

    private final Registry registry;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ControlPoint(Registry registry) {
        this.registry = registry;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Each call makes one search round of about four seconds. Nothing here removes a device later,
     * whereas Cling also drops a remote device when it announces that it is leaving or when its
     * advertisement expires.
     */
    public void search() {
        executor.execute(this::runSearch);
    }

    public void execute(final ActionCallback callback) {
        executor.execute(() -> {
            ActionInvocation invocation = callback.getActionInvocation();
            String error;
            try {
                error = invoke(invocation);
            } catch (Exception e) {
                error = e.toString();
            }
            if (error == null) {
                callback.success(invocation);
            } else {
                callback.failure(invocation, error);
            }
        });
    }

    private void runSearch() {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + SEARCH_MX + "\r\n"
                + "ST: ssdp:all\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
        Set<String> locations = new HashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            InetAddress group = InetAddress.getByName(SSDP_GROUP);
            socket.send(new DatagramPacket(bytes, bytes.length, group, SSDP_PORT));
            long end = System.currentTimeMillis() + (SEARCH_MX + 1) * 1000L;
            byte[] buffer = new byte[2048];
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String location = header(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), "LOCATION");
                if (location != null && locations.add(location)) {
                    try {
                        registry.addDevice(readDescription(new URL(location)));
                    } catch (Exception ignored) {
                        // an unreadable description leaves that device out
                    }
                }
            }
        } catch (IOException ignored) {
            // no network for multicast: nothing found
        }
    }

    private static String header(String response, String name) {
        for (String line : response.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static Device readDescription(URL location) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) location.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        Document document;
        try (InputStream in = connection.getInputStream()) {
            document = parse(in);
        } finally {
            connection.disconnect();
        }
        Element root = document.getDocumentElement();
        String base = text(root, "URLBase");
        URL baseUrl = base == null ? location : new URL(base);
        // Only the root device and its own serviceList are read, while Cling also builds the
        // embedded devices listed under deviceList. A service without a controlURL is left out.
        Element device = child(root, "device");
        List<Service> services = new ArrayList<>();
        Element serviceList = child(device, "serviceList");
        if (serviceList != null) {
            NodeList nodes = serviceList.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element && "service".equals(localName(node))) {
                    String controlUrl = text((Element) node, "controlURL");
                    if (controlUrl != null) {
                        services.add(new Service(text((Element) node, "serviceType"), new URL(baseUrl, controlUrl)));
                    }
                }
            }
        }
        return new Device(text(device, "UDN"), DeviceType.valueOf(text(device, "deviceType")),
                new DeviceDetails(text(device, "friendlyName")), services.toArray(new Service[0]));
    }

    /**
     * Posts the SOAP request; returns null on success (outputs set on the invocation), else the
     * error text.
     */
    private static String invoke(ActionInvocation invocation) throws Exception {
        Service service = invocation.getService();
        String action = invocation.getActionName();
        StringBuilder body = new StringBuilder()
                .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(action).append(" xmlns:u=\"").append(service.getServiceType()).append("\">");
        for (Map.Entry<String, String> arg : invocation.getInput().entrySet()) {
            body.append('<').append(arg.getKey()).append('>').append(escape(arg.getValue()))
                    .append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) service.getControlURL().openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        connection.setRequestProperty("SOAPACTION", "\"" + service.getServiceType() + "#" + action + "\"");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] response = in == null ? new byte[0] : readAll(in);
            if (status >= 300) {
                String description = null;
                if (response.length > 0) {
                    Element error = find(parse(new ByteArrayInputStream(response)).getDocumentElement(), "UPnPError");
                    if (error != null) {
                        description = text(error, "errorCode") + " " + text(error, "errorDescription");
                    }
                }
                return "HTTP " + status + (description == null ? "" : ": " + description);
            }
            Element result = find(parse(new ByteArrayInputStream(response)).getDocumentElement(), action + "Response");
            if (result != null) {
                NodeList nodes = result.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i) instanceof Element) {
                        invocation.setOutput(localName(nodes.item(i)), nodes.item(i).getTextContent());
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static String localName(Node node) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && name.equals(localName(nodes.item(i)))) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }

    /** Depth-first search for the first element with the given local name. */
    private static Element find(Element parent, String name) {
        if (name.equals(localName(parent))) {
            return parent;
        }
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                Element found = find((Element) nodes.item(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
