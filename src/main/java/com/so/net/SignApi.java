package com.so.net;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * This class provides access to the dialog and signing api.
 */
public final class SignApi {

    private static final String SIG_SIGN_API_WRAPPER_NE = "SigSignAPI.WrapperNE";
    private static final String NATIVE_SIGN_API = "NativeSignAPI";

    private SignApi() {

    }

    /**
     * Links to the native SigSignAPI library.
     */
    public static void load() {

        // Search paths for both library names are added before Native.load, so the lookup already
        // includes them.
        DeviceApi.LibSearchPaths.addSearchPaths(SIG_SIGN_API_WRAPPER_NE, NATIVE_SIGN_API);
        Library lib = Native.load(SIG_SIGN_API_WRAPPER_NE, NativeSignApi.class);
        // The loaded library is handed to DeviceApi, which is where n() looks it up later.
        DeviceApi.load(lib);

    }

    /**
     * Loads the library when DeviceApi holds none, so the public methods here work without an
     * explicit call to load() first.
     */
    private static Optional<NativeSignApi> n() {

        if (DeviceApi.isEmpty()) {
            load();
        }
        // If the loaded library object is not a NativeSignApi, the result is empty, and every call
        // in this class then fails instead of throwing.
        return DeviceApi.n().flatMap(n -> cast(n, NativeSignApi.class));

    }

    /**
     * isInstance is checked first, so a library of another type gives empty instead of a
     * ClassCastException.
     */
    private static <R, T> Optional<R> cast(T n, Class<R> type) {

        return type.isInstance(n) ? Optional.of(type.cast(n)) : Optional.empty();

    }

    /**
     * Converts a selection into the array form that the native setters expect, with at most one
     * entry.
     */
    private static String[] toStringArray(Pdf.Choice selection) {

        // Only the shared NULL instance is recognised, and only by identity. A Choice holding ""
        // that came from getChoices or getSelection is a different instance and is sent as a
        // one-element array. Null and NULL both produce an empty array.
        return (null != selection && Pdf.Choice.NULL != selection)
                ? new String[]{selection.toString()}
                : new String[]{};

    }

    /**
     * Signs a signature field of the pdf document.
     *
     * @param signatureField [in] The signature field.
     * @param signatureInfo  [in] The signature information.
     * @param behaviour      [in] The behaviour object.
     *
     * @return True if signing succeeded, otherwise false.
     */
    public static boolean sign(Pdf.SignatureField signatureField,
            Pdf.SignatureInfo signatureInfo, Behaviour behaviour) {

        // The signature info handle is created inside the lambda, so nothing is created on the
        // native side when the library is unavailable.
        return callSuccessOrFail(n -> {
            final Optional<Pointer> theSignatureInfo = Crypto.getSignatureInfoOf(signatureInfo);
            if (F.isEmpty(theSignatureInfo)) {
                // If the signature info cannot be built, SignSignatureField is not called, and
                // ERROR is handed to callSuccessOrFail as the result.
                return DeviceApi.ERROR;
            }

            int ret = n.SignSignatureField(signatureField.handle, theSignatureInfo.get(), behaviour.handle);
            DeviceApi.free(theSignatureInfo.get());
            return ret;

        });

    }

    /**
     * Views a Document in the graphical user interface that has been loaded with {@link Pdf#loadPdf(byte[]) here}.
     *
     * @param pageNumber                  [in] Page number to show.
     * @param zoomLevel                   [in] At which zoom level to render the document.
     * @param startSignatureButtonEnabled [in] If true, the start signature button is enabled, otherwise it is disabled.
     *
     * @return True if succeeded, otherwise false.
     */
    public static boolean viewDocument(int pageNumber, Behaviour.Zoom.Level zoomLevel,
            boolean startSignatureButtonEnabled) {
        // The zoom level is sent as its enum ordinal: FitPage 0, FitHeight 1, FitWidth 2 and
        // Maximum 3. The rectangle factories send it the same way, so reordering Zoom.Level
        // changes what native code receives in both places.
        return callSuccessOrFail(n -> n.ViewDocument(pageNumber, zoomLevel.ordinal(), F.toInt(startSignatureButtonEnabled)));
    }

    /**
     * Activates the verified license on the device.
     *
     * @param verifiedString [in] The verified license string.
     *
     * @return True if succeeded, otherwise false.
     */
    public static boolean setLicense(String verifiedString) {
        return callSuccessOrFail(n -> n.SetLicense(Marshal.toCharString(verifiedString)));
    }

    /**
     * Wraps a native behaviour handle. Each builder step changes that native object in place and,
     * on success, returns the same Behaviour rather than a copy.
     */
    @SuppressWarnings({"ClassWithMultipleLoggers", "PublicInnerClass"})
    public static final class Behaviour {

        private final Pointer handle;
        // These fields keep the JNA callbacks reachable for as long as this Behaviour is
        // reachable; doDigestAction and stamp assign them.
        private SignApi.Behaviour.NativeDigestCallback digestCallback;
        private SignApi.Behaviour.Stamp.NativeTextBuilder stampTextCallback;

        private Behaviour(Pointer handle) {
            this.handle = handle;
        }

        // Every native behaviour handle is registered with SharedCleaner as soon as it is wrapped.
        private static Behaviour of(Pointer handle) {
            Behaviour behaviour = new Behaviour(handle);
            SharedCleaner.register(behaviour, handle);
            return behaviour;
        }

        /**
         * Used to initialize and build the behaviour object.
         */
        @SuppressWarnings({"ClassWithMultipleLoggers", "PublicInnerClass"})
        public static final class Builder {

            private final Supplier<Optional<Behaviour>> supplier;

            /**
             * Builds the behaviour object and validates method calls made during building.
             *
             * @return An object if building succeeded.
             */
            public Optional<Behaviour> build() {

                // Nothing native happens until this point. Every call runs the whole chain again,
                // starting from GetBehaviourDefault. Calling build twice therefore yields two
                // separate native behaviour objects. A step that fails makes its own result empty
                // and skips every step after it.
                return supplier.get();

            }

            private Builder(Supplier<Optional<Behaviour>> supplier) {
                this.supplier = supplier;
            }

            private static Builder of(Supplier<Optional<Behaviour>> supplier) {
                return new Builder(supplier);
            }

            /**
             * Sets standard behaviour.
             *
             * @return An object if building succeeded.
             */
            public static Builder getDefault() {

                // Every chain starts from the native default behaviour, and every other builder
                // method layers its step on top of the supplier created here.
                return of(() -> Behaviour.getBehaviourDefault());

            }

            /**
             * Set run external tsa server.
             *
             * @param address [in] Tsa server address.
             *
             * @return An object if building succeeded.
             */
            public Builder useTsa(String address) {

                // Each builder method returns a new Builder that wraps the previous supplier. The
                // current Builder is left unchanged and can still be built or extended on its own.
                // The address is captured now but only sent when build runs.
                return of(() -> supplier.get().flatMap(b -> b.useTsa(address)));

            }

            /**
             * Set do hardware sign.
             *
             * @return An object if building succeeded.
             */
            public Builder doHardwareSign() {

                return of(() -> supplier.get().flatMap(b -> b.doHardwareSign()));

            }

            /**
             * Set sign in document and crop content.
             *
             * @param docSignRectangle [in] Rectangle sign details.
             *
             * @return An object if building succeeded.
             */
            public Builder signInDocument(DocSign.Rectangle docSignRectangle) {

                return of(() -> supplier.get().flatMap(b -> b.signInDocument(docSignRectangle)));

            }

            /**
             * Set sign in document and crop content.
             *
             * @param builder [in] Builder for rectangle sign details.
             *
             * @return An object if building succeeded.
             */
            public Builder signInDocument(DocSign.Rectangle.Builder builder) {

                // The rectangle is built only after the behaviour step has succeeded. A failed
                // rectangle build makes the whole result empty. Each build of this Builder also
                // builds a fresh rectangle.
                return of(() -> supplier.get().flatMap(
                        b -> builder.build().flatMap(docSignRectangle -> b.signInDocument(docSignRectangle))
                ));

            }

            /**
             * Set sign in document.
             *
             * @param docSignRectangle [in] Rectangle sign details.
             * @param crop             [in] Crops content.
             *
             * @return An object if building succeeded.
             */
            public Builder signInDocument(DocSign.Rectangle docSignRectangle, boolean crop) {

                return of(() -> supplier.get().flatMap(b -> b.signInDocument(docSignRectangle, crop)));

            }

            /**
             * Set digest callback.
             *
             * @param callback [in] Callback to implement through the interface method.
             *
             * @return An object if building succeeded.
             */
            public Builder doDigestAction(SignApi.Behaviour.DigestCallback callback) {

                return of(() -> supplier.get().flatMap(b -> b.doDigestAction(callback)));

            }

            /**
             * Set stamp text with title and font and color details.
             *
             * @param color              [in] Color for text.
             * @param font               [in] Font to use.
             * @param stampTextBuilder [in] Callback to implement through the interface method.
             *
             * @return An object if building succeeded.
             */
            public Builder stamp(java.awt.Color color, Stamp.Font font, Stamp.TextBuilder stampTextBuilder) {

                return of(
                        () -> supplier.get().flatMap(b -> b.stamp(color, font, stampTextBuilder))
                );

            }

        }

        private Optional<Behaviour> useTsa(String address) {

            boolean success = setBehaviourUseTsa(this, address);
            return success ? Optional.of(this) : Optional.empty();

        }

        private Optional<Behaviour> doHardwareSign() {

            boolean success = setBehaviourDoHardwareSign(this);
            return success ? Optional.of(this) : Optional.empty();

        }

        private Optional<Behaviour> signInDocument(DocSign.Rectangle docSignRectangle) {

            // The one-argument form always asks for cropping; the two-argument form is needed to
            // turn it off.
            boolean success = setBehaviourSignInDocument(this, docSignRectangle, true);
            return success ? Optional.of(this) : Optional.empty();

        }

        private Optional<Behaviour> signInDocument(DocSign.Rectangle docSignRectangle, boolean crop) {

            boolean success = setBehaviourSignInDocument(this, docSignRectangle, crop);
            return success ? Optional.of(this) : Optional.empty();

        }

        private Optional<Behaviour> doDigestAction(SignApi.Behaviour.DigestCallback callback) {

            // The wrapper is stored in a field so the JNA callback lives as long as this Behaviour
            // does; a local variable would become unreachable after the native call returns. The
            // native side hands over a length-prefixed buffer, which is unpacked into a plain byte
            // array before the user callback sees it. Calling this again replaces the stored
            // wrapper.
            digestCallback = (lengthPrefixedDigest) -> {
                byte[] digest = Marshal.getLengthPrefixedOctets(lengthPrefixedDigest);
                callback.call(digest);
            };

            boolean success = setBehaviourDoDigestAction(this, digestCallback);
            return success ? Optional.of(this) : Optional.empty();

        }

        @SuppressWarnings({"PublicInnerClass", "NestedClassInNonNestedClass"})
        public static final class Stamp {

            private Stamp() {

            }

            /**
             * The font enum for stamp.
             */
            public enum Font {
                /**
                 * Use standard font.
                 */
                DefaultFont("DefaultFont"),
                /**
                 * Use caption font.
                 */
                CaptionFont("CaptionFont"),
                /**
                 * Use small caption font.
                 */
                SmallCaptionFont("SmallCaptionFont"),
                /**
                 * Use menu font.
                 */
                MenuFont("MenuFont");

                /**
                 * This string, not the enum constant name, is what setBehaviourStamp sends to
                 * native code.
                 */
                private final String name;

                private Font(final String fontName) {
                    name = fontName;
                }

                private String getName() {
                    return name;
                }
            }

            /**
             * A basic text builder.
             */
            public static class DefaultTextBuilder implements TextBuilder {

                private final Pointer handle;

                private DefaultTextBuilder(Pointer handle) {
                    this.handle = handle;
                }

                private static DefaultTextBuilder of(Pointer handle) {
                    DefaultTextBuilder textBuilder = new DefaultTextBuilder(handle);
                    SharedCleaner.register(textBuilder, handle);
                    return textBuilder;
                }

                /**
                 * Returns a native builder for formatting the stamp text.
                 *
                 * @param useSigner   [in] If true signer is added to the text, otherwise not.
                 * @param useReason   [in] If true the reason is added to the text, otherwise not.
                 * @param useLocation [in] If true the location is added to the text, otherwise not.
                 * @param useTime     [in] If true the time is added to the text, otherwise not.
                 *
                 * @return An object if text builder exists.
                 */
                public static Optional<Stamp.TextBuilder> get(boolean useSigner,
                        boolean useReason, boolean useLocation, boolean useTime) {

                    // Each flag is sent as an int, and the returned handle is wrapped and
                    // registered with SharedCleaner.
                    return SignApi.callPointer(n -> n.GetDefaultTextBuilderOf(
                            F.toInt(useSigner), F.toInt(useReason),
                            F.toInt(useLocation), F.toInt(useTime)
                    )).map(p -> DefaultTextBuilder.of(p));

                }

                @Override
                public String format(String signedBy, String signer, String reasonForSigningIs,
                        String reason,
                        String locationAndDateIs, String location, Instant unixTime) {
                    // This is a dummy
                    return "";
                }

            }

            private static interface NativeTextBuilder extends com.sun.jna.Callback {

                String format(String signedBy, String signer, String reasonForSigningIs,
                        String reason,
                        String locationAndDateIs, String location, long time);

            }

            /**
             * Used to build the stamp text from the given parameters.
             */
            public static interface TextBuilder {

                /**
                 * Formats the text that is to be subscribed on the document during signing.
                 *
                 * @param signedBy           [in] A label for the signer
                 * @param signer             [in] The signer
                 * @param reasonForSigningIs [in] A label for the reason
                 * @param reason             [in] The reason for signing
                 * @param locationAndDateIs  [in] A label for the location and date
                 * @param location           [in] The location for signing
                 * @param time               [in] The time of signing
                 *
                 * @return The formatted text.
                 */
                String format(String signedBy, String signer, String reasonForSigningIs,
                        String reason,
                        String locationAndDateIs, String location, Instant time);

            }

        }

        private Optional<Behaviour> stamp(java.awt.Color color, Stamp.Font font,
                Stamp.TextBuilder stampTextBuilder) {

            boolean success;

            // A null text builder counts as success without any native call, so the color and font
            // passed along with it are ignored as well.
            if (null == stampTextBuilder) {
                success = true;
            } else if (
                    stampTextBuilder instanceof SignApi.Behaviour.Stamp.DefaultTextBuilder) {
                // A native default text builder is passed by its handle, so its Java format method
                // is not called while signing. Any other implementation is wrapped in a JNA
                // callback instead.
                success = setBehaviourStamp(this, color, font, ((SignApi.Behaviour.Stamp.DefaultTextBuilder) stampTextBuilder).handle);
            } else {
                // The same reachability rule as for the digest callback applies: the field keeps
                // the JNA callback alive as long as this Behaviour. The native side passes the
                // time as a long of epoch milliseconds, which is turned into an Instant for the
                // public interface. For example, 1000 becomes one second after the epoch.
                stampTextCallback = (signedBy, signer, reasonForSigningIs, reason, locationAndDateIs, location, time) -> stampTextBuilder.format(
                        signedBy, signer, reasonForSigningIs, reason, locationAndDateIs, location, Instant.ofEpochMilli(time));
                success = setBehaviourStamp(this, color, font, stampTextCallback);
            }

            return success ? Optional.of(this) : Optional.empty();

        }

        @SuppressWarnings("NestedClassInNonNestedClass")
        public static final class DocSign {

            private DocSign() {

            }

            /**
             * Wraps a native sign rectangle handle; withColor, withBorderColor and withBorderWidth
             * change that native object in place and return the same instance on success.
             */
            @SuppressWarnings("PublicInnerClass")
            public static final class Rectangle {

                private final Pointer handle;

                private Rectangle(Pointer handle) {
                    this.handle = handle;
                }

                /**
                 * A function value that lets the factories below pass the overloaded static of to
                 * map.
                 */
                private static final Function<Pointer, SignApi.Behaviour.DocSign.Rectangle> of = (p) -> Rectangle.of(p);

                private static SignApi.Behaviour.DocSign.Rectangle of(Pointer handle) {

                    SignApi.Behaviour.DocSign.Rectangle rectangle = new SignApi.Behaviour.DocSign.Rectangle(handle);
                    SharedCleaner.register(rectangle, handle);
                    return rectangle;

                }

                /**
                 * Used to describe a sign rectangle in a pdf.
                 */
                public static final class Builder {

                    private final Supplier<Optional<Rectangle>> supplier;

                    /**
                     * Builds the sign rectangle and validates method calls made during building.
                     *
                     * @return An object if building succeeded.
                     */
                    public Optional<Rectangle> build() {

                        return supplier.get();

                    }

                    private Builder(Supplier<Optional<Rectangle>> supplier) {
                        this.supplier = supplier;
                    }

                    private static Builder of(Supplier<Optional<Rectangle>> supplier) {
                        return new Builder(supplier);
                    }

                    /**
                     * Builder method of creating a area from the given point to the bottom left
                     * of the sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param bottomInMillimeter   [in] Line distance from bottom margin in mm.
                     * @param leftInMillimeter     [in] Column distance from left margin in mm.
                     * @param zoomLevel           [in] Zoom level.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromBottomLeft(int bottomInMillimeter,
                            int leftInMillimeter, Zoom.Level zoomLevel) {

                        return Builder.of(Rectangle.fromBottomLeft(bottomInMillimeter, leftInMillimeter,
                                zoomLevel));

                    }

                    /**
                     * Builder method of creating an area from the given point to the bottom left
                     * of the sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param bottomInMillimeter  [in] Line distance from bottom margin in mm.
                     * @param leftInMillimeter    [in] Column distance from left margin in mm.
                     * @param widthInMillimeter   [in] Width in mm.
                     * @param heightInMillimeter  [in] Height in mm.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromBottomLeft(int bottomInMillimeter,
                            int leftInMillimeter, int widthInMillimeter, int heightInMillimeter) {

                        return Builder.of(Rectangle.fromBottomLeft(bottomInMillimeter, leftInMillimeter,
                                widthInMillimeter, heightInMillimeter));

                    }

                    /**
                     * Builder method of creating a area from the given point to the bottom right
                     * of the sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param bottomInMillimeter   [in] Line distance from bottom margin in mm.
                     * @param rightInMillimeter    [in] Column distance from right margin in mm.
                     * @param zoomLevel           [in] Zoom level.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromBottomRight(int bottomInMillimeter,
                            int rightInMillimeter, Zoom.Level zoomLevel) {

                        return Builder.of(Rectangle.fromBottomRight(bottomInMillimeter, rightInMillimeter, zoomLevel));

                    }

                    /**
                     * Builder method of creating a area from the given point to the bottom right
                     * of the sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param bottomInMillimeter  [in] Line distance from bottom margin in mm.
                     * @param rightInMillimeter   [in] Column distance from right margin in mm.
                     * @param widthInMillimeter   [in] Width in mm.
                     * @param heightInMillimeter  [in] Height in mm.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromBottomRight(int bottomInMillimeter,
                            int rightInMillimeter, int widthInMillimeter, int heightInMillimeter) {

                        return Builder.of(Rectangle.fromBottomRight(bottomInMillimeter, rightInMillimeter, widthInMillimeter, heightInMillimeter));

                    }

                    /**
                     * Builder method of creating a area from the given point to the top of the
                     * sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param topInMillimeter      [in] Line distance from top margin in mm.
                     * @param leftInMillimeter     [in] Column distance from left margin in mm.
                     * @param zoomLevel           [in] Zoom level.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromTopLeft(int topInMillimeter, int leftInMillimeter,
                            Zoom.Level zoomLevel) {

                        return Builder.of(Rectangle.fromTopLeft(topInMillimeter, leftInMillimeter,
                                zoomLevel));

                    }

                    /**
                     * Builder method of creating a area from the given point to the top of the
                     * sign rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param topInMillimeter      [in] Line distance from top margin in mm.
                     * @param leftInMillimeter     [in] Column distance from left margin in mm.
                     * @param widthInMillimeter    [in] Width in mm.
                     * @param heightInMillimeter  [in] Height in mm.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromTopLeft(int topInMillimeter, int leftInMillimeter,
                            int widthInMillimeter, int heightInMillimeter) {

                        return Builder.of(Rectangle.fromTopLeft(topInMillimeter, leftInMillimeter, widthInMillimeter, heightInMillimeter));

                    }

                    /**
                     * Builder method of creating a area to the top right of the signature rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param topInMillimeter    [in] Line distance from top margin in mm.
                     * @param rightInMillimeter [in] Column distance from right margin in mm.
                     * @param zoomLevel         [in] Zoom level.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromTopRight(int topInMillimeter, int rightInMillimeter,
                            Zoom.Level zoomLevel) {

                        return Builder.of(Rectangle.fromTopRight(topInMillimeter, rightInMillimeter,
                                zoomLevel));

                    }

                    /**
                     * Builder method of creating a area to the top right of the signature rectangle.
                     * <p>
                     * It is necessary to call this method of one of the other three drawing area methods to
                     * define where to start.
                     *
                     * @param topInMillimeter    [in] Line distance from top margin in mm.
                     * @param rightInMillimeter [in] Column distance from right margin in mm.
                     * @param widthInMillimeter  [in] Width in mm.
                     * @param heightInMillimeter [in] Height in mm.
                     *
                     * @return An object if builder succeeded.
                     */
                    public static Builder fromTopRight(int topInMillimeter, int rightInMillimeter,
                            int widthInMillimeter, int heightInMillimeter) {

                        return Builder.of(Rectangle.fromTopRight(topInMillimeter, rightInMillimeter, widthInMillimeter, heightInMillimeter));

                    }

                    /**
                     * Set sign rectangle border color.
                     *
                     * @param color [in] Color for border line.
                     *
                     * @return An object if builder succeeded.
                     */
                    public Rectangle.Builder withBorderColor(
                            java.awt.Color color) {

                        return Builder.of(() -> supplier.get().flatMap(r -> r.withBorderColor(color)));

                    }

                    /**
                     * Set sign rectangle color.
                     *
                     * @param color [in] Color of the rectangle.
                     *
                     * @return An object if builder succeeded.
                     */
                    public Builder withColor(java.awt.Color color) {

                        return Builder.of(() -> supplier.get().flatMap(r -> r.withColor(color)));

                    }

                    /**
                     * Set border width.
                     *
                     * @param width [in] The width.
                     *
                     * @return An object if builder succeeded.
                     */
                    public Builder withBorderWidth(int width) {

                        return Builder.of(() -> supplier.get().flatMap(r -> r.withBorderWidth(width)));

                    }

                }

                private static Supplier<Optional<Rectangle>> fromBottomLeft(int bottomInMillimeter,
                        int leftInMillimeter, Zoom.Level zoomLevel) {

                    // The native call is deferred into the supplier, so it runs again on each
                    // build; map(of) wraps the returned handle and registers it with
                    // SharedCleaner.
                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromBottomLeftAndZoomLevel(bottomInMillimeter,
                            leftInMillimeter, zoomLevel.ordinal())).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromBottomLeft(int bottomInMillimeter,
                        int leftInMillimeter, int widthInMillimeter, int heightInMillimeter) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromBottomLeftAndWidthHeight(bottomInMillimeter,
                            leftInMillimeter, widthInMillimeter, heightInMillimeter)).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromBottomRight(int bottomInMillimeter,
                        int rightInMillimeter, Zoom.Level zoomLevel) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromBottomRightAndZoomLevel(bottomInMillimeter,
                            rightInMillimeter, zoomLevel.ordinal())).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromBottomRight(int bottomInMillimeter,
                        int rightInMillimeter, int widthInMillimeter, int heightInMillimeter) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromBottomRightAndWidthHeight(
                            bottomInMillimeter, rightInMillimeter, widthInMillimeter, heightInMillimeter)).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromTopLeft(int topInMillimeter, int leftInMillimeter,
                        Zoom.Level zoomLevel) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromTopLeftAndZoomLevel(topInMillimeter,
                            leftInMillimeter, zoomLevel.ordinal())).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromTopLeft(int topInMillimeter, int leftInMillimeter,
                        int widthInMillimeter, int heightInMillimeter) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromTopLeftAndWidthHeight(topInMillimeter,
                            leftInMillimeter, widthInMillimeter, heightInMillimeter)).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromTopRight(int topInMillimeter,
                        int rightInMillimeter, Zoom.Level zoomLevel) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromTopRightAndZoomLevel(topInMillimeter,
                            rightInMillimeter, zoomLevel.ordinal())).map(of);

                }

                private static Supplier<Optional<Rectangle>> fromTopRight(int topInMillimeter,
                        int rightInMillimeter, int widthInMillimeter,
                        int heightInMillimeter) {

                    return () -> SignApi.callPointer(n -> n.GetDocSignRectangleFromTopRightAndWidthHeight(topInMillimeter,
                            rightInMillimeter, widthInMillimeter, heightInMillimeter)).map(of);

                }

                private Optional<Rectangle> withBorderColor(java.awt.Color color) {

                    boolean success = SignApi.callSuccessOrFail(n -> n.SetDocSignRectangleBorderColor(
                            handle, F.toArgb(color)
                    ));
                    return success ? Optional.of(this) : Optional.empty();

                }

                private Optional<Rectangle> withBorderWidth(int width) {

                    boolean success = SignApi.callSuccessOrFail(n -> n.SetDocSignRectangleBorderWidth(handle, width));
                    return success ? Optional.of(this) : Optional.empty();

                }

                private Optional<Rectangle> withColor(java.awt.Color color) {

                    boolean success = SignApi.callSuccessOrFail(
                            n -> n.SetDocSignRectangleColor(handle, F.toArgb(color))
                    );
                    return success ? Optional.of(this) : Optional.empty();

                }

            }

        }

        // Level values cross to native code as ordinals, so the declaration order of Level has to
        // stay fixed.
        @SuppressWarnings({"NestedClassInNonNestedClass", "PublicInnerClass"})
        public static final class Zoom {

            private Zoom() {

            }

            /**
             * The zoom enum.
             */
            public enum Level {
                /**
                 * Fit page.
                 */
                FitPage,
                /**
                 * FitHeight.
                 */
                FitHeight,
                /**
                 * FitWidth.
                 */
                FitWidth,
                /**
                 * Max.
                 */
                Maximum
            }

        }

        private static Optional<Behaviour> getBehaviourDefault() {

            return SignApi.callPointer(n -> n.GetBehaviourDefault()).map(p -> Behaviour.of(p));

        }

        private static boolean setBehaviourDoDigestAction(Behaviour behaviour,
                Behaviour.NativeDigestCallback digestAction) {

            return SignApi.callSuccessOrFail(n -> n.SetBehaviourDoDigestAction(behaviour.handle, digestAction));

        }

        private static boolean setBehaviourDoHardwareSign(Behaviour behaviour) {

            return SignApi.callSuccessOrFail(n -> n.SetBehaviourDoHardwareSign(behaviour.handle));

        }

        private static boolean setBehaviourSignInDocument(Behaviour behaviour,
                Behaviour.DocSign.Rectangle docSignRectangle, boolean crop) {

            return SignApi.callSuccessOrFail(n -> n.SetBehaviourSignInDocument(behaviour.handle,
                    docSignRectangle.handle, F.toInt(crop)
            ));

        }

        private static boolean setBehaviourStamp(Behaviour behaviour, java.awt.Color color,
                Behaviour.Stamp.Font font,
                Pointer textBuilder) {

            // When the font is null, null goes into toCharStringOrNull instead of a name. The
            // string sent is the font's name field, not the enum constant name.
            return SignApi.callSuccessOrFail(
                    n -> n.SetBehaviourStamp(
                            behaviour.handle, F.toArgb(color),
                            Marshal.toCharStringOrNull(null != font ? font.getName() : null),
                            textBuilder
                    )
            );

        }

        private static boolean setBehaviourStamp(Behaviour behaviour, java.awt.Color color,
                Behaviour.Stamp.Font font,
                Behaviour.Stamp.NativeTextBuilder textBuilder) {

            return SignApi.callSuccessOrFail(
                    n -> n.SetBehaviourStamp(
                            behaviour.handle, F.toArgb(color),
                            Marshal.toCharStringOrNull(null != font ? font.getName() : null),
                            textBuilder
                    )
            );

        }

        private static boolean setBehaviourUseTsa(Behaviour behaviour, String address) {

            return SignApi.callSuccessOrFail(n -> n.SetBehaviourUseTsa(behaviour.handle, Marshal.toCharString(address)));

        }

        private interface NativeDigestCallback extends com.sun.jna.Callback {

            void call(Pointer lengthPrefixedDigest);

        }

        /**
         * Implement the callback interface which is called during the signing process with the digest.
         */
        public static interface DigestCallback {

            /**
             * Receives the digest.
             *
             * @param octets [in] The digest octets.
             */
            void call(byte[] octets);

        }

    }

    private static List<Pdf.FieldPosition> callFieldPositions(Function<NativeSignApi, Pointer> func) {

        // A fresh list is returned when the library is unavailable, so callers may modify the
        // result.
        return n()
                .map(func)
                .map(Marshal::getLengthPrefixedFieldPositionsAndFree)
                .orElse(new ArrayList<>());

    }

    /**
     * A 3-byte document yields 7 bytes: 03 00 00 00 followed by the three document bytes. A null
     * document throws NullPointerException. A document so long that 4 + length overflows gives a
     * negative size, and allocate then throws.
     */
    private static byte[] getLengthPrefixed(byte[] document) {

        // 4 byte little endian length followed by the document octets
        ByteBuffer buffer = ByteBuffer.allocate(4 + document.length);
        // The byte order must be set before putInt; the default big-endian order would write 00 00
        // 00 03 for the same length.
        buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer = buffer.putInt(document.length);
        buffer = buffer.put(document);
        // The buffer holds exactly 4 + length bytes and all of them are written, so the backing
        // array has no unused tail.
        return buffer.array();

    }

    @SuppressWarnings("PublicInnerClass")
    public static final class Crypto {

        private Crypto() {

        }

        private static Pdf.SignatureInfo getSignatureInfoAndFree(Pointer handle) {

            // Every field is read while the native handle is still valid. A missing string becomes
            // "". A missing time becomes 0, which SignatureInfo.of turns into the current time.
            Optional<String> name = SignApi.callCharString(n -> n.GetSignatureInfoName(handle));
            Optional<String> reason = SignApi.callCharString(n -> n.GetSignatureInfoReason(handle));
            Optional<String> location = SignApi.callCharString(n -> n.GetSignatureInfoLocation(handle));
            Optional<String> contactInfo = SignApi.callCharString(n -> n.GetSignatureInfoContactInfo(handle));
            Optional<Long> time = SignApi.n().map(n -> n.GetSignatureInfoTime(handle));
            // This call comes only after every read from handle above; all further reads must stay
            // above it.
            DeviceApi.free(handle);

            return Pdf.SignatureInfo.of(name.orElse(""), reason.orElse(""), location.orElse(""),
                    contactInfo.orElse(""), time.orElse(0L));

        }

        private static Optional<X509Certificate> getX509CertificateFromPkcs12AndPassword(byte[] pkcs12,
                String password) {

            return SignApi.callPointer(n -> n.GetX509CertificateFromPkcs12AndPassword(
                    Marshal.toLengthPrefixedBuffer(pkcs12), Marshal.toCharString(password)
            )).map(p -> X509Certificate.of(p));

        }

        private static Optional<Boolean> getSignatureIsTrusted(Signature signature) {

            return SignApi.callBool(n -> n.GetSignatureIsTrusted(signature.handle));

        }

        private static Optional<SignedAttributes> getSignerInfoSignedAttributes(SignerInfo signerInfo) {

            return SignApi.callPointer(n -> n.GetSignerInfoSignedAttributes(signerInfo.handle))
                    .map(p -> SignedAttributes.of(p));

        }

        private static Optional<String> getSignedAttributesDeviceFirmwareVersion(SignedAttributes signedAttributes) {

            return SignApi.callCharString(n -> n.GetSignedAttributesDeviceFirmwareVersion(signedAttributes.handle));

        }

        private static byte[] getSignedAttributesDriverCertificate(SignedAttributes signedAttributes) {

            return SignApi.callOctets(n -> n.GetSignedAttributesDriverCertificate(signedAttributes.handle));

        }

        private static Optional<SignedAttributes> getSignedAttributesOf(byte[] contentDigest) {

            return SignApi.callPointer(n -> n.GetSignedAttributesOf(Marshal.toLengthPrefixedBuffer(contentDigest)))
                    .map(p -> SignedAttributes.of(p));

        }

        private static byte[] getSignedAttributesNotaryKey(SignedAttributes signedAttributes) {

            return SignApi.callOctets(n -> n.GetSignedAttributesNotaryKey(signedAttributes.handle));

        }

        private static Optional<SignerInfo> getSignedCmsFirstSignerInfo(SignedCms signedCms) {

            return SignApi.callPointer(n -> n.GetSignedCmsFirstSignerInfo(signedCms.handle))
                    .map(p -> SignerInfo.of(p));

        }

        private static Optional<Instant> getSignedAttributesDeviceTime(SignedAttributes signedAttributes) {

            // A device time of zero or less is reported as empty rather than as the epoch; only
            // positive millisecond values become an Instant.
            return SignApi.n()
                    .map(n -> n.GetSignedAttributesDeviceTime(signedAttributes.handle))
                    .flatMap(time -> Optional.ofNullable(0L < time ? Instant.ofEpochMilli(time) : null));

        }

        private static Optional<SignedCms> getSignedCmsSha256(X509Certificate x509Certificate,
                SignedAttributes signedAttributes, RsaSignature rsaSignature) {

            return SignApi.callPointer(n -> n.GetSignedCmsSha256(x509Certificate.handle, signedAttributes.handle,
                    Marshal.toLengthPrefixedBuffer(rsaSignature.octets)
            )).map(p -> SignedCms.of(p));

        }

        private static byte[] getSignedAttributesMessageDigestSha256(SignedAttributes signedAttributes) {

            return SignApi.callOctets(n -> n.GetSignedAttributesMessageDigestSha256(signedAttributes.handle));

        }

        private static byte[] getSignedAttributesBioBlocks(SignedAttributes signedAttributes) {

            return SignApi.callOctets(n -> n.GetSignedAttributesBioBlocks(signedAttributes.handle));

        }

        private static Optional<String> getSignedAttributesDeviceSerialNumber(SignedAttributes signedAttributes) {

            return SignApi.callCharString(n -> n.GetSignedAttributesDeviceSerialNumber(signedAttributes.handle));

        }

        private static Optional<Integer> getSignedAttributesOpenState(SignedAttributes signedAttributes) {

            return SignApi.n().map(n -> n.GetSignedAttributesOpenState(signedAttributes.handle));

        }

        private static Optional<SignedCms> getSignatureSignedCms(Signature signature) {

            return SignApi.callPointer(n -> n.GetSignatureSignedCms(signature.handle)).map(p -> SignedCms.of(p));

        }

        private static Optional<Pointer> getSignatureInfoOf(Pdf.SignatureInfo signatureInfo) {

            return SignApi.callPointer(n -> n.GetSignatureInfoOf(
                    Marshal.toCharStringOrNull(signatureInfo.getName()),
                    Marshal.toCharStringOrNull(signatureInfo.getReason()),
                    Marshal.toCharStringOrNull(signatureInfo.getLocation()),
                    Marshal.toCharStringOrNull(signatureInfo.getContactInfo())
            ));

        }

        private static Optional<String> getSignedAttributesDeviceName(SignedAttributes signedAttributes) {

            return SignApi.callCharString(n -> n.GetSignedAttributesDeviceName(signedAttributes.handle));

        }

        private static Optional<Boolean> getSignatureIsValid(Signature signature) {

            return SignApi.callBool(n -> n.GetSignatureIsValid(signature.handle));

        }

        private static byte[] getX509CertificateSignedHashSha256(X509Certificate x509Certificate, byte[] hash) {

            return SignApi.callOctets(n -> n.GetX509CertificateSignedHashSha256(x509Certificate.handle,
                    Marshal.toLengthPrefixedBuffer(hash)
            ));

        }

        private static Optional<String> getSignedAttributesNotaryInfo(SignedAttributes signedAttributes) {

            return SignApi.callCharString(n -> n.GetSignedAttributesNotaryInfo(signedAttributes.handle));

        }

        private static Optional<String> getSignedAttributesBioText(SignedAttributes signedAttributes) {

            return SignApi.callCharString(n -> n.GetSignedAttributesBioText(signedAttributes.handle));

        }

        private static byte[] getSignedAttributesBioKey(SignedAttributes signedAttributes) {

            return SignApi.callOctets(n -> n.GetSignedAttributesBioKey(signedAttributes.handle));

        }

        private static boolean setSignedAttributesBioText(SignedAttributes signedAttributes, byte[] bioKey,
                String bioText) {

            return SignApi.callSuccessOrFail(n -> n.SetSignedAttributesBioText(signedAttributes.handle,
                    Marshal.toLengthPrefixedBuffer(bioKey), Marshal.toCharString(bioText)
            ));

        }

        /**
         * A raw RSA signature.
         */
        public static final class RsaSignature {

            private final byte[] octets;

            private RsaSignature(byte[] octets) {
                this.octets = octets;
            }

            /**
             * Wraps the given signature octets.
             *
             * @param octets [in] The signature octets.
             *
             * @return An object if the octets are not empty.
             */
            public static Optional<RsaSignature> of(byte[] octets) {

                // An empty array is treated as no signature, and signHashSha256 relies on this to
                // turn an empty native result into empty. A null array throws
                // NullPointerException.
                if (0 == octets.length) {
                    return Optional.empty();
                }
                return Optional.of(new RsaSignature(octets));

            }

        }

        /**
         * The signature of a signature field.
         */
        public static final class Signature {

            private final Pointer handle;

            private Signature(Pointer handle) {
                this.handle = handle;
            }

            private static Signature of(Pointer handle) {
                Signature newSignature = new Signature(handle);
                SharedCleaner.register(newSignature, handle);
                return newSignature;
            }

            /**
             * Checks whether the signature is valid.
             *
             * @return True if the signature is valid, otherwise false. Empty if an error occurs.
             */
            public Optional<Boolean> isValid() {

                return Crypto.getSignatureIsValid(this);

            }

            /**
             * Checks whether the signature is trusted.
             *
             * @return True if the signature is trusted, otherwise false. Empty if an error occurs.
             */
            public Optional<Boolean> isTrusted() {

                return Crypto.getSignatureIsTrusted(this);

            }

            /**
             * Gets the signed cms container of the signature.
             *
             * @return The signed cms container if successful, otherwise empty.
             */
            public Optional<SignedCms> getSignedCms() {

                return Crypto.getSignatureSignedCms(this);

            }

        }

        /**
         * The signed attributes of a signature.
         */
        public static final class SignedAttributes {

            private final Pointer handle;

            private SignedAttributes(Pointer handle) {
                this.handle = handle;
            }

            private static SignedAttributes of(Pointer handle) {
                SignedAttributes signedAttributes = new SignedAttributes(handle);
                SharedCleaner.register(signedAttributes, handle);
                return signedAttributes;
            }

            /**
             * Creates signed attributes for the given content digest.
             *
             * @param contentDigest [in] The content digest.
             *
             * @return An object if successful, otherwise empty.
             */
            public static Optional<SignedAttributes> of(byte[] contentDigest) {

                return Crypto.getSignedAttributesOf(contentDigest);

            }

            /**
             * Sets the biometric text.
             *
             * @param bioKey         [in] The biometric key.
             * @param textualBioData [in] The textual biometric data.
             *
             * @return True if the text was set, otherwise false.
             */
            public boolean setBioText(byte[] bioKey, String textualBioData) {

                return Crypto.setSignedAttributesBioText(this, bioKey, textualBioData);

            }

            /**
             * Gets the biometric text.
             *
             * @return The biometric text.
             */
            public Optional<String> getBioText() {

                return Crypto.getSignedAttributesBioText(this);

            }

            /**
             * Gets the SHA256 message digest.
             *
             * @return The message digest.
             */
            public byte[] getMessageDigest() {

                return Crypto.getSignedAttributesMessageDigestSha256(this);

            }

            /**
             * Gets the biometric blocks.
             *
             * @return The biometric blocks.
             */
            public byte[] getBioBlocks() {

                return Crypto.getSignedAttributesBioBlocks(this);

            }

            /**
             * Gets the biometric key.
             *
             * @return The biometric key.
             */
            public byte[] getBioKey() {

                return Crypto.getSignedAttributesBioKey(this);

            }

            /**
             * Gets the firmware version of the device.
             *
             * @return The firmware version.
             */
            public Optional<String> getDeviceFirmwareVersion() {

                return Crypto.getSignedAttributesDeviceFirmwareVersion(this);

            }

            /**
             * Gets the name of the device.
             *
             * @return The device name.
             */
            public Optional<String> getDeviceName() {

                return Crypto.getSignedAttributesDeviceName(this);

            }

            /**
             * Gets the serial number of the device.
             *
             * @return The serial number.
             */
            public Optional<String> getDeviceSerialNumber() {

                return Crypto.getSignedAttributesDeviceSerialNumber(this);

            }

            /**
             * Gets the time of the device.
             *
             * @return The device time if it is set, otherwise empty.
             */
            public Optional<Instant> getDeviceTime() {

                return Crypto.getSignedAttributesDeviceTime(this);

            }

            Optional<java.security.cert.X509Certificate> getDriverCertificate() {

                return Marshal.decodeX509Certificate(getDriverCertificateRaw());

            }

            /**
             * Gets the encoded driver certificate.
             *
             * @return The encoded driver certificate.
             */
            public byte[] getDriverCertificateRaw() {

                return Crypto.getSignedAttributesDriverCertificate(this);

            }

            /**
             * Gets the notary info.
             *
             * @return The notary info.
             */
            public Optional<String> getNotaryInfo() {

                return Crypto.getSignedAttributesNotaryInfo(this);

            }

            /**
             * Gets the notary key.
             *
             * @return The notary key.
             */
            public byte[] getNotaryKey() {

                return Crypto.getSignedAttributesNotaryKey(this);

            }

            /**
             * Gets the open state.
             *
             * @return The open state.
             */
            public Optional<Integer> getOpenState() {

                return Crypto.getSignedAttributesOpenState(this);

            }

        }

        /**
         * A signed cms container.
         */
        public static final class SignedCms {

            private final Pointer handle;

            private SignedCms(Pointer handle) {
                this.handle = handle;
            }

            private static SignedCms of(Pointer handle) {
                SignedCms signedCms = new SignedCms(handle);
                SharedCleaner.register(signedCms, handle);
                return signedCms;
            }

            /**
             * Creates a SHA256 signed cms container.
             *
             * @param signerCertificate [in] The certificate of the signer.
             * @param signedAttributes  [in] The signed attributes.
             * @param rsaSignature      [in] The RSA signature.
             *
             * @return An object if successful, otherwise empty.
             */
            public static Optional<SignedCms> of(X509Certificate signerCertificate, SignedAttributes signedAttributes,
                    RsaSignature rsaSignature) {

                return Crypto.getSignedCmsSha256(signerCertificate, signedAttributes, rsaSignature);

            }

            /**
             * Gets the signed attributes of the first signer.
             *
             * @return The signed attributes if successful, otherwise empty.
             */
            public Optional<SignedAttributes> getSignedAttributes() {

                // Only the first signer's attributes are reachable; a container with several
                // signers exposes no others through this method.
                return Crypto.getSignedCmsFirstSignerInfo(this)
                        .flatMap(signerInfo -> Crypto.getSignerInfoSignedAttributes(signerInfo));

            }

        }

        /**
         * A X509 certificate held by the native library.
         */
        public static final class X509Certificate {

            private final Pointer handle;

            private X509Certificate(Pointer handle) {
                this.handle = handle;
            }

            private static X509Certificate of(Pointer handle) {
                X509Certificate cert = new X509Certificate(handle);
                SharedCleaner.register(cert, handle);
                return cert;
            }

            /**
             * Loads a certificate from a PKCS#12 container.
             *
             * @param pkcs12   [in] The PKCS#12 container.
             * @param password [in] The password of the container.
             *
             * @return An object if successful, otherwise empty.
             */
            public static Optional<X509Certificate> ofPkcs12AndPassword(byte[] pkcs12, String password) {

                return Crypto.getX509CertificateFromPkcs12AndPassword(pkcs12, password);

            }

            /**
             * Signs a SHA256 hash.
             *
             * @param hash [in] The hash to sign.
             *
             * @return The signature if successful, otherwise empty.
             */
            public Optional<RsaSignature> signHashSha256(byte[] hash) {

                // An empty byte array from the native call becomes empty here through
                // RsaSignature.of.
                return RsaSignature.of(Crypto.getX509CertificateSignedHashSha256(this, hash));

            }

        }

        private static final class SignerInfo {

            private final Pointer handle;

            private SignerInfo(Pointer handle) {
                this.handle = handle;
            }

            private static SignerInfo of(Pointer handle) {
                SignerInfo signerInfo = new SignerInfo(handle);
                SharedCleaner.register(signerInfo, handle);
                return signerInfo;
            }

        }

    }

    @SuppressWarnings("PublicInnerClass")
    public static final class Pdf {

        private Pdf() {

        }

        /**
         * Adds a signature field to the document.
         *
         * @param fieldName     [in] The name of a new signature field.
         * @param fieldPosition [in] The field position.
         *
         * @return True if signature field was created, otherwise false.
         */
        public static boolean addSignatureField(FieldName fieldName, FieldPosition fieldPosition) {

            return SignApi.callSuccessOrFail(n -> n.AddSignatureField(
                    Marshal.toCharString(fieldName), fieldPosition.getRow0(), fieldPosition.getColumn0(),
                    fieldPosition.getRow1(), fieldPosition.getColumn1(), fieldPosition.getPageNumber()
            ));

        }

        private static Optional<Boolean> getFieldIsChoiceField(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsChoiceField(field));

        }

        /**
         * Gets all AcroForm fields of the document.
         *
         * @return All fields of the AcroForm.
         */
        public static List<Pdf.Field> getAcroFormFields() {

            Optional<Pointer> head = SignApi.callPointer(n -> n.GetAcroFormFields());
            // Without a library or a field list, the result is an empty list.
            return head
                    .map(p -> getFieldArray(p))
                    .orElse(new ArrayList<>());

        }

        private static List<Pdf.Field> getFieldArray(Pointer head) {

            List<Pdf.Field> theFields = getLengthPrefixedFields(head);
            // Each field handle and the list head are registered with SharedCleaner before the
            // list is handed out.
            theFields.forEach(field -> SharedCleaner.register(field, field.handle));
            SharedCleaner.register(head, head);

            return theFields;

        }

        private static List<Pdf.Field> getLengthPrefixedFields(Pointer head) {

            // Fields that Field.of rejects are skipped, so the returned list can be shorter than
            // the native list. Each kept field stores the head pointer next to its own handle.
            return Marshal.getLengthPrefixedPointers(head).stream()
                    .flatMap(p -> F.stream(Pdf.Field.of(head, p)))
                    .collect(Collectors.toList());

        }

        private static Optional<Boolean> getChoiceFieldIsCommitOnSetChange(Pdf.Field field) {

            return SignApi.callBool(n -> n.GetChoiceFieldIsCommitOnSetChange(field.handle));

        }

        private static Optional<Boolean> getTextFieldIsMultiLine(Pdf.TextField field) {

            return SignApi.callBool(n -> n.GetTextFieldIsMultiLine(field.handle));

        }

        private static Optional<Pdf.TextAppearance> getTextFieldTextAppearance(Pdf.TextField field) {

            // The returned pointer is decoded at fixed offsets by getTextAppearance.
            return SignApi.callPointer(n -> n.GetTextFieldTextAppearance(field.handle)).map(Pdf::getTextAppearance);

        }

        private static List<String> getChoiceFieldSelection(Pdf.ChoiceField field) {

            return n()
                    .map(n -> n.GetChoiceFieldSelection(field.handle))
                    .map(Marshal::getLengthPrefixedStringsAndFree)
                    .orElse(new ArrayList<>());

        }

        private static Optional<Boolean> getFieldIsRadioButton(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsRadioButton(field));

        }

        private static Optional<Boolean> getTextFieldIsPassword(Pdf.TextField field) {

            return SignApi.callBool(n -> n.GetTextFieldIsPassword(field.handle));

        }

        private static boolean setTextFieldText(Pdf.TextField field, String text) {

            return SignApi.callSuccessOrFail(n -> n.SetTextFieldText(field.handle, Marshal.toCharString(text)));

        }

        private static Optional<Boolean> getChoiceFieldIsMultiSelect(Pdf.Field field) {

            return SignApi.callBool(n -> n.GetChoiceFieldIsMultiSelect(field.handle));

        }

        private static Optional<Boolean> getCheckBoxIsChecked(Pointer field) {

            return SignApi.callBool(n -> n.GetCheckBoxIsChecked(field));

        }

        private static Optional<Boolean> getFieldIsTextField(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsTextField(field));

        }

        private static Optional<String> getTextFieldText(Pdf.TextField field) {

            return SignApi.callCharString(n -> n.GetTextFieldText(field.handle));

        }

        /**
         * Gets the number of page of the given document.
         *
         * @return The number of pages.
         */
        public static Optional<Integer> getNumberOfPages() {

            // The native page count is returned directly; only a missing library gives empty.
            return n().map(NativeSignApi::GetNumberOfPages);

        }

        private static Optional<Boolean> getFieldIsComboBox(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsComboBox(field));

        }

        private static Optional<Boolean> getFieldIsListBox(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsListBox(field));

        }

        private static List<String> getChoiceFieldDisplayValues(Pdf.ChoiceField field) {

            return n()
                    .map(n -> n.GetChoiceFieldDisplayValues(field.handle))
                    .map(Marshal::getLengthPrefixedStringsAndFree)
                    .orElse(new ArrayList<>());

        }

        /**
         * Used to load a document.
         *
         * @param document [in] The document.
         *
         * @return True if the document is loaded, otherwise false.
         */
        public static boolean loadPdf(byte[] document) {

            return SignApi.callSuccessOrFail(n -> n.LoadPdf(SignApi.getLengthPrefixed(document)));

        }

        private static TextAppearance getTextAppearance(Pointer textAppearance) {
            // The appearance is a native struct read at fixed offsets. The font int is at 0 and
            // the font size int at 4. The red, green, blue and gray doubles are at 8, 16, 24 and
            // 32, and the gray flag int is at 40. The two leading ints together fill the first
            // 8-byte slot, which is why the doubles start at one step. Any change to the native
            // struct needs the same change here.
            final int step = Double.BYTES;
            int font = textAppearance.getInt(0);
            int fontSize = textAppearance.getInt(4);
            double red = textAppearance.getDouble(step);
            double green = textAppearance.getDouble(2 * step);
            double blue = textAppearance.getDouble(3 * step);
            double gray = textAppearance.getDouble(4 * step);
            int isGray = textAppearance.getInt(5 * step);

            // Only a positive flag counts as gray; zero and negative values select the red, green
            // and blue components instead.
            return TextAppearance.of(font, fontSize, red, green, blue, gray, 0 < isGray);
        }

        /**
         * Downloads a document as pdf.
         *
         * @return The document as pdf or an empty pdf if an error occurs.
         */
        public static byte[] downloadPdf() {

            return callOctets(n -> n.DownloadPdf());

        }

        private static Optional<Boolean> getTextFieldDoNotScroll(Pdf.TextField field) {

            return SignApi.callBool(n -> n.GetTextFieldDoNotScroll(field.handle));

        }

        private static Optional<SignatureInfo> getSignatureInfo(Pdf.SignatureField field) {

            // The native info is copied into a plain SignatureInfo and its handle is released
            // within getSignatureInfoAndFree.
            return SignApi.callPointer(n -> n.GetSignatureFieldSignatureInfo(field.handle)).map(Crypto::getSignatureInfoAndFree);

        }

        private static Optional<Boolean> getFieldIsCheckBox(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsCheckBox(field));

        }

        private static Optional<Integer> getTextFieldMaxLen(Pdf.TextField field) {

            return n().map(n -> n.GetTextFieldMaxLen(field.handle));

        }

        private static boolean setSignatureFieldSignedCms(Pdf.SignatureField signatureField,
                Crypto.SignedCms signedCms) {

            return SignApi.callSuccessOrFail(n -> n.SetSignatureFieldSignedCms(signatureField.handle, signedCms.handle));

        }

        /**
         * Finds all occurrences of the specified search text.
         *
         * @param text  [in] short text to find.
         *
         * @return The found page positions.
         */
        public static List<Pdf.FieldPosition> findText(String text) {
            return SignApi.callFieldPositions(n -> n.FindText(Marshal.toCharString(text)));
        }

        private static List<String> getChoiceFieldChoices(Pdf.ChoiceField field) {

            return n()
                    .map(n -> n.GetChoiceFieldChoices(field.handle))
                    .map(Marshal::getLengthPrefixedStringsAndFree)
                    .orElse(new ArrayList<>());

        }

        private static boolean setFieldReadOnly(Pdf.Field field, boolean readOnly) {

            // Success here means a raw result of 0, checked directly rather than through
            // callSuccess.
            int ret = SignApi.call(n -> n.SetFieldReadOnly(field.handle, readOnly ? 1 : 0));
            return 0 == ret;

        }

        private static Optional<Boolean> getFieldIsSignatureField(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsSignatureField(field));

        }

        private static Optional<Boolean> getChoiceFieldIsSort(Pdf.Field field) {

            return SignApi.callBool(n -> n.GetChoiceFieldIsSort(field.handle));

        }

        private static Optional<Boolean> setCheckBoxIsChecked(Pointer field, boolean isChecked) {

            return SignApi.callSuccess(n -> n.SetCheckBoxIsChecked(field, F.toInt(isChecked)));

        }

        private static Optional<String> getFieldName(Pointer handle) {

            return n().map(n -> n.GetFieldName(handle)).map(Marshal::getCharStringAndFree);

        }

        private static byte[] getSignatureFieldContentDigest(Pdf.SignatureField field) {

            return SignApi.callOctets(n -> n.GetSignatureFieldContentDigest(field.handle));

        }

        private static List<Pdf.FieldPosition> getRadioButtonPositions(Pdf.Field field) {

            return SignApi.callFieldPositions(n -> n.GetRadioButtonPositions(field.handle));

        }

        /**
         * Used to draw an image to a page position.
         *
         * @param fieldPosition [in] The page position.
         * @param image         [in] The image to draw.
         *
         * @return True if the image was drawn, otherwise false.
         */
        public static boolean drawImage(Pdf.FieldPosition fieldPosition, BufferedImage image) {

            return SignApi.callSuccessOrFail(n -> {
                Optional<Pointer> structuredFieldPosition = Marshal.toStructuredFieldPosition(fieldPosition);
                if (F.isEmpty(structuredFieldPosition)) {
                    // When the position cannot be converted, neither the image conversion nor
                    // DrawImage runs, and ERROR becomes the result. Both conversions sit inside
                    // the lambda, so they are only attempted once the library is available.
                    return DeviceApi.ERROR;
                }

                Optional<Pointer> lengthPrefixedImage = Marshal.toLengthPrefixedImage(image);
                if (F.isEmpty(lengthPrefixedImage)) {
                    // When the image cannot be converted, DrawImage is not called, and ERROR
                    // becomes the result.
                    return DeviceApi.ERROR;
                }

                return n.DrawImage(structuredFieldPosition.get(), lengthPrefixedImage.get());

            });

        }

        private static Optional<Boolean> getFieldIsReadOnly(Pdf.Field field) {

            return n().map(n -> n.GetFieldIsReadOnly(field.handle)).flatMap(F::toBool);

        }

        private static Optional<Boolean> getChoiceFieldDoNotSpellCheck(Pdf.Field field) {

            return SignApi.callBool(n -> n.GetChoiceFieldDoNotSpellCheck(field.handle));

        }

        private static Optional<Boolean> getFieldIsPushButton(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsPushButton(field));

        }

        private static List<String> getRadioButtonChoices(Pdf.Field field) {

            return n()
                    .map(n -> n.GetRadioButtonChoices(field.handle))
                    .map(Marshal::getLengthPrefixedStringsAndFree)
                    .orElse(new ArrayList<>());

        }

        private static Optional<Boolean> getTextFieldDoNotSpellCheck(Pdf.TextField field) {

            return SignApi.callBool(n -> n.GetTextFieldDoNotSpellCheck(field.handle));

        }

        private static Optional<Pdf.FieldPosition> getFieldPosition(Pdf.Field field) {

            return n().map(n -> n.GetFieldPosition(field.handle)).map(Marshal::getFieldPositionAndFree);

        }

        private static boolean
                prepareSignatureSha256(Pdf.SignatureField field, SignatureInfo signatureInfo,
                        BufferedImage signatureImage, int size) {

            return SignApi.callSuccessOrFail(n -> {
                Optional<Pointer> theSignatureInfo = Crypto.getSignatureInfoOf(signatureInfo);
                if (F.isEmpty(theSignatureInfo)) {
                    // When the signature info cannot be built, the image is not converted,
                    // PrepareSignatureSha256 is not called, and ERROR becomes the result.
                    return DeviceApi.ERROR;
                }

                Optional<Pointer> theLengthPrefixedImage = Marshal.toLengthPrefixedImage(signatureImage);
                if (F.isEmpty(theLengthPrefixedImage)) {
                    // If the image conversion fails, PrepareSignatureSha256 is not called, and the
                    // signature info handle created above is released.
                    DeviceApi.free(theSignatureInfo.get());
                    return DeviceApi.ERROR;
                }

                int ret = n.PrepareSignatureSha256(field.handle, theSignatureInfo.get(),
                        theLengthPrefixedImage.get(), size);
                // The signature info handle is released right after the native call, whatever the
                // call returned, and ret is handed back unchanged.
                DeviceApi.free(theSignatureInfo.get());
                return ret;

            });

        }

        /**
         * Used to render a document page as image with default settings.
         *
         * @param pageNumber [in] Page number to render.
         *
         * @return A page image if successful, otherwise it is empty.
         */
        public static Optional<BufferedImage> renderPage(int pageNumber) {

            return callImage(n -> n.RenderPageAsPng(pageNumber));

        }

        /**
         * Used to render a document page as image.
         *
         * @param pageNumber [in] Page number to render.
         * @param dpi        [in] Resolution in dots per inch.
         *
         * @return A page image if successful, otherwise it is empty.
         */
        public static Optional<BufferedImage> renderPage(int pageNumber, int dpi) {

            return callImage(n -> n.RenderPageWithDpiAsPng(pageNumber, dpi));

        }

        private static Optional<Boolean> getFieldIsButtonField(Pointer field) {

            return SignApi.callBool(n -> n.GetFieldIsButtonField(field));

        }

        private static List<String> getRadioButtonSelection(Pdf.Field field) {

            return n()
                    .map(n -> n.GetRadioButtonSelection(field.handle))
                    .map(Marshal::getLengthPrefixedStringsAndFree)
                    .orElse(new ArrayList<>());

        }

        private static Optional<String> getFieldType(Pointer handle) {

            return n().map(n -> n.GetFieldType(handle)).map(Marshal::getCharStringAndFree);

        }

        private static Optional<Pdf.TextAppearance> getChoiceFieldTextAppearance(Pdf.ChoiceField field) {

            return SignApi.callPointer(n -> n.GetChoiceFieldTextAppearance(field.handle)).map(Pdf::getTextAppearance);

        }

        private static Optional<Boolean> getTextFieldIsFileSelect(Pdf.TextField field) {

            return SignApi.callBool(n -> n.GetTextFieldIsFileSelect(field.handle));

        }

        private static Optional<Boolean> getRadioButtonIsOff(Pdf.Field field) {

            return SignApi.callBool(n -> n.GetRadioButtonIsOff(field.handle));

        }

        private static boolean setRadioButtonSelection(Pdf.RadioButton field, Pdf.Choice selection) {

            // The selection array is converted before the library is looked up, so this conversion
            // runs even when the call cannot be made. An empty Optional from callSuccess counts as
            // false.
            Pointer lpCharArray = Marshal.toLengthPrefixedCharStringArray(SignApi.toStringArray(selection));
            return SignApi.callSuccess(n -> n.SetRadioButtonSelection(field.handle, lpCharArray)).orElse(false);

        }

        private static Optional<Crypto.Signature> getSignature(Pdf.SignatureField field) {

            return SignApi.callPointer(n -> n.GetSignatureFieldSignature(field.handle)).map(Crypto.Signature::of);

        }

        /**
         * Gets the page dimensions for each page of the given document.
         *
         * @return The page dimensions.
         */
        public static List<Pdf.FieldPosition> getPageDimensions() {

            return SignApi.callFieldPositions(n -> n.GetPageDimensions());

        }

        private static boolean setChoiceFieldSelection(Pdf.ChoiceField field, Pdf.Choice selection) {

            Pointer lpCharArray = Marshal.toLengthPrefixedCharStringArray(SignApi.toStringArray(selection));
            // The same order as for radio buttons: the array is built first, and an empty result
            // counts as false.
            return SignApi.callSuccess(n -> n.SetChoiceFieldSelection(field.handle, lpCharArray)).orElse(false);

        }

        /**
         * Base for all AcroForm field wrappers; instances are created only by of, from a native
         * field list.
         */
        @SuppressWarnings({"AbstractClassWithoutAbstractMethods", "ClassWithMultipleLoggers", "PublicInnerClass"})
        public abstract static class Field {

            // Holding head keeps the native field list object reachable for as long as any field
            // taken from it is reachable.
            private final Pointer head;
            final Pointer handle;
            private final String name;

            private Field(Pointer head, Pointer handle, String name) {
                this.head = head;
                this.handle = handle;
                this.name = name;
            }

            private static Optional<? extends Pdf.Field> of(Pointer head, Pointer handle) {

                final Optional<String> fieldName = Pdf.getFieldName(handle);
                // A field whose name cannot be read is skipped before any type probe runs.
                if (F.isEmpty(fieldName)) {
                    return Optional.empty();
                }

                final String name = fieldName.get();

                // The probes run in this order, and the first that answers true decides the type.
                // A field reported as both a signature field and a text field therefore becomes a
                // SignatureField. A probe that fails counts as false. A field that matches none of
                // the probes yields empty and is left out of getAcroFormFields.
                return isSignatureField(handle) ? newSignatureField(head, handle, name)
                        : isChoiceField(handle) ? newChoiceField(head, handle, name)
                        : isTextField(handle) ? newTextField(head, handle, name)
                        : isButtonField(handle) ? newButtonField(head, handle, name)
                        : Optional.empty();

            }

            private static Boolean isButtonField(Pointer handle) {
                return getFieldIsButtonField(handle).orElse(false);
            }

            private static Boolean isTextField(Pointer handle) {
                return getFieldIsTextField(handle).orElse(false);
            }

            private static Boolean isChoiceField(Pointer handle) {
                return getFieldIsChoiceField(handle).orElse(false);
            }

            private static Boolean isSignatureField(Pointer handle) {
                return getFieldIsSignatureField(handle).orElse(false);
            }

            private static Optional<SignatureField> newSignatureField(Pointer head, Pointer handle,
                    String name) {

                return Optional.of(new SignatureField(head, handle, name));

            }

            private static Optional<ChoiceField> newChoiceField(Pointer head, Pointer handle, String name) {
                // Both probes always run. A combo box wins over a list box, and a choice field
                // that is neither is kept as a plain ChoiceField rather than dropped.
                boolean isComboBox = getFieldIsComboBox(handle).orElse(false);
                boolean isListBox = getFieldIsListBox(handle).orElse(false);
                return Optional.of(
                        isComboBox ? new ComboBox(head, handle, name)
                                : isListBox ? new ListBox(head, handle, name)
                                : new ChoiceField(head, handle, name)
                );
            }

            private static Optional<TextField> newTextField(Pointer head, Pointer handle, String name) {

                return Optional.of(new TextField(head, handle, name));

            }

            private static Optional<ButtonField> newButtonField(Pointer head, Pointer handle, String name) {
                boolean isRadioButton = getFieldIsRadioButton(handle).orElse(false);
                boolean isPushButton = getFieldIsPushButton(handle).orElse(false);
                boolean isCheckBox = getFieldIsCheckBox(handle).orElse(false);

                // A radio button wins over a check box, which wins over a push button. A button
                // field that answers none of the three becomes empty, so unlike choice fields it
                // is left out of the field list.
                return Optional.ofNullable(
                        isRadioButton ? new RadioButton(head, handle, name)
                                : isCheckBox ? new CheckBox(head, handle, name)
                                : isPushButton ? new PushButton(head, handle, name)
                                : null
                );
            }

            /**
             * Gets the fields type.
             *
             * @return The fields type.
             */
            public abstract String getFieldType();

            /**
             * The field name.
             *
             * @return The field name.
             */
            public String getName() {
                return name;
            }

            /**
             * Get the field name.
             *
             * @return A new field name.
             */
            public Pdf.FieldName getFieldName() {

                // The returned FieldName has its dots replaced by underscores, so it can differ
                // from getName(). For example, a field named "a.b" gives "a_b".
                return Pdf.FieldName.of(getName());

            }

            /**
             * Gets the page position of field.
             *
             * @return The page position.
             */
            public Optional<Pdf.FieldPosition> getPosition() {

                return getFieldPosition(this);

            }

            /**
             * Gets if the field is read only or not.
             *
             * @return True if the field is read only, otherwise false.
             */
            public Optional<Boolean> getIsReadOnly() {

                return getFieldIsReadOnly(this);

            }

            /**
             * Sets whether the field should be read only or not.
             *
             * @param readOnly [in] True if set to read only, otherwise false.
             *
             * @return True if success, otherwise false.
             */
            public boolean setReadOnly(boolean readOnly) {

                return Pdf.setFieldReadOnly(this, readOnly);

            }

        }

        @SuppressWarnings({"AbstractClassWithoutAnyMethod", "PublicInnerClass"})
        public static class ButtonField extends Pdf.Field {

            private ButtonField(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            @Override
            public String getFieldType() {
                // The type strings Btn, Ch, Tx and Sig are the PDF AcroForm field type names.
                return "Btn";
            }

        }

        /**
         * Implements a choice type of an AcroForm field.
         */
        public static final class Choice {

            private final String choice;

            private Choice(String choice) {
                this.choice = choice;
            }

            @Override
            public String toString() {
                return choice;
            }

            private static List<Choice> of(List<String> choices) {
                return choices.stream()
                        .map(x -> new Choice(x))
                        .collect(Collectors.toList());
            }

            @Override
            @SuppressWarnings({"MagicNumber", "CheckStyle"})
            public int hashCode() {
                // The hash uses only the choice string, consistent with equals, so two choices
                // with the same text behave as the same key.
                int hash = 7;
                hash = 37 * hash + Objects.hashCode(this.choice);
                return hash;
            }

            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final Choice other = (Choice) obj;
                return Objects.equals(this.choice, other.choice);
            }

            /**
             * The default none choice.
             */
            public static final Choice NULL = new Choice("");

        }

        @SuppressWarnings("PublicInnerClass")
        public static class ChoiceField extends Pdf.Field {

            private ChoiceField(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            @Override
            public String getFieldType() {
                return "Ch";
            }

            private Optional<Boolean> getDoNotSpellCheck() {

                return getChoiceFieldDoNotSpellCheck(this);

            }

            private Optional<Boolean> getIsCommitOnSetChange() {

                return getChoiceFieldIsCommitOnSetChange(this);

            }

            private Optional<Boolean> getIsMultiSelect() {

                return getChoiceFieldIsMultiSelect(this);

            }

            private Optional<Boolean> getIsSort() {

                return getChoiceFieldIsSort(this);

            }

            /**
             * Gets a list of available choices.
             *
             * @return A list of choices.
             */
            public List<Choice> getChoices() {

                return Choice.of(Pdf.getChoiceFieldChoices(this));

            }

            /**
             * Gets a list of available display values.
             *
             * @return A list of display values.
             */
            public List<String> getDisplayValues() {

                return getChoiceFieldDisplayValues(this);

            }

            /**
             * Gets the current selection.
             *
             * @return A list of selected items.
             */
            public List<Choice> getSelection() {

                return Choice.of(Pdf.getChoiceFieldSelection(this));

            }

            /**
             * Sets the selection.
             *
             * @param choice [in] The chosen item.
             *
             * @return True if selection was set, otherwise false.
             */
            public boolean setSelection(Choice choice) {

                // Passing null or Choice.NULL sends an empty selection array.
                return setChoiceFieldSelection(this, choice);

            }

            /**
             * Gets the text appearance of the choice field.
             *
             * @return The text appearance.
             */
            public Optional<Pdf.TextAppearance> getTextAppearance() {

                return getChoiceFieldTextAppearance(this);

            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class ComboBox extends Pdf.ChoiceField {

            private ComboBox(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

        }

        /**
         * The field name.
         */
        @SuppressWarnings({"EqualsAndHashcode", "CheckStyle", "PublicInnerClass"})
        public static final class FieldName {

            private final String name;

            private FieldName(String name) {

                this.name = name;

            }

            @Override
            public String toString() {

                return name;

            }

            /**
             * Converts a name to a safe {@link FieldName}.
             * <p>
             * Replaces dots with underscores. Otherwise returns the given name as {@link FieldName}.
             *
             * @param fieldName [in] A field name.
             *
             * @return The safe {@link FieldName} always returns not empty.
             */
            public static Pdf.FieldName of(String fieldName) {

                // A null name is replaced by a name built from the current instant, so the result
                // never holds null.
                if (null == fieldName) {
                    fieldName = String.format("Field_%s", Instant.now().toString());
                }
                // Dots become underscores, so "form.sig.1" becomes "form_sig_1". The generated
                // fallback name passes through here too, so the dot before the fractional seconds
                // of its timestamp is replaced as well.
                fieldName = fieldName.replace('.', '_');
                return new FieldName(fieldName);

            }

            @Override
            public int hashCode() {

                int hash = 5;
                hash = 67 * hash + Objects.hashCode(this.name);
                return hash;

            }

            @Override
            public boolean equals(Object obj) {

                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                final Pdf.FieldName other = (Pdf.FieldName) obj;
                if (!Objects.equals(this.name, other.name)) {
                    return false;
                }
                return true;

            }

        }

        /**
         * The location of a page position within a pdf page.
         * <p>
         * Use to
         * <ul>
         * <li>Add a signature field to a specified page position,</li>
         * <li>Position an image</li>
         * <li>Position each label of a radio button</li>
         * <li>Check the position of one or more fields within the document</li>
         * </ul>
         */
        @SuppressWarnings({"PublicInnerClass", "EqualsAndHashcode", "checkstyle"})
        public static final class FieldPosition {

            private final double row0;
            private final double column0;
            private final double row1;
            private final double column1;
            private final int pageNumber;
            private final double pageWidth;
            private final double pageHeight;

            private FieldPosition(double row0, double column0, double row1, double column1,
                    int pageNumber, double pageWidth, double pageHeight) {
                this.row0 = row0;
                this.column0 = column0;
                this.row1 = row1;
                this.column1 = column1;
                this.pageNumber = pageNumber;
                this.pageHeight = pageHeight;
                this.pageWidth = pageWidth;
            }

            static FieldPosition of(double row0, double column0, double row1, double column1,
                    int pageNumber, double pageWidth, double pageHeight) {

                // The corners are normalized, so row0 <= row1 and column0 <= column1 always hold,
                // and getHeight and getWidth are never negative. For example, of(50, 10, 20, 30,
                // 1) stores rows 20 to 50 and columns 10 to 30, an area 30 high and 20 wide.
                return new FieldPosition(Math.min(row0, row1), Math.min(column0, column1),
                        Math.max(row0, row1), Math.max(column0, column1),
                        pageNumber, pageWidth, pageHeight);
            }

            /**
             * Creates a new object that defines a page position.
             *
             * @param row0       [in] Top offset.
             * @param column0    [in] Left offset.
             * @param row1       [in] Bottom offset.
             * @param column1    [in] Right offset.
             * @param pageNumber [in] The page number the offsets refer to.
             *
             * @return A new object that defines a page position.
             */
            public static Pdf.FieldPosition of(double row0, double column0, double row1, double column1,
                    int pageNumber) {
                // Positions created through this overload carry a page width and height of 0.0;
                // only the package-private overload sets page dimensions.
                return of(row0, column0, row1, column1, pageNumber, 0.0, 0.0);
            }

            /**
             * Gets the row of the top left corner of the position.
             *
             * @return Top row.
             */
            public double getRow0() {
                return row0;
            }

            /**
             * Gets the column of the top left corner of the position.
             *
             * @return Left column.
             */
            public double getColumn0() {
                return column0;
            }

            /**
             * Gets the row of the bottom right of the position.
             *
             * @return Bottom row.
             */
            public double getRow1() {
                return row1;
            }

            /**
             * Gets the column of the bottom right of the position.
             *
             * @return Right column.
             */
            public double getColumn1() {
                return column1;
            }

            /**
             * Gets the page number that refers to the position.
             *
             * @return Page number.
             */
            public int getPageNumber() {
                return pageNumber;
            }

            /**
             * Gets the height of the position.
             *
             * @return Height.
             */
            public double getHeight() {
                // This is never negative because of orders the rows; rows 20 to 50 give a height
                // of 30.
                return row1 - row0;
            }

            /**
             * Gets the width of the position.
             *
             * @return Width.
             */
            public double getWidth() {
                return column1 - column0;
            }

            /**
             * Gets the height of the page.
             *
             * @return Height of the page.
             */
            public double getPageHeight() {
                return pageHeight;
            }

            /**
             * Gets the width of the page.
             *
             * @return Width of the page.
             */
            public double getPageWidth() {
                return pageWidth;
            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class ListBox extends Pdf.ChoiceField {

            private ListBox(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class PushButton extends Pdf.ButtonField {

            private PushButton(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class CheckBox extends Pdf.ButtonField {

            private CheckBox(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            /**
             * Returns if the checkbox is checked, true; otherwise false.
             *
             * @return If the checkbox is checked.
             */
            public Optional<Boolean> isChecked() {

                return getCheckBoxIsChecked(handle);

            }

            /**
             * Sets the checkbox to checked.
             *
             * @return If the operation is successful.
             */
            public boolean check() {

                return setCheckBoxIsChecked(handle, true).orElse(false);

            }

            /**
             * Sets the checkbox to unchecked.
             *
             * @return If the operation is successful.
             */
            public boolean uncheck() {

                return setCheckBoxIsChecked(handle, false).orElse(false);

            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class RadioButton extends Pdf.ButtonField {

            private RadioButton(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            /**
             * Returns if the radio button is set to an empty value.
             *
             * @return If the radio button is set to an empty value.
             */
            public Optional<Boolean> isOff() {

                return getRadioButtonIsOff(this);

            }

            /**
             * Gets a list of available choices.
             *
             * @return Choices for the radio button.
             */
            public List<Choice> getChoices() {

                return Choice.of(Pdf.getRadioButtonChoices(this));

            }

            /**
             * Gets the current radio button selection.
             *
             * @return The current radio button selection.
             */
            public List<Pdf.Choice> getSelection() {

                return Choice.of(Pdf.getRadioButtonSelection(this));

            }

            /**
             * Sets the radio button selection to the given choice.
             *
             * @param choice [in] The choice to select.
             *
             * @return If the operation is successful.
             */
            public boolean setSelection(Pdf.Choice choice) {

                // Passing null or Choice.NULL sends an empty selection array.
                return setRadioButtonSelection(this, choice);

            }

            /**
             * Gets a list of positions besides the radio button buttons respectively.
             *
             * @return A list of positions besides the radio button buttons respectively.
             */
            public List<Pdf.FieldPosition> getPositions() {

                return Pdf.getRadioButtonPositions(this);

            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class SignatureField extends Pdf.Field {

            private SignatureField(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            @Override
            public String getFieldType() {
                return "Sig";
            }

            /**
             * Prepares the signature field to be signed.
             * <p>
             * Call on signature field to get SHA256 hash digest of a document.
             * It will prepare a new signature using the given parameters.
             *
             * @param signatureInfo  [in] The signature information.
             * @param signatureImage [in] The image of the signature.
             * @param sizeEstimation [in] A size estimation of the to be signed digest cms container.
             *
             * @return True if the handling of the signature field succeeded.
             */
            public boolean prepareSignatureSha256(SignatureInfo signatureInfo,
                    BufferedImage signatureImage, int sizeEstimation) {
                return Pdf.prepareSignatureSha256(this, signatureInfo, signatureImage, sizeEstimation);
            }

            /**
             * Gets the to be signed hash of this signature field.
             *
             * @return The to be signed hash of this signature field.
             */
            public byte[] getContentDigest() {
                return getSignatureFieldContentDigest(this);
            }

            /**
             * Signs the signature field with the given signed cms container.
             *
             * @param signedCms [in] The signed cms container.
             *
             * @return True if signing succeeded.
             */
            public boolean signDetached(Crypto.SignedCms signedCms) {
                return setSignatureFieldSignedCms(this, signedCms);
            }

            /**
             * Returns the signature of the signature field.
             *
             * @return The signature if successful, otherwise empty.
             */
            public Optional<Crypto.Signature> getSignature() {
                return Pdf.getSignature(this);
            }

            /**
             * Returns the signature information of this signature field.
             *
             * @return The signature info if successful, otherwise empty.
             */
            public Optional<SignatureInfo> getSignatureInfo() {

                return Pdf.getSignatureInfo(this);

            }

        }

        /**
         * The text appearance of a text field or choice field.
         * <p>
         * This corresponds to the drawing settings of the acroform field of a pdf document.
         */
        public static final class TextAppearance {

            private final int font;
            private final int fontSize;
            private final double red;
            private final double green;
            private final double blue;
            private final double gray;
            private final boolean isGray;

            private TextAppearance(final int font, final int fontSize, final double red,
                    final double green, final double blue,
                    final double gray, final boolean isGray) {
                this.font = font;
                this.fontSize = fontSize;
                this.red = red;
                this.green = green;
                this.blue = blue;
                this.gray = gray;
                this.isGray = isGray;
            }

            static Pdf.TextAppearance of(final int font, final int fontSize, final double red,
                    final double green, final double blue,
                    final double gray, final boolean isGray) {

                return new TextAppearance(font, fontSize, red, green, blue, gray, isGray);

            }

            /**
             * The font of the appearance.
             *
             * @return The appearance fonts.
             */
            public Optional<Pdf.Font> getFont() {

                // The native font code is matched against the declaration order of Pdf.Font, so
                // COURIER_BOLD_OBLIQUE is 0 and ZAPF_DINGBATS is 13. Reordering or inserting
                // constants changes which font a code maps to. A code outside 0 to 13 gives empty.
                return Arrays.stream(Pdf.Font.values())
                        .filter(f -> font == f.ordinal())
                        .findFirst();

            }

            /**
             * The size of the font.
             *
             * @return The size of the font.
             */
            public int getFontSize() {
                return fontSize;
            }

            /**
             * The text color of the appearance.
             *
             * @return The text color of the appearance.
             */
            public java.awt.Color getColor() {

                // The float constructor of java.awt.Color accepts only components from 0.0 to 1.0
                // and throws IllegalArgumentException otherwise, so the native values must already
                // be in that range. A gray of 0.5 gives about 128 in each channel.
                return isGray
                        ? new java.awt.Color((float) gray, (float) gray, (float) gray)
                        : new java.awt.Color((float) red, (float) green, (float) blue);

            }

            /**
             * True if the appearance should be drawn using gray values.
             *
             * @return True if gray values are used, otherwise false.
             */
            public boolean isGray() {
                return isGray;
            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class TextField extends Pdf.Field {

            private TextField(Pointer head, Pointer handle, String name) {
                super(head, handle, name);
            }

            @Override
            public String getFieldType() {
                return "Tx";
            }

            /**
             * Gets the text appearance of this field.
             *
             * @return The text appearance of a field.
             */
            public Optional<Pdf.TextAppearance> getTextAppearance() {

                return getTextFieldTextAppearance(this);

            }

            /**
             * Gets the text that is set to this field.
             *
             * @return The text that is set to this field.
             */
            public Optional<String> getText() {

                return getTextFieldText(this);

            }

            /**
             * Sets the text of the field.
             *
             * @param text [in] The text to set.
             *
             * @return True if the text has been set, otherwise false.
             */
            public boolean setText(String text) {

                return setTextFieldText(this, text);

            }

            /**
             * Check if the text of the field does not scroll.
             *
             * @return True if the text of the field does not scroll, otherwise false. Returns empty in case of an
             * error occurs.
             */
            public Optional<Boolean> isDoNotScroll() {

                return Pdf.getTextFieldDoNotScroll(this);

            }

            /**
             * Checks if the text field has no spell checking.
             *
             * @return True if the text field has no spell checking, otherwise false. Returns empty in case of an
             * error occurs.
             */
            public Optional<Boolean> isDoNotSpellCheck() {

                return Pdf.getTextFieldDoNotSpellCheck(this);

            }

            /**
             * Shows whether a text field is a file select field.
             *
             * @return True if the text field is a file select field, otherwise false. Returns empty
             * if an error occurs.
             */
            public Optional<Boolean> isFileSelect() {

                return Pdf.getTextFieldIsFileSelect(this);

            }

            /**
             * Shows whether a text field is a multiline field.
             *
             * @return True if the text field is a multiline field, otherwise false. Returns empty
             * if an error occurs.
             */
            public Optional<Boolean> isMultiLine() {

                return Pdf.getTextFieldIsMultiLine(this);

            }

            /**
             * Shows whether a text field is a password field.
             *
             * @return True if the text field is a password field, otherwise false. Returns empty
             * if an error occurs.
             */
            public Optional<Boolean> isPassword() {

                return Pdf.getTextFieldIsPassword(this);

            }

            /**
             * Returns the maximum number of characters in the text field.
             *
             * @return The maximum number of characters in the text field. Returns empty if an error occurs.
             */
            public Optional<Integer> getMaxLen() {

                return Pdf.getTextFieldMaxLen(this);

            }

        }

        /**
         * The fonts available for AcroForm fields in a field positions.
         */
        public enum Font {
            /**
             * The font for AcroForm fields.
             */
            COURIER_BOLD_OBLIQUE("CoBO"),

            /**
             * The font for AcroForm fields.
             */
            COURIER_BOLD("CoBo"),

            /**
             * The font for AcroForm fields.
             */
            COURIER_OBLIQUE("CoOb"),

            /**
             * The font for AcroForm fields.
             */
            COURIER("Cour"),

            /**
             * The font for AcroForm fields.
             */
            HELVETICA_BOLD_OBLIQUE("HeBO"),

            /**
             * The font for AcroForm fields.
             */
            HELVETICA_BOLD("HeBo"),

            /**
             * The font for AcroForm fields.
             */
            HELVETICA_OBLIQUE("HeOb"),

            /**
             * The font for AcroForm fields.
             */
            HELVETICA("Helv"),

            /**
             * The font for AcroForm fields.
             */
            SYMBOL("Symb"),

            /**
             * The font for AcroForm fields.
             */
            TIMES_BOLD_ITALIC("TiBI"),

            /**
             * The font for AcroForm fields.
             */
            TIMES_BOLD("TiBo"),

            /**
             * The font for AcroForm fields.
             */
            TIMES_ITALIC("TiIt"),

            /**
             * The font for AcroForm fields.
             */
            TIMES_ROMAN("TiRo"),

            /**
             * The font for AcroForm fields.
             */
            ZAPF_DINGBATS("ZaDb");

            /**
             * fromName matches against these short codes, while getFont in TextAppearance matches
             * native codes by declaration position.
             */
            private final String name;

            private Font(final String fontName) {
                this.name = fontName;
            }

            /**
             * The font name of this font.
             *
             * @return The font name of this font.
             */
            public String getName() {
                return name;
            }

            /**
             * Get the corresponding name of the fonts.
             *
             * @param fontName A font name.
             *
             * @return The font belonging to the given name.
             */
            public static Optional<Pdf.Font> fromName(String fontName) {

                // The comparison ignores case, but an exact match wins, so "CoBo" gives
                // COURIER_BOLD and "CoBO" COURIER_BOLD_OBLIQUE. A null name throws
                // NullPointerException.
                return Arrays.asList(Font.values()).stream()
                        .filter(font -> fontName.toLowerCase().equals(font.getName().toLowerCase()))
                        .min(Comparator.comparing(font -> !fontName.equals(font.getName())));

            }

        }

        /**
         * The signature info or signature metadata.
         */
        @SuppressWarnings("PublicInnerClass")
        public static final class SignatureInfo {

            private final String name;
            private final String location;
            private final String reason;
            private final String contactInfo;
            private final long unixTimeInMilliseconds;

            private static final String EMPTY_STRING = "";

            private SignatureInfo(final String name, final String reason,
                    final String location, final String contactInfo, long time) {
                this.name = name;
                this.location = location;
                this.reason = reason;
                this.contactInfo = contactInfo;
                this.unixTimeInMilliseconds = time;
            }

            private static SignatureInfo of(String name, String reason, String location,
                    String contactInfo, long unixTimeInMilliseconds) {

                // Null strings become "", so the getters never return null.
                return new SignatureInfo(
                        idOrEmpty(name), idOrEmpty(reason),
                        idOrEmpty(location), idOrEmpty(contactInfo),
                        idOrNow(unixTimeInMilliseconds)
                );

            }

            private static SignatureInfo
                    of(String name, String reason, String location, String contactInfo, Instant time) {

                return of(name, reason, location, contactInfo, time.toEpochMilli());

            }

            /**
             * Used to create a new signature info object with the current time.
             *
             * @param name        [in] Signers distinguished name.
             * @param reason      [in] The reason for signing.
             * @param location    [in] The location for signing.
             * @param contactInfo [in] The contact info for the signer.
             *
             * @return A new signature info.
             */
            public static SignatureInfo of(String name, String reason, String location, String contactInfo) {

                // Passing 0L makes idOrNow take the current time, so each call records the moment
                // it was made.
                return of(name, reason, location, contactInfo, 0L);

            }

            private static long idOrNow(long time) {
                // A time of zero or less is replaced by the current time when the object is built.
                // For example, 0L becomes Instant.now().toEpochMilli(), while 1500L is kept as it
                // is.
                return 0 < time ? time : Instant.now().toEpochMilli();
            }

            private static String idOrEmpty(String text) {
                return null == text ? EMPTY_STRING : text;
            }

            /**
             * Gets the distinguished name.
             *
             * @return The distinguished name.
             */
            public String getName() {
                return name;
            }

            /**
             * Gets the sign location.
             *
             * @return The sign location.
             */
            public String getLocation() {
                return location;
            }

            /**
             * Gets the sign reason.
             *
             * @return The sign reason.
             */
            public String getReason() {
                return reason;
            }

            /**
             * Gets the sign contact info.
             *
             * @return The sign contact info.
             */
            public String getContactInfo() {
                return contactInfo;
            }

            /**
             * Gets the unix time in milliseconds.
             *
             * @return The unix time in milliseconds.
             */
            public long getTime() {
                return unixTimeInMilliseconds;
            }

            /**
             * Gets the time as a {@link Instant} object.
             *
             * @return time as a {@link Instant} object.
             */
            public Instant getTimeInstant() {
                // Because SignatureInfo is built only through of, the stored time is always
                // positive, and this method agrees with getTime.
                return Instant.ofEpochMilli(unixTimeInMilliseconds);
            }

        }

    }

    @SuppressWarnings("PublicInnerClass")
    public static final class Dialog {

        private Dialog() {

        }

        /**
         * Holds the JNA callback registered by setCallback so it is not garbage collected while
         * native code still holds it.
         */
        private static NativeCallback natCallback;

        /**
         * Contains the event received when the user presses a button.
         */
        public static final class Event {

            /**
             * The fields are public and final: an event is read once from native memory and not
             * changed afterwards.
             */
            public final String sceneName;
            public final String componentName;
            public final ComponentType componentType;
            public final int pageNumber;

            private Event(String sceneName, String componentName, ComponentType componentType,
                    int pageNumber) {
                this.sceneName = sceneName;
                this.componentName = componentName;
                this.componentType = componentType;
                this.pageNumber = pageNumber;
            }

            private static Optional<Event> of(Pointer p) {

                // The event arrives as a native struct of two string pointers followed by two
                // ints, so the offsets scale with the pointer size. With 8-byte pointers the scene
                // name, component name, type and page number sit at offsets 0, 8, 16 and 20. With
                // 4-byte pointers they sit at 0, 4, 8 and 12. Any change to the native struct
                // layout has to be mirrored in these four reads.
                int step = Native.POINTER_SIZE;
                String sceneName = p.getPointer(0 * step).getString(0);
                String componentName = p.getPointer(1 * step).getString(0);
                int componentType = p.getInt(2 * step);
                int pageNumber = p.getInt(2 * step + 4);

                // The type is matched against the ComponentType value field, whose values are 0,
                // 2 and 4. It is not matched against Enum.ordinal(), which would give 0, 1 and 2.
                // When no constant carries the received value, the result is empty and
                // setCallback drops the event without calling the Java callback.
                return F.parseEnum(ComponentType.class, ct -> ct.value, componentType)
                        .map(ct -> new Event(sceneName, componentName, ct, pageNumber));

            }

        }

        /**
         * Enumeration to identify the button which is delivered within the {@link Dialog.Event event} object.
         */
        public enum ComponentType {
            /**
             * No button.
             */
            None(0),

            /**
             * Button pressed.
             */
            Button(2),

            /**
             * Checkbox pressed
             */
            CheckBox(4);

            /**
             * The native type code. Event.of compares against it, so the values 0, 2 and 4 must
             * stay in step with the native side. The declaration order of the constants does not
             * matter here.
             */
            private final int value;

            private ComponentType(int value) {
                this.value = value;
            }

        }

        /**
         * Set callback for the given callback interface.
         *
         * @param callback The Java callback interface implementation.
         *
         * @return True if the callback was set, otherwise false.
         */
        public static boolean setCallback(Dialog.Callback callback) {

            // The JNA callback is stored in a static field so that it stays strongly reachable for
            // as long as native code may call it. A callback held only by this method would become
            // unreachable once the method returns. It is assigned before the native registration,
            // so it is already held when the native side receives it. Each call replaces the
            // stored callback, so only the most recent one is kept reachable.
            natCallback = (p) -> Event.of(p).ifPresent(callback::call);
            return SignApi.callSuccessOrFail(n -> n.DialogSetCallback(natCallback));

        }

        /**
         * Implement the callback interface to receive the events of the dialog.
         */
        public interface Callback {

            /**
             * Called when an event occurs in the dialog.
             *
             * @param event [in] The event that occurred.
             */
            void call(Dialog.Event event);

        }

        /**
         * Adds a keyboard during runtime.
         *
         * @param keyboard [in] The Keyboard to add.
         *
         * @return True if the keyboard was added, otherwise false.
         */
        public static boolean addKeyboard(Dialog.Keyboard keyboard) {

            // Only rows 0 to 3 are sent; rows beyond the fourth are ignored, and missing rows are
            // sent as empty strings. A keyboard with the single row "q,w" sends "q,w", "", "" and
            // "".
            return SignApi.callSuccessOrFail(n -> n.DialogAddKeyboard(
                    Marshal.toCharString(keyboard.name.name),
                    Marshal.toCharString(keyboard.getCommaSeparatedRowOrEmpty(0)),
                    Marshal.toCharString(keyboard.getCommaSeparatedRowOrEmpty(1)),
                    Marshal.toCharString(keyboard.getCommaSeparatedRowOrEmpty(2)),
                    Marshal.toCharString(keyboard.getCommaSeparatedRowOrEmpty(3))
            ));

        }

        /**
         * Deletes an existing keyboard during runtime.
         *
         * @param name [in] Name of the keyboard layout to delete.
         *
         * @return True if the keyboard has been delete, otherwise false.
         */
        public static boolean deleteKeyboard(Dialog.Keyboard.Name name) {

            return SignApi.callSuccessOrFail(n -> n.DialogDeleteKeyboard(Marshal.toCharString(name.name)));

        }

        /**
         * Immutable keyboard description made of a name and rows of keys; andRow returns a new
         * instance each time.
         */
        @SuppressWarnings("PublicInnerClass")
        public static final class Keyboard {

            private final Name name;
            private final List<List<String>> rows;

            private Keyboard(Name name, List<List<String>> rows) {
                this.name = name;
                this.rows = rows;
            }

            private static Dialog.Keyboard of(Name name, List<List<String>> rows) {

                return new Dialog.Keyboard(name, rows);

            }

            /**
             * Creates a new keyboard object ready to get at least one row.
             *
             * @param name [in] Name of the new keyboard.
             *
             * @return A new keyboard object ready to get at least one row.
             */
            public static Optional<Dialog.Keyboard> of(Name name) {

                // A blank name gives empty; a null Name throws NullPointerException.
                return Optional.ofNullable(F.isBlank(name.name) ? null : Dialog.Keyboard.of(name, new ArrayList<>()));

            }

            /**
             * Adds comma separated key names as a row.
             *
             * @param commaSeparatedKeys [in] String describing the comma separated keys of the row.
             *
             * @return A new keyboard object with the added row.
             */
            public Dialog.Keyboard andRow(String commaSeparatedKeys) {

                // String.split drops trailing empty strings, so "a,b," gives the row [a, b], while
                // ",a" keeps an empty first key. Keys are not trimmed, so "a, b" keeps the space
                // in " b".
                return andRow(Arrays.asList(commaSeparatedKeys.split(",")));

            }

            private Dialog.Keyboard andRow(List<String> keys) {

                // Each row is added to a copy, so a Keyboard never changes after creation and
                // earlier instances stay usable.
                List<List<String>> nextRows = new ArrayList<>(rows);
                nextRows.add(keys);
                return Dialog.Keyboard.of(name, nextRows);

            }

            private String getCommaSeparatedRowOrEmpty(int k) {
                return getCommaSeparatedRow(k).orElse("");
            }

            private Optional<String> getCommaSeparatedRow(int k) {

                return Optional.ofNullable(getRow(k))
                        .map(list -> String.join(",", list));

            }

            private List<String> getRow(int k) {
                // Indexes past the last row give null, which getCommaSeparatedRow turns into empty
                // and the caller into "".
                return (rows.size() <= k) ? null : rows.get(k);
            }

            /**
             * Contains the available names for keyboard info structure.
             */
            @SuppressWarnings("PublicInnerClass")
            public static final class Name {

                private final String name;

                private Name(String name) {
                    this.name = name;
                }

                /**
                 * Parses a keyboard name into an object of this type.
                 *
                 * @param name [in] The keyboard name.
                 *
                 * @return An object if parsing was successful.
                 */
                public static Optional<Name> of(String name) {

                    // Blank and null names give empty. The constants below call get() on literals
                    // that are not blank, so those calls always find a value.
                    return Optional.ofNullable(F.isBlank(name) ? null : new Name(name));

                }

                /**
                 * German keyboard.
                 */
                public static final Name Deutsch = of("Deutsch").get();
                /**
                 * German big letters keyboard.
                 */
                public static final Name DeutschGr = of("DeutschGro\u00df").get();
                /**
                 * English keyboard.
                 */
                public static final Name English = of("English").get();
                /**
                 * English capital letters keyboard.
                 */
                public static final Name EnglishCaps = of("EnglishCaps").get();
                /**
                 * Numeric and symbols keyboard.
                 */
                public static final Name SymbolsAndNumbers = of("NumericNSymbolsKeyBoard").get();

                @Override
                public String toString() {
                    return name;
                }

            }

            @SuppressWarnings("PublicInnerClass")
            public static final class Default {

                private Default() {

                }

                /**
                 * Returns the name of the current default keyboard.
                 *
                 * @return Name of the current default keyboard.
                 */
                public static Optional<Dialog.Keyboard.Name> get() {

                    return callGetDefaultKeyboard(n -> n.DialogGetDefaultKeyboard());

                }

                /**
                 * Returns the name of the current default caps keyboard.
                 *
                 * @return Name of the current default caps keyboard.
                 */
                public static Optional<Dialog.Keyboard.Name> getCaps() {

                    return callGetDefaultKeyboard(n -> n.DialogGetDefaultCapsKeyboard());

                }

                /**
                 * Returns the name of the current default symbols and numbers keyboard.
                 *
                 * @return Name of the current default symbols and numbers keyboard.
                 */
                public static Optional<Dialog.Keyboard.Name> getSymbolsAndNumbers() {

                    return callGetDefaultKeyboard(n -> n.DialogGetDefaultSymbolsAndNumbersKeyboard());

                }

                static Optional<Dialog.Keyboard.Name>
                        callGetDefaultKeyboard(Function<NativeSignApi, Pointer> get) {

                    // A missing string or a blank name from native code gives empty.
                    return callCharString(get).flatMap(Dialog.Keyboard.Name::of);

                }

                /**
                 * Sets the current default keyboard.
                 *
                 * @param name [in] Name of the keyboard to be set as default keyboard.
                 *
                 * @return True if the default keyboard was changed, otherwise false.
                 */
                public static boolean set(Dialog.Keyboard.Name name) {

                    return callSuccessOrFail(n -> n.DialogSetDefaultKeyboard(Marshal.toCharString(name.name)));

                }

                /**
                 * Sets the current default caps keyboard.
                 *
                 * @param name Name of the keyboard to be set as default caps keyboard.
                 *
                 * @return True if the default caps keyboard was changed, otherwise false.
                 */
                public static boolean setCaps(Dialog.Keyboard.Name name) {

                    return callSuccessOrFail(n -> n.DialogSetDefaultCapsKeyboard(Marshal.toCharString(name.name)));

                }

                /**
                 * Sets the current default symbols and numbers keyboard.
                 *
                 * @param name Name of the keyboard to be set as default symbols and numbers keyboard.
                 *
                 * @return True if the default symbols and numbers keyboard was changed, otherwise false.
                 */
                public static boolean setSymbolsAndNumbers(Dialog.Keyboard.Name name) {

                    return callSuccessOrFail(n -> n.DialogSetDefaultSymbolsAndNumbersKeyboard(
                            Marshal.toCharString(name.name)
                    ));

                }

                /**
                 * Returns the names of all available default keyboards.
                 *
                 * @return Names of all available default keyboards.
                 */
                public static List<Dialog.Keyboard.Name> getAll() {

                    // Blank names in the native list are dropped, so the result can be shorter
                    // than the native list.
                    return callLengthPrefixedCharStrings(n -> n.DialogGetAvailableDefaultKeyboards())
                            .stream()
                            .flatMap(x -> F.stream(Dialog.Keyboard.Name.of(x)))
                            .collect(Collectors.toList());

                }

            }

        }

        @SuppressWarnings("PublicInnerClass")
        public static final class Button {

            private Button() {

            }

            /**
             * Adds an additional button to the dialog.
             *
             * @param number           [in] Button number.
             * @param name              [in] Label.
             * @param image            [in] Image when enabled.
             * @param pressedImage     [in] Image when pressed.
             * @param disabledImage     [in] Image when disabled.
             *
             * @return True if button was added, otherwise false.
             */
            public static boolean add(Dialog.Button.Number number,
                    String name, Path image, Path pressedImage, Path disabledImage) {

                return SignApi.callSuccessOrFail(n -> n.DialogAddCustomButton(
                        Marshal.toCharString(name),
                        Marshal.toCharString(image), Marshal.toCharString(pressedImage),
                        Marshal.toCharString(disabledImage), number.number
                ));

            }

            /**
             * Deletes a custom button.
             *
             * @param number [in] Button number.
             *
             * @return True if the button was deleted, otherwise false.
             */
            public static boolean delete(Dialog.Button.Number number) {

                return SignApi.callSuccessOrFail(n -> n.DialogDeleteCustomButton(number.number));

            }

            @SuppressWarnings("PublicInnerClass")
            public static final class Number {

                private final int number;

                private Number(int number) {
                    this.number = number;
                }

                /**
                 * Parses the given number into an object of this type.
                 *
                 * @param number [in] Button number.
                 *
                 * @return An value if parsing was successful.
                 */
                public static Optional<Dialog.Button.Number> of(int number) {

                    // Only button numbers 1 to 4 are accepted; 0 and 5 give empty.
                    return Optional.ofNullable((0 < number && number < 5) ? new Number(number) : null);

                }

            }

            /**
             * A static wrapper class that defines access to the save button of the dialog.
             */
            public static final class Save {

                private Save() {

                }

                /**
                 * Gets a value indicating whether the save button should be enabled.
                 *
                 * @return True if the save button is enabled otherwise false.
                 */
                public static Optional<Boolean> isEnabled() {

                    return callBool(n -> n.DialogGetEnableSaveButton());

                }

                /**
                 * Enables the save button.
                 *
                 * @return True if succeeded, otherwise false.
                 */
                public static boolean enable() {
                    return setEnable(true);
                }

                /**
                 * Disables the save button.
                 *
                 * @return True if succeeded, otherwise false.
                 */
                public static boolean disable() {
                    return setEnable(false);
                }

                /**
                 * Sets a value indicating whether the save button should be enabled or not.
                 *
                 * @param enable True to enable, otherwise false.
                 */
                private static boolean setEnable(boolean enable) {
                    return callSuccessOrFail(n -> n.DialogSetEnableSaveButton(F.toInt(enable)));
                }

            }

            /**
             * A static wrapper class that defines access to the start sign button of the dialog.
             *
             * @see Dialog#startSignature(Path, boolean)
             */
            public static final class StartSign {

                private StartSign() {

                }

                /**
                 * Get a value indicating whether the start sign button should be enabled.
                 *
                 * @return True if the start sign button is enabled otherwise false.
                 */
                public static Optional<Boolean> isEnabled() {

                    return callBool(n -> n.DialogGetEnableStartSignButton());

                }

                /**
                 * Enables the start sign button.
                 *
                 * @return True if succeeded, otherwise false.
                 */
                public static boolean enable() {
                    return setEnable(true);
                }

                /**
                 * Disables the start sign button.
                 *
                 * @return True if succeeded, otherwise false.
                 */
                public static boolean disable() {
                    return setEnable(false);
                }

                /**
                 * Sets a value indicating whether the start sign button should be enabled or not.
                 *
                 * @param enable True to enable, otherwise false.
                 */
                private static boolean setEnable(boolean enable) {
                    return callSuccessOrFail(n -> n.DialogSetEnableStartSignButton(F.toInt(enable)));
                }

            }

        }

        /**
         * A static wrapper class that defines margin access.
         */
        @SuppressWarnings("PublicInnerClass")
        public static final class Margin {

            private Margin() {

            }

            /**
             * Sets the left margin of the dialog.
             *
             * @param margin Margin in pixels.
             */
            public static boolean setLeft(int margin) {

                return SignApi.callSuccessOrFail(n -> n.DialogSetLeftMargin(margin));

            }

            /**
             * Sets the bottom margin of the dialog.
             *
             * @param margin Margin in pixels.
             */
            public static boolean setBottom(int margin) {

                return SignApi.callSuccessOrFail(n -> n.DialogSetBottomMargin(margin));

            }

            /**
             * Sets the right margin of the dialog.
             *
             * @param margin Margin in pixels.
             */
            public static boolean setRight(int margin) {

                return SignApi.callSuccessOrFail(n -> n.DialogSetRightMargin(margin));

            }

            /**
             * Sets the top margin of the dialog.
             *
             * @param margin Margin in pixels.
             */
            public static boolean setTop(int margin) {

                return SignApi.callSuccessOrFail(n -> n.DialogSetTopMargin(margin));

            }

            /**
             * Returns the left margin of the dialog.
             *
             * @return Margin number in pixels to the left edge.
             */
            public static Optional<Integer> getLeft() {

                // The margin getters return the native value directly; only a missing library
                // gives empty.
                return SignApi.n().map(n -> n.DialogGetLeftMargin());

            }

            /**
             * Returns the bottom margin of the dialog.
             *
             * @return Margin number in pixels to the bottom edge.
             */
            public static Optional<Integer> getBottom() {

                return SignApi.n().map(n -> n.DialogGetBottomMargin());

            }

            /**
             * Returns the right margin of the dialog.
             *
             * @return Margin number in pixels to the right edge.
             */
            public static Optional<Integer> getRight() {

                return SignApi.n().map(n -> n.DialogGetRightMargin());

            }

            /**
             * Returns the top margin of the dialog.
             *
             * @return Margin number in pixels to the top edge.
             */
            public static Optional<Integer> getTop() {

                return SignApi.n().map(n -> n.DialogGetTopMargin());

            }

        }

        /**
         * A static wrapper class that defines color access.
         */
        @SuppressWarnings("PublicInnerClass")
        public static final class Color {

            private Color() {

            }

            /**
             * Sets the default background color of all dialog text field elements.
             *
             * @param color [in] The color.
             */
            public static boolean setTextField(java.awt.Color color) {

                return SignApi.callSuccessOrFail(n -> n.DialogSetTextFieldColor(F.toArgb(color)));

            }

            /**
             * Sets the default background color of all dialog signature field elements.
             *
             * @param color [in] The color.
             */
            public static boolean setSignatureField(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetSignatureFieldColor(F.toArgb(color))
                );

            }

            /**
             * Sets the default color of all scroll button icons that the dialog displays.
             *
             * @param color [in] The color.
             */
            public static boolean setScrollButtonIcon(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetScrollButtonIconColor(F.toArgb(color))
                );

            }

            /**
             * Sets the default background color of all scroll buttons that the dialog displays.
             *
             * @param color [in] The color.
             */
            public static boolean setScrollButtonBackground(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetScrollButtonBackgroundColor(F.toArgb(color))
                );

            }

            /**
             * Sets the default background color of all scroll buttons that the dialog displays when pressed.
             *
             * @param color [in] The color.
             */
            public static boolean setScrollButtonBackgroundPressed(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetScrollButtonBackgroundPressedColor(F.toArgb(color))
                );

            }

            /**
             * Sets the default background color of all radio button elements that the dialog displays.
             *
             * @param color [in] The color.
             */
            public static boolean setRadioButton(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetRadioButtonColor(F.toArgb(color))
                );

            }

            /**
             * Sets the default background color of all checkbox elements that the dialog displays.
             *
             * @param color [in] The color.
             */
            public static boolean setCheckBox(java.awt.Color color) {

                return SignApi.callSuccessOrFail(
                        n -> n.DialogSetCheckBoxColor(F.toArgb(color))
                );

            }

            /**
             * Returns the default background color of all dialog text field elements.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getTextField() {

                return callColor(n -> n.DialogGetTextFieldColor());

            }

            /**
             * Gets the default background color of all dialog signature field elements.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getSignatureField() {

                return callColor(n -> n.DialogGetSignatureFieldColor());

            }

            /**
             * Gets the default color of all scroll button icons that the dialog displays.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getScrollButtonIcon() {

                return callColor(n -> n.DialogGetScrollButtonIconColor());

            }

            /**
             * Gets the default background color of all scroll buttons that the dialog displays.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getScrollButtonBackground() {

                return callColor(n -> n.DialogGetScrollButtonBackgroundColor());

            }

            /**
             * Gets the default background color of all scroll buttons that the dialog displays when pressed.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getScrollButtonBackgroundPressed() {

                return callColor(n -> n.DialogGetScrollButtonBackgroundPressedColor());

            }

            /**
             * Gets the default background color of all radio button elements that the dialog displays.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getRadioButton() {

                return callColor(n -> n.DialogGetRadioButtonColor());

            }

            /**
             * Gets the default background color of all checkbox elements that the dialog displays.
             *
             * @return The color, or empty if an error occurs.
             */
            public static Optional<java.awt.Color> getCheckBox() {

                return callColor(n -> n.DialogGetCheckBoxColor());

            }

            private static Optional<java.awt.Color>
                    callColor(Function<NativeSignApi, Integer> get) {

                // Empty comes only from a missing library; every native value is converted to a
                // color.
                return n().map(get).map(F::fromArgb);

            }

        }

        /**
         * Gets the current scroll value of the dialog.
         *
         * @return The scroll value.
         */
        public static Optional<Integer> getScrollValue() {

            return n().map(n -> n.DialogGetScrollValue());

        }

        /**
         * Sets the current scroll value.
         *
         * @param scrollValue [in] Scroll value to set to.
         *
         * @return True if scroll value was set, otherwise false.
         */
        public static boolean setScrollValue(int scrollValue) {

            return SignApi.callSuccessOrFail(n -> n.DialogSetScrollValue(scrollValue));

        }

        /**
         * Creates the dialog.
         *
         * @param pageNumber [in] Preselect a page number to navigate within the PDF.
         *
         * @return True if the sign dialog was created, otherwise false.
         */
        public static boolean create(int pageNumber) {

            return callSuccessOrFail(n -> n.DialogCreate(pageNumber));

        }

        /**
         * Disables form fields.
         *
         * @return True if form fields have been disabled otherwise false.
         */
        public static boolean disableFormFields() {

            return callSuccessOrFail(n -> n.DialogDisableFormFields());

        }

        /**
         * Saves the document.
         *
         * @return The saved file's path or empty if it fails.
         */
        public static Optional<Path> save() {

            // A null pointer selects the DialogSave overload that takes a Pointer, so no path is
            // sent. The returned string becomes a Path, and an empty string result gives empty.
            return callCharString(n -> n.DialogSave(Pointer.NULL)).map(fileName -> Paths.get(fileName));

        }

        /**
         * Saves the document to the given file path.
         *
         * @param file [in] File path to save to.
         *
         * @return Saved file path or empty on error.
         */
        public static Optional<Path> save(Path file) {

            return callCharString(n -> n.DialogSave(Marshal.toCharString(file)))
                    .map(fileName -> Paths.get(fileName));

        }

        /**
         * Shows a messageBox with the given message and heading text on the current displayed dialog page.
         *
         * @param heading [in] The heading generally displayed larger than the message text itself.
         * @param message [in] A string containing the format text.
         * @param labels  [in] Texts supposed to be used as button labels.
         *
         * @return True if the message box was created, otherwise false.
         */
        public static boolean showMessageBox(String heading, String message, String... labels) {

            return showMessageBox(heading, message, Arrays.asList(labels));

        }

        /**
         * Shows a messageBox with the given message and heading text on the current displayed dialog page.
         *
         * @param heading [in] The heading generally displayed larger than the message text itself.
         * @param message [in] A string containing the format text.
         * @param labels  [in] Texts supposed to be used as button labels.
         *
         * @return True if the message box was created, otherwise false.
         */
        public static boolean
                showMessageBox(String heading, String message, List<String> labels) {

            // The labels are joined with commas into one string: ("OK", "Cancel") is sent as
            // "OK,Cancel", and no labels are sent as "".
            return callSuccessOrFail(n -> n.DialogMessageBox(Marshal.toCharString(heading),
                    Marshal.toCharString(message), Marshal.toCharString(String.join(",", labels))
            ));

        }

        /**
         * Starts the signature dialog for the given document.
         *
         * @param document [in] Full document file path.
         * @param scroll   [in] Scroll state.
         *
         * @return True if the dialog was started, otherwise false.
         */
        public static boolean startSignature(Path document, boolean scroll) {

            return callSuccessOrFail(n -> n.DialogStartSignature(Marshal.toCharString(document), F.toInt(scroll)));

        }

        /**
         * Defines the default input method to trigger the keyboard or the handwriting capture
         * when a user presses a text input field.
         */
        public enum TextCapture {
            /**
             * Open the keyboard when pressing a text input field.
             */
            Keyboard,
            /**
             * Open the text input handwriting capture mode.
             */
            Handwriting
        }

        /**
         * Returns the current default behaviour on how to handle text input actions triggered by the user.
         *
         * @return The default behaviour on how to handle text input actions triggered by the user.
         */
        public static Optional<Dialog.TextCapture> getDefaultTextCapture() {

            // The native value is matched against the TextCapture ordinals, Keyboard 0 and
            // Handwriting 1. Any other value gives empty.
            return n().map(n -> n.DialogGetDefaultTextCapture())
                    .flatMap(tc -> F.parseEnum(Dialog.TextCapture.class, Enum::ordinal, tc));

        }

        /**
         * Sets the default behaviour on how to handle text input actions triggered by the user.
         *
         * @param textCapture [in] The default behaviour on how to handle text input actions triggered by
         *                    the user.
         *
         * @return True if succeeded, otherwise false.
         */
        public static boolean setDefaultTextCapture(Dialog.TextCapture textCapture) {

            // The value is written as the ordinal, the same mapping that getDefaultTextCapture
            // reads back.
            return callSuccessOrFail(n -> n.DialogSetDefaultTextCapture(textCapture.ordinal()));

        }

        private interface NativeCallback extends com.sun.jna.Callback {

            void call(Pointer event);

        }

    }

    /**
     * Every helper below calls n(), so any of them may trigger loading the library.
     */
    private static byte[] callOctets(Function<NativeSignApi, Pointer> func) {

        return Call.callOctets(n(), func);

    }

    private static int call(Function<NativeSignApi, Integer> func) {

        return Call.call(n(), func);

    }

    private static Optional<Boolean> callBool(Function<NativeSignApi, Integer> func) {

        return Call.callBool(n(), func);

    }

    private static boolean callSuccessOrFail(Function<NativeSignApi, Integer> func) {

        // An empty result, for example when no library can be loaded, is reported as false.
        return Call.callSuccess(n(), func).orElse(false);

    }

    private static Optional<Boolean> callSuccess(Function<NativeSignApi, Integer> func) {

        return Call.callSuccess(n(), func);

    }

    private static Optional<Pointer> callPointer(Function<NativeSignApi, Pointer> func) {

        return Call.callPointer(n(), func);

    }

    private static Optional<String> callCharString(Function<NativeSignApi, Pointer> func) {

        return Call.callCharString(n(), func);

    }

    private static Optional<BufferedImage> callImage(Function<NativeSignApi, Pointer> func) {

        return Call.callImage(n(), func);

    }

    private static List<String>
            callLengthPrefixedCharStrings(Function<NativeSignApi, Pointer> func) {

        // Falls back to an empty Stack, which is still a List, so callers can stream over it.
        return callPointer(func)
                .map(Marshal::getLengthPrefixedStringsAndFree)
                .orElse(new Stack<>());

    }

    /**
     * JNA binds each method by its name to the exported function of the same name, so renaming a
     * method breaks the binding. Each byte[] argument is passed as a pointer to a native copy of
     * the array for the duration of the call.
     */
    interface NativeSignApi
            extends Library, DeviceApi.NativeDeviceApi {

        int LoadPdf(byte[] document);

        Pointer DownloadPdf();

        Pointer GetAcroFormFields();

        Pointer GetFieldType(Pointer field);

        Pointer GetFieldName(Pointer field);

        Pointer GetFieldPosition(Pointer field);

        int GetFieldIsReadOnly(Pointer field);

        int SetFieldReadOnly(Pointer field, int readOnly);

        int GetFieldIsSignatureField(Pointer field);

        int GetFieldIsTextField(Pointer field);

        int GetFieldIsButtonField(Pointer field);

        int GetFieldIsChoiceField(Pointer field);

        int GetFieldIsRadioButton(Pointer field);

        int GetFieldIsPushButton(Pointer field);

        int GetFieldIsCheckBox(Pointer field);

        int GetFieldIsComboBox(Pointer field);

        int GetFieldIsListBox(Pointer field);

        int GetCheckBoxIsChecked(Pointer field);

        int SetCheckBoxIsChecked(Pointer field, int isChecked);

        // radiobutton
        int GetRadioButtonIsOff(Pointer field);

        Pointer GetRadioButtonChoices(Pointer field);

        Pointer GetRadioButtonSelection(Pointer field);

        int SetRadioButtonSelection(Pointer field, Pointer selection);

        Pointer GetRadioButtonPositions(Pointer field);

        // choicefield
        Pointer GetChoiceFieldChoices(Pointer field);

        Pointer GetChoiceFieldSelection(Pointer field);

        Pointer GetChoiceFieldDisplayValues(Pointer field);

        int GetChoiceFieldDoNotSpellCheck(Pointer field);

        int GetChoiceFieldIsCommitOnSetChange(Pointer field);

        int GetChoiceFieldIsMultiSelect(Pointer field);

        int GetChoiceFieldIsSort(Pointer field);

        int SetChoiceFieldSelection(Pointer field, Pointer selection);

        Pointer GetChoiceFieldTextAppearance(Pointer field);

        // textfield
        Pointer GetTextFieldTextAppearance(Pointer field);

        Pointer GetTextFieldText(Pointer field);

        int SetTextFieldText(Pointer field, byte[] text);

        int GetTextFieldDoNotScroll(Pointer field);

        int GetTextFieldDoNotSpellCheck(Pointer field);

        int GetTextFieldIsFileSelect(Pointer field);

        int GetTextFieldIsMultiLine(Pointer field);

        int GetTextFieldIsPassword(Pointer field);

        int GetTextFieldMaxLen(Pointer field);

        int AddSignatureField(byte[] fieldName, double row0, double column0, double row1,
                double column1, int pageNumber);

        int PrepareSignatureSha256(Pointer field, Pointer signatureInfo, Pointer signatureImage,
                int sizeEstimation);

        Pointer GetSignatureInfoOf(Pointer name, Pointer reason, Pointer location,
                Pointer contactInfo);

        Pointer GetSignatureFieldContentDigest(Pointer field);

        Pointer GetSignedAttributesOf(Pointer contentDigest);

        int SetSignedAttributesBioText(Pointer signedAttributes, Pointer bioKey, byte[] bioText);

        Pointer GetSignedAttributesBioText(Pointer signedAttributes);

        Pointer GetSignedAttributesMessageDigestSha256(Pointer signedAttributes);

        Pointer GetSignedAttributesBioBlocks(Pointer signedAttributes);

        Pointer GetSignedAttributesBioKey(Pointer signedAttributes);

        Pointer GetSignedAttributesDeviceFirmwareVersion(Pointer signedAttributes);

        Pointer GetSignedAttributesDeviceName(Pointer signedAttributes);

        Pointer GetSignedAttributesDeviceSerialNumber(Pointer signedAttributes);

        long GetSignedAttributesDeviceTime(Pointer signedAttributes);

        Pointer GetSignedAttributesDriverCertificate(Pointer signedAttributes);

        Pointer GetSignedAttributesNotaryInfo(Pointer signedAttributes);

        Pointer GetSignedAttributesNotaryKey(Pointer signedAttributes);

        int GetSignedAttributesOpenState(Pointer signedAttributes);

        Pointer GetX509CertificateFromPkcs12AndPassword(Pointer pkcs12, byte[] password);

        Pointer GetX509CertificateSignedHashSha256(Pointer certificate, Pointer hash);

        Pointer
                GetSignedCmsSha256(Pointer certificate, Pointer signedAttributes, Pointer rsaSignature);

        int SetSignatureFieldSignedCms(Pointer signatureField, Pointer signedCms);

        Pointer GetSignatureFieldSignature(Pointer field);

        Pointer GetSignatureFieldSignatureInfo(Pointer field);

        Pointer GetSignatureInfoName(Pointer signatureInfo);

        Pointer GetSignatureInfoLocation(Pointer signatureInfo);

        Pointer GetSignatureInfoReason(Pointer signatureInfo);

        Pointer GetSignatureInfoContactInfo(Pointer signatureInfo);

        long GetSignatureInfoTime(Pointer signatureInfo);

        int GetSignatureIsTrusted(Pointer signature);

        int GetSignatureIsValid(Pointer signature);

        Pointer GetSignatureSignedCms(Pointer signature);

        Pointer GetSignedCmsFirstSignerInfo(Pointer signedCms);

        Pointer GetSignerInfoSignedAttributes(Pointer signerInfo);

        Pointer RenderPageAsPng(int pageNumber);

        Pointer RenderPageWithDpiAsPng(int pageNumber, int dpi);

        Pointer FindText(byte[] text);

        Pointer GetPageDimensions();

        int DrawImage(Pointer structuredFieldPosition, Pointer lengthPrefixedImage);

        int GetNumberOfPages();

        Pointer GetBehaviourDefault();

        /**
         * The callback passed here must stay reachable after the call returns; Behaviour keeps it
         * in a field for that reason.
         */
        int SetBehaviourDoDigestAction(Pointer behaviour,
                Behaviour.NativeDigestCallback digestAction);

        int SetBehaviourDoHardwareSign(Pointer behaviour);

        int SetBehaviourSignInDocument(Pointer behaviour, Pointer docSignRectangle, int crop);

        /**
         * Both SetBehaviourStamp overloads bind to the same native function. JNA passes the
         * callback as a function pointer and the Pointer variant unchanged, so the native side
         * receives a pointer either way.
         */
        int SetBehaviourStamp(Pointer behaviour, int color, Pointer font,
                Behaviour.Stamp.NativeTextBuilder textBuilder);

        int SetBehaviourStamp(Pointer behaviour, int color, Pointer font, Pointer textBuilder);

        int SetBehaviourUseTsa(Pointer behaviour, byte[] address);

        int SignSignatureField(Pointer signatureField, Pointer signatureInfo, Pointer behaviour);

        int SetLicense(byte[] verifiedString);

        Pointer GetDefaultTextBuilderOf(int useSigner, int useReason, int useLocation, int useTime);

        Pointer GetDocSignRectangleFromBottomLeftAndWidthHeight(int bottomInMillimeter, int leftInMillimeter,
                int widthInMillimeter, int heightInMillimeter);

        Pointer GetDocSignRectangleFromBottomLeftAndZoomLevel(int bottomInMillimeter,
                int leftInMillimeter, int zoomLevelEnum);

        Pointer GetDocSignRectangleFromBottomRightAndWidthHeight(int bottomInMillimeter,
                int rightInMillimeter, int widthInMillimeter, int heightInMillimeter);

        Pointer GetDocSignRectangleFromBottomRightAndZoomLevel(int bottomInMillimeter,
                int rightInMillimeter, int zoomLevelEnum);

        Pointer GetDocSignRectangleFromTopLeftAndWidthHeight(int topInMillimeter, int leftInMillimeter,
                int widthInMillimeter, int heightInMillimeter);

        Pointer GetDocSignRectangleFromTopLeftAndZoomLevel(int topInMillimeter, int leftInMillimeter,
                int zoomLevelEnum);

        Pointer GetDocSignRectangleFromTopRightAndWidthHeight(int topInMillimeter, int rightInMillimeter,
                int widthInMillimeter, int heightInMillimeter);

        Pointer GetDocSignRectangleFromTopRightAndZoomLevel(int topInMillimeter,
                int rightInMillimeter, int zoomLevelEnum);

        int SetDocSignRectangleBorderColor(Pointer docSignRectangle, int color);

        int SetDocSignRectangleBorderWidth(Pointer docSignRectangle, int borderWidthInPixel);

        int SetDocSignRectangleColor(Pointer docSignRectangle, int color);

        int ViewDocument(int pageNumber, int zoomLevelEnum, int enableStartSignButton);

        int DialogAddCustomButton(final byte[] label, final byte[] imagePath,
                final byte[] activatedImagePath, final byte[] deactivatedImagePath,
                int buttonId);

        int DialogAddKeyboard(final byte[] name, final byte[] line1, final byte[] line2,
                final byte[] line3, final byte[] line4);

        int DialogCreate(int pageNumber);

        int DialogDeleteCustomButton(int buttonId);

        int DialogDeleteKeyboard(final byte[] name);

        int DialogDisableFormFields();

        Pointer DialogGetAvailableDefaultKeyboards();

        int DialogGetBottomMargin();

        int DialogGetCheckBoxColor();

        Pointer DialogGetDefaultCapsKeyboard();

        Pointer DialogGetDefaultKeyboard();

        Pointer DialogGetDefaultSymbolsAndNumbersKeyboard();

        int DialogGetDefaultTextCapture();

        int DialogGetEnableSaveButton();

        int DialogGetEnableStartSignButton();

        int DialogGetLeftMargin();

        int DialogGetRadioButtonColor();

        int DialogGetRightMargin();

        int DialogGetScrollButtonBackgroundColor();

        int DialogGetScrollButtonBackgroundPressedColor();

        int DialogGetScrollButtonIconColor();

        int DialogGetScrollValue();

        int DialogGetSignatureFieldColor();

        int DialogGetTextFieldColor();

        int DialogGetTopMargin();

        int DialogMessageBox(final byte[] heading, final byte[] message, final byte[] labels);

        /**
         * Both DialogSave overloads bind to the same native function; the Pointer form lets save()
         * pass a null path.
         */
        Pointer DialogSave(final byte[] path);

        Pointer DialogSave(final Pointer path);

        int DialogSetBottomMargin(int value);

        /**
         * Registered by setCallback, which keeps the callback in a static field so it is not
         * collected while registered.
         */
        int DialogSetCallback(final Dialog.NativeCallback callback);

        int DialogSetCheckBoxColor(int value);

        int DialogSetDefaultCapsKeyboard(final byte[] name);

        int DialogSetDefaultKeyboard(final byte[] name);

        int DialogSetDefaultSymbolsAndNumbersKeyboard(final byte[] name);

        int DialogSetDefaultTextCapture(int behaviour);

        int DialogSetEnableSaveButton(int enabled);

        int DialogSetEnableStartSignButton(int enabled);

        int DialogSetLeftMargin(int value);

        int DialogSetRadioButtonColor(int value);

        int DialogSetRightMargin(int value);

        int DialogSetScrollButtonBackgroundColor(int value);

        int DialogSetScrollButtonBackgroundPressedColor(int value);

        int DialogSetScrollButtonIconColor(int value);

        int DialogSetScrollValue(int value);

        int DialogSetSignatureFieldColor(int value);

        int DialogSetTextFieldColor(int value);

        int DialogSetTopMargin(int value);

        int DialogStartSignature(byte[] path, int scroll);

    }

}
