package com.so.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.DeviceApi.Device;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PadTest {
    @TempDir
    Path dir;

    @AfterEach
    void restoreFailureCallback() {
        DeviceApi.setFailureCallback(DeviceApi.defaultFailureCallback);
    }

    private static List<String> names(List<Device.Name> names) {
        return names.stream().map(Device.Name::toString).collect(Collectors.toList());
    }

    @Test
    void findsPadsInFileOrderByFilterAndDropsBlankNames() {
        Simulation.write("device 7 A1 640x480 Pad One", "device 3 B2 640x480   ", "device 3 C3 320x240 Pad Three");
        assertEquals(List.of("Pad One", "Pad Three"), names(DeviceApi.enumerateDevices()));
        assertEquals(List.of("Pad Three"), names(DeviceApi.enumerateDevices(DeviceApi.Filter.Topaz)));
        assertEquals(List.of("Pad One", "Pad Three"), names(DeviceApi.deviceSearch()));
        assertEquals(List.of("Pad One"), names(DeviceApi.deviceSearch(DeviceApi.Filter.NaturaSignV3)));
        assertEquals(Optional.of(true), DeviceApi.checkConnectedDevice("Pad One"));
        assertEquals(Optional.of(false), DeviceApi.checkConnectedDevice("Pad Two"));
    }

    @Test
    void selectingAMissingPadFailsAndReachesTheFailureCallback() {
        Device.Name name = Simulation.selectPad();
        int[] heard = new int[2];
        DeviceApi.setFailureCallback((type, code) -> { heard[0] = type; heard[1] = code; });
        Simulation.write("device 0 Z9 100x100 Other Pad");
        assertFalse(DeviceApi.setDevice(name));
        assertTrue(heard[0] != 0 && heard[1] != 0);
        assertEquals(heard[1], DeviceApi.getLastSigError());
        DeviceApi.setFailureCallback(DeviceApi.defaultFailureCallback);
        assertFalse(DeviceApi.setDevice(name), "the default callback logs it");
    }

    @Test
    void aFailureCallbackSetBeforeTheLoadIsTheOneRegistered() throws Exception {
        java.lang.reflect.Field lib = DeviceApi.class.getDeclaredField("lib");
        lib.setAccessible(true);
        Object loaded = lib.get(null);
        lib.set(null, Optional.empty());
        try {
            int[] heard = new int[2];
            assertTrue(DeviceApi.setFailureCallback((type, code) -> { heard[0] = type; heard[1] = code; }));
            Simulation.write();
            assertEquals(Optional.empty(), Device.Info.getProductName());
            assertEquals(DeviceApi.getLastSigError(), heard[1]);
            assertTrue(heard[0] != 0 && heard[1] != 0);
        } finally {
            lib.set(null, loaded);
        }
    }

    @Test
    void connection() throws Exception {
        assertTrue(DeviceApi.Communication.useUSB());
        assertTrue(DeviceApi.Communication.useTCP(InetAddress.getLoopbackAddress(), 8080));
        assertFalse(DeviceApi.Communication.useTCP(InetAddress.getLoopbackAddress(), 0));
        assertFalse(DeviceApi.Communication.useTCP(InetAddress.getLoopbackAddress(), 65536));
    }

    @Test
    void readsThePad() {
        Simulation.write("device 0 SN-42 1280x800 Big Pad");
        assertTrue(DeviceApi.setDevice(DeviceApi.enumerateDevices().get(0)));
        assertEquals(Optional.of("Big Pad"), Device.Info.getProductName());
        assertEquals(Optional.of("SN-42"), Device.Info.getSerialNumber());
        assertTrue(Device.Info.getVendorName().isPresent() && Device.Info.getFirmwareVersion().isPresent());
        assertTrue(Device.Info.getProductId().get() > 0 && Device.Info.getVendorId().get() > 0);
        assertEquals(Optional.of(1280), Device.Display.getWidth());
        assertEquals(Optional.of(800), Device.Display.getHeight());
        Device.Display.Size size = Device.Display.getSize().get();
        assertEquals(1280, size.width);
        assertEquals(800, size.height);
        Device.Display.Size sansBar = Device.Display.getSizeSansBar().get();
        assertEquals(Device.Display.getHeightSansButtonBar().get(), sansBar.height);
        assertEquals(Device.Display.getWidthSansButtonBar().get(), sansBar.width);
        assertTrue(sansBar.height < 800);
        Device.Display.SizeF pixel = Device.Display.getPixelSize().get();
        assertEquals(1280 * pixel.width, Device.Display.getWidthInMillimeters().get(), 1e-9);
        assertEquals(800 * pixel.height, Device.Display.getHeightInMillimeters().get(), 1e-9);
        assertEquals(Optional.of(1), Device.Features.colorDevice());
        assertEquals(Optional.of(1), Device.Features.internalClk());
        assertEquals(Optional.of(0), Device.Features.vCom());
        assertTrue(Device.State.getBatteryState().get() > 0);
        assertTrue(Device.State.getOpenState().isPresent());
        assertTrue(Device.State.getFreeRam().get() > 0);
    }

    @Test
    void callsThatNeedAPadFailWithoutOne() {
        Simulation.selectPad();
        Simulation.write("device 0 SN-7 800x480 Another Pad");
        assertEquals(Optional.empty(), Device.State.getMode());
        assertEquals(Optional.empty(), Device.Info.getSerialNumber());
        assertFalse(DeviceApi.setCustomerLogoMode());
    }

    @Test
    void setsThePadsState() {
        Simulation.selectPad();
        assertTrue(DeviceApi.resetDevice());
        assertTrue(Device.State.setOrientation(Device.Orientation.DEG_90));
        assertEquals(Optional.of(Device.Orientation.DEG_90), Device.State.getOrientation());
        assertTrue(Device.State.setBrightness(35));
        assertFalse(Device.State.setBrightness(101));
        assertFalse(Device.State.setBrightness(-1));
        assertEquals(Optional.of(35), Device.State.getBrightness());
        assertTrue(DeviceApi.setCustomerLogoMode());
        assertEquals(Optional.of(Device.Mode.CustomerLogo), Device.State.getMode());
        assertTrue(DeviceApi.calibrateSensor());
        assertEquals(Optional.of(Device.Mode.Calibrate), Device.State.getMode());
        assertTrue(DeviceApi.resetDevice());
        assertEquals(Optional.of(Device.Orientation.DEG_0), Device.State.getOrientation());
        assertTrue(Device.State.getMode().get() != Device.Mode.Calibrate);
        assertTrue(Device.State.getBrightness().get() != 35);
    }

    @Test
    void padSettings() throws Exception {
        Simulation.selectPad();
        assertFalse(DeviceApi.License.set("any licence"));
        assertFalse(DeviceApi.setAdminKeyToUnlockDevice(""));
        assertTrue(DeviceApi.setAdminKeyToUnlockDevice("secret"));
        com.sun.jna.Pointer state = DeviceApi.n().get().GetDeviceState();
        assertEquals(1, state.getInt(4 * Device.State.Field.AdminKeySet.ordinal()));
        DeviceApi.free(state);
        Path cert = Files.write(dir.resolve("driver.xml"), new byte[]{1, 2, 3, 4});
        assertTrue(DeviceApi.DriverXmlCertificate.set(cert));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, DeviceApi.DriverXmlCertificate.get());
        assertFalse(DeviceApi.DriverXmlCertificate.set(dir.resolve("missing.xml")));
    }

    @Test
    void blackAndWhitePad() {
        Simulation.selectPad();
        assertTrue(DeviceApi.BlackAndWhitePad.clearLcd());
        assertTrue(DeviceApi.BlackAndWhitePad.setSignText("Sign here", 12));
        assertFalse(DeviceApi.BlackAndWhitePad.setSignText("Sign here", 0));
    }

    @Test
    void promoScreensTakeRamAndClampNumbers() throws Exception {
        Simulation.selectPad();
        Path image = Files.write(dir.resolve("promo.png"), new byte[5000]);
        DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(10));
        int free = Device.State.getFreeRam().get();
        assertTrue(DeviceApi.PromoScreen.set(image, DeviceApi.PromoScreen.Number.of(15), Device.Orientation.DEG_180,
                DeviceApi.PromoScreen.Time.of(-3)));
        assertEquals(free - 5000, Device.State.getFreeRam().get());
        assertFalse(DeviceApi.PromoScreen.set(dir.resolve("none.png"), DeviceApi.PromoScreen.Number.of(1),
                Device.Orientation.DEG_0, DeviceApi.PromoScreen.Time.of(5)));
        assertFalse(DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(10), Device.Orientation.DEG_0));
        assertTrue(DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(10)));
        assertFalse(DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(10)));
        for (Device.Orientation orientation : List.of(Device.Orientation.DEG_0, Device.Orientation.DEG_270)) {
            assertTrue(DeviceApi.PromoScreen.set(image, DeviceApi.PromoScreen.Number.of(5), orientation,
                    DeviceApi.PromoScreen.Time.of(5)));
        }
        assertTrue(DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(5)));
        assertFalse(DeviceApi.PromoScreen.delete(DeviceApi.PromoScreen.Number.of(5), Device.Orientation.DEG_270),
                "deleted in every orientation");
        assertEquals(free, Device.State.getFreeRam().get());
    }

    @Test
    void thePadsFiles() throws Exception {
        Simulation.selectPad();
        DeviceApi.FileSystem.getFileInfos().forEach(DeviceApi.FileSystem.FileInfo::delete);
        Path source = Files.write(dir.resolve("a.bin"), new byte[]{9, 8, 7});
        assertTrue(DeviceApi.FileSystem.copyToDevice(source, "a.bin"));
        assertTrue(DeviceApi.FileSystem.copyToDevice(source, "b.bin"));
        assertFalse(DeviceApi.FileSystem.rename("a.bin", "b.bin"));
        assertFalse(DeviceApi.FileSystem.rename("x.bin", "y.bin"));
        assertTrue(DeviceApi.FileSystem.rename("a.bin", "c.bin"));
        List<DeviceApi.FileSystem.FileInfo> infos = DeviceApi.FileSystem.getFileInfos();
        assertEquals(List.of("b.bin", "c.bin"), infos.stream().map(i -> i.getName().get()).collect(Collectors.toList()));
        assertEquals(Optional.of(3), infos.get(1).getSize());
        Path back = dir.resolve("back.bin");
        assertTrue(infos.get(1).copyTo(back));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(back));
        assertTrue(infos.get(0).delete());
        assertEquals(1, DeviceApi.FileSystem.getFileInfos().size());
    }

    @Test
    void aFolderIsNoFile() {
        Simulation.selectPad();
        assertFalse(DeviceApi.DriverXmlCertificate.set(dir));
        assertFalse(DeviceApi.FileSystem.copyToDevice(dir, "folder"));
        assertFalse(DeviceApi.PromoScreen.set(dir, DeviceApi.PromoScreen.Number.of(1), Device.Orientation.DEG_0,
                DeviceApi.PromoScreen.Time.of(5)));
        assertFalse(DeviceApi.ConvertImage.toSoi(dir, dir.resolve("folder.soi")));
    }

    @Test
    void convertsImagesToAndFromSoi() throws Exception {
        Path image = Files.write(dir.resolve("i.png"), new byte[]{1, 2, 3, 4, 5});
        Path soi = dir.resolve("i.soi");
        Path back = dir.resolve("back.png");
        assertTrue(DeviceApi.ConvertImage.toSoi(image, soi));
        assertTrue(DeviceApi.ConvertImage.fromSoi(soi, back));
        assertArrayEquals(Files.readAllBytes(image), Files.readAllBytes(back));
        assertFalse(DeviceApi.ConvertImage.fromSoi(image, back));
    }
}
