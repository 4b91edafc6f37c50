/*
 * Implements a one-level active skill that, when executed by a server player, takes a snapshot of
 * every online player not skipped as dead. It sends that list to the executing player alone in an
 * OpenStudentRosterPacket. Each entry carries the player's id, name, health, maximum health,
 * active effects, spawn location and current location. Execution by a non-server player sends
 * nothing and returns false.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenStudentRosterPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public class StudentRosterSkill extends Skill {

    public StudentRosterSkill() {
        super(
                "student_roster",
                "Student Roster",
                new ResourceLocation("aldeto", "textures/gui/skills/student_roster.png"),
                SkillType.ACTIVE,
                false,
                "Other"
        );
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public String getDescription() {
        return "Shows a roster of all alive online reincarnated students with their status and location.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Opens a scrollable list of all alive online players (and reincarnated students when added).",
                "Displays: name, head icon, health status, spawn dimension/position, current dimension/position.",
                "Search bar filters players by name.",
                "Dead players are excluded from the list."
        );
    }

    /**
     * The list is built fresh on every call, so it reflects the moment of execution, and true is
     * returned once the packet has been handed to the network channel.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (player instanceof ServerPlayer serverPlayer) {
            List<OpenStudentRosterPacket.PlayerEntry> entries = new ArrayList<>();

            for (ServerPlayer online : serverPlayer.m_20194_().m_6846_().m_11314_()) {
                // Skip dead players
                if (online.m_21224_()) continue;

                LivingEntity entity = online;
                float health = entity.m_21223_();
                float maxHealth = entity.m_21233_();

                // Each active effect is stored as the string from m_19576_, so the packet carries
                // text rather than effect objects.
                List<String> effects = new ArrayList<>();
                for (MobEffectInstance effect : entity.m_21220_()) {
                    effects.add(effect.m_19576_());
                }

                // A player with no spawn falls back to dimension "unknown" and coordinates 0, 0,
                // 0. An entry showing 0, 0, 0 can therefore mean either a real spawn at the origin
                // or none at all.
                BlockPos spawnPos = online.m_8961_();
                ResourceKey<Level> spawnDim = online.m_8963_();
                String spawnDimension = spawnDim != null ? spawnDim.m_135782_().toString() : "unknown";
                int spawnX = spawnPos != null ? spawnPos.m_123341_() : 0;
                int spawnY = spawnPos != null ? spawnPos.m_123342_() : 0;
                int spawnZ = spawnPos != null ? spawnPos.m_123343_() : 0;

                // The current position keeps double precision, while the spawn position uses whole
                // block coordinates.
                String currentDimension = online.m_9236_().m_46472_().m_135782_().toString();
                double currentX = online.m_20185_();
                double currentY = online.m_20186_();
                double currentZ = online.m_20189_();

                entries.add(new OpenStudentRosterPacket.PlayerEntry(
                        online.m_20148_(),
                        online.m_7755_().getString(),
                        health,
                        maxHealth,
                        effects,
                        spawnDimension,
                        spawnX, spawnY, spawnZ,
                        currentDimension,
                        currentX, currentY, currentZ
                ));
            }

            // PacketDistributor.PLAYER targets only the executing player, so no one else receives
            // the roster.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new OpenStudentRosterPacket(entries)
            );
            return true;
        }
        return false;
    }
}
