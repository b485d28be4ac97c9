/*
 * Runs UpnpClient against a small gateway on loopback. An HttpServer on a free port serves the
 * device description and answers SOAP calls at its control URL, recording each SOAPAction with its
 * request body in calls. A thread on a multicast socket answers one SSDP M-SEARCH with the
 * description's Location. The test adds a mapping, reads it back, asks for the external IP and
 * removes the mapping through a second client, then checks the first and last recorded calls; the
 * finally block shuts down the thread, socket and server.
 */
package app.media.common.net;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * UpnpClient against a tiny Internet Gateway Device on loopback: it answers the SSDP search on
 * the loopback interface, serves its description and takes the SOAP calls.
 */
public class UpnpClientTest {

    @Test
    public void mapsThroughLoopbackGateway() throws Exception {
        // Appended by the HTTP handler for each SOAP request and read by the test after the client
        // calls have returned.
        final List<String> calls = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back for the Location header.
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final int httpPort = http.getAddress().getPort();
        http.createContext("/desc.xml", ex -> {
            // The WANIPConnection service sits two device levels below the root, so the client
            // must search the nested device list to find its control URL.
            byte[] desc = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                    "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><deviceList><device><deviceList><device>" +
                    "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANIPConnection:1</serviceType>" +
                    "<controlURL>/ctl/IPConn</controlURL></service></serviceList>" +
                    "</device></deviceList></device></deviceList></device></root>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, desc.length);
            ex.getResponseBody().write(desc);
            ex.close();
        });
        http.createContext("/ctl/IPConn", ex -> {
            // The suffix checks include the closing quote because SOAPAction header values are
            // quoted.
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            String req = IOUtils.toString(ex.getRequestBody(), "UTF-8");
            calls.add(action + " " + req);
            // Other actions, such as AddPortMapping and DeletePortMapping, get an empty response
            // element.
            String out = "";
            if (action.endsWith("#GetSpecificPortMappingEntry\""))
                out = "<NewInternalPort>8081</NewInternalPort><NewInternalClient>127.0.0.1</NewInternalClient>";
            else if (action.endsWith("#GetExternalIPAddress\""))
                out = "<NewExternalIPAddress>198.51.100.7</NewExternalIPAddress>";
            byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                    "<u:Response xmlns:u=\"urn:schemas-upnp-org:service:WANIPConnection:1\">" + out + "</u:Response></s:Body></s:Envelope>").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();

        // Binds the SSDP port and joins the multicast group on the loopback interface, so the
        // client's search over loopback reaches it; port 1900 must be free on the host.
        final MulticastSocket ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 0), NetworkInterface.getByName("lo"));
        final Thread responder = new Thread(() -> {
            try {
                byte[] buf = new byte[2048];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                // Only one datagram is received, so only one discovery is answered; the second
                // client must reuse the gateway it found.
                ssdp.receive(p);
                // If the first packet is not a search, the thread ends without answering and
                // discovery would fail.
                if (!new String(buf, 0, p.getLength(), "US-ASCII").startsWith("M-SEARCH")) return;
                byte[] answer = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n" +
                        "Location: http://127.0.0.1:" + httpPort + "/desc.xml\r\n\r\n").getBytes("US-ASCII");
                // Sent unicast back to the address the search came from.
                ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (Exception ignored) { }
        });
        responder.start();
        try {
            UpnpClient upnp = new UpnpClient();
            assertTrue(upnp.addMapping("", 8081, "127.0.0.1", 8091, "IP Camera for Android"));
            // The mapping is found for the internal client it was added for, and -1 comes back for
            // another host.
            assertEquals(8091, upnp.getMappedPort("127.0.0.1", 8091));
            assertEquals(-1, upnp.getMappedPort("127.0.0.2", 8091));
            assertEquals("198.51.100.7", upnp.getExternalIp());
            // A new client (the unmap on stop) reuses the gateway found before
            new UpnpClient().removeMapping("", 8091);

            // The first call recorded is AddPortMapping, so addMapping sends no SOAP request
            // before it.
            assertTrue(calls.get(0).contains("#AddPortMapping"));
            assertTrue(calls.get(0).contains("<NewExternalPort>8091</NewExternalPort>"));
            assertTrue(calls.get(0).contains("<NewInternalPort>8081</NewInternalPort>"));
            assertTrue(calls.get(0).contains("<NewInternalClient>127.0.0.1</NewInternalClient>"));
            // The last call is DeletePortMapping for external port 8091.
            assertTrue(calls.get(calls.size() - 1).contains("#DeletePortMapping"));
            assertTrue(calls.get(calls.size() - 1).contains("<NewExternalPort>8091</NewExternalPort>"));
        } finally {
            // Bounded, because the responder may still be blocked in receive; closing the socket
            // afterwards releases it.
            responder.join(5000);
            ssdp.close();
            http.stop(0);
        }
    }
}
