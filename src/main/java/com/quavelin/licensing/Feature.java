/*
 * Maps the license features to a one-byte code and back. Each constant carries a distinct
 * power-of-two value, toByte sums the values of a set, and fromByte turns the codes 1, 2 and 3
 * back into shared preset sets.
 */
package com.quavelin.licensing;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum Feature {
    NONIMMERSIVE((byte) 1),
    IMMERSIVE((byte) 2);


    private final byte value;
    Feature(final byte v) {
        value = v;
    }

    /**
     * fromByte returns these same set instances, not copies.
     */
    public static final Set<Feature> ALL = new HashSet<Feature>();
    public static final Set<Feature> NONE = new HashSet<Feature>();
    public static final Set<Feature> ONLY_IMMERSIVE = new HashSet<Feature>();
    public static final Set<Feature> ONLY_NONIMMERSIVE = new HashSet<Feature>();
    static {
        ALL.add(IMMERSIVE);
        ALL.add(NONIMMERSIVE);
        ONLY_IMMERSIVE.add(IMMERSIVE);
        ONLY_NONIMMERSIVE.add(NONIMMERSIVE);
    }

    public byte getValue() {
        return value;
    }

    public static byte toByte(Set<Feature> features) {
        byte fb = 0;
        for (Feature f : features) {
            // Summing acts as a bitwise OR because the values are distinct powers of two and a Set
            // holds no duplicates; for example {IMMERSIVE, NONIMMERSIVE} gives 1 + 2 = 3, and an
            // empty set gives 0.
            fb += f.value;
        }
        return fb;
    }
    public static Set<Feature> fromByte(byte fb) {
        switch (fb) {
            case 1:
                return Feature.ONLY_NONIMMERSIVE;
            case 2:
                return Feature.ONLY_IMMERSIVE;
            case 3:
                return Feature.ALL;
            // Any other code, including 0, yields an immutable empty set rather than NONE.
            default:
                return Collections.<Feature>emptySet();
        }
    }
}
