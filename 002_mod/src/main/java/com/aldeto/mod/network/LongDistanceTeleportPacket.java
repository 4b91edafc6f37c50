/*
 * Handles a client request to teleport the sender to a target block, either alone or, in
 * large-scale mode, together with nearby players, mobs and animals. The handler first requires a
 * "spatial_magic" skill instance and then charges MP that grows with distance. It checks the
 * destination with isDestinationSafe or isLargeAreaSafe, then moves the entities, records the
 * target with SpacePerceptionSkill, spawns particles and awards skill experience. Each failure and
 * each success is reported only to the sender as a LongDistanceTeleportResultPacket.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class LongDistanceTeleportPacket {
    private final int targetX;
    private final int targetY;
    private final int targetZ;
    /**
     * When true, the handler triples the MP cost, checks a 5x5 area instead of one column, and
     * carries nearby entities along with the caster.
     */
    private final boolean largeScale;

    /**
     * Shorthand for a single-player teleport, with largeScale set to false.
     */
    public LongDistanceTeleportPacket(int targetX, int targetY, int targetZ) {
        this(targetX, targetY, targetZ, false);
    }

    public LongDistanceTeleportPacket(int targetX, int targetY, int targetZ, boolean largeScale) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.largeScale = largeScale;
    }

    /**
     * Writes three ints and then a boolean; decode reads them back in this same order, so the two
     * methods must change together.
     */
    public static void encode(LongDistanceTeleportPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetX);
        buf.writeInt(msg.targetY);
        buf.writeInt(msg.targetZ);
        buf.writeBoolean(msg.largeScale);
    }

    public static LongDistanceTeleportPacket decode(FriendlyByteBuf buf) {
        return new LongDistanceTeleportPacket(buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean());
    }

    /**
     * The work is queued with enqueueWork, so the sender lookup and all world changes run on the
     * main thread, while setPacketHandled is called right after queuing rather than after the work
     * finishes.
     */
    public static void handle(LongDistanceTeleportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            // Senders without a spatial_magic skill instance are dropped silently, and no result
            // packet is sent to them.
            if (data.getSkillInstance("spatial_magic") == null) return;

            // Calculate distance
            double dx = msg.targetX - player.m_20185_();
            double dy = msg.targetY - player.m_20186_();
            double dz = msg.targetZ - player.m_20189_();
            // Straight-line distance from the sender's values read through m_20185_, m_20186_ and
            // m_20189_ to the target's integer coordinates.
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Calculate MP cost: base cost 10 MP per 100 blocks
            int baseCost = (int) Math.max(10, Math.ceil(distance / 100) * 10);
            // Worked example: a distance of 250 gives ceil(2.5) * 10 = 30 MP, and large-scale
            // triples that to 90. Any distance from 0 to 100 costs the 10 MP floor, and 101 costs
            // 20.
            int mpCost = msg.largeScale ? baseCost * 3 : baseCost;

            int currentMP = data.getMP();

            // MP is checked before the destination, and nothing is deducted on either failure, so
            // a rejected attempt costs nothing.
            if (currentMP < mpCost) {
                String message = "§cNot enough MP! Need " + mpCost + " MP, have " + currentMP + " MP.";
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new LongDistanceTeleportResultPacket(false, message)
                );
                return;
            }

            // Check safety of target position
            Level world = player.m_9236_();
            BlockPos targetFeet = new BlockPos(msg.targetX, msg.targetY, msg.targetZ);

            if (msg.largeScale) {
                // Large-scale: check 5x5 area at target
                if (!isLargeAreaSafe(world, targetFeet, player.m_20205_(), player.m_20206_())) {
                    String message = "§cDestination area not safe! Need 2 blocks of headroom for all entities.";
                    NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LongDistanceTeleportResultPacket(false, message)
                    );
                    return;
                }
            } else {
                // Normal: check player safety only
                if (!isDestinationSafe(world, targetFeet, player.m_20205_(), player.m_20206_())) {
                    String message = "§cDestination not safe! Need 2 blocks of headroom.";
                    NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LongDistanceTeleportResultPacket(false, message)
                    );
                    return;
                }
            }

            // Consume MP
            data.setMP(currentMP - mpCost);
            // The deduction happens only after both gates pass, and markDirty follows setMP so
            // that the changed value is flagged.
            SpiderCapability.markDirty(player);

            // Teleport calculation
            double targetEyeY = msg.targetY + player.m_20192_();
            Vec3 teleportPosition = new Vec3(msg.targetX + 0.5, targetEyeY, msg.targetZ + 0.5);
            // Captured before anything moves, so the origin particles appear where the caster
            // started.
            Vec3 originPosition = new Vec3(player.m_20185_(), player.m_20227_(0.5), player.m_20189_());

            int teleportedCount = 1; // Always count player

            if (msg.largeScale) {
                // === LARGE-SCALE: warp ALL entities within the 5x5x5 area ===
                BlockPos playerFeetPos = BlockPos.m_274561_(
                    player.m_20185_(), player.m_20186_(), player.m_20189_());

                // Get AABB of 5x5x5 area (2 blocks around the player horizontally, 5 blocks up from the feet)
                AABB searchBox = new AABB(
                    playerFeetPos.m_123341_() - 2, playerFeetPos.m_123342_(), playerFeetPos.m_123343_() - 2,
                    playerFeetPos.m_123341_() + 3, playerFeetPos.m_123342_() + 5, playerFeetPos.m_123343_() + 3
                );

                // Find players, mobs and animals in range (excluding the caster)
                List<Entity> entitiesInRange = world.m_6249_(player, searchBox,
                    e -> e != player && (e instanceof Player || e instanceof Mob || e instanceof Animal));

                // Player's original position
                Vec3 playerPosition = player.m_20182_();

                // Teleport nearby entities maintaining relative offset
                for (Entity entity : entitiesInRange) {
                    // Each entity keeps its offset from the caster's position before the teleport.
                    // For example, with the caster at x 10.3 and an entity at x 11.3, a target x
                    // of 100 places the entity at 100.5 + 1 = 101.5.
                    Vec3 relativePos = entity.m_20182_().m_82546_(playerPosition);

                    // The Y value subtracts the eye height that was added to teleportPosition, so
                    // it equals targetY plus the entity's vertical offset.
                    Vec3 newPos = new Vec3(
                        teleportPosition.f_82479_ + relativePos.f_82479_,
                        teleportPosition.f_82480_ - player.m_20192_() + relativePos.f_82480_,
                        teleportPosition.f_82481_ + relativePos.f_82481_
                    );

                    // Server players are moved with m_6021_, the same call used for the caster,
                    // and every other entity with m_6034_.
                    if (entity instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
                    } else {
                        entity.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
                    }

                    // teleportedCount started at 1 for the caster, so three carried entities
                    // report 4.
                    teleportedCount++;
                }

                // Teleport the caster
                player.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_(), teleportPosition.f_82481_);
            } else {
                // Normal: teleport player only
                player.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_(), teleportPosition.f_82481_);
            }

            // Register teleport for Space Perception
            SpacePerceptionSkill.registerTeleport(world, new BlockPos(msg.targetX, msg.targetY, msg.targetZ));

            // VFX: particles around the player and at the destination
            if (world instanceof ServerLevel serverLevel) {
                // Spawned only when the level is a ServerLevel: one burst at the captured origin
                // and one at teleportPosition, which sits at eye height above the target.
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                    originPosition.f_82479_, originPosition.f_82480_, originPosition.f_82481_, 30, 0.5, 0.5, 0.5, 0.2);
                serverLevel.m_8767_(ParticleTypes.f_123760_,
                    teleportPosition.f_82479_, teleportPosition.f_82480_, teleportPosition.f_82481_, 30, 0.5, 0.5, 0.5, 0.2);
            }

            // Add some EXP to spatial magic skill for using it
            int expReward = Math.max(1, (int)(distance / 50)); // 1 EXP per 50 blocks
            // At least 1 experience is awarded. For example, 120 blocks gives (int) 2.4 = 2, and
            // anything under 100 blocks gives 1.
            SkillInstance skillInstance = data.getSkillInstance("spatial_magic");
            if (skillInstance != null) {
                skillInstance.addExperience(expReward, player);
            }

            String successMessage;
            // Only the large-scale message reports teleportedCount; the normal message reports the
            // target coordinates instead.
            if (msg.largeScale) {
                successMessage = "§dLarge-Scale Long-Distance Warp: §e" + teleportedCount + " §dentities §dwarped " + (int)distance + " blocks! §d[Cost: " + mpCost + " MP] §a(+" + expReward + " EXP)";
            } else {
                successMessage = "§dLong-Distance Teleport: §e" + (int)distance + " blocks §dto (" + msg.targetX + ", " + msg.targetY + ", " + msg.targetZ + ") §d[Cost: " + mpCost + " MP] §a(+" + expReward + " EXP)";
            }

            NetworkManager.INSTANCE.send(
                PacketDistributor.PLAYER.with(() -> player),
                new LongDistanceTeleportResultPacket(true, successMessage)
            );
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Checks one column at dy offsets from feetPos through m_6630_, for ceil(height) + 1 blocks; a
     * height of 1.8 gives 3 checks, at offsets 0, 1 and 2. Positions outside the m_141937_ to
     * m_151558_ range are skipped and count as clear. The first block whose state answers true to
     * m_280555_ fails the check.
     */
    private static boolean isDestinationSafe(Level world, BlockPos feetPos, float entityWidth, float entityHeight) {
        // 1 block headroom required: check (ceil(height) + 1) blocks from feet up.
        int heightNeeded = (int) Math.ceil(entityHeight) + 1;
        for (int dy = 0; dy < heightNeeded; dy++) {
            BlockPos checkPos = feetPos.m_6630_(dy);
            if (checkPos.m_123342_() >= world.m_141937_() && checkPos.m_123342_() < world.m_151558_()) {
                BlockState state = world.m_8055_(checkPos);
                if (state.m_280555_()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the same rule as isDestinationSafe across 25 columns at X and Z offsets from -2 to
     * +2 around feetPos. With a height of 1.8 that is up to 25 * 3 = 75 block reads, ending at the
     * first block that fails.
     */
    private static boolean isLargeAreaSafe(Level world, BlockPos feetPos, float entityWidth, float entityHeight) {
        // 1 block headroom required: check (ceil(height) + 1) blocks from feet up across a 5x5 area.
        // Any solid block in the area makes the destination unsafe.
        int heightNeeded = (int) Math.ceil(entityHeight) + 1;
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < heightNeeded; dy++) {
                for (int dz = 0; dz < 5; dz++) {
                    BlockPos checkPos = feetPos.m_7918_(dx - 2, dy, dz - 2);
                    if (checkPos.m_123342_() >= world.m_141937_() && checkPos.m_123342_() < world.m_151558_()) {
                        BlockState state = world.m_8055_(checkPos);
                        if (state.m_280555_()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
