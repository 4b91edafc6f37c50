/*
 * Implements a skill book that reads a skill id from its stack tag and, on the server, rolls a
 * percentage to either teach that skill or add experience to a skill the player already owns from
 * its evolution chain. Using it on a block goes through the same handler. findExistingSkillId
 * picks the branch, and calculateLearnChance sets the odds from the player's spider data. A
 * successful roll consumes one book, while a failed roll keeps the book and starts a ten-second
 * cooldown. The tooltip, display name and icon path all come from the same skill tag.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.client.renderer.MagicBookItemStackRenderer;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class MagicBookItem extends Item {
    public static final String TAG_SKILL = "skill";

    /**
     * Starting percentage before skill bonuses; the tooltip also shows this value.
     */
    private static final int BASE_LEARN_CHANCE = 20;
    /**
     * Failure cooldown: 10 * 20 = 200 ticks, which is ten seconds at twenty ticks per second.
     */
    public static final int COOLDOWN_TICKS = 10 * 20;
    /**
     * Experience from a successful roll on an owned skill falls between MIN_EXP_GAIN and
     * MAX_EXP_GAIN inclusive.
     */
    private static final int MIN_EXP_GAIN = 50;
    private static final int MAX_EXP_GAIN = 150;

    public MagicBookItem(Properties properties) {
        super(properties);
    }

    /**
     * Using the book on a block behaves the same as using it in the air: hand, level and player
     * come from the context, and the holder's result is unwrapped.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        InteractionHand hand = context.m_43724_();
        return m_7203_(context.m_43725_(), context.m_43723_(), hand).m_19089_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only the server rolls, so the outcome and the messages are decided on one side.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);
        // A book without a skill key does nothing and is not consumed.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("skill")) return InteractionResultHolder.m_19098_(stack);

        String skillId = stack.m_41783_().m_128461_("skill");
        // An empty id counts the same as a missing one.
        if (skillId.isEmpty()) return InteractionResultHolder.m_19098_(stack);

        // Check book cooldown
        if (player.m_36335_().m_41519_(this)) {
            // Send cooldown message
            if (player instanceof ServerPlayer sp) {
                // Scales the remaining cooldown fraction by ten to match COOLDOWN_TICKS; a
                // fraction of 0.42 gives ceil(4.2) = 5 seconds.
                int remainingSeconds = (int) Math.ceil(player.m_36335_().m_41521_(this, 0.0f) * 10.0f);
                sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§cMagic book is on cooldown: " + remainingSeconds + "s remaining").m_130940_(ChatFormatting.RED));
            }
            // While the cooldown runs, the use ends at once with no roll and no book used.
            return InteractionResultHolder.m_19100_(stack);
        }

        // Does nothing if the player has no spider capability, but the method still returns the
        // stack afterwards.
        SpiderCapability.getSpiderData(player).ifPresent(cap -> {
            PlayerSpiderData data = (PlayerSpiderData) cap;

            // The roll, the messages and the sound need a server player, so other Player types
            // leave the data untouched.
            ServerPlayer sp = player instanceof ServerPlayer p ? p : null;
            if (sp == null) return;

            // 检查玩家是否已有该技能或其进化链技能
            String existingSkillId = findExistingSkillId(data, skillId);

            if (existingSkillId != null) {
                // 玩家已有该技能或其进化技能，尝试增加经验
                player.m_36335_().m_41524_(this, 2);
                // The 2-tick cooldown set just before this blocks an immediate second use, and a
                // failed roll replaces it with the full COOLDOWN_TICKS.
                int learnChance = calculateLearnChance(data);
                // roll is in 0..99, so roll < learnChance wins learnChance percent of the time; at
                // 20, rolls 0 to 19 succeed.
                int roll = sp.m_217043_().m_188503_(100);
                if (roll < learnChance) {
                    // The bound MAX_EXP_GAIN - MIN_EXP_GAIN + 1 = 101 adds 0..100 to 50, so the
                    // gain is 50 to 150 inclusive.
                    int expGain = MIN_EXP_GAIN + sp.m_217043_().m_188503_(MAX_EXP_GAIN - MIN_EXP_GAIN + 1);
                    // Experience goes to the owned member of the chain, which may not be the
                    // book's own skill.
                    SkillInstance skill = data.getSkillInstance(existingSkillId);
                    if (skill != null) {
                        skill.addExperience(expGain, player);
                        String skillName = SkillManager.getDisplayName(existingSkillId);
                        // When the owned skill is a different chain member, the message names
                        // which skill got the experience.
                        if (!existingSkillId.equals(skillId)) {
                            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§a[Magic Book] §7Skill knowledge deepened! §e+" + expGain + " EXP to " + skillName).m_130940_(ChatFormatting.YELLOW));
                        } else {
                            sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§a[Magic Book] §7Skill knowledge deepened! §e+" + expGain + " EXP").m_130940_(ChatFormatting.YELLOW));
                        }
                    }
                    // The book is used up only on a successful roll, even if no skill instance was
                    // found to receive experience.
                    stack.m_41774_(1);
                } else {
                    // A failure keeps the book and replaces the short cooldown with the full one.
                    player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
                    sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§c[Magic Book] §7Failed to deepen skill knowledge. (Rolled " + roll + " vs " + learnChance + "%)").m_130940_(ChatFormatting.RED));
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
                }
            } else {
                // 玩家没有该技能或其进化技能，尝试学习新技能
                player.m_36335_().m_41524_(this, 2);
                int learnChance = calculateLearnChance(data);
                int roll = sp.m_217043_().m_188503_(100);
                if (roll < learnChance) {
                    // The new skill starts at level 1 and is enabled right away, so it works
                    // without the player turning it on.
                    data.addSkill(skillId, 1);
                    SkillInstance newSkill = data.getSkillInstance(skillId);
                    if (newSkill != null) newSkill.setEnabled(true);

                    String skillName = SkillManager.getDisplayName(skillId);
                    sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§a[Magic Book] §7Successfully learned §e" + skillName + "§7!").m_130940_(ChatFormatting.GREEN));
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.2f);

                    stack.m_41774_(1);
                } else {
                    player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
                    sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("§c[Magic Book] §7Failed to learn the skill. (Rolled " + roll + " vs " + learnChance + "%)").m_130940_(ChatFormatting.RED));
                    sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
                }
            }
            // Sends the changed skill data to the player after either branch, whether the roll won
            // or failed.
            SpiderCapability.sync(sp);
        });

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * 计算学习概率
     * 基础20% + 法术技能基础Lv(1%/级) + 精密操纵魔力Lv(3%/级)
     * 大神秘学 → 100%
     */
    private int calculateLearnChance(PlayerSpiderData data) {
        // Example: magic_power_operation at level 5 and precise_magic_power_operation at level 10
        // give 20 + 5 + 30 = 55; a disabled skill adds nothing.
        int chance = BASE_LEARN_CHANCE;

        // 大神秘学 → 100%
        SkillInstance occultism = data.getSkillInstance("height_of_occultism");
        // An enabled height_of_occultism returns 100 at once, whatever the other skills are.
        if (occultism != null && occultism.isEnabled()) return 100;

        // 魔术技能: 基础Lv → +1%/级
        SkillInstance magicPowerOp = data.getSkillInstance("magic_power_operation");
        if (magicPowerOp != null && magicPowerOp.isEnabled()) {
            chance += magicPowerOp.getLevel();
        }

        // 精密操纵魔力: Lv → +3%/级
        SkillInstance preciseMagicPowerOp = data.getSkillInstance("precise_magic_power_operation");
        if (preciseMagicPowerOp != null && preciseMagicPowerOp.isEnabled()) {
            chance += preciseMagicPowerOp.getLevel() * 3;
        }

        // Capped at 100 because the roll only goes up to 99, so any chance of 100 or more always
        // succeeds.
        return Math.min(chance, 100);
    }
    /**
     * 查找玩家是否已拥有该技能或其进化链中的任意技能
     * @param data 玩家数据
     * @param skillId 要查找的技能ID
     * @return 如果找到返回该技能ID，否则返回null
     */
    private String findExistingSkillId(PlayerSpiderData data, String skillId) {
        // 获取技能对象，先检查其进化链中的技能
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        // An unknown id skips the chain check and only looks for the id itself.
        if (skill != null) {
            // 检查进化链中的每个技能ID
            List<String> evolutionChain = skill.getEvolutionChain();
            // The first chain entry the player owns is returned, so the chain's order decides
            // which skill gets the experience.
            for (String evolutionSkillId : evolutionChain) {
                if (data.hasSkill(evolutionSkillId)) {
                    return evolutionSkillId;
                }
            }
        }

        // 再检查玩家是否已有该技能本身
        if (data.hasSkill(skillId)) {
            // Reached when the player owns the book's skill but no entry in its chain list.
            return skillId;
        }

        return null;
    }
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
        // The tooltip shows only the base chance; the player's bonuses are not worked out here.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillId = stack.m_41783_().m_128461_(TAG_SKILL);
            String skillName = SkillManager.getDisplayName(skillId);
            tooltipComponents.add(Component.m_237113_("Skill: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.GOLD)));
            tooltipComponents.add(Component.m_237113_("Right-click to attempt learning").m_130940_(ChatFormatting.YELLOW));
            tooltipComponents.add(Component.m_237113_("Base " + BASE_LEARN_CHANCE + "% chance (+ bonuses)").m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tooltipComponents.add(Component.m_237113_("No skill configured").m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillId = stack.m_41783_().m_128461_(TAG_SKILL);
            String skillName = SkillManager.getDisplayName(skillId);
            // Avoids a doubled word: a name ending in Magic gets only " Book", and any other name
            // gets " Magic Book".
            if (skillName.endsWith("Magic")) {
                return Component.m_237113_(skillName + " Book");
            }
            return Component.m_237113_(skillName + " Magic Book");
        }
        return Component.m_237113_("Magic Book");
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // A custom renderer draws the item's stacks.
        consumer.accept(new MagicBookItemStackRenderer());
    }

    public static ResourceLocation getIconResourceLocation(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillName = stack.m_41783_().m_128461_(TAG_SKILL);
            // The raw skill id becomes the texture path, so id "web" gives aldeto:item/web_book.
            // Ids must use valid resource path characters or ResourceLocation throws.
            if (!skillName.isEmpty()) {
                return new ResourceLocation("aldeto", "item/" + skillName + "_book");
            }
        }
        // A stack with no tag or an empty id uses the blank texture.
        return new ResourceLocation("aldeto", "item/blank_magic_book");
    }
}
