// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean m_6898_(ItemStack stack) {
        return false;
    }
}
