package com.aldeto.mod.voicechat.api;

import java.util.UUID;

/**
 * Thin facade over the custom voicechat layer so integration points don't
 * have to know about server/client side.
 */
public interface VoicechatIntegration {

    /** Start the voice layer; returns true on success. */
    boolean init();

    /** Stop + release. */

    void shutdown();

    /** True between successful init() and shutdown(). */
    boolean isAvailable();

    // --- Transmit ---

    /** Begin capturing mic and sending audio frames for {@code playerUuid}. */
    void startTransmitting(UUID playerUuid, int skillLevel);

    /** Stop sending. */
    void stopTransmitting(UUID playerUuid);

    boolean isTransmitting(UUID playerUuid);

    // --- Position ---

    void updatePlayerPosition(UUID playerUuid, double x, double y, double z, String dimension);

    // --- Distance curve ---

    /** Clear radius where volume is 1.0. Range: 10..20 blocks from telepathy
     * 1..10. */
    static double getClearRadius(int telepathyLevel) {
        // Clamped to 1..10, so level 0 acts as 1 and 15 acts as 10. Level 5 gives 10 + 4 * 10/9 ≈
        // 14.44 blocks.
        int lv = Math.max(1, Math.min(10, telepathyLevel));
        return 10.0 + (lv - 1) * (10.0 / 9.0); // 10 -> 20
    }

    /** Hard cutoff (0 volume) radius. Range: 20..40 blocks from telepathy
     * 1..10. */
    static double getMaxRadius(int telepathyLevel) {
        // Always twice the clear radius, so the fade band is as wide as the clear radius.
        return getClearRadius(telepathyLevel) * 2.0;
    }

    /**
     * Linear fade between the two radii. At level 1 (10..20), distance 15 gives 1 - 5/10 = 0.5.
     */
    static double computeVolume(double distance, int telepathyLevel) {
        double clearR = getClearRadius(telepathyLevel);
        double maxR = getMaxRadius(telepathyLevel);
        if (distance <= clearR) return 1.0;
        if (distance >= maxR) return 0.0;
        return 1.0 - (distance - clearR) / (maxR - clearR);
    }

    /**
     * Returns Noop until set() installs another implementation.
     */
    static VoicechatIntegration get() { return VoicechatIntegrationHolder.INSTANCE; }
    static void set(VoicechatIntegration impl) { VoicechatIntegrationHolder.INSTANCE = impl; }
}
