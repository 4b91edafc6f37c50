// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;
import dev.customhitboxlib.api.ICustomMultipart;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.Stat;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player implements ICustomMultipart {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ResourceKey<Level> respawnDimension;
    private BlockPos respawnPosition;
    // What the mod sends this player, in order; the host prints it.
    private final List<Component> receivedMessages = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, null, 0.0F, gameProfile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) this.m_9236_();
    }

    @Override
    public MinecraftServer m_20194_() {
        return this.f_8924_;
    }

    public List<Component> getReceivedMessages() {
        return this.receivedMessages;
    }

    @Override
    public void m_213846_(Component message) {
        this.receivedMessages.add(message);
        // Records and prints the message instead of sending it to a client as Minecraft does.
        System.out.println("[to " + this.m_6302_() + "] " + message.getString());
    }

    public void m_240418_(Component message, boolean overlay) {
        this.m_213846_(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // The actionBar flag is ignored here, so action-bar text is recorded like any chat
        // message.
        this.m_213846_(message);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return super.m_6469_(source, amount);
    }

    public PlayerAdvancements m_8960_() {
        return this.advancements;
    }

    public ResourceKey<Level> m_8963_() {
        return this.respawnDimension != null ? this.respawnDimension : Level.f_46428_;
    }

    public BlockPos m_8961_() {
        return this.respawnPosition;
    }

    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = dimension;
        // The angle, forced and message arguments are ignored; Minecraft stores angle and forced.
        this.respawnPosition = pos;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.moveToLevel(level);
        this.m_7678_(x, y, z, yRot, xRot);
    }

    /**
     * Awards nothing here.
     */
    public void m_6278_(Stat<?> stat, int amount) {
    }
}
