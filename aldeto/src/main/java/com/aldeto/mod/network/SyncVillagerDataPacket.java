/*
 * Copies one villager's gender, skin variant, race, level, stats and skill levels into a packet
 * for the client. The public constructor flattens VillagerData into plain values. Encode writes
 * them in a fixed order, with the skill map sent as a count followed by name/level pairs, and
 * decode reads the same order into the private constructor. On a physical client the values are
 * passed to NetworkHandler.syncVillagerData, queued to the main thread.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.client.NetworkHandler;
import com.aldeto.mod.core.entity.VillagerCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class SyncVillagerDataPacket {
    private final int entityId;
    private final String gender;
    private final int variant;
    private final String raceId;
    private final int level;
    private final int hp;
    private final int mp;
    private final int attack;
    private final int defense;
    private final int magic;
    private final int resistance;
    private final int speed;
    private final int spYellow;
    private final int spRed;
    private final int maEnergy;
    /**
     * Maps each skill name to its level only; no other per-skill state from VillagerData is
     * carried.
     */
    private final Map<String, Integer> skills = new HashMap<>();

    public SyncVillagerDataPacket(int entityId, VillagerCapability.VillagerData data) {
        this.entityId = entityId;
        // The gender is sent as the name of its enum constant.
        this.gender = data.getGender().name();
        this.variant = data.getSkinVariant();
        this.raceId = data.getRaceId();
        this.level = data.getLevel();
        // hp and mp take the maximum values from the data, not current ones.
        this.hp = data.getMaxHP();
        this.mp = data.getMaxMP();
        this.attack = data.getAttack();
        this.defense = data.getDefense();
        this.magic = data.getMagic();
        this.resistance = data.getResistance();
        // Takes the raw speed value from the data.
        this.speed = data.getRawSpeed();
        this.spYellow = data.getSpYellow();
        this.spRed = data.getSpRed();
        this.maEnergy = data.getMaEnergy();
        // Each skill entry is reduced to its level; for example, a skill at level 3 becomes name →
        // 3.
        data.getSkills().forEach((k, v) -> this.skills.put(k, v.getLevel()));
    }

    /**
     * Used only by decode, which has already read each value from the buffer.
     */
    private SyncVillagerDataPacket(int entityId, String gender, int variant, String raceId, int level, int hp, int mp, int attack, int defense, int magic, int resistance, int speed, int spYellow, int spRed, int maEnergy, Map<String, Integer> skills) {
        this.entityId = entityId;
        this.gender = gender;
        this.variant = variant;
        this.raceId = raceId;
        this.level = level;
        this.hp = hp;
        this.mp = mp;
        this.attack = attack;
        this.defense = defense;
        this.magic = magic;
        this.resistance = resistance;
        this.speed = speed;
        this.spYellow = spYellow;
        this.spRed = spRed;
        this.maEnergy = maEnergy;
        // Entries are copied into this packet's own map, so later changes to the caller's map do
        // not reach it.
        this.skills.putAll(skills);
    }

    public static void encode(SyncVillagerDataPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        buf.m_130070_(msg.gender);
        buf.writeInt(msg.variant);
        buf.m_130070_(msg.raceId);
        buf.writeInt(msg.level);
        buf.writeInt(msg.hp);
        buf.writeInt(msg.mp);
        buf.writeInt(msg.attack);
        buf.writeInt(msg.defense);
        buf.writeInt(msg.magic);
        buf.writeInt(msg.resistance);
        buf.writeInt(msg.speed);
        buf.writeInt(msg.spYellow);
        buf.writeInt(msg.spRed);
        buf.writeInt(msg.maEnergy);
        // The count is written first so that decode knows how many pairs follow. Map iteration
        // order does not matter, because each pair carries its own key.
        buf.writeInt(msg.skills.size());
        msg.skills.forEach((k, v) -> {
            buf.m_130070_(k);
            buf.writeInt(v);
        });
    }

    public static SyncVillagerDataPacket decode(FriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // Each read here must line up with a write in encode, so any change to the write order has
        // to be mirrored in this method.
        String gender = buf.m_130136_(32);
        int variant = buf.readInt();
        String raceId = buf.m_130136_(32);
        int level = buf.readInt();
        int hp = buf.readInt();
        int mp = buf.readInt();
        int attack = buf.readInt();
        int defense = buf.readInt();
        int magic = buf.readInt();
        int resistance = buf.readInt();
        int speed = buf.readInt();
        int spYellow = buf.readInt();
        int spRed = buf.readInt();
        int maEnergy = buf.readInt();
        int skillCount = buf.readInt();
        Map<String, Integer> skills = new HashMap<>();
        // With a count of zero or less the loop does not run and the map stays empty.
        for (int i = 0; i < skillCount; i++) {
            skills.put(buf.m_130136_(32), buf.readInt());
        }
        return new SyncVillagerDataPacket(entityId, gender, variant, raceId, level, hp, mp, attack, defense, magic, resistance, speed, spYellow, spRed, maEnergy, skills);
    }

    public static void handle(SyncVillagerDataPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Passes every field on individually, with the skill map last.
                NetworkHandler.syncVillagerData(msg.entityId, msg.gender, msg.variant, msg.raceId, msg.level, msg.hp, msg.mp, msg.attack, msg.defense, msg.magic, msg.resistance, msg.speed, msg.spYellow, msg.spRed, msg.maEnergy, msg.skills);
            });
        });
        ctx.get().setPacketHandled(true);
    }
}
