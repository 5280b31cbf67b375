/*
 * Small conversions shared by the native bindings: integer codes to booleans and enum constants,
 * colours to packed ARGB ints, and Optional helpers.
 */
package com.so.net;

import io.atlassian.fugue.Option;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class F {
    static Optional<Boolean> toBool(int x) {
        // Maps 1 to true and 0 to false; any other value yields an empty Optional.
        return Optional.ofNullable(
                1 == x ? Boolean.TRUE :
                        0 == x ? Boolean.FALSE :
                                null);
    }

    static int toInt(boolean x) {
        return x ? 1 : 0;
    }

    static boolean toSuccess(int x) {
        return 0 == x;
    }

    static <T extends Enum<T>> Function<Integer, Optional<T>> parseEnum(Class<T> t, Function<T, Integer> getVal) {
        return val -> parseEnum(t, getVal, val);
    }

    static <T extends Enum<T>> Optional<T> parseEnum(Class<T> t, Function<T, Integer> getVal, int val) {
        // Linear search over the constants; if several share a value, the first in declaration
        // order wins, and no match gives empty.
        return Arrays.stream(t.getEnumConstants())
                .filter(x -> getVal.apply(x) == val)
                .findFirst();
    }

    static int toArgb(Color color) {
        // Packs alpha into bits 24 to 31 above the red, green and blue bytes; for example, opaque
        // red gives 0xFFFF0000.
        return (color.getAlpha() << 24) | color.getRGB();
    }

    static Color fromArgb(int argb) {
        return new Color(argb, true);
    }

    static <T> List<T> toList(T... ts) {
        return Arrays.stream(ts).collect(Collectors.toList());
    }

    static <T> boolean isEmpty(Optional<T> t) {
        return !t.isPresent();
    }

    static boolean isBlank(String s) {
        // An empty string counts as blank, since the flag starts true and no character clears it.
        boolean blank = true;
        for (char c : s.toCharArray()) {
            blank &= Character.isWhitespace(c);
        }
        return blank;
    }

    static <T> Stream<T> stream(Optional<T> t) {
        return Option.fromOptional(t).toStream();
    }
}
