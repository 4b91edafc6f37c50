/*
 * Registers the op-only /goblinvillage spawn command, which takes an optional facing word and
 * builds a Goblin Village at the executing entity's block position. The facing is parsed as in the
 * other structure commands and defaults to SOUTH. Before calling GoblinVillageBuilder.generate,
 * spawnVillage derives a random source from the dimension and the start position.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.worldgen.structure.builder.GoblinVillageBuilder;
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

/** Usage: /goblinvillage spawn [facing] — spawns Goblin Village at your feet */
@Mod.EventBusSubscriber(modid = "aldeto")
public class GoblinVillageCommand {

    /**
     * Used only for suggestions; the switch below decides the direction.
     */
    private static final List<String> DIRECTIONS = List.of("north", "south", "east", "west");

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("goblinvillage")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                        .executes(ctx -> {
                            spawnVillage(ctx.getSource(), Direction.SOUTH);
                            return 1;
                        })
                        .then(Commands.m_82129_("facing", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(DIRECTIONS, builder))
                                .executes(ctx -> {
                                    // Case is ignored, and any word other than north, east or
                                    // west, including misspellings, yields SOUTH.
                                    String dir = StringArgumentType.getString(ctx, "facing").toLowerCase();
                                    Direction direction = switch (dir) {
                                        case "north" -> Direction.NORTH;
                                        case "east"  -> Direction.EAST;
                                        case "west"  -> Direction.WEST;
                                        default      -> Direction.SOUTH;
                                    };
                                    spawnVillage(ctx.getSource(), direction);
                                    return 1;
                                })
                        )
                )
        );
    }

    /**
     * Requires an entity as the source; without one it reports and returns before any seed or
     * build work.
     */
    private static void spawnVillage(CommandSourceStack source, Direction facing) {
        if (source.m_81373_() == null) {
            source.m_81352_(Component.m_237113_("This command must be run by an entity."));
            return;
        }
        ServerLevel level = source.m_81372_();
        BlockPos startPos = source.m_81373_().m_20183_();

        // Random seeded from the dimension and the start position
        long seed = level.m_46472_().m_135782_().toString().hashCode()
                ^ ((long) startPos.m_123341_() << 32) ^ startPos.m_123342_() ^ ((long) startPos.m_123343_() << 24);
        // The seed XORs the dimension name's string hash, widened to long, with the first position
        // value shifted left 32 bits, the second unshifted and the third shifted left 24 bits.
        // Each value is cast to long before its shift, because an int shifted by 32 is not moved
        // at all. For values 1, 2 and 3, the position part is 4294967296 ^ 2 ^ 50331648 =
        // 4345298946. Running the command again at the same block in the same dimension gives the
        // same seed.
        RandomSource random = RandomSource.m_216335_(seed);

        GoblinVillageBuilder.generate(level, startPos, facing, null, random);

        // The message reports the name of the facing direction.
        source.m_288197_(() -> Component.m_237113_(
                "Spawned Goblin Village! (center at " + facing.m_122433_() + ")"), true);
    }
}
