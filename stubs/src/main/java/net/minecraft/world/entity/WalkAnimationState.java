// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed;
    private float position;

    public float m_267731_() {
        return this.speed;
    }

    public float m_267756_() {
        return this.position;
    }
}
