/*
 * Runs a hold-to-talk proximity voice skill. On the server, mode 1 sets the player's telepathy
 * flag, starts voice transmission at the skill level and tells the client to record. onHoldTick
 * then charges MP and grants EXP once every 20 ticks, and onHoldEnd undoes the start only while
 * the flag is set. Mode 2 opens the voice settings screen: directly on the client side, or through
 * a packet sent from the server. onTick keeps checking whether the skill can evolve, and
 * evolveToFartalk stops any live transmission before swapping this skill for Fartalk.
 */
package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Telepathy Skill - Local proximity voice chat.
 * <p>
 * Mode 1 (TALK): Hold to broadcast voice to nearby players. Voicechat audio range scales
 * with skill level. While held, consumes MP and grants skill EXP every second; releasing
 * ends the session.
 * <p>
 * Mode 2 (VOICE CONFIG): Opens the voice chat settings screen.
 */
public class TelepathySkill extends Skill {

    /**
     * Compared against the modeIndex passed to every callback below; only this mode is
     * hold-to-cast and costs MP.
     */
    private static final int MODE_TALK = 1;
    private static final int MODE_VOICE_CONFIG = 2;

    /**
     * Charged in onHoldTick on each 20-tick boundary of world time, together with EXP_PER_SECOND.
     */
    private static final int MP_PER_SECOND = 2;
    private static final int COOLDOWN_TICKS = 20; // ~1 second after the hold ends
    private static final int EXP_PER_SECOND = 1;

    public TelepathySkill() {
        super("telepathy", "Telepathy",
                new ResourceLocation("aldeto", "textures/gui/skills/telepathy.png"),
                SkillType.ACTIVE,
                true,
                "Leadership");
        addMode("Talk");
        addMode("Voice Config");
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Voice Config is a single press; only Talk keeps the key held and drives onHoldTick and
        // onHoldEnd.
        return modeIndex == MODE_TALK;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Any client-side call reports success without touching MP or voice; the client opens the
        // settings screen itself for mode 2.
        if (player.m_9236_().f_46443_) {
            if (modeIndex == MODE_VOICE_CONFIG) {
                com.aldeto.mod.client.gui.VoiceChatSettingsScreen.open();
            }
            return true;
        }
        if (instance == null) {
            return false;
        }

        // The config packet goes only to this player's client. It is sent before the capability
        // lookup, so opening settings costs nothing and succeeds even without spider data.
        if (modeIndex == MODE_VOICE_CONFIG) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        new com.aldeto.mod.network.OpenVoiceChatSettingsPacket());
            }
            return true;
        }

        // Any mode index other than 1 or 2 fails here.
        if (modeIndex != MODE_TALK) {
            return false;
        }

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) {
            return false;
        }

        int level = instance.getLevel();
        // The flag is set before transmission starts. onHoldEnd and evolveToFartalk stop the voice
        // only while it is true, so each start gets exactly one stop.
        data.setTelepathyActive(true);
        com.aldeto.mod.voicechat.api.VoicechatIntegration.get().startTransmitting(player.m_20148_(), level);

        // Notify client to enable recording with appropriate range
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Uses the same level as startTransmitting and StartRecordingPacket, so the range
            // shown to the player matches the range actually used.
            double clearR = com.aldeto.mod.voicechat.api.VoicechatIntegration.getClearRadius(level);
            com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                    net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                    new com.aldeto.mod.network.StartRecordingPacket(level));

            sp.m_5661_(
                    Component.m_237113_("§b[Telepathy] §fListening range: " + String.format("%.1f", clearR) + " blocks"),
                    true);
        }

        // Starting costs no MP. getMpCost is 0, and the first charge comes from onHoldTick.
        return true;
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        return false;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (modeIndex != MODE_TALK) {
            return;
        }

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("telepathy");
            if (instance == null) {
                return;
            }

            // Apply MP cost and EXP once per second (20 ticks)
            if (player.m_9236_().m_46467_() % 20L == 0L) {
                // When MP runs out, casting is cleared and onHoldEnd runs in the same tick, so the
                // voice stops at once. No EXP is granted for that second.
                if (!data.consumeMP(MP_PER_SECOND)) {
                    // Out of MP — interrupt the hold
                    instance.clearCasting();
                    onHoldEnd(player, level, modeIndex);
                    return;
                }
                instance.addExperience(EXP_PER_SECOND, player);
            }
        });
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        if (modeIndex != MODE_TALK) {
            return;
        }

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) {
            return;
        }

        // A repeated call finds the flag already false and does nothing. StopRecordingPacket and
        // the "Ended" message are therefore sent once per session.
        if (data.isTelepathyActive()) {
            data.setTelepathyActive(false);
            com.aldeto.mod.voicechat.api.VoicechatIntegration.get().stopTransmitting(player.m_20148_());

            // Notify client to stop recording
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        new com.aldeto.mod.network.StopRecordingPacket());

                sp.m_5661_(
                        Component.m_237113_("§7[Telepathy] §fEnded."),
                        true);
            }
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Evolve into Fartalk once the skill is at max level with full EXP and allowed to evolve.
        if (player.m_9236_().f_46443_) {
            return;
        }

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null) {
                return;
            }
            // All three conditions must hold. This runs every tick, so evolution happens on the
            // first server tick after the final EXP is earned.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                evolveToFartalk(player, data, instance);
            }
        });
    }

    private void evolveToFartalk(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Guard against a duplicate: if the player already owns Fartalk, Telepathy is kept
        // unchanged.
        if (data.hasSkill("fartalk")) return;
        // Captured before removeSkill, because the old instance is discarded and Fartalk should
        // keep the player's enabled choice.
        boolean wasEnabled = oldInstance.isEnabled();
        boolean wasActive = data.isTelepathyActive();
        // Shuts down a live voice session the same way onHoldEnd does. Fartalk starts idle and
        // does not resume the session.
        if (wasActive) {
            data.setTelepathyActive(false);
            com.aldeto.mod.voicechat.api.VoicechatIntegration.get().stopTransmitting(player.m_20148_());
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                com.aldeto.mod.network.NetworkManager.INSTANCE.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> sp),
                        new com.aldeto.mod.network.StopRecordingPacket());
            }
        }
        // Removed from the local data, and for a server player also through PlayerEventHandler.
        data.removeSkill(getId());
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            com.aldeto.mod.core.PlayerEventHandler.removeSkillFromCapability(sp, getId());
        }
        // Fartalk starts at level 1. The null check covers addSkill not producing an instance.
        data.addSkill("fartalk", 1);
        SkillInstance newInstance = data.getSkillInstance("fartalk");
        if (newInstance != null) newInstance.setEnabled(wasEnabled);

        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component
                    .m_237113_("----------------------------------------")
                    .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY,
                            net.minecraft.ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(separator);
            sp.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(net.minecraft.ChatFormatting.GREEN));
            // The level shown is fixed text, not read from oldInstance.
            sp.m_213846_(net.minecraft.network.chat.Component
                    .m_237113_("SKILL [")
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("Telepathy: LV. 10")
                            .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("[Fartalk: LV. 1]")
                            .m_130940_(net.minecraft.ChatFormatting.GREEN)));
            sp.m_213846_(separator);
            // Only server players are marked dirty after the skill swap.
            SpiderCapability.markDirty(sp);
        }
    }

    @Override
    public int getCooldown(int level) {
        // The same 20 ticks at every level.
        return COOLDOWN_TICKS;
    }

    @Override
    public int getMpCost() {
        return 0; // per-second cost is paid via onHoldTick
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public String getDescription() {
        return "Hold to broadcast your voice to nearby players. Listeners within the clear radius hear you at full volume; sound attenuates linearly until muted at the max radius.";
    }

    @Override
    public float getBaseExp() {
        return 50.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.0f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.1f;
    }

    @Override
    public float getTypeModifier() {
        return 1.0f;
    }

    /**
     * Names the skill that evolveToFartalk adds.
     */
    @Override
    public java.util.List<String> getEvolutionChain() {
        return java.util.List.of("fartalk");
    }

    @Override
    public List<String> getBehavior() {
        // The range lines are fixed text, not computed by getClearRadius.
        return List.of(
                "Active Skill: Proximity voice chat",
                "",
                "Hold the skill key to talk; release to stop.",
                "Players within the clear radius hear you at full volume.",
                "Beyond that, sound fades linearly until muted at the max radius.",
                "",
                "Range (by skill level):",
                "  Level 1:  clear 10.0 blocks / max 20.0 blocks",
                "  Level 10: clear 20.0 blocks / max 40.0 blocks",
                "",
                "MP Cost: " + MP_PER_SECOND + " MP/sec while held",
                "EXP Gain: " + EXP_PER_SECOND + "/sec while held",
                "Cooldown: 1 second after release"
        );
    }
}
