/*
 * Exposes a setter for RangedAttribute's final maxValue field. @Mutable removes the final flag so
 * the cap can be changed at runtime.
 */
package com.aldeto.mod.mixins;

import net.minecraft.world.entity.ai.attributes.RangedAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedAttribute.class)
public interface RangedAttributeAccessor {
    @Accessor("maxValue")
    @Mutable
    void setMaxValue(double maxValue);
}
