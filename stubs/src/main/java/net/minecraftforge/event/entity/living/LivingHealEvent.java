// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingHealEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingHealEvent {
}
