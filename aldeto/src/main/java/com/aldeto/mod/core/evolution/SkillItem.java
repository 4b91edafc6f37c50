/*
 * Consumable item that grants one named skill to the player who uses it. On the server side only,
 * it checks SkillBanConfig first, then whether the player already has the skill, and sends a
 * message through m_5661_ for each outcome.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.skill.SkillBanConfig;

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
        // f_46443_ gates the grant, so the other side of the same use does nothing but return the
        // stack.
        if (!level.f_46443_) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (SkillBanConfig.isSkillBanned(skillName)) {
                    player.m_5661_(Component.m_237113_("Skill " + skillName + " is banned on this server."), true);
                } else if (!data.hasSkill(skillName)) {
                    data.addSkill(skillName);
                    player.m_5661_(Component.m_237113_("Gained skill: " + skillName), true);
                    // The stack shrinks by one only when the skill is actually added and the
                    // f_35937_ flag is false; a banned or already known skill never consumes the
                    // item.
                    if (!player.m_150110_().f_35937_) {
                        stack.m_41774_(1);
                    }
                } else {
                    player.m_5661_(Component.m_237113_("You already have the skill: " + skillName), true);
                }
            });
        }
        // m_19090_ is returned in every branch, including the ban and duplicate cases.
        return InteractionResultHolder.m_19090_(stack);
    }
}
