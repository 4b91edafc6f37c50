/*
 * Defines a multi-mode active skill whose modes heal by channeling, toggle a form flag, clear a
 * fixed set of effects for MP, link nearby teammates into a shared pool and heal the caster plus
 * those links. The skill framework calls completeExecution on cast, onHoldTick each tick while
 * mode 1 is held, onHoldEnd on release and onTick every tick. Links are kept in one static map
 * keyed by caster UUID, so every caster's state lives together and the static getters expose it to
 * outside code. A caster's barrier is active exactly while that caster's UUID is a key in the map.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.data.EffectRegistry;

import java.util.HashMap;
import java.util.HashSet;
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
 * Light Wyrm - "Other" category active skill.
 * Provides healing, form switching, purification, and team health sharing abilities.
 */
public class LightWyrmSkill extends Skill {

    /**
     * Purification both checks and removes exactly these effects, and their summed remaining
     * durations set its MP cost, so each entry added here widens what is cleared and raises the
     * price.
     */
    private static final MobEffect[] PURIFIABLE_EFFECTS = {
            MobEffects.f_19614_,
            MobEffects.f_19615_,
            MobEffects.f_19613_,
            MobEffects.f_19597_,
            MobEffects.f_19599_,
            MobEffects.f_19594_,
            MobEffects.f_19610_,
            MobEffects.f_19604_,
            EffectRegistry.SPIDER_POISON.get(),
            EffectRegistry.SPIDER_THREAD_BIND.get(),
            EffectRegistry.PARALYSIS.get(),
            EffectRegistry.FEAR.get(),
            EffectRegistry.MADNESS.get()
    };

    // Team health pool: maps player UUIDs to their linked team members
    private static final Map<UUID, Set<UUID>> LIGHT_BARRIER_LINKS = new HashMap<>();
    /**
     * Radius for creating a new link and for a linked player to receive Radiant Pulse healing.
     */
    private static final double BARRIER_RANGE = 16.0;
    /**
     * Links are dropped only beyond this, so a teammate between 16 and 32 keeps an existing link
     * but cannot form a new one.
     */
    private static final double BARRIER_BREAK_RANGE = 32.0;
    /**
     * Only exposed through getBarrierDistributionRange; nothing in this class reads it.
     */
    private static final double BARRIER_DISTRIBUTION_RANGE = 30.0;

    public LightWyrmSkill() {
        super("light_wyrm", "Light Wyrm",
                new ResourceLocation("aldeto", "textures/gui/skills/light_wyrm.png"),
                SkillType.ACTIVE, false, "Other");

        addMode("Light Blessing");      // 1 - Hold to channel heal
        addMode("Humanification");      // 2 - Toggle human form
        addMode("Purification");        // 3 - Remove all debuffs
        addMode("Light Barrier");       // 4 - Toggle health pool share
        addMode("Radiant Pulse");       // 5 - Heal self + linked players

        // resolveTarget treats sub-mode index 0 as the caster and any other index as a look-ray
        // pick, so each Self entry is listed before Target.
        addSubMode(1, "Self");
        addSubMode(1, "Target");
        addSubMode(3, "Self");
        addSubMode(3, "Target");
    }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() { return 15.0f; }

    @Override
    public int getExpGain() { return 0; }

    @Override
    public float getBaseExp() { return 80.0f; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public float getDifficultyModifier() { return 1.25f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Mode indices are 1-based here, matching the switch in completeExecution; index 0 or
        // anything above 5 is never unlocked.
        return switch (modeIndex) {
            case 1 -> level >= 1;    // Light Blessing at Lv.1
            case 2 -> level >= 3;    // Humanification at Lv.3
            case 3 -> level >= 5;    // Purification at Lv.5
            case 4 -> level >= 8;    // Light Barrier at Lv.8
            case 5 -> level >= 10;   // Radiant Pulse at Lv.10
            default -> false;
        };
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Only Light Blessing routes through onHoldTick/onHoldEnd; every other mode resolves in a
        // single completeExecution call.
        return modeIndex == 1;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            // Drops by 15 ticks per level down to a floor of 150; at level 10, the only level that
            // unlocks mode 5, this gives 300 - 150 = 150.
            case 5 -> Math.max(150, 300 - level * 15);
            default -> 0;
        };
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1, and magic stays 0 because findPlayer returns null,
        // so the magic terms below add nothing to these figures.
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
            // Mirrors the per-tick drain in onHoldTick; with magic 0 this is round(2.0) = 2 MP,
            // and with magic 3000 it would be round(3.0) = 3.
            case 1 -> Math.max(1, Math.round(2.0f + magic / 3000.0f)); // Per tick
            case 2 -> 0;                                                 // Form toggle is free
            case 3 -> 0;                                                 // Charged by effect duration on cast
            case 4 -> 1;                                                 // Per tick
            // With magic 0 this is 50 MP; the floor of 10 only matters if the sum were below it,
            // which a non-negative magic cannot produce.
            case 5 -> Math.max(10, Math.round(50.0f + magic / 100.0f));
            default -> 5;
        };
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    // ==================== Complete Execution (Non-Channeled) ====================

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // When the level's f_46443_ flag is set, the cast reports success without running any
        // mode, so the logic below only runs when that flag is clear.
        if (player.m_9236_().f_46443_) return true;

        var dataOpt = SpiderCapability.get(player);
        // A player with no spider data cannot cast any mode.
        if (dataOpt == null) return false;

        return switch (modeIndex) {
            case 1 -> executeLightBlessing(player, instance); // Hold to heal
            case 2 -> executeHumanification(player, dataOpt); // Form toggle
            case 3 -> executePurification(player, dataOpt, instance);
            case 4 -> executeLightBarrierToggle(player, instance);
            case 5 -> executeRadiantPulse(player, dataOpt, instance);
            default -> false;
        };
    }

    // ==================== On Tick (Passive - Light Barrier Drain) ====================

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // --- Light Barrier passive: drain MP for health distribution ---
        if (LIGHT_BARRIER_LINKS.containsKey(player.m_20148_())) {
            var dataOpt = SpiderCapability.get(player);
            if (dataOpt == null) return;
            var instance = dataOpt.getSkillInstance("light_wyrm");
            if (instance == null) return;

            // Links are refreshed before pricing so the drain reflects the teammates linked after
            // this tick's add and remove pass.
            updateLightBarrierLinks(player, instance);

            Set<UUID> links = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), Set.of());
            // One MP for the barrier itself plus one per linked UUID, e.g. three links cost 4 MP
            // this tick.
            int mpCost = 1 + links.size();

            if (!dataOpt.consumeMP(mpCost)) {
                // The caster's key is present here, so the toggle takes its deactivate branch and
                // also strips this caster from other casters' link sets.
                executeLightBarrierToggle(player, instance); // Auto-deactivate
                player.m_5661_(
                        Component.m_237113_("\u00a7c[Light Barrier] \u00a7fOut of MP! Barrier deactivated."), true);
            }
        }
    }

    // ==================== On Hold Tick (Channeling - Light Blessing) ====================

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Runs once per held tick: resolves the target from the current sub-mode, heals it, then
        // charges MP, so a tick with no target still costs MP.
        if (player.m_9236_().f_46443_) return;

        if (modeIndex != 1) return; // Only Light Blessing uses hold ticks

        var dataOpt = SpiderCapability.get(player);
        if (dataOpt == null) return;
        var data = dataOpt;
        var instance = data.getSkillInstance("light_wyrm");
        if (instance == null) return;

        // --- Light Blessing: Hold to channel healing ---
        int magic = data.getMagic();
        // For level 5 and magic 1500: (5 + 10) * (1 + 0.5) = 22.5 per tick; getLightBlessingHeal
        // uses the same formula.
        float healAmount = (5 + level * 2) * (1.0f + magic / 3000.0f);
        int subMode = instance.getSubModeIndex();
        LivingEntity target = resolveTarget(player, subMode, player.m_9236_());

        // A miss on the look-ray gives null and skips healing and feedback for this tick only;
        // channeling continues.
        if (target != null) {
            healTarget(target, healAmount);
            spawnHealParticles(target);
            if (target instanceof Player targetPlayer) {
                targetPlayer.m_5661_(
                        Component.m_237113_(String.format("\u00a7a[Light Blessing] \u00a7fHealed \u00a7a+%.1f\u00a7f HP", healAmount)), true);
            }
        }

        // MP drain per tick
        int mpCost = Math.max(1, Math.round(2.0f + magic / 3000.0f));
        // Healing for this tick has already been applied; failing to pay only stops further ticks
        // by clearing channeling.
        if (!data.consumeMP(mpCost)) {
            instance.clearChanneling();
            player.m_5661_(Component.m_237113_("\u00a7cNot enough MP!"), true);
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        // Clears channeling on release so the next cast of mode 1 starts a fresh channel.
        if (modeIndex != 1) return; // Only Light Blessing uses hold end cleanup

        var dataOpt = SpiderCapability.get(player);
        if (dataOpt == null) return;
        var data = dataOpt;
        var instance = data.getSkillInstance("light_wyrm");
        if (instance != null) {
            instance.clearChanneling();
        }
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
    }

    // ==================== Execution Methods ====================

    private boolean executeLightBlessing(Player player, SkillInstance instance) {
        // Start channeling instead of completing immediately
        instance.startChanneling(1);
        // Reporting success here only starts the channel; the healing itself happens later in
        // onHoldTick.
        return true;
    }

    /**
     * Flips the stored form flag, then marks the data dirty and, for a ServerPlayer, syncs it so
     * the change reaches that player's client.
     */
    private boolean executeHumanification(Player player, PlayerSpiderData data) {
        boolean currentlyHuman = data.isHumanForm();
        data.setHumanForm(!currentlyHuman);
        SpiderCapability.markDirty(player);

        String form = data.isHumanForm() ? "human" : "wyrm";
        player.m_5661_(
                Component.m_237113_("\u00a7e[Humanification] \u00a7fTransformed to " + form + " form."), true);

        if (player instanceof ServerPlayer sp) {
            SpiderCapability.sync(sp);
        }
        return true;
    }

    private boolean executePurification(Player player, PlayerSpiderData data, SkillInstance instance) {
        int subMode = instance.getSubModeIndex();
        // Fails without charging MP when there is no target or none of the listed effects is
        // present; MP is taken before any effect is removed.
        LivingEntity target = resolveTarget(player, subMode, player.m_9236_());

        if (target == null) {
            player.m_5661_(
                    Component.m_237113_("\u00a7cNo target found!"), true);
            // Returning false tells the caller the cast did not complete.
            return false;
        }

        // Calculate total removable effect duration
        int totalDuration = 0;
        // Only effects in PURIFIABLE_EFFECTS count, so other effects on the target add nothing to
        // the cost and are left in place.
        for (MobEffect effect : PURIFIABLE_EFFECTS) {
            MobEffectInstance inst = target.m_21124_(effect);
            if (inst != null) {
                totalDuration += inst.m_19557_();
            }
        }

        if (totalDuration == 0) {
            player.m_5661_(
                    Component.m_237113_("\u00a7cNo removable status effects found!"), true);
            return false;
        }

        // MP cost based on total effect duration (1 MP per second of effect duration)
        int mpCost = Math.max(1, totalDuration / 20);

        // Example: effects with 200 and 100 ticks left give 300 / 20 = 15 MP; a total of 10 ticks
        // rounds down to 0 and the floor makes it 1.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(
                    Component.m_237113_(String.format("\u00a7cNot enough MP! Need %d MP.", mpCost)), true);
            return false;
        }

        // Remove all purifiable effects
        for (MobEffect effect : PURIFIABLE_EFFECTS) {
            // Removal is attempted for every listed effect, including ones the target does not
            // have.
            target.m_21195_(effect);
        }

        // Visual effects
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123767_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2, target.m_20189_(),
                    20, 0.5, 0.5, 0.5, 0.1);
        }
        target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.5f);

        String targetName = target.m_7755_().getString();
        player.m_5661_(
                Component.m_237113_(String.format("\u00a7a[Purification] \u00a7fCleansed %s. Cost: %d MP",
                        targetName, mpCost)), true);

        // Notify target if it's another player
        if (target instanceof Player targetPlayer && targetPlayer != player) {
            targetPlayer.m_5661_(
                    Component.m_237113_("\u00a7a[Purification] \u00a7fYou have been purified by " +
                            player.m_7755_().getString() + "!"), true);
        }
        return true;
    }

    private boolean executeLightBarrierToggle(Player player, SkillInstance instance) {
        // Presence of the caster's key is the only active/inactive state; there is no separate
        // flag to keep in step.
        boolean active = LIGHT_BARRIER_LINKS.containsKey(player.m_20148_());

        if (!active) {
            // Activate - link nearby team members
            LIGHT_BARRIER_LINKS.put(player.m_20148_(), new HashSet<>());
            // The empty set is stored first so updateLightBarrierLinks finds an entry, fills it
            // and puts it back under the same key.
            updateLightBarrierLinks(player, instance);

            player.m_5661_(
                    Component.m_237113_("\u00a7e[Light Barrier] \u00a7fHealth pool sharing \u00a7aactivated\u00a7f."), true);
        } else {
            // Deactivate
            LIGHT_BARRIER_LINKS.remove(player.m_20148_());
            // Also remove reverse references
            for (Map.Entry<UUID, Set<UUID>> entry : LIGHT_BARRIER_LINKS.entrySet()) {
                // Without this pass, other casters would keep this UUID in their sets after the
                // barrier ends.
                entry.getValue().remove(player.m_20148_());
            }
            player.m_5661_(
                    Component.m_237113_("\u00a7e[Light Barrier] \u00a7fHealth pool sharing \u00a7cdeactivated\u00a7f."), true);
        }
        return true;
    }

    /**
     * Adds considered teammates found within BARRIER_RANGE, then removes links whose player is not
     * found in the caster's level or is beyond BARRIER_BREAK_RANGE. Both the add pass and the
     * removal pass update the teammate's own set when the teammate has an active barrier.
     */
    private void updateLightBarrierLinks(Player player, SkillInstance instance) {
        var dataOpt = SpiderCapability.get(player);
        if (dataOpt == null) return;

        // When the caster has no entry, a fresh set is used and stored at the end, so calling this
        // also activates the barrier.
        Set<UUID> linked = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), new HashSet<>());

        // Check considered teammates
        Set<UUID> considered = dataOpt.getConsideredTeammates();
        for (UUID uuid : considered) {
            if (!linked.contains(uuid)) {
                Player teammate = player.m_9236_().m_46003_(uuid);
                // m_46003_ looks up the UUID in the caster's current level; a teammate not found
                // there is skipped rather than linked.
                if (teammate != null && player.m_20270_(teammate) <= BARRIER_RANGE) {
                    linked.add(uuid);
                    // Also add reverse when the teammate has their own barrier active
                    Set<UUID> teammateLinks = LIGHT_BARRIER_LINKS.get(uuid);
                    // The back-link is added only when the teammate already has a barrier key, so
                    // an inactive teammate does not gain an entry.
                    if (teammateLinks != null) teammateLinks.add(player.m_20148_());
                    teammate.m_5661_(
                            Component.m_237113_("\u00a7e[Light Barrier] \u00a7f" + player.m_7755_().getString()
                                    + " linked their health pool with you."), true);
                }
            }
        }

        // Remove links that are too far
        linked.removeIf(uuid -> {
            // Runs over links added in the pass above as well; those were just checked against a
            // smaller range, so they survive.
            Player teammate = player.m_9236_().m_46003_(uuid);
            // A teammate not found in the caster's level breaks the link as well as one beyond the
            // break range.
            if (teammate == null || player.m_20270_(teammate) > BARRIER_BREAK_RANGE) {
                // Remove reverse link
                Set<UUID> otherLinks = LIGHT_BARRIER_LINKS.get(uuid);
                if (otherLinks != null) {
                    otherLinks.remove(player.m_20148_());
                }
                if (teammate != null) {
                    teammate.m_5661_(
                            Component.m_237113_("\u00a7e[Light Barrier] \u00a7fLink with " +
                                    player.m_7755_().getString() + " broken (too far)."), true);
                }
                return true;
            }
            return false;
        });

        // Reinserting covers the case where linked was a fresh set because the caster had no
        // entry.
        LIGHT_BARRIER_LINKS.put(player.m_20148_(), linked);
    }

    /**
     * Heals the caster once and each linked player within BARRIER_RANGE by the same amount; with
     * no active barrier it heals only the caster.
     */
    private boolean executeRadiantPulse(Player player, PlayerSpiderData data, SkillInstance instance) {
        int level = instance.getLevel();
        int magic = data.getMagic();
        // For level 10 and magic 2000: (15 + 50) * (1 + 1.0) = 130; getRadiantPulseHeal uses the
        // same formula.
        float healAmount = (15 + level * 5) * (1.0f + magic / 2000.0f);

        // The fallback set is not stored, so casting without a barrier does not activate one.
        Set<UUID> linked = LIGHT_BARRIER_LINKS.getOrDefault(player.m_20148_(), new HashSet<>());

        // Heal self
        healTarget(player, healAmount);
        int healed = 0;

        // Heal linked players
        for (UUID uuid : linked) {
            Player teammate = player.m_9236_().m_46003_(uuid);
            // Links can persist out to 32 but only those within 16 are healed, so healed may be
            // smaller than the link count.
            if (teammate != null && player.m_20270_(teammate) <= BARRIER_RANGE) {
                healTarget(teammate, healAmount);
                teammate.m_5661_(
                        Component.m_237113_(String.format("\u00a7a[Radiant Pulse] \u00a7fHealed \u00a7a+%.1f\u00a7f HP by %s",
                                healAmount, player.m_7755_().getString())), true);
                healed++;
            }
        }

        // Particles
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123767_,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() / 2, player.m_20189_(),
                    50, 1.0, 1.0, 1.0, 0.2);
        }
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0f, 1.0f);

        player.m_5661_(
                Component.m_237113_(String.format("\u00a7a[Radiant Pulse] \u00a7fHealed self + %d linked players for \u00a7a+%.1f\u00a7f HP",
                        healed, healAmount)), true);
        return true;
    }

    /**
     * Passes the amount to m_5634_; for players with spider data the call is wrapped in
     * setHealingFromSkill(true/false), so code reading that flag during the call can tell skill
     * healing apart.
     */
    private void healTarget(LivingEntity target, float healAmount) {
        if (target instanceof Player targetPlayer) {
            var targetData = SpiderCapability.get(targetPlayer);
            if (targetData != null) {
                // Set before and cleared after the call, so the flag is only true for the duration
                // of this one heal.
                targetData.setHealingFromSkill(true);
                targetPlayer.m_5634_(healAmount);
                targetData.setHealingFromSkill(false);
            } else {
                target.m_5634_(healAmount);
            }
        } else {
            target.m_5634_(healAmount);
        }
    }

    /**
     * Resolve the target for Light Blessing / Purification.
     * Sub-mode 0 = Self, 1 = look at target.
     */
    private LivingEntity resolveTarget(Player player, int subMode, Level level) {
        // Sub-mode 0 returns the caster; any other value casts a 5-block ray, and null means
        // nothing was hit.
        if (subMode == 0) {
            return player;
        }

        // Raycast to find entity player is looking at
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 lookVec = player.m_20252_(1.0f);
        // targetVec lies 5.0 units along lookVec from eyePos, fixing the reach of the ray.
        Vec3 targetVec = eyePos.m_82549_(lookVec.m_82490_(5.0));

        // The search box spans the ray and is grown by 1.0 on each side so entities near the line
        // are collected before the exact clip test.
        AABB rayAABB = new AABB(eyePos, targetVec).m_82400_(1.0);
        LivingEntity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity entity : level.m_6443_(Entity.class, rayAABB,
                e -> e.m_6084_() && e != player && e instanceof LivingEntity)) {
            // Each candidate's box is inflated by 0.3 before clipping, making small or thin
            // entities easier to hit.
            AABB entityBB = entity.m_20191_().m_82400_(0.3);
            Optional<Vec3> hit = entityBB.m_82371_(eyePos, targetVec);
            if (hit.isPresent()) {
                // The candidate with the smallest m_82557_ value from eyePos wins, so the nearest
                // hit along the ray is chosen when several overlap it.
                double dist = eyePos.m_82557_(hit.get());
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = (LivingEntity) entity;
                }
            }
        }
        return closest;
    }

    // ==================== Helpers ====================

    private void spawnHealParticles(LivingEntity target) {
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123748_,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() / 2, target.m_20189_(),
                    5, 0.3, 0.3, 0.3, 0.0);
        }
    }

    private Player findPlayer(SkillInstance instance) {
        // No player lookup is available from an instance, so getMpCost falls back to zero magic
        return null;
    }

    // ==================== Public Static Query for Health Distribution ====================

    /**
     * Get the set of linked player UUIDs for a given player (for health distribution callback).
     */
    public static Set<UUID> getLinkedPlayers(UUID playerUUID) {
        // Returns an empty immutable set when the player has no active barrier, so callers can
        // iterate without a null check.
        return LIGHT_BARRIER_LINKS.getOrDefault(playerUUID, Set.of());
    }

    /**
     * Get all linked UUIDs for health distribution.
     * Returns null if Light Barrier is not active for this player.
     */
    public static Set<UUID> getBarrierLinks(UUID playerUUID) {
        // Unlike getLinkedPlayers, null marks an inactive barrier; an active one returns the
        // stored set itself, so changes made through it affect the shared map.
        return LIGHT_BARRIER_LINKS.get(playerUUID);
    }

    /**
     * Exposes the otherwise unused distribution radius of 30.0 for outside code.
     */
    public static double getBarrierDistributionRange() {
        return BARRIER_DISTRIBUTION_RANGE;
    }

    // Static helper methods for stat calculations
    public static float getLightBlessingHeal(int level, int magic) {
        // Same formula as the inline heal in onHoldTick; both must change together to keep
        // displays and actual healing in step.
        return (5 + level * 2) * (1.0f + magic / 3000.0f);
    }

    public static float getRadiantPulseHeal(int level, int magic) {
        // Same formula as executeRadiantPulse; both must change together.
        return (15 + level * 5) * (1.0f + magic / 2000.0f);
    }
}
