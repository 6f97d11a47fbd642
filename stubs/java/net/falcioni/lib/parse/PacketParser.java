/*
 * Stand-in for the maker's helper library (not available): walks a list of packets, each a kind
 * byte followed by little-endian fields read in order.
 */
package net.falcioni.lib.parse;

import java.util.List;

public class PacketParser {
    private final List<byte[]> packets;
    private int index;
    private int offset;

    public PacketParser(List<byte[]> packets) {
        this.packets = packets;
    }

    public void begin() {
        index = 0;
        offset = 1;
    }

    public void next() {
        index++;
        offset = 1;
    }

    public int countPackets() {
        return packets.size();
    }

    public boolean assertKind(int kind) {
        return index < packets.size() && packets.get(index).length > 0 && (packets.get(index)[0] & 0xFF) == kind;
    }

    private long read(int bytes) {
        byte[] p = packets.get(index);
        if (offset + bytes > p.length) throw new IllegalStateException("packet #" + index + " too short");
        long v = 0;
        for (int i = bytes - 1; i >= 0; i--) v = (v << 8) | (p[offset + i] & 0xFF);
        offset += bytes;
        return v;
    }

    public int getUint8() { return (int) read(1); }
    public int getUint16() { return (int) read(2); }
    public long getUint32() { return read(4); }
    public int getSint16() { return (short) read(2); }
    public int getSint32() { return (int) read(4); }
}
