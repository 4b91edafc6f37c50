package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenSoulMarkListPacket;
import com.aldeto.mod.network.SoulVisionPacket;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Industriousness - Enhanced soul tracking with extended range.
 * <p>
 * Modes:
 * 1. Mark Soul - Mark a target entity (10 SHP cost)
 * 2. Sense Distance - Sense distance to soul-marked entities
 * 3. Soul's Vision - View through target's eyes (50 MP, 20 SP yellow, hold to cast)
 * 4. Soul's Appraisal - View own SHP
 * <p>
 * Replaces itself with Diligence once max level and the required experience are reached.
 */
public class IndustriousnessSkill extends Skill {
    
    // Track active soul vision sessions: player UUID -> target UUID
    private static final Map<UUID, UUID> ACTIVE_VISION_TARGETS = new ConcurrentHashMap<>();

    public IndustriousnessSkill() {
        super("industriousness", "Industriousness",
                new ResourceLocation("aldeto", "textures/gui/skills/industriousness.png"),
                SkillType.ACTIVE, true, "Other");
        addMode("Mark Soul");
        addMode("Sense Distance");
        addMode("Soul's Vision");
        // Modes count from 1 in the order addMode is called, so Soul's Vision is 3 and Appraisal
        // is 4. completeExecution, isHoldToCast and onHoldEnd use these numbers, and reordering
        // the calls shifts all of them.
        addSubMode(3, "View Target"); // mode index 3
        addMode("Soul's Appraisal");  // mode index 4
    }

    @Override
    public boolean hasCustomActionBar() {
        // This skill uses its own action bar instead of the default one
        return true;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Only a ServerPlayer can run a mode; null and client-side players get false.
        if (player == null || !(player instanceof ServerPlayer serverPlayer)) return false;

        if (modeIndex == 1) {
            // Mark Soul - Mark the entity at the crosshair (server validates 10 SHP)
            return markSoulTarget(serverPlayer);

        } else if (modeIndex == 2) {
            // Sense Distance - Open the soul mark GUI
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenSoulMarkListPacket()
            );
            return true;

        } else if (modeIndex == 3) {
            // Soul's Vision - View through target's eyes
            return activateSoulVision(serverPlayer, instance);
        } else if (modeIndex == 4) {
            // Soul's Appraisal - View own SHP
            return showSelfSHP(serverPlayer);
        }
        return false;
    }

    @Override
    public void onTick(net.minecraft.world.entity.player.Player player, int level, int modeIndex) {
        // The rest of the tick needs a ServerPlayer and capability data; when this flag is set,
        // the method exits before any of it.
        if (player.m_9236_().f_46443_) return;

        // Check for evolution to Diligence
        if (player instanceof ServerPlayer serverPlayer) {
            PlayerSpiderData data = SpiderCapability.get(serverPlayer);
            if (data != null && data.isInitialized()) {
                // Mode 2: Show soul mark distances on the action bar
                if (modeIndex == 2) {
                    // This runs on every server tick while mode 2 is selected, not once per cast,
                    // so the distance messages are re-sent each tick.
                    senseDistance(serverPlayer, data);
                }

                SkillInstance instance = data.getSkillInstance(getId());
                // Evolution needs both max level and full required experience; canEvolve is an
                // extra gate on top.
                if (instance != null && instance.isMaxLevel() &&
                        instance.getExperience() >= instance.getRequiredExperience()) {
                    if (canEvolve()) {
                        evolveToDiligence(serverPlayer, data, instance);
                    }
                }
            }
        }
    }

    @Override
    public int getMaxLevel() {
        // The evolution message hard-codes "LV. 10", so it must change with this value.
        return 10;
    }

    /**
     * Evolve from Industriousness to Diligence.
     * Works with both unique and non-unique modes.
     * In unique mode, also claims ownership for the evolved skill.
     */
    private void evolveToDiligence(net.minecraft.world.entity.player.Player player,
                                    PlayerSpiderData data, SkillInstance instance) {
        // Check if Diligence requires uniqueness and belongs to another player
        if (player instanceof ServerPlayer serverPlayer) {
            boolean isUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            
            if (isUnique) {
                // Check if diligence is owned by another player
                UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                
                // If another player owns Diligence, this returns before anything is removed, so
                // the player keeps Industriousness. The tick check then keeps calling this every
                // tick for as long as the level and experience conditions hold.
                if (ownershipData.ensureAndCheckOwnedByAnother(serverPlayer.m_20194_(), "diligence", 
                        serverPlayer.m_20148_())) {
                    // Diligence is owned by another player - cannot evolve
                    return;
                }
            }
        }
        
        // Remove industriousness skill from player
        boolean wasEnabled = instance.isEnabled();
        // The enabled flag is read before removal because the old instance is no longer looked up
        // after this; the new Diligence instance inherits it below.
        data.removeSkill(getId());

        // Add diligence skill at level 1
        data.addSkill("diligence", 1);

        // Restore enabled state
        SkillInstance newInstance = data.getSkillInstance("diligence");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Claim ownership for the evolved skill in unique mode
        if (player instanceof ServerPlayer serverPlayer) {
            boolean isUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            
            if (isUnique) {
                UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(serverPlayer.m_20194_());
                // Ownership is claimed only after Diligence has been added. A blocked evolution
                // returns earlier, so it never claims.
                ownershipData.claimForPlayer("diligence", serverPlayer.m_20148_());
            }
        }

        // Sync removal of industriousness from client capability
        if (player instanceof ServerPlayer serverPlayer) {
            // The client copy of the capability is told about the removal here; markDirty at the
            // end schedules the sync of the new data.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, this.getId());
            // Evolution message
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component evolutionMsg = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component skillNameMsg = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Industriousness: LV. 10")
                            .m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Diligence: LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));
            // The separator is sent both before and after the two message lines to frame them.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(evolutionMsg);
            serverPlayer.m_213846_(skillNameMsg);
            serverPlayer.m_213846_(separator);

            // Mark data dirty so handler syncs
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public void onHoldEnd(net.minecraft.world.entity.player.Player player, int level,
                          int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        if (player instanceof ServerPlayer serverPlayer) {
            // Deactivate soul vision (mode 3)
            if (modeIndex == 3) {
                // Only mode 3 has a session to end; releasing in other modes does nothing.
                deactivateSoulVision(serverPlayer);
            }
        }
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Mode 3 (Soul's Vision) is a hold-to-cast skill
        return modeIndex == 3;
    }

    /**
     * Mode 1: Mark Soul - Mark a target entity with your soul.
     * Costs 10 SHP from current SHP, deducted only after the mark has been added.
     */
    private boolean markSoulTarget(ServerPlayer serverPlayer) {
        PlayerSpiderData data = SpiderCapability.get(serverPlayer);
        // The SHP check comes before the raycast so a player who cannot pay gets no target lookup.
        if (data == null) return false;

        // Check if player has enough SHP
        if (data.getCurrentSHP() < 10) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oNot enough SHP. Need 10 SHP to mark a soul.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        double reachDistance = 64.0;
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0f);
        // The ray end is eye plus look vector times 64. For example, an eye at (0, 65, 0) looking
        // along +X ends at (64, 65, 0).
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        Entity targetEntity = AssiduityUtils.findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);
        if (targetEntity == null) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oNo target found within range.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Cannot mark self
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oYou cannot mark yourself.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Cannot mark other players
        if (targetEntity instanceof Player) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oYou cannot mark players.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Check if already marked
        if (data.hasSoulMark(targetEntity.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§e§o" + targetEntity.m_7755_().getString() + " §7§ois already soul-marked.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            // Re-marking an existing target counts as success but charges nothing. It is checked
            // before the limit, so it still reports this at the cap.
            return true; // Still success, just informational
        }

        // Check if can mark more souls
        if (!data.canMarkMoreSouls()) {
            // The 10 in this text is fixed; the actual cap is whatever canMarkMoreSouls enforces.
            serverPlayer.m_5661_(Component.m_237113_("§c§oSoul mark limit reached (10). Remove a mark first.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Create soul mark
        SoulMarkData mark = new SoulMarkData(
                targetEntity.m_20148_(),
                targetEntity.m_7755_().getString(),
                (int) serverPlayer.m_9236_().m_46467_(), // Use world time as tick count
                serverPlayer.m_9236_().m_46472_(),
                BlockPos.m_274561_(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_())
        );

        // Add mark
        if (data.addSoulMark(mark, serverPlayer.m_20148_())) {
            // Deduct SHP after successfully marking
            data.setCurrentSHP(data.getCurrentSHP() - 10);
            // SHP is deducted only when addSoulMark returns true, so a rejected add leaves SHP
            // unchanged.
            SpiderCapability.markDirty(serverPlayer);

            MutableComponent successMsg = Component.m_237113_("§a§oSoul Marked: §f")
                    .m_7220_(Component.m_237113_(targetEntity.m_7755_().getString())
                            .m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_(" §7§o[" + targetEntity.m_6095_().toString() + "]")
                            .m_130940_(ChatFormatting.GRAY));
            serverPlayer.m_5661_(successMsg, true);
            return true;
        }
        return false;
    }

    /**
     * Mode 2: Sense Distance - Sense the distance to all soul-marked entities
     * within the Industriousness range.
     */
    private void senseDistance(ServerPlayer serverPlayer, PlayerSpiderData data) {
        if (data.getSoulMarks().isEmpty()) {
            return;
        }

        int maxRange = AssiduityUtils.getIndustriousnessMaxRange();
        BlockPos playerPos = serverPlayer.m_20183_();
        boolean hasInRange = false;
        // The header and all in-range distances are sent together as one action bar message.
        MutableComponent distances = Component.m_237113_("§d§oSoul Mark Distances:")
                .m_130940_(ChatFormatting.ITALIC);

        for (SoulMarkData mark : data.getSoulMarks().values()) {
            double distance = mark.distanceTo(playerPos);
            // The bound is inclusive: a mark exactly at maxRange is listed. Only marks in the
            // player's dimension can be in range.
            if (distance <= maxRange && mark.dimension().equals(serverPlayer.m_9236_().m_46472_())) {
                hasInRange = true;
                MutableComponent distMsg = Component.m_237113_("  §f" + mark.displayName()
                        + ": §a" + (int) distance + " blocks");
                distances.m_7220_(distMsg);
            }
        }

        if (hasInRange) {
            serverPlayer.m_5661_(distances, true);
        } else {
            // This is sent only when marks exist but none are within range. An empty mark map
            // returns silently at the top.
            serverPlayer.m_5661_(Component.m_237113_("§7§oNo soul marks within range (" + maxRange + " blocks).")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Mode 3: Soul's Vision - View through a marked target's perspective.
     * Cost: 50 MP, 20 SP Yellow per use (hold to maintain, release to deactivate).
     * Returns true without further cost if vision is already active.
     */
    private boolean activateSoulVision(ServerPlayer serverPlayer, SkillInstance instance) {
        // Already active
        if (ACTIVE_VISION_TARGETS.containsKey(serverPlayer.m_20148_())) {
            // Holding the key can complete the mode again, and an existing session returns here
            // before any charge. A held cast therefore pays 50 MP and 20 SP Yellow once, not per
            // repeat.
            return true;
        }

        PlayerSpiderData data = SpiderCapability.get(serverPlayer);
        if (data == null) return false;

        // Check for soul marks
        if (data.getSoulMarks().isEmpty()) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oNo soul marks. Mark a target first.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Check resources
        if (data.getMP() < 50 || data.getSPYellow() < 20) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oNot enough resources. Need 50 MP and 20 SP Yellow.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Find the target to view through (first marked target)
        UUID targetUuid = getFirstMarkedTarget(data);
        // This is a guard after the empty check above; it only fires if the first mark yields no
        // UUID.
        if (targetUuid == null) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oNo valid soul mark target found.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // Deduct resources
        data.setMP(data.getMP() - 50);
        data.setSPYellow(data.getSPYellow() - 20);
        SpiderCapability.markDirty(serverPlayer);

        // Track active vision
        ACTIVE_VISION_TARGETS.put(serverPlayer.m_20148_(), targetUuid);

        // Send packet to client to change camera
        NetworkManager.INSTANCE.send(
            PacketDistributor.PLAYER.with(() -> serverPlayer),
            new SoulVisionPacket(targetUuid, true)
        );

        serverPlayer.m_5661_(Component.m_237113_("§d§oSoul's Vision activated. Hold to view from target's perspective.")
                .m_130940_(ChatFormatting.ITALIC), true);
        return true;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    /**
     * Deactivate Soul's Vision and restore camera to player.
     * NOTE: No resources are returned for partially used hold.
     */
    private void deactivateSoulVision(ServerPlayer serverPlayer) {
        // remove returns null when no session exists. Releasing without an active vision then
        // sends no packet and no message.
        UUID targetUuid = ACTIVE_VISION_TARGETS.remove(serverPlayer.m_20148_());
        if (targetUuid != null) {
            // Send packet to client to restore camera
            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer),
                new SoulVisionPacket(null, false)
            );

            serverPlayer.m_5661_(Component.m_237113_("§7§oSoul's Vision deactivated.")
                    .m_130940_(ChatFormatting.ITALIC), true);
        }
    }

    /**
     * Get the first marked target UUID for soul vision.
     */
    private UUID getFirstMarkedTarget(PlayerSpiderData data) {
        if (data.getSoulMarks().isEmpty()) return null;
        // Vision takes whichever mark the map's value iteration yields first; the player cannot
        // choose a target here.
        return data.getSoulMarks().values().iterator().next().uuid();
    }

    /**
     * Get the active vision target for a player.
     */
    public static UUID getActiveVisionTarget(UUID playerUuid) {
        return ACTIVE_VISION_TARGETS.get(playerUuid);
    }

    /**
     * Clear the active vision session of a player.
     */
    public static void clearVision(UUID playerUuid) {
        ACTIVE_VISION_TARGETS.remove(playerUuid);
    }

    /**
     * Set the active vision target.
     */
    public static void setActiveVisionTarget(UUID playerUuid, UUID targetUuid) {
        ACTIVE_VISION_TARGETS.put(playerUuid, targetUuid);
    }

    /**
     * Remove active vision target and return what was removed.
     */
    public static UUID removeActiveVisionTarget(UUID playerUuid) {
        return ACTIVE_VISION_TARGETS.remove(playerUuid);
    }

    /**
     * Mode 4: Soul's Appraisal - View your own Soul Health Points.
     * Shows current SHP and max SHP in chat.
     */
    private boolean showSelfSHP(ServerPlayer serverPlayer) {
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        if (spiderData == null) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oCannot read your own SHP data.")
                    .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();

        // Display message
        displaySHPMessage(serverPlayer, "Your Soul", currentSHP, maxSHP);
        return true;
    }

    /**
     * Helper method to display SHP information to player.
     */
    private void displaySHPMessage(ServerPlayer player, String entityName, int currentSHP, int maxSHP) {
        // A zero or negative max yields 0 instead of dividing, which shows red. For example, 45 /
        // 60 gives 0.75, shown green as 75.0%.
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;

        String color;
        // The bounds are strict: exactly 60% is yellow and exactly 30% is red.
        if (percentage > 0.6f) {
            color = "§a"; // Green
        } else if (percentage > 0.3f) {
            color = "§e"; // Yellow
        } else {
            color = "§c"; // Red
        }

        // Create message header
        Component header = Component.m_237113_("§d§o═══ Soul's Appraisal ═══")
                .m_130940_(ChatFormatting.BOLD);

        // Create target line
        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);

        // Create SHP line with color coding
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
                .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                        .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN :
                                              percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED))
                .m_7220_(Component.m_237113_("§7)"));

        // Send as a chat message (not the action bar)
        player.m_5661_(Component.m_237113_("")
                .m_7220_(header)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(targetLine)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(shpLine), false);
    }

    @Override
    public String getDescription() {
        return "Enhanced soul tracking with extended range and the ability to view through a marked target's eyes.";
    }

    @Override
    public List<String> getBehavior() {
        // These figures are display text only; markSoulTarget and activateSoulVision hold the
        // costs and limits that are actually applied.
        return List.of(
                "Mode 1 - Mark Soul: Mark a target entity with your soul (10 SHP cost)",
                "  • Raycast to target within 64 blocks",
                "  • Cannot mark players or yourself",
                "  • Maximum 10 soul marks at once",
                "",
                "Mode 2 - Sense Distance: Sense the distance to all soul-marked entities",
                "  • Range: 64 blocks (fixed)",
                "  • Shows distance for all marks within range",
                "",
                "Mode 3 - Soul's Vision: View through a marked target's perspective (HOLD TO CAST)",
                "  • Requires at least 1 soul mark",
                "  • MP Cost: 50, SP Yellow Cost: 20",
                "  • Hold to maintain vision, release to deactivate",
                "  • Camera switches to target entity while active",
                "",
                "Mode 4 - Soul's Appraisal: View your own Soul Health Points (SHP)",
                "  • Shows current SHP, max SHP, and percentage",
                "  • Color-coded: Green (>60%), Yellow (30-60%), Red (<30%)",
                "",
                "Note: Tier 2 of the Assiduity/Industriousness/Diligence chain."
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("diligence");
    }
}
