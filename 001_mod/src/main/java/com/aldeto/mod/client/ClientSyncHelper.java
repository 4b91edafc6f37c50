/*
 * Holds client-wide sync state in static fields shared by all callers: a synced flag, a first
 * position, a collision delay counter, and a thread-safe map of pending multipart syncs keyed by
 * integer. reset puts every one of them back to its initial value.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * 初回同期やマルチパート同期に使うクライアント側の状態フラグ。
 */
public class ClientSyncHelper {
    public static boolean synced = false;
    public static Vec3 firstPos = null;
    /**
     * -1 is both the starting value and the value reset restores.
     */
    public static int collisionDelayTicks = -1;

    /** 保留中のマルチパート同期情報を保持 */
    public record PendingMultipartSync(String evolutionId, int targetEntityId,
                                       double targetX, double targetY, double targetZ,
                                       List<BoundBoxRegistry.MultipartPartDef> partDefs,
                                       BoundBoxRegistry.MainHitboxDef mainHitboxDef) {}

    /** マルチパートの保留中同期キュー */
    public static final Map<Integer, PendingMultipartSync> PENDING_MULTIPART_SYNCS = new ConcurrentHashMap<>();

    public static void reset() {
        synced = false;
        firstPos = null;
        collisionDelayTicks = -1;
        PENDING_MULTIPART_SYNCS.clear();
    }
}
