package com.aldeto.mod.core.skill.impl.leadership;

import com.aldeto.mod.client.gui.VoiceChatSettingsScreen;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.FartalkPlayerSelectPacket;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OpenVoiceChatSettingsPacket;
import com.aldeto.mod.network.StartRecordingPacket;
import com.aldeto.mod.network.StopRecordingPacket;
import com.aldeto.mod.voicechat.api.VoicechatIntegration;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Fartalk - Leadership Active Skill
 *
 * A tier-2 evolution of Telepathy.
 *
 * Mode 1 (Talk): Acts as Telepathy level 10 - broadcast to nearby players by hold-to-talk.
 *
 * Mode 2 (Voice Config): Opens the voice chat settings screen.
 *
 * Mode 3 (Direct Talk): Select a player then hold-to-talk directly to them.
 *               - Sub-mode 1: Select Player - opens the player selection on the client
 *               - Sub-mode 2: Hold to Talk - starts a recording session
 *               with the selected player. No range/dimension limits.
 *
 * MP Cost: 2 MP/sec(Mode 1), 3 MP/sec (Mode 3)
 * Exp Gain: 1/sec.
 */
public class FartalkSkill extends Skill {

    // Mode indices
    private static final int MODE_TALK = 1;
    /**
     * Mode constants start at 1, while the sub-mode constants below start at 0.
     */
    private static final int MODE_VOICE_CONFIG = 2;
    private static final int MODE_DIRECT_TALK = 3;

    // Sub-mode indices for Mode 3
    private static final int MODE_3_SELECT_PLAYER = 0;
    /**
     * Matches the order of the addSubMode calls: Select Player first, then Hold to Talk.
     */
    private static final int MODE_3_HOLD_TO_TALK = 1;

    /**
     * Drained once per 20-tick window. A 10-second Talk hold costs about 20 MP, and a 10-second
     * Direct Talk hold about 30.
     */
    private static final int MP_PER_SECOND = 2;
    private static final int MP_PER_SECOND_MODE3 = 3;
    private static final int COOLDOWN_TICKS = 20;
    private static final int EXP_PER_SECOND = 1;
    private static final int EXP_PER_SECOND_MODE3 = 1;

    public FartalkSkill() {
        super(
                "fartalk",
                "Fartalk",
                new ResourceLocation("aldeto", "textures/gui/skills/fartalk.png"),
                SkillType.ACTIVE,
                false,
                "Leadership"
        );

        // Mode 1: Talk
        addMode("Talk");
        // Mode 2: Voice Config
        addMode("Voice Config");
        // Mode 3: Direct Talk
        addMode("Direct Talk");

        // Sub-modes for Mode 3
        addSubMode(MODE_DIRECT_TALK, "Select Player");
        addSubMode(MODE_DIRECT_TALK, "Hold to Talk");
    }

    /**
     * All Fartalk modes that use sustained MP consumption require hold-to-cast.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Voice Config is a one-shot mode, so it is not held and never reaches onHoldTick.
        return modeIndex == MODE_TALK || modeIndex == MODE_DIRECT_TALK;
    }

    @Override
    public int getCastingTime(int modeIndex, int subModeIndex, int level) {
        return super.getCastingTime(modeIndex, subModeIndex, level);
    }

    /**
     * Runs the selected mode once casting completes.
     * On the client only Mode 2 (Voice Config) opens its GUI.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // The client reports success for every mode. Talk and Direct Talk do their work only on
        // the server.
        if (player.m_9236_().f_46443_) {
            // Client side — handle only Mode 2 (opens local GUI)
            if (modeIndex == MODE_VOICE_CONFIG) {
                VoiceChatSettingsScreen.open();
            }
            return true;
        }

        // Without an instance every server-side mode fails, Voice Config included.
        if (instance == null) return false;

        if (modeIndex == MODE_VOICE_CONFIG) {
            if (player instanceof ServerPlayer sp) {
                // The settings screen is opened on that player's client by packet rather than
                // directly.
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp), new OpenVoiceChatSettingsPacket());
            }
            return true;

        } else if (modeIndex == MODE_TALK) {
            return handleMode1Talk(player, instance);

        } else if (modeIndex == MODE_DIRECT_TALK) {
            return handleMode3Execution(player, instance);
        }

        // Any mode index outside 1 to 3 fails.
        return false;
    }

    /**
     * Mode 1 execution: Activates Telepathy level 10.
     * Sets a flag in PlayerSpiderData to signal that telepathy is active
     * and sends a StartRecordingPacket to the player.
     */
    private boolean handleMode1Talk(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return false;

        // Fartalk Mode Talk behaves like Telepathy level 10
        int telepathyLevel = 10;

        // The flag is set before the ServerPlayer check. onHoldEnd only sends the stop packet
        // while this flag is true. Talk and Direct Talk share this one flag.
        data.setTelepathyActive(true);
        VoicechatIntegration.get().startTransmitting(player.m_20148_(), telepathyLevel);

        if (player instanceof ServerPlayer sp) {
            // The range shown is formatted to one decimal place, as in "12.0 blocks".
            double clearR = VoicechatIntegration.getClearRadius(telepathyLevel);
            NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                new StartRecordingPacket(telepathyLevel));

            sp.m_5661_(
                Component.m_237113_("§b[Fartalk] §fListening range: " + String.format("%.1f", clearR) + " blocks"),
                true
            );
        }

        return true;
    }

    /**
     * Mode 3 execution.
     * Sub-mode 1 handles Select Player, Sub-mode 2 handles Hold to Talk.
     */
    private boolean handleMode3Execution(Player player, SkillInstance instance) {
        if (player instanceof ServerPlayer sp) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
            if (data == null) return false;

            // Unlike Talk, which is fixed at level 10, Direct Talk passes the skill's own level to
            // the recording packet.
            int level = instance.getLevel();

            if (instance.getSubModeIndex() == MODE_3_SELECT_PLAYER) {
                // Open player selection screen on the client
                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new FartalkPlayerSelectPacket());

                sp.m_5661_(
                    Component.m_237113_("§b[Fartalk] §fSelect a player to direct talk."),
                    true
                );
                return true;

            } else if (instance.getSubModeIndex() == MODE_3_HOLD_TO_TALK) {
                // Verify a target player is selected
                UUID targetId = data.getSelectedDirectTalkTarget();

                if (targetId == null) {
                    sp.m_5661_(
                        Component.m_237113_("§c[Fartalk] §fNo target selected. Use Select Player first."),
                        true
                    );
                    // The flag is left unset here, so a later onHoldEnd sends no stop packet.
                    return false;
                }

                // Activate direct talk recording
                data.setTelepathyActive(true);
                VoicechatIntegration.get().startTransmitting(sp.m_20148_(), level);

                NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                    new StartRecordingPacket(level, targetId));

                sp.m_5661_(
                    Component.m_237113_("§b[Fartalk] §fDirect talking to selected player."),
                    true
                );
                return true;
            }
        }

        // Also reached by players that are not ServerPlayer and by any unknown sub-mode.
        return false;
    }

    /**
     * Keep the action bar messages Fartalk sends when casting completes.
     */
    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) {
        // Keeps the range or target message visible after the cast completes.
        return false;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    /**
     * Hold modes (Mode 1 and Mode 3) are handled in onHoldTick; other modes use the default tick.
     */
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Talk and Direct Talk skip the default tick. Their per-second costs are handled in
        // onHoldTick.
        if (modeIndex != MODE_TALK && modeIndex != MODE_DIRECT_TALK) {
            super.onTick(player, level, modeIndex);
        }
    }

    /**
     * Per-second MP drain and EXP gain while holding Mode 1 (Talk) or Mode 3 (Direct Talk sub-mode 2).
     */
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        if (modeIndex == MODE_TALK) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("fartalk");
                if (instance == null) return;

                // Uses level game time, not time since the hold began. The first drain therefore
                // comes 0 to 19 ticks after the hold starts.
                if (player.m_9236_().m_46467_() % 20 == 0) {
                    if (!data.consumeMP(MP_PER_SECOND)) {
                        // Stops the cast before ending the hold, so running out of MP ends it the
                        // same way as a release.
                        instance.clearCasting();
                        onHoldEnd(player, level, modeIndex);
                        return;
                    }
                    instance.addExperience(EXP_PER_SECOND, player);
                }
            });

        } else if (modeIndex == MODE_DIRECT_TALK) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance("fartalk");
                if (instance == null) return;

                // Only process if sub-mode is hold-to-talk
                if (instance.getSubModeIndex() != MODE_3_HOLD_TO_TALK) return;

                if (player.m_9236_().m_46467_() % 20 == 0) {
                    if (!data.consumeMP(MP_PER_SECOND_MODE3)) {
                        instance.clearCasting();
                        onHoldEnd(player, level, modeIndex);
                        return;
                    }
                    instance.addExperience(EXP_PER_SECOND_MODE3, player);
                }
            });
        }
    }

    /**
     * On hold end, deactivate the telepathy/direct talk flag and stop recording.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        if (modeIndex == MODE_TALK) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
            if (data == null) return;

            // The flag check makes the stop packet and "Ended" message go out once, even when
            // onHoldEnd runs both from an MP failure and on release.
            if (data.isTelepathyActive()) {
                data.setTelepathyActive(false);
                VoicechatIntegration.get().stopTransmitting(player.m_20148_());

                if (player instanceof ServerPlayer sp) {
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                        new StopRecordingPacket());
                    sp.m_5661_(Component.m_237113_("§7[Fartalk] §fEnded."), true);
                }
            }
        } else if (modeIndex == MODE_DIRECT_TALK) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
            if (data == null) return;

            if (data.isTelepathyActive()) {
                data.setTelepathyActive(false);
                VoicechatIntegration.get().stopTransmitting(player.m_20148_());

                if (player instanceof ServerPlayer sp) {
                    // The target is read again at stop time and may be null here.
                    UUID targetId = data.getSelectedDirectTalkTarget();
                    NetworkManager.INSTANCE.send(PacketDistributor.PLAYER.with(() -> sp),
                        new StopRecordingPacket(targetId));
                    sp.m_5661_(Component.m_237113_("§7[Fartalk] §fEnded."), true);
                }
            }
        }
    }

    @Override
    public int getCooldown(int level) {
        // 20 ticks, one second.
        return COOLDOWN_TICKS;
    }

    @Override
    public int getMpCost() {
        return 0; // MP is drained per second while held
    }

    @Override
    public int getBaseCost() {
        return -1; // Custom cost function
    }

    @Override
    public String getDescription() {
        return "Tier 2 evolution of Telepathy. Mode 1 acts as Telepathy level 10. " +
                "Mode 3 lets you select a player and hold to talk to them directly with no range or dimension limits.";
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

    @Override
    public List<String> getEvolutionChain() {
        // Fartalk has no further evolutions.
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Direct talk + proximity voice chat",
            "",
            "Mode 1 (Talk): Broadcast to nearby players (Telepathy Lv.10 range).",
            "Mode 2 (Voice Config): Open voice chat settings.",
            "Mode 3 (Direct Talk): Hold to talk to a selected player.",
            "  Sub-Mode 1: Select a player from the list.",
            "  Sub-Mode 2: Hold to talk directly, no range/dimension limits.",
            "",
            "MP Cost: 2 MP/sec (Mode 1) / 3 MP/sec (Mode 3)",
            "EXP Gain: 1/sec while held",
            "Cooldown: 1 second after release"
        );
    }
}
