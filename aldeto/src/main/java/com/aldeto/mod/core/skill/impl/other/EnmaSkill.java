package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Enma Skill - Summons flames of judgement that burns nearby enemies.
 *
 * Effect: Blazing hot flames surround the user, burning enemies that
 * come close. Deals massive fire damage to all living entities within range.
 *
 * Mechanics:
 * - MP Cost: 100 on activation
 * - SP Cost: 5 per second while active
 * - Damage Radius: 5 blocks from player surface + (maxDimension × size scale factor)
 * - Fire Damage: 500 every 0.5 seconds with FIRE element
 * - User gets briefly ignited for flavor when activated
 * - Targets get set on fire for 2 seconds
 * - Auto-deactivates when SP runs out
 */
public class EnmaSkill extends Skill {

    // Base radius from player's surface (scales with player size)
    private static final double BASE_RADIUS = 5.0;
    // Additional radius scale factor based on player's largest bounding box dimension
    private static final double SIZE_SCALE_FACTOR = 2.5;
    /**
     * Applied to every valid target once per DAMAGE_INTERVAL, so a target that stays in range
     * takes 500 × 2 = 1000 per second.
     */
    private static final float FIRE_DAMAGE = 500.0f;
    /**
     * Both this and the SP check test the same tick counter, so they always line up. Because 20 is
     * a multiple of 10, every SP tick is also a damage tick.
     */
    private static final int DAMAGE_INTERVAL = 10;  // Apply damage every 10 ticks (0.5 sec)

    private static final int SP_COST_PER_SECOND = 5;
    private static final int MP_COST = 100;
    private static final int COOLDOWN = 200;  // 10 seconds

    public EnmaSkill() {
        super(
                "enma",
                "Enma",
                new ResourceLocation("aldeto", "textures/gui/skills/enma.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
    }

    // ═══════════════════════════ Configuration ═══════════════════════════

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getMpCost() {
        return MP_COST;
    }

    @Override
    public int getCooldown(int level) {
        return COOLDOWN;
    }

    @Override
    public float getBaseGain() {
        return 10.0f;
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public int getExpGain() {
        return 0;
    }

    @Override
    public float getGrowthRate() {
        return 1.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return false;  // Use hotkey only
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    // ═══════════════════════════ Execution Logic ═══════════════════════════

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Early returns here happen before the toggle, so the enabled flag is left as it was.
        if (player.m_9236_().f_46443_) return false;
        if (instance == null) return false;

        var data = SpiderCapability.get(player);
        if (data == null) return false;

        // Toggle skill state
        boolean newEnabled = !instance.isEnabled();
        // The flag is flipped before MP is checked. A failed activation must undo it (see below).
        // Deactivating costs nothing and always returns true.
        instance.setEnabled(newEnabled);

        if (newEnabled) {
            // Activating: consume MP
            if (!data.consumeMP(MP_COST)) {
                // Undo the toggle made above, so a failed activation leaves the skill disabled.
                instance.setEnabled(false);
                player.m_5661_(
                        Component.m_237113_("§cEnma: Not enough MP to activate!"),
                        true
                );
                return false;
            }

            // Ignite the user for flavor
            player.m_7311_(60);  // 3 seconds of fire animation

            // The activation burst is only spawned when the level is a ServerLevel.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                // Initial burst of flames
                spawnEnmaParticles(serverLevel, player, true);
            }

            player.m_5661_(
                    Component.m_237113_("§6§l[ENMA] §eFlames of Judgement activated!")
                            .m_130938_(style -> style.m_178520_(0xFFAA00)),
                    true
            );
        } else {
            player.m_5661_(
                    Component.m_237113_("§6§l[ENMA] §7Flames of Judgement deactivated.")
                            .m_130938_(style -> style.m_178520_(0x666666)),
                    true
            );
        }

        return true;
    }

    /**
     * The enabled state comes from the stored skill instance, not from the arguments; level and
     * modeIndex are not read. SP is checked before damage, so the tick that runs out of SP
     * deactivates the skill without dealing damage.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        var data = SpiderCapability.get(player);
        if (data == null) return;

        var instance = data.getSkillInstance(getId());
        if (instance == null || !instance.isEnabled()) return;

        // Server-side logic (damage and SP consumption)
        if (!player.m_9236_().f_46443_) {
            // Consume SP every second
            if (player.f_19797_ % 20 == 0) {
                if (!data.consumeSPYellow(SP_COST_PER_SECOND)) {
                    // Out of SP - deactivate
                    instance.setEnabled(false);
                    player.m_5661_(
                            Component.m_237113_("§cEnma: Deactivated (No SP)"),
                            true
                    );
                    // Also skips this tick's damage and particles. Damage is always due on this
                    // tick, since 20 is a multiple of DAMAGE_INTERVAL.
                    return;
                }
            }

            // Apply damage every 0.5 seconds
            if (player.f_19797_ % DAMAGE_INTERVAL == 0) {
                applyEnmaAura(player);
            }
        }

        // Aura particles
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            // Ten particles are spawned on every tick while enabled, not only on damage ticks.
            spawnEnmaParticles(serverLevel, player, false);
        }
    }

    /**
     * Applies fire damage to all nearby enemies.
     */
    private void applyEnmaAura(Player player) {
        // Calculate radius based on player size
        AABB playerBB = player.m_20191_();
        // The larger of the two box extents drives the radius. Example: 1.8 gives 5 + 1.8 × 2.5 =
        // 9.5.
        double maxDimension = Math.max(playerBB.m_82362_(), playerBB.m_82385_());
        double radius = BASE_RADIUS + (maxDimension * SIZE_SCALE_FACTOR);

        // Find all living entities in range
        AABB auraBox = playerBB.m_82400_(radius);
        // The user and every Player are excluded, along with entities rejected by the liveness and
        // isValidTarget checks.
        List<LivingEntity> nearbyEntities = player.m_9236_().m_6443_(
                LivingEntity.class,
                auraBox,
                entity -> entity != player && entity.m_6084_() && isValidTarget(player, entity)
        );

        if (nearbyEntities.isEmpty()) {
            return;
        }

        // Apply fire damage and ignite targets
        for (LivingEntity target : nearbyEntities) {
            // Apply fire damage through the proper skill damage system
            DamageSource fireSource = DamageTypeRegistry.fire(player, null);
            // FIRE_DAMAGE is a flat amount with no scaling by level or radius.
            target.m_6469_(fireSource, FIRE_DAMAGE);

            // Set targets on fire for visual effect
            target.m_7311_(40);  // 2 seconds of fire
        }
    }

    /**
     * Check if entity is a valid target (not a player, not invulnerable).
     */
    private boolean isValidTarget(Player player, LivingEntity entity) {
        // Don't hurt players
        if (entity instanceof Player) {
            // No Player is ever hit, whatever their relation to the user.
            return false;
        }

        return !entity.m_20147_();
    }

    /**
     * Spawns enma fire particles.
     *
     * @param burst If true, spawns a large burst effect (initial activation)
     */
    private void spawnEnmaParticles(ServerLevel level, Player player, boolean burst) {
        AABB playerBB = player.m_20191_();
        double maxDimension = Math.max(playerBB.m_82362_(), playerBB.m_82385_());
        // Same formula as applyEnmaAura. Keep the two in step, or the visuals and the damage area
        // will drift apart.
        double radius = BASE_RADIUS + (maxDimension * SIZE_SCALE_FACTOR);

        Vec3 position = player.m_20182_();

        // Activation gives 50 of these plus 20 from the burst loop below, 70 in total. Other ticks
        // give 10.
        int particleCount = burst ? 50 : 10;  // More particles on activation

        for (int i = 0; i < particleCount; i++) {
            // Random position within box around the player
            double offsetX = (level.f_46441_.m_188500_() - 0.5) * radius * 2;
            double offsetY = level.f_46441_.m_188500_() * 3;  // Particles rise upward
            double offsetZ = (level.f_46441_.m_188500_() - 0.5) * radius * 2;

            double x = position.f_82479_ + offsetX;
            double y = position.f_82480_ + offsetY;
            double z = position.f_82481_ + offsetZ;

            // Red/orange flames (FLAME particles are red/orange)
            level.m_8767_(
                    ParticleTypes.f_123744_,
                    x, y, z,
                    1,  // count
                    0, 0, 0,  // no spread
                    0.02  // speed
            );
        }

        // Extra burst effect on activation
        if (burst) {
            // Runs only on activation, in addition to the regular flames.
            for (int i = 0; i < 20; i++) {
                double offsetX = (level.f_46441_.m_188500_() - 0.5) * radius * 1.5;
                double offsetY = level.f_46441_.m_188500_() * 2;
                double offsetZ = (level.f_46441_.m_188500_() - 0.5) * radius * 1.5;

                level.m_8767_(
                        ParticleTypes.f_123762_,
                        position.f_82479_ + offsetX, position.f_82480_ + offsetY, position.f_82481_ + offsetZ,
                        1,
                        0, 0.05, 0,
                        0.02
                );
            }
        }
    }

    // ═══════════════════════════ Description ═══════════════════════════

    @Override
    public String getDescription() {
        return "Summons the flames of judgement. A blazing aura burns any who approach the user.";
    }

    @Override
    public List<String> getBehavior() {
        // These figures repeat the constants above as text. Update both together.
        List<String> lines = new ArrayList<>();
        lines.add("Active Skill: Enma (God of Judgement)");
        lines.add("");
        lines.add("Effect: Blazing hot flames erupt around you,");
        lines.add("  burning enemies within range.");
        lines.add("");
        lines.add("Mechanics:");
        lines.add("  - MP Cost: 100 on activation");
        lines.add("  - SP Cost: 5 per second");
        lines.add("  - Damage Radius: 5+ (scales with user size)");
        lines.add("  - Fire Damage: 500 per 0.5 seconds");
        lines.add("");
        lines.add("Visual Effects:");
        lines.add("  - You are briefly ignited on activation");
        lines.add("  - Targets are set on fire for 2 seconds");
        lines.add("  - FLAME and SOUL_FIRE particles surround you");
        lines.add("");
        lines.add("Auto-deactivate when SP runs out.");
        return lines;
    }
}
