/*
 * Builds one surface rule that acts only where the m_189425_ condition holds. There it tries
 * GRASS_BLOCK under f_189375_ first and DIRT under f_189376_ second. Both state rules are built
 * once, in static fields.
 */
package com.aldeto.mod.core.worldgen;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;

public class ModSurfaceRules {
    private static final SurfaceRules.RuleSource DIRT = makeStateRule(Blocks.f_50493_);
    private static final SurfaceRules.RuleSource GRASS_BLOCK = makeStateRule(Blocks.f_50440_);

    public static SurfaceRules.RuleSource makeRules() {
        SurfaceRules.ConditionSource isAtSurface = SurfaceRules.m_189425_();
        return SurfaceRules.m_198272_(SurfaceRules.m_189394_(isAtSurface, SurfaceRules.m_198272_(SurfaceRules.m_189394_(SurfaceRules.f_189375_, GRASS_BLOCK), SurfaceRules.m_189394_(SurfaceRules.f_189376_, DIRT))));
    }

    private static SurfaceRules.RuleSource makeStateRule(Block block) {
        return SurfaceRules.m_189390_(block.m_49966_());
    }
}
