/*
 * Attaches a PlayerSpiderData to every player through a serializable provider, and all other code
 * reaches that data through the LazyOptional from getSpiderData. Player ticks are forwarded to
 * PlayerTickManager. sync first calls syncAttributes, which turns the data's stats into attribute
 * base values and a reach modifier. It then sends the data as NBT to the player and to everyone
 * tracking them, followed by a tactile packet to the player alone. The provider saves and loads
 * the same data instance, so persisted state and live state stay one object.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.logic.PlayerTickManager;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SyncPlayerDataPacket;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SpiderCapability {
    /**
     * getCapability compares against this handle by identity, so every lookup must pass this exact
     * instance.
     */
    public static final Capability<PlayerSpiderData> SPIDER_DATA = CapabilityManager.get(new CapabilityToken<PlayerSpiderData>() {});
    public static final ResourceLocation CAPABILITY_ID = new ResourceLocation("aldeto", "spider_data");
    /**
     * A fixed UUID lets syncAttributes find and replace its own reach modifier on every call
     * rather than stacking new ones.
     */
    private static final UUID REACH_SCALE_UUID = UUID.fromString("a1b2c3d4-e5f6-7890-abcd-ef1234567891");

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only players get a provider, and each wraps a new PlayerSpiderData built for that
        // player.
        if (event.getObject() instanceof Player player) {
            SpiderDataProvider provider = new SpiderDataProvider(new PlayerSpiderData(player));
            event.addCapability(CAPABILITY_ID, provider);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        PlayerTickManager.handlePlayerTick(event);
    }

    public static LazyOptional<PlayerSpiderData> getSpiderData(Player player) {
        return player.getCapability(SPIDER_DATA);
    }

    // Retrieve the player data directly, or null if absent.
    public static PlayerSpiderData get(Player player) {
        // Returns null when the player has no capability, so callers must check.
        return getSpiderData(player).orElse(null);
    }

    // Mark the player's data as dirty.
    public static void markDirty(Player player) {
        getSpiderData(player).ifPresent(PlayerSpiderData::markDirty);
    }

    // Sync player data to the player and everyone tracking them.
    public static void sync(ServerPlayer player) {
        // Attributes are applied before any packet is sent, and the tactile packet goes out even
        // when the player has no data.
        syncAttributes(player);
        getSpiderData(player).ifPresent(data -> {
            CompoundTag nbt = new CompoundTag();
            data.saveNBT(nbt);
            NetworkManager.INSTANCE.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                    new SyncPlayerDataPacket(player.m_19879_(), nbt)
            );
        });
        // The inventory helpers' client state follows the data (join, a skill learned, a level changed).
        NetworkManager.sendToPlayer(player, new com.aldeto.mod.network.tactile.TactileSyncPacket(
                com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill.getSkillLevel(player),
                com.aldeto.mod.core.skill.impl.passive.TactileEnhancementSkill.isEnabled(player)));
    }

    public static void syncAttributes(ServerPlayer player) {
        getSpiderData(player).ifPresent(data -> {
            // 1. Maximum health points
            int mhp = data.getMaxHP();
            AttributeInstance hpAttr = player.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) {
                // The base value becomes getMaxHP, and a current m_21223_ value above the new
                // maximum is lowered to it.
                hpAttr.m_22100_(mhp);
                if (player.m_21223_() > mhp) {
                    player.m_21153_(mhp);
                }
            }

            // 2. Movement Speed
            int speedStat = data.getSpeed();
            float speedScaleMultiplier = data.getSpeedScale() / 100.0f;
            AttributeInstance speedAttr = player.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) {
                // Speed 30 gives 0.2, and speed 60 gives 0.4, capped to 0.3. The cap comes before
                // the multiplier, so a speed scale of 150 can lift 0.3 to 0.45.
                double targetSpeed = 0.1 * ((double) speedStat / 15.0);
                if (targetSpeed > 0.3f) targetSpeed = 0.3;
                targetSpeed *= speedScaleMultiplier;
                speedAttr.m_22100_(targetSpeed);
            }

            // 3. Attack
            float powerScaleMultiplier = data.getPowerScale() / 100.0f;
            AttributeInstance atkAttr = player.m_21051_(Attributes.f_22281_);
            if (atkAttr != null) {
                // Attack 50 with a power scale of 100 gives a base of 5.0.
                atkAttr.m_22100_(((double) data.getAttack() / 10.0) * powerScaleMultiplier);
            }

            // 4. Reach
            float sizeScale;
            if (data.isRenderRaceModel()) {
                // Calculate the true physical size scaling based on the race's bounding box.
                EntityDimensions bb = BoundBoxRegistry.getAABBForEvolution(data.getCurrentEvolution());
                // Each side is compared to a 0.6 by 1.8 box, and the larger ratio wins: a box 1.2
                // wide and 1.8 tall gives 2.0 and 1.0, so sizeScale is 2.0.
                float widthScale = bb.f_20377_ / 0.6f;
                float heightScale = bb.f_20378_ / 1.8f;
                sizeScale = Math.max(widthScale, heightScale);
            } else {
                // Without the race model, the render multiplier stands in for physical size.
                sizeScale = SizeHandler.getScaleForEvolution(data.getCurrentEvolution());
            }

            AttributeInstance reachAttr = player.m_21051_(ForgeMod.ENTITY_REACH.get());
            AttributeInstance blockReachAttr = player.m_21051_(ForgeMod.BLOCK_REACH.get());

            // A size of 1 or less removes the modifier rather than adding a negative one, so
            // shrinking never cuts reach.
            if (sizeScale > 1.0f) {
                float modValue = sizeScale - 1.0f;
                // MULTIPLY_TOTAL with sizeScale minus 1 multiplies the total by sizeScale; a size
                // of 2.0 gives 1.0 and doubles reach.
                AttributeModifier reachMod = new AttributeModifier(REACH_SCALE_UUID, "size_reach_scale", modValue, AttributeModifier.Operation.MULTIPLY_TOTAL);

                if (reachAttr != null) {
                    // An existing modifier with this UUID is removed first, so each call leaves
                    // only one copy.
                    if (reachAttr.m_22111_(REACH_SCALE_UUID) != null) reachAttr.m_22120_(REACH_SCALE_UUID);
                    reachAttr.m_22118_(reachMod);
                }
                if (blockReachAttr != null) {
                    if (blockReachAttr.m_22111_(REACH_SCALE_UUID) != null) blockReachAttr.m_22120_(REACH_SCALE_UUID);
                    blockReachAttr.m_22118_(reachMod);
                }
            } else {
                // Remove the modifier when the size is not enlarged.
                if (reachAttr != null && reachAttr.m_22111_(REACH_SCALE_UUID) != null) {
                    reachAttr.m_22120_(REACH_SCALE_UUID);
                }
                if (blockReachAttr != null && blockReachAttr.m_22111_(REACH_SCALE_UUID) != null) {
                    blockReachAttr.m_22120_(REACH_SCALE_UUID);
                }
            }
        });
    }

    public static class SpiderDataProvider implements ICapabilitySerializable<CompoundTag> {
        private final PlayerSpiderData data;
        private final LazyOptional<PlayerSpiderData> optional;

        public SpiderDataProvider(PlayerSpiderData data) {
            this.data = data;
            // Built once, so every lookup hands out the same optional around the same data.
            this.optional = LazyOptional.of(() -> data);
        }

        @NotNull
        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // Any other capability gets an empty optional.
            return cap == SPIDER_DATA ? optional.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            CompoundTag nbt = new CompoundTag();
            data.saveNBT(nbt);
            return nbt;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Loads into the existing instance, so the optional already handed out keeps seeing
            // the loaded values.
            data.loadNBT(nbt);
        }
    }
}
