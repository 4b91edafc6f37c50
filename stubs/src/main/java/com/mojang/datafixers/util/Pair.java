// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Pair: not the real code; only what this project uses, with plain bodies.
package com.mojang.datafixers.util;

public class Pair<T, U> {
}
