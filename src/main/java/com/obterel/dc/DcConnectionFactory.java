/*
 * Lists the serial ports that may hold a DC or TX: the system's ports plus those named in the
 * dcPorts system property or the DC_PORTS environment variable (separated by the path separator),
 * so a pseudo-terminal such as the device stand-in's can be found too.
 */
package com.obterel.dc;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class DcConnectionFactory {
    private DcConnectionFactory() {}

    public static DcConnection[] listDcConnections() {
        Set<String> names = new LinkedHashSet<>();
        String extra = System.getProperty("dcPorts", System.getenv("DC_PORTS"));
        if (extra != null)
            for (String p : extra.split(File.pathSeparator)) if (!p.isBlank()) names.add(p.trim());
        for (SerialPort p : SerialPort.getCommPorts()) names.add(p.getSystemPortPath());
        return names.stream().map(DcConnection::new).toArray(DcConnection[]::new);
    }

    /** The first port whose device answers, as equipment or bootloader; null when none does. */
    @Nullable
    public static DcConnection getDcConnection() {
        for (DcConnection c : listDcConnections()) {
            if (!c.open()) continue;
            try (DcConnection probe = c) {
                if (probe.getEquipmentInfo(null) != null || probe.probeActiveBootloader() != null) return c;
            }
        }
        return null;
    }
}
