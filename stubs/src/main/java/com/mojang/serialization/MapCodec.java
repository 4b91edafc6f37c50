// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: not the real code; only what this project uses, with plain bodies.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** A named field of a record, stored with a codec (plain: nothing is encoded or decoded). */
public class MapCodec<A> {
    private final Codec<A> codec;
    private final String name;
    private final A defaultValue;

    MapCodec(Codec<A> codec, String name, A defaultValue) {
        this.codec = codec;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public A getDefaultValue() {
        return defaultValue;
    }

    /** This field with a default for when it is absent. */
    public MapCodec<A> orElse(A value) {
        return new MapCodec<>(codec, name, value);
    }

    /** This field of records of type O, read from each record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter, null);
    }
}
