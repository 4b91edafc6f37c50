// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingAttackEvent: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent {
}
