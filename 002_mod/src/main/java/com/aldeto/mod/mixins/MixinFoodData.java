/*
 * Replaces vanilla hunger so that the food cap follows the player's spider data rather than the
 * constant 20. Every int 20 in FoodData is swapped for aldeto$getMaxFood. Both eat paths cap food
 * at that maximum and record any excess through addFoodOverEaten. The vanilla tick is cancelled
 * and handed to StaminaManager, along with this object as IFoodData. The player reference needed
 * for all of this is captured on the first tick unless aldeto$setPlayer sets it earlier.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.StaminaManager;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FoodData.class, priority = 1000)
public abstract class MixinFoodData implements IFoodData {

    @Shadow private int f_38696_; // foodLevel
    @Shadow private float f_38697_; // saturationLevel
    @Shadow private float f_38698_; // exhaustionLevel
    @Shadow private int f_38699_;   // tickTimer

    /**
     * Set through aldeto$setPlayer or on the first tick. Until then it is null and the maximum
     * food stays at 20.
     */
    private Player aldeto$player;

    /**
     * These IFoodData accessors expose the shadowed timer, exhaustion and saturation fields, so
     * StaminaManager can drive hunger from outside the class.
     */
    @Override
    public void aldeto$setPlayer(Player player) {
        this.aldeto$player = player;
    }

    @Override
    public Player aldeto$getPlayer() {
        return this.aldeto$player;
    }

    @Override
    public int aldeto$getTickTimer() {
        return this.f_38699_;
    }

    @Override
    public void aldeto$setTickTimer(int ticks) {
        this.f_38699_ = ticks;
    }

    @Override
    public float aldeto$getExhaustionLevel() {
        return this.f_38698_;
    }

    @Override
    public void aldeto$setExhaustionLevel(float level) {
        this.f_38698_ = level;
    }

    @Override
    public void aldeto$setSaturationLevel(float level) {
        this.f_38697_ = level;
    }

    @Shadow public abstract void m_38707_(int nutrition, float saturationModifier);

    /**
     * Returns getMaxSPRed for an initialised spider player. It falls back to 20 when the player is
     * unset, the data is missing, or the data is uninitialised.
     */
    private int aldeto$getMaxFood() {
        if (this.aldeto$player != null) {
            return SpiderCapability.getSpiderData(this.aldeto$player).map(s -> {
                PlayerSpiderData d = (PlayerSpiderData) s;
                return d.isInitialized() ? d.getMaxSPRed() : 20;
            }).orElse(20);
        }
        return 20;
    }

    /**
     * This applies to every int literal 20 in every FoodData method, so any vanilla comparison
     * against 20 uses the current maximum. For example, a maximum of 30 makes a food level of 20
     * count as not full.
     */
    @ModifyConstant(method = "*", constant = @Constant(intValue = 20))
    private int modifyMaxFoodConstant(int original) {
        return aldeto$getMaxFood();
    }

    @ModifyConstant(method = "*", constant = @Constant(floatValue = 20.0f))
    private float modifyMaxSaturationConstant(float original) {
        // Saturation keeps the fixed cap of 20.0 whatever the food maximum is. This matches the
        // hard-coded cap in both eat hooks.
        return 20.0f;
    }

    @Inject(method = "eat(IF)V", at = @At("HEAD"), cancellable = true)
    public void onEatNutrition(int nutrition, float saturationModifier, CallbackInfo ci) {
        int max = aldeto$getMaxFood();

        int oldFoodLevel = this.f_38696_;
        // Worked example: with max 30, food 25 and nutrition 8, food becomes 30 and overEaten is
        // 25 + 8 - 30 = 3. Saturation gains nutrition × modifier × 2 and is capped at 20.
        this.f_38696_ = Math.min(this.f_38696_ + nutrition, max);
        this.f_38697_ = Math.min(this.f_38697_ + (float)nutrition * saturationModifier * 2.0F, 20.0F);

        // 检测溢出并累计
        int overEaten = Math.max(0, (oldFoodLevel + nutrition) - max);
        if (overEaten > 0 && this.aldeto$player != null) {
            SpiderCapability.getSpiderData(this.aldeto$player).ifPresent(data -> data.addFoodOverEaten(overEaten));
        }

        // Cancelling stops vanilla eat from adding the nutrition a second time with its own cap.
        ci.cancel();
    }

    @Inject(method = "eat(Lnet/minecraft/world/item/Item;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), cancellable = true)
    public void onEatItem(Item item, ItemStack stack, CallbackInfo ci) {
        // Only edible items with non-null food properties take this path. For all others the call
        // is not cancelled and vanilla eat runs.
        if (item.m_41472_()) {
            // aldeto$player may still be null here if no tick has run yet. Any excess eaten is
            // then not recorded.
            FoodProperties props = item.getFoodProperties(stack, this.aldeto$player);
            if (props != null) {
                int max = aldeto$getMaxFood();
                int nutrition = props.m_38744_();
                float saturationModifier = props.m_38745_();

                int oldFoodLevel = this.f_38696_;
                this.f_38696_ = Math.min(this.f_38696_ + nutrition, max);
                this.f_38697_ = Math.min(this.f_38697_ + (float)nutrition * saturationModifier * 2.0F, 20.0F);

                // 检测溢出并累计
                int overEaten = Math.max(0, (oldFoodLevel + nutrition) - max);
                if (overEaten > 0 && this.aldeto$player != null) {
                    SpiderCapability.getSpiderData(this.aldeto$player).ifPresent(data -> data.addFoodOverEaten(overEaten));
                }

                ci.cancel();
            }
        }
    }

    @Inject(method = "needsFood()Z", at = @At("HEAD"), cancellable = true)
    public void onNeedsFood(CallbackInfoReturnable<Boolean> cir) {
        int max = aldeto$getMaxFood();
        // Food is needed below the dynamic maximum, so a player at 20 with a maximum of 30 can
        // still eat.
        cir.setReturnValue(this.f_38696_ < max);
    }

    @Inject(method = "tick(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true)
    public void onTick(Player player, CallbackInfo ci) {
        // 同步 Player 引用
        if (this.aldeto$player == null) {
            // The first tick captures the player. Until then aldeto$getMaxFood returns 20.
            this.aldeto$player = player;
        }

        SpiderCapability.getSpiderData(player).ifPresent(s -> {
            StaminaManager.handleTickWithData(player, (FoodData)(Object)this, this, (PlayerSpiderData)s);
        });
        // The vanilla tick is cancelled even when no spider data exists. In that case no hunger
        // processing runs at all.
        ci.cancel();
    }
}
