/*
 * Registers an "elroelabyrinthcastle spawn [facing]" command that builds the castle where the
 * entity running it stands. Each executes branch turns its input into a Direction and passes it to
 * spawnCastle. spawnCastle seeds one RandomSource from the start position and builds nine pieces,
 * indexed 0 to 8, from that position and facing. It places each piece into the level in turn, then
 * reports the facing and coordinates back to the source.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.piece.ElroeLabyrinthCastlePiece;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class ElroeLabyrinthCastleCommand {

    /**
     * These names only feed tab suggestions for the facing argument; the switch below never checks
     * input against this list.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.m_82127_("elroelabyrinthcastle")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("spawn")
                                .executes(ctx -> {
                                    // With no facing argument the castle faces east, not the SOUTH
                                    // fallback that the switch below uses.
                                    spawnCastle(ctx.getSource(), Direction.EAST);
                                    return 1;
                                })
                                .then(Commands.m_82129_("facing", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, b))
                                        .executes(ctx -> {
                                            String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                            // Matching is case-insensitive through toLowerCase, so
                                            // "North" becomes NORTH. Both "south" and any
                                            // unrecognised word, such as "up", fall to SOUTH
                                            // instead of failing the command.
                                            Direction facing = switch (dir) {
                                                case "north" -> Direction.NORTH;
                                                case "east" -> Direction.EAST;
                                                case "west" -> Direction.WEST;
                                                default -> Direction.SOUTH;
                                            };
                                            spawnCastle(ctx.getSource(), facing);
                                            return 1;
                                        })))
        );
    }

    private static void spawnCastle(CommandSourceStack source, Direction facing) {
        // With no entity there is no position to build at, so the source gets an error message and
        // nothing is placed.
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }

        ServerLevel level = source.m_81372_();
        BlockPos startPos = source.m_81373_().m_20183_();

        // The seed depends only on the start position, so running the command twice at the same
        // block gives the same random sequence and layout.
        RandomSource random = RandomSource.m_216335_(startPos.m_121878_());
        ChunkPos chunkPos = new ChunkPos(startPos);

        // Place all 9 pieces directly in the world
        for (int i = 0; i < 9; i++) {
            ElroeLabyrinthCastlePiece piece = new ElroeLabyrinthCastlePiece(startPos, facing, i);
            BoundingBox box = piece.m_73547_();
            // Each piece's own bounding box is passed as its placement limit, and every piece gets
            // the same chunk position, taken from the start block.
            piece.m_213694_(level, null, level.m_7726_().m_8481_(),
                    random, box, chunkPos, startPos);
        }

        // The coordinates shown are those of the start position that every piece was built from.
        source.m_288197_(() -> Component.m_237113_("Spawned Elroe Labyrinth Castle! (facing "
                + facing.m_122433_() + " at " + startPos.m_123341_() + ", " + startPos.m_123342_() + ", " + startPos.m_123343_() + ")"), true);
    }
}
