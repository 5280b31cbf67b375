package com.so.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.DeviceApi.Button;
import com.so.net.DeviceApi.Device;
import com.so.net.DeviceApi.SignatureImage;
import com.so.net.DeviceApi.SignatureRectangle;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureTest {
    static final String[] STROKE = {"pen 100 100 down", "pen 300 100 down", "pen 300 100 up", "pen 700 400 down", "pen 700 400 up"};

    @TempDir
    Path dir;

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    @Test
    void capturesStrokesInsideTheRectangleAndDrawsThem() {
        Simulation.selectPad(STROKE);
        assertFalse(DeviceApi.setSignatureRectangle(SignatureRectangle.of(0, 0, 0, 10)));
        assertTrue(DeviceApi.setSignatureRectangle(SignatureRectangle.of(50, 50, 400, 200)
                .withWindowHandle(new com.sun.jna.platform.win32.WinDef.HWND(new com.sun.jna.Pointer(1)))));
        assertTrue(DeviceApi.setSignatureRectangle(SignatureRectangle.of(50, 50, 400, 200)
                .withScrolling(SignatureRectangle.Scrolling.of(1, 2))));
        assertTrue(SignatureImage.setBackgroundColor(Color.WHITE));
        assertTrue(SignatureImage.setLineColor(Color.BLUE));
        assertTrue(SignatureImage.setLineWidth(2.0));
        assertTrue(SignatureImage.multiplyLineWidth(2.0));
        assertEquals(Optional.of(4.0), SignatureImage.getLineWidth());
        assertEquals(Optional.of(Color.BLUE), SignatureImage.getLineColor());
        assertEquals(Optional.of(Color.WHITE), SignatureImage.getBackgroundColor());
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.SignInDocument));
        assertEquals(Optional.of(Device.Mode.DocumentSign), Device.State.getMode());
        BufferedImage png = SignatureImage.get(400, 200).get();
        assertEquals(400, png.getWidth());
        assertEquals(200, png.getHeight());
        assertEquals(Color.BLUE.getRGB(), png.getRGB(150, 50), "the stroke from (100,100) to (300,100)");
        assertEquals(Color.WHITE.getRGB(), png.getRGB(150, 150));
        assertEquals(Color.WHITE.getRGB(), png.getRGB(399, 199), "the point at (700,400) was dropped");
        assertTrue(DeviceApi.stopSignatureCapture());
        assertFalse(DeviceApi.stopSignatureCapture());
        assertTrue(DeviceApi.setSignatureRectangle());
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.SimpleDialog));
        assertEquals(Optional.of(Device.Mode.SimpleDialogSign), Device.State.getMode());
        assertEquals(Color.BLUE.getRGB(), SignatureImage.get(800, 480).get().getRGB(700, 400));
        Simulation.selectPad();
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertEquals(Optional.empty(), SignatureImage.get(10, 10), "no strokes");
    }

    @Test
    void imageSettingsAreStoredAndReadBack() {
        assertTrue(SignatureImage.setAlignment(SignatureImage.Alignment.get().left().top().left()));
        assertEquals(5, DeviceApi.n().get().GetSignatureImageAlignment());
        assertTrue(SignatureImage.setResizeOption(SignatureImage.ResizeOption.get().crop().keepAspectRatio()));
        assertEquals(5, DeviceApi.n().get().GetSignatureImageResizeOption());
        assertTrue(SignatureImage.setBackgroundColor(new Color(10, 20, 30, 40)));
        assertEquals(Optional.of(new Color(10, 20, 30, 40)), SignatureImage.getBackgroundColor());
    }

    @Test
    void tellsOfTheCaptureAndOfADisconnect() {
        List<String> heard = new ArrayList<>();
        Simulation.selectPad();
        DeviceApi.SignStarted.set(() -> heard.add("started"));
        DeviceApi.SignImageChanged.set(() -> heard.add("changed"));
        DeviceApi.SignFinished.set(() -> heard.add("finished"));
        DeviceApi.Disconnect.set(() -> heard.add("disconnect"));
        assertTrue(DeviceApi.SignImageChanged.setThrottle(25));
        assertEquals(Optional.of(25), DeviceApi.SignImageChanged.getThrottle());
        assertTrue(DeviceApi.SignFinished.setTimeout(1500));
        assertEquals(Optional.of(1500), DeviceApi.SignFinished.getTimeout());
        assertTrue(DeviceApi.SignFinished.enable());
        assertEquals(Optional.of(true), DeviceApi.SignFinished.getIsEnabled());
        Simulation.selectPad("pen 1 1 down", "pen 2 2 up");
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertEquals(List.of("started", "changed", "changed", "finished"), heard);
        heard.clear();
        assertTrue(DeviceApi.SignFinished.disable());
        assertEquals(Optional.of(false), DeviceApi.SignFinished.getIsEnabled());
        Simulation.selectPad("pen 1 1 down", "disconnect", "pen 2 2 up");
        assertFalse(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertEquals(List.of("started", "changed", "disconnect"), heard);
        assertEquals(Optional.empty(), Device.State.getMode(), "the pad is deselected");
        DeviceApi.SignFinished.enable();
    }

    @Test
    void padButtonsAndBars() {
        List<Button.Kind> pressed = new ArrayList<>();
        Simulation.selectPad("button 4", "button 6", "button 99");
        assertTrue(Button.setCallback(e -> pressed.add(e.kind)));
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        assertEquals(List.of(Button.Kind.Ok, Button.Kind.Cancel), pressed);
        Button.Bar current = Button.Bar.get().get();
        assertEquals(Button.Bar.Mode.Signature, current.mode);
        Button.Bar docView = Button.Bar.get(Button.Bar.Mode.DocView).get();
        assertTrue(docView.configs.stream().anyMatch(c -> c.kind == Button.Kind.StartSignature));
        Button.Config first = docView.configs.get(0);
        assertTrue(first.setColor(Color.ORANGE));
        assertTrue(first.setEnabled(false));
        assertTrue(first.setVisible(false));
        assertEquals(Optional.of(false), first.getEnabled());
        assertEquals(Optional.of(Color.ORANGE), first.getColor());
        Button.Config unsaved = Button.Bar.get(Button.Bar.Mode.DocView).get().configs.get(0);
        assertEquals(Optional.of(true), unsaved.getVisible(), "not stored before set");
        assertTrue(docView.set(true));
        Button.Config saved = Button.Bar.get(Button.Bar.Mode.DocView).get().configs.get(0);
        assertEquals(Optional.of(false), saved.getVisible());
        assertEquals(Optional.of(Color.ORANGE), saved.getColor());
        saved.setVisible(true);
        saved.setEnabled(true);
        Button.Bar.get(Button.Bar.Mode.DocView).get();
        assertTrue(DeviceApi.startSignatureMode(DeviceApi.SignatureMode.SignInDocument));
        assertEquals(Button.Bar.Mode.DocSign, Button.Bar.get().get().mode);
        assertTrue(DeviceApi.setCustomerLogoMode());
        assertEquals(Optional.empty(), Button.Bar.get());
    }

    @Test
    void padScreens() throws Exception {
        Simulation.selectPad();
        assertTrue(DeviceApi.setSignBackground(image(80, 40)));
        assertTrue(DeviceApi.setSignBackground(image(80, 40), 2, 3));
        assertFalse(DeviceApi.setSignBackground(image(80, 40), 4, 3));
        assertTrue(DeviceApi.DocumentViewing.start(image(80, 40), 1, 1));
        assertEquals(Optional.of(Device.Mode.DocumentView), Device.State.getMode());
        Path page = dir.resolve("page.png");
        ImageIO.write(image(20, 20), "PNG", page.toFile());
        assertTrue(DeviceApi.DocumentViewing.start(page, 2, 2));
        assertFalse(DeviceApi.DocumentViewing.start(page, 0, 2));
        assertFalse(DeviceApi.DocumentViewing.start(dir.resolve("missing.png"), 1, 1));
    }

    @Test
    void sDialog() throws Exception {
        List<String> pen = new ArrayList<>();
        Simulation.selectPad("pen 10 20 down", "pen 30 40 up");
        DeviceApi.setCustomerLogoMode();
        assertFalse(DeviceApi.SDialog.setText(DeviceApi.SDialog.Text.of("x", 1, 1)), "outside the SDialog mode");
        assertTrue(DeviceApi.SDialog.setPenCallback(e -> pen.add(e.column + "," + e.row + " " + e.type)));
        assertTrue(DeviceApi.SDialog.setMode());
        assertEquals(Optional.of(Device.Mode.Dialog), Device.State.getMode());
        assertEquals(List.of("10,20 Down", "30,40 Up"), pen);
        assertTrue(DeviceApi.SDialog.setImage(image(8, 8), 0, 0, DeviceApi.SDialog.Buffer.Shadow));
        assertTrue(DeviceApi.SDialog.setText(DeviceApi.SDialog.Text.of("Hello", -5, 3).withForeColor(Color.RED)));
        Path font = Files.write(dir.resolve("font.ttf"), new byte[]{0});
        assertTrue(DeviceApi.SDialog.setFont(font));
        assertFalse(DeviceApi.SDialog.setFont(dir.resolve("missing.ttf")));
        assertTrue(DeviceApi.SDialog.updateDisplay());
        assertTrue(DeviceApi.SDialog.clearDisplay(DeviceApi.SDialog.ClearBehaviour.Both));
    }

    @Test
    void continuousScroll() throws Exception {
        List<String> events = new ArrayList<>();
        Simulation.selectPad("scroll 1 3", "scroll 0 7", "scroll 5 1");
        assertTrue(DeviceApi.ContinuousScroll.setCallback(e -> events.add(e.isPageNumber + " " + e.number)));
        DeviceApi.ContinuousScroll.Start start = DeviceApi.ContinuousScroll.Start.withPages(4)
                .withNumberOfTiles(8).withStartTileNumber(0).withButtonText("Sign").withTileHeight(500);
        assertTrue(start.start());
        assertEquals(List.of("true 3", "false 7"), events);
        assertTrue(DeviceApi.ContinuousScroll.setTile(image(10, 10), 3, 2, 4));
        assertFalse(DeviceApi.ContinuousScroll.setTile(image(10, 10), 4, 2, 4));
        Path tile = dir.resolve("tile.png");
        ImageIO.write(image(10, 10), "PNG", tile.toFile());
        assertTrue(DeviceApi.ContinuousScroll.setTile(tile, 0, 1, 4));
        assertFalse(DeviceApi.ContinuousScroll.setTile(dir.resolve("none.png"), 0, 1, 4));
        assertTrue(DeviceApi.ContinuousScroll.setTileNumber(2, 4, 0));
        assertFalse(DeviceApi.ContinuousScroll.setTileNumber(-1, 4, 0));
        assertTrue(DeviceApi.ContinuousScroll.setTileNumber(1, start));
    }
}
