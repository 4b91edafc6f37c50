// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
