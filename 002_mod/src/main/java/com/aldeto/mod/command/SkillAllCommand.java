/*
 * Registers /kumo skill all toggle on|off, which flips every toggleable skill a player owns in one
 * go. Both branches call toggleAllSkills, optionally with a set of skill ids to leave alone. That
 * method reads the player's spider data and asks each skill definition from SkillManager whether
 * it may be toggled before calling onToggle. It then syncs the data once and reports counts back
 * to the command source. When the player has no spider data, nothing changes and no message is
 * sent.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class SkillAllCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // /kumo skill all toggle on [excluded skill ids...]
        LiteralArgumentBuilder<CommandSourceStack> onNode = Commands.m_82127_("on")
                .executes(ctx -> {
                    // With no trailing argument nothing is excluded, and the command always acts
                    // on the source's own player, never on another target.
                    toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true, Collections.emptySet());
                    return 1;
                })
                .then(Commands.m_82129_("excluded", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // The greedy argument takes the rest of the line and splits it on
                            // single spaces, so "web_shot poison_fang" excludes two ids. Repeated
                            // ids collapse in the set, and a doubled space adds an empty-string
                            // entry that matches no skill.
                            Set<String> excluded = new HashSet<>(Arrays.asList(StringArgumentType.getString(ctx, "excluded").split(" ")));
                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true, excluded);
                            return 1;
                        }));

        // /kumo skill all toggle off [excluded skill ids...]
        LiteralArgumentBuilder<CommandSourceStack> offNode = Commands.m_82127_("off")
                .executes(ctx -> {
                    toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false, Collections.emptySet());
                    return 1;
                })
                .then(Commands.m_82129_("excluded", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            Set<String> excluded = new HashSet<>(Arrays.asList(StringArgumentType.getString(ctx, "excluded").split(" ")));
                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false, excluded);
                            return 1;
                        }));

        // on and off hang off the same toggle literal, and the tree is built bottom-up, so both
        // child builders are complete before registration.
        dispatcher.register(Commands.m_82127_("kumo")
                .then(Commands.m_82127_("skill")
                        .then(Commands.m_82127_("all")
                                .then(Commands.m_82127_("toggle")
                                        .then(onNode)
                                        .then(offNode)))));
    }

    /**
     * Counts as skipped both excluded ids the player actually owns and skills whose definition
     * refuses manual toggling. Ids with no instance or no registered definition are dropped
     * without being counted anywhere.
     */
    private static void toggleAllSkills(CommandSourceStack source, ServerPlayer target, boolean enable, Set<String> excluded) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            int toggledCount = 0;
            int skippedCount = 0;

            for (String skillId : data.getSkills()) {
                // Skip excluded skills
                if (excluded.contains(skillId)) {
                    skippedCount++;
                    continue;
                }

                SkillInstance instance = data.getSkillInstance(skillId);
                if (instance == null) continue;

                Optional<Skill> skillDef = SkillManager.getSkill(skillId);
                if (skillDef.isEmpty()) continue;

                Skill skill = skillDef.get();
                // For example, five owned skills with one excluded and one refused give
                // toggledCount 3 and skippedCount 2, reported as "(2 skipped)".
                if (skill.canToggleFromSkillList(target, instance)) {
                    skill.onToggle(target, instance, enable);
                    toggledCount++;
                } else {
                    // Skip skills that can't be manually toggled
                    skippedCount++;
                }
            }

            // Syncs once after the loop rather than per skill, so a single sync carries all the
            // changes.
            SpiderCapability.sync(target);

            // Copies into effectively final locals because the message supplier lambda cannot
            // capture the counters mutated in the loop.
            int finalToggledCount = toggledCount;
            int finalSkippedCount = skippedCount;
            boolean hasExcluded = !excluded.isEmpty();
            String actionText = enable ? "Enabled" : "Disabled";
            source.m_288197_(() -> {
                String msg = actionText + " " + finalToggledCount + " toggleable skill(s)" +
                        (finalSkippedCount > 0 ? " (" + finalSkippedCount + " skipped)" : "");
                // Echoes every id given, including ones the player doesn't own, in the HashSet's
                // iteration order, which can differ from the typed order.
                if (hasExcluded) {
                    msg += " [excluded: " + String.join(", ", excluded) + "]";
                }
                return Component.m_237113_(msg);
            }, true);
        });
    }
}
