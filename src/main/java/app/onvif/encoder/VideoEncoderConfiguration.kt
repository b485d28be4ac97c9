/*
 * Holds the fields of an ONVIF media video encoder configuration and converts between them and the
 * SOAP body XML used to read and change it. The companion object is stateless: buildGetRequest
 * asks for a configuration by profile token, and parseConfiguration copies the first Configuration
 * element of the reply into an existing instance by assigning its fields one at a time. After
 * editing those fields, buildSetRequest serialises the same instance back, and isSetResponse
 * checks the device's reply. Both parsers go through parseResponse and report failure as false
 * rather than throwing.
 */
package app.onvif.encoder

import android.text.TextUtils
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

class VideoEncoderConfiguration {
    var token = ""
    var name = ""
    var useCount = 0
    var encoding = ""
    /**
     * Default is a fresh 0x0 Resolution per instance; parseConfiguration writes width and height
     * into whatever Resolution object this field currently holds instead of replacing it.
     */
    var resolution = Resolution(0, 0)
    /**
     * Rendered by string templates with Float formatting, so a quality of 5F is sent as 5.0.
     */
    var quality = 0F
    var mpeg4Profile = ""
    var h264Profile = ""
    var mpeg4GovLength = 0
    var h264GovLength = 0
    var multicastType = ""
    var ipv4Address = ""
    var ipv6Address = ""
    var port = 0
    var ttl = 0
    var autoStart = ""
    var sessionTimeout = ""

    // RateControl
    var frameRateLimit = 0
    var encodingInterval = 0
    var bitrateLimit = 0

    /**
     * Named companion, so its functions are called on the class itself, such as
     * VideoEncoderConfiguration.buildGetRequest(profile); it keeps no state between calls.
     */
    companion object OnvifXmlCodec {
        /**
         * The profile token is placed inside ConfigurationToken, escaped for XML.
         */
        fun buildGetRequest(profile: MediaProfile): String =
            """<GetVideoEncoderConfiguration xmlns="http://www.onvif.org/ver10/media/wsdl">
  <ConfigurationToken>${TextUtils.htmlEncode(profile.token)}</ConfigurationToken>
</GetVideoEncoderConfiguration>"""

        fun buildSetRequest(configuration: VideoEncoderConfiguration): String {
            // Field values are inserted into the XML as they are, the token and the name escaped.
            // Setting the encoding determines which GovLength and profile pair is sent.
            var s = """<SetVideoEncoderConfiguration xmlns="http://www.onvif.org/ver10/media/wsdl">
  <Configuration token="${TextUtils.htmlEncode(configuration.token)}">
    <Name xmlns="http://www.onvif.org/ver10/schema">${TextUtils.htmlEncode(configuration.name)}</Name>
    <UseCount xmlns="http://www.onvif.org/ver10/schema">${configuration.useCount}</UseCount>
    <Encoding xmlns="http://www.onvif.org/ver10/schema">${configuration.encoding}</Encoding>
    <Resolution xmlns="http://www.onvif.org/ver10/schema">
      <Width>${configuration.resolution.width}</Width>
      <Height>${configuration.resolution.height}</Height>
    </Resolution>
    <Quality xmlns="http://www.onvif.org/ver10/schema">${configuration.quality}</Quality>
    <RateControl xmlns="http://www.onvif.org/ver10/schema">
      <FrameRateLimit>${configuration.frameRateLimit}</FrameRateLimit>
      <EncodingInterval>${configuration.encodingInterval}</EncodingInterval>
      <BitrateLimit>${configuration.bitrateLimit}</BitrateLimit>
    </RateControl>
"""
            // Only the block matching the current encoding is sent
            if ("H264" == configuration.encoding) {
                s += """<H264 xmlns="http://www.onvif.org/ver10/schema">
  <GovLength>${configuration.h264GovLength}</GovLength>
  <H264Profile>${configuration.h264Profile}</H264Profile>
</H264>
"""
            } else if ("MPEG4" == configuration.encoding) {
                s += """<MPEG4 xmlns="http://www.onvif.org/ver10/schema">
  <GovLength>${configuration.mpeg4GovLength}</GovLength>
  <Mpeg4Profile>${configuration.mpeg4Profile}</Mpeg4Profile>
</MPEG4>
"""
            }
            // The Multicast and SessionTimeout parts are always sent; unset strings become empty
            // elements, such as <Type></Type>, and an unset port becomes <Port>0</Port>.
            s += """    <Multicast xmlns="http://www.onvif.org/ver10/schema">
      <Address>
        <Type>${configuration.multicastType}</Type>
        <IPv4Address>${configuration.ipv4Address}</IPv4Address>
        <IPv6Address>${configuration.ipv6Address}</IPv6Address>
      </Address>
      <Port>${configuration.port}</Port>
      <TTL>${configuration.ttl}</TTL>
      <AutoStart>${configuration.autoStart}</AutoStart>
    </Multicast>
    <SessionTimeout xmlns="http://www.onvif.org/ver10/schema">${configuration.sessionTimeout}</SessionTimeout>
  </Configuration>
  <ForcePersistence>true</ForcePersistence>
</SetVideoEncoderConfiguration>"""
            // ForcePersistence is fixed to true above, so every request built here asks the device
            // to keep the change.
            return s
        }

        // Parses the response without letting it load external entities
        private fun parseResponse(response: String): Document {
            val factory = DocumentBuilderFactory.newInstance()
            // Namespace awareness is what gives element nodes a non-null localName, which every
            // when branch in parseConfiguration matches on.
            factory.isNamespaceAware = true
            try {
                // Rejects any DOCTYPE; if the parser does not support this feature, setFeature
                // throws ParserConfigurationException and entity expansion is switched off
                // instead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                factory.isExpandEntityReferences = false
            }
            return factory.newDocumentBuilder().parse(InputSource(StringReader(response)))
        }

        fun isSetResponse(response: String): Boolean {
            return try {
                // local-name() matches the element under any namespace prefix, and the leading //
                // searches the whole document, not only the root.
                val path = "//*[local-name() = 'SetVideoEncoderConfigurationResponse']"
                val document = parseResponse(response)
                val nodeSet = XPathFactory.newInstance().newXPath().evaluate(
                    path, document, XPathConstants.NODESET
                ) as NodeList
                // One matching element anywhere is enough; an empty reply, a SOAP fault without
                // that element or malformed XML (caught below) all yield false.
                nodeSet.length > 0
            } catch (t: Throwable) {
                t.printStackTrace()
                false
            }
        }

        fun parseConfiguration(response: String, configuration: VideoEncoderConfiguration): Boolean {
            try {
                // Matches every element locally named Configuration; only the first in document
                // order is read.
                var path = "//*[local-name() = 'Configuration']"
                val document = parseResponse(response)
                val nodeSet = XPathFactory.newInstance().newXPath().evaluate(
                    path, document, XPathConstants.NODESET
                ) as NodeList
                // With no match, item(0) returns null and the cast throws, which the catch turns
                // into false with no field changed.
                val configurationNode = nodeSet.item(0) as Element
                val childNodes = configurationNode.childNodes
                // DOM getAttribute returns an empty string when the attribute is absent, so a
                // missing token clears the stored one.
                configuration.token = configurationNode.getAttribute("token")
                // Only direct children are visited; elements missing from the reply leave the
                // instance's earlier values in place.
                for (index in 0 until childNodes.length) {
                    val node = childNodes.item(index)
                    // Whitespace text nodes have a null localName and match no branch, so
                    // indentation in the reply is skipped.
                    when (node.localName) {
                        "Name" -> configuration.name = node.textContent
                        "UseCount" -> configuration.useCount = node.textContent.toInt()
                        "Encoding" -> configuration.encoding = node.textContent
                        "Resolution" -> {
                            val list = node.childNodes
                            for (i in 0 until list.length) {
                                val childNode = list.item(i)
                                when (childNode.localName) {
                                    "Width" -> configuration.resolution.width = childNode.textContent.toInt()
                                    "Height" -> configuration.resolution.height = childNode.textContent.toInt()
                                }
                            }
                        }
                        "Quality" -> configuration.quality = node.textContent.toFloat()
                        "RateControl" -> {
                            val rateControlNode = node.childNodes
                            for (i in 0 until rateControlNode.length) {
                                val rcn = rateControlNode.item(i)
                                when (rcn.localName) {
                                    "FrameRateLimit" -> configuration.frameRateLimit = rcn.textContent.toInt()
                                    "EncodingInterval" -> configuration.encodingInterval = rcn.textContent.toInt()
                                    "BitrateLimit" -> configuration.bitrateLimit = rcn.textContent.toInt()
                                }
                            }
                        }
                        "MPEG4" -> {
                            val mpeg4Node = node.childNodes
                            for (i in 0 until mpeg4Node.length) {
                                val mpeg4 = mpeg4Node.item(i)
                                when (mpeg4.localName) {
                                    "Mpeg4Profile" -> configuration.mpeg4Profile = mpeg4.textContent
                                    "GovLength" -> configuration.mpeg4GovLength = mpeg4.textContent.toInt()
                                }
                            }
                        }
                        "H264" -> {
                            val h264Node = node.childNodes
                            for (i in 0 until h264Node.length) {
                                val h264 = h264Node.item(i)
                                when (h264.localName) {
                                    "H264Profile" -> configuration.h264Profile = h264.textContent
                                    "GovLength" -> configuration.h264GovLength = h264.textContent.toInt()
                                }
                            }
                        }
                        "Multicast" -> {
                            val multicastNode = node.childNodes
                            for (i in 0 until multicastNode.length) {
                                val mn = multicastNode.item(i)
                                when (mn.localName) {
                                    "Address" -> {
                                        val address = mn.childNodes
                                        for (j in 0 until address.length) {
                                            val a = address.item(j)
                                            when (a.localName) {
                                                "Type" -> configuration.multicastType = a.textContent
                                                "IPv4Address" -> configuration.ipv4Address = a.textContent
                                                "IPv6Address" -> configuration.ipv6Address = a.textContent
                                            }
                                        }
                                    }
                                    "Port" -> configuration.port = mn.textContent.toInt()
                                    "TTL" -> configuration.ttl = mn.textContent.toInt()
                                    "AutoStart" -> configuration.autoStart = mn.textContent
                                }
                            }
                        }
                        "SessionTimeout" -> configuration.sessionTimeout = node.textContent
                    }
                }
                // True means the first Configuration element was walked without an exception, not
                // that every field was present.
                return true
            } catch (t: Throwable) {
                // Any Throwable is caught, including parse, cast and number format errors, so
                // callers only see a boolean.
                t.printStackTrace()
                return false
            }
        }
    }
}
