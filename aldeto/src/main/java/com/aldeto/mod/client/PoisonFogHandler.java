/*
 * Changes what the camera shows inside a PoisonFluidBlock: it suppresses the water screen overlay,
 * tints the fog dark green and pulls the fog in to 3.5 blocks. The three handlers work
 * independently, and each tests the block at its own position. The overlay check uses the player's
 * coordinates, while both fog handlers use the camera's block position, so with a detached camera
 * they can disagree.
 */
package com.aldeto.mod.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 毒雾流体的摄像机环境渲染处理器。
 *
 * <p>通过 {@link ViewportEvent} 处理视野渲染：
 * <ul>
 *   <li>{@link ViewportEvent.ComputeFogColor}：将雾颜色替换为深绿色</li>
 *   <li>{@link ViewportEvent.RenderFog}：将视距压缩至 3.5 格，产生浓雾效果</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PoisonFogHandler {

    /**
     * 隐藏摄像机方块覆盖效果（如水下时看见的蓝色滤镜）。
     * 只有在头部位于 {@code PoisonFluidBlock} 内部时才生效。
     */
    @SubscribeEvent
    public static void onRenderClientOverlay(RenderBlockScreenEffectEvent event) {
        // 从 event 获取玩家
        net.minecraft.world.entity.player.Player player = event.getPlayer();
        // With no player there is no position to test, so the overlay is left alone.
        if (player == null) {
            return;
        }

        // 检测头部方块是否是毒雾流体
        net.minecraft.core.BlockPos headPos = net.minecraft.core.BlockPos.m_274561_(player.m_20185_(), player.m_20188_(), player.m_20189_());
        net.minecraft.world.level.block.state.BlockState state = player.m_9236_().m_8055_(headPos);

        if (state.m_60734_() instanceof com.aldeto.mod.core.block.PoisonFluidBlock) {
            // 只取消 WATER 类型的覆盖
            if (event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.WATER) {
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onRenderFogColor(ViewportEvent.ComputeFogColor event) {
        var camera = event.getCamera();
        net.minecraft.core.BlockPos headPos = camera.m_90588_();
        net.minecraft.world.level.Level level = net.minecraft.client.Minecraft.m_91087_().f_91073_;

        if (level != null) {
            var state = level.m_8055_(headPos);
            // Outside the fluid, or with no level loaded, the fog colour in the event is left
            // unchanged.
            if (state.m_60734_() instanceof com.aldeto.mod.core.block.PoisonFluidBlock) {
                event.setRed(0.12F);
                event.setGreen(0.45F);
                event.setBlue(0.15F);
            }
        }

    }

    @SubscribeEvent
    public static void onRenderFogDensity(ViewportEvent.RenderFog event) {
        var camera = event.getCamera();
        net.minecraft.core.BlockPos headPos = camera.m_90588_();
        net.minecraft.world.level.Level level = net.minecraft.client.Minecraft.m_91087_().f_91073_;

        if (level != null) {
            var state = level.m_8055_(headPos);
            if (state.m_60734_() instanceof com.aldeto.mod.core.block.PoisonFluidBlock) {
                event.setNearPlaneDistance(0.0F);
                event.setFarPlaneDistance(3.5F);
                // Cancelling the event is what makes Forge apply the near and far distances set
                // above; without it the normal fog range would be used.
                event.setCanceled(true);
            }
        }
    }
}
