package com.so.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseTest {
    @Test
    void loadsThroughTheOwnSearchPathAndLazily() {
        assertTrue(DeviceApi.getHello().isPresent(), "lazy load on the first call");
        DeviceApi.load();
        DeviceApi.preload_runtime();
        SignApi.load();
        assertTrue(DeviceApi.n().get() instanceof SignApi.NativeSignApi);
        assertTrue(DeviceApi.getHello().get().contains("Hello"));
    }

    @Test
    void bindingCalls() {
        assertEquals(Optional.of(-4), DeviceApi.subtract(3, 7));
        assertEquals(Optional.of("Grüße, pad"), DeviceApi.echo("Grüße, pad"));
    }

    @Test
    void closeFreesAllAndLaterCallsWork() {
        com.sun.jna.Pointer held = DeviceApi.n().get().Echo(Marshal.toCharString("held"));
        DeviceApi.close();
        assertTrue(0 != DeviceApi.free(held), "FreeAll released it already");
        assertEquals(Optional.of("again"), DeviceApi.echo("again"));
    }

    @Test
    void handlesAreFreedOnceAndNothingFromBeforeCloseAfterIt(@TempDir Path dir) throws Exception {
        List<Integer> heard = Collections.synchronizedList(new ArrayList<>());
        Simulation.selectPad();
        assertTrue(DeviceApi.FileSystem.copyToDevice(Files.write(dir.resolve("f"), new byte[]{1}), "f"));
        DeviceApi.setFailureCallback((type, code) -> heard.add(code));
        try {
            for (int i = 0; i < 40; i++) {
                DeviceApi.Button.Bar.get(DeviceApi.Button.Bar.Mode.DocSign);
                DeviceApi.FileSystem.getFileInfos();
            }
            DeviceApi.close();
            List<DeviceApi.FileSystem.FileInfo> kept = new ArrayList<>();
            for (int i = 0; i < 40; i++) kept.addAll(DeviceApi.FileSystem.getFileInfos());
            System.gc();
            Thread.sleep(1000);
            assertFalse(heard.contains(-12), "nothing freed twice, nor after close");
            assertTrue(kept.stream().allMatch(info -> info.getName().equals(Optional.of("f"))));
            kept.clear();
            for (int i = 0; i < 40; i++) DeviceApi.Button.Bar.get(DeviceApi.Button.Bar.Mode.DocSign);
            System.gc();
            Thread.sleep(1000);
            assertFalse(heard.contains(-12), "nothing freed twice, nor after close");
        } finally {
            DeviceApi.setFailureCallback(DeviceApi.defaultFailureCallback);
        }
    }
}
