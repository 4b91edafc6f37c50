/*
 * Listens on the mod bus for the two creature entities. During common setup it registers ground
 * spawn placement rules that use the no-leaves motion-blocking heightmap and each class's
 * checkSpawnRules. During attribute creation it supplies each type's attribute set, built from its
 * createAttributes() builder.
 */
package com.aldeto.mod.tensura;

import com.aldeto.mod.tensura.entity.Direwolf;
import com.aldeto.mod.tensura.entity.Slime;

import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * KumoAddon: Tensura 模组事件处理器
 * 处理实体生成规则等模组事件
 */
@Mod.EventBusSubscriber(modid = KumoAddonTensura.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
public class ModEventHandler {
    
    /**
     * 通用设置事件 - 注册实体生成规则
     */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Runs on the main thread after parallel setup. By this point registration has finished,
        // so SLIME.get() and DIREWOLF.get() resolve to the registered types.
        event.enqueueWork(() -> {
            // 注册粘液史莱姆的生成规则
            SpawnPlacements.m_21754_(
                KumoAddonTensura.SLIME.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Slime::checkSpawnRules
            );
            
            // 注册大狼的生成规则
            SpawnPlacements.m_21754_(
                KumoAddonTensura.DIREWOLF.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Direwolf::checkSpawnRules
            );
        });
    }
    
    /**
     * 属性创建事件 - 注册实体属性
     */
    @SubscribeEvent
    public static void onAttributeCreate(EntityAttributeCreationEvent event) {
        // 注册粘液史莱姆属性
        event.put(KumoAddonTensura.SLIME.get(), Slime.createAttributes().m_22265_());
        
        // 注册大狼属性
        event.put(KumoAddonTensura.DIREWOLF.get(), Direwolf.createAttributes().m_22265_());
    }
}
