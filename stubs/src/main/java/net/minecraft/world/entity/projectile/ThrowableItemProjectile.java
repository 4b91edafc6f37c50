// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableItemProjectile: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        this.m_6034_(x, y, z);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_(), level);
        this.m_5602_(shooter);
    }

    protected Item m_7881_() {
        return null;
    }

    public void m_37446_(ItemStack stack) {
        this.item = stack.m_41777_();
    }

    /**
     * Minecraft falls back to a stack of the default item when none is set; this stub gives the
     * empty stack instead.
     */
    public ItemStack m_7846_() {
        return this.item;
    }

    protected float m_7139_() {
        return 0.03F;
    }
}
