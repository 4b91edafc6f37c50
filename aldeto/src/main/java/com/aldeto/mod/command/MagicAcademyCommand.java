/*
 * Registers the op-only /magicacademy spawn command, which places a Magic Academy through
 * MagicAcademyBuilder.generate at the executing entity's block position. It faces the parsed
 * direction, or SOUTH when no direction is given.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.builder.MagicAcademyBuilder;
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

/**
 * Usage: /magicacademy spawn [facing]
 * Spawns the Magic Academy at the executing entity's position, facing the given direction.
 * facing: north, south, east, west (default: south)
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class MagicAcademyCommand {

    /**
     * Used only for tab completion; the switch below accepts any word.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("magicacademy")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(ctx -> {
                            spawnAcademy(ctx.getSource(), Direction.SOUTH);
                            return 1;
                        })
                        .then(Commands.m_82129_("facing", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, builder))
                                .executes(ctx -> {
                                    // The word is lower-cased before matching, so any case of
                                    // north, east or west works. Any other word, south included,
                                    // maps to SOUTH; for example, /magicacademy spawn sideways
                                    // faces south.
                                    String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                    Direction direction = switch (dir) {
                                        case "north" -> Direction.NORTH;
                                        case "east"  -> Direction.EAST;
                                        case "west"  -> Direction.WEST;
                                        default      -> Direction.SOUTH;
                                    };
                                    spawnAcademy(ctx.getSource(), direction);
                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * Checks that an entity ran the command, then builds with the level and that entity's
     * position. The success message comes only after generate returns, so if generate throws, this
     * method sends no message.
     */
    private static void spawnAcademy(CommandSourceStack source, Direction facing) {
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }

        ServerLevel level = source.m_81372_();
        // No offset or ground search is applied here; the builder receives the entity's block
        // position as it is.
        BlockPos startPos = source.m_81373_().m_20183_();

        MagicAcademyBuilder.generate(level, startPos, facing);

        source.m_288197_(() -> Component.m_237113_(
                "Spawned Magic Academy! (center at " + facing.m_122433_() + ")"), true);
    }
}
