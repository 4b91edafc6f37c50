// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;

public class PlayerAdvancements {
    private final Set<String> awarded = new HashSet<>();

    // Awards one criterion of an advancement; true when it was not awarded before.
    public boolean m_135988_(Advancement advancement, String criterion) {
        return awarded.add(System.identityHashCode(advancement) + ":" + criterion);
    }
}
