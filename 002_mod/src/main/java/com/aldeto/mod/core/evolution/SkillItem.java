/*
 * Grants the skill named at construction to the player's data when the item is used. The outcome
 * is reported in a message, and one item is consumed only when the skill was new.
 */
package com.aldeto.mod.core.evolution;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SkillItem extends Item {
    private final String skillName;

    public SkillItem(String skillName, Properties properties) {
        super(properties);
        this.skillName = skillName;
    }

    public String getSkillName() { return skillName; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The work happens only when level.f_46443_ is false; either way the same stack is
        // returned through m_19090_.
        if (!level.f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (!data.hasSkill(skillName)) {
                    data.addSkill(skillName);
                    player.m_5661_(Component.m_237113_("Gained skill: " + skillName), true);
                    // One item is taken from the stack unless the f_35937_ flag from m_150110_ is
                    // set, and a skill the player already has leaves the stack untouched.
                    if (!player.m_150110_().f_35937_) stack.m_41774_(1);
                } else {
                    player.m_5661_(Component.m_237113_("You already have the skill: " + skillName), true);
                }
            });
        }

        return InteractionResultHolder.m_19090_(stack);
    }
}
