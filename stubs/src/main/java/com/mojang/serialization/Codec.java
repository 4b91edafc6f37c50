// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: not the real code; only what this project uses, with plain bodies.
package com.mojang.serialization;

/** Describes how a value of type A is stored (plain: nothing is encoded or decoded). */
public class Codec<A> {
    public static final Codec<String> STRING = new Codec<>();
    public static final Codec<Integer> INT = new Codec<>();

    public Codec() {
    }

    /** The value as a required field of a record. */
    public MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(this, name, null);
    }

    /** The value as an optional field with a default. */
    public MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(this, name, defaultValue);
    }
}
