/*
 * Lets a non-human spider-form player change pose wherever a box of their evolution's size fits,
 * and lets players who have f_19794_ set enter any pose. The box comes from BoundBoxRegistry when
 * the race model is rendered, and otherwise from the pose dimensions scaled by SizeHandler.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntitySize {

    @Shadow public Level f_19853_;
    @Shadow protected EntityDimensions f_19815_;

    @Shadow public abstract EntityDimensions m_6972_(Pose pose);
    @Shadow public abstract double m_20185_();
    @Shadow public abstract double m_20186_();
    @Shadow public abstract double m_20189_();

    @Inject(method = "canEnterPose", at = @At("HEAD"), cancellable = true)
    public void onCanEnterPose(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;

        // 如果处于无物理碰撞模式（穿墙状态），姿态转换状态不能被卡住
        if (self.f_19794_) {
            // MixinEntityNoPhysics sets f_19794_ each tick while dimensional_maneuvering is
            // enabled, so a player passing through blocks is never refused a pose change.
            cir.setReturnValue(true);
            return;
        }

        // Non-players, and players whose spider data is missing, uninitialised, in human form or
        // of the human race, get no return value here, so the vanilla pose check runs.
        if (!(self instanceof Player)) return;
        Player player = (Player) self;

        SpiderCapability.getSpiderData(player).ifPresent(s -> {
            PlayerSpiderData data = (PlayerSpiderData) s;
            if (!data.isInitialized()) return;

            // 人形态或人族不做处理
            if (data.isHumanForm()) return;
            if (data.isHumanRace()) return;

            // 以当前尺寸检测碰撞，无碰撞时允许进入该姿态
            EntityDimensions dims = data.isRenderRaceModel()
                    ? com.aldeto.mod.core.evolution.BoundBoxRegistry.getAABBForEvolution(data.getCurrentEvolution())
                    : m_6972_(pose).m_20388_(com.aldeto.mod.core.evolution.SizeHandler.getScaleForEvolution(data.getCurrentEvolution()));
            // The box uses the requested pose's dimensions, sized as SizeHandler sizes them, centred
            // on the position. A width of 0.6 gives a half-width of 0.3, spanning x±0.3.
            float halfWidth = dims.f_20377_ / 2.0F;
            AABB targetBox = new AABB(this.m_20185_() - halfWidth, this.m_20186_(), this.m_20189_() - halfWidth, this.m_20185_() + halfWidth, this.m_20186_() + dims.f_20378_, this.m_20189_() + halfWidth);

            // The box is grown by 1.0E-7 on each side before m_45756_ is asked. Only a true result
            // forces entry. Otherwise no value is set and the vanilla check still decides.
            if (this.f_19853_.m_45756_(player, targetBox.m_82406_(1.0E-7D))) {
                cir.setReturnValue(true);
            }
        });
    }
}
