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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * Poison Sting Skill - Melee poison sting attack with extended poison
 * Type: Active
 * Conditions: Evolution only
 */
public class PoisonStingSkill extends Skill {
    public PoisonStingSkill() {
        super("poison_sting", "Poison Sting",
              new ResourceLocation("aldeto", "textures/gui/skills/poison_sting.png"),
              SkillType.ACTIVE, false, "Active");
    }

    private static class ImpactData {
        float impact = 0.25f;
        boolean killed = false;
    }
    /**
     * Holds the outcome of the last completeExecution on this thread for calculateImpact. A fresh
     * ImpactData is stored on every cast.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    @Override
    public boolean completeExecution(Player player, SkillInstance skill, int mode) {
        // This is set before the early returns, so a failed cast reports 0.25 with no kill rather
        // than the previous cast's result.
        ImpactData impact = new ImpactData();
        lastImpact.set(impact);
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (!consumeResources(player, skill, mode)) {
            return false;
        }

        // Sting sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11915_, SoundSource.PLAYERS, 0.8f, 1.5f);

        // Melee attack with 70% normal range (same as Poison Fang)
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        // For example, a reach of 3.0 gives 2.1 blocks.
        double meleeRange = reach * 0.7;

        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(meleeRange));

        // Search box stretched along the look direction
        AABB searchBox = player.m_20191_()
            .m_82369_(lookVec.m_82490_(meleeRange))
            .m_82400_(1.0);

        EntityHitResult hitResult = ProjectileUtil.m_37304_(
            player.m_9236_(), player, eyePos, endPos, searchBox,
            entity -> !entity.m_5833_() && entity.m_6087_()
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // Calculate and deal impact damage
            // Base: 130% of (attack / 10)
            float attackStat = data.getAttack();
            // For example, an Attack of 100 gives 100 / 10 × 1.3 = 13 damage.
            float baseDmg = attackStat / 10.0f * 1.3f;

            // Check if target will be killed by direct damage
            boolean wasAlive = target.m_6084_();
            // wasAlive was taken before this damage, so only a death caused by this hit sets the
            // kill flag.
            target.m_6469_(player.m_269291_().m_269075_(player), baseDmg);
            impact.impact = 0.6f; // Direct damage successful

            // If target survived, apply poison scaled with level
            if (target.m_6084_()) {
                int level = skill.getLevel();

                // Poison damage percentage and duration scale with level
                float poisonDmgMin = 0.02f;  // 2% at level 1
                float poisonDmgMax = 0.12f;  // 12% at level 10
                // This value is not clamped, so levels above 10 give more than 12% poison and more
                // than 15 seconds.
                float poisonProgress = (level - 1) / 9.0f;  // 0 to 1
                float poisonDmgPercent = poisonDmgMin + (poisonDmgMax - poisonDmgMin) * poisonProgress;

                // Poison Sting has EXTENDED duration compared to Poison Fang (6-15s vs 3-8s)
                float poisonDurMin = 6.0f;   // 6 seconds at level 1
                float poisonDurMax = 15.0f;  // 15 seconds at level 10
                float poisonDur = poisonDurMin + (poisonDurMax - poisonDurMin) * poisonProgress;

                // Use full Magic stat for poison damage calculation
                float magicStat = data.getMagic();
                // With Magic 100 at level 1: 0.2 per second, or 0.01 per tick. Poison strength is
                // the same as Poison Fang; only the duration differs.
                float poisonDPS = magicStat * poisonDmgPercent / 10.0f;
                // This is sent as raw float bits in the amplifier, so it must be read back with
                // Float.intBitsToFloat.
                float damagePerTick = poisonDPS / 20.0f;

                // 6 s gives 120 ticks; 15 s gives 300 ticks.
                int duration = Math.round(poisonDur * 20.0f);

                // Encode damage in amplifier
                int amp = Float.floatToIntBits(damagePerTick);

                // Record the player as the poison's source
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), player);

                // Apply poison with encoded damage using EffectHelper
                EffectHelper.applyEffectWithEncodedDamage(
                    player, target, EffectRegistry.SPIDER_POISON.get(), duration, amp
                );
                // Only a surviving target gets here, so a kill never scores 1.0. A kill scores 0.6
                // + 0.5 = 1.1 instead.
                impact.impact = 1.0f; // Both direct damage and poison applied
            }

            // Bonus impact if direct hit killed the target
            if (wasAlive && !target.m_6084_()) {
                impact.killed = true;
            }

            return true;
        }

        // Missed - still consumes resources
        impact.impact = 0.25f; // Missed - 25% mastery
        return true;
    }

    @Override
    public String getDescription() {
        return "A powerful venomous sting with extended poison.";
    }

    @Override
    public float getBaseGain() {
        return 12.0f;
    }

    @Override
    public float calculateImpact() {
        ImpactData data = lastImpact.get();
        float impact = data.impact;
        if (data.killed) {
            impact = Math.min(2.0f, impact + 0.5f); // +0.5 bonus for kill
        }
        return impact;
    }

    @Override
    public int getBaseCost() {
        return 150;
    }

    @Override
    public int getYellowSpCost() {
        return 3;
    }

    @Override
    public int getCooldown(int level) {
        int baseCooldown = 1200; // 60 seconds
        // Level 1 gives 1100 ticks and level 9 gives 300. Level 10 and above stay at the 200 tick
        // floor.
        return Math.max(200, baseCooldown - level * 100); // at least 10s
    }

    @Override
    public float getBaseExp() {
        return 60.0f;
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

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Powerful poison sting",
            "",
            "Effect: Sting an enemy with concentrated venom",
            "",
            "Damage: 130% of (Attack / 10)",
            "Range: 70% of normal reach (same as Poison Fang)",
            "",
            "Poison: 2% of Magic/10 at Lv1 → 12% at Lv10",
            "Duration: 6s at Lv1 → 15s at Lv10 (EXTENDED)",
            "  Lv1: Magic/500 per tick for 6 seconds",
            "  Lv10: Magic/83 per tick for 15 seconds",
            "",
            "Costs: 3 SP Yellow",
            "Cooldown: 1200 - Lv × 100 ticks (Lv1: 60s, Lv10: 10s)"
        );
    }
}
