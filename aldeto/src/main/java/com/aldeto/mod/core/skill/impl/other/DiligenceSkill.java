/*
 * Implements a seven-mode active skill that spends soul health (SHP), mana and stamina to mark
 * non-player entities, report their distances, look through a marked entity, add a trait to a held
 * item, take over a marked mod creature's body, show the caster's SHP, and return to the last body
 * left behind. All mode state lives in the player's PlayerSpiderData, reached through
 * SpiderCapability, and each change is followed by SpiderCapability.markDirty. The shared vision
 * map in IndustriousnessSkill is keyed by the player's UUID. Marking comes before vision and
 * possession, because both need an existing mark. Self-eject reads the body record that
 * executePossession writes into the player's persistent data, and it then runs the same
 * executePossession path.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerMultipartHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.item.ScytheItem;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenSoulMarkListPacket;
import com.aldeto.mod.network.SoulVisionPacket;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Diligence Skill (Tier 3 - Ruler) - FINAL TIER
 * <p>
 * Modes:
 *  1. Mark Soul - Mark a target (10 SHP cost)
 *  2. Sense Distance - Sense distance to all soul-marked entities
 *  3. Soul's Vision - View through a marked target's perspective (HOLD TO CAST)
 *  4. Infuse Weapon - Add "Self Growth" trait to a weapon/armor (1000 SHP cost)
 *  5. Possess Target - Take over the body of a soul-marked entity
 *  6. Soul's Appraisal - View your own SHP
 *  7. Self-Eject - Swap back to your last left body (tracks body location)
 */
public class DiligenceSkill extends Skill {

    /**
     * SHP deducted by markSoulTarget, only after addSoulMark succeeds.
     */
    private static final int SHP_COST_MARK = 10;
    /**
     * SHP deducted by infuseWeapon before the trait is written onto the item.
     */
    private static final int SHP_COST_INFUSE = 1000;
    /**
     * Mode numbers compared directly against modeIndex in completeExecution, onTick, onHoldEnd and
     * isHoldToCast. POSSESS_TARGET is also passed to the cooldown calls in executePossession.
     */
    private static final int MARK_SOUL = 1;
    private static final int SENSE_DISTANCE = 2;
    private static final int SOULS_VISION = 3;
    private static final int INFUSE_WEAPON = 4;
    private static final int POSSESS_TARGET = 5;
    private static final int SOULS_APPRAISAL = 6;
    private static final int SELF_EJECT = 7;

    private static final Set<UUID> POSSESSION_TEMPORARY_SKILLS = new HashSet<>();
    /**
     * Id handed to the Skill constructor.
     */
    private static final String SKILL_ID = "diligence";

    public DiligenceSkill() {
        super(SKILL_ID, "Diligence",
                new ResourceLocation("aldeto", "textures/gui/skills/diligence.png"),
                SkillType.ACTIVE, false, "Other");

        // Modes are registered in the same order as the numeric constants above, so a reordering
        // here must be mirrored in those constants.
        addMode("Mark Soul");
        addMode("Sense Distance");
        addMode("Soul's Vision");
        // The sub-mode is keyed by SOULS_VISION, so it belongs to the Soul's Vision entry
        // registered just above.
        addSubMode(SOULS_VISION, "View Target");
        addMode("Infuse Weapon");
        addMode("Possess Target");
        addMode("Soul's Appraisal");
        addMode("Self-Eject");
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public int getBaseCost() {
        // Fixed at -1. Each mode checks and deducts its own costs inside its handler.
        return -1;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Every mode reads or writes server-side data, so a client-side or non-server player gets
        // false and nothing happens.
        if (player == null || !(player instanceof ServerPlayer serverPlayer)) return false;

        if (modeIndex == MARK_SOUL) {
            return markSoulTarget(serverPlayer);
        }
        else if (modeIndex == SENSE_DISTANCE) {
            // The list of marks is shown by the client after receiving this packet. The live
            // distance readout comes from onTick instead.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenSoulMarkListPacket());
            return true;
        }
        else if (modeIndex == SOULS_VISION) {
            return activateSoulVision(serverPlayer, instance);
        }
        else if (modeIndex == INFUSE_WEAPON) {
            return infuseWeapon(serverPlayer);
        }
        else if (modeIndex == POSSESS_TARGET) {
            return possessTarget(serverPlayer, instance);
        }
        else if (modeIndex == SOULS_APPRAISAL) {
            return showSelfSHP(serverPlayer);
        }
        else if (modeIndex == SELF_EJECT) {
            return selfEject(serverPlayer, instance);
        }

        // A modeIndex outside 1 to 7 falls through to false.
        return false;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Both guards keep the per-tick work on the logical server.
        if (player.m_9236_().f_46443_) return;
        if (!(player instanceof ServerPlayer)) return;

        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Only Sense Distance does per-tick work. Its message is rebuilt and resent on every call,
        // so the readout follows the player's movement.
        if (modeIndex == SENSE_DISTANCE) {
            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            // Data that exists but is not yet initialized is skipped, so no readout is built from
            // unset values.
            if (data == null || !data.isInitialized()) return;
            senseDistance(serverPlayer, data);
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        if (!(player instanceof ServerPlayer)) return;

        ServerPlayer serverPlayer = (ServerPlayer) player;

        // Ending the hold only matters for Soul's Vision, the one mode isHoldToCast reports as
        // held.
        if (modeIndex == SOULS_VISION) {
            deactivateSoulVision(serverPlayer);
        }
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Pairs with onHoldEnd: holding starts vision through completeExecution, and releasing
        // ends it.
        return modeIndex == SOULS_VISION;
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getCooldown(int level) {
        // Same 200 regardless of level. With getMaxLevel at 1, only one level exists anyway.
        return 200;
    }

    // ===== MODE IMPLEMENTATIONS =====

    private boolean markSoulTarget(ServerPlayer player) {
        // Checks run in a fixed order: SHP, target under the crosshair, not self, not a player,
        // not already marked, room for another mark. Each failure returns false before anything is
        // charged.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (data.getCurrentSHP() < SHP_COST_MARK) {
            player.m_5661_(
                    Component.m_237113_("§c§oNot enough SHP. Need " + SHP_COST_MARK + " SHP to mark a soul.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // The ray runs 64 blocks from the eye along the look vector. A look vector of (0,0,1) from
        // eye (0,65,0) gives an end point of (0,65,64).
        double reachDistance = 64.0;
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        Entity targetEntity = AssiduityUtils.findEntityAtCrosshair(player, eyePos, endPos, reachDistance);

        if (targetEntity == null) {
            player.m_5661_(
                    Component.m_237113_("§7§oNo target found within range.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Compared by UUID, so the caster is rejected even before the player check below.
        if (targetEntity.m_20148_().equals(player.m_20148_())) {
            player.m_5661_(
                    Component.m_237113_("§c§oYou cannot mark yourself.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Players cannot be marked
        if (targetEntity instanceof Player) {
            player.m_5661_(
                    Component.m_237113_("§c§oYou cannot mark players.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // A repeated mark counts as success (true) but returns before the cost, so marking the
        // same entity twice costs 10 SHP only once.
        if (data.hasSoulMark(targetEntity.m_20148_())) {
            player.m_5661_(
                    Component.m_237113_("§e§o" + targetEntity.m_7755_().getString() + " §7§ois already soul-marked.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return true;
        }

        if (!data.canMarkMoreSouls()) {
            player.m_5661_(
                    Component.m_237113_("§c§oSoul mark limit reached (10). Remove a mark first.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // The mark stores the UUID, current name, game time cast to int, the caster's dimension,
        // and the target's block position at marking time. senseDistance later measures from this
        // stored position, not from the live entity.
        SoulMarkData mark = new SoulMarkData(
                targetEntity.m_20148_(),
                targetEntity.m_7755_().getString(),
                (int) player.m_9236_().m_46467_(),
                player.m_9236_().m_46472_(),
                BlockPos.m_274561_(
                        targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_()));

        // SHP is deducted only when addSoulMark accepts the mark, so a rejected add costs nothing.
        if (data.addSoulMark(mark, player.m_20148_())) {
            data.setCurrentSHP(data.getCurrentSHP() - SHP_COST_MARK);
            SpiderCapability.markDirty(player);

            // The message is assembled from parts: a prefix, the name in white, and the entity
            // type in grey.
            MutableComponent successMsg = Component.m_237113_("§a§oSoul Marked: §f")
                    .m_7220_(Component.m_237113_(targetEntity.m_7755_().getString()).m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" §7§o[" + targetEntity.m_6095_().toString() + "]").m_130940_(ChatFormatting.GRAY));

            player.m_5661_(successMsg, true);
            return true;
        }

        return false;
    }

    private void senseDistance(ServerPlayer player, PlayerSpiderData data) {
        // With no marks at all, nothing is sent, not even the out-of-range notice.
        if (data.getSoulMarks().isEmpty()) return;

        // The limit comes from AssiduityUtils on every call, and distances are measured from the
        // player's block position to each mark's recorded position.
        int maxRange = AssiduityUtils.getDiligenceMaxRange();
        BlockPos playerPos = player.m_20183_();
        boolean hasInRange = false;
        MutableComponent distMsg = null;

        for (SoulMarkData mark : data.getSoulMarks().values()) {
            double distance = mark.distanceTo(playerPos);
            // Only marks in the player's dimension within the range from AssiduityUtils are listed.
            // The header is added once, before the first in-range mark.
            if (distance <= maxRange && mark.dimension().equals(player.m_9236_().m_46472_())) {
                if (!hasInRange) {
                    distMsg = Component.m_237113_("§d§oSoul Mark Distances:")
                                    .m_130940_(ChatFormatting.ITALIC);
                    hasInRange = true;
                }
                // Distance is truncated by the int cast, so 37.8 blocks shows as 37. Every
                // in-range entry is appended to the one component that began with the header.
                distMsg.m_7220_(Component.m_237113_("  §f" + mark.displayName() + ": §a" + (int)distance + " blocks"));
            }
        }

        // Either one combined list is sent, or a single notice naming the range when no mark
        // qualifies.
        if (hasInRange) {
            player.m_5661_(distMsg, true);
        } else {
            player.m_5661_(
                    Component.m_237113_("§7§oNo soul marks within range (" + maxRange + " blocks).")
                            .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    private boolean activateSoulVision(ServerPlayer player, SkillInstance instance) {
        // If a vision target is already stored for this player, the method returns before any cost
        // is taken. Repeated calls during one hold therefore charge only once.
        if (IndustriousnessSkill.getActiveVisionTarget(player.m_20148_()) != null) {
            return true;
        }

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (data.getSoulMarks().isEmpty()) {
            player.m_5661_(
                    Component.m_237113_("§c§oNo soul marks. Mark a target first.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Both resources must be present before anything is spent. Having 60 MP but 10 SP Yellow
        // fails without deducting either.
        if (data.getMP() < 50 || data.getSPYellow() < 20) {
            player.m_5661_(
                    Component.m_237113_("§c§oNot enough resources. Need 50 MP and 20 SP Yellow.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // The target is not chosen by the player. It is whichever mark getFirstMarkedTarget
        // returns.
        UUID targetUuid = getFirstMarkedTarget(data);
        if (targetUuid == null) {
            player.m_5661_(
                    Component.m_237113_("§c§oNo valid soul mark target found.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Costs are taken only after a target is confirmed, then the stored target and the client
        // packet follow, so a failed lookup leaves the resources intact.
        data.setMP(data.getMP() - 50);
        data.setSPYellow(data.getSPYellow() - 20);
        SpiderCapability.markDirty(player);

        // This entry in the shared map is what the early return above checks and what
        // deactivateSoulVision removes.
        IndustriousnessSkill.setActiveVisionTarget(player.m_20148_(), targetUuid);

        NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SoulVisionPacket(targetUuid, true));

        player.m_5661_(
                Component.m_237113_("§d§oSoul's Vision activated. Hold to view from target's perspective.")
                        .m_130940_(ChatFormatting.ITALIC), true);
        return true;
    }

    private void deactivateSoulVision(ServerPlayer player) {
        // The packet and message are sent only when a target was actually stored, so releasing the
        // hold without an active vision does nothing.
        UUID targetUuid = IndustriousnessSkill.removeActiveVisionTarget(player.m_20148_());
        if (targetUuid != null) {
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new SoulVisionPacket(null, false));

            player.m_5661_(
                    Component.m_237113_("§7§oSoul's Vision deactivated.")
                            .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Returns the UUID of the first mark in the iteration order of the map from getSoulMarks, or
     * null when there are none.
     */
    private UUID getFirstMarkedTarget(PlayerSpiderData data) {
        if (data.getSoulMarks().isEmpty()) return null;
        return data.getSoulMarks().values().iterator().next().uuid();
    }

    private boolean infuseWeapon(ServerPlayer player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // The SHP check runs before the hands are inspected, so a player short on SHP gets that
        // message even when holding nothing suitable.
        if (data.getCurrentSHP() < SHP_COST_INFUSE) {
            player.m_5661_(
                    Component.m_237113_("§c§oNot enough SHP. Need " + SHP_COST_INFUSE + " SHP to infuse.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        ItemStack mainHand = player.m_21205_();
        ItemStack offHand = player.m_21206_();
        ItemStack targetItem = null;

        // The main hand takes precedence. The off hand is used only when the main hand holds
        // nothing that isWeaponOrArmor accepts.
        if (isWeaponOrArmor(mainHand)) {
            targetItem = mainHand;
        } else if (isWeaponOrArmor(offHand)) {
            targetItem = offHand;
        }

        if (targetItem == null) {
            player.m_5661_(
                    Component.m_237113_("§c§oHold a weapon or armor piece to infuse.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        if (hasSelfGrowthTrait(targetItem)) {
            player.m_5661_(
                    Component.m_237113_("§e§oThis item already has the Self Growth trait.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // The deduction happens just before the trait is written. The stack is edited in place, so
        // the item in hand changes directly.
        data.setCurrentSHP(data.getCurrentSHP() - SHP_COST_INFUSE);
        SpiderCapability.markDirty(player);

        addSelfGrowthTrait(targetItem);

        player.m_5661_(
                Component.m_237113_("§a§oItem infused with Self Growth trait!")
                        .m_130940_(ChatFormatting.ITALIC), true);

        return true;
    }

    /**
     * Uses the same 64-block crosshair ray as markSoulTarget, then narrows the target to a living,
     * non-player AldetoMob that this player has marked.
     */
    private boolean possessTarget(ServerPlayer player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        double reachDistance = 64.0;
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        Entity targetEntity = AssiduityUtils.findEntityAtCrosshair(player, eyePos, endPos, reachDistance);

        if (targetEntity == null) {
            player.m_5661_(
                    Component.m_237113_("§7§oNo target found within range.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        if (!(targetEntity instanceof LivingEntity target)) {
            player.m_5661_(
                    Component.m_237113_("§c§oTarget is not a valid living entity.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        if (target instanceof Player) {
            player.m_5661_(
                    Component.m_237113_("§c§oYou cannot possess players.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Possession is limited to AldetoMob targets. The target must also already carry a soul
        // mark from this player.
        if (!(target instanceof AldetoMob)) {
            player.m_5661_(
                    Component.m_237113_("§c§oCannot possess non-mod creatures.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        if (!data.hasSoulMark(target.m_20148_())) {
            player.m_5661_(
                    Component.m_237113_("§c§oTarget is not soul-marked. Mark it first.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Subordinates skip the resistance test entirely and can be possessed at any health.
        boolean isSubordinate = LeadershipManager.isSubordinate(target, player);
        if (!isSubordinate) {
            int playerMagic = data.getMagic();
            // The allowed resistance grows linearly from 0.1 times the caster's magic at full
            // health to 2.0 times at 1 HP or less. For magic 100, max HP 21 and current HP 11: t =
            // (21 - 11) / (21 - 1) = 0.5, so the limit is 100 × (0.1 + 1.9 × 0.5) = 105. Full
            // health gives 10, and 1 HP gives 200.
            int targetResistance = target instanceof AldetoMob km ? km.getStatResistance() : 0;

            float maxAllowedResistance;
            if (target.m_21223_() >= target.m_21233_()) {
                maxAllowedResistance = playerMagic * 0.1f;
            } else if (target.m_21223_() <= 1.0f) {
                maxAllowedResistance = playerMagic * 2.0f;
            } else {
                float t = (target.m_21233_() - target.m_21223_()) / (target.m_21233_() - 1.0f);
                maxAllowedResistance = playerMagic * (0.1f + 1.9f * t);
            }

            // The comparison is strict, so a resistance exactly equal to the limit is allowed.
            if (targetResistance > maxAllowedResistance) {
                player.m_5661_(
                        Component.m_237113_("§c§oTarget's resistance is too high. Weaken it first or make it your subordinate.")
                                .m_130940_(ChatFormatting.ITALIC), true);
                return false;
            }
        }

        return executePossession(player, data, target, instance);
    }

    /**
     * Shared by possessTarget and selfEject. The order is: leave the current body, clear temporary
     * gains, copy evolution, level, stats and rot from the target, merge skills and titles, move
     * the player into the target's place, then remove the target and start the cooldown.
     */
    private boolean executePossession(ServerPlayer player, PlayerSpiderData data, LivingEntity target, SkillInstance skillInstance) {
        ServerLevel level = (ServerLevel) player.m_9236_();

        // An active cooldown stops the swap before any state changes, and self-eject is blocked by
        // the same check.
        if (skillInstance != null && skillInstance.getCooldownTicks() > 0) {
            return false;
        }

        // ==================== LEAVE BEHIND THE CURRENT BODY ====================
        LivingEntity originBody = PossessionHelper.convertPlayerBody(player);
        // Only a GenericAldetoMob body is recorded. The record has two parts: a soul mark for the
        // body, and persistent-data keys that selfEject later reads back to find it.
        if (originBody instanceof GenericAldetoMob genericBody) {
            genericBody.m_21828_(player);

            // Record the body location for self-eject
            SoulMarkData mark = new SoulMarkData(
                    originBody.m_20148_(), originBody.m_5446_().getString(),
                    (int) level.m_46467_(), level.m_46472_(),
                    (int) originBody.m_20185_(), (int) originBody.m_20186_(), (int) originBody.m_20189_());
            data.addSoulMark(mark, player.m_20148_());
            player.getPersistentData().m_128362_("DiligenceLastBody", originBody.m_20148_());
            player.getPersistentData().m_128359_("DiligenceLastBodyDim", level.m_46472_().m_135782_().toString());
            player.getPersistentData().m_128405_("DiligenceLastBodyX", (int) originBody.m_20185_());
            player.getPersistentData().m_128405_("DiligenceLastBodyY", (int) originBody.m_20186_());
            player.getPersistentData().m_128405_("DiligenceLastBodyZ", (int) originBody.m_20189_());
        }
        // =======================================================================

        removeTemporarySkills(player, data);
        data.removeTemporaryTitles(player);

        // Falls back to HumanEvolution.HUMAN when the target's evolution id does not resolve.
        Evolution targetEvolution = HumanEvolution.HUMAN;
        if (target instanceof AldetoMob km) {
            targetEvolution = Evolution.fromId(km.getMobEvolutionId());
        }
        if (targetEvolution == null) {
            targetEvolution = HumanEvolution.HUMAN;
        }

        data.setCurrentEvolution(targetEvolution);
        // Level defaults to 1 when the target is not a AldetoMob.
        data.setLevel(target instanceof AldetoMob km ? km.getMobLevel() : 1);

        if (target instanceof AldetoMob km) {
            data.setExperience(km.getMobExperience());
            data.setSkillPoints(km.getMobSkillPoints());
        }

        // ==================== Take over the target's stats ====================
        if (target instanceof AldetoMob km) {
            data.setMaxHP(km.getRawHP());
            data.setMaxMP(km.getRawMP());
            data.setMaxSPYellow(km.getRawSPYellow());
            data.setMaxSPRed(km.getRawSPRed());
            data.setAttack(km.getRawAttack());
            data.setDefense(km.getRawDefense());
            data.setMagic(km.getRawMagic());
            data.setResistance(km.getRawResistance());
            data.setSpeed(km.getRawSpeed());
            data.setMP(km.getCurrentMP());
            data.setSPYellow(km.getCurrentSPYellow());
            data.setSPRed(km.getCurrentSPRed());
        } else {
            // Fallback for non-AldetoMob (e.g., vanilla mobs)
            data.setMaxHP((int) target.m_21233_());
            data.setMaxMP(20);
            data.setMaxSPYellow(20);
            data.setMaxSPRed(20);
            data.setAttack(5);
            data.setDefense(5);
            data.setMagic(5);
            data.setResistance(5);
            data.setSpeed(5);
            data.setMP(20);
            data.setSPYellow(20);
            data.setSPRed((int)target.m_21223_());
        }
        // ======================================================================

        // ==================== Swap Rot Counts ====================
        float playerRottedHP = data.getRottedHP();
        float playerSpaceRottedHP = data.getSpaceRottedHP();
        int playerRotTimer = data.getRotTimer();

        float targetRottedHP = 0;
        float targetSpaceRottedHP = 0;
        int targetRotTimer = 0;

        if (target instanceof AldetoMob km) {
            MobCapability.MobData mobData = MobCapability.get(target).orElse(null);
            if (mobData != null) {
                targetRottedHP = mobData.getRottedHP();
                targetSpaceRottedHP = mobData.getSpaceRottedHP();
                targetRotTimer = mobData.getRotTimer();
            }
        }

        data.setRottedHP(targetRottedHP);
        data.setSpaceRottedHP(targetSpaceRottedHP);
        data.setRotTimer(targetRotTimer);

        // The left-behind body only receives the player's old rot when it is a AldetoMob with
        // mob data. Otherwise those values are dropped.
        if (originBody instanceof AldetoMob km) {
            MobCapability.MobData mobData = MobCapability.get(originBody).orElse(null);
            if (mobData != null) {
                mobData.setRottedHP(playerRottedHP);
                mobData.setSpaceRottedHP(playerSpaceRottedHP);
                mobData.setRotTimer(playerRotTimer);
            }
        }
        // =========================================================

        for (String skillName : data.getSkills()) {
            SkillInstance existing = data.getSkillInstance(skillName);
            if (existing != null && existing.isTemporarySkill()) {
                data.removeSkill(skillName);
            }
        }

        // Merge rules for each of the target's skills: an owned skill at a lower level is raised
        // to the target's level with experience reset to 0 and made permanent (level 2 against 5
        // becomes 5). An owned skill at an equal or higher level is left as is. A missing skill
        // that upgrades an owned lower tier is added permanently through the chain check. A
        // missing skill with a higher tier already owned is skipped. Any other missing skill is
        // added as temporary and reported.
        if (target instanceof AldetoMob km) {
            Set<String> acquiredTempSkills = new LinkedHashSet<>();
            for (var entry : km.getMobSkills().entrySet()) {
                String targetSkill = entry.getKey();
                int targetLevel = entry.getValue();

                SkillInstance playerSkill = data.getSkillInstance(targetSkill);
                if (playerSkill != null) {
                    if (playerSkill.getLevel() < targetLevel) {
                        playerSkill.setLevel(targetLevel);
                        playerSkill.setExperience(0);
                        playerSkill.setTemporarySkill(false);
                    }
                } else {
                    boolean isHigherTier = isHigherTierOfExistingSkill(targetSkill, data);
                    boolean isLowerTier = isLowerTierOfExistingSkill(targetSkill, data);

                    if (isHigherTier) {
                        SkillInstance instance = data.addSkillWithChainCheck(targetSkill, targetLevel);
                        if (instance != null) {
                            instance.setTemporarySkill(false);
                        }
                    } else if (isLowerTier) {
                        continue;
                    } else {
                        data.addSkill(targetSkill, targetLevel);
                        SkillInstance instance = data.getSkillInstance(targetSkill);
                        if (instance != null) {
                            instance.setTemporarySkill(true);
                            acquiredTempSkills.add(targetSkill);
                        }
                    }
                }
            }
            if (!acquiredTempSkills.isEmpty()) {
                List<String> names = acquiredTempSkills.stream().map(SkillManager::getDisplayName).toList();
                player.m_213846_(Component.m_237113_(
                        "§d§o[Possession] Acquired temporary skills: §f" + String.join(", ", names)
                ).m_130940_(ChatFormatting.ITALIC));
            }
        }

        if (target instanceof AldetoMob km) {
            // Only titles the player lacks are added as temporary, so titles already owned stay
            // permanent.
            Set<String> acquiredTempTitles = new LinkedHashSet<>();
            for (String targetTitle : km.getMobTitles()) {
                if (!data.hasTitle(targetTitle)) {
                    data.addTemporaryTitle(targetTitle);
                    acquiredTempTitles.add(targetTitle);
                }
            }
            if (!acquiredTempTitles.isEmpty()) {
                player.m_213846_(Component.m_237113_(
                        "§d§o[Possession] Acquired temporary titles: §f" + String.join(", ", acquiredTempTitles)
                ).m_130940_(ChatFormatting.ITALIC));
            }
        }

        // The player takes the target's position and rotation. Health is set after syncAttributes,
        // so the new maximum is in place when the target's current health is applied.
        player.m_6021_(target.m_20185_(), target.m_20186_(), target.m_20189_());
        player.m_146922_(target.m_146908_());
        player.m_146926_(target.m_146909_());
        SpiderCapability.syncAttributes(player);
        player.m_21153_(target.m_21223_());

        // Refresh parts based on the NEW evolution
        PlayerMultipartHandler.refreshParts(player, targetEvolution);

        // Recalculate the player's dimensions (size/width)
        player.m_6210_();

        // The form name prefers the target's custom name, then the name of its evolution, then its
        // entity type. It is computed before the target is removed below.
        String newFormName = target.m_8077_()
                ? target.m_7770_().getString()
                : (target instanceof AldetoMob km ? Evolution.fromId(km.getMobEvolutionId()) != null ? Evolution.fromId(km.getMobEvolutionId()).getName() : target.m_6095_().toString() : target.m_6095_().toString());

        target.m_146870_();

        SpiderCapability.markDirty(player);

        // The cooldown starts only after a completed swap. All early returns above leave it
        // untouched.
        if (skillInstance != null) {
            skillInstance.startCooldown(getCooldown(POSSESS_TARGET, skillInstance.getLevel()), POSSESS_TARGET);
        }

        player.m_5661_(
                Component.m_237113_("§d§oPossession complete. You are now §f" + newFormName + "§d§o.")
                        .m_130940_(ChatFormatting.ITALIC), true);

        return true;
    }

    /**
     * Names are gathered first and removed in a second loop, so the skill collection is not
     * modified while it is being iterated. Each name is removed from both the data and the
     * capability through PlayerEventHandler.
     */
    private void removeTemporarySkills(ServerPlayer player, PlayerSpiderData data) {
        Set<String> toRemove = new HashSet<>();
        for (String skillName : data.getSkills()) {
            SkillInstance inst = data.getSkillInstance(skillName);
            if (inst != null && inst.isTemporarySkill()) {
                toRemove.add(skillName);
            }
        }
        for (String skill : toRemove) {
            data.removeSkill(skill);
            PlayerEventHandler.removeSkillFromCapability(player, skill);
        }
        if (!toRemove.isEmpty()) {
            SpiderCapability.markDirty(player);
            List<String> names = toRemove.stream().map(SkillManager::getDisplayName).toList();
            player.m_213846_(Component.m_237113_(
                    "§c§o[Possession] Lost temporary skills: §f" + String.join(", ", names)
            ).m_130940_(ChatFormatting.ITALIC));
        }
        toRemove.clear();
    }

    /**
     * True when the player already owns any skill that SkillManager lists as a lower tier of
     * skillId. In that case the new skill counts as an upgrade.
     */
    private boolean isHigherTierOfExistingSkill(String skillId, PlayerSpiderData data) {
        List<String> lowerTiers = SkillManager.getLowerTierSkills(skillId);
        for (String existingSkill : data.getSkills()) {
            if (lowerTiers.contains(existingSkill)) return true;
        }
        return false;
    }

    /**
     * True when the player already owns any skill from skillId's evolution chain, meaning a higher
     * tier is present and the target's copy should be skipped.
     */
    private boolean isLowerTierOfExistingSkill(String skillId, PlayerSpiderData data) {
        List<String> higherTiers = SkillManager.getEvolutionChainSkills(skillId);
        for (String existingSkill : data.getSkills()) {
            if (higherTiers.contains(existingSkill)) return true;
        }
        return false;
    }

    /**
     * An empty stack is rejected first. Melee weapons, ranged weapons, tools and armor all qualify
     * through the class checks.
     */
    private boolean isWeaponOrArmor(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        if (item instanceof SwordItem) return true;
        if (item instanceof ScytheItem) return true;
        if (item instanceof TridentItem) return true;
        if (item instanceof BowItem) return true;
        if (item instanceof CrossbowItem) return true;
        if (item instanceof AxeItem) return true;
        if (item instanceof DiggerItem) return true;
        if (item instanceof ArmorItem) return true;
        return false;
    }

    /**
     * Missing AldetoWeaponData or Traits means no trait. The list is read with element type 8, the
     * NBT string type, which matches the StringTag entries written by addSelfGrowthTrait.
     */
    private boolean hasSelfGrowthTrait(ItemStack stack) {
        if (!stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (tag.m_128441_("AldetoWeaponData")) {
            CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
            if (weaponData.m_128441_("Traits")) {
                ListTag traits = weaponData.m_128437_("Traits", 8);
                for (int i = 0; i < traits.size(); i++) {
                    if ("Self Growth".equals(traits.m_128778_(i))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Existing AldetoWeaponData and Traits are reused when present, so other traits survive. Both
     * are written back at the end because, when absent, they are new objects not yet attached to
     * the item.
     */
    private void addSelfGrowthTrait(ItemStack stack) {
        CompoundTag root = stack.m_41784_();
        CompoundTag weaponData = root.m_128441_("AldetoWeaponData")
                ? root.m_128469_("AldetoWeaponData") : new CompoundTag();
        ListTag traits = weaponData.m_128441_("Traits")
                ? weaponData.m_128437_("Traits", 8) : new ListTag();
        traits.add(StringTag.m_129297_("Self Growth"));
        weaponData.m_128365_("Traits", traits);
        root.m_128365_("AldetoWeaponData", weaponData);
    }

    private boolean showSelfSHP(ServerPlayer player) {
        PlayerSpiderData spiderData = SpiderCapability.get(player);
        if (spiderData == null) {
            player.m_5661_(
                    Component.m_237113_("§c§oCannot read your own SHP data.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();

        // Shows only the caster's own SHP. The "Your Soul" label fills the Target line of the
        // message.
        displaySHPMessage(player, "Your Soul", currentSHP, maxSHP);
        return true;
    }

    private boolean selfEject(ServerPlayer player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        CompoundTag persistentData = player.getPersistentData();
        // The UUID key written by executePossession is required. Without it, no body was ever left
        // behind.
        if (!persistentData.m_128403_("DiligenceLastBody")) {
            player.m_5661_(
                    Component.m_237113_("§c§oNo body recorded. Possess a target first.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        UUID lastBodyUuid = persistentData.m_128342_("DiligenceLastBody");
        String dimStr = persistentData.m_128461_("DiligenceLastBodyDim");
        int bx = persistentData.m_128451_("DiligenceLastBodyX");
        persistentData.m_128451_("DiligenceLastBodyY");
        int bz = persistentData.m_128451_("DiligenceLastBodyZ");

        ServerLevel level = (ServerLevel) player.m_9236_();
        // The stored dimension string is rebuilt into a level key and compared with the player's
        // current level. A body in another dimension is not searched for.
        ResourceKey<Level> bodyDim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimStr));
        if (!level.m_46472_().equals(bodyDim)) {
            player.m_5661_(
                    Component.m_237113_("§c§oYour body is in another dimension.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Try to get body entity (may not be loaded)
        LivingEntity body = null;
        Entity bodyEntity = level.m_8791_(lastBodyUuid);
        // A body that is found but no longer alive counts as missing, so the chunk request and
        // retry below still run.
        if (bodyEntity instanceof LivingEntity le && le.m_6084_()) {
            body = le;
        } else {
            // Request the chunk containing the body
            int cx = bx >> 4;
            int cz = bz >> 4;
            level.m_7726_().m_7587_(cx, cz, ChunkStatus.f_62326_, true);
            // Try again after the chunk request
            bodyEntity = level.m_8791_(lastBodyUuid);
            if (bodyEntity instanceof LivingEntity le && le.m_6084_()) {
                body = le;
            }
        }

        if (body == null) {
            player.m_5661_(
                    Component.m_237113_("§c§oYour body is no longer present.")
                            .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Returning goes through the full possession path, so the current body is itself left
        // behind and recorded. Repeated self-ejects therefore alternate between the two bodies,
        // each subject to the cooldown.
        return executePossession(player, data, body, instance);
    }

    private void displaySHPMessage(ServerPlayer player, String entityName, int currentSHP, int maxSHP) {
        // A zero or negative maximum gives 0 and the lowest band instead of dividing by zero. For
        // 45 of 100 the ratio is 0.45, which is above 0.3 and not above 0.6, so the middle band
        // applies and the percentage prints as "45.0%".
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;
        String color;
        if (percentage > 0.6f) {
            color = "§a";
        } else if (percentage > 0.3f) {
            color = "§e";
        } else {
            color = "§c";
        }

        Component header = Component.m_237113_("§d§o═══ Soul's Appraisal ═══").m_130940_(ChatFormatting.BOLD);
        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
                .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                        .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN : percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED))
                .m_7220_(Component.m_237113_("§7)"));

        // The three parts are joined with newline components and sent with false, unlike the other
        // messages in this class, which pass true.
        player.m_5661_(Component.m_237113_("")
                .m_7220_(header)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(targetLine)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(shpLine), false);
    }

    @Override
    public String getDescription() {
        return "The pinnacle of diligence. Master souls, see through their eyes, infuse weapons, possess marked beings, and swap to your own bodies.";
    }

    @Override
    public List<String> getBehavior() {
        // Player-facing help text. Only the two SHP costs are taken from the constants, so any
        // other figure written here must be updated by hand when the code changes.
        return List.of(
                "Mode 1 - Mark Soul: Mark a target entity with your soul (" + SHP_COST_MARK + " SHP cost)",
                "  • Raycast to target within 64 blocks",
                "  • Cannot mark players or yourself",
                "  • Maximum 10 soul marks at once",
                "",
                "Mode 2 - Sense Distance: Sense the distance to all soul-marked entities",
                "  • Range: 128 blocks (fixed)",
                "  • Shows distance for all marks within range",
                "",
                "Mode 3 - Soul's Vision: View through a marked target's perspective (HOLD TO CAST)",
                "  • Requires at least 1 soul mark",
                "  • MP Cost: 50, SP Yellow Cost: 20",
                "  • Hold to maintain vision, release to deactivate",
                "  • Camera switches to target entity while active",
                "",
                "Mode 4 - Infuse Weapon: Imbue a weapon/armor with the Self Growth trait",
                "  • SHP Cost: " + SHP_COST_INFUSE,
                "  • Must hold a weapon or armor piece",
                "  • Adds 'Self Growth' trait to the item",
                "",
                "Mode 5 - Possess Target: Take over a soul-marked entity's body",
                "  • Requires soul mark on target",
                "  • If target is not subordinate: resistance threshold scales with health",
                "  • Full HP: resistance <= 0.1× magic",
                "  • At 1 HP: resistance <= 2.0× magic",
                "  • If target is subordinate: can possess at any HP",
                "  • Transfers target's skills, stats, and level to you",
                "  • Target entity is removed from the world",
                "  • Temporary skills from possession are tracked and removed on re-possession",
                "",
                "Mode 6 - Soul's Appraisal: View your own Soul Health Points (SHP)",
                "  • Shows current SHP, max SHP, and percentage",
                "  • Color-coded: Green (>60%), Yellow (30-60%), Red (<30%)",
                "",
                "Mode 7 - Self-Eject: Swap back to your last left body",
                "  • Tracks the last body you left when possessing a new target",
                "  • If body is in an unloaded chunk, loads that chunk automatically",
                "  • If body is dead, you will be notified",
                "  • Body location persists across sessions",
                "",
                "Note: Tier 3 Ruler skill of the Assiduity/Industriousness/Diligence chain. Cannot evolve further."
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // An empty chain leaves this skill with no further tier to evolve into.
        return List.of();
    }
}
