// Stand-in for Minecraft's net.minecraft.world.entity.Mob: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import dev.customhitboxlib.api.ICustomMultipart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Keeps goals, controls, target and flags in plain fields and ticks only the goal selectors on
 * each update.
 */
public abstract class Mob extends LivingEntity implements ICustomMultipart {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    public MoveControl f_21342_;
    public PathNavigation f_21344_;
    private final LookControl lookControl;
    protected int f_21364_;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    private LivingEntity target;
    private boolean noAi;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.f_21344_ = this.m_6037_(level);
        this.sensing = new Sensing(this);
        // This runs m_8099_ on every construction, client or server, whereas Minecraft registers
        // goals only when the level is not client side.
        this.m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, Attributes.f_22277_.getDefaultValue());
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation m_21573_() {
        return this.f_21344_;
    }

    public MoveControl m_21566_() {
        return this.f_21342_;
    }

    public LookControl m_21563_() {
        return this.lookControl;
    }

    public Sensing m_21574_() {
        return this.sensing;
    }

    public Brain<?> m_6274_() {
        return this.brain;
    }

    public LivingEntity m_5448_() {
        return this.target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean m_5912_() {
        return this.aggressive;
    }

    public void m_21561_(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean m_21532_() {
        return false;
    }

    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    public int m_8132_() {
        return 40;
    }

    public double m_142593_(LivingEntity target) {
        return this.m_20205_() * 2.0F * this.m_20205_() * 2.0F + target.m_20205_();
    }

    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData, CompoundTag tag) {
        return groupData;
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected void m_8024_() {
    }

    // The server runs the mob's AI during its update: target goals, then the other goals, then its own step.
    @Override
    public void m_8107_() {
        super.m_8107_();
        // Minecraft's server AI step also ticks sensing, navigation and the move, look and jump
        // controls, but this one ticks only the two selectors and m_8024_.
        if (!this.noAi && this.m_9236_() != null && !this.m_9236_().f_46443_) {
            this.f_21346_.m_25373_();
            this.f_21345_.m_25373_();
            this.m_8024_();
        }
    }

    protected SoundEvent m_7515_() {
        return null;
    }

    @Override
    public int m_213860_() {
        return this.f_21364_;
    }

    public static EquipmentSlot m_147233_(ItemStack stack) {
        // Every item maps to the main hand here, unlike Minecraft, which picks an armour or
        // offhand slot by item.
        return EquipmentSlot.MAINHAND;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }
}
