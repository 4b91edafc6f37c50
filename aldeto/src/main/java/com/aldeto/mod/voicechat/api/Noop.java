/*
 * Do-nothing VoicechatIntegration: commands are ignored and every query returns false, so callers
 * need no null checks.
 */
package com.aldeto.mod.voicechat.api;

import java.util.UUID;

/** 占位实现, 没服时用它。 */
public final class Noop implements VoicechatIntegration {
    /**
     * Reporting failure here matches isAvailable, which also stays false.
     */
    @Override public boolean init() { return false; }
    @Override public void shutdown() {}
    @Override public boolean isAvailable() { return false; }
    @Override public void startTransmitting(UUID p, int l) {}
    @Override public void stopTransmitting(UUID p) {}
    @Override public boolean isTransmitting(UUID p) { return false; }
    @Override public void updatePlayerPosition(UUID p, double x, double y, double z, String d) {}
}
