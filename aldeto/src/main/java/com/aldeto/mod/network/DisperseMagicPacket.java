package com.aldeto.mod.network;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → Server: Disperse the magic cast by a target entity.
 *
 * Requires one of the dragon skills (earth, fire, light dragon or dragon power).
 * Sends the entity ID of the entity whose casting to disperse.
 *
 * If a player is casting, broadcasts cancellation via
 * SkillCastingStatePacket + OtherPlayerCastingPacket.
 * If a mob is casting, uses MobCastingStatePacket.broadcastToNearby.
 */
public class DisperseMagicPacket {

    private final int targetEntityId;

    public DisperseMagicPacket(int targetEntityId) {
        this.targetEntityId = targetEntityId;
    }

    public static void encode(DisperseMagicPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetEntityId);
    }

    public static DisperseMagicPacket decode(FriendlyByteBuf buf) {
        return new DisperseMagicPacket(buf.readInt());
    }

    public static void handle(DisperseMagicPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer caster = ctx.get().getSender();
            if (caster == null) return;

            // Verify caster has at least one dragon skill
            PlayerSpiderData casterData = SpiderCapability.get(caster);
            if (casterData == null) return;

            SkillInstance earthDragonInstance = casterData.getSkillInstance("earth_dragon");
            SkillInstance fireDragonInstance = casterData.getSkillInstance("fire_dragon");
            SkillInstance lightDragonInstance = casterData.getSkillInstance("light_dragon");
            SkillInstance dragonPowerInstance = casterData.getSkillInstance("dragon_power");
            if (earthDragonInstance == null && fireDragonInstance == null
                    && lightDragonInstance == null && dragonPowerInstance == null) return;

            // Find the target entity
            net.minecraft.world.entity.Entity targetEntity =
                    caster.m_9236_().m_6815_(msg.targetEntityId);
            if (targetEntity == null || !(targetEntity instanceof LivingEntity targetLiving)) {
                caster.m_5661_(
                        Component.m_237113_("§6[Dragon] §7No target found!"), true);
                return;
            }

            // Range check (within 40 blocks)
            Vec3 casterPos = caster.m_20182_();
            Vec3 targetPos = targetLiving.m_20182_();
            if (casterPos.m_82554_(targetPos) > 40.0) {
                caster.m_5661_(
                        Component.m_237113_("§6[Dragon] §7Target is out of range!"), true);
                return;
            }

            disperse(caster, targetLiving);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Disperses the casting of a target already found and checked on the server: the handler's
     * last step, which the dragon skills also call for the target they hit.
     */
    public static void disperse(ServerPlayer caster, Entity target) {
        String targetName = target.m_7755_().getString();

        if (target instanceof Player targetPlayer) {
            handlePlayerTarget(caster, targetPlayer, targetName);
        } else if (target instanceof Mob mob) {
            handleMobTarget(caster, mob, targetName);
        } else {
            caster.m_5661_(
                    Component.m_237113_("§6[Dragon] §7Target is not a valid casting entity!"), true);
        }

        SpiderCapability.markDirty(caster);
    }

    /**
     * Cancel a player's active casting and send cancellation packets
     * to both the target player and all watching players.
     */
    private static void handlePlayerTarget(ServerPlayer caster, Player targetPlayer,
                                             String targetName) {
        PlayerSpiderData targetData = SpiderCapability.get(targetPlayer);
        if (targetData == null) return;

        if (!targetData.hasActiveMagicCastingSkill()) {
            caster.m_5661_(
                    Component.m_237113_("§6[Dragon] §7" + targetName + " is not casting!"), true);
            return;
        }

        // Cancel the target's casting
        targetData.cancelMagicCasting();

        // Send cancellation to the target player
        NetworkManager.sendToPlayer((ServerPlayer) targetPlayer,
                new SkillCastingStatePacket("", 0, 0, false, false, 0));

        // Broadcast cancellation to all nearby players
        OtherPlayerCastingPacket.sendBroadcast((ServerPlayer) targetPlayer,
                "", 0, 0, false, false, 0);

        caster.m_5661_(
                Component.m_237113_("§6[Dragon] §fDispersed " + targetName + "'s magic!"), true);
        targetPlayer.m_5661_(
                Component.m_237113_("§6[Dragon] §7Your magic was dispersed!"), true);
    }

    /**
     * Cancel a mob's active casting and broadcast the cancellation
     * to all nearby players.
     */
    private static void handleMobTarget(ServerPlayer caster, Mob targetMob, String targetName) {
        AldetoMob aldetoMob = null;

        if (targetMob instanceof AldetoMob km) {
            aldetoMob = km;
        } else {
            caster.m_5661_(
                    Component.m_237113_("§6[Dragon] §7Target is not a valid casting entity!"), true);
            return;
        }

        if (!aldetoMob.hasActiveMagicCastingSkill()) {
            caster.m_5661_(
                    Component.m_237113_("§6[Dragon] §7" + targetName + " is not casting!"), true);
            return;
        }

        // Cancel the mob's casting
        aldetoMob.cancelMagicCasting();

        // Broadcast cancellation to nearby players
        if (caster.m_9236_() instanceof ServerLevel serverLevel) {
            MobCastingStatePacket.broadcastToNearby(
                    serverLevel, targetMob, targetMob.m_19879_(),
                    "", 0, 0, false, false, 0);
        }

        caster.m_5661_(
                Component.m_237113_("§6[Dragon] §fDispersed " + targetName + "'s magic!"), true);
    }
}
