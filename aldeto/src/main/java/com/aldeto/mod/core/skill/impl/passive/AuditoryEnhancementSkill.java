/*
 * Implements a toggled passive skill that, while enabled, charges MP and grants experience on a
 * fixed tick interval, and tells the owning client how much to scale sound volume. onTick does the
 * periodic charging. When MP runs out, onTick disables the instance and calls onToggle with false,
 * so the client receives the reset packet on that path too. onToggle sends an
 * AuditoryEnhancementPacket carrying the multiplier from getVolumeMultiplier. isToggleActive reads
 * the same enabled flag that onTick checks.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.AuditoryEnhancementPacket;
import com.aldeto.mod.network.NetworkManager;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class AuditoryEnhancementSkill extends Skill {

    /**
     * Added to 1.0 once per level in getVolumeMultiplier, so each level raises the multiplier by
     * 0.2.
     */
    private static final float SCALE_PER_LEVEL = 0.2f;

    public AuditoryEnhancementSkill() {
        super("auditory_enhancement", "Auditory Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/auditory_enhancement.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Both onTick and onToggle return at once when the level's f_46443_ flag is set, so MP,
        // experience and packets are only handled when that flag is clear.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("auditory_enhancement");

            if (instance != null && instance.isEnabled()) {
                // Runs only when m_46467_ returns a multiple of 20, which the behavior text
                // describes as once per second; other ticks do nothing.
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Clamped so an overriding negative cost can never add MP; with the cost of 1
                    // this charges 1 MP.
                    int mpCost = Math.max(0, getMpCost());
                    if (!data.consumeMP(mpCost)) {
                        // The flag is cleared before onToggle runs so isToggleActive already
                        // reports off; the return skips experience for this interval.
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }

                    float baseGain = getBaseGain();
                    // Experience shrinks as the level rises and is truncated to int: level 0 gives
                    // 3, level 1 gives 3 / 1.1 ≈ 2.73 → 2, and level 10 gives 1.5 → 1.
                    float levelFactor = 1.0f / (1.0f + level * 0.1f);
                    instance.addExperience((int) (baseGain * levelFactor), player);
                }
            }
        });
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player.m_9236_().f_46443_) return;

        if (player instanceof ServerPlayer sp) {
            if (active) {
                // A null instance falls back to level 1, which gives multiplier 1.2.
                int level = instance != null ? instance.getLevel() : 1;
                float multiplier = getVolumeMultiplier(level);
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new AuditoryEnhancementPacket(true, multiplier)
                );
            } else {
                // Deactivation sends the neutral multiplier 1.0, so the client stops boosting
                // volume.
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new AuditoryEnhancementPacket(false, 1.0f)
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
     * Get the volume multiplier for a given skill level.
     * Level 1 = 1.2x, Level 5 = 2.0x, Level 10 = 3.0x
     */
    public static float getVolumeMultiplier(int level) {
        // Level zero or below yields the neutral 1.0 instead of scaling; for level 3 the result is
        // 1.0 + 3 × 0.2 = 1.6.
        if (level <= 0) return 1.0f;
        return 1.0f + level * SCALE_PER_LEVEL;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public float getBaseGain() {
        // Per-interval experience before the level factor is applied in onTick.
        return 3f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        // Read by onTick on each 20-tick interval, after clamping at zero.
        return 1;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public List<String> getBehavior() {
        // Display text only; the numbers here match the constants and the onTick arithmetic but
        // are not computed from them.
        return List.of(
                "Passive Skill: Boost all sound volume and hearing distance",
                "",
                "Effect: Increases volume and range of all sounds",
                "  • Volume scales with skill level",
                "  • Hearing distance scales with skill level",
                "",
                "Scaling:",
                "  Multiplier = 1.0 + level × 0.2",
                "  Level 1: 1.2x (20% boost)",
                "  Level 5: 2.0x (100% boost)",
                "  Level 10: 3.0x (200% boost)",
                "",
                "MP Cost: 1 MP per second while toggled on",
                "EXP Gain: 3 EXP per second while toggled on"
        );
    }

    @Override
    public String getDescription() {
        return "Every whisper becomes a shout, every footstep a thunderclap. Your ears attune to frequencies beyond mortal perception, pulling distant sounds into sharp focus. The world's symphony unfolds in perfect clarity — no detail escapes your enhanced hearing.";
    }

    @Override
    public float getBaseExp() { return 40f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }
}
