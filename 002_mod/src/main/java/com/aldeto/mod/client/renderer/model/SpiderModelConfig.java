/*
 * Gives each creature evolution constant an asset name prefix, and builds the model, animation and
 * texture locations in the "aldeto" namespace from that prefix. init() creates an external folder
 * and writes a pack.mcmeta there. It also copies the bundled default files for every distinct
 * prefix out of the classpath into that folder, without overwriting existing files.
 * onAddPackFinders then registers that folder as a client resource pack, so edited copies are
 * found under the same paths as the jar's files. The static baseDir is only set by init(), so
 * init() must run before the pack finder event for the pack to be registered.
 */
package com.aldeto.mod.client.renderer.model;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.util.ResourceLocationCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.MOD)
public class SpiderModelConfig {

    /**
     * Several constants share one prefix, so they use the same three files: ORIGIN_TARATECT,
     * PUPPET_TARATECT and MINIMUM_LESSER_HORO_NEIA all resolve to the small_lesser_taratect files.
     * The values must match file names under assets/aldeto in the jar, or copyIfMissing only logs
     * a warning.
     */
    private static final Map<SpiderEvolution, String> EVOLUTION_TO_PREFIX = Map.ofEntries(
            Map.entry(SpiderEvolution.SMALL_LESSER_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.LESSER_TARATECT, "lesser_taratect"),
            Map.entry(SpiderEvolution.SMALL_TARATECT, "small_taratect"),
            Map.entry(SpiderEvolution.TARATECT, "taratect"),
            Map.entry(SpiderEvolution.GREAT_TARATECT, "great_taratect"),
            Map.entry(SpiderEvolution.SMALL_POISON_TARATECT, "small_poison_taratect"),
            Map.entry(SpiderEvolution.LESSER_POISON_TARATECT, "lesser_poison_taratect"),
            Map.entry(SpiderEvolution.POISON_TARATECT, "poison_taratect"),
            Map.entry(SpiderEvolution.GREAT_POISON_TARATECT, "great_poison_taratect"),
            Map.entry(SpiderEvolution.ZOA_ELE, "zoa_ele"),
            Map.entry(SpiderEvolution.EDE_SAINE, "ede_saine"),
            Map.entry(SpiderEvolution.ZANA_HOROWA, "zana_horowa"),
            Map.entry(SpiderEvolution.GREATER_TARATECT, "greater_taratect"),
            Map.entry(SpiderEvolution.GREATER_POISON_TARATECT, "greater_poison_taratect"),
            Map.entry(SpiderEvolution.ARCH_TARATECT, "arch_taratect"),
            Map.entry(SpiderEvolution.QUEEN_TARATECT, "queen_taratect"),
            Map.entry(SpiderEvolution.ARACHNE, "arachne"),
            Map.entry(SpiderEvolution.ORTHOCADINAHT, "orthocadinaht"),
            Map.entry(SpiderEvolution.ORIGIN_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.PUPPET_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.MINIMUM_LESSER_HORO_NEIA, "small_lesser_taratect")
    );

    /**
     * GOBLIN, GOBLIN_FIGHTER, GOBLIN_RANGER and GOBLIN_SHAMAN share the goblin files. ONI maps to
     * "oni", the same geo and animation files that the human-form getters return for it.
     */
    private static final Map<GoblinEvolution, String> GOBLIN_TO_PREFIX = Map.ofEntries(
            Map.entry(GoblinEvolution.GOBLIN, "goblin"),
            Map.entry(GoblinEvolution.GOBLIN_FIGHTER, "goblin"),
            Map.entry(GoblinEvolution.GOBLIN_RANGER, "goblin"),
            Map.entry(GoblinEvolution.GOBLIN_SHAMAN, "goblin"),
            Map.entry(GoblinEvolution.HOBGOBLIN, "hobgoblin"),
            Map.entry(GoblinEvolution.HIGH_GOBLIN, "high_goblin"),
            Map.entry(GoblinEvolution.OGRE, "ogre"),
            Map.entry(GoblinEvolution.OGRE_SHAMAN, "ogre_shaman"),
            Map.entry(GoblinEvolution.HIGH_OGRE, "high_ogre"),
            Map.entry(GoblinEvolution.OGRE_GENERAL, "ogre_general"),
            Map.entry(GoblinEvolution.OGRE_KING, "ogre_king"),
            Map.entry(GoblinEvolution.ONI, "oni")
    );

    private static final Map<FrogEvolution, String> FROG_TO_PREFIX = Map.ofEntries(
            Map.entry(FrogEvolution.ELROE_FROG, "elroe_frog"),
            Map.entry(FrogEvolution.ELROE_GEAFROG, "elroe_geafrog")
    );

    /**
     * Holds the prefix without a suffix. init and getModelResource/getTextureResource append
     * "_head" for the geo and texture files, while the animation file keeps the bare prefix.
     */
    private static final Map<SnakeEvolution, String> SNAKE_TO_PREFIX = Map.ofEntries(
            Map.entry(SnakeEvolution.ELROE_BALADORADO, "elroe_baladorado")
    );

    private static final Map<RandanelEvolution, String> RANDANEL_TO_PREFIX = Map.ofEntries(
            Map.entry(RandanelEvolution.ELROE_RANDANEL, "elroe_randanel")
    );

    /**
     * Five distinct prefixes, so each constant gets its own files. The earth_dragon_araba_human
     * files used by the human-form getters are not built from this map, so init never copies them
     * out.
     */
    private static final Map<EarthDragonEvolution, String> EARTH_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(EarthDragonEvolution.ELROE_KOLIFT, "elroe_kolift"),
            Map.entry(EarthDragonEvolution.ELROE_KOBALT, "elroe_kobalt"),
            Map.entry(EarthDragonEvolution.ELROE_KOVASH, "elroe_kovash"),
            Map.entry(EarthDragonEvolution.ELROE_KORAITH, "elroe_koraith"),
            Map.entry(EarthDragonEvolution.EARTH_DRAGON_ARABA, "earth_dragon_araba")
    );

    private static final Map<FireDragonEvolution, String> FIRE_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(FireDragonEvolution.ELROE_GUNERUSH, "elroe_gunerush"),
            Map.entry(FireDragonEvolution.ELROE_GUNESEVEN, "elroe_guneseven"),
            Map.entry(FireDragonEvolution.ELROE_GUNERAVE, "elroe_gunerave"),
            Map.entry(FireDragonEvolution.ELROE_GUNESOHKA, "elroe_gunesohka"),
            Map.entry(FireDragonEvolution.FIRE_DRAGON_REND, "fire_dragon_rend")
    );

    private static final Map<BugEvolution, String> BUG_TO_PREFIX = Map.ofEntries(
            Map.entry(BugEvolution.ELROE_GASTRUCH, "elroe_gastruch")
    );

    /**
     * For centipedes, the geo and animation files carry a "_head" suffix but the texture does not.
     * This matches getModelResource, getAnimationResource and getTextureResource.
     */
    private static final Map<CentipedeEvolution, String> CENTIPEDE_TO_PREFIX = Map.ofEntries(
            Map.entry(CentipedeEvolution.ELROE_FERECT, "elroe_ferect")
    );

    private static final Map<MonkeyEvolution, String> MONKEY_TO_PREFIX = Map.ofEntries(
            Map.entry(MonkeyEvolution.ANOGRATCH, "anogratch")
    );

    /**
     * All three snail constants share the single "snail" file set. Only constants missing from
     * this map fall back to getPrefix's own default.
     */
    private static final Map<SnailEvolution, String> SNAIL_TO_PREFIX = Map.ofEntries(
            Map.entry(SnailEvolution.SMALL_LESSER_SNAIL, "snail"),
            Map.entry(SnailEvolution.SMALL_GREEN_SNAIL, "snail"),
            Map.entry(SnailEvolution.GREEN_SNAIL, "snail")
    );

    /**
     * The light_wyrm_human model, animation and texture used by the human-form getters are not
     * derived from this map, so init does not copy them.
     */
    private static final Map<LightDragonEvolution, String> LIGHT_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(LightDragonEvolution.LIGHT_WYRM, "light_wyrm")
    );

    private static final Map<BeeEvolution, String> BEE_TO_PREFIX = Map.ofEntries(
            Map.entry(BeeEvolution.FINJICOTE, "finjicote"),
            Map.entry(BeeEvolution.HIGH_FINJICOTE, "high_finjicote")
    );

    /**
     * External pack root, relative to the working directory. It stays null until init runs, and
     * onAddPackFinders and getBaseDir read it.
     */
    private static Path baseDir;
    private static Path assetsDir;
    /**
     * Set before any file work, so a call that fails partway is not retried by later init calls.
     */
    private static boolean initialized = false;

    /**
     * Runs in this order: create the folders, write pack.mcmeta if it is absent, then run one copy
     * loop per family map. Any exception stops the remaining steps but is only logged, so files
     * copied before the failure stay in place.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;

        try {
            // This is a relative path, so it resolves against the process working directory.
            // Example: taratect.geo.json ends up at
            // mods/AldeTo/assets/aldeto/geo/taratect.geo.json.
            baseDir = Path.of("mods", "AldeTo");
            // Mirrors the jar's assets/aldeto layout, so a relative path such as
            // geo/taratect.geo.json means the same file in the jar and in this folder.
            assetsDir = baseDir.resolve("assets").resolve("aldeto");

            // Files.copy does not create parent folders, so these three must exist before
            // copyIfMissing runs. createDirectories also succeeds when they already exist.
            Files.createDirectories(assetsDir.resolve("geo"));
            Files.createDirectories(assetsDir.resolve("animations"));
            Files.createDirectories(assetsDir.resolve("textures").resolve("entity"));

            // onAddPackFinders registers the folder only if this file exists. Writing it only when
            // absent keeps any edits made by hand.
            Path packMcmeta = baseDir.resolve("pack.mcmeta");
            if (!Files.exists(packMcmeta)) {
                Files.writeString(packMcmeta,
                    "{\n" +
                    "  \"pack\": {\n" +
                    "    \"description\": \"AldeTo External Model Pack - Replace files here to customize spider models\",\n" +
                    "    \"pack_format\": 15\n" +
                    "  }\n" +
                    "}\n");
            }

            // Copies files once per distinct prefix rather than once per constant. Without this
            // check the later calls would still do nothing, because copyIfMissing finds the file
            // already there, so the check only saves repeated lookups.
            for (var entry : EVOLUTION_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                // Finds the first key in this map's iteration order that has the same prefix and
                // compares it by identity with the current enum key. The filter always matches the
                // current entry itself, so findFirst never comes back empty. Example: if
                // SMALL_LESSER_TARATECT is met first, ORIGIN_TARATECT gets false and copies
                // nothing.
                boolean isFirstForPrefix = EVOLUTION_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null) == entry.getKey();

                // Copies the geo model, the animation and the entity texture, each from the same
                // relative path in the jar to the same relative path under assetsDir.
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Example: the four constants mapped to "goblin" produce just one goblin.geo.json,
            // goblin.animation.json and goblin.png.
            for (var entry : GOBLIN_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = GOBLIN_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null) == entry.getKey();

                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // A single-entry map, so the first-for-prefix test is true for its only entry.
            for (var entry : SNAKE_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = SNAKE_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null) == entry.getKey();

                if (isFirstForPrefix) {
                    // Snakes use a separate head model and texture
                    copyIfMissing("assets/aldeto/geo/" + prefix + "_head.geo.json",
                        assetsDir.resolve("geo").resolve(prefix + "_head.geo.json"));
                    // The animation keeps the bare prefix, elroe_baladorado.animation.json,
                    // because getAnimationResource adds no suffix for snakes.
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + "_head.png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + "_head.png"));
                }
            }

            // Same pattern as the spider loop. With one entry, the elroe_randanel files are copied
            // once.
            for (var entry : RANDANEL_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = RANDANEL_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Two distinct prefixes, so both frog constants copy their own three files.
            for (var entry : FROG_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = FROG_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Only the five prefixed file sets are copied. The human-form files are left to the
            // jar unless placed in the folder by hand.
            for (var entry : EARTH_DRAGON_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = EARTH_DRAGON_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Each of the five fire dragon constants has a distinct prefix, so each copies its own
            // files.
            for (var entry : FIRE_DRAGON_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = FIRE_DRAGON_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            for (var entry : BUG_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = BUG_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Example: elroe_ferect gives elroe_ferect_head.geo.json,
            // elroe_ferect_head.animation.json and elroe_ferect.png.
            for (var entry : CENTIPEDE_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = CENTIPEDE_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + "_head.geo.json",
                        assetsDir.resolve("geo").resolve(prefix + "_head.geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + "_head.animation.json",
                        assetsDir.resolve("animations").resolve(prefix + "_head.animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            for (var entry : MONKEY_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = MONKEY_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // The three snail constants share "snail", so only the first in iteration order copies
            // snail.geo.json, snail.animation.json and snail.png.
            for (var entry : SNAIL_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = SNAIL_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Copies only the light_wyrm files. The light_wyrm_human files are never copied here.
            for (var entry : LIGHT_DRAGON_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = LIGHT_DRAGON_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            for (var entry : BEE_TO_PREFIX.entrySet()) {
                String prefix = entry.getValue();
                boolean isFirstForPrefix = BEE_TO_PREFIX.entrySet().stream()
                    .filter(e -> e.getValue().equals(prefix))
                    .map(Map.Entry::getKey).findFirst().orElse(null) == entry.getKey();
                if (isFirstForPrefix) {
                    copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                    copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                    copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
                }
            }

            // Logs the absolute path, which shows where the relative mods/AldeTo path resolved for
            // this process.
            AldeToMod.LOGGER.info("[AldeTo] SpiderModelConfig initialized. External dir: {}", baseDir.toAbsolutePath());
        } catch (Exception e) {
            // Catches any failure, including the folder creation and pack.mcmeta writing above, so
            // a failed init does not stop mod loading. baseDir may already be set by then.
            AldeToMod.LOGGER.error("[AldeTo] Failed to initialize SpiderModelConfig", e);
        }
    }

    /**
     * Listens on the mod event bus. It adds a source only for client resource packs and ignores
     * data-pack discovery.
     */
    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;

        // Requires that init has set baseDir and that pack.mcmeta exists. Otherwise nothing is
        // registered and the jar's assets are used alone.
        if (baseDir != null && Files.exists(baseDir.resolve("pack.mcmeta"))) {
            // The lambda runs when the pack repository scans its sources, so it reads baseDir at
            // that time, not when the event fires.
            event.addRepositorySource(consumer -> {
                // The pack root is baseDir, so files under assets/aldeto/ resolve in the
                // "aldeto" namespace. They use the same relative paths as the resources inside
                // the mod jar.
                Pack.ResourcesSupplier supplier = id -> new PathPackResources(id, baseDir, false);
                Pack.Info info = Pack.m_246334_("aldeto_external", supplier);
                // Pack.Position.TOP puts this pack at the top of the pack order, so same-named
                // files in the external folder take precedence over the defaults in the jar.
                Pack pack = Pack.m_245512_("aldeto_external",
                    Component.m_237113_("AldeTo External Models"),
                    true, supplier, info, PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP, false, PackSource.f_10527_);
                // Only a non-null pack is passed to the consumer. On null, nothing is registered
                // and nothing is logged.
                if (pack != null) {
                    consumer.accept(pack);
                    AldeToMod.LOGGER.info("[AldeTo] Registered external model pack: {}", baseDir.toAbsolutePath());
                }
            });
        }
    }

    /**
     * Resolves the prefix through getPrefix, then appends "_head" for snakes and centipedes.
     * Example: ELROE_BALADORADO gives "elroe_baladorado", then "elroe_baladorado_head", then
     * aldeto:geo/elroe_baladorado_head.geo.json.
     */
    public static ResourceLocation getModelResource(Evolution evolution) {
        String prefix = getPrefix(evolution);
        // The containsKey guard stops an unmapped snake constant from being suffixed twice,
        // because its getPrefix fallback already ends in "_head".
        if (evolution instanceof SnakeEvolution sn && SNAKE_TO_PREFIX.containsKey(sn)) {
            prefix = prefix + "_head";
        }
        if (evolution instanceof CentipedeEvolution centipede && CENTIPEDE_TO_PREFIX.containsKey(centipede)) {
            prefix = prefix + "_head";
        }
        return ResourceLocationCache.getOrCreate("aldeto", "geo/" + prefix + ".geo.json");
    }

    /**
     * Only EARTH_DRAGON_ARABA, ONI and LIGHT_WYRM have a human-form model, and every other
     * evolution, including null, gets null. Callers must check for null. ONI's result is the same
     * file getModelResource gives it.
     */
    public static ResourceLocation getModelResourceHumanForm(Evolution evolution) {
        if (evolution instanceof EarthDragonEvolution ed && ed == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/earth_dragon_araba_human.geo.json");
        }
        if (evolution instanceof GoblinEvolution g && g == GoblinEvolution.ONI) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/oni.geo.json");
        }
        if (evolution instanceof LightDragonEvolution ld && ld == LightDragonEvolution.LIGHT_WYRM) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/light_wyrm_human.geo.json");
        }
        return null;
    }

    /**
     * Only centipedes get the "_head" suffix here. Snakes use the bare prefix, matching the
     * animation file init copies for them.
     */
    public static ResourceLocation getAnimationResource(Evolution evolution) {
        String prefix = getPrefix(evolution);
        if (evolution instanceof CentipedeEvolution centipede && CENTIPEDE_TO_PREFIX.containsKey(centipede)) {
            prefix = prefix + "_head";
        }
        return ResourceLocationCache.getOrCreate("aldeto", "animations/" + prefix + ".animation.json");
    }

    /**
     * Returns null for every evolution except the same three as getModelResourceHumanForm. ONI
     * again shares its normal-form animation file.
     */
    public static ResourceLocation getAnimationResourceHumanForm(Evolution evolution) {
        if (evolution instanceof EarthDragonEvolution ed && ed == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/earth_dragon_araba_human.animation.json");
        }
        if (evolution instanceof GoblinEvolution g && g == GoblinEvolution.ONI) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/oni.animation.json");
        }
        if (evolution instanceof LightDragonEvolution ld && ld == LightDragonEvolution.LIGHT_WYRM) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/light_wyrm_human.animation.json");
        }
        return null;
    }

    /**
     * Only snakes get the "_head" suffix for textures. Centipedes use the plain prefix, for
     * example elroe_ferect.png.
     */
    public static ResourceLocation getTextureResource(Evolution evolution) {
        String prefix = getPrefix(evolution);
        if (evolution instanceof SnakeEvolution sn && SNAKE_TO_PREFIX.containsKey(sn)) {
            prefix = prefix + "_head";
        }
        return ResourceLocationCache.getOrCreate("aldeto", "textures/entity/" + prefix + ".png");
    }

    /**
     * Unlike the other human-form getters this never returns null. Every evolution except
     * LIGHT_WYRM gets the same texture as getTextureResource, for example ONI gives
     * textures/entity/oni.png.
     */
    public static ResourceLocation getTextureResourceHumanForm(Evolution evolution) {
        String prefix = getPrefix(evolution);
        if (evolution instanceof SnakeEvolution sn && SNAKE_TO_PREFIX.containsKey(sn)) {
            prefix = prefix + "_head";
        }
        // The prefix computed above is ignored on this branch. LIGHT_WYRM gets a fixed human
        // texture path.
        if (evolution instanceof LightDragonEvolution ld && ld == LightDragonEvolution.LIGHT_WYRM) {
            return ResourceLocationCache.getOrCreate("aldeto", "textures/entity/light_wyrm_human.png");
        }
        return ResourceLocationCache.getOrCreate("aldeto", "textures/entity/" + prefix + ".png");
    }

    /**
     * Checks the family by instanceof and looks the constant up in that family's map. A constant
     * missing from the map gets that family's fallback. Null, and any Evolution type not listed
     * here, gives the spider prefix "small_lesser_taratect".
     */
    private static String getPrefix(Evolution evolution) {
        if (evolution == null) return "small_lesser_taratect";
        if (evolution instanceof SpiderEvolution se) return EVOLUTION_TO_PREFIX.getOrDefault(se, "small_lesser_taratect");
        if (evolution instanceof GoblinEvolution ge) return GOBLIN_TO_PREFIX.getOrDefault(ge, "goblin");
        if (evolution instanceof FrogEvolution fe) return FROG_TO_PREFIX.getOrDefault(fe, "elroe_frog");
        if (evolution instanceof SnakeEvolution sn) return SNAKE_TO_PREFIX.getOrDefault(sn, "elroe_baladorado_head");
        if (evolution instanceof RandanelEvolution re) return RANDANEL_TO_PREFIX.getOrDefault(re, "elroe_randanel");
        if (evolution instanceof EarthDragonEvolution ed) return EARTH_DRAGON_TO_PREFIX.getOrDefault(ed, "elroe_kolift");
        if (evolution instanceof FireDragonEvolution fd) return FIRE_DRAGON_TO_PREFIX.getOrDefault(fd, "elroe_gunerush");
        if (evolution instanceof BugEvolution be) return BUG_TO_PREFIX.getOrDefault(be, "elroe_gastruch");
        if (evolution instanceof CentipedeEvolution ce) return CENTIPEDE_TO_PREFIX.getOrDefault(ce, "elroe_ferect");
        if (evolution instanceof MonkeyEvolution me) return MONKEY_TO_PREFIX.getOrDefault(me, "anogratch");
        if (evolution instanceof SnailEvolution snail) return SNAIL_TO_PREFIX.getOrDefault(snail, "small_lesser_snail");
        if (evolution instanceof LightDragonEvolution ld) return LIGHT_DRAGON_TO_PREFIX.getOrDefault(ld, "light_wyrm");
        if (evolution instanceof BeeEvolution bee) return BEE_TO_PREFIX.getOrDefault(bee, "finjicote");
        return "small_lesser_taratect";
    }

    /**
     * Never overwrites an existing file, so replaced or edited files in the external folder
     * survive every restart.
     */
    private static void copyIfMissing(String resourcePath, Path target) {
        if (Files.exists(target)) return;

        // ClassLoader.getResourceAsStream takes the path without a leading slash, which is why
        // callers pass "assets/aldeto/...". It returns null, not an exception, when the resource
        // is absent.
        try (InputStream in = SpiderModelConfig.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in != null) {
                // REPLACE_EXISTING covers a file that appeared after the exists check above, which
                // would otherwise make the copy fail.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                AldeToMod.LOGGER.info("[AldeTo] Copied default {} to {}", resourcePath, target);
            } else {
                AldeToMod.LOGGER.warn("[AldeTo] Default resource not found: {}", resourcePath);
            }
        } catch (IOException e) {
            // The IOException is logged and not rethrown, so one failed file does not stop init's
            // loops from copying the rest.
            AldeToMod.LOGGER.error("[AldeTo] Failed to copy {}", resourcePath, e);
        }
    }

    /**
     * Returns null before init has run. The path is relative, so it resolves against the working
     * directory.
     */
    public static Path getBaseDir() {
        return baseDir;
    }
}
