/*
 * Registers a "finjicotehive spawn [facing]" command that builds a hive at the running entity's
 * position. Input becomes a Direction, defaulting to south, and is passed to spawnHive. spawnHive
 * derives a seed from the level's key and the start coordinates, then hands level, position,
 * facing and random to FinjicoteHiveBuilder in a single call. It then reports the facing back to
 * the source.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.builder.FinjicoteHiveBuilder;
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
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class FinjicoteHiveCommand {

    /**
     * These names are tab suggestions only; the parser accepts any single word.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(
                Commands.m_82127_("finjicotehive")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("spawn")
                                .executes(ctx -> {
                                    // With no argument the hive faces south, the same direction
                                    // the switch falls back to.
                                    spawnHive(ctx.getSource(), Direction.SOUTH);
                                    return 1;
                                })
                                .then(Commands.m_82129_("facing", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, b))
                                        .executes(ctx -> {
                                            String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                            // Lower-cased input maps north, east and west
                                            // directly; "south" and every unmatched word become
                                            // SOUTH.
                                            Direction facing = switch (dir) {
                                                case "north" -> Direction.NORTH;
                                                case "east" -> Direction.EAST;
                                                case "west" -> Direction.WEST;
                                                default -> Direction.SOUTH;
                                            };
                                            spawnHive(ctx.getSource(), facing);
                                            return 1;
                                        })))
        );
    }

    private static void spawnHive(CommandSourceStack source, Direction facing) {
        // There is no build position without an entity, so the command sends an error and stops.
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }

        ServerLevel level = source.m_81372_();
        BlockPos startPos = source.m_81373_().m_20183_();

        // The hash of the level key's string is XORed with x shifted 32 bits, y unshifted and z
        // shifted 24 bits. For x=1, y=64, z=2 the position part is 4294967296 ^ 64 ^ 33554432 =
        // 4328521792, which is then XORed with the hash. Ints are sign-extended to long, so a
        // negative y or hash sets the high bits too.
        long seed = level.m_46472_().m_135782_().toString().hashCode() ^ ((long) startPos.m_123341_() << 32) ^ startPos.m_123342_() ^ ((long) startPos.m_123343_() << 24);
        RandomSource random = RandomSource.m_216335_(seed);

        // Use the builder directly to place blocks
        FinjicoteHiveBuilder.generate(level, startPos, facing, random);

        // Unlike the castle command, this message reports only the facing, not the coordinates.
        source.m_288197_(() -> Component.m_237113_("Spawned Finjicote Hive! (facing " + facing.m_122433_() + ")"), true);
    }
}
