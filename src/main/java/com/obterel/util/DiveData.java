/*
 * Reads a dive's legacy XML file (as DcDiveExportLegacyXml writes it): the segment header values
 * and the samples.
 */
package com.obterel.util;

import java.io.File;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the whole file once, in the constructor; after that the getters only read the values
 * already stored.
 */
public class DiveData {
    private static final Logger Log = LoggerFactory.getLogger(DiveData.class);

    /** The segment header values the tool uses; fields are named as their tags. */
    public static class HeaderData {
        public int equipmentType, diveSamples, depthMax, avgDepth, diveMode;
        public long UTCStartingTimeS;
    }

    private final HeaderData header = new HeaderData();
    private final List<DiveSampleData> samples = new ArrayList<>();

    /**
     * Any failure, from a missing file to malformed XML, is logged and not rethrown, so the object
     * is still created. The header then keeps its zeros, and the list holds only the samples added
     * before the failure, often none.
     */
    public DiveData(File file) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            NodeList h = doc.getElementsByTagName("segmentHeader");
            // getElementsByTagName searches the whole document in order, so only the first
            // segmentHeader found anywhere is used.
            if (h.getLength() > 0) fill(header, (Element) h.item(0));
            NodeList s = doc.getElementsByTagName("sample");
            // Each sample element becomes one DiveSampleData, kept in document order, so
            // GetSample(0) is the first sample in the file.
            for (int i = 0; i < s.getLength(); i++) {
                DiveSampleData sample = new DiveSampleData();
                fill(sample, (Element) s.item(i));
                samples.add(sample);
            }
        } catch (Exception e) {
            Log.error("Dive file {} unreadable: {}", file, e.getMessage());
        }
    }

    /**
     * Copies each direct child element into the public field of target that has the same name as
     * the tag; getField sees only public fields. Text and comment nodes are skipped. A tag with no
     * matching field, or with text that is not a whole number, leaves the field unchanged.
     */
    private static void fill(Object target, Element parent) throws IllegalAccessException {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            try {
                Field f = target.getClass().getField(n.getNodeName());
                // Values are parsed as long so that a long field such as UTCStartingTimeS can take
                // values beyond int range, and every other field is set as int.
                long v = Long.parseLong(n.getTextContent().trim());
                if (f.getType() == long.class) f.setLong(target, v);
                else f.setInt(target, (int) v);
            } catch (NoSuchFieldException | NumberFormatException ignored) {
                // tags the tool does not use
            }
        }
    }

    public HeaderData getHeaderData() {
        return header;
    }

    public int GetSampleNumber() {
        return samples.size();
    }

    public DiveSampleData GetSample(int i) {
        // Throws IndexOutOfBoundsException for any i outside 0 to GetSampleNumber() - 1.
        return samples.get(i);
    }

    /** Gauge (mode 3) and rebreather dives have no decompression data to show. */
    public boolean IsGaugeDive() {
        // The header mode is checked first; if it is not 3, the first sample's mode decides, and
        // with no samples only the header counts.
        return header.diveMode == 3 || (!samples.isEmpty() && samples.get(0).modeOCSCRCCRGauge == 3);
    }

    /** One sample as text for the chart's info line. */
    public String getSampleInfoString(int i, ResourceBundle dictionary) {
        // A negative index is clamped to 0, but an index past the end, or any index on a dive with
        // no samples, throws. The pattern gets whole minutes, then seconds padded to two digits,
        // then depth and temperature divided by 10. For example, runtimeS 125, depthDm 181 and
        // temperatureDc 235 give 2, "05", 18.1 and 23.5.
        DiveSampleData s = samples.get(Math.max(0, i));
        return MessageFormat.format(dictionary.getString("chart_sample_info"),
                s.runtimeS / 60, String.format("%02d", s.runtimeS % 60), s.depthDm / 10.0, s.temperatureDc / 10.0);
    }
}
