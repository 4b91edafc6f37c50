/*
 * Ties Player behavior to the per-player spider data. The food cap that Player code reads from
 * MAX_FOOD becomes the evolution's value, eating is refused while evolving, and the pose is held
 * at sleeping, which also blocks jumping. Each hook looks the data up again through
 * SpiderCapability, so nothing is cached on the player. Absent or uninitialized data falls back to
 * a cap of 20.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 1000)
public abstract class MixinPlayer {

    /**
     * Shadowed accessor for the player's FoodData; both onInit and onCanEat read food through it.
     */
    @Shadow
    public abstract FoodData m_36324_();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        // Runs at constructor RETURN, so the food object already exists. Only a FoodData that also
        // implements IFoodData gets the back-reference to its player; any other is left alone.
        FoodData foodData = this.m_36324_();
        if (foodData instanceof IFoodData iFoodData) {
            iFoodData.aldeto$setPlayer((Player) (Object) this);
        }
    }


    /**
     * With "*" every method of Player is matched, so each read of FoodConstants.MAX_FOOD anywhere
     * in Player returns this player's cap instead of the constant.
     */
    @Redirect(
            method = "*", // 匹配所有方法
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/world/food/FoodConstants;MAX_FOOD:I",
                    opcode = Opcodes.GETSTATIC
            )
    )
    private int redirectMaxFoodConstant() {
        Player player = (Player) (Object) this;

        // Absent or uninitialized data yields 20. For example, initialized data whose
        // getMaxSPRed() is 30 turns every such read into 30.
        return SpiderCapability.getSpiderData(player)
                .map(data -> data.isInitialized() ? data.getMaxSPRed() : 20)
                .orElse(20);
    }

    /**
     * Replaces the whole result: unless the player is evolving, eating is allowed when ignoreHunger
     * is set or food is below the per-player cap, e.g. 25 of a 30 cap gives true.
     */
    @Inject(method = "canEat(Z)Z", at = @At("HEAD"), cancellable = true)
    public void onCanEat(boolean ignoreHunger, CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player) (Object) this;
        int currentFood = this.m_36324_().m_38702_();

        // Same cap rule as redirectMaxFoodConstant, computed directly because the MAX_FOOD
        // redirect does not cover this comparison.
        int maxFood = SpiderCapability.getSpiderData(player)
                .map(data -> data.isInitialized() ? data.getMaxSPRed() : 20)
                .orElse(20);

        // Evolving overrides ignoreHunger: when it is true the result is false even at 0 food with
        // ignoreHunger set.
        boolean evolving = SpiderCapability.getSpiderData(player).map(data -> data.isEvolving()).orElse(false);
        cir.setReturnValue(!evolving && (ignoreHunger || currentFood < maxFood));
    }

    /**
     * 当正在进化时禁用姿势更新
     */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void onUpdatePose(CallbackInfo ci) {
        Player player = (Player) (Object) this;

        // Cancelling at HEAD skips the whole vanilla pose update, so the SLEEPING pose set just
        // before stays in place every tick. Owning either nullification skill lets the vanilla
        // update run instead.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // 在进化过程中禁用所有姿势和动画更新
            if (data.isEvolving()) {
                // 检查是否已经获得了免疫技能
                boolean hasNullification = data.hasSkill("exhaustion_nullification") ||
                        data.hasSkill("status_condition_nullification");

                // 如果没有免疫技能，则禁用姿势更新
                if (!hasNullification) {
                    // 强制玩家保持睡眠姿势
                    player.m_20124_(Pose.SLEEPING);
                    ci.cancel();
                }
            }
        });
    }

    /**
     * 当正在进化时禁用跳跃动作
     */
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void onJumpFromGround(CallbackInfo ci) {
        // Reads no spider data itself. The SLEEPING pose forced by onUpdatePose, or whatever
        // m_5803_ reports, is what blocks the jump.
        Player player = (Player) (Object) this;

        // 如果玩家处于睡眠状态或睡眠姿势，禁用跳跃动作
        if (player.m_5803_() || player.m_20089_() == Pose.SLEEPING) {
            ci.cancel();
        }
    }

    /**
     * 当正在进化时禁止进食
     */
    @Inject(method = "canEat", at = @At("HEAD"), cancellable = true)
    private void onCanEatGlobal(boolean ignoreHunger, CallbackInfoReturnable<Boolean> cir) {
        // Can only force false; when the player is not evolving, the return value is left
        // untouched.
        Player player = (Player) (Object) this;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // 在进化过程中禁止进食
            if (data.isEvolving()) {
                cir.setReturnValue(false);
            }
        });
    }


}
