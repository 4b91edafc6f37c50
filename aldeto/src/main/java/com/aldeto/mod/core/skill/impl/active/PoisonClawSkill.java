package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * POISON CLAW - Fast Melee Poison Attack
 *
 * Description: Slash at an enemy with venomous claws
 *
 * Effect: Slash with extra damage and poison
 *
 * Base Stats (Level 1):
 * - Cooldown: 9 ticks (0.45s)
 * - Direct Damage: (Attack / 10) × 50%
 * - Poison Uptime: Magic/10 × 2%
 * - Poison Duration: 3 seconds
 * - Direct Hit Impact: 0.6
 * - Poison Hit Impact: 1.0
 *
 * Max Level Stats (Level 10):
 * - Cooldown: 5 ticks (0.25s)
 * - Direct Damage: (Attack / 10) × 50%
 * - Poison Uptime: Magic/10 × 12%
 * - Poison Duration: 8 seconds
 *
 * SP Cost: 1 energy (Yellow)
 *
 * Poison interpolation: Linear from Lv1 to Lv10
 */
public class PoisonClawSkill extends Skill {

    public PoisonClawSkill() {
        super(
                "poison_claw",
                "Poison Claw",
                new ResourceLocation("aldeto", "textures/gui/skills/poison_claw.png"),
                SkillType.ACTIVE,
                false,
                "Active"
        );
    }

    // Impact tracking for custom impact formula
    private static class ImpactData {

        /**
         * The default impact equals the miss value, so a cast that exits early still reports 0.25.
         */
        float impact = 0.25f;
        boolean killed = false;
    }
    /**
     * Holds the last result for each thread. calculateImpact reads whatever the latest
     * completeExecution on that thread stored.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // A fresh record is set first, so early returns leave impact at 0.25 with no kill.
        ImpactData data = new ImpactData();
        lastImpact.set(data);

        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) {
            return false;
        }

        // Resources are paid before the raycast, so a miss still costs SP.
        if (!consumeResources(player, instance, modeIndex)) {
            return false;
        }

        // Raycast to find target using reach attribute
        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));
        AABB searchBox = player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0);

        EntityHitResult hitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                searchBox,
                e -> !e.m_5833_() && e.m_6087_()
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // Valid Hit!

            // Direct Damage (50% of Attack/10)
            float attack = spiderData.getAttack();
            // For example, Attack 200 gives 10 direct damage.
            float directDamage = (attack / 10.0f) * 0.5f;
            // Records whether the target was already dead before the hit, so finishing a corpse
            // doesn't count as a kill.
            boolean wasKilled = !target.m_6084_();

            target.m_6469_(player.m_269291_().m_269075_(player), directDamage);
            data.impact = 0.6f;

            // Poison Effect if target survived
            if (target.m_6084_()) {
                int level = instance.getLevel();
                float magic = spiderData.getMagic();
                // Scales linearly from 0.02 at Lv1 to 0.12 at Lv10. Lv5 gives about 0.064.
                float damagePercent = 0.02f + (0.12f - 0.02f) * ((float) (level - 1) / 9.0f);
                float damagePerSecond = (magic * damagePercent) / 10.0f;
                // For example, Magic 500 at Lv1 gives 500 × 0.02 / 10 = 1 per second, or 0.05 per
                // tick.
                float damagePerTick = damagePerSecond / 20.0f;

                float durationSeconds = 3.0f + (8.0f - 3.0f) * ((float) (level - 1) / 9.0f);
                // Lv1 lasts 60 ticks and Lv10 lasts 160 ticks.
                int durationTicks = Math.round(durationSeconds * 20.0f);
                // The per-tick damage travels in the amplifier as raw float bits
                int amplifier = Float.floatToIntBits(damagePerTick);

                // Set Source Context before applying
                EffectSourceManager.setSource(
                        target,
                        EffectRegistry.SPIDER_POISON.get(),
                        player
                );

                EffectHelper.applyEffectWithEncodedDamage(
                        player,
                        target,
                        EffectRegistry.SPIDER_POISON.get(),
                        durationTicks,
                        amplifier
                );

                // Impact rises to 1.0 only when the poison was applied to a surviving target.
                data.impact = 1.0f;
            }

            // Check kill bonus (if we killed it manually with direct damage or poison)
            if (!wasKilled && !target.m_6084_()) {
                data.killed = true;
            }

            return true;
        } else {
            // Miss
            data.impact = 0.25f;
            // A miss still counts as a completed cast, with the lowest impact.
            return true;
        }
    }

    // ========== SKILL PROPERTIES ==========
    @Override
    public String getDescription() {
        return "Slash with venomous claws.";
    }

    @Override
    public float getBaseGain() {
        return 5.0f;
    }

    @Override
    public float calculateImpact() {
        ImpactData data = lastImpact.get();
        float impact = data.impact;
        if (data.killed) {
            // A kill adds 0.5, capped at 2.0. A poisoned kill scores 1.5 and a direct-hit kill
            // scores 1.1.
            impact = Math.min(2.0f, impact + 0.5f);
        }
        return impact;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getYellowSpCost() {
        return 1;
    }

    /**
     * Lv5 and above all hit the 5-tick floor.
     */
    @Override
    public int getCooldown(int level) {
        // 9 ticks at Lv1, down to a minimum of 5 ticks
        return Math.max(5, 10 - level);
    }

    // ========== LEVEL PROGRESSION ==========
    @Override
    public float getBaseExp() {
        return 30.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    // ========== DESCRIPTION ==========
    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Fast melee poison attack",
                "",
                "Effect: Slash at an enemy with venomous claws",
                "",
                "Damage: (Attack / 10) × 50% of attack",
                "",
                "Poison: 2% of Magic/10 at Lv1 → 12% at Lv10",
                "Duration: 3s at Lv1 → 8s at Lv10",
                "  Lv1: Magic/500 per tick for 3 seconds",
                "  Lv10: Magic/83 per tick for 8 seconds",
                "",
                "Costs: 1 SP Yellow",
                "Cooldown: 10 ticks at Lv1 → 5 ticks at Lv10 (0.5s → 0.25s)"
        );
    }
}
