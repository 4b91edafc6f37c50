/*
 * Sets up the "aldeto" mod in Forge: the constructor hooks lifecycle handlers onto the mod event
 * bus and ties every deferred registry to it, then later events fill in the rest. Common setup
 * runs the static register hooks, then queues main-thread work for packets, attribute caps,
 * TerraBlender regions, surface rules and spawn placements. Entity attribute events give each
 * custom entity its attribute set, and capability, command and client events register data
 * classes, the skill command, overlays, a block render layer and a menu screen.
 * RegistryObject.get() calls in the handlers only succeed because the constructor bound the
 * deferred registers before registration ran.
 */
package com.aldeto.mod;

import com.aldeto.mod.command.SkillPointCommand;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.anogratch.Anogratch;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.core.entity.bugs.ElroeGastruch;
import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.aldeto.mod.core.entity.dinosaurs.ElroeRandanel;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.entity.firedragon.ElroeGunerush;
import com.aldeto.mod.core.entity.frogs.ElroeFrog;
import com.aldeto.mod.core.entity.frogs.ElroeGeafrog;
import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.entity.others.SpiderWebBindEntity;
import com.aldeto.mod.core.entity.snails.SmallLesserSnail;
import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallTaratect;
import com.aldeto.mod.core.evolution.EvolutionRegistry;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillRegistry;
import com.aldeto.mod.core.spawn.SpawnEventHandler;
import com.aldeto.mod.core.worldgen.ModSurfaceRules;
import com.aldeto.mod.core.worldgen.TerraBlenderSetup;
import com.aldeto.mod.data.BlockEntityRegistry;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.CreativeTabRegistry;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.FluidRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.MenuTypeRegistry;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.data.SoundRegistry;
import com.aldeto.mod.data.StructureRegistry;
import com.aldeto.mod.network.NetworkManager;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import terrablender.api.SurfaceRuleManager;

@Mod("aldeto")
public class AldeToMod {
    public static final String MOD_ID = "aldeto";
    public static final Logger LOGGER = LogManager.getLogger();
    public static final boolean DEBUG_MODE = false;

    public AldeToMod() {
        // Setup, client setup, capability and the two attribute events are mod-bus lifecycle
        // events, while command registration below is a game event and so goes on the global Forge
        // bus instead.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::clientSetup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::registerCaps);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onAttributeModify);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onAttributeCreate);
        MinecraftForge.EVENT_BUS.addListener(this::onCommandRegister);

        // Each DeferredRegister must be bound here, during construction, so its entries are
        // created when registry events fire; binding it later would leave its RegistryObjects
        // unfilled and any .get() on them would fail.
        IEventBus eventBus = FMLJavaModLoadingContext.get().getModEventBus();
        SkillRegistry.ITEMS.register(eventBus);
        SkillRegistry.ATTRIBUTES.register(eventBus);
        BlockRegistry.BLOCKS.register(eventBus);
        MobRegistry.ENTITIES.register(eventBus);
        EffectRegistry.EFFECTS.register(eventBus);
        SoundRegistry.SOUNDS.register(eventBus);
        ItemRegistry.ITEMS.register(eventBus);
        CreativeTabRegistry.CREATIVE_MODE_TABS.register(eventBus);
        StructureRegistry.STRUCTURE_TYPES.register(eventBus);
        StructureRegistry.STRUCTURE_PIECE_TYPES.register(eventBus);
        StructureRegistry.BIOME_SOURCES.register(eventBus);
        StructureRegistry.CHUNK_GENERATORS.register(eventBus);
        FluidRegistry.FLUIDS.register(eventBus);
        FluidRegistry.FLUID_TYPES.register(eventBus);
        BlockEntityRegistry.BLOCK_ENTITIES.register(eventBus);
        MenuTypeRegistry.MENUS.register(eventBus);
    }

    private void setup(FMLCommonSetupEvent event) {
        LOGGER.info("Setting up Kumo desu ga, nani ka? mod...");
        // These static hooks run on the common setup event, after registration has finished, so
        // RegistryObject values are available to them.
        SkillRegistry.register();
        EvolutionRegistry.register();
        BlockRegistry.register();
        MobRegistry.register();
        EffectRegistry.register();
        SoundRegistry.register();
        com.aldeto.mod.data.MagicalTierRegistry.register();
        ItemRegistry.register();
        CreativeTabRegistry.register();
        StructureRegistry.register();
        FluidRegistry.register();
        BlockEntityRegistry.register();
        com.aldeto.mod.core.ModGameRules.register();
// Common setup handlers may run off the main thread and in parallel with other mods, so work that
// mutates shared vanilla or TerraBlender tables is queued here to run on the main thread.
event.enqueueWork(() -> {
NetworkManager.registerPackets();
LOGGER.info("Network packets registered successfully!");
// Runs before any world loads, so saved attribute values above the old caps are not clamped when
// entities are read.
uncapAttributes();
TerraBlenderSetup.registerRegions();
// Adds the mod's overworld surface rules under the MOD_ID key, working alongside the regions
// registered just above.
SurfaceRuleManager.addSurfaceRules(SurfaceRuleManager.RuleCategory.OVERWORLD, MOD_ID, ModSurfaceRules.makeRules());
// Despite its name this one placement type is used for every mob below, all on the same heightmap;
// only the spawn predicate from SpawnEventHandler differs per species.
SpawnPlacements.Type taratectPlacement = SpawnPlacements.Type.ON_GROUND;
// Records, per entity type, the placement type, heightmap and predicate that natural spawning
// checks; each type appears once here, as vanilla rejects a second registration for the same type.
SpawnPlacements.m_21754_(MobRegistry.SMALL_LESSER_TARATECT.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkTaratectSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.SMALL_TARATECT.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkTaratectSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_FROG.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkFrogSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_GEAFROG.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkFrogSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_BALADORADO.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkBaladoradoSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_RANDANEL.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkRandanelSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_GASTRUCH.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkGastruchSpawnRules);

SpawnPlacements.m_21754_(MobRegistry.ELROE_FERECT.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkFerectSpawnRules);

SpawnPlacements.m_21754_(MobRegistry.EARTH_DRAGON_ARABA.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkEarthDragonArabaSpawnRules);

SpawnPlacements.m_21754_(MobRegistry.SMALL_LESSER_SNAIL.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkSnailSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ANOGRATCH.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkAnogratchSpawnRules);
// Both bee types share one predicate, as the two taratects and the two frogs do above.
SpawnPlacements.m_21754_(MobRegistry.FINJICOTE.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkFinjicoteSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.HIGH_FINJICOTE.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkFinjicoteSpawnRules);
SpawnPlacements.m_21754_(MobRegistry.ELROE_GUNERUSH.get(), taratectPlacement, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, SpawnEventHandler::checkGunerushSpawnRules);
});
LOGGER.info("Mod setup complete!");
}

private void onAttributeModify(net.minecraftforge.event.entity.EntityAttributeModificationEvent event) {
// Adds to an existing vanilla entity type the same vanilla attribute whose cap uncapAttributes
// raises, so that entity can hold and be given that attribute.
event.add(net.minecraft.world.entity.EntityType.f_20492_, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
LOGGER.info("Added ATTACK_DAMAGE attribute to Villager");
}

/**
 * Every custom living entity needs an attribute set registered here or the game cannot create it;
 * each createAttributes builder is finished into an AttributeSupplier with the build call.
 */
private void onAttributeCreate(net.minecraftforge.event.entity.EntityAttributeCreationEvent event) {
event.put(
MobRegistry.SPIDER_WEB_BIND.get(),
SpiderWebBindEntity.createAttributes().m_22265_()
);
event.put(
MobRegistry.FORTRESS_SHELL.get(),
FortressShellEntity.createAttributes().m_22265_()
);
event.put(
MobRegistry.SMALL_LESSER_TARATECT.get(),
SmallLesserTaratect.createAttributes().m_22265_()
);
event.put(
MobRegistry.SMALL_TARATECT.get(),
SmallTaratect.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_FROG.get(),
ElroeFrog.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_GEAFROG.get(),
ElroeGeafrog.createAttributes().m_22265_()
);
// Passed without the build call, so GoblinMob.createAttributes must already return a finished
// supplier; HumanEntity below follows the same rule.
event.put(
MobRegistry.GOBLIN.get(),
GoblinMob.createAttributes()
);
event.put(
MobRegistry.ELROE_BALADORADO.get(),
ElroeBaladorado.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_RANDANEL.get(),
ElroeRandanel.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_GASTRUCH.get(),
ElroeGastruch.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_FERECT.get(),
ElroeFerect.createAttributes().m_22265_()
);
event.put(
MobRegistry.EARTH_DRAGON_ARABA.get(),
EarthDragonAraba.createAttributes().m_22265_()
);
event.put(
MobRegistry.SMALL_LESSER_SNAIL.get(),
SmallLesserSnail.createAttributes().m_22265_()
);
event.put(
MobRegistry.ANOGRATCH.get(),
Anogratch.createAttributes().m_22265_()
);
event.put(
MobRegistry.FINJICOTE.get(),
Finjicote.createAttributes().m_22265_()
);
event.put(
MobRegistry.HIGH_FINJICOTE.get(),
HighFinjicote.createAttributes().m_22265_()
);
event.put(
MobRegistry.ELROE_GUNERUSH.get(),
ElroeGunerush.createAttributes().m_22265_()
);
event.put(
MobRegistry.GENERIC_ALDETO_MOB.get(),
GenericAldetoMob.createAttributes().m_22265_()
);
event.put(
MobRegistry.HUMAN.get(),
com.aldeto.mod.core.entity.humans.HumanEntity.createAttributes()
);
// Body segments and tails share plain monster attributes
AttributeSupplier segmentAttribs =
net.minecraft.world.entity.monster.Monster.m_33035_().m_22265_();
// One supplier instance is shared by all four segment and tail types, so they all get identical
// base attributes.
event.put(MobRegistry.SNAKE_BODY_SEGMENT.get(), segmentAttribs);
event.put(MobRegistry.SNAKE_TAIL.get(), segmentAttribs);
event.put(MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), segmentAttribs);
event.put(MobRegistry.CENTIPEDE_TAIL.get(), segmentAttribs);
}

// Raises the upper bounds of vanilla ranged attributes
private static void uncapAttributes() {
// With a raised maximum, a RangedAttribute clamps to the new bound: for example, setting a base of
// 5000 on an attribute whose max is now 999999.0 keeps 5000 instead of cutting it to the old
// vanilla cap.
setMax(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 999999.0);
setMax(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 999999.0);
setMax(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 99999.0);
setMax(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_, 999999.0);
}

/**
 * Only RangedAttribute instances carry a maximum, so any other Attribute passed here is left
 * unchanged without error.
 */
private static void setMax(net.minecraft.world.entity.ai.attributes.Attribute attr, double newMax) {
// The cast relies on the mixin accessor interface being applied to RangedAttribute, which exposes
// a setter for its otherwise final maximum.
if (attr instanceof net.minecraft.world.entity.ai.attributes.RangedAttribute ranged) {
((com.aldeto.mod.mixins.RangedAttributeAccessor) ranged).setMaxValue(newMax);
}
}

private void clientSetup(FMLClientSetupEvent event) {
        LOGGER.info("Client setup for Kumo desu ga, nani ka? mod...");
        // These two calls run directly in the handler rather than in the queued main-thread block
        // below.
        com.aldeto.mod.client.renderer.model.SpiderModelConfig.init();
// Load mod settings
        com.aldeto.mod.client.ModSettings.load();
        // Queued so bus registration, render layers and screen factories change on the main client
        // thread instead of the parallel setup thread.
        event.enqueueWork(() -> {
// Register overlay renderers
            MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.SkillHUDOverlay());
            // Each overlay instance is registered on the Forge bus so its annotated event handlers
            // start receiving game events; registering the same class twice would make it draw
            // twice.
            MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.AppraisalOverlay());
            MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.DangerOverlay());
            MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.DrowningOverlay());
            MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.PoisonFangAnimationOverlay());
            // Assigns the block a non-default render layer so its model is drawn with that layer
            // instead of as solid geometry.
            ItemBlockRenderTypes.setRenderLayer(
                com.aldeto.mod.data.BlockRegistry.COORDINATE_DESIGNATION.get(),
                RenderType.m_110466_()
            );
            // Binds the menu type to a screen factory so that when the server opens this menu the
            // client builds a SpatialStorageScreen for it.
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                MenuTypeRegistry.SPATIAL_STORAGE_MENU.get(),
                (menu, playerInv, title) -> new com.aldeto.mod.client.gui.SpatialStorageScreen(menu, playerInv, title)
            );
            LOGGER.info("Overlays registered successfully!");
        });
    }

    /**
     * Registering each data class lets Forge create its capability token; these must exist before
     * any capability is attached to players, villagers or mobs.
     */
    private void registerCaps(RegisterCapabilitiesEvent event) {
        event.register(VillagerCapability.VillagerData.class);
        event.register(SkillCapability.PlayerSkillData.class);
        event.register(PlayerSpiderData.class);
        event.register(MobCapability.MobData.class);
    }

    /**
     * Fires on the Forge bus whenever the server builds its command tree, so the skill point
     * command is added to each new dispatcher.
     */
    private void onCommandRegister(RegisterCommandsEvent event) {
        SkillPointCommand.register(event.getDispatcher());
    }
}
