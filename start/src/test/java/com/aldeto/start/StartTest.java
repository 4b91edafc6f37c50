package com.aldeto.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

// The README's example: the start boots the four mods, and two typed commands change the player's level and
// skills as the mod computes them.
class StartTest {
    @Test
    void typedCommandsChangeThePlayersLevelAndSkills() throws Exception {
        Start start = Start.boot();
        ServerPlayer player = start.join("Alex");
        start.run(player, "/aldeto player level set Alex 5");
        start.run(player, "/aldeto skill add Alex magic_mass");
        PlayerSpiderData data = SpiderCapability.get(player);
        assertEquals(5, data.getLevel());
        assertTrue(data.hasSkill("magic_mass"));
    }
}
