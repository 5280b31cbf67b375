package com.so.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.SignApi.Dialog;
import com.so.net.SignApi.Pdf;
import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DialogTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void loadTheSignApi() {
        SignApi.load();
    }

    @BeforeEach
    void loadTheForm() {
        assertTrue(Pdf.loadPdf(Pdfs.form()));
    }

    static Dialog.Keyboard.Name name(String name) {
        return Dialog.Keyboard.Name.of(name).get();
    }

    @Test
    void opensTheDialogAndHearsItsEvents() throws Exception {
        List<String> events = new ArrayList<>();
        Simulation.write("dialog Main Save 2 1", "dialog Main Unknown 3 1", "dialog Form Agree 4 2");
        assertTrue(Dialog.setCallback(e -> events.add(e.sceneName + " " + e.componentName + " " + e.componentType + " " + e.pageNumber)));
        assertTrue(Dialog.create(2));
        assertEquals(List.of("Main Save Button 1", "Form Agree CheckBox 2"), events);
        assertFalse(Dialog.create(3));
        Path pdf = Files.write(dir.resolve("form.pdf"), Pdfs.form());
        events.clear();
        assertTrue(Dialog.startSignature(pdf, true));
        assertEquals(2, events.size());
        assertFalse(Dialog.startSignature(dir.resolve("missing.pdf"), false));
    }

    @Test
    void savesTheDocument() throws Exception {
        assertTrue(PdfTest.field("Name", Pdf.TextField.class).setText("Saved"));
        assertTrue(Dialog.disableFormFields());
        Path chosen = Dialog.save().get();
        assertTrue(chosen.startsWith(System.getProperty("java.io.tmpdir")));
        Path there = dir.resolve("there.pdf");
        assertEquals(Optional.of(there), Dialog.save(there));
        assertTrue(Pdf.loadPdf(Files.readAllBytes(chosen)));
        Files.delete(chosen);
        assertEquals(Optional.of("Saved"), PdfTest.field("Name", Pdf.TextField.class).getText());
        assertTrue(Pdf.getAcroFormFields().stream().allMatch(f -> f.getIsReadOnly().get()));
        assertTrue(Pdf.loadPdf(Files.readAllBytes(there)));
        assertEquals(Optional.of(true), PdfTest.field("Size", Pdf.ListBox.class).getIsReadOnly());
        Simulation.write();
        assertTrue(Dialog.create(1));
        assertTrue(Dialog.showMessageBox("Note", "Please sign", "OK", "Cancel"));
        assertFalse(Dialog.showMessageBox("Note", "Please sign"));
    }

    @Test
    void keyboards() {
        List<String> all = Dialog.Keyboard.Default.getAll().stream().map(Object::toString).collect(Collectors.toList());
        for (Dialog.Keyboard.Name declared : List.of(Dialog.Keyboard.Name.Deutsch, Dialog.Keyboard.Name.DeutschGr,
                Dialog.Keyboard.Name.English, Dialog.Keyboard.Name.EnglishCaps, Dialog.Keyboard.Name.SymbolsAndNumbers)) {
            assertTrue(all.contains(declared.toString()), declared.toString());
        }
        Dialog.deleteKeyboard(name("Dvorak"));
        assertFalse(Dialog.addKeyboard(Dialog.Keyboard.of(name("Dvorak")).get()), "no row");
        Dialog.Keyboard dvorak = Dialog.Keyboard.of(name("Dvorak")).get().andRow("p,y,f").andRow("a,o,e").andRow("q,j,k")
                .andRow("1,2").andRow("ignored");
        assertTrue(Dialog.addKeyboard(dvorak));
        assertFalse(Dialog.addKeyboard(dvorak), "an existing name");
        assertTrue(Dialog.Keyboard.Default.set(name("Dvorak")));
        assertEquals("Dvorak", Dialog.Keyboard.Default.get().get().toString());
        assertTrue(Dialog.Keyboard.Default.setCaps(Dialog.Keyboard.Name.DeutschGr));
        assertEquals("DeutschGro\u00df", Dialog.Keyboard.Default.getCaps().get().toString());
        assertTrue(Dialog.Keyboard.Default.getSymbolsAndNumbers().isPresent());
        assertFalse(Dialog.Keyboard.Default.setSymbolsAndNumbers(name("Klingon")));
        assertTrue(Dialog.Keyboard.Default.set(Dialog.Keyboard.Name.English));
        assertTrue(Dialog.deleteKeyboard(name("Dvorak")));
        assertFalse(Dialog.deleteKeyboard(name("Dvorak")));
        assertEquals(Optional.empty(), Dialog.Keyboard.Name.of("  "));
    }

    @Test
    void customButtons() throws Exception {
        Path image = Files.write(dir.resolve("b.png"), new byte[]{1});
        Dialog.Button.Number three = Dialog.Button.Number.of(3).get();
        Dialog.Button.delete(three);
        assertFalse(Dialog.Button.add(three, "Help", image, image, dir.resolve("none.png")));
        assertTrue(Dialog.Button.add(three, "Help", image, image, image));
        assertFalse(Dialog.Button.add(three, "Again", image, image, image));
        assertTrue(Dialog.Button.delete(three));
        assertFalse(Dialog.Button.delete(three));
        assertEquals(Optional.empty(), Dialog.Button.Number.of(5));
        assertTrue(Dialog.Button.Save.disable());
        assertEquals(Optional.of(false), Dialog.Button.Save.isEnabled());
        assertTrue(Dialog.Button.Save.enable());
        assertEquals(Optional.of(true), Dialog.Button.Save.isEnabled());
        assertTrue(Dialog.Button.StartSign.disable());
        assertEquals(Optional.of(false), Dialog.Button.StartSign.isEnabled());
        assertTrue(Dialog.Button.StartSign.enable());
    }

    @Test
    void layoutAndColours() {
        assertTrue(Dialog.Margin.setLeft(1) && Dialog.Margin.setTop(2) && Dialog.Margin.setRight(3) && Dialog.Margin.setBottom(4));
        assertFalse(Dialog.Margin.setTop(-1));
        assertEquals(List.of(1, 2, 3, 4), List.of(Dialog.Margin.getLeft().get(), Dialog.Margin.getTop().get(),
                Dialog.Margin.getRight().get(), Dialog.Margin.getBottom().get()));
        Color c = new Color(1, 2, 3, 4);
        assertTrue(Dialog.Color.setTextField(c) && Dialog.Color.setSignatureField(c.brighter())
                && Dialog.Color.setScrollButtonIcon(Color.RED) && Dialog.Color.setScrollButtonBackground(Color.GREEN)
                && Dialog.Color.setScrollButtonBackgroundPressed(Color.BLUE) && Dialog.Color.setRadioButton(Color.CYAN)
                && Dialog.Color.setCheckBox(Color.PINK));
        assertEquals(Optional.of(c), Dialog.Color.getTextField());
        assertEquals(Optional.of(c.brighter()), Dialog.Color.getSignatureField());
        assertEquals(List.of(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.PINK), List.of(
                Dialog.Color.getScrollButtonIcon().get(), Dialog.Color.getScrollButtonBackground().get(),
                Dialog.Color.getScrollButtonBackgroundPressed().get(), Dialog.Color.getRadioButton().get(),
                Dialog.Color.getCheckBox().get()));
        assertTrue(Dialog.setScrollValue(40));
        assertFalse(Dialog.setScrollValue(101));
        assertEquals(Optional.of(40), Dialog.getScrollValue());
        assertTrue(Dialog.setDefaultTextCapture(Dialog.TextCapture.Handwriting));
        assertEquals(Optional.of(Dialog.TextCapture.Handwriting), Dialog.getDefaultTextCapture());
    }
}
