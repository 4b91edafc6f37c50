/*
 * Carries a full snapshot of the static DarkWorldSkillData state, the active cannons and the
 * active fields, from the server to clients. The public constructor copies both collections into
 * parallel arrays, one array per property, indexed by entry. encode writes a count and then each
 * entry's values, and decode reads them back in the same order into the private constructor.
 * handle replaces the receiver's cannon and field data with the snapshot, except when a server
 * runs in the same process.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.logic.DarkWorldSkillData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class DarkMagicSyncPacket {

    // ── Массивы данных ─────────────────────────────────────────────────────────
    private final int cannonCount;
    /**
     * Parallel arrays: index i of each cannon array describes the same cannon, and every array has
     * cannonCount elements.
     */
    private final UUID[] cannonCasterIds;
    private final double[] cannonOriginX, cannonOriginY, cannonOriginZ;
    private final double[] cannonDirX, cannonDirY, cannonDirZ;
    private final int[] cannonRemainingTicks;
    private final float[] cannonDamages;

    private final int fieldCount;
    /**
     * Same layout for fields; fieldCasterIds entries may be null, and fieldDims holds dimension
     * locations as text, with an empty string when the field had no dimension.
     */
    private final UUID[] fieldCasterIds;
    private final double[] fieldCenterX, fieldCenterY, fieldCenterZ;
    private final int[] fieldRadii, fieldRemainingTicks;
    private final float[] fieldDamages;
    private final String[] fieldDims;

    // ── Конструктор (Сервер) ───────────────────────────────────────────────────
    public DarkMagicSyncPacket() {
        // Copying into a list first fixes the entry count, so the arrays sized from it are filled
        // by exactly the entries iterated below.
        List<Map.Entry<UUID, DarkWorldSkillData.CannonState>> cannonList =
                new ArrayList<>(DarkWorldSkillData.getAllActiveCannons());
        cannonCount = cannonList.size();
        cannonCasterIds = new UUID[cannonCount];
        cannonOriginX = new double[cannonCount]; cannonOriginY = new double[cannonCount]; cannonOriginZ = new double[cannonCount];
        cannonDirX = new double[cannonCount]; cannonDirY = new double[cannonCount]; cannonDirZ = new double[cannonCount];
        cannonRemainingTicks = new int[cannonCount]; cannonDamages = new float[cannonCount];

        int i = 0;
        for (Map.Entry<UUID, DarkWorldSkillData.CannonState> e : cannonList) {
            cannonCasterIds[i] = e.getKey(); DarkWorldSkillData.CannonState s = e.getValue();
            // Only the numeric components of the origin and direction vectors are kept; handle
            // rebuilds Vec3 objects from them.
            cannonOriginX[i] = s.origin.f_82479_; cannonOriginY[i] = s.origin.f_82480_; cannonOriginZ[i] = s.origin.f_82481_;
            cannonDirX[i] = s.direction.f_82479_; cannonDirY[i] = s.direction.f_82480_; cannonDirZ[i] = s.direction.f_82481_;
            cannonRemainingTicks[i] = s.remainingTicks; cannonDamages[i] = s.damage;
            i++;
        }

        List<DarkWorldSkillData.ActiveField> fieldList = new ArrayList<>(DarkWorldSkillData.ACTIVE_FIELDS);
        fieldCount = fieldList.size();
        fieldCasterIds = new UUID[fieldCount];
        fieldCenterX = new double[fieldCount]; fieldCenterY = new double[fieldCount]; fieldCenterZ = new double[fieldCount];
        fieldRadii = new int[fieldCount]; fieldRemainingTicks = new int[fieldCount];
        fieldDamages = new float[fieldCount]; fieldDims = new String[fieldCount];

        for (int j = 0; j < fieldCount; j++) {
            DarkWorldSkillData.ActiveField f = fieldList.get(j);
            fieldCasterIds[j] = f.casterId;
            fieldCenterX[j] = f.centerX; fieldCenterY[j] = f.centerY; fieldCenterZ[j] = f.centerZ;
            fieldRadii[j] = f.radius; fieldRemainingTicks[j] = f.remainingTicks;
            // A null dimension is sent as an empty string, which parseDim on the receiving side
            // turns into Level.f_46428_, so it does not come back as null.
            fieldDamages[j] = f.damage; fieldDims[j] = f.dimension != null ? f.dimension.m_135782_().toString() : "";
        }
    }

    // ── Приватный конструктор (Клиент) ─────────────────────────────────────────
    private DarkMagicSyncPacket(int cc, UUID[] cci, double[] cox, double[] coy, double[] coz,
                                double[] cdx, double[] cdy, double[] cdz, int[] crt, float[] cd,
                                int fc, UUID[] fci, double[] fcx, double[] fcy, double[] fcz,
                                int[] fr, int[] frt, float[] fd, String[] fdims) {
        // The decoded arrays are stored as given, with no copy.
        this.cannonCount = cc; this.cannonCasterIds = cci;
        this.cannonOriginX = cox; this.cannonOriginY = coy; this.cannonOriginZ = coz;
        this.cannonDirX = cdx; this.cannonDirY = cdy; this.cannonDirZ = cdz;
        this.cannonRemainingTicks = crt; this.cannonDamages = cd;
        this.fieldCount = fc; this.fieldCasterIds = fci;
        this.fieldCenterX = fcx; this.fieldCenterY = fcy; this.fieldCenterZ = fcz;
        this.fieldRadii = fr; this.fieldRemainingTicks = frt; this.fieldDamages = fd; this.fieldDims = fdims;
    }

    // ── Кодирование ────────────────────────────────────────────────────────────
    public static void encode(DarkMagicSyncPacket msg, FriendlyByteBuf buf) {
        // Per cannon: UUID, three origin doubles, three direction doubles, remaining ticks as int,
        // damage as float; decode must read in this exact order.
        buf.writeInt(msg.cannonCount);
        for (int i = 0; i < msg.cannonCount; i++) {
            buf.m_130077_(msg.cannonCasterIds[i]);
            buf.writeDouble(msg.cannonOriginX[i]); buf.writeDouble(msg.cannonOriginY[i]); buf.writeDouble(msg.cannonOriginZ[i]);
            buf.writeDouble(msg.cannonDirX[i]); buf.writeDouble(msg.cannonDirY[i]); buf.writeDouble(msg.cannonDirZ[i]);
            buf.writeInt(msg.cannonRemainingTicks[i]); buf.writeFloat(msg.cannonDamages[i]);
        }
        buf.writeInt(msg.fieldCount);
        for (int i = 0; i < msg.fieldCount; i++) {
            // Field caster IDs can be null, so each is preceded by a boolean presence flag; cannon
            // IDs have no flag and are written directly.
            buf.writeBoolean(msg.fieldCasterIds[i] != null);
            if (msg.fieldCasterIds[i] != null) buf.m_130077_(msg.fieldCasterIds[i]);
            buf.writeDouble(msg.fieldCenterX[i]); buf.writeDouble(msg.fieldCenterY[i]); buf.writeDouble(msg.fieldCenterZ[i]);
            buf.writeInt(msg.fieldRadii[i]); buf.writeInt(msg.fieldRemainingTicks[i]);
            buf.writeFloat(msg.fieldDamages[i]); buf.m_130070_(msg.fieldDims[i]);
        }
    }

    // ── Декодирование ──────────────────────────────────────────────────────────
    public static DarkMagicSyncPacket decode(FriendlyByteBuf buf) {
        // Arrays are allocated from the count read first, so each count written by encode must
        // come before its entries.
        int cc = buf.readInt();
        UUID[] cci = new UUID[cc]; double[] cdx = new double[cc], cdy = new double[cc], cdz = new double[cc];
        double[] cox = new double[cc], coy = new double[cc], coz = new double[cc];
        int[] crt = new int[cc]; float[] cd = new float[cc];
        for (int i=0; i<cc; i++) { cci[i]=buf.m_130259_(); cox[i]=buf.readDouble(); coy[i]=buf.readDouble(); coz[i]=buf.readDouble(); cdx[i]=buf.readDouble(); cdy[i]=buf.readDouble(); cdz[i]=buf.readDouble(); crt[i]=buf.readInt(); cd[i]=buf.readFloat(); }

        int fc = buf.readInt();
        UUID[] fci = new UUID[fc]; double[] fcx = new double[fc], fcy = new double[fc], fcz = new double[fc];
        int[] fr = new int[fc], frt = new int[fc]; float[] fd = new float[fc]; String[] fdims = new String[fc];
        for (int i=0; i<fc; i++) {
            fci[i] = buf.readBoolean() ? buf.m_130259_() : null;
            fcx[i]=buf.readDouble(); fcy[i]=buf.readDouble(); fcz[i]=buf.readDouble();
            // The dimension string is read with a 32767-character limit.
            fr[i]=buf.readInt(); frt[i]=buf.readInt(); fd[i]=buf.readFloat(); fdims[i]=buf.m_130136_(32767);
        }
        return new DarkMagicSyncPacket(cc, cci, cox, coy, coz, cdx, cdy, cdz, crt, cd, fc, fci, fcx, fcy, fcz, fr, frt, fd, fdims);
    }

    // ── Обработка на клиенте ───────────────────────────────────────────────────
    public static void handle(DarkMagicSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Встроенный сервер уже владеет общими статическими данными
            if (ServerLifecycleHooks.getCurrentServer() != null) return;
            // Clearing before re-adding makes each packet a full replacement: a cannon absent from
            // the snapshot disappears on the client.
            DarkWorldSkillData.clearAllCannons();
            for (int i = 0; i < msg.cannonCount; i++)
                DarkWorldSkillData.startCannon(msg.cannonCasterIds[i],
                        new Vec3(msg.cannonOriginX[i], msg.cannonOriginY[i], msg.cannonOriginZ[i]),
                        new Vec3(msg.cannonDirX[i], msg.cannonDirY[i], msg.cannonDirZ[i]),
                        msg.cannonRemainingTicks[i], msg.cannonDamages[i]);

            // Fields are replaced the same way, written straight into the ACTIVE_FIELDS collection
            // rather than through a helper.
            DarkWorldSkillData.ACTIVE_FIELDS.clear();
            for (int i = 0; i < msg.fieldCount; i++) {
                ResourceKey<Level> dim = parseDim(msg.fieldDims[i]);
                DarkWorldSkillData.ACTIVE_FIELDS.add(new DarkWorldSkillData.ActiveField(
                        msg.fieldCasterIds[i], msg.fieldCenterX[i], msg.fieldCenterY[i], msg.fieldCenterZ[i],
                        msg.fieldRadii[i], msg.fieldRemainingTicks[i], msg.fieldDamages[i], dim));
            }
        });
        // The packet is marked handled immediately; the replacement itself runs later in the
        // queued work.
        ctx.get().setPacketHandled(true);
    }

    /**
     * Converts a dimension location string to a level key; null or empty input, or any exception
     * while parsing, falls back to Level.f_46428_.
     */
    private static ResourceKey<Level> parseDim(String dimStr) {
        if (dimStr == null || dimStr.isEmpty()) return Level.f_46428_;
        try { return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dimStr)); }
        catch (Exception ignored) { return Level.f_46428_; }
    }
}
