package com.aldeto.mod.core.skill.impl.passive.tactile;

import com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.event.entity.player.PlayerDestroyItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles automatic tool replacement when items break
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ToolSwitchHandler {

    @SubscribeEvent
    public static void onItemDestroyed(PlayerDestroyItemEvent event) {
        // Only server players are handled.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.m_9236_().f_46443_) {
            return;
        }

        // Check skill level
        int level = TactileEnhancementSkill.getSkillLevel(player);
        // Automatic replacement requires skill level 6 or higher.
        if (level < 6) {
            return;
        }

        // Get the broken item and hand
        InteractionHand hand = event.getHand();
        // Off-hand breakages are ignored.
        if (hand != InteractionHand.MAIN_HAND) {
            return; // Only handle main hand
        }

        // The broken stack is used only to compare item types with candidates.
        ItemStack broken = event.getOriginal();

        // Check if it's a tool or weapon
        if (!isToolOrWeapon(broken)) {
            return;
        }

        // Find replacement
        ItemStack replacement = findReplacement(player, broken);

        if (replacement == null || replacement.m_41619_()) {
            return;
        }

        // Take the replacement out of its inventory slot
        for (int i = 9; i < 36; i++) {
            // The slot is found by reference identity, because findReplacement returns the
            // inventory's own stack object. Only the first such slot is cleared.
            if (player.m_150109_().m_8020_(i) == replacement) {
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
                break;
            }
        }

        // Put a copy of the replacement into the selected hotbar slot
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, replacement.m_41777_());

        // Mark inventory as changed
        player.m_150109_().m_6596_();
    }

    /**
     * Check if item is a tool or weapon
     */
    private static boolean isToolOrWeapon(ItemStack stack) {
        // These seven types are the same groups that isSameCategory compares.
        return stack.m_41720_() instanceof SwordItem ||
                stack.m_41720_() instanceof PickaxeItem ||
                stack.m_41720_() instanceof AxeItem ||
                stack.m_41720_() instanceof ShovelItem ||
                stack.m_41720_() instanceof HoeItem ||
                stack.m_41720_() instanceof BowItem ||
                stack.m_41720_() instanceof CrossbowItem;
    }

    /**
     * Find the best replacement tool in inventory
     */
    private static ItemStack findReplacement(Player player, ItemStack broken) {
        List<ItemStack> candidates = new ArrayList<>();

        // First pass: Try to find exact same type
        for (int i = 9; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // This check needs the exact same class, so a subclass of the broken item's class only
            // matches in the second pass, through instanceof.
            if (!stack.m_41619_() && stack.m_41720_().getClass() == broken.m_41720_().getClass()) {
                candidates.add(stack);
            }
        }

        // Second pass: If no exact match, find same category
        if (candidates.isEmpty()) {
            for (int i = 9; i < 36; i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && isSameCategory(stack, broken)) {
                    candidates.add(stack);
                }
            }
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // Sort by tier (highest first), then by damage (least damaged first)
        candidates.sort(Comparator
                .comparingInt((ItemStack s) -> -getToolTier(s))
                .thenComparingInt(ItemStack::m_41773_)
        );

        // Index 0 has the highest tier and, among equal tiers, the lowest damage value. For
        // example, an iron pickaxe outranks a stone one however worn it is.
        return candidates.get(0);
    }

    /**
     * Check if two items are in the same category
     */
    private static boolean isSameCategory(ItemStack a, ItemStack b) {
        // Both swords
        if (a.m_41720_() instanceof SwordItem && b.m_41720_() instanceof SwordItem) return true;

        // Both pickaxes
        if (a.m_41720_() instanceof PickaxeItem && b.m_41720_() instanceof PickaxeItem) return true;

        // Both axes
        if (a.m_41720_() instanceof AxeItem && b.m_41720_() instanceof AxeItem) return true;

        // Both shovels
        if (a.m_41720_() instanceof ShovelItem && b.m_41720_() instanceof ShovelItem) return true;

        // Both hoes
        if (a.m_41720_() instanceof HoeItem && b.m_41720_() instanceof HoeItem) return true;

        // Both bows
        if (a.m_41720_() instanceof BowItem && b.m_41720_() instanceof BowItem) return true;

        // Both crossbows
        if (a.m_41720_() instanceof CrossbowItem && b.m_41720_() instanceof CrossbowItem) return true;

        return false;
    }

    /**
     * Get tool tier score (higher = better)
     */
    private static int getToolTier(ItemStack stack) {
        // Bows and crossbows are not TieredItem and score 0, so they are ranked by damage alone.
        if (stack.m_41720_() instanceof TieredItem tiered) {
            Tier tier = tiered.m_43314_();
            if (tier == Tiers.NETHERITE) return 4;
            if (tier == Tiers.DIAMOND) return 3;
            if (tier == Tiers.IRON) return 2;
            if (tier == Tiers.STONE) return 1;
            // Every tier not listed above also scores 0.
            return 0; // Gold, wood
        }
        return 0;
    }
}
