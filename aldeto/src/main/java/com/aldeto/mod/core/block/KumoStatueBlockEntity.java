/*
 * Block entity for the statue that plugs into GeckoLib. It holds one animation instance cache,
 * created with the entity and returned to the library on request. It registers no animation
 * controllers, so no animation is set up for it.
 */
package com.aldeto.mod.core.block;

import com.aldeto.mod.data.BlockEntityRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class KumoStatueBlockEntity extends BlockEntity implements GeoBlockEntity {

    // GeckoLib 애니메이션 인스턴스 캐시
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public KumoStatueBlockEntity(BlockPos pos, BlockState blockState) {
        // BlockEntityRegistry에서 등록한 타입을 연결해야 합니다.
        super(BlockEntityRegistry.KUMO_STATUE.get(), pos, blockState);
    }

    /**
     * The registrar is left empty, so no controller is added for this entity.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 애니메이션 컨트롤러를 등록하지 않습니다.
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // The same cache is returned on every call, since it is created only once per entity.
        return this.cache;
    }
}
