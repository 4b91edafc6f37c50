// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.customhitboxlib.api.MultipartHelper;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

/**
 * Health is clamped between zero and m_21233_, damage passes the Forge attack, hurt, damage and
 * death events, and effects and equipment sit in maps. Unlike the game, effects never count down
 * or expire, since the tick only posts the living tick event and then calls an empty update.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private DamageSource lastDamageSource;
    private boolean usingItem;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public int f_20916_;
    public int f_20919_;
    public boolean f_20911_;
    public int f_20913_;
    public float f_20902_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = this.m_21233_();
    }

    // CustomHitboxLib makes living entities multiparts (ICustomMultipart): the parts are those MultipartHelper keeps for
    // the entity. The interface is declared by ServerPlayer, AbstractClientPlayer and Mob (the mod's `player instanceof
    // ICustomMultipart` on a Player would not compile if Player or LivingEntity declared it).
    public PartEntity<?>[] getCustomParts() {
        return MultipartHelper.getParts(this);
    }

    public void removeCustomPart(String name) {
        MultipartHelper.removePart(this, name);
    }

    public static AttributeSupplier.Builder m_21183_() {
        AttributeSupplier.Builder builder = new AttributeSupplier.Builder();
        for (Attribute attribute : new Attribute[] {Attributes.f_22276_, Attributes.f_22278_, Attributes.f_22279_, Attributes.f_22284_, Attributes.f_22285_}) {
            builder.m_22268_(attribute, attribute.getDefaultValue());
        }
        return builder;
    }

    // attributes
    public AttributeInstance m_21051_(Attribute attribute) {
        return this.attributes.getInstance(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return this.attributes.getValue(attribute);
    }

    // health
    public float m_21223_() {
        return this.health;
    }

    public float m_21233_() {
        return (float) this.m_21133_(Attributes.f_22276_);
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.m_21233_()));
    }

    // saving: the health is saved and read back as the host does (no attributes, effects or equipment here)
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128350_("Health", this.m_21223_());
    }

    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        if (tag.m_128425_("Health", 99)) {
            this.m_21153_(tag.m_128457_("Health"));
        }
    }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        if (this.m_21223_() > 0.0F) {
            this.m_21153_(this.m_21223_() + event.getAmount());
        }
    }

    @Override
    public boolean m_6084_() {
        return !this.m_213877_() && this.m_21223_() > 0.0F;
    }

    public boolean m_21224_() {
        return this.m_21223_() <= 0.0F;
    }

    // A living entity can be picked by a look ray while it is in the level.
    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    // The host's damage: the Forge attack, hurt and damage events may cancel or change it;
    // at zero health the death event is posted and, unless cancelled, a non-player is removed.
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // There is no invulnerability window here, while the game ignores a hit in the ticks after
        // the last one unless it is larger, and then applies only the difference.
        if (this.m_6673_(source) || this.m_21224_()) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return false;
        }
        LivingDamageEvent damage = new LivingDamageEvent(this, source, this.m_6515_(source, this.m_21161_(source, hurt.getAmount())));
        if (MinecraftForge.EVENT_BUS.post(damage)) {
            return false;
        }
        this.lastDamageSource = source;
        if (source != null && source.m_7639_() instanceof LivingEntity attacker) {
            this.lastHurtByMob = attacker;
        }
        this.f_20916_ = 10;
        this.m_21153_(this.m_21223_() - damage.getAmount());
        if (source != null && source.m_7639_() != null) { // a blow with an attacker knocks the entity away from it
            this.m_147240_(0.4F, source.m_7639_().m_20185_() - this.m_20185_(), source.m_7639_().m_20189_() - this.m_20189_());
        }
        // The entity is removed at once, whereas the game first drops loot and plays a death
        // animation, removing the entity some ticks later.
        if (this.m_21224_() && !MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (!(this instanceof Player)) {
                this.m_142687_(RemovalReason.KILLED);
            }
        }
        return true;
    }

    protected void m_6153_() {
        this.f_20919_++;
    }

    protected void m_6472_(DamageSource source, float amount) {
    }

    // The armour step of a hurt: the armour takes its wear; no armour points here, so the amount stays.
    protected float m_21161_(DamageSource source, float amount) {
        this.m_6472_(source, amount);
        return amount;
    }

    // The effects and enchantments step of a hurt: none here, so the amount stays.
    protected float m_6515_(DamageSource source, float amount) {
        return amount;
    }

    @Override
    public void m_6074_() {
        this.m_21153_(0.0F);
        super.m_6074_();
    }

    public DamageSource m_21225_() {
        return this.lastDamageSource;
    }

    public LivingEntity m_21188_() {
        return this.lastHurtByMob;
    }

    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }

    /**
     * Hurts the target with the attribute value read here, while the game's base living entity
     * only records the target and returns false, leaving the damage to mobs.
     */
    public boolean m_7327_(Entity target) {
        return target.m_6469_(this.m_269291_().m_269333_(this), (float) this.m_21133_(Attributes.f_22281_));
    }

    /**
     * Ignores knockback resistance and Forge's knockback event and always sets the upward speed to
     * 0.4, whereas the game scales by resistance and lifts only an entity on the ground.
     */
    public void m_147240_(double strength, double x, double z) {
        double len = Math.sqrt(x * x + z * z);
        if (len > 0.0) {
            this.m_20334_(this.m_20184_().f_82479_ / 2.0 - x / len * strength, 0.4, this.m_20184_().f_82481_ / 2.0 - z / len * strength);
        }
    }

    public RandomSource m_217043_() {
        return this.f_19796_;
    }

    /**
     * True for any entity in the same level, while the game also traces a ray for blocks in
     * between.
     */
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == this.m_9236_();
    }

    public boolean m_5803_() {
        return false;
    }

    protected float m_6121_() {
        return 1.0F;
    }

    protected float m_6100_() {
        return 1.0F;
    }

    public int m_213860_() {
        return 0;
    }

    // Each host tick posts the Forge living tick event, then runs the entity's own update.
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        super.m_8119_();
        this.m_8107_();
    }

    public void m_8107_() {
    }

    public void m_7023_(Vec3 travelVector) {
    }

    // A jump: the upward speed of a jump.
    public void m_6135_() {
        Vec3 motion = this.m_20184_();
        this.m_20334_(motion.f_82479_, 0.42F, motion.f_82481_);
    }

    public boolean m_6147_() {
        return false;
    }

    public float m_264297_() {
        return 0.0F;
    }

    protected SoundEvent m_7975_(DamageSource source) {
        return null;
    }

    protected SoundEvent m_5592_() {
        return null;
    }

    // effects
    public boolean m_7292_(MobEffectInstance effect) {
        return this.m_147207_(effect, null);
    }

    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        if (!this.m_7301_(effect)) {
            return false;
        }
        MobEffectInstance current = this.activeEffects.get(effect.m_19544_());
        if (current == null || effect.m_19564_() > current.m_19564_()
                || (effect.m_19564_() == current.m_19564_() && effect.m_19557_() > current.m_19557_())) {
            this.activeEffects.put(effect.m_19544_(), effect);
            MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, current, effect));
            return true;
        }
        return false;
    }

    public void m_147215_(MobEffectInstance effect, Entity source) {
        this.activeEffects.put(effect.m_19544_(), effect);
    }

    /**
     * Accepts every effect, whereas the game posts Forge's applicable event and refuses some
     * effects on undead mobs.
     */
    public boolean m_7301_(MobEffectInstance effect) {
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, this.activeEffects.get(effect)))) {
            return false;
        }
        return this.activeEffects.remove(effect) != null;
    }

    public boolean m_21023_(MobEffect effect) {
        return this.activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return this.activeEffects.get(effect);
    }

    public Collection<MobEffectInstance> m_21220_() {
        return this.activeEffects.values();
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) {
        ItemStack stack = this.equipment.get(slot);
        return stack != null ? stack : ItemStack.f_41583_;
    }

    // As the game's equipment check does: the slot's old item's attribute modifiers go, the new item's apply.
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = this.equipment.put(slot, stack);
        if (old != null && !old.m_41619_()) {
            old.m_41638_(slot).forEach((attribute, modifier) -> this.m_21051_(attribute).m_22120_(modifier.getId()));
        }
        if (stack != null && !stack.m_41619_()) {
            stack.m_41638_(slot).forEach((attribute, modifier) -> {
                this.m_21051_(attribute).m_22120_(modifier.getId());
                this.m_21051_(attribute).m_22125_(modifier);
            });
        }
    }

    public ItemStack m_21205_() {
        return this.m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return this.m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.m_21205_() : this.m_21206_();
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        this.m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public void m_21166_(EquipmentSlot slot) {
    }

    public void m_21190_(InteractionHand hand) {
    }

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> armor = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                armor.add(this.m_6844_(slot));
            }
        }
        return armor;
    }

    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public boolean m_6117_() {
        return this.usingItem;
    }

    public void m_6672_(InteractionHand hand) {
        this.usingItem = true;
    }

    // head rotation
    @Override
    public float m_6080_() {
        return this.f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
    }
}
