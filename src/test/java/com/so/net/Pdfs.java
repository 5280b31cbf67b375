package com.so.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Small PDFs that tests write: a two-page form with one field of each kind. */
final class Pdfs {
    static String stream(String dict, String data) {
        return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    static byte[] build(List<String> objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.7\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        write(out, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        offsets.forEach(o -> write(out, String.format("%010d 00000 n \n", o)));
        write(out, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    static final String WIDGET = "/Type /Annot /Subtype /Widget /P 3 0 R ";

    static byte[] form() {
        return build(List.of(
                "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 6 0 R /Resources << /Font << /F1 7 0 R >> >>"
                        + " /Annots [8 0 R 10 0 R 11 0 R 12 0 R 13 0 R 15 0 R 16 0 R 17 0 R 18 0 R 19 0 R 20 0 R] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >>",
                "<< /Fields [8 0 R 9 0 R 11 0 R 12 0 R 13 0 R 14 0 R 17 0 R 18 0 R 19 0 R 20 0 R] /DA (/Helv 0 Tf 0 g)"
                        + " /DR << /Font << /Helv 7 0 R >> >> >>",
                stream("", "BT /F1 24 Tf 72 700 Td (Hello World) Tj ET"),
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< " + WIDGET + "/FT /Tx /T (Name) /Rect [100 600 300 620] /DA (/Helv 12 Tf 0 0 1 rg) /MaxLen 10 /Ff 4096 /V (Bob) >>",
                "<< /T (person) /Kids [10 0 R] >>",
                "<< " + WIDGET + "/Parent 9 0 R /FT /Tx /T (city) /Rect [100 560 300 580] /Ff 1 /V (Rome) >>",
                "<< " + WIDGET + "/FT /Ch /Ff 131072 /T (Color) /Opt [[(r) (Red)] [(g) (Green)]] /V (g) /Rect [100 520 200 540]"
                        + " /DA (/TiRo 10 Tf 0.5 g) >>",
                "<< " + WIDGET + "/FT /Ch /T (Size) /Opt [(S) (M) (L)] /Rect [100 460 200 510] >>",
                "<< " + WIDGET + "/FT /Btn /T (Agree) /V /Off /AS /Off /AP << /N << /Yes 21 0 R /Off 21 0 R >> >> /Rect [100 430 115 445] >>",
                "<< /FT /Btn /Ff 49152 /T (Choice) /V /Off /Kids [15 0 R 16 0 R] >>",
                "<< " + WIDGET + "/Parent 14 0 R /AS /Off /AP << /N << /A 21 0 R /Off 21 0 R >> >> /Rect [100 400 115 415] >>",
                "<< " + WIDGET + "/Parent 14 0 R /AS /Off /AP << /N << /B 21 0 R /Off 21 0 R >> >> /Rect [130 400 145 415] >>",
                "<< " + WIDGET + "/FT /Btn /Ff 65536 /T (Go) /Rect [300 400 350 420] >>",
                "<< " + WIDGET + "/FT /Sig /T (Sig1) /Rect [300 100 500 160] >>",
                "<< " + WIDGET + "/FT /Tx /Rect [300 300 350 320] >>",
                "<< " + WIDGET + "/T (Loose) /Rect [300 250 350 270] >>",
                stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", "")));
    }

    /**
     * A one-page form whose page inherits its resources and whose content leaves a transform in
     * force; text fields person.first and person.last below person, which holds /Ff; a radio group
     * order.speed below order; a check box whose "on" state is /On.
     */
    static byte[] nestedForm() {
        return build(List.of(
                "<< /Type /Catalog /Pages 2 0 R /AcroForm 4 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] /Contents 6 0 R"
                        + " /Annots [8 0 R 9 0 R 12 0 R 13 0 R 14 0 R] >>",
                "<< /Fields [7 0 R 10 0 R 14 0 R] /DA (/Helv 0 Tf 0 g) >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                stream("", "BT /F1 24 Tf 20 250 Td (Inherited) Tj ET 1 0 0 1 30 30 cm"),
                "<< /T (person) /FT /Tx /Ff 0 /Kids [8 0 R 9 0 R] >>",
                "<< " + WIDGET + "/Parent 7 0 R /T (first) /DA (/CoBO 10 Tf 0 g) /Rect [20 200 140 220] >>",
                "<< " + WIDGET + "/Parent 7 0 R /T (last) /DA (/HeBO 10 Tf 0 g) /Rect [150 200 280 220] >>",
                "<< /T (order) /Kids [11 0 R] >>",
                "<< /Parent 10 0 R /FT /Btn /Ff 49152 /T (speed) /V /Off /Kids [12 0 R 13 0 R] >>",
                "<< " + WIDGET + "/Parent 11 0 R /AS /Off /AP << /N << /Fast 15 0 R /Off 15 0 R >> >> /Rect [20 150 35 165] >>",
                "<< " + WIDGET + "/Parent 11 0 R /AS /Off /AP << /N << /Slow 15 0 R /Off 15 0 R >> >> /Rect [50 150 65 165] >>",
                "<< " + WIDGET + "/FT /Btn /T (Terms) /V /Off /AS /Off /AP << /N << /On 15 0 R /Off 15 0 R >> >> /Rect [20 100 35 115] >>",
                stream("/Type /XObject /Subtype /Form /BBox [0 0 15 15]", "")));
    }
}
