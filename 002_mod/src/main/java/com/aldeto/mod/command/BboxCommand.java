/*
 * Registers the op-only /bbox command tree and carries out its four actions against
 * BoundBoxRegistry, which holds each evolution's coded size and an optional override keyed by ID.
 * Each handler receives the parsed arguments and resolves the ID through Evolution.fromId,
 * reporting and returning when that gives null; only clear all skips the lookup. Reads go through
 * getAABBForEvolution and getOverride, and writes go through setOverride, clearOverride and
 * clearAllOverrides, so the registry is the only state these actions share. Tab completion for
 * every evolutionId argument comes from getAllEvolutionIds.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Commands:
 *   /bbox get <evolution>  — shows coded AABB and any override
 *   /bbox set <evolution> <width> <height>  — sets an override for this evolution
 *   /bbox clear <evolution>  — removes override, reverts to coded default
 *   /bbox clear all  — removes all overrides
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class BboxCommand {

    /**
     * Builds the whole tree in one register call when the command registration event fires. Every
     * executes lambda returns 1, Brigadier's result count, even when the handler only reported an
     * unknown ID.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("bbox")
                .requires(source -> source.m_6761_(2)) // needs op level 2
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                        getAllEvolutionIds(), builder))
                                .executes(ctx -> {
                                    // The argument is parsed with StringArgumentType.string(),
                                    // which accepts a bare word or a double-quoted string, and
                                    // getString returns the text without its quotes, so a quoted
                                    // suggestion arrives here as the plain ID.
                                    String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                    getDimensions(ctx.getSource(), evoId);
                                    return 1;
                                }))
                )
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                        getAllEvolutionIds(), builder))
                                .then(Commands.m_82129_("width", DoubleArgumentType.doubleArg(0.1, 64.0))
                                        .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(0.1, 64.0))
                                                .executes(ctx -> {
                                                    String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                                    // Brigadier rejects a width or height outside 0.1 to
                                                    // 64.0 before this lambda runs, so setDimensions
                                                    // never sees zero, negative or oversized values; for
                                                    // example, /bbox set x 0 1 fails at parse time.
                                                    double width = DoubleArgumentType.getDouble(ctx, "width");
                                                    double height = DoubleArgumentType.getDouble(ctx, "height");
                                                    setDimensions(ctx.getSource(), evoId, width, height);
                                                    return 1;
                                                })
                                        )
                                )
                        )
                )
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                        getAllEvolutionIds(), builder))
                                .executes(ctx -> {
                                    String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                    clearOverride(ctx.getSource(), evoId);
                                    return 1;
                                }))
                        .then(Commands.m_82127_("all")
                                .executes(ctx -> {
                                    // The literal all branch calls clearAllOverrides directly,
                                    // with no evolution lookup.
                                    clearAllOverrides(ctx.getSource());
                                    return 1;
                                }))
                )
        );
    }

    /**
     * The Coded line always comes from getAABBForEvolution, so it shows the default size even
     * while an override is active.
     */
    private static void getDimensions(CommandSourceStack source, String evoId) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        EntityDimensions coded   = BoundBoxRegistry.getAABBForEvolution(evo);
        // The override is looked up by the ID string as typed, while the coded size uses the
        // resolved Evolution. A null here means no override is stored for that ID.
        EntityDimensions override = BoundBoxRegistry.getOverride(evoId);

        source.m_288197_(() -> Component.m_237113_("[" + evo.getName() + "]"), false);
        source.m_288197_(() -> Component.m_237113_("  Coded: " + coded.f_20377_ + " x " + coded.f_20378_), false);

        if (override != null) {
            source.m_288197_(() -> Component.m_237113_("  Override: " + override.f_20377_ + " x " + override.f_20378_ + " (ACTIVE)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("  Override: none"), false);
        }
        source.m_288197_(() -> Component.m_237113_("Usage: /bbox set " + evoId + " <width> <height>"), false);
    }

    /**
     * Stores an override and reports both the new size and the size that was in effect before.
     */
    private static void setDimensions(CommandSourceStack source, String evoId, double width, double height) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        EntityDimensions prevOverride = BoundBoxRegistry.getOverride(evoId);
        EntityDimensions previous = prevOverride != null ? prevOverride : BoundBoxRegistry.getAABBForEvolution(evo);
        // Both doubles are narrowed to float for storage, so the registry keeps the nearest float
        // while the message echoes the typed double; for example, 0.1 is kept as 0.1f.
        BoundBoxRegistry.setOverride(evoId, (float) width, (float) height);
        // The was figures are read before setOverride: the previous override if one was active,
        // otherwise the size that get reports as Coded.
        source.m_288197_(() -> Component.m_237113_("Set " + evo.getName() + " bounding box to " + width + " x " + height + " (was " + previous.f_20377_ + " x " + previous.f_20378_ + ")"), true);
        // Nothing in this method refreshes entity sizes. This line only tells the operator when
        // the new size takes effect.
        source.m_288197_(() -> Component.m_237113_("Changes apply on next refreshDimensions. Switch evolution or run /bbox get to verify."), false);
    }

    private static void clearOverride(CommandSourceStack source, String evoId) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        // The override is cleared first and the coded size is read afterwards, so the reported
        // value is the size the evolution now falls back to.
        BoundBoxRegistry.clearOverride(evoId);
        EntityDimensions coded = BoundBoxRegistry.getAABBForEvolution(evo);
        source.m_288197_(() -> Component.m_237113_("Cleared override for " + evo.getName() + " (reverted to " + coded.f_20377_ + " x " + coded.f_20378_ + ")"), true);
    }

    /**
     * Clears every override in one call and sends the same message whether or not any existed.
     */
    private static void clearAllOverrides(CommandSourceStack source) {
        BoundBoxRegistry.clearAllOverrides();
        source.m_288197_(() -> Component.m_237113_("All bounding box overrides cleared."), true);
    }

    /**
     * Rebuilds the list on every suggestion request by walking twelve evolution enums in a fixed
     * order. Each ID is wrapped in double quotes so that string() parsing also accepts IDs with
     * characters a bare word cannot hold, such as a colon. The list is not deduplicated, so an ID
     * found in two enums is suggested twice.
     */
    private static List<String> getAllEvolutionIds() {
        List<String> ids = new ArrayList<>();
        for (SpiderEvolution e : SpiderEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (HumanEvolution e : HumanEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (GoblinEvolution e : GoblinEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (FrogEvolution e : FrogEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (RandanelEvolution e : RandanelEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (SnakeEvolution e : SnakeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (SnailEvolution e : SnailEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (EarthDragonEvolution e : EarthDragonEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (BeeEvolution e : BeeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (BugEvolution e : BugEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (CentipedeEvolution e : CentipedeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (MonkeyEvolution e : MonkeyEvolution.values()) ids.add("\"" + e.getId() + "\"");
        return ids;
    }
}
