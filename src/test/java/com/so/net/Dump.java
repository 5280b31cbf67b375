package com.so.net;
import java.nio.file.*;
public class Dump {
    public static void main(String[] a) throws Exception {
        SignApi.load();
        Simulation.selectPad("pen 10 10 down", "pen 200 100 down", "pen 300 50 up");
        System.out.println(SignApi.Pdf.loadPdf(Pdfs.form()));
        SignApi.Pdf.SignatureField f = PdfTest.field("Sig1", SignApi.Pdf.SignatureField.class);
        System.out.println(SignApi.sign(f, SignApi.Pdf.SignatureInfo.of("A","B","C","D"), SignApi.Behaviour.Builder.getDefault().build().get()));
        Files.write(Paths.get("/tmp/signed.pdf"), SignApi.Pdf.downloadPdf());
    }
}
