// Stand-in for Minecraft's net.minecraft.world.entity.Entity: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * A plain entity whose position, rotation, motion, size, flags and name live in fields, with most
 * game checks returning fixed values. Unlike the game, nothing here reads the level, collides or
 * runs a base tick, and saving keeps only the UUID and the Forge data.
 */
public abstract class Entity extends CapabilityProvider<Entity> {
    private static int nextId = 1;
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    private static final EntityDimensions DEFAULT_SIZE = EntityDimensions.m_20395_(0.6F, 1.8F);

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }

    private final EntityType<?> type;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private RemovalReason removalReason;
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    public int f_19802_;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private int remainingFireTicks;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private float eyeHeight;

    public int f_19797_;
    public float f_19789_;
    public boolean f_19864_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean f_19862_;
    public boolean f_19863_;
    public float f_19859_;
    public float f_19860_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    public Level f_19853_;
    public boolean f_19811_;
    protected EntityDimensions f_19815_;
    protected float f_19793_ = 0.6F;
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;

    /**
     * The eye height is fixed at 0.85 of the type's height, with no pose hook and no Forge size or
     * constructing event, both of which the game's constructor posts.
     */
    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.f_19853_ = level;
        this.f_19815_ = type != null ? type.m_20680_() : DEFAULT_SIZE;
        this.eyeHeight = this.f_19815_.f_20378_ * 0.85F;
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    protected void m_8097_() {
    }

    public void m_7350_(EntityDataAccessor<?> key) {
    }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public void m_6452_(ServerPlayer player) {
    }

    public void m_6457_(ServerPlayer player) {
    }

    public boolean m_6783_(double distanceSq) {
        return true;
    }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public boolean canSwimInFluidType(FluidType type) {
        return false;
    }

    public void m_274367_(float maxUpStep) {
        this.f_19793_ = maxUpStep;
    }

    protected void m_7378_(CompoundTag tag) {
    }

    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Only counts ticks, while the game's tick also runs the base update for fire, fluids and
     * portals.
     */
    public void m_8119_() {
        this.f_19797_++;
    }

    // level and server
    public Level m_9236_() {
        return this.f_19853_;
    }

    public Level level() {
        return this.f_19853_;
    }

    public MinecraftServer m_20194_() {
        return this.f_19853_ != null ? this.f_19853_.m_7654_() : null;
    }

    public EntityType<?> m_6095_() {
        return this.type;
    }

    public SynchedEntityData m_20088_() {
        return this.f_19804_;
    }

    public DamageSources m_269291_() {
        return DAMAGE_SOURCES;
    }

    // identity
    public int m_19879_() {
        return this.id;
    }

    public int getId() {
        return this.id;
    }

    /** Host hook: sets the entity's network id (the client's copy of an entity carries the server's id). */
    public void setId(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return this.uuid;
    }

    public String m_6302_() {
        return this.uuid.toString();
    }

    public Component m_7755_() {
        return this.customName != null ? this.customName : this.m_6095_() != null ? this.m_6095_().m_20676_() : Component.m_237113_("entity");
    }

    public Component m_5446_() {
        return this.m_7755_();
    }

    public Component m_7770_() {
        return this.customName;
    }

    public void m_6593_(Component name) {
        this.customName = name;
    }

    public boolean m_8077_() {
        return this.customName != null;
    }

    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean m_20151_() {
        return this.customNameVisible;
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    // position and movement
    public double m_20185_() {
        return this.x;
    }

    public double m_20186_() {
        return this.y;
    }

    public double m_20189_() {
        return this.z;
    }

    public double m_20227_(double scale) {
        return this.y + this.m_20206_() * scale;
    }

    public double m_20188_() {
        return this.y + this.m_20192_();
    }

    public Vec3 m_20182_() {
        return new Vec3(this.x, this.y, this.z);
    }

    public Vec3 position() {
        return this.m_20182_();
    }

    /**
     * Ignores the partial tick and gives the current position, unlike the game, which interpolates
     * from the previous tick's position.
     */
    public Vec3 m_20318_(float partialTicks) {
        return this.m_20182_();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(this.x, this.y, this.z);
    }

    public BlockPos blockPosition() {
        return this.m_20183_();
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_146884_(Vec3 pos) {
        this.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public void m_6021_(double x, double y, double z) {
        this.m_6034_(x, y, z);
    }

    /**
     * No previous-position or previous-rotation field is reset here, unlike the game, which sets
     * them to the new values.
     */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        this.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot);
    }

    // The teleporter places the entity: its reposition step moves the entity into the level, then it may set where it lands.
    public Entity changeDimension(ServerLevel level, ITeleporter teleporter) {
        ServerLevel from = this.f_19853_ instanceof ServerLevel current ? current : null;
        return teleporter.placeEntity(this, from, level, this.yRot, spawnPortal -> {
            this.moveToLevel(level);
            return this;
        });
    }

    // Moves this entity from its level's entity list to the given level's.
    protected void moveToLevel(Level level) {
        if (this.f_19853_ != null && this.f_19853_ != level) {
            this.f_19853_.removeEntity(this);
        }
        this.f_19853_ = level;
        if (level != null) {
            level.m_7967_(this);
        }
    }

    public Vec3 m_20184_() {
        return this.deltaMovement;
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = this.deltaMovement.m_82520_(x, y, z);
        this.f_19812_ = true;
    }

    /**
     * Adds the motion with no collision, step-up or ground check, unlike the game's move.
     */
    public void m_6478_(MoverType type, Vec3 motion) {
        this.m_6034_(this.x + motion.f_82479_, this.y + motion.f_82480_, this.z + motion.f_82481_);
    }

    public float m_146908_() {
        return this.yRot;
    }

    public float m_146909_() {
        return this.xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    public float m_6080_() {
        return 0.0F;
    }

    public void m_5616_(float yHeadRot) {
    }

    public float m_5686_(float partialTicks) {
        return this.xRot;
    }

    public float getViewXRot(float partialTicks) {
        return this.m_5686_(partialTicks);
    }

    public float getViewYRot(float partialTicks) {
        return this.m_5675_(partialTicks);
    }

    public Vec3 getEyePosition(float partialTicks) {
        return this.m_20299_(partialTicks);
    }

    public float m_5675_(float partialTicks) {
        return this.yRot;
    }

    public Vec3 m_20154_() {
        return this.m_20252_(1.0F);
    }

    public Vec3 m_20252_(float partialTicks) {
        double yaw = Math.toRadians(-this.yRot);
        double pitch = Math.toRadians(-this.xRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 m_146892_() {
        return new Vec3(this.x, this.m_20188_(), this.z);
    }

    public Vec3 m_20299_(float partialTicks) {
        return this.m_146892_();
    }

    /**
     * Always null, whereas the game traces the ray against blocks and gives a miss result when
     * nothing is hit.
     */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        return null;
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(this.m_20280_(other));
    }

    public double m_20280_(Entity other) {
        return this.m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 pos) {
        return this.m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /**
     * Never on the ground, and the setter below ignores its argument; the game stores the flag
     * that its movement sets.
     */
    public boolean m_20096_() {
        return false;
    }

    public void m_6853_(boolean onGround) {
    }

    public boolean m_20069_() {
        return false;
    }

    public boolean m_20077_() {
        return false;
    }

    public boolean m_5842_() {
        return false;
    }

    public boolean m_6069_() {
        return false;
    }

    public boolean m_20068_() {
        return this.noGravity;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    // size
    public EntityDimensions m_6972_(Pose pose) {
        return this.type != null ? this.type.m_20680_() : DEFAULT_SIZE;
    }

    // Works out the size for the current pose; Forge's size event may change it.
    public void m_6210_() {
        EntityDimensions size = this.m_6972_(this.pose);
        EntityEvent.Size event = new EntityEvent.Size(this, this.pose, size, size.f_20378_ * 0.85F);
        MinecraftForge.EVENT_BUS.post(event);
        this.f_19815_ = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
    }

    public float m_20205_() {
        return this.f_19815_.f_20377_;
    }

    public float m_20206_() {
        return this.f_19815_.f_20378_;
    }

    public float m_20192_() {
        return this.eyeHeight;
    }

    public AABB m_20191_() {
        double hw = this.m_20205_() / 2.0;
        return new AABB(this.x - hw, this.y, this.z - hw, this.x + hw, this.y + this.m_20206_(), this.z + hw);
    }

    public AABB m_6921_() {
        return this.m_20191_();
    }

    public void m_20011_(AABB box) {
    }

    public Pose m_20089_() {
        return this.pose;
    }

    /**
     * The pose is only stored, so size and eye height stay as they were; in the game the pose goes
     * through synced data, whose update refreshes both.
     */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    // state
    public boolean m_6084_() {
        return !this.m_213877_();
    }

    public boolean m_213877_() {
        return this.removalReason != null;
    }

    public RemovalReason m_146911_() {
        return this.removalReason;
    }

    protected boolean m_20291_(int flag) {
        return false;
    }

    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        if (this.f_19853_ != null) {
            this.f_19853_.removeEntity(this);
        }
    }

    public void m_146870_() {
        this.m_142687_(RemovalReason.DISCARDED);
    }

    public void m_6074_() {
        this.m_142687_(RemovalReason.KILLED);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /**
     * Ignores the source, while the game also counts a removed entity as invulnerable and lets
     * sources that bypass invulnerability or come from a creative player through.
     */
    public boolean m_6673_(DamageSource source) {
        return this.invulnerable;
    }

    public boolean m_20147_() {
        return this.invulnerable;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean m_6087_() {
        return false;
    }

    public boolean m_6097_() {
        return true;
    }

    public boolean m_6051_() {
        return this.m_20151_();
    }

    public boolean m_7307_(Entity other) {
        return false;
    }

    public boolean m_6094_() {
        return false;
    }

    public boolean m_5833_() {
        return false;
    }

    public boolean m_6144_() {
        return this.shiftKeyDown;
    }

    public void m_20260_(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean m_6047_() {
        return this.shiftKeyDown;
    }

    public boolean m_20142_() {
        return this.sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean m_20145_() {
        return this.invisible;
    }

    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    public void m_20254_(int seconds) {
        this.remainingFireTicks = Math.max(this.remainingFireTicks, seconds * 20);
    }

    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public boolean m_6060_() {
        return !this.m_5825_() && this.remainingFireTicks > 0;
    }

    public boolean m_5825_() {
        return false;
    }

    public int m_20146_() {
        return this.airSupply;
    }

    public int m_6062_() {
        return 300;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    // saving
    public CompoundTag m_20240_(CompoundTag tag) {
        // Only the UUID and the Forge data are written, and loading reads back only the Forge
        // data; the game also saves and loads position, motion, rotation, flags and the UUID.
        tag.m_128362_("UUID", this.uuid);
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
        this.m_7380_(tag);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        if (tag.m_128441_("ForgeData")) {
            this.persistentData = tag.m_128469_("ForgeData");
        }
        this.m_7378_(tag);
    }

    // Forge parts
    public boolean isMultipartEntity() {
        return false;
    }

    public PartEntity<?>[] getParts() {
        return null;
    }

    public boolean m_6109_() {
        return true;
    }

    public void m_7822_(byte id) {
    }
}
