/*
 * Lets mouse turning drive a separate camera pitch and yaw, stored on each Entity, while
 * ClairvoyanceXrayHandler reports overlook as active. For a locally controlled Player, turn() is
 * cancelled and the scaled deltas go into the fields instead; the first such call seeds them from
 * the player's own angles. Leaving overlook or losing local control clears the seed flag, so the
 * next session starts again from wherever the player is facing. The FreelookCameraEntity methods
 * read and overwrite the two angles.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.client.ClairvoyanceXrayHandler;
import com.aldeto.mod.client.FreelookCameraEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * turn() 方法的 Mixin，支持 Freelook
 * 
 * 当俯瞰（overlook）激活时，鼠标转动不再修改玩家视角，
 * 而是重定向到独立的摄像机视角（pitch/yaw）
 */
@Mixin(Entity.class)
public class MixinEntityFreelook implements FreelookCameraEntity {
    
    /**
     * The camera angles are kept apart from the entity's own rotation and hold meaningful values
     * only after the seed flag is set.
     */
    @Unique
    private float freelook$cameraPitch;
    
    @Unique
    private float freelook$cameraYaw;
    
    /**
     * Stays false until the first overlook turn copies the player's rotation, and is reset
     * whenever a turn arrives while overlook is off or the player is not locally controlled.
     */
    @Unique
    private boolean freelook$initialized = false;
    
    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void aldeto$redirectTurn(double pYaw, double pPitch, CallbackInfo ci) {
        // 只处理玩家实体且 freelook 激活时
        if (!((Object) this instanceof Player player)) return;
        if (!ClairvoyanceXrayHandler.isOverlookActive()) {
            if (freelook$initialized) {
                freelook$initialized = false;
            }
            return;
        }
        
        // 只处理由本地控制的玩家
        if (!player.m_7578_()) {
            if (freelook$initialized) {
                freelook$initialized = false;
            }
            return;
        }
        
        // 计算视角变化
        final double SENSITIVITY = 0.15D;
        // Example: a raw yaw delta of 20 moves the camera yaw by 3.0.
        double deltaX = pYaw * SENSITIVITY;
        double deltaY = pPitch * SENSITIVITY;
        
        // 初始化摄像机视角（如果是第一次）
        if (!freelook$initialized) {
            // 使用实体当前视角作为初始值
            freelook$cameraPitch = player.m_146909_();
            freelook$cameraYaw = player.m_146908_();
            freelook$initialized = true;
        }
        
        // 更新摄像机视角（而不是实体视角）
        freelook$cameraPitch = Mth.m_14036_(
            freelook$cameraPitch + (float) deltaY, 
            -90.0F, 
            90.0F);
        // Pitch is clamped to [-90, 90], but yaw is left unbounded and can keep growing with
        // continued turning.
        freelook$cameraYaw += (float) deltaX;
        
        // 取消原始的视角更新，防止修改实体视角
        ci.cancel();
    }
    
    @Unique
    @Override
    public float freelook$getCameraPitch() {
        return freelook$cameraPitch;
    }
    
    @Unique
    @Override
    public float freelook$getCameraYaw() {
        return freelook$cameraYaw;
    }
    
    @Unique
    @Override
    public void freelook$setCameraPitch(float pitch) {
        this.freelook$cameraPitch = pitch;
    }
    
    @Unique
    @Override
    public void freelook$setCameraYaw(float yaw) {
        this.freelook$cameraYaw = yaw;
    }
}
