// Stand-in for Forge's net.minecraftforge.common.capabilities.ForgeCapabilities: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.get(new CapabilityToken<>() {});
}
