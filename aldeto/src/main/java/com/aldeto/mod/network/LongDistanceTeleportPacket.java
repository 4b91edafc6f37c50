/*
 * Handles a client request to teleport the sender to given block coordinates, optionally taking
 * nearby players, mobs and animals along. handle checks, in order, that the sender has
 * spatial_magic, enough MP, a visited destination chunk, a y within build height and clear
 * headroom. After the skill check, each failure is answered with a
 * LongDistanceTeleportResultPacket and stops the handler. Only when every check passes does it
 * deduct MP, move the entities, reset tracking, register the teleport, spawn particles, award
 * skill experience and send a success result. The two private methods scan blocks above the target
 * for the regular and the large-scale case.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.data.VisitedChunkHashData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.PlayerTickManager;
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

/**
 * Client → Server: Request for long-distance teleportation.
 *
 * Single packet supports both:
 * - Regular long-distance teleport
 * - Large-scale long-distance warp (includes nearby entities)
 *
 * MP cost scales with distance:
 * - Base: 10 MP per 100 blocks
 * - Large-scale: 3x base cost
 *
 * Server validates MP, that the destination chunk was visited, and destination safety.
 */
public class LongDistanceTeleportPacket {

    /**
     * Target block coordinates as sent; they are integers, and the move adds 0.5 to x and z to
     * land on the block centre.
     */
    private final int targetX;
    private final int targetY;
    private final int targetZ;
    /**
     * Selects the large-scale path: triple MP cost, a 5x5 headroom scan and moving nearby entities
     * along with the player.
     */
    private final boolean largeScale;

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
     * Three ints and then a boolean; decode reads them back in this order.
     */
    public static void encode(LongDistanceTeleportPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetX);
        buf.writeInt(msg.targetY);
        buf.writeInt(msg.targetZ);
        buf.writeBoolean(msg.largeScale);
    }

    public static LongDistanceTeleportPacket decode(FriendlyByteBuf buf) {
        return new LongDistanceTeleportPacket(
                buf.readInt(),
                buf.readInt(),
                buf.readInt(),
                buf.readBoolean()
        );
    }

    public static void handle(LongDistanceTeleportPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            // Players without spider data or without the spatial_magic skill are dropped with no
            // reply, unlike the later checks.
            if (data.getSkillInstance("spatial_magic") == null) return;

            // Calculate distance
            double dx = msg.targetX - player.m_20185_();
            double dy = msg.targetY - player.m_20186_();
            double dz = msg.targetZ - player.m_20189_();
            // Straight-line distance from the player's current position to the integer target,
            // before the 0.5 centring used for the move.
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Calculate MP cost (10 MP per 100 blocks, minimum 10)
            int baseCost = Math.max(10, (int) Math.ceil(distance / 100.0) * 10);
            // Each started 100 blocks costs 10 MP, with 10 as the floor. For example, 250 blocks
            // gives ceil(2.5) = 3, so 30 MP, and 0 blocks gives 10 MP. Large-scale triples this,
            // so 250 blocks costs 90.
            int mpCost = msg.largeScale ? baseCost * 3 : baseCost;

            // Check MP
            int currentMP = data.getMP();
            // MP is checked first but only taken after every check has passed, so a refused
            // request costs nothing.
            if (currentMP < mpCost) {
                String message = "§cNot enough MP! Need " + mpCost + " MP, have " + currentMP + " MP.";
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LongDistanceTeleportResultPacket(false, message)
                );
                return;
            }

            // Check if destination chunk is visited
            String dimKey = com.aldeto.mod.core.logic.PlayerTickManager.getDimensionKey(player);
            // Visited status is looked up by player.m_20148_(), the dimension key and the target x
            // and z; y plays no part here.
            if (!com.aldeto.mod.core.data.VisitedChunkHashData.get(player.m_20194_()).isVisited(
                    player.m_20148_(), dimKey, msg.targetX, msg.targetZ)) {
                String message = "§cLocation not explored! You can only teleport to visited chunks.";
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LongDistanceTeleportResultPacket(false, message)
                );
                return;
            }

            // Get level
            Level world = player.m_9236_();
            BlockPos targetFeet = new BlockPos(msg.targetX, msg.targetY, msg.targetZ);

            // Destination must lie within the world's build height
            if (msg.targetY < world.m_141937_() || msg.targetY >= world.m_151558_()) {
                // The lower bound is inclusive and the upper one exclusive. After this check the
                // feet block is always in range, but the scans below may still skip blocks above
                // the top limit, which then count as clear.
                String message = "§cDestination is outside the world's height limits!";
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new LongDistanceTeleportResultPacket(false, message)
                );
                return;
            }

            // Check destination safety
            if (msg.largeScale) {
                // Large-scale warp: check headroom over a 5x5 area around the target
                if (!isLargeAreaSafe(world, targetFeet, player.m_20205_(), player.m_20206_())) {
                    String message = "§cDestination area not safe! Need 2 blocks of headroom for all entities.";
                    NetworkManager.INSTANCE.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new LongDistanceTeleportResultPacket(false, message)
                    );
                    return;
                }
            } else {
                // Regular long-distance: check player can fit
                if (!isDestinationSafe(world, targetFeet, player.m_20205_(), player.m_20206_())) {
                    String message = "§cDestination not safe! Need 2 blocks of headroom.";
                    NetworkManager.INSTANCE.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new LongDistanceTeleportResultPacket(false, message)
                    );
                    return;
                }
            }

            // Deduct MP
            data.setMP(currentMP - mpCost);
            com.aldeto.mod.core.evolution.SpiderCapability.markDirty(player);

            // Calculate teleport position
            double targetEyeY = msg.targetY + player.m_20192_();
            // Centres the target in its block and adds the offset from m_20192_. Target (100, 64,
            // -20) with an offset of 1.62 gives (100.5, 65.62, -19.5). Every move below subtracts
            // the same offset again, so the feet land at y 64.
            Vec3 teleportPosition = new Vec3(msg.targetX + 0.5, targetEyeY, msg.targetZ + 0.5);
            Vec3 originPosition = new Vec3(player.m_20185_(), player.m_20227_(0.5), player.m_20189_());

            // If large-scale, also teleport nearby entities
            int teleportedCount = 1; // Player
            // teleportedCount starts at 1 for the player and grows by one for each companion
            // moved; only the large-scale success message reports it.
            if (msg.largeScale) {
                // Get player's current position block
                BlockPos playerFeetPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());

                // Search for nearby entities in a 5x5x5 box around the player's feet
                AABB searchBox = new AABB(
                        playerFeetPos.m_123341_() - 2, playerFeetPos.m_123342_(), playerFeetPos.m_123343_() - 2,
                        playerFeetPos.m_123341_() + 3, playerFeetPos.m_123342_() + 5, playerFeetPos.m_123343_() + 3
                );

                // The box spans x and z from feet minus 2 to feet plus 3, and y from feet level up
                // 5 blocks, covering the 5x5 block columns around the player. Only players, mobs
                // and animals other than the sender are collected.
                List<Entity> entitiesInRange = world.m_6249_(player, searchBox,
                        entity -> entity != player &&
                                (entity instanceof Player || entity instanceof Mob || entity instanceof Animal));

                // Calculate offset between player and destination
                Vec3 playerPosition = player.m_20182_();

                for (Entity entity : entitiesInRange) {
                    // For example, an entity 2 blocks east of the player and 1 block above it
                    // lands at teleportPosition x + 2 and at targetY + 1, because the offset is
                    // removed from y before the relative y is added.
                    Vec3 relativePos = entity.m_20182_().m_82546_(playerPosition);
                    Vec3 newPos = new Vec3(
                            teleportPosition.f_82479_ + relativePos.f_82479_,
                            teleportPosition.f_82480_ - player.m_20192_() + relativePos.f_82480_,
                            teleportPosition.f_82481_ + relativePos.f_82481_
                    );

                    // Server players and other entities are moved with different calls, and both
                    // receive the same computed position.
                    if (entity instanceof ServerPlayer serverPlayer) {
                        serverPlayer.m_6021_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
                    } else {
                        entity.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
                    }
                    teleportedCount++;
                }

                // Teleport player last (to calculate offsets correctly)
                player.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_(), teleportPosition.f_82481_);
            } else {
                // Regular teleport
                player.m_6021_(teleportPosition.f_82479_, teleportPosition.f_82480_ - player.m_20192_(), teleportPosition.f_82481_);
            }

            // Reset cross-ray position tracking
            data.resetPositionTracking();

            // Register teleport with SpacePerceptionSkill to prevent false entity detection
            com.aldeto.mod.core.skill.impl.perception.SpacePerceptionSkill.registerTeleport(
                    world, new BlockPos(msg.targetX, msg.targetY, msg.targetZ));

            // Create teleport particles
            if (world instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                // originPosition was fixed before any move, so this burst of 30 particles appears
                // where the player stood, and the next one appears at the arrival point.
                serverLevel.m_8767_(
                        ParticleTypes.f_123760_,
                        originPosition.f_82479_, originPosition.f_82480_, originPosition.f_82481_,
                        30,
                        0.5, 0.5, 0.5,
                        0.2
                );
                serverLevel.m_8767_(
                        ParticleTypes.f_123760_,
                        teleportPosition.f_82479_, teleportPosition.f_82480_, teleportPosition.f_82481_,
                        30,
                        0.5, 0.5, 0.5,
                        0.2
                );
            }

            // Award EXP
            int expReward = Math.max(1, (int)(distance / 50.0)); // 1 EXP per 50 blocks
            // Experience is 1 per full 50 blocks, with a minimum of 1: 250 blocks gives 5 and 30
            // blocks gives 1. The skill lookup repeats the one required at the start.
            SkillInstance skillInstance = data.getSkillInstance("spatial_magic");
            if (skillInstance != null) {
                skillInstance.addExperience(expReward, player);
            }

            // Success message
            String successMessage;
            // Distance is truncated to whole blocks in both messages; only the large-scale message
            // reports the entity count.
            if (msg.largeScale) {
                successMessage = "§dLarge-Scale Long-Distance Warp: §e" + teleportedCount + " §dentities §dwarped " +
                        (int)distance + " blocks! §d[Cost: " + mpCost + " MP] §a(+" + expReward + " EXP)";
            } else {
                successMessage = "§dLong-Distance Teleport: §e" + (int)distance + " blocks §dto (" +
                        msg.targetX + ", " + msg.targetY + ", " + msg.targetZ + ") §d[Cost: " + mpCost + " MP] §a(+" + expReward + " EXP)";
            }

            // Success is sent the same way as each failure, to the requesting player only.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new LongDistanceTeleportResultPacket(true, successMessage)
            );
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Check if destination is safe for player entity.
     */
    private static boolean isDestinationSafe(Level world, BlockPos feetPos, float entityWidth, float entityHeight) {
        // One block of headroom is added to the rounded-up height. A height of 1.8 checks 3
        // blocks: feet level and the two above it.
        int heightNeeded = (int) Math.ceil(entityHeight) + 1;

        for (int dy = 0; dy < heightNeeded; dy++) {
            BlockPos checkPos = feetPos.m_6630_(dy);
            // Positions outside build height are skipped, so they count as clear rather than
            // blocking.
            if (checkPos.m_123342_() < world.m_141937_() || checkPos.m_123342_() >= world.m_151558_()) {
                continue;
            }

            BlockState state = world.m_8055_(checkPos);
            // The first matching block fails the check at once; a column with none returns true.
            if (state.m_280555_()) {
                return false; // Block in the way
            }
        }

        return true;
    }

    /**
     * Check if destination area is safe for large-scale warp.
     * Checks a 5x5 horizontal area centered on target, up to the player's height plus one.
     */
    private static boolean isLargeAreaSafe(Level world, BlockPos feetPos, float entityWidth, float entityHeight) {
        // Uses the same height rule as isDestinationSafe, applied to 25 columns from -2 to +2
        // around the target. A height of 1.8 means 5 × 3 × 5 = 75 block checks.
        int heightNeeded = (int) Math.ceil(entityHeight) + 1;

        // Check 5x5 horizontal area centered on target, with height for player
        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < heightNeeded; dy++) {
                for (int dz = 0; dz < 5; dz++) {
                    BlockPos checkPos = feetPos.m_7918_(dx - 2, dy, dz - 2); // Center on target
                    // Out-of-range positions count as clear here too, as in the single-column
                    // check.
                    if (checkPos.m_123342_() < world.m_141937_() || checkPos.m_123342_() >= world.m_151558_()) {
                        continue;
                    }

                    BlockState state = world.m_8055_(checkPos);
                    if (state.m_280555_()) {
                        return false; // Block in the way
                    }
                }
            }
        }

        return true;
    }
}
