// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model.geom;

public class ModelPart {
    public boolean f_104207_ = true;
}
