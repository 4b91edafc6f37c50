/*
 * Integration tests that share one booted Start and use its level, server, command dispatcher,
 * tick(), join() and run() from every nested group. The static helpers scan the mods' class path
 * for classes. registers() and isPacket() then sort those classes into registry holders and packet
 * types, which feed the registry and network checks. The nested groups drive game objects
 * directly: they spawn mobs, set blocks, post Forge events, send packets and open loopback UDP
 * voice clients, then assert on the state that results. The level, the players who joined and the
 * configs persist from test to test, so tests work at separate coordinates under separate player
 * names, and several tests remove what they spawned or restore what they changed.
 */
package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.data.MobRegistry;
import com.aldeto.mod.network.FartalkDeselectPacket;
import com.aldeto.mod.network.FartalkSelectConfirmPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.tensura.KumoAddonTensura;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

// Run through the start: the four mods loaded as Forge loads them, the mobs,
// the world generation and structure commands, the voice chat's fartalk path and the Tensura addon.
class LoadAndWorldJobsTest {
    /**
     * Set once by boot() and never reassigned; every nested test reads the same instance, so
     * blocks, entities and players left by one test are still there for the next.
     */
    static Start start;

    @BeforeAll
    static void boot() throws Exception {
        start = Start.boot();
    }

    /** Every static DeferredRegister field of the mods' registry holders. */
    static List<DeferredRegister<?>> registers() throws Exception {
        // Classes come from classes() over the whole mod package. Only static fields whose
        // declared type is exactly DeferredRegister are taken; a field typed as a subclass or
        // wrapper does not match the == test.
        List<DeferredRegister<?>> found = new ArrayList<>();
        for (Class<?> holder : classes("com/aldeto/mod/")) {
            // A '$' in the binary name marks member, local and anonymous classes, so a register
            // declared inside a nested class is not collected.
            if (holder.isInterface() || holder.getName().contains("$")) {
                continue;
            }
            for (Field f : holder.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == DeferredRegister.class) {
                    // Lets private registers be read. Because classes() loaded each class without
                    // initialising it, the get(null) below is what runs the holder's static
                    // initialiser.
                    f.setAccessible(true);
                    found.add((DeferredRegister<?>) f.get(null));
                }
            }
        }
        return found;
    }

    /** The classes of the mods under the package path (as the loader scans jars and folders). */
    static List<Class<?>> classes(String packagePath) throws Exception {
        // Gathers names as slash paths without ".class", then loads them. The TreeSet sorts the
        // names and keeps one copy of a class that appears under several classpath roots, such as
        // a build folder and a jar.
        ClassLoader loader = LoadAndWorldJobsTest.class.getClassLoader();
        Set<String> names = new TreeSet<>();
        // getResources yields one URL per classpath root that contains the package path, so a
        // single call covers both folders and jars.
        for (URL url : Collections.list(loader.getResources(packagePath))) {
            if (url.getProtocol().equals("jar")) {
                // In a jar the entries carry full names from the jar root, so they are filtered by
                // the package prefix. The try closes the JarFile taken from the connection.
                try (java.util.jar.JarFile jar = ((java.net.JarURLConnection) url.openConnection()).getJarFile()) {
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith(packagePath) && n.endsWith(".class"))
                            .forEach(n -> names.add(n.substring(0, n.length() - 6)));
                }
                continue;
            }
            // Here the URL points at the package folder itself. Walked paths are therefore made
            // relative to it, have backslashes turned into slashes, and are prefixed with
            // packagePath, which must end in '/' for the joined name to be right.
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace('\\', '/')).filter(n -> n.endsWith(".class"))
                        .forEach(n -> names.add(packagePath + n.substring(0, n.length() - 6)));
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String name : names) {
            if (name.contains("/mixins/")) {
                continue; // mixin classes are not loaded as classes: Mixin applies them
            }
            try {
                // initialize=false loads the class without running static initialisers. Throwable
                // rather than Exception is caught because a missing dependency surfaces as a
                // linkage Error; such a class just drops out of the list.
                out.add(Class.forName(name.replace('/', '.'), false, loader));
            } catch (Throwable e) {
                // a class whose dependencies are absent is not a registry holder or packet
            }
        }
        return out;
    }

    /** Classes the mods hand to the channel: a static handle(Self, Supplier<NetworkEvent.Context>). */
    static boolean isPacket(Class<?> c) {
        // A class counts as a packet only if it declares, not inherits, a static handle whose two
        // parameters are exactly the class itself and the raw Supplier type.
        try {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("handle") && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 2
                        && m.getParameterTypes()[0] == c && m.getParameterTypes()[1] == Supplier.class) {
                    return true;
                }
            }
        } catch (Throwable e) {
            // Reading the declared methods can fail when a signature type cannot be loaded; that
            // class is treated as not being a packet.
            return false;
        }
        return false;
    }

    // ---------------------------------------------------------------- mods load
    @Nested
    class ModsLoad {
        /**
         * One broad check of load-time wiring: registries, capability, commands, configs,
         * overlays, screens and key mappings, each part failing with a message that names the
         * missing item.
         */
        @Test
        void theFourModsLoadTheirRegistriesCapabilitiesConfigsAndClientParts() throws Exception {
            // registries: every entry of every DeferredRegister resolves after the register event
            List<DeferredRegister<?>> registers = registers();
            // A lower bound rather than an exact count: it catches a scan that found nothing or
            // too little, while new registers still pass.
            assertTrue(registers.size() >= 15, "registers found: " + registers.size());
            for (DeferredRegister<?> register : registers) {
                for (RegistryObject<?> obj : register.getEntries()) {
                    // The entry id is the failure message, so a failing run names the entry that
                    // did not resolve.
                    assertNotNull(obj.get(), obj.getId().toString());
                }
            }
            // capabilities: the player's spider data is attached
            assertNotNull(SpiderCapability.get(start.player));
            // commands: the mods' roots are in the dispatcher
            Set<String> roots = start.commands.m_82094_().getRoot().getChildren().stream()
                    .map(n -> n.getName()).collect(Collectors.toSet());
            // Root names are collected from the children of the dispatcher's root node. Each
            // listed literal must be present; other roots may exist too.
            for (String root : List.of("aldeto", "kumoskill", "kumo", "bbox", "statue", "magicbook", "spidercave",
                    "skillpoint")) {
                assertTrue(roots.contains(root), "command /" + root + " registered; roots " + roots);
            }
            // configs: the three server configs are registered with the loading context
            Set<Object> specs = ModLoadingContext.get().getConfigs().stream().map(ModConfig::getSpec).collect(Collectors.toSet());
            // The specs of all configs registered with the loading context are gathered into a
            // set; the three checks require these specs to be present, not that they be the only
            // ones.
            assertTrue(specs.contains(com.aldeto.mod.core.AldetoServerConfig.SERVER_SPEC));
            assertTrue(specs.contains(com.aldeto.mod.core.skill.SkillBanConfig.SERVER_SPEC));
            assertTrue(specs.contains(com.aldeto.mod.core.logic.ExpGainConfig.SERVER_SPEC));
            // overlays: subscribed on the Forge bus by the client setup
            EventBus forge = (EventBus) MinecraftForge.EVENT_BUS;
            assertTrue(forge.hasListenerOf(com.aldeto.mod.client.gui.SkillHUDOverlay.class));
            assertTrue(forge.hasListenerOf(com.aldeto.mod.client.gui.DangerOverlay.class));
            // screens: each menu type of the main mod and the addon is bound to its screen
            for (RegistryObject<?> menu : com.aldeto.mod.data.MenuTypeRegistry.MENUS.getEntries()) {
                // Each entry of the main mod's MENUS is cast to MenuType, and a non-null
                // constructor means a screen factory is bound to it; the entry id names any
                // failure.
                assertNotNull(MenuScreens.getConstructor((net.minecraft.world.inventory.MenuType<?>) menu.get()), menu.getId().toString());
            }
            // The addon's menu type is not among MENUS, so it is checked on its own.
            assertNotNull(MenuScreens.getConstructor(KumoAddonTensura.STOMACH_STORAGE_MENU.get()));
            // key bindings: every key mapping the mod declares is registered
            for (Field f : com.aldeto.mod.client.ModKeyBindings.class.getDeclaredFields()) {
                // Only static fields typed exactly KeyMapping are checked; the field name becomes
                // the failure message.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == KeyMapping.class) {
                    f.setAccessible(true);
                    assertTrue(RegisterKeyMappingsEvent.REGISTERED.contains(f.get(null)), f.getName());
                }
            }
        }

        @Test
        void everyEntityTypeHasARenderer() {
            // All missing ids are collected before asserting, so one run reports every entity type
            // without a renderer instead of stopping at the first.
            List<String> missing = new ArrayList<>();
            for (DeferredRegister<EntityType<?>> register : List.of(MobRegistry.ENTITIES, KumoAddonTensura.ENTITIES)) {
                for (RegistryObject<EntityType<?>> type : register.getEntries()) {
                    if (!EntityRenderersEvent.ENTITY_RENDERERS.containsKey(type.get())) {
                        missing.add(type.getId().toString());
                    }
                }
            }
            // Comparing against an empty list puts the missing ids into the failure output.
            assertEquals(List.of(), missing, "entity types without a renderer (the client crashes drawing them)");
        }

        @Test
        void everyPacketClassIsRegisteredExactlyOnceAndOneMakesTheRoundTrip() throws Exception {
            // The channel's registered message classes in registration order; a class registered
            // twice appears twice in this list.
            List<Class<?>> registered = NetworkManager.INSTANCE.getMessageTypes();
            // frequency > 1 finds repeated classes, and distinct() reports a class registered
            // three times only once.
            List<String> twice = registered.stream().filter(t -> Collections.frequency(registered, t) > 1)
                    .map(Class::getName).distinct().toList();
            assertEquals(List.of(), twice, "registered more than once");
            List<String> unregistered = new ArrayList<>();
            // Every class under the mod package that isPacket recognises must appear in the
            // registered list.
            for (Class<?> c : classes("com/aldeto/mod/")) {
                if (isPacket(c) && !registered.contains(c)) {
                    unregistered.add(c.getName());
                }
            }
            assertEquals(List.of(), unregistered, "packet classes registered nowhere");

            // round trip: the client's choice reaches the server's data for the sender
            assertTrue(registered.size() > 100, "registered: " + registered.size());
            // The target is a second player, so the UUID stored afterwards can only have come from
            // this packet.
            ServerPlayer target = start.join("PacketTarget");
            // The supplier decides which player the server side treats as the sender of the packet
            // below; later tests set it again before they send.
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> start.player);
            NetworkManager.sendToServer(new FartalkSelectConfirmPacket(target.m_20148_()));
            // The sender's capability holds the chosen UUID after sendToServer returns, so the
            // packet is handled before the call completes.
            assertEquals(target.m_20148_(), SpiderCapability.get(start.player).getSelectedDirectTalkTarget());
        }

        @Test
        void mixinConfigsNameMixinClassesThatExist() throws Exception {
            // Each config resource must exist and parse as a JSON object. Its "package" joins each
            // listed name, and a "plugin", if present, must implement IMixinConfigPlugin.
            for (String config : MixinGlue.CONFIGS) {
                InputStream in = getClass().getClassLoader().getResourceAsStream(config);
                assertNotNull(in, config);
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // A config without "package" makes get return null, and the test fails with an
                // exception here rather than through an assertion.
                String pkg = json.get("package").getAsString();
                if (json.has("plugin")) {
                    // Class.forName initialises the plugin class, so a plugin whose static set-up
                    // fails also fails this test.
                    Class<?> plugin = Class.forName(json.get("plugin").getAsString());
                    assertTrue(org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin.class.isAssignableFrom(plugin));
                }
                // Entries may sit in any of the three arrays; an absent array is skipped.
                for (String key : new String[] {"mixins", "client", "server"}) {
                    if (!json.has(key)) {
                        continue;
                    }
                    for (JsonElement e : json.getAsJsonArray(key)) {
                        String name = pkg + "." + e.getAsString();
                        InputStream bytes = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class");
                        assertNotNull(bytes, config + " names " + name + ", which does not exist");
                        ClassNode node = new ClassNode();
                        // SKIP_CODE reads only the class header, fields, method signatures and
                        // annotations, enough to see @Mixin without parsing method bodies.
                        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
                        List<AnnotationNode> annotations = new ArrayList<>();
                        // Both lists are searched, since an annotation kept only in the class file
                        // lands in the invisible list and a runtime-retained one in the visible
                        // list; either list may be null.
                        if (node.invisibleAnnotations != null) annotations.addAll(node.invisibleAnnotations);
                        if (node.visibleAnnotations != null) annotations.addAll(node.visibleAnnotations);
                        assertTrue(annotations.stream().anyMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")),
                                name + " is @Mixin");
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- mobs
    @Nested
    class Mobs {
        /**
         * JUnit makes a new instance of a nested test class for each test, so this list starts
         * empty per test and removeSpawned clears only that test's mobs.
         */
        final List<Entity> spawned = new ArrayList<>();

        // A lesser taratect beside a player makes him its target (nearest player in its follow range) and attacks.
        @Test
        void aLesserTaratectBesideAPlayerTargetsAndAttacksHim() {
            // Player and mob stand one block apart at 7000, 64, 7000, far from the other tests'
            // coordinates.
            ServerPlayer player = start.join("Beside");
            player.m_7678_(7000, 64, 7000, 0, 0);
            var mob = spawn(MobRegistry.LESSER_TARATECT.get(), 7001, 64, 7000);
            float health = player.m_21223_();
            start.tick();
            // A single tick is enough for targeting; the five further ticks give the attack time
            // to land.
            org.junit.jupiter.api.Assertions.assertSame(player, mob.m_5448_());
            for (int i = 0; i < 5; i++) {
                start.tick();
            }
            assertTrue(player.m_21223_() < health, "attacked: " + player.m_21223_());
        }

        @org.junit.jupiter.api.AfterEach
        void removeSpawned() {
            // Runs after every test whether it passed or failed; only entities created through
            // spawn or added to the list by hand are handled.
            spawned.forEach(Entity::m_146870_);
        }

        /** A mob spawned as the natural spawner does: placed, finalized, added to the level. */
        <T extends net.minecraft.world.entity.Mob> T spawn(EntityType<T> type, double x, double y, double z) {
            // The mob is recorded before any further step, so it is still cleaned up if
            // positioning or finalising throws.
            T mob = type.m_20615_(start.level);
            spawned.add(mob);
            // Positioning comes before m_6518_, which receives the difficulty read at the mob's
            // own block position, so the values it is handed belong to the spawn spot.
            mob.m_7678_(x, y, z, 0, 0);
            // NATURAL spawn type with null group data and null tag, as the javadoc's natural
            // spawner would pass.
            mob.m_6518_(start.level, start.level.m_6436_(mob.m_20183_()), MobSpawnType.NATURAL, null, null);
            start.level.m_7967_(mob);
            return mob;
        }

        @Test
        void aSpawnedMobHasAttributesAndGoalsAndItsSkillAiUsesASkillOnItsTarget() {
            // attributes: every living entity type of the mods got its supplier in the creation event
            List<String> without = new ArrayList<>();
            // One entity per type is created only to test instanceof LivingEntity; these instances
            // are never added to the level.
            for (DeferredRegister<EntityType<?>> register : List.of(MobRegistry.ENTITIES, KumoAddonTensura.ENTITIES)) {
                for (RegistryObject<EntityType<?>> type : register.getEntries()) {
                    Entity e = type.get().m_20615_(start.level);
                    // Non-living types are not expected to have attribute suppliers and are
                    // skipped.
                    if (e instanceof LivingEntity && DefaultAttributes.suppliers().get(type.get()) == null) {
                        without.add(type.getId().toString());
                    }
                }
            }
            assertEquals(List.of(), without, "living entity types without attributes");

            // its skills are those its code gives the elroe greym, from the mod's data/aldeto/mob_skills/elroe_greym.json
            var mob = spawn(MobRegistry.ELROE_GREYM.get(), 2, 64, 0);
            // Its f_22276_ attribute must be positive and its level at least 1; poison_fang must
            // be at level exactly 1.
            assertTrue(mob.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_) > 0);
            assertTrue(mob.getMobLevel() >= 1);
            assertEquals(1, mob.getMobSkills().get("poison_fang"));
            assertTrue(com.aldeto.mod.core.entity.MobCapability.get(mob).isPresent());
            // The goal selector's entries wrap the goals, so the check looks at the wrapped goal
            // of each entry for the skill AI class.
            assertTrue(mob.f_21345_.m_148105_().stream()
                    .anyMatch(g -> g.m_26015_() instanceof com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal));

            ServerPlayer prey = start.join("Prey");
            prey.m_7678_(3, 64, 0, 0, 0);
            // The target is set by hand, so the test does not wait on the mob's own targeting.
            mob.m_6710_(prey);
            float before = prey.m_21223_();
            // Stops as soon as the prey carries spider poison, at most 60 ticks, so a fast hit
            // does not spend the remaining ticks.
            for (int i = 0; i < 60 && !prey.m_21023_(com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get()); i++) {
                start.tick();
            }
            assertTrue(prey.m_21223_() < before, "poison fang hit the target: " + prey.m_21223_());
            assertTrue(prey.m_21023_(com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get()), "target poisoned");
        }

        // A zombie under spider poison, saved and loaded again, still takes its poison: the host keeps
        // only the low byte of an effect's amplifier, which held the float bits of the per-tick damage.
        @Test
        void aSpiderPoisonedZombieStillTakesItsPoisonAfterASaveAndLoad() {
            net.minecraft.world.effect.MobEffect poison = com.aldeto.mod.data.EffectRegistry.SPIDER_POISON.get();
            // 0.1f has the bits 0x3DCCCCCD; its low byte 0xCD is -51 as a signed byte, and 0.1 per
            // tick over 20 ticks gives the 2.0 a second.
            int amplifier = Float.floatToIntBits(0.1f); // poison fluid's default 2.0 a second
            var zombie = EntityType.f_20501_.m_20615_(start.level);
            zombie.m_7292_(new net.minecraft.world.effect.MobEffectInstance(poison, 100, amplifier, false, false, true));
            float health = zombie.m_21223_();
            // The first zombie is ticked with the full bit pattern, as before any save.
            poison.m_6742_(zombie, amplifier); // the host's effect tick
            var loaded = EntityType.f_20501_.m_20615_(start.level);
            // The fresh zombie receives the first one's state through a new CompoundTag; its
            // health is read after loading, so the comparison below is between the two damages,
            // not between absolute healths.
            loaded.m_20258_(zombie.m_20240_(new net.minecraft.nbt.CompoundTag()));
            float loadedHealth = loaded.m_21223_();
            // The byte cast stands for the amplifier the host keeps, -51 here, so the effect must
            // still find the same per-tick damage.
            poison.m_6742_(loaded, (byte) amplifier); // the amplifier as the host loads it
            assertTrue(zombie.m_21223_() < health, "poisoned: " + zombie.m_21223_());
            // Both damages must agree within 1e-4; without the first check, zero damage on both
            // sides would also pass.
            assertEquals(health - zombie.m_21223_(), loadedHealth - loaded.m_21223_(), 1e-4);
        }

        @Test
        void anElroeFrogBesideAPlayerUsesItsSkillOnHim() {
            // its skills are those its code gives the elroe frog, from the mod's data/aldeto/mob_skills/elroe_frog.json
            var frog = spawn(MobRegistry.ELROE_FROG.get(), 20, 64, 20);
            assertEquals(1, frog.getMobSkills().get("acid_attack"));
            ServerPlayer prey = start.join("FrogPrey");
            prey.m_7678_(21, 64, 20, 0, 0);
            // enough health to outlast the frog's blows while it is watched after the recoil
            prey.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(1000);
            prey.m_21153_(1000);
            float before = prey.m_21223_();
            float frogBefore = frog.m_21223_();
            // Stops at the first change in the frog's own health, the recoil of its acid attack,
            // at most 40 ticks.
            for (int i = 0; i < 40 && frog.m_21223_() == frogBefore; i++) {
                start.tick();
            }
            assertEquals(prey, frog.m_5448_(), "the frog targets the player");
            assertTrue(frog.m_21223_() < frogBefore, "the acid attack's recoil hurt the frog");
            assertTrue(prey.m_21223_() < before, "the acid attack hit the player: " + prey.m_21223_());
            // the recoil's cause is the frog itself, which it never takes as its target nor hits
            float afterRecoil = frog.m_21223_();
            for (int i = 0; i < 20; i++) {
                start.tick();
                // Checked on every one of the 20 ticks, so even one tick with the frog targeting
                // itself fails.
                assertEquals(prey, frog.m_5448_(), "the frog keeps the player as its target, not itself");
            }
            assertEquals(afterRecoil, frog.m_21223_(), "the frog never hits itself");
        }

        @Test
        void anAnogratchKilledByAPlayerSetsTheOthersOnTheKiller() {
            ServerPlayer killer = start.join("AnogratchKiller");
            // Killer at 30000, 64, 0 with the first anogratch one block east of him.
            killer.m_7678_(30000, 64, 0, 0, 0);
            var first = spawn(MobRegistry.ANOGRATCH.get(), 30001, 64, 0);
            // the anogratch may dodge a blow (the mod's speed roll), so the player swings until it falls
            for (int swing = 0; swing < 50 && !first.m_21224_(); swing++) {
                // Damage of 100000 attributed to the killer; a dodged blow leaves the mob alive,
                // so the loop swings up to 50 times.
                first.m_6469_(killer.m_269291_().m_269075_(killer), 100000f);
            }
            assertTrue(first.m_21224_());
            // out of its follow range (16), within the revenge range (64)
            var second = spawn(MobRegistry.ANOGRATCH.get(), 30040, 64, 0);
            // 120 ticks give the second anogratch six seconds to take up the revenge target.
            for (int i = 0; i < 120; i++) {
                start.tick();
            }
            assertEquals(killer, second.m_5448_());
        }

        // A gunerush out of combat heads for lava nearby: a pool with a floor under it counts.
        @Test
        void aGunerushOutOfCombatHeadsForNearbyLava() {
            // The lava is at z 8, eight blocks from the gunerush at z 0. The first block set is
            // the floor the comment above requires, then the lava block itself.
            BlockPos lava = new BlockPos(50000, 64, 8);
            start.level.m_7731_(lava.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            start.level.m_7731_(lava, Blocks.f_49991_.m_49966_(), 3);
            var mob = spawn(MobRegistry.ELROE_GUNERUSH.get(), 50000, 64, 0);
            start.tick();
            // One tick is enough for the lava goal to start a path.
            assertTrue(mob.m_21573_().m_26572_(), "the gunerush sets off for the lava");
        }

        @Test
        void aMobThatKillsGrowsAndSpawnRulesAreRegistered() {
            var mob = spawn(MobRegistry.SMALL_LESSER_TARATECT.get(), 10, 64, 10);
            // Starting from level 1 makes the fewest kills necessary, so 20 victims suffice.
            mob.setMobLevel(1); // spawned at a random level; the first levels need the least experience
            int level = mob.getMobLevel();
            int exp = mob.getMobExperience();
            // Up to 20 snails, each killed at once with 100000 damage attributed to the mob; the
            // loop stops on the first level change.
            for (int i = 0; i < 20 && mob.getMobLevel() == level; i++) {
                var victim = spawn(MobRegistry.SMALL_LESSER_SNAIL.get(), 11, 64, 10);
                victim.m_6469_(victim.m_269291_().m_269333_(mob), 100000f);
                // Asserting the victim is dead keeps a surviving victim from being mistaken for a
                // kill that earned no experience.
                assertFalse(victim.m_6084_());
            }
            assertTrue(mob.getMobLevel() > level, "kills levelled the mob up: level " + mob.getMobLevel() + ", exp "
                    + mob.getMobExperience() + " (was " + exp + ")");

            // spawn rules: a taratect spawns on solid ground, not in the air
            BlockPos pos = new BlockPos(40, 70, 40);
            assertTrue(SpawnPlacements.isRegistered(MobRegistry.LESSER_TARATECT.get()));
            assertTrue(SpawnPlacements.isRegistered(KumoAddonTensura.SLIME.get()));
            assertFalse(SpawnPlacements.checkSpawnRules(MobRegistry.LESSER_TARATECT.get(), start.level, MobSpawnType.NATURAL, pos,
                    start.level.m_213780_()));
            // The block set at m_7495_ of the position is the solid ground the taratect needs.
            start.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(SpawnPlacements.checkSpawnRules(MobRegistry.LESSER_TARATECT.get(), start.level, MobSpawnType.NATURAL, pos,
                    start.level.m_213780_()));
            // the gastruch clings to walls: ground alone is not enough, a wall beside it is
            assertFalse(SpawnPlacements.checkSpawnRules(MobRegistry.ELROE_GASTRUCH.get(), start.level, MobSpawnType.NATURAL, pos,
                    start.level.m_213780_()));
            // The block at m_122029_ of the position is the wall beside it that the gastruch's
            // rule needs.
            start.level.m_7731_(pos.m_122029_(), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(SpawnPlacements.checkSpawnRules(MobRegistry.ELROE_GASTRUCH.get(), start.level, MobSpawnType.NATURAL, pos,
                    start.level.m_213780_()));
            // the ferect lives only in the upper stratum (y 180 to 256)
            assertFalse(SpawnPlacements.checkSpawnRules(MobRegistry.ELROE_FERECT.get(), start.level, MobSpawnType.NATURAL, pos,
                    start.level.m_213780_()));
            // y 200 is inside the stratum; ground is added under that position before the ferect
            // is checked there.
            BlockPos high = new BlockPos(40, 200, 40);
            start.level.m_7731_(high.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            assertTrue(SpawnPlacements.checkSpawnRules(MobRegistry.ELROE_FERECT.get(), start.level, MobSpawnType.NATURAL, high,
                    start.level.m_213780_()));
        }

        // MP Lessened Consumption (level 1: 5% less) lowers what the earth dragon's spells cost through
        // the skill runner: 20 MP become 19 (here without its Minimized Consumption, which comes first).
        @Test
        void lessenedConsumptionLowersAMobsMpCost() {
            var mob = spawn(MobRegistry.EARTH_DRAGON_ARABA.get(), 60, 64, 0);
            // With only lessened consumption left the arithmetic is plain: 20 × (1 − 0.05) = 19,
            // so the MP drop is exactly 19.
            mob.removeMobSkill("mp_minimized_consumption");
            mob.setMobSkill("mp_lessened_consumption", 1);
            int mp = mob.getCurrentMP();
            // The first number is the MP cost of 20; the call must report that the cost was paid.
            assertTrue(com.aldeto.mod.core.entity.MobSkillRunner.tryConsumeResources(mob, 20, 0));
            assertEquals(mp - 19, mob.getCurrentMP());
        }

        // A cost that excess and main MP together cannot cover is refused without spending the excess MP.
        @Test
        void aMobThatCannotPayAnMpCostKeepsItsExcessMp() {
            var mob = spawn(MobRegistry.ELROE_GREYM.get(), 70, 64, 0);
            // Excess 5 plus main 0 makes 5, short of 20, so the payment must be refused as a
            // whole.
            mob.setExcessMP(5);
            mob.setMobMP(0);
            assertFalse(mob.consumeMobMP(20));
            assertEquals(5, mob.getExcessMP());
        }

        // HP Rapid Recovery (level 1: 8 MP a second) heals only while the mob can pay its MP.
        @Test
        void aMobWithoutMpForHpRecoveryDoesNotHeal() {
            var mob = spawn(MobRegistry.ELROE_GREYM.get(), 80, 64, 0);
            mob.setMobSkill("hp_rapid_recovery", 1);
            mob.setMobMP(0);
            // The mob's health is lowered from full so any healing would show.
            mob.m_21153_(mob.m_21233_() / 2);
            float health = mob.m_21223_();
            // 20 ticks are one second, one full period of the 8 MP a second the skill would need.
            for (int i = 0; i < 20; i++) {
                start.tick();
            }
            // Exact equality: even a small heal without MP fails.
            assertEquals(health, mob.m_21223_());
        }

        // A gunerush within 4 blocks of its lava goes on pushing itself in, tick after tick.
        @Test
        void aGunerushCloseToLavaKeepsHeadingIn() {
            // Lava at z 3 and the gunerush at z 0 puts it three blocks away, inside the 4.
            BlockPos lava = new BlockPos(51000, 64, 3);
            start.level.m_7731_(lava.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            start.level.m_7731_(lava, Blocks.f_49991_.m_49966_(), 3);
            var mob = spawn(MobRegistry.ELROE_GUNERUSH.get(), 51000, 64, 0);
            for (int i = 0; i < 4; i++) {
                start.tick();
                // The goal class is matched by simple name, and m_7620_ must hold for that entry
                // on each of the four ticks.
                assertTrue(mob.f_21345_.m_148105_().stream()
                        .anyMatch(g -> g.m_7620_() && g.m_26015_().getClass().getSimpleName().equals("MoveToLavaGoal")),
                        "the gunerush still heads for the lava at tick " + i);
            }
        }

        // A mob whose form has body parts (multipart data, here for lesser_taratect) gets them when it joins the level.
        @Test
        void aMobWhoseFormHasBodyPartsGetsThemOnJoiningTheLevel() {
            // The loader is filled with one multipart definition, keyed aldeto:lesser_taratect,
            // whose single part is named abdomen; the other two arguments are null.
            com.aldeto.mod.core.evolution.MultipartPartLoader.INSTANCE.reload(java.util.Map.of(new net.minecraft.resources.ResourceLocation("aldeto", "lesser_taratect"),
                    JsonParser.parseString("{\"evolution\": \"lesser_taratect\", \"parts\": [{\"name\": \"abdomen\"}]}")), null, null);
            try {
                var mob = spawn(MobRegistry.LESSER_TARATECT.get(), 90, 64, 0);
                // The join event is posted by hand after spawn, so the part attachment is tested
                // directly.
                MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(mob, start.level));
                // Exactly one custom part, matching the one part in the JSON above.
                assertEquals(1, ((dev.customhitboxlib.api.ICustomMultipart) mob).getCustomParts().length);
            } finally {
                // In finally, the loader is reloaded with an empty map, so other tests never see
                // the part even when an assertion fails.
                com.aldeto.mod.core.evolution.MultipartPartLoader.INSTANCE.reload(java.util.Map.of(), null, null);
            }
        }

        // A mud swamp cast in the labyrinth turns its ground back there when it runs out, and leaves the same spot
        // of the overworld as it is.
        @Test
        void aMudSwampInTheLabyrinthIsRestoredInTheLabyrinth() {
            var labyrinthKey = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth"));
            net.minecraft.server.level.ServerLevel labyrinth = start.server.m_129880_(labyrinthKey);
            // The caster is created in the labyrinth but never added to it.
            var mob = MobRegistry.EARTH_DRAGON_ARABA.get().m_20615_(labyrinth);
            BlockPos pos = new BlockPos(9000, 64, 9000);
            labyrinth.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            // The overworld spot holds the very block the swamp lays, so a restore written into
            // the wrong level would change it and fail the last check.
            start.level.m_7731_(pos, Blocks.f_220864_.m_49966_(), 3);
            // Swamp arguments: the labyrinth, the position, 0, 2 and the caster. Right after the
            // call the labyrinth block must already be the swamp's block.
            com.aldeto.mod.core.logic.MudSwampHandler.createSwamp(labyrinth, pos, 0, 2, mob);
            assertTrue(labyrinth.m_8055_(pos).m_60713_(Blocks.f_220864_));
            // Three ticks are enough here for the swamp to run out and restore its ground.
            for (int i = 0; i < 3; i++) {
                start.tick();
            }
            assertTrue(labyrinth.m_8055_(pos).m_60713_(Blocks.f_50069_), "the labyrinth's ground is back");
            assertTrue(start.level.m_8055_(pos).m_60713_(Blocks.f_220864_), "the overworld keeps its own mud");
        }

        // A fault line cast in another dimension puts its cracked ground back there, not into the overworld.
        @Test
        void aFaultLineCastInAnotherDimensionIsRestoredThere() {
            net.minecraft.server.level.ServerLevel labyrinth = start.server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth")));
            var mob = MobRegistry.ELROE_GREYM.get().m_20615_(labyrinth);
            spawned.add(mob);
            // The caster is added by hand to the labyrinth and to spawned, so removeSpawned still
            // clears it.
            mob.m_7678_(90000.5, 64, 0.5, 0, 0);
            labyrinth.m_7967_(mob);
            // The ground is two blocks along +x from the caster's 90000.5, matching the (1, 0, 0)
            // direction of the line.
            BlockPos ground = new BlockPos(90002, 63, 0); // under the line's second step
            labyrinth.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
            // Fault line arguments: the caster, the +x direction, 1f, 3 and 0.
            com.aldeto.mod.core.logic.FaultLineHandler.scheduleFaultLine(mob, new net.minecraft.world.phys.Vec3(1, 0, 0), 1f, 3, 0);
            for (int i = 0; i < 5; i++) {
                start.tick();
            }
            // After 5 ticks the line has reached the ground block, which is now empty.
            assertTrue(labyrinth.m_8055_(ground).m_60795_(), "the line cracked the ground");
            // 110 more ticks cover the time the cracked ground waits before it comes back.
            for (int i = 0; i < 110; i++) {
                start.tick();
            }
            assertSame(Blocks.f_50069_, labyrinth.m_8055_(ground).m_60734_(), "restored in its own level");
            // Nothing was ever set at this overworld position, so it being empty shows the restore
            // did not write there.
            assertTrue(start.level.m_8055_(ground).m_60795_(), "nothing written into the overworld");
        }

        // The ground a tremor step throws up comes back when its time is over, as a fault line's does.
        @Test
        void theGroundATremorStepThrowsComesBack() {
            var mob = spawn(MobRegistry.ELROE_GREYM.get(), 91000.5, 64, 0.5);
            List<BlockPos> floor = new ArrayList<>();
            // The floor spans x 91001 to 91013 and z −3 to 3 at y 63, 13 × 7 = 91 blocks ahead of
            // the greym along +x.
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(91001, 63, -3), new BlockPos(91013, 63, 3))) {
                // Each position is stored through m_7949_ before it is kept in the list.
                floor.add(pos.m_7949_());
                start.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            }
            com.aldeto.mod.core.logic.FaultLineHandler.scheduleTremorStep(mob, new net.minecraft.world.phys.Vec3(1, 0, 0), 0);
            for (int i = 0; i < 15; i++) {
                start.tick();
            }
            // Any empty floor block after 15 ticks shows the tremor threw ground up.
            assertTrue(floor.stream().anyMatch(pos -> start.level.m_8055_(pos).m_60795_()), "the tremor threw some ground up");
            for (int i = 0; i < 110; i++) {
                start.tick();
            }
            // After 110 more ticks every one of the 91 blocks must be filled again; the failure
            // lists the holes.
            assertEquals(List.of(), floor.stream().filter(pos -> start.level.m_8055_(pos).m_60795_()).toList(), "holes left");
        }

        // A shadow sink pulls its target down after half a second, then hurts it once a second, not every tick.
        @Test
        void aShadowSinkHurtsItsTargetOnceASecond() {
            var mob = spawn(MobRegistry.ELROE_GREYM.get(), 92000, 64, 0);
            ServerPlayer prey = start.join("Sunk");
            // The prey stands 10 blocks east of the greym with 1000 health, so it survives every
            // hit.
            prey.m_7678_(92010, 64, 0, 0, 0);
            prey.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(1000);
            prey.m_21153_(1000);
            float before = prey.m_21223_();
            // Runs the shadow_magic executor directly with the arguments 1 and 6, without waiting
            // for the AI to choose it.
            com.aldeto.mod.core.entity.skillai.MobSkillExecutors.get("shadow_magic").execute(mob, prey, 1, 6);
            // Windows: ticks 1 to 25 no damage, a hit by tick 35, then no further hit through tick
            // 45; damage every tick would fail the last check.
            for (int i = 0; i < 25; i++) {
                start.tick();
            }
            assertEquals(before, prey.m_21223_(), "no hit before the first second after the sink");
            for (int i = 0; i < 10; i++) {
                start.tick();
            }
            float afterOne = prey.m_21223_();
            assertTrue(afterOne < before, "the first hit landed: " + afterOne);
            for (int i = 0; i < 10; i++) {
                start.tick();
            }
            assertEquals(afterOne, prey.m_21223_(), "the next hit waits a second");
        }

        // A wounded human saved and loaded again (its chunk unloaded and reloaded) keeps its wounds.
        @Test
        void aWoundedHumanSavedAndLoadedAgainKeepsItsHealth() {
            var human = spawn(MobRegistry.HUMAN.get(), 93000, 64, 0);
            // 3 is well below full health, so a load that resets health would fail the check.
            human.m_21153_(3);
            var loaded = MobRegistry.HUMAN.get().m_20615_(start.level);
            loaded.m_20258_(human.m_20240_(new net.minecraft.nbt.CompoundTag()));
            assertEquals(3, loaded.m_21223_());
        }

        // A human saved with some MP spent and loaded again keeps the MP it had.
        @Test
        void aHumanSavedAndLoadedAgainKeepsItsMp() {
            var human = spawn(MobRegistry.HUMAN.get(), 93500, 64, 0);
            // One below the maximum, so a load that fills MP back up would fail the check.
            human.setMobMP(human.getMaxMP() - 1);
            var loaded = MobRegistry.HUMAN.get().m_20615_(start.level);
            loaded.m_20258_(human.m_20240_(new net.minecraft.nbt.CompoundTag()));
            assertEquals(human.getMaxMP() - 1, loaded.getCurrentMP());
        }

        // A damaged egg saved and loaded again (its chunk unloaded and reloaded) keeps its damage.
        @Test
        void aDamagedEggSavedAndLoadedAgainKeepsItsHealth() {
            var egg = MobRegistry.EGG_ENTITY.get().m_20615_(start.level);
            // The egg type is set before saving, so the tag holds a complete egg; 30 is the health
            // to keep.
            egg.setEggType(com.aldeto.mod.core.entity.eggs.EggType.TARATECT_EGG);
            egg.m_21153_(30);
            var loaded = MobRegistry.EGG_ENTITY.get().m_20615_(start.level);
            loaded.m_20258_(egg.m_20240_(new net.minecraft.nbt.CompoundTag()));
            assertEquals(30, loaded.m_21223_());
        }

        // A villager's skill keeps its experience when the villager is saved and loaded again.
        @Test
        void aVillagersSkillExperienceIsSavedAndLoadedAgain() {
            // Only the capability data is round-tripped through its own saveNBT and loadNBT; no
            // villager entity is involved.
            var data = new com.aldeto.mod.core.entity.VillagerCapability.VillagerData();
            data.addSkill("hp_auto_recovery", 1);
            data.getSkill("hp_auto_recovery").setExperience(5);
            var tag = new net.minecraft.nbt.CompoundTag();
            data.saveNBT(tag);
            var loaded = new com.aldeto.mod.core.entity.VillagerCapability.VillagerData();
            loaded.loadNBT(tag);
            assertEquals(5, loaded.getSkill("hp_auto_recovery").getExperience());
        }

        // A human whose target is too strong for it flees to a spot nearby, not towards the world's origin.
        @Test
        void aHumanFacingATooStrongTargetFleesToASpotNearby() {
            var human = spawn(MobRegistry.HUMAN.get(), 94000, 64, 0);
            ServerPlayer strong = start.join("TooStrong");
            // The strong player stands 3 blocks east with 100000 health, set through the same
            // f_22276_ attribute as above.
            strong.m_7678_(94003, 64, 0, 0, 0);
            strong.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(100000);
            strong.m_21153_(100000);
            human.m_6710_(strong);
            // The first PanicGoal among the human's goals; orElseThrow fails the test if it has
            // none.
            var flee = human.f_21345_.m_148105_().stream().map(g -> g.m_26015_())
                    .filter(g -> g instanceof net.minecraft.world.entity.ai.goal.PanicGoal).findFirst().orElseThrow();
            // The goal must be usable against this target before it is started by hand.
            assertTrue(flee.m_8036_());
            flee.m_8056_();
            BlockPos to = human.m_21573_().m_26567_();
            // The path's end must lie within 5 blocks of x 94000 and z 0; a flight towards the
            // origin would end far from x 94000.
            assertTrue(Math.abs(to.m_123341_() - 94000) <= 5 && Math.abs(to.m_123343_()) <= 5, "flees to " + to);
        }

        // A finjicote or high finjicote that lands a melee hit plays its attack animation.
        @Test
        void aFinjicoteThatLandsAMeleeHitPlaysItsAttackAnimation() {
            // Both bee types are checked in turn, each at 95000 with a prey one block east.
            for (EntityType<? extends com.aldeto.mod.core.entity.GenericAldetoMonster> type
                    : List.of(MobRegistry.FINJICOTE.get(), MobRegistry.HIGH_FINJICOTE.get())) {
                var bee = spawn(type, 95000, 64, 0);
                // The player's name includes the class's simple name, so each iteration joins its
                // own prey.
                ServerPlayer prey = start.join("StungBy" + bee.getClass().getSimpleName());
                prey.m_7678_(95001, 64, 0, 0, 0);
                // The melee hit is made directly and must report success before the animation is
                // read.
                assertTrue(bee.m_7327_(prey));
                // A fresh AnimatableManager is built for the bee and its "controller" processed
                // once with an all-zero state; the first stage of the current animation must be
                // attack.swing.
                var controller = new software.bernie.geckolib.core.animation.AnimatableManager<>(bee).getAnimationControllers().get("controller");
                controller.process(new software.bernie.geckolib.core.animation.AnimationState<>(bee, 0, 0, 0, false));
                assertEquals("attack.swing", controller.getCurrentAnimation().getAnimationStages().get(0).animationName(), type.toString());
            }
        }
    }

    // ---------------------------------------------------------------- world generation
    @Nested
    class WorldGeneration {
        @Test
        void regionsSurfaceRulesAndTheLabyrinthAreRegistered() {
            // regions: the mod's overworld region maps its climate points to its two biomes
            var region = terrablender.api.Regions.get().stream()
                    .filter(r -> r instanceof com.aldeto.mod.core.worldgen.ModRegion).findFirst().orElseThrow();
            assertEquals(terrablender.api.RegionType.OVERWORLD, region.getType());
            List<Object> biomes = new ArrayList<>();
            // Null is passed as the registry argument; the second half of each pair the region
            // hands out is collected.
            region.addBiomes(null, pair -> biomes.add(pair.getSecond()));
            // Exact list: both biome keys in this order and no others.
            assertEquals(List.of(com.aldeto.mod.core.worldgen.ModBiomes.MYSTIC_MOUNTAINS_KEY,
                    com.aldeto.mod.core.worldgen.ModBiomes.DEMON_REALM_KEY), biomes);
            // surface rules under the mod's namespace in the overworld
            assertNotNull(terrablender.api.SurfaceRuleManager.getSurfaceRules(
                    terrablender.api.SurfaceRuleManager.RuleCategory.OVERWORLD).get("aldeto"));
            // the labyrinth dimension: its biome source and chunk generator codecs are registered
            assertTrue(com.aldeto.mod.data.StructureRegistry.BIOME_SOURCES.getEntries().stream()
                    .anyMatch(e -> e.get() == com.aldeto.mod.core.worldgen.LabyrinthBiomeSource.CODEC));
            assertTrue(com.aldeto.mod.data.StructureRegistry.CHUNK_GENERATORS.getEntries().stream()
                    .anyMatch(e -> e.get() == com.aldeto.mod.core.worldgen.LabyrinthChunkGenerator.CODEC));
        }

        @Test
        void theLabyrinthsBiomesFollowItsStrata() {
            // Holders for the four keys with a null owner, enough for equality checks on what the
            // source returns.
            var upper = new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                    com.aldeto.mod.core.worldgen.LabyrinthBiomeSource.UPPER, null);
            var magma = new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                    com.aldeto.mod.core.worldgen.LabyrinthBiomeSource.MAGMA, null);
            var lower = new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                    com.aldeto.mod.core.worldgen.LabyrinthBiomeSource.LOWER, null);
            var abyss = new net.minecraft.core.Holder.Reference<net.minecraft.world.level.biome.Biome>(
                    com.aldeto.mod.core.worldgen.LabyrinthBiomeSource.ABYSS, null);
            // Constructed directly, so the strata logic is tested without a running level.
            var source = new com.aldeto.mod.core.worldgen.LabyrinthBiomeSource(upper, magma, lower, abyss);
            // biome cells are 4 blocks high: the strata start at blocks 180, 90 and 0
            assertEquals(upper, source.m_203407_(0, 45, 0, null));
            assertEquals(magma, source.m_203407_(0, 44, 0, null));
            assertEquals(magma, source.m_203407_(0, 23, 0, null));
            assertEquals(lower, source.m_203407_(0, 22, 0, null));
            assertEquals(lower, source.m_203407_(0, 0, 0, null));
            assertEquals(abyss, source.m_203407_(0, -1, 0, null));
        }

        @Test
        void anEntranceFromTheSpiderCaveLeadsIntoTheLabyrinthAndTheExitBringsThePlayerBack() throws Exception {
            var labyrinthKey = net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                    new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth"));
            net.minecraft.server.level.ServerLevel labyrinth = start.server.m_129880_(labyrinthKey);
            assertNotNull(labyrinth, "the start opened the level the mod's data names");
            // the shipped dimension uses the mod's own generator and biome source, under the ids the mod registers them
            JsonObject generator = Start.dataFiles("dimension").get(labyrinthKey.m_135782_()).getAsJsonObject().getAsJsonObject("generator");
            assertEquals(com.aldeto.mod.data.StructureRegistry.LABYRINTH_GENERATOR.getId().toString(), generator.get("type").getAsString());
            assertEquals(com.aldeto.mod.data.StructureRegistry.LABYRINTH_BIOME_SOURCE.getId().toString(),
                    generator.getAsJsonObject("biome_source").get("type").getAsString());

            ServerPlayer caver = start.join("Caver");
            // The caver becomes the packet sender, so the race packet below applies to him.
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> caver);
            NetworkManager.INSTANCE.sendToServer(new com.aldeto.mod.network.SelectRacePacket("small_lesser_taratect"));
            caver.m_6034_(300_000, 64, 0);
            BlockPos at = caver.m_20183_();
            // The command must return 1 at the caver's position 300000, 64, 0.
            assertEquals(1, start.run(caver, "/spidercave spawn north"));
            var entrance = com.aldeto.mod.data.BlockRegistry.ELROE_LABYRINTH_ENTRANCE.get();
            BlockPos door = null;
            // Searches 81 × 71 × 81 = 465,831 positions around the start for the entrance block
            // and stops at the first one found.
            for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-40, -30, -40), at.m_7918_(40, 40, 40))) {
                if (start.level.m_8055_(pos).m_60734_() == entrance) {
                    // The position is kept through m_7949_ before the loop ends.
                    door = pos.m_7949_();
                    break;
                }
            }
            assertNotNull(door, "the cave has an entrance");
            // The caver is centred on the door block, the point the last assertion expects him
            // back at.
            caver.m_6034_(door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5);
            stepInto(caver, door); // the host: the player's box is inside the block's space
            assertSame(labyrinth, caver.m_9236_());
            // Exact arrival point 0, 221, −2 in the labyrinth.
            assertEquals(new net.minecraft.world.phys.Vec3(0.0, 221.0, -2.0), caver.m_20182_(), "the mod's arrival point");

            // The exit would not act before the 100-tick cooldown runs out, so the ticks come
            // first.
            for (int i = 0; i < 100; i++) start.tick(); // the portal cooldown, shared by both blocks
            BlockPos exit = caver.m_20183_(); // the stand-in level generates nothing: the exit block is set by hand
            labyrinth.m_7731_(exit, com.aldeto.mod.data.BlockRegistry.ELROE_LABYRINTH_EXIT.get().m_49966_(), 3);
            stepInto(caver, exit);
            assertSame(start.level, caver.m_9236_());
            // The return must be exactly at the door's centre where he entered, not at some other
            // overworld point.
            assertEquals(new net.minecraft.world.phys.Vec3(door.m_123341_() + 0.5, door.m_123342_(), door.m_123343_() + 0.5), caver.m_20182_(),
                    "back where he entered");
        }

        void stepInto(Entity entity, BlockPos pos) {
            // The block state is read from the level the entity is currently in, so the same
            // helper works for the overworld door and the labyrinth exit.
            var state = entity.m_9236_().m_8055_(pos);
            // Calls the block's own m_7892_ handler with its state, level, position and the
            // entity; the entity's movement is never simulated.
            state.m_60734_().m_7892_(state, entity.m_9236_(), pos, entity);
        }

        @Test
        void theStructureCommandsPlaceTheirPiecesInTheLevel() {
            // No templates are shipped, so the template pieces log "not found" and place nothing; the built and
            // carved parts remain.
            ServerPlayer builder = start.join("Builder");
            // Each command runs at its own x, 100000 + i × 1000, so the four structures do not
            // overlap.
            String[] commands = {"spidercave", "goblinvillage", "demonoutpost", "magicacademy"};
            for (int i = 0; i < commands.length; i++) {
                builder.m_7678_(100_000 + i * 1000, 64, 100_000, 0, 0);
                int before = start.level.blockCount();
                // The message count before the command is the index of the first message the
                // command sends.
                int messages = builder.getReceivedMessages().size();
                assertEquals(1, start.run(builder, "/" + commands[i] + " spawn north"), commands[i]);
                // A higher block count is the sign that built and carved parts were placed even
                // without templates.
                assertTrue(start.level.blockCount() > before, commands[i] + " set blocks");
                String said = builder.getReceivedMessages().get(messages).getString();
                assertTrue(said.startsWith("Spawned"), commands[i] + ": " + said);
            }
            // the hive carves its pit through the ground and spawns its bees at the entrance
            builder.m_7678_(200_000, 250, 200_000, 0, 0);
            BlockPos ground = new BlockPos(200_000, 200, 200_000);
            start.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
            List<Entity> before = new ArrayList<>();
            // A snapshot of the level's entities taken before the command; anything not in it
            // afterwards is counted as spawned by the hive.
            start.level.m_8583_().forEach(before::add);
            assertEquals(1, start.run(builder, "/finjicotehive spawn east"));
            assertTrue(start.level.m_8055_(ground).m_60795_(), "pit carved");
            List<Entity> bees = new ArrayList<>();
            start.level.m_8583_().forEach(e -> { if (!before.contains(e)) bees.add(e); });
            assertFalse(bees.isEmpty(), "hive mobs spawned");
            // The hive's mobs are removed by hand, since they are not in any cleanup list.
            bees.forEach(Entity::m_146870_);
            assertEquals("Spawned Finjicote Hive! (facing east)",
                    builder.getReceivedMessages().get(builder.getReceivedMessages().size() - 1).getString());
        }

        // Each hut of a village spawned on flat ground has its chest, which holds the village's loot table.
        @Test
        void theGoblinVillageCommandsHutChestsHoldTheVillageLootTable() {
            ServerPlayer looter = start.join("Looter");
            looter.m_7678_(500_000, 64, 500_000, 0, 0);
            BlockPos at = looter.m_20183_();
            // A flat 25 × 25 floor of 625 blocks at the player's height gives the village its flat
            // ground.
            BlockPos.m_121940_(at.m_7918_(-12, 0, -12), at.m_7918_(12, 0, 12)).forEach(p -> start.level.m_7731_(p, Blocks.f_50069_.m_49966_(), 3));
            assertEquals(1, start.run(looter, "/goblinvillage spawn north"));
            List<String> tables = new ArrayList<>();
            // Searches 25 × 7 × 25 positions, the floor layer and six above it, for chests and
            // reads the LootTable string from each chest's block entity tag.
            BlockPos.m_121940_(at.m_7918_(-12, 0, -12), at.m_7918_(12, 6, 12)).forEach(p -> {
                if (start.level.m_8055_(p).m_60734_() == Blocks.f_50087_) tables.add(start.level.m_7702_(p).m_187482_().m_128461_("LootTable"));
            });
            // At least three chests; every one must name the vanilla village plains house table.
            assertTrue(tables.size() >= 3, "a chest in each hut: " + tables);
            tables.forEach(t -> assertEquals("minecraft:chests/village/village_plains_house", t));
        }

        @Test
        void theDemonOutpostCommandsChestHoldsTheOutpostLootTable() {
            ServerPlayer looter = start.join("Looter2");
            looter.m_7678_(510_000, 64, 500_000, 0, 0);
            assertEquals(1, start.run(looter, "/demonoutpost spawn north"));
            // The builder's own chest position for the same origin and NORTH, the direction the
            // command was given.
            BlockPos chest = com.aldeto.mod.core.worldgen.structure.builder.DemonOutpostBuilder.getChestPos(looter.m_20183_(), net.minecraft.core.Direction.NORTH);
            assertEquals("aldeto:chests/demon_outpost", start.level.m_7702_(chest).m_187482_().m_128461_("LootTable"));
        }

        // A command that a player runs in the labyrinth acts on the labyrinth, the level he is in.
        @Test
        void aCommandRunInTheLabyrinthActsOnTheLabyrinth() {
            net.minecraft.server.level.ServerLevel labyrinth = start.server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("aldeto", "the_great_elroe_labyrinth")));
            ServerPlayer visitor = start.join("Visitor");
            // The visitor is moved into the labyrinth at 400000, 64, 0, so the command runs with
            // his source in that level.
            visitor.m_8999_(labyrinth, 400_000, 64, 0, 0, 0);
            int overworld = start.level.blockCount();
            int before = labyrinth.blockCount();
            assertEquals(1, start.run(visitor, "/spidercave spawn north"));
            assertTrue(labyrinth.blockCount() > before, "the cave is in the labyrinth");
            // The overworld count must be exactly unchanged, as no tick runs between the two
            // readings.
            assertEquals(overworld, start.level.blockCount());
        }
    }

    // ---------------------------------------------------------------- voice chat
    @Nested
    class VoiceChat {
        String lastMessage(ServerPlayer player) {
            List<net.minecraft.network.chat.Component> got = player.getReceivedMessages();
            // The newest message; fails with an exception if the player received none.
            return got.get(got.size() - 1).getString();
        }

        /** The server stops and starts again with a free UDP port in the mod's server config; returns the port. */
        int restartOnAFreePort() throws Exception {
            // Binding port 0 makes the system choose a free UDP port; the probe socket is closed
            // before the voice server binds that port.
            int port;
            try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0)) {
                port = probe.getLocalPort();
            }
            // Stop comes before the config change, so the start that follows reads the new port.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(start.server));
            com.aldeto.mod.core.AldetoServerConfig.UDP_PORT.set(port);
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerAboutToStartEvent(start.server));
            return port;
        }

        /** A voice client on loopback that has sent its position (x blocks east of 0, 64, 0 in the dimension) and been registered. */
        com.aldeto.mod.voicechat.net.VoicechatClient voiceClient(int port, java.util.UUID id, float x, String dimension) throws Exception {
            var client = new com.aldeto.mod.voicechat.net.VoicechatClient();
            assertTrue(client.start("127.0.0.1", port, id));
            // Position first: the server registers the client only after it hears from it.
            client.sendPosition(x, 64f, 0f, dimension);
            var server = com.aldeto.mod.voicechat.net.VoicechatServer.get();
            // Polls every 10 ms for at most 3000 ms, since registration happens on the voice
            // server's side asynchronously.
            long deadline = System.currentTimeMillis() + 3000;
            while (!server.isPlayerRegistered(id) && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(server.isPlayerRegistered(id), "client at " + x + " reached the voice server");
            return client;
        }

        @Test
        void theVoiceServerStartsWithTheServerOnItsConfiguredPortAndStopsWithIt() throws Exception {
            int port = restartOnAFreePort();
            var integration = com.aldeto.mod.voicechat.api.VoicechatIntegration.get();
            assertInstanceOf(com.aldeto.mod.voicechat.api.VoicechatIntegrationImpl.class, integration);
            assertTrue(integration.isAvailable());
            var server = com.aldeto.mod.voicechat.net.VoicechatServer.get();
            java.util.UUID id = java.util.UUID.randomUUID();
            // The client only proves the server answers on the new port; it is stopped and
            // unregistered at once.
            voiceClient(port, id, 0f, "minecraft:overworld").stop();
            server.unregisterClient(id);

            // After the stop event both the voice server and the integration report unavailable;
            // the start event brings the server back, so later tests find it running.
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(start.server));
            assertFalse(server.isRunning());
            assertFalse(com.aldeto.mod.voicechat.api.VoicechatIntegration.get().isAvailable());
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerAboutToStartEvent(start.server));
            assertTrue(server.isRunning());
        }

        @Test
        void fartalkTalkIsRelayedAndFadedByTheRangeItAnnounces() throws Exception {
            int port = restartOnAFreePort();
            var server = com.aldeto.mod.voicechat.net.VoicechatServer.get();
            ServerPlayer speaker = start.join("Talker");
            // The speaker gets fartalk through the mod's command, the same path players use.
            start.run(speaker, "/aldeto skill add Talker fartalk");
            var instance = SpiderCapability.get(speaker).getSkillInstance("fartalk");
            var fartalk = SkillManager.getSkill("fartalk").orElseThrow();

            // mode 1 starts the transmission on the voice server, at telepathy level 10
            assertTrue(fartalk.completeExecution(speaker, instance, 1));
            assertEquals("§b[Fartalk] §fListening range: 20.0 blocks", lastMessage(speaker));
            assertTrue(server.isPlayerRegistered(speaker.m_20148_()), "transmission started on the voice server");

            // the speaker's client, and listeners 5, 15, 30 and 45 blocks away, each noting the level it is handed
            List<com.aldeto.mod.voicechat.net.VoicechatClient> clients = new ArrayList<>();
            // One queue per listener distance, kept in insertion order, each filled with the
            // levels that listener's frames carry.
            java.util.Map<Float, java.util.concurrent.BlockingQueue<Integer>> heard = new java.util.LinkedHashMap<>();
            try {
                // The speaker's client is the first entry, which sends the frame below; the
                // listeners stand 5, 15, 30 and 45 blocks east of it.
                clients.add(voiceClient(port, speaker.m_20148_(), 0f, "minecraft:overworld"));
                for (float distance : new float[] {5f, 15f, 30f, 45f}) {
                    java.util.concurrent.BlockingQueue<Integer> levels = new java.util.concurrent.LinkedBlockingQueue<>();
                    heard.put(distance, levels);
                    var listener = voiceClient(port, java.util.UUID.randomUUID(), distance, "minecraft:overworld");
                    listener.setListener(new com.aldeto.mod.voicechat.net.VoicechatClient.FrameListener() {
                        @Override public void onRemoteFrame(java.util.UUID id, int level, byte[] audio) { levels.add(level); }
                        @Override public void onRemoteTargetedFrame(java.util.UUID id, byte[] audio) {}
                    });
                    clients.add(listener);
                }
                // one 20 ms tone frame at the level StartRecordingPacket gave the speaker's client
                float[] pcm = new float[960];
                for (int i = 0; i < pcm.length; i++) pcm[i] = 0.5f * (float) Math.sin(2 * Math.PI * 440 * i / 48000.0);
                // Level 10 and a null target.
                clients.get(0).sendAudioFrame(10, pcm, null);

                // the client's fade at the speaker's level: clear to the announced 20 blocks, fading to 40
                float[][] distanceAndVolume = {{5f, 1f}, {15f, 1f}, {30f, 0.5f}};
                for (float[] dv : distanceAndVolume) {
                    // Waits up to 3 seconds; the frame must arrive carrying level 10, and
                    // computeVolume at that distance and level must give the expected volume.
                    Integer level = heard.get(dv[0]).poll(3, java.util.concurrent.TimeUnit.SECONDS);
                    assertEquals(10, level, "relayed to the listener at " + dv[0] + " with the speaker's level");
                    assertEquals(dv[1], com.aldeto.mod.voicechat.api.VoicechatIntegration.computeVolume(dv[0], level), 1e-9);
                }
                // A 300 ms wait on the 45-block listener must stay empty.
                assertNull(heard.get(45f).poll(300, java.util.concurrent.TimeUnit.MILLISECONDS), "nothing beyond 40 blocks");
            } finally {
                // Clients are stopped in finally, so a failed assertion does not leave sockets
                // open for later tests.
                clients.forEach(com.aldeto.mod.voicechat.net.VoicechatClient::stop);
            }

            // released: the transmission ends on the voice server
            fartalk.onHoldEnd(speaker, instance.getLevel(), 1);
            assertFalse(server.isPlayerRegistered(speaker.m_20148_()));
        }

        @Test
        void fartalkTalksAtTelepathyTenAndDirectTalkNeedsASelectedTarget() throws Exception {
            int port = restartOnAFreePort();
            ServerPlayer speaker = start.join("Speaker");
            ServerPlayer listener = start.join("Listener");
            start.run(speaker, "/aldeto skill add Speaker fartalk");
            PlayerSpiderData data = SpiderCapability.get(speaker);
            var instance = data.getSkillInstance("fartalk");
            // The command must have created the instance; later steps change its sub-mode on this
            // same object.
            assertNotNull(instance);
            var fartalk = SkillManager.getSkill("fartalk").orElseThrow();

            // mode 1 (Talk): telepathy flag on, the client told to record, the range shown; released: off
            assertTrue(fartalk.completeExecution(speaker, instance, 1));
            assertTrue(data.isTelepathyActive());
            assertEquals("§b[Fartalk] §fListening range: 20.0 blocks", lastMessage(speaker));
            // Releasing mode 1 switches telepathy off and sends the Ended message.
            fartalk.onHoldEnd(speaker, instance.getLevel(), 1);
            assertFalse(data.isTelepathyActive());
            assertEquals("§7[Fartalk] §fEnded.", lastMessage(speaker));

            // mode 3, select player: the client opens the selection screen
            instance.setSubModeIndex(0);
            assertTrue(fartalk.completeExecution(speaker, instance, 3));
            assertInstanceOf(com.aldeto.mod.client.gui.FartalkPlayerSelectScreen.class,
                    net.minecraft.client.Minecraft.m_91087_().f_91080_);
            // The open screen is cleared with m_91152_(null) after the check, so later steps start
            // without it.
            net.minecraft.client.Minecraft.m_91087_().m_91152_(null);

            // mode 3, hold to talk: refused until a target is chosen on the selection screen
            instance.setSubModeIndex(1);
            // Sub-mode 1 with no target chosen is refused with the message below.
            assertFalse(fartalk.completeExecution(speaker, instance, 3));
            assertEquals("§c[Fartalk] §fNo target selected. Use Select Player first.", lastMessage(speaker));
            net.minecraftforge.network.simple.SimpleChannel.setLocalPlayer(() -> speaker);
            // Choosing oneself is refused, and no target is stored.
            NetworkManager.sendToServer(new FartalkSelectConfirmPacket(speaker.m_20148_()));
            assertEquals("§cYou cannot select yourself.", lastMessage(speaker));
            assertNull(data.getSelectedDirectTalkTarget());
            // Choosing the other player stores his UUID, after which mode 3 succeeds and telepathy
            // is on.
            NetworkManager.sendToServer(new FartalkSelectConfirmPacket(listener.m_20148_()));
            assertEquals(listener.m_20148_(), data.getSelectedDirectTalkTarget());
            assertTrue(fartalk.completeExecution(speaker, instance, 3));
            assertTrue(data.isTelepathyActive());
            assertEquals("§b[Fartalk] §fDirect talking to selected player.", lastMessage(speaker));
            // the frame, sent to the selected target, reaches it in another dimension
            java.util.concurrent.BlockingQueue<java.util.UUID> heard = new java.util.concurrent.LinkedBlockingQueue<>();
            var speakerClient = voiceClient(port, speaker.m_20148_(), 0f, "minecraft:overworld");
            // The listener's client reports the_nether while the speaker reports the overworld, so
            // delivery cannot depend on sharing a dimension.
            var listenerClient = voiceClient(port, listener.m_20148_(), 0f, "minecraft:the_nether");
            listenerClient.setListener(new com.aldeto.mod.voicechat.net.VoicechatClient.FrameListener() {
                @Override public void onRemoteFrame(java.util.UUID id, int level, byte[] audio) {}
                @Override public void onRemoteTargetedFrame(java.util.UUID id, byte[] audio) { heard.add(id); }
            });
            try {
                // Sent with the stored target; a silent frame is enough because only the sender's
                // id is checked.
                speakerClient.sendAudioFrame(instance.getLevel(), new float[960], data.getSelectedDirectTalkTarget());
                // Up to 3 seconds for the targeted frame, which must carry the speaker's id.
                assertEquals(speaker.m_20148_(), heard.poll(3, java.util.concurrent.TimeUnit.SECONDS));
            } finally {
                speakerClient.stop();
                listenerClient.stop();
            }
            fartalk.onHoldEnd(speaker, instance.getLevel(), 3);
            assertFalse(data.isTelepathyActive());

            // the deselect packet clears the target
            NetworkManager.sendToServer(new FartalkDeselectPacket());
            assertNull(data.getSelectedDirectTalkTarget());
        }
    }

    // ---------------------------------------------------------------- Tensura addon
    @Nested
    class TensuraAddon {
        @Test
        void predatorDevoursABlockIntoTheStomachThatItsSpatialModeOpens() {
            // All four skills must exist before any use, so a failed addon set-up shows here
            // rather than as a later failure.
            for (String skill : List.of("great_sage", "predator", "water_blade", "coercion")) {
                assertTrue(SkillManager.getSkill(skill).isPresent(), skill + " registered by the addon's setup");
            }
            ServerPlayer rimuru = start.join("Rimuru");
            rimuru.m_7678_(300_000, 64, 300_000, 0, 0);
            start.run(rimuru, "/aldeto skill add Rimuru predator");
            PlayerSpiderData data = SpiderCapability.get(rimuru);
            // MP to pay with: no race is chosen here, so the excess pool holds it
            data.addExcessMP(1000);
            var instance = data.getSkillInstance("predator");
            assertNotNull(instance);
            // Level 3 matches the level passed to onHoldTick and completeExecution below.
            instance.setLevel(3);
            var predator = SkillManager.getSkill("predator").orElseThrow();

            // Mist, sub-mode Blocks: the block in front of the eyes goes into the stomach
            BlockPos front = BlockPos.m_274446_(rimuru.m_146892_().m_82549_(rimuru.m_20252_(1f).m_82490_(3)));
            var ore = com.aldeto.mod.data.BlockRegistry.MAGIC_INFUSED_ORE_BLOCK.get();
            start.level.m_7731_(front, ore.m_49966_(), 3);
            instance.setSubModeIndex(1);
            // One hold tick at level 3 and mode 1 with sub-mode 1 must take the block.
            predator.onHoldTick(rimuru, 3, 1);
            assertTrue(start.level.m_8055_(front).m_60795_(), "block devoured");

            // Spatial: the stomach storage menu opens with what was devoured
            assertTrue(predator.completeExecution(rimuru, instance, 3));
            var menu = assertInstanceOf(com.aldeto.mod.tensura.client.gui.StomachStorageMenu.class, rimuru.f_36096_);
            // Any slot holding the ore's item proves the devoured block reached the stomach.
            assertTrue(menu.f_38839_.stream().anyMatch(slot -> slot.m_7993_().m_41720_() == ore.m_5456_()),
                    "the ore is in the stomach");
            // a bucket left in its fluid slot goes back to the player's inventory when the stomach closes
            menu.m_38853_(com.aldeto.mod.tensura.client.gui.StomachStorageMenu.SLOT_WATER_IN).m_5852_(new ItemStack(Items.f_42446_));
            menu.m_6877_(rimuru);
            assertTrue(rimuru.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(Items.f_42446_)), "bucket given back");

            // Mist, sub-mode Fluid: a water block becomes stomach water, which Water Blade spends on a blade that
            // flies ahead and strikes the mob there
            start.level.m_7731_(front, Blocks.f_49990_.m_49966_(), 3);
            instance.setSubModeIndex(2);
            // Sub-mode 2 takes a fluid: one water block becomes 1000 stomach water.
            predator.onHoldTick(rimuru, 3, 1);
            assertTrue(start.level.m_8055_(front).m_60795_(), "water devoured");
            assertEquals(1000, com.aldeto.mod.tensura.client.gui.StomachStorageMenu.getWaterAmountStatic(rimuru));
            start.run(rimuru, "/aldeto skill add Rimuru water_blade");
            var mob = MobRegistry.LESSER_TARATECT.get().m_20615_(start.level);
            // The mob is 8 blocks from the player along z and is added to the level by hand.
            mob.m_7678_(300_000, 64, 300_008, 0, 0);
            start.level.m_7967_(mob);
            try {
                float health = mob.m_21223_();
                assertTrue(SkillManager.getSkill("water_blade").orElseThrow()
                        .completeExecution(rimuru, data.getSkillInstance("water_blade"), 1));
                // The blade spends 50 water: 1000 − 50 = 950.
                assertEquals(950, com.aldeto.mod.tensura.client.gui.StomachStorageMenu.getWaterAmountStatic(rimuru));
                // Ten ticks give the blade time to fly the 8 blocks and strike.
                for (int i = 0; i < 10; i++) {
                    start.tick();
                }
                assertTrue(mob.m_21223_() < health, "the blade struck: " + mob.m_21223_() + " of " + health);
            } finally {
                // Removed in finally, since this class has no cleanup list.
                mob.m_146870_();
            }
        }

        @Test
        void theAddonsMobsLiveInTheLevel() {
            var slime = KumoAddonTensura.SLIME.get().m_20615_(start.level);
            var wolf = KumoAddonTensura.DIREWOLF.get().m_20615_(start.level);
            try {
                for (var mob : List.of(slime, wolf)) {
                    // Both mobs get the same treatment as Mobs.spawn: positioned, finalised with
                    // NATURAL, then added to the level.
                    mob.m_7678_(300_010, 64, 300_010, 0, 0);
                    mob.m_6518_(start.level, start.level.m_6436_(mob.m_20183_()), MobSpawnType.NATURAL, null, null);
                    start.level.m_7967_(mob);
                }
                // After finalising, the slime's persistent data must carry the KumoRace tag
                // "slime".
                assertEquals("slime", slime.getPersistentData().m_128461_("KumoRace"));
                assertTrue(slime.m_21223_() > 0 && wolf.m_21223_() > 0);
                for (int i = 0; i < 3; i++) {
                    start.tick();
                }
                // Both must still be alive after three ticks in the level.
                assertTrue(slime.m_6084_() && wolf.m_6084_());
            } finally {
                slime.m_146870_();
                wolf.m_146870_();
            }
        }

        @Test
        void theMixinPluginPutsTheSlimeTablesAheadOfTheCoreLookups() throws Exception {
            // the Mixin runtime hands each target of the addon's config to its plugin after applying the mixins
            var plugin = new com.aldeto.mod.tensura.mixins.KumoAddonTensuraMixinConfigPlugin();
            // Each row names a class, a method in it, and the simple name of the slime class that
            // must be called first.
            String[][] targets = {
                    {"com/aldeto/mod/core/evolution/Evolution", "fromId", "SlimeEvolution"},
                    {"com/aldeto/mod/core/evolution/RaceStats", "getStatsForEvolution", "SlimeStats"},
                    {"com/aldeto/mod/core/evolution/RaceSkillInstances", "getBaseSkills", "SlimeSkillInstances"},
                    {"com/aldeto/mod/core/evolution/RaceSkillInstances", "getEvolutionBonuses", "SlimeSkillInstances"}};
            for (String[] target : targets) {
                ClassNode node = new ClassNode();
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(target[0] + ".class")) {
                    // Flags 0 read full method code, which the instruction scan below needs.
                    new ClassReader(in).accept(node, 0);
                }
                plugin.postApply("mixin", node, target[0].replace('/', '.'), null);
                // Any method of that name may match, so overloads are covered. The inspection
                // stops at the first method call instruction, and only its owner counts: it must
                // end with "/" plus the expected simple name.
                boolean patched = node.methods.stream().filter(m -> m.name.equals(target[1])).anyMatch(m -> {
                    for (var insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
                        if (insn instanceof org.objectweb.asm.tree.MethodInsnNode call) {
                            return call.owner.endsWith("/" + target[2]);
                        }
                    }
                    return false;
                });
                assertTrue(patched, target[0] + "." + target[1] + " first asks " + target[2]);
            }
        }

        // The stomach's helpers and its open menu keep each other's changes: an item the player put into the open
        // menu stays when an item is added to the stomach, and water taken while it is open stays taken on close.
        @Test
        void theStomachsHelpersKeepWhatTheOpenMenuHolds() {
            ServerPlayer slime = start.join("Slime");
            // A server-side menu with window id 1 over the slime's inventory, created before any
            // change so the helpers below run while it is open.
            var menu = com.aldeto.mod.tensura.client.gui.StomachStorageMenu.createServer(1, slime.m_150109_(), 1);
            com.aldeto.mod.tensura.client.gui.StomachStorageMenu.addWaterToStomach(slime, 1000);
            // The slot at index SPECIAL_SLOTS_COUNT is the first after the special slots; the item
            // placed there plays the part of the player's own bucket.
            menu.m_38853_(com.aldeto.mod.tensura.client.gui.StomachStorageMenu.SPECIAL_SLOTS_COUNT).m_5852_(new ItemStack(Items.f_42446_));

            assertTrue(com.aldeto.mod.tensura.client.gui.StomachStorageMenu.addItemToStomach(slime, new ItemStack(Items.f_42413_)));
            // Taking 400 of the 1000 water must return 400, leaving 600.
            assertEquals(400, com.aldeto.mod.tensura.client.gui.StomachStorageMenu.takeWaterFromStomach(slime, 400));
            // Closing the first menu must not overwrite what the helpers changed while it was
            // open.
            menu.m_6877_(slime);

            // A second menu, window id 2, shows the stored state after the close: the bucket and
            // coal both present and 600 water.
            var reopened = com.aldeto.mod.tensura.client.gui.StomachStorageMenu.createServer(2, slime.m_150109_(), 1);
            assertTrue(reopened.f_38839_.stream().anyMatch(slot -> slot.m_7993_().m_150930_(Items.f_42446_)), "the player's bucket kept");
            assertTrue(reopened.f_38839_.stream().anyMatch(slot -> slot.m_7993_().m_150930_(Items.f_42413_)), "the added coal kept");
            assertEquals(600, com.aldeto.mod.tensura.client.gui.StomachStorageMenu.getWaterAmountStatic(slime));
            // Closed again, so the slime holds no open menu after the test.
            reopened.m_6877_(slime);
        }
    }
}
