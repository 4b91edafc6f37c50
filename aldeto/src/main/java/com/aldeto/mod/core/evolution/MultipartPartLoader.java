/*
 * Reads JSON files from the "multipart_parts" resource directory on each reload and turns each
 * into main-hitbox flags plus a list of part definitions, both keyed by the evolution id with this
 * mod's namespace removed. The static Forge subscriber registers the single INSTANCE when
 * AddReloadListenerEvent fires. The reload then calls apply, which rebuilds both maps from scratch
 * and afterwards re-applies parts to every online player whose capability data holds a current
 * evolution. Lookups from other classes read these same two maps, so they reflect only the most
 * recent reload.
 */
package com.aldeto.mod.core.evolution;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.BoundBoxRegistry.MainHitboxDef;
import com.aldeto.mod.core.evolution.BoundBoxRegistry.MultipartPartDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MultipartPartLoader extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared by the reload registration and by PlayerMultipartHandler's lookups; the maps belong
     * to this instance, so a second instance would hold its own, empty data.
     */
    public static final MultipartPartLoader INSTANCE = new MultipartPartLoader();

    /**
     * The colon is part of the prefix, so "aldetox:spider" does not match and is kept whole.
     */
    private static final String MOD_NAMESPACE = "aldeto:";

    /**
     * Only this mod's namespace is stripped, so "aldeto:spider" becomes "spider" while
     * "other:spider" is kept whole. Both maps are keyed by the stripped form.
     */
    private static String stripNamespace(String evolutionId) {
        if (evolutionId.startsWith(MOD_NAMESPACE)) {
            return evolutionId.substring(MOD_NAMESPACE.length());
        }
        return evolutionId;
    }

    /**
     * Maps an evolution id to its part list in file order; only files that produced at least one
     * valid part get an entry, so a missing key and a null from getPartsForEvolution both mean no
     * parts.
     */
    private final Map<String, List<MultipartPartDef>> loaded = new HashMap<>();

    /**
     * Filled for every file with a usable evolution field, even when its parts array is missing,
     * so an evolution can have main-hitbox flags but no parts.
     */
    private final Map<String, MainHitboxDef> mainHitboxDefs = new HashMap<>();

    public MultipartPartLoader() {
        // The directory name given to the superclass; each JSON file found there becomes one key
        // in the map passed to apply.
        super(GSON, "multipart_parts");
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Registering the shared INSTANCE makes each reload repopulate the maps that lookups read.
        event.addListener(INSTANCE);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map,
                          ResourceManager resourceManager,
                          ProfilerFiller profiler) {
        // Clearing first drops entries for files no longer present; while the loop runs, both maps
        // hold only part of the data.
        loaded.clear();
        mainHitboxDefs.clear();

        for (var entry : map.entrySet()) {
            ResourceLocation id = entry.getKey();
            JsonElement element = entry.getValue();

            if (!element.isJsonObject()) {
                AldeToMod.LOGGER.warn("[MultipartPartLoader] Non-object JSON at {}: skipping", id);
                continue;
            }

            JsonObject root = element.getAsJsonObject();

            // A file without an evolution value, or with an empty one, is skipped whole and
            // contributes neither main flags nor parts.
            String evolutionId = root.has("evolution") ? root.get("evolution").getAsString() : null;
            if (evolutionId == null || evolutionId.isEmpty()) {
                AldeToMod.LOGGER.warn("[MultipartPartLoader] Missing 'evolution' field in {}: skipping", id);
                continue;
            }
            // After stripping, "aldeto:spider" and "spider" share one key, so when two files name
            // the same evolution the one iterated later overwrites the earlier in both maps.
            evolutionId = stripNamespace(evolutionId);

            // Each main flag defaults to true when its key is absent: {"pickable": false} gives
            // pickable false, pushable true, collision true. A missing or non-object main_hitbox
            // yields DEFAULT.
            MainHitboxDef mainDef = MainHitboxDef.DEFAULT;
            if (root.has("main_hitbox") && root.get("main_hitbox").isJsonObject()) {
                JsonObject mainObj = root.getAsJsonObject("main_hitbox");
                boolean mainPickable = !mainObj.has("pickable") || mainObj.get("pickable").getAsBoolean();
                boolean mainPushable = !mainObj.has("pushable") || mainObj.get("pushable").getAsBoolean();
                boolean mainCollision = !mainObj.has("collision") || mainObj.get("collision").getAsBoolean();
                mainDef = new MainHitboxDef(mainPickable, mainPushable, mainCollision);
            }
            mainHitboxDefs.put(evolutionId, mainDef);

            // This check comes after the main-hitbox put, so a file without parts still sets its
            // main flags.
            if (!root.has("parts") || !root.get("parts").isJsonArray()) {
                AldeToMod.LOGGER.warn("[MultipartPartLoader] Missing 'parts' array in {}: skipping", id);
                continue;
            }

            List<MultipartPartDef> parts = new ArrayList<>();
            for (JsonElement partEl : root.getAsJsonArray("parts")) {
                // Non-object array entries are dropped without a warning.
                if (!partEl.isJsonObject()) continue;
                JsonObject partObj = partEl.getAsJsonObject();

                // Part defaults differ from the main hitbox: size 1×1, zero offsets, pickable
                // true, while pushable, collision and suffocate default to false.
                String name       = partObj.has("name")       ? partObj.get("name").getAsString()       : "";
                float  width      = partObj.has("width")      ? partObj.get("width").getAsFloat()       : 1.0f;
                float  height     = partObj.has("height")     ? partObj.get("height").getAsFloat()      : 1.0f;
                double xOffset    = partObj.has("x_offset")   ? partObj.get("x_offset").getAsDouble()  : 0.0;
                double yOffset    = partObj.has("y_offset")   ? partObj.get("y_offset").getAsDouble()  : 0.0;
                double zOffset    = partObj.has("z_offset")   ? partObj.get("z_offset").getAsDouble()  : 0.0;
                boolean pickable  = !partObj.has("pickable") || partObj.get("pickable").getAsBoolean();
                boolean pushable  = partObj.has("pushable")  && partObj.get("pushable").getAsBoolean();
                boolean collision = partObj.has("collision") && partObj.get("collision").getAsBoolean();
                boolean suffocate = partObj.has("suffocate") && partObj.get("suffocate").getAsBoolean();

                // A name is required because PlayerMultipartHandler removes parts by name;
                // duplicate names within one file are not checked here.
                if (name.isEmpty()) {
                    AldeToMod.LOGGER.warn("[MultipartPartLoader] Part with empty name in {}, skipping", id);
                    continue;
                }

                parts.add(new MultipartPartDef(name, width, height,
                        xOffset, yOffset, zOffset, pickable, pushable, collision, suffocate));
            }

            // If every part was skipped, no entry is stored, so hasPartsForEvolution reports false
            // even though main flags were stored.
            if (!parts.isEmpty()) {
                loaded.put(evolutionId, parts);
                AldeToMod.LOGGER.info("[MultipartPartLoader] Loaded {} parts for evolution '{}' from {}",
                        parts.size(), evolutionId, id);
            }
        }

        // Runs only after both maps are complete, so refreshed players see the new definitions.
        syncToAllPlayers();
    }

    public List<MultipartPartDef> getPartsForEvolution(String evolutionId) {
        // Returns the stored list itself, or null for an unknown id; changes a caller makes to it
        // alter the loaded data.
        return loaded.get(evolutionId);
    }

    public MainHitboxDef getMainHitboxDef(String evolutionId) {
        // Unknown ids fall back to DEFAULT, so callers never receive null.
        return mainHitboxDefs.getOrDefault(evolutionId, MainHitboxDef.DEFAULT);
    }

    public boolean hasPartsForEvolution(String evolutionId) {
        return loaded.containsKey(evolutionId);
    }

    public Map<String, List<MultipartPartDef>> getAllLoaded() {
        // The live map, not a copy; it is cleared and refilled on the next reload.
        return loaded;
    }

    private void syncToAllPlayers() {
        // Nothing is synced when getCurrentServer returns null.
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer()
                    .m_6846_()
                    .m_11314_()) {
                // Players without spider data or without a current evolution are skipped;
                // refreshParts removes their parts, rebuilds them from the new data and sends sync
                // packets.
                PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
                if (data != null && data.getCurrentEvolution() != null) {
                    data.getCurrentEvolution().getId();
                    PlayerMultipartHandler.refreshParts(player, data.getCurrentEvolution());
                }
            }
        }
    }
}
