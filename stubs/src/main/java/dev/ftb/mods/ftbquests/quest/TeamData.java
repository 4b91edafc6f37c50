// Stand-in for FTB Quests' dev.ftb.mods.ftbquests.quest.TeamData: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftbquests.quest;

import dev.ftb.mods.ftbquests.quest.task.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

// A team's progress in a quest file: a count per task, kept between 0 and the task's getMaxProgress().
public class TeamData {
    // The team of each player, by player UUID.
    private static final Map<UUID, TeamData> BY_PLAYER = new HashMap<>();

    private final UUID teamId;
    private final QuestFile file;
    private final Map<Long, Long> progress = new HashMap<>();

    public TeamData(UUID teamId, QuestFile file) {
        this.teamId = teamId;
        this.file = file;
    }

    // The team data of the player's team, or null when the player is in no team.
    public static TeamData get(Player player) {
        return player == null ? null : BY_PLAYER.get(player.m_20148_());
    }

    public void addMember(Player player) {
        BY_PLAYER.put(player.m_20148_(), this);
    }

    public UUID getTeamId() {
        return teamId;
    }

    public QuestFile getFile() {
        return file;
    }

    public long getProgress(Task task) {
        return progress.getOrDefault(task.getId(), 0L);
    }

    public void setProgress(Task task, long value) {
        progress.put(task.getId(), Math.max(0L, Math.min(value, task.getMaxProgress())));
    }

    public void addProgress(Task task, long amount) {
        setProgress(task, getProgress(task) + amount);
    }

    public boolean isCompleted(Task task) {
        return getProgress(task) >= task.getMaxProgress();
    }
}
