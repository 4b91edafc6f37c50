// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: not the real code; only what this project uses, with plain bodies.
package com.mojang.serialization;

public class Codec<T> {
}
