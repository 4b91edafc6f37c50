/*
 * Provides a debug tool, used on AldetoMob entities, that picks one of a mob's skill-and-mode
 * entries and makes its GenericMasterSkillGoal use it. Hitting a mob either advances the player's
 * selection through the list from buildAllMobSkillEntries, or pushes the current selection into
 * the goal as a forced skill and resets its cooldown. Selection and last-target state live in
 * static maps keyed by player UUID. Every stack of the item shares these maps, which are read and
 * written through the public static accessors.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class DebugCommanderStickItem extends Item {

    /**
     * These maps hold no reference to any stack, so a player's selection carries over between
     * stacks and between mobs; entries are only added or overwritten here.
     */
    private static final Map<UUID, String> selectedSkillId = new HashMap<>();
    private static final Map<UUID, Integer> selectedModeIndex = new HashMap<>();
    private static final Map<UUID, Integer> lastTargetedEntityId = new HashMap<>();

    public DebugCommanderStickItem() {
        super(new Properties().m_41487_(1).m_41503_(100));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (target instanceof AldetoMob mob) {
            Level level = player.m_9236_();
            // When level.f_46443_ is set, the method returns before it records the target or
            // touches any selection state.
            if (level.f_46443_) return InteractionResult.m_19078_(level.f_46443_);

            // The entity id is recorded before the goal lookup, so it is stored even when the mob
            // turns out to have no goal.
            if (mob.asEntity() != null) {
                lastTargetedEntityId.put(player.m_20148_(), mob.asEntity().m_19879_());
            }

            // Find the mob's GenericMasterSkillGoal via the static registry
            GenericMasterSkillGoal masterGoal = findMasterSkillGoal(mob);
            // null comes back when asEntity() is null or when GenericMasterSkillGoal.getGoal has
            // nothing for the mob's entity id.
            if (masterGoal == null) {
                player.m_5661_(
                        Component.m_237113_("[aldeto] ")
                                .m_7220_(Component.m_237113_("No GenericMasterSkillGoal found on this mob!")
                                        .m_130940_(ChatFormatting.RED)),
                        true);
                return InteractionResult.m_19078_(level.f_46443_);
            }

            // player.m_6144_() decides the action: true advances the selection, false forces the
            // current one.
            if (player.m_6144_()) {
                cycleSkill(player, masterGoal);
            } else {
                forceSkill(player, masterGoal);
            }

            return InteractionResult.m_19078_(level.f_46443_);
        }

        // Targets that are not AldetoMob return PASS, and the stick does nothing to them.
        return InteractionResult.PASS;
    }

    /**
     * Find the GenericMasterSkillGoal for a given mob via the static registry keyed by entity id.
     */
    private GenericMasterSkillGoal findMasterSkillGoal(AldetoMob mob) {
        if (mob.asEntity() == null) return null;
        return GenericMasterSkillGoal.getGoal(mob.asEntity().m_19879_());
    }

    private void cycleSkill(Player player, GenericMasterSkillGoal masterGoal) {
        List<GenericMasterSkillGoal.SkillEntry> all = masterGoal.buildAllMobSkillEntries();
        int count = all.size();

        if (count == 0) {
            player.m_5661_(Component.m_237113_("Mob has no skills!").m_130940_(ChatFormatting.RED), true);
            return;
        }

        String currentSkillId = getSelectedSkillId(player);
        int currentModeIndex = getSelectedModeIndex(player);

        // Find current position
        int currentPos = -1;
        // An entry matches only when both its skill id and its mode index equal the stored pair.
        for (int i = 0; i < count; i++) {
            if (all.get(i).getSkillId().equals(currentSkillId)
                    && all.get(i).getModeIndex() == currentModeIndex) {
                currentPos = i;
                break;
            }
        }

        // If current selection not found (switched mob), start from beginning
        if (currentPos < 0) {
            currentPos = -1;
        }

        // Move to next
        int nextPos = (currentPos + 1) % count;
        // If the stored pair is missing from this mob's list, currentPos stays -1 and the next
        // index is 0. With count 3 and the selection at index 2, (2 + 1) % 3 wraps back to 0.
        GenericMasterSkillGoal.SkillEntry entry = all.get(nextPos);
        setSelectedSkillId(player, entry.getSkillId());
        setSelectedModeIndex(player, entry.getModeIndex());

        // The name is looked up by the same index, and the message shows the position 1-based,
        // e.g. "(1/3)" for index 0.
        String skillName = masterGoal.getSkillEntryName(nextPos);
        player.m_5661_(
                Component.m_237113_("[aldeto] ")
                        .m_7220_(Component.m_237113_("Selected: ").m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.GREEN))
                        .m_130946_(" (" + (nextPos + 1) + "/" + count + ")"),
                true);
    }

    private void forceSkill(Player player, GenericMasterSkillGoal masterGoal) {
        List<GenericMasterSkillGoal.SkillEntry> all = masterGoal.buildAllMobSkillEntries();
        int count = all.size();

        if (count == 0) {
            player.m_5661_(Component.m_237113_("Mob has no skills!").m_130940_(ChatFormatting.RED), true);
            return;
        }

        String skillId = getSelectedSkillId(player);
        int modeIndex = getSelectedModeIndex(player);

        // Find the entry to display name
        int entryIndex = -1;
        for (int i = 0; i < count; i++) {
            if (all.get(i).getSkillId().equals(skillId) && all.get(i).getModeIndex() == modeIndex) {
                entryIndex = i;
                break;
            }
        }

        // A stale selection is overwritten with entry 0 and stored, so the goal is only ever given
        // a pair from this mob's list.
        if (entryIndex < 0) {
            // Selected skill not found in mob's skill list, reset to first
            entryIndex = 0;
            GenericMasterSkillGoal.SkillEntry entry = all.get(0);
            setSelectedSkillId(player, entry.getSkillId());
            setSelectedModeIndex(player, entry.getModeIndex());
        }

        // The pair is read again from the maps instead of being taken from skillId, so after a
        // reset to entry 0 above, entry 0 is the pair that gets sent.
        masterGoal.setDebugForced(true);
        masterGoal.setDebugForcedSkill(getSelectedSkillId(player), getSelectedModeIndex(player));
        masterGoal.resetCooldown();

        String skillName = masterGoal.getSkillEntryName(entryIndex);
        player.m_5661_(
                Component.m_237113_("[aldeto] ")
                        .m_7220_(Component.m_237113_("Forced Skill: ").m_130940_(ChatFormatting.GREEN))
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.AQUA))
                        .m_130946_(" (" + (entryIndex + 1) + "/" + count + ")"),
                true);
    }

    // ── Selection state per player ──────────────────────────────────────

    public static String getSelectedSkillId(Player player) {
        // A player with no stored selection gets default values, which cycleSkill and forceSkill
        // handle like any other unmatched pair.
        return selectedSkillId.getOrDefault(player.m_20148_(), "");
    }

    public static void setSelectedSkillId(Player player, String skillId) {
        selectedSkillId.put(player.m_20148_(), skillId);
    }

    public static int getSelectedModeIndex(Player player) {
        // The mode defaults to 1, not 0, for a player who has never made a selection.
        return selectedModeIndex.getOrDefault(player.m_20148_(), 1);
    }

    public static void setSelectedModeIndex(Player player, int modeIndex) {
        selectedModeIndex.put(player.m_20148_(), modeIndex);
    }

    public static Integer getLastTargetedEntityId(Player player) {
        // Returns null, not 0, for a player who has never targeted a mob, so callers must check
        // the result before unboxing.
        return lastTargetedEntityId.get(player.m_20148_());
    }

    public static void setLastTargetedEntityId(Player player, int entityId) {
        // Ids of 0 or less are ignored and any earlier value is kept; m_6880_ writes to the map
        // directly without this check.
        if (entityId > 0) {
            lastTargetedEntityId.put(player.m_20148_(), entityId);
        }
    }

    // ── Tooltip ─────────────────────────────────────────────────────────

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        // These five lines come before anything the parent adds through super.
        tooltipComponents.add(Component.m_237113_("Debug Commander Stick")
                .m_130940_(ChatFormatting.GOLD));
        tooltipComponents.add(Component.m_237113_("Shift+RightClick: Cycle through all mob skills")
                .m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237113_("RightClick: Force selected skill on mob")
                .m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237113_("Scroll: Cycle mode of selected skill")
                .m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237113_("Works on any AldetoMob with GenericMasterSkillGoal")
                .m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltipComponents, tooltipFlag);
    }
}
