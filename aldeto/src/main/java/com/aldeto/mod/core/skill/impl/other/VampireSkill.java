/*
 * Implements a vampire skill with three modes: drinking blood from the targeted entity, charming a
 * target with an effect, and showing blood stockpile levels. A sub-mode of the drink mode converts
 * a human-type target into a vampire. completeExecution starts each action. For the hold-to-cast
 * drink mode, onHoldTick repeats work every tick and onHoldEnd finishes it. Convert progress lives
 * in two static maps keyed by the casting player's UUID, which executeConvertStart fills,
 * handleConvertOnHoldTick advances and resetConvertGaze clears. Stats, blood stocks and skill
 * state come from PlayerSpiderData through SpiderCapability.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.skillai.VanillaAggressiveGoal;
import com.aldeto.mod.core.entity.skillai.VanillaFollowOwnerGoal;
import com.aldeto.mod.core.entity.skillai.VanillaStayGoal;
import com.aldeto.mod.core.entity.skillai.VanillaWanderGoal;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.logic.effect.BrainwashedHandler;
import com.aldeto.mod.core.logic.effect.EffectHelper;
import com.aldeto.mod.core.logic.effect.EffectSourceManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.skill.impl.leadership.SubordinateData;
import com.aldeto.mod.data.EffectRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.util.LazyOptional;

public class VampireSkill extends Skill {

    /**
     * Mode indices used by completeExecution, isModeUnlocked, getCooldown and getYellowSpCost;
     * they follow the order of the addMode calls in the constructor.
     */
    private static final int MODE_DRINK_BLOOD = 1;
    private static final int MODE_CHARM = 2;
    private static final int MODE_BLOOD_STOCKPILE = 3;
    /**
     * Sub-mode index of "Convert"; sub-mode index 0 is handled as plain drinking in onHoldTick and
     * completeExecution.
     */
    private static final int SUBMODE_CONVERT = 1;

    private static final int DRINK_BLOOD_RANGE = 3;
    private static final int CHARM_RANGE = 10;
    private static final int DRINK_BLOOD_SP_COST = 5;
    private static final int CHARM_SP_COST = 10;
    private static final int DRINK_BLOOD_COOLDOWN = 40;


    private static final int CHARM_COOLDOWN = 120;

    /**
     * Gaze length in ticks; the progress message divides by 20, so 400 ticks is shown as the "20s"
     * goal.
     */
    private static final int CONVERT_GAZE_REQUIRED = 400;
    /**
     * Effect duration passed to EffectHelper.applyEffect; at 20 ticks per second, 1200 matches the
     * "1 minute" message.
     */
    private static final int BRAINWASHED_DURATION = 1200;

    /**
     * Fraction of the damage actually dealt that is given back as healing; 5 damage heals 1.0.
     */
    private static final float BLOOD_HEAL_PERCENT = 0.2f;

    /**
     * Shared by every player: gaze tick count and chosen target per caster UUID. Both entries are
     * written together and removed together by resetConvertGaze.
     */
    private static final Map<UUID, Integer> convertGazeTicks = new HashMap<>();
    private static final Map<UUID, UUID> convertTargetUUIDs = new HashMap<>();

    public VampireSkill() {
        super("vampire", "Vampire",
                new ResourceLocation("aldeto", "textures/gui/skills/vampire.png"),
                SkillType.ACTIVE, false, "Other");

        // Three modes and two sub-modes of the first mode, "Drink" first so it gets sub-mode index
        // 0.
        addMode("Drink Blood");
        addMode("Charm");
        addMode("Blood Stockpile");

        addSubMode(1, "Drink");
        addSubMode(1, "Convert");

    }


    /**
     * Only the drink mode is held, which is why onHoldTick and onHoldEnd ignore every other mode.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == MODE_DRINK_BLOOD;
    }

    /**
     * Drink opens at level 1, Charm at 3 and Blood Stockpile at 5. The level 5 check also gates
     * whether surplus blood is stored when drinking.
     */
    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        return switch (modeIndex) {
            case MODE_DRINK_BLOOD -> level >= 1;
            case MODE_CHARM -> level >= 3;
            case MODE_BLOOD_STOCKPILE -> level >= 5;
            default -> false;
        };
    }


    /**
     * After the base handling, blood capacity is recomputed from the new level, if the player has
     * spider data.
     */
    @Override
    public void onLevelUp(Player player, int oldLevel, int newLevel) {
        super.onLevelUp(player, oldLevel, newLevel);

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            data.updateBloodCapacity(newLevel);
        }
    }


    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isInitialized()) return;

    }


    /**
     * Called while the drink mode is held. It needs initialized data and an enabled skill
     * instance, then dispatches by sub-mode; any other sub-mode index does nothing.
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex != MODE_DRINK_BLOOD) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isInitialized()) return;

        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null || !instance.isEnabled()) return;

        int subMode = instance.getSubModeIndex();

        if (subMode == 0) {
            handleDrinkBloodOnHoldTick(player, data, instance);
        } else if (subMode == SUBMODE_CONVERT) {
            handleConvertOnHoldTick(player, data, instance);
        }
    }

    /**
     * Repeating drink while held: the look line runs from the eye position out to the player's
     * entity reach, and the first matching entity is taken. Unlike executeDrinkBlood, this path
     * spends no SP, does not restart channeling and gives 5 experience instead of 10.
     */
    private void handleDrinkBloodOnHoldTick(Player player, PlayerSpiderData data, SkillInstance instance) {
        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                entity -> !entity.m_5833_() && entity.m_6087_() && entity.m_6084_() && entity != player,
                range * range
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // The value from m_20280_ is compared with range squared times 1.5; with a reach of 3
            // the limit is 13.5.
            if (player.m_20280_(target) > range * range * 1.5) {
                player.m_5661_(Component.m_237113_("Target out of range!"), true);
                return;
            }

            // Blood is drawn once per second while holding
            if (player.f_19797_ % 20 != 0) return;

            // Damage scales with the caster's attack: attack 50 gives a raw 5.
            float rawDamage = data.getAttack() / 10f;

            float actualDamage = applyDamageAndGetActual(target, player, rawDamage);
            if (actualDamage <= 0) {
                player.m_5661_(Component.m_237113_("Failed to draw blood."), true);
                return;
            }

            boolean isHuman = isHumanBloodTarget(target);
            // Blood equals the rounded damage actually dealt; human targets give 80 %, so 5 damage
            // yields 5 from a monster and 4 from a human.
            int bloodGain = Math.round(actualDamage);
            if (isHuman) {
                bloodGain = Math.round(actualDamage * 0.8f);
            }

            int currentFood = player.m_36324_().m_38702_();
            int maxFood = data.getMaxSPRed();
            // Blood first refills the food value up to getMaxSPRed, and only the rest can be
            // stockpiled. Example: gain 4, food 18 of 20 gives 2 food and 2 surplus.
            int foodToAdd = Math.min(bloodGain, maxFood - currentFood);
            int stockpileGain = bloodGain - foodToAdd;

            if (foodToAdd > 0) {
                player.m_36324_().m_38707_(foodToAdd, 0.0f);
            }

            // Surplus blood is kept only once Blood Stockpile is unlocked (level 5); below that it
            // is dropped.
            if (stockpileGain > 0 && isModeUnlocked(MODE_BLOOD_STOCKPILE, instance.getLevel())) {
                if (isHuman) {
                    data.addHumanBlood(stockpileGain);
                } else {
                    data.addMonsterBlood(stockpileGain);
                }
            }

            // Only human blood updates the last-drink tick, using the player's own tick counter.
            if (isHuman) {
                data.setLastHumanBloodDrinkTick(player.f_19797_);
            }

            // Healing uses the float amount, while the message truncates it, so a heal of 0.8
            // shows as "+0 HP".
            float healAmount = actualDamage * BLOOD_HEAL_PERCENT;
            player.m_5634_(healAmount);

            String bloodType = isHuman ? "Human" : "Monster";
            player.m_5661_(
                    Component.m_237113_("Drank " + bloodType + " blood (+" + bloodGain + ", +" + (int)healAmount + " HP)"),
                    true
            );

            instance.addExperience(5, player);
        } else {
            player.m_5661_(Component.m_237113_("No target in melee range."), true);
        }
    }

    /**
     * Advances the convert gaze each held tick. Any miss, out-of-range hit or non-human target
     * clears this caster's gaze entries, so the 400 ticks must be continuous on one valid target.
     */
    private void handleConvertOnHoldTick(Player player, PlayerSpiderData data, SkillInstance instance) {
        UUID playerUUID = player.m_20148_();
        UUID currentTargetUUID = convertTargetUUIDs.get(playerUUID);

        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                entity -> !entity.m_5833_() && entity.m_6087_() && entity.m_6084_() && entity != player,
                range * range
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            if (player.m_20280_(target) > range * range * 1.5) {
                resetConvertGaze(playerUUID);
                player.m_5661_(Component.m_237113_("Target out of range!"), true);
                return;
            }

            if (!isConvertTarget(target)) {
                resetConvertGaze(playerUUID);
                player.m_5661_(Component.m_237113_("Target is not a valid human!"), true);
                return;
            }

            UUID targetUUID = target.m_20148_();

            // Looking at a different target restarts the gaze
            if (!targetUUID.equals(currentTargetUUID)) {
                convertGazeTicks.put(playerUUID, 0);
                convertTargetUUIDs.put(playerUUID, targetUUID);
            }

            // A missing count starts at 0, so the first counted tick stores 1; after 399 ticks the
            // message shows 19s, since 399 / 20 is 19.
            int gazeTicks = convertGazeTicks.getOrDefault(playerUUID, 0) + 1;
            convertGazeTicks.put(playerUUID, gazeTicks);

            int seconds = gazeTicks / 20;
            player.m_5661_(Component.m_237113_("Converting... " + seconds + "s / 20s"), true);

            // Reaching the goal only announces readiness; the conversion itself happens in
            // handleConvertOnHoldEnd when the hold is released.
            if (gazeTicks >= CONVERT_GAZE_REQUIRED) {
                player.m_5661_(Component.m_237113_("Ready! Release to convert."), true);
            }
        } else {
            // No entity on the look line also clears progress; the message appears only while
            // channeling is active.
            resetConvertGaze(playerUUID);
            if (instance.isChannelingActive()) {
                player.m_5661_(Component.m_237113_("Convert: target lost."), true);
            }
        }
    }

    /**
     * A target is human if it is a villager not yet converted (race id "human", or no villager
     * data), an initialized player of human race, or a AldetoMob whose race id is exactly "human".
     * isHumanBloodTarget uses the same rules, except that it counts every villager.
     */
    private boolean isConvertTarget(LivingEntity target) {
        if (target instanceof Villager villager) {
            // After a conversion the villager's race is "vampire", so it is no target again.
            return VillagerCapability.get(villager).map(v -> "human".equals(v.getRaceId())).orElse(true);
        }

        if (target instanceof Player playerTarget) {
            PlayerSpiderData targetData = SpiderCapability.get(playerTarget);
            return targetData != null && targetData.isInitialized() && targetData.isHumanRace();
        }

        if (target instanceof AldetoMob aldetoMob) {
            return "human".equals(aldetoMob.getMobRaceId());
        }

        return false;
    }

    /**
     * Removes both map entries for the caster, so stale targets or counts never carry into the
     * next attempt.
     */
    private void resetConvertGaze(UUID playerUUID) {
        convertGazeTicks.remove(playerUUID);
        convertTargetUUIDs.remove(playerUUID);
    }

    /**
     * Runs on release of the drink mode. Convert is resolved first and channeling is cleared
     * afterwards, for both sub-modes.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex != MODE_DRINK_BLOOD) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null || !data.isInitialized()) return;

        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null || !instance.isEnabled()) return;

        int subMode = instance.getSubModeIndex();

        if (subMode == SUBMODE_CONVERT) {
            handleConvertOnHoldEnd(player, data, instance);
        }

        // Cleared after the convert handling so that channeling does not outlive the hold,
        // whatever the convert outcome was.
        instance.clearChanneling();
    }

    /**
     * Converts only if at least 400 gaze ticks were recorded for a stored target UUID. The target
     * is looked up again and rechecked, because it may have moved or already been converted. Every
     * outcome clears the gaze state.
     */
    private void handleConvertOnHoldEnd(Player player, PlayerSpiderData data, SkillInstance instance) {
        UUID playerUUID = player.m_20148_();

        Integer gazeTicks = convertGazeTicks.get(playerUUID);
        UUID targetUUID = convertTargetUUIDs.get(playerUUID);

        if (gazeTicks == null || gazeTicks < CONVERT_GAZE_REQUIRED || targetUUID == null) {
            player.m_5661_(Component.m_237113_("Convert cancelled - gaze incomplete."), true);
            resetConvertGaze(playerUUID);
            return;
        }

        LivingEntity target = findTargetByUUID(player, targetUUID);
        if (target == null || !isConvertTarget(target)) {
            player.m_5661_(Component.m_237113_("Convert cancelled - target lost."), true);
            resetConvertGaze(playerUUID);
            return;
        }

        // The cast relies on the earlier early return in onHoldEnd having rejected the other side;
        // on this path the player is handled as a ServerPlayer.
        executeConvertToVampire((ServerPlayer) player, data, instance.getLevel(), instance, target);
        resetConvertGaze(playerUUID);
    }

    /**
     * Searches living entities in the player's box grown by 20 in each direction and returns the
     * first with the UUID, or null. A target that left that box cancels the conversion.
     */
    private LivingEntity findTargetByUUID(Player player, UUID targetUUID) {
        if (player.m_9236_().f_46443_) return null;

        return player.m_9236_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(20.0),
                entity -> entity.m_20148_().equals(targetUUID)
        ).stream().findFirst().orElse(null);
    }


    /**
     * Entry point for casting. It needs a ServerPlayer with initialized data, then routes by mode
     * and sub-mode. Unknown combinations return false.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player.m_9236_().f_46443_) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        PlayerSpiderData data = SpiderCapability.get(serverPlayer);
        if (data == null || !data.isInitialized()) return false;

        int level = instance.getLevel();
        int subMode = instance.getSubModeIndex();

        if (modeIndex == MODE_DRINK_BLOOD) {
            if (subMode == 0) {
                return executeDrinkBlood(serverPlayer, data, level, instance);
            } else if (subMode == SUBMODE_CONVERT) {
                return executeConvertStart(serverPlayer, data, level, instance);
            }
        } else if (modeIndex == MODE_CHARM) {
            return executeCharm(serverPlayer, data, level, instance);
        } else if (modeIndex == MODE_BLOOD_STOCKPILE) {
            return executeBloodStockpile(serverPlayer, data);
        }

        return false;
    }

    /**
     * Begins a convert: the target must pass isConvertTarget before SP is spent. Then the target
     * is stored with a zero gaze count and channeling starts, so the hold ticks that follow can
     * count up.
     */
    private boolean executeConvertStart(ServerPlayer player, PlayerSpiderData data, int level, SkillInstance instance) {
        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                entity -> !entity.m_5833_() && entity.m_6087_() && entity.m_6084_() && entity != player,
                range * range
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            if (!isConvertTarget(target)) {
                player.m_5661_(Component.m_237113_("Target is not a valid human!"), true);
                return false;
            }

            // Convert start is charged at the drink mode's cost, DRINK_BLOOD_SP_COST (5).
            if (!consumeResources(player, instance, MODE_DRINK_BLOOD)) {
                player.m_5661_(Component.m_237113_("Not enough SP Yellow!"), true);
                return false;
            }

            convertTargetUUIDs.put(player.m_20148_(), target.m_20148_());
            convertGazeTicks.put(player.m_20148_(), 0);
            instance.startChanneling(MODE_DRINK_BLOOD);

            player.m_5661_(Component.m_237113_("Hold to convert... 20s gaze required."), true);
            return true;
        }

        player.m_5661_(Component.m_237113_("No target in melee range."), true);
        return false;
    }


    /**
     * First, paid drink on cast; the same blood split as the hold path, but it also starts
     * channeling so the hold ticks continue draining.
     */
    private boolean executeDrinkBlood(ServerPlayer player, PlayerSpiderData data, int level, SkillInstance instance) {
        double range = player.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                entity -> !entity.m_5833_() && entity.m_6087_() && entity.m_6084_() && entity != player,
                range * range
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            // SP is spent before damage is tried, so a hit that draws no blood still costs SP and
            // returns false.
            if (!consumeResources(player, instance, MODE_DRINK_BLOOD)) {
                player.m_5661_(Component.m_237113_("Not enough SP Yellow!"), true);
                return false;
            }

            float rawDamage = data.getAttack() / 10f;

            float actualDamage = applyDamageAndGetActual(target, player, rawDamage);

            if (actualDamage <= 0) {
                player.m_5661_(Component.m_237113_("Failed to draw blood."), true);
                return false;
            }

            boolean isHuman = isHumanBloodTarget(target);
            int bloodGain = Math.round(actualDamage);
            if (isHuman) {
                bloodGain = Math.round(actualDamage * 0.8f);
            }

            int currentFood = player.m_36324_().m_38702_();
            int maxFood = data.getMaxSPRed();
            int foodToAdd = Math.min(bloodGain, maxFood - currentFood);
            int stockpileGain = bloodGain - foodToAdd;

            if (foodToAdd > 0) {
                player.m_36324_().m_38707_(foodToAdd, 0.0f);
            }

            if (stockpileGain > 0 && isModeUnlocked(MODE_BLOOD_STOCKPILE, level)) {
                if (isHuman) {
                    data.addHumanBlood(stockpileGain);
                } else {
                    data.addMonsterBlood(stockpileGain);
                }
            }

            if (isHuman) {
                data.setLastHumanBloodDrinkTick(player.f_19797_);
            }

            float healAmount = actualDamage * BLOOD_HEAL_PERCENT;
            player.m_5634_(healAmount);

            String bloodType = isHuman ? "Human" : "Monster";
            player.m_5661_(
                    Component.m_237113_("Drank " + bloodType + " blood (+" + bloodGain + ", +" + (int)healAmount + " HP)"),
                    true
            );

            instance.addExperience(10, player);
            // Channeling starts only after a successful first draw; a failed cast never enters the
            // hold loop.
            instance.startChanneling(MODE_DRINK_BLOOD);

            return true;
        }

        player.m_5661_(Component.m_237113_("No target in melee range."), true);
        return false;
    }


    /**
     * Charm: fixed 10-block look range. A hit costs SP, then a random roll against a fail chance
     * decides whether the brainwashed effect is applied.
     */
    private boolean executeCharm(ServerPlayer player, PlayerSpiderData data, int level, SkillInstance instance) {
        double range = CHARM_RANGE;
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0f);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult hitResult = ProjectileUtil.m_37287_(
                player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                entity -> !entity.m_5833_() && entity.m_6087_() && entity.m_6084_() && entity != player,
                range * range
        );

        if (hitResult != null && hitResult.m_82443_() instanceof LivingEntity target) {
            if (!consumeResources(player, instance, MODE_CHARM)) {
                player.m_5661_(Component.m_237113_("Not enough SP Yellow!"), true);
                return false;
            }

            int playerMagic = data.getMagic();

            // Only AldetoMob targets have a resistance stat; any other target keeps 0.
            float targetResistance = 0;
            if (target instanceof AldetoMob aldetoMob) {
                targetResistance = aldetoMob.getStatResistance();
            }

            // The more wounded the target, the higher the resistance that can be overcome
            float hpRatio = target.m_21223_() / Math.max(1.0f, target.m_21233_());
            float maxAllowedResistance;
            // The allowed resistance goes from 0.1×magic at full hpRatio to 2×magic at 0.01 or
            // below. In between, t uses the drop below the maximum over maximum minus 1. For
            // example, magic 100, maximum 20 and current 10 give t≈0.526 and about 110.
            if (hpRatio >= 1.0f) {
                maxAllowedResistance = playerMagic * 0.1f;
            } else if (hpRatio <= 0.01f) {
                maxAllowedResistance = playerMagic * 2.0f;
            } else {
                float t = (target.m_21233_() - target.m_21223_()) / (target.m_21233_() - 1.0f);
                maxAllowedResistance = playerMagic * (0.1f + (2.0f - 0.1f) * t);
            }

            float failChance = 0f;
            // Fail chance is (resistance − half the allowed value) / (1.5 × allowed), clamped to
            // 0..1. For example, resistance 80 against 110 gives about 0.15. Resistance below half
            // the allowed value never fails. Non-AldetoMob targets have resistance 0, so they
            // never fail. With magic 0 the chance stays 0.
            if (maxAllowedResistance > 0) {
                failChance = Math.max(0, Math.min(1.0f,
                        (targetResistance - maxAllowedResistance * 0.5f) / (maxAllowedResistance * 1.5f)));
            }

            // A new Random each cast; nextFloat is in 0..1, so a failChance of 1 always fails and
            // 0 never does.
            Random random = new Random();
            if (random.nextFloat() < failChance) {
                player.m_5661_(Component.m_237113_("Charm failed! Target resisted."), true);
                // A resisted charm still returns true with 5 experience, so the attempt counts as
                // executed after the SP was spent.
                instance.addExperience(5, player);
                return true;
            }

            // The player is recorded as the effect source before the effect is applied and
            // BrainwashedHandler is notified.
            EffectSourceManager.setSource(target, EffectRegistry.BRAINWASHED.get(), player);

            EffectHelper.applyEffect(
                    player,
                    target,
                    EffectRegistry.BRAINWASHED.get(),
                    BRAINWASHED_DURATION,
                    0,
                    false,
                    false,
                    true
            );

            BrainwashedHandler.onApplied(target, player);

            player.m_5661_(
                    Component.m_237113_("Target is brainwashed for 1 minute!"),
                    true
            );

            instance.addExperience(15, player);
            return true;
        }

        player.m_5661_(Component.m_237113_("No target in range."), true);
        return false;
    }


    /**
     * Status only; it changes nothing and returns true.
     */
    private boolean executeBloodStockpile(ServerPlayer player, PlayerSpiderData data) {
        int monster = data.getMonsterBloodStockpile();
        int human = data.getHumanBloodStockpile();
        int maxMonster = data.getMaxMonsterBlood();
        int maxHuman = data.getMaxHumanBlood();

        String status;
        // Human blood takes precedence for the status: any human blood shows "Human", else any
        // monster blood shows "Monster", and only when both are zero is Blight Blood reported.
        if (human > 0) {
            status = "\u00a7aSustained (Human blood)";
        } else if (monster > 0) {
            status = "\u00a7eSustained (Monster blood)";
        } else {
            status = "\u00a7cBlight Blood active (-20% stats)";
        }

        player.m_5661_(
                Component.m_237113_("\u00a78[Blood] \u00a7fMonster: \u00a7e" + monster + "/" + maxMonster +
                        " \u00a7f| Human: \u00a7d" + human + "/" + maxHuman +
                        " \u00a7f| " + status),
                true
        );

        return true;
    }


    /**
     * Applies the conversion by the target's type, first match wins: Player, then AldetoMob, then
     * Villager. Every success adds the same RaceGrowth delta to the target's stats, increments the
     * caster's convert count and gives 50 experience; other types fail.
     */
    private boolean executeConvertToVampire(ServerPlayer player, PlayerSpiderData data, int level, SkillInstance instance, LivingEntity target) {
        if (target == null || !target.m_6084_()) {
            player.m_5661_(Component.m_237113_("Target is no longer valid."), true);
            return false;
        }

        // One delta is computed per conversion and shared by all three branches.
        RaceGrowth.StatDelta delta = RaceGrowth.getDelta1(VampireEvolution.VAMPIRE, "", false);

        // A player target needs initialized spider data; it gets the vampire evolution, skill
        // level 1, the stat delta and the caster as owner.
        if (target instanceof Player targetPlayer) {
            ServerPlayer targetServerPlayer = (ServerPlayer) targetPlayer;
            PlayerSpiderData targetData = SpiderCapability.get(targetServerPlayer);

            if (targetData == null || !targetData.isInitialized()) {
                player.m_5661_(Component.m_237113_("Target data not found."), true);
                return false;
            }

            targetData.setCurrentEvolution(VampireEvolution.VAMPIRE);

            targetData.addSkill("vampire", 1);

            // Each stat is set to its current value plus the delta, so converting the same data
            // twice would add the delta twice.
            targetData.setMaxHP(targetData.getRawMaxHP() + delta.hp());
            targetData.setMaxMP(targetData.getRawMaxMP() + delta.mp());
            targetData.setMaxSPYellow(targetData.getMaxSPYellow() + delta.spY());
            targetData.setMaxSPRed(targetData.getMaxSPRed() + delta.spR());
            targetData.setAttack(targetData.getRawAttack() + delta.atk());
            targetData.setDefense(targetData.getRawDefense() + delta.def());
            targetData.setMagic(targetData.getRawMagic() + delta.mag());
            targetData.setResistance(targetData.getRawResistance() + delta.res());
            targetData.setSpeed(targetData.getRawSpeed() + delta.spd());

            targetData.setOwnerUUID(player.m_20148_());

            // The target's data is marked dirty after all changes, once, rather than per setter.
            SpiderCapability.markDirty(targetServerPlayer);

            player.m_5661_(
                    Component.m_237113_("Converted " + targetPlayer.m_7755_().getString() + " into a vampire!"),
                    true
            );

            data.incrementVampireConvertCount();

            instance.addExperience(50, player);
            return true;
        }

        // An AldetoMob gets vampire race, evolution, three skills and a title, and the delta on
        // its raw stats. Its attributes are applied last, after skills are validated.
        if (target instanceof AldetoMob aldetoMob) {
            aldetoMob.setMobSkill("vampire", 1);
            aldetoMob.setMobSkill("hp_auto_recovery", 1);
            aldetoMob.setMobSkill("night_vision", 1);
            aldetoMob.setEvolutionId("vampire");
            aldetoMob.setRaceId("vampire");

            aldetoMob.setRawHP(aldetoMob.getRawHP() + delta.hp());
            aldetoMob.setRawMP(aldetoMob.getRawMP() + delta.mp());
            aldetoMob.setRawSPYellow(aldetoMob.getRawSPYellow() + delta.spY());
            aldetoMob.setRawSPRed(aldetoMob.getRawSPRed() + delta.spR());
            aldetoMob.setRawAttack(aldetoMob.getRawAttack() + delta.atk());
            aldetoMob.setRawDefense(aldetoMob.getRawDefense() + delta.def());
            aldetoMob.setRawMagic(aldetoMob.getRawMagic() + delta.mag());
            aldetoMob.setRawResistance(aldetoMob.getRawResistance() + delta.res());
            aldetoMob.setRawSpeed(aldetoMob.getRawSpeed() + delta.spd());

            // Ownership is set both through LeadershipManager and SubordinateData, and the state
            // is set to FOLLOW, for mobs.
            LeadershipManager.setVanillaOwner(target, player);

            if (target instanceof Mob mob) {
                // Drop hostile targeting so the converted mob no longer attacks its new owner
                Set<WrappedGoal> goals = mob.f_21346_.m_148105_();
                // The goal set is copied to an array first, so removing goals does not modify the
                // set while it is being walked.
                for (WrappedGoal wrapped : goals.toArray(new WrappedGoal[0])) {
                    if (wrapped.m_26015_() instanceof NearestAttackableTargetGoal
                            || wrapped.m_26015_() instanceof HurtByTargetGoal) {
                        mob.f_21346_.m_25363_(wrapped.m_26015_());
                    }
                }

                // Follow, stay, wander and aggressive goals are added at priorities 1 to 4, in
                // that order.
                mob.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(mob, 1.2, 3.0f));
                mob.f_21345_.m_25352_(2, new VanillaStayGoal(mob));
                mob.f_21345_.m_25352_(3, new VanillaWanderGoal(mob, 1.0));
                mob.f_21345_.m_25352_(4, new VanillaAggressiveGoal(mob, 10.0));

                SubordinateData.setOwner(mob, player.m_20148_());
                LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
            }

            aldetoMob.getMobTitles().add("Vampire");
            AldetoMobGrowthHelper.validateMobSkills(aldetoMob);
            AldetoMobGrowthHelper.applyAttributes(aldetoMob);

            data.incrementVampireConvertCount();

            player.m_5661_(
                    Component.m_237113_("Converted " + target.m_7755_().getString() + " into a vampire!"),
                    true
            );
            instance.addExperience(50, player);
            return true;
        }

        // A villager needs villager capability data; isPresent and a null check both guard it.
        // Setting race "vampire" makes isConvertTarget reject it afterwards.
        if (target instanceof Villager villager) {
            LazyOptional<VillagerCapability.VillagerData> villagerDataOpt = VillagerCapability.get(villager);
            if (!villagerDataOpt.isPresent()) {
                player.m_5661_(Component.m_237113_("Cannot convert this villager."), true);
                return false;
            }

            VillagerCapability.VillagerData villagerData = villagerDataOpt.orElse(null);
            if (villagerData == null) {
                player.m_5661_(Component.m_237113_("Cannot convert this villager."), true);
                return false;
            }

            villagerData.setRaceId("vampire");

            villagerData.addSkill("vampire", 1);
            villagerData.addSkill("hp_auto_recovery", 1);
            villagerData.addSkill("night_vision", 1);

            villagerData.addTitle("Vampire");

            villagerData.setMaxHP(villagerData.getMaxHP() + delta.hp());
            villagerData.setMaxMP(villagerData.getMaxMP() + delta.mp());
            villagerData.setSpYellow(villagerData.getSpYellow() + delta.spY());
            villagerData.setSpRed(villagerData.getSpRed() + delta.spR());
            villagerData.setAttack(villagerData.getAttack() + delta.atk());
            villagerData.setDefense(villagerData.getDefense() + delta.def());
            villagerData.setMagic(villagerData.getMagic() + delta.mag());
            villagerData.setResistance(villagerData.getResistance() + delta.res());
            villagerData.setSpeed(villagerData.getSpeed() + delta.spd());

            // Villagers receive the same owner, state and four goals as mobs, but their existing
            // target goals are left in place.
            LeadershipManager.setVanillaOwner(villager, player);
            SubordinateData.setOwner(villager, player.m_20148_());
            LeadershipManager.setState(villager, LeadershipManager.SubordinateState.FOLLOW);
            villager.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(villager, 1.2, 3.0f));
            villager.f_21345_.m_25352_(2, new VanillaStayGoal(villager));
            villager.f_21345_.m_25352_(3, new VanillaWanderGoal(villager, 1.0));
            villager.f_21345_.m_25352_(4, new VanillaAggressiveGoal(villager, 10.0));

            // Sync follows all stat and skill changes, so the villager's attributes reflect the
            // added delta.
            VillagerCapability.syncAttributes(villager);

            data.incrementVampireConvertCount();

            // Custom names are used when present; otherwise the message says "Villager".
            String targetName = villager.m_8077_() ? villager.m_7770_().getString() : "Villager";
            player.m_5661_(
                    Component.m_237113_("Converted " + targetName + " into a vampire!"),
                    true
            );
            instance.addExperience(50, player);
            return true;
        }

        // Reached for living entities that are neither Player, AldetoMob nor Villager; nothing is
        // changed.
        player.m_5661_(Component.m_237113_("Cannot convert this target."), true);
        return false;
    }


    /**
     * Decides 80 % blood and the last-human-drink update; any Villager counts here, even one
     * already converted.
     */
    private boolean isHumanBloodTarget(LivingEntity target) {
        if (target instanceof Villager) {
            return true;
        }
        if (target instanceof Player playerTarget) {
            PlayerSpiderData targetData = SpiderCapability.get(playerTarget);
            return targetData != null && targetData.isInitialized() && targetData.isHumanRace();
        }
        if (target instanceof AldetoMob aldetoMob) {
            return "human".equals(aldetoMob.getMobRaceId());
        }
        return false;
    }

    /**
     * Measures the damage actually dealt as the drop in m_21223_ around the damage call, never
     * below 0. It is capped at m_21233_, so resisted or cancelled damage yields 0, which the
     * callers treat as "Failed to draw blood".
     */
    private float applyDamageAndGetActual(LivingEntity target, Player player, float rawDamage) {
        float before = target.m_21223_();
        target.m_6469_(player.m_269291_().m_269075_(player), rawDamage);
        float after = target.m_21223_();

        float actual = Math.max(0f, before - after);

        return Math.min(actual, target.m_21233_());
    }


    @Override
    public String getDescription() {
        return "Become a vampire. Drink blood from targets, charm enemies into temporary subordinates, and manage blood stockpile.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Mode 1 - Drink Blood: Hold to drain blood from target in melee range",
                "  \u2022 Actual damage dealt becomes blood gain",
                "  \u2022 Monster blood: 100% damage, Human blood: 80% damage",
                "  \u2022 Heals 20% of damage taken",
                "",
                "Mode 2 - Charm: Attempt to brainwash target within 10 blocks",
                "  \u2022 Fail chance based on your Magic vs target Resistance + target HP",
                "  \u2022 On success: target becomes your subordinate for 1 minute",
                "",
                "Mode 3 - Blood Stockpile: View current blood levels and Blight Blood status",
                "",
                "Blight Blood: -20% all stats when both blood stocks are empty"
        );
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    /**
     * The mode-free cooldown is 0; per-mode cooldowns come from the overload below.
     */
    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            // Drink cooldown falls by one tick per level, with a floor of 20; level 10 gives 30.
            // Blood Stockpile has no cooldown.
            case MODE_DRINK_BLOOD -> Math.max(20, DRINK_BLOOD_COOLDOWN - level);
            case MODE_CHARM -> CHARM_COOLDOWN;
            default -> 0;
        };
    }

    /**
     * Default yellow SP cost, equal to the drink cost; the mode-aware overload gives Charm 10 and
     * Blood Stockpile 0.
     */
    @Override
    public int getYellowSpCost() {
        return 5;
    }

    @Override
    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        return switch (modeIndex) {
            case MODE_DRINK_BLOOD -> DRINK_BLOOD_SP_COST;
            case MODE_CHARM -> CHARM_SP_COST;
            default -> 0;
        };
    }

    /**
     * Levels above 5 add nothing to mode unlocks, but still lower the drink cooldown.
     */
    @Override
    public int getMaxLevel() {
        return 10;
    }
}
