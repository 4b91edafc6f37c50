// Stand-in for Forge's net.minecraftforge.fml.ModContainer: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;

    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
