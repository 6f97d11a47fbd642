/*
 * Serial link to one DC or TX. The protocol is line based: the tool sends "COMMAND [args]\n", the
 * device answers "OK [data]\n" or "ERR code\n"; binary data travels as hexadecimal. The link is
 * opened for each job and closed after it.
 */
package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcConnection implements AutoCloseable {
    private static final Logger Log = LoggerFactory.getLogger(DcConnection.class);
    private static final int TIMEOUT_MS = 2000;

    private final String portName;
    private SerialPort port;
    private InputStream in;
    private OutputStream out;

    public final Commands commands = new Commands();

    public DcConnection(@NotNull String portName) {
        this.portName = portName;
    }

    public String getPortName() {
        return portName;
    }

    public boolean open() {
        if (port != null) return true;
        SerialPort p;
        try {
            p = SerialPort.getCommPort(portName);
        } catch (RuntimeException e) { // no such port
            Log.debug("Port {}: {}", portName, e.getMessage());
            return false;
        }
        p.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, TIMEOUT_MS, TIMEOUT_MS);
        if (!p.openPort()) {
            Log.debug("Port {} does not open", portName);
            return false;
        }
        port = p;
        in = p.getInputStream();
        out = p.getOutputStream();
        return true;
    }

    @Override
    public void close() {
        if (port != null) port.closePort();
        port = null;
    }

    /** Sends one command; null when the link failed. */
    @Nullable
    synchronized DcResult send(@NotNull String command) {
        if (port == null && !open()) return null;
        try {
            while (in.available() > 0) in.read();
            out.write((command + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            int c;
            while (true) {
                c = in.read();
                if (c == '\n') break;
                if (c >= 0 && c != '\r') line.write(c);
                if (System.currentTimeMillis() > deadline) throw new IOException("no answer");
            }
            String answer = line.toString(StandardCharsets.US_ASCII).trim();
            Log.trace("{} <- {} -> {}", portName, command, answer);
            if (answer.startsWith("OK")) return new DcResult(DcResultCode.ACK, 0, answer.substring(2).trim());
            if (answer.startsWith("ERR")) return new DcResult(DcResultCode.NAK, Integer.parseInt(answer.substring(3).trim()), null);
            throw new IOException("bad answer: " + answer);
        } catch (IOException | RuntimeException e) {
            Log.debug("{}: {} failed: {}", portName, command, e.getMessage());
            return null;
        }
    }

    /**
     * The device's model, firmware, serial number and language; null when it does not answer as a
     * running DC or TX. logText is logged at debug level in that case.
     */
    @Nullable
    public DcEquipmentBase getEquipmentInfo(@Nullable String logText) {
        DcResult r = send("INFO");
        if (r == null || r.getCode() != DcResultCode.ACK) {
            if (logText != null) Log.debug("{}: {}", portName, logText);
            return null;
        }
        String[] f = ((String) r.getPayload()).split(" ");
        try {
            return new DcEquipmentBase(DcModel.parseOrFail(Integer.parseInt(f[0])), DcVersion.decode(f[1]),
                    DcSerialNumber.decode(Long.parseLong(f[2])), DcLanguage.parse(Integer.parseInt(f[3])));
        } catch (RuntimeException e) {
            Log.error("{}: unreadable equipment info: {}", portName, e.getMessage());
            return null;
        }
    }

    /** The bootloader that is running on the device, or null when none is. */
    @Nullable
    public DcBootloader probeActiveBootloader() {
        DcResult r = send("BOOT");
        if (r == null || r.getCode() != DcResultCode.ACK) return null;
        return DcBootloader.parse(Integer.parseInt((String) r.getPayload()));
    }

    /** The commands of the protocol. Payloads are the converted answer. */
    public final class Commands {
        private DcResult map(DcResult r, java.util.function.Function<String, Object> f) {
            if (r == null || r.getCode() != DcResultCode.ACK) return r;
            return new DcResult(DcResultCode.ACK, 0, f.apply((String) r.getPayload()));
        }

        /** Payload: the first and last dive number, as a DcDiveRange on the last one. */
        public DcResult getDcDiveRange() {
            return map(send("DIVES"), s -> {
                String[] f = s.split(" ");
                int start = Integer.parseInt(f[0]), end = Integer.parseInt(f[1]);
                return new DcDiveRange(end, start, end);
            });
        }

        /** Payload: a DcDive holding the header. Error 88: no dives; 95: no such dive. */
        public DcResult getDcDiveHeader(int dive) {
            return map(send("HDR " + dive), s -> new DcDive(HexFormat.of().parseHex(s)));
        }

        /**
         * Payload: the bytes of up to three samples from the given one (1 based) of the dive whose
         * header was asked last. Error 89: no header asked.
         */
        public DcResult getDcDiveSamples(int sequence) {
            return map(send("SMP " + sequence), s -> HexFormat.of().parseHex(s));
        }

        /** Payload: the device clock, in seconds since 1970. */
        public DcResult getClock() {
            return map(send("CLOCK"), Long::parseLong);
        }

        public DcResult setClock(long epochSeconds) {
            return send("CLOCK " + epochSeconds);
        }

        public DcResult getOwnerName() {
            return map(send("OWNER"), s -> s);
        }

        public DcResult setOwnerName(@NotNull String name) {
            return send("OWNER " + HexFormat.of().formatHex(name.getBytes(StandardCharsets.UTF_8)));
        }

        /** Payload: the radio channel (DC and TX). */
        public DcResult getRadioChannel() {
            return map(send("RADIO"), Integer::parseInt);
        }

        public DcResult setRadioChannel(int channel) {
            return send("RADIO " + channel);
        }

        /** Payload: the TX LED brightness, 0 (off) to 100. */
        public DcResult getLedBrightness() {
            return map(send("LED"), Integer::parseInt);
        }

        public DcResult setLedBrightness(int level) {
            return send("LED " + level);
        }

        /** Restarts the device into its bootloader. */
        public DcResult startBootloader() {
            return send("BOOTLOADER");
        }

        /**
         * Sends a firmware image to the active bootloader in chunks; the device checks it, installs
         * it and restarts into the new firmware. Error 70: image refused.
         */
        public DcResult uploadFirmware(@NotNull byte[] image) {
            DcResult r = send("FWBEGIN " + image.length);
            for (int i = 0; i < image.length && r != null && r.getCode() == DcResultCode.ACK; i += 256)
                r = send("FWDATA " + HexFormat.of().formatHex(image, i, Math.min(image.length, i + 256)));
            return r == null || r.getCode() != DcResultCode.ACK ? r : send("FWEND");
        }
    }
}
