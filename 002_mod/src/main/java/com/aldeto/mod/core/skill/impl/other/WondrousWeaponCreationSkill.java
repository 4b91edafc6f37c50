/*
 * Implements a hold-to-cast skill with three modes. Modes 1 and 2 drain MP each server tick into a
 * per-player pool; on release they give a weapon or armor piece whose tier is the highest
 * threshold the pool reached. Mode 3 charges a trait counter instead, and on release writes one
 * named trait into the main-hand item's NBT. onHoldTick sends each tick to one of two hold
 * handlers, which call onHoldEnd themselves when a cap is hit or MP runs out; onHoldEnd clears
 * casting and then calls createItem or applyTraits. The pools live in two static UUID-keyed maps
 * shared by all players, and trait sub-mode indices depend on the fixed block order set up in the
 * constructor.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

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
 * Wondrous Weapon Creation
 * <p>
 * Hold-to-cast item creation skill.
 * <p>
 * Item Creation: 9 tiers based on accumulated MP, produces Magic Infused / Low Magical / High Magical gear.
 * Trait Application: Adds the selected trait to the item in the main hand.
 * <p>
 * Traits (39):
 * - Universal: Divine Protection, Automatic Repair, Automatic Recovery
 * - Attribute: destruction, cutting, piercing, impact, shock, heresy, fire, water, ice, wind, earth, lightning, light, dark, poison, space, heavy, curse
 * - Attack Addition: one per element above
 */
public class WondrousWeaponCreationSkill extends Skill {

    // ==================== ITEM CREATION TIERS ====================
    // 9 tiers for wondrous weapon/armor creation based on accumulated MP
    private static final int[] TIER_THRESHOLDS = {0, 50, 150, 300, 500, 800, 1500, 3000, 6000};
    /**
     * TIER_NAMES, TIER_THRESHOLDS and the innermost index of ITEM_TABLE are parallel arrays of
     * nine entries each, all indexed by tier. The ITEM_TABLE rows follow the order of the weapon
     * and armor sub-modes added in the constructor, so a new tier or item type has to be added to
     * all of them together.
     */
    private static final String[] TIER_NAMES = {
            "Wood", "Stone", "Iron", "Gold", "Diamond", "Netherite",
            "Magic Infused", "Low Magical", "High Magical"
    };

    // Items indexed as [mode][sub-mode][tier]
    // Modes: 0=Weapon, 1=Armor
    private static final String[][][] ITEM_TABLE = {
            // Weapons
            {
                    // Sword
                    {"minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
                            "minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:netherite_sword",
                            "aldeto:magic_infused_sword", "aldeto:low_magical_sword", "aldeto:high_magical_sword"},
                    // Pickaxe
                    {"minecraft:wooden_pickaxe", "minecraft:stone_pickaxe", "minecraft:iron_pickaxe",
                            "minecraft:golden_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe",
                            "aldeto:magic_infused_pickaxe", "aldeto:low_magical_pickaxe", "aldeto:high_magical_pickaxe"},
                    // Axe
                    {"minecraft:wooden_axe", "minecraft:stone_axe", "minecraft:iron_axe",
                            "minecraft:golden_axe", "minecraft:diamond_axe", "minecraft:netherite_axe",
                            "aldeto:magic_infused_axe", "aldeto:low_magical_axe", "aldeto:high_magical_axe"},
                    // Shovel
                    {"minecraft:wooden_shovel", "minecraft:stone_shovel", "minecraft:iron_shovel",
                            "minecraft:golden_shovel", "minecraft:diamond_shovel", "minecraft:netherite_shovel",
                            "aldeto:magic_infused_shovel", "aldeto:low_magical_shovel", "aldeto:high_magical_shovel"},
                    // Hoe
                    {"minecraft:wooden_hoe", "minecraft:stone_hoe", "minecraft:iron_hoe",
                            "minecraft:golden_hoe", "minecraft:diamond_hoe", "minecraft:netherite_hoe",
                            "aldeto:magic_infused_hoe", "aldeto:low_magical_hoe", "aldeto:high_magical_hoe"}
            },
            // Armor
            {
                    // Helmet
                    {"minecraft:leather_helmet", "minecraft:chainmail_helmet", "minecraft:iron_helmet",
                            "minecraft:golden_helmet", "minecraft:diamond_helmet", "minecraft:netherite_helmet",
                            "aldeto:magic_infused_helmet", "aldeto:low_magical_helmet", "aldeto:high_magical_helmet"},
                    // Chestplate
                    {"minecraft:leather_chestplate", "minecraft:chainmail_chestplate", "minecraft:iron_chestplate",
                            "minecraft:golden_chestplate", "minecraft:diamond_chestplate", "minecraft:netherite_chestplate",
                            "aldeto:magic_infused_chestplate", "aldeto:low_magical_chestplate", "aldeto:high_magical_chestplate"},
                    // Leggings
                    {"minecraft:leather_leggings", "minecraft:chainmail_leggings", "minecraft:iron_leggings",
                            "minecraft:golden_leggings", "minecraft:diamond_leggings", "minecraft:netherite_leggings",
                            "aldeto:magic_infused_leggings", "aldeto:low_magical_leggings", "aldeto:high_magical_leggings"},
                    // Boots
                    {"minecraft:leather_boots", "minecraft:chainmail_boots", "minecraft:iron_boots",
                            "minecraft:golden_boots", "minecraft:diamond_boots", "minecraft:netherite_boots",
                            "aldeto:magic_infused_boots", "aldeto:low_magical_boots", "aldeto:high_magical_boots"}
            }
    };

    // ==================== TRAIT CONSTANTS ====================

    // Universal traits (always available)
    private static final String[] UNIVERSAL_TRAITS = {
            "Divine Protection",
            "Automatic Repair",
            "Automatic Recovery"
    };

    // Attribute traits (require the element's T2 skill)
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

    // Attack Addition traits (require the element's T1 or T2 skill)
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
     * Maps an element key from the trait tables to the skill id that unlocks that element's
     * Attribute trait. Only fire, water, ice, wind, earth and lightning have an entry here, and a
     * lookup for any other element returns null.
     */
    private static final Map<String, String> ELEMENT_TO_T2_SKILL = new HashMap<>();
    /**
     * Holds an entry for every element key in ATTACK_ADDITION_TRAITS. Learning the mapped skill,
     * or the element's ELEMENT_TO_T2_SKILL skill, unlocks that element's Attack Addition trait.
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
     * Registers the skill under the id wondrous_weapon_creation. onHoldTick, onHoldEnd and
     * getSubModeIndex use the same id to find this skill's instance in the player's data.
     */
    public WondrousWeaponCreationSkill() {
        super("wondrous_weapon_creation",
                "Wondrous Weapon Creation",
                new ResourceLocation("aldeto", "textures/gui/skills/wondrous_weapon_creation.png"),
                SkillType.ACTIVE,
                false,
                "Other");

        // The rest of the class refers to these modes by the numbers 1 (Weapon), 2 (Armor) and 3
        // (Trait), which match the first argument of addSubMode below.
        addMode("Weapon");
        addMode("Armor");
        addMode("Trait");

        // Weapon sub-modes
        addSubMode(1, "Sword");
        // The order of these sub-modes must match the row order of ITEM_TABLE[0], because
        // createItem indexes that table with the selected sub-mode index.
        addSubMode(1, "Pickaxe");
        addSubMode(1, "Axe");
        addSubMode(1, "Shovel");
        addSubMode(1, "Hoe");

        // Armor sub-modes
        addSubMode(2, "Helmet");
        // The armor sub-modes must likewise stay in the row order of ITEM_TABLE[1].
        addSubMode(2, "Chestplate");
        addSubMode(2, "Leggings");
        addSubMode(2, "Boots");

        // Trait sub-modes
        for (String trait : UNIVERSAL_TRAITS) {
            // Trait sub-modes are appended in three blocks: indices 0-2 are universal traits, 3-20
            // are attribute traits and 21-38 are attack additions. isSubModeUnlocked and
            // getTraitForSubMode subtract the block lengths in this same order to find an entry,
            // so reordering these loops changes which trait each index means.
            addSubMode(3, trait);
        }
        for (String[] attr : ATTRIBUTE_TRAITS) {
            // The label used is each pair's display name at index 1, which is also the exact
            // string that applyTraits stores in item NBT.
            addSubMode(3, attr[1]);
        }
        for (String[] attr : ATTACK_ADDITION_TRAITS) {
            addSubMode(3, attr[1]);
        }
    }

    // Accumulated MP per player during hold
    private static final Map<UUID, Integer> ACCUMULATED_MP = new HashMap<>();

    /**
     * Holds the trait charge for each player UUID during a mode 3 hold. Unlike ACCUMULATED_MP,
     * this entry is set back to 0 rather than removed when the hold ends. Both maps are static
     * HashMaps shared by every player and every instance of this skill.
     */
    private static final Map<UUID, Integer> ACCUMULATED_TRAITS = new HashMap<>();

    /**
     * Only trait sub-modes are gated. The index is reduced by each block length in turn. For
     * example, index 9 becomes attribute entry 6 (fire), which needs flame_attack, and index 27
     * becomes attack-addition entry 6 (fire), which needs fire_attack or flame_attack. A player
     * with no spider data sees every trait as locked, universal ones included, because the null
     * check comes before the universal check.
     */
    @Override
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        if (modeIndex != 3) return true; // Only Trait mode has requirements

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (subModeIndex < UNIVERSAL_TRAITS.length) {
            // Universal traits always available
            return true;
        }

        int adjustedIdx = subModeIndex - UNIVERSAL_TRAITS.length;
        if (adjustedIdx < ATTRIBUTE_TRAITS.length) {
            // Attribute trait
            String[] attr = ATTRIBUTE_TRAITS[adjustedIdx];
            String element = attr[0];
            // Requires the T2 skill for this element
            if (data.hasSkill("flame_attack") && element.equals("fire")) return true;
            if (data.hasSkill("flood_attack") && element.equals("water")) return true;
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return true;
            if (data.hasSkill("gale_attack") && element.equals("wind")) return true;
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return true;
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return true;
            // Attribute elements outside the six checked above, such as destruction or curse, fall
            // through to this line and are always reported as locked.
            return false;
        }

        adjustedIdx -= ATTRIBUTE_TRAITS.length;
        if (adjustedIdx < ATTACK_ADDITION_TRAITS.length) {
            // Attack Addition trait
            String[] attr = ATTACK_ADDITION_TRAITS[adjustedIdx];
            String element = attr[0];
            // The T1 map covers all eighteen elements, while the T2 map returns null for the
            // twelve outside its six entries; the null checks below skip those lookups.
            String t1SkillId = ELEMENT_TO_T1_SKILL.get(element);
            String t2SkillId = ELEMENT_TO_T2_SKILL.get(element);

            if (t1SkillId != null && data.hasSkill(t1SkillId)) return true;
            if (t2SkillId != null && data.hasSkill(t2SkillId)) return true;
            if (data.hasSkill("flame_attack") && element.equals("fire")) return true;
            if (data.hasSkill("flood_attack") && element.equals("water")) return true;
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return true;
            if (data.hasSkill("gale_attack") && element.equals("wind")) return true;
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return true;
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return true;
            return false;
        }

        // Reached only for sub-mode indices of 39 or more, past the last attack addition.
        return false;
    }

    /**
     * No base cost is used here; MP is taken directly from the player's data by
     * handleItemCreationHold and by applyTraits.
     */
    @Override
    public int getBaseCost() {
        return -1; // Variable cost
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

    /**
     * The formulas below give their top values at level 10; for example, getMaxAccumulated reaches
     * 6000 there.
     */
    @Override
    public int getMaxLevel() {
        return 10;
    }

    /**
     * Returns true for all three modes, so every effect runs through onHoldTick and onHoldEnd, and
     * completeExecution does no work.
     */
    @Override
    public boolean isHoldToCast(int modeIndex) {
        return true; // Hold to accumulate MP / charge traits
    }

    @Override
    public boolean hasCustomActionBar() {
        return true;
    }

    /**
     * Values are in ticks. Any mode other than 3, including 1 and 2, gets the item-creation
     * cooldown.
     */
    @Override
    public int getCooldown(int modeIndex, int level) {
        if (modeIndex == 3) return 600; // 30 seconds for trait mode
        return 1200; // 60 seconds for item creation
    }

    /**
     * The 200 for mode 3 is the same value getTraitMpCost returns. Modes 1 and 2 report 0 because
     * their MP is consumed tick by tick in handleItemCreationHold.
     */
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        if (modeIndex == 3) {
            // Trait application: fixed MP cost
            return 200;
        }
        return 0; // Item creation: variable cost during hold
    }

    /**
     * MP drained per tick during item creation hold.
     * Formula: 8 + (level - 1) * 3.56
     */
    public static int getMpDrainRate(int level) {
        // The fraction is truncated before it is added. Level 1 drains 8 per tick, level 2 drains
        // 8 + (int) 3.56 = 11, and level 5 drains 8 + (int) 14.22 = 22.
        return 8 + (int) ((level - 1) * 3.5555555555555554);
    }

    /**
     * Max accumulated MP for item creation.
     * Formula: 800 + (level - 1) * 577.78
     */
    public static int getMaxAccumulated(int level) {
        // Level 1 caps at 800, exactly the Netherite threshold. Level 2 caps at 1377 and level 10
        // at 800 + 5200 = 6000, exactly the High Magical threshold.
        return 800 + (int) ((level - 1) * (TIER_THRESHOLDS[TIER_THRESHOLDS.length - 1] - 800) / 9.0);
    }

    /**
     * Trait limit per application.
     * Formula: 1 + (level - 1) * 0.44
     */
    public static int getTraitLimit(int level) {
        // Truncation makes the limit step up slowly: levels 1-3 give 1 (level 3 is 1 + (int)
        // 0.89), level 4 gives 2 and level 7 gives 3.
        return 1 + (int) ((level - 1) * 0.4444444444444444);
    }

    /**
     * Fixed MP cost per trait application.
     */
    public static int getTraitMpCost() {
        // Both handleTraitApplyHold and applyTraits read this method, so the MP check during the
        // hold and the MP actually charged on apply stay equal.
        return 200;
    }

    // ==================== TIER HELPER ====================

    public static int getTierFromAccumulated(int accumulated) {
        // Scans from the highest threshold down and returns the first one reached. For example,
        // 1000 MP returns tier 5 (800), 1499 still returns 5, and 1500 returns 6.
        for (int i = TIER_THRESHOLDS.length - 1; i >= 0; i--) {
            if (accumulated >= TIER_THRESHOLDS[i]) return i;
        }
        // Reached only for negative input, because TIER_THRESHOLDS[0] is 0 and matches any value
        // of zero or more.
        return 0;
    }

    // ==================== HOLD-TO-CAST ====================

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Runs only on the server side; on the client the level reports itself as client-side and
        // nothing happens.
        if (player.m_9236_().f_46443_) return;

        // If the player has no spider data, or that data has no instance of this skill, the tick
        // is ignored.
        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(data -> data.getSkillInstance("wondrous_weapon_creation"))
                .orElse(null);
        if (instance == null) return;

        // Modes other than 1, 2 and 3 do nothing during the hold.
        if (modeIndex == 1 || modeIndex == 2) {
            // Item creation mode - accumulate MP
            handleItemCreationHold(player, level, instance, modeIndex);
        } else if (modeIndex == 3) {
            // Trait application mode - charge traits over time
            handleTraitApplyHold(player, level, instance);
        }
    }

    /**
     * Builds the MP pool one tick at a time until it reaches the level cap, the player's MP runs
     * out, or a drain fails; any of these triggers onHoldEnd. For example, at level 1 the drain is
     * 8 and the cap is 800, so 100 full ticks reach Netherite. At level 5 the cap is 800 +
     * (int)(20800 / 9.0) = 3111, which is enough for Low Magical.
     */
    private void handleItemCreationHold(Player player, int level, SkillInstance instance, int modeIndex) {
        // The first tick of a hold finds no entry and starts from 0.
        int accumulated = ACCUMULATED_MP.getOrDefault(player.m_20148_(), 0);
        int maxAccum = getMaxAccumulated(level);

        // Check if already at max accumulation
        if (accumulated >= maxAccum) {
            // Auto-release when maxed
            onHoldEnd(player, level, modeIndex);
            // onHoldEnd has already created the item and removed the pool entry, so returning here
            // stops this tick from draining into a fresh pool.
            return;
        }

        // If the player has no spider data, this tick does nothing and no release happens.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Releasing with an empty MP bar still creates an item, at whatever tier the pool had
            // reached.
            if (data.getMP() < 1) {
                // Out of MP, stop accumulating and release
                onHoldEnd(player, level, modeIndex);
                return;
            }

            int drainRate = getMpDrainRate(level);
            // The drain is clipped to the room left under the cap and then to the MP available.
            // For example, 795 accumulated with a cap of 800 and a drain of 8 gives 5; if the
            // player has only 3 MP, it gives 3.
            int mpDrain = Math.min(drainRate, maxAccum - accumulated);
            mpDrain = Math.min(mpDrain, data.getMP());

            // The pool grows only when consumeMP reports success. A zero drain or a failed consume
            // goes to the else branch, which releases.
            if (mpDrain > 0 && data.consumeMP(mpDrain)) {
                ACCUMULATED_MP.put(player.m_20148_(), accumulated + mpDrain);
                int newAccum = accumulated + mpDrain;

                // Updates the action bar (the true argument) every 10th tick of the player's tick
                // counter. For example, 1000 of 1377 shows "Netherite | Magic Infused @ 1500".
                if (player instanceof ServerPlayer sp && sp.f_19797_ % 10 == 0) {
                    int tier = getTierFromAccumulated(newAccum);
                    String tierName = tier < TIER_NAMES.length ? TIER_NAMES[tier] : "Unknown";

                    // Show next tier threshold
                    String nextInfo = "";
                    // At tier 8, the highest, no next-tier text is added.
                    if (tier < TIER_THRESHOLDS.length - 1) {
                        nextInfo = " | " + TIER_NAMES[tier + 1] + " @ " + TIER_THRESHOLDS[tier + 1];
                    }

                    sp.m_5661_(
                            Component.m_237113_("§bCharging: §f" + newAccum + "/" + maxAccum + " MP §7(" + tierName + nextInfo + ")"),
                            true
                    );
                }
            } else {
                // Can't drain more - auto-release
                onHoldEnd(player, level, modeIndex);
            }
        });
    }

    // Track accumulated traits during hold: 1 trait charged per hold tick
    private void handleTraitApplyHold(Player player, int level, SkillInstance instance) {
        // Adds one charge per tick and takes no MP here; the MP is deducted once in applyTraits.
        int accumulated = ACCUMULATED_TRAITS.getOrDefault(player.m_20148_(), 0);
        // At level 1 the limit is 1. The first tick raises the charge to 1, and the next tick hits
        // this cap and releases.
        int maxTraits = getTraitLimit(level);
        int mpCost = getTraitMpCost();

        // Check if already at max
        if (accumulated >= maxTraits) {
            // Auto-release when maxed
            onHoldEnd(player, level, 3);
            return;
        }

        // Check if player has enough MP
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Compares current MP only against the cost of one trait, not against the charge
            // multiplied by the cost.
            if (data.getMP() < mpCost) {
                // Can't afford another trait, auto-release
                if (player instanceof ServerPlayer sp) {
                    sp.m_5661_(Component.m_237113_("§cNot enough MP! Need " + mpCost + " MP per trait. Current: " + data.getMP()), true);
                }
                // Releasing still applies a trait when at least one charge was stored before MP
                // fell short.
                onHoldEnd(player, level, 3);
                return;
            }

            // Add +1 trait per tick
            ACCUMULATED_TRAITS.put(player.m_20148_(), accumulated + 1);
            int newAccum = accumulated + 1;

            // Uses the same every-10-ticks action-bar rule as item creation.
            if (player instanceof ServerPlayer sp && sp.f_19797_ % 10 == 0) {
                sp.m_5661_(Component.m_237113_("§bCharging Traits: §f" + newAccum + "/" + maxTraits + " §7(holding...)"), true);
            }
        });
    }

    /**
     * Called both when the player lets go and by the two hold handlers when a cap is reached or MP
     * runs out. It repeats the server-side and instance checks because those handlers call it
     * directly.
     */
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(data -> data.getSkillInstance("wondrous_weapon_creation"))
                .orElse(null);
        if (instance == null) return;

        // Casting state is cleared before the effect runs, even when createItem or applyTraits
        // then returns early.
        instance.clearCasting();

        // Converts the 1-based mode number to the 0-based first index of ITEM_TABLE: mode 1 uses
        // the weapons and mode 2 the armor.
        if (modeIndex == 1) {
            createItem(player, level, instance, 0); // Weapon
        } else if (modeIndex == 2) {
            createItem(player, level, instance, 1); // Armor
        } else if (modeIndex == 3) {
            applyTraits(player, level, instance);
        }
    }

    /**
     * Turns the pooled MP into one item, then gives experience, starts the mode's cooldown and
     * marks the player data as changed.
     */
    private void createItem(Player player, int level, SkillInstance instance, int modeType) {
        // Removing the entry reads the pool and clears it in one step, so the next hold starts
        // from 0.
        Integer removed = ACCUMULATED_MP.remove(player.m_20148_());
        int accumulated = removed != null ? removed : 0;
        // A missing entry or a non-positive value is treated as 0, which is tier 0 (Wood or
        // Leather).
        if (accumulated <= 0) {
            accumulated = 0;
        }

        // Determine tier
        int tier = getTierFromAccumulated(accumulated);

        // Get item based on mode and sub-mode
        int modeIdx = modeType;
        // Guards the table index; modeType is 0 or 1 from onHoldEnd, and ITEM_TABLE has two
        // entries.
        if (modeIdx >= ITEM_TABLE.length) modeIdx = 0;

        // Reads the sub-mode currently selected on this skill's instance. A sub index past the row
        // count falls back to 0, which is Sword or Helmet.
        int subIdx = getSubModeIndex(player, modeType + 1);
        if (subIdx >= ITEM_TABLE[modeIdx].length) subIdx = 0;

        // Example: armor with sub-mode 2 and 1000 MP pooled gives tier 5, which is
        // minecraft:netherite_leggings.
        String itemKey = ITEM_TABLE[modeIdx][subIdx][tier];
        // An unregistered key comes back as an empty stack.
        ItemStack stack = resolveItem(itemKey);

        // An empty stack ends the method here. The pool is already removed and its MP already
        // spent, and no experience or cooldown is given.
        if (stack.m_41619_()) return;

        // Give item to player
        if (!player.m_150109_().m_36054_(stack.m_41777_())) {
            // Adds to the inventory and drops the item at the player if the add fails. Each call
            // gets its own copy, so stack stays intact for the chat message built below.
            player.m_36176_(stack.m_41777_(), false);
        }

        // Sound effect
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11671_, SoundSource.PLAYERS, 0.5f, 1.5f);

        // EXP reward per tier
        int[] TIER_EXP_VALUES = {12, 18, 26, 40, 60, 90, 135, 200};
        // Experience comes from the tier's entry in the table; for example, tier 5 gives 90 and
        // tier 0 gives 12.
        int expGained = tier < TIER_EXP_VALUES.length ? TIER_EXP_VALUES[tier] : 12;

        instance.addExperience(expGained, player);

        if (player instanceof ServerPlayer sp) {
            // The message shows the created item's display name followed by the experience gained.
            sp.m_213846_(Component.m_237113_("Created: ").m_7220_(stack.m_41786_())
                    .m_130940_(ChatFormatting.GREEN)
                    .m_130946_(" (§7+" + expGained + " EXP§7)"));
        }

        // Modes 1 and 2 both start a 1200-tick cooldown on their own mode number.
        instance.startCooldown(getCooldown(modeType + 1, level), modeType + 1);
        // Only a ServerPlayer is flagged, so the changed MP and experience are marked dirty on the
        // server.
        if (player instanceof ServerPlayer sp) SpiderCapability.markDirty(sp);
    }

    /**
     * On release, adds the single trait chosen by the current trait sub-mode to the main-hand
     * item, charging getTraitMpCost once. The charged count only has to be positive. Every exit
     * path sets the charge back to 0.
     */
    private void applyTraits(Player player, int level, SkillInstance instance) {
        int traitCount = ACCUMULATED_TRAITS.getOrDefault(player.m_20148_(), 0);
        // A release with no charge, for example when the player had no spider data during the
        // hold, does nothing apart from resetting the counter.
        if (traitCount <= 0) {
            ACCUMULATED_TRAITS.put(player.m_20148_(), 0);
            return;
        }

        // Only the main-hand item is checked; an empty hand is refused without taking any MP.
        ItemStack heldItem = player.m_21205_();
        if (heldItem.m_41619_()) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cNo item in main hand!").m_130940_(ChatFormatting.RED));
            }
            ACCUMULATED_TRAITS.put(player.m_20148_(), 0);
            return;
        }

        // Get current traits from item (list of string tags, type id 8)
        CompoundTag tag = heldItem.m_41784_();
        // getCompound returns a new, unattached compound when the key is missing, which is why the
        // compound is put back into the tag after the trait is added.
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        // Type 8 asks for a list of string tags. A missing key, or a list of some other type,
        // gives an empty unattached list, which is why the list is written back as well.
        ListTag traits = weaponData.m_128437_("Traits", 8);

        int currentTraits = traits.size();
        int traitsToAdd = Math.min(traitCount, getTraitLimit(level));

        // Reads the selected trait sub-mode; an index outside 0-38 falls back to 0, Divine
        // Protection.
        int subModeIdx = getSubModeIndex(player, 3);
        int universalCount = UNIVERSAL_TRAITS.length;
        int attributeCount = ATTRIBUTE_TRAITS.length;
        int attackAddCount = ATTACK_ADDITION_TRAITS.length;
        int totalSubModes = universalCount + attributeCount + attackAddCount;

        if (subModeIdx < 0 || subModeIdx >= totalSubModes) subModeIdx = 0;

        // Returns null when the player lacks the skill that unlocks the selected trait. No MP is
        // taken and no cooldown starts in that case.
        String traitToApply = getTraitForSubMode(subModeIdx, player);
        if (traitToApply == null) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cTrait not available - required skill not learned!").m_130940_(ChatFormatting.RED));
            }
            ACCUMULATED_TRAITS.put(player.m_20148_(), 0);
            return;
        }

        // Check for duplicates
        boolean hasTrait = false;
        // Matches by exact string equality against the stored display names.
        for (int i = 0; i < traits.size(); i++) {
            if (traits.m_128778_(i).equals(traitToApply)) {
                hasTrait = true;
                break;
            }
        }

        boolean success = false;
        int mpCost = getTraitMpCost();

        // A duplicate is refused before any MP is checked, so it costs nothing and starts no
        // cooldown.
        if (hasTrait) {
            if (player instanceof ServerPlayer sp) {
                sp.m_213846_(Component.m_237113_("§cItem already has '" + traitToApply + "'!").m_130940_(ChatFormatting.RED));
            }
        } else {
            final String finalTrait = traitToApply;
            // Consume MP and apply trait
            boolean hasEnoughMp = SpiderCapability.getSpiderData(player).map(data -> {
                if (data.getMP() < mpCost) return false;
                // The check on the line above already ensures the MP covers the cost.
                data.consumeMP(mpCost);
                return true;
            }).orElse(false);

            if (!hasEnoughMp) {
                if (player instanceof ServerPlayer sp) {
                    sp.m_213846_(Component.m_237113_("§cNot enough MP to apply trait! Need " + mpCost + " MP.").m_130940_(ChatFormatting.RED));
                }
            } else {
                // Add trait
                traits.add(StringTag.m_129297_(finalTrait));
                // Writes the list into the compound, the compound into the tag, and the tag onto
                // the stack. Either object may have been newly created above rather than taken
                // from the item.
                weaponData.m_128365_("Traits", traits);
                tag.m_128365_("AldetoWeaponData", weaponData);
                heldItem.m_41751_(tag);

                if (player instanceof ServerPlayer sp) {
                    sp.m_213846_(Component.m_237113_("§aAdded trait: " + finalTrait + " (cost: " + mpCost + " MP)").m_130940_(ChatFormatting.GREEN));
                }
                success = true;
            }
        }

        // Fixed 5 EXP per successfully applied trait
        if (success) {
            // Experience and the 600-tick trait cooldown are given only when a trait was actually
            // written.
            int expGained = 5;
            instance.addExperience(expGained, player);
            instance.startCooldown(getCooldown(3, level), 3);
        }

        // Reset counter regardless of success (it's per-apply)
        ACCUMULATED_TRAITS.put(player.m_20148_(), 0);
        // The player data is marked dirty on every path that gets this far, whether or not a trait
        // was applied.
        if (player instanceof ServerPlayer sp) SpiderCapability.markDirty(sp);
    }

    /**
     * Uses the same index layout and unlock rules as isSubModeUnlocked but returns the trait's
     * display name, or null when the trait is locked. Any change to the unlock rules must be made
     * in both methods.
     */
    private String getTraitForSubMode(int subModeIdx, Player player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return null;

        if (subModeIdx < UNIVERSAL_TRAITS.length) {
            return UNIVERSAL_TRAITS[subModeIdx];
        }

        int adjustedIdx = subModeIdx - UNIVERSAL_TRAITS.length;
        if (adjustedIdx < ATTRIBUTE_TRAITS.length) {
            String[] attr = ATTRIBUTE_TRAITS[adjustedIdx];
            String element = attr[0];
            String t2SkillId = ELEMENT_TO_T2_SKILL.get(element);
            
            // A T2 skill unlocks the Attribute trait only for the six elements present in
            // ELEMENT_TO_T2_SKILL.
            if (t2SkillId != null && data.hasSkill(t2SkillId)) {
                return attr[1];
            }
            // Fallback checks by skill name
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

            // Either the element's T1 skill or, for the six elements that have one, its T2 skill
            // unlocks the Attack Addition trait.
            if (t1SkillId != null && data.hasSkill(t1SkillId)) return attr[1];
            if (t2SkillId != null && data.hasSkill(t2SkillId)) return attr[1];
            
            // Fallback checks by skill name
            if (data.hasSkill("flame_attack") && element.equals("fire")) return attr[1];
            if (data.hasSkill("flood_attack") && element.equals("water")) return attr[1];
            if (data.hasSkill("freeze_attack") && element.equals("ice")) return attr[1];
            if (data.hasSkill("gale_attack") && element.equals("wind")) return attr[1];
            if (data.hasSkill("terrain_attack") && element.equals("earth")) return attr[1];
            if (data.hasSkill("bolt_attack") && element.equals("lightning")) return attr[1];
            
            return null;
        }

        return null; // Fallback - shouldn't happen if UI is correct
    }

    /**
     * Returns the sub-mode currently selected on this skill's instance, or 0 when the player has
     * no spider data or no instance.
     */
    private int getSubModeIndex(Player player, int modeIndex) {
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance instance = data.getSkillInstance("wondrous_weapon_creation");
                    return instance != null ? instance.getSubModeIndex() : 0;
                })
                .orElse(0);
    }

    /**
     * Scans every registered item and compares its "namespace:path" id as a string against the
     * key. If nothing matches, it tries a direct registry lookup by ResourceLocation.
     */
    private static ItemStack resolveItem(String key) {
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getKey().m_135782_().toString().equals(key)) {
                return new ItemStack(entry.getValue());
            }
        }
        ResourceLocation rl = new ResourceLocation(key);
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(rl));
        // If neither lookup gives a non-empty stack, the method returns ItemStack.EMPTY, which
        // createItem checks for.
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /**
     * Returns true without doing anything, because the item or trait is produced in onHoldEnd.
     */
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // onHoldEnd handles the actual effect
        return true;
    }

    /**
     * A fixed flavour string; nothing in this class reads it.
     */
    @Override
    public String getDescription() {
        return "The pinnacle of material manifestation — refined beyond mortal crafting into true sorcery. " +
                "Your creations now emerge at the high-magical tier, and more remarkably, you can infuse weapons " +
                "with elemental essence. Hold a blade and imprint upon it the very forces of destruction, granting " +
                "it attributes that rival the elements themselves.";
    }

    /**
     * These lines are literal text and are not computed from the constants or formulas above. Any
     * change to tiers, costs, formulas or cooldowns has to be copied here by hand.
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
