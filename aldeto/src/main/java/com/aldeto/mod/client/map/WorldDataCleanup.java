/*
 * Deletes this mod's per-world data when a singleplayer world disappears from the world list. Each
 * time the world selection screen finishes its init, the current world names are compared with
 * those seen on the previous visit. For every name now missing, its map, map_cave, waypoints and
 * visited_chunks folders under aldeto_data are removed. The baseline exists only in memory, so
 * only removals between two visits in one game session are detected.
 */
package com.aldeto.mod.client.map;

import com.aldeto.mod.AldeToMod;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Monitors the singleplayer world list and deletes aldeto_data subfolders
 * for worlds that no longer exist.
 */
@Mod.EventBusSubscriber(modid = "aldeto", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WorldDataCleanup {

    /** Singleplayer world names present on the last check */
    private static Set<String> knownWorlds = new HashSet<>();

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof SelectWorldScreen)) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91069_ == null) return;

        Set<String> currentWorlds = getSingleplayerWorldNames(mc);

        // An empty listing, whether there are no worlds or the lookup failed, resets the baseline
        // without deleting anything, so a failed read is never taken to mean every world was
        // removed.
        if (currentWorlds.isEmpty()) {
            knownWorlds = currentWorlds;
            return;
        }

        // Set difference, previous minus current: known {A, B} and current {B} yields {A}. On the
        // first visit known is empty, so nothing is deleted.
        Set<String> deleted = new HashSet<>(knownWorlds);
        deleted.removeAll(currentWorlds);

        if (!deleted.isEmpty()) {
            File dataDir = new File(mc.f_91069_, "aldeto_data");
            for (String worldName : deleted) {
                AldeToMod.LOGGER.info("[WorldDataCleanup] World '{}' deleted, cleaning up aldeto_data", worldName);
                deleteDir(new File(dataDir, "map/" + worldName));
                deleteDir(new File(dataDir, "map_cave/" + worldName));
                deleteDir(new File(dataDir, "waypoints/" + worldName));
                deleteDir(new File(dataDir, "visited_chunks/" + worldName));
            }
        }

        knownWorlds = currentWorlds;
    }

    private static Set<String> getSingleplayerWorldNames(Minecraft mc) {
        Set<String> names = new HashSet<>();
        try {
            LevelStorageSource levelSource = mc.m_91392_();
            LevelStorageSource.LevelCandidates candidates = levelSource.m_230833_();
            // Returns the empty set right away when m_230843_ reports true, which the caller then
            // handles through its empty-set path.
            if (candidates.m_230843_()) return names;

            // join blocks the calling thread until the summaries are loaded; any exception from it
            // is caught below, leaving the set empty.
            List<LevelSummary> summaries = levelSource.m_230813_(candidates).join();
            for (LevelSummary summary : summaries) {
                names.add(summary.m_78358_());
            }
        } catch (Exception e) {
            AldeToMod.LOGGER.warn("[WorldDataCleanup] Failed to list worlds: {}", e.getMessage());
        }
        return names;
    }

    private static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) return;
        // Children are removed depth-first before their parent, because File.delete does not
        // remove a directory that still has entries; a null from listFiles skips that step.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) deleteDir(child);
            }
        }
        dir.delete();
    }
}
