/*
 * Copies the four static collections of ShadowMagicSkill on the server into a packet and replaces
 * the client's copies with them. The public constructor flattens each collection into parallel
 * arrays, one array per field, where index i across a group's arrays describes one element. encode
 * writes each group as a count followed by its records. decode reads the same layout in the same
 * group order into the private constructor. handle then clears each client collection and rebuilds
 * it from the arrays on the main thread, so the client mirrors the snapshot and does not merge
 * with it.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.skill.impl.magic.ShadowMagicSkill;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * サーバー→クライアント同期パケット。
 * ShadowMagicSkillの静的コレクション（AFFECTED_ENTITIES / ACTIVE_SURFACES /
 * ACTIVE_STRETCHES / ACTIVE_POOLS）をクライアントへ送信する。
 *
 * 公開コンストラクタで現在の状態からシリアライズ用スナップショットを構築する。
 */
public class ShadowMagicSyncPacket {

    // ─── 同期する値の配列（軽量コピー） ──────────────────────────────
    private final UUID[]  affectedEntityIds;
    /**
     * Each array in this group has affectedEntityIds.length entries, and entry i describes the
     * entity whose id is affectedEntityIds[i].
     */
    private final int[]   affectedModes;
    private final int[]   affectedRemainingTicks;
    private final float[] affectedScaleFactors;
    /**
     * Entries may be null; encode sends a presence flag before each caster id.
     */
    private final UUID[]  affectedCasterIds;
    private final int[]   affectedSubModes;

    /**
     * One index per surface, in list order: center block coordinates, radius and remaining ticks.
     */
    private final int[]     surfaceX, surfaceY, surfaceZ;
    private final int[]     surfaceRadii;
    private final int[]     surfaceRemainingTicks;

    /**
     * Stretch endpoints are kept as doubles, so positions inside a block are not rounded to whole
     * coordinates.
     */
    private final double[] stretchCasterX, stretchCasterY, stretchCasterZ;
    private final double[] stretchTargetX, stretchTargetY, stretchTargetZ;
    private final int[]    stretchSubModes;
    private final int[]    stretchRemainingTicks;

    /**
     * One index per pool, in list order; a pool's target id may be null.
     */
    private final int[]    poolX, poolY, poolZ;
    private final int[]    poolRemainingTicks;
    private final UUID[]   poolTargetIds;

    /** サーバー側で呼ぶコンストラクタ */
    public ShadowMagicSyncPacket() {
        // Keys are copied first and each value is looked up by key. If a lookup finds no value,
        // that index keeps the array defaults: mode 0, ticks 0, scale 0f, a null caster and
        // sub-mode 0.
        var entities = ShadowMagicSkill.AFFECTED_ENTITIES;
        affectedEntityIds     = entities.keySet().toArray(new UUID[0]);
        affectedModes         = new int[affectedEntityIds.length];
        affectedRemainingTicks = new int[affectedEntityIds.length];
        affectedScaleFactors  = new float[affectedEntityIds.length];
        affectedCasterIds     = new UUID[affectedEntityIds.length];
        affectedSubModes      = new int[affectedEntityIds.length];
        for (int i = 0; i < affectedEntityIds.length; i++) {
            var ae = entities.get(affectedEntityIds[i]);
            if (ae != null) {
                affectedModes[i]          = ae.mode;
                affectedRemainingTicks[i] = ae.remainingTicks;
                affectedScaleFactors[i]   = ae.scaleFactor;
                affectedCasterIds[i]      = ae.casterId;
                affectedSubModes[i]       = ae.subMode;
            }
        }

        // Surfaces are read by index, so the client rebuilds them in the same list order.
        var surfaces = ShadowMagicSkill.ACTIVE_SURFACES;
        surfaceX = new int[surfaces.size()];
        surfaceY = new int[surfaces.size()];
        surfaceZ = new int[surfaces.size()];
        surfaceRadii         = new int[surfaces.size()];
        surfaceRemainingTicks = new int[surfaces.size()];
        for (int i = 0; i < surfaces.size(); i++) {
            var s = surfaces.get(i);
            surfaceX[i] = s.center.m_123341_(); // getX
            surfaceY[i] = s.center.m_123342_(); // getY
            surfaceZ[i] = s.center.m_123343_(); // getZ
            surfaceRadii[i]          = s.radius;
            surfaceRemainingTicks[i] = s.remainingTicks;
        }

        var stretches = ShadowMagicSkill.ACTIVE_STRETCHES;
        stretchCasterX = new double[stretches.size()];
        stretchCasterY = new double[stretches.size()];
        stretchCasterZ = new double[stretches.size()];
        stretchTargetX = new double[stretches.size()];
        stretchTargetY = new double[stretches.size()];
        stretchTargetZ = new double[stretches.size()];
        stretchSubModes        = new int[stretches.size()];
        stretchRemainingTicks  = new int[stretches.size()];
        for (int i = 0; i < stretches.size(); i++) {
            var st = stretches.get(i);
            // Components are copied in the order handle later passes them to the Vec3 constructor.
            stretchCasterX[i] = st.casterPos.f_82479_;
            stretchCasterY[i] = st.casterPos.f_82480_;
            stretchCasterZ[i] = st.casterPos.f_82481_;
            stretchTargetX[i] = st.targetPos.f_82479_;
            stretchTargetY[i] = st.targetPos.f_82480_;
            stretchTargetZ[i] = st.targetPos.f_82481_;
            stretchSubModes[i]       = st.subMode;
            stretchRemainingTicks[i] = st.remainingTicks;
        }

        var pools = ShadowMagicSkill.ACTIVE_POOLS;
        // The pool arrays follow the same layout as the surface arrays, plus a target id per pool.
        poolX = new int[pools.size()]; poolY = new int[pools.size()]; poolZ = new int[pools.size()];
        poolRemainingTicks = new int[pools.size()];
        poolTargetIds      = new UUID[pools.size()];
        for (int i = 0; i < pools.size(); i++) {
            var p = pools.get(i);
            poolX[i] = p.position.m_123341_();
            poolY[i] = p.position.m_123342_();
            poolZ[i] = p.position.m_123343_();
            poolRemainingTicks[i] = p.remainingTicks;
            poolTargetIds[i]      = p.targetId;
        }
    }

    /** クライアント側受信用コンストラクタ（Decoder経由） */
    private ShadowMagicSyncPacket(
            UUID[] entityIds, int[] modes, int[] remaining, float[] scales, UUID[] casters, int[] subModes,
            int[] sx, int[] sy, int[] sz, int[] sr, int[] srt,
            double[] scx, double[] scy, double[] scz,
            double[] stx, double[] sty, double[] stz,
            int[] ssM, int[] ssrt,
            int[] px, int[] py, int[] pz, int[] prt, UUID[] ptId) {
        // The decoded arrays are stored as they are; decode gives each group's arrays one shared
        // length.
        affectedEntityIds = entityIds; affectedModes = modes;
        affectedRemainingTicks = remaining; affectedScaleFactors = scales;
        affectedCasterIds = casters; affectedSubModes = subModes;
        surfaceX = sx; surfaceY = sy; surfaceZ = sz;
        surfaceRadii = sr; surfaceRemainingTicks = srt;
        stretchCasterX = scx; stretchCasterY = scy; stretchCasterZ = scz;
        stretchTargetX = stx; stretchTargetY = sty; stretchTargetZ = stz;
        stretchSubModes = ssM; stretchRemainingTicks = ssrt;
        poolX = px; poolY = py; poolZ = pz;
        poolRemainingTicks = prt; poolTargetIds = ptId;
    }

    // ─── エンコード / デコード ──────────────────────────────────

    public static void encode(ShadowMagicSyncPacket msg, FriendlyByteBuf buf) {
        // Entity record layout: id, mode, remaining ticks, scale, caster presence flag, caster id
        // only when present, sub-mode. For example, two entities, one without a caster, give a
        // count of 2, then one record with the caster id and one without.
        buf.writeInt(msg.affectedEntityIds.length);
        for (int i = 0; i < msg.affectedEntityIds.length; i++) {
            buf.m_130077_(msg.affectedEntityIds[i]);
            buf.writeInt(msg.affectedModes[i]);
            buf.writeInt(msg.affectedRemainingTicks[i]);
            buf.writeFloat(msg.affectedScaleFactors[i]);
            // The boolean comes before the optional id, so decode knows whether to read a caster
            // id; this lets null casters cross the network.
            buf.writeBoolean(msg.affectedCasterIds[i] != null);
            if (msg.affectedCasterIds[i] != null) buf.m_130077_(msg.affectedCasterIds[i]);
            buf.writeInt(msg.affectedSubModes[i]);
        }

        // The surface count comes from surfaceX alone; the other surface arrays are read with the
        // same index and must be at least as long.
        buf.writeInt(msg.surfaceX.length);
        for (int i = 0; i < msg.surfaceX.length; i++) {
            buf.writeInt(msg.surfaceX[i]); buf.writeInt(msg.surfaceY[i]); buf.writeInt(msg.surfaceZ[i]);
            buf.writeInt(msg.surfaceRadii[i]); buf.writeInt(msg.surfaceRemainingTicks[i]);
        }

        // Each stretch is six doubles (caster position, then target position) and then two ints.
        buf.writeInt(msg.stretchCasterX.length);
        for (int i = 0; i < msg.stretchCasterX.length; i++) {
            buf.writeDouble(msg.stretchCasterX[i]); buf.writeDouble(msg.stretchCasterY[i]); buf.writeDouble(msg.stretchCasterZ[i]);
            buf.writeDouble(msg.stretchTargetX[i]); buf.writeDouble(msg.stretchTargetY[i]); buf.writeDouble(msg.stretchTargetZ[i]);
            buf.writeInt(msg.stretchSubModes[i]); buf.writeInt(msg.stretchRemainingTicks[i]);
        }

        buf.writeInt(msg.poolX.length);
        for (int i = 0; i < msg.poolX.length; i++) {
            buf.writeInt(msg.poolX[i]); buf.writeInt(msg.poolY[i]); buf.writeInt(msg.poolZ[i]);
            buf.writeInt(msg.poolRemainingTicks[i]);
            // Same optional-id pattern as the caster: a flag, then the id only when it is present.
            buf.writeBoolean(msg.poolTargetIds[i] != null);
            if (msg.poolTargetIds[i] != null) buf.m_130077_(msg.poolTargetIds[i]);
        }
    }

    public static ShadowMagicSyncPacket decode(FriendlyByteBuf buf) {
        // Groups are read in the order encode wrote them: entities, surfaces, stretches, pools.
        // Each count sizes that group's arrays before its records are read.
        int entityCount = buf.readInt();
        UUID[] entityIds = new UUID[entityCount];
        int[] modes = new int[entityCount];
        int[] remaining = new int[entityCount];
        float[] scales = new float[entityCount];
        UUID[] casters = new UUID[entityCount];
        int[] subModes = new int[entityCount];
        for (int i = 0; i < entityCount; i++) {
            entityIds[i] = buf.m_130259_();
            modes[i] = buf.readInt();
            remaining[i] = buf.readInt();
            scales[i] = buf.readFloat();
            boolean hasCaster = buf.readBoolean();
            // An absent caster becomes null again, matching the server-side value.
            casters[i] = hasCaster ? buf.m_130259_() : null;
            subModes[i] = buf.readInt();
        }

        int surfaceCount = buf.readInt();
        int[] sx = new int[surfaceCount];
        int[] sy = new int[surfaceCount];
        int[] sz = new int[surfaceCount];
        int[] sr = new int[surfaceCount];
        int[] srt = new int[surfaceCount];
        for (int i = 0; i < surfaceCount; i++) {
            sx[i] = buf.readInt(); sy[i] = buf.readInt(); sz[i] = buf.readInt();
            sr[i] = buf.readInt(); srt[i] = buf.readInt();
        }

        int stretchCount = buf.readInt();
        double[] scx = new double[stretchCount]; double[] scy = new double[stretchCount]; double[] scz = new double[stretchCount];
        double[] stx = new double[stretchCount]; double[] sty = new double[stretchCount]; double[] stz = new double[stretchCount];
        int[] ssM = new int[stretchCount]; int[] ssrt = new int[stretchCount];
        for (int i = 0; i < stretchCount; i++) {
            scx[i] = buf.readDouble(); scy[i] = buf.readDouble(); scz[i] = buf.readDouble();
            stx[i] = buf.readDouble(); sty[i] = buf.readDouble(); stz[i] = buf.readDouble();
            ssM[i] = buf.readInt(); ssrt[i] = buf.readInt();
        }

        int poolCount = buf.readInt();
        int[] px = new int[poolCount]; int[] py = new int[poolCount]; int[] pz = new int[poolCount];
        int[] prt = new int[poolCount]; UUID[] ptId = new UUID[poolCount];
        for (int i = 0; i < poolCount; i++) {
            px[i] = buf.readInt(); py[i] = buf.readInt(); pz[i] = buf.readInt();
            prt[i] = buf.readInt();
            boolean hasTarget = buf.readBoolean();
            // An absent target becomes null, as on the server.
            ptId[i] = hasTarget ? buf.m_130259_() : null;
        }
        // The arguments follow the private constructor's parameter order group by group; a
        // mismatch would silently swap fields of the same type.
        return new ShadowMagicSyncPacket(
            entityIds, modes, remaining, scales, casters, subModes,
            sx, sy, sz, sr, srt, scx, scy, scz, stx, sty, stz, ssM, ssrt,
            px, py, pz, prt, ptId);
    }

    // ─── ハンドラ ───────────────────────────────────────────────

    public static void handle(ShadowMagicSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main thread so the shared static collections are replaced outside the
        // network thread.
        ctx.get().enqueueWork(() -> {
            // ShadowMagicSkill.AFFECTED_ENTITIES を受信データで更新（サーバーから上書き）
            var entities = ShadowMagicSkill.AFFECTED_ENTITIES;
            // Clearing before refilling removes anything the server no longer has. For example, a
            // client holding three entries receives a snapshot of one and afterwards holds one.
            entities.clear();
            for (int i = 0; i < msg.affectedEntityIds.length; i++) {
                // The map key and the id stored in the AffectedEntity are the same value.
                entities.put(msg.affectedEntityIds[i], new ShadowMagicSkill.AffectedEntity(
                    msg.affectedEntityIds[i], msg.affectedModes[i],
                    msg.affectedRemainingTicks[i], msg.affectedScaleFactors[i],
                    msg.affectedCasterIds[i], msg.affectedSubModes[i]));
            }

            // サーフェス同期
            var surfaces = ShadowMagicSkill.ACTIVE_SURFACES;
            // Surfaces are rebuilt as block positions from the three integer coordinates.
            surfaces.clear();
            for (int i = 0; i < msg.surfaceX.length; i++) {
                surfaces.add(new ShadowMagicSkill.ActiveSurface(
                    new net.minecraft.core.BlockPos(msg.surfaceX[i], msg.surfaceY[i], msg.surfaceZ[i]),
                    msg.surfaceRadii[i], msg.surfaceRemainingTicks[i]));
            }

            // ストレッチ同期
            var stretches = ShadowMagicSkill.ACTIVE_STRETCHES;
            stretches.clear();
            // Both Vec3 endpoints are rebuilt from the doubles in x, y, z order.
            for (int i = 0; i < msg.stretchCasterX.length; i++) {
                stretches.add(new ShadowMagicSkill.ActiveStretch(
                    new net.minecraft.world.phys.Vec3(msg.stretchCasterX[i], msg.stretchCasterY[i], msg.stretchCasterZ[i]),
                    new net.minecraft.world.phys.Vec3(msg.stretchTargetX[i], msg.stretchTargetY[i], msg.stretchTargetZ[i]),
                    msg.stretchSubModes[i], msg.stretchRemainingTicks[i]));
            }

            // プール同期
            var pools = ShadowMagicSkill.ACTIVE_POOLS;
            pools.clear();
            for (int i = 0; i < msg.poolX.length; i++) {
                // The ActivePool constructor takes the target id before the remaining ticks, which
                // is the reverse of the order used on the wire.
                pools.add(new ShadowMagicSkill.ActivePool(
                    new net.minecraft.core.BlockPos(msg.poolX[i], msg.poolY[i], msg.poolZ[i]),
                    msg.poolTargetIds[i],
                    msg.poolRemainingTicks[i]));
            }
        });
        // Marked handled at once; the rebuild runs when the queued work executes.
        ctx.get().setPacketHandled(true);
    }
}
