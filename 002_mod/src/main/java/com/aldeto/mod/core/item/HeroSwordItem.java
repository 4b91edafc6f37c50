/*
 * A sword item that can't be damaged and has a one-time area strike on sneak plus use. The use
 * handler runs its checks only on the server, in order: the stack's "AbilityUsed" flag, then the
 * "Hero" title from the player's spider data. It then marks the stack and calls
 * performHeresyExplosion, which sets a "HeroStrikeActive" flag in the wielder's persistent data
 * for the length of the damage loop. The tooltip reads the same stack flag to show whether the
 * strike is still available.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.aldeto.mod.client.renderer.item.HeroSwordRenderer;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.data.DamageTypeRegistry;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * 英雄剑
 * <br>潜行右键释放范围500000异端伤害，单次使用
 * <br>使用需要Hero称号，也会对自己造成伤害。
 */
public class HeroSwordItem extends SwordItem implements GeoItem {
    /**
     * Assigned once in the constructor and returned to GeckoLib by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache;

    private static final double ATTACK_DAMAGE = 300.0;
    private static final float ATTACK_SPEED = -1.0f;
    //异端范围伤害
    private static final float EXPLOSION_DAMAGE = 500000.0f;
    /**
     * Used twice: as the half-width of the search box and as the spherical distance cutoff.
     */
    private static final float EXPLOSION_RADIUS = 10.0f;

    public HeroSwordItem(Item.Properties props) {
        // setNoRepair is applied to the properties before they reach the superclass.
        super(Tiers.NETHERITE, 0, 0.0f, props.setNoRepair());
        this.cache = GeckoLibUtil.createInstanceCache(this);
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private HeroSwordRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new HeroSwordRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        //武器是静态的 - 没有实体动画
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return super.m_7167_(slot);
        }
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", ATTACK_SPEED, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Reporting false means the stack has no durability to lose.
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // 仅在潜行时触发AOE。
        if (player.m_6144_()) {
            // The client skips all checks and effects, but it still falls through to the same
            // result call as the server.
            if (!level.m_5776_()) {
                // 检查是否已使用能力。
                if (isAbilityUsed(stack)) {
                    player.m_5661_(Component.m_237113_("The Hero's Strike has already been used.")
                            .m_130940_(ChatFormatting.RED), true);
                    // A fail result, sent with a red action-bar message, leaves the flag and the
                    // stack unchanged.
                    return InteractionResultHolder.m_19100_(stack);
                }
                // 检查玩家是否具有Hero称号
                boolean hasHeroTitle = SpiderCapability.getSpiderData(player)
                        .map(data -> ((PlayerSpiderData) data).hasTitle("Hero"))
                        .orElse(false);

                // A player without the spider capability gets false from orElse and is refused in
                // the same way as one without the title.
                if (!hasHeroTitle) {
                    player.m_5661_(Component.m_237113_("Only a Hero can wield this power.")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                // 标记为已使用并执行爆炸
                setAbilityUsed(stack, true);
                performHeresyExplosion(level, player);
                // Feedback
                player.m_5661_(Component.m_237113_("HERO'S STRIKE UNLEASHED!")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
                // 效果
                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.5f);
            }
            // The client-side check is passed as the second argument, so client and server build
            // this result with different values.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        // Right-clicking without sneaking triggers nothing here and passes the use on.
        return InteractionResultHolder.m_19098_(stack);
    }

    private void performHeresyExplosion(Level level, LivingEntity owner) {
        // If the registry gives no source for HERESY, a generic source from the level's damage
        // sources is used, so heresySource is never null past this point.
        DamageSource heresySource = DamageTypeRegistry.fromElement(DamageElement.HERESY, owner, null);
        if (heresySource == null) {
            heresySource = level.m_269111_().m_269264_();
        }

        // 标志：此攻击会攻击所有实体，包括持有者
        if (owner instanceof Player heroOwner) {
            // Other code can read this flag while the damage calls below are running; it is
            // cleared right after the loop.
            heroOwner.getPersistentData().m_128379_("HeroStrikeActive", true);
        }

        // 在10块内范围的伤害所有实体
        AABB explosionBox = new AABB(
                owner.m_20185_() - EXPLOSION_RADIUS, owner.m_20186_() - EXPLOSION_RADIUS, owner.m_20189_() - EXPLOSION_RADIUS,
                owner.m_20185_() + EXPLOSION_RADIUS, owner.m_20186_() + EXPLOSION_RADIUS, owner.m_20189_() + EXPLOSION_RADIUS
        );

        // The predicate accepts every living entity, and the box is centred on the wielder, so the
        // wielder can be in the list too.
        List<LivingEntity> nearbyEntities = level.m_6443_(LivingEntity.class, explosionBox, entity -> true);

        for (LivingEntity entity : nearbyEntities) {
            double dist = entity.m_20270_(owner);
            // The box is a cube, so this check trims its corners: an entity 10 blocks away on each
            // of the three axes (about 17.3 blocks overall) is skipped.
            if (dist <= EXPLOSION_RADIUS) {
                //伤害随着距离线性下降，边缘处减半
                float damageMultiplier = (float) (1.0 - (dist / EXPLOSION_RADIUS) * 0.5);
                entity.m_6469_(heresySource, EXPLOSION_DAMAGE * damageMultiplier);
            }
        }

        //清除标志
        if (owner instanceof Player heroOwner) {
            heroOwner.getPersistentData().m_128379_("HeroStrikeActive", false);
        }

        //不破坏方块的爆炸效果
        level.m_254849_(owner, owner.m_20185_(), owner.m_20186_() + 1, owner.m_20189_(),
                6.0f, Level.ExplosionInteraction.NONE);
    }

    public static boolean isAbilityUsed(ItemStack stack) {
        // A stack with no tag counts as unused.
        return stack.m_41782_() && stack.m_41783_().m_128471_("AbilityUsed");
    }

    public static void setAbilityUsed(ItemStack stack, boolean used) {
        // Being public and static, callers elsewhere can reset the strike by passing false.
        stack.m_41784_().m_128379_("AbilityUsed", used);
    }

    /**
     * Left empty, so the superclass's per-slot tick behaviour is replaced by nothing.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The superclass lines come first, then a blank line as a spacer before the ability
        // section.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237113_("Hero's Strike (Shift + Right Click)").m_130940_(ChatFormatting.GOLD));
        // Follows the same stack flag that the use handler checks, so the text flips as soon as
        // the strike is spent.
        if (isAbilityUsed(stack)) {
            tooltip.add(Component.m_237113_("  Used").m_130940_(ChatFormatting.RED));
        } else {
            tooltip.add(Component.m_237113_("  500,000 Heresy Damage | 10 Block Radius").m_130940_(ChatFormatting.DARK_RED));
            tooltip.add(Component.m_237113_("  One-time use. Damages all entities including the wielder.").m_130940_(ChatFormatting.GRAY));
        }
        // Shown in both states, after the used or unused lines.
        tooltip.add(Component.m_237113_("  Requires the Hero title to activate.").m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237113_("Indestructible").m_130940_(ChatFormatting.AQUA));
    }
}
