import com.so.net.DeviceApi;
import com.so.net.SignApi;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import javax.imageio.ImageIO;

/**
 * Uses the library the way a caller would: finds a pad, captures a signature, fills and signs a
 * PDF form. Run it as the README says; it writes target/example-signature.png and
 * target/example-signed.pdf.
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        SignApi.load();

        List<DeviceApi.Device.Name> pads = DeviceApi.enumerateDevices();
        System.out.println("Pads attached: " + pads);
        if (pads.isEmpty() || !check("setDevice", DeviceApi.setDevice(pads.get(0)))) {
            return;
        }
        Optional<DeviceApi.Device.Display.Size> size = DeviceApi.Device.Display.getSize();
        System.out.printf("Pad: %s, serial %s, display %s%n",
                DeviceApi.Device.Info.getProductName().orElse("?"),
                DeviceApi.Device.Info.getSerialNumber().orElse("?"),
                size.map(s -> s.width + "x" + s.height).orElse("?"));

        check("startSignatureMode", DeviceApi.startSignatureMode(DeviceApi.SignatureMode.Standard));
        Optional<BufferedImage> signature = DeviceApi.SignatureImage.get(400, 240);
        if (check("SignatureImage.get", signature.isPresent())) {
            ImageIO.write(signature.get(), "PNG", new File("target/example-signature.png"));
            System.out.println("Wrote target/example-signature.png");
        }
        check("stopSignatureCapture", DeviceApi.stopSignatureCapture());

        Path pdf = Paths.get(args.length > 0 ? args[0] : "examples/form.pdf");
        if (!check("loadPdf", SignApi.Pdf.loadPdf(Files.readAllBytes(pdf)))) {
            return;
        }
        List<SignApi.Pdf.Field> fields = SignApi.Pdf.getAcroFormFields();
        fields.forEach(f -> System.out.println("Field " + f.getName() + ": " + f.getClass().getSimpleName()));

        fields.stream()
                .filter(f -> f instanceof SignApi.Pdf.TextField)
                .findFirst()
                .ifPresent(f -> check("setText", ((SignApi.Pdf.TextField) f).setText("Jane Doe")));

        Optional<SignApi.Pdf.SignatureField> signatureField = fields.stream()
                .filter(f -> f instanceof SignApi.Pdf.SignatureField)
                .map(f -> (SignApi.Pdf.SignatureField) f)
                .findFirst();
        Optional<SignApi.Behaviour> behaviour = SignApi.Behaviour.Builder.getDefault()
                .stamp(Color.BLUE, SignApi.Behaviour.Stamp.Font.DefaultFont,
                        SignApi.Behaviour.Stamp.DefaultTextBuilder.get(true, true, true, true).orElse(null))
                .build();
        if (check("signature field", signatureField.isPresent()) && check("Behaviour", behaviour.isPresent())) {
            SignApi.Pdf.SignatureInfo info = SignApi.Pdf.SignatureInfo.of("Jane Doe", "Approval", "Berlin", "jane@example.org");
            if (check("sign", SignApi.sign(signatureField.get(), info, behaviour.get()))) {
                System.out.println("Signature valid: " + signatureField.get().getSignature().flatMap(s -> s.isValid()).orElse(false));
            }
        }

        byte[] signed = SignApi.Pdf.downloadPdf();
        if (check("downloadPdf", signed.length > 0)) {
            Files.write(Paths.get("target/example-signed.pdf"), signed);
            System.out.println("Wrote target/example-signed.pdf");
        }
        DeviceApi.close();
    }

    private static boolean check(String call, boolean ok) {
        if (!ok) {
            System.out.println(call + " failed");
        }
        return ok;
    }
}
