/*
 * Performs a short-range poison bite. After resources are spent, it plays a bite sound, tells the
 * caster's client to animate, and picks the nearest pickable entity along the look direction
 * within 70% of entity reach. A living target takes direct damage from the attack stat and, if it
 * survives, gets SPIDER_POISON whose per-tick damage comes from the magic stat and level and is
 * passed as float bits in the amplifier. completeExecution records the outcome in a per-thread
 * ImpactData that calculateImpact reads later, so calculateImpact reflects the latest cast on the
 * same thread. The cooldown shortens with level down to a floor.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.SoundRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.TriggerPoisonFangAnimationPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Poison Fang Skill - Melee poison bite attack
 * Type: Active
 * Conditions: Evolution only
 */
public class PoisonFangSkill extends Skill {
    public PoisonFangSkill() {
        super("poison_fang", "Poison Fang",
              new ResourceLocation("aldeto", "textures/gui/skills/poison_fang.png"),
              SkillType.ACTIVE, false, "Active");
    }

    /**
     * Outcome of the last cast. impact is 0.25 for a miss, 0.6 for a hit and 1.0 when poison was
     * also applied; killed marks a target that was alive before the hit and dead after it.
     */
    private static class ImpactData {
        float impact = 0.25f;
        boolean killed = false;
    }
    /**
     * One result is kept per thread, so calculateImpact must run on the thread that ran
     * completeExecution. Before any cast it yields the default 0.25 with no kill.
     */
    private final ThreadLocal<ImpactData> lastImpact = ThreadLocal.withInitial(ImpactData::new);

    @Override
    public boolean completeExecution(Player player, SkillInstance skill, int mode) {
        // A fresh instance is stored before any early return, so a cast that fails for missing
        // data or unpaid resources leaves 0.25, not the previous cast's result.
        ImpactData impact = new ImpactData();
        lastImpact.set(impact);
        PlayerSpiderData data = SpiderCapability.get(player);
        // Missing spider data stops the cast before any resources are spent.
        if (data == null) return false;

        // When resources cannot be paid, nothing else happens: no sound, no packet and no attack.
        if (!consumeResources(player, skill, mode)) {
            return false;
        }

        // Spider bite sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundRegistry.SPIDER_BITE.get(), SoundSource.PLAYERS, 1.0f, 1.0f);

        // Trigger client-side bite animation (server-side only)
        if (player instanceof ServerPlayer serverPlayer) {
            // Only the caster's client receives the animation packet.
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new TriggerPoisonFangAnimationPacket()
            );
        }

        // Melee attack with 70% normal range
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        // Example: a reach of 3.0 blocks gives a 2.1-block bite.
        double meleeRange = reach * 0.7;

        Vec3 eyePos = player.m_146892_();
        Vec3 lookVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(lookVec.m_82490_(meleeRange));

        // Search box stretched along the look direction
        AABB searchBox = player.m_20191_()
            .m_82369_(lookVec.m_82490_(meleeRange))
            .m_82400_(1.0);

        // The candidate box is the player's bounding box swept along the look vector and grown by
        // one block. The filter drops spectators and keeps only pickable entities, and the nearest
        // hit along the eye ray is returned, or null.
        EntityHitResult hitResult = ProjectileUtil.m_37304_(
            player.m_9236_(), player, eyePos, endPos, searchBox,
            entity -> !entity.m_5833_() && entity.m_6087_()
        );

        // A hit on a non-living entity counts as a miss and falls through to the 0.25 branch.
        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // Calculate and deal impact damage
            // Base: 70% of (attack / 10)
            float attackStat = data.getAttack();
            // Example: attack 40 gives 40 / 10 × 0.7 = 2.8 damage.
            float baseDmg = attackStat / 10.0f * 0.7f;

            // Check if target will be killed by direct damage
            boolean wasAlive = target.m_6084_();
            // The hurt call's result is ignored, so impact becomes 0.6 even if the damage was not
            // applied.
            target.m_6469_(player.m_269291_().m_269075_(player), baseDmg);
            impact.impact = 0.6f; // Direct damage successful

            // If target survived, apply poison scaled with level
            if (target.m_6084_()) {
                // Poison is applied only when the target is still alive after the direct hit.
                int level = skill.getLevel();

                // Poison damage percentage and duration scale with level
                float poisonDmgMin = 0.02f;  // 2% at level 1
                float poisonDmgMax = 0.12f;  // 12% at level 10
                // Level 1 gives 0 and level 10 gives 1. Nothing clamps this, so higher levels push
                // both values past the level-10 figures. Level 5: progress 4/9 ≈ 0.444, percent ≈
                // 0.0644, duration ≈ 5.22 s.
                float poisonProgress = (level - 1) / 9.0f;  // 0 to 1
                float poisonDmgPercent = poisonDmgMin + (poisonDmgMax - poisonDmgMin) * poisonProgress;

                float poisonDurMin = 3.0f;   // 3 seconds at level 1
                float poisonDurMax = 8.0f;   // 8 seconds at level 10
                float poisonDur = poisonDurMin + (poisonDurMax - poisonDurMin) * poisonProgress;

                // Use full Magic stat for poison damage calculation
                float magicStat = data.getMagic();
                // Example at level 1 with magic 100: 100 × 0.02 / 10 = 0.2 per second, which is
                // 0.01 per tick, for round(3 × 20) = 60 ticks.
                float poisonDPS = magicStat * poisonDmgPercent / 10.0f;
                float damagePerTick = poisonDPS / 20.0f;

                int duration = Math.round(poisonDur * 20.0f);

                // Encode damage in amplifier
                int amp = Float.floatToIntBits(damagePerTick);

                // Record the player as the poison's source
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), player);

                // Apply poison with encoded damage using EffectHelper
                EffectHelper.applyEffectWithEncodedDamage(
                    player, target, EffectRegistry.SPIDER_POISON.get(), duration, amp
                );
                impact.impact = 1.0f; // Both direct damage and poison applied
            }

            // Bonus impact if direct hit killed the target
            if (wasAlive && !target.m_6084_()) {
                // When the direct hit kills, the poison block is skipped and impact stays 0.6, so
                // calculateImpact later returns 1.1.
                impact.killed = true;
            }

            // Once resources are paid, both a hit and a miss return true.
            return true;
        }

        // Missed - still consumes resources
        impact.impact = 0.25f; // Missed - 25% mastery
        return true;
    }

    @Override
    public String getDescription() {
        return "Bite with venomous fangs.";
    }

    @Override
    public float getBaseGain() {
        return 10.0f;
    }

    @Override
    public float calculateImpact() {
        // Reads this thread's last outcome. Kills only occur on hits, where impact is 0.6 or 1.0,
        // so the bonus gives 1.1 or 1.5, below the 2.0 cap.
        ImpactData data = lastImpact.get();
        float impact = data.impact;
        if (data.killed) {
            impact = Math.min(2.0f, impact + 0.5f); // +0.5 bonus for kill
        }
        return impact;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getYellowSpCost() {
        return 2;
    }

    @Override
    public int getCooldown(int level) {
        int baseCooldown = 40;
        // Example: level 1 gives 38 ticks and level 10 gives 20. The floor of 15 takes over from
        // level 13, where 40 − 26 = 14.
        return Math.max(15, baseCooldown - level * 2);
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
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
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by evolving:",
            "Start as Small Lesser Taratect (grants Lv. 1)",
            "Evolve to Small Taratect (Lv. 4), Lesser Taratect (Lv. 5), or Ede Saine (Lv. 5)"
        );
    }

    /**
     * These tooltip lines are fixed text, not derived from completeExecution or getCooldown, so
     * changing a formula there does not change what is shown.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Powerful melee poison bite",
            "",
            "Effect: Bite an enemy with venomous fangs",
            "",
            "Damage: (Attack / 10) × 70% of attack",
            "Range: 70% of normal reach",
            "",
            "Poison: 2% of Magic/10 at Lv1 → 12% at Lv10",
            "Duration: 3s at Lv1 → 8s at Lv10",
            "  Lv1: Magic/500 per tick for 3 seconds",
            "  Lv10: Magic/83 per tick for 8 seconds",
            "",
            "Costs: 2 SP Yellow",
            "Cooldown: 40 - Lv × 2 ticks (Lv1: 38, Lv10: 20)"
        );
    }
}
