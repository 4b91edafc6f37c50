// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** One entity or player, typed as a player name or a selector (@s, @p, @a). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** entity */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSingleEntity(context.getSource());
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            throw reader.error("Expected a player name or a selector", start);
        }
        if (text.startsWith("@")) {
            // Only @s, @p and @a are accepted, and no bracketed options follow them; Minecraft's
            // parser also takes @e and @r and options such as [limit=1].
            if (!text.equals("@s") && !text.equals("@p") && !text.equals("@a")) {
                throw reader.error("Unknown selector type '" + text + "'", start);
            }
            if (single && text.equals("@a")) {
                throw reader.error(playersOnly ? "Only one player is allowed, but the provided selector allows more than one"
                        : "Only one entity is allowed, but the provided selector allows more than one", start);
            }
        }
        return new EntitySelector(text, playersOnly);
    }
}
