// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A parsed entity argument, resolved when the command runs: a player name (any case), @s (the
 * source's entity), @p (the source's player, else the server's first player) or @a (all players).
 */
public class EntitySelector {
    private final String text;
    private final boolean playersOnly;

    public EntitySelector(String text, boolean playersOnly) {
        this.text = text;
        this.playersOnly = playersOnly;
    }

    public String getText() {
        return text;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> found = new ArrayList<>();
        Entity self = source.m_81373_();
        switch (text) {
            case "@s" -> {
                if (self != null && (!playersOnly || self instanceof ServerPlayer)) {
                    found.add(self);
                }
            }
            // Minecraft's @p picks the player nearest the source's position; this stub has no
            // distance check and falls back to whichever player the server lists first.
            case "@p" -> {
                if (self instanceof ServerPlayer) {
                    found.add(self);
                } else if (!players(source).isEmpty()) {
                    found.add(players(source).get(0));
                }
            }
            case "@a" -> found.addAll(players(source));
            default -> {
                for (ServerPlayer player : players(source)) {
                    if (player.m_7755_().getString().equalsIgnoreCase(text)) {
                        found.add(player);
                        break;
                    }
                }
            }
        }
        return found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw new CommandSyntaxException(playersOnly ? "No player was found" : "No entity was found");
        }
        if (found.size() > 1) {
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        }
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        if (findSingleEntity(source) instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("No player was found");
    }

    private static List<ServerPlayer> players(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        if (server == null || server.m_6846_() == null) {
            return List.of();
        }
        return server.m_6846_().m_11314_();
    }
}
