/*
 * Holds the frame rate, encoding interval, GOV length, quality, resolution and profile options
 * that a device reports for JPEG, MPEG4 and H264, and builds and reads the XML for fetching them.
 * buildOptionsRequest makes a GetVideoEncoderConfigurationOptions body from a MediaProfile's
 * tokens. parseOptions takes the reply text and an instance to fill. It clears that instance's
 * lists, parses the XML with external entities and DTD loading off, and walks the first Options
 * element's children by local name, writing into the instance. It returns true once the walk ends
 * and false on any throw, which can leave the instance partly filled.
 */
package app.onvif.encoder

import android.text.TextUtils
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * Mutable holder filled in place by parseOptions; scalar fields start at 0 and are only
 * overwritten when a matching Min or Max element is seen, so unlike the lists they keep values
 * from an earlier call.
 */
class VideoEncoderOptions {
    /**
     * One entry per ResolutionsAvailable element under JPEG, kept in document order, duplicates
     * included.
     */
    val jpegResolutions: ArrayList<Resolution> = ArrayList()
    var jpegFrameRateMin: Int = 0
    var jpegFrameRateMax: Int = 0

    var mpeg4FrameRateMin: Int = 0
    var mpeg4FrameRateMax: Int = 0

    var h264FrameRateMin: Int = 0
    var h264FrameRateMax: Int = 0

    val h264Resolutions: ArrayList<Resolution> = ArrayList()
    val mpeg4Resolutions: ArrayList<Resolution> = ArrayList()
    val h264Profiles: ArrayList<String> = ArrayList()
    val mpeg4Profiles: ArrayList<String> = ArrayList()

    var h264EncodingIntervalMin = 0
    var h264EncodingIntervalMax = 0
    var h264GovLengthMin = 0
    var h264GovLengthMax = 0

    var jpegEncodingIntervalMin = 0
    var jpegEncodingIntervalMax = 0

    var mpeg4EncodingIntervalMin = 0
    var mpeg4EncodingIntervalMax = 0
    var mpeg4GovLengthMin = 0
    var mpeg4GovLengthMax = 0

    /**
     * Set from the QualityRange element that sits directly under Options, beside the codec
     * elements, not from inside H264.
     */
    var h264QualityMin = 0
    var h264QualityMax = 0

    companion object {
        /**
         * Namespace awareness is required: the walk below matches on Node.localName, which the DOM
         * leaves null for elements parsed without namespace support, so every branch would miss.
         */
        private fun parseDocument(xml: String): Document {
            val factory = DocumentBuilderFactory.newInstance()
            factory.isNamespaceAware = true
            // Turns off external general and parameter entities and external DTD loading so the
            // reply text cannot make the parser fetch outside content; if the parser rejects one
            // of these features, setFeature throws and parseOptions returns false.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            factory.isXIncludeAware = false
            factory.isExpandEntityReferences = false
            // Reading from a StringReader hands the parser characters, so any encoding named in
            // the XML declaration does not change how the text is decoded.
            return factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        }

        /**
         * Builds only the GetVideoEncoderConfigurationOptions body element in the ONVIF media
         * namespace. The encoder configuration token and the profile token both come from the
         * given profile, escaped for XML.
         */
        fun buildOptionsRequest(profile: MediaProfile): String {
            // trimIndent strips the shared indentation and the leading and trailing blank lines,
            // leaving the bare element with no SOAP envelope; htmlEncode turns a token such as
            // a<b&c into a&lt;b&amp;c.
            return """
                <GetVideoEncoderConfigurationOptions xmlns="http://www.onvif.org/ver10/media/wsdl">
                  <ConfigurationToken>${TextUtils.htmlEncode(profile.encoderConfigurationToken)}</ConfigurationToken>
                  <ProfileToken>${TextUtils.htmlEncode(profile.token)}</ProfileToken>
                </GetVideoEncoderConfigurationOptions>
            """.trimIndent()
        }

        /**
         * parsed is both input and output, and the Boolean only reports whether the whole walk
         * finished without throwing.
         */
        fun parseOptions(response: String, parsed: VideoEncoderOptions): Boolean {
            parsed.let { p ->
                p.h264Profiles.clear()
                p.h264Resolutions.clear()
                p.jpegResolutions.clear()
                p.mpeg4Profiles.clear()
                p.mpeg4Resolutions.clear()

                try {
                    // The XPath matches Options by local name at any depth, so it works whatever
                    // prefix the reply uses and whether or not it is wrapped in an Envelope and
                    // Body; if no Options exists, item(0) is null, the cast throws and the method
                    // returns false.
                    val path = XPathFactory.newInstance().newXPath()

                    // Options
                    val options =
                        path.evaluate("//*[local-name() = 'Options']", parseDocument(response), XPathConstants.NODESET) as NodeList
                    // only the first Options element is read
                    val optionsChildren = (options.item(0) as Element).childNodes
                    // Only direct children are visited; whitespace text nodes have a null
                    // localName and fall through every when without effect.
                    for (j in 0 until optionsChildren.length) {
                        val optionChild = optionsChildren.item(j)
                        when (optionChild.localName) {
                            "H264" -> {
                                val childNodes = optionChild.childNodes
                                for (k in 0 until childNodes.length) {
                                    val childNode = childNodes.item(k)
                                    // Each H264ProfilesSupported element appends its raw text, so
                                    // three such elements give a list like Baseline, Main, High in
                                    // document order.
                                    when (childNode.localName) {
                                        "H264ProfilesSupported" -> p.h264Profiles.add(childNode.textContent)
                                        "ResolutionsAvailable" -> {
                                            val resolutionsAvailable = childNode.childNodes
                                            // A fresh Resolution per ResolutionsAvailable element
                                            // starts at 0 by 0, so a missing Width or Height stays
                                            // 0, and a repeated Width keeps only the last value.
                                            val resolution = Resolution(0, 0)
                                            for (l in 0 until resolutionsAvailable.length) {
                                                val resChild = resolutionsAvailable.item(l)

                                                // toInt accepts only a plain integer: text such as
                                                // 1.5 or 640 with surrounding spaces throws
                                                // NumberFormatException, which ends the whole parse
                                                // and returns false.
                                                when (resChild.localName) {
                                                    "Width" -> resolution.width = resolutionsAvailable.item(l).textContent.toInt()
                                                    "Height" -> resolution.height = resolutionsAvailable.item(l).textContent.toInt()
                                                }
                                            }
                                            // The resolution is added even when neither Width nor
                                            // Height was found.
                                            p.h264Resolutions.add(resolution)
                                        }

                                        "FrameRateRange" -> {
                                            // Min and Max are read independently; if only Max is
                                            // present, the Min field keeps whatever value it held
                                            // before.
                                            val frameRateRange = childNode.childNodes
                                            for (l in 0 until frameRateRange.length) {
                                                when (frameRateRange.item(l).localName) {
                                                    "Min" -> p.h264FrameRateMin = frameRateRange.item(l).textContent.toInt()
                                                    "Max" -> p.h264FrameRateMax = frameRateRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "EncodingIntervalRange" -> {
                                            // Same Min and Max pattern as the frame rate range,
                                            // written to the H264 encoding interval fields.
                                            val encodingIntervalRange = childNode.childNodes
                                            for (l in 0 until encodingIntervalRange.length) {
                                                when (encodingIntervalRange.item(l).localName) {
                                                    "Min" -> p.h264EncodingIntervalMin = encodingIntervalRange.item(l).textContent.toInt()
                                                    "Max" -> p.h264EncodingIntervalMax = encodingIntervalRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "GovLengthRange" -> {
                                            // Same pattern again for the H264 GOV length fields; a
                                            // range element with no Min or Max child changes
                                            // nothing.
                                            val govLengthRange = childNode.childNodes
                                            for (l in 0 until govLengthRange.length) {
                                                when (govLengthRange.item(l).localName) {
                                                    "Min" -> p.h264GovLengthMin = govLengthRange.item(l).textContent.toInt()
                                                    "Max" -> p.h264GovLengthMax = govLengthRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            "JPEG" -> {
                                // The JPEG branch reads frame rate, encoding interval and
                                // resolutions only; no profile or GOV length values are taken from
                                // it.
                                val childNodes = optionChild.childNodes

                                for (k in 0 until childNodes.length) {
                                    val jpegChild = childNodes.item(k)
                                    when (jpegChild.localName) {
                                        "FrameRateRange" -> {
                                            val frameRateRange = jpegChild.childNodes
                                            for (l in 0 until frameRateRange.length) {
                                                when (frameRateRange.item(l).localName) {
                                                    "Min" -> p.jpegFrameRateMin = frameRateRange.item(l).textContent.toInt()
                                                    "Max" -> p.jpegFrameRateMax = frameRateRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "EncodingIntervalRange" -> {
                                            val encodingIntervalRange = jpegChild.childNodes
                                            for (l in 0 until encodingIntervalRange.length) {
                                                when (encodingIntervalRange.item(l).localName) {
                                                    "Min" -> p.jpegEncodingIntervalMin = encodingIntervalRange.item(l).textContent.toInt()
                                                    "Max" -> p.jpegEncodingIntervalMax = encodingIntervalRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "ResolutionsAvailable" -> {
                                            val resolutionsAvailable = jpegChild.childNodes
                                            val resolution = Resolution(0, 0)
                                            for (l in 0 until resolutionsAvailable.length) {
                                                val resChild = resolutionsAvailable.item(l)

                                                when (resChild.localName) {
                                                    "Width" -> resolution.width = resolutionsAvailable.item(l).textContent.toInt()
                                                    "Height" -> resolution.height = resolutionsAvailable.item(l).textContent.toInt()
                                                }
                                            }
                                            // Every JPEG ResolutionsAvailable element adds an
                                            // entry, so a device listing 640x480 and 1280x720
                                            // yields two entries in that order.
                                            p.jpegResolutions.add(resolution)
                                        }
                                    }
                                }
                            }
                            "MPEG4" -> {
                                // The MPEG4 branch mirrors H264, reading intervals, frame rates,
                                // resolutions, GOV lengths and profiles into the mpeg4 fields.
                                val childNodes = optionChild.childNodes
                                for (k in 0 until childNodes.length) {
                                    val childNode = childNodes.item(k)
                                    when (childNode.localName) {
                                        "EncodingIntervalRange" -> {
                                            val encodingIntervalRange = childNode.childNodes
                                            for (l in 0 until encodingIntervalRange.length) {
                                                when (encodingIntervalRange.item(l).localName) {
                                                    "Min" -> p.mpeg4EncodingIntervalMin = encodingIntervalRange.item(l).textContent.toInt()
                                                    "Max" -> p.mpeg4EncodingIntervalMax = encodingIntervalRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "FrameRateRange" -> {
                                            val frameRateRange = childNode.childNodes
                                            for (l in 0 until frameRateRange.length) {
                                                when (frameRateRange.item(l).localName) {
                                                    "Min" -> p.mpeg4FrameRateMin = frameRateRange.item(l).textContent.toInt()
                                                    "Max" -> p.mpeg4FrameRateMax = frameRateRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "ResolutionsAvailable" -> {
                                            val resolutionsAvailable = childNode.childNodes
                                            val resolution = Resolution(0, 0)
                                            for (l in 0 until resolutionsAvailable.length) {
                                                val resChild = resolutionsAvailable.item(l)

                                                when (resChild.localName) {
                                                    "Width" -> resolution.width = resolutionsAvailable.item(l).textContent.toInt()
                                                    "Height" -> resolution.height = resolutionsAvailable.item(l).textContent.toInt()
                                                }
                                            }
                                            // Added unconditionally, like the other codecs, so an
                                            // empty ResolutionsAvailable yields a 0 by 0 entry.
                                            p.mpeg4Resolutions.add(resolution)
                                        }
                                        "GovLengthRange" -> {
                                            val govLengthRange = childNode.childNodes
                                            for (l in 0 until govLengthRange.length) {
                                                when (govLengthRange.item(l).localName) {
                                                    "Min" -> p.mpeg4GovLengthMin = govLengthRange.item(l).textContent.toInt()
                                                    "Max" -> p.mpeg4GovLengthMax = govLengthRange.item(l).textContent.toInt()
                                                }
                                            }
                                        }
                                        "Mpeg4ProfilesSupported" -> {
                                            // The match is on the exact local name
                                            // Mpeg4ProfilesSupported, whose case differs from the
                                            // H264ProfilesSupported branch; other spellings are
                                            // ignored.
                                            p.mpeg4Profiles.add(childNode.textContent)
                                        }
                                    }
                                }
                            }
                            "QualityRange" -> {
                                // Min and Max here are direct children of QualityRange, so for Min
                                // 1 and Max 10 the fields become 1 and 10.
                                val childNodes = optionChild.childNodes
                                for (k in 0 until childNodes.length) {
                                    val qualityRange = childNodes.item(k)
                                    when (qualityRange.localName) {
                                        "Min" -> p.h264QualityMin = qualityRange.textContent.toInt()
                                        "Max" -> p.h264QualityMax = qualityRange.textContent.toInt()
                                    }
                                }
                            }
                        }
                    }

                    // Success only means nothing threw: an Options element with no recognised
                    // children still returns true, with empty lists and unchanged scalars.
                    return true

                } catch (e: Throwable) {
                    // Catching Throwable covers parse errors, a missing Options element, failed
                    // casts and bad numbers alike; the trace is printed and control falls through
                    // to return false.
                    e.printStackTrace()
                }
            }
            // Reached only after an exception, since the try block returns true on completion.
            return false
        }
    }

}
