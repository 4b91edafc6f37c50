package com.aldeto.start;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/**
 * Does the host's part, as Forge and a single-player game would: constructs the four mods, registers their
 * event subscribers, runs the registry, setup and config events, loads the mods' data packs (JSON data and
 * recipes), opens the overworld and a level for each dimension in the mods' data, with one player, and runs
 * each line typed on standard input as that player's command.
 */
public final class Start {
    static final String[] MOD_CLASSES = {
            "com.aldeto.mod.AldeToMod",
            "com.aldeto.mod.compat.ftbquests.AldetoFtbQuestsCompat",
            "com.aldeto.mod.compat.heracles.AldetoHeraclesCompat",
            "com.aldeto.mod.tensura.KumoAddonTensura"};

    private static Start instance;

    public final MinecraftServer server = new MinecraftServer();
    public final Commands commands = new Commands();
    public final ServerLevel level;
    public final ServerPlayer player;

    private Start() throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        for (String name : MOD_CLASSES) {
            Class<?> modClass = Class.forName(name);
            String id = modClass.getAnnotation(Mod.class).value();
            ModList.get().addMod(new ModContainer(id, id));
            modClass.getDeclaredConstructor().newInstance();
        }
        for (Class<?> subscriber : subscribers()) {
            Mod.EventBusSubscriber at = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(at.value()).contains(Dist.CLIENT)) {
                at.bus().bus().register(subscriber);
            }
        }
        modBus.post(new RegisterEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.suppliers()));
        EntityAttributeModificationEvent modification = new EntityAttributeModificationEvent();
        modBus.post(modification);
        for (EntityAttributeModificationEvent.Addition add : modification.getAdditions()) {
            AttributeSupplier base = DefaultAttributes.suppliers().get(add.entityType());
            AttributeSupplier.Builder builder = base == null ? new AttributeSupplier.Builder() : new AttributeSupplier.Builder(base);
            DefaultAttributes.suppliers().put(add.entityType(), builder.m_22268_(add.attribute(), add.value() == null ? 0 : add.value()).m_22265_());
        }
        List<ModConfig> loaded = new ArrayList<>(ModLoadingContext.get().getConfigs());
        for (ModConfig config : loaded) {
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new EntityRenderersEvent.AddLayers());
        ParallelDispatchEvent.runEnqueuedWork();

        ServerLifecycleHooks.setCurrentServer(server);
        server.setWorldData(new WorldData() {
        });
        server.setRegistryAccess(RegistryAccess.f_243945_);
        server.setStructureManager(new StructureTemplateManager());
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            if (!loaded.contains(config)) {
                modBus.post(new ModConfigEvent.Loading(config)); // registered during setup (the server configs): load at server start
            }
        }
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            if (listener instanceof SimpleJsonResourceReloadListener json) {
                json.reload(dataFiles(json.getDirectory()), null, null);
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        for (ResourceLocation dimension : dataFiles("dimension").keySet()) { // a level for each dimension the mods' data names
            server.addLevel(new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, dimension)) {
                @Override
                public long m_46467_() {
                    return level.m_46467_(); // its level data derives from the overworld's: one game time
                }
            });
        }
        for (Map.Entry<ResourceLocation, JsonElement> recipe : dataFiles("recipes").entrySet()) {
            JsonObject json = recipe.getValue().getAsJsonObject();
            RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(new ResourceLocation(GsonHelper.m_13906_(json, "type")));
            if (serializer != null) { // a type no loaded mod registers is skipped, as the server's recipe loader does
                level.m_7465_().addRecipe(serializer.m_6729_(recipe.getKey(), json));
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.m_82094_()));

        player = join("Steve");
    }

    /** Loads the mods and opens the level, once per process (Forge loads mods once). */
    public static synchronized Start boot() throws Exception {
        if (instance == null) {
            MixinGlue.install(); // classes loaded before this (e.g. by a caller's verification) stay unmixed; MixinGlue.main is first
            instance = new Start();
        }
        return instance;
    }

    /** A player joins the level: added to the server and the level, then the login event. */
    public ServerPlayer join(String name) {
        ServerPlayer joined = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        server.m_6846_().addPlayer(joined);
        level.m_7967_(joined);
        SimpleChannel.setLocalPlayer(() -> joined);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        tick();
        return joined;
    }

    /** A dead player respawns (its client's respawn button): the server's player list puts a new player in its place. */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerPlayer respawned = server.m_6846_().m_11236_(dead, false);
        tick();
        return respawned;
    }

    /** Runs one line as the first player's command. */
    public int run(String line) {
        return run(player, line);
    }

    /** Runs one line as the player's command (operator level), then ticks the server once; returns the command's result. */
    public int run(ServerPlayer player, String line) {
        SimpleChannel.setLocalPlayer(() -> player);
        CommandSourceStack source = new CommandSourceStack(player, server, (ServerLevel) player.m_9236_(), player.m_20182_(), 4);
        int result = commands.m_230957_(source, line.startsWith("/") ? line.substring(1) : line);
        tick();
        return result;
    }

    /** One server tick: the tick events around the server's own work, for each level and each player. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, p));
        }
        server.tick();
        level.tickTime(); // the other levels read the overworld's game time
        for (ServerLevel ticked : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, ticked));
            for (net.minecraft.world.entity.Entity e : ticked.m_8583_()) {
                if (!e.m_213877_()) {
                    e.m_8119_();
                }
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, ticked));
        }
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, p));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
    }

    /** The classes marked @Mod.EventBusSubscriber in the mods' jars and folders, as the loader finds them. */
    static List<Class<?>> subscribers() throws Exception {
        ClassLoader loader = Start.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (String name : resourceNames("com/aldeto/mod")) {
            if (name.startsWith("com/aldeto/mod/") && name.endsWith(".class") && isSubscriber(loader, name)) {
                Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (!found.contains(c)) {
                    found.add(c);
                }
            }
        }
        return found;
    }

    /** The names of all resources in the class path's jars and folders that hold the given folder (the mods' files). */
    static List<String> resourceNames(String folder) throws Exception {
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(Start.class.getClassLoader().getResources(folder))) {
            if (url.getProtocol().equals("jar")) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().forEach(e -> names.add(e.getName()));
                }
            } else {
                Path dir = Path.of(url.toURI());
                for (int up = folder.split("/").length; up > 0; up--) {
                    dir = dir.getParent();
                }
                Path root = dir;
                try (Stream<Path> files = Files.walk(root)) {
                    files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(names::add);
                }
            }
        }
        return names;
    }

    /** The mods' data pack JSON files under data/<namespace>/<directory>/, by id (namespace, path without ".json"), as a reload hands them over. */
    static Map<ResourceLocation, JsonElement> dataFiles(String directory) throws Exception {
        Map<ResourceLocation, JsonElement> files = new LinkedHashMap<>();
        for (String name : resourceNames("data")) {
            String[] parts = name.split("/", 3); // data, namespace, rest
            if (parts.length == 3 && parts[0].equals("data") && parts[2].startsWith(directory + "/") && name.endsWith(".json")) {
                try (InputStream in = Start.class.getClassLoader().getResourceAsStream(name)) {
                    files.put(new ResourceLocation(parts[1], parts[2].substring(directory.length() + 1, parts[2].length() - 5)),
                            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            }
        }
        return files;
    }

    /** Reads the annotation from the class file without loading the class (as Forge's scan does; mixins may not be loaded). */
    private static boolean isSubscriber(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name)) {
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node.visibleAnnotations != null
                    && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;"));
        }
    }

    public static void main(String[] args) throws Exception {
        Start start = boot();
        System.out.println("Ready: type a command as " + start.player.m_7755_().getString() + ".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                start.run(line.trim());
            }
        }
    }
}
