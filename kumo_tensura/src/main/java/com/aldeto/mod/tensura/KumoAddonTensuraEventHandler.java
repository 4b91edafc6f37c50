/*
 * On the mod bus's common setup event, queues work that marks great_sage and predator as default
 * reincarnation skills and then registers four skill instances with the core SkillManager. The
 * class holds no state; everything happens once, during setup.
 */
package com.aldeto.mod.tensura;

import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.tensura.skill.impl.CoercionSkill;
import com.aldeto.mod.tensura.skill.impl.GreatSageSkill;
import com.aldeto.mod.tensura.skill.impl.PredatorSkill;
import com.aldeto.mod.tensura.skill.impl.WaterBladeSkill;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * KumoAddon: Tensura 事件处理器
 */
public class KumoAddonTensuraEventHandler {

    /**
     * MOD 总线事件处理
     */
    @Mod.EventBusSubscriber(modid = KumoAddonTensura.MOD_ID, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static class ModBusEvents {

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // enqueueWork defers the lambda to the main thread after the parallel setup phase,
            // instead of running it on a setup worker thread.
            event.enqueueWork(() -> {
                // Only great_sage and predator receive this marking; the water blade and coercion
                // skills are registered below without it.
                com.aldeto.mod.core.skill.SkillBanConfig.addDefaultReincarnationSkill("great_sage");
                com.aldeto.mod.core.skill.SkillBanConfig.addDefaultReincarnationSkill("predator");
                
                // Each call hands SkillManager a freshly constructed instance of one skill class.
                SkillManager.register(new GreatSageSkill());
                SkillManager.register(new PredatorSkill());
                SkillManager.register(new WaterBladeSkill());
                SkillManager.register(new CoercionSkill());
            });
        }
    }
}
