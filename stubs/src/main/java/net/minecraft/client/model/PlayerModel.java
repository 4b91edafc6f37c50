// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103376_ = new ModelPart();
    public final ModelPart f_103377_ = new ModelPart();

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        f_103376_.f_104207_ = visible;
        f_103377_.f_104207_ = visible;
    }
}
