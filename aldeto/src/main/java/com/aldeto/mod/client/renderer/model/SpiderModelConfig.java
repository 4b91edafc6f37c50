/*
 * Maps each creature evolution constant to a file-name prefix and turns that prefix into
 * aldeto-namespace geo, animation and texture ResourceLocations. A few constants also have
 * separate human-form models. When init runs, it builds an external resource pack under
 * mods/AldeTo, relative to the working directory. It copies jar defaults there only when a file is
 * missing, so user edits are kept. onAddPackFinders then registers that folder as a client pack
 * above the mod's own resources, so its files override the built-in ones. The static prefix maps
 * are shared by init and every lookup, and baseDir and assetsDir are filled only by init. init
 * therefore has to run before AddPackFindersEvent fires, or no external pack is registered.
 */
package com.aldeto.mod.client.renderer.model;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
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

/**
 * Spider model resource path resolver + external model pack setup.
 *
 * Copies default models that are missing to {@code mods/AldeTo/} as an external resource pack.
 * Users can modify the files in that directory to change models without rebuilding the mod.
 * The external pack has higher priority than the internal mod resources.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.MOD)
public class SpiderModelConfig {

    // ============ 蜘蛛进化 -> 模型前缀 映射 ============

    private static final Map<SpiderEvolution, String> EVOLUTION_TO_PREFIX = Map.<SpiderEvolution, String>ofEntries(
            // 调律者路线
            Map.entry(SpiderEvolution.SMALL_LESSER_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.LESSER_TARATECT, "lesser_taratect"),
            Map.entry(SpiderEvolution.SMALL_TARATECT, "small_taratect"),
            Map.entry(SpiderEvolution.TARATECT, "taratect"),
            Map.entry(SpiderEvolution.GREAT_TARATECT, "great_taratect"),
            // 调毒者路线
            Map.entry(SpiderEvolution.SMALL_POISON_TARATECT, "small_poison_taratect"),
            Map.entry(SpiderEvolution.LESSER_POISON_TARATECT, "lesser_poison_taratect"),
            Map.entry(SpiderEvolution.POISON_TARATECT, "poison_taratect"),
            Map.entry(SpiderEvolution.GREAT_POISON_TARATECT, "great_poison_taratect"),
            Map.entry(SpiderEvolution.ZOA_ELE, "zoa_ele"),
            Map.entry(SpiderEvolution.EDE_SAINE, "ede_saine"),
            Map.entry(SpiderEvolution.ZANA_HOROWA, "zana_horowa"),
            // 上位调律者
            Map.entry(SpiderEvolution.GREATER_TARATECT, "greater_taratect"),
            Map.entry(SpiderEvolution.GREATER_POISON_TARATECT, "greater_poison_taratect"),
            Map.entry(SpiderEvolution.ARCH_TARATECT, "arch_taratect"),
            Map.entry(SpiderEvolution.QUEEN_TARATECT, "queen_taratect"),
            Map.entry(SpiderEvolution.ARACHNE, "arachne"),
            Map.entry(SpiderEvolution.ORTHOCADINAHT, "orthocadinaht"),
            // These reuse the small lesser taratect model
            Map.entry(SpiderEvolution.ORIGIN_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.PUPPET_TARATECT, "small_lesser_taratect"),
            Map.entry(SpiderEvolution.MINIMUM_LESSER_HORO_NEIA, "small_lesser_taratect")
    );

    // ============ 哥布林进化 -> 模型前缀 映射 ============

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

    // ============ 青蛙进化 -> 模型前缀 映射 ============

    private static final Map<FrogEvolution, String> FROG_TO_PREFIX = Map.ofEntries(
            Map.entry(FrogEvolution.ELROE_FROG, "elroe_frog"),
            Map.entry(FrogEvolution.ELROE_GEAFROG, "elroe_geafrog")
    );

    // ============ 蛇进化 -> 模型前缀 映射 ============

    private static final Map<SnakeEvolution, String> SNAKE_TO_PREFIX = Map.ofEntries(
            Map.entry(SnakeEvolution.ELROE_BALADORADO, "elroe_baladorado")
    );

    // ============ 恐龙进化 -> 模型前缀 映射 ============

    private static final Map<RandanelEvolution, String> RANDANEL_TO_PREFIX = Map.ofEntries(
            Map.entry(RandanelEvolution.ELROE_RANDANEL, "elroe_randanel")
    );

    // ============ Earth Dragon 进化 -> 模型前缀 映射 ============

    private static final Map<EarthDragonEvolution, String> EARTH_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(EarthDragonEvolution.ELROE_KOLIFT, "elroe_kolift"),
            Map.entry(EarthDragonEvolution.ELROE_KOBALT, "elroe_kobalt"),
            Map.entry(EarthDragonEvolution.ELROE_KOVASH, "elroe_kovash"),
            Map.entry(EarthDragonEvolution.ELROE_KORAITH, "elroe_koraith"),
            Map.entry(EarthDragonEvolution.EARTH_DRAGON_ARABA, "earth_dragon_araba")
    );

    // ============ 火龙进化 -> 模型前缀 映射 ============

    private static final Map<FireDragonEvolution, String> FIRE_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(FireDragonEvolution.ELROE_GUNERUSH, "elroe_gunerush"),
            Map.entry(FireDragonEvolution.ELROE_GUNESEVEN, "elroe_guneseven"),
            Map.entry(FireDragonEvolution.ELROE_GUNERAVE, "elroe_gunerave"),
            Map.entry(FireDragonEvolution.ELROE_GUNESOHKA, "elroe_gunesohka"),
            Map.entry(FireDragonEvolution.FIRE_DRAGON_REND, "fire_dragon_rend")
    );

    // ============ 甲虫进化 -> 模型前缀 映射 ============

    private static final Map<BugEvolution, String> BUG_TO_PREFIX = Map.ofEntries(
            Map.entry(BugEvolution.ELROE_GASTRUCH, "elroe_gastruch")
    );

    // ============ 蜈蚣进化 -> 模型前缀 映射 ============

    private static final Map<CentipedeEvolution, String> CENTIPEDE_TO_PREFIX = Map.ofEntries(
            Map.entry(CentipedeEvolution.ELROE_FERECT, "elroe_ferect")
    );

    // ============ 猴子进化 -> 模型前缀 映射 ============

    private static final Map<MonkeyEvolution, String> MONKEY_TO_PREFIX = Map.ofEntries(
            Map.entry(MonkeyEvolution.ANOGRATCH, "anogratch")
    );

    // ============ 蜗牛进化 -> 模型前缀 映射 ============

    private static final Map<SnailEvolution, String> SNAIL_TO_PREFIX = Map.ofEntries(
            Map.entry(SnailEvolution.SMALL_LESSER_SNAIL, "snail"),
            Map.entry(SnailEvolution.SMALL_GREEN_SNAIL, "snail"),
            Map.entry(SnailEvolution.GREEN_SNAIL, "snail"),
            Map.entry(SnailEvolution.CORN_CARAPACE_PRINCESS, "corn_carapace_princess")
    );

    // ============ 光龙进化 -> 模型前缀 映射 ============

    private static final Map<LightDragonEvolution, String> LIGHT_DRAGON_TO_PREFIX = Map.ofEntries(
            Map.entry(LightDragonEvolution.LIGHT_WYRM, "light_wyrm"),
            Map.entry(LightDragonEvolution.LIGHT_DRAGON_BYAKU, "light_dragon_byaku")
    );

    // ============ 蜜蜂进化 -> 模型前缀 映射 ============

    private static final Map<BeeEvolution, String> BEE_TO_PREFIX = Map.ofEntries(
            Map.entry(BeeEvolution.FINJICOTE, "finjicote"),
            Map.entry(BeeEvolution.HIGH_FINJICOTE, "high_finjicote")
    );

    // ============ 企鹅进化 -> 模型前缀 映射 ============

    private static final Map<PenguinEvolution, String> PENGUIN_TO_PREFIX = Map.ofEntries(
            Map.entry(PenguinEvolution.ELROE_PECKATOT, "elroe_peckatot")
    );

    // ============ 老鼠进化 -> 模型前缀 映射 ============

    private static final Map<MouseEvolution, String> MOUSE_TO_PREFIX = Map.ofEntries(
            Map.entry(MouseEvolution.ELROE_GREYM, "elroe_greym")
    );

    // ============ 蛇怪进化 -> 模型前缀 映射 ============

    private static final Map<BasiliskEvolution, String> BASILISK_TO_PREFIX = Map.ofEntries(
            Map.entry(BasiliskEvolution.ELROE_BASILISK, "elroe_basilisk")
    );

    // ============ 鱼进化 -> 模型前缀 映射 ============

    private static final Map<FishEvolution, String> FISH_TO_PREFIX = Map.ofEntries(
            Map.entry(FishEvolution.ELROE_DAZNATCH, "elroe_daznatch")
    );

    // ============ External model directory ============

    private static Path baseDir;      // mods/AldeTo/
    /**
     * baseDir and assetsDir stay null until init runs. onAddPackFinders tests baseDir for null,
     * getBaseDir returns it as it stands, and every copy target in init is resolved against
     * assetsDir.
     */
    private static Path assetsDir;    // mods/AldeTo/assets/aldeto/
    /**
     * Makes init a one-time step per class load. Nothing ever resets it.
     */
    private static boolean initialized = false;

    // ============ Create directory + write pack.mcmeta + copy defaults ============

    public static void init() {
        // A repeat call returns at once, so the directory setup and the copy loops run no more
        // than once.
        if (initialized) return;
        // The flag is set before the try block, so if setup throws, the error is logged in the
        // catch and later calls still return at the check above without trying again.
        initialized = true;

        // One try covers the whole setup. An exception while creating folders or writing
        // pack.mcmeta skips all the copies below and is only logged. Failures of single copies are
        // caught inside copyIfMissing and never reach this block.
        try {
            // game dir/mods/AldeTo/
            baseDir = Path.of("mods", "AldeTo");
            // The path is relative, so it resolves against the process working directory. Its
            // layout of assets/aldeto/ matches the "aldeto" namespace used by every
            // ResourceLocation below.
            assetsDir = baseDir.resolve("assets").resolve("aldeto");

            // Create directory structure
            Files.createDirectories(assetsDir.resolve("geo"));
            // Files.createDirectories also creates missing parents and does nothing for folders
            // that already exist. Together with the geo call above, it builds
            // mods/AldeTo/assets/aldeto on the first run.
            Files.createDirectories(assetsDir.resolve("animations"));
            // Files.copy does not create parent folders, so every copy below into geo, animations
            // or textures/entity depends on these three calls having succeeded.
            Files.createDirectories(assetsDir.resolve("textures").resolve("entity"));

            // Write pack.mcmeta
            Path packMcmeta = baseDir.resolve("pack.mcmeta");
            // An existing pack.mcmeta is never overwritten, so a user's edited file survives
            // restarts. onAddPackFinders registers the pack only when this file exists.
            if (!Files.exists(packMcmeta)) {
                // The text block strips the indentation shared with its closing delimiter, so the
                // file starts at the opening brace and ends with one newline.
                Files.writeString(packMcmeta, """
                        {
                          "pack": {
                            "description": "AldeTo External Model Pack - Replace files here to customize spider models",
                            "pack_format": 15
                          }
                        }
                        """);
            }

            // Copy default geo/animation/texture from mod jar to external directory
            for (var entry : EVOLUTION_TO_PREFIX.entrySet()) {
                // The prefix, not the enum constant, decides the file names. Constants that share
                // a prefix therefore share one geo, one animation and one texture file.
                String prefix = entry.getValue();
                // Finds the first key in entry-set order whose value equals this prefix and
                // compares it to the current key by identity. Example: SMALL_LESSER_TARATECT,
                // ORIGIN_TARATECT, PUPPET_TARATECT and MINIMUM_LESSER_HORO_NEIA all map to
                // small_lesser_taratect. Whichever of the four the entry set yields first passes,
                // and the other three are skipped.
                boolean isFirst = EVOLUTION_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                // Each distinct prefix thus reaches the copies once, with 18 copy passes for the
                // 21 spider entries. Without the skip, a prefix missing from the jar would log its
                // not-found warning once per sharing constant.
                if (!isFirst) continue;

                // geo
                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                // animation
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                // texture
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy goblin model files
            for (var entry : GOBLIN_TO_PREFIX.entrySet()) {
                // GOBLIN, GOBLIN_FIGHTER, GOBLIN_RANGER and GOBLIN_SHAMAN share the prefix goblin,
                // and the other eight constants each have their own. That makes 12 entries but
                // only 9 distinct prefixes.
                String prefix = entry.getValue();
                // This is the same first-key test as in the spider loop, so only one of the four
                // goblin-prefix entries passes.
                boolean isFirst = GOBLIN_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                // Nine entries get past this check, one per distinct goblin prefix, including oni,
                // whose files also serve ONI's human form.
                if (!isFirst) continue;

                // Source paths are relative to the classpath root with no leading slash, as
                // ClassLoader.getResourceAsStream expects, and mirror the target layout under
                // assetsDir.
                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                // Textures are png files under textures/entity. The name must match what
                // getTextureResource builds for the same prefix, or the external copy is never
                // looked up.
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy snake model files
            for (var entry : SNAKE_TO_PREFIX.entrySet()) {
                // SNAKE_TO_PREFIX has a single entry, so the first-key test always passes here.
                String prefix = entry.getValue();
                boolean isFirst = SNAKE_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                // The snake geo and texture carry _head, which matches getModelResource and
                // getTextureResource: elroe_baladorado becomes elroe_baladorado_head.geo.json.
                copyIfMissing("assets/aldeto/geo/" + prefix + "_head.geo.json",
                        assetsDir.resolve("geo").resolve(prefix + "_head.geo.json"));
                // The animation keeps the bare prefix, elroe_baladorado.animation.json, because
                // getAnimationResource adds no _head for snakes.
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                // This is copied as elroe_baladorado_head.png, the name getTextureResource and
                // getTextureResourceHumanForm both build for ELROE_BALADORADO.
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + "_head.png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + "_head.png"));
            }

            // Copy randanel model files
            for (var entry : RANDANEL_TO_PREFIX.entrySet()) {
                // There is one entry, and its files follow the plain pattern:
                // elroe_randanel.geo.json, elroe_randanel.animation.json and elroe_randanel.png.
                String prefix = entry.getValue();
                boolean isFirst = RANDANEL_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy frog model files
            for (var entry : FROG_TO_PREFIX.entrySet()) {
                // The two frog constants have distinct prefixes, so both pass the first-key test
                // and each gets its own three files.
                String prefix = entry.getValue();
                boolean isFirst = FROG_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy earth dragon model files
            for (var entry : EARTH_DRAGON_TO_PREFIX.entrySet()) {
                // The five prefixes are all distinct. The extra earth_dragon_araba_human files are
                // not in this map and are copied separately after the loops.
                String prefix = entry.getValue();
                boolean isFirst = EARTH_DRAGON_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy fire dragon model files
            for (var entry : FIRE_DRAGON_TO_PREFIX.entrySet()) {
                // The five fire dragon prefixes are distinct. ELROE_GUNESOHKA's human-form geo,
                // animation and texture are copied after the loops.
                String prefix = entry.getValue();
                boolean isFirst = FIRE_DRAGON_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy bug model files
            for (var entry : BUG_TO_PREFIX.entrySet()) {
                // There is one entry, so exactly one set of three copies runs, for elroe_gastruch.
                String prefix = entry.getValue();
                boolean isFirst = BUG_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy centipede model files
            for (var entry : CENTIPEDE_TO_PREFIX.entrySet()) {
                // There is one entry, but this is the one loop whose geo and animation both take
                // the _head suffix.
                String prefix = entry.getValue();
                boolean isFirst = CENTIPEDE_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                // This matches getModelResource, which appends _head for mapped centipede
                // constants: ELROE_FERECT gives elroe_ferect_head.geo.json.
                copyIfMissing("assets/aldeto/geo/" + prefix + "_head.geo.json",
                        assetsDir.resolve("geo").resolve(prefix + "_head.geo.json"));
                // The animation also gets _head, matching getAnimationResource:
                // elroe_ferect_head.animation.json.
                copyIfMissing("assets/aldeto/animations/" + prefix + "_head.animation.json",
                        assetsDir.resolve("animations").resolve(prefix + "_head.animation.json"));
                // The texture keeps the bare prefix, elroe_ferect.png, because getTextureResource
                // appends _head only for snakes.
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy monkey model files
            for (var entry : MONKEY_TO_PREFIX.entrySet()) {
                // There is one entry, for anogratch, with plain file names.
                String prefix = entry.getValue();
                boolean isFirst = MONKEY_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy snail model files
            for (var entry : SNAIL_TO_PREFIX.entrySet()) {
                // SMALL_LESSER_SNAIL, SMALL_GREEN_SNAIL and GREEN_SNAIL share the prefix snail.
                // This loop therefore copies two prefixes: snail and corn_carapace_princess.
                String prefix = entry.getValue();
                // Only one of the three snail-prefix entries passes, whichever the entry set
                // yields first.
                boolean isFirst = SNAIL_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy light dragon model files
            for (var entry : LIGHT_DRAGON_TO_PREFIX.entrySet()) {
                // The two light dragon prefixes are distinct. The _human geo and animation for
                // both constants are copied after the loops.
                String prefix = entry.getValue();
                boolean isFirst = LIGHT_DRAGON_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy bee model files
            for (var entry : BEE_TO_PREFIX.entrySet()) {
                // The two bee prefixes, finjicote and high_finjicote, are distinct, so both
                // entries are copied.
                String prefix = entry.getValue();
                boolean isFirst = BEE_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy penguin model files
            for (var entry : PENGUIN_TO_PREFIX.entrySet()) {
                // There is one entry, for elroe_peckatot, with plain file names.
                String prefix = entry.getValue();
                boolean isFirst = PENGUIN_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy mouse model files
            for (var entry : MOUSE_TO_PREFIX.entrySet()) {
                // There is one entry, elroe_greym. Its _human geo, animation and texture are
                // copied after the loops.
                String prefix = entry.getValue();
                boolean isFirst = MOUSE_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy basilisk model files
            for (var entry : BASILISK_TO_PREFIX.entrySet()) {
                // There is one entry, for elroe_basilisk, with plain file names.
                String prefix = entry.getValue();
                boolean isFirst = BASILISK_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy fish model files
            for (var entry : FISH_TO_PREFIX.entrySet()) {
                // There is one entry, for elroe_daznatch, with plain file names.
                String prefix = entry.getValue();
                boolean isFirst = FISH_TO_PREFIX.entrySet().stream()
                        .filter(e -> e.getValue().equals(prefix))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(null) == entry.getKey();
                if (!isFirst) continue;

                copyIfMissing("assets/aldeto/geo/" + prefix + ".geo.json",
                        assetsDir.resolve("geo").resolve(prefix + ".geo.json"));
                copyIfMissing("assets/aldeto/animations/" + prefix + ".animation.json",
                        assetsDir.resolve("animations").resolve(prefix + ".animation.json"));
                copyIfMissing("assets/aldeto/textures/entity/" + prefix + ".png",
                        assetsDir.resolve("textures").resolve("entity").resolve(prefix + ".png"));
            }

            // Copy extra files NOT in prefix maps (human form models)
            // Earth dragon human form
            copyIfMissing("assets/aldeto/geo/earth_dragon_araba_human.geo.json",
                    assetsDir.resolve("geo").resolve("earth_dragon_araba_human.geo.json"));
            // The earth dragon human form gets only a geo and an animation file, because
            // getTextureResourceHumanForm falls back to the regular earth_dragon_araba.png. ONI
            // and CORN_CARAPACE_PRINCESS need no extra copies at all, since their human-form
            // lookups name the oni and corn_carapace_princess files the goblin and snail loops
            // already copied.
            copyIfMissing("assets/aldeto/animations/earth_dragon_araba_human.animation.json",
                    assetsDir.resolve("animations").resolve("earth_dragon_araba_human.animation.json"));
            // Light dragon human forms
            copyIfMissing("assets/aldeto/geo/light_wyrm_human.geo.json",
                    assetsDir.resolve("geo").resolve("light_wyrm_human.geo.json"));
            // These names must match the literal paths in getModelResourceHumanForm and
            // getAnimationResourceHumanForm. Renaming only one side leaves the external copy
            // unread.
            copyIfMissing("assets/aldeto/animations/light_wyrm_human.animation.json",
                    assetsDir.resolve("animations").resolve("light_wyrm_human.animation.json"));
            // LIGHT_DRAGON_BYAKU has its own human-form geo and animation, separate from
            // LIGHT_WYRM's.
            copyIfMissing("assets/aldeto/geo/light_dragon_byaku_human.geo.json",
                    assetsDir.resolve("geo").resolve("light_dragon_byaku_human.geo.json"));
            copyIfMissing("assets/aldeto/animations/light_dragon_byaku_human.animation.json",
                    assetsDir.resolve("animations").resolve("light_dragon_byaku_human.animation.json"));
            // Fire dragon human forms
            copyIfMissing("assets/aldeto/geo/elroe_gunesohka_human.geo.json",
                    assetsDir.resolve("geo").resolve("elroe_gunesohka_human.geo.json"));
            // The fire dragon human form has all three files, and its texture matches the explicit
            // ELROE_GUNESOHKA case in getTextureResourceHumanForm.
            copyIfMissing("assets/aldeto/animations/elroe_gunesohka_human.animation.json",
                    assetsDir.resolve("animations").resolve("elroe_gunesohka_human.animation.json"));
            // This is the target of the textures/entity/elroe_gunesohka_human.png path returned
            // for ELROE_GUNESOHKA.
            copyIfMissing("assets/aldeto/textures/entity/elroe_gunesohka_human.png",
                    assetsDir.resolve("textures").resolve("entity").resolve("elroe_gunesohka_human.png"));
            // Mouse human forms
            copyIfMissing("assets/aldeto/geo/elroe_greym_human.geo.json",
                    assetsDir.resolve("geo").resolve("elroe_greym_human.geo.json"));
            // Like the fire dragon, the mouse human form copies geo, animation and a separate
            // texture.
            copyIfMissing("assets/aldeto/animations/elroe_greym_human.animation.json",
                    assetsDir.resolve("animations").resolve("elroe_greym_human.animation.json"));
            // This matches the textures/entity/elroe_greym_human.png path returned for ELROE_GREYM
            // in human form.
            copyIfMissing("assets/aldeto/textures/entity/elroe_greym_human.png",
                    assetsDir.resolve("textures").resolve("entity").resolve("elroe_greym_human.png"));

            // This line is reached only if nothing above threw. The absolute path is logged
            // because baseDir is relative and depends on the working directory.
            AldeToMod.LOGGER.info("[AldeTo] SpiderModelConfig initialized. External dir: {}",
                    baseDir.toAbsolutePath());

        } catch (Exception e) {
            // Any Exception is caught here, so init never throws to its caller. baseDir may
            // already be set while pack.mcmeta is still absent, and in that case onAddPackFinders
            // skips registration.
            AldeToMod.LOGGER.error("[AldeTo] Failed to initialize SpiderModelConfig", e);
        }
    }

    // ============ Register external pack with higher priority ============

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Only client resource packs are affected. For any other pack type this handler adds
        // nothing.
        if (event.getPackType() != PackType.CLIENT_RESOURCES) return;
        // If init has not run yet, baseDir is null and nothing is registered. A present baseDir
        // without pack.mcmeta also skips registration, because a pack folder needs that file.
        if (baseDir == null || !Files.exists(baseDir.resolve("pack.mcmeta"))) return;

        // The lambda is a repository source and runs when the pack repository collects packs, not
        // at this point. The supplier reads baseDir when it opens the pack.
        event.addRepositorySource(consumer -> {
            // The pack root is baseDir itself, so a file at assets/aldeto/geo/x.geo.json answers
            // to aldeto:geo/x.geo.json.
            Pack.ResourcesSupplier supplier = id -> new PathPackResources(id, baseDir, false);
            Pack.Info info = Pack.m_246334_("aldeto_external", supplier);
            // Pack.Position.TOP places this pack above the others, so its files override
            // same-named files in the mod's own resources. The same id "aldeto_external" is used
            // for the info and the pack.
            Pack pack = Pack.m_245512_(
                    "aldeto_external",
                    Component.m_237113_("AldeTo External Models"),
                    true,
                    supplier,
                    info,
                    PackType.CLIENT_RESOURCES,
                    Pack.Position.TOP,
                    false,
                    PackSource.f_10527_
            );
            // A null pack is skipped without notice: nothing is passed to the consumer and no log
            // line is written.
            if (pack != null) {
                consumer.accept(pack);
                AldeToMod.LOGGER.info("[AldeTo] Registered external model pack: {}",
                        baseDir.toAbsolutePath());
            }
        });
    }

    // ============ Resource lookups ============

    public static ResourceLocation getModelResource(Evolution evolution) {
        // getPrefix never returns null. A null evolution or an unmapped constant falls back to a
        // per-type default or to small_lesser_taratect.
        String prefix = getPrefix(evolution);
        // Snake and centipede evolutions use _head geo files
        if (evolution instanceof SnakeEvolution se && SNAKE_TO_PREFIX.containsKey(se)) {
            // Only constants present in SNAKE_TO_PREFIX get the suffix, so ELROE_BALADORADO gives
            // aldeto:geo/elroe_baladorado_head.geo.json. An unmapped snake constant already
            // receives elroe_baladorado_head from getPrefix's default and fails containsKey, so it
            // is not suffixed twice.
            prefix += "_head";
        }
        // Centipedes follow the same rule, so ELROE_FERECT gives geo/elroe_ferect_head.geo.json.
        if (evolution instanceof CentipedeEvolution ce && CENTIPEDE_TO_PREFIX.containsKey(ce)) {
            prefix += "_head";
        }
        // Every lookup in this class uses the namespace aldeto, which is what lets files in the
        // external pack's assets/aldeto folder take their place.
        return ResourceLocationCache.getOrCreate("aldeto",
                "geo/" + prefix + ".geo.json");
    }

    /**
     * Returns the human-form geo model resource for an evolution that has one,
     * or null if there is no human-form variant.
     */
    public static ResourceLocation getModelResourceHumanForm(Evolution evolution) {
        // The checks run in order and return on the first match. Each tests one specific constant,
        // so every other constant of these types, any other Evolution type and null all fall
        // through to null.
        if (evolution instanceof EarthDragonEvolution ed && ed == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/earth_dragon_araba_human.geo.json");
        }
        if (evolution instanceof GoblinEvolution ge && ge == GoblinEvolution.ONI) {
            // ONI's human form names oni.geo.json, the same file getModelResource returns for ONI.
            return ResourceLocationCache.getOrCreate("aldeto", "geo/oni.geo.json");
        }
        if (evolution instanceof SnailEvolution se && se == SnailEvolution.CORN_CARAPACE_PRINCESS) {
            // As with ONI, this is the same geo file the regular lookup returns for
            // CORN_CARAPACE_PRINCESS.
            return ResourceLocationCache.getOrCreate("aldeto", "geo/corn_carapace_princess.geo.json");
        }
        if (evolution instanceof LightDragonEvolution le && le == LightDragonEvolution.LIGHT_WYRM) {
            // LIGHT_WYRM and the three constants below use dedicated _human geo files that init
            // copies explicitly.
            return ResourceLocationCache.getOrCreate("aldeto", "geo/light_wyrm_human.geo.json");
        }
        if (evolution instanceof LightDragonEvolution le2 && le2 == LightDragonEvolution.LIGHT_DRAGON_BYAKU) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/light_dragon_byaku_human.geo.json");
        }
        if (evolution instanceof FireDragonEvolution fe && fe == FireDragonEvolution.ELROE_GUNESOHKA) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/elroe_gunesohka_human.geo.json");
        }
        if (evolution instanceof MouseEvolution me && me == MouseEvolution.ELROE_GREYM) {
            return ResourceLocationCache.getOrCreate("aldeto", "geo/elroe_greym_human.geo.json");
        }
        // Unlike getModelResource, this method can return null, so whatever calls it has to handle
        // that case.
        return null;
    }

    /**
     * Builds aldeto:animations/<prefix>.animation.json. Snakes get no _head here, so
     * ELROE_BALADORADO gives animations/elroe_baladorado.animation.json.
     */
    public static ResourceLocation getAnimationResource(Evolution evolution) {
        String prefix = getPrefix(evolution);
        // Only mapped centipede constants get the suffix, as in getModelResource: ELROE_FERECT
        // gives animations/elroe_ferect_head.animation.json.
        if (evolution instanceof CentipedeEvolution ce && CENTIPEDE_TO_PREFIX.containsKey(ce)) {
            prefix += "_head";
        }
        return ResourceLocationCache.getOrCreate("aldeto",
                "animations/" + prefix + ".animation.json");
    }

    /**
     * Returns the human-form animation resource for an evolution that has one,
     * or null if there is no human-form variant.
     */
    public static ResourceLocation getAnimationResourceHumanForm(Evolution evolution) {
        // This lists the same seven constants as getModelResourceHumanForm, in the same order,
        // each with the matching file name.
        if (evolution instanceof EarthDragonEvolution ed && ed == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/earth_dragon_araba_human.animation.json");
        }
        if (evolution instanceof GoblinEvolution ge && ge == GoblinEvolution.ONI) {
            // ONI and CORN_CARAPACE_PRINCESS again point at their regular animation files, not at
            // _human ones.
            return ResourceLocationCache.getOrCreate("aldeto", "animations/oni.animation.json");
        }
        if (evolution instanceof SnailEvolution se && se == SnailEvolution.CORN_CARAPACE_PRINCESS) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/corn_carapace_princess.animation.json");
        }
        if (evolution instanceof LightDragonEvolution le && le == LightDragonEvolution.LIGHT_WYRM) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/light_wyrm_human.animation.json");
        }
        if (evolution instanceof LightDragonEvolution le2 && le2 == LightDragonEvolution.LIGHT_DRAGON_BYAKU) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/light_dragon_byaku_human.animation.json");
        }
        if (evolution instanceof FireDragonEvolution fe && fe == FireDragonEvolution.ELROE_GUNESOHKA) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/elroe_gunesohka_human.animation.json");
        }
        if (evolution instanceof MouseEvolution me && me == MouseEvolution.ELROE_GREYM) {
            return ResourceLocationCache.getOrCreate("aldeto", "animations/elroe_greym_human.animation.json");
        }
        // null means there is no human-form animation for this evolution, including when the
        // evolution is null.
        return null;
    }

    /**
     * Builds aldeto:textures/entity/<prefix>.png. Only snakes add _head, so a centipede uses
     * elroe_ferect.png.
     */
    public static ResourceLocation getTextureResource(Evolution evolution) {
        String prefix = getPrefix(evolution);
        // Snake evolutions use _head textures
        if (evolution instanceof SnakeEvolution se && SNAKE_TO_PREFIX.containsKey(se)) {
            // ELROE_BALADORADO gives textures/entity/elroe_baladorado_head.png, the file the snake
            // loop in init copies.
            prefix += "_head";
        }
        return ResourceLocationCache.getOrCreate("aldeto",
                "textures/entity/" + prefix + ".png");
    }

    /**
     * Returns the human-form texture resource for an evolution that has one,
     * or the regular texture if there is no human-form variant.
     */
    public static ResourceLocation getTextureResourceHumanForm(Evolution evolution) {
        // The prefix is computed first but used only by the final fallback. The four explicit
        // cases below return their own paths.
        String prefix = getPrefix(evolution);
        // No snake case follows, so a snake keeps its _head texture in human form too.
        if (evolution instanceof SnakeEvolution se && SNAKE_TO_PREFIX.containsKey(se)) {
            prefix += "_head";
        }
        // Human form texture is separate from the geo model prefix
        if (evolution instanceof LightDragonEvolution le && le == LightDragonEvolution.LIGHT_WYRM) {
            // The human-form textures in this method are chosen by constant, separately from the
            // geo prefix, so renaming a prefix does not change them.
            return ResourceLocationCache.getOrCreate("aldeto",
                    "textures/entity/light_wyrm_human.png");
        }
        if (evolution instanceof LightDragonEvolution le2 && le2 == LightDragonEvolution.LIGHT_DRAGON_BYAKU) {
            return ResourceLocationCache.getOrCreate("aldeto",
                    "textures/entity/light_dragon_byaku_human.png");
        }
        // init copies this file explicitly as elroe_gunesohka_human.png.
        if (evolution instanceof FireDragonEvolution fe && fe == FireDragonEvolution.ELROE_GUNESOHKA) {
            return ResourceLocationCache.getOrCreate("aldeto",
                    "textures/entity/elroe_gunesohka_human.png");
        }
        // init copies this file explicitly as elroe_greym_human.png.
        if (evolution instanceof MouseEvolution me && me == MouseEvolution.ELROE_GREYM) {
            return ResourceLocationCache.getOrCreate("aldeto",
                    "textures/entity/elroe_greym_human.png");
        }
        // Fallback, the same result as getTextureResource. EARTH_DRAGON_ARABA, ONI and
        // CORN_CARAPACE_PRINCESS have human-form geo models but use their regular texture here;
        // EARTH_DRAGON_ARABA, for example, gives textures/entity/earth_dragon_araba.png.
        return ResourceLocationCache.getOrCreate("aldeto",
                "textures/entity/" + prefix + ".png");
    }

    /**
     * Each branch is a type test followed by a map lookup with a per-type default, and the first
     * type that matches decides the result. Every map is read-only, built with Map.ofEntries.
     */
    private static String getPrefix(Evolution evolution) {
        // null resolves to the spider base prefix, so the type tests below never see null.
        if (evolution == null) return "small_lesser_taratect";
        // Check each evolution type in order
        if (evolution instanceof SpiderEvolution se) {
            // getOrDefault covers spider constants missing from the map. Three listed constants
            // also map to small_lesser_taratect, so their default and mapped prefix coincide.
            return EVOLUTION_TO_PREFIX.getOrDefault(se, "small_lesser_taratect");
        }
        if (evolution instanceof GoblinEvolution ge) {
            return GOBLIN_TO_PREFIX.getOrDefault(ge, "goblin");
        }
        if (evolution instanceof FrogEvolution fe) {
            return FROG_TO_PREFIX.getOrDefault(fe, "elroe_frog");
        }
        if (evolution instanceof SnakeEvolution se2) {
            // Unlike the other defaults, this one already ends in _head. The containsKey checks in
            // the lookups keep an unmapped snake from getting a second suffix.
            return SNAKE_TO_PREFIX.getOrDefault(se2, "elroe_baladorado_head");
        }
        if (evolution instanceof RandanelEvolution re) {
            return RANDANEL_TO_PREFIX.getOrDefault(re, "elroe_randanel");
        }
        if (evolution instanceof EarthDragonEvolution ed) {
            return EARTH_DRAGON_TO_PREFIX.getOrDefault(ed, "elroe_kolift");
        }
        if (evolution instanceof FireDragonEvolution fe2) {
            return FIRE_DRAGON_TO_PREFIX.getOrDefault(fe2, "elroe_gunerush");
        }
        if (evolution instanceof BugEvolution be) {
            return BUG_TO_PREFIX.getOrDefault(be, "elroe_gastruch");
        }
        if (evolution instanceof CentipedeEvolution ce) {
            return CENTIPEDE_TO_PREFIX.getOrDefault(ce, "elroe_ferect");
        }
        if (evolution instanceof MonkeyEvolution me) {
            return MONKEY_TO_PREFIX.getOrDefault(me, "anogratch");
        }
        if (evolution instanceof SnailEvolution sne) {
            // The default small_lesser_snail differs from the shared prefix snail that the three
            // smaller snail constants map to.
            return SNAIL_TO_PREFIX.getOrDefault(sne, "small_lesser_snail");
        }
        if (evolution instanceof LightDragonEvolution le) {
            return LIGHT_DRAGON_TO_PREFIX.getOrDefault(le, "light_wyrm");
        }
        if (evolution instanceof BeeEvolution bee) {
            return BEE_TO_PREFIX.getOrDefault(bee, "finjicote");
        }
        if (evolution instanceof PenguinEvolution pe) {
            return PENGUIN_TO_PREFIX.getOrDefault(pe, "elroe_peckatot");
        }
        if (evolution instanceof MouseEvolution me2) {
            return MOUSE_TO_PREFIX.getOrDefault(me2, "elroe_greym");
        }
        if (evolution instanceof BasiliskEvolution be2) {
            return BASILISK_TO_PREFIX.getOrDefault(be2, "elroe_basilisk");
        }
        if (evolution instanceof FishEvolution fe3) {
            return FISH_TO_PREFIX.getOrDefault(fe3, "elroe_daznatch");
        }
        // An Evolution type not tested above falls back to the spider base prefix. Adding a
        // creature type means a new map, a branch here and a copy loop in init.
        return "small_lesser_taratect";
    }

    // ============ Utility ============

    private static void copyIfMissing(String resourcePath, Path target) {
        // An existing target is left untouched, which lets user edits in mods/AldeTo survive
        // restarts. Deleting a file makes the next init restore the default.
        if (Files.exists(target)) return;
        // The path is resolved from the classpath root through this class's loader.
        // try-with-resources accepts a null stream and skips close in that case.
        try (InputStream in = SpiderModelConfig.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (in != null) {
                // The exists check above already ran, so REPLACE_EXISTING only matters if the file
                // appeared in between.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                AldeToMod.LOGGER.info("[AldeTo] Copied default {} to {}", resourcePath, target);
            } else {
                // A resource missing from the jar is only a warning. init goes on to the next
                // file, and the lookups still point at that name.
                AldeToMod.LOGGER.warn("[AldeTo] Default resource not found: {}", resourcePath);
            }
        } catch (IOException e) {
            // The IOException is caught per file, so one failed copy does not stop the remaining
            // copies in init.
            AldeToMod.LOGGER.error("[AldeTo] Failed to copy {}", resourcePath, e);
        }
    }

    /**
     * Returns null until init has run. Otherwise it is the relative path mods/AldeTo, not an
     * absolute one.
     */
    public static Path getBaseDir() {
        return baseDir;
    }
}
