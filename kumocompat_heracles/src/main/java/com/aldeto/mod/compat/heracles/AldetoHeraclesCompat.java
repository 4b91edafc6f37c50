/*
 * Forge entry point that wires this mod into the Heracles quest system. The constructor subscribes
 * the setup and server listeners, hooks twelve HeraclesEventForwarder handlers onto the Forge game
 * bus and registers six custom quest task types with QuestTasks. Client setup then queues
 * AldetoHeraclesClient.init for the widget, formatter and editor side. Just before the server
 * starts, quests are loaded from the Heracles config path when one is set.
 */
package com.aldeto.mod.compat.heracles;

import com.aldeto.mod.compat.heracles.client.AldetoHeraclesClient;
import com.aldeto.mod.compat.heracles.events.HeraclesEventForwarder;
import com.aldeto.mod.compat.heracles.tasks.EvolutionTask;
import com.aldeto.mod.compat.heracles.tasks.LevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.SkillAcquireTask;
import com.aldeto.mod.compat.heracles.tasks.SkillBuyTask;
import com.aldeto.mod.compat.heracles.tasks.SkillLevelUpTask;
import com.aldeto.mod.compat.heracles.tasks.TitleAcquireTask;

import earth.terrarium.heracles.Heracles;
import earth.terrarium.heracles.api.tasks.QuestTasks;
import earth.terrarium.heracles.common.handlers.quests.QuestHandler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(AldetoHeraclesCompat.MOD_ID)
public class AldetoHeraclesCompat {

    public static final String MOD_ID = "kumocompat_heracles";

    public AldetoHeraclesCompat() {
        // Setup events are posted on the mod bus, while server and gameplay events are posted on
        // the Forge bus. A listener added to the wrong bus is never called.
        IEventBus forgeBus = MinecraftForge.EVENT_BUS;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        modBus.addListener(this::onCommonSetup);
        forgeBus.addListener(this::onServerStarting);
        modBus.addListener(this::onClientSetup);

        // Event forwarders
        forgeBus.addListener(HeraclesEventForwarder::onPreLevelUp);
        forgeBus.addListener(HeraclesEventForwarder::onPreSkillAcquired);
        forgeBus.addListener(HeraclesEventForwarder::onPreSkillLevelUp);
        forgeBus.addListener(HeraclesEventForwarder::onPreTitleAcquired);
        forgeBus.addListener(HeraclesEventForwarder::onPreEvolution);
        forgeBus.addListener(HeraclesEventForwarder::onPreSkillBought);
        forgeBus.addListener(HeraclesEventForwarder::onLevelUp);
        forgeBus.addListener(HeraclesEventForwarder::onSkillAcquired);
        forgeBus.addListener(HeraclesEventForwarder::onSkillLevelUp);
        forgeBus.addListener(HeraclesEventForwarder::onTitleAcquired);
        forgeBus.addListener(HeraclesEventForwarder::onEvolution);
        forgeBus.addListener(HeraclesEventForwarder::onSkillBought);

        // Register quest task types
        registerTaskTypes();
    }

    /**
     * Each TYPE goes in once; the client classes use the same constants as keys for widgets,
     * formatters and settings.
     */
    private void registerTaskTypes() {
        QuestTasks.register(LevelUpTask.TYPE);
        QuestTasks.register(SkillAcquireTask.TYPE);
        QuestTasks.register(SkillLevelUpTask.TYPE);
        QuestTasks.register(TitleAcquireTask.TYPE);
        QuestTasks.register(EvolutionTask.TYPE);
        QuestTasks.register(SkillBuyTask.TYPE);
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // Nothing to do
    }

    private void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers init so that it runs on the main thread instead of on the parallel
        // setup worker.
        event.enqueueWork(AldetoHeraclesClient::init);
    }

    private void onServerStarting(ServerAboutToStartEvent event) {
        // When Heracles reports no config path, the quest load is skipped and no quests are read
        // at server start.
        if (Heracles.getConfigPath() != null) {
            QuestHandler.load(event.getServer().m_206579_(), Heracles.getConfigPath());
        }
    }
}
