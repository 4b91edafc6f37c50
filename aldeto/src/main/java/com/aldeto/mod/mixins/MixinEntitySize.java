package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.SizeHandler;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class MixinEntitySize {

    @Shadow public Level f_19853_; // public: level
    @Shadow protected EntityDimensions f_19815_; // protected: dimensions
    @Shadow protected float f_19793_; // protected: maxUpStep

    @Shadow public abstract EntityDimensions m_6972_(Pose pose); // public: getDimensions
    @Shadow public abstract double m_20185_(); // public: getX
    @Shadow public abstract double m_20186_(); // public: getY
    @Shadow public abstract double m_20189_(); // public: getZ

    /**
     * 修复玩家缩小时的阶高(攀爬高度)
     * 原理：计算当前体型与默认体型的比例，直接缩放原版记录的阶高参数
     */

    @Inject(method = "refreshDimensions", at = @At("RETURN"))
    private void aldeto$scaleStepHeight(CallbackInfo ci) {
        // The mixin class is not an Entity at compile time, so `this` is cast through Object to
        // reach the real instance.
        Entity self = (Entity) (Object) this;

        // Only living entities carry attributes, so other entities keep their step height
        // unchanged.
        if (!(self instanceof LivingEntity living)) return;

        // 获取当前体型
        float currentHeight = this.f_19815_.f_20378_;

        // 获取原版默认体型
        EntityDimensions defaultDims = self.m_6095_().m_20680_();
        float vanillaHeight = defaultDims.f_20378_;
        float vanillaStep = this.f_19793_; // maxUpStep

        // Guards the ratio below against dividing by a zero or negative default height.
        if (vanillaHeight <= 0 || vanillaStep <= 0) return;

        // 计算直接缩放比例
        float scaledStep = currentHeight * (vanillaStep / vanillaHeight);

        // 计算差值
        AttributeInstance stepAttr = living.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (stepAttr != null) {
            // Only the difference from the base step is added, and it may be negative. With a
            // default height of 1.8 and a step of 0.6, a current height of 3.6 gives 1.2, which
            // adds 0.6. A current height of 0.9 gives 0.3, which adds -0.3.
            stepAttr.m_22100_(scaledStep - vanillaStep);
        }
    }

    /**
     * 修复体型缩小时玩家无法站立/通过狭窄空间的问题
     * 原理：用当前尺寸构造碰撞箱（略微收缩）检测空间是否足够。
     */
    @Inject(method = "canEnterPose", at = @At("HEAD"), cancellable = true)
    public void onCanEnterPose(Pose pose, CallbackInfoReturnable<Boolean> cir) {
        // 检查自身是否不遵循规则(原版代码)
        Entity self = (Entity)(Object)this;
        // When this flag is set, every pose is allowed, the same way vanilla behaves.
        if(self.f_19794_)
        {
            cir.setReturnValue(true);
            return;
        }

        if (self instanceof Player player)
        {
            // Players with no data, with uninitialized data, or in human form, human race or
            // vampire race fall through to the vanilla check. Only a free box forces true; a
            // blocked box also lets vanilla decide.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if(!data.isInitialized())
                    return;
                if (data.isHumanForm() || data.isHumanRace() || data.isVampireRace())
                    return;
                // 获取尺寸、位置
                EntityDimensions dims = data.isRenderRaceModel()
                        ? BoundBoxRegistry.getAABBForEvolution(data.getCurrentEvolution())
                        : m_6972_(pose).m_20388_(SizeHandler.getScaleForEvolution(data.getCurrentEvolution()));
                // The box uses the dimensions of the requested pose, sized as SizeHandler sizes
                // them. It is shrunk by 1e-7 so faces that only touch do not count as a collision.
                float halfWidth = dims.f_20377_ / 2.0f;
                // 创建 AABB
                AABB boundingBox = new AABB(
                        m_20185_() - halfWidth,
                        m_20186_(),
                        m_20189_() - halfWidth,
                        m_20185_() + halfWidth,
                        m_20186_() + dims.f_20378_,
                        m_20189_() + halfWidth
                );
                // 检查空间
                if (this.f_19853_.m_45756_(player, boundingBox.m_82406_(1.0E-7D)))
                    cir.setReturnValue(true);
            });
        }
    }
}
