package com.aldeto.mod.mixins;

import com.aldeto.mod.core.entity.AldetoMob;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pathfinding is changed only for AldetoMob instances; every other mob keeps vanilla path types.
 */
@Mixin(WalkNodeEvaluator.class)
public class MixinLavaPathfinding {
    // Mobs that can swim and are immune to heat path through lava as if it were water
    @Inject(
        method = "getBlockPathType(Lnet/minecraft/world/level/BlockGetter;IIILnet/minecraft/world/entity/Mob;)Lnet/minecraft/world/level/pathfinder/BlockPathTypes;",
        at = @At("HEAD"),
        cancellable = true
    )
    private void aldeto$lavaAsWater(BlockGetter level, int x, int y, int z, Mob mob,
                                       CallbackInfoReturnable<BlockPathTypes> cir) {
        if (mob instanceof AldetoMob kumoMob) {
            Map<String, Integer> skills = kumoMob.getMobSkills();
            // Only key presence counts here, so a stored level of 0 still enables this.
            if (skills != null && skills.containsKey("heat_nullification")
                    && (skills.containsKey("swim") || skills.containsKey("high_speed_swimming"))) {
                FluidState fluid = level.m_8055_(new BlockPos(x, y, z)).m_60819_();
                // Only nodes whose fluid type is Fluids.f_76195_ or Fluids.f_76194_ are relabelled;
                // the block there is not otherwise checked.
                if (fluid.m_76152_() == Fluids.f_76195_ || fluid.m_76152_() == Fluids.f_76194_) {
                    // Reporting WATER lets the pathfinder route the mob through these nodes the
                    // way it routes through water.
                    cir.setReturnValue(BlockPathTypes.WATER);
                }
            }
        }
    }
}
