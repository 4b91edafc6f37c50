/*
 * Defines twelve tier-two elemental attack skills as nested subclasses of
 * Tier2ElementalAttackSkill, and getAll builds a new instance of each. Each skill ties itself to
 * one DamageElement and to its own on/off flag in the player's PlayerSpiderData, and exposes
 * static formulas that scale chances, durations, damage and cooldowns by skill level. Seven skills
 * act when used: they refuse while the SkillInstance is on cooldown, scale damage from the
 * player's Magic stat, then strike nearby entities, spawn a moving flow entity, or queue delayed
 * shockwave rows through ShockwaveScheduler. The other five return false from onUseSkill and only
 * supply level formulas and overrides. A successful use grants half the base experience gain,
 * truncated, and at least 1.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.entity.others.LightningFlowEntity;
import com.aldeto.mod.core.entity.others.WaterFlowEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.util.ShockwaveScheduler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * All Tier 2 elemental attack skills.
 */
public class Tier2ElementalAttackSkills {

    /**
     * Returns a new mutable list with new skill objects on every call, in a fixed order, so
     * callers never share instances through this method.
     */
    public static List<Tier2ElementalAttackSkill> getAll() {
        List<Tier2ElementalAttackSkill> list = new ArrayList<>();
        list.add(new FlameAttackSkill());
        list.add(new BoltAttackSkill());
        list.add(new FloodAttackSkill());
        list.add(new FreezeAttackSkill());
        list.add(new GaleAttackSkill());
        list.add(new DeadlyPoisonAttackSkill());
        list.add(new StrongAcidAttackSkill());
        list.add(new EnhancedParalysisAttackSkill());
        list.add(new HeavySuperAttackSkill());
        list.add(new TerrainAttackSkill());
        list.add(new HolyLightAttackSkill());
        list.add(new BlackAttackSkill());
        return list;
    }

    // ( Fire )

    public static class FlameAttackSkill extends Tier2ElementalAttackSkill {
        public FlameAttackSkill() {
            super("flame_attack", "Flame Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/flame_attack.png"),
                    "fire_attack");
        }

        @Override
        protected String getSkillId() {
            return "flame_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.FIRE;
        }

        /**
         * Each skill reads and writes only its own flag in PlayerSpiderData, so several skills'
         * states never overwrite each other.
         */
        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isFlameAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setFlameAttackActive(v);
        }

        /**
         * Declares that this skill does not need a toggle.
         */
        @Override
        public boolean requiresToggle() {
            return false;
        }

        /**
         * Delegates to the static formula so code holding only a level, with no instance, gets the
         * same cooldown as the instance does.
         */
        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * Ignite chance grows linearly from 0.20 at level 1; at level 10 it is 0.20 + 9 × 0.0611 ≈
         * 0.75.
         */
        public static float getIgniteChance(int level) {
            return 0.20f + (level - 1) * 0.06111111f;
        }

        /**
         * Burn length in ticks: 40 at level 1, 94 at level 10.
         */
        public static int getBurnDuration(int level) { return 40 + (level - 1) * 6; }

        /**
         * Drops by 3 per level from 57 at level 1 and reaches the floor of 30 at level 10.
         */
        public static int getActiveCooldown(int level) {
            return Math.max(30, 60 - level * 3);
        }

        /**
         * Burst damage is 3 plus 1.5 per level, so 4.5 at level 1 and 18 at level 10.
         */
        public static float getBurstDamage(int level) { return 3.0f + level * 1.5f; }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            // Checking cooldown first means an early cast spends nothing and grants no experience.
            if (inst.isOnCooldown()) return false;
            // Search area is the player's bounding box grown by 5 blocks in every direction.
            AABB aoe = player.m_20191_().m_82400_(5.0);
            PlayerSpiderData data = SpiderCapability.get(player);
            // Without spider capability data there is no Magic value to scale from, so the use
            // fails.
            if (data == null) return false;
            boolean any = false;
            // Damage is Magic × (2.5% + 2.5% per level); with Magic 100 at level 4 that is 100 ×
            // 0.125 = 12.5.
            float dmg = data.getMagic() * (0.025f + level * 0.025f);
            // Only the first burning entity in range is hit
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class, aoe,
                    t -> t != player && t.m_6060_())) {
                // Only entities that are already burning pass the filter, so this use adds damage
                // but never starts a fire.
                e.m_6469_(DamageTypeRegistry.fire(player, null), dmg);
                e.m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                        SoundEvents.f_11874_, SoundSource.PLAYERS, 0.8f, 1.2f);
                any = true;
                break;
            }
            // Experience and a true result come only when a burning target was found; with none in
            // range the cast fails.
            if (any) inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            return any;
        }
    }

    // ( Lightning )

    public static class BoltAttackSkill extends Tier2ElementalAttackSkill {
        public BoltAttackSkill() {
            super("bolt_attack", "Bolt Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/bolt_attack.png"),
                    "lightning_attack");
        }

        @Override
        protected String getSkillId() {
            return "bolt_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.LIGHTNING;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isBoltAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setBoltAttackActive(v);
        }

        @Override
        public boolean requiresToggle() {
            return false;
        }

        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * Chain targets start at 2 and gain one per 4.5 levels, truncated; level 6 gives 2 +
         * (int)(5 / 4.5) = 3.
         */
        public static int getChainTargets(int level) { return 2 + (int)((level - 1) * (1.0 / 4.5)); }

        /**
         * Chain radius starts at 3 blocks and grows by about 0.22 per level without truncation.
         */
        public static float getChainRadius(int level) { return 3.0f + (level - 1) * (1.0f / 4.5f); }

        /**
         * Falls by 6 per level from 114 and reaches the floor of 60 at level 10.
         */
        public static int getActiveCooldown(int level) {
            return Math.max(60, 120 - level * 6);
        }

        /** Number of lightning bolts scales with level: 3 + (level - 1) / 3 */
        public static int getBoltCount(int level) { return 3 + (level - 1) / 3; }

        /**
         * Estimated item-use MP cost: boltCount × (2% + 2%×level) × Magic.
         */
        @Override
        public int getActiveMpCost(int level, PlayerSpiderData data) {
            // Null data is costed as zero Magic, which leaves the cost at the minimum of 5.
            float magic = data != null ? data.getMagic() : 0f;
            int bolts = getBoltCount(level);
            float perBolt = magic * (0.02f + level * 0.02f);
            // With Magic 100 at level 4: 4 bolts × (100 × 0.10) = 40. The result is never below 5.
            return Math.max(5, Math.round(bolts * perBolt));
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return false;
            // Same per-bolt formula as getActiveMpCost, so the estimated cost and the damage
            // handed to the flow stay in step.
            float perBolt = data.getMagic() * (0.02f + level * 0.02f);
            int bolts = getBoltCount(level);
            // The flow entity receives the per-bolt damage and bolt count; what it does with them
            // lives in LightningFlowEntity.
            LightningFlowEntity flow = new LightningFlowEntity(player.m_9236_(), player, perBolt, bolts);
            // Spawned half a block above the player's feet.
            flow.m_6034_(player.m_20185_(), player.m_20186_() + 0.5, player.m_20189_());
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12090_, SoundSource.PLAYERS, 1.0f, 0.8f);
            // Position and sound are set up before the entity joins the level.
            player.m_9236_().m_7967_(flow);
            // Unlike Flame or Freeze, this use always succeeds once past cooldown and capability
            // checks, whether or not anything is hit.
            inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            return true;
        }
    }

    // ( Water )

    public static class FloodAttackSkill extends Tier2ElementalAttackSkill {
        public FloodAttackSkill() {
            super("flood_attack", "Flood Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/flood_attack.png"),
                    "water_attack");
        }

        @Override
        protected String getSkillId() {
            return "flood_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.WATER;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isFloodAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setFloodAttackActive(v);
        }

        @Override
        public boolean requiresToggle() {
            return false;
        }

        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * Slow fraction rises from 0.20 at level 1 to 0.40 at level 10.
         */
        public static float getSlowPercent(int level) { return 0.20f + (level - 1) * (0.20f / 9f); }

        /**
         * Slow length in ticks: 40 at level 1, 58 at level 10.
         */
        public static int getSlowDuration(int level) { return 40 + (level - 1) * 2; }

        /**
         * Falls by 8 per level from 152 and reaches the floor of 80 at level 10.
         */
        public static int getActiveCooldown(int level) {
            return Math.max(80, 160 - level * 8);
        }

        /**
         * Per-trickle damage: (1.5% + 1.5%×level) × Magic, estimated over 10 trickles.
         */
        @Override
        public int getActiveMpCost(int level, PlayerSpiderData data) {
            // Null data is costed as zero Magic, giving the minimum cost of 5.
            float magic = data != null ? data.getMagic() : 0f;
            float perTrickle = magic * (0.015f + level * 0.015f);
            // Estimate 10 trickle ticks
            int trickles = 10;
            // With Magic 100 at level 2: 100 × 0.045 × 10 = 45.
            return Math.max(5, Math.round(perTrickle * trickles));
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return false;
            // Matches the per-trickle formula in getActiveMpCost.
            float perTrickle = data.getMagic() * (0.015f + level * 0.015f);
            Vec3 look = player.m_20154_();
            // Dropping the vertical part of the look vector and normalizing keeps the flow level
            // with the ground, at full speed whatever the pitch.
            Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_).m_82541_();
            // Speed is 0.365 at level 1 and 0.50 at level 10.
            float speed = 0.35f + level * 0.015f;
            // Receives per-trickle damage and a fixed 50; their handling belongs to
            // WaterFlowEntity.
            WaterFlowEntity flow = new WaterFlowEntity(player.m_9236_(), player, perTrickle, 50);
            flow.m_6034_(player.m_20185_(), player.m_20186_() + 0.1, player.m_20189_());
            // Motion is horizontal only, along the flattened look direction.
            flow.m_20334_(horizontal.f_82479_ * speed, 0, horizontal.f_82481_ * speed);
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11917_, SoundSource.PLAYERS, 1.0f, 0.7f);
            player.m_9236_().m_7967_(flow);
            inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            return true;
        }
    }

    // ( Ice )

    public static class FreezeAttackSkill extends Tier2ElementalAttackSkill {
        public FreezeAttackSkill() {
            super("freeze_attack", "Freeze Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/freeze_attack.png"),
                    "ice_attack");
        }

        @Override
        protected String getSkillId() {
            return "freeze_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.ICE;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isFreezeAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setFreezeAttackActive(v);
        }

        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * At level 6 the reduction is (int)(5 × 0.222) = 1, so 5 stacks are needed.
         */
        public static int getStackThreshold(int level) {
            // 6 stacks at level 1, reduced by ~1 per 4.5 levels, never below 3
            return Math.max(3, 6 - (int)((level - 1) * (3.0 / 13.5)));
        }

        /**
         * Heavy slow fraction goes from 0.60 at level 1 to 0.80 at level 10.
         */
        public static float getHeavySlowPercent(int level) { return 0.60f + (level - 1) * (0.20f / 9f); }

        /**
         * Slow length in ticks: 20 at level 1, 38 at level 10.
         */
        public static int getFreezeDuration(int level) { return 20 + (level - 1) * 2; }

        public static int getActiveCooldown(int level) {
            return Math.max(60, 120 - level * 6);
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return false;
            AABB area = player.m_20191_().m_82400_(5.0);
            boolean any = false;
            // Computed once before the loop because the threshold depends only on level.
            int needed = getStackThreshold(level);
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    area, t -> t != player && t.m_6084_())) {
                // Freeze stacks live in the caster's own data, keyed by each target's UUID, so
                // they are counted per caster.
                int stacks = data.getFreezeStacks(e.m_20148_());
                // Targets with no stacks are skipped and do not count toward success.
                if (stacks > 0) {
                    float heavySlow = getHeavySlowPercent(level);
                    // Truncated to a whole amplifier: a heavy slow of 0.60 gives 6.
                    int slowAmp = (int)(heavySlow * 10f);
                    int duration = getFreezeDuration(level);
                    // Reaching the threshold gets a sound and a fixed amplifier of 255 in place of
                    // the scaled value.
                    if (stacks >= needed) {
                        e.m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                                SoundEvents.f_11983_, SoundSource.PLAYERS, 0.8f, 1.5f);
                        EffectHelper.applyEffect(player, e, MobEffects.f_19597_, duration, 255, false, true);
                    } else {
                        // Below the threshold the amplifier scales with progress: 3 of 6 stacks at
                        // level 1 gives (int)(6 × 0.5) = 3.
                        int scaledAmp = (int)(slowAmp * ((float) stacks / needed));
                        EffectHelper.applyEffect(player, e, MobEffects.f_19597_, duration, scaledAmp, false, true);
                    }
                    // Stacks are consumed on every affected target, full or partial, so the next
                    // use needs new stacks.
                    data.clearFreezeStacks(e.m_20148_());
                    any = true;
                }
            }
            // The use counts as a success only if at least one target held stacks.
            if (any) inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            return any;
        }
    }

    // ( Wind )

    public static class GaleAttackSkill extends Tier2ElementalAttackSkill {
        public GaleAttackSkill() {
            super("gale_attack", "Gale Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/gale_attack.png"),
                    "wind_attack");
        }

        @Override
        protected String getSkillId() {
            return "gale_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.WIND;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isGaleAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setGaleAttackActive(v);
        }

        @Override
        public boolean requiresToggle() {
            return false;
        }

        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * Extra-hit chance goes from 0.20 at level 1 to 0.30 at level 10.
         */
        public static float getExtraHitChance(int level) { return 0.20f + (level - 1) * (0.10f / 9f); }

        /**
         * Extra-hit damage share goes from 0.50 at level 1 to 0.70 at level 10.
         */
        public static float getExtraHitDamagePercent(int level) { return 0.50f + (level - 1) * (0.20f / 9f); }

        /**
         * Falls by 5 per level from 95 and reaches the floor of 50 at level 10.
         */
        public static int getActiveCooldown(int level) {
            return Math.max(50, 100 - level * 5);
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            Vec3 look = player.m_20154_();
            // Stretches the player's box 8 blocks along the look direction, then grows it by 3 on
            // every side, forming a wide lane ahead.
            AABB area = player.m_20191_().m_82369_(look.m_82490_(8.0)).m_82400_(3.0);
            boolean any = false;
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    area, t -> t != player && t.m_6084_())) {
                // Built from the normalized look, so looking straight ahead pushes 2 blocks' worth
                // horizontally, and looking up or down leaves less for the horizontal part.
                Vec3 push = look.m_82541_().m_82490_(2.0);
                // The vertical push is a fixed 0.5, whatever the pitch, which lifts targets off
                // the ground.
                e.m_5997_(push.f_82479_, 0.5, push.f_82481_);
                // Marks the entity as hurt so its changed motion is sent on to clients.
                e.f_19864_ = true;
                any = true;
            }
            // Sound and experience happen once per use, not once per target pushed.
            if (any) {
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11932_, SoundSource.PLAYERS, 0.6f, 0.5f);
                inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            }
            return any;
        }
    }

    // ( Poison )

    public static class DeadlyPoisonAttackSkill extends Tier2ElementalAttackSkill {
        public DeadlyPoisonAttackSkill() {
            super("deadly_poison_attack", "Deadly Poison Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/deadly_poison_attack.png"),
                    "poison_attack");
        }

        @Override
        protected String getSkillId() {
            return "deadly_poison_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.POISON;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isDeadlyPoisonAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setDeadlyPoisonAttackActive(v);
        }

        @Override
        public boolean requiresToggle() {
            return false;
        }

        @Override
        public int getCooldown(int level) {
            return getActiveCooldown(level);
        }

        /**
         * Stack limit starts at 5 and gains one per 1.8 levels; level 4 gives 5 + (int)(3 × 0.556)
         * = 6.
         */
        public static int getStackLimit(int level) { return 5 + (int)((level - 1) * (5.0 / 9.0)); }

        /**
         * Burst damage per stack: 1.5 at level 1, 6 at level 10.
         */
        public static float getBurstDamagePerStack(int level) { return 1.0f + level * 0.5f; }

        /**
         * Falls by 8 per level from 152 and reaches the floor of 80 at level 10.
         */
        public static int getActiveCooldown(int level) {
            return Math.max(80, 160 - level * 8);
        }

        /**
         * Returns a float although the value is always whole; onUseSkill casts it to int. Level 1
         * gives 60 ticks, level 10 gives 114.
         */
        public static float getDotDuration(int level) { return 60 + (level - 1) * 6; }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            AABB area = player.m_20191_().m_82400_(5.0);
            // The return inside the loop means only the first living entity found in the 5-block
            // box is affected.
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    area, t -> t != player && t.m_6084_())) {
                int poisonDur = (int)getDotDuration(level);
                // The effect goes through EffectHelper with the caster as source, at level-scaled
                // duration and a fixed amplifier of 1.
                EffectHelper.applyEffect(player, e, MobEffects.f_19614_, poisonDur, 1, false, true);
                player.m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                        SoundEvents.f_12432_, SoundSource.PLAYERS, 1.0f, 0.5f);
                inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
                return true;
            }
            // Reached only when no living entity other than the player is in range.
            return false;
        }
    }

    // ( Acid )

    public static class StrongAcidAttackSkill extends Tier2ElementalAttackSkill {
        public StrongAcidAttackSkill() {
            super("strong_acid_attack", "Strong Acid Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/strong_acid_attack.png"),
                    "acid_attack");
        }

        @Override
        protected String getSkillId() {
            return "strong_acid_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.ACID;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isStrongAcidAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setStrongAcidAttackActive(v);
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            // Has no active use; this skill works only through its level formulas and penalty.
            return false;
        }

        /** Durability cost per hit: 10 at level 1, minus 1 per level, never below 2 */
        @Override
        public int getDurabilityPenalty(int level) {
            // Level 5 gives 10 − 4 = 6; from level 9 upward it stays at 2.
            return Math.max(2, 10 - (level - 1));
        }

        /** Proc chance: 20% plus ~1.1% per level */
        public static float getProcChance(int level) { return 0.20f + (level - 1) * (0.10f / 9f); }
    }

    // ( Paralysis )

    public static class EnhancedParalysisAttackSkill extends Tier2ElementalAttackSkill {
        public EnhancedParalysisAttackSkill() {
            super("enhanced_paralysis_attack", "Enhanced Paralysis Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/enhanced_paralysis_attack.png"),
                    "paralysis_attack");
        }

        @Override
        protected String getSkillId() { return "enhanced_paralysis_attack"; }

        @Override
        public DamageElement getElement() { return DamageElement.PARALYSIS; }

        @Override
        protected boolean isActive(PlayerSpiderData d) { return d.isEnhancedParalysisAttackActive(); }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) { d.setEnhancedParalysisAttackActive(v); }

        /**
         * Has no active use.
         */
        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) { return false; }

        /**
         * Proc chance goes from 0.15 at level 1 to 0.35 at level 10.
         */
        public static float getProcChance(int level) { return 0.15f + (level - 1) * (0.20f / 9f); }

        /**
         * Paralysis length in ticks: 10 at level 1, 19 at level 10.
         */
        public static int getParalysisDuration(int level) { return 10 + (level - 1) * 1; }

        /**
         * Fixed to zero at every level, replacing whatever the base class would give; the
         * durability penalty below is zeroed the same way.
         */
        @Override
        public float getRecoilPercent(int level) { return 0f; }

        @Override
        public int getDurabilityPenalty(int level) { return 0; }
    }

    // ( Heavy )

    public static class HeavySuperAttackSkill extends Tier2ElementalAttackSkill {
        public HeavySuperAttackSkill() {
            super("heavy_super_attack", "Heavy Super Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/heavy_super_attack.png"),
                    "heavy_attack");
        }

        @Override
        protected String getSkillId() { return "heavy_super_attack"; }

        @Override
        public DamageElement getElement() { return DamageElement.HEAVY; }

        @Override
        protected boolean isActive(PlayerSpiderData d) { return d.isHeavySuperAttackActive(); }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) { d.setHeavySuperAttackActive(v); }

        /**
         * Has no active use.
         */
        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) { return false; }

        /**
         * Proc chance goes from 0.10 at level 1 to 0.20 at level 10.
         */
        public static float getProcChance(int level) { return 0.10f + (level - 1) * (0.10f / 9f); }

        /** Heavy damage multiplier: 2.0 at level 1, plus ~0.11 per level */
        public static float getHeavyDamageMultiplier(int level) { return 2.0f + (level - 1) * (1.0f / 9f); }
    }

    // ( Terrain )

    public static class TerrainAttackSkill extends Tier2ElementalAttackSkill {
        public TerrainAttackSkill() {
            super("terrain_attack", "Terrain Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/terrain_attack.png"),
                    "earth_attack");
        }

        @Override
        protected String getSkillId() {
            return "terrain_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.EARTH;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isTerrainAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setTerrainAttackActive(v);
        }

        @Override
        public boolean requiresToggle() { return false; }

        @Override
        public int getCooldown(int level) { return getActiveCooldown(level); }

        /**
         * Range is 4 blocks at level 1 and grows by about 0.22 per level; level 5 gives about
         * 4.89.
         */
        public static float getShockwaveRange(int level) {
            return 4 + (level - 1) * (1.0f / 4.5f);
        }

        /**
         * Falls by 6 per level from 114 and reaches the floor of 60 at level 10.
         */
        public static int getActiveCooldown(int level) { return Math.max(60, 120 - level * 6); }

        /** MP cost = perRow dmg (1.8% + 1.8%×level × M) × rows */
        @Override
        public int getActiveMpCost(int level, PlayerSpiderData data) {
            // Null data is costed as zero Magic, giving the minimum cost of 5.
            float magic = data != null ? data.getMagic() : 0f;
            float perRow = magic * (0.018f + level * 0.018f);
            // Rows are the range truncated, counted the same way as in onUseSkill and spawnRow.
            int rows = Math.max(1, (int) getShockwaveRange(level));
            // With Magic 100 at level 5: 10.8 per row × 4 rows = 43.2, rounded to 43.
            return Math.max(5, Math.round(perRow * rows));
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) {
            if (inst.isOnCooldown()) return false;
            // Range is fixed at cast time and passed to every row, so all rows share the same
            // spacing.
            float range = getShockwaveRange(level);

            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11913_, SoundSource.PLAYERS, 0.4f, 0.5f);

            // Rows are scheduled only on a server level; elsewhere nothing spawns, but the use
            // still returns true and grants experience.
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                int rows = Math.max(1, (int) range);
                // Each row of the shockwave fires 3 ticks after the previous one
                for (int r = 0; r < rows; r++) {
                    // Row r fires after r × 3 ticks: 0, 3, 6, 9 for four rows.
                    int delay = r * 3;
                    final int row = r;
                    // The task reads the player's position and look direction when it runs, not at
                    // cast time, so turning or moving during the wave moves the later rows.
                    ShockwaveScheduler.schedule(serverLevel, delay, () -> {
                        spawnRow(serverLevel, player, row, range);
                        damageRow(player, row, range, level);
                    });
                }
            }

            // Experience is granted right away, before any delayed row has fired.
            inst.addExperience(Math.max(1, (int)(getBaseGain() * 0.5f)), player);
            return true;
        }

        private void spawnRow(ServerLevel level, Player player, int row, float maxRange) {
            // The look vector may include pitch, so looking up or down shortens how far forward
            // each row lands.
            Vec3 forward = player.m_20154_().m_82541_();
            // A horizontal vector at right angles to forward, used to spread blocks sideways
            // across each row.
            Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

            int rows = Math.max(1, (int) maxRange);
            // Rows are evenly spaced out to the full range: range 4.89 with 4 rows puts rows at
            // about 1.22, 2.44, 3.67 and 4.89.
            float dist = (row + 1) * (maxRange / rows);
            // Each row is two blocks wider than the last: 1, 3, 5, 7 blocks.
            int w = 1 + row * 2;
            for (int i = 0; i < w; i++) {
                // Centers the row on the forward line at 0.6-block spacing; a width of 3 gives
                // offsets −0.6, 0 and 0.6.
                double offset = (i - (w - 1) / 2.0) * 0.6;
                Vec3 center = player.m_20182_().m_82549_(forward.m_82490_(dist)).m_82549_(right.m_82490_(offset));
                // The coordinates are floored, so a negative coordinate such as -2.5
                // samples column -3, the same column the block is placed in.
                int topY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        (int) Math.floor(center.f_82479_), (int) Math.floor(center.f_82481_)) - 1;
                // About 30% of blocks use the first state and the rest use the second, drawn from
                // the player's random source.
                BlockState state =
                        player.m_217043_().m_188501_() < 0.30f
                                ? Blocks.f_50652_.m_49966_()
                                : Blocks.f_50493_.m_49966_();
                // Spawned two blocks above the top surface block, so the block starts in the air.
                FallingBlockEntity fb = FallingBlockEntity.m_201971_(level,
                        BlockPos.m_274561_(center.f_82479_, topY + 2, center.f_82481_), state);
                // Skipped when the factory returns null, so a row can end up with fewer blocks
                // than its width.
                if (fb != null) {
                    // These two fields are set before the launch velocity, right after spawning.
                    fb.f_31943_ = false;
                    fb.f_31942_ = 1;
                    // Tags the entity in persistent data under "shockwave" so it can be recognized
                    // later.
                    fb.getPersistentData().m_128379_("shockwave", true);
                    // Later rows throw blocks a little faster forward (0.20 for row 0, 0.26 for
                    // row 3), with up to ±0.05 random sideways jitter and 0.45 to 0.65 upward.
                    double speed = 0.20 + row * 0.02;
                    fb.m_20334_(
                            forward.f_82479_ * speed + (Math.random() - 0.5) * 0.1,
                            0.45 + player.m_217043_().m_188500_() * 0.2,
                            forward.f_82481_ * speed + (Math.random() - 0.5) * 0.1);
                    // Mark these as needing velocity sync to client
                    fb.f_19812_ = true;
                    fb.f_19864_ = true;
                }
            }
        }

        private void damageRow(Player player, int row, float maxRange, int level) {
            // Re-reads capability data when the row fires; if it has gone the row spawns blocks
            // but deals no damage.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            // Same per-row formula as getActiveMpCost, so each row costs and deals the same
            // amount.
            float dmg = data.getMagic() * (0.018f + level * 0.018f);
            Vec3 forward = player.m_20154_().m_82541_();
            // The hit box widens with the row, from half-width 1.5 at row 0 to 3.0 at row 3.
            double w = 1.5 + row * 0.5;
            // Uses the same spacing as spawnRow; the divisor matches there because the range is at
            // least 4 for any level of 1 or more.
            double dist = (row + 1) * (maxRange / (int) maxRange);
            Vec3 rowCenter = player.m_20182_().m_82549_(forward.m_82490_(dist));
            // A box around the row center, ±w horizontally and ±1.5 vertically. Neighbouring rows'
            // boxes overlap, so one entity can fall inside several rows.
            AABB area = new AABB(rowCenter, rowCenter).m_82377_(w, 1.5, w);
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    area, t -> t != player && t.m_6084_())) {
                // The lift is applied before the damage, and later rows lift harder: 0.5 for row
                // 0, 0.65 for row 3.
                e.m_5997_(0, 0.5 + row * 0.05, 0);
                e.f_19864_ = true;
                // Damage goes through the earth source from DamageTypeRegistry, attributed to the
                // player.
                e.m_6469_(DamageTypeRegistry.earth(player, null), dmg);
            }
        }
    }

    // ( Divine )
    public static class HolyLightAttackSkill extends Tier2ElementalAttackSkill {
        public HolyLightAttackSkill() {
            super("holy_light_attack", "Holy Light Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/holy_light_attack.png"),
                    "light_attack");
        }

        @Override
        protected String getSkillId() {
            return "holy_light_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.LIGHT;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isHolyLightAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setHolyLightAttackActive(v);
        }

        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) { return false; }

        /**
         * Drops by 2 per level from 38 and reaches the floor of 20 at level 10.
         */
        public static int getInternalCooldown(int level) {
            return Math.max(20, 40 - level * 2);
        }
    }

    // ( Dark )
    public static class BlackAttackSkill extends Tier2ElementalAttackSkill {
        public BlackAttackSkill() {
            super("black_attack", "Black Attack",
                    new ResourceLocation("aldeto", "textures/gui/skills/black_attack.png"),
                    "dark_attack");
        }

        @Override
        protected String getSkillId() {
            return "black_attack";
        }

        @Override
        public DamageElement getElement() {
            return DamageElement.DARK;
        }

        @Override
        protected boolean isActive(PlayerSpiderData d) {
            return d.isBlackAttackActive();
        }

        @Override
        protected void setActive(PlayerSpiderData d, boolean v) {
            d.setBlackAttackActive(v);
        }

        /**
         * Has no active use.
         */
        @Override
        public boolean onUseSkill(Player player, int level, SkillInstance inst) { return false; }

        /**
         * Proc chance goes from 0.20 at level 1 to 0.40 at level 10.
         */
        public static float getProcChance(int level) { return 0.20f + (level - 1) * (0.20f / 9f); }

        /**
         * Blindness length in ticks: 20 at level 1, 38 at level 10.
         */
        public static int getBlindnessDuration(int level) { return 20 + (level - 1) * 2; }
    }
}
