// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.JumpGoal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.goal;

public abstract class JumpGoal extends Goal {
}
