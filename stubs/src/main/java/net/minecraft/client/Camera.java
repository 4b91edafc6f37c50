// Stand-in for Minecraft's net.minecraft.client.Camera: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;

    public Vec3 m_90583_() { return position; }
    public BlockPos m_90588_() { return blockPosition; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return rotation; }

    protected void m_90568_(double forward, double up, double right) { }
}
