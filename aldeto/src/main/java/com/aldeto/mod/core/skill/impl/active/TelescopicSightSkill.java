/*
 * Gives the player a hold-to-cast zoom. While the skill is held, each tick past the side check
 * resends the client a packet with the level's zoom multiplier, and every 20 ticks of level time
 * it charges MP and grants experience. On release, or when MP runs out, onHoldEnd sends a packet
 * restoring the multiplier to 1.0 and clears casting. onTick swaps the skill for clairvoyance once
 * it is at max level with full experience.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.TelescopicSightPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class TelescopicSightSkill extends Skill {

    /**
     * Step per level used by getZoomMultiplier; at level 10 it gives 1 / (1 + 1.5) = 0.4.
     */
    private static final float ZOOM_PER_LEVEL = 0.15f;

    public TelescopicSightSkill() {
        super(
                "telescopic_sight",
                "Telescopic Sight",
                new ResourceLocation("aldeto", "textures/gui/skills/telescopic_sight.png"),
                SkillType.ACTIVE,
                true,
                "Active"
        );
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Zoom in your view (Hold-to-Cast)",
                "",
                "Effect: Reduces FOV to create a zoom/scope effect",
                "  • Zoom scales with skill level",
                "  • Level 1: ~13% zoom, Level 10: ~60% zoom",
                "",
                "Mechanics:",
                "  FOV multiplier = 1.0 / (1.0 + level × 0.15)",
                "  Hold to maintain zoom, release to return to normal",
                "",
                "MP Cost: 1 MP per second while active",
                "EXP Gain: 3 EXP per second while active",
                "",
                "Cooldown: None (MP is the limiting factor)"
        );
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        return 3.0f;
    }

    @Override
    public int getMpCost() {
        return 1;
    }

    @Override
    public int getCooldown(int level) {
        return 0;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public boolean isHoldToCast() {
        return true;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public List<String> getEvolutionChain() {
        // Only the first entry matters here, since evolve hard-codes clairvoyance as the next
        // skill.
        return List.of("clairvoyance", "panoptic_vision");
    }

    /**
     * Level 0 or below returns 1.0, meaning no zoom; level 1 gives 1 / 1.15 ≈ 0.87 and level 10
     * gives 0.4, so the multiplier shrinks as level rises.
     */
    public static float getZoomMultiplier(int level) {
        if (level <= 0) return 1.0f;
        return 1.0f / (1.0f + level * ZOOM_PER_LEVEL);
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("telescopic_sight");
            if (instance == null) return;

            // Evolution requires max level, experience at least the requirement, and permission to
            // evolve; evolve removes telescopic_sight, so the lookup above fails on later ticks.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                evolve(player, data, instance);
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // The new skill starts at level 1; the chat text below always shows LV. 10 for the old
        // one, the same value as getMaxLevel.
        data.removeSkill("telescopic_sight");
        data.addSkill("clairvoyance", 1);
        data.getSkillInstance("clairvoyance");

        if (player instanceof ServerPlayer sp) {
            PlayerEventHandler.removeSkillFromCapability(sp, "telescopic_sight");

            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

            sp.m_213846_(sep);
            sp.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN));
            sp.m_213846_(Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Telescopic Sight: LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Clairvoyance: LV. 1]").m_130940_(ChatFormatting.GREEN)));
            sp.m_213846_(sep);

            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("telescopic_sight");
            if (instance == null) return;

            // Keyed to the level's game time, so charges land on shared 20-tick boundaries, and
            // the first one can come sooner than 20 ticks after the hold starts.
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // max(1, ...) keeps each charge at least 1 MP even if getMpCost returned 0.
                int mpCost = Math.max(1, getMpCost());
                if (!data.consumeMP(mpCost)) {
                    // Running out of MP ends the zoom at once: onHoldEnd sends the zoom-off packet
                    // without waiting for the player to release.
                    instance.clearCasting();
                    onHoldEnd(player, level, modeIndex);
                    return;
                }

                float baseGain = getBaseGain();
                // Gain shrinks with level and is truncated: level 1 gives (int)(3 / 1.1) = 2 and
                // level 10 gives (int)(3 / 2) = 1 experience per charge.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int) (baseGain * levelFactor), player);
            }

            // The zoom packet goes out on every tick, not only on charge ticks, so the client
            // keeps receiving the current level's multiplier.
            if (player instanceof ServerPlayer sp) {
                float multiplier = getZoomMultiplier(level);
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new TelescopicSightPacket(true, multiplier)
                );
            }
        });
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        if (player instanceof ServerPlayer sp) {
            // The zoom-off packet carries 1.0, the same value getZoomMultiplier returns for no
            // zoom.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> sp),
                    new TelescopicSightPacket(false, 1.0f)
            );

            // A player without data or without the instance still gets the zoom-off packet; only
            // the clearCasting step is skipped.
            SkillInstance instance = SpiderCapability.getSpiderData(player)
                    .map(data -> data.getSkillInstance("telescopic_sight"))
                    .orElse(null);
            if (instance != null) {
                instance.clearCasting();
            }
        }
    }

    @Override
    public String getDescription() {
        return "Focus your gaze beyond mortal limits — the world compresses before your eyes, " +
               "bringing distant targets into razor-sharp clarity. What was once a speck on the " +
               "horizon becomes as clear as if it stood before you. The spider's many eyes perceive " +
               "depth and distance with precision that mocks the limitations of lesser creatures.";
    }

    @Override public float getBaseExp() { return 50.0f; }
    @Override public float getGrowthRate() { return 1.4f; }
    @Override public float getDifficultyModifier() { return 1.0f; }
    @Override public float getTypeModifier() { return 1.1f; }
}
