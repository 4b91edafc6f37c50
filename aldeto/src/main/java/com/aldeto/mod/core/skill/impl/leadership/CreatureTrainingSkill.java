/*
 * Implements an active leadership skill with three modes that bind a looked-at living entity to
 * the activating player under a contract. Activation picks an entity within five blocks of the
 * player's eyes, refuses bosses and humans, then sends other players an accept/reject offer (or
 * makes a forced roll) and gives mobs an immediate MP-paid roll. Each successful roll calls
 * formContract, which records an owner on a player, rebuilds a custom mob as GenericAldetoMob,
 * tames a tamable animal, or rewires a plain mob's goal selectors, and then grants skill
 * experience. calculateSuccessChance feeds every roll, and onPlayerAccepted and onPlayerForced are
 * static entry points for a player's later response.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.client.gui.leadership.ContractStatusScreen;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.skillai.VanillaAggressiveGoal;
import com.aldeto.mod.core.entity.skillai.VanillaFollowOwnerGoal;
import com.aldeto.mod.core.entity.skillai.VanillaStayGoal;
import com.aldeto.mod.core.entity.skillai.VanillaWanderGoal;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.ExpManager;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.ContractAcceptPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenContractStatusPacket;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.registries.ForgeRegistries;

public class CreatureTrainingSkill extends Skill {

    /**
     * Mode indices compared with the modeIndex passed to onActivate and getCooldown; any other
     * value gets the default cooldown and does nothing on activation.
     */
    public static final int MODE_TRAIN = 1;
    public static final int MODE_FORCE = 2;
    public static final int MODE_STATUS = 3;

    /** 信任阈值：信任值达到此值的自愿契约 AldetoMob 才可能反抗 */
    public static final int TRUST_THRESHOLD_WILLING = 30;

    /**
     * Exact registry names refused by isBoss, checked before its description-id substring tests.
     */
    private static final Set<String> BOSS_REGISTRY_NAMES = Set.of(
            "aldeto:earth_dragon_araba"
    );

    /**
     * Modes are registered in the order Train, Force, Status.
     */
    public CreatureTrainingSkill() {
        super("creature_training", "Creature Training",
                new ResourceLocation("aldeto", "textures/gui/skills/creature_training.png"),
                SkillType.ACTIVE, false, "Leadership");
        addMode("Train");
        addMode("Force");
        addMode("Status");
    }

    @Override
    public String getDescription() {
        return "Form contracts with living entities. Willing contracts allow rebellion; forced contracts strip free will.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Train mode: Look at a target and activate to attempt a willing contract.",
                "Player targets receive an accept/reject GUI. Mob targets are contracted directly.",
                "Force mode: Bypasses acceptance. Higher MP cost on failure.",
                "Status mode: Shows nearby contracted mobs and players.",
                "Success chance is based on threat comparison, target HP, trust, and skill level.",
                "MP cost equals the target's threat value.",
                "Cannot contract bosses (Dragon, Wither, Warden)."
        );
    }

    @Override public float getBaseExp() { return 60.0f; }
    @Override public float getGrowthRate() { return 1.3f; }
    @Override public float getDifficultyModifier() { return 1.1f; }
    @Override public float getTypeModifier() { return 1.1f; }
    /**
     * At level 10 the cooldown formula gives 100 - 50 = 50, still above its floor of 40.
     */
    @Override public int getMaxLevel() { return 10; }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Status mode has no cooldown; every other index gets 100 minus 5 per level, never below
        // 40, so level 4 gives 80 and the floor only applies from level 12 up.
        return switch (modeIndex) {
            case MODE_STATUS -> 0;
            default -> Math.max(40, 100 - level * 5);
        };
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
    }

    @Override
    public void onActivate(Player player, int modeIndex) {
        // Each branch acts only when f_46443_ on the player's level is false; status additionally
        // needs a ServerPlayer so the packet has an addressee.
        switch (modeIndex) {
            case MODE_TRAIN -> {
                if (!player.m_9236_().f_46443_) handleTrainMode(player, false);
            }
            case MODE_FORCE -> {
                if (!player.m_9236_().f_46443_) handleTrainMode(player, true);
            }
            case MODE_STATUS -> {
                if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp)
                    NetworkManager.sendToPlayer(sp, new OpenContractStatusPacket());
            }
        }
    }

    /**
     * 判断是否为不可契约的 Boss。
     */
    private static boolean isBoss(LivingEntity target) {
        // A registry-name match wins first; otherwise the description id is tested by substring,
        // so any type whose id merely contains one of the four words is also refused.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (key != null && BOSS_REGISTRY_NAMES.contains(key.toString())) return true;
        String descId = target.m_6095_().m_20675_();
        return descId.contains("ender_dragon") || descId.contains("wither")
                || descId.contains("warden") || descId.contains("iron_golem");
    }

    /**
     * 判断目标是否为人类种族（村民、人类种族的玩家或人类种族的 AldetoMob）。
     */
    private static boolean isHuman(LivingEntity target) {
        // Villagers are always human, players only through their spider data, and AldetoMobs only
        // by race id "human"; everything else is not.
        if (target instanceof Villager) return true;
        if (target instanceof Player player) {
            // A player without spider data, or with uninitialized data, counts as not human.
            return SpiderCapability.getSpiderData(player).filter(d -> d.isInitialized() && d.isHumanRace()).isPresent();
        }
        if (target instanceof AldetoMob km) {
            return "human".equals(km.getMobRaceId());
        }
        return false;
    }

    /**
     * Validation runs target, boss, human, then ownership, all before any MP is spent. A player
     * looking at themselves skips the other-player branch and continues to handleMobTarget like
     * any mob.
     */
    private void handleTrainMode(Player player, boolean isForced) {
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        SkillInstance instance = getSkillInstance(player);
        if (instance == null) return;
        int level = instance.getLevel();

        // The pick segment runs from the eye position 5 blocks along the look vector, the search
        // box is the player's box stretched by that vector and grown by 1, and the final 5 * 5
        // pairs with the 5-block segment as a squared distance limit.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(
                player, player.m_146892_(),
                player.m_146892_().m_82549_(player.m_20252_(1.0f).m_82490_(5.0)),
                player.m_20191_().m_82369_(player.m_20252_(1.0f).m_82490_(5.0)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_(),
                5 * 5
        );

        // A miss or a non-living hit only sends a message; nothing is charged and no cooldown
        // logic here is touched.
        if (entityHit == null || !(entityHit.m_82443_() instanceof LivingEntity target)) {
            serverPlayer.m_5661_(
                    Component.m_237113_("No target. Look at a living entity."), true);
            return;
        }

        if (isBoss(target)) {
            serverPlayer.m_5661_(
                    Component.m_237113_("This entity is too powerful to contract."), true);
            return;
        }

        if (isHuman(target)) {
            serverPlayer.m_5661_(
                    Component.m_237113_("Humans cannot be contracted."), true);
            return;
        }

        // 目标是其他玩家
        if (target instanceof Player targetPlayer && !targetPlayer.equals(player)) {
            // 检查目标是否已经被契约了
            if (targetPlayer instanceof ServerPlayer targetServer) {
                PlayerSpiderData targetData = SpiderCapability.get(targetServer);
                // An already-owned player is rejected with a message that depends on whether the
                // trainer is the owner.
                if (targetData != null && targetData.getOwnerUUID() != null) {
                    if (targetData.isOwnedBy(player)) {
                        serverPlayer.m_5661_(
                                Component.m_237113_("This player is already contracted to you."), true);
                    } else {
                        serverPlayer.m_5661_(
                                Component.m_237113_("This player is already contracted to another player."), true);
                    }
                    return;
                }
            }
            // Forced mode on a player skips the offer and goes through handleMobTarget, so MP is
            // charged and the roll happens at once.
            if (isForced) {
                // 强制模式：跳过对方的接受，直接尝试契约
                handleMobTarget(serverPlayer, target, level, true);
            } else {
                handlePlayerTarget(serverPlayer, targetPlayer, level);
            }
            return;
        }

        // 目标是 Mob
        handleMobTarget(serverPlayer, target, level, isForced);
    }

    /**
     * Player offers charge MP and compute the success chance now; the chance travels inside
     * ContractAcceptPacket for the target's reply.
     */
    private void handlePlayerTarget(ServerPlayer trainer, Player target, int skillLevel) {
        if (!(target instanceof ServerPlayer targetServer)) return;

        // 检查目标是否已经被其他玩家契约
        PlayerSpiderData targetData = SpiderCapability.get(targetServer);
        if (targetData != null && targetData.getOwnerUUID() != null) {
            trainer.m_5661_(
                    Component.m_237113_("This player is already contracted."), true);
            return;
        }

        // Cost is the truncated threat with a minimum of 1: threat 0.7 costs 1, threat 12.9 costs
        // 12.
        float targetThreat = ExpManager.getThreat(target);
        int mpCost = Math.max(1, (int) targetThreat);
        PlayerSpiderData trainerData = SpiderCapability.getSpiderData(trainer).orElse(null);
        if (trainerData == null) return;
        if (trainerData.getMP() < mpCost) {
            trainer.m_5661_(
                    Component.m_237113_("Not enough MP! Need " + mpCost + " MP."), true);
            return;
        }
        // MP is taken before the offer is sent, and nothing here returns it if the offer is
        // refused.
        trainerData.consumeMP(mpCost);

        float successChance = calculateSuccessChance(trainer, target, skillLevel);

        // 发送契约接受/拒绝包给目标
        NetworkManager.sendToPlayer(targetServer, new ContractAcceptPacket(
                trainer.m_20148_(), trainer.m_7755_().getString(), successChance));

        trainer.m_5661_(
                Component.m_237113_("Contract offer sent to " + target.m_7755_().getString()
                        + ". (" + mpCost + " MP consumed)"), true);
    }

    /**
     * Ownership is checked first through tamable ownership, then through LeadershipManager, so
     * already-owned entities cost no MP.
     */
    private void handleMobTarget(ServerPlayer trainer, LivingEntity target, int skillLevel, boolean isForced) {
        if (target instanceof TamableAnimal tameable) {
            // A tamable that is tamed but not by this trainer belongs to someone else.
            if (tameable.m_21824_() && !tameable.m_21830_(trainer)) {
                trainer.m_5661_(
                        Component.m_237113_("This entity is already contracted to another player."), true);
                return;
            }
            if (tameable.m_21830_(trainer)) {
                trainer.m_5661_(
                        Component.m_237113_("This entity is already contracted to you."), true);
                return;
            }
        }

        // LeadershipManager tracks ownership for non-tamable mobs; a subordinate of this trainer
        // is reported as already yours.
        if (LeadershipManager.isSubordinate(target, trainer)) {
            trainer.m_5661_(
                    Component.m_237113_("This entity is already contracted to you."), true);
            return;
        }
        // Any other vanilla subordinate is reported as belonging to another player.
        if (LeadershipManager.isVanillaSubordinate(target)) {
            trainer.m_5661_(
                    Component.m_237113_("This entity is already contracted to another player."), true);
            return;
        }

        float targetThreat = ExpManager.getThreat(target);
        int mpCost = Math.max(1, (int) targetThreat);

        PlayerSpiderData trainerData = SpiderCapability.getSpiderData(trainer).orElse(null);
        if (trainerData == null) return;

        if (trainerData.getMP() < mpCost) {
            trainer.m_5661_(
                    Component.m_237113_("Not enough MP! Need " + mpCost + " MP."), true);
            return;
        }
        trainerData.consumeMP(mpCost);

        // The roll is uniform in [0, 100) and succeeds when below the chance: a chance of 0 never
        // succeeds, and the 95 cap leaves at least a 5% failure.
        float successChance = calculateSuccessChance(trainer, target, skillLevel);
        Random random = new Random();
        float roll = random.nextFloat() * 100.0f;

        // Success picks a willing or forced contract from isForced; both award the same
        // experience.
        if (roll < successChance && !isForced) {
            formContract(trainer, target, false);
            awardContractExp(trainer);
        } else if (roll < successChance) {
            formContract(trainer, target, true);
            awardContractExp(trainer);
        } else {
            // Failure keeps the MP already consumed and plays a sound at the trainer's position.
            trainer.m_5661_(
                    Component.m_237113_(String.format("Training failed! (%.0f%% chance, %d MP consumed). Level up or weaken the target.", successChance, mpCost)),
                    true);
            trainer.m_9236_().m_6263_(null, trainer.m_20185_(), trainer.m_20186_(), trainer.m_20189_(),
                    SoundEvents.f_12507_, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    /**
     * 玩家接受契约后的回调。
     */
    public static void onPlayerAccepted(ServerPlayer trainer, ServerPlayer target) {
        // Records the trainer as owner; sync is called whether or not the target's data was found,
        // then both sides get a message and the trainer gets experience.
        PlayerSpiderData targetData = SpiderCapability.get(target);
        if (targetData != null) {
            targetData.setOwnerUUID(trainer.m_20148_());
        }
        SpiderCapability.sync(target);

        String name = target.m_7755_().getString();
        trainer.m_5661_(
                Component.m_237113_("Contract formed with " + name + "!"), true);
        trainer.m_9236_().m_6263_(null, trainer.m_20185_(), trainer.m_20186_(), trainer.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.0f);
        target.m_5661_(
                Component.m_237113_("You have accepted the contract with " + trainer.m_7755_().getString() + "."), false);

        awardContractExp(trainer);
    }

    /**
     * 对玩家尝试强制契约。
     */
    public static void onPlayerForced(ServerPlayer trainer, ServerPlayer target, int skillLevel) {
        // Unlike handleMobTarget, this path checks no MP and charges none.
        handleMobTargetStatic(trainer, target, skillLevel, true);
    }

    /**
     * Only player ownership is rechecked; a successful roll always forms a forced contract.
     */
    private static void handleMobTargetStatic(ServerPlayer trainer, LivingEntity target, int skillLevel, boolean isForced) {
        if (target instanceof ServerPlayer targetServer) {
            PlayerSpiderData targetData = SpiderCapability.get(targetServer);
            if (targetData != null && targetData.getOwnerUUID() != null) {
                trainer.m_5661_(
                        Component.m_237113_("This player is already contracted."), true);
                return;
            }
        }

        float successChance = calculateSuccessChance(trainer, target, skillLevel);
        Random random = new Random();
        float roll = random.nextFloat() * 100.0f;

        if (roll < successChance) {
            formContract(trainer, target, true);
            awardContractExp(trainer);
        } else {
            trainer.m_5661_(
                    Component.m_237113_(String.format("Forced contract failed! (%.0f%% chance).", successChance)),
                    true);
            trainer.m_9236_().m_6263_(null, trainer.m_20185_(), trainer.m_20186_(), trainer.m_20189_(),
                    SoundEvents.f_12507_, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    /**
     * Branch order matters: a non-generic AldetoMob is replaced before the tamable test, so any
     * AldetoMob reaching the tamable branch is already a GenericAldetoMob.
     */
    private static void formContract(ServerPlayer trainer, LivingEntity target, boolean forced) {
        String sourceName = target.m_7755_().getString();

        // A player contract only stores the owner UUID and syncs it; the player's AI is untouched.
        if (target instanceof ServerPlayer playerTarget) {
            // 玩家→玩家契约：设置 ownerUUID
            PlayerSpiderData targetData = SpiderCapability.get(playerTarget);
            if (targetData != null) {
                targetData.setOwnerUUID(trainer.m_20148_());
            }
            SpiderCapability.sync(playerTarget);
        } else if (target instanceof AldetoMob aldetoMob
                && !(target instanceof GenericAldetoMob)) {
            // 替换 AI：把目标转换成 GenericAldetoMob
            GenericAldetoMob converted = GenericAldetoMob.fromExisting(
                    aldetoMob, trainer, target.m_9236_());
            // When m_8077_ holds for the original, its name is copied to the replacement with
            // m_20340_ set to true.
            if (target.m_8077_()) {
                converted.m_6593_(Component.m_237113_(sourceName));
                converted.m_20340_(true);
            }
            // Forced contracts zero trust and forbid rebellion; willing ones allow rebellion only
            // at trust of 30 or more, so 30 can rebel and 29 cannot.
            if (forced) {
                converted.setTrustedValue(0);
                converted.setForcedContract(true);
                converted.setCanRebel(false);
            } else {
                converted.setForcedContract(false);
                converted.setCanRebel(converted.getTrustedValue() >= TRUST_THRESHOLD_WILLING);
            }
            // The replacement is added to the level before the original is removed, and the early
            // return skips the shared message and sound below.
            target.m_9236_().m_7967_(converted);
            target.m_146870_();
            return;
        } else if (target instanceof TamableAnimal tameable) {
            // Taming gives tamable animals an owner; the same trust rules as the replacement case
            // apply if the animal is also an AldetoMob.
            tameable.m_21828_(trainer);
            if (target instanceof AldetoMob km) {
                if (forced) {
                    km.setTrustedValue(0);
                    km.setForcedContract(true);
                    km.setCanRebel(false);
                } else {
                    km.setForcedContract(false);
                    km.setCanRebel(km.getTrustedValue() >= TRUST_THRESHOLD_WILLING);
                }
            }
        } else if (target instanceof Mob mob) {
            // Plain mobs get an owner in LeadershipManager, lose their current target and stop
            // their current navigation before their goals are rewritten.
            LeadershipManager.setVanillaOwner(mob, trainer);
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            // 通过反射找到目标选择器中的 goal 集合，移除主动攻击与反击目标
            try {
                // Takes the first Set-typed field of GoalSelector that is non-empty on the mob's
                // f_21346_ selector as the goal set; an empty set leaves goalsField null and
                // nothing is removed.
                Field goalsField = null;
                for (Field f : GoalSelector.class.getDeclaredFields()) {
                    if (f.getType() == Set.class) {
                        f.setAccessible(true);
                        Object val = f.get(mob.f_21346_);
                        if (val instanceof Set<?> set && !set.isEmpty()) {
                            goalsField = f;
                            break;
                        }
                    }
                }
                if (goalsField != null) {
                    @SuppressWarnings("unchecked")
                    Set<WrappedGoal> goals = (Set<WrappedGoal>) goalsField.get(mob.f_21346_);
                    // Drops every wrapper around a nearest-attackable or hurt-by target goal so
                    // the mob stops picking targets on its own.
                    goals.removeIf(g -> g.m_26015_() instanceof NearestAttackableTargetGoal
                            || g.m_26015_() instanceof HurtByTargetGoal);
                }
            } catch (Exception ignored) {}
            // Calls m_8041_ on matching wrappers from m_148105_ of the same selector, a pass that
            // runs whether or not the reflection succeeded.
            for (var g : mob.f_21346_.m_148105_()) {
                if (g.m_26015_() instanceof NearestAttackableTargetGoal
                        || g.m_26015_() instanceof HurtByTargetGoal) {
                    g.m_8041_();
                }
            }
            // 注入自定义目标 AI
            mob.f_21345_.m_25352_(1, new VanillaFollowOwnerGoal(mob, 1.2, 3.0f));
            // Follow, stay, wander and aggressive skill goals go into f_21345_ at priorities 1 to
            // 4, where lower numbers take precedence.
            mob.f_21345_.m_25352_(2, new VanillaStayGoal(mob));
            mob.f_21345_.m_25352_(3, new VanillaWanderGoal(mob, 1.0));
            mob.f_21345_.m_25352_(4, new VanillaAggressiveGoal(mob, 10.0));
            // 默认状态：跟随
            LeadershipManager.setState(mob, LeadershipManager.SubordinateState.FOLLOW);
        }

        // Forced and willing contracts differ only in message text, sound event, category and
        // pitch.
        if (forced) {
            trainer.m_5661_(
                    Component.m_237113_("Forced contract with " + sourceName + "! They have lost their free will."),
                    true);
            trainer.m_9236_().m_6263_(null, trainer.m_20185_(), trainer.m_20186_(), trainer.m_20189_(),
                    SoundEvents.f_12557_, SoundSource.HOSTILE, 0.5f, 0.8f);
        } else {
            trainer.m_5661_(
                    Component.m_237113_("Contract formed with " + sourceName + "!"), true);
            trainer.m_9236_().m_6263_(null, trainer.m_20185_(), trainer.m_20186_(), trainer.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.0f);
        }
    }

    /**
     * Experience goes only to a trainer who holds a creature_training instance.
     */
    private static void awardContractExp(ServerPlayer trainer) {
        SkillInstance instance = SpiderCapability.getSpiderData(trainer)
                .map(data -> data.getSkillInstance("creature_training"))
                .orElse(null);
        if (instance != null) {
            // The cast binds to getBaseGain before the multiply, so a gain of 7.9 becomes 7 and
            // then 21.
            int expGain = (int) new CreatureTrainingSkill().getBaseGain() * 3;
            instance.addExperience(expGain, trainer);
        }
    }

    /**
     * success_chance = 50 + (1 - mob_threat / max(1, player_threat)) * 70
     *                + (1 - mob_hp / max(1, mob_max_hp)) * 30
     *                + trusted/100 * 20   (仅 AldetoMob)
     *                + level * 2
     * clamped to [0, 95]
     */
    public static float calculateSuccessChance(ServerPlayer trainer, LivingEntity target, int skillLevel) {
        // Threat below 1 on the trainer counts as 1. Example: trainer threat 20, target 10 gives
        // +35; 10 of 20 HP gives +15; trust 50 gives +10; level 3 gives +6; 50 + 66 = 116, clamped
        // to 95.
        float playerThreat = ExpManager.getThreat(trainer);
        float targetThreat = ExpManager.getThreat(target);
        float chance = 50.0f;

        float threatRatio = targetThreat / Math.max(1.0f, playerThreat);
        float threatModifier = (1.0f - threatRatio) * 70.0f;
        chance += threatModifier;

        float hpRatio = target.m_21223_() / Math.max(1.0f, target.m_21233_());
        float hpModifier = (1.0f - hpRatio) * 30.0f;
        chance += hpModifier;

        // Only AldetoMobs add trust; all other targets get no trust term.
        if (target instanceof AldetoMob aldetoMob) {
            int trust = aldetoMob.getTrustedValue();
            float trustModifier = ((float) trust / 100.0f) * 20.0f;
            chance += trustModifier;
        }

        chance += skillLevel * 2.0f;

        // A much stronger target drives the sum negative, as threat 40 against 20 gives 50 - 70 =
        // -20, which clamps to 0.
        return Math.max(0.0f, Math.min(95.0f, chance));
    }

    /**
     * Opens the status screen directly; onActivate instead sends OpenContractStatusPacket and
     * never calls this method.
     */
    private void handleStatusMode(Player player) {
        ContractStatusScreen.open();
    }

    /**
     * Null when the player has no spider data or no creature_training instance; handleTrainMode
     * then does nothing.
     */
    @Nullable
    private SkillInstance getSkillInstance(Player player) {
        return SpiderCapability.getSpiderData(player)
                .map(data -> data.getSkillInstance("creature_training"))
                .orElse(null);
    }
}
