// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: not the real code; only what this project uses, with plain bodies.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: the entity (null for the console), the server, the level, the position and
 * the permission level. Replies go to the player's chat, or are printed when the source is no
 * player.
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;

    public CommandSourceStack(Entity entity, MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel) {
        this.entity = entity;
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getEntity: null for a source without an entity. */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }

    /** sendSuccess: the text is built and delivered to the source. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        deliver(message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        deliver(message);
    }

    private void deliver(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            System.out.println(message.getString());
        }
    }
}
