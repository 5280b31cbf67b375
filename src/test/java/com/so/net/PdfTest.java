package com.so.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.SignApi.Pdf;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PdfTest {
    @org.junit.jupiter.api.BeforeAll
    static void loadTheSignApi() {
        SignApi.load();
    }

    @BeforeEach
    void loadTheForm() {
        assertTrue(Pdf.loadPdf(Pdfs.form()));
    }

    static <T extends Pdf.Field> T field(String name, Class<T> type) {
        return Pdf.getAcroFormFields().stream().filter(f -> f.getName().equals(name)).map(type::cast).findFirst().get();
    }

    static List<String> strings(List<?> items) {
        return items.stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void loadsAndHandsBackTheChangedDocument() {
        assertFalse(Pdf.loadPdf("not a PDF".getBytes()));
        assertTrue(field("Name", Pdf.TextField.class).setText("Alice"));
        assertTrue(field("Agree", Pdf.CheckBox.class).check());
        assertTrue(field("Size", Pdf.ListBox.class).setReadOnly(true));
        byte[] changed = Pdf.downloadPdf();
        assertTrue(Pdf.loadPdf(Pdfs.form()));
        assertEquals(Optional.of("Bob"), field("Name", Pdf.TextField.class).getText());
        assertTrue(Pdf.loadPdf(changed));
        assertEquals(Optional.of("Alice"), field("Name", Pdf.TextField.class).getText());
        assertEquals(Optional.of(true), field("Agree", Pdf.CheckBox.class).isChecked());
        assertEquals(Optional.of(true), field("Size", Pdf.ListBox.class).getIsReadOnly());
    }

    @Test
    void pages() {
        assertEquals(Optional.of(2), Pdf.getNumberOfPages());
        List<Pdf.FieldPosition> pages = Pdf.getPageDimensions();
        assertEquals(2, pages.size());
        assertEquals(612, pages.get(0).getWidth(), 1e-9);
        assertEquals(792, pages.get(0).getHeight(), 1e-9);
        assertEquals(2, pages.get(1).getPageNumber());
        assertEquals(400, pages.get(1).getPageHeight(), 1e-9);
        BufferedImage page = Pdf.renderPage(1).get();
        assertEquals(612, page.getWidth());
        assertEquals(792, page.getHeight());
        assertEquals(600, Pdf.renderPage(2, 144).get().getWidth());
        assertEquals(Optional.empty(), Pdf.renderPage(3));
        List<Pdf.FieldPosition> found = Pdf.findText("World");
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).getPageNumber());
        assertTrue(found.get(0).getRow0() > 60 && found.get(0).getRow1() < 100, "points from the top: " + found.get(0).getRow0());
        assertTrue(found.get(0).getColumn0() > 72);
        assertEquals(0, Pdf.findText("Nowhere").size());
    }

    @Test
    void drawsImagesAndAddsSignatureFields() {
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++) red.setRGB(i % 10, i / 10, Color.RED.getRGB());
        assertTrue(Pdf.drawImage(Pdf.FieldPosition.of(100, 50, 200, 150, 2), red));
        assertFalse(Pdf.drawImage(Pdf.FieldPosition.of(100, 50, 200, 150, 3), red));
        BufferedImage page = Pdf.renderPage(2).get();
        assertEquals(Color.RED.getRGB(), page.getRGB(100, 150));
        assertEquals(Color.WHITE.getRGB(), page.getRGB(100, 250));
        assertTrue(Pdf.addSignatureField(Pdf.FieldName.of("Sig2"), Pdf.FieldPosition.of(10, 20, 60, 220, 2)));
        assertFalse(Pdf.addSignatureField(Pdf.FieldName.of("Sig2"), Pdf.FieldPosition.of(10, 20, 60, 220, 2)));
        assertFalse(Pdf.addSignatureField(Pdf.FieldName.of("Sig3"), Pdf.FieldPosition.of(10, 20, 60, 220, 5)));
        Pdf.FieldPosition at = field("Sig2", Pdf.SignatureField.class).getPosition().get();
        assertEquals(10, at.getRow0(), 1e-6);
        assertEquals(220, at.getColumn1(), 1e-6);
        assertEquals(2, at.getPageNumber());
    }

    @Test
    void fieldsBelowAParentAndOwnAppearanceStates() {
        assertTrue(Pdf.loadPdf(Pdfs.nestedForm()));
        Pdf.TextField first = field("person.first", Pdf.TextField.class);
        Pdf.TextField last = field("person.last", Pdf.TextField.class);
        assertTrue(first.setReadOnly(true));
        assertEquals(Optional.of(true), first.getIsReadOnly());
        assertEquals(Optional.of(false), last.getIsReadOnly(), "a sibling keeps its flags");
        assertEquals(Optional.of(Pdf.Font.COURIER_BOLD_OBLIQUE), first.getTextAppearance().get().getFont());
        assertEquals(Optional.of(Pdf.Font.HELVETICA_BOLD_OBLIQUE), last.getTextAppearance().get().getFont());
        Pdf.RadioButton speed = field("order.speed", Pdf.RadioButton.class);
        assertTrue(speed.setSelection(speed.getChoices().get(1)));
        assertEquals(List.of("Slow"), strings(speed.getSelection()));
        assertTrue(field("Terms", Pdf.CheckBox.class).check());
        String pdf = new String(Pdf.downloadPdf(), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf.contains("/AS /Slow") && pdf.contains("/AS /On") && pdf.contains("/V /On"));
        assertEquals(Optional.of(true), field("Terms", Pdf.CheckBox.class).isChecked());
    }

    @Test
    void drawsOnAPageWithInheritedResourcesAndATransformLeftInForce() {
        assertTrue(Pdf.loadPdf(Pdfs.nestedForm()));
        BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100; i++) red.setRGB(i % 10, i / 10, Color.RED.getRGB());
        assertTrue(Pdf.drawImage(Pdf.FieldPosition.of(100, 50, 150, 100, 1), red));
        BufferedImage page = Pdf.renderPage(1).get();
        assertEquals(Color.RED.getRGB(), page.getRGB(55, 145), "where it was asked to stand");
        assertEquals(Color.WHITE.getRGB(), page.getRGB(125, 75));
        assertEquals(1, Pdf.findText("Inherited").size(), "the page keeps its font");
    }

    @Test
    void listsTheFieldsByType() {
        List<Pdf.Field> fields = Pdf.getAcroFormFields();
        assertEquals(List.of("Name", "person.city", "Color", "Size", "Agree", "Choice", "Go", "Sig1"),
                fields.stream().map(Pdf.Field::getName).collect(Collectors.toList()), "unnamed and untyped fields are skipped");
        assertEquals(List.of(Pdf.TextField.class, Pdf.TextField.class, Pdf.ComboBox.class, Pdf.ListBox.class,
                Pdf.CheckBox.class, Pdf.RadioButton.class, Pdf.PushButton.class, Pdf.SignatureField.class),
                fields.stream().map(Object::getClass).collect(Collectors.toList()));
        Pdf.TextField city = field("person.city", Pdf.TextField.class);
        assertEquals("person_city", city.getFieldName().toString());
        Pdf.FieldPosition name = fields.get(0).getPosition().get();
        assertEquals(172, name.getRow0(), 1e-9);
        assertEquals(192, name.getRow1(), 1e-9);
        assertEquals(100, name.getColumn0(), 1e-9);
        assertEquals(612, name.getPageWidth(), 1e-9);
        assertEquals(Optional.of(true), city.getIsReadOnly());
        assertTrue(city.setReadOnly(false));
        assertEquals(Optional.of(false), city.getIsReadOnly());
        assertTrue(city.setText("Paris"));
    }

    @Test
    void textFields() {
        Pdf.TextField name = field("Name", Pdf.TextField.class);
        assertEquals(Optional.of("Bob"), name.getText());
        assertTrue(name.setText("Ann Lee"));
        assertEquals(Optional.of("Ann Lee"), name.getText());
        assertFalse(name.setText("Much too long"));
        assertFalse(field("person.city", Pdf.TextField.class).setText("Paris"), "read-only");
        assertEquals(Optional.of(true), name.isMultiLine());
        assertEquals(Optional.of(false), name.isPassword());
        assertEquals(Optional.of(false), name.isDoNotScroll());
        assertEquals(Optional.of(false), name.isDoNotSpellCheck());
        assertEquals(Optional.of(false), name.isFileSelect());
        assertEquals(Optional.of(10), name.getMaxLen());
        Pdf.TextAppearance look = name.getTextAppearance().get();
        assertEquals(Optional.of(Pdf.Font.HELVETICA), look.getFont());
        assertEquals(12, look.getFontSize());
        assertFalse(look.isGray());
        assertEquals(Color.BLUE, look.getColor());
        assertEquals(Optional.of(Pdf.Font.COURIER_BOLD), Pdf.Font.fromName("CoBo"));
        assertEquals(Optional.of(Pdf.Font.HELVETICA_BOLD_OBLIQUE), Pdf.Font.fromName("HeBO"));
        assertEquals(Optional.of(Pdf.Font.HELVETICA), Pdf.Font.fromName("helv"));
    }

    @Test
    void choiceFields() {
        Pdf.ComboBox color = field("Color", Pdf.ComboBox.class);
        assertEquals(List.of("r", "g"), strings(color.getChoices()));
        assertEquals(List.of("Red", "Green"), color.getDisplayValues());
        assertEquals(List.of("g"), strings(color.getSelection()));
        assertTrue(color.setSelection(color.getChoices().get(0)));
        assertEquals(List.of("r"), strings(color.getSelection()));
        Pdf.Choice small = field("Size", Pdf.ListBox.class).getChoices().get(0);
        assertFalse(color.setSelection(small));
        assertTrue(color.setSelection(Pdf.Choice.NULL));
        assertEquals(List.of(), color.getSelection());
        Pdf.TextAppearance look = color.getTextAppearance().get();
        assertEquals(Optional.of(Pdf.Font.TIMES_ROMAN), look.getFont());
        assertTrue(look.isGray());
        assertEquals(new Color(0.5f, 0.5f, 0.5f), look.getColor());
    }

    @Test
    void aSelectionKeepsItsStringsAfterACollection() throws InterruptedException {
        List<String> selection = List.of("a choice long enough to span the freed block's links");
        com.sun.jna.Pointer array = Marshal.toLengthPrefixedCharStringArray(selection);
        for (int i = 0; i < 5; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertEquals(selection, Marshal.getLengthPrefixedPointers(array).stream()
                .map(p -> p.getString(0)).collect(Collectors.toList()));
    }

    @Test
    void checkBoxes() {
        Pdf.CheckBox agree = field("Agree", Pdf.CheckBox.class);
        assertEquals(Optional.of(false), agree.isChecked());
        assertTrue(agree.check());
        assertEquals(Optional.of(true), agree.isChecked());
        assertTrue(agree.uncheck());
        assertEquals(Optional.of(false), agree.isChecked());
    }

    @Test
    void radioButtons() {
        Pdf.RadioButton choice = field("Choice", Pdf.RadioButton.class);
        assertEquals(Optional.of(true), choice.isOff());
        assertEquals(List.of("A", "B"), strings(choice.getChoices()));
        assertTrue(choice.setSelection(choice.getChoices().get(1)));
        assertEquals(List.of("B"), strings(choice.getSelection()));
        assertEquals(Optional.of(false), choice.isOff());
        assertFalse(choice.setSelection(field("Size", Pdf.ListBox.class).getChoices().get(0)));
        assertTrue(choice.setSelection(Pdf.Choice.NULL));
        assertEquals(Optional.of(true), choice.isOff());
        List<Pdf.FieldPosition> positions = choice.getPositions();
        assertEquals(2, positions.size());
        assertEquals(130, positions.get(1).getColumn0(), 1e-9);
    }
}
