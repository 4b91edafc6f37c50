/*
 * Passive Memory skill. Static level-to-value tables size the minimap, mob tracking and full map,
 * and a tick handler grants EXP and evolves the skill into "record" once it is full. Each tiered
 * table uses the same bands (levels 1-3, 4-6, 7-9, 10 and above) and returns 0 for level 0 or
 * below. onTick works on the player's "memory" instance on the server. When that instance is at
 * max level with full EXP and canSkillEvolve agrees, evolveToRecord swaps it for a level-1
 * "record" skill, keeps its enabled state, and notifies and syncs the player.
 */
package com.aldeto.mod.core.skill.impl.perception;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class MemorySkill extends Skill {

    public MemorySkill() {
        super("memory", "Memory",
                new ResourceLocation("aldeto", "textures/gui/skills/memory.png"),
                SkillType.PASSIVE, true, "Perception");
    }

    /**
     * Returns the minimap render radius based on skill level.
     * Level 1-3: 4, Level 4-6: 6, Level 7-9: 8, Level 10: 10
     */
    public static int getMinimapRadius(int level) {
        // Every tier getter shares this guard, so level 0 or less turns the feature off with 0.
        // Levels above 10 stay in the top tier.
        if (level <= 0) return 0;
        if (level <= 3) return 4;
        if (level <= 6) return 6;
        if (level <= 9) return 8;
        return 10;
    }

    /**
     * Returns how long (in ticks) an off-screen mob persists on the minimap.
     * Level 1-3: 60 ticks (3s), Level 4-6: 120 ticks (6s),
     * Level 7-9: 200 ticks (10s), Level 10: 300 ticks (15s)
     */
    public static int getMobMemoryTicks(int level) {
        if (level <= 0) return 0;
        // Values are in ticks at 20 per second, matching the 3, 6, 10 and 15 seconds listed in
        // getBehavior.
        if (level <= 3) return 60;
        if (level <= 6) return 120;
        if (level <= 9) return 200;
        return 300;
    }

    /**
     * Returns the maximum number of tracked entities.
     * Level 1-3: 5, Level 4-6: 10, Level 7-9: 15, Level 10: 20
     */
    public static int getMaxTrackedMobs(int level) {
        if (level <= 0) return 0;
        if (level <= 3) return 5;
        if (level <= 6) return 10;
        if (level <= 9) return 15;
        return 20;
    }

    /**
     * Returns the mob detection radius in blocks.
     * Level 1-3: 32, Level 4-6: 48, Level 7-9: 64, Level 10: 80
     */
    public static int getMobDetectionRadius(int level) {
        if (level <= 0) return 0;
        if (level <= 3) return 32;
        if (level <= 6) return 48;
        if (level <= 9) return 64;
        return 80;
    }

    /**
     * Returns the full chronicle map view radius.
     * Level 1-3: 6, Level 4-6: 8, Level 7-9: 10, Level 10: 12
     */
    public static int getFullMapRadius(int level) {
        if (level <= 0) return 0;
        if (level <= 3) return 6;
        if (level <= 6) return 8;
        if (level <= 9) return 10;
        return 12;
    }

    /**
     * Returns how many unique recent chunks to remember for the full chronicle view.
     */
    public static int getRecentChunksRemembered(int level) {
        if (level <= 0) return 0;
        // Unlike the tiered getters, this grows linearly with no cap: level 1 remembers 16 chunks
        // and level 10 remembers 70.
        return 10 + (level * 6);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Client-side calls return at once, so EXP and evolution happen only on the server.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("memory");
            if (instance == null || !instance.isEnabled()) return;

            // Grant EXP once per second while active
            if (player.f_19797_ % 20 == 0) {
                float baseGain = getBaseGain();
                // Falls off faster than the other perception skills (0.12 per level). Level 1
                // gives 4 / 1.12 ≈ 3.57, truncated to 3 EXP per second; level 10 gives 4 / 2.2 ≈
                // 1.82, truncated to 1.
                float levelFactor = 1.0f / (1.0f + level * 0.12f);
                instance.addExperience((int) (baseGain * levelFactor), player);
            }

            // Evolution: when Memory reaches Level 10 and EXP fills, it upgrades to Record.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                // This check runs on every tick, not only on the EXP seconds. It fires as soon as
                // max level, EXP at or above the requirement and canSkillEvolve all hold.
                if (instance.canSkillEvolve()) {
                    evolveToRecord(player, data, instance);
                }
            }
        });
    }

    private void evolveToRecord(Player player,
                                PlayerSpiderData data,
                                SkillInstance oldInstance) {
        String oldSkillId = "memory";
        String newSkillId = "record";
        // Read before removal, because the old instance is no longer in the data once removeSkill
        // runs.
        boolean wasEnabled = oldInstance.isEnabled();

        // Remove old skill
        data.removeSkill(oldSkillId);

        // Add new skill (Lv. 1)
        data.addSkill(newSkillId, 1);

        // Preserve enabled state
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // If addSkill produced no "record" instance, the enabled state is simply not carried over.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Sync to client and show evolution message.
        if (player instanceof ServerPlayer serverPlayer) {
            // The data changes above happen for any player. The removal sync, chat messages and
            // dirty mark below go only to a ServerPlayer.
            PlayerEventHandler.removeSkillFromCapability(serverPlayer, oldSkillId);

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);

            // The old level is written as a fixed "LV. 10", which matches getMaxLevel. The new
            // name comes from SkillManager.getDisplayName for "record".
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Memory: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[" + SkillManager.getDisplayName(newSkillId) + ": LV. 1]")
                            .m_130940_(ChatFormatting.GREEN));

            // The separator is sent both before and after, framing the title and change lines as
            // one block.
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(title);
            serverPlayer.m_213846_(change);
            serverPlayer.m_213846_(separator);

            // Runs after the swap so the changed skill set is picked up by the capability sync.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public int getCooldown(int level) { return 0; }

    @Override
    public float getBaseGain() { return 4f; }

    @Override
    public int getBaseCost() { return 150; }

    @Override
    public String getDescription() {
        return "The world imprints itself upon your mind like ink upon parchment. A living map "
                + "unfolds before your inner eye, charting every explored passage and remembered "
                + "creature. At its fullest power, the chronicle reveals what lies beyond sight "
                + "— pressing M opens the ancient cartographer's tome.";
    }

    @Override
    public float getBaseExp() { return 50f; }

    @Override
    public float getGrowthRate() { return 1.35f; }

    @Override
    public float getDifficultyModifier() { return 1.3f; }

    @Override
    public float getTypeModifier() { return 1.15f; }

    /**
     * Level 10 is the ceiling that the evolution message quotes as "LV. 10".
     */
    @Override
    public int getMaxLevel() { return 10; }

    /**
     * Lists "record", the same id that evolveToRecord adds.
     */
    @Override
    public List<String> getEvolutionChain() { return List.of("record"); }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Minimap + mob tracking + full map (M key)",
                "  • Minimap radius: Lv1-3=4 chunks, Lv4-6=6, Lv7-9=8, Lv10=10",
                "  • Mob memory duration: Lv1-3=3s, Lv4-6=6s, Lv7-9=10s, Lv10=15s",
                "  • Max tracked mobs: Lv1-3=5, Lv4-6=10, Lv7-9=15, Lv10=20",
                "  • Mob detection radius: Lv1-3=32b, Lv4-6=48b, Lv7-9=64b, Lv10=80b",
                "",
                "EXP Sources: Tick-based while active",
                "  • baseGain = 4",
                "  • levelFactor = 1 / (1 + level × 0.12)",
                "  • EXP per second = baseGain × levelFactor"
        );
    }
}
