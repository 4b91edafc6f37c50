package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Forgemanship - Passive Skill
 * 
 * PASSIVE MECHANICS (computed by calling code):
 * - Lv1: support text displayed in the forging anvil GUI
 * - Lv2-9: (level - 1) recipe unlock slots with auto-fill
 * - Lv10: unlimited recipe unlock slots
 * 
 * NATURAL LEARNING:
 * - Forge 1 item with the forging anvil
 */
public class ForgemanshipSkill extends Skill {

    public static final String SKILL_ID = "forgemanship";
    
    /**
     * Also used in the learning text, which reads "item" in the singular.
     */
    public static final int NATURAL_LEARNING_THRESHOLD = 1;
    
    public ForgemanshipSkill() {
        super(
                SKILL_ID,
                "Forgemanship",
                new ResourceLocation("aldeto", "textures/gui/skills/forgemanship.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }
    
    // ==================== PASSIVE (manual effects called in anvil code) ====================
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Passive effects are handled by calling code in the forging anvil
    }
    
    // ==================== STATIC HELPERS ====================
    
    /**
     * Get the player's forgemanship level (0 if not learned).
     */
    public static int getForgemanshipLevel(Player player) {
        if (player == null) return 0;
        
        return SpiderCapability.getSpiderData(player)
                .map(data -> {
                    SkillInstance inst = data.getSkillInstance(SKILL_ID);
                    // A disabled or level-0 instance counts as not learned, so it gives no slots.
                    if (inst != null && inst.isEnabled() && inst.getLevel() > 0)
                        return inst.getLevel();
                    return 0;
                }).orElse(0);
    }
    
    /**
     * Check if a player has forgemanship.
     */
    public static boolean hasSkill(Player player) {
        return getForgemanshipLevel(player) > 0;
    }
    
    /**
     * Get unlocked recipe IDs for a player.
     */
    public static Set<String> getUnlockedRecipes(Player player) {
        // A null player or missing spider data gives an empty set.
        if (player == null) return Collections.emptySet();
        return SpiderCapability.getSpiderData(player)
                .map(PlayerSpiderData::getForgemanshipRecipes)
                .orElse(Collections.emptySet());
    }
    
    /**
     * Check if a specific recipe is unlocked for the player.
     */
    public static boolean isRecipeUnlocked(Player player, String recipeId) {
        // A null or empty recipe id is rejected. At level 10 too, only recipes unlocked by hand
        // count.
        if (player == null || recipeId == null || recipeId.isEmpty()) return false;
        
        return SpiderCapability.getSpiderData(player)
                .map(data -> data.isForgemanshipRecipeUnlocked(recipeId))
                .orElse(false);
    }
    
    /**
     * Get the maximum number of unlocked recipe slots for a player.
     * Level 1 = 0 recipe slots (base skill is support text only)
     */
    public static int getMaxUnlockedRecipes(Player player) {
        int level = getForgemanshipLevel(player);
        
        // Integer.MAX_VALUE stands for "no cap". Slot counts compared against it never reach it.
        if (level >= 10)
            return Integer.MAX_VALUE;
        if (level <= 1) 
            return 0;
        
        // Level 2 gives 1 slot and level 9 gives 8.
        return level - 1;
    }
    
    /**
     * Unlock a recipe for the player.
     * At level 10, there is no cap on unlocked recipes.
     * @return true if the recipe was unlocked, false if rejected
     */
    public static boolean unlockRecipe(Player player, String recipeId) {
        if (player == null || recipeId == null || recipeId.isEmpty()) return false;
        if (player.m_9236_().f_46443_) return false;
        
        int level = getForgemanshipLevel(player);
        if (level <= 0) return false;  // not learned
        
        // at level 10, no slot cap
        if (level >= 10) {
            // At level 10 the recipe is stored with no cap check. True is returned even when there
            // is no spider data.
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                data.addForgemanshipRecipe(recipeId);
                SpiderCapability.markDirty((ServerPlayer) player);
            });
            return true;
        }
        
        int maxRecipes = level - 1;
        
        return SpiderCapability.getSpiderData(player).map(data -> {
            // re-unlocking is always fine
            if (data.isForgemanshipRecipeUnlocked(recipeId)) return true;
            
            Set<String> current = data.getForgemanshipRecipes();
            // At level 4 (3 slots) a fourth distinct recipe is rejected. If the stored set is
            // already larger than the cap, existing recipes stay but no new ones are added.
            if (current.size() >= maxRecipes) return false;
            
            data.addForgemanshipRecipe(recipeId);
            SpiderCapability.markDirty((ServerPlayer) player);
            return true;
        }).orElse(false);
    }
    
    /**
     * Count a forged item and try to grant the skill through natural learning.
     */
    public static void awardCraftExp(Player player, PlayerSpiderData data) {
        if (player == null || player.m_9236_().f_46443_) return;
        
        // The count is incremented before it is read, so the first forge gives 1 and already meets
        // the threshold.
        data.incrementForgemanshipCraftCount();

        int craftCount = data.getForgemanshipCraftCount();
        // This runs on every forge once the count reaches the threshold, not only on the first.
        if (craftCount >= NATURAL_LEARNING_THRESHOLD)
            data.tryGrantNaturalSkill(SKILL_ID, NATURAL_LEARNING_THRESHOLD, craftCount);
    }
    
    // ==================== PROPERTIES ====================
    
    @Override public int getCooldown(int level) { return 0; }
    @Override public float getBaseGain() { return 1.0f; }
    @Override public int getBaseCost() { return 150; }
    
    @Override public String getDescription() {
        return "The art of forging metal through practice and precision. "
                + "Unlock recipe slots, auto-fill forging patterns, and master the anvil.";
    }
    
    @Override public float getBaseExp() { return 30.0f; }
    @Override public float getGrowthRate() { return 1.5f; }
    @Override public float getDifficultyModifier() { return 0.7f; }
    @Override public float getTypeModifier() { return 1.0f; }
    
    @Override public List<String> getNaturalLearningConditions() {
        return List.of(
                "Naturally learned through practice:",
                "Forge " + NATURAL_LEARNING_THRESHOLD + " item with the forging anvil"
        );
    }
    
    @Override public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Forging automation and recipe management",
                "",
                "Level 1 - Support Text:",
                "  • Control instructions appear in the forging anvil GUI",
                "  • Left Click: Spreads metal to all 4 adjacent cells",
                "  • Right Click: Pushes 1 metal value toward the opposite side of your mouse",
                "  • Shift + Right Click: Trims 1 metal value from the clicked pixel",
                "",
                "Level 2-9 - Recipe Slots:",
                "  • Unlock recipe slots for the current ingot",
                "  • Lv2 = 1 slot, Lv3 = 2 slots ... Lv9 = 8 slots",
                "  • Click a recipe slot to auto-fill the forging grid",
                "  • Unlock recipes by right-clicking a Forging Recipe item at the anvil",
                "",
                "Level 10 - Mastery:",
                "  • Unlimited recipe unlock slots (no cap)",
                "  • Recipes must still be found and unlocked manually",
                "",
                "Natural Learning:",
                "  - Forge " + NATURAL_LEARNING_THRESHOLD + " item with the forging anvil"
        );
    }
    
    @Override public List<String> getEvolutionChain() {
        return List.of();
    }
}
