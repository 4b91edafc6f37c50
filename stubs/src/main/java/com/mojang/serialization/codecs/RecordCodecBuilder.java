// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: not the real code; only what this project uses, with plain bodies.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
