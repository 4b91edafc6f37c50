// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LevelRenderer {
    private ClientLevel f_109465_;

    public static int m_109541_(Level level, BlockPos pos) { return LightTexture.m_109885_(15, 15); }

    public static void m_109646_(PoseStack poseStack, VertexConsumer buffer, AABB box, float r, float g, float b, float a) { }
}
