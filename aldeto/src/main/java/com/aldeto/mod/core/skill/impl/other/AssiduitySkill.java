/*
 * Implements an active skill with three modes that a server player triggers: marking the soul of
 * the entity being looked at for 10 SHP, sensing distances to marked souls, and showing the
 * player's own SHP. completeExecution dispatches a one-shot action by mode index. onTick runs on
 * the server, repeating the distance readout while mode 2 is selected and checking whether the
 * skill should evolve. Marks and SHP live in the player's PlayerSpiderData from SpiderCapability,
 * and each change to them is followed by SpiderCapability.markDirty. Evolution replaces this skill
 * with Industriousness at level 1 and keeps its enabled state.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.others.SoulMarkData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenSoulMarkListPacket;

import java.util.List;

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

public class AssiduitySkill extends Skill {

    public AssiduitySkill() {
        // Registers the id "assiduity", which getId returns; onTick uses it to find this skill's
        // instance and evolution uses it to remove the skill.
        super("assiduity", "Assiduity",
                new ResourceLocation("aldeto", "textures/gui/skills/assiduity.png"),
                SkillType.ACTIVE, true, "Other");

        // Modes are added in this order, and completeExecution and onTick match them by the
        // indexes 1, 2 and 3 given in these comments.
        addMode("Mark Soul");           // Mode 1
        addMode("Sense Distance");      // Mode 2
        addMode("Soul's Appraisal");    // Mode 3
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Only a ServerPlayer can act, because marking, sending packets and reading capability
        // data all use the server player; any other caller, null included, gets false.
        if (player == null || !(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // Modes can be executed independently
        if (modeIndex == 1) {
            // True when a new mark is stored or the target was already marked; every other outcome
            // returns false.
            return markSoulTarget(serverPlayer);
        } else if (modeIndex == 2) {
            // Open GUI for distance sensing
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenSoulMarkListPacket()
            );
            // Opening the list screen always counts as success; the repeating distance readout for
            // this mode comes from onTick, not from here.
            return true;
        } else if (modeIndex == 3) {
            return showSelfSHP(serverPlayer);
        }

        // Any index outside 1 to 3 is not a known mode and fails.
        return false;
    }

    @Override
    public int getBaseCost() {
        return 500;
    }

    @Override
    public int getMaxLevel() {
        // Level 10 is the cap that isMaxLevel checks before evolution, and the evolution message
        // hardcodes it as LV. 10.
        return 10;
    }

    @Override
    public String getDescription() {
        return "The foundation of diligence. Mark souls to track them and sense their distance.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Mode 1 - Mark Soul: Mark a target entity with your soul (10 SHP cost)",
                "  • Raycast to target within 64 blocks",
                "  • Cannot mark players or yourself",
                "  • Maximum 10 soul marks at once",
                "",
                "Mode 2 - Sense Distance: Sense the distance to all soul-marked entities",
                "  • Range scales with skill level",
                "  • Shows distance for all marks within range",
                "",
                "Mode 3 - Soul's Appraisal: View your own Soul Health Points (SHP)",
                "  • Shows current SHP, max SHP, and percentage",
                "  • Color-coded: Green (>60%), Yellow (30-60%), Red (<30%)",
                "",
                "Note: Tier 1 of the Assiduity/Industriousness/Diligence chain."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
                "Interact with 3-4 different functional blocks in sequence:",
                "  Furnace, Brewing Stand, Crafting Table, Chest",
                "",
                "Requirements:",
                "  • Strict continuous sequence within 5 seconds",
                "  • Repeat 10 times consecutively without failing",
                "  • Must use different blocks each time in the cycle"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists the later tiers in order; this class only performs the first step, into
        // industriousness.
        return List.of("industriousness", "diligence");
    }

    /**
     * Swaps this skill for Industriousness at level 1 in the given data. The enabled flag is read
     * before removeSkill so it can be copied onto the new instance, which keeps a disabled skill
     * disabled after evolving. The capability removal, chat notice and markDirty only run for a
     * ServerPlayer, which is what onTick passes.
     */
    private void evolveToIndustriousness(Player player, PlayerSpiderData data, SkillInstance instance) {
        // Store enabled state before evolution
        boolean wasEnabled = instance.isEnabled();

        data.removeSkill(getId());

        // Add Industriousness skill
        data.addSkill("industriousness", 1);
        SkillInstance newInstance = data.getSkillInstance("industriousness");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Send evolution message and remove from capability
        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, getId());

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Assiduity: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Industriousness: LV. 1]").m_130940_(ChatFormatting.GREEN));

            // The notice is framed by sending the separator before and after the title and change
            // lines.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return; // Server-side only

        if (player instanceof ServerPlayer serverPlayer) {
            var data = SpiderCapability.get(serverPlayer);
            // Missing or uninitialized data skips both the distance readout and the evolution
            // check.
            if (data == null || !data.isInitialized()) {
                return;
            }

            if (modeIndex == 2) {
                // Runs on every tick while mode 2 is selected, so a fresh readout is sent each
                // tick.
                senseDistance(serverPlayer, data, level);
            }

            // Check for evolution
            SkillInstance instance = data.getSkillInstance(this.getId());
            // Evolution needs all three conditions: the instance at max level (10), experience at
            // or past the requirement, and canEvolve() true. For example, at level 10 with
            // experience equal to the required amount, the skill evolves on this tick.
            if (instance != null && instance.isMaxLevel() &&
                    instance.getExperience() >= instance.getRequiredExperience() &&
                    canEvolve()) {
                // Evolve to Industriousness
                evolveToIndustriousness(serverPlayer, data, instance);
            }
        }
    }

    /**
     * Mark the entity the player is looking at.
     * Mode 1: Mark Soul
     */
    private boolean markSoulTarget(ServerPlayer serverPlayer) {
        var data = SpiderCapability.get(serverPlayer);
        if (data == null) return false;

        // Check cost (10 SHP to initiate marking)
        int markCost = 10;
        // This runs before the raycast, so a player with 9 SHP is refused even when nothing is
        // targeted. The 10 SHP is only deducted later, after the mark is stored.
        if (data.getCurrentSHP() < markCost) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§c§oNot enough SHP. Need " + markCost + " SHP to mark a soul.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        // Raycast to find target entity
        double reachDistance = 64.0;
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0f);
        // The end point is the eye position plus the view vector scaled by 64, which gives the
        // segment that the entity search tests against.
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        // Returns the entity nearest to the eye whose bounding box, grown by 0.3, is crossed by
        // the eye-to-end segment within 64 blocks, or null if there is none.
        Entity targetEntity = AssiduityUtils.findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);

        if (targetEntity == null) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§7§oNo target found within range.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        // Don't allow marking self
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§c§oYou cannot mark yourself.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        // Don't allow marking players
        if (targetEntity instanceof Player) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§c§oYou cannot mark players.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        // Check if already marked
        if (data.hasSoulMark(targetEntity.m_20148_())) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§e§o" + targetEntity.m_7755_().getString() + " §7§ois already soul-marked.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return true; // Still return true, no SHP consumed
        }

        // Check mark limit
        if (!data.canMarkMoreSouls()) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§c§oSoul mark limit reached (10). Remove a mark first.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        // Mark the soul
        SoulMarkData mark = new SoulMarkData(
                targetEntity.m_20148_(),
                targetEntity.m_7755_().getString(),
                (int) serverPlayer.m_9236_().m_46467_(),
                serverPlayer.m_9236_().m_46472_(),
                BlockPos.m_274561_(
                        targetEntity.m_20185_(),
                        targetEntity.m_20186_(),
                        targetEntity.m_20189_()
                )
        );

        // SHP is taken and the capability flagged only when addSoulMark reports success; a false
        // result sends no message and costs nothing.
        if (data.addSoulMark(mark, serverPlayer.m_20148_())) {
            // Consume SHP
            data.setCurrentSHP(data.getCurrentSHP() - markCost);
            SpiderCapability.markDirty(serverPlayer);

            // Success message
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
     * Sense distance to all soul-marked entities.
     * Mode 2: Sense Distance
     */
    private void senseDistance(ServerPlayer serverPlayer, PlayerSpiderData data, int level) {
        if (data.getSoulMarks().isEmpty()) {
            // Don't spam if no marks
            return;
        }

        // The range is level times 1000 blocks: 3000 at level 3 and 10000 at level 10.
        int maxRange = AssiduityUtils.getAssiduityMaxRange(level);
        BlockPos playerPos = serverPlayer.m_20183_();

        // Track if we have any marks in range
        boolean hasInRange = false;
        MutableComponent distances = Component.m_237113_("§d§oSoul Mark Distances:")
                .m_130940_(ChatFormatting.ITALIC);

        for (SoulMarkData mark : data.getSoulMarks().values()) {
            // Measured from the player's current block position.
            double distance = mark.distanceTo(playerPos);

            // The boundary is inclusive: a mark exactly at maxRange is listed. Only marks in the
            // player's dimension can be in range.
            if (distance <= maxRange && mark.dimension().equals(serverPlayer.m_9236_().m_46472_())) {
                // The header leads one combined message holding every in-range mark.
                hasInRange = true;

                // The distance is truncated, so 2999.7 shows as 2999 blocks.
                MutableComponent distMsg = Component.m_237113_("  §f" + mark.displayName() + ": §a" + (int)distance + " blocks");
                distances.m_7220_(distMsg);
            }
        }

        // Reached when marks exist but all of them lie beyond range or in another dimension.
        if (!hasInRange) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§7§oNo soul marks within range (" + maxRange + " blocks).")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
        } else {
            serverPlayer.m_5661_(distances, true);
        }
    }

    /**
     * Show current SHP of the player.
     * Mode 3 - Soul's Appraisal
     */
    private boolean showSelfSHP(ServerPlayer serverPlayer) {
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        // Unlike mode 1, which returns false silently when data is missing, this mode tells the
        // player why it failed.
        if (spiderData == null) {
            serverPlayer.m_5661_(
                    Component.m_237113_("§c§oCannot read your own SHP data.")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            return false;
        }

        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();

        // Show SHP info
        displaySHPMessage(serverPlayer, "Your Soul", currentSHP, maxSHP);
        return true;
    }

    /**
     * Displays SHP information in chat.
     */
    private void displaySHPMessage(ServerPlayer serverPlayer, String entityName, int currentSHP, int maxSHP) {
        // Calculate health percentage
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;

        // Choose color based on health percentage
        String color;
        // The thresholds are strict: 61/100 is green, exactly 60/100 (0.6) is yellow, and 30/100
        // is red. When maxSHP is 0 or less, the ratio is forced to 0, so the line shows red and
        // 0.0%.
        if (percentage > 0.6f) {
            color = "§a"; // Green
        } else if (percentage > 0.3f) {
            color = "§e"; // Yellow
        } else {
            color = "§c"; // Red
        }

        // Create styled message components
        Component header = Component.m_237113_("§d§o═══ Soul's Appraisal ═══").m_130940_(ChatFormatting.BOLD);
        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);
        // The current value uses the color code chosen above, and the percentage repeats the same
        // thresholds as a ChatFormatting color; 45/100 shows 45 and 45.0%, both yellow.
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
                .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                        .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN :
                                percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED))
                .m_7220_(Component.m_237113_("§7)"));

        // Send to chat using combined component
        Component message = Component.m_237113_("")
                .m_7220_(header)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(targetLine)
                .m_7220_(Component.m_237113_("\n"))
                .m_7220_(shpLine);

        // The header, target and SHP lines are joined with newlines into one component and sent in
        // a single call.
        serverPlayer.m_5661_(message, false);
    }
}
