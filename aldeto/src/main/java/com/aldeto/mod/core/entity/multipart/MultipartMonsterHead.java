/*
 * Defines the leading entity of a chained monster: on the server it builds a chain of
 * MultipartMonsterBody segments behind itself and builds a new one whenever its recorded first
 * segment is missing or not alive. Each segment comes from the subclass's createBody, is placed
 * behind the one before it, linked both ways by UUID and entity id, then added to the level. The
 * first segment's own tick keeps CHILD_ID current, which is how the head tells the chain is
 * intact. Hurting the head sends event 2 down the UUID links to every segment.
 */
package com.aldeto.mod.core.entity.multipart;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class MultipartMonsterHead extends Monster
{
    /**
     * Synced keys: how many segments to build (default 5), the first segment's entity id (-1
     * meaning none known) and its UUID.
     */
    private static final EntityDataAccessor<Integer>        SEGMENT_COUNT = SynchedEntityData.m_135353_(MultipartMonsterHead.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer>        CHILD_ID      = SynchedEntityData.m_135353_(MultipartMonsterHead.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> CHILD_UUID    = SynchedEntityData.m_135353_(MultipartMonsterHead.class, EntityDataSerializers.f_135041_);
    
    protected MultipartMonsterHead(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        this.f_19804_.m_135372_(SEGMENT_COUNT, 5);
        this.f_19804_.m_135372_(CHILD_ID, -1);
        this.f_19804_.m_135372_(CHILD_UUID, Optional.empty());
    }

    @Override
    public void m_8119_()
    {
        super.m_8119_();
        if(!this.m_9236_().f_46443_)
        {
            // The chain counts as intact only if CHILD_ID resolves to a live body segment;
            // otherwise a whole new chain is spawned.
            boolean needsBody = true;
            if(this.getChildId() != -1)
            {
                Entity child = this.m_9236_().m_6815_(this.getChildId());
                if(child instanceof MultipartMonsterBody && child.m_6084_())
                    needsBody = false;
            }
            // Spawning waits until f_19797_ exceeds 1.
            if(needsBody && this.f_19797_ > 1)
                this.spawnBodySegments();
        }
    }

    /**
     * The cascade runs before, and regardless of, the inherited damage result.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount)
    {
        if(!this.m_9236_().f_46443_)
            this.cascadeHurtAnimation();

        return super.m_6469_(source, amount);
    }

    /**
     * Follows child UUIDs from the head, sending event 2 to each live segment; it stops at the
     * first link that is empty, unresolved, not a body or not alive.
     */
    private void cascadeHurtAnimation()
    {
        if(!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel serverLevel)
        {
            Optional<UUID> nextChildUUID = this.getChildUUID();
            while(nextChildUUID.isPresent())
            {
                Entity child = serverLevel.m_8791_(nextChildUUID.get());
                if(child instanceof MultipartMonsterBody bodySegment && bodySegment.m_6084_())
                {
                    this.m_9236_().m_7605_(bodySegment, (byte) 2);
                    nextChildUUID = bodySegment.getChildUUID();
                }
                else break;
            }
        }
    }

    /**
     * Lays segments in a straight line opposite the head's look direction. Example: head width 2
     * and segments width 1 put segment 0 at 1 block behind, segment 1 at 1.5 and segment 2 at 2.
     */
    private void spawnBodySegments()
    {
        int totalSegments = this.getSegmentCount();
        if(totalSegments <= 0) return;

        MultipartMonsterBody currentParent = null;
        Vec3 spawnDirection = Vec3.m_82498_(this.m_146909_(), this.m_146908_()).m_82490_(-1.0);
        
        for(int i = 0; i < totalSegments; i++) 
        {
            boolean isTail = (i == totalSegments - 1);

            MultipartMonsterBody bodySegment = this.createBody(
                    (currentParent == null) ?this : (Entity) currentParent,
                    isTail
            );

            // A null body ends the chain early, so no segment is marked as the tail.
            if(bodySegment == null) break;

            double offsetDist = (currentParent == null)
                    ? this.m_20205_() / 2.0F
                    : currentParent.getBackOffset();

            Vec3 parentPos = (currentParent == null)
                    ? this.m_20182_()
                    : currentParent.m_20182_();

            Vec3 spawnPos = parentPos.m_82549_(spawnDirection.m_82490_(offsetDist));

            bodySegment.m_7678_(
                    spawnPos.f_82479_,
                    spawnPos.f_82480_,
                    spawnPos.f_82481_,
                    this.m_146908_(),
                    this.m_146909_()
            );

            bodySegment.setHeadUUID(this.m_20148_());
            bodySegment.setBodyIndex(i);
            bodySegment.setEndSegment(isTail);

            // The first segment links to the head; each later one links to the segment before it,
            // and both sides get the UUID and entity id.
            if(currentParent == null)
            {
                this.setChildUUID(bodySegment.m_20148_());
                this.setChildId(bodySegment.m_19879_());

                bodySegment.setParentUUID(this.m_20148_());
            }
            else
            {
                currentParent.setChildUUID(bodySegment.m_20148_());
                currentParent.setChildId(bodySegment.m_19879_());

                bodySegment.setParentUUID(currentParent.m_20148_());
            }

            // Added to the level only after its position and links are set, so its first tick can
            // already find its parent.
            this.m_9236_().m_7967_(bodySegment);
            currentParent = bodySegment;
        }
    }

    /**
     * Receives the head or the previous segment plus whether this is the last one; returning null
     * stops spawning.
     */
    protected abstract MultipartMonsterBody createBody(Entity parent, boolean isTail);
    
    public int getSegmentCount() { return this.f_19804_.m_135370_(SEGMENT_COUNT); }
    public void setSegmentCount(int count) { this.f_19804_.m_135381_(SEGMENT_COUNT, count); }
    public int getChildId() { return this.f_19804_.m_135370_(CHILD_ID); }
    public void setChildId(int id) { this.f_19804_.m_135381_(CHILD_ID, id); }
    public Optional<UUID> getChildUUID() { return this.f_19804_.m_135370_(CHILD_UUID); }
    public void setChildUUID(UUID uuid) { this.f_19804_.m_135381_(CHILD_UUID, Optional.ofNullable(uuid)); }

    /**
     * Only the count is saved; links are not needed because loaded segments discard themselves and
     * the head rebuilds its chain.
     */
    public void m_7380_(CompoundTag compound)
    {
        super.m_7380_(compound);
        compound.m_128405_("SegmentCount", this.getSegmentCount());
    }

    public void m_7378_(CompoundTag compound)
    {
        super.m_7378_(compound);
        this.setSegmentCount(compound.m_128451_("SegmentCount"));
    }
}
