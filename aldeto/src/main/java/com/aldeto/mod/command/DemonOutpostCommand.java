/*
 * Registers the op-only /demonoutpost spawn command, which takes an optional facing word and hands
 * the executing entity's block position and the chosen Direction to DemonOutpostBuilder.generate.
 * Both branches go through spawnOutpost, and the bare form passes SOUTH directly.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.builder.DemonOutpostBuilder;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Usage: /demonoutpost spawn [facing] — spawns Demon Outpost at your feet */
@Mod.EventBusSubscriber(modid = "aldeto")
public class DemonOutpostCommand {

    /**
     * Used only for tab completion. Typed words outside this list still parse and are mapped by
     * the switch below.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("demonoutpost")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(ctx -> {
                            spawnOutpost(ctx.getSource(), Direction.SOUTH);
                            return 1;
                        })
                        .then(Commands.m_82129_("facing", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, builder))
                                .executes(ctx -> {
                                    // StringArgumentType.word() takes one unquoted word.
                                    // Lower-casing lets NORTH or North match, and every other
                                    // word, south included, falls to SOUTH, so /demonoutpost spawn
                                    // up builds facing south.
                                    String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                    Direction direction = switch (dir) {
                                        case "north" -> Direction.NORTH;
                                        case "east"  -> Direction.EAST;
                                        case "west"  -> Direction.WEST;
                                        default      -> Direction.SOUTH;
                                    };
                                    spawnOutpost(ctx.getSource(), direction);
                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * Checks for an entity before touching the level, so a source without an entity gets only the
     * message and nothing is built.
     */
    private static void spawnOutpost(CommandSourceStack source, Direction facing) {
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }
        ServerLevel level = source.m_81372_();
        // The start position is the entity's own block position, so the structure is placed at its
        // feet with no height search in this method.
        BlockPos startPos = source.m_81373_().m_20183_();

        // The success message is sent only after generate returns, and it names the facing that
        // was used.
        DemonOutpostBuilder.generate(level, startPos, facing);

        source.m_288197_(() -> Component.m_237113_(
                "Spawned Demon Outpost! (facing " + facing.m_122433_() + ")"), true);
    }
}
