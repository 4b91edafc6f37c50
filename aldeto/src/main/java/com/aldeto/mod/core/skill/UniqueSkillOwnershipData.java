/*
 * Keeps a persisted, server-wide map from skill name to a single owner, which is either a player
 * or a non-player entity identified by UUID. get obtains the instance from the server's saved-data
 * storage under DATA_NAME, rebuilding it with load or creating it empty, and m_7176_ writes the
 * map back as a list of compound entries. Every claim, and any removal that actually changes the
 * map, calls m_77762_. ensureAndCheckOwnedByAnother scans online players and loaded villagers for
 * an existing holder before it checks, while isOwnedByAnother reads only the map. Deaths of
 * non-player entities, received on the Forge event bus, drop every ENTITY record with that UUID.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.SpiderCapability;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-wide ownership registry for unique skills.
 * Keyed by skill name.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UniqueSkillOwnershipData extends SavedData {

    /**
     * Only a PLAYER owner whose UUID matches the requester counts as the requester's own, and only
     * ENTITY owners are cleared on death.
     */
    public enum OwnerType {
        PLAYER,
        ENTITY
    }

    private static final String DATA_NAME = "aldeto_unique_skill_ownership";
    /**
     * Holds one record per skill name, so a later claim for the same name replaces the earlier
     * owner.
     */
    private final Map<String, OwnerRecord> owners = new HashMap<>();

    /**
     * load and the no-argument constructor are both handed to m_164861_ together with DATA_NAME.
     * The first builds the instance from stored data and the second supplies an empty one.
     */
    public static UniqueSkillOwnershipData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                UniqueSkillOwnershipData::load,
                UniqueSkillOwnershipData::new,
                DATA_NAME
        );
    }

    private static UniqueSkillOwnershipData load(CompoundTag tag) {
        UniqueSkillOwnershipData data = new UniqueSkillOwnershipData();
        // 10 = compound tag type
        ListTag ownersTag = tag.m_128437_("Owners", 10);

        for (Tag rawTag : ownersTag) {
            if (!(rawTag instanceof CompoundTag)) continue;
            CompoundTag ownerTag = (CompoundTag) rawTag;
            String skillName = ownerTag.m_128461_("Skill");
            String uuidStr = ownerTag.m_128461_("UUID");
            String typeStr = ownerTag.m_128461_("Type");

            // Entries without a skill name or UUID are dropped rather than stored under an empty
            // key.
            if (skillName.isEmpty() || uuidStr.isEmpty()) {
                continue;
            }

            // UUID.fromString throws IllegalArgumentException on a malformed string, so only that
            // entry is skipped and the remaining entries still load.
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // Any Type other than exactly "ENTITY", including an empty or unknown value, loads
                // as PLAYER.
                OwnerType type = "ENTITY".equals(typeStr) ? OwnerType.ENTITY : OwnerType.PLAYER;
                // If the list repeats a skill name, the last entry wins.
                data.owners.put(skillName, new OwnerRecord(uuid, type));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed entries.
            }
        }

        return data;
    }

    /**
     * Writes each map entry as a compound holding Skill, UUID and Type strings, the keys load
     * reads back. Type holds the enum constant's name.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag ownersTag = new ListTag();

        owners.forEach((skill, owner) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128359_("Skill", skill);
            ownerTag.m_128359_("UUID", owner.uuid.toString());
            ownerTag.m_128359_("Type", owner.type.name());
            ownersTag.add(ownerTag);
        });

        tag.m_128365_("Owners", ownersTag);
        return tag;
    }

    /**
     * Returns false when nobody owns the skill, or when the owner is a player with the requester's
     * UUID. An ENTITY owner always counts as another, even when its UUID matches. Example: with a
     * PLAYER owner of UUID A, requester A gets false and requester B gets true.
     */
    public boolean isOwnedByAnother(String skillName, UUID requesterUuid) {
        OwnerRecord owner = owners.get(skillName);
        if (owner == null) {
            return false;
        }
        if (owner.type == OwnerType.PLAYER && owner.uuid.equals(requesterUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Ensures ownership is warmed from currently loaded owners before checking.
     */
    public boolean ensureAndCheckOwnedByAnother(MinecraftServer server, String skillName, UUID requesterUuid) {
        // Only a missing record triggers the world scan; an existing record is used as it stands,
        // without rescanning.
        OwnerRecord owner = owners.get(skillName);

        if (owner == null) {
            discoverExistingHolder(server, skillName);
            // Re-reads the map after the scan because discoverExistingHolder may have claimed the
            // skill. If no holder turned up, owner stays null and the skill counts as free.
            owner = owners.get(skillName);
        }

        if (owner == null) {
            return false;
        }
        if (owner.type == OwnerType.PLAYER && owner.uuid.equals(requesterUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Overwrites any current owner, player or entity, without checking it first.
     */
    public void claimForPlayer(String skillName, UUID playerUuid) {
        owners.put(skillName, new OwnerRecord(playerUuid, OwnerType.PLAYER));
        m_77762_();
    }

    public void claimForEntity(String skillName, UUID entityUuid) {
        owners.put(skillName, new OwnerRecord(entityUuid, OwnerType.ENTITY));
        m_77762_();
    }

    /**
     * m_77762_ is called only when a record was actually removed.
     */
    public void clearSkillOwner(String skillName) {
        if (owners.remove(skillName) != null) {
            m_77762_();
        }
    }

    public boolean hasOwner(String skillName) {
        return owners.containsKey(skillName);
    }

    public String getOwnerDescription(String skillName) {
        OwnerRecord owner = owners.get(skillName);
        if (owner == null) {
            return "unowned";
        }
        return owner.type.name() + " " + owner.uuid;
    }

    /**
     * Streams the entries sorted by skill name into a LinkedHashMap so that iteration keeps that
     * order. Values use the same "TYPE uuid" form as getOwnerDescription.
     */
    public Map<String, String> getAllOwnerDescriptions() {
        Map<String, String> out = new LinkedHashMap<>();
        owners.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> out.put(entry.getKey(), entry.getValue().type.name() + " " + entry.getValue().uuid));
        return out;
    }

    public void clearOwnersForDeadEntity(UUID entityUuid) {
        boolean removedAny = false;
        // Removes through the iterator, so the map can change during the walk without a
        // ConcurrentModificationException.
        var it = owners.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            OwnerRecord owner = entry.getValue();
            // Player records with the same UUID are left in place.
            if (owner.type == OwnerType.ENTITY && owner.uuid.equals(entityUuid)) {
                it.remove();
                removedAny = true;
            }
        }

        if (removedAny) {
            m_77762_();
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Returns early when f_46443_ is set and for server players, so a player's death never
        // clears ownership here.
        if (entity.m_9236_().f_46443_ || entity instanceof ServerPlayer) {
            return;
        }

        MinecraftServer server = entity.m_9236_().m_7654_();
        if (server == null) {
            return;
        }

        UniqueSkillOwnershipData ownershipData = UniqueSkillOwnershipData.get(server);
        ownershipData.clearOwnersForDeadEntity(entity.m_20148_());
    }

    public static void claimEntitySkill(MinecraftServer server, String skillName, Entity entity) {
        UniqueSkillOwnershipData data = UniqueSkillOwnershipData.get(server);
        data.claimForEntity(skillName, entity.m_20148_());
    }

    /**
     * Claims the first holder found. Online players whose spider data has the skill are checked
     * first; then each entity in each level is checked, but only villagers whose capability skill
     * map contains the name can match. It returns after the first claim, so at most one owner is
     * recorded, and if no holder is found the map is left unchanged.
     */
    private void discoverExistingHolder(MinecraftServer server, String skillName) {
        for (ServerPlayer online : server.m_6846_().m_11314_()) {
            boolean hasSkill = SpiderCapability.getSpiderData(online)
                    .map(data -> data.hasSkill(skillName))
                    .orElse(false);
            if (hasSkill) {
                claimForPlayer(skillName, online.m_20148_());
                return;
            }
        }

        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Players were already covered by the loop over online players.
                if (entity instanceof ServerPlayer) continue;

                boolean hasSkill = (entity instanceof Villager villager) && VillagerCapability.get(villager)
                        .map(data -> data.getSkills().containsKey(skillName))
                        .orElse(false);
                if (hasSkill) {
                    claimForEntity(skillName, entity.m_20148_());
                    return;
                }
            }
        }
    }

    /**
     * Immutable pair of UUID and owner type; each claim replaces it with a new record instead of
     * modifying it.
     */
    private static class OwnerRecord {
        private final UUID uuid;
        private final OwnerType type;

        private OwnerRecord(UUID uuid, OwnerType type) {
            this.uuid = uuid;
            this.type = type;
        }
    }
}
