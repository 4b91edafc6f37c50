package com.aldeto.mod.data;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;

/**
 * 魔法工具类
 * The magical pickaxe, axe, shovel and hoe of each magical tier; the sword is MagicalSwordItem.
 * Arguments are tier, attack damage, attack speed and properties, as for MagicalSwordItem.
 */
public class MagicalToolItem {

    public static class MagicalPickaxeItem extends PickaxeItem {
        public MagicalPickaxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties props) {
            super(tier, attackDamage, attackSpeed, props);
        }
    }

    public static class MagicalAxeItem extends AxeItem {
        public MagicalAxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties props) {
            super(tier, attackDamage, attackSpeed, props);
        }
    }

    public static class MagicalShovelItem extends ShovelItem {
        public MagicalShovelItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties props) {
            super(tier, attackDamage, attackSpeed, props);
        }
    }

    public static class MagicalHoeItem extends HoeItem {
        public MagicalHoeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties props) {
            super(tier, attackDamage, attackSpeed, props);
        }
    }
}
