/*
 * Runs the signing API against a simulated pad, with each test starting from a freshly loaded
 * form, the default signing key and a pad script of three pen events. Field Sig1 is signed either
 * in one call or in prepare and sign-detached steps. Assertions read results back through download
 * and reload, and recompute the SHA-256 over the document's byte range to compare it with the
 * digest the library reports. Later tests alter saved bytes to see validity turn false, and one
 * checks that a reload discards a pending preparation.
 */
package com.so.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.so.net.SignApi.Behaviour;
import com.so.net.SignApi.Crypto;
import com.so.net.SignApi.Pdf;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignTest {
    @org.junit.jupiter.api.BeforeAll
    static void loadTheSignApi() {
        // Runs once, before any test in the class, so every per-test setup can assume the API is
        // loaded.
        SignApi.load();
    }

    /**
     * Static and shared: one test builds a failing variant with a negative border width and also
     * passes it unchanged to signInDocument.
     */
    static final Behaviour.DocSign.Rectangle.Builder RECTANGLE =
            Behaviour.DocSign.Rectangle.Builder.fromBottomLeft(10, 20, Behaviour.Zoom.Level.FitWidth);

    /**
     * JUnit injects a new temporary directory for each test; it holds the driver certificate file
     * and the generated PKCS#12 stores.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void loadTheForm() {
        DeviceApi.Crypto.SignKey.setDefault();
        // Two down points and a final up; a test that needs signing to fail replaces this with an
        // empty script.
        Simulation.selectPad("pen 10 10 down", "pen 200 100 down", "pen 300 50 up");
        // Reloading the form gives each test an unsigned Sig1, and a test below checks that a
        // reload also clears a preparation.
        assertTrue(Pdf.loadPdf(Pdfs.form()));
    }

    /**
     * Looked up at each use rather than kept, so assertions read Sig1 from whichever document is
     * loaded at that moment.
     */
    static Pdf.SignatureField sig1() {
        return PdfTest.field("Sig1", Pdf.SignatureField.class);
    }

    /** SHA-256 over the signed byte range that the document names. */
    static byte[] byteRangeDigest(byte[] pdf) throws Exception {
        // ISO-8859-1 maps each byte to one char, so match offsets equal byte offsets; the pattern
        // only accepts a range starting at 0.
        Matcher m = Pattern.compile("/ByteRange \\[0 (\\d+) (\\d+) (\\d+)\\]").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        assertTrue(m.find());
        // a is the first segment's length, b the second segment's start and c its length; bytes
        // from a up to b hold the signature contents.
        int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2)), c = Integer.parseInt(m.group(3));
        // The second segment must end the file, e.g. a=1000, b=9194, c=806 fits only a 10000-byte
        // document.
        assertEquals(pdf.length, b + c);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Hashes bytes 0 to a-1 and then b to b+c-1, skipping the contents gap.
        sha.update(pdf, 0, a);
        sha.update(pdf, b, c);
        return sha.digest();
    }

    @Test
    void theLicenceIsRefusedAndSigningWorksUnlicensed() {
        // The licence string is refused, yet default behaviour still signs.
        assertFalse(SignApi.setLicense("verified"));
        assertTrue(SignApi.sign(sig1(), Pdf.SignatureInfo.of("A", "B", "C", "D"), Behaviour.Builder.getDefault().build().get()));
    }

    @Test
    void describesHowToSign() {
        Behaviour.DocSign.Rectangle rectangle = Behaviour.DocSign.Rectangle.Builder.fromTopRight(5, 5, 60, 20)
                .withColor(Color.YELLOW).withBorderColor(Color.BLACK).withBorderWidth(2).build().get();
        // Chains every builder step at once; all must succeed for build to be present.
        assertTrue(Behaviour.Builder.getDefault().useTsa("127.0.0.1").doHardwareSign().signInDocument(rectangle)
                .signInDocument(rectangle, false).signInDocument(RECTANGLE).doDigestAction(d -> { })
                .stamp(Color.RED, Behaviour.Stamp.Font.CaptionFont, Behaviour.Stamp.DefaultTextBuilder.get(true, true, true, true).get())
                .build().isPresent());
        // Covers each corner factory, in both the zoom-level form and the four-number form.
        for (Behaviour.DocSign.Rectangle.Builder corner : List.of(
                Behaviour.DocSign.Rectangle.Builder.fromTopLeft(1, 2, Behaviour.Zoom.Level.Maximum),
                Behaviour.DocSign.Rectangle.Builder.fromTopLeft(1, 2, 3, 4),
                Behaviour.DocSign.Rectangle.Builder.fromTopRight(1, 2, Behaviour.Zoom.Level.FitPage),
                Behaviour.DocSign.Rectangle.Builder.fromBottomLeft(1, 2, 3, 4),
                Behaviour.DocSign.Rectangle.Builder.fromBottomRight(1, 2, Behaviour.Zoom.Level.FitHeight),
                Behaviour.DocSign.Rectangle.Builder.fromBottomRight(1, 2, 3, 4))) {
            assertTrue(corner.build().isPresent());
        }
        assertEquals(Optional.empty(), RECTANGLE.withBorderWidth(-1).withColor(Color.RED).build());
        // A zero third argument also makes build empty.
        assertEquals(Optional.empty(), Behaviour.DocSign.Rectangle.Builder.fromTopLeft(1, 2, 0, 4).build());
        List<String> reached = new ArrayList<>();
        // The empty TSA host fails, so the stamp lambda must never run; the empty reached list
        // below checks that.
        assertEquals(Optional.empty(), Behaviour.Builder.getDefault().useTsa("").stamp(Color.RED, null, (a, b, c, d, e, f, g) -> {
            reached.add("stamp");
            return "";
        }).build(), "a failed step empties the result and skips the rest");
        assertTrue(Behaviour.Builder.getDefault().stamp(Color.RED, null, null).build().isPresent(), "no text builder: no stamp");
        assertEquals(List.of(), reached);
    }

    @Test
    void signsInOneCall() throws Exception {
        List<byte[]> digests = new ArrayList<>();
        List<String> stampArguments = new ArrayList<>();
        Behaviour behaviour = Behaviour.Builder.getDefault().doDigestAction(digests::add)
                .stamp(Color.BLUE, Behaviour.Stamp.Font.DefaultFont, (signedBy, signer, reasonIs, reason, locationIs, location, time) -> {
                    stampArguments.addAll(List.of(signedBy, signer, reasonIs, reason, locationIs, location));
                    return "Signed by " + signer;
                }).build().get();
        // The fourth value comes back as contact info.
        Pdf.SignatureInfo info = Pdf.SignatureInfo.of("Ann Signer", "Approval", "Rome", "ann@example.org");
        assertTrue(SignApi.sign(sig1(), info, behaviour));
        assertEquals(List.of("Ann Signer", "Approval", "Rome"), List.of(stampArguments.get(1), stampArguments.get(3), stampArguments.get(5)));
        // The first digest given to the digest action must equal the hash recomputed over the
        // saved document's byte range.
        assertArrayEquals(byteRangeDigest(Pdf.downloadPdf()), digests.get(0));
        // A second sign on an already signed field returns false.
        assertFalse(SignApi.sign(sig1(), info, behaviour), "already signed");
        Pdf.SignatureInfo read = sig1().getSignatureInfo().get();
        assertEquals("Ann Signer", read.getName());
        assertEquals("Approval", read.getReason());
        assertEquals("Rome", read.getLocation());
        assertEquals("ann@example.org", read.getContactInfo());
        // abs() allows the signing time to differ from now by up to a minute in either direction.
        assertTrue(Duration.between(read.getTimeInstant(), Instant.now()).abs().getSeconds() < 60);
        Crypto.Signature signature = sig1().getSignature().get();
        assertEquals(Optional.of(true), signature.isValid());
        assertEquals(Optional.of(false), signature.isTrusted(), "a self-signed pad key");
        Crypto.SignedAttributes attributes = signature.getSignedCms().get().getSignedAttributes().get();
        assertEquals(Optional.of("Test Pad"), attributes.getDeviceName());
        assertEquals(Optional.of("SN-100"), attributes.getDeviceSerialNumber());
        // The notary key in the signed attributes must match the one the device API reports.
        assertArrayEquals(DeviceApi.Crypto.getNotaryKey(), attributes.getNotaryKey());
        assertTrue(new String(Pdf.downloadPdf(), StandardCharsets.ISO_8859_1).contains("/Reason (Approval)"));
        assertTrue(Pdf.renderPage(1).isPresent());
    }

    @Test
    void signingNeedsTheUsersPen() {
        // A pad with no pen lines makes sign fail, and nothing is written to the field.
        Simulation.selectPad();
        assertFalse(SignApi.sign(sig1(), Pdf.SignatureInfo.of("A", "", "", ""), Behaviour.Builder.getDefault().build().get()));
        assertFalse(sig1().getSignature().isPresent());
    }

    @Test
    void signsInDetachedSteps() throws Exception {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        // signDetached returns false until the field is prepared.
        assertFalse(sig1().signDetached(signedCms(new byte[32])), "not prepared");
        assertTrue(sig1().prepareSignatureSha256(Pdf.SignatureInfo.of("Bo", "Test", "Oslo", ""), image, 8192));
        // The digest exists only after preparation; the prepared document already carries the byte
        // range it covers.
        byte[] digest = sig1().getContentDigest();
        // A two-byte file registered as driver certificate comes back unchanged from
        // getDriverCertificateRaw.
        assertTrue(DeviceApi.DriverXmlCertificate.set(Files.write(dir.resolve("driver.xml"), new byte[]{4, 2})));
        assertArrayEquals(byteRangeDigest(Pdf.downloadPdf()), digest);
        Crypto.SignedAttributes attributes = Crypto.SignedAttributes.of(digest).get();
        byte[] bioKey = new byte[32];
        // A 32-byte bio key is accepted, while a 5-byte key is refused on the next line.
        Arrays.fill(bioKey, (byte) 7);
        assertTrue(attributes.setBioText(bioKey, "1 2 down\n"));
        assertFalse(attributes.setBioText(new byte[5], "x"));
        // Decrypting the bio text with the stored bio key yields the original pen line.
        assertEquals(Optional.of("1 2 down\n"), DeviceApi.Crypto.decryptBioText(attributes.getBioText().get(), attributes.getBioKey()));
        // The bio text is the Base64 form of the bio blocks.
        assertEquals(attributes.getBioText().get(), java.util.Base64.getEncoder().encodeToString(attributes.getBioBlocks()));
        assertEquals(Optional.of("SN-100"), attributes.getDeviceSerialNumber());
        assertEquals(Optional.of("Test Pad"), attributes.getDeviceName());
        assertTrue(attributes.getDeviceFirmwareVersion().isPresent() && attributes.getDeviceTime().isPresent());
        assertTrue(attributes.getNotaryInfo().get().contains("SN-100"));
        assertTrue(attributes.getOpenState().isPresent());
        assertArrayEquals(new byte[]{4, 2}, attributes.getDriverCertificateRaw());
        Path p12 = Keys.pkcs12(dir, "Detached Signer", "secret1");
        byte[] pkcs12 = Files.readAllBytes(p12);
        // A wrong password gives an empty result instead of throwing.
        assertEquals(Optional.empty(), Crypto.X509Certificate.ofPkcs12AndPassword(pkcs12, "wrong"));
        Crypto.X509Certificate certificate = Crypto.X509Certificate.ofPkcs12AndPassword(pkcs12, "secret1").get();
        Crypto.RsaSignature rsa = certificate.signHashSha256(attributes.getMessageDigest()).get();
        assertEquals(Optional.empty(), certificate.signHashSha256(new byte[3]), "empty octets give no signature");
        // Certificate, attributes and RSA signature combine into a CMS that keeps the attributes'
        // message digest.
        Crypto.SignedCms cms = Crypto.SignedCms.of(certificate, attributes, rsa).get();
        assertArrayEquals(attributes.getMessageDigest(), cms.getSignedAttributes().get().getMessageDigest());
        assertTrue(sig1().signDetached(cms));
        assertEquals(Optional.of(true), sig1().getSignature().get().isValid());
        assertEquals("Bo", sig1().getSignatureInfo().get().getName());
    }

    @Test
    void loadingADocumentDropsAPreparation() throws Exception {
        assertTrue(sig1().prepareSignatureSha256(Pdf.SignatureInfo.of("Bo", "Test", "Oslo", ""),
                new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), 8192));
        assertTrue(Pdf.loadPdf(Pdfs.form()));
        // After the reload the preparation is gone: the digest is empty and signDetached refuses.
        assertEquals(0, sig1().getContentDigest().length);
        assertFalse(sig1().signDetached(signedCms(new byte[32])));
        assertFalse(sig1().getSignature().isPresent());
    }

    /**
     * Builds a CMS over the given digest with a new key named Early; both callers expect
     * signDetached to return false.
     */
    private Crypto.SignedCms signedCms(byte[] digest) throws Exception {
        Crypto.X509Certificate certificate = Crypto.X509Certificate.ofPkcs12AndPassword(
                Files.readAllBytes(Keys.pkcs12(dir, "Early", "secret1")), "secret1").get();
        Crypto.SignedAttributes attributes = Crypto.SignedAttributes.of(digest).get();
        return Crypto.SignedCms.of(certificate, attributes, certificate.signHashSha256(attributes.getMessageDigest()).get()).get();
    }

    @Test
    void signsTextOutsideAsciiAndManyPenPoints() {
        String[] pen = new String[3000];
        // 3000 down events whose x cycles through 10..709 and y through 10..409, e.g. i=750 gives
        // x=60, y=360, inside the 800x480 pad.
        for (int i = 0; i < pen.length; i++) pen[i] = "pen " + (10 + i % 700) + " " + (10 + i % 400) + " down";
        Simulation.selectPad(pen);
        assertTrue(SignApi.sign(sig1(), Pdf.SignatureInfo.of("Zoë Müller", "Prüfung", "Köln", ""),
                Behaviour.Builder.getDefault().build().get()));
        assertEquals(Optional.of(true), sig1().getSignature().get().isValid());
        // Reloading the downloaded bytes makes the next reads come from the saved document.
        assertTrue(Pdf.loadPdf(Pdf.downloadPdf()));
        Pdf.SignatureInfo read = sig1().getSignatureInfo().get();
        assertEquals(List.of("Zoë Müller", "Prüfung", "Köln"), List.of(read.getName(), read.getReason(), read.getLocation()));
        // Non-ASCII names are saved as hex strings starting with the UTF-16 byte order mark;
        // uppercasing matches either hex case.
        assertTrue(new String(Pdf.downloadPdf(), StandardCharsets.ISO_8859_1).toUpperCase().contains("/NAME <FEFF"));
    }

    @Test
    void checksAndKeepsSignatures() {
        assertTrue(SignApi.sign(sig1(), Pdf.SignatureInfo.of("Cy", "R", "L", "C"), Behaviour.Builder.getDefault().doHardwareSign().build().get()));
        // Keeps the bytes with only the first signature for the tampering checks below.
        byte[] once = Pdf.downloadPdf();
        assertTrue(Pdf.addSignatureField(Pdf.FieldName.of("Sig2"), Pdf.FieldPosition.of(10, 20, 60, 220, 2)));
        assertTrue(SignApi.sign(PdfTest.field("Sig2", Pdf.SignatureField.class), Pdf.SignatureInfo.of("Di", "", "", ""),
                Behaviour.Builder.getDefault().build().get()));
        assertTrue(Pdf.loadPdf(Pdf.downloadPdf()));
        assertEquals("Cy", sig1().getSignatureInfo().get().getName());
        // The first signature must still verify after a second field was added and signed.
        assertEquals(Optional.of(true), sig1().getSignature().get().isValid(), "an earlier revision's signature");
        assertEquals(Optional.of(true), PdfTest.field("Sig2", Pdf.SignatureField.class).getSignature().get().isValid());
        String text = new String(once, StandardCharsets.ISO_8859_1);
        // The replacement has the same length, so the byte range still fits while the hashed
        // content changes.
        assertTrue(Pdf.loadPdf(text.replace("Hello World", "Hello Wordl").getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(Optional.of(false), sig1().getSignature().get().isValid(), "a changed document");
        // end is the closing bracket of the signature hex; end-10 falls inside it, and swapping A
        // and B keeps the length.
        int end = text.indexOf(">", text.indexOf("/Contents <"));
        byte[] forged = once.clone();
        forged[end - 10] = (byte) (forged[end - 10] == 'A' ? 'B' : 'A');
        assertTrue(Pdf.loadPdf(forged));
        assertEquals(Optional.of(false), sig1().getSignature().get().isValid(), "a changed signature");
    }

    @Test
    void viewsTheDocumentOnThePad() {
        assertTrue(SignApi.viewDocument(2, Behaviour.Zoom.Level.FitPage, true));
        assertEquals(Optional.of(DeviceApi.Device.Mode.DocumentView), DeviceApi.Device.State.getMode());
        // Page 3 is refused for this form.
        assertFalse(SignApi.viewDocument(3, Behaviour.Zoom.Level.FitPage, true));
    }
}
