// Stand-in for Forge's net.minecraftforge.common.util.ITeleporter: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.util;

public class ITeleporter {
}
