/*
 * Wires the mod into Forge's loading lifecycle. The constructor subscribes handlers to the mod and
 * Forge event buses and attaches each listed deferred register to the mod bus, and Forge then
 * drives the rest in its own order. Common setup runs the registries' static register methods and
 * the configs. It then queues main-thread work that registers packets, raises four attribute
 * maxima, adds TerraBlender regions and surface rules, and sets up a spawn predicate for each of
 * twenty-four mob types. The attribute events give each custom entity type its attribute table and
 * add one attribute to a vanilla entity type. On the client, setup registers six overlays, a
 * render layer and four menu screens, and a player-tick handler reloads settings once and feeds
 * the local player's position to voice chat, throttled by a static last-sent point.
 */
package com.aldeto.mod;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.HybridAldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.anogratch.Anogratch;
import com.aldeto.mod.core.entity.basilisks.ElroeBasilisk;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.core.entity.bugs.ElroeGastruch;
import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.aldeto.mod.core.entity.dinosaurs.ElroeRandanel;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.entity.earthdragon.ElroeKolift;
import com.aldeto.mod.core.entity.eggs.EggEntity;
import com.aldeto.mod.core.entity.firedragon.ElroeGunerush;
import com.aldeto.mod.core.entity.firedragon.ElroeGuneseven;
import com.aldeto.mod.core.entity.fish.ElroeDaznatch;
import com.aldeto.mod.core.entity.frogs.ElroeFrog;
import com.aldeto.mod.core.entity.frogs.ElroeGeafrog;
import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.entity.humans.HumanEntity;
import com.aldeto.mod.core.entity.mice.ElroeGreym;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.entity.others.SpiderWebBindEntity;
import com.aldeto.mod.core.entity.penguins.ElroePeckatot;
import com.aldeto.mod.core.entity.snails.SmallLesserSnail;
import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
import com.aldeto.mod.core.entity.spiders.LesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallPoisonTaratect;
import com.aldeto.mod.core.entity.spiders.SmallTaratect;
import com.aldeto.mod.core.entity.spiders.Taratect;
import com.aldeto.mod.core.entity.spiders.ZoaEle;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillRegistry;
import com.aldeto.mod.core.worldgen.ModSurfaceRules;
import com.aldeto.mod.core.worldgen.TerraBlenderSetup;
import com.aldeto.mod.data.BlockEntityRegistry;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.CreativeTabRegistry;
import com.aldeto.mod.data.EffectRegistry;
import com.aldeto.mod.data.FluidRegistry;
import com.aldeto.mod.data.ItemRegistry;
import com.aldeto.mod.data.MagicalTierRegistry;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.data.RecipeRegistry;
import com.aldeto.mod.data.SoundRegistry;
import com.aldeto.mod.data.StructureRegistry;
import com.aldeto.mod.network.NetworkManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Forge finds this class through the annotation and constructs it while loading mods, so the
 * constructor runs before any of the lifecycle events it subscribes to.
 */
@Mod("aldeto")
public class AldeToMod {

    /**
     * Same value as the annotation above; setup also uses it as the owner key when adding the
     * overworld surface rules.
     */
    public static final String MOD_ID = "aldeto";
    /**
     * Public and static, so any class can reach it; in this class it logs setup milestones and a
     * failed server config registration.
     */
    public static final Logger LOGGER = LogManager.getLogger();
    public static final boolean DEBUG_MODE = false;

    // 客户端标志：首次进入世界时加载设置
    private boolean settingsLoaded = false;
    
    // 语音聊天位置更新阈值 (0.25 blocks)
    private static final double POS_THRESHOLD_SQ = 0.0625;
    /**
     * Last position handed to voice chat. It is static and shared, and only the local player's
     * ticks on the client write to it.
     */
    private static double[] lastVoicechatPos = { 0, 0, 0 };

    /**
     * Only subscribes listeners and hooks deferred registers to the bus. No registry entry exists
     * yet, so nothing in here may call get() on a RegistryObject, which Forge rejects before the
     * registry events have run.
     */
    public AldeToMod() {
        // 注册事件监听器
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::setup);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::clientSetup);
        // registerCaps, onAttributeModify and onAttributeCreate handle mod-bus loading events.
        // Forge infers the event type of each listener from the parameter type of the method
        // reference.
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::registerCaps);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onAttributeModify);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(this::onAttributeCreate);
        // Command registration and player ticks are game events posted on
        // MinecraftForge.EVENT_BUS, not on the mod bus, so these two listeners are added there.
        MinecraftForge.EVENT_BUS.addListener(this::onCommandRegister);
        // This one listener receives player ticks from both sides and both phases. The handler
        // filters on phase and on the client level itself.
        MinecraftForge.EVENT_BUS.addListener(this::onFirstPlayerTick);

        // 将延迟注册表挂到模组事件总线
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        // Each DeferredRegister.register(bus) only arranges for its entries to be registered when
        // Forge fires the registry events. That is why setup, the attribute events and clientSetup
        // can later call get() on entries that do not exist at this point.
        SkillRegistry.ITEMS.register(bus);
        SkillRegistry.ATTRIBUTES.register(bus);
        BlockRegistry.BLOCKS.register(bus);
        // The entity types registered here are read back by onAttributeCreate and by the spawn
        // placement calls queued in setup.
        MobRegistry.ENTITIES.register(bus);
        EffectRegistry.EFFECTS.register(bus);
        SoundRegistry.SOUNDS.register(bus);
        ItemRegistry.ITEMS.register(bus);
        CreativeTabRegistry.CREATIVE_MODE_TABS.register(bus);
        StructureRegistry.STRUCTURE_TYPES.register(bus);
        StructureRegistry.STRUCTURE_PIECE_TYPES.register(bus);
        StructureRegistry.BIOME_SOURCES.register(bus);
        StructureRegistry.CHUNK_GENERATORS.register(bus);
        FluidRegistry.FLUIDS.register(bus);
        FluidRegistry.FLUID_TYPES.register(bus);
        BlockEntityRegistry.BLOCK_ENTITIES.register(bus);
        // Menu types are registered here. clientSetup binds screens to entries of
        // MenuTypeRegistry, which must be resolvable by then.
        com.aldeto.mod.data.MenuTypeRegistry.MENUS.register(bus);
        RecipeRegistry.RECIPE_TYPES.register(bus);
        RecipeRegistry.RECIPE_SERIALIZERS.register(bus);
    }

    /**
     * Fired on the common setup event, after the registry events, so each get() on a registry
     * entry below is valid. Everything before enqueueWork runs on the setup thread, and only the
     * lambda is deferred.
     */
    private void setup(final FMLCommonSetupEvent event) {
        LOGGER.info("Setting up Kumo desu ga, nani ka? mod...");

        // 注册所有技能
        com.aldeto.mod.core.skill.SkillRegistry.register();
        // Called right after SkillRegistry.register(), so anything the skill registration sets up
        // is already in place when evolutions register.
        com.aldeto.mod.core.evolution.EvolutionRegistry.register();

        // 注册注册表
        BlockRegistry.register();
        // These static register() methods are separate from the DeferredRegister.register(bus)
        // calls in the constructor. They are plain calls that run in this order during common
        // setup.
        MobRegistry.register();
        EffectRegistry.register();
        SoundRegistry.register();
        MagicalTierRegistry.register();
        ItemRegistry.register();
        CreativeTabRegistry.register();
        StructureRegistry.register();
        FluidRegistry.register();
        BlockEntityRegistry.register();
        
        // 注册游戏规则和配置
        ModGameRules.register();
        // Neither of these two init calls is wrapped, so an exception from either leaves setup
        // early, unlike the server config registration below, which is caught.
        com.aldeto.mod.core.skill.SkillBanConfig.init();
        com.aldeto.mod.core.logic.ExpGainConfig.init();
        
        // 注册服务端配置文件 (the voice chat starts with the server, once this config has loaded:
        // VoicechatServerEvents)
        try {
            // A SERVER type config is registered now but only loaded per world when a server
            // starts. Any Throwable from the call is logged, and setup still goes on to queue the
            // main-thread work.
            net.minecraftforge.fml.ModLoadingContext.get().registerConfig(
                net.minecraftforge.fml.config.ModConfig.Type.SERVER,
                com.aldeto.mod.core.AldetoServerConfig.SERVER_SPEC
            );
        } catch (Throwable t) {
            // Only t.toString() is logged, so the stack trace of the failure is not recorded.
            LOGGER.error("[Voicechat] Voice chat setup failed: {}", t.toString());
        }

        // Work queued here runs after the parallel common-setup phase, serialised on the main
        // thread. Packet registration, attribute caps, TerraBlender regions and the spawn
        // placement tables are all mutated there rather than from the setup thread.
        event.enqueueWork(() -> {
            // First step in the queued lambda. If it throws, the success line, the attribute
            // changes, the biome setup and every spawn registration after it in this lambda are
            // skipped.
            NetworkManager.registerPackets();
            LOGGER.info("Network packets registered successfully!");

            // 提高部分原版属性上限
            uncapAttributes();

            // TerraBlender 群系与地表规则注册
            TerraBlenderSetup.registerRegions();
            // Surface rules are keyed by MOD_ID within the overworld category.
            terrablender.api.SurfaceRuleManager.addSurfaceRules(
                    terrablender.api.SurfaceRuleManager.RuleCategory.OVERWORLD,
                    MOD_ID, ModSurfaceRules.makeRules());
                    
            // 注册自然刷怪逻辑 (SpawnPlacements)
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.LESSER_TARATECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            // Every spawn entry passes ON_GROUND and the MOTION_BLOCKING_NO_LEAVES heightmap, and
            // only the predicate differs. The first seven entries, ELROE_PECKATOT included, all
            // share checkTaratectSpawnRules.
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.SMALL_LESSER_TARATECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.SMALL_TARATECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.SMALL_POISON_TARATECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ZOA_ELE.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.TARATECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_PECKATOT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkTaratectSpawnRules);
            // From here on each type has its own predicate, except that ELROE_FROG and
            // ELROE_GEAFROG share checkFrogSpawnRules and FINJICOTE and HIGH_FINJICOTE share
            // checkFinjicoteSpawnRules.
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_GREYM.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkElroeGreymSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_FROG.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkFrogSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_GEAFROG.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkFrogSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_BALADORADO.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkBaladoradoSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_RANDANEL.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkRandanelSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_GASTRUCH.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkGastruchSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_FERECT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkFerectSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.EARTH_DRAGON_ARABA.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkEarthDragonArabaSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.SMALL_LESSER_SNAIL.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkSnailSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ANOGRATCH.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkAnogratchSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.FINJICOTE.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkFinjicoteSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.HIGH_FINJICOTE.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkFinjicoteSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_GUNERUSH.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkGunerushSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_GUNESEVEN.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkGunesevenSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_KOLIFT.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkElroeKoliftSpawnRules);
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_BASILISK.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkElroeBasiliskSpawnRules);
            // Last of the twenty-four entries. A mob type given attributes in onAttributeCreate
            // but missing from this list, such as GOBLIN, gets no predicate from this lambda.
            net.minecraft.world.entity.SpawnPlacements.m_21754_(
                    MobRegistry.ELROE_DAZNATCH.get(),
                    net.minecraft.world.entity.SpawnPlacements.Type.ON_GROUND,
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    com.aldeto.mod.core.spawn.SpawnEventHandler::checkElroeDaznatchSpawnRules);
        });
        
        // Logged when setup returns, which is before the queued lambda has run. The message does
        // not mean packets, attribute maxima or spawn rules are in place yet.
        LOGGER.info("Mod setup complete!");
    }
    
    /**
     * 为村民添加攻击伤害属性
     */
    private void onAttributeModify(net.minecraftforge.event.entity.EntityAttributeModificationEvent event) {
        // 为村民类型添加攻击伤害属性
        event.add(net.minecraft.world.entity.EntityType.f_20492_, 
                  net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        // event.add is given no value, so the attribute is added to the type at the attribute's
        // own default value.
        LOGGER.info("Added ATTACK_DAMAGE attribute to Villager");
    }
    
    /**
     * 注册实体属性
     */
    private void onAttributeCreate(EntityAttributeCreationEvent event) {
        // Each put maps one entity type to the result of calling m_22265_() on the value its
        // class's createAttributes() returns. Forge fires this event during loading, before
        // entities can be created, so every custom living type needs an entry here.
        event.put(MobRegistry.SPIDER_WEB_BIND.get(), SpiderWebBindEntity.createAttributes().m_22265_());
        event.put(MobRegistry.FORTRESS_SHELL.get(), FortressShellEntity.createAttributes().m_22265_());
        event.put(MobRegistry.SMALL_LESSER_TARATECT.get(), SmallLesserTaratect.createAttributes().m_22265_());
        event.put(MobRegistry.LESSER_TARATECT.get(), LesserTaratect.createAttributes().m_22265_());
        event.put(MobRegistry.SMALL_TARATECT.get(), SmallTaratect.createAttributes().m_22265_());
        event.put(MobRegistry.SMALL_POISON_TARATECT.get(), SmallPoisonTaratect.createAttributes().m_22265_());
        event.put(MobRegistry.ZOA_ELE.get(), ZoaEle.createAttributes().m_22265_());
        event.put(MobRegistry.TARATECT.get(), Taratect.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_PECKATOT.get(), ElroePeckatot.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_GREYM.get(), ElroeGreym.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_FROG.get(), ElroeFrog.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_GEAFROG.get(), ElroeGeafrog.createAttributes().m_22265_());
        event.put(MobRegistry.GOBLIN.get(), GoblinMob.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_BALADORADO.get(), ElroeBaladorado.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_RANDANEL.get(), ElroeRandanel.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_GASTRUCH.get(), ElroeGastruch.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_FERECT.get(), ElroeFerect.createAttributes().m_22265_());
        event.put(MobRegistry.EARTH_DRAGON_ARABA.get(), EarthDragonAraba.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_KOLIFT.get(), ElroeKolift.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_BASILISK.get(), ElroeBasilisk.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_DAZNATCH.get(), ElroeDaznatch.createAttributes().m_22265_());
        event.put(MobRegistry.SMALL_LESSER_SNAIL.get(), SmallLesserSnail.createAttributes().m_22265_());
        event.put(MobRegistry.ANOGRATCH.get(), Anogratch.createAttributes().m_22265_());
        event.put(MobRegistry.FINJICOTE.get(), Finjicote.createAttributes().m_22265_());
        event.put(MobRegistry.HIGH_FINJICOTE.get(), HighFinjicote.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_GUNERUSH.get(), ElroeGunerush.createAttributes().m_22265_());
        event.put(MobRegistry.ELROE_GUNESEVEN.get(), ElroeGuneseven.createAttributes().m_22265_());
        event.put(MobRegistry.GENERIC_ALDETO_MOB.get(), GenericAldetoMob.createAttributes().m_22265_());
        event.put(MobRegistry.EGG_ENTITY.get(), EggEntity.createAttributes().m_22265_());
        // HumanEntity.createAttributes() is passed as is, with no final build call, unlike every
        // other entry.
        event.put(MobRegistry.HUMAN.get(), HumanEntity.createAttributes());
        // HUMAN_BODY takes the attributes of HybridAldetoMob rather than those of a class named
        // after it.
        event.put(MobRegistry.HUMAN_BODY.get(), HybridAldetoMob.createAttributes().m_22265_());
        
        // 蛇类 & 蜈蚣类身体段共用 Monster 默认属性
        AttributeSupplier segmentAttribs = net.minecraft.world.entity.monster.Monster.m_33035_().m_22265_();
        // One supplier object is put for all four segment and tail types, so all four get
        // identical attribute values from Monster's defaults.
        event.put(MobRegistry.SNAKE_BODY_SEGMENT.get(), segmentAttribs);
        event.put(MobRegistry.SNAKE_TAIL.get(), segmentAttribs);
        event.put(MobRegistry.CENTIPEDE_BODY_SEGMENT.get(), segmentAttribs);
        event.put(MobRegistry.CENTIPEDE_TAIL.get(), segmentAttribs);
    }

    /**
     * 提高部分原版属性的上限，使其接近无限。
     */
    private static void uncapAttributes() {
        // Raises the attribute's upper clamp only. Minimums and defaults are unchanged.
        setMax(Attributes.f_22276_, 999999.0);   // MAX_HEALTH
        // These calls change the shared attribute objects themselves, so the higher maxima apply
        // to every entity that uses them, vanilla entities included, for the rest of the session.
        setMax(Attributes.f_22281_, 999999.0);   // ATTACK_DAMAGE
        setMax(Attributes.f_22279_, 99999.0);    // MOVEMENT_SPEED
        setMax(Attributes.f_22284_, 999999.0);   // ARMOR
    }

    /**
     * Only RangedAttribute instances have a maximum to change, and anything else is silently left
     * alone. The write goes through a mixin accessor.
     */
    private static void setMax(net.minecraft.world.entity.ai.attributes.Attribute attribute, double value) {
        // The pattern match tests and casts in one step. An attribute of any other class falls
        // through without a log line or an error, so a failed change goes unnoticed.
        if (attribute instanceof net.minecraft.world.entity.ai.attributes.RangedAttribute ra) {
            ((com.aldeto.mod.mixins.RangedAttributeAccessor) ra).setMaxValue(value);
        }
    }

    /**
     * Settings loaded here may be loaded again on the first usable player tick.
     */
    private void clientSetup(final FMLClientSetupEvent event) {
        // Fired on the physical client only, after common setup. SpiderModelConfig.init() and
        // ModSettings.load() run on the setup thread, before the queued lambda does.
        LOGGER.info("Client setup for Kumo desu ga, nani ka? mod...");

        // 初始化蜘蛛模型配置
        com.aldeto.mod.client.renderer.model.SpiderModelConfig.init();
        
        // 加载客户端设置
        com.aldeto.mod.client.ModSettings.load();
        
        // Overlay objects, render layers and screen factories are registered on the main thread.
        // Each overlay is a fresh instance subscribed to the Forge bus for the rest of the
        // session.
        event.enqueueWork(() -> {
            // 注册HUD覆盖层
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.SkillHUDOverlay());
            // Each overlay is registered as an instance, so Forge subscribes its instance event
            // handlers. Registering a second instance of the same class would add a second
            // subscriber that also handles every event.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.AppraisalOverlay());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.DangerOverlay());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.PetrificationOverlay());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.DrowningOverlay());
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.aldeto.mod.client.gui.PoisonFangAnimationOverlay());
            
            // ==================== 注册透明渲染层 ====================
            // 坐标指定方块使用半透明渲染层
            net.minecraft.client.renderer.ItemBlockRenderTypes.setRenderLayer(
                BlockRegistry.COORDINATE_DESIGNATION.get(),
                net.minecraft.client.renderer.RenderType.m_110466_() // translucent()
            );
            // ======================================================
            
            // 注册空间仓库屏幕
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                com.aldeto.mod.data.MenuTypeRegistry.SPATIAL_STORAGE_MENU.get(),
                com.aldeto.mod.client.gui.SpatialStorageScreen::new
            );
            
            // 注册窑炉屏幕
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                com.aldeto.mod.data.MenuTypeRegistry.KILN_MENU.get(),
                com.aldeto.mod.client.gui.KilnScreen::new
            );
            
            // 注册锻炉屏幕
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                com.aldeto.mod.data.MenuTypeRegistry.FORGING_ANVIL_MENU.get(),
                com.aldeto.mod.client.gui.ForgingAnvilScreen::new
            );
            
            // 注册商店储藏屏幕
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                com.aldeto.mod.data.MenuTypeRegistry.MERCHANT_STASH_MENU.get(),
                com.aldeto.mod.client.gui.merchant.MerchantStashScreen::new
            );
            
            // Reached only if every registration above returned. A throw from any of them stops
            // the rest of this lambda, which leaves the later screens unbound and skips this log
            // line.
            LOGGER.info("Overlays registered successfully!");
        });
    }
    
    /**
     * 注册Capabilities
     */
    private void registerCaps(RegisterCapabilitiesEvent event) {
        // Capability data classes must be registered before any capability of that type is
        // attached or looked up.
        event.register(VillagerCapability.VillagerData.class);
        // RegisterCapabilitiesEvent fires on the mod bus during loading, before any world or
        // entity exists, so these four types are known before capabilities can be attached.
        event.register(SkillCapability.PlayerSkillData.class);
        event.register(com.aldeto.mod.core.evolution.PlayerSpiderData.class);
        event.register(MobCapability.MobData.class);
    }
    
    /**
     * 注册命令
     */
    private void onCommandRegister(RegisterCommandsEvent event) {
        // Runs on every RegisterCommandsEvent, so the commands are added again to each new
        // dispatcher.
        com.aldeto.mod.command.SkillPointCommand.register(event.getDispatcher());
        // Both commands go into the one dispatcher taken from this event, with SkillPointCommand
        // added first.
        com.aldeto.mod.command.KumoSkillCommand.register(event.getDispatcher());
    }
    
    /**
     * 首次进入可用世界时加载客户端设置（仅一次）
     */
    private void onFirstPlayerTick(TickEvent.PlayerTickEvent event) {
        // Until the Minecraft field checked below is non-null, the flag stays false and the load
        // is retried on every START tick. After one success it never runs again for this mod
        // instance, so it does not rerun for a later world.
        if (!this.settingsLoaded && event.phase == TickEvent.Phase.START && event.player.m_9236_().m_5776_()) {
            // The flag is tested first, so once the load has run the rest of this condition is
            // never evaluated again on later ticks.
            Minecraft mc = Minecraft.m_91087_();
            // mc is null-checked even though it was fetched just above. On a null mc, or a null
            // f_91069_, nothing at all happens this tick.
            if (mc != null && mc.f_91069_ != null) {
                // The flag is set before the load, so a load that throws is not retried.
                this.settingsLoaded = true;
                // This is a second load on top of the one in clientSetup, done once a world is
                // available.
                com.aldeto.mod.client.ModSettings.load();
            }
        }

        // 语音聊天位置同步（仅客户端本地玩家）
        if (event.phase == TickEvent.Phase.END && event.player.m_9236_().m_5776_()) {
            // A separate branch from the one above. The START phase of a tick can run the settings
            // load, and the END phase of that same tick runs this position update.
            Minecraft mc = Minecraft.m_91087_();
            // PlayerTickEvent fires for every player ticked on the client. The identity check
            // against the Minecraft instance's player field limits sending to that one player.
            if (mc == null || mc.f_91074_ == null || event.player != mc.f_91074_) return;
            
            java.util.UUID pid = event.player.m_20148_();
            // Coordinates are read in the END phase, after the player has ticked, so they include
            // this tick's movement.
            double x = event.player.m_20185_();
            double y = event.player.m_20186_();
            double z = event.player.m_20189_();
            
            // The position is recorded as sent before the call below. If that call throws, the
            // update is not retried until the player moves another 0.25 blocks.
            if (shouldSendPosition(pid, x, y, z)) {
                // VoicechatIntegration.get() is inside the try as well, so a Throwable from
                // getting the integration is swallowed the same way as one from
                // updatePlayerPosition.
                try {
                    // The last argument is a string built from the player's level through
                    // m_46472_() and then m_135782_().
                    com.aldeto.mod.voicechat.api.VoicechatIntegration.get().updatePlayerPosition(pid, x, y, z, 
                        event.player.m_9236_().m_46472_().m_135782_().toString());
                } catch (Throwable ignored) {
                    // Voice Chat API not available
                }
            }
        }
    }

    /**
     * Decides whether the local player's position has moved far enough to resend to voice chat.
     * The comparison is against the last position that was sent, not the previous tick, so slow
     * drift adds up. For example, moving 0.2 blocks a tick gives 0.04 ≤ 0.0625 and nothing is
     * sent, but the next tick is 0.4 blocks from the stored point (0.16) and is sent. The pid
     * argument plays no part in the decision, and one static array serves the whole game.
     */
    private static boolean shouldSendPosition(java.util.UUID pid, double x, double y, double z) {
        // An all-zero stored position means "nothing sent yet", so the first call always sends. A
        // player standing exactly at (0, 0, 0) takes this branch on every call and is sent every
        // tick.
        if (lastVoicechatPos[0] == 0 && lastVoicechatPos[1] == 0 && lastVoicechatPos[2] == 0) {
            // This replaces the array rather than writing into it. Every later send writes its
            // coordinates into this new array.
            lastVoicechatPos = new double[]{x, y, z};
            return true;
        }
        // Worked example: last sent (10, 64, 10), now at (10.3, 64, 10). That gives dx = 0.3 and
        // dy = dz = 0, so distSq = 0.09, which is above 0.0625, and the position is sent and
        // stored.
        double dx = x - lastVoicechatPos[0];
        double dy = y - lastVoicechatPos[1];
        double dz = z - lastVoicechatPos[2];
        // Squared distance avoids a square root. It is compared against the squared threshold,
        // 0.25 × 0.25 = 0.0625.
        double distSq = dx * dx + dy * dy + dz * dz;
        // The stored point only moves when a send is reported, so the tick-to-tick movement that
        // stays under the threshold is not lost.
        if (distSq > POS_THRESHOLD_SQ) {
            // The stored point is overwritten in place with the exact coordinates just reported.
            // The next comparison measures from here, not from the previous tick.
            lastVoicechatPos[0] = x;
            lastVoicechatPos[1] = y;
            lastVoicechatPos[2] = z;
            return true;
        }
        // Returning false leaves lastVoicechatPos untouched. A move of exactly 0.25 blocks gives
        // 0.0625, which is not above the threshold, so it ends here too.
        return false;
    }
}
