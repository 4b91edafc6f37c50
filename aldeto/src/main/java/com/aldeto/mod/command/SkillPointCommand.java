/*
 * Registers a /skillpoint command tree with add, set and get branches, each taking one player
 * target. The lambdas parse the arguments and hand them to one private helper per branch. Each
 * helper looks up the player's data through SpiderCapability, then changes or reads the skill
 * points. The changing helpers sync to the client before sending feedback. A player without the
 * data gets no change and no message, yet the command still returns 1.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator-only commands that add, set and show a player's skill points, which are kept in
 * PlayerSpiderData.
 */
public class SkillPointCommand {

    /**
     * The requires check sits on the root, so it guards all three branches at once.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("skillpoint")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("add")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 999999999))
                                        .executes(ctx -> {
                                            // The amount argument is bounded to 1..999999999, so
                                            // zero or negative additions are refused by the parser
                                            // before this lambda runs.
                                            addSkillPoints(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "amount"));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 999999999))
                                        .executes(ctx -> {
                                            // Set accepts 0, unlike add, so it is the branch that
                                            // clears a player's points.
                                            setSkillPoints(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), IntegerArgumentType.getInteger(ctx, "amount"));
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> {
                                    getSkillPoints(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"));
                                    return 1;
                                })))
        );
    }

    private static void addSkillPoints(CommandSourceStack source, ServerPlayer target, int amount) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            data.addSkillPoints(amount);
            // Sync runs right after the change, so the client's copy matches before the feedback
            // goes out.
            SpiderCapability.sync(target);
            // The total is read after the add, so the message shows the stored result: 40 held
            // plus 10 added reports "now 50".
            int total = data.getSkillPoints();
            // Passing true lets the feedback also reach other operators; the get branch passes
            // false.
            source.m_288197_(() -> Component.m_237113_("Added " + amount + " skill points to " + target.m_6302_() + " (now " + total + ")"), true);
        });
    }

    private static void setSkillPoints(CommandSourceStack source, ServerPlayer target, int amount) {
        SpiderCapability.getSpiderData(target).ifPresent(data -> {
            data.setSkillPoints(amount);
            SpiderCapability.sync(target);
            source.m_288197_(() -> Component.m_237113_("Set " + target.m_6302_() + " skill points to " + amount), true);
        });
    }

    private static void getSkillPoints(CommandSourceStack source, ServerPlayer target) {
        // Read-only, so nothing is synced and the feedback stays with the caller.
        SpiderCapability.getSpiderData(target).ifPresent(data ->
                source.m_288197_(() -> Component.m_237113_(target.m_6302_() + " has " + data.getSkillPoints() + " skill points"), false));
    }
}
