/*
 * One dive read from a device: the segment header and the samples loaded so far, kept as packets
 * (kind byte then the record) in the layout DcDiveExportLegacyXml parses. Header and sample
 * records are SAMPLE_SIZE bytes each, little-endian.
 */
package com.obterel.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.falcioni.lib.parse.PacketParser;

import org.jetbrains.annotations.NotNull;

public final class DcDive {
    public static final int HEADER_SIZE = 54;
    public static final int SAMPLE_SIZE = 54;
    /** Seconds from 1970-01-01 to 2008-01-01, the device's time origin. */
    public static final long EPOCH_2008 = 1199145600L;

    private final byte[] header;
    private final List<byte[]> samples = new ArrayList<>();
    private DcEquipmentBase equipment;
    private int diveNumber;
    private boolean ended;

    public DcDive(@NotNull byte[] header) {
        this.header = header;
    }

    private long headerField(int offset, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) v = (v << 8) | (header[offset + i] & 0xFF);
        return v;
    }

    public int countSamples() {
        return (int) headerField(1, 2);
    }

    public Date getStartTimestamp() {
        return new Date((headerField(7, 4) + EPOCH_2008) * 1000L);
    }

    /** Splits a chunk into sample records; an empty chunk means the device has no more. */
    public void addSamples(byte[] data) {
        if (data == null || data.length == 0) ended = true;
        else for (int i = 0; i + SAMPLE_SIZE <= data.length; i += SAMPLE_SIZE)
            samples.add(Arrays.copyOfRange(data, i, i + SAMPLE_SIZE));
    }

    public boolean samplesLoaded() {
        return ended || samples.size() >= countSamples();
    }

    public int countMissingSamples() {
        return Math.max(0, countSamples() - samples.size());
    }

    public int percentageLoaded() {
        return countSamples() == 0 ? 100 : Math.min(100, samples.size() * 100 / countSamples());
    }

    public PacketParser getParser() {
        List<byte[]> packets = new ArrayList<>();
        packets.add(packet(0, header));
        for (byte[] s : samples) packets.add(packet(1, s));
        return new PacketParser(packets);
    }

    private static byte[] packet(int kind, byte[] record) {
        byte[] p = new byte[record.length + 1];
        p[0] = (byte) kind;
        System.arraycopy(record, 0, p, 1, record.length);
        return p;
    }

    public void setEquipment(DcEquipmentBase equipment) {
        this.equipment = equipment;
    }

    public DcEquipmentBase getEquipment() {
        return equipment;
    }

    public void setDiveNumber(int diveNumber) {
        this.diveNumber = diveNumber;
    }

    public int getDiveNumber() {
        return diveNumber;
    }
}
