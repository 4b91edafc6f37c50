/*
 * Adds a /kumo skill all toggle on|off command when commands are registered, letting the player
 * taken from the command source switch every toggleable skill they own at once. Both the on and
 * off nodes accept an optional space-separated list of skill ids to leave untouched.
 * toggleAllSkills walks the skills in the player's spider data and asks each definition whether it
 * may be toggled from the skill list. It calls onToggle with the requested state, then syncs once
 * and reports counts.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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

        // Build /kumo skill all toggle on
        LiteralArgumentBuilder<CommandSourceStack> onNode = Commands.m_82127_("on")
                .executes(ctx -> {
                    toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true, Collections.emptySet());
                    return 1;
                })
                .then(Commands.m_82129_("excluded", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String excludedStr = StringArgumentType.getString(ctx, "excluded");
                            // Splitting on single spaces means "web  bite" with two spaces yields
                            // web, an empty string and bite. Ids are matched exactly against the
                            // stored skill ids.
                            Set<String> excluded = new HashSet<>(Arrays.asList(excludedStr.split(" ")));
                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), true, excluded);
                            return 1;
                        })
                );

        // Build /kumo skill all toggle off
        LiteralArgumentBuilder<CommandSourceStack> offNode = Commands.m_82127_("off")
                .executes(ctx -> {
                    toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false, Collections.emptySet());
                    return 1;
                })
                .then(Commands.m_82129_("excluded", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            String excludedStr = StringArgumentType.getString(ctx, "excluded");
                            Set<String> excluded = new HashSet<>(Arrays.asList(excludedStr.split(" ")));
                            toggleAllSkills(ctx.getSource(), ctx.getSource().m_81375_(), false, excluded);
                            return 1;
                        })
                );

        dispatcher.register(Commands.m_82127_("kumo")
                .then(Commands.m_82127_("skill")
                        .then(Commands.m_82127_("all")
                                .then(Commands.m_82127_("toggle")
                                        .then(onNode)
                                        .then(offNode)
                                )
                        )
                )
        );
    }

    /**
     * If the player has no spider data the whole body is skipped: nothing is toggled, synced or
     * reported.
     */
    private static void toggleAllSkills(CommandSourceStack source, ServerPlayer target, boolean enable, Set<String> excluded) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            int toggledCount = 0;
            int skippedCount = 0;

            for (String skillId : data.getSkills()) {
                // Excluded ids are counted as skipped too, so the skipped total mixes exclusions
                // with skills that refused toggling.
                if (excluded.contains(skillId)) {
                    skippedCount++;
                    continue;
                }

                SkillInstance instance = data.getSkillInstance(skillId);
                // A missing instance or cached definition is passed over without counting, so
                // toggled plus skipped can be fewer than the number of skills.
                if (instance == null) continue;

                Skill skillDef = instance.getCachedSkillDef();
                if (skillDef == null) continue;

                if (skillDef.canToggleFromSkillList(target, instance)) {
                    // enable is passed unchanged to each eligible skill; no current state is read
                    // here.
                    skillDef.onToggle(target, instance, enable);
                    toggledCount++;
                } else {
                    skippedCount++;
                }
            }

            // Sync runs once after the loop, even when nothing was toggled.
            SpiderCapability.sync(target);

            // Copies go into effectively final locals so the message lambda can capture them.
            int finalToggledCount = toggledCount;
            int finalSkippedCount = skippedCount;
            boolean hasExcluded = !excluded.isEmpty();
            String actionText = enable ? "Enabled" : "Disabled";
            source.m_288197_(() -> {
                // For example, five skills with one excluded, one not toggleable and three toggled
                // yield "Enabled 3 toggleable skill(s) (2 skipped) [excluded: x]". The excluded
                // list comes from a HashSet, so its order is not fixed.
                String msg = actionText + " " + finalToggledCount + " toggleable skill(s)" +
                        (finalSkippedCount > 0 ? " (" + finalSkippedCount + " skipped)" : "");
                if (hasExcluded)
                    msg += " [excluded: " + String.join(", ", excluded) + "]";
                return Component.m_237113_(msg);
            }, true);
        });
    }
}
