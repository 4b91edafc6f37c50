/*
 * Holds a fixed snapshot of a tracked player or mob: its UUID, display name, kind, the tick it was
 * marked, and the dimension and block coordinates where it was last seen. The factory methods
 * unpack a BlockPos into the three int fields, and withPosition returns an updated copy because a
 * record cannot change. save and load read and write a CompoundTag under the same key names, so
 * any key change must be made in both.
 */
package com.aldeto.mod.core.entity.others;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

// Enhanced data for locator tracking system
/**
 * Enhanced data for the locator tracking system.
 * Stores mark type, dimension, and last known position information.
 */
public record MarkedEntity(
    UUID uuid,
    String displayName,
    MarkType type,
    int markTick,
    ResourceKey<Level> dimension,
    int posX, int posY, int posZ
) {
    /**
     * Saved by constant name and read back with valueOf, so renaming a constant stops tags saved
     * earlier from loading.
     */
    public enum MarkType {
        PLAYER,
        MOB
    }

    /**
     * Create a marked entity from a player.
     */
    public static MarkedEntity forPlayer(UUID uuid, String displayName, int markTick, ResourceKey<Level> dimension, BlockPos pos) {
        return new MarkedEntity(uuid, displayName, MarkType.PLAYER, markTick, dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Create a marked entity from a mob.
     */
    public static MarkedEntity forMob(UUID uuid, String displayName, int markTick, ResourceKey<Level> dimension, BlockPos pos) {
        return new MarkedEntity(uuid, displayName, MarkType.MOB, markTick, dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /**
     * Get the last known position as a BlockPos.
     */
    public BlockPos getLastKnownPosition() {
        return new BlockPos(posX, posY, posZ);
    }

    /**
     * Return a copy with an updated dimension and position.
     */
    public MarkedEntity withPosition(ResourceKey<Level> newDimension, BlockPos newPos) {
        // UUID, name, type and markTick carry over unchanged, so markTick still records the
        // original marking while only the location moves.
        return new MarkedEntity(uuid, displayName, type, markTick, newDimension, newPos.m_123341_(), newPos.m_123342_(), newPos.m_123343_());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        tag.m_128359_("DisplayName", displayName);
        tag.m_128359_("Type", type.name());
        tag.m_128405_("MarkTick", markTick);
        // The dimension is stored as its full resource location string, which load parses back
        // into a level key.
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128405_("PosX", posX);
        tag.m_128405_("PosY", posY);
        tag.m_128405_("PosZ", posZ);
        return tag;
    }

    public static MarkedEntity load(CompoundTag tag) {
        UUID uuid = tag.m_128342_("UUID");
        String name = tag.m_128461_("DisplayName");
        // A Type string that matches no constant makes valueOf throw IllegalArgumentException, so
        // the whole load fails.
        MarkType type = MarkType.valueOf(tag.m_128461_("Type"));
        int markTick = tag.m_128451_("MarkTick");
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension")));
        int posX = tag.m_128451_("PosX");
        int posY = tag.m_128451_("PosY");
        int posZ = tag.m_128451_("PosZ");
        return new MarkedEntity(uuid, name, type, markTick, dimension, posX, posY, posZ);
    }

    /**
     * Get a readable location string.
     */
    public String getLocationString() {
        // Only the path part of the dimension id is matched, so the namespace is dropped. For
        // example, the_nether at 10, 64, -5 gives "Nether: 10, 64, -5", and an unlisted dimension
        // shows its raw path.
        String dimName = switch (dimension.m_135782_().m_135815_()) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            default -> dimension.m_135782_().m_135815_();
        };
        return String.format("%s: %d, %d, %d", dimName, posX, posY, posZ);
    }
}
