package com.aldeto.mod.core.evolution;

/**
 * Per-player scale multipliers in percent (100 = 1x, 200 = 2x).
 */
class PlayerScaleData {
    /**
     * Both default to 100, meaning 1x; 150 would mean 1.5x.
     */
    float powerScale = 100f;
    float speedScale = 100f;
}
