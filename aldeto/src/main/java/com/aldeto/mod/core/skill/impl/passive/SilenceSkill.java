package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SilencePacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Silence Skill - Reduces movement sounds
 * Passive skill (toggleable): reduces footstep and action sounds
 *
 * Scaling:
 * - Volume reduction increases with level
 * - Formula: Volume = 1.0 - (level × 0.1)
 * - Level 1: 0.9x volume (10% quieter)
 * - Level 5: 0.5x volume (50% quieter)
 * - Level 10: 0.0x volume (100% silent)
 *
 * Behavior:
 * - Toggle OFF: Normal sound levels
 * - Toggle ON: Reduced sounds based on level
 */
public class SilenceSkill extends Skill {

    /**
     * At 0.1 per level the multiplier reaches 0 at level 10, the same value getMaxLevel returns.
     * getVolumeMultiplier clamps any higher level to 0.
     */
    private static final float VOLUME_REDUCTION_PER_LEVEL = 0.1f;

    public SilenceSkill() {
        super("silence", "Silence", new ResourceLocation("aldeto", "textures/gui/skills/silence.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Safety check: ensure we're on server side
        if (player.m_9236_().f_46443_) return;

        // Nothing is charged or awarded when the player has no spider data or no silence instance.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("silence");

            if (instance != null && instance.isEnabled()) {
                // Consume MP every second (20 ticks)
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    // Math.max stops a negative getMpCost override from being charged. With the
                    // current value this takes 1 MP per 20-tick firing.
                    int mpCost = Math.max(0, getMpCost());
                    if (!data.consumeMP(mpCost)) {
                        // Disabling the skill and then calling onToggle with false sends the reset
                        // packet, so the client returns to normal sound. The return skips the EXP
                        // for that second.
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }

                    // Award EXP when toggled on (diminishing returns)
                    float baseGain = getBaseGain();
                    // EXP shrinks as the level rises, and the cast truncates it. Level 1 gives 3 /
                    // 1.1 = 2.72, so 2. Level 5 gives 3 / 1.5 = 2. Level 10 gives 3 / 2 = 1.5, so
                    // 1.
                    float levelFactor = 1f / (1f + level * 0.1f);
                    instance.addExperience((int)(baseGain * levelFactor), player);
                }
            }
        });
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Safety check: ensure we're on server side
        if (player.m_9236_().f_46443_) return;

        // Send sync packet to client for sound modification
        if (player instanceof ServerPlayer sp) {
            if (active) {
                // A null instance falls back to level 1, which sends a 0.9 multiplier.
                int level = instance != null ? instance.getLevel() : 1;
                float multiplier = getVolumeMultiplier(level);
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new SilencePacket(true, level, multiplier)
                );
            } else {
                // The off packet carries level 0 and 1.0. That is the same multiplier
                // getVolumeMultiplier returns for level 0.
                NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new SilencePacket(false, 0, 1.0f)
                );
            }
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true; // Silence can be toggled manually
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /**
     * Get volume multiplier for given level
     * Higher levels = quieter sounds
     * Level 1: 0.9x (10% quieter)
     * Level 5: 0.5x (50% quieter)
     * Level 10: 0.0x (completely silent)
     */
    public static float getVolumeMultiplier(int level) {
        // Zero and negative levels mean no reduction. The clamp below stops levels above 10 from
        // going negative; level 12 would give -0.2 without it.
        if (level <= 0) return 1.0f;
        return Math.max(0.0f, 1.0f - (level * VOLUME_REDUCTION_PER_LEVEL));
    }

    @Override
    public int getCooldown(int level) {
        return 0; // No cooldown - it's a toggle
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() {
        return 1; // Continuous MP drain while toggled on
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Skill: Reduce your movement sounds",
            "",
            "Effect: Quieter footsteps and actions",
            "  • Toggle to activate/deactivate",
            "  • Higher level = quieter sounds",
            "  • Level 10 ON = completely silent",
            "",
            "Scaling:",
            "  Volume = 1.0 - level × 0.1",
            "  Level 1: 0.9x (10% quieter)",
            "  Level 5: 0.5x (50% quieter)",
            "  Level 10: 0.0x (100% silent)",
            "",
            "Toggle OFF: Normal sounds",
            "Toggle ON: Reduced sounds",
            "",
            "MP Cost: 1 MP per second while toggled on",
            "EXP Gain: 3 EXP per second while toggled on"
        );
    }

    @Override
    public String getDescription() {
        return "You walk as if on clouds, your footsteps fading to whispers and then to nothing. " +
               "At higher levels, you become a phantom in motion — no sound betrays your presence. " +
               "Toggle on when sneaking, off when you need to be heard.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
}
