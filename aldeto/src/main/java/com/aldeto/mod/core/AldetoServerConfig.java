package com.aldeto.mod.core;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Server-side configuration for Aldeto.
 *
 * Holds the voice chat settings (enable flag, UDP port, maximum packet size)
 * and the range of the reincarnation skill point bonus.
 *
 * The voice chat server uses a UDP port, separate from Minecraft's TCP port,
 * so that UDP port has to be opened in the firewall for voice chat to work.
 */
public class AldetoServerConfig {

    /**
     * Each value can only be read after Forge has loaded the server config against this spec.
     */
    public static final ForgeConfigSpec SERVER_SPEC;

    // ──────────────────── Voice Chat Config ────────────────────
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue UDP_PORT;
    public static final ForgeConfigSpec.IntValue MAX_PACKET_SIZE;

    // ──────────────────── Reincarnation Bonus Config ────────────────────
    public static final ForgeConfigSpec.IntValue REINCARNATION_BONUS_MIN;
    public static final ForgeConfigSpec.IntValue REINCARNATION_BONUS_MAX;

    static {
        // All fields are static finals, so they must all be assigned in this block before
        // SERVER_SPEC is built from the same builder.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Every push must be matched by a pop before build(). Keys defined in between belong to
        // that section of the file.
        b.comment("Voice chat settings (Telepathy skill — proximity voice chat)").
        push("voicechat");

        ENABLED =
                b.comment("Enable voice chat on this server. Requires opening the UDP port in your firewall.")
                        .define("enabled", true);

        // The lower bound 1024 keeps the setting out of the privileged port range. 65535 is the
        // highest valid port number.
        UDP_PORT =
                b.comment(
                                "UDP port the voice chat server listens on. Clients connect to <server-ip>:<port>.",
                                "Default 24454. Change if your host blocks this port.",
                                "NOTE: This is a UDP port, separate from Minecraft's TCP port (25565)."
                        )
                        .defineInRange("udpPort", 24454, 1024, 65535);

        // The default of 4096 is above the largest frame size named in this setting's text.
        MAX_PACKET_SIZE =
                b.comment(
                                "Maximum UDP packet size in bytes. Opus-compressed frames are typically 50-200 bytes,",
                                "but raw PCM fallback is ~3840 bytes (20ms at 48kHz mono 16-bit)."
                        )
                        .defineInRange("maxPacketSize", 4096, 256, 65535);

        b.pop();

        b.push("reincarnation");

        // Each bound is range-checked on its own, from 1 to Integer.MAX_VALUE.
        REINCARNATION_BONUS_MIN =
                b.comment(
                                "Minimum skill points granted as a reincarnation bonus.",
                                "This is the lower bound of the random range."
                        )
                        .defineInRange("reincarnation_bonus_min", 100, 1, Integer.MAX_VALUE);

        REINCARNATION_BONUS_MAX =
                b.comment(
                                "Maximum skill points granted as a reincarnation bonus.",
                                "This is the upper bound of the random range (inclusive)."
                        )
                        .defineInRange("reincarnation_bonus_max", 10000, 1, Integer.MAX_VALUE);

        b.pop();

        SERVER_SPEC = b.build();
    }

    /**
     * Get the configured minimum reincarnation bonus.
     */
    public static int getReincarnationBonusMin() {
        // Reads the live value on every call, so a reloaded config is picked up without
        // restarting.
        return REINCARNATION_BONUS_MIN.get();
    }

    /**
     * Get the configured maximum reincarnation bonus.
     */
    public static int getReincarnationBonusMax() {
        return REINCARNATION_BONUS_MAX.get();
    }
}
