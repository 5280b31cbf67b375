/*
 * Runs a native call against an optional target and turns its raw result into a Java value. The
 * function is applied only when the target is present. Otherwise the result is neutral: an empty
 * array, list or Optional, or DeviceApi.ERROR. Pointer results go to Marshal to be copied out and
 * then freed, or, for arrays, tied to SharedCleaner.
 */
package com.so.net;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

final class Call {
    static <T> byte[] callOctets(Optional<T> t, Function<T, Pointer> func) {
        // Optional.map turns a null pointer result into an empty Optional, so that case also gives
        // a zero-length array and nothing is read or freed.
        return t
                .map(func)
                .map(p -> Marshal.getLengthPrefixedOctetsAndFree(p))
                .orElse(new byte[0]);
    }

    static <T> Optional<Pointer> callPointer(Optional<T> t, Function<T, Pointer> func) {
        return t.map(func)
                .flatMap(p -> Marshal.some(p));
    }

    static <T> Optional<String> callCharString(Optional<T> t, Function<T, Pointer> func) {
        return t
                .map(func)
                .map(p -> {
                    // The text is copied into a Java string before the native buffer is freed.
                    String ret = p.getString(0);
                    DeviceApi.free(p);
                    return ret;
                });
    }

    /**
     * An empty t gives DeviceApi.ERROR without calling func.
     */
    static <T> int call(Optional<T> t, Function<T, Integer> func) {
        return t
                .map(func)
                .orElse(DeviceApi.ERROR);
    }

    static <T> void callProcedure(Optional<T> t, Consumer<T> procedure) {
        t.ifPresent(procedure);
    }

    static <T> Optional<Boolean> callBool(Optional<T> t, Function<T, Integer> func) {
        return t
                .map(func)
                .flatMap(x -> F.toBool(x));
    }

    static <T> Optional<Boolean> callSuccess(Optional<T> t, Function<T, Integer> func) {
        return t
                .map(func)
                .map(x -> F.toSuccess(x));
    }

    static <T> Optional<BufferedImage> callImage(Optional<T> t, Function<T, Pointer> func) {
        return t
                .map(func)
                .flatMap(p -> Marshal.getLengthPrefixedImageAndFree(p));
    }

    static <T, R> List<R> callLengthPrefixed(Optional<T> t, Function<T, Pointer> func, BiFunction<Pointer, Pointer, R> build) {
        // Optional.of rejects null, so build must not return null here; the Opt variant lets a
        // builder drop elements.
        return callLengthPrefixedOpt(t, func, (head, handle) -> Optional.of(build.apply(head, handle)));
    }

    static <T, R> List<R> callLengthPrefixedOpt(Optional<T> t, Function<T, Pointer> natFunc, BiFunction<Pointer, Pointer, Optional<R>> build) {
        return t
                .map(natFunc)
                .map(head -> Marshal.getLengthPrefixedArrayBiOpt(build, head))
                .orElse(new ArrayList<>());
    }
}
