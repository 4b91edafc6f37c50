/*
 * Defines an unbreakable, GeckoLib-animated sword with fixed main-hand attributes and a single-use
 * area strike. The strike starts in the use handler, which checks the stack's AbilityUsed flag and
 * then the player's Hero title. It then marks the stack used and runs the damage pass, which flags
 * the player's persistent data while it hurts every living entity within the radius. The
 * AbilityUsed flag lives on the stack, so the charge travels with that stack. The tooltip reads
 * the same flag to show whether the strike is spent.
 */
package com.aldeto.mod.core.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.aldeto.mod.client.renderer.item.HeroSwordRenderer;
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

public class HeroSwordItem extends SwordItem implements GeoItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final double ATTACK_DAMAGE = 300.0;
    private static final float ATTACK_SPEED = -1.0f;
    /**
     * Full damage at the wielder's position. The tooltip repeats this figure and the radius as
     * literal text, so changing either constant leaves the tooltip out of date.
     */
    private static final float EXPLOSION_DAMAGE = 500000.0f;
    /**
     * Serves as half the side of the cubic search box and also as the distance cutoff inside the
     * loop.
     */
    private static final float EXPLOSION_RADIUS = 30.0f;

    public HeroSwordItem(Item.Properties props) {
        // Zero damage and speed go to the superclass because the attribute override supplies the
        // real values. setNoRepair is applied to the properties before they reach the superclass.
        super(Tiers.NETHERITE, 0, 0.0f, props.setNoRepair());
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
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        builder.put(Attributes.f_22281_, new AttributeModifier(
                f_41374_, "Weapon modifier", ATTACK_DAMAGE, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(
                f_41375_, "Weapon modifier", ATTACK_SPEED, AttributeModifier.Operation.ADDITION));
        return builder.build();
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Returning false keeps the stack from taking durability damage. Together with
        // setNoRepair, this backs the Indestructible tooltip line.
        return false;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Only this branch acts. Otherwise the final return hands back the stack with no effect.
        if (player.m_6144_()) {
            // All checks and effects run only where m_5776_ is false. The other side skips
            // straight to the return below.
            if (!level.m_5776_()) {
                // Checked before the title, so a spent sword reports that it is used even to a
                // player who lacks the title.
                if (isAbilityUsed(stack)) {
                    player.m_5661_(Component.m_237113_("The Hero's Strike has already been used.")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResultHolder.m_19100_(stack);
                }

                // A missing capability counts as having no title.
                boolean hasHeroTitle = SpiderCapability.getSpiderData(player)
                        .map(data -> data.hasTitle("Hero"))
                        .orElse(false);
                if (!hasHeroTitle) {
                    player.m_5661_(Component.m_237113_("Only a Hero can wield this power.")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResultHolder.m_19100_(stack);
                }

                // Marked before the damage pass, so the charge is spent even if that pass kills
                // the wielder.
                setAbilityUsed(stack, true);
                performHeresyExplosion(level, player);

                player.m_5661_(Component.m_237113_("HERO'S STRIKE UNLEASHED!")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);

                level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.5f);
            }
            // Reached on both sides whenever the sneak branch is taken, including after a
            // successful strike.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    private void performHeresyExplosion(Level level, LivingEntity owner) {
        // When this lookup returns null, a source obtained from the level is used instead.
        DamageSource heresySource = DamageTypeRegistry.fromElement(
                DamageElement.HERESY, owner, null);
        if (heresySource == null) {
            heresySource = level.m_269111_().m_269264_();
        }

        // Flag the owner while the strike's damage pass runs.
        if (owner instanceof Player heroOwner) {
            heroOwner.getPersistentData().m_128379_("HeroStrikeActive", true);
        }

        // A cube of side 60 centred on the owner. Its corners reach past the radius, and the
        // distance check below trims the area back to a sphere.
        AABB explosionBox = new AABB(
                owner.m_20185_() - EXPLOSION_RADIUS, owner.m_20186_() - EXPLOSION_RADIUS, owner.m_20189_() - EXPLOSION_RADIUS,
                owner.m_20185_() + EXPLOSION_RADIUS, owner.m_20186_() + EXPLOSION_RADIUS, owner.m_20189_() + EXPLOSION_RADIUS
        );

        // Damage every living entity in range, the wielder included. Damage
        // falls off linearly to half at the edge of the radius.
        List<LivingEntity> nearbyEntities = level.m_6443_(LivingEntity.class, explosionBox,
                entity -> true);

        for (LivingEntity entity : nearbyEntities) {
            // Distance from the owner, so the owner itself is at 0 and takes full damage.
            double dist = entity.m_20270_(owner);

            if (dist <= EXPLOSION_RADIUS) {
                // Worked values: at 0 blocks the multiplier is 1.0, giving 500,000. At 15 blocks
                // it is 1 - 0.5 * 0.5 = 0.75, giving 375,000. At 30 blocks it is 0.5, giving
                // 250,000.
                float damageMultiplier = (float) (1.0 - dist / EXPLOSION_RADIUS * 0.5);
                entity.m_6469_(heresySource, EXPLOSION_DAMAGE * damageMultiplier);
            }
        }

        // Clear the flag once the damage pass is done.
        if (owner instanceof Player heroOwner) {
            heroOwner.getPersistentData().m_128379_("HeroStrikeActive", false);
        }

        // Runs after the flag is cleared, offset one block up from the owner, with power 6.0 and
        // ExplosionInteraction.NONE. Any damage it deals falls outside the flagged window.
        level.m_254849_(owner, owner.m_20185_(), owner.m_20186_() + 1.0, owner.m_20189_(),
                6.0f, Level.ExplosionInteraction.NONE);
    }

    public static boolean isAbilityUsed(ItemStack stack) {
        // A stack with no tag reads as unused, so fresh stacks start with the strike available.
        return stack.m_41782_() && stack.m_41783_().m_128471_("AbilityUsed");
    }

    public static void setAbilityUsed(ItemStack stack, boolean used) {
        // Creates the tag if needed. Passing false restores the charge.
        stack.m_41784_().m_128379_("AbilityUsed", used);
    }

    @Override    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Nothing happens while held.
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237113_("Hero's Strike (Shift + Right Click)")
                .m_130940_(ChatFormatting.GOLD));
        // Reads the same flag as the use handler, so the damage and radius lines disappear once
        // the strike is spent.
        if (isAbilityUsed(stack)) {
            tooltip.add(Component.m_237113_("  Used")
                    .m_130940_(ChatFormatting.RED));
        } else {
            tooltip.add(Component.m_237113_("  500,000 Heresy Damage | 30 Block Radius")
                    .m_130940_(ChatFormatting.DARK_RED));
            tooltip.add(Component.m_237113_("  One-time use. Damages all entities including the wielder.")
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237113_("  Requires the Hero title to activate.")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237113_(""));
        tooltip.add(Component.m_237113_("Indestructible")
                .m_130940_(ChatFormatting.AQUA));
    }
}
