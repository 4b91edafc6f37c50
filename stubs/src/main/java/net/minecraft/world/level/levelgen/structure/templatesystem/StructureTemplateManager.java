// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
