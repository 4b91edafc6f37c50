/*
 * Implements a consumable medicine whose heal amount is stored in the stack tag by createStack and
 * read back on use and in the tooltip. On the server, use heals the player by that amount while
 * the spider data's healing-from-skill flag is set, and the flag is cleared right after. The sound
 * and the removal of one item happen on both sides, but the removal is skipped when the player's
 * ability flag is set.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.ItemRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class MedicineItem extends Item {
    public static final String NBT_HEAL_AMOUNT = "HealAmount";

    public MedicineItem() {
        super(new Properties().m_41487_(16));
    }

    /**
     * The amount is stored as given, and nothing checks its range here.
     */
    public static ItemStack createStack(int healAmount) {
        ItemStack stack = new ItemStack(ItemRegistry.MEDICINE.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(NBT_HEAL_AMOUNT, healAmount);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = stack.m_41783_();
        // Only a stack with no tag at all falls back to 100.
        int healAmount = tag != null ? tag.m_128451_(NBT_HEAL_AMOUNT) : 100;

        if (!level.f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                // Setting the flag around the heal lets code called during the heal see that it
                // comes from this path, and the flag is cleared right after the heal.
                data.setHealingFromSkill(true);
                player.m_5634_(healAmount);
                data.setHealingFromSkill(false);
            });
        }

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8F, 1.2F);

        // One item is removed unless the player's ability flag is set.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        int healAmount = tag != null ? tag.m_128451_(NBT_HEAL_AMOUNT) : 100;
        // Uses the same 100 fallback as use, so the tooltip matches what an untagged stack heals.
        tooltip.add(Component.m_237113_(String.format("§aRestores §f%d HP§a when consumed", healAmount)));
        tooltip.add(Component.m_237113_("§7(Crafted via Medicine Synthesis)").m_130938_(style -> style.m_131155_(true)));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
