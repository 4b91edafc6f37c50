// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.WorldData;

/**
 * A plain server: its levels, its player list, a tick count and a queue of work.
 * Work given to execute runs at once; queued tick tasks run at the next tick.
 */
public class MinecraftServer implements Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<TickTask> pendingTasks = new ArrayList<>();
    private final PlayerList playerList;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private int tickCount;
    private WorldData worldData;
    private RegistryAccess registryAccess;
    private StructureTemplateManager structureManager;

    public MinecraftServer() {
        this.playerList = new PlayerList(this);
    }

    // ---- set up by the host ----

    /** Adds a level under its dimension key. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public void setWorldData(WorldData worldData) {
        this.worldData = worldData;
    }

    public void setRegistryAccess(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public void setStructureManager(StructureTemplateManager structureManager) {
        this.structureManager = structureManager;
    }

    /** One server tick: the count goes up and the queued tasks run. */
    public void tick() {
        tickCount++;
        List<TickTask> due = new ArrayList<>(pendingTasks);
        pendingTasks.clear();
        for (TickTask task : due) task.run();
    }

    // ---- the game's calls ----

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    /** Queues the task for the next tick. */
    public void m_6937_(TickTask task) {
        pendingTasks.add(task);
    }

    /** Runs the work at once. */
    @Override
    public void execute(Runnable work) {
        work.run();
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> m_129785_() {
        return levels.values();
    }

    /** The overworld, or the first level added. */
    public ServerLevel m_129783_() {
        ServerLevel overworld = levels.get(Level.f_46428_);
        if (overworld != null || levels.isEmpty()) return overworld;
        return levels.values().iterator().next();
    }

    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    public RegistryAccess m_206579_() {
        return registryAccess;
    }

    public StructureTemplateManager m_236738_() {
        return structureManager;
    }

    /** Whether the position is under spawn protection for the player (plain: never). */
    public boolean m_7762_(ServerLevel level, BlockPos pos, Player player) {
        return false;
    }
}
