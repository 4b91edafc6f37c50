/*
 * Defines a trailing segment of a chained monster that, on the server, places itself each tick at
 * a fixed distance behind the entity named by its parent UUID, so a line of these follows a head.
 * Chain links (head, parent and child UUIDs), index, tail flag and a pitch offset live in synced
 * entity data, while resolved entities are cached in cachedParent and cachedHead. Damage and
 * effect calls are routed to the head, so the chain shares one health pool and one effect set. A
 * segment whose parent is missing or not alive discards itself, and a saved segment discards
 * itself when loaded on the server.
 */
package com.aldeto.mod.core.entity.multipart;

import com.aldeto.mod.core.entity.GenericAldetoMob;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public abstract class MultipartMonsterBody extends Monster
{
    /**
     * Synced keys that link this segment into the chain: the head it belongs to, the entity
     * directly in front and the entity directly behind, each empty until a setter fills it.
     */
    private static final EntityDataAccessor<Optional<UUID>> HEAD_UUID   = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> PARENT_UUID = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Optional<UUID>> CHILD_UUID  = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135041_);
    /**
     * END_SEGMENT marks the last segment, BODY_INDEX is the position the head assigned (0 for the
     * segment right behind it), and ANIM_PITCH_OFFSET is a pitch in degrees added to the follow
     * direction.
     */
    private static final EntityDataAccessor<Boolean>        END_SEGMENT = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer>        BODY_INDEX  = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float>          ANIM_PITCH_OFFSET = SynchedEntityData.m_135353_(MultipartMonsterBody.class, EntityDataSerializers.f_135029_);

    /**
     * Entity id of the segment behind, -1 until that child's tick reports in; unlike the head's
     * CHILD_ID it is neither synced nor saved.
     */
    private int childId = -1;
    /**
     * Lookup caches, refreshed by the getters only when empty or no longer alive (m_6084_).
     */
    private Entity cachedParent = null;
    private Entity cachedHead = null;

    protected MultipartMonsterBody(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public int getBodyIndex() { return this.f_19804_.m_135370_(BODY_INDEX); }
    public void setBodyIndex(int index) { this.f_19804_.m_135381_(BODY_INDEX, index); }

    /**
     * Registers a starting value for every key above: no linked entities, not a tail, index 0 and
     * no pitch offset.
     */
    @Override
    protected void m_8097_()
    {
        super.m_8097_();
        this.f_19804_.m_135372_(HEAD_UUID, Optional.empty());
        this.f_19804_.m_135372_(PARENT_UUID, Optional.empty());
        this.f_19804_.m_135372_(CHILD_UUID, Optional.empty());
        this.f_19804_.m_135372_(END_SEGMENT, false);
        this.f_19804_.m_135372_(BODY_INDEX, 0);
        this.f_19804_.m_135372_(ANIM_PITCH_OFFSET, 0F);
    }

    public float getAnimPitchOffset() { return this.f_19804_.m_135370_(ANIM_PITCH_OFFSET); }
    public void setAnimPitchOffset(float offset) { this.f_19804_.m_135381_(ANIM_PITCH_OFFSET, offset); }

    /**
     * Half of m_20205_; the tick keeps this segment this far from its parent, while the head's
     * spawning spaces each new segment by its parent's value instead.
     */
    public double getBackOffset()
    {
        return this.m_20205_() / 2.0F;
    }

    public boolean m_6785_(double distanceToClosestPlayer)
    {
        return false;
    }

    public boolean m_8023_()
    {
        return true;
    }

    /**
     * Server-side follow step: resolve the parent, choose a direction, adjust for pitch offset,
     * gaps and solid blocks, then move and turn to face the parent.
     */
    @Override
    public void m_8119_()
    {
        super.m_8119_();
        if(this.m_9236_().f_46443_) return;

        Entity parent = getParentEntity();
        // With no live parent there is nothing to follow, so the segment discards itself; its own
        // child then finds no live parent on its next tick and does the same, so a break clears
        // the rest of the tail.
        if(parent == null || !parent.m_6084_())
        {
            this.m_146870_();
            return;
        }

        // Reports this segment's entity id to its parent every tick; the head reads that id to
        // decide whether its chain still exists.
        if(parent instanceof MultipartMonsterBody parentBody)
        {
            parentBody.setChildId(this.m_19879_());
        }
        else if (parent instanceof MultipartMonsterHead parentHead)
        {
            parentHead.setChildId(this.m_19879_());
        }

        Entity head = getHeadEntity();
        // Copies three flags from the head so every segment matches it.
        if(head != null)
        {
            this.m_6842_(head.m_20145_());
            this.m_20260_(head.m_6144_());
            this.m_6858_(head.m_20142_());
        }

        Vec3 parentPos = parent.m_20182_();
        Vec3 myPos = this.m_20182_();

        Vec3 dirToMe = myPos.m_82546_(parentPos);
        double currentDist = dirToMe.m_82553_();

        // At zero separation there is no direction to keep, so the reverse of the parent's look
        // vector is used, putting the segment behind it.
        if (currentDist > 0)
        {
            dirToMe = dirToMe.m_82541_();
        } 
        else
        {
            dirToMe = Vec3.m_82498_(parent.m_146909_(), parent.m_146908_()).m_82490_(-1);
        }

        double targetDist = getBackOffset();

        // Rebuilds the direction with the same yaw and its pitch raised by the offset. Example:
        // direction (1, 0, 0) with an offset of 30 gives yaw 0, pitch 30 degrees, and a new
        // direction of about (0.866, 0.5, 0).
        if (Math.abs(getAnimPitchOffset()) > 0.01F)
        {
            double currentYawRad = Math.atan2(dirToMe.f_82481_, dirToMe.f_82479_);
            double currentPitchRad = Math.atan2(dirToMe.f_82480_, Math.sqrt(dirToMe.f_82479_ * dirToMe.f_82479_ + dirToMe.f_82481_ * dirToMe.f_82481_));
            double newPitchRad = currentPitchRad + Math.toRadians(getAnimPitchOffset());
            double cosPitch = Math.cos(newPitchRad);
            double sinPitch = Math.sin(newPitchRad);
            double newX = Math.cos(currentYawRad) * cosPitch;
            double newY = sinPitch;
            double newZ = Math.sin(currentYawRad) * cosPitch;
            dirToMe = new Vec3(newX, newY, newZ).m_82541_();
        }

        // Target lies exactly targetDist from the parent along the chosen direction, so spacing
        // stays constant however far the parent moved.
        Vec3 targetPos = parentPos.m_82549_(dirToMe.m_82490_(targetDist));

        BlockState state = this.m_9236_().m_8055_(BlockPos.m_274446_(targetPos));
        BlockPos checkPos = BlockPos.m_274446_(targetPos);

        // Floating means neither the target block nor the block below it passes m_60838_.
        boolean isFloating = state.m_60838_(this.m_9236_(), checkPos) == false
                && this.m_9236_().m_8055_(checkPos.m_7495_()).m_60838_(this.m_9236_(), checkPos.m_7495_()) == false;

        // Sagging applies only without a pitch offset: the target drops 0.25 below this segment's
        // current y, then is pulled back to targetDist from the parent, and is kept only if that
        // spot also fails m_60838_. Example: a segment at y 64 over a gap aims at 63.75 and sinks
        // a little more each tick.
        if (isFloating && Math.abs(getAnimPitchOffset()) < 0.01F)
        {
            double gravityDrop = 0.25;
            double droppedY = this.m_20186_() - gravityDrop;

            Vec3 droppedPos = new Vec3(targetPos.f_82479_, droppedY, targetPos.f_82481_);
            Vec3 pivotDir = droppedPos.m_82546_(parentPos);
            if (pivotDir.m_82553_() > 0) pivotDir = pivotDir.m_82541_();

            Vec3 proposedTarget = parentPos.m_82549_(pivotDir.m_82490_(targetDist));

            if (this.m_9236_().m_8055_(BlockPos.m_274446_(proposedTarget)).m_60838_(this.m_9236_(),
                    BlockPos.m_274446_(proposedTarget)) == false)
            {
                targetPos = proposedTarget;
            }
        }
        else if (this.m_9236_().m_8055_(checkPos).m_60838_(this.m_9236_(), checkPos))
        {
            // The target block passes m_60838_, so aim at its top (block y plus 1, e.g. 70 for a
            // block at y 69) and rescale to targetDist from the parent, letting the segment climb
            // over it.
            double groundSurfaceY = checkPos.m_123342_() + 1.0;
            Vec3 groundPos = new Vec3(targetPos.f_82479_, groundSurfaceY, targetPos.f_82481_);
            Vec3 hillDir = groundPos.m_82546_(parentPos);
            if (hillDir.m_82553_() > 0) hillDir = hillDir.m_82541_();
            targetPos = parentPos.m_82549_(hillDir.m_82490_(targetDist));
        }

        this.m_6034_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);

        // Faces the parent: yaw from the horizontal offset minus 90, pitch from the gap between
        // the two mid-heights. Example: parent 1 block toward +z and 1 block higher gives atan2(1,
        // 0) = 90, so yaw 0, and pitch -45.
        double dx = parentPos.f_82479_ - this.m_20185_();
        double dy = (parentPos.f_82480_ + parent.m_20192_() / 2.0) - (this.m_20186_() + this.m_20192_() / 2.0);
        double dz = parentPos.f_82481_ - this.m_20189_();
        double xzDist = Math.sqrt(dx * dx + dz * dz);
        float targetYaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float targetPitch = (float)-(Math.atan2(dy, xzDist) * (180.0 / Math.PI));
        this.m_146926_(targetPitch);
        this.m_146922_(targetYaw);

        // Both extra rotation fields get the same yaw, so the segment never turns separately from
        // its facing.
        this.f_20885_ = targetYaw;
        this.f_20883_ = targetYaw;
    }

    /**
     * When m_6109_ holds, the client runs the inherited movement, but the server only passes
     * Vec3.f_82478_ to m_20256_; server position comes solely from the tick's placement.
     */
    @Override
    public void m_7023_(Vec3 travelVector)
    {
        if(this.m_6109_())
        {
            if(this.m_9236_().f_46443_)
            {
                super.m_7023_(travelVector);
            }
            else
            {
                this.m_20256_(Vec3.f_82478_);
            }
        }
    }

    protected float m_6118_() { return 0F; }

    /**
     * Any requested value is replaced with 0.
     */
    @Override
    public void m_274367_(float maxUpStep) { super.m_274367_(0F); }

    public float getStepHeight()
    {
        return 0F;
    }

    /**
     * Routes damage to the first head type that matches and is alive; only without such a head
     * does this segment take the damage itself.
     */
    public boolean m_6469_(DamageSource source, float amount)
    {
        // These three damage types never affect a segment.
        if(source.m_276093_(DamageTypes.f_268612_)) return false;
        if(source.m_276093_(DamageTypes.f_268671_)) return false;
        if(source.m_276093_(DamageTypes.f_268722_)) return false;

        // Damage whose source is this segment's own head is ignored.
        if(source.m_7639_() == getHeadEntity()) return false;

        Entity head = getHeadEntity();
        if (head instanceof MultipartMonsterHead headMonster && headMonster.m_6084_())
        {
            return headMonster.m_6469_(source, amount);
        }
        else if (head instanceof GenericAldetoMob genericMob && genericMob.m_6084_())
        {
            return genericMob.m_6469_(source, amount);
        }

        return super.m_6469_(source, amount);
    }

    /**
     * Event id 2 is the one the head's cascadeHurtAnimation sends to each segment; it sets
     * f_20916_ to 10 and plays the sound from m_7975_ if there is one. Other ids go to the parent
     * class.
     */
    public void m_7822_(byte id)
    {
        if(id == 2)
        {
            f_20916_ = 10;
            if(m_7975_(m_269291_().m_269264_())!= null)
                m_5496_(m_7975_(m_269291_().m_269264_()), m_6121_(), m_6100_());
        }
        else super.m_7822_(id);
    }

    /**
     * f_19789_ is reset on every call rather than accumulating, and m_142535_ below always returns
     * false.
     */
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos)
    {
        f_19789_ = 0;
    }

    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source)
    {
        return false;
    }

    public boolean m_6094_() { return false; }
    public boolean m_6087_() { return true; }

    /**
     * Resolves the parent UUID on demand: a ServerLevel looks it up directly, otherwise (when
     * m_5776_ holds) it scans entities within 64 blocks of this bounding box for the first UUID
     * match. Without a UUID or a match the cached value is returned unchanged, possibly null.
     */
    public Entity getParentEntity()
    {
        if(cachedParent == null || !cachedParent.m_6084_())
        {
            if(getParentUUID().isPresent())
            {
                UUID uuid = getParentUUID().get();

                if(this.m_9236_() instanceof ServerLevel serverLevel)
                {
                    cachedParent = serverLevel.m_8791_(uuid);
                }

                else if(this.m_9236_().m_5776_())
                {
                    for(Entity entity : this.m_9236_().m_45976_(
                            Entity.class,
                            this.m_20191_().m_82400_(64.0)
                    ))
                    {
                        if(entity.m_20148_().equals(uuid))
                        {
                            cachedParent = entity;
                            break;
                        }
                    }
                }
            }
        }
        return cachedParent;
    }

    /**
     * Same resolution as getParentEntity but for the head UUID and its own cache.
     */
    public Entity getHeadEntity()
    {
        if(cachedHead == null || !cachedHead.m_6084_())
        {
            if(getHeadUUID().isPresent())
            {
                UUID uuid = getHeadUUID().get();

                if(this.m_9236_() instanceof ServerLevel serverLevel)
                {
                    cachedHead = serverLevel.m_8791_(uuid);
                }

                else if(this.m_9236_().m_5776_())
                {
                    for(Entity entity : this.m_9236_().m_45976_(
                            Entity.class,
                            this.m_20191_().m_82400_(64.0)
                    ))
                    {
                        if(entity.m_20148_().equals(uuid))
                        {
                            cachedHead = entity;
                            break;
                        }
                    }
                }
            }
        }
        return cachedHead;
    }

    /**
     * Setters store null as an empty Optional, which the getters and save code treat as "no link".
     */
    public Optional<UUID> getHeadUUID() { return this.f_19804_.m_135370_(HEAD_UUID); }
    public void setHeadUUID(UUID uuid) { this.f_19804_.m_135381_(HEAD_UUID, Optional.ofNullable(uuid)); }
    public Optional<UUID> getParentUUID() { return this.f_19804_.m_135370_(PARENT_UUID); }
    public void setParentUUID(UUID uuid) { this.f_19804_.m_135381_(PARENT_UUID, Optional.ofNullable(uuid)); }
    public Optional<UUID> getChildUUID() { return this.f_19804_.m_135370_(CHILD_UUID); }
    public void setChildUUID(UUID uuid) { this.f_19804_.m_135381_(CHILD_UUID, Optional.ofNullable(uuid)); }
    public boolean isEndSegment() { return this.f_19804_.m_135370_(END_SEGMENT); }
    
    public void setEndSegment(boolean isEnd) { this.f_19804_.m_135381_(END_SEGMENT, isEnd); }
    
    public int getChildId() { return this.childId; }

    public void setChildId(int childId) { this.childId = childId; }

    /**
     * Writes each link only when present, plus index and tail flag.
     */
    public void m_7380_(CompoundTag compound)
    {
        super.m_7380_(compound);
        if(this.getHeadUUID().isPresent())
            compound.m_128362_("HeadUUID", this.getHeadUUID().get());
        if(this.getParentUUID().isPresent())
            compound.m_128362_("ParentUUID", this.getParentUUID().get());

        if(this.getChildUUID().isPresent())
            compound.m_128362_("ChildUUID", this.getChildUUID().get());

        compound.m_128405_("BodyIndex", this.getBodyIndex());
        compound.m_128379_("EndSegment", this.isEndSegment());
    }

    /**
     * Past the early return only client-side code runs; a link missing from the tag keeps its
     * current value.
     */
    public void m_7378_(CompoundTag compound)
    {
        super.m_7378_(compound);
        // Saved segments are dropped on the server; the head spawns a fresh chain
        if(!this.m_9236_().f_46443_)
        {
            this.m_146870_();
            return;
        }
        if(compound.m_128403_("HeadUUID")) this.setHeadUUID(compound.m_128342_("HeadUUID"));
        if(compound.m_128403_("ParentUUID")) this.setParentUUID(compound.m_128342_("ParentUUID"));
        if(compound.m_128403_("ChildUUID")) this.setChildUUID(compound.m_128342_("ChildUUID"));
        this.setBodyIndex(compound.m_128451_("BodyIndex"));
        this.setEndSegment(compound.m_128471_("EndSegment"));
    }

    /**
     * This and the following effect methods use the head whenever it resolves to a LivingEntity,
     * so an effect given to any segment lands on the head; otherwise this entity's inherited
     * behaviour applies.
     */
    @Override
    public boolean m_147207_(MobEffectInstance effectInstance, @Nullable Entity source)
    {
        Entity head = this.getHeadEntity();
        if(head instanceof LivingEntity headLiving)
        {
            return headLiving.m_147207_(effectInstance, source);
        }

        return super.m_147207_(effectInstance, source);
    }

    @Override
    public boolean m_7301_(MobEffectInstance effectInstance)
    {
        Entity head = this.getHeadEntity();
        if(head instanceof LivingEntity headLiving)
        {
            return headLiving.m_7301_(effectInstance);
        }
        return super.m_7301_(effectInstance);
    }

    /**
     * When no head is found this reports an empty list rather than this entity's own effects.
     */
    @Override
    public Collection<MobEffectInstance> m_21220_()
    {
        Entity head = this.getHeadEntity();
        if(head instanceof LivingEntity headLiving)
        {
            return headLiving.m_21220_();
        }
        return Collections.emptyList();
    }

    @Override
    public boolean m_21023_(MobEffect effect)
    {
        Entity head = this.getHeadEntity();
        if(head instanceof LivingEntity headLiving)
        {
            return headLiving.m_21023_(effect);
        }
        return super.m_21023_(effect);
    }

    @Nullable
    @Override
    public MobEffectInstance m_21124_(MobEffect effect)
    {
        Entity head = this.getHeadEntity();
        if(head instanceof LivingEntity headLiving)
        {
            return headLiving.m_21124_(effect);
        }
        return super.m_21124_(effect);
    }
}
