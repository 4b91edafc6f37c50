/*
 * Sets up the mod when Forge constructs it: the constructor subscribes an empty common-setup
 * handler and six FtbQuestsEventForwarder handlers to the global Forge event bus, then gives each
 * of six quest task types a display name. Nothing else runs later, so all wiring happens once,
 * inside the constructor.
 */
package com.aldeto.mod.compat.ftbquests;

import com.aldeto.mod.compat.ftbquests.events.FtbQuestsEventForwarder;
import com.aldeto.mod.compat.ftbquests.tasks.EvolutionTask;
import com.aldeto.mod.compat.ftbquests.tasks.LevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillBuyTask;
import com.aldeto.mod.compat.ftbquests.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.ftbquests.tasks.TitleAcquireTask;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod(AldetoFtbQuestsCompat.MOD_ID)
public class AldetoFtbQuestsCompat {
    public static final String MOD_ID = "kumocompat_ftbquests";

    public AldetoFtbQuestsCompat() {
        // MinecraftForge.EVENT_BUS is the game-wide bus; addListener works out which event each
        // handler receives from that handler's parameter type.
        IEventBus modEventBus = MinecraftForge.EVENT_BUS;
        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(FtbQuestsEventForwarder::onEvolution);
        modEventBus.addListener(FtbQuestsEventForwarder::onLevelUp);
        modEventBus.addListener(FtbQuestsEventForwarder::onSkillAcquired);
        modEventBus.addListener(FtbQuestsEventForwarder::onSkillBought);
        modEventBus.addListener(FtbQuestsEventForwarder::onSkillLevelUp);
        modEventBus.addListener(FtbQuestsEventForwarder::onTitleAcquired);
        // Runs after the listeners are added but still inside the constructor, so every task type
        // already has its name before any later lifecycle event fires.
        registerTaskTypes();
    }

    private void registerTaskTypes() {
        // TYPE is a static field, so the name set here is shared by every task of that kind; each
        // key is the task.kumocompat_ftbquests prefix plus the task's suffix.
        EvolutionTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.evolution"));
        LevelUpTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.level_up"));
        SkillAcquireTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.skill_acquire"));
        SkillBuyTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.skill_buy"));
        SkillLevelUpTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.skill_level_up"));
        TitleAcquireTask.TYPE.setDisplayName(Component.m_237115_("task.kumocompat_ftbquests.title_acquire"));
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
    }
}
