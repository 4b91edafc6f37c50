package com.aldeto.mod.core.entity.others;

import com.aldeto.mod.core.entity.StatManagerBypass;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.MobRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Lightning Flow Entity — spawns lightning bolts around the point the shooter is looking at.
 * Persists for 1 second (20 ticks).
 */
public class LightningFlowEntity extends Projectile {

    private float damage = 1.0F;
    /**
     * Removal happens only once the tick count exceeds this value, not when it reaches it.
     */
    private int maxTicks = 20; // 1 second
    private int boltCount = 3;
    /**
     * Entities already damaged by this flow. Each is hit at most once, even if it stands inside
     * several bolts' boxes.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    private boolean boltsSpawned = false;
    private Vec3 targetPos = null;

    // ── Constructors ───────────────────────────────────────────────────

    public LightningFlowEntity(EntityType<? extends LightningFlowEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Create a Lightning Flow that spawns lightning bolts at a target location.
     * @param level     the world
     * @param shooter   the entity who cast the skill
     * @param damage    damage dealt to each entity hit
     * @param boltCount number of lightning bolts to spawn
     */
    public LightningFlowEntity(Level level, LivingEntity shooter, float damage, int boltCount) {
        super(MobRegistry.LIGHTNING_FLOW.get(), level);
        this.m_5602_(shooter);
        this.damage = damage;
        this.boltCount = boltCount;
        this.maxTicks = 20;
        // Find target position (look far ahead or at crosshair target)
        if (shooter != null) {
            // Ray of 50 blocks from the shooter's view; the end point or hit point becomes the
            // strike centre.
            HitResult hitResult = shooter.m_19907_(50.0, 0.0F, false);
            // targetPos is not saved. A flow loaded from disk has no target, so
            // spawnLightningBolts returns at once and only particles remain.
            this.targetPos = hitResult.m_82450_();
        }
    }

    // ── Required Overrides ─────────────────────────────────────────────

    @Override
    protected void m_8097_() {}

    // ── Behaviour ──────────────────────────────────────────────────────

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Remove after max ticks
        if (this.f_19797_ > maxTicks) {
            this.m_146870_();
            return;
        }

        // Spawn lightning bolts at random locations on first tick (server only)
        if (!boltsSpawned && !this.m_9236_().f_46443_) {
            // boltsSpawned is not saved either; together with the null targetPos this keeps a
            // reloaded flow from striking.
            spawnLightningBolts();
            boltsSpawned = true;
        }

        // During flow, spawn particle effects on client
        if (this.m_9236_().f_46443_) {
            for (int i = 0; i < 8; i++) {
                // Particles go within ±2 blocks horizontally and up to 1 block above this entity's
                // own position, which is not moved to targetPos here.
                double ox = (this.f_19796_.m_188500_() - 0.5) * 4;
                double oy = this.f_19796_.m_188500_() * 1;
                double oz = (this.f_19796_.m_188500_() - 0.5) * 4;
                this.m_9236_().m_7106_(ParticleTypes.f_123746_,
                        this.m_20185_() + ox, this.m_20186_() + oy, this.m_20189_() + oz,
                        0, 0.1, 0);
            }
        }
    }

    private void spawnLightningBolts() {
        if (this.m_19749_() == null || targetPos == null) return;
        LivingEntity owner = (LivingEntity) this.m_19749_();

        // Play initial thunder sound
        double baseX = targetPos.f_82479_;
        double baseY = targetPos.f_82480_;
        double baseZ = targetPos.f_82481_;

        this.m_9236_().m_6263_(null, baseX, baseY, baseZ,
                SoundEvents.f_12090_,
                SoundSource.PLAYERS, 1.5F, 1.2F);

        // Spawn random lightning bolts in an area
        for (int i = 0; i < boltCount; i++) {
            // Offsets fall in [-2, 2), so bolts land in a 4 × 4 square centred on the target.
            // Example: base X 10.0 with a random 0.75 gives 11.0.
            double offsetX = (this.f_19796_.m_188500_() - 0.5) * 4;
            double offsetZ = (this.f_19796_.m_188500_() - 0.5) * 4;
            double boltX = baseX + offsetX;
            double boltY = baseY;
            double boltZ = baseZ + offsetZ;

            // Find ground level
            BlockPos pos = new BlockPos((int)Math.floor(boltX), (int)Math.floor(baseY), (int)Math.floor(boltZ));
            // The bolt's height is replaced by the surface height of its column, so a target point
            // in mid-air still strikes the ground below it.
            boltY = this.m_9236_().m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_();

            // Spawn lightning bolt
            LightningBolt lightning = EntityType.f_20465_.m_20615_(this.m_9236_());
            if (lightning != null) {
                lightning.m_7678_(boltX, boltY, boltZ, 0, 0);
                lightning.m_20874_(true); // Visual only - we handle damage separately
                this.m_9236_().m_7967_(lightning);
            }

            // Deal AoE damage around each bolt position
            AABB damageBox = new AABB(boltX - 2, boltY - 2, boltZ - 2,
                    boltX + 2, boltY + 4, boltZ + 2);

            List<LivingEntity> targets = this.m_9236_().m_6443_(LivingEntity.class, damageBox,
                    e -> e != owner && e.m_6084_());

            for (LivingEntity target : targets) {
                if (!hitEntities.contains(target.m_20148_())) {
                    hitEntities.add(target.m_20148_());
                    DamageSource source = DamageTypeRegistry.lightning(owner, this);
                    StatManagerBypass.dealEnergyDamage(target, owner, damage, source);
                }
            }
        }

        // Award skill experience for hitting entities
        if (!hitEntities.isEmpty() && owner instanceof Player player) {
            PlayerSpiderData data =
                    SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = data.getSkillInstance("bolt_attack");
                if (instance != null) {
                    // Math.max(1, 0) is always 1, so a cast gives 1 experience no matter how many
                    // targets it hit.
                    instance.addExperience(Math.max(1, 0), player);
                }
            }
        }
    }

    // ── Collision ──────────────────────────────────────────────────────

    @Override
    protected void m_8060_(BlockHitResult result) {
        // Lightning flow doesn't hit blocks
    }

    // ── Persistence ────────────────────────────────────────────────────

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only damage and bolt count persist; the hit set, the spawn flag and the target position
        // start fresh after loading.
        tag.m_128350_("Damage", damage);
        tag.m_128405_("BoltCount", boltCount);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        damage = tag.m_128457_("Damage");
        boltCount = tag.m_128451_("BoltCount");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
