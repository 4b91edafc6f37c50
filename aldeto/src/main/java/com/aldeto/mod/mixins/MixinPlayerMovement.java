/*
 * Adds spider-race movement at the end of each Player tick. Inside a cobweb the player hangs in
 * place or sinks while sneaking. At a wall, or at a block found by a short probe ahead of the
 * feet, the player climbs, slides or hovers depending on the sign of f_20902_. The tick hook
 * checks the cobweb first, so web handling wins over wall climbing. Both modes reset f_19789_ and
 * set vertical velocity directly.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Player.class, priority = 1000)
public class MixinPlayerMovement {

    @Inject(method = "tick", at = @At("TAIL"))
    private void onTick(CallbackInfo ci) {
        Player player = (Player) (Object) this;
        // Returns while f_19794_ is set, before any spider data is fetched.
        if (player.f_19794_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Uninitialized data is treated like a non-spider race, so movement is left unchanged.
            boolean shouldSpider = data.isInitialized() && data.isSpiderRace();
            if (!shouldSpider) return;

            if (isInCobweb(player)) {
                enableCobwebClimbing(player);
                return;
            }

            // 再检测是否贴墙
            if (player.f_19862_) {
                enableWallClimbing(player, data);
            } else {
                // 也可以在贴墙前就检测到壁面，即预吸附
                Vec3 footPos = player.m_20182_().m_82520_(0, 0.2, 0);
                Vec3 lookVec = player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(0.5);
                BlockHitResult footHit = player.m_9236_().m_45547_(new ClipContext(
                        footPos,
                        footPos.m_82549_(lookVec),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                ));

                if (footHit.m_6662_() == HitResult.Type.BLOCK) {
                    // enableWallClimbing repeats this exact probe when f_19862_ is false. Keep the
                    // two probe definitions identical, or this branch could call it for a hit that
                    // it then rejects.
                    enableWallClimbing(player, data);
                }
            }
        });
    }

    /**
     * 判断玩家是否在蜘蛛网中
     */
    private boolean isInCobweb(Player player) {
        // Only the single block at m_20183_ is tested.
        BlockPos pos = player.m_20183_();
        return player.m_9236_().m_8055_(pos).m_60713_(Blocks.f_50033_);
    }

    /**
     * 在蜘蛛网中启用攀爬功能（按住 Shift 下降）
     */
    private void enableCobwebClimbing(Player player) {
        player.f_19789_ = 0f;
        Vec3 movement = player.m_20184_();
        boolean descend = player.m_6144_(); // 是否按住 Shift

        // Sneaking gives a steady -0.15 vertical speed; otherwise vertical speed is pinned to 0.
        // Horizontal motion is kept in both cases.
        if (descend) {
            player.m_20334_(movement.f_82479_, -0.15, movement.f_82481_);
        } else {
            player.m_20334_(movement.f_82479_, 0.0, movement.f_82481_);
        }
    }

    /**
     * 在墙上启用攀爬功能（支持在贴墙前就开始）
     */
    private void enableWallClimbing(Player player, PlayerSpiderData data) {
        Level level = player.m_9236_();
        // Decides wall contact on its own, so the result does not depend on how the caller chose
        // to call it.
        boolean isAgainstWall = player.f_19862_;

        // 如果没有直接碰撞，但可以检测到附近的墙，也允许攀爬
        if (!isAgainstWall) {
            Vec3 footPos = player.m_20182_().m_82520_(0, 0.2, 0);
            Vec3 lookVec = player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(0.5);
            BlockHitResult footHit = level.m_45547_(new ClipContext(
                    footPos,
                    footPos.m_82549_(lookVec),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player
            ));

            if (footHit.m_6662_() == HitResult.Type.BLOCK) {
                isAgainstWall = true;
            }
        }

        if (!isAgainstWall) return;

        player.f_19789_ = 0F;

        // Branches on the sign of f_20902_: positive climbs, negative slides, zero hovers.
        if (player.f_20902_ > 0) {
            // 根据视角调整攀爬速度
            double climbSpeed = 0.2; // 基础攀爬速度

            // 如果玩家在向上看，则增加攀爬速度
            if (player.m_20154_().f_82480_ > 0.1) {
                climbSpeed = 0.25;
            }

            Vec3 movement = player.m_20184_();
            player.m_20334_(movement.f_82479_, climbSpeed, movement.f_82481_);

            // 如果头顶上方留有空隙，给予一个轻微的向前推力以实现"攀爬上顶"的效果
            Vec3 headCheck = player.m_20299_(1.0F).m_82549_(player.m_20154_()
                    .m_82542_(1, 0, 1).m_82541_().m_82490_(0.3)); // 在玩家视线前方检测是否有方块
            // Tests the block 0.3 ahead of the m_20299_(1.0F) point along the scaled look vector.
            // The nudge below is applied after the climb speed is set, so it builds on that speed
            // instead of being overwritten.
            if (level.m_8055_(new BlockPos((int) Math.floor(headCheck.f_82479_), (int) Math.floor(headCheck.f_82480_), (int) Math.floor(headCheck.f_82481_))).m_60795_()) {
                // 如果头顶前方没有方块，给予向前的推力帮助攀爬上顶
                Vec3 forward = player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(0.05);
                player.m_20256_(player.m_20184_().m_82520_(forward.f_82479_, 0.05, forward.f_82481_));
            }
        }
        // 下滑
        else if (player.f_20902_ < 0) {
            Vec3 movement = player.m_20184_();
            // Only replaces downward or zero vertical motion, so a player still moving up keeps
            // that speed until it turns down.
            if (movement.f_82480_ <= 0) {
                player.m_20334_(movement.f_82479_, -0.15, movement.f_82481_);
            }
        }
        // 悬停防下坠
        else {
            // While m_20096_ is false, downward speed is capped at 0.05. For example, -0.3 becomes
            // -0.05, while 0.1 stays 0.1.
            if (!player.m_20096_()) {
                player.m_20334_(player.m_20184_().f_82479_,
                        Math.max(player.m_20184_().f_82480_, -0.05),
                        player.m_20184_().f_82481_);
            }
        }
    }
}
