package com.aldeto.mod.client.map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.perception.RecordSkill;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Manages map waypoints for the client player.
 * Stored as JSON files per world+dimension+player.
 * Max waypoints determined by the 'record' skill level, or maximum if 'wisdom' is active.
 */
public class WaypointManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    // gson used for JSON serialization

    // Current loaded waypoints
    private static List<WaypointEntry> waypoints = new ArrayList<>();
    private static File currentSaveFile = null;
    private static String currentDimension = null;
    private static boolean dirty = false;
    // Set when the current file could not be read; saving is skipped so it is not overwritten
    private static boolean loadFailed = false;

    /**
     * Get all waypoints for the current world & dimension.
     */
    public static List<WaypointEntry> getWaypoints() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            // Ensure data is loaded for current state
            ensureLoaded(mc);
        }
        // Returns a read-only view over the live list, so it changes with later loads; edits go
        // through addWaypoint and removeWaypoint. Without a player it returns whatever is loaded,
        // without reloading.
        return Collections.unmodifiableList(waypoints);
    }

    /**
     * Add a waypoint at the specified position.
     *
     * @param name  waypoint display name
     * @param x     world X
     * @param y     world Y
     * @param z     world Z
     * @param color dye color index (0-15)
     * @return true if added successfully
     */
    public static boolean addWaypoint(String name, int x, int y, int z, int color) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;

        // Get max waypoints from record level
        int recordLevel = getRecordLevel(mc);
        // Level 0, including a player with no spider data, refuses every add.
        if (recordLevel <= 0) return false; // No skill learned

        int max = RecordSkill.getMaxWaypoints(recordLevel);
        // The cap counts every entry in the loaded list.
        if (waypoints.size() >= max) {
            return false;
        }

        // Check for duplicate name (case-insensitive)
        // Only return false if same name EXISTS IN THE SAME DIMENSION.
        String currentDim = mc.f_91073_.m_46472_().m_135782_().toString();
        for (WaypointEntry wp : waypoints) {
            // Names clash case-insensitively only when the stored dimension string is equal, so
            // the same name may exist in two dimensions.
            if (wp.name.equalsIgnoreCase(name) && currentDim.equals(wp.dimension)) {
                return false;
            }
        }

        // Get current dimension
        String dimension = mc.f_91073_.m_46472_().m_135782_().toString();

        // Add waypoint
        waypoints.add(new WaypointEntry(name, x, y, z, color, dimension));
        // save() writes nothing while currentSaveFile is null, which holds until getWaypoints has
        // loaded a file. Until then the new entry exists only in memory.
        dirty = true;

        // Save immediately
        save();

        return true;
    }

    /**
     * Remove a waypoint by name.
     *
     * @param name the waypoint name
     * @return true if removed
     */
    public static boolean removeWaypoint(String name) {
        // Matching is case-insensitive and ignores dimension, so every entry with that name is
        // removed.
        boolean removed = waypoints.removeIf(wp -> wp.name.equalsIgnoreCase(name));
        if (removed) {
            dirty = true;
            save();
        }
        return removed;
    }

    /**
     * Get the nearest waypoint to a position.
     *
     * @param x player X
     * @param y player Y
     * @param z player Z
     * @return the nearest waypoint, or null
     */
    public static WaypointEntry getNearest(double x, double y, double z) {
        // Returns null for an empty list; on equal distances the earlier entry wins.
        WaypointEntry nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (WaypointEntry wp : waypoints) {
            double dist = wp.distanceTo(x, y, z);
            if (dist < bestDist) {
                bestDist = dist;
                nearest = wp;
            }
        }
        return nearest;
    }

    // ── Persistence ─────────────────────────────────────────────────

    private static void ensureLoaded(Minecraft mc) {
        File saveFile = getSaveFile(mc);
        if (saveFile == null) return;

        // Check if dimension changed
        String currentDim = mc.f_91073_.m_46472_().m_135782_().toString();
        // save() must run before currentDimension and the list change, since it writes the list to
        // currentSaveFile, which still points at the old dimension's file.
        if (!currentDim.equals(currentDimension)) {
            // Save current before switching
            save();
            currentDimension = currentDim;
            currentSaveFile = null; // Force reload
            waypoints.clear();
        }

        // Also reloads when the list is empty, so an empty list is reread from disk on every
        // getWaypoints call.
        if (!saveFile.equals(currentSaveFile) || waypoints.isEmpty()) {
            currentSaveFile = saveFile;
            waypoints.clear();
            loadFailed = false;

            if (saveFile.exists()) {
                try (Reader reader = Files.newBufferedReader(saveFile.toPath())) {
                    Type listType = new TypeToken<ArrayList<WaypointEntry>>(){}.getType();
                    List<WaypointEntry> loaded = GSON.fromJson(reader, listType);
                    // Gson yields null for an empty file, which leaves the list empty.
                    if (loaded != null) {
                        waypoints.addAll(loaded);
                    }
                } catch (Exception e) {
                    AldeToMod.LOGGER.warn("[WaypointManager] Failed to load: {}", e.getMessage());
                    loadFailed = true; // Keep the unreadable file from being overwritten
                }
            }
        }
    }

    private static void save() {
        if (currentSaveFile == null || loadFailed) return;
        try {
            // Ensure directory exists
            currentSaveFile.getParentFile().mkdirs();
            try (Writer writer = Files.newBufferedWriter(currentSaveFile.toPath())) {
                GSON.toJson(waypoints, writer);
            }
            dirty = false;
        } catch (Exception e) {
            AldeToMod.LOGGER.warn("[WaypointManager] Failed to save: {}", e.getMessage());
        }
    }

    private static File getSaveFile(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;

        // Include world identifier in the path
        String worldId = "unknown";
        if (mc.m_91089_() != null) {
            // Unlike the visited-chunk key, dots are replaced here too, so the same server maps to
            // different directory names in the two stores.
            worldId = mc.m_91089_().f_105363_.replace(':', '_').replace('.', '_');
        } else if (mc.m_91092_() != null) {
            worldId = mc.m_91092_().m_129910_().m_5462_();
        }

        String playerUUID = mc.f_91074_.m_20148_().toString();
        String dimensionId = mc.f_91073_.m_46472_().m_135782_().toString().replace(':', '_');

        // Path: aldeto_data/waypoints/<world>/<dimension>/
        File baseDir = new File(new File(mc.f_91069_, "aldeto_data"), "waypoints");
        File worldDir = new File(baseDir, worldId);
        File dimDir = new File(worldDir, dimensionId);

        // Format: uuid.json
        return new File(dimDir, playerUUID + ".json");
    }

    private static int getRecordLevel(Minecraft mc) {
        if (mc.f_91074_ == null) return 0;
        return SpiderCapability.getSpiderData(mc.f_91074_)
                .map(data -> {

                    // 1. WISDOM CHECK: If Wisdom is active (Lv > 0), grants Max capability
                    SkillInstance wisdomSi = data.getSkillInstance("wisdom");
                    // An enabled Wisdom with level above 0 counts as Record level 10, whatever
                    // Record's own level is.
                    if (wisdomSi != null && wisdomSi.getLevel() > 0 && wisdomSi.isEnabled()) {
                        // Wisdom is active, return Max level
                        return 10;
                    }

                    // 2. RECORD CHECK: If Wisdom is NOT active, use Record level
                    SkillInstance si = data.getSkillInstance("record");
                    if (si != null && si.getLevel() > 0 && si.isEnabled()) {
                        return si.getLevel();
                    }

                    // 3. NO SKILL
                    return 0;
                }).orElse(0);
    }

    /**
     * Called when disconnecting from a world to save state.
     */
    public static void onDisconnect() {
        // Nulling currentDimension makes ensureLoaded treat the next call as a dimension change
        // and reload.
        save();
        waypoints.clear();
        currentSaveFile = null;
        currentDimension = null;
    }

    // ── Waypoint entry data class ───────────────────────────────────

    public static class WaypointEntry {
        public String name;
        public int x, y, z;
        public int color; // DyeColor ordinal (0-15)
        public String dimension; // minecraft dimension resource string (e.g., "minecraft:the_nether")

        /**
         * Used by Gson when building entries from JSON.
         */
        public WaypointEntry() {}

        public WaypointEntry(String name, int x, int y, int z, int color, String dimension) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = color;
            this.dimension = dimension;
        }

        public WaypointEntry(String name, int x, int y, int z, int color) {
            this(name, x, y, z, color, "minecraft:overworld");
        }

        public int getColorARGB() {
            // Dye color ARGB values
            final int[] DYE_COLORS = {
                    0xFFFFFFFF, 0xFFFF983F, 0xFFFF4EDC, 0xFF6B8CC8, // 0-3: white, orange, magenta, lightblue
                    0xFFFFE842, 0xFF8DD84C, 0xFFFF7CB0, 0xFF4C4C4C, // 4-7: yellow, lime, pink, gray
                    0xFF9E9E9E, 0xFF3FCFCF, 0xFFBE55CF, 0xFF3C44AA, // 8-11: silver, cyan, purple, blue
                    0xFF835432, 0xFF5E7C16, 0xFFB02E26, 0xFF1D1D21  // 12-15: brown, green, red, black
            };
            // Out-of-range indices, including negatives, fall back to the same value as index 0.
            if (color >= 0 && color < DYE_COLORS.length) {
                return DYE_COLORS[color];
            }
            return 0xFFFFFFFF;
        }

        public double distanceTo(double px, double py, double pz) {
            double dx = x - px;
            double dy = y - py;
            double dz = z - pz;
            // Straight-line 3D distance: from (0,64,0) to (3,64,4) it is 5.
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }
}
