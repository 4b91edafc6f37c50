/*
 * Implements a toggleable active skill with four executable modes, run on the server when a player
 * triggers one. completeExecution sends the mode number to a handler, and each handler reads the
 * instance's sub-mode index to pick a target or self variant. Appraisal results and the two GUI
 * requests go to the player's client as packets. Mark and Soul's Appraisal find their target with
 * a shared ray search. Marking stores entries in the player's spider capability data and then
 * syncs that data back to the client.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.others.MarkedEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.AppraisalResult;
import com.aldeto.mod.core.skill.AppraisalService;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.AppraisalResultPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenSystemAccessPacket;
import com.aldeto.mod.network.OpenWisdomMarkListPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.network.PacketDistributor;

/**
 * Wisdom Skill Implementation.
 * <p>
 * Modes:
 *   Toggle: enabled state from the skill list
 *   Mode 1: Appraisal (Unblockable AP)
 *   Mode 2: Mark Tracker (Mark/list up to 10 targets)
 *   Mode 3: System Access (opens the system browser GUI)
 *   Mode 4: Soul's Appraisal (SHP viewing)
 * </p>
 */
public class WisdomSkill extends Skill {

    /**
     * The order of the addMode calls fixes the mode numbers 1 to 4 that completeExecution tests.
     * addSubMode attaches entries to those mode numbers, and each mode's sub-modes are read back
     * as index 0 and 1 in the order they were added.
     */
    public WisdomSkill() {
        super("wisdom",
                "Wisdom",
                new ResourceLocation("aldeto", "textures/gui/skills/wisdom.png"),
                SkillType.ACTIVE,
                false,
                "Other");
        // Mode 1: Appraisal (with SubModes: Target, Self)
        this.addMode("Appraisal");
        // "Target" becomes sub-mode index 0 and "Self" becomes index 1, matching the checks in
        // handleAppraisalMode.
        this.addSubMode(1, "Target");
        this.addSubMode(1, "Self");
        // Mode 2: Mark (with SubModes: Mark Target, View Marks)
        this.addMode("Mark");
        // "Mark Target" is index 0, which marks an entity by ray search; "View Marks" is index 1,
        // which opens the list GUI.
        this.addSubMode(2, "Mark Target");
        this.addSubMode(2, "View Marks");
        // Mode 3: System Access
        this.addMode("System Access");
        // Mode 4: Soul's Appraisal (with SubModes: Target, Self)
        this.addMode("Soul's Appraisal");
        // Same Target = 0, Self = 1 layout as mode 1, read by handleSoulAppraisalMode.
        this.addSubMode(4, "Target");
        this.addSubMode(4, "Self");
    }

    /**
     * A single level, so level-based scaling has nothing to vary.
     */
    @Override public int getMaxLevel() { return 1; }
    
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // The skill list may switch this skill at any time; ownership is not checked here.
        return true;
    }
    
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Just track enabled state
        instance.setEnabled(active);

        // Only on a server player is the capability marked dirty and a status line shown. On the
        // client, only the enabled flag changes.
        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
            sp.m_5661_(Component.m_237113_(active ? 
                            "§d§oWisdom awakened... The world's secrets lay bare." : 
                            "§7§oWisdom fades... Normal perception returns."),
                    true);
        }
    }
    
    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // A null instance counts as inactive instead of throwing.
        return instance != null && instance.isEnabled();
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early on the client; on the server the tick does no further work.
        if (player.m_9236_().f_46443_) return;
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Every mode needs a ServerPlayer to send packets or messages, so client-side or null
        // players fail before any dispatch.
        if (player == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        
        // Mode 1: Appraisal
        if (modeIndex == 1) {
            return handleAppraisalMode(serverPlayer, instance);
        }
        
        // Mode 2: Mark Tracker
        if (modeIndex == 2) {
            return handleMarkMode(serverPlayer, instance);
        }
        
        // Mode 3: System Access
        if (modeIndex == 3) {
            return handleSystemAccessMode(serverPlayer);
        }
        
        // Mode 4: Soul's Appraisal
        if (modeIndex == 4) {
            return handleSoulAppraisalMode(serverPlayer, instance);
        }
        
        // Mode numbers outside 1 to 4 report failure.
        return false;
    }
    
    /**
     * Mode 1 handler: Execute Appraisal with sub-mode for Target or Self.
     * Sub-mode index 0 = Target, 1 = Self
     */
    private boolean handleAppraisalMode(ServerPlayer serverPlayer, SkillInstance instance) {
        // Any sub-mode other than 0 or 1 falls through to a false return, and no appraisal is
        // attempted.
        int subMode = instance.getSubModeIndex();
        AppraisalResult result;
        
        if (subMode == 0) {
            // Target mode - Unblockable appraisal
            result = AppraisalService.executeUnblockableAppraisal(serverPlayer);
        } else if (subMode == 1) {
            // Self mode
            result = AppraisalService.executeAppraisalLogic(serverPlayer, true);
        } else {
            return false;
        }
        
        // A null appraisal result sends no packet and reports failure. Only a non-null result
        // reaches the player's client, through a PLAYER-targeted send.
        if (result != null) {
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new AppraisalResultPacket(result));
            return true;
        }
        return false;
    }
    
    /**
     * Mode 4 handler: Soul's Appraisal - Display SHP information.
     * Sub-mode index 0 = Target, 1 = Self
     */
    private boolean handleSoulAppraisalMode(ServerPlayer serverPlayer, SkillInstance instance) {
        // Dispatches on the same 0 = Target, 1 = Self layout; other indexes return false.
        int subMode = instance.getSubModeIndex();
        
        if (subMode == 0) {
            // Target mode - view target's SHP
            return showTargetSHP(serverPlayer);
        } else if (subMode == 1) {
            // Self mode - view own SHP
            return showSelfSHP(serverPlayer);
        }
        return false;
    }
    
    /**
     * Show target entity's SHP via raycast.
     */
    private boolean showTargetSHP(ServerPlayer serverPlayer) {
        // reachDistance sets both how far the ray's end point lies from the eye and the largest
        // hit distance findEntityAtCrosshair accepts.
        double reachDistance = 64.0;
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        Entity targetEntity = findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);

        if (targetEntity == null) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oNo target found within range.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        // The player is compared by UUID so self-inspection is routed to the Self sub-mode
        // instead.
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oUse Soul's Appraisal [Self] to view your own SHP.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        String entityName = targetEntity.m_7755_().getString();
        int currentSHP;
        int maxSHP;
        
        // Player is tested before LivingEntity because players are also living entities. Players
        // read both SHP values from SpiderCapability, while other living entities use
        // MobCapability for current SHP.
        if (targetEntity instanceof Player targetPlayer) {
            PlayerSpiderData spiderData = SpiderCapability.get(targetPlayer);
            if (spiderData == null) {
                serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                                .m_130940_(ChatFormatting.ITALIC),
                        true);
                return false;
            }
            currentSHP = spiderData.getCurrentSHP();
            maxSHP = spiderData.getMaxSHP();
        } else if (targetEntity instanceof LivingEntity livingTarget) {
            // Mob data arrives as a LazyOptional; when it is absent the same "Cannot read" message
            // is shown as for non-living entities.
            LazyOptional<MobCapability.MobData> mobData = MobCapability.get(livingTarget);
            if (!mobData.isPresent()) {
                serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                                .m_130940_(ChatFormatting.ITALIC),
                        true);
                return false;
            }
            // The isPresent check above is what lets resolve().get() find a value here.
            currentSHP = mobData.resolve().get().getCurrentSHP();
            // For mobs the maximum comes from m_21233_ truncated to an int, so a value of 20.9
            // would be shown as 20.
            maxSHP = (int) livingTarget.m_21233_();
        } else {
            serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        displaySHPMessage(serverPlayer, entityName, currentSHP, maxSHP);
        return true;
    }
    
    /**
     * Show player's own SHP.
     */
    private boolean showSelfSHP(ServerPlayer serverPlayer) {
        // Unlike the target path, a missing own record shows a message with a different colour
        // code.
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        if (spiderData == null) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oCannot read your own SHP data.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();
        
        // The fixed label "Your Soul" replaces an entity name in the Target line.
        displaySHPMessage(serverPlayer, "Your Soul", currentSHP, maxSHP);
        return true;
    }
    
    /**
     * Display formatted SHP message.
     */
    private void displaySHPMessage(ServerPlayer serverPlayer, String entityName, int currentSHP, int maxSHP) {
        // A maximum of zero or less yields 0 instead of dividing by zero, which falls into the
        // lowest colour band. Worked example: current 45 and max 100 give 0.45.
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;
        String color;
        // The bounds are strict, so exactly 0.6 is yellow and exactly 0.3 is red. With 0.45 the
        // yellow branch is taken.
        if (percentage > 0.6f) color = "§a";      // Green
        else if (percentage > 0.3f) color = "§e"; // Yellow
        else color = "§c";                         // Red
        
        Component header = Component.m_237113_("§d§o═══ Soul's Appraisal ═══")
                .m_130940_(ChatFormatting.BOLD);
        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);
        // The band is applied twice, as a colour code before the current value and as a
        // ChatFormatting on the percentage text, so both sets of thresholds must change together.
        // For 45/100 the text reads 45 / 100 (45.0%).
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
                .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                        .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN : (percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED)))
                .m_7220_(Component.m_237113_("§7)"));
        
        // The three lines are sent in order with false as the second argument, unlike the
        // single-line notices elsewhere in this class, which pass true.
        serverPlayer.m_5661_(header, false);
        serverPlayer.m_5661_(targetLine, false);
        serverPlayer.m_5661_(shpLine, false);
    }
    
    /**
     * Mode 2 handler: Mark Tracker system.
     * Sub-mode index 0 = Mark Target, 1 = View Marks
     */
    private boolean handleMarkMode(ServerPlayer serverPlayer, SkillInstance instance) {
        int subMode = instance.getSubModeIndex();
        
        // Index 0 marks an entity. Index 1 only asks the client to open the list, and it counts as
        // success without reading any mark data.
        if (subMode == 0) {
            // Mark target - raycast to find entity
            return markTargetEntity(serverPlayer);
        } else if (subMode == 1) {
            // Open mark list GUI
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new OpenWisdomMarkListPacket());
            return true;
        }
        return false;
    }
    
    /**
     * Mode 3 handler: System Access.
     * Tells the client to open the system browser GUI.
     */
    private boolean handleSystemAccessMode(ServerPlayer serverPlayer) {
        // Send packet to open client GUI
        NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> serverPlayer), new OpenSystemAccessPacket());
        
        // Success only means the packet was queued; the server does not wait for the GUI.
        return true; // Immediate success, client handles the rest
    }
    
    /**
     * Mark a target entity via raycast.
     */
    private boolean markTargetEntity(ServerPlayer serverPlayer) {
        // Without the player's spider data there is nowhere to store a mark, so the method fails
        // silently before any ray search.
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        if (spiderData == null) return false;
        
        // Raycast to find entity
        double reachDistance = 64.0;
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));
        
        // Find entity in line of sight
        Entity targetEntity = findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);
        
        if (targetEntity == null) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oNo target found within range.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        // Cannot mark self
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oYou cannot mark yourself.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        // Check if already marked
        if (spiderData.hasMark(targetEntity.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§e§o" + targetEntity.m_7755_().getString() + " §7§ois already marked.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return true; // Still counts as success
        }
        
        // Check mark limit
        if (!spiderData.canMarkMore()) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oMark limit reached (10). Remove a mark first.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }
        
        // Create mark
        MarkedEntity.MarkType markType = targetEntity instanceof Player ? 
                MarkedEntity.MarkType.PLAYER : MarkedEntity.MarkType.MOB;
        
        // The mark stores the target's UUID, its display name, the level's game time cast to int,
        // the level's dimension key and a block position built from the target's coordinates.
        MarkedEntity mark = MarkedEntity.forMob(
                targetEntity.m_20148_(),
                targetEntity.m_7755_().getString(),
                (int) serverPlayer.m_9236_().m_46467_(), // Current tick
                serverPlayer.m_9236_().m_46472_(),
                BlockPos.m_274561_(targetEntity.m_20185_(), targetEntity.m_20186_(), targetEntity.m_20189_())
        );
        
        // Add mark
        if (spiderData.addMark(mark)) {
            MutableComponent successMsg = Component.m_237113_("§a§oMarked: §f")
                .m_7220_(Component.m_237113_(targetEntity.m_7755_().getString())
                            .m_130940_(ChatFormatting.WHITE))
                .m_7220_(Component.m_237113_(" §7§o[" + targetEntity.m_6095_().toString() + "]")
                            .m_130940_(ChatFormatting.GRAY));
            serverPlayer.m_5661_(successMsg, true);
            // Sync capability to client
            SpiderCapability.sync(serverPlayer);
            return true;
        }
        
        return false;
    }
    
    /**
     * Find entity at player's crosshair via raycast.
     */
    private Entity findEntityAtCrosshair(ServerPlayer player, Vec3 start, Vec3 end, double maxDist) {
        // closestDist starts at maxDist, so any hit at or beyond the reach is never chosen.
        Entity closest = null;
        double closestDist = maxDist;
        
        // Create search box
        List<Entity> entityList = player.m_9236_().m_45933_(
                player,
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(maxDist)).m_82377_(1.0, 1.0, 1.0)
        );
        
        for (Entity entity : entityList) {
            // Check if entity is hit by ray
            if (entity.m_6087_()) {
                // Only entities passing m_6087_ are tested. Each one's box is widened by 0.3
                // before the segment test, so near misses still count.
                AABB aabb = entity.m_20191_().m_82400_(0.3);
                // A segment that misses the box gives an empty result, which becomes null and is
                // skipped.
                Vec3 hit = aabb.m_82371_(start, end).orElse(null);
                if (hit != null) {
                    double dist = start.m_82554_(hit);
                    // The strict comparison keeps the first entity found when two hits are the
                    // same distance, so the nearest hit along the ray wins.
                    if (dist < closestDist) {
                        closestDist = dist;
                        closest = entity;
                    }
                }
            }
        }
        
        return closest;
    }
    
    /**
     * No cooldown, so the modes can be repeated as long as the per-use cost can be paid.
     */
    @Override public int getCooldown(int level) { return 0; }
    @Override public int getMpCost() { return 3; }
    
    /**
     * The per-instance cost ignores both the instance and modeIndex, returning 30 for every mode.
     * It is separate from the 3 returned by getMpCost().
     */
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // All modes cost 30 MP when executed
        return 30;
    }
    /**
     * Returns -1 as the base cost, the same value WrathSkill uses.
     */
    @Override public int getBaseCost() { return -1; }

    @Override
    public float getBaseGain() {
        // The base gain of 2.0 pairs with the growth settings below.
        return 2.0f;
    }
    
    /**
     * Base experience 100, growth rate 1.6 and difficulty modifier 1.5 are this skill's
     * progression parameters.
     */
    @Override public float getBaseExp() { return 100.0f; }
    @Override public float getGrowthRate() { return 1.6f; }
    @Override public float getDifficultyModifier() { return 1.5f; }
    @Override public float getTypeModifier() { return 1.0f; }
    /**
     * Zero casting time for every mode and level, so execution follows the trigger directly.
     */
    @Override
    public int getCastingTime(int modeIndex, int level) {
        // All modes have no casting time
        return 0;
    }
    
    @Override public String getDescription() {
        // Flavour text for the skill's info screen; the handlers in this class do not read it.
        return "n % of the power to reach godhood. Enables acquisition of browsing level-1 information regarding anything in the user's range of perception. In addition, the user will gain the ability to surpass the W system and interfere with the MA field.";
    }
    
    @Override
    public List<String> getBehavior() {
        // The empty strings are spacer rows between mode sections. The 30 MP, 10 marks and 60%/30%
        // bands repeat values coded above, so they need editing when those change.
        return List.of(
                "Toggle Skill: Grants enhanced perception abilities when enabled",
                "  • Enable/disable from skill list",
                "",
                "Mode 1 - Appraisal: Unblockable appraisal at level 10 power",
                "  • Sub-mode 1: Target (raycast to appraise target)",
                "  • Sub-mode 2: Self (appraise yourself)",
                "  • See through skill blockers",
                "  • Instant cast, no cooldown",
                "  • MP Cost: 30 per use",
                "",
                "Mode 2 - Mark: Track entities for later reference",
                "  • Sub-mode 1: Mark target (raycast to mark entity)",
                "  • Sub-mode 2: View mark list (opens GUI)",
                "  • Max marks: 10",
                "  • MP Cost: 30 per use",
                "",
                "Mode 3 - System Access: Open system browser GUI",
                "  • Browse evolutions, skills, and titles",
                "  • MP Cost: 30 per use",
                "",
                "Mode 4 - Soul's Appraisal: View Soul Health Points (SHP)",
                "  • Sub-mode 1: Target (raycast to view target's SHP)",
                "  • Sub-mode 2: Self (view your own SHP)",
                "  • Shows current SHP, max SHP, and percentage",
                "  • Color-coded: Green (>60%), Yellow (30-60%), Red (<30%)",
                "  • MP Cost: 30 per use"
        );
    }
}
