/*
 * Registers the op-only /magicbook set <skill> command, which writes a skill ID into the tag of
 * the magic book in the player's main hand. Suggestions list Magic-category skills by name. On
 * execution, the typed text is resolved through SkillManager.getSkill, the category is checked
 * again, then the held item is checked, and the resolved skill's ID is stored rather than the
 * typed text. A failed check reports a message and leaves the item unchanged.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.item.MagicBookItem;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /magicbook set <skill>
 * Ops use this while holding a magic book to link it to a skill.
 * Only skills with category "Magic" are allowed.
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class MagicBookCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("magicbook")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("skill", StringArgumentType.string())
                                .suggests((ctx, builder) -> {
                                    // Only suggest skills with "Magic" category
                                    List<String> magicSkills = new ArrayList<>();
                                    // Every skill name is filtered by category. Comparing with
                                    // "Magic".equals means a null category is simply left out.
                                    for (String skillId : SkillManager.getAllSkillNames()) {
                                        if ("Magic".equals(SkillManager.getCategory(skillId))) {
                                            Optional<Skill> opt = SkillManager.getSkill(skillId);
                                            // Suggests the skill's getName value when the lookup
                                            // succeeds, otherwise the raw key from
                                            // getAllSkillNames.
                                            magicSkills.add(opt.isPresent() ? opt.get().getName() : skillId);
                                        }
                                    }
                                    String[] suggestions = magicSkills.toArray(new String[0]);
                                    String[] quotedSuggestions = new String[suggestions.length];
                                    for (int i = 0; i < suggestions.length; i++) {
                                        // Each suggestion is wrapped in quotes because the
                                        // argument uses string(), so a name containing spaces can
                                        // be completed and typed as one argument; for example, a
                                        // name Fire Ball is suggested as "Fire Ball".
                                        quotedSuggestions[i] = "\"" + suggestions[i] + "\"";
                                    }
                                    return SharedSuggestionProvider.m_82967_(quotedSuggestions, builder);
                                })
                                .executes(ctx -> {
                                    // The player is fetched before any validation and passed
                                    // through, and the skill text arrives without its quotes.
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    String skillName = StringArgumentType.getString(ctx, "skill");
                                    setMagicBookSkill(ctx.getSource(), player, skillName);
                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * The checks run in a fixed order: the skill exists, its category is Magic, the main hand is
     * not empty, and the item is a MagicBookItem. The tag is written only when all four pass.
     */
    private static void setMagicBookSkill(CommandSourceStack source, ServerPlayer player, String skillName) {
        // Resolve skill
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) {
            source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found."));
            return;
        }

        // The category check uses the resolved ID rather than the typed text, so a skill found by
        // its name is still checked under its ID.
        String skillId = skillOpt.get().getId();
        String category = SkillManager.getCategory(skillId);
        if (!"Magic".equals(category)) {
            source.m_81352_(Component.m_237113_("Only skills with 'Magic' category can be set on magic books. '" +
                    skillOpt.get().getName() + "' has category '" + category + "'."));
            return;
        }

        // Get the main-hand item
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        // An empty hand and a held item that is not a book get different messages.
        if (stack.m_41619_()) {
            source.m_81352_(Component.m_237113_("Hold a magic book."));
            return;
        }

        if (!(stack.m_41720_() instanceof MagicBookItem)) {
            source.m_81352_(Component.m_237113_("Hold a magic book item."));
            return;
        }

        // Set skill on NBT
        CompoundTag tag = stack.m_41784_();
        // Stores the resolved ID under the key "skill", so the book holds the ID even when the
        // command was given the skill's name.
        tag.m_128359_("skill", skillId);

        // The confirmation shows the display name from SkillManager next to the stored ID.
        String skillDisplayName = SkillManager.getDisplayName(skillId);
        source.m_288197_(() -> Component.m_237113_("Set magic book skill to \"" + skillDisplayName + "\" (" + skillId + ")"), true);
    }
}
