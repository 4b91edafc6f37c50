// Stand-in for Minecraft's com.mojang.math.Axis: not the real code; only what this project uses, with plain bodies.
package com.mojang.math;

public class Axis {
}
