/*
 * Lets a player drive an AldetoMob's MasterSkillGoal by hand. Shift+RightClick steps through the
 * goal's skills, and a plain RightClick points the mob at the player and forces the selected
 * skill. m_6880_ is the single entry point: it finds the first MasterSkillGoal among the mob's
 * wrapped goals, then hands off to cycleSkill or forceSkill. Both of those read and write one
 * static index map keyed by player UUID, not by mob, so a selection made on one mob carries over
 * to the next. Each outcome builds an "[aldeto]"-prefixed message component for the player.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.earthdragon.goals.MasterSkillGoal;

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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Debug item to force mobs to use specific commander skills.
 * Shift+RightClick: Cycle through available skills
 * RightClick: Force selected skill on the mob you're pointing at
 * Works on any AldetoMob with a MasterSkillGoal.
 */
public class DebugCommanderStickItem extends Item {
    /**
     * Shared by every stick instance and every mob, so each player has exactly one selection at a
     * time; a player with no entry reads as index 0.
     */
    private static final Map<UUID, Integer> selectedSkillIndex = new HashMap<>();
    
    public DebugCommanderStickItem() {
        super(new Properties().m_41487_(1).m_41503_(100));
    }
    
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, 
                                      LivingEntity target, InteractionHand hand) {
        if (target instanceof AldetoMob mob) {
            Level level = player.m_9236_();
            // When level.f_46443_ is true the method returns before the goal lookup and before any
            // change to the map or goal; every return in this branch passes that same flag to
            // m_19078_.
            if (level.f_46443_) {
                return InteractionResult.m_19078_(level.f_46443_);
            }
            
            // Find MasterSkillGoal in the mob's goal selector
            MasterSkillGoal masterGoal = findMasterSkillGoal(mob);
            // An AldetoMob without a MasterSkillGoal still gets the same m_19078_ result as a
            // successful use, not PASS.
            if (masterGoal == null) {
                player.m_5661_(Component.m_237113_("[aldeto] ")
                    .m_7220_(Component.m_237113_("No MasterSkillGoal found on this mob!")
                        .m_130940_(ChatFormatting.RED)), true);
                return InteractionResult.m_19078_(level.f_46443_);
            }
            
            // Only one action runs per use, so cycling never fires a skill; choosing and forcing
            // take separate uses.
            if (player.m_6144_()) {
                // Shift+RightClick: Cycle through skills
                cycleSkill(player, masterGoal);
            } else {
                // RightClick: Force skill on mob
                forceSkill(player, mob, masterGoal);
            }
            
            return InteractionResult.m_19078_(level.f_46443_);
        }
        
        // Only AldetoMob targets are handled; everything else passes.
        return InteractionResult.PASS;
    }
    
    /**
     * Find MasterSkillGoal in the mob's goal selector
     */
    private MasterSkillGoal findMasterSkillGoal(AldetoMob mob) {
        // Returns the first MasterSkillGoal in the iteration order of m_148105_(), so a mob
        // holding several is only ever driven through that one; null when asEntity() is not a Mob
        // or no wrapped goal matches.
        if (mob.asEntity() instanceof Mob mobEntity) {
            for (WrappedGoal wrapper : mobEntity.f_21345_.m_148105_()) {
                if (wrapper.m_26015_() instanceof MasterSkillGoal masterGoal) {
                    return masterGoal;
                }
            }
        }
        return null;
    }
    
    /**
     * Cycle through available skills (Shift+RightClick)
     */
    private void cycleSkill(Player player, MasterSkillGoal masterGoal) {
        int count = masterGoal.getSkillCount();
        // Guards the modulo below, where a count of 0 would throw ArithmeticException.
        if (count == 0) {
            player.m_5661_(Component.m_237113_("MasterSkillGoal has no skills!").m_130940_(ChatFormatting.RED), true);
            return;
        }
        
        int currentIndex = getSelectedSkillIndex(player);
        // Wraps around: with count 3 and stored index 2, next is (2+1)%3 = 0. Because a new player
        // starts at 0, the first cycle selects index 1, the second skill; with count 1 it stays at
        // 0.
        int nextIndex = (currentIndex + 1) % count;
        setSelectedSkillIndex(player, nextIndex);
        
        String skillName = masterGoal.getSkillName(nextIndex);
        // Shown 1-based, so index 1 of 3 reads as (2/3).
        player.m_5661_(Component.m_237113_("[aldeto] ")
            .m_7220_(Component.m_237113_("Selected: ").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.GREEN))
            .m_130946_(" (" + (nextIndex + 1) + "/" + count + ")"), true);
    }
    
    /**
     * Force selected skill on the mob (RightClick)
     */
    private void forceSkill(Player player, AldetoMob mob, MasterSkillGoal masterGoal) {
        int count = masterGoal.getSkillCount();
        // Same empty-goal guard as cycleSkill; here it stops the flag, index and cooldown changes
        // from reaching a goal with no skills.
        if (count == 0) {
            player.m_5661_(Component.m_237113_("MasterSkillGoal has no skills!").m_130940_(ChatFormatting.RED), true);
            return;
        }
        
        int selectedIndex = getSelectedSkillIndex(player);
        // The stored index comes from whichever mob was last cycled, so it can exceed this mob's
        // skills. For example, index 4 chosen on a mob with 6 skills and then used on one with 3
        // is reset to 0 and saved. Negative values cannot occur, because only modulo results and 0
        // are ever stored.
        if (selectedIndex >= count) {
            // Reset to 0 if out of bounds
            setSelectedSkillIndex(player, 0);
            selectedIndex = 0;
        }
        
        // Set the mob's target to the player
        if (mob.asEntity() instanceof Mob mobEntity) {
            // Applied only when asEntity() is a Mob; otherwise the skill is still forced and the
            // target stays as it was.
            mobEntity.m_6710_(player);
        }
        
        // Set the debug forced skill
        masterGoal.setDebugForced(true);
        // The index handed over has already been clamped below count, so it always falls within
        // this mob's skill list.
        masterGoal.setDebugForcedSkillIndex(selectedIndex);
        masterGoal.resetCooldown(); // Reset cooldown so it can use immediately
        
        String skillName = masterGoal.getSkillName(selectedIndex);
        player.m_5661_(Component.m_237113_("[aldeto] ")
            .m_7220_(Component.m_237113_("Forced Skill: ").m_130940_(ChatFormatting.GREEN))
            .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.AQUA))
            .m_130946_(" (" + (selectedIndex + 1) + "/" + count + ")"), true);
    }
    
    private int getSelectedSkillIndex(Player player) {
        // Missing entries default to 0, the first skill, which is why the first cycle lands on the
        // second.
        return selectedSkillIndex.getOrDefault(player.m_20148_(), 0);
    }
    
    private void setSelectedSkillIndex(Player player, int index) {
        selectedSkillIndex.put(player.m_20148_(), index);
    }
    
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, 
                        TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.m_237113_("Debug Commander Stick")
            .m_130940_(ChatFormatting.GOLD));
        tooltipComponents.add(Component.m_237113_("Shift+RightClick: Cycle through skills")
            .m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237113_("RightClick: Force selected skill on mob")
            .m_130940_(ChatFormatting.GRAY));
        tooltipComponents.add(Component.m_237113_("Works on any AldetoMob with MasterSkillGoal")
            .m_130940_(ChatFormatting.DARK_GRAY));
        // Custom lines are added before the superclass call, so they come first in the tooltip
        // list.
        super.m_7373_(stack, level, tooltipComponents, tooltipFlag);
    }
}
