/*
 * Copies data between Java and native memory in the layouts the native library uses. A buffer is a
 * 4-byte int count followed by that many bytes. An array is a pointer-sized count followed by that
 * many element pointers. Readers ending in AndFree copy everything out before passing the pointer
 * to DeviceApi.free. The array readers near the end instead leave freeing to SharedCleaner, tied
 * to the returned objects. Writers allocate JNA Memory, whose native block JNA releases once the
 * Memory object is collected.
 */
package com.so.net;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.StringArray;
import com.sun.jna.platform.win32.WinDef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class Marshal {
    /**
     * Byte size of the int count that prefixes an octet buffer; the data starts at this offset.
     */
    final static int INT32_SIZE = 4;

    static byte[] getLengthPrefixedOctetsAndFree(Pointer p) {
        // getByteArray copies the bytes into a Java array, so freeing afterwards does not affect
        // the result.
        byte[] data = getLengthPrefixedOctets(p);
        DeviceApi.free(p);
        return data;
    }

    static byte[] getLengthPrefixedOctets(Pointer p) {
        int length = p.getInt(0);
        byte[] data = p.getByteArray(INT32_SIZE, length);
        return data;
    }

    static List<byte[]> getLengthPrefixedOctetsSeqAndFree(Pointer p) {
        // Each element is read as its own length-prefixed buffer; only the head pointer is passed
        // to free afterwards.
        List<byte[]> seq = getLengthPrefixedPointers(p)
                .stream()
                .map(Marshal::getLengthPrefixedOctets)
                .collect(Collectors.toList());
        DeviceApi.free(p);
        return seq;
    }

    static List<Pointer> getLengthPrefixedPointers(Pointer p) {
        // A NULL head stands for an empty array.
        if (Pointer.NULL == p) return new ArrayList<>();

        // The count occupies the first pointer slot. For a count of 2, this reads three slots and
        // returns slots 1 and 2, skipping the count.
        int count = p.getNativeLong(0).intValue();
        Pointer[] lpPointers = p.getPointerArray(0, 1 + count);
        // Arrays.asList wraps the array, so the sublist is fixed-size and adding or removing
        // elements throws.
        return Arrays.asList(lpPointers).subList(1, 1 + count);
    }

    static String getCharStringAndFree(Pointer p) {
        String ret = p.getString(0);
        DeviceApi.free(p);
        return ret;
    }

    static List<String> getLengthPrefixedStringsAndFree(Pointer p) {
        List<String> charStrings = getLengthPrefixedPointers(p)
                .stream()
                .map(charPtr -> charPtr.getString(0))
                .collect(Collectors.toList());
        DeviceApi.free(p);
        return charStrings;
    }

    static Pointer toLengthPrefixedCharStringArray(List<String> charStrings) {
        return toLengthPrefixedCharStringArray(charStrings.toArray(new String[charStrings.size()]));
    }

    /**
     * An empty input gives NULL rather than a zero-count array. The count is stored pointer-sized
     * to match getLengthPrefixedPointers. The array holds the strings, so they live as long as it.
     */
    static Pointer toLengthPrefixedCharStringArray(String[] charStrings) {
        if (0 == charStrings.length) return Pointer.NULL;

        StringArray stringArray = new StringArray(charStrings);
        Memory mem = new Memory(Native.POINTER_SIZE * (1 + charStrings.length)) {
            private final StringArray strings = stringArray;
        };
        // StringArray ends with a NULL entry, so reading its pointer array from offset 0 stops
        // there and yields one pointer per string.
        Pointer[] charPointers = stringArray.getPointerArray(0);
        // The count is stored as a pointer value in slot 0; for two strings the block is three
        // slots: the count, then two string pointers.
        mem.setPointer(0, Pointer.createConstant(charPointers.length));
        mem.write(Native.POINTER_SIZE, charPointers, 0, charPointers.length);
        return mem;
    }

    static Optional<BufferedImage> getLengthPrefixedImageAndFree(Pointer p) {
        byte[] data = getLengthPrefixedOctets(p);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            // ImageIO.read returns null when no reader recognises the data, which becomes an empty
            // result.
            BufferedImage image = ImageIO.read(bais);
            return Optional.ofNullable(image);
        } catch (IOException e) {
            return Optional.empty();
        } finally {
            // Runs on success and on failure, so the native buffer is freed in every path.
            DeviceApi.free(p);
        }
    }

    static Optional<Pointer> toLengthPrefixedImage(BufferedImage image) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Images are sent as PNG bytes wrapped in the same 4-byte length prefix.
            ImageIO.write(image, "PNG", baos);
            byte[] buffer = baos.toByteArray();
            Pointer mem = Marshal.toLengthPrefixedBuffer(buffer);
            return Optional.of(mem);
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    static Pointer toLengthPrefixedBuffer(byte[] buffer) {
        if (null == buffer) return Pointer.NULL;
        // A 3-byte input gives a 7-byte block holding 3 at offset 0 and the bytes from offset 4.
        Memory mem = new Memory(INT32_SIZE + buffer.length);
        mem.setInt(0, buffer.length);
        mem.write(INT32_SIZE, buffer, 0, buffer.length);

        return mem;
    }

    static Pointer toBuffer(byte[] buffer) {
        // No length is written, so the reader needs the size some other way, such as the NUL that
        // toCharStringOrNull includes.
        if (null == buffer) return Pointer.NULL;
        Memory mem = new Memory(buffer.length);
        mem.write(0, buffer, 0, buffer.length);

        return mem;
    }

    static Optional<X509Certificate> decodeX509Certificate(byte[] encodedX509Certificate) {
        // An empty encoding is reported as absent without asking the certificate factory.
        if (encodedX509Certificate.length <= 0) return Optional.empty();

        try (ByteArrayInputStream inStream = new ByteArrayInputStream(encodedX509Certificate)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
            return Optional.of(cert);
        } catch (IOException | CertificateException ex) {
            return Optional.empty();
        }
    }

    static List<SignApi.Pdf.FieldPosition> getLengthPrefixedFieldPositionsAndFree(Pointer head) {
        List<SignApi.Pdf.FieldPosition> fieldPositions = getLengthPrefixedPointers(head)
                .stream()
                .map(pos -> getFieldPosition(pos))
                .collect(Collectors.toList());
        DeviceApi.free(head);
        return fieldPositions;
    }

    static SignApi.Pdf.FieldPosition getFieldPositionAndFree(Pointer fieldPosition) {
        SignApi.Pdf.FieldPosition result = getFieldPosition(fieldPosition);
        DeviceApi.free(fieldPosition);
        return result;
    }

    private static SignApi.Pdf.FieldPosition getFieldPosition(Pointer fieldPosition) {
        // The struct uses 8-byte slots: four coordinates at offsets 0 to 24, the page number as an
        // int at 32, then width at 40 and height at 48. toStructuredFieldPosition writes the same
        // layout.
        int step = Double.BYTES;
        double row0 = fieldPosition.getDouble(step * 0);
        double column0 = fieldPosition.getDouble(step * 1);
        double row1 = fieldPosition.getDouble(step * 2);
        double column1 = fieldPosition.getDouble(step * 3);
        int pageNumber = fieldPosition.getInt(step * 4);
        double pageWidth = fieldPosition.getDouble(step * 5);
        double pageHeight = fieldPosition.getDouble(step * 6);

        SignApi.Pdf.FieldPosition result =
                SignApi.Pdf.FieldPosition.of(row0, column0, row1, column1, pageNumber, pageWidth, pageHeight);
        return result;
    }

    static Optional<Pointer> notNull(Pointer p) {
        return Optional.ofNullable(Pointer.NULL == p ? null : p);
    }

    static Optional<DeviceApi.Crypto.SetFinalDocHashResult> getSetFinalDocHashResultAndFree(Pointer p) {
        // A NULL pointer gives empty and is not freed.
        return notNull(p)
                .map(x -> {
                    DeviceApi.Crypto.SetFinalDocHashResult result = getSetFinalDocHashResult(p);
                    DeviceApi.free(p);
                    return result;
                });
    }

    static DeviceApi.Crypto.SetFinalDocHashResult getSetFinalDocHashResult(Pointer setFinalDocHashResult) {
        // Fields are 4-byte ints: clicked at offset 4 and kind at offset 8; the slot at offset 0
        // is not read.
        int step = Integer.BYTES;
        int buttonClicked = setFinalDocHashResult.getInt(step * 1);
        int buttonKind = setFinalDocHashResult.getInt(step * 2);

        return DeviceApi.Crypto.SetFinalDocHashResult.of(
                F.toBool(buttonClicked).orElse(false),
                DeviceApi.Button.Config.parseKind(buttonKind).orElse(DeviceApi.Button.Kind.Unknown));
    }

    static Optional<Pointer> toStructuredFieldPosition(SignApi.Pdf.FieldPosition fieldPosition) {
        if (null == fieldPosition) return Optional.empty();

        int step = Double.BYTES;
        // Eight 8-byte slots, 64 bytes, of which seven are written; the int page number fills the
        // first half of slot 4.
        Memory mem = new Memory(step * 8L);
        mem.write(0 * step, new double[]{
                fieldPosition.getRow0(),
                fieldPosition.getColumn0(),
                fieldPosition.getRow1(),
                fieldPosition.getColumn1()
        }, 0, 4);

        mem.setInt(step * 4, fieldPosition.getPageNumber());
        mem.setDouble(step * 5, fieldPosition.getPageWidth());
        mem.setDouble(step * 6, fieldPosition.getPageHeight());
        return Optional.of(mem);
    }

    static Optional<Pointer> some(Pointer p) {
        return Pointer.NULL == p ? Optional.empty() : Optional.of(p);
    }

    static Optional<WinDef.HWND> some(WinDef.HWND p) {
        // The wrapper is tested through its underlying pointer value.
        return Pointer.NULL == p.getPointer() ? Optional.empty() : Optional.of(p);
    }

    static <T> List<T> getLengthPrefixedArrayBiOpt(BiFunction<Pointer, Pointer, Optional<T>> func, Pointer head) {
        // Every element builder receives the array head as well as its own element pointer.
        return getLengthPrefixedArrayOpt(p -> func.apply(head, p), head);
    }

    private static <T> List<T> getLengthPrefixedArrayOpt(Function<Pointer, Optional<T>> func, Pointer head) {
        List<T> elements = getLengthPrefixedPointers(head)
                .stream()
                .flatMap(p -> {
                    Optional<T> opt = func.apply(p);
                    // Each built element is tied to its element pointer, so that pointer is freed
                    // once the element is unreachable. Elements for which func gives empty are
                    // dropped, and their pointers are not registered.
                    opt.ifPresent(t -> SharedCleaner.register(t, p));
                    return F.stream(opt);
                })
                .collect(Collectors.toList());
        // The head is freed once the returned list itself becomes unreachable.
        SharedCleaner.register(elements, head);
        return elements;
    }

    static byte[] toCharString(Object p) {
        return toCharString(p.toString());
    }

    static byte[] toCharString(Path path) {
        return toCharString(path.toString());
    }

    static byte[] toCharString(String text) {
        // Native.toByteArray appends a NUL terminator; a null string becomes the shared single
        // zero byte, an empty C string.
        return null != text ? Native.toByteArray(text, StandardCharsets.UTF_8) : emptyCharString;
    }

    private static final byte[] emptyCharString = new byte[1];

    static Pointer toCharStringOrNull(String s) {
        // Gives a native copy of the UTF-8 bytes with their NUL, or NULL for a null string.
        return null != s ? Marshal.toBuffer(Native.toByteArray(s, StandardCharsets.UTF_8)) : Pointer.NULL;
    }

    /**
     * Base for Java wrappers that hold a native handle.
     */
    static class NativeObject {
        final Pointer handle;

        protected NativeObject(Pointer handle) {
            this.handle = handle;
        }
    }

    static class NativeArrayElement extends NativeObject {
        /**
         * Pointer to the array this element came from.
         */
        final Pointer head;

        protected NativeArrayElement(Pointer head, Pointer handle) {
            super(handle);
            this.head = head;
        }
    }

    static <T extends NativeArrayElement> List<T> getNativeArrayElements(Pointer head, Function<Pointer, T> getNext) {
        List<T> elements = getLengthPrefixedPointers(head)
                .stream()
                .map(getNext)
                .collect(Collectors.toList());
        // Each element is registered with the handle stored in it, which getNext chooses and which
        // need not be the slot pointer.
        elements.forEach(element -> SharedCleaner.register(element, element.handle));
        SharedCleaner.register(elements, head);
        return elements;
    }
}
