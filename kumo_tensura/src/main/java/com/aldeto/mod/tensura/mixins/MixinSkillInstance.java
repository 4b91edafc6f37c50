package com.aldeto.mod.tensura.mixins;

import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.tensura.skill.impl.GreatSageSkill;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Mixin to apply Great Sage EXP multiplier when adding experience.
 * <p>
 * This mixin intercepts addExperience() and applies the multiplier.
 */
@Mixin(value = SkillInstance.class, remap = false)
public abstract class MixinSkillInstance
{
    /**
     * Apply Great Sage EXP multiplier when adding experience.
     * Uses @ModifyVariable to scale the experience argument before it is passed on.
     */
    @ModifyVariable(
            method = "addExperience(ILnet/minecraft/world/entity/player/Player;)I",
            remap = false,
            at = @At(value = "INVOKE", shift = At.Shift.BEFORE, target = "Lcom/aldeto/mod/core/skill/SkillInstance;addExperience(I)I"),
            argsOnly = true
    )
    private int applyGreatSageExpMultiplier(int exp, int expArg, Player player)
    {
        // The cast truncates toward zero. Example: 7 exp at a 1.15 multiplier is 8.05, which
        // becomes 8. A 1.0 multiplier passes the value through unchanged.
        return (int) (exp * GreatSageSkill.getExpMultiplier(player));
    }
}
