/*
 * Finds the local Internet gateway and manages TCP port mappings on it. Each public call first
 * runs discover(). discover() reuses the service this instance holds, or the one found earlier by
 * any instance when no local address is given. Otherwise it multicasts an SSDP search and reads
 * the device description from each reply until a WAN connection service turns up. That service's
 * control URL and type shape every SOAP envelope and SOAPAction header soapCall sends;
 * responseValue pulls values from the reply text with a regex. A missing gateway yields false, -1
 * or null, and network errors surface as IOException.
 */
package app.media.common.net;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Port mapping on the router through UPnP: SSDP M-SEARCH finds an Internet Gateway Device, its
 * description gives the control URL of the WANIPConnection (or WANPPPConnection) service, and the
 * mappings are SOAP calls on that URL. All mappings are TCP.
 */
public class UpnpClient
{
    /**
     * The standard SSDP multicast group and port.
     */
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Bounds the wait for SSDP replies and each HTTP connect and read.
     */
    private static final int SEARCH_TIMEOUT_MS = 3000;

    // The gateway found last, so a later client without an address (the unmap on stop) needn't
    // search again
    private static String lastControlUrl, lastServiceType;
    /**
     * Per-instance copy of the discovered service; once set, this instance never searches again.
     */
    private String controlUrl, serviceType;

    private boolean discover(String localIp) throws IOException
    {
        // Only calls without an address borrow the cached gateway; a call with an address searches
        // on that address's interface unless this instance already found one.
        if (controlUrl == null && localIp == null && lastControlUrl != null)
        {
            controlUrl = lastControlUrl;
            serviceType = lastServiceType;
        }
        if (controlUrl != null)
            return true;
        // MX 2 lets devices delay their reply up to 2 seconds, within the 3 second wait below.
        final String search = "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n";
        final MulticastSocket socket = new MulticastSocket();
        try
        {
            // The search goes out on the interface that holds the address being mapped
            if (localIp != null && localIp.length() > 0)
                socket.setInterface(InetAddress.getByName(localIp));
            socket.setSoTimeout(SEARCH_TIMEOUT_MS);
            final byte[] data = search.getBytes("US-ASCII");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(SSDP_ADDRESS), SSDP_PORT));
            final byte[] buf = new byte[2048];
            final long end = System.currentTimeMillis() + SEARCH_TIMEOUT_MS;
            // Reads replies for at most 3 seconds in total; any single receive that times out ends
            // the loop early.
            while (System.currentTimeMillis() < end)
            {
                final DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try
                {
                    socket.receive(reply);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                // Takes the LOCATION header, matched case-insensitively on any line; a reply
                // without one, or whose description has no WAN connection service, is skipped and
                // the next reply awaited.
                final Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(new String(buf, 0, reply.getLength(), "US-ASCII"));
                if (m.find() && readDescription(m.group(1)))
                    return true;
            }
        }
        finally
        {
            socket.close();
        }
        return false;
    }

    // Takes the first WAN connection service in the device description
    private boolean readDescription(String location)
    {
        try
        {
            final HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
            conn.setConnectTimeout(SEARCH_TIMEOUT_MS);
            conn.setReadTimeout(SEARCH_TIMEOUT_MS);
            final Document doc;
            try (InputStream in = conn.getInputStream())
            {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            finally
            {
                conn.disconnect();
            }
            // Relative control URLs resolve against a non-empty URLBase, else against the
            // description's own URL; a control path starting with a slash keeps only the scheme,
            // host and port of that base.
            URL base = new URL(location);
            final NodeList urlBase = doc.getElementsByTagName("URLBase");
            if (urlBase.getLength() > 0 && urlBase.item(0).getTextContent().trim().length() > 0)
                base = new URL(urlBase.item(0).getTextContent().trim());
            // Services are scanned in document order across all nested devices; the first IP or
            // PPP connection service with both fields wins.
            final NodeList services = doc.getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++)
            {
                final Element service = (Element) services.item(i);
                final String type = childText(service, "serviceType");
                final String control = childText(service, "controlURL");
                if (type != null && control != null &&
                        (type.startsWith("urn:schemas-upnp-org:service:WANIPConnection:") ||
                         type.startsWith("urn:schemas-upnp-org:service:WANPPPConnection:")))
                {
                    // Stored in both the instance and the static cache.
                    lastServiceType = serviceType = type;
                    lastControlUrl = controlUrl = new URL(base, control).toString();
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // Any connection or parse error just rejects this location.
            e.printStackTrace();
        }
        return false;
    }

    private static String childText(Element parent, String tag)
    {
        final NodeList list = parent.getElementsByTagName(tag);
        // Trimmed text of the first matching descendant, or null when there is none.
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : null;
    }

    private static String xmlText(String s)
    {
        // Escapes the three characters that would break the argument XML; null becomes an empty
        // element.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // Returns the response body, or null when the gateway answers with a fault
    private String soapCall(String action, String arguments) throws IOException
    {
        // action and serviceType go in unescaped, and arguments must already be XML.
        final String body = "<?xml version=\"1.0\"?>\r\n" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>";
        final HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
        try
        {
            conn.setConnectTimeout(SEARCH_TIMEOUT_MS);
            conn.setReadTimeout(SEARCH_TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
            final byte[] data = body.getBytes("UTF-8");
            // Sends the exact byte count as Content-Length without buffering the body.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(data);
            }
            // A non-200 status, such as a SOAP fault, is reported as null instead of an exception.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = conn.getInputStream())
            {
                return IOUtils.toString(in, "UTF-8");
            }
        }
        finally
        {
            conn.disconnect();
        }
    }

    private static String responseValue(String response, String name)
    {
        if (response == null) return null;
        // Finds the first element of that name, with any namespace prefix, holding plain text: a
        // body with <u:NewPortMappingDescription> cam </u:NewPortMappingDescription> gives cam for
        // that name.
        final Matcher m = Pattern.compile("<(?:\\w+:)?" + name + ">([^<]*)</").matcher(response);
        return m.find() ? m.group(1).trim() : null;
    }

    public boolean addMapping(String remoteHost, int internalPort, String internalClient, int externalPort, String description) throws IOException
    {
        // Discovery runs on the interface of internalClient, the LAN address the mapping points
        // to.
        if (!discover(internalClient))
            return false;
        return soapCall("AddPortMapping",
                "<NewRemoteHost>" + xmlText(remoteHost) + "</NewRemoteHost>" +
                "<NewExternalPort>" + externalPort + "</NewExternalPort>" +
                "<NewProtocol>TCP</NewProtocol>" +
                "<NewInternalPort>" + internalPort + "</NewInternalPort>" +
                "<NewInternalClient>" + xmlText(internalClient) + "</NewInternalClient>" +
                "<NewEnabled>1</NewEnabled>" +
                "<NewPortMappingDescription>" + xmlText(description) + "</NewPortMappingDescription>" +
                "<NewLeaseDuration>0</NewLeaseDuration>") != null;
    }

    /**
     * Returns externalPort when the gateway maps it to internalClient, -1 otherwise.
     */
    public int getMappedPort(String internalClient, int externalPort) throws IOException
    {
        if (!discover(internalClient))
            return -1;
        final String response = soapCall("GetSpecificPortMappingEntry",
                "<NewRemoteHost></NewRemoteHost>" +
                "<NewExternalPort>" + externalPort + "</NewExternalPort>" +
                "<NewProtocol>TCP</NewProtocol>");
        // A failed lookup yields a null response and so -1; the port counts as mapped only when
        // the gateway names exactly internalClient.
        return internalClient.equals(responseValue(response, "NewInternalClient")) ? externalPort : -1;
    }

    public String getExternalIp() throws IOException
    {
        // Uses the cached gateway when there is one.
        if (!discover(null))
            return null;
        return responseValue(soapCall("GetExternalIPAddress", ""), "NewExternalIPAddress");
    }

    public void removeMapping(String remoteHost, int externalPort) throws IOException
    {
        // Without a gateway nothing is sent, and the reply is not checked.
        if (discover(null))
            soapCall("DeletePortMapping",
                    "<NewRemoteHost>" + xmlText(remoteHost) + "</NewRemoteHost>" +
                    "<NewExternalPort>" + externalPort + "</NewExternalPort>" +
                    "<NewProtocol>TCP</NewProtocol>");
    }
}
