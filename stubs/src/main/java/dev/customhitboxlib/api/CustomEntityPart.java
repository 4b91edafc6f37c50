// Stand-in for CustomHitboxLib's dev.customhitboxlib.api.CustomEntityPart: not the real code; only what this project uses, with plain bodies.
package dev.customhitboxlib.api;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.entity.PartEntity;

public class CustomEntityPart extends PartEntity<LivingEntity> {
    private final String name;
    final float width;
    final float height;
    final PartPositioner positioner;
    final boolean pickable;
    final boolean pushable;
    final boolean collision;
    final boolean suffocate;

    public CustomEntityPart(LivingEntity owner, String name, float width, float height, PartPositioner positioner,
                            boolean pickable, boolean pushable, boolean collision, boolean suffocate) {
        super(owner);
        this.name = name;
        this.width = width;
        this.height = height;
        this.positioner = positioner;
        this.pickable = pickable;
        this.pushable = pushable;
        this.collision = collision;
        this.suffocate = suffocate;
    }

    @Override
    public Component m_7770_() {
        return Component.m_237113_(this.name);
    }
}
