/*
 * Builds a permission-gated skill ban command with ban, unban and list branches, resolving typed
 * skill strings through SkillManager and keeping ban state in SkillBanConfig keyed by skill id.
 * Ban and unban both look the string up first, then check the current ban state, and change it
 * only when that check passes, so a repeated ban or an unban of an unbanned skill is reported as
 * an error. Every branch returns 1 from its executor, even when the helper reports an error.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

public class KumoSkillCommand {

    /**
     * The tree is added only when a caller passes a dispatcher here, because this class subscribes
     * to no event itself.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kumoskill")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("ban")
                        .then(Commands.m_82129_("skill", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(SkillManager.getAllSkillNames().stream()
                                        .map(id -> {
                                            Optional<Skill> skill = SkillManager.getSkill(id);
                                            // Suggestions show the display name when the id
                                            // resolves and fall back to the raw id. Each is
                                            // wrapped in quotes so that a name with spaces parses
                                            // as one quoted string argument, and banSkill then
                                            // hands the unquoted text back to getSkill.
                                            return skill.isPresent() ? "\"" + skill.get().getName() + "\"" : "\"" + id + "\"";
                                        }), builder))
                                .executes(ctx -> {
                                    banSkill(ctx.getSource(), StringArgumentType.getString(ctx, "skill"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("unban")
                        .then(Commands.m_82129_("skill", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(SkillBanConfig.getBannedSkills().stream()
                                        .map(id -> "\"" + id + "\""), builder))
                                .executes(ctx -> {
                                    unbanSkill(ctx.getSource(), StringArgumentType.getString(ctx, "skill"));
                                    return 1;
                                })))
                .then(Commands.m_82127_("list")
                        .executes(ctx -> {
                            listBannedSkills(ctx.getSource());
                            return 1;
                        }))
        );
    }

    private static void banSkill(CommandSourceStack source, String skillName) {
        // The argument may be whatever the suggestion offered, a name or an id, but the ban itself
        // is always stored under the resolved skill's id.
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) {
            source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found."));
            return;
        }

        String skillId = skillOpt.get().getId();
        if (SkillBanConfig.isSkillBanned(skillId)) {
            source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is already banned."));
            return;
        }

        SkillBanConfig.banSkill(skillId);
        source.m_288197_(() -> Component.m_237113_("Banned skill: " + skillOpt.get().getName()), true);
    }

    private static void unbanSkill(CommandSourceStack source, String skillName) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillName);
        if (skillOpt.isEmpty()) {
            source.m_81352_(Component.m_237113_("Skill '" + skillName + "' not found."));
            return;
        }

        String skillId = skillOpt.get().getId();
        // A banned id that getSkill no longer resolves is reported as not found above, so it
        // cannot be unbanned through this path.
        if (!SkillBanConfig.isSkillBanned(skillId)) {
            source.m_81352_(Component.m_237113_(skillOpt.get().getName() + " is not banned."));
            return;
        }

        SkillBanConfig.unbanSkill(skillId);
        source.m_288197_(() -> Component.m_237113_("Unbanned skill: " + skillOpt.get().getName()), true);
    }

    private static void listBannedSkills(CommandSourceStack source) {
        // Entries are printed as the stored ids, one message each, not as display names.
        List<String> banned = SkillBanConfig.getBannedSkills();
        if (banned.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No skills are banned."), true);
            return;
        }

        source.m_288197_(() -> Component.m_237113_("Banned skills:"), false);
        for (String skillId : banned) {
            source.m_288197_(() -> Component.m_237113_("- " + skillId), false);
        }
    }
}
