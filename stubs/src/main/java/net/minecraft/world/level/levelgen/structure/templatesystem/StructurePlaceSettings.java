// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    /**
     * This stub stores the bounding box and the ignore-entities flag but has no getters for them,
     * unlike Minecraft, which exposes both.
     */
    private BoundingBox boundingBox;
    private boolean ignoreEntities;

    public StructurePlaceSettings m_74377_(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings m_74381_(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    public StructurePlaceSettings m_74402_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public Mirror m_74401_() {
        return mirror;
    }

    public Rotation m_74404_() {
        return rotation;
    }
}
