package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.PlayerEventHandler;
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
 * Weapon Creation — Hold-to-Cast skill that drains MP to gradually craft items.
 * The longer you hold, the better and higher-tier the item.
 *
 * Uses Hold-to-Cast system:
 * - onHoldTick: Drains MP per tick, accumulates power
 * - onHoldEnd: Crafts the final item based on accumulated power
 *
 * Modes:
 *   1 = Weapon (Sword, Pickaxe, Axe, Shovel, Hoe)
 *   2 = Armor  (Helmet, Chestplate, Leggings, Boots)
 *
 * Tier thresholds (accumulated MP):
 *   Tier 0: Wood             (0-49)
 *   Tier 1: Stone            (50-149)
 *   Tier 2: Iron             (150-299)
 *   Tier 3: Gold             (300-499)
 *   Tier 4: Diamond          (500-799)
 *   Tier 5: Netherite        (800-1499)
 *   Tier 6: Magic Infused    (1500-2999)
 *   Tier 7: Low Magical      (3000+)
 *
 * Cooldown: 1200 ticks (1 minute)
 * MP cost per cast: none up front, cost is drained during hold
 * MP Drain Rate: 2 + (level - 1) * 1.11 per tick
 * Max Accumulated MP: 500 + (level - 1) * 333.33
 *
 * EXP gained on completion:
 *   Tier 0: +10, Tier 1: +15, Tier 2: +22, Tier 3: +33,
 *   Tier 4: +50, Tier 5: +75, Tier 6: +112, Tier 7: +10
 *
 * Evolution:
 *   Max level (10) + enough EXP + auto-evolves to Wondrous Weapon Creation.
 */
public class WeaponCreationSkill extends Skill {

    // ── State ────────────────────────────────────────────────────────────────

    /** Per-player accumulated MP during hold-to-cast */
    private static final Map<UUID, Integer> ACCUMULATED_MP = new HashMap<>();

    // ── Tier thresholds ──────────────────────────────────────────────────────

    // Tier thresholds based on accumulated MP
    private static final int[] TIER_THRESHOLDS = { 0, 50, 150, 300, 500, 800, 1500, 3000 };

    /**
     * Indexed by tier like TIER_THRESHOLDS and the last dimension of ITEM_TABLE, so all three must
     * keep the same eight-entry order.
     */
    private static final String[] TIER_NAMES = {
            "Wood", "Stone", "Iron", "Gold", "Diamond", "Netherite", "Magic Infused", "Low Magical"
    };

    // ── Item tables ──────────────────────────────────────────────────────────
    // Tool tiers: wooden, stone, iron, golden, diamond, netherite, magic_infused, low_magical

    // Result items per sub-mode and tier (using registry names)
    // Weapon: index 0-4 = Sword, Pickaxe, Axe, Shovel, Hoe
    // Armor:  index 0-3 = Helmet, Chestplate, Leggings, Boots
    private static final String[][][] ITEM_TABLE = {
            // Weapons: [toolIndex][tierIndex]
            {
                    { "minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword", "minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:netherite_sword", "aldeto:magic_infused_sword", "aldeto:low_magical_sword" },
                    { "minecraft:wooden_pickaxe", "minecraft:stone_pickaxe", "minecraft:iron_pickaxe", "minecraft:golden_pickaxe", "minecraft:diamond_pickaxe", "minecraft:netherite_pickaxe", "aldeto:magic_infused_pickaxe", "aldeto:low_magical_pickaxe" },
                    { "minecraft:wooden_axe", "minecraft:stone_axe", "minecraft:iron_axe", "minecraft:golden_axe", "minecraft:diamond_axe", "minecraft:netherite_axe", "aldeto:magic_infused_axe", "aldeto:low_magical_axe" },
                    { "minecraft:wooden_shovel", "minecraft:stone_shovel", "minecraft:iron_shovel", "minecraft:golden_shovel", "minecraft:diamond_shovel", "minecraft:netherite_shovel", "aldeto:magic_infused_shovel", "aldeto:low_magical_shovel" },
                    { "minecraft:wooden_hoe", "minecraft:stone_hoe", "minecraft:iron_hoe", "minecraft:golden_hoe", "minecraft:diamond_hoe", "minecraft:netherite_hoe", "aldeto:magic_infused_hoe", "aldeto:low_magical_hoe" },
            },
            // Armor: [armorIndex][tierIndex]
            {
                    { "minecraft:leather_helmet", "minecraft:chainmail_helmet", "minecraft:iron_helmet", "minecraft:golden_helmet", "minecraft:diamond_helmet", "minecraft:netherite_helmet", "aldeto:magic_infused_helmet", "aldeto:low_magical_helmet" },
                    { "minecraft:leather_chestplate", "minecraft:chainmail_chestplate", "minecraft:iron_chestplate", "minecraft:golden_chestplate", "minecraft:diamond_chestplate", "minecraft:netherite_chestplate", "aldeto:magic_infused_chestplate", "aldeto:low_magical_chestplate" },
                    { "minecraft:leather_leggings", "minecraft:chainmail_leggings", "minecraft:iron_leggings", "minecraft:golden_leggings", "minecraft:diamond_leggings", "minecraft:netherite_leggings", "aldeto:magic_infused_leggings", "aldeto:low_magical_leggings" },
                    { "minecraft:leather_boots", "minecraft:chainmail_boots", "minecraft:iron_boots", "minecraft:golden_boots", "minecraft:diamond_boots", "minecraft:netherite_boots", "aldeto:magic_infused_boots", "aldeto:low_magical_boots" },
            },
    };

    // ── Constructor ──────────────────────────────────────────────────────────

    public WeaponCreationSkill() {
        super("weapon_creation", "Weapon Creation",
                new ResourceLocation("aldeto", "textures/gui/skills/weapon_creation.png"),
                SkillType.ACTIVE, false, "Other");

        // Mode numbers follow the order added: mode 1 maps to ITEM_TABLE[0] and mode 2 to
        // ITEM_TABLE[1]. Sub-mode order must match the row order inside each block.
        addMode("Weapon");
        addMode("Armor");

        // Weapon sub-modes: 5 tool types
        addSubMode(1, "Sword");
        addSubMode(1, "Pickaxe");
        addSubMode(1, "Axe");
        addSubMode(1, "Shovel");
        addSubMode(1, "Hoe");

        // Armor sub-modes: 4 armor types
        addSubMode(2, "Helmet");
        addSubMode(2, "Chestplate");
        addSubMode(2, "Leggings");
        addSubMode(2, "Boots");
    }

    // ── Config ───────────────────────────────────────────────────────────────

    @Override public int   getBaseCost()        { return -1; } // Holdable skill - MP drained continuously
    @Override public float getBaseGain()        { return 5f; }
    @Override public float getBaseExp()         { return 100f; }
    @Override public float getGrowthRate()      { return 1.3f; }
    @Override public int   getMaxLevel()        { return 10; }

    @Override
    public boolean isHoldToCast() { return true; }

    @Override
    public boolean hasCustomActionBar() { return true; }

    @Override
    public int getCooldown(int level) {
        // 1 minute = 1200 ticks
        return 1200;
    }

    /**
     * MP Drain Rate per tick.
     * Base: 2/tick at lv 1, 12/tick at lv 10.
     * Formula: 2 + (level - 1) * 1.11
     */
    public static int getMpDrainRate(int level) {
        // The cast truncates, so the rate steps unevenly. Level 1 gives 2, level 5 gives 6 (4.44
        // becomes 4), level 9 gives 10, and level 10 gives 12, a jump of two.
        return 2 + (int)((level - 1) * 1.11111111111111111111);
    }

    /**
     * Max accumulated MP cap.
     * Base: 500 at level 1, 3500 at level 10.
     * Formula: 500 + (level - 1) * 333.33
     */
    public static int getMaxAccumulated(int level) {
        // Level 1 gives 500, level 2 gives 833, and level 10 gives 3500. A level 1 cap reaches
        // Diamond at most, and level 9 (3166) is the first that can reach Low Magical (3000).
        return 500 + (int)((level - 1) * (1000.0/3));
    }

    /**
     * Which tier does the accumulated MP map to?
     */
    public static int getTierFromAccumulated(int accumulated) {
        // Scans from the highest threshold down, so the first match is the top tier reached. For
        // example, 499 gives 3 (Gold) and 500 gives 4 (Diamond). Negative input falls through to
        // 0. The result is always 0 to 7.
        for (int i = TIER_THRESHOLDS.length - 1; i >= 0; i--) {
            if (accumulated >= TIER_THRESHOLDS[i]) return i;
        }
        return 0;
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    @Override
    public void onTick(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("weapon_creation");
            // Ticking does nothing but the evolution check.
            if (instance == null) return;

            // Evolution check: Lv 10 + full EXP
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                // Evolution removes this skill, so nothing may run on the old instance afterwards.
                evolveToWondrousWeaponCreation(player, data, instance);
                return;
            }

        });
    }

    // ── Hold-to-Cast: Drain MP and Accumulate ────────────────────────────────

    @Override
    public void onHoldTick(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(d -> d.getSkillInstance("weapon_creation"))
                .orElse(null);
        if (instance == null) return;

        // No entry means the hold has not drained anything yet, so it counts as 0.
        int accumulated = ACCUMULATED_MP.getOrDefault(player.m_20148_(), 0);
        int maxAccum = getMaxAccumulated(level);

        // Already at max — cast complete
        if (accumulated >= maxAccum) {
            // Cast complete, trigger hold end automatically
            onHoldEnd(player, level, mode);
            // Reaching the cap finishes the cast on this tick, without waiting for release.
            return;
        }

        // Drain MP
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Running dry ends the cast with whatever has already been stored in the map.
            if (data.getMP() < 1) {
                // Out of MP — cast complete with what we have
                onHoldEnd(player, level, mode);
                return;
            }

            int drainRate = getMpDrainRate(level);
            // Capping at the remainder makes accumulation land exactly on maxAccum. For example,
            // at level 1 with 499 stored and rate 2, only 1 is drained.
            int mpDrain = Math.min(drainRate, maxAccum - accumulated); // Don't overshoot
            mpDrain = Math.min(mpDrain, data.getMP()); // Don't drain more than we have

            // A zero drain or a failed consume ends the cast without adding anything this tick.
            if (mpDrain <= 0 || !data.consumeMP(mpDrain)) {
                onHoldEnd(player, level, mode);
                return;
            }

            // Stored before the action bar update, so the progress shown matches what onHoldEnd
            // will read.
            ACCUMULATED_MP.put(player.m_20148_(), accumulated + mpDrain);

            // Update action bar with progress
            int newAccum = accumulated + mpDrain;
            // Progress is shown only on every tenth counter value to limit messages.
            if (player instanceof ServerPlayer sp && sp.f_19797_ % 10 == 0) {
                int tier = getTierFromAccumulated(newAccum);
                String tierName = tier < TIER_NAMES.length ? TIER_NAMES[tier] : "Unknown";
                String nextInfo = "";
                // The last tier has no next threshold to show.
                if (tier < TIER_THRESHOLDS.length - 1) {
                    nextInfo = " | " + TIER_NAMES[tier + 1] + " @ " + TIER_THRESHOLDS[tier + 1];
                }
                sp.m_5661_(
                        Component.m_237113_(
                                "§bCharging: §f" + newAccum + "/" + maxAccum + " MP §7(" + tierName + nextInfo + ")"),
                        true);
            }
        });
    }

    // ── Hold-to-Cast: Complete - Craft the Final Item ────────────────────────

    @Override
    public void onHoldEnd(Player player, int level, int mode) {
        if (player.m_9236_().f_46443_) return;

        SkillInstance instance = SpiderCapability.getSpiderData(player)
                .map(d -> d.getSkillInstance("weapon_creation"))
                .orElse(null);
        // Casting state is cleared and the map entry removed before any early return below. A cast
        // that ends here without an item loses the drained MP.
        if (instance == null) return;

        // Clear casting state
        instance.clearCasting();

        // Get accumulated MP (none stored if no MP was drained yet)
        Integer stored = ACCUMULATED_MP.remove(player.m_20148_());
        int accumulated = stored != null ? stored : 0;
        // Negative totals are clamped so the tier lookup starts at 0.
        if (accumulated <= 0) {
            accumulated = 0;
        }
        int tier = getTierFromAccumulated(accumulated);

        // Map mode to item table
        int modeIdx = Math.max(0, mode - 1); // mode 1 = weapon, mode 2 = armor
        // Any mode outside 1 to 2 falls back to the weapon table. Mode 0 or below maps to 0
        // through the max above.
        if (modeIdx >= ITEM_TABLE.length) modeIdx = 0;

        // Get sub-mode index
        int subIdx = 0;
        if (instance != null) {
            subIdx = getSubModeIndex(instance);
        }
        // A sub-mode index past the table's row count falls back to the first row (Sword or
        // Helmet).
        if (subIdx >= ITEM_TABLE[modeIdx].length) {
            subIdx = 0; // Fallback to first sub-mode
        }

        // Look up item from table
        String itemKey = ITEM_TABLE[modeIdx][subIdx][tier];
        ItemStack result = resolveItem(itemKey);

        // An unregistered item ends the cast with no item, no EXP and no cooldown.
        if (result.m_41619_()) {
            return;
        }

        // Give item to player
        if (!player.m_150109_().m_36054_(result.m_41777_())) {
            player.m_36176_(result.m_41777_(), false);
        }

        // Sound
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11671_, SoundSource.PLAYERS, 0.5f, 1.5f);

        // EXP gain based on tier
        int[] TIER_EXP_VALUES = { 10, 15, 22, 33, 50, 75, 112 };
        // Only seven values exist, so tier 7 falls back to 10 EXP, the same as Wood.
        int expGained = tier < TIER_EXP_VALUES.length ? TIER_EXP_VALUES[tier] : 10;
        instance.addExperience(expGained, player);

        if (player instanceof ServerPlayer sp) {
            sp.m_213846_(Component.m_237113_("Created: ")
                    .m_7220_(result.m_41786_())
                    .m_130940_(ChatFormatting.GREEN)
                    .m_130946_(" (§7+" + expGained + " EXP§7)"));
        }

        // The cooldown starts only after an item has been handed out.
        instance.startCooldown(getCooldown(level), mode);
        if (player instanceof ServerPlayer sp) SpiderCapability.markDirty(sp);
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int mode) {
        return true;
    }

    /**
     * Get the index of the current sub-mode for the active mode.
     */
    private int getSubModeIndex(SkillInstance instance) {
        return instance.getSubModeIndex();
    }

    // ── Utility: Resolve item from registry name ─────────────────────────────

    private static ItemStack resolveItem(String key) {
        // Linear scan over every registered item. Whenever it finds no match, the lookup by
        // ResourceLocation below runs.
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getKey().m_135782_().toString().equals(key)) {
                return new ItemStack(entry.getValue());
            }
        }
        // Fallback: try as ResourceLocation directly
        ResourceLocation rl = new ResourceLocation(key);
        Item item = ForgeRegistries.ITEMS.getValue(rl);
        if (item != null) {
            return new ItemStack(item);
        }
        // Returns the empty stack when neither lookup finds the key, which onHoldEnd treats as "no
        // item".
        return ItemStack.f_41583_;
    }

    // ── Description ──────────────────────────────────────────────────────────

    @Override
    public String getDescription() {
        return "Channel your inner mana into tangible form — hold to gather power, release to birth steel "
             + "from the ether. The longer you infuse, the more refined the creation emerges, "
             + "from humble wood to enchanted low-magical artifacts. Each shaping leaves your spirit indelibly marked upon the world.";
    }

    // ── Evolution ────────────────────────────────────────────────────────────

    @Override
    public List<String> getEvolutionChain() {
        return List.of("wondrous_weapon_creation");
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Hold-to-Cast: Channel MP to create weapons/armor",
                "  • MP Drain: 2 → 12 per tick based on level",
                "  • Formula: 2 + (level - 1) × 1.11",
                "  • Max Accumulated: 500 → 3500 MP based on level",
                "  • Formula: 500 + (level - 1) × 333.33",
                "",
                "Tier System (based on accumulated MP):",
                "  • Tier 0: Wood (0 MP)",
                "  • Tier 1: Stone (50 MP)",
                "  • Tier 2: Iron (150 MP)",
                "  • Tier 3: Gold (300 MP)",
                "  • Tier 4: Diamond (500 MP)",
                "  • Tier 5: Netherite (800 MP)",
                "  • Tier 6: Magic Infused (1500 MP)",
                "  • Tier 7: Low Magical (3000 MP)",
                "",
                "Item Types:",
                "  • Mode 1 (Weapon): Sword, Pickaxe, Axe, Shovel, Hoe",
                "  • Mode 2 (Armor): Helmet, Chestplate, Leggings, Boots",
                "",
                "EXP Sources:",
                "  • Per creation: Tier 0-6 = 10, 15, 22, 33, 50, 75, 112",
                "",
                "Cooldown: 60 seconds (1200 ticks)",
                "Evolution: At Lv10 with full EXP, auto-evolves to Wondrous Weapon Creation"
        );
    }

    /**
     * Carries over only the level and enabled state. The experience on the old instance is not
     * copied to the new one.
     */
    private void evolveToWondrousWeaponCreation(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "weapon_creation";
        String newSkillId = "wondrous_weapon_creation";

        // Preserve enabled state and level
        boolean wasEnabled = oldInstance.isEnabled();
        int oldLevel = oldInstance.getLevel();

        // Remove old, add new
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, oldLevel);

        // Preserve enabled state
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // Remove the old skill from the capability and announce the evolution
        if (player instanceof ServerPlayer sp) {
            // Runs only for server players, after the data-side removal above, and before the
            // change is marked dirty for sync.
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
            
            Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_("Weapon Creation: LV. " + oldLevel).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[Wondrous Weapon Creation: LV. " + oldLevel + "]").m_130940_(ChatFormatting.GREEN));

            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            SpiderCapability.markDirty(sp);
        }
    }
}
