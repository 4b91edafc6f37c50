/*
 * Registers the /spidercave spawn command, which builds a labyrinth entrance structure through
 * SpiderCaveGenerator at the executing entity's position. An optional facing word chooses the
 * direction passed to the generator, and south is the default. The whole tree is gated by m_6761_
 * at level 2. After generation, spawnCave reports success to the source.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.builder.SpiderCaveGenerator;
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

@Mod.EventBusSubscriber(modid = "aldeto")
public class SpiderCaveCommand {

    /**
     * Only feeds tab completion; the facing argument still accepts typed words outside this list.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("spidercave")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(ctx -> {
                            // With no facing argument the result is SOUTH, the same as the default
                            // branch below.
                            spawnCave(ctx.getSource(), Direction.SOUTH);
                            return 1;
                        })
                        .then(Commands.m_82129_("facing", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, builder))
                                .executes(ctx -> {
                                    // Lower-cased so "North" and "NORTH" match; any unknown word,
                                    // such as "up", falls through to SOUTH without an error.
                                    String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                    Direction facing = switch (dir) {
                                        case "north" -> Direction.NORTH;
                                        case "east" -> Direction.EAST;
                                        case "west" -> Direction.WEST;
                                        default -> Direction.SOUTH;
                                    };
                                    spawnCave(ctx.getSource(), facing);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void spawnCave(CommandSourceStack source, Direction facing) {
        // A source with no entity stops here with an error, and nothing is generated.
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }

        ServerLevel level = source.m_81372_();
        // Generation is anchored at the block position of the executing entity.
        BlockPos startPos = source.m_81373_().m_20183_();

        SpiderCaveGenerator.generate(level, startPos, facing, level.m_213780_());

        // The message names the facing through m_122433_, so a word that defaulted is reported as
        // the direction actually used.
        source.m_288197_(() -> Component.m_237113_("Spawned Great Elroe Labyrinth Entrance! (facing " + facing.m_122433_() + ")"), true);
    }
}
