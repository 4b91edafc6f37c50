/*
 * Snapshots the shared cannon and field state held in DarkWorldSkillData on the server and replays
 * it on a client. The public constructor copies each active cannon and field into parallel arrays
 * indexed by entry. encode writes these as two count-prefixed sections, and decode reads them back
 * in the same order into the private constructor. handle wipes the client's copies of both
 * collections and rebuilds them from those arrays. Every loop indexes the arrays of one kind
 * together, so each of those arrays must be as long as its count.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.logic.DarkWorldSkillData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DarkMagicSyncPacket {

    /**
     * Cannon entries are stored column-wise: index i in each cannon array below describes the same
     * cannon, and cannonCount is the length shared by all of them.
     */
    private final int cannonCount;
    private final UUID[] cannonCasterIds;
    private final double[] cannonOriginX;
    private final double[] cannonOriginY;
    private final double[] cannonOriginZ;
    private final double[] cannonDirX;
    private final double[] cannonDirY;
    private final double[] cannonDirZ;
    private final int[] cannonRemainingTicks;
    private final float[] cannonDamages;

    /**
     * Field entries use the same column layout as cannons, but fieldCasterIds may hold null, which
     * encode guards with a presence flag.
     */
    private final int fieldCount;
    private final UUID[] fieldCasterIds;
    private final double[] fieldCenterX;
    private final double[] fieldCenterY;
    private final double[] fieldCenterZ;
    private final int[] fieldRadii;
    private final int[] fieldRemainingTicks;
    private final float[] fieldDamages;

    // 服务端创建
    public DarkMagicSyncPacket() {
        // Copying the entries into a list first means the count and the filling loop below both
        // work on one snapshot. With no active cannons every array has length zero, and encode
        // then writes only the count.
        List<Map.Entry<UUID, DarkWorldSkillData.CannonState>> cannonList = new ArrayList<>(DarkWorldSkillData.getAllActiveCannons());
        this.cannonCount = cannonList.size();
        this.cannonCasterIds = new UUID[cannonCount];
        this.cannonOriginX = new double[cannonCount];
        this.cannonOriginY = new double[cannonCount];
        this.cannonOriginZ = new double[cannonCount];
        this.cannonDirX = new double[cannonCount];
        this.cannonDirY = new double[cannonCount];
        this.cannonDirZ = new double[cannonCount];
        this.cannonRemainingTicks = new int[cannonCount];
        this.cannonDamages = new float[cannonCount];
        int i = 0;
        // The map key becomes the caster id, and the origin and direction vectors are split into
        // one component per array so they can travel as plain doubles.
        for (Map.Entry<UUID, DarkWorldSkillData.CannonState> entry : cannonList) {
            cannonCasterIds[i] = entry.getKey();
            DarkWorldSkillData.CannonState state = entry.getValue();
            cannonOriginX[i] = state.origin.f_82479_;
            cannonOriginY[i] = state.origin.f_82480_;
            cannonOriginZ[i] = state.origin.f_82481_;
            cannonDirX[i] = state.direction.f_82479_;
            cannonDirY[i] = state.direction.f_82480_;
            cannonDirZ[i] = state.direction.f_82481_;
            cannonRemainingTicks[i] = state.remainingTicks;
            cannonDamages[i] = state.damage;
            i++;
        }

        // ACTIVE_FIELDS is copied for the same reason as the cannons, so fieldCount and the
        // indexed loop agree on one snapshot.
        List<DarkWorldSkillData.ActiveField> fieldList = new ArrayList<>(DarkWorldSkillData.ACTIVE_FIELDS);
        this.fieldCount = fieldList.size();
        this.fieldCasterIds = new UUID[fieldCount];
        this.fieldCenterX = new double[fieldCount];
        this.fieldCenterY = new double[fieldCount];
        this.fieldCenterZ = new double[fieldCount];
        this.fieldRadii = new int[fieldCount];
        this.fieldRemainingTicks = new int[fieldCount];
        this.fieldDamages = new float[fieldCount];
        for (int j = 0; j < fieldCount; j++) {
            DarkWorldSkillData.ActiveField f = fieldList.get(j);
            fieldCasterIds[j] = f.casterId;
            fieldCenterX[j] = f.centerX;
            fieldCenterY[j] = f.centerY;
            fieldCenterZ[j] = f.centerZ;
            fieldRadii[j] = f.radius;
            fieldRemainingTicks[j] = f.remainingTicks;
            fieldDamages[j] = f.damage;
        }
    }

    // 编码
    public static void encode(DarkMagicSyncPacket msg, FriendlyByteBuf buf) {
        // The layout is the cannon count, then per cannon its id, six doubles for origin and
        // direction, remaining ticks and damage. After that come the field count and, per field, a
        // caster-present flag, the optional id, three center doubles, radius, remaining ticks and
        // damage. decode must read exactly this sequence, so any value added here must be added
        // there in the same position. For example, one cannon and no fields gives an int 1, one
        // cannon record, then an int 0.
        buf.writeInt(msg.cannonCount);
        for (int i = 0; i < msg.cannonCount; i++) {
            buf.m_130077_(msg.cannonCasterIds[i]);
            buf.writeDouble(msg.cannonOriginX[i]);
            buf.writeDouble(msg.cannonOriginY[i]);
            buf.writeDouble(msg.cannonOriginZ[i]);
            buf.writeDouble(msg.cannonDirX[i]);
            buf.writeDouble(msg.cannonDirY[i]);
            buf.writeDouble(msg.cannonDirZ[i]);
            buf.writeInt(msg.cannonRemainingTicks[i]);
            buf.writeFloat(msg.cannonDamages[i]);
        }
        buf.writeInt(msg.fieldCount);
        for (int i = 0; i < msg.fieldCount; i++) {
            // A field may have no caster, so a boolean goes first and the id follows only when it
            // is present; decode turns a false flag back into null.
            buf.writeBoolean(msg.fieldCasterIds[i] != null);
            if (msg.fieldCasterIds[i] != null) {
                buf.m_130077_(msg.fieldCasterIds[i]);
            }
            buf.writeDouble(msg.fieldCenterX[i]);
            buf.writeDouble(msg.fieldCenterY[i]);
            buf.writeDouble(msg.fieldCenterZ[i]);
            buf.writeInt(msg.fieldRadii[i]);
            buf.writeInt(msg.fieldRemainingTicks[i]);
            buf.writeFloat(msg.fieldDamages[i]);
        }
    }

    // 解码
    public static DarkMagicSyncPacket decode(FriendlyByteBuf buf) {
        // The counts come straight from the buffer and size every array before any entry is read,
        // mirroring the order encode used.
        int cannonCount = buf.readInt();
        UUID[] cIds = new UUID[cannonCount];
        double[] cox = new double[cannonCount];
        double[] coy = new double[cannonCount];
        double[] coz = new double[cannonCount];
        double[] cdx = new double[cannonCount];
        double[] cdy = new double[cannonCount];
        double[] cdz = new double[cannonCount];
        int[] crt = new int[cannonCount];
        float[] cd = new float[cannonCount];
        for (int i = 0; i < cannonCount; i++) {
            cIds[i] = buf.m_130259_();
            cox[i] = buf.readDouble();
            coy[i] = buf.readDouble();
            coz[i] = buf.readDouble();
            cdx[i] = buf.readDouble();
            cdy[i] = buf.readDouble();
            cdz[i] = buf.readDouble();
            crt[i] = buf.readInt();
            cd[i] = buf.readFloat();
        }
        int fieldCount = buf.readInt();
        UUID[] fci = new UUID[fieldCount];
        double[] fcx = new double[fieldCount];
        double[] fcy = new double[fieldCount];
        double[] fcz = new double[fieldCount];
        int[] fr = new int[fieldCount];
        int[] frt = new int[fieldCount];
        float[] fd = new float[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            boolean hasCaster = buf.readBoolean();
            // The flag decides whether an id follows; reading one when it is false, or skipping
            // one when it is true, would shift every later value.
            fci[i] = hasCaster ? buf.m_130259_() : null;
            fcx[i] = buf.readDouble();
            fcy[i] = buf.readDouble();
            fcz[i] = buf.readDouble();
            fr[i] = buf.readInt();
            frt[i] = buf.readInt();
            fd[i] = buf.readFloat();
        }
        return new DarkMagicSyncPacket(cannonCount, cIds, cox, coy, coz,
                cdx, cdy, cdz, crt, cd,
                fieldCount, fci, fcx, fcy, fcz, fr, frt, fd);
    }

    // 私有构造
    private DarkMagicSyncPacket(int cannonCount, UUID[] cIds, double[] cox, double[] coy, double[] coz,
                                double[] cdx, double[] cdy, double[] cdz, int[] crt, float[] cd,
                                int fieldCount, UUID[] fci, double[] fcx, double[] fcy, double[] fcz,
                                int[] fr, int[] frt, float[] fd) {
        // Takes the decoded arrays as-is without copying; decode creates them fresh, so nothing
        // else holds them.
        this.cannonCount = cannonCount;
        this.cannonCasterIds = cIds;
        this.cannonOriginX = cox;
        this.cannonOriginY = coy;
        this.cannonOriginZ = coz;
        this.cannonDirX = cdx;
        this.cannonDirY = cdy;
        this.cannonDirZ = cdz;
        this.cannonRemainingTicks = crt;
        this.cannonDamages = cd;
        this.fieldCount = fieldCount;
        this.fieldCasterIds = fci;
        this.fieldCenterX = fcx;
        this.fieldCenterY = fcy;
        this.fieldCenterZ = fcz;
        this.fieldRadii = fr;
        this.fieldRemainingTicks = frt;
        this.fieldDamages = fd;
    }

    // 处理（客户端）—— 直接内联重建
    public static void handle(DarkMagicSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // The rebuild runs on the main thread through enqueueWork, while the packet is marked
        // handled right away below. Cannons are cleared before being re-added through startCannon,
        // and the field list is cleared before the new ActiveField objects are added. As a result,
        // entries that ended on the server disappear on the client instead of lingering. Each
        // cannon's origin and direction are reassembled into Vec3 values from their three
        // component arrays.
        ctx.get().enqueueWork(() -> {
            // The built-in server already owns the shared static data
            if (ServerLifecycleHooks.getCurrentServer() != null) return;
            // 重建炮筒
            DarkWorldSkillData.clearAllCannons();
            for (int i = 0; i < msg.cannonCount; i++) {
                DarkWorldSkillData.startCannon(
                        msg.cannonCasterIds[i],
                        new Vec3(msg.cannonOriginX[i], msg.cannonOriginY[i], msg.cannonOriginZ[i]),
                        new Vec3(msg.cannonDirX[i], msg.cannonDirY[i], msg.cannonDirZ[i]),
                        msg.cannonRemainingTicks[i],
                        msg.cannonDamages[i]
                );
            }

            // 重建场域
            DarkWorldSkillData.ACTIVE_FIELDS.clear();
            for (int i = 0; i < msg.fieldCount; i++) {
                DarkWorldSkillData.ACTIVE_FIELDS.add(new DarkWorldSkillData.ActiveField(
                        msg.fieldCasterIds[i],
                        msg.fieldCenterX[i],
                        msg.fieldCenterY[i],
                        msg.fieldCenterZ[i],
                        msg.fieldRadii[i],
                        msg.fieldRemainingTicks[i],
                        msg.fieldDamages[i]
                ));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
