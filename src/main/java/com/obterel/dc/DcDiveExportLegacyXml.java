/*
 * Converts one dive's binary packets into the legacy XML dive file. export writes the prolog and
 * diveSegment root, requires the first packet to be kind 0 and decodes it as the segment header,
 * then steps through the remaining packets as samples. Each field is read from the parser in a
 * fixed order that has to match the packet layout. xmlVersion picks the standard or updated
 * layout, which changes the root tag and which fields are read. A single StringBuilder is reused
 * by every write, so one instance must not export on two threads at once. addExternalNotes is
 * separate: it rewrites an already exported file on disk to add notes.
 */
package com.obterel.dc;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import net.falcioni.lib.parse.PacketParser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export dive from binary packets to legacy XML format.
 */
public class DcDiveExportLegacyXml {
    @NotNull
    private final static Logger Log = LoggerFactory.getLogger(DcDiveExportLegacyXml.class);

    // source data
    @NotNull
    final DcEquipmentBase    dcEquipment;
    /**
     * Used only to label log messages.
     */
    final int                diveNumber;
    /**
     * Only XML_FORMAT_STANDARD (0) selects the original layout; every other value takes the
     * updated one and appears in the root tag's version attribute.
     */
    final int                xmlVersion;
    @NotNull
    final PacketParser       parser;
    // constant
    @NotNull
    final StringBuilder      sb;

    public final static int XML_FORMAT_STANDARD = 0;
    public final static int XML_FORMAT_UPDATED1 = 1;

    /**
     * New dive exporter
     * @param dcEquipment PC or DC equipment (Fw version, model etc)
     * @param diveNumber dive serial number
     * @param xmlVersion 0 for standard xml format and 1 for updated one
     * @param parser initialized parser
     */
    public DcDiveExportLegacyXml(@NotNull DcEquipmentBase dcEquipment, int diveNumber,
                                 int xmlVersion, @NotNull PacketParser parser) {
        this.dcEquipment = dcEquipment;
        this.diveNumber  = diveNumber;
        this.xmlVersion  = xmlVersion;
        this.parser      = parser;
        // Scratch buffer for building tags; each helper clears it with setLength(0) first, so
        // nothing carries over between writes.
        this.sb          = new StringBuilder(1024);
    }

    /**
     * Parse packets to XML writing result to output stream (file)
     * @param out output file
     * @return result of the output
     */
    public boolean export(@NotNull Writer out) {
        try {
            parser.begin();

            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

            // old XML has empty header
            if (xmlVersion == XML_FORMAT_STANDARD) {
                out.write("<diveSegment>\n");
            } else {
                // updated XML has version attribute
                sb.setLength(0);
                // For example xmlVersion 1 writes <diveSegment version="1.1">.
                sb.append("<diveSegment version=\"1.").append(xmlVersion).append("\">\n");
                out.write(sb.toString());
            }

            // packet kind 0: segment header
            if (!parser.assertKind(0)) {
                // By this return the prolog and opening tag are already written and the writer is
                // left open; false tells the caller the output is incomplete.
                Log.error("Dive #{}: missing segment header", diveNumber);
                return false;
            }

            // Order matters: the header reads consume the first packet, and only then does
            // writeSamples advance with next().
            writeSegmentHeader(out);
            writeSamples(out);

            out.write("</diveSegment>\n");
            out.flush();
            out.close();
            return true;
        } catch (IOException e) {
            // IOException comes from the writer; any other exception is taken as a parser failure,
            // and both are logged and end in false.
            Log.error("Dive #{}: write failed: {}", diveNumber, e.getMessage());
        } catch (Exception e) {
            // from parser
            Log.error("Dive #{}: parsing failed: {}", diveNumber, e.getMessage());
        }

        return false;
    }

    /**
     * equipmentType comes from the equipment model rather than the packet. Every other value is
     * read in this exact sequence, so changing the order or width of one read shifts every field
     * after it.
     */
    private void writeSegmentHeader(@NotNull Writer out) throws IOException {
        out.write("<segmentHeader>\n");
        writeValue(out, "equipmentType", dcEquipment.model.id);
        writeValue(out, "activeUser", parser.getUint8());
        writeValue(out, "diveSamples", parser.getUint16());
        writeValue(out, "monotonicTimeS", parser.getUint32());
        writeValue(out, "UTCStartingTimeS", parser.getUint32());
        writeValue(out, "surfacePressureMbar", parser.getUint16());
        writeValue(out, "lastSurfaceTimeS", parser.getSint32());
        writeValue(out, "desaturationTimeS", parser.getSint32());
        writeValue(out, "depthMax", parser.getUint16());
        writeValue(out, "decostopDepth1Dm", parser.getUint16());
        writeValue(out, "decostopDepth2Dm", parser.getUint16());
        writeValue(out, "decostopStep1Dm", parser.getUint8());
        writeValue(out, "decostopStep2Dm", parser.getUint8());
        writeValue(out, "decostopStep3Dm", parser.getUint8());
        writeValue(out, "deepStopAlg", parser.getUint8());
        writeValue(out, "safetyStopDepthDm", parser.getUint8());
        writeValue(out, "safetyStopMin", parser.getUint8());
        writeValue(out, "diveMode", parser.getUint8());
        writeValue(out, "water", parser.getUint8());
        writeValue(out, "alarmsGeneral", parser.getUint8());
        writeValue(out, "alarmTime", parser.getUint16());
        writeValue(out, "alarmDepth", parser.getUint16());
        writeValue(out, "backlightLevel", parser.getUint8());
        writeValue(out, "backlightMode", parser.getUint8());
        writeValue(out, "softwareVersion", parser.getUint32());
        writeValue(out, "alertFlag", parser.getUint8());
        writeValue(out, "freeUserSettings", parser.getUint8());
        writeValue(out, "timezoneIdx", parser.getUint8());
        // The updated format reads one getUint16 avgDepth where the standard reads dum4 and dum5
        // with getUint8; dum6 to dum8 follow in both.
        if (xmlVersion != XML_FORMAT_STANDARD) {
            writeValue(out, "avgDepth", parser.getUint16());
        } else {
            writeValue(out, "dum4", parser.getUint8());
            writeValue(out, "dum5", parser.getUint8());
        }
        writeValue(out, "dum6", parser.getUint8());
        writeValue(out, "dum7", parser.getUint8());
        writeValue(out, "dum8", parser.getUint8());
        out.write("</segmentHeader>\n");
    }

    private void writeSamples(@NotNull Writer out) throws IOException {
        out.write("<samples>\n");
        // One is subtracted for the header packet already decoded, so for example 121 packets give
        // 120 next() calls; with only a header the loop does not run and samples stays empty.
        final int total = parser.countPackets() - 1;
        for (int i = 0; i < total; i++) {
            parser.next();
            // packet kind 1: sample, kind 2: missing sample
            if (parser.assertKind(1)) {
                writeSample(out);
            } else if (parser.assertKind(2)) {
                // mark missing sample
                sb.setLength(0);
                // i counts packets after the header from 0, so the first one is reported as sample
                // #0.
                sb.append("<!-- sample #").append(i).append(" missing -->\n");
                out.write(sb.toString());
            } else {
                // Other kinds are only noted, so the loop still advances over every packet.
                out.write("<!-- unrecognised packet skipped -->\n");
            }
        }
        out.write("</samples>\n");
    }

    /**
     * Reads a kind-1 packet field by field; the updated format also reads compassLog and reserved2
     * at the end, which the standard format does not read.
     */
    private void writeSample(@NotNull Writer out) throws IOException {
        out.write("<sample>\n");
        writeValue(out, "vbatCV", parser.getUint16());
        writeValue(out, "runtimeS", parser.getUint32());
        writeValue(out, "depthDm", parser.getUint16());
        // Read signed, so temperatures below zero keep their sign.
        writeValue(out, "temperatureDc", parser.getSint16());
        writeValue(out, "activeMixO2Percent", parser.getUint8());
        writeValue(out, "activeMixHePercent", parser.getUint8());
        writeValue(out, "suggestedMixO2Percent", parser.getUint8());
        writeValue(out, "suggestedMixHePercent", parser.getUint8());
        writeValue(out, "activeAlgorithm", parser.getUint8());
        writeValue(out, "buhlGfHigh", parser.getUint8());
        writeValue(out, "buhlGfLow", parser.getUint8());
        writeValue(out, "vpmR0", parser.getUint8());
        writeValue(out, "modeOCSCRCCRGauge", parser.getUint8());
        writeValue(out, "maxPPO2OrSetpoint", parser.getUint16());
        writeValue(out, "firstStopDepth", parser.getUint16());
        writeValue(out, "firstStopTime", parser.getUint16());
        writeValue(out, "NDLOrTTS", parser.getUint16());
        writeValue(out, "OTU", parser.getUint16());
        writeValue(out, "CNS", parser.getUint16());
        writeValue(out, "tissueGroup1Percent", parser.getUint8());
        writeValue(out, "tissueGroup2Percent", parser.getUint8());
        writeValue(out, "tissueGroup3Percent", parser.getUint8());
        writeValue(out, "tissueGroup4Percent", parser.getUint8());
        writeValue(out, "tissueGroup5Percent", parser.getUint8());
        writeValue(out, "tissueGroup6Percent", parser.getUint8());
        writeValue(out, "tissueGroup7Percent", parser.getUint8());
        writeValue(out, "tissueGroup8Percent", parser.getUint8());
        writeValue(out, "tissueGroup9Percent", parser.getUint8());
        writeValue(out, "tissueGroup10Percent", parser.getUint8());
        writeValue(out, "tissueGroup11Percent", parser.getUint8());
        writeValue(out, "tissueGroup12Percent", parser.getUint8());
        writeValue(out, "tissueGroup13Percent", parser.getUint8());
        writeValue(out, "tissueGroup14Percent", parser.getUint8());
        writeValue(out, "tissueGroup15Percent", parser.getUint8());
        writeValue(out, "tissueGroup16Percent", parser.getUint8());
        writeValue(out, "enabledMixSensors", parser.getUint8());
        writeValue(out, "setPointMode", parser.getUint8());
        writeValue(out, "tankPressure", parser.getUint8());
        if (xmlVersion != XML_FORMAT_STANDARD) {
            writeValue(out, "compassLog", parser.getSint16());
            writeValue(out, "reserved2", parser.getUint16());
        }
        out.write("</sample>\n");
    }

    /**
     * The value is written as decimal text with no escaping, and name becomes the tag as given;
     * the long overload below lets int and long results both print without casting.
     */
    private void writeValue(@NotNull Writer out, @NotNull String name, int value)
            throws IOException {
        sb.setLength(0);
        // <valueName>value</valueName>
        sb.append('<').append(name).append('>').append(value).append("</").append(name).
                append(">\n");
        out.write(sb.toString());
    }

    private void writeValue(@NotNull Writer out, @NotNull String name, long value)
            throws IOException {
        sb.setLength(0);
        // <valueName>value</valueName>
        sb.append('<').append(name).append('>').append(value).append("</").append(name).
                append(">\n");
        out.write(sb.toString());
    }

    /**
     * Rewrites an exported dive file, appending the given notes after the samples.
     */
    public static void addExternalNotes(String origFilename, String filePath,
                                        ArrayList<String> externalNotesList) {

        // The folder and file name are joined with a slash; the temporary zzz.xml is built in
        // the same folder.
        String finalFilename = filePath +"/" +origFilename;
        String tempFilename = filePath +"/" +"zzz.xml";


        // Both streams are closed on every exit, errors included.
        try (BufferedReader br = new BufferedReader(new FileReader(finalFilename));
            // Truncates any zzz.xml left behind by an earlier failed run.
            FileOutputStream fileStream = new
                    FileOutputStream(tempFilename);
            OutputStreamWriter writer = new OutputStreamWriter(fileStream, StandardCharsets.UTF_8)) {
            String strLine;

            // Copies each line until the first one containing </samples>; that line and the rest
            // are replaced by the text built below. Copied lines are ended with \n whatever their
            // original ending. A file with no such line is left as it is.
            while ((strLine = br.readLine()) != null && !strLine.contains("</samples>")) {
                writer.write(strLine+"\n");
            }
            if (strLine == null)
                throw new EOFException("No </samples> line in " + finalFilename);
            br.close();
            // Each note goes out as one raw line in list order inside externalNotes, and the root
            // is closed with no trailing newline.
            String extNotes = "</samples>\n";
            extNotes +=  "<externalNotes>\n";
            for(int j=0; j<externalNotesList.size();j++)
                extNotes +=  externalNotesList.get(j) +"\n";
            extNotes += "</externalNotes>\n";
            extNotes += "</diveSegment>";
            writer.write(extNotes);
            writer.flush();
            writer.close();
            // The rewritten temp file replaces the original in one move, so a failed move keeps
            // the original.
            File from = new File(tempFilename);
            File to = new File(finalFilename);
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);

        } catch(FileNotFoundException e) {
            // Errors are printed and not rethrown, so the method returns normally in every case.
            e.printStackTrace();
        } catch (IOException e){
                e.printStackTrace();
        }

    }

}
