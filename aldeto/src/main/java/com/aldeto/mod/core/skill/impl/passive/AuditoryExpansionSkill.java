/*
 * Implements a toggled passive skill that drives an audio radar. While enabled, it charges MP and
 * grants experience on a fixed tick interval. Toggling registers the player with AudioRadarTracker
 * and tells the owning client the detection radius. When MP runs out, onTick disables the instance
 * and calls onToggle with false, which both updates the tracker and sends the off packet. The
 * radius comes from the static getDetectionRadius, which other code can call directly.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.AudioRadarTracker;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.AuditoryExpansionPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class AuditoryExpansionSkill extends Skill {

    /**
     * Both constants feed getDetectionRadius: level 3 gives 4 + 3 × 4 = 16 blocks.
     */
    private static final float RADIUS_PER_LEVEL = 4.0f;  // blocks per skill level
    private static final float BASE_RADIUS = 4.0f;       // radius added on top of the per-level radius

    public AuditoryExpansionSkill() {
        super("auditory_expansion", "Auditory Expansion",
                new ResourceLocation("aldeto", "textures/gui/skills/auditory_expansion.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Both onTick and onToggle return at once when the level's f_46443_ flag is set, so MP,
        // experience, tracker state and packets are only handled when that flag is clear.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("auditory_expansion");

            if (instance != null && instance.isEnabled()) {
                // Runs only when m_46467_ returns a multiple of 20, which the behavior text
                // describes as once per second.
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    int mpCost = Math.max(0, getMpCost());
                    // A false result from consumeMP ends the skill. The enabled flag is cleared
                    // first so isToggleActive agrees, then onToggle with false sends the off
                    // packet and updates the tracker.
                    if (!data.consumeMP(mpCost)) {
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }

                    float baseGain = getBaseGain();
                    // Same decay as in the experience formula: level 10 gives 3 × 0.5 = 1.5,
                    // truncated to 1, while level 0 gives the full 3.
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    instance.addExperience((int) (baseGain * levelFactor), player);
                }
            }
        });
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player.m_9236_().f_46443_) return;

        // Called before the ServerPlayer check, so tracker state follows every toggle that passes
        // the flag check, even for a player that receives no packet.
        AudioRadarTracker.setActive(player, active);

        if (player instanceof ServerPlayer sp) {
            if (active) {
                // A null instance falls back to level 1, so the packet carries level 1 and radius
                // 8.
                int level = instance != null ? instance.getLevel() : 1;
                float radius = getDetectionRadius(level);
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new AuditoryExpansionPacket(true, level, radius)
                );
            } else {
                // The off packet sends level 0 and radius 0.0 together with the false flag.
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new AuditoryExpansionPacket(false, 0, 0.0f)
                );
            }
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /**
     * Get the detection radius for a given skill level.
     * Level 1 = 8 blocks, Level 5 = 24 blocks, Level 10 = 44 blocks
     */
    public static float getDetectionRadius(int level) {
        // Non-positive levels give radius 0 rather than the 4-block base, so a missing level
        // yields no range at all.
        if (level <= 0) return 0;
        return BASE_RADIUS + level * RADIUS_PER_LEVEL;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        return 3f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        // Charged on each 20-tick interval in onTick after clamping at zero.
        return 1;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public List<String> getBehavior() {
        // Tooltip text only; its scaling lines are written out by hand and not derived from
        // getDetectionRadius.
        return List.of(
                "Passive Skill: Audio radar showing nearby sound sources",
                "",
                "Effect: Visualize entities making sounds on a radar HUD",
                "  • Only shows entities currently producing sound",
                "  • Dot color indicates entity type",
                "  • Dots fade over time since last sound",
                "",
                "Scaling:",
                "  Radius = 4 + level × 4 blocks",
                "  Level 1: 8 blocks",
                "  Level 5: 24 blocks",
                "  Level 10: 48 blocks",
                "",
                "Dot Colors:",
                "  Red = Hostile, Green = Passive, Blue = Other Player",
                "",
                "MP Cost: 1 MP per second while toggled on",
                "EXP Gain: 3 EXP per second while toggled on",
                "",
                "Learning: Naturally learned by mastering Auditory Enhancement Lv.10"
        );
    }

    @Override
    public String getDescription() {
        return "Your hearing transcends mere volume — you can now perceive the symphony of movement around you. A radar of sound blooms in your mind's eye, revealing the positions of creatures through the vibrations they emit. Each footstep, each rustle, each breaking block paints itself upon your auditory map.";
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // Describes the unlock condition for display; no code in this class grants the skill.
        return List.of(
                "Naturally learned by mastering:",
                "Reach Auditory Enhancement level 10",
                "(Auto-grants Auditory Expansion Lv. 1)"
        );
    }

    @Override
    public float getBaseExp() { return 50f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }
}
