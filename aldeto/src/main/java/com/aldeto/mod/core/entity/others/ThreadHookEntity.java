/*
 * A player-thrown hook projectile whose server tick picks one of three phases from its state:
 * flying with manual gravity and drag, latched to an entity that it pulls toward the owner, or
 * anchored to a block and waiting. Collision results go through the entity-hit and block-hit
 * callbacks. They set hookedEntityUUID or latchedToBlock, and that switches the phase on later
 * ticks. reel gives one last impulse to the hooked entity or to the owner and then removes the
 * hook. Timeouts, a missing owner or a lost target go through refund. Two synced integer ids let
 * clients find the owner and the hooked entity for drawing the rope, while the UUIDs and the phase
 * flags are kept in tags.
 */
package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.MobRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class ThreadHookEntity extends Projectile
{
    /**
     * Scales pullForce and the speed caps and impulse strengths used in tickLatched and reel.
     */
    private int     skillLevel = 1;
    private UUID    hookOwnerUUID;
    private UUID    hookedEntityUUID;
    /**
     * Set together with hookedEntityUUID in hookEntity; once true, later block hits are ignored.
     */
    private boolean hitEntity = false;
    private boolean latchedToBlock = false;
    /**
     * The block next to the face that was hit, not the block itself.
     */
    private BlockPos anchorPos = null;
    /** Max flight ticks before the hook expires on its own. */
    private int     maxTicks = 120;
    /** Pull force applied per tick once latched — scales with skill level. */
    private float   pullForce = 0.15F;

    public ThreadHookEntity(EntityType<? extends ThreadHookEntity> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
    }

    /**
     * Renders the hook up to 128 blocks away.
     */
    @Override
    public boolean m_6783_(double distance) {
        // The argument is compared as a squared distance, so 128 * 128 = 16384 is a 128-block
        // radius.
        return distance < 128.0 * 128.0;
    }

    public ThreadHookEntity(Level level, Player owner, int skillLevel) {
        super(MobRegistry.THREAD_HOOK.get(), level);
        this.m_5602_(owner);
        this.skillLevel    = skillLevel;
        this.hookOwnerUUID = owner.m_20148_();
        // Skill level 5 gives 0.15 + 0.10 = 0.25 of velocity added per latched tick.
        this.pullForce     = 0.15F + 0.02F * skillLevel;
        this.f_19811_     = true;
    }

    /**
     * Holds the owner's network id rather than its UUID, so clients can resolve it; -1 means
     * unset.
     */
    private static final EntityDataAccessor<Integer> OWNER_ID =
            SynchedEntityData.m_135353_(ThreadHookEntity.class, EntityDataSerializers.f_135028_);

    // Synced to client so the rope beam can follow the hooked entity every tick
    private static final EntityDataAccessor<Integer> HOOKED_ENTITY_ID =
            SynchedEntityData.m_135353_(ThreadHookEntity.class, EntityDataSerializers.f_135028_);

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(OWNER_ID, -1);
        // Sentinel -1 means "no hooked entity"
        this.f_19804_.m_135372_(HOOKED_ENTITY_ID, -1);
    }

    @Override
    public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        if (owner != null) {
            // Publishing the id lets getOwnerFromData resolve the owner on either side.
            this.f_19804_.m_135381_(OWNER_ID, owner.m_19879_());
        }
    }

    public Entity getOwnerFromData() {
        int id = this.f_19804_.m_135370_(OWNER_ID);
        // Returns null if no entity with that id is loaded in this level.
        return id != -1 ? this.m_9236_().m_6815_(id) : null;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // On the client, keep the hook position synced to the hooked entity
        // so the beam renderer can interpolate every tick.
        if (this.m_9236_().f_46443_) {
            Entity hooked = getHookedEntity();
            if (hooked != null) {
                this.m_6034_(hooked.m_20185_(), hooked.m_20186_() + hooked.m_20192_(), hooked.m_20189_());
            }
            return;
        }

        // The entity latch is checked first; the flags are not cleared in between, so this order
        // decides which phase runs.
        if (hookedEntityUUID != null) {
            tickLatched();
        } else if (latchedToBlock) {
            tickAnchored();
        } else {
            tickFlying();
        }
    }

    // ── Phase 1: Flying through the air ───────────────────────────────────────

    private void tickFlying() {
        // Once f_19797_ passes maxTicks (120 by default) without latching, the hook is removed
        // through refund.
        if (this.f_19797_ > maxTicks) { refund(); return; }

        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        var owner = serverLevel.m_8791_(hookOwnerUUID);
        // An owner who is not in this level ends the flight.
        if (owner == null) { refund(); return; }

        // The collision test uses the m_5603_ filter below, so the owner and spectators are never
        // hit.
        HitResult hr = ProjectileUtil.m_278158_(this, this::m_5603_);
        if (hr.m_6662_() != HitResult.Type.MISS) {
            m_6532_(hr);
            // The hit callbacks do not remove the hook, so this return only matters if something
            // else removed it.
            if (this.m_213877_()) return;
        }

        // Move manually with light gravity and air drag.
        Vec3 motion = this.m_20184_();
        double nx = this.m_20185_() + motion.f_82479_;
        double ny = this.m_20186_() + motion.f_82480_;
        double nz = this.m_20189_() + motion.f_82481_;
        this.m_6034_(nx, ny, nz);
        this.m_20256_(motion.m_82520_(0, -0.03, 0).m_82490_(0.98));
    }

    @Override
    protected boolean m_5603_(Entity target) {
        // Besides the base check, a target must not be a spectator, must pass m_6087_, and must
        // not carry the owner's UUID.
        return super.m_5603_(target)
                && !target.m_5833_()
                && target.m_6087_()
                && !target.m_20148_().equals(hookOwnerUUID);
    }

    // ── Phase 2b: Anchored to a solid block — pull the owner ────────────────

    private void tickAnchored() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        var owner = serverLevel.m_8791_(hookOwnerUUID);
        // Only the owner's presence is checked here; the anchored hook has no timeout and waits
        // for reel.
        if (owner == null || !owner.m_6084_()) { refund(); return; }

        // No automatic distance-based release — the rope persists until the
        // player reels it back in.
    }

    // ── Phase 2c: Latched to an entity — pull entity toward owner ─────────────

    private void tickLatched() {
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;
        var owner = serverLevel.m_8791_(hookOwnerUUID);
        if (owner == null || !owner.m_6084_()) { refund(); return; }

        Entity entity = serverLevel.m_8791_(hookedEntityUUID);
        if (entity == null || !entity.m_6084_()) { refund(); return; }

        // Direction from hooked entity toward owner
        Vec3 ownerPos  = owner.m_20182_().m_82520_(0, owner.m_20192_() * 0.5, 0);
        Vec3 entityPos = entity.m_20182_().m_82520_(0, entity.m_20192_(), 0);
        Vec3 dir       = ownerPos.m_82546_(entityPos);
        double dist    = dir.m_82553_();
        // Within 1.5 blocks there is no pull and the hook is not repositioned this tick.
        if (dist < 1.5) return;
        Vec3 pull = dir.m_82541_();

        // Non-living hooked entities get no pull, but the hook still follows them.
        if (entity instanceof LivingEntity le) {
            Vec3 motion = le.m_20184_();
            // Skill level 5 adds 0.25 toward the owner and caps speed at 1.5; a speed of 2.0 would
            // be scaled by 0.75.
            motion      = motion.m_82549_(pull.m_82490_(pullForce));
            // Cap max speed by skill level
            double maxSpeed = 1.0 + 0.1 * skillLevel;
            double speed = motion.m_82553_();
            if (speed > maxSpeed) motion = motion.m_82490_(maxSpeed / speed);
            le.m_20256_(motion);
            le.f_19864_ = true;
        }

        // Keep hook position synced to the hooked entity so the beam stays taut
        this.m_6034_(entity.m_20185_(), entity.m_20186_() + entity.m_20192_(), entity.m_20189_());
    }

    /**
     * The UUID drives server logic and saving, while the synced id lets clients find the target;
     * the hook stops and sits at the target's eye height.
     */
    private void hookEntity(LivingEntity target) {
        hitEntity       = true;
        hookedEntityUUID = target.m_20148_();
        this.f_19804_.m_135381_(HOOKED_ENTITY_ID, target.m_19879_());
        this.m_20334_(0.0, 0.0, 0.0);
        // Snap hook position to the entity
        this.m_6034_(target.m_20185_(), target.m_20186_() + target.m_20192_(), target.m_20189_());
    }

    // ── Reel in ──────────────────────────────────────────────────────────────

    /** Called when the player reels in; removes the hook afterwards. */
    public void reel(Player owner) {
        if (hookedEntityUUID != null) {
            // Pull a hooked entity toward the player
            if (m_9236_() instanceof ServerLevel serverLevel) {
                Entity entity = serverLevel.m_8791_(hookedEntityUUID);
                if (entity instanceof LivingEntity le) {
                    Vec3 ownerPos  = owner.m_20182_().m_82520_(0, owner.m_20192_() * 0.5, 0);
                    Vec3 entityPos = entity.m_20182_().m_82520_(0, entity.m_20192_(), 0);
                    Vec3 pull = ownerPos.m_82546_(entityPos).m_82541_();
                    double strength = 0.6 + 0.1 * skillLevel;
                    Vec3 motion = le.m_20184_().m_82549_(pull.m_82490_(strength));
                    double maxSpeed = 1.5 + 0.1 * skillLevel;
                    double speed = motion.m_82553_();
                    if (speed > maxSpeed) motion = motion.m_82490_(maxSpeed / speed);
                    le.m_20256_(motion);
                    le.f_19864_ = true;
                }
            }
        } else if (latchedToBlock) {
            // Pull the player toward the anchor point
            Vec3 ownerPos  = owner.m_20182_().m_82520_(0, owner.m_20192_() * 0.5, 0);
            // The hook's position is used, not anchorPos; the block-hit callback placed it at the
            // anchor's centre.
            Vec3 hookPos   = this.m_20182_();
            Vec3 dir       = hookPos.m_82546_(ownerPos).m_82541_();
            double strength = 0.5 + 0.05 * skillLevel;
            Vec3 motion    = owner.m_20184_().m_82549_(dir.m_82490_(strength));
            double maxSpeed = 1.2 + 0.1 * skillLevel;
            double speed = motion.m_82553_();
            if (speed > maxSpeed) motion = motion.m_82490_(maxSpeed / speed);
            owner.m_20256_(motion);
            owner.f_19864_ = true;
        }
        // The hook is removed after every reel, whatever the latch state.
        this.m_146870_();
    }

    // ── Timeout / cancellation ────────────────────────────────────────────────

    private void refund() {
        // The hook is removed first. If the owner is a ServerPlayer, that player's
        // SpiderCapability data is marked dirty and the message is shown with the true flag.
        this.m_146870_();
        if (m_9236_() instanceof ServerLevel sl) {
            Entity owner = sl.m_8791_(hookOwnerUUID);
            if (owner instanceof ServerPlayer sp) {
                SpiderCapability.markDirty(sp);
                sp.m_5661_(
                        Component.m_237113_("\u00a77Hook expired. SP refunded."),
                        true);
            }
        }
    }

    public UUID getHookOwner() { return hookOwnerUUID; }

    /** Sets the owner UUID. */
    public void setHookOwner(UUID uuid) { this.hookOwnerUUID = uuid; }

    public UUID getHookedEntityId() { return hookedEntityUUID; }

    /** Returns the hooked entity (works on both client and server via synced data). */
    public Entity getHookedEntity() {
        // The synced id is tried first because it works on both sides; the UUID fallback only
        // resolves server-side.
        int id = this.f_19804_.m_135370_(HOOKED_ENTITY_ID);
        if (id != -1) {
            return this.m_9236_().m_6815_(id);
        }
        // Fallback: try UUID lookup server-side
        if (hookedEntityUUID == null) return null;
        if (m_9236_() instanceof ServerLevel sl)
            return sl.m_8791_(hookedEntityUUID);
        return null;
    }

    public LivingEntity getHookedEntityAsLiving() {
        Entity e = getHookedEntity();
        return (e instanceof LivingEntity le) ? le : null;
    }

    /**
     * True after either kind of hit.
     */
    public boolean isLatched()          { return hitEntity || latchedToBlock; }
    public boolean isLatchedToBlock()   { return latchedToBlock; }
    public boolean isLatchedToEntity()  { return hitEntity; }
    public float   getPullForce()       { return pullForce; }

    // ── Hit callbacks ─────────────────────────────────────────────────────────

    @Override
    protected void m_5790_(EntityHitResult result) {
        super.m_5790_(result);
        if (m_9236_().f_46443_) return;
        // Only living entities latch; other entity hits leave the hook flying.
        if (result.m_82443_() instanceof LivingEntity le) {
            hookEntity(le);
            m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12087_, SoundSource.PLAYERS, 1f, 1.0f);
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        if (m_9236_().f_46443_) return;
        // A block hit after an entity latch is ignored.
        if (hitEntity) return;
        // Latch to any block surface — pull the owner toward the anchor point
        latchedToBlock = true;
        // Hitting the top face of the block at (0, 64, 0) gives an anchor of (0, 65, 0), and the
        // hook snaps to its centre (0.5, 65.5, 0.5).
        anchorPos = result.m_82425_().m_121945_(result.m_82434_());
        this.m_20256_(Vec3.f_82478_);
        // Snap hook to the anchor position so the beam renders correctly
        var anchorCenter = Vec3.m_82512_(anchorPos);
        this.m_6034_(anchorCenter.f_82479_, anchorCenter.f_82480_, anchorCenter.f_82481_);
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_11940_, SoundSource.PLAYERS, 1f, 1.0f);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Do NOT auto-discard here. Entity hits latch via the entity-hit callback (sets hitEntity=true),
        // block hits latch via the block-hit callback (sets latchedToBlock=true). Both progress to their
        // respective tick phases until the player reels the rope in.
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The anchor is written as three ints and only when set; the synced ids are not saved.
        tag.m_128405_("SkillLevel", skillLevel);
        if (hookOwnerUUID   != null) tag.m_128362_("HookOwner",    hookOwnerUUID);
        if (hookedEntityUUID != null) tag.m_128362_("HookedEntity", hookedEntityUUID);
        tag.m_128379_("HitEntity", hitEntity);
        tag.m_128379_("LatchedToBlock", latchedToBlock);
        if (anchorPos != null) {
            tag.m_128405_("AnchorX", anchorPos.m_123341_());
            tag.m_128405_("AnchorY", anchorPos.m_123342_());
            tag.m_128405_("AnchorZ", anchorPos.m_123343_());
        }
        tag.m_128405_("MaxTicks",  maxTicks);
        tag.m_128350_("PullForce", pullForce);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Missing keys read as 0 here. A missing MaxTicks or PullForce makes a flying hook expire
        // almost at once or a latched one stop pulling.
        skillLevel = tag.m_128451_("SkillLevel");
        if (tag.m_128403_("HookOwner"))    hookOwnerUUID   = tag.m_128342_("HookOwner");
        // The synced hooked-entity id stays -1 after loading, so getHookedEntity falls back to
        // this UUID on the server.
        if (tag.m_128403_("HookedEntity")) hookedEntityUUID = tag.m_128342_("HookedEntity");
        hitEntity       = tag.m_128471_("HitEntity");
        latchedToBlock  = tag.m_128471_("LatchedToBlock");
        if (tag.m_128441_("AnchorX") && tag.m_128441_("AnchorY") && tag.m_128441_("AnchorZ"))
            anchorPos = new BlockPos(tag.m_128451_("AnchorX"), tag.m_128451_("AnchorY"), tag.m_128451_("AnchorZ"));
        maxTicks        = tag.m_128451_("MaxTicks");
        pullForce       = tag.m_128457_("PullForce");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The spawn packet comes from NetworkHooks so that clients create the entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
