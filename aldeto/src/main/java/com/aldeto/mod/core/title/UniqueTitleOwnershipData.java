package com.aldeto.mod.core.title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-level registry for unique titles.  Each unique title has at most one
 * owner, identified by a persistent UUID and marked as either a player or an
 * entity.
 *
 * <p>Ownership is stored in world save data so it survives server restarts.
 * When a registered (non-player) entity dies, its ownership records are
 * automatically removed, freeing the title.</p>
 *
 * <p>Demon Lord / Hero candidate system:</p>
 * <ul>
 *   <li>A <em>candidate list</em> is built from online players who meet the
 *       title's condition and do not already hold it, sorted by the level of the
 *       "great" skill and then the base skill, highest first.</li>
 *   <li>A candidate who already holds a ruler title is asked via a yes/no dialog;
 *       any other candidate is granted the title directly.</li>
 *   <li>If a candidate refuses, the next candidate in the list is offered the title.</li>
 *   <li>If the list runs out, no further offers are made until a cooldown has
 *       passed, after which the list is rebuilt.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class UniqueTitleOwnershipData extends SavedData {

    /**
     * Key under which this data is stored; changing it leaves existing saved ownership unread.
     */
    private static final String DATA_NAME = "aldeto_unique_title_ownership";

    // ── Enums & data records ──────────────────────────────────────────────────

    public enum OwnerType {
        /**
         * Saved by name(); when loading, any value other than "ENTITY" becomes PLAYER, so renaming
         * ENTITY turns saved entity owners into player owners.
         */
        PLAYER, ENTITY
    }

    private static class OwnerRecord {
        private final UUID uuid;
        private final OwnerType type;

        private OwnerRecord(UUID uuid, OwnerType type) {
            this.uuid = uuid;
            this.type = type;
        }
    }

    // ── State ──────────────────────────────────────────────────────────────────

    private final Map<String, OwnerRecord> owners = new HashMap<>();

    /** Demon Lord candidate list. */
    private List<UUID> demonLordCandidates = new ArrayList<>();
    /**
     * Position in demonLordCandidates of the candidate being offered or to be offered next.
     */
    private int demonLordCandidateIndex = 0;
    /**
     * UUID of the player who has been sent the yes/no dialog; null when no answer is awaited.
     */
    private UUID pendingDemonLordSelection = null;

    /** Demon Lord list-exhausted cooldown. */
    private boolean demonLordListExhausted = false;
    private long demonLordExhaustedTime = 0;
    private static final long DEMON_LORD_COOLDOWN_MS = 30000;

    /** Hero candidate list. */
    private List<UUID> heroCandidates = new ArrayList<>();
    private int heroCandidateIndex = 0;
    private UUID pendingHeroSelection = null;

    /** Hero list-exhausted cooldown. */
    private boolean heroListExhausted = false;
    private long heroExhaustedTime = 0;
    private static final long HERO_COOLDOWN_MS = 30000;

    // ── Persistence ────────────────────────────────────────────────────────────

    /** Retrieve (or create) from the overworld's data storage. */
    public static UniqueTitleOwnershipData get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(UniqueTitleOwnershipData::load,
                        UniqueTitleOwnershipData::new,
                        DATA_NAME);
    }

    private static UniqueTitleOwnershipData load(CompoundTag tag) {
        UniqueTitleOwnershipData data = new UniqueTitleOwnershipData();
        // Type 10 is the NBT compound tag id, so only compound entries are read.
        ListTag ownersTag = tag.m_128437_("TitleOwners", 10);
        for (Tag rawTag : ownersTag) {
            if (rawTag instanceof CompoundTag ownerTag) {
                String titleName = ownerTag.m_128461_("Title");
                String uuidStr = ownerTag.m_128461_("UUID");
                String typeStr = ownerTag.m_128461_("Type");
                // Records missing a title or UUID are skipped; a missing or unknown Type falls
                // back to PLAYER.
                if (!titleName.isEmpty() && !uuidStr.isEmpty()) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        OwnerType type = "ENTITY".equals(typeStr) ? OwnerType.ENTITY : OwnerType.PLAYER;
                        data.owners.put(titleName, new OwnerRecord(uuid, type));
                    } catch (IllegalArgumentException ignored) {
                        // Malformed UUID — skip this record
                    }
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Key names must match those read in load, or records are silently dropped on the next
        // start.
        ListTag ownersTag = new ListTag();
        owners.forEach((title, owner) -> {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.m_128359_("Title", title);
            ownerTag.m_128359_("UUID", owner.uuid.toString());
            ownerTag.m_128359_("Type", owner.type.name());
            ownersTag.add(ownerTag);
        });
        tag.m_128365_("TitleOwners", ownersTag);
        return tag;
    }

    // ── Basic ownership API ───────────────────────────────────────────────────

    /**
     * Returns {@code true} if the title has a registered owner who is <em>not</em>
     * the given {@code requesterUuid} as a player owner. When the requester is the
     * player owner the caller is allowed to proceed.
     *
     * @param titleName     The unique title to check
     * @param requesterUuid UUID of the entity / player requesting the title
     * @return {@code true} if another creature owns it; {@code false} if the
     *         title is free or the requester is the player owner
     */
    public boolean isOwnedByAnother(String titleName, UUID requesterUuid) {
        OwnerRecord owner = owners.get(titleName);
        if (owner == null) {
            return false;
        }
        // Only a player owner counts as reclaiming their own title;
        // an entity-owned title is always reported as owned.
        if (owner.type == OwnerType.PLAYER && owner.uuid.equals(requesterUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Registers a player as the owner of a unique title.
     * Any existing ownership for this title is overwritten.
     *
     * @param titleName  Unique title name
     * @param playerUuid UUID of the player that now owns the title
     */
    public void claimForPlayer(String titleName, java.util.UUID playerUuid) {
        owners.put(titleName, new OwnerRecord(playerUuid, OwnerType.PLAYER));
        // Mark the data changed so the new owner is written on the next save.
        m_77762_();
    }

    /**
     * Registers an entity as the owner of a unique title.
     * Any existing ownership for this title is overwritten.
     *
     * @param titleName  Unique title name
     * @param entityUuid UUID of the entity that now owns the title
     */
    public void claimForEntity(String titleName, UUID entityUuid) {
        owners.put(titleName, new OwnerRecord(entityUuid, OwnerType.ENTITY));
        m_77762_();
    }

    /**
     * Removes the ownership record for a title, freeing it to be reclaimed.
     *
     * @param titleName The unique title to free
     */
    public void clearTitleOwner(String titleName) {
        // The data is only marked changed when a record was actually removed.
        if (owners.remove(titleName) != null) {
            m_77762_();
        }
    }

    /**
     * Returns {@code true} if someone already owns the given unique title.
     */
    public boolean hasOwner(String titleName) {
        return owners.containsKey(titleName);
    }

    /**
     * Returns a human-readable description of the current owner (for debugging).
     */
    public String getOwnerDescription(String titleName) {
        OwnerRecord owner = owners.get(titleName);
        if (owner == null) {
            return "unowned";
        }
        return owner.type.name() + " " + owner.uuid;
    }

    // ── Entity-death cleanup ──────────────────────────────────────────────────

    /**
     * Removes all ownership records where the owner is an entity with the given
     * UUID, freeing those titles.
     */
    public void clearOwnersForDeadEntity(UUID entityUuid) {
        boolean removedAny = false;
        // Removal goes through the iterator, because removing from the map while iterating it
        // otherwise throws ConcurrentModificationException.
        Iterator<Map.Entry<String, OwnerRecord>> it = owners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OwnerRecord> entry = it.next();
            OwnerRecord owner = entry.getValue();
            // Only ENTITY records match, so a player-owned record with the same UUID is kept.
            if (owner.type == OwnerType.ENTITY && owner.uuid.equals(entityUuid)) {
                it.remove();
                removedAny = true;
            }
        }
        if (removedAny) {
            m_77762_();
        }
    }

    /**
     * When a non-player entity dies on the server, free any titles it owned.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side deaths and players are skipped; a player keeps their titles through death.
        if (entity.m_9236_().f_46443_ || entity instanceof ServerPlayer) {
            return;
        }
        MinecraftServer server = entity.m_9236_().m_7654_();
        // No server means there is no data storage to update.
        if (server == null) {
            return;
        }
        UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(server);
        // Remove ALL ownership records where this entity was the registered owner.
        ownershipData.clearOwnersForDeadEntity(entity.m_20148_());
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    public static void claimEntityTitle(MinecraftServer server, String titleName, Entity entity) {
        // Overwrites any existing owner of the title.
        UniqueTitleOwnershipData data = get(server);
        data.claimForEntity(titleName, entity.m_20148_());
    }

    // ── Demon Lord – fallback candidate system ────────────────────────────────

    public void buildDemonLordCandidateList(ServerLevel level) {
        // Rebuilding drops any pending offer, so a dialog answer arriving afterwards is ignored.
        demonLordCandidates.clear();
        demonLordCandidateIndex = 0;
        pendingDemonLordSelection = null;

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (data.meetsDemonLordCondition() && !data.hasTitle("Demon Lord")) {
                    demonLordCandidates.add(player.m_20148_());
                }
            });
        }

        // Highest first: "great_demon_lord" level decides, then "demon_lord". Example: levels 3
        // and 1 put the first player ahead whatever their base levels. A player who is offline or
        // lacks the skill counts as 0.
        demonLordCandidates.sort((uuid1, uuid2) -> {
            int level1 = getDemonLordSkillLevel(uuid1, level, "great_demon_lord");
            int level2 = getDemonLordSkillLevel(uuid2, level, "great_demon_lord");
            if (level1 != level2) {
                return Integer.compare(level2, level1);
            }
            level1 = getDemonLordSkillLevel(uuid1, level, "demon_lord");
            level2 = getDemonLordSkillLevel(uuid2, level, "demon_lord");
            return Integer.compare(level2, level1);
        });
    }

    /**
     * Returns 0 for an offline player, missing spider data or a missing skill.
     */
    private int getDemonLordSkillLevel(UUID uuid, ServerLevel level, String skillName) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
        if (player == null) return 0;
        return com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).map(data -> {
            com.aldeto.mod.core.skill.SkillInstance skill = data.getSkillInstance(skillName);
            return skill != null ? skill.getLevel() : 0;
        }).orElse(0);
    }

    public void cleanupDemonLordCandidates(ServerLevel level) {
        int removedBeforeIndex = 0;
        // Count only removable entries before the index; removals at or after it do not move the
        // current position.
        for (int i = 0; i < demonLordCandidateIndex && i < demonLordCandidates.size(); i++) {
            UUID uuid = demonLordCandidates.get(i);
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            // A player without spider data counts as removable, the same as one who already holds
            // the title.
            if (player == null || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).map(
                    spiderData -> spiderData.hasTitle("Demon Lord")).orElse(true)) {
                removedBeforeIndex++;
            }
        }
        demonLordCandidates.removeIf(uuid -> level
                .m_7654_().m_6846_().m_11259_(uuid) == null
                || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(
                        level.m_7654_().m_6846_().m_11259_(uuid)).map(
                        spiderData -> spiderData.hasTitle("Demon Lord")).orElse(true));

        // Removing entries ahead of the index shifts later entries down, so the index is pulled
        // back by the same count to keep pointing at the same candidate. Example: list [A,B,C,D],
        // index 2 (C), A offline gives [B,C,D] and index 1, still C.
        demonLordCandidateIndex -= removedBeforeIndex;

        // A pending offer to a player who left or already holds the title is dropped and the cycle
        // moves past them.
        if (pendingDemonLordSelection != null) {
            ServerPlayer pending = level.m_7654_().m_6846_().m_11259_(pendingDemonLordSelection);
            if (pending == null || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(pending).map(
                    spiderData -> spiderData.hasTitle("Demon Lord")).orElse(true)) {
                pendingDemonLordSelection = null;
            }
        }

        // An index past the end wraps to 0 rather than staying out of range for the next
        // selection.
        if (demonLordCandidates.isEmpty()) {
            demonLordCandidateIndex = 0;
        } else if (demonLordCandidateIndex >= demonLordCandidates.size()) {
            demonLordCandidateIndex = 0;
        }
    }

    public boolean selectNextDemonLordCandidate(ServerLevel level) {
        if (hasOwner("Demon Lord")) {
            return false;
        }

        // While the list is marked exhausted, no offer is made until DEMON_LORD_COOLDOWN_MS (30 s)
        // has passed since it ran out.
        if (demonLordListExhausted) {
            if (System.currentTimeMillis() - demonLordExhaustedTime < DEMON_LORD_COOLDOWN_MS) {
                return false;
            }
            // Cooldown expired: restart the candidate cycle with a fresh list
            demonLordListExhausted = false;
        }

        // An empty list or an index past the end triggers a rebuild, which also resets the index
        // to 0 and clears any pending offer.
        if (demonLordCandidates.isEmpty() || demonLordCandidateIndex >= demonLordCandidates.size()) {
            buildDemonLordCandidateList(level);
        }

        // No eligible online player: start the cooldown so the list is not rebuilt on every call.
        if (demonLordCandidates.isEmpty()) {
            demonLordListExhausted = true;
            demonLordExhaustedTime = System.currentTimeMillis();
            return false;
        }

        UUID candidateUUID = demonLordCandidates.get(demonLordCandidateIndex);
        ServerPlayer candidate = level.m_7654_().m_6846_().m_11259_(candidateUUID);

        // A candidate who went offline is skipped by advancing the index and trying again; each
        // retry consumes one list entry.
        if (candidate == null) {
            demonLordCandidateIndex++;
            return selectNextDemonLordCandidate(level);
        }

        // If the candidate has no spider data, the result is false and the index is not advanced.
        return com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(candidate).map(data -> {
            // A ruler-title holder must confirm via the dialog, so the title is only marked
            // pending; true means an offer is outstanding, not that the title was given.
            if (data.hasAnyRulerTitle()) {
                pendingDemonLordSelection = candidateUUID;
                com.aldeto.mod.network.NetworkManager.sendToPlayer(candidate,
                        new com.aldeto.mod.network.DemonLordSelectionPacket(true, true));
                return true;
            }
            // Other candidates receive the title at once, and the candidate state is reset.
            data.addTitle("Demon Lord");
            claimForPlayer("Demon Lord", candidateUUID);
            demonLordClaimed();
            return true;
        }).orElse(false);
    }

    /**
     * Moves to the next candidate. If none remain, the list is marked exhausted and the cooldown
     * starts instead of rebuilding at once.
     */
    public void demonLordRejected(UUID player, ServerLevel level) {
        // Only process if this is the pending selection; otherwise ignore
        if (pendingDemonLordSelection == null || !pendingDemonLordSelection.equals(player)) {
            return;
        }
        pendingDemonLordSelection = null;
        demonLordCandidateIndex++;

        if (demonLordCandidateIndex >= demonLordCandidates.size()) {
            demonLordListExhausted = true;
            demonLordExhaustedTime = System.currentTimeMillis();
            return;
        }

        selectNextDemonLordCandidate(level);
    }

    /**
     * Completes a pending offer. The ownership record is written even if the player went offline;
     * the title is added to their data only when they are online.
     */
    public void demonLordAccepted(UUID player, ServerLevel level) {
        // Only process if this is the pending selection; otherwise ignore
        if (pendingDemonLordSelection == null || !pendingDemonLordSelection.equals(player)) {
            return;
        }
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(player);
        if (p != null) {
            com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(p).ifPresent(data -> {
                data.addTitle("Demon Lord");
            });
        }
        claimForPlayer("Demon Lord", player);
        pendingDemonLordSelection = null;
        demonLordClaimed();
    }

    /**
     * Resets only the candidate cycle; the ownership record is left as it is.
     */
    public void demonLordClaimed() {
        demonLordCandidates.clear();
        demonLordCandidateIndex = 0;
        pendingDemonLordSelection = null;
        demonLordListExhausted = false;
    }

    public UUID getPendingDemonLordSelection() {
        return pendingDemonLordSelection;
    }

    // ── Hero – fallback candidate system ─────────────────────────────────────

    public void buildHeroCandidateList(ServerLevel level) {
        heroCandidates.clear();
        heroCandidateIndex = 0;
        pendingHeroSelection = null;

        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (data.meetsHeroCondition() && !data.hasTitle("Hero")) {
                    heroCandidates.add(player.m_20148_());
                }
            });
        }

        // Highest "great_hero" level first, then "hero"; offline players or missing skills count
        // as 0.
        heroCandidates.sort((uuid1, uuid2) -> {
            int level1 = getHeroSkillLevel(uuid1, level, "great_hero");
            int level2 = getHeroSkillLevel(uuid2, level, "great_hero");
            if (level1 != level2) {
                return Integer.compare(level2, level1);
            }
            level1 = getHeroSkillLevel(uuid1, level, "hero");
            level2 = getHeroSkillLevel(uuid2, level, "hero");
            return Integer.compare(level2, level1);
        });
    }

    private int getHeroSkillLevel(UUID uuid, ServerLevel level, String skillName) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
        if (player == null) return 0;
        return com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).map(data -> {
            com.aldeto.mod.core.skill.SkillInstance skill = data.getSkillInstance(skillName);
            return skill != null ? skill.getLevel() : 0;
        }).orElse(0);
    }

    /**
     * Same index-preserving cleanup as the Demon Lord list, for the "Hero" title.
     */
    public void cleanupHeroCandidates(ServerLevel level) {
        int removedBeforeIndex = 0;
        for (int i = 0; i < heroCandidateIndex && i < heroCandidates.size(); i++) {
            UUID uuid = heroCandidates.get(i);
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
            if (player == null || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).map(
                    spiderData -> spiderData.hasTitle("Hero")).orElse(true)) {
                removedBeforeIndex++;
            }
        }
        heroCandidates.removeIf(uuid -> level
                .m_7654_().m_6846_().m_11259_(uuid) == null
                || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(
                        level.m_7654_().m_6846_().m_11259_(uuid)).map(
                        spiderData -> spiderData.hasTitle("Hero")).orElse(true));

        // Pulls the index back by the entries removed before it so it still points at the same
        // candidate.
        heroCandidateIndex -= removedBeforeIndex;

        if (pendingHeroSelection != null) {
            ServerPlayer pending = level.m_7654_().m_6846_().m_11259_(pendingHeroSelection);
            if (pending == null || com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(pending).map(
                    spiderData -> spiderData.hasTitle("Hero")).orElse(true)) {
                pendingHeroSelection = null;
            }
        }

        if (heroCandidates.isEmpty()) {
            heroCandidateIndex = 0;
        } else if (heroCandidateIndex >= heroCandidates.size()) {
            heroCandidateIndex = 0;
        }
    }

    /**
     * Same flow as the Demon Lord selection: cooldown check, rebuild, offline skip, then a dialog
     * for ruler-title holders or a direct grant.
     */
    public boolean selectNextHeroCandidate(ServerLevel level) {
        if (hasOwner("Hero")) {
            return false;
        }

        if (heroListExhausted) {
            if (System.currentTimeMillis() - heroExhaustedTime < HERO_COOLDOWN_MS) {
                return false;
            }
            // Cooldown expired: restart the candidate cycle with a fresh list
            heroListExhausted = false;
        }

        if (heroCandidates.isEmpty() || heroCandidateIndex >= heroCandidates.size()) {
            buildHeroCandidateList(level);
        }

        if (heroCandidates.isEmpty()) {
            heroListExhausted = true;
            heroExhaustedTime = System.currentTimeMillis();
            return false;
        }

        UUID candidateUUID = heroCandidates.get(heroCandidateIndex);
        ServerPlayer candidate = level.m_7654_().m_6846_().m_11259_(candidateUUID);

        // An offline candidate is skipped by advancing the index and trying again.
        if (candidate == null) {
            heroCandidateIndex++;
            return selectNextHeroCandidate(level);
        }

        return com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(candidate).map(data -> {
            // Ruler-title holders get a dialog and stay pending; true means an offer is
            // outstanding.
            if (data.hasAnyRulerTitle()) {
                pendingHeroSelection = candidateUUID;
                com.aldeto.mod.network.NetworkManager.sendToPlayer(candidate,
                        new com.aldeto.mod.network.HeroSelectionPacket(true, true));
                return true;
            }
            data.addTitle("Hero");
            claimForPlayer("Hero", candidateUUID);
            heroClaimed();
            return true;
        }).orElse(false);
    }

    /**
     * Ignores answers from anyone but the pending player. When the list runs out, the cooldown
     * starts instead of rebuilding at once.
     */
    public void heroRejected(UUID player, ServerLevel level) {
        // Only process if this is the pending selection; otherwise ignore
        if (pendingHeroSelection == null || !pendingHeroSelection.equals(player)) {
            return;
        }
        pendingHeroSelection = null;
        heroCandidateIndex++;

        if (heroCandidateIndex >= heroCandidates.size()) {
            heroListExhausted = true;
            heroExhaustedTime = System.currentTimeMillis();
            return;
        }

        selectNextHeroCandidate(level);
    }

    /**
     * The ownership record is written even if the player is offline; the title is added to their
     * data only when they are online.
     */
    public void heroAccepted(UUID player, ServerLevel level) {
        // Only process if this is the pending selection; otherwise ignore
        if (pendingHeroSelection == null || !pendingHeroSelection.equals(player)) {
            return;
        }
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(player);
        if (p != null) {
            com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(p).ifPresent(data -> {
                data.addTitle("Hero");
            });
        }
        claimForPlayer("Hero", player);
        pendingHeroSelection = null;
        heroClaimed();
    }

    /**
     * Resets only the candidate cycle; the ownership record is left as it is.
     */
    public void heroClaimed() {
        heroCandidates.clear();
        heroCandidateIndex = 0;
        pendingHeroSelection = null;
        heroListExhausted = false;
    }

    public UUID getPendingHeroSelection() {
        return pendingHeroSelection;
    }
}
