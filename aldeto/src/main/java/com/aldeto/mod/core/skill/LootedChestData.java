/*
 * Records which player looted the chest at each position key and saves that record as saved data.
 * get fetches or creates the stored instance through load or the no-argument constructor. m_7176_
 * writes the map as a list of Key/UUID compounds, and load reads that list back. markLooted and
 * cleanup change the map and flag it through m_77762_, while every lookup builds its key with
 * makeKey.
 */
package com.aldeto.mod.core.skill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class LootedChestData extends SavedData {
    
    private static final String DATA_NAME = "aldeto_looted_chests";
    
    // Map key: "dimension:x:y:z" -> playerUUID
    private final Map<String, UUID> lootedChests = new HashMap<>();
    
    /**
     * Keys carry the level id, so the same coordinates in two levels stay separate entries.
     */
    public static LootedChestData get(ServerLevel level) {
        // Always use the overworld's data storage
        return level.m_7654_().m_129783_()
                .m_8895_()
                .m_164861_(LootedChestData::load, LootedChestData::new, DATA_NAME);
    }
    
    private static LootedChestData load(CompoundTag tag) {
        LootedChestData data = new LootedChestData();
        // Type 10 selects the compound elements that m_7176_ writes. An entry whose Key or UUID is
        // empty, or whose UUID fails to parse, is skipped without error, and a repeated key keeps
        // the last value read.
        ListTag chestsTag = tag.m_128437_("LootedChests", 10);
        
        for (Tag t : chestsTag) {
            if (t instanceof CompoundTag chestTag) {
                String key = chestTag.m_128461_("Key");
                String uuidStr = chestTag.m_128461_("UUID");
                if (!key.isEmpty() && !uuidStr.isEmpty()) {
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        data.lootedChests.put(key, uuid);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return data;
    }
    
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag chestsTag = new ListTag();
        lootedChests.forEach((key, uuid) -> {
            CompoundTag chestTag = new CompoundTag();
            chestTag.m_128359_("Key", key);
            chestTag.m_128359_("UUID", uuid.toString());
            chestsTag.add(chestTag);
        });
        tag.m_128365_("LootedChests", chestsTag);
        return tag;
    }
    
    /**
     * Returns false both when the position was never recorded and when the recorded UUID equals
     * playerUuid; it returns true only for a different recorded UUID.
     */
    public boolean isLootedByAnother(ServerLevel level, BlockPos pos, UUID playerUuid) {
        String key = makeKey(level, pos);
        UUID owner = lootedChests.get(key);
        return owner != null && !owner.equals(playerUuid);
    }
    
    public boolean isLooted(ServerLevel level, BlockPos pos) {
        return lootedChests.containsKey(makeKey(level, pos));
    }
    
    /**
     * A later call for the same position overwrites the earlier looter.
     */
    public void markLooted(ServerLevel level, BlockPos pos, UUID playerUuid) {
        String key = makeKey(level, pos);
        lootedChests.put(key, playerUuid);
        this.m_77762_(); // Mark dirty to save
    }
    
    public void cleanup(ServerLevel level) {
        // Drop entries that are malformed or have no block entity at their position in this level
        boolean removedAny = false;
        Iterator<Map.Entry<String, UUID>> it = lootedChests.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<String, UUID> entry = it.next();
            String key = entry.getKey();
            String[] parts = key.split(":");
            // For example, the key "ns:p:10:64:-5" splits into five parts. A key with any other
            // count can't be turned back into a position, so it is removed whichever level is
            // being cleaned.
            if (parts.length != 5) { // namespace:path:x:y:z
                it.remove();
                removedAny = true;
                continue;
            }
            
            // Entries recorded in another dimension are left for that level's cleanup
            if (!(parts[0] + ":" + parts[1]).equals(level.m_46472_().m_135782_().toString())) {
                continue;
            }
            
            try {
                // parts[0] and parts[1] are the dimension id
                int x = Integer.parseInt(parts[2]);
                int y = Integer.parseInt(parts[3]);
                int z = Integer.parseInt(parts[4]);
                BlockPos pos = new BlockPos(x, y, z);
                
                // No block entity here (also the case for unloaded chunks): treat the entry as dead
                if (level.m_7702_(pos) == null) {
                    it.remove();
                    removedAny = true;
                }
            } catch (NumberFormatException e) {
                it.remove();
                removedAny = true;
            }
        }
        
        // The data is flagged for saving only when an entry was removed.
        if (removedAny) {
            this.m_77762_();
        }
    }
    
    /**
     * The level id supplies its own colon, so together with the three coordinates the key has the
     * five-part form that cleanup checks for.
     */
    private String makeKey(ServerLevel level, BlockPos pos) {
        return level.m_46472_().m_135782_() + ":" + pos.m_123341_() + ":" + pos.m_123342_() + ":" + pos.m_123343_();
    }
}
