// Stand-in for Forge's net.minecraftforge.common.MinecraftForge: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    // The game's event bus (ticks, entities, players, commands, the mod's own events).
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
