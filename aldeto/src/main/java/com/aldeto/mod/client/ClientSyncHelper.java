/*
 * Keeps client-side sync state in static fields: a synced flag, a first position, a collision
 * delay counter and a concurrent map of pending multipart syncs keyed by integer; reset() returns
 * all of them to their starting values.
 */
package com.aldeto.mod.client;

import com.aldeto.mod.core.evolution.BoundBoxRegistry;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public class ClientSyncHelper {

    public static boolean synced = false;
    public static Vec3 firstPos = null;
    public static int collisionDelayTicks = -1;

    // 待同步的多部件信息
    public record PendingMultipartSync(
            String evolutionId,
            List<BoundBoxRegistry.MultipartPartDef> partDefs,
            BoundBoxRegistry.MainHitboxDef mainHitboxDef
    ) {}

    // 用于客户端暂存收到的同步包
    public static final Map<Integer, PendingMultipartSync> PENDING_MULTIPART_SYNCS = new ConcurrentHashMap<>();

    /**
     * Sets each field back to its declared initial value and empties the map, so afterwards the
     * state matches a fresh class load.
     */
    public static void reset() {
        synced = false;
        firstPos = null;
        collisionDelayTicks = -1;
        PENDING_MULTIPART_SYNCS.clear(); // 一并清理暂存的同步包
    }
}
