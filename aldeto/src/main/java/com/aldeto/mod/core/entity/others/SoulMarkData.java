package com.aldeto.mod.core.entity.others;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * A soul mark placed by Assiduity, Diligence or Industriousness: the marked entity, its name, the
 * game time of marking, and the dimension and block position it was last known at.
 */
public record SoulMarkData(
    UUID uuid,
    String displayName,
    int markTick,
    ResourceKey<Level> dimension,
    int posX, int posY, int posZ
) {
    public SoulMarkData(UUID uuid, String displayName, int markTick, ResourceKey<Level> dimension, BlockPos pos) {
        this(uuid, displayName, markTick, dimension, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    public BlockPos getLastKnownPosition() {
        return new BlockPos(posX, posY, posZ);
    }

    /**
     * Straight-line distance in blocks from the given position to the mark's last known position.
     * The dimension is not compared.
     */
    public double distanceTo(BlockPos pos) {
        double dx = posX - pos.m_123341_();
        double dy = posY - pos.m_123342_();
        double dz = posZ - pos.m_123343_();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** A copy with an updated dimension and position; uuid, name and markTick are kept. */
    public SoulMarkData withPosition(ResourceKey<Level> newDimension, BlockPos newPos) {
        return new SoulMarkData(uuid, displayName, markTick, newDimension, newPos);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", uuid);
        tag.m_128359_("DisplayName", displayName);
        tag.m_128405_("MarkTick", markTick);
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128405_("PosX", posX);
        tag.m_128405_("PosY", posY);
        tag.m_128405_("PosZ", posZ);
        return tag;
    }

    public static SoulMarkData load(CompoundTag tag) {
        UUID uuid = tag.m_128342_("UUID");
        String name = tag.m_128461_("DisplayName");
        int markTick = tag.m_128451_("MarkTick");
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("Dimension")));
        return new SoulMarkData(uuid, name, markTick, dimension,
                tag.m_128451_("PosX"), tag.m_128451_("PosY"), tag.m_128451_("PosZ"));
    }
}
