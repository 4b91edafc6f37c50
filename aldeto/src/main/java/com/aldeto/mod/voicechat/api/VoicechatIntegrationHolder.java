/*
 * Holds the shared VoicechatIntegration, starting as Noop until VoicechatIntegration.set replaces
 * it.
 */
package com.aldeto.mod.voicechat.api;

final class VoicechatIntegrationHolder {
    static VoicechatIntegration INSTANCE = new Noop();
}
