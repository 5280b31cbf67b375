package com.so.net;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes the simulation file that the build points SIGPAD_SIMULATION at; the stand-in reads it
 * afresh on every use.
 */
final class Simulation {
    static final Path FILE = Paths.get(System.getProperty("sigpad.simulation", "target/sigpad-simulation.txt"));

    static void write(String... lines) {
        try {
            Files.write(FILE, String.join("\n", lines).concat("\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Attaches one pad and selects it. */
    static DeviceApi.Device.Name selectPad(String... moreLines) {
        String[] lines = new String[moreLines.length + 1];
        lines[0] = "device 0 SN-100 800x480 Test Pad";
        System.arraycopy(moreLines, 0, lines, 1, moreLines.length);
        write(lines);
        DeviceApi.Device.Name name = DeviceApi.enumerateDevices().get(0);
        if (!DeviceApi.setDevice(name)) throw new IllegalStateException("pad not selected");
        return name;
    }
}
