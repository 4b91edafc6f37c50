package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.others.FortressShellEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fortress Shell lifetimes: each shell raised by Terrain Magic (players or mobs) lives for its
 * duration, then is discarded. A caster has at most one shell; a new one replaces the old.
 * The client dome renderer reads ACTIVE_SHELLS.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FortressShellHandler {

    /** One shell: its caster, its entity and a countdown lowered once per server tick. */
    public static class ActiveShell {
        public final UUID casterId;
        public final FortressShellEntity entity;
        public int remainingTicks;

        public ActiveShell(UUID casterId, FortressShellEntity entity, int remainingTicks) {
            this.casterId = casterId;
            this.entity = entity;
            this.remainingTicks = remainingTicks;
        }
    }

    /** Copy-on-write, so the renderer can iterate it while the server tick changes it. */
    public static final List<ActiveShell> ACTIVE_SHELLS = new CopyOnWriteArrayList<>();

    public static void addShell(UUID casterId, FortressShellEntity shell, int duration) {
        ActiveShell old = getShellForCaster(casterId);
        if (old != null) {
            if (old.entity != null && old.entity != shell && !old.entity.m_213877_()) {
                old.entity.m_146870_();
            }
            ACTIVE_SHELLS.remove(old);
        }
        ACTIVE_SHELLS.add(new ActiveShell(casterId, shell, duration));
    }

    /** The caster's active shell, or null when it has none. */
    public static ActiveShell getShellForCaster(UUID casterId) {
        if (casterId == null) return null;
        for (ActiveShell shell : ACTIVE_SHELLS) {
            if (casterId.equals(shell.casterId)) return shell;
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_SHELLS.isEmpty()) return;

        List<ActiveShell> toRemove = new ArrayList<>();
        for (ActiveShell shell : ACTIVE_SHELLS) {
            // A shell broken by damage (or otherwise removed) is dropped at once.
            if (shell.entity == null || shell.entity.m_213877_()) {
                toRemove.add(shell);
                continue;
            }
            shell.remainingTicks--;
            if (shell.remainingTicks <= 0) {
                shell.entity.m_146870_();
                toRemove.add(shell);
            }
        }
        ACTIVE_SHELLS.removeAll(toRemove);
    }

    public static void clear() {
        ACTIVE_SHELLS.clear();
    }
}
