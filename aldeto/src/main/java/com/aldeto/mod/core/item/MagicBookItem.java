package com.aldeto.mod.core.item;

import com.aldeto.mod.client.renderer.MagicBookItemStackRenderer;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillBanConfig;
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

/**
 * Magic Book item for spider evolution skills.
 * Allows players to read magic books and attempt to learn or deepen their knowledge of magic skills.
 *
 * Learning probability: 20% base + bonuses from skills
 * Deepening mechanism: If the skill exists (or its evolved version), a successful roll grants 50-150 EXP points
 * Cooldown: Failed reading or ban detection triggers 10 seconds (200 ticks) cooldown
 *           Every learning or deepening attempt first sets a 0.1 seconds (2 ticks) cooldown
 *
 * Bonuses:
 * - Height of Occultism skill: 100% learning probability
 * - Magic Power Operation: +1% per level
 * - Precise Magic Power Operation: +3% per level
 *
 * NBT Tag: "skill" - stores the skill_id string
 */
public class MagicBookItem extends Item {

    public static final String TAG_SKILL = "skill";
    private static final int BASE_LEARN_CHANCE = 20;  // 20% base learning chance
    public static final int COOLDOWN_TICKS = 200;     // 10 seconds cooldown for failed read

    private static final int MIN_EXP_GAIN = 50;       // Minimum experience gain when deepening
    private static final int MAX_EXP_GAIN = 150;      // Maximum experience gain when deepening

    public MagicBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Handle right-click on blocks - attempt to read magic book
        var hand = context.m_43724_();
        // Block clicks go through the same path as use in air, so cooldown, roll and consumption
        // rules are shared and only the result type is converted.
        return m_7203_(context.m_43725_(), context.m_43723_(), hand).m_19089_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack itemInHand = player.m_21120_(usedHand);

        // Only process on server side
        if (level.f_46443_) {
            return InteractionResultHolder.m_19098_(itemInHand);
        }

        // Check if book has a skill assigned
        if (!itemInHand.m_41782_() || !itemInHand.m_41783_().m_128441_(TAG_SKILL)) {
            // A book without the tag does nothing and sets no cooldown.
            return InteractionResultHolder.m_19098_(itemInHand);
        }

        String skillId = itemInHand.m_41783_().m_128461_(TAG_SKILL);

        // A present but empty id is treated the same as a missing tag.
        if (skillId.isEmpty()) {
            return InteractionResultHolder.m_19098_(itemInHand);
        }

        // Check cooldown
        if (player.m_36335_().m_41519_(this)) {
            if (player instanceof ServerPlayer serverPlayer) {
                int remainingSeconds = (int) Math.ceil(player.m_36335_().m_41521_(this, 0f) * 10);
                serverPlayer.m_213846_(Component.m_237113_("§cMagic book is on cooldown: " + remainingSeconds + "s remaining")
                        .m_130940_(ChatFormatting.RED));
            }
            return InteractionResultHolder.m_19100_(itemInHand);
        }

        // Get player's spider data
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return;
            }

            // Check if this skill is banned on the server
            if (SkillBanConfig.isSkillBanned(skillId)) {
                serverPlayer.m_213846_(Component.m_237113_("§c[Magic Book] §7This skill is banned on this server.")
                        .m_130940_(ChatFormatting.RED));
                // Set cooldown for banned skill (10 seconds)
                player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
                return;
            }

            // Check if player already has this skill or an evolved version
            String existingSkillId = findExistingSkillId(data, skillId);

            // A non-null id may be an evolved skill rather than the book's own, so later lookups
            // and messages use existingSkillId.
            if (existingSkillId != null) {
                // Short cooldown set before the roll
                player.m_36335_().m_41524_(this, 2);

                // Player already has this skill or evolved version - attempt to deepen knowledge
                int chance = calculateLearnChance(data);
                // On failure, the 200-tick cooldown below follows this short one, so only
                // successful deepening leaves the 2-tick value in place.
                int roll = serverPlayer.m_217043_().m_188503_(100);

                // With the base chance of 20, rolls 0 through 19 succeed.
                if (roll < chance) {
                    // Success - gain experience (50-150 EXP)
                    int expGain = MIN_EXP_GAIN + serverPlayer.m_217043_().m_188503_(MAX_EXP_GAIN - MIN_EXP_GAIN + 1);
                    var skillInstance = data.getSkillInstance(existingSkillId);
                    // If no instance is found, no EXP or message is given, but the book is still
                    // consumed below.
                    if (skillInstance != null) {
                        skillInstance.addExperience(expGain, player);
                        String skillName = SkillManager.getDisplayName(existingSkillId);

                        // Show appropriate message based on whether we found an evolved skill
                        if (!existingSkillId.equals(skillId)) {
                            serverPlayer.m_213846_(Component.m_237113_("§a[Magic Book] §7Skill knowledge deepened! §e+" + expGain + " EXP to " + skillName)
                                    .m_130940_(ChatFormatting.YELLOW));
                        } else {
                            serverPlayer.m_213846_(Component.m_237113_("§a[Magic Book] §7Skill knowledge deepened! §e+" + expGain + " EXP")
                                    .m_130940_(ChatFormatting.YELLOW));
                        }
                    }

                    // Consume the book on successful deepening
                    itemInHand.m_41774_(1);
                } else {
                    // Failed - set normal cooldown and play sound
                    player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
                    serverPlayer.m_213846_(Component.m_237113_("§c[Magic Book] §7Failed to deepen skill knowledge. (Rolled " + roll + " vs " + chance + "%)")
                            .m_130940_(ChatFormatting.RED));
                    serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                            SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
                }
            } else {
                // Player doesn't have this skill - attempt to learn
                player.m_36335_().m_41524_(this, 2);
                int chance = calculateLearnChance(data);
                int roll = serverPlayer.m_217043_().m_188503_(100);

                if (roll < chance) {
                    // Success - learn the skill at level 1
                    data.addSkill(skillId, 1);
                    var skillInstance = data.getSkillInstance(skillId);
                    if (skillInstance != null) {
                        skillInstance.setEnabled(true);  // Auto-enable after learning
                    }

                    String skillName = SkillManager.getDisplayName(skillId);
                    serverPlayer.m_213846_(Component.m_237113_("§a[Magic Book] §7Successfully learned §e" + skillName + "§7!")
                            .m_130940_(ChatFormatting.GREEN));
                    serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                            SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 1.2f);

                    // Consume the book
                    itemInHand.m_41774_(1);
                } else {
                    // Failed - set normal cooldown and play sound
                    player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
                    serverPlayer.m_213846_(Component.m_237113_("§c[Magic Book] §7Failed to learn the skill. (Rolled " + roll + " vs " + chance + "%)")
                            .m_130940_(ChatFormatting.RED));
                    serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                            SoundEvents.f_12490_.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
                }
            }
            // This runs after every learn or deepen attempt, whether it succeeds or fails; the
            // banned branch and the non-ServerPlayer case return before it.
            SpiderCapability.sync(serverPlayer);
        });

        // The flag passed here is always false, since the method returned earlier whenever it was
        // true.
        return InteractionResultHolder.m_19092_(itemInHand, level.f_46443_);
    }

    /**
     * Calculate the learning/deepening chance based on player's unlocked base skills.
     *
     * @param data The player's spider data
     * @return Success chance percentage (0-100)
     */
    private int calculateLearnChance(PlayerSpiderData data) {
        // Example: Magic Power Operation at level 5 and Precise at level 4, both enabled, give 20
        // + 5 + 12 = 37.
        int chance = BASE_LEARN_CHANCE;

        // Check if player has Height of Occultism skill (instant learning)
        var heightOfOccultism = data.getSkillInstance("height_of_occultism");
        // This returns before any other bonus is added, and only while the skill is enabled; a
        // disabled skill that is known adds nothing.
        if (heightOfOccultism != null && heightOfOccultism.isEnabled()) {
            return 100;  // 100% learning chance
        }

        // Check for Magic Power Operation
        var magicPowerOp = data.getSkillInstance("magic_power_operation");
        if (magicPowerOp != null && magicPowerOp.isEnabled()) {
            chance += magicPowerOp.getLevel();  // +1% per level
        }

        // Check for Precise Magic Power Operation
        var preciseMagicPowerOp = data.getSkillInstance("precise_magic_power_operation");
        if (preciseMagicPowerOp != null && preciseMagicPowerOp.isEnabled()) {
            chance += preciseMagicPowerOp.getLevel() * 3;  // +3% per level
        }

        // With chance at 100, any roll below 100 succeeds.
        return Math.min(chance, 100);  // Cap at 100%
    }

    /**
     * Find if the player already has a skill that can be deepened.
     * This includes:
     * 1. Any evolved version in the evolution chain (if the skill has evolutions), checked first
     * 2. The exact skill ID from the book
     *
     * @param data The player's spider data
     * @param skillId The skill ID from the book
     * @return The existing skill ID if found, null otherwise
     */
    private String findExistingSkillId(PlayerSpiderData data, String skillId) {
        // First, check if the current skill has an evolution chain
        Skill skill = SkillManager.getSkill(skillId).orElse(null);
        if (skill != null) {
            List<String> evolutionChain = skill.getEvolutionChain();

            // If skill has evolutions, check if player has any of them
            if (!evolutionChain.isEmpty()) {
                // Evolutions are checked before the exact id, and the first match in chain order
                // wins, so a player holding both the base skill and an evolution gets the EXP on
                // the evolution.
                for (String evolvedSkillId : evolutionChain) {
                    if (data.hasSkill(evolvedSkillId)) {
                        return evolvedSkillId;
                    }
                }
            }
        }

        // Check if player has the exact skill from the book
        if (data.hasSkill(skillId)) {
            return skillId;
        }

        return null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);

        // This does not check for an empty id, unlike getIconResourceLocation, so an empty tag
        // still shows the skill lines.
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillId = stack.m_41783_().m_128461_(TAG_SKILL);
            String skillName = SkillManager.getDisplayName(skillId);

            tooltipComponents.add(Component.m_237113_("Skill: ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(skillName)
                            .m_130940_(ChatFormatting.GOLD)));

            tooltipComponents.add(Component.m_237113_("Right-click to attempt learning")
                    .m_130940_(ChatFormatting.YELLOW));

            tooltipComponents.add(Component.m_237113_("Base 20% chance (+ bonuses)")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            tooltipComponents.add(Component.m_237113_("No skill configured")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillId = stack.m_41783_().m_128461_(TAG_SKILL);
            String skillName = SkillManager.getDisplayName(skillId);

            // If the skill name ends with "Magic", don't append "Magic Book" again
            if (skillName.endsWith("Magic")) {
                return Component.m_237113_(skillName + " Book");
            } else {
                return Component.m_237113_(skillName + " Magic Book");
            }
        }
        return Component.m_237113_("Magic Book");
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new MagicBookItemStackRenderer());
    }

    /**
     * Get the icon resource location for this magic book based on its skill.
     * This is used to dynamically load skill-specific textures.
     *
     * @param stack The item stack to get the icon for
     * @return ResourceLocation for item/{skill_id}_book, e.g. item/spider_silk_magic_book
     */
    public static ResourceLocation getIconResourceLocation(ItemStack stack) {
        if (stack.m_41782_() && stack.m_41783_().m_128441_(TAG_SKILL)) {
            String skillId = stack.m_41783_().m_128461_(TAG_SKILL);
            // An empty id falls through to the blank texture, the same as a missing tag.
            if (!skillId.isEmpty()) {
                // Return skill-specific texture
                return new ResourceLocation("aldeto", "item/" + skillId + "_book");
            }
        }
        // Return blank texture for books without a skill
        return new ResourceLocation("aldeto", "item/blank_magic_book");
    }
}
