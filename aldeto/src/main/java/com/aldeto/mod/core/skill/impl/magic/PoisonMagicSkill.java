/*
 * Implements a six-mode poison spell for a player. execute first checks prerequisite skills and
 * the per-mode cooldown, then hands off to the base class and starts magic charging on the server.
 * completeExecution later spends MP, dispatches on the mode index to one of six private effect
 * builders, and on success starts that mode's cooldown and awards experience. Three modes launch
 * PoisonBallProjectile instances, one strikes the entity under the crosshair, one spawns an
 * AreaEffectCloud, and one gives a resistance effect to the caster or a ray-picked target. Modes
 * 2, 4 and 6 scale their poison by the charged damage divided by getBaseDamageForCharge, and
 * onTick derives Healing Magic from level 10.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.SoundRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/**
 * Poison Magic Skill (Magic) - 毒魔术
 * Modes:
 *   1 - Poison Touch (毒触)
 *   2 - Poison Shot (毒弹), Level 2+
 *   3 - Poison Resist (毒耐), Self/Target, Level 3+
 *   4 - Poison Fog (毒雾), Level 6+
 *   5 - Paralysis Shot (麻痹弹), Level 7+
 *   6 - Deadly Poison Shot (致死毒弹), Level 9+
 * At LV10 derives Healing Magic; Poison Magic is kept.
 * Requires: magic_power_operation OR precise_magic_power_operation, plus magic_power_perception OR detection
 * (height_of_occultism satisfies both)
 */
public class PoisonMagicSkill extends Skill {

    /**
     * Registers the skill id, display name, icon and category, then the modes; the switches in
     * this class number these modes 1 to 6 in the order they are added. Mode 3 gets two sub modes,
     * and resolveTarget treats sub mode index 0, the first one added, as Self and any other index
     * as Target.
     */
    public PoisonMagicSkill() {
        super("poison_magic", "Poison Magic",
                new ResourceLocation("aldeto", "textures/gui/skills/poison_magic.png"),
                SkillType.ACTIVE, false, "Magic");
        addMode("Poison Touch");
        addMode("Poison Shot");
        addMode("Poison Resist");
        addMode("Poison Fog");
        addMode("Paralysis Shot");
        addMode("Deadly Poison Shot");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Without capability data neither the prerequisites nor the cooldown can be checked, so
        // the cast is refused outright.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Prerequisite check: need magic_power_operation OR precise_magic_power_operation, plus magic_power_perception OR detection
        boolean hasOperation = data.getSkillInstance("magic_power_operation") != null
                || data.getSkillInstance("precise_magic_power_operation") != null
                || data.hasSkill("height_of_occultism");
        // Holding height_of_occultism sets both flags, so it alone passes the check; the other ids
        // count only when a skill instance for them is found.
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null
                || data.getSkillInstance("detection") != null
                || data.hasSkill("height_of_occultism");

        // Both checks run before super.execute, so a refused cast starts nothing and leaves no
        // charge behind.
        if (!hasOperation || !hasPerception) {
            player.m_5661_(Component.m_237113_("Poison Magic requires active Magic Power Operation and Magic Perception!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // Check cooldown
        SkillInstance thisInstance = data.getSkillInstance("poison_magic");
        // The cooldown is read from the instance stored under this skill's id in the player data,
        // not from the instance argument, and it is tracked per mode, so one mode cooling down
        // does not block the others.
        if (thisInstance != null && thisInstance.isOnCooldown(modeIndex)) {
            player.m_5661_(Component.m_237113_("Poison Magic is on cooldown!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        boolean result = super.execute(player, instance, modeIndex);
        // Charging starts only when the base class accepted the cast and the player is a
        // ServerPlayer; modes 2, 4 and 6 later read the result back through getChargedTotalDamage.
        if (result && player instanceof ServerPlayer serverPlayer) {
            // 允许后续右键加蓄能
            startMagicCharge(serverPlayer, instance, modeIndex);
        }
        return result;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Unknown mode indexes fall through to true, and completeExecution then returns false for
        // them because its switch has no matching case.
        return switch (modeIndex) {
            case 1 -> true; // Poison Touch - Level 1
            case 2 -> level >= 2; // Poison Shot - Level 2
            case 3 -> level >= 3; // Poison Resist - Level 3
            case 4 -> level >= 6; // Poison Fog - Level 6
            case 5 -> level >= 7; // Paralysis Shot - Level 7
            case 6 -> level >= 9; // Deadly Poison Shot - Level 9
            default -> true;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Values are in ticks, twenty per second; Poison Touch and unknown modes have no casting
        // time.
        return switch (modeIndex) {
            case 1 -> 0;  // Poison Touch - instant
            case 2 -> 10; // Poison Shot
            case 3 -> 15; // Poison Resist
            case 4 -> 20; // Poison Fog
            case 5 -> 15; // Paralysis Shot
            case 6 -> 25; // Deadly Poison Shot
            default -> 0;
        };
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        // The sub mode does not change casting time, so both Poison Resist targets take 15 ticks.
        return getCastingTime(modeIndex, level);
    }

    @Override
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) {
        return 2; // Instant cast: completes after 2 ticks (~0.1 second)
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldowns are in ticks and are started by completeExecution only after a mode succeeds;
        // unknown modes get 20.
        return switch (modeIndex) {
            case 1 -> 15; // Poison Touch
            case 2 -> 30; // Poison Shot
            case 3 -> 60; // Poison Resist
            case 4 -> 80; // Poison Fog
            case 5 -> 50; // Paralysis Shot
            case 6 -> 60; // Deadly Poison Shot
            default -> 20;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Mode 3 (Poison Resist): cost scales with level
        if (modeIndex == 3) {
            // A null instance counts as level 1, giving a cost of 5, and level 3 gives 15;
            // Math.max keeps the cost at least 1 if a level of zero or below reaches here.
            int level = instance != null ? instance.getLevel() : 1;
            return Math.max(1, 5 * level);
        }
        return switch (modeIndex) {
            case 1 -> 3;  // Poison Touch
            case 2 -> 6;  // Poison Shot
            case 3 -> 5;  // Poison Resist (fallback)
            case 4 -> 10; // Poison Fog
            case 5 -> 8;  // Paralysis Shot
            case 6 -> 14; // Deadly Poison Shot
            default -> 3;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public int getBaseCost() { return 400; }

    /**
     * Also the base of the per-cast experience in completeExecution, round(8 × (1 + mode × 0.25)),
     * which gives 10 for mode 1 and 20 for mode 6.
     */
    @Override
    public float getBaseGain() { return 8.0f; }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 1.1f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // The modes spawn entities and change health, so only the server side proceeds; a null
        // player or a client-side level yields false.
        if (player == null || player.m_9236_().m_5776_()) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // MP is spent before the mode runs, so a mode that then fails, such as Poison Resist
        // without a target, keeps the MP spent but starts no cooldown and gives no experience.
        if (!super.consumeResources(player, instance, modeIndex)) {
            return false;
        }

        Level level = player.m_9236_();
        // A missing instance is treated as level 1 in every formula below.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        // The magic stat is passed to every mode, but only Poison Touch reads it.
        int magic = data.getMagic();

        boolean success = switch (modeIndex) {
            case 1 -> executePoisonTouch(player, data, skillLevel, magic, instance);
            case 2 -> executePoisonShot(player, level, skillLevel, magic, instance);
            case 3 -> executePoisonResist(player, instance, level, skillLevel);
            case 4 -> executePoisonFog(player, level, skillLevel, magic, instance);
            case 5 -> executeParalysisShot(player, level, skillLevel, magic, instance);
            case 6 -> executeDeadlyPoisonShot(player, level, skillLevel, magic, instance);
            default -> false;
        };

        if (success) {
            // The cooldown is keyed by mode, matching the per-mode check in execute.
            instance.startCooldown(getCooldown(modeIndex, skillLevel), modeIndex);
            // Example: mode 4 gives round(8 × 2) = 16, which becomes round(17.6) = 18 when the
            // title bonus applies.
            int gainExp = applyTitleBonus(Math.round(getBaseGain() * (1.0f + modeIndex * 0.25f)), player);
            if (instance != null) {
                instance.addExperience(gainExp, player);
            }
            player.m_5661_(Component.m_237113_("Poison Magic: " + getModeName(modeIndex) + "! (+" + gainExp + " EXP)")
                    .m_130940_(ChatFormatting.GREEN), true);
        }

        return success;
    }

    // ===== Mode 1: Poison Touch (毒触) =====
    private boolean executePoisonTouch(Player player, PlayerSpiderData data, int skillLevel, int magic, SkillInstance instance) {
        // The touch range is 70% of the entity reach attribute, so a reach of 3 blocks gives a
        // 2.1-block ray.
        double reach = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        double range = reach * 0.7;
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        // The box is built from the player's bounding box and the view ray scaled to range, which
        // bounds the entities the ray test looks at.
        AABB searchBox = player.m_20191_()
                .m_82369_(viewVec.m_82490_(range))
                .m_82400_(1.0);

        EntityHitResult hitResult = ProjectileUtil.m_37304_(
                player.m_9236_(),
                player,
                eyePos,
                endPos,
                searchBox,
                entity -> !entity.m_5833_() && entity.m_6087_()
        );

        // Only a living entity takes the hit and the poison; any other result skips the damage,
        // the effect and the sound.
        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // Deal melee damage + apply poison via encoded effect system
            float attack = data.getAttack();
            // Example: attack 100 gives 100 / 10 × 0.3 = 3 damage.
            float directDamage = (attack / 10.0f) * 0.3f;
            target.m_6469_(player.m_269291_().m_269075_(player), directDamage);

            if (target.m_6084_()) {
                // Poison = 2%-8% of Magic/10 (always, even at level 1)
                float poisonPercent = 0.02f + 0.06f * ((skillLevel - 1) / 9.0f); // 2%-8%
                // Example at level 1 with magic 500: the percent is 0.02, giving 500 × 0.02 / 10 =
                // 1.0 and then 0.05 per tick for round(4.5 × 20) = 90 ticks; at level 10 the
                // percent reaches 0.08.
                float poisonTotalDmg = (magic * poisonPercent) / 10.0f; // per second
                float poisonDps = poisonTotalDmg / 20.0f; // per tick
                int effectDuration = Math.round((4.0f + 0.5f * skillLevel) * 20); // 4s + 0.5s/level

                // The per-tick damage travels as the raw bits of the float so that an int can
                // carry it; Float.intBitsToFloat on the same int gives the value back.
                int encoded = Float.floatToIntBits(poisonDps);
                // The player is registered as the source of this effect on the target just before
                // the effect is applied.
                EffectSourceManager.setSource(target, EffectRegistry.SPIDER_POISON.get(), player);
                EffectHelper.applyEffectWithEncodedDamage(player, target, EffectRegistry.SPIDER_POISON.get(), effectDuration, encoded);
            }

            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundRegistry.SPIDER_BITE.get(), SoundSource.PLAYERS, 1.0f, 1.2f);
            return true;
        }
        return true;
    }

    // ===== Mode 2: Poison Shot (毒弹) =====
    private boolean executePoisonShot(Player player, Level level, int skillLevel, int magic, SkillInstance instance) {
        // Charge does not scale the impact damage; only the poison per tick is scaled.
        float baseDamage = 8.0f + skillLevel * 1.5f;
        float poisonDPS = (1.0f + (skillLevel * 0.3f)) / 20.0f; // per tick

        // 应用蓄能
        float charged = instance != null ? instance.getChargedTotalDamage() : 0;
        if (charged > 0) {
            float baseCharge = getBaseDamageForCharge(instance, 2);
            if (baseCharge > 0) {
                // Example at level 4: the charge base is 8 + 6 = 14, and with 28 charged the ratio
                // is 2, so poison goes from (1 + 1.2) / 20 = 0.11 to 0.22 per tick; a charge below
                // the base gives a ratio under 1 and weakens it.
                float ratio = charged / baseCharge;
                poisonDPS *= ratio;
            }
        }

        int poisonDuration = 100; // 5 seconds
        float speed = 1.5f;

        // Mode 5 passes false, 0 and 0.0f in the three slots that receive true, poisonDuration and
        // poisonDPS here, and it passes true and its paralysis duration twice in the last three
        // slots.
        PoisonBallProjectile projectile = new PoisonBallProjectile(level, player, baseDamage, true, poisonDuration, poisonDPS, false, 0, 0);
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f);
        // The projectile spawns half a block ahead of the eyes and is launched along the look
        // vector at speed 1.5; the Paralysis and Deadly shots use 1.5 with 0.2 and 1.8 with 0.15
        // in the same places.
        projectile.m_146884_(eye.m_82549_(look.m_82490_(0.5)));
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, speed, 0.3f);

        level.m_7967_(projectile);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12553_, SoundSource.PLAYERS, 1.0f, 1.2f);
        return true;
    }

    // ===== Mode 3: Poison Resist (毒耐) =====
    private boolean executePoisonResist(Player player, SkillInstance instance, Level level, int skillLevel) {
        // The sub mode comes from the instance, so with a null instance the cast targets the
        // caster.
        int subModeIndex = instance != null ? instance.getSubModeIndex() : 0;

        LivingEntity target = resolveTarget(player, subModeIndex, level);
        if (target == null) {
            player.m_5661_(Component.m_237113_("No target found!")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        // Example at level 3: 600 + 600 = 1200 ticks (60 s) with amplifier 2; the amplifier is one
        // below the level, so level 1 gives 0.
        int duration = 600 + skillLevel * 200; // 30s + 10s/level
        int amplifier = skillLevel - 1;
        target.m_7292_(new MobEffectInstance(EffectRegistry.POISON_RESIST.get(), duration, amplifier, false, false));

        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 1.5f);
        return true;
    }

    // ===== Mode 4: Poison Fog (毒雾) =====
    private boolean executePoisonFog(Player player, Level level, int skillLevel, int magic, SkillInstance instance) {
        // Example at level 6: radius 7 blocks, duration 200 + 300 = 500 ticks, and 2.8 damage per
        // second or 0.14 per tick; getBaseDamageForCharge also returns 2.8 for mode 4, so a charge
        // of 5.6 doubles this to 0.28.
        float radius = 4.0f + skillLevel * 0.5f;
        int duration = 200 + skillLevel * 50; // 10s + 2.5s/level
        float damagePerSecond = 1.0f + (skillLevel * 0.3f);
        float damagePerTick = damagePerSecond / 20.0f;

        // 应用蓄能
        float charged = instance != null ? instance.getChargedTotalDamage() : 0;
        if (charged > 0) {
            float baseCharge = getBaseDamageForCharge(instance, 4);
            if (baseCharge > 0) {
                float ratio = charged / baseCharge;
                damagePerTick *= ratio;
            }
        }

        AreaEffectCloud cloud = new AreaEffectCloud(level, player.m_20185_(), player.m_20186_(), player.m_20189_());
        cloud.m_19712_(radius);
        cloud.m_19732_(0.0f);
        cloud.m_19738_(0.0f);
        cloud.m_19734_(duration);
        cloud.m_19740_(0);
        cloud.m_19714_(0x7FFF00FF); // Fixed cloud color

        // Add poison effect with encoded per-tick damage
        int encoded = Float.floatToIntBits(damagePerTick);
        // Unlike Poison Touch, the encoded damage goes straight into the amplifier slot of the
        // MobEffectInstance that the cloud holds, and it has the same duration as the cloud.
        cloud.m_19716_(new MobEffectInstance(EffectRegistry.SPIDER_POISON.get(), duration, encoded, false, false, true));
        cloud.m_19718_(player);

        level.m_7967_(cloud);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    // ===== Mode 5: Paralysis Shot (麻痹弹) =====
    private boolean executeParalysisShot(Player player, Level level, int skillLevel, int magic, SkillInstance instance) {
        // Example at level 7: 12 impact damage and 40 + 70 = 110 ticks of paralysis; this mode
        // never reads the charged value, and getBaseDamageForCharge returns 0 for it.
        float baseDamage = 5.0f + skillLevel;
        int paralysisDuration = 40 + skillLevel * 10; // 2s + 0.5s/level

        PoisonBallProjectile projectile = new PoisonBallProjectile(level, player, baseDamage, false, 0, 0.0f, true, paralysisDuration, paralysisDuration);
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f);
        projectile.m_146884_(eye.m_82549_(look.m_82490_(0.5)));
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.5f, 0.2f);

        level.m_7967_(projectile);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12553_, SoundSource.PLAYERS, 1.0f, 1.0f);
        return true;
    }

    // ===== Mode 6: Deadly Poison Shot (致死毒弹) =====
    private boolean executeDeadlyPoisonShot(Player player, Level level, int skillLevel, int magic, SkillInstance instance) {
        // Example at level 9: impact 18 + 27 = 45, and poison (2 + 4.5) / 20 = 0.325 per tick for
        // 120 + 180 = 300 ticks; charge scales only the poison, dividing by 45.
        float baseDamage = 18.0f + skillLevel * 3;
        float poisonDPS = (2.0f + (skillLevel * 0.5f)) / 20.0f; // per tick

        // 应用蓄能
        float charged = instance != null ? instance.getChargedTotalDamage() : 0;
        if (charged > 0) {
            float baseCharge = getBaseDamageForCharge(instance, 6);
            if (baseCharge > 0) {
                float ratio = charged / baseCharge;
                poisonDPS *= ratio;
            }
        }

        int poisonDuration = 120 + skillLevel * 20; // 6s + 1s/level

        PoisonBallProjectile projectile = new PoisonBallProjectile(level, player, baseDamage, true, poisonDuration, poisonDPS, false, 0, 0);
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20252_(1.0f);
        projectile.m_146884_(eye.m_82549_(look.m_82490_(0.5)));
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 1.8f, 0.15f);

        level.m_7967_(projectile);

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12553_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    // ===== Derivation (LV10+ -> Healing Magic) =====

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Derivation runs on the server only.
        if (player.m_9236_().f_46443_) return;

        // The level compared here is the argument, not the stored instance's level; the instance
        // lookup only confirms that the player holds this skill.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("poison_magic");
            if (instance == null) return;

            // LV10+: derive Healing Magic; poison_magic is kept
            if (level >= 10 && !data.hasSkill("healing_magic")) {
                // The hasSkill check stops deriveSkill from being called again on later ticks once
                // Healing Magic is held.
                SkillManager.deriveSkill(player, data, instance, "healing_magic");
            }
        });
    }

    // ===== Helpers =====

    private LivingEntity resolveTarget(Player player, int subModeIndex, Level level) {
        // Index 0 is the first sub mode added, Self; any other index runs the ray search below.
        if (subModeIndex == 0) {
            return player; // Self
        }

        Vec3 eye = player.m_20299_(1.0F);
        Vec3 look = player.m_20252_(1.0F);
        // The ray reaches 5 blocks from the eyes, and the search box spans its two ends, grown by
        // one block to catch entities near the line.
        Vec3 end = eye.m_82549_(look.m_82490_(5.0));
        AABB searchBox = new AABB(eye, end).m_82400_(1.0);

        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity entity : level.m_6443_(Entity.class, searchBox,
                e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each candidate's box is grown by 0.3 before the ray test, so narrow misses still
            // count; the closest hit point wins, and null comes back when nothing is hit.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eye, end);
            if (hit.isPresent()) {
                double dist = eye.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = (LivingEntity) entity;
                }
            }
        }

        return closest;
    }

    /**
     * This must stay in step with the addMode order in the constructor, because it names the mode
     * in the success message.
     */
    private String getModeName(int modeIndex) {
        return switch (modeIndex) {
            case 1 -> "Poison Touch";
            case 2 -> "Poison Shot";
            case 3 -> "Poison Resist";
            case 4 -> "Poison Fog";
            case 5 -> "Paralysis Shot";
            case 6 -> "Deadly Poison Shot";
            default -> "Unknown";
        };
    }

    /**
     * Example: 16 base experience becomes round(17.6) = 18 with the title; without player data the
     * base comes back unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return baseExp;

        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) {
            bonus += 0.10f;
        }

        return Math.round(baseExp * bonus);
    }

    @Override
    public String getDescription() {
        return "Poison magic skill with 6 modes: touch, projectile, resist, fog, paralysis, and deadly shot.";
    }

    @Override
    public List<String> getBehavior() {
        // Player-facing help text; its numbers are kept by hand and are not computed from the
        // methods above.
        return List.of(
                "Poison magic skill with 6 modes",
                "  Requires: Magic Power Operation + Magic Perception (or Detection)",
                "",
                "Mode 1 - Poison Touch: Instant melee poison strike",
                "  MP Cost: 3",
                "  Damage: (Attack/10) * 30%",
                "  Poison: 2%-8% of Magic/10 per tick, 4s + 0.5s/level",
                "  Cooldown: 15 ticks",
                "",
                "Mode 2 - Poison Shot: Poison projectile",
                "  MP Cost: 6",
                "  Casting time: 10 ticks",
                "  Damage: (8 + level * 1.5)",
                "  Poison DOT: (1 + level * 0.3) per second for 5s",
                "  Cooldown: 30 ticks",
                "  Level required: 2",
                "",
                "Mode 3 - Poison Resist: Self/Target buff",
                "  MP Cost: 5 * level (scales by level)",
                "  Casting time: 15 ticks",
                "  Effect: PoisonResist for 30s + 10s/level",
                "  Reduction: maxHealth * (level / 200) — stacks additively with poison_resistance skill",
                "  Cooldown: 60 ticks",
                "  Level required: 3",
                "",
                "Mode 4 - Poison Fog: Area poison cloud",
                "  MP Cost: 10",
                "  Casting time: 20 ticks",
                "  Radius: 4 + 0.5/level blocks",
                "  Duration: 10s + 0.5s/level",
                "  Damage: (1 + level * 0.3) per second",
                "  Cooldown: 80 ticks",
                "  Level required: 6",
                "",
                "Mode 5 - Paralysis Shot: Paralysis projectile",
                "  MP Cost: 8",
                "  Casting time: 15 ticks",
                "  Damage: (5 + level) (PARALYSIS element)",
                "  Paralysis: 2s + 0.5s/level",
                "  Cooldown: 50 ticks",
                "  Level required: 7",
                "",
                "Mode 6 - Deadly Poison Shot: Enhanced poison projectile",
                "  MP Cost: 14",
                "  Casting time: 25 ticks",
                "  Damage: (18 + level * 3)",
                "  Poison DOT: (2 + level * 0.5) per second for 6s + 1s/level",
                "  Cooldown: 60 ticks",
                "  Level required: 9",
                "",
                "LV10: Derives Healing Magic (Poison Magic kept)",
                "",
                "Charge System (requires Magic Power Operation or Precise):",
                "  • Hold right-click with empty hands after casting to pour MP for bonus damage",
                "  • Tier 1: 1% Magic/sec, 10% Magic max cap",
                "  • Tier 2: Configurable rate, Level x 10% x Magic max cap",
                "  • Out of MP: charge stops and damage is finalized immediately",
                "",
                "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }

    @Override
    public boolean supportsCharging() {
        // Works together with getBaseDamageForCharge and getBaseMpCostForCharge below.
        return true;
    }

    @Override
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) {
        // These are the divisors that the mode methods use to turn charged damage into a ratio:
        // modes 2 and 6 use their impact formulas and mode 4 uses the fog's per-second damage. Any
        // other mode returns 0, which the mode methods skip, so no scaling happens.
        int level = instance != null ? instance.getLevel() : 1;
        return switch (modeIndex) {
            case 2 -> 8.0f + level * 1.5f; // poison_shot base
            case 4 -> 1.0f + level * 0.3f; // poison_fog base
            case 6 -> 18.0f + level * 3.0f; // deadly_poison_shot base
            default -> 0.0f;
        };
    }

    @Override
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) {
        // The charge MP base is the normal cast cost, so for Poison Resist it also scales with
        // level.
        return getMpCost(instance, modeIndex);
    }
}
