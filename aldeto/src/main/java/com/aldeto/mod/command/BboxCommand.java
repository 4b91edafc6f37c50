/*
 * Registers the /bbox command tree when Forge fires its command registration event. Each leaf
 * parses its arguments and hands them to a private helper. Those helpers either read or write
 * BoundBoxRegistry overrides keyed by the evolution id string, or write the three static biped
 * offset fields on SpiderGeoHelper. Every helper that changes a bounding box override then asks
 * the issuing player to recompute its dimensions, so the new size applies at once. Tab completion
 * for ids is built from the values of each evolution enum.
 */
package com.aldeto.mod.command;

import com.aldeto.mod.client.renderer.SpiderGeoHelper;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /bbox command for testing and overriding evolution bounding boxes.
 *
 * Usage:
 *   /bbox get <evolutionId>           — show coded and override bbox for an evolution
 *   /bbox set <evolutionId> <w> <h>   — set bbox override for an evolution
 *   /bbox clear <evolutionId>         — clear override, revert to coded value
 *   /bbox clear all                   — clear all overrides
 *   /bbox biped_offset <x> <y> <z>   — set biped offset override (testing)
 *   /bbox biped_offset_clear          — clear biped offset override
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class BboxCommand {

    /**
     * Static, so the class-level subscriber annotation can register it without an instance; it
     * runs each time commands are registered and rebuilds the whole tree.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Under clear, a literal child all sits beside the id argument; when the next word is
        // exactly all, brigadier routes to the literal branch instead of reading it as an id.
        dispatcher.register(
                Commands.m_82127_("bbox")
                        .requires(source -> source.m_6761_(2)) // OP only
                        .then(Commands.m_82127_("get")
                                .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(getAllEvolutionIds(), builder))
                                        .executes(ctx -> {
                                            // getString returns the id with any surrounding quotes
                                            // removed, so a quoted suggestion still reaches
                                            // Evolution.fromId as the bare id.
                                            String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                            getDimensions(ctx.getSource(), evoId);
                                            // 1 is returned whether or not the id was found,
                                            // because the helper reports unknown ids only as an
                                            // error message.
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(getAllEvolutionIds(), builder))
                                        .then(Commands.m_82129_("width", DoubleArgumentType.doubleArg(0.1, 64.0))
                                                .then(Commands.m_82129_("height", DoubleArgumentType.doubleArg(0.1, 64.0))
                                                        .executes(ctx -> {
                                                            // width and height have already been checked by
                                                            // brigadier against 0.1 to 64.0, so a value such as
                                                            // 0 or 100 is rejected before this lambda runs.
                                                            String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                                            double width = DoubleArgumentType.getDouble(ctx, "width");
                                                            double height = DoubleArgumentType.getDouble(ctx, "height");
                                                            setDimensions(ctx.getSource(), evoId, width, height);
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("evolutionId", StringArgumentType.string())
                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(getAllEvolutionIds(), builder))
                                        .executes(ctx -> {
                                            String evoId = StringArgumentType.getString(ctx, "evolutionId");
                                            clearOverride(ctx.getSource(), evoId);
                                            return 1;
                                        }))
                                .then(Commands.m_82127_("all")
                                        .executes(ctx -> {
                                            // Reached only through the literal all, so it needs no
                                            // id and never looks up an evolution.
                                            clearAllOverrides(ctx.getSource());
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("biped_offset")
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(-10.0, 10.0))
                                        .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(-10.0, 10.0))
                                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(-10.0, 10.0))
                                                        .executes(ctx -> {
                                                            // Each offset axis is limited to -10.0 to 10.0 by
                                                            // its argument type before this point.
                                                            double ox = DoubleArgumentType.getDouble(ctx, "x");
                                                            double oy = DoubleArgumentType.getDouble(ctx, "y");
                                                            double oz = DoubleArgumentType.getDouble(ctx, "z");
                                                            setBipedOffset(ctx.getSource(), ox, oy, oz);
                                                            return 1;
                                                        })))))
                        .then(Commands.m_82127_("biped_offset_clear")
                                .executes(ctx -> {
                                    // Takes no arguments and only writes NaN back into the offset
                                    // fields.
                                    clearBipedOffset(ctx.getSource());
                                    return 1;
                                }))
        );
    }

    /**
     * Looks up the evolution, then prints its name, the value from getAABBForEvolution, the
     * override if present and a usage line; an unknown id prints only an error.
     */
    private static void getDimensions(CommandSourceStack source, String evoId) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        // Read without changing anything, and both lines go out with false as the second argument,
        // unlike the mutating subcommands, which pass true.
        EntityDimensions coded = BoundBoxRegistry.getAABBForEvolution(evo);
        // A null result means no override is stored for this id string, which selects the none
        // branch below.
        EntityDimensions override = BoundBoxRegistry.getOverride(evoId);

        // Header
        source.m_288197_(() -> Component.m_237113_("[" + evo.getName() + "]"), false);
        // Coded value
        source.m_288197_(() -> Component.m_237113_("  Coded: " + coded.f_20377_ + " x " + coded.f_20378_), false);
        // Override value (with marker)
        if (override != null) {
            source.m_288197_(() -> Component.m_237113_("  Override: " + override.f_20377_ + " x " + override.f_20378_ + " (ACTIVE)"), false);
        } else {
            source.m_288197_(() -> Component.m_237113_("  Override: none"), false);
        }

        // Helpful usage hint
        source.m_288197_(() -> Component.m_237113_("Usage: /bbox set " + evoId + " <width> <height>"), false);
    }

    /**
     * Validates the id first, so an override is never stored for an id that Evolution.fromId
     * cannot resolve.
     */
    private static void setDimensions(CommandSourceStack source, String evoId, double width, double height) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        // Read before setOverride, so the message reports whatever getAABBForEvolution returned
        // before the change.
        EntityDimensions old = BoundBoxRegistry.getAABBForEvolution(evo);
        // The doubles are narrowed to float for storage, while the message below prints the
        // original double values.
        BoundBoxRegistry.setOverride(evoId, (float) width, (float) height);
        source.m_288197_(() -> Component.m_237113_("Set " + evo.getName() + " bounding box to " + width + " x " + height + " (was " + old.f_20377_ + " x " + old.f_20378_ + ")"), true);

        // Refresh player's own dimensions so the change takes effect immediately
        refreshPlayerDimensions(source);
    }

    /**
     * An unknown id is rejected before the registry is touched.
     */
    private static void clearOverride(CommandSourceStack source, String evoId) {
        Evolution evo = Evolution.fromId(evoId);
        if (evo == null) {
            source.m_81352_(Component.m_237113_("Unknown evolution ID: " + evoId));
            return;
        }

        BoundBoxRegistry.clearOverride(evoId);
        // Read after clearOverride, so the message shows what getAABBForEvolution yields once this
        // id's override is gone.
        EntityDimensions coded = BoundBoxRegistry.getAABBForEvolution(evo);
        source.m_288197_(() -> Component.m_237113_("Cleared override for " + evo.getName() + " (reverted to " + coded.f_20377_ + " x " + coded.f_20378_ + ")"), true);

        refreshPlayerDimensions(source);
    }

    /**
     * Needs no id and cannot fail on input; the player refresh still follows.
     */
    private static void clearAllOverrides(CommandSourceStack source) {
        BoundBoxRegistry.clearAllOverrides();
        source.m_288197_(() -> Component.m_237113_("All bounding box overrides cleared."), true);

        refreshPlayerDimensions(source);
    }

    /**
     * Trigger a dimension refresh on the issuing player so they see the change immediately.
     */
    private static void refreshPlayerDimensions(CommandSourceStack source) {
        // Any exception from fetching the player or refreshing it is swallowed, so the registry
        // change already made stays in place even when no refresh happens.
        try {
            ServerPlayer sp = source.m_81375_();
            sp.m_6210_();
        } catch (Exception ignored) {
            // Console command or no player - fine
        }
    }

    /**
     * Writes public static fields directly, with no registry and no player refresh. Each value is
     * narrowed from double to float, e.g. 0.5 stays 0.5f.
     */
    private static void setBipedOffset(CommandSourceStack source, double x, double y, double z) {
        SpiderGeoHelper.bipedOffsetOverrideX = (float) x;
        SpiderGeoHelper.bipedOffsetOverrideY = (float) y;
        SpiderGeoHelper.bipedOffsetOverrideZ = (float) z;
        source.m_288197_(() -> Component.m_237113_("Biped offset set to [" + x + ", " + y + ", " + z + "]"), true);
    }

    private static void clearBipedOffset(CommandSourceStack source) {
        // NaN is the value this clear path stores in all three fields; setBipedOffset replaces it
        // with real numbers.
        SpiderGeoHelper.bipedOffsetOverrideX = Float.NaN;
        SpiderGeoHelper.bipedOffsetOverrideY = Float.NaN;
        SpiderGeoHelper.bipedOffsetOverrideZ = Float.NaN;
        source.m_288197_(() -> Component.m_237113_("Biped offset cleared (using calculated values)"), true);
    }

    /**
     * Builds the suggestion list fresh on every tab completion by walking each evolution enum in
     * turn. Each id is wrapped in double quotes, the quoted form that StringArgumentType.string()
     * accepts. An id shared by two enums would appear twice.
     */
    private static List<String> getAllEvolutionIds() {
        List<String> ids = new ArrayList<>();
        // Spiders
        for (SpiderEvolution e : SpiderEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Human
        for (HumanEvolution e : HumanEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Goblin
        for (GoblinEvolution e : GoblinEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Frog
        for (FrogEvolution e : FrogEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Randanel
        for (RandanelEvolution e : RandanelEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Snake
        for (SnakeEvolution e : SnakeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Snail
        for (SnailEvolution e : SnailEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Dragons
        for (EarthDragonEvolution e : EarthDragonEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (FireDragonEvolution e : FireDragonEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (LightDragonEvolution e : LightDragonEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Insects
        for (BeeEvolution e : BeeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (BugEvolution e : BugEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (CentipedeEvolution e : CentipedeEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Animals
        for (MonkeyEvolution e : MonkeyEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (MouseEvolution e : MouseEvolution.values()) ids.add("\"" + e.getId() + "\"");
        for (FishEvolution e : FishEvolution.values()) ids.add("\"" + e.getId() + "\"");
        // Ids from enums not iterated above are not suggested, though Evolution.fromId may still
        // accept them when typed.
        return ids;
    }
}
