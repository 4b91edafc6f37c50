/*
 * Implements an active skill with two hold-to-charge item creation modes and a trait mode that
 * writes named traits into the held item's NBT. While mode 1 or 2 is held, onHoldTick moves the
 * player's MP into the static per-UUID ACCUMULATED_MP map until a level-based cap is reached or MP
 * runs out; onHoldEnd then removes that charge, turns it into one of nine tiers and gives the
 * ITEM_TABLE item for the current sub-mode. Mode 3 only sends a WondrousWeaponTraitGuiOpenPacket
 * from onActivate, while the static applyTraitFromGui takes a flat trait index and checks
 * prerequisites, duplicates, the trait limit and MP before appending the trait. Each successful
 * path grants experience, starts that mode's cooldown and marks the capability data dirty.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.WondrousWeaponTraitGuiOpenPacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Wondrous Weapon Creation - Final tier of item creation skill tree.
 *
 * 9 tiers: Wood(0), Stone(1), Iron(2), Gold(3), Diamond(4), Netherite(5),
 *          Magic Infused(6), Low Magical(7), High Magical(8)
 *
 * Modes: Weapon (Mode 1), Armor (Mode 2), Trait (Mode 3)
 * Sub-modes (Mode 1): Sword, Pickaxe, Axe, Shovel, Hoe
 * Sub-modes (Mode 2): Helmet, Chestplate, Leggings, Boots
 * Sub-modes (Mode 3): Universal Traits, Attribute Traits, Attack Addition Traits
 *
 * Cooldowns:
 * - Mode 1-2 (Item Creation): 60s base
 * - Mode 3 (Trait Application): 30s base
 *
 * Hold-to-cast: Item creation modes
 */
public class WondrousWeaponCreationSkill extends Skill {

    // ============ RUNTIME TRACKING ============

    private static final Map<UUID, Integer> ACCUMULATED_MP = new HashMap<>();
    /**
     * Keyed by player UUID like ACCUMULATED_MP; applyTraits resets the player's entry to 0 when
     * the chosen trait index resolves to null.
     */
    private static final Map<UUID, Integer> ACCUMULATED_TRAITS = new HashMap<>();

    // ============ TIER THRESHOLDS ============

    private static final int[] TIER_THRESHOLDS = {0, 50, 150, 300, 500, 800, 1500, 3000, 6000};
    /**
     * Index-aligned with TIER_THRESHOLDS and with the last index of ITEM_TABLE, so tier i has
     * threshold TIER_THRESHOLDS[i], name TIER_NAMES[i] and item column i. The thresholds must stay
     * ascending because getTierFromAccumulated scans from the top down and stops at the first
     * match.
     */
    private static final String[] TIER_NAMES = {"Wood", "Stone", "Iron", "Gold", "Diamond", "Netherite", "Magic Infused", "Low Magical", "High Magical"};

    // ============ ITEM TABLE ============

    private static final String[][][] ITEM_TABLE = {
        {
            {"minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword", "minecraft:golden_sword",
             "minecraft:diamond_sword", "minecraft:netherite_sword",
             "aldeto:magic_infused_sword", "aldeto:low_magical_sword", "aldeto:high_magical_sword"},
            {"minecraft:wooden_pickaxe", "minecraft:stone_pickaxe", "minecraft:iron_pickaxe", "minecraft:golden_pickaxe",
             "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe",
             "aldeto:magic_infused_pickaxe", "aldeto:low_magical_pickaxe", "aldeto:high_magical_pickaxe"},
            {"minecraft:wooden_axe", "minecraft:stone_axe", "minecraft:iron_axe", "minecraft:golden_axe",
             "minecraft:diamond_axe", "minecraft:netherite_axe",
             "aldeto:magic_infused_axe", "aldeto:low_magical_axe", "aldeto:high_magical_axe"},
            {"minecraft:wooden_shovel", "minecraft:stone_shovel", "minecraft:iron_shovel", "minecraft:golden_shovel",
             "minecraft:diamond_shovel", "minecraft:netherite_shovel",
             "aldeto:magic_infused_shovel", "aldeto:low_magical_shovel", "aldeto:high_magical_shovel"},
            {"minecraft:wooden_hoe", "minecraft:stone_hoe", "minecraft:iron_hoe", "minecraft:golden_hoe",
             "minecraft:diamond_hoe", "minecraft:netherite_hoe",
             "aldeto:magic_infused_hoe", "aldeto:low_magical_hoe", "aldeto:high_magical_hoe"}
        },
        {
            {"minecraft:leather_helmet", "minecraft:chainmail_helmet", "minecraft:iron_helmet",
             "minecraft:golden_helmet", "minecraft:diamond_helmet", "minecraft:netherite_helmet",
             "aldeto:magic_infused_helmet", "aldeto:low_magical_helmet", "aldeto:high_magical_helmet"},
            {"minecraft:leather_chestplate", "minecraft:chainmail_chestplate", "minecraft:iron_chestplate",
             "minecraft:golden_chestplate", "minecraft:diamond_chestplate", "minecraft:netherite_chestplate",
             "aldeto:magic_infused_chestplate", "aldeto:low_magical_chestplate", "aldeto:high_magical_chestplate"},
            {"minecraft:leather_leggings", "minecraft:chainmail_leggings", "minecraft:iron_leggings",
             "minecraft:golden_leggings", "minecraft:diamond_leggings", "minecraft:netherite_leggings",
             "aldeto:magic_infused_leggings", "aldeto:low_magical_leggings", "aldeto:high_magical_leggings"},
            {"minecraft:leather_boots", "minecraft:chainmail_boots", "minecraft:iron_boots",
             "minecraft:golden_boots", "minecraft:diamond_boots", "minecraft:netherite_boots",
             "aldeto:magic_infused_boots", "aldeto:low_magical_boots", "aldeto:high_magical_boots"}
        }
    };

    // ============ TRAIT CATEGORY DEFINITIONS ============

    private static final String[] UNIVERSAL_TRAITS = {
        "Divine Protection",
        "Automatic Repair",
        "Automatic Recovery"
    };

    /**
     * Each row is {element key, display name}. In the flat trait index used by the trait methods,
     * rows here occupy indices 3 to 20, after the three universal traits. The display name, not
     * the key, is what gets stored on the item and compared for duplicates.
     */
    private static final String[][] ATTRIBUTE_TRAITS = {
        {"destruction", "Destruction Attribute"},
        {"cutting", "Cutting Attribute"},
        {"piercing", "Piercing Attribute"},
        {"impact", "Impact Attribute"},
        {"shock", "Shock Attribute"},
        {"heresy", "Heresy Attribute"},
        {"fire", "Fire Attribute"},
        {"water", "Water Attribute"},
        {"ice", "Ice Attribute"},
        {"wind", "Wind Attribute"},
        {"earth", "Earth Attribute"},
        {"lightning", "Lightning Attribute"},
        {"light", "Light Attribute"},
        {"dark", "Dark Attribute"},
        {"poison", "Poison Attribute"},
        {"space", "Space Attribute"},
        {"heavy", "Heavy Attribute"},
        {"curse", "Curse Attribute"}
    };

    /**
     * Uses the same element keys in the same order as ATTRIBUTE_TRAITS, and occupies flat indices
     * 21 to 38. For example, flat index 27 minus 3 minus 18 gives row 6, the fire entry.
     */
    private static final String[][] ATTACK_ADDITION_TRAITS = {
        {"destruction", "Destruction Attribute Attack Addition"},
        {"cutting", "Cutting Attribute Attack Addition"},
        {"piercing", "Piercing Attribute Attack Addition"},
        {"impact", "Impact Attribute Attack Addition"},
        {"shock", "Shock Attribute Attack Addition"},
        {"heresy", "Heresy Attribute Attack Addition"},
        {"fire", "Fire Attribute Attack Addition"},
        {"water", "Water Attribute Attack Addition"},
        {"ice", "Ice Attribute Attack Addition"},
        {"wind", "Wind Attribute Attack Addition"},
        {"earth", "Earth Attribute Attack Addition"},
        {"lightning", "Lightning Attribute Attack Addition"},
        {"light", "Light Attribute Attack Addition"},
        {"dark", "Dark Attribute Attack Addition"},
        {"poison", "Poison Attribute Attack Addition"},
        {"space", "Space Attribute Attack Addition"},
        {"heavy", "Heavy Attribute Attack Addition"},
        {"curse", "Curse Attribute Attack Addition"}
    };

    /**
     * Covers only six elements; an attribute trait can resolve in getTraitForSubMode only when its
     * element has an entry here.
     */
    private static final Map<String, String> ELEMENT_TO_T2_SKILL = new HashMap<>();
    /**
     * Covers every element key of the attack addition table, so each attack addition trait has a
     * T1 skill that can unlock it.
     */
    private static final Map<String, String> ELEMENT_TO_T1_SKILL = new HashMap<>();

    static {
        ELEMENT_TO_T2_SKILL.put("fire", "flame_attack");
        ELEMENT_TO_T2_SKILL.put("water", "flood_attack");
        ELEMENT_TO_T2_SKILL.put("ice", "freeze_attack");
        ELEMENT_TO_T2_SKILL.put("wind", "gale_attack");
        ELEMENT_TO_T2_SKILL.put("earth", "terrain_attack");
        ELEMENT_TO_T2_SKILL.put("lightning", "bolt_attack");

        ELEMENT_TO_T1_SKILL.put("destruction", "destruction_attack");
        ELEMENT_TO_T1_SKILL.put("cutting", "cutting_attack");
        ELEMENT_TO_T1_SKILL.put("piercing", "piercing_attack");
        ELEMENT_TO_T1_SKILL.put("impact", "impact_attack");
        ELEMENT_TO_T1_SKILL.put("shock", "shock_attack");
        ELEMENT_TO_T1_SKILL.put("heresy", "heresy_attack");
        ELEMENT_TO_T1_SKILL.put("fire", "fire_attack");
        ELEMENT_TO_T1_SKILL.put("water", "water_attack");
        ELEMENT_TO_T1_SKILL.put("ice", "ice_attack");
        ELEMENT_TO_T1_SKILL.put("wind", "wind_attack");
        ELEMENT_TO_T1_SKILL.put("earth", "earth_attack");
        ELEMENT_TO_T1_SKILL.put("lightning", "lightning_attack");
        ELEMENT_TO_T1_SKILL.put("light", "light_attack");
        ELEMENT_TO_T1_SKILL.put("dark", "dark_attack");
        ELEMENT_TO_T1_SKILL.put("poison", "poison_attack");
        ELEMENT_TO_T1_SKILL.put("space", "space_attack");
        ELEMENT_TO_T1_SKILL.put("heavy", "heavy_attack");
        ELEMENT_TO_T1_SKILL.put("curse", "curse_attack");
    }

    /**
     * Modes are added in order and addressed from 1, so Weapon, Armor and Trait become modes 1, 2
     * and 3 as the rest of the class expects.
     */
    public WondrousWeaponCreationSkill() {
        super("wondrous_weapon_creation", "Wondrous Weapon Creation",
                new ResourceLocation("aldeto", "textures/gui/skills/wondrous_weapon_creation.png"),
                SkillType.ACTIVE,
                false,
                "Other");

        addMode("Weapon");
        addMode("Armor");
        addMode("Trait");

        // The sub-mode order must match the row order of ITEM_TABLE[0], because createItem uses
        // the sub-mode index directly as the row.
        addSubMode(1, "Sword");
        addSubMode(1, "Pickaxe");
        addSubMode(1, "Axe");
        addSubMode(1, "Shovel");
        addSubMode(1, "Hoe");

        // Armor sub-modes follow the row order of ITEM_TABLE[1]. Mode 3 gets no sub-modes here;
        // its index is the flat trait index.
        addSubMode(2, "Helmet");
        addSubMode(2, "Chestplate");
        addSubMode(2, "Leggings");
        addSubMode(2, "Boots");
    }

    /**
     * Every sub-mode of modes 1 and 2 is open. For mode 3 the index follows the flat trait layout:
     * universal traits are open whenever capability data exists, and the other two ranges depend
     * on learned skills.
     */
    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        if (modeIndex != 3) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (subModeIndex < UNIVERSAL_TRAITS.length) {
            return true;
        }

        // Shifts past the three universal traits; for example index 9 becomes 6, the fire
        // attribute row.
        int adjustedIdx = subModeIndex - UNIVERSAL_TRAITS.length;
        if (adjustedIdx < ATTRIBUTE_TRAITS.length) {
            String[] attr = ATTRIBUTE_TRAITS[adjustedIdx];
            String element = attr[0];
            // Here the attribute range opens on one of the listed skills for its element, and
            // black_attack also opens dark.
            if (data.hasSkill("flame_attack") && element.equals("fire")) return true;
            if (data.hasSkill("flood_attack") && element.equals("water")) return true;
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return true;
            if (data.hasSkill("gale_attack") && element.equals("wind")) return true;
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return true;
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return true;
            if (data.hasSkill("black_attack") && element.equals("dark")) return true;
            return false;
        }

        // Shifts again past the 18 attribute rows so the remainder indexes ATTACK_ADDITION_TRAITS.
        adjustedIdx -= ATTRIBUTE_TRAITS.length;
        if (adjustedIdx < ATTACK_ADDITION_TRAITS.length) {
            String[] attr = ATTACK_ADDITION_TRAITS[adjustedIdx];
            String element = attr[0];
            String t1SkillId = ELEMENT_TO_T1_SKILL.get(element);
            String t2SkillId = ELEMENT_TO_T2_SKILL.get(element);
            // Either the element's T1 skill from the map or its T2 skill opens the trait. The
            // explicit checks that follow repeat the T2 map, apart from black_attack for dark.
            if (t1SkillId != null && data.hasSkill(t1SkillId)) return true;
            if (t2SkillId != null && data.hasSkill(t2SkillId)) return true;
            if (data.hasSkill("flame_attack") && element.equals("fire")) return true;
            if (data.hasSkill("flood_attack") && element.equals("water")) return true;
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return true;
            if (data.hasSkill("gale_attack") && element.equals("wind")) return true;
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return true;
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return true;
            if (data.hasSkill("black_attack") && element.equals("dark")) return true;
            return false;
        }

        // Indices 39 and above fall through every range and stay locked.
        return false;
    }

    @Override
    public int getBaseCost() {
        // No flat cost; MP is taken as a per-tick drain while charging and as a fixed 200 per
        // trait.
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 8.0f;
    }

    @Override
    public float getBaseExp() {
        return 150.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.35f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        // Mode 3 is not held; it runs once through onActivate.
        if (modeIndex == 3) return false;
        return true;
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    @Override
    public int getCooldown(int modeIndex, int level) {
        // Cooldowns are in ticks, so 600 is 30 seconds and 1200 is 60 seconds at 20 ticks per
        // second; the level is not used.
        if (modeIndex == 3) return 600;
        return 1200;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Returns 0 because the MP is drained in handleItemCreationHold and applyTraits rather
        // than charged up front.
        return 0;
    }

    /**
     * MP moved into the charge per hold tick. Level 1 gives 8, level 2 gives 8 + 3 = 11, and level
     * 4 gives 8 + (int)10.67 = 18.
     */
    public static int getMpDrainRate(int level) {
        return 8 + (int)((level - 1) * 3.5555555555555554);
    }

    /**
     * This caps how much MP one hold can store. Level 1 gives 800, level 2 gives 1377, level 4
     * gives 800 + 1733 = 2533, and level 10 gives 6000, exactly the High Magical threshold.
     */
    public static int getMaxAccumulated(int level) {
        return 800 + (int)((level - 1) * (TIER_THRESHOLDS[TIER_THRESHOLDS.length - 1] - 800) / 9.0);
    }

    /**
     * Maximum traits one item may carry. Level 1 to 3 gives 1 (level 3: (int)0.89 = 0), level 4
     * gives 2 and level 7 gives 1 + (int)2.67 = 3.
     */
    public static int getTraitLimit(int level) {
        return 1 + (int)((level - 1) * 0.4444444444444444);
    }

    public static int getTraitMpCost() {
        return 200;
    }

    /**
     * Scans from the highest threshold down and returns the first one the amount reaches. For
     * example, 1000 MP gives tier 5 because 800 ≤ 1000 < 1500. Any non-negative amount matches
     * threshold 0, so the final return is reached only for negative input.
     */
    public static int getTierFromAccumulated(int accumulated) {
        for (int i = TIER_THRESHOLDS.length - 1; i >= 0; i--) {
            if (accumulated >= TIER_THRESHOLDS[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // The hold logic runs only when the player's level does not report f_46443_, so the charge
        // map is only updated on that side.
        if (player.m_9236_().f_46443_) return;

        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(spiderData -> spiderData.getSkillInstance("wondrous_weapon_creation"))
                .orElse(null);

        if (instance == null) return;

        // Mode 3 is not hold-to-cast, so only the two item modes are charged here.
        if (modeIndex == 1 || modeIndex == 2) {
            handleItemCreationHold(player, level, instance, modeIndex);
        }
    }

    /**
     * Adds up to one tick's drain to the player's stored charge. It ends the hold through
     * onHoldEnd when the cap is already reached, the player has less than 1 MP, or nothing could
     * be consumed.
     */
    private void handleItemCreationHold(Player player, int level, SkillInstance instance, int modeIndex) {
        int accumulated = ACCUMULATED_MP.getOrDefault(player.m_20148_(), 0);
        int maxAccum = getMaxAccumulated(level);

        // When the previous tick filled the cap exactly, this tick creates the item instead of
        // draining more.
        if (accumulated >= maxAccum) {
            onHoldEnd(player, level, modeIndex);
            return;
        }

        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            if (spiderData.getMP() < 1) {
                onHoldEnd(player, level, modeIndex);
                return;
            }

            int drainRate = getMpDrainRate(level);
            // The drain is limited three ways: by the level's rate, by the room left under the cap
            // and by the MP on hand. Example at level 1: rate 8, accumulated 796, cap 800 gives a
            // drain of 4; the next tick sees 800 ≥ 800 and ends the hold.
            int mpDrain = Math.min(drainRate, maxAccum - accumulated);
            mpDrain = Math.min(mpDrain, spiderData.getMP());

            // The charge is stored only after consumeMP reports success, so the map never holds MP
            // that was not taken.
            if (mpDrain > 0 && spiderData.consumeMP(mpDrain)) {
                ACCUMULATED_MP.put(player.m_20148_(), accumulated + mpDrain);

                int newAccum = accumulated + mpDrain;
                if (player instanceof ServerPlayer sp) {
                    if (sp.f_19797_ % 10 == 0) { // Every 0.5s
                        // Status line example: 200 MP gives tier 2, Iron, with the next-tier note
                        // "Gold @ 300". At tier 8 the next-tier note is left empty because no
                        // higher threshold exists.
                        int tier = getTierFromAccumulated(newAccum);
                        String tierName = tier < TIER_NAMES.length ? TIER_NAMES[tier] : "Unknown";
                        String nextInfo = "";
                        if (tier < TIER_THRESHOLDS.length - 1) {
                            nextInfo = " | " + TIER_NAMES[tier + 1] + " @ " + TIER_THRESHOLDS[tier + 1];
                        }
                        sp.m_5661_(Component.m_237113_("§bCharging: §f" + newAccum + "/" + maxAccum + " MP §7(" + tierName + nextInfo + ")"), true);
                    }
                }
            } else {
                onHoldEnd(player, level, modeIndex);
            }
        });
    }

    /**
     * Ends a hold and creates the item. It is called by the framework and also from
     * handleItemCreationHold when charging stops, so one hold can create at most one item before
     * the charge is cleared.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(spiderData -> spiderData.getSkillInstance("wondrous_weapon_creation"))
                .orElse(null);

        if (instance == null) return;

        // Casting is cleared before the item is created, whether the hold ended by release, a full
        // cap or running out of MP.
        instance.clearCasting();

        // Modes 1 and 2 map to the first index of ITEM_TABLE, weapons at 0 and armor at 1; mode 3
        // creates nothing here.
        if (modeIndex == 1) {
            createItem(player, level, instance, 0);
        } else if (modeIndex == 2) {
            createItem(player, level, instance, 1);
        }
    }

    @Override
    public void onActivate(Player player, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // Trait mode does no work itself; the packet is sent only for a ServerPlayer, and the
        // choice is applied through applyTraitFromGui.
        if (modeIndex == 3 && player instanceof ServerPlayer sp) {
            NetworkManager.sendToPlayer(sp, new WondrousWeaponTraitGuiOpenPacket());
        }
    }

    /**
     * The modeType argument is 0 for weapons or 1 for armor; adding 1 gives the skill mode used
     * for sub-mode lookup and cooldown.
     */
    private void createItem(Player player, int level, SkillInstance instance, int modeType) {
        // Removing the entry, rather than reading it, makes the next hold start from zero even if
        // creation stops below.
        Integer stored = ACCUMULATED_MP.remove(player.m_20148_());
        int accumulated = stored != null ? stored : 0;
        if (accumulated <= 0) accumulated = 0;

        int tier = getTierFromAccumulated(accumulated);

        int modeIdx = modeType;
        // Guards keep the table lookups in range. An armor sub-mode index of 4 or more, beyond the
        // four armor rows, falls back to row 0, the helmet.
        if (modeIdx >= ITEM_TABLE.length) modeIdx = 0;

        int subIdx = getSubModeIndex(player, modeType + 1);
        if (subIdx >= ITEM_TABLE[modeIdx].length) subIdx = 0;

        // Every row has nine entries, one per tier, so any tier from getTierFromAccumulated is a
        // valid column.
        String itemKey = ITEM_TABLE[modeIdx][subIdx][tier];

        ItemStack stack = resolveItem(itemKey);
        // An empty stack ends creation here; the charge was already removed above, so no
        // experience, cooldown or refund follows.
        if (stack.m_41619_()) return;

        // A copy goes to the inventory first; only when that call returns false is another copy
        // handed to m_36176_.
        if (!player.m_150109_().m_36054_(stack.m_41777_())) {
            player.m_36176_(stack.m_41777_(), false);
        }

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11671_, SoundSource.PLAYERS, 0.5f, 1.5f);

        // Holds eight values, one for each of tiers 0 to 7. Tier 8 is past the end and takes the
        // fallback of 12, while tier 5 gives 90.
        int[] TIER_EXP_VALUES = {12, 18, 26, 40, 60, 90, 135, 200};
        int expGained = tier < TIER_EXP_VALUES.length ? TIER_EXP_VALUES[tier] : 12;
        instance.addExperience(expGained, player);

        if (player instanceof ServerPlayer sp) {
            sp.m_213846_(Component.m_237113_("Created: ")
                    .m_7220_(stack.m_41786_())
                    .m_130940_(ChatFormatting.GREEN)
                    .m_130946_(" (§7+" + expGained + " EXP§7)"));
        }

        // The cooldown starts only after an item was handed out, and it is keyed to mode 1 or 2 to
        // match the casting mode.
        instance.startCooldown(getCooldown(modeType + 1, level), modeType + 1);
        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Each early return and failed check spends no MP and starts no cooldown. Only a successful
     * append grants 5 experience and starts the 600-tick mode 3 cooldown. The checks run in a
     * fixed order: empty hand, unknown trait, duplicate, trait limit, then MP.
     */
    private void applyTraits(Player player, int level, SkillInstance instance, int traitIdx) {
        ItemStack heldItem = player.m_21205_();
        if (heldItem.m_41619_()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cNo item in main hand!").m_130940_(ChatFormatting.RED));
            }
            return;
        }

        // Traits live in a "Traits" list under the "AldetoWeaponData" compound. Type 8 is the NBT
        // string tag id, which matches the StringTag values appended below.
        CompoundTag tag = heldItem.m_41784_();
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        ListTag traits = weaponData.m_128437_("Traits", 8);

        int totalSubModes = UNIVERSAL_TRAITS.length + ATTRIBUTE_TRAITS.length + ATTACK_ADDITION_TRAITS.length;
        // An out-of-range index such as -1 or 39 is reset to 0, which selects Divine Protection.
        if (traitIdx < 0 || traitIdx >= totalSubModes) {
            traitIdx = 0;
        }

        String traitToApply = getTraitForSubMode(traitIdx, player);

        if (traitToApply == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cTrait not available - required skill not learned!").m_130940_(ChatFormatting.RED));
            }
            ACCUMULATED_TRAITS.put(player.m_20148_(), 0);
            return;
        }

        // Duplicates are found by comparing stored strings with the trait's display name, so
        // renaming a trait in the tables would stop old entries from matching.
        boolean hasTrait = false;
        for (int i = 0; i < traits.size(); i++) {
            if (traits.m_128778_(i).equals(traitToApply)) {
                hasTrait = true;
                break;
            }
        }

        boolean success = false;
        int mpCost = getTraitMpCost();

        if (hasTrait) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cItem already has '" + traitToApply + "'!").m_130940_(ChatFormatting.RED));
            }
        } else if (traits.size() >= getTraitLimit(level)) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cItem already has the maximum of " + getTraitLimit(level) + " trait(s)!").m_130940_(ChatFormatting.RED));
            }
        } else {
            String finalTrait = traitToApply;
            boolean hasEnoughMp = SpiderCapability.getSpiderData(player)
                    .map(spiderData -> {
                        // MP is checked before it is consumed, so a player with less than 200 MP
                        // loses nothing.
                        if (spiderData.getMP() < mpCost) return false;
                        spiderData.consumeMP(mpCost);
                        return true;
                    }).orElse(false);

            if (!hasEnoughMp) {
                if (player instanceof ServerPlayer sp) {
                    sp.m_213846_(Component.m_237113_("§cNot enough MP to apply trait! Need " + mpCost + " MP.").m_130940_(ChatFormatting.RED));
                }
            } else {
                // The list, compound and tag are written back in that order before the tag is set
                // on the held stack.
                traits.add(StringTag.m_129297_(finalTrait));
                weaponData.m_128365_("Traits", traits);
                tag.m_128365_("AldetoWeaponData", weaponData);
                heldItem.m_41751_(tag);

                if (player instanceof ServerPlayer sp) {
                    sp.m_213846_(Component.m_237113_("§aAdded trait: " + finalTrait + " (cost: " + mpCost + " MP)").m_130940_(ChatFormatting.GREEN));
                }
                success = true;
            }
        }

        if (success) {
            int expGained = 5;
            instance.addExperience(expGained, player);
            instance.startCooldown(getCooldown(3, level), 3);
        }

        // The data is marked dirty on every call that reaches here with a ServerPlayer, whether or
        // not a trait was added.
        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Entry point for a chosen flat trait index. It reaches the instance method applyTraits
     * through the skill definition cached on the player's instance, and does nothing when that
     * definition is not this class.
     */
    public static void applyTraitFromGui(ServerPlayer player, int traitIdx) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("wondrous_weapon_creation");
        if (instance == null) return;

        Skill skillDef = instance.getCachedSkillDef();
        if (skillDef instanceof WondrousWeaponCreationSkill wwc) {
            wwc.applyTraits(player, instance.getLevel(), instance, traitIdx);
        }
    }

    /**
     * Returns 39 entries aligned with the flat trait index that applyTraitFromGui accepts. Locked
     * traits are null, and every entry is null when the player has no capability data.
     */
    public static String[] getAvailableTraits(Player player) {
        int total = UNIVERSAL_TRAITS.length + ATTRIBUTE_TRAITS.length + ATTACK_ADDITION_TRAITS.length;
        String[] result = new String[total];
        for (int i = 0; i < total; i++) {
            result[i] = getTraitForSubMode(i, player);
        }
        return result;
    }

    /**
     * Turns a flat index into the trait display name to store, or null when it is locked. It keeps
     * the same index layout as isSubModeUnlocked.
     */
    private static String getTraitForSubMode(int subModeIdx, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return null;

        if (subModeIdx < UNIVERSAL_TRAITS.length) {
            return UNIVERSAL_TRAITS[subModeIdx];
        }

        int adjustedIdx = subModeIdx - UNIVERSAL_TRAITS.length;
        if (adjustedIdx < ATTRIBUTE_TRAITS.length) {
            String[] attr = ATTRIBUTE_TRAITS[adjustedIdx];
            String element = attr[0];
            // An attribute trait resolves only for the six elements in ELEMENT_TO_T2_SKILL, and
            // the explicit checks after it name those same six skills. No dark entry is listed
            // here.
            String t2SkillId = ELEMENT_TO_T2_SKILL.get(element);
            if (t2SkillId != null && data.hasSkill(t2SkillId)) {
                return attr[1];
            }
            if (data.hasSkill("flame_attack") && element.equals("fire")) return attr[1];
            if (data.hasSkill("flood_attack") && element.equals("water")) return attr[1];
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return attr[1];
            if (data.hasSkill("gale_attack") && element.equals("wind")) return attr[1];
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return attr[1];
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return attr[1];
            return null;
        }

        adjustedIdx -= ATTRIBUTE_TRAITS.length;
        if (adjustedIdx < ATTACK_ADDITION_TRAITS.length) {
            String[] attr = ATTACK_ADDITION_TRAITS[adjustedIdx];
            String element = attr[0];
            String t1SkillId = ELEMENT_TO_T1_SKILL.get(element);
            String t2SkillId = ELEMENT_TO_T2_SKILL.get(element);
            // Example for index 27, the fire attack addition: it resolves with fire_attack from
            // the T1 map or flame_attack from the T2 map.
            if (t1SkillId != null && data.hasSkill(t1SkillId)) return attr[1];
            if (t2SkillId != null && data.hasSkill(t2SkillId)) return attr[1];
            if (data.hasSkill("flame_attack") && element.equals("fire")) return attr[1];
            if (data.hasSkill("flood_attack") && element.equals("water")) return attr[1];
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return attr[1];
            if (data.hasSkill("gale_attack") && element.equals("wind")) return attr[1];
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return attr[1];
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return attr[1];
            return null;
        }

        return null;
    }

    /**
     * Reads the instance's current sub-mode index and defaults to 0 when the data or instance is
     * absent. The modeIndex argument does not affect the result.
     */
    private int getSubModeIndex(Player player, int modeIndex) {
        return SpiderCapability.getSpiderData(player)
                .map(spiderData -> {
                    SkillInstance instance = spiderData.getSkillInstance("wondrous_weapon_creation");
                    return instance != null ? instance.getSubModeIndex() : 0;
                })
                .orElse(0);
    }

    /**
     * Scans every registered item and returns the first whose key location, as a string, equals
     * the table key.
     */
    private static ItemStack resolveItem(String key) {
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getKey().m_135782_().toString().equals(key)) {
                return new ItemStack(entry.getValue());
            }
        }
        // Without a scan match, the item is looked up by ResourceLocation, and an m_41619_ stack
        // is replaced with ItemStack.f_41583_. That result makes createItem stop.
        ResourceLocation rl = new ResourceLocation(key);
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(rl));
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        return super.completeExecution(player, instance, modeIndex);
    }

    @Override
    public String getDescription() {
        return "The pinnacle of material manifestation — refined beyond mortal crafting into true sorcery. " +
               "Your creations now emerge at the high-magical tier, and more remarkably, you can infuse weapons " +
               "with elemental essence. Hold a blade and imprint upon it the very forces of destruction, granting " +
               "it attributes that rival the elements themselves.";
    }

    /**
     * Display text only: no method reads these lines. When a constant or formula above changes,
     * this text needs a matching edit.
     */
    @Override
    public List<String> getBehavior() {
        return List.of(
"Hold-to-Cast: Enhanced item creation with trait application",
"",
"Item Creation (Mode 1-2):",
"  • MP Drain: 8 → 40 per tick based on level",
"  • Formula: 8 + (level - 1) × 3.56",
"  • Max Accumulated: 800 → 6000 MP based on level",
"  • Formula: 800 + (level - 1) × 577.78",
"",
"Tier System (9 tiers, based on accumulated MP):",
"  • Tier 0: Wood (0 MP)",
"  • Tier 1: Stone (50 MP)",
"  • Tier 2: Iron (150 MP)",
"  • Tier 3: Gold (300 MP)",
"  • Tier 4: Diamond (500 MP)",
"  • Tier 5: Netherite (800 MP)",
"  • Tier 6: Magic Infused (1500 MP)",
"  • Tier 7: Low Magical (3000 MP)",
"  • Tier 8: High Magical (6000 MP)",
"",
"Trait Application (Mode 3):",
"  • Trait Limit: 1 → 5 based on level",
"  • Formula: 1 + (level - 1) × 0.44",
"  • MP Cost: 200 per trait",
"",
"Trait Categories:",
"  • Universal (3): Divine Protection, Automatic Repair, Automatic Recovery",
"  • Attribute (18): Requires T2 elemental skill",
"  • Attack Addition (18): Requires T1/T2 elemental skill",
"",
"Cooldowns:",
"  • Mode 1-2: 60 seconds (1200 ticks)",
"  • Mode 3: 30 seconds (600 ticks)",
"",
"Note: Final tier - cannot evolve further"
        );
    }
}
