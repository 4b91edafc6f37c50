// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionUtils: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

/** Keeps the potion of a stack in its tag under "Potion" (by the potion's name). */
public class PotionUtils {
    public static Potion m_43579_(ItemStack stack) {
        if (stack.m_41783_() == null || !stack.m_41783_().m_128441_("Potion")) {
            return Potions.f_43598_;
        }
        String name = stack.m_41783_().m_128461_("Potion");
        return Potions.f_43599_.toString().equals(name) ? Potions.f_43599_ : Potions.f_43598_;
    }

    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", potion.toString());
        return stack;
    }
}
