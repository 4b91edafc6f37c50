/*
 * Implements a five-mode skill whose execution runs through completeExecution for single casts,
 * onHoldTick and onHoldEnd for the channeled heal of mode 1, and onTick for the ongoing MP drain
 * of mode 4. Every handler looks up PlayerSpiderData through SpiderCapability and skips its work
 * when none is found. Mode 4 keeps its state in one static map shared by all players, where the
 * presence of a player's UUID key means the barrier is on. Modes 4 and 5 both read those link
 * sets, and the static getters expose them to other code.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Light Wyrm — Multi-mode Light-Attribute Skill.
 * <p>
 * Combines light-based healing, purification, form-shifting, health-pool sharing,
 * and burst heal into one skill.
 * <p>
 * <b>Modes:</b>
 * <ul>
 *   <li>Mode 1 — Light Blessing (Lv1+): Hold-to-channel heal (self/target sub-modes)</li>
 *   <li>Mode 2 — Humanification (Lv3+): Toggle human/wyrm form</li>
 *   <li>Mode 3 — Purification (Lv5+): Clean status conditions (self/target sub-modes)</li>
 *   <li>Mode 4 — Light Barrier (Lv8+): Toggle health pool sharing with nearby teammates</li>
 *   <li>Mode 5 — Radiant Pulse (Lv10+): Burst heal to all linked players</li>
 * </ul>
 */
public class LightWyrmSkill extends Skill {

    /**
     * Both loops in executePurification walk this array: the first sums the remaining durations to
     * price the cast, and the second removes each effect. Adding an entry here changes the MP cost
     * and what gets cleansed.
     */
    private static final MobEffect[] PURIFIABLE_EFFECTS = {
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19613_,
            MobEffects.f_19597_, MobEffects.f_19599_,
            MobEffects.f_19594_, MobEffects.f_19610_, MobEffects.f_19604_,
            EffectRegistry.SPIDER_POISON.get(), EffectRegistry.SPIDER_THREAD_BIND.get(),
            EffectRegistry.PARALYSIS.get(), EffectRegistry.FEAR.get(), EffectRegistry.MADNESS.get()
    };

    /** Mode 4: player UUID → set of linked player UUIDs for barrier sharing. */
    private static final Map<UUID, Set<UUID>> LIGHT_BARRIER_LINKS = new HashMap<>();

    /**
     * Range for forming new links and for Radiant Pulse to reach a linked player.
     */
    private static final double BARRIER_RANGE = 16.0;
    /**
     * A link is dropped only beyond this wider range. A teammate at 20 blocks is therefore never
     * newly linked, but an existing link to them survives.
     */
    private static final double BARRIER_BREAK_RANGE = 32.0;
    /**
     * Returned only through getBarrierDistributionRange. No method in this class reads it.
     */
    private static final double BARRIER_DISTRIBUTION_RANGE = 30.0;

    /**
     * Modes are numbered from 1 in the order they are added, matching the indices used by every
     * switch below. Only modes 1 and 3 get the Self and Target sub-modes. resolveTarget treats
     * sub-mode index 0 as Self.
     */
    public LightWyrmSkill() {
        super("light_wyrm", "Light Wyrm", new ResourceLocation("aldeto", "textures/gui/skills/light_wyrm.png"), SkillType.ACTIVE, false, "Other");
        addMode("Light Blessing");
        addMode("Humanification");
        addMode("Purification");
        addMode("Light Barrier");
        addMode("Radiant Pulse");
        addSubMode(1, "Self");
        addSubMode(1, "Target");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    // ==================== Base Stats ====================

    @Override public int getBaseCost() { return -1; }
    @Override public float getBaseGain() { return 15.0f; }
    @Override public int getExpGain() { return 0; }
    @Override public float getBaseExp() { return 80.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 1.25f; }
    @Override public float getTypeModifier() { return 1.1f; }
    /**
     * Level 10 is also the unlock level of mode 5, so Radiant Pulse opens only at the cap.
     */
    @Override public int getMaxLevel() { return 10; }

    // ==================== Overrides ====================

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Unknown indices, including 0, are locked.
        return switch (modeIndex) {
            case 1 -> level >= 1;
            case 2 -> level >= 3;
            case 3 -> level >= 5;
            case 4 -> level >= 8;
            case 5 -> level >= 10;
            default -> false;
        };
    }

    /**
     * Only Light Blessing channels. All other modes act once in completeExecution.
     */
    @Override public boolean isHoldToCast(int modeIndex) { return modeIndex == 1; }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Only Radiant Pulse has a cooldown. Level 1 gives 300 - 15 = 285, and level 10 gives 300
        // - 150 = 150. The floor of 150 is reached exactly at the maximum level.
        return switch (modeIndex) {
            case 5 -> Math.max(150, 300 - level * 15);
            default -> 0;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance falls back to level 1 and magic 0.
        int level = instance != null ? instance.getLevel() : 1;
        int magic = 0;
        if (instance != null) {
            Player player = findPlayer(instance);
            if (player != null) {
                magic = SpiderCapability.getSpiderData(player)
                        .map(PlayerSpiderData::getMagic).orElse(0);
            }
        }
        return switch (modeIndex) {
            // Math.round on a float yields an int. With magic 4500: 2 + 1.5 = 3.5, which rounds to
            // 4. onHoldTick charges this same formula on its own.
            case 1 -> Math.max(1, Math.round(2.0f + magic / 3000.0f));
            case 2 -> 0;
            case 3 -> 0;
            case 4 -> 1;
            // With magic 2000: 50 + 20 = 70. The floor of 10 only takes effect if magic is
            // negative enough to push the sum below 9.5.
            case 5 -> Math.max(10, Math.round(50.0f + magic / 100.0f));
            default -> 5;
        };
    }

    @Override public boolean hasCustomActionBar() { return true; }

    // ==================== Execution ====================

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When this level flag is set, the call reports success without running any mode, so all
        // effects happen only on the other side.
        if (player.m_9236_().f_46443_) return true;
        PlayerSpiderData data = SpiderCapability.get(player);
        // A missing capability makes every mode fail, including the toggles.
        if (data == null) return false;

        return switch (modeIndex) {
            case 1 -> executeLightBlessing(player, instance);
            case 2 -> executeHumanification(player, data);
            case 3 -> executePurification(player, data, instance);
            case 4 -> executeLightBarrierToggle(player, instance);
            case 5 -> executeRadiantPulse(player, data, instance);
            default -> false;
        };
    }

    /**
     * Looks up the instance under "light_wyrm" first and falls back to "light_dragon". The tick
     * handlers use this because they receive no SkillInstance.
     */
    private SkillInstance resolveInstance(PlayerSpiderData data) {
        SkillInstance inst = data.getSkillInstance("light_wyrm");
        if (inst == null) inst = data.getSkillInstance("light_dragon");
        return inst;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Only the barrier drain runs here. The mode argument is ignored, so the drain continues
        // whichever mode is selected.
        if (player.m_9236_().f_46443_) return;

        // Mode 4: Light Barrier active drain
        if (LIGHT_BARRIER_LINKS.containsKey(player.m_20148_())) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            SkillInstance instance = resolveInstance(data);
            if (instance == null) return;

            // Links are refreshed before the cost is computed, so the drain is charged on the
            // count after new links are added and far ones are dropped.
            updateLightBarrierLinks(player, instance);

            Set<UUID> links = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), Set.of());
            // Example: two linked players cost 3 + 2 × 3 = 9 MP for this tick. With no links it is
            // still 3.
            int mpCost = 3 + links.size() * 3;
            if (!data.consumeMP(mpCost)) {
                // Calling the toggle while the key is present takes its off branch, which removes
                // the entry and this player's UUID from every other set.
                executeLightBarrierToggle(player, instance);
                player.m_5661_(Component.m_237113_("§c[Light Barrier] §fOut of MP! Barrier deactivated."), true);
            }
        }
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex != 1) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        SkillInstance instance = resolveInstance(data);
        if (instance == null) return;

        // Each tick reads current magic, so the heal and cost follow magic changes mid-channel.
        // Example: level 4 with magic 1500 heals (5 + 8) × 1.5 = 19.5 HP, removes (1 + 4) × 1.5 =
        // 7.5 rot, and costs round(2.5) = 3 MP.
        int magic = data.getMagic();
        float healAmount = getLightBlessingHeal(level, magic);
        float rotHeal = (1 + level) * (1.0f + magic / 3000.0f);
        int subMode = instance.getSubModeIndex();
        // The sub-mode is read every tick, so in Target mode the target can change while holding,
        // and ticks with nobody in the ray heal nothing but still charge MP.
        LivingEntity target = resolveTarget(player, subMode, player.m_9236_());
        if (target != null) {
            healTarget(target, healAmount);
            reduceRottedHP(target, rotHeal);
            spawnHealParticles(target);
            if (target instanceof Player targetPlayer) {
                targetPlayer.m_5661_(Component.m_237113_(
                        String.format("§a[Light Blessing] §fHealed §a+%.1f§f HP (§b-%.1f§f rot)", healAmount, rotHeal)), true);
            }
        }

        // The heal above is applied before MP is taken. On the tick that cannot pay, the heal
        // still lands, and then channeling is cleared.
        int mpCost = Math.max(1, Math.round(2.0f + magic / 3000.0f));
        if (!data.consumeMP(mpCost)) {
            instance.clearChanneling();
            player.m_5661_(Component.m_237113_("§cNot enough MP!"), true);
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (modeIndex != 1) return;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        SkillInstance instance = resolveInstance(data);
        // Clears channeling when the hold is released. The instance comes from resolveInstance
        // because this hook receives none.
        if (instance != null) instance.clearChanneling();
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
    }

    // ==================== Mode 1: Light Blessing ====================

    private boolean executeLightBlessing(Player player, SkillInstance instance) {
        // Only starts channeling for mode 1. The healing itself happens in onHoldTick.
        instance.startChanneling(1);
        return true;
    }

    // ==================== Mode 2: Humanification ====================

    private boolean executeHumanification(Player player, PlayerSpiderData data) {
        boolean currentlyHuman = data.isHumanForm();
        data.setHumanForm(!currentlyHuman);
        // The flag is flipped first, then marked dirty, and a full sync is sent only when the
        // player is a ServerPlayer.
        SpiderCapability.markDirty(player);
        String form = data.isHumanForm() ? "human" : "wyrm";
        player.m_5661_(Component.m_237113_("§e[Humanification] §fTransformed to " + form + " form."), true);
        if (player instanceof ServerPlayer sp) SpiderCapability.sync(sp);
        return true;
    }

    // ==================== Mode 3: Purification ====================

    private boolean executePurification(Player player, PlayerSpiderData data, SkillInstance instance) {
        int subMode = instance.getSubModeIndex();
        LivingEntity target = resolveTarget(player, subMode, player.m_9236_());
        if (target == null) {
            player.m_5661_(Component.m_237113_("§cNo target found!"), true);
            return false;
        }

        // Each present effect adds its remaining duration. Example: effects with 200 and 100 left
        // sum to 300.
        int totalDuration = 0;
        for (MobEffect effect : PURIFIABLE_EFFECTS) {
            MobEffectInstance inst = target.m_21124_(effect);
            if (inst != null) totalDuration += inst.m_19557_();
        }
        if (totalDuration == 0) {
            player.m_5661_(Component.m_237113_("§cNo removable status effects found!"), true);
            return false;
        }

        // Cost is the total divided by 20, so the 300 above costs 15 MP. A total of 10 rounds down
        // to 0 and is raised to 1.
        int mpCost = Math.max(1, totalDuration / 20);
        // MP is checked before anything is removed, so a failed payment leaves all effects in
        // place.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_(String.format("§cNot enough MP! Need %d MP.", mpCost)), true);
            return false;
        }

        // Removes every listed effect, including ones the target does not have.
        for (MobEffect effect : PURIFIABLE_EFFECTS) {
            target.m_21195_(effect);
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123767_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2, target.m_20189_(),
                    20, 0.5, 0.5, 0.5, 0.1);
        }
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12513_,
                SoundSource.PLAYERS, 1.0f, 1.5f);

        String targetName = target.m_7755_().getString();
        player.m_5661_(Component.m_237113_(
                String.format("§a[Purification] §fCleansed %s. Cost: %d MP", targetName, mpCost)), true);
        // The reference check keeps a self-purify from sending the caster a second message.
        if (target instanceof Player targetPlayer && targetPlayer != player) {
            targetPlayer.m_5661_(Component.m_237113_(
                    "§a[Purification] §fYou have been purified by " + player.m_7755_().getString() + "!"), true);
        }
        return true;
    }

    // ==================== Mode 4: Light Barrier ====================

    private boolean executeLightBarrierToggle(Player player, SkillInstance instance) {
        // A key in the map marks the barrier as on, even when its set is empty.
        boolean active = LIGHT_BARRIER_LINKS.containsKey(player.m_20148_());
        if (!active) {
            // The empty set must be stored before updateLightBarrierLinks runs, because that
            // method writes its result back under this key.
            LIGHT_BARRIER_LINKS.put(player.m_20148_(), new HashSet<>());
            updateLightBarrierLinks(player, instance);
            player.m_5661_(Component.m_237113_("§e[Light Barrier] §fHealth pool sharing §aactivated§f."), true);
        } else {
            LIGHT_BARRIER_LINKS.remove(player.m_20148_());
            // Remove from any reverse maps
            for (Map.Entry<UUID, Set<UUID>> entry : LIGHT_BARRIER_LINKS.entrySet()) {
                // Removes this player from every other barrier holder's set, so no one keeps a
                // one-way link to a player whose barrier is off.
                entry.getValue().remove(player.m_20148_());
            }
            player.m_5661_(Component.m_237113_("§e[Light Barrier] §fHealth pool sharing §cdeactivated§f."), true);
        }
        return true;
    }

    private void updateLightBarrierLinks(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // getOrDefault with a fresh set plus the put at the end means calling this for a player
        // with no entry creates one, which turns the barrier on. Callers therefore invoke it only
        // while the key exists.
        Set<UUID> linked = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), new HashSet<>());
        // Only UUIDs in the considered-teammates set can be added. Links already present are kept
        // even if they are no longer in that set; only distance or a failed lookup removes them.
        Set<UUID> considered = data.getConsideredTeammates();

        for (UUID uuid : considered) {
            if (!linked.contains(uuid)) {
                Player teammate = player.m_9236_().m_46003_(uuid);
                // A teammate the level lookup cannot find is skipped here and retried on later
                // ticks.
                if (teammate != null && player.m_20270_(teammate) <= BARRIER_RANGE) {
                    linked.add(uuid);
                    // Keeps the link two-way when the teammate has their own barrier active: their
                    // entry also lists this player, so the reverse removals on toggle-off and on
                    // range break have something to remove.
                    Set<UUID> teammateLinks = LIGHT_BARRIER_LINKS.get(uuid);
                    if (teammateLinks != null) teammateLinks.add(player.m_20148_());
                    teammate.m_5661_(Component.m_237113_(
                            "§e[Light Barrier] §f" + player.m_7755_().getString() + " linked their health pool with you."), true);
                }
            }
        }

        // Drops a link when the lookup returns null or the distance exceeds 32. It also removes
        // the reverse entry and notifies the teammate only if they were found.
        linked.removeIf(linkedId -> {
            Player linkedTeammate = player.m_9236_().m_46003_(linkedId);
            if (linkedTeammate == null || player.m_20270_(linkedTeammate) > BARRIER_BREAK_RANGE) {
                Set<UUID> otherLinks = LIGHT_BARRIER_LINKS.get(linkedId);
                if (otherLinks != null) otherLinks.remove(player.m_20148_());
                if (linkedTeammate != null) {
                    linkedTeammate.m_5661_(Component.m_237113_(
                            "§e[Light Barrier] §fLink with " + player.m_7755_().getString() + " broken (too far)."), true);
                }
                return true;
            }
            return false;
        });

        LIGHT_BARRIER_LINKS.put(player.m_20148_(), linked);
    }

    // ==================== Mode 5: Radiant Pulse ====================

    private boolean executeRadiantPulse(Player player, PlayerSpiderData data, SkillInstance instance) {
        int level = instance.getLevel();
        int magic = data.getMagic();
        float healAmount = (15 + level * 5) * (1.0f + magic / 2000.0f);
        float rotHeal = (5 + level * 2) * (1.0f + magic / 2000.0f);

        // Without an active barrier, the default set is never stored, so the pulse heals only the
        // caster and reports 0 linked players.
        Set<UUID> linked = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), new HashSet<>());

        healTarget(player, healAmount);
        reduceRottedHP(player, rotHeal);
        int healed = 0;
        for (UUID uuid : linked) {
            Player teammate = player.m_9236_().m_46003_(uuid);
            // Uses the 16-block range rather than the 32-block break range, so linked players
            // between 16 and 32 blocks stay linked but get no heal.
            if (teammate != null && player.m_20270_(teammate) <= BARRIER_RANGE) {
                healTarget(teammate, healAmount);
                reduceRottedHP(teammate, rotHeal);
                teammate.m_5661_(Component.m_237113_(
                        String.format("§a[Radiant Pulse] §fHealed §a+%.1f§f HP (§b-%.1f§f rot) by %s",
                                healAmount, rotHeal, player.m_7755_().getString())), true);
                healed++;
            }
        }

        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123767_,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() / 2, player.m_20189_(),
                    50, 1.0, 1.0, 1.0, 0.2);
        }
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12513_,
                SoundSource.PLAYERS, 1.0f, 1.0f);

        player.m_5661_(Component.m_237113_(
                String.format("§a[Radiant Pulse] §fHealed self + %d linked players for §a+%.1f§f HP (§b-%.1f§f rot)",
                        healed, healAmount, rotHeal)), true);
        return true;
    }

    // ==================== Helpers ====================

    private void healTarget(LivingEntity target, float healAmount) {
        if (target instanceof Player targetPlayer) {
            PlayerSpiderData data = SpiderCapability.get(targetPlayer);
            if (data != null) {
                data.setHealingFromSkill(true);
                targetPlayer.m_5634_(healAmount);
                data.setHealingFromSkill(false);
            } else {
                target.m_5634_(healAmount);
            }
        } else {
            target.m_5634_(healAmount);
        }
    }

    /**
     * Reduce rotted HP when healing.
     */
    private void reduceRottedHP(LivingEntity target, float amount) {
        // Zero or negative amounts do nothing, so this never raises rotted HP.
        if (amount <= 0) return;

        if (target instanceof Player targetPlayer) {
            PlayerSpiderData data = SpiderCapability.get(targetPlayer);
            if (data != null && data.getRottedHP() > 0) {
                // Clamped at 0. Rotted HP of 4 reduced by 6 ends at 0, not -2.
                data.setRottedHP(Math.max(0, data.getRottedHP() - amount));
            }
        } else {
            // Non-player entities: use MobCapability
            MobCapability.get(target).ifPresent(given -> {
                if (given.getRottedHP() > 0) {
                    given.setRottedHP(Math.max(0, given.getRottedHP() - amount));
                }
            });
        }
    }

    /**
     * Sub-mode 0 returns the caster, while any other value looks for the nearest living entity
     * along the view. In Target mode the caster is excluded, so a miss returns null.
     */
    private LivingEntity resolveTarget(Player player, int subMode, Level level) {
        if (subMode == 0) return player;
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        // targetVec lies five units along lookVec from eyePos. The broad search box spans both
        // points, grown by 1.0 on every side.
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(5.0));
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;
        for (Entity entity : level.m_6443_(Entity.class, rayAABB,
                e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each candidate's box is grown by 0.3 before the segment test, which makes thin
            // targets easier to hit.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                double dist = eyePos.m_82557_(hit.get());
                // Strict less-than keeps the first entity found when two hit points are equally
                // close.
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = (LivingEntity) entity;
                }
            }
        }
        return closest;
    }

    private void spawnHealParticles(LivingEntity target) {
        // Particles are spawned only when the target's level is a ServerLevel.
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123748_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2, target.m_20189_(),
                    5, 0.3, 0.3, 0.3, 0.0);
        }
    }

    private Player findPlayer(SkillInstance instance) {
        return null;
    }

    // ==================== Static Query Methods ====================

    /**
     * Get the players linked for health pool sharing, or an empty set.
     */
    public static Set<UUID> getLinkedPlayers(UUID playerUUID) {
        // Returns the live set stored in the map when present, so changes to it change the links.
        // An absent player gets an immutable empty set.
        return LIGHT_BARRIER_LINKS.getOrDefault(playerUUID, Set.of());
    }

    /**
     * Get a player's Mode 4 links, or null if the player has no active link entry.
     */
    public static Set<UUID> getBarrierLinks(UUID playerUUID) {
        // Unlike getLinkedPlayers, this returns null rather than an empty set, letting callers
        // tell an inactive barrier from an active one with no links.
        return LIGHT_BARRIER_LINKS.get(playerUUID);
    }

    /**
     * Get the barrier distribution range.
     */
    public static double getBarrierDistributionRange() {
        return BARRIER_DISTRIBUTION_RANGE;
    }

    /**
     * Calculate Light Blessing heal amount.
     * Base(5) + Level × 2, scaled by Magic.
     */
    public static float getLightBlessingHeal(int level, int magic) {
        // Same formula as the per-tick heal in onHoldTick. Level 10 with magic 3000 gives 25 × 2 =
        // 50 HP.
        return (5 + level * 2) * (1.0f + magic / 3000.0f);
    }

    /**
     * Calculate Radiant Pulse heal amount.
     * Base(15) + Level × 5, scaled by Magic.
     */
    public static float getRadiantPulseHeal(int level, int magic) {
        // Restates the heal formula of executeRadiantPulse, which computes it inline, so both must
        // change together.
        return (15 + level * 5) * (1.0f + magic / 2000.0f);
    }

    @Override
    public String getDescription() {
        return "Light-attribute skill with healing, purification, form-shifting, barrier sharing, and burst heal modes.";
    }

    @Override
    public List<String> getBehavior() {
        // Fixed text that restates formulas from the methods above. Editing a cost, heal or range
        // there requires updating these lines by hand.
        return List.of(
                "Multi-mode Light Skill: Light Wyrm",
                "",
                "Mode 1 - Light Blessing (Lv1+):",
                "  Hold-to-channel heal (Self/Target sub-modes)",
                "  Heal: (5 + Lv \u00d7 2) \u00d7 (1 + Magic/3000) per tick",
                "  MP Cost: max(1, 2 + Magic/3000) per tick",
                "",
                "Mode 2 - Humanification (Lv3+):",
                "  Toggle human/wyrm form",
                "  No MP cost",
                "",
                "Mode 3 - Purification (Lv5+):",
                "  Clean status conditions (Self/Target sub-modes)",
                "  Removes Poison, Wither, Weakness, Slowness, Mining Fatigue,",
                "  Bad Omen, Blindness, Nausea, and custom effects",
                "  MP Cost: 1 MP per total duration seconds removed",
                "",
                "Mode 4 - Light Barrier (Lv8+):",
                "  Toggle health pool sharing with teammates",
                "  Damage and healing are split among linked players within 30 blocks",
                "  Includes considered teammates and Cooperation team members",
                "  MP Cost: (3 + linked count \u00d7 3) per tick",
                "",
                "Mode 5 - Radiant Pulse (Lv10+):",
                "  Burst heal to all linked players in 16-block range",
                "  Heal: (15 + Lv \u00d7 5) \u00d7 (1 + Magic/2000)",
                "  MP Cost: max(10, 50 + Magic/100)",
                "  Cooldown: 15s - 3s (scales with level)"
        );
    }
}
