/*
 * Holds a statue's captured entity as three parts: a type string, an optional entity tag and an
 * evolution id. Each setter replaces one part and then calls m_6596_. m_183515_ writes the parts
 * under fixed keys and m_142466_ reads them back. m_5995_, handleUpdateTag and the update packet
 * reuse those two methods for client sync.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.BlockEntityRegistry;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 石像方块实体。
 * 
 * 存储被石化实体的数据（实体类型、生成实体所需的 NBT、进化 ID）。
 */
public class StoneStatueBlockEntity extends BlockEntity {
    /**
     * Neither string is ever null, because both setters turn null into an empty string, so
     * m_183515_ can always write them.
     */
    private String entityType = "";
    /**
     * Null means no entity data. m_183515_ then omits the EntityData key, and m_142466_ restores
     * null when the key is absent, so null survives a save and load.
     */
    private CompoundTag entityData = null;
    private String evolutionId = "";
    
    public StoneStatueBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityRegistry.STONE_STATUE.get(), pos, state);
    }
    
    public String getEntityType() {
        return entityType;
    }
    
    public void setEntityType(String entityType) {
        this.entityType = entityType != null ? entityType : "";
        this.m_6596_();
    }
    
    @Nullable
    public CompoundTag getEntityData() {
        return entityData;
    }
    
    public void setEntityData(@Nullable CompoundTag entityData) {
        this.entityData = entityData;
        this.m_6596_();
    }
    
    public String getEvolutionId() {
        return evolutionId;
    }
    
    public void setEvolutionId(String evolutionId) {
        this.evolutionId = evolutionId != null ? evolutionId : "";
        this.m_6596_();
    }
    
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        
        tag.m_128359_("EntityType", entityType);
        
        if (entityData != null) {
            tag.m_128365_("EntityData", entityData);
        }
        
        tag.m_128359_("EvolutionId", evolutionId);
    }
    
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        
        entityType = tag.m_128461_("EntityType");
        
        if (tag.m_128441_("EntityData")) {
            entityData = tag.m_128469_("EntityData");
        } else {
            entityData = null;
        }
        
        evolutionId = tag.m_128461_("EvolutionId");
    }
    
    @Override
    public CompoundTag m_5995_() {
        // Unlike the poison fluid block entity, this starts from the base class's update tag
        // before adding the three fields.
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }
    
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return getUpdatePacket();
    }
}
