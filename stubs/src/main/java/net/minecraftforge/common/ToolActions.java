// Stand-in for Forge's net.minecraftforge.common.ToolActions: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

public class ToolActions {
}
