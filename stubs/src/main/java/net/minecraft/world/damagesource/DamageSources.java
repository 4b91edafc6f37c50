// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    // Sources without an entity are shared, so callers may compare them by identity.
    private static final DamageSource GENERIC = new DamageSource(DamageTypes.GENERIC, "generic", null, null);
    private static final DamageSource IN_WALL = new DamageSource(DamageTypes.f_268612_, "inWall", null, null);
    /**
     * These message ids are the methods' own names, not ids the game uses.
     */
    private static final DamageSource OTHER_A = new DamageSource(DamageTypes.GENERIC, "m_268989_", null, null);
    private static final DamageSource OTHER_B = new DamageSource(DamageTypes.GENERIC, "m_269064_", null, null);
    private static final DamageSource OTHER_C = new DamageSource(DamageTypes.GENERIC, "m_269548_", null, null);
    private static final DamageSource OTHER_D = new DamageSource(DamageTypes.GENERIC, "m_269549_", null, null);

    /**
     * Takes nothing here; the game's DamageSources is built from registry access.
     */
    public DamageSources() {
    }

    public DamageSource m_269264_() {
        return GENERIC;
    }

    public DamageSource m_269425_() {
        return GENERIC;
    }

    public DamageSource m_269063_() {
        return IN_WALL;
    }

    public DamageSource m_268989_() {
        return OTHER_A;
    }

    public DamageSource m_269064_() {
        return OTHER_B;
    }

    public DamageSource m_269548_() {
        return OTHER_C;
    }

    public DamageSource m_269549_() {
        return OTHER_D;
    }

    public DamageSource m_269333_(LivingEntity attacker) {
        return new DamageSource(DamageTypes.MOB_ATTACK, "mob", attacker, attacker);
    }

    public DamageSource m_269075_(Player attacker) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, "player", attacker, attacker);
    }

    public DamageSource m_269104_(Entity projectile, Entity thrower) {
        return new DamageSource(DamageTypes.THROWN, "thrown", projectile, thrower);
    }
}
