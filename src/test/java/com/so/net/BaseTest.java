package com.so.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import org.junit.jupiter.api.Test;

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
}
