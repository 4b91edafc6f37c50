/*
 * Defines a passive skill that evolves into "greed". Static helpers read a player's level of it
 * and derive reward figures from a level. Each server tick, onTick looks up the player's instance
 * and, once it is at max level with full experience, calls evolveToGreed. When the TRUE_UNIQUE
 * game rule is on, evolveToGreed first checks server-wide ownership of "greed". It then swaps the
 * skill in the player's data, claims ownership and announces the change in chat.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Usurp - LV.1-10 Passive Skill (evolves to Greed at LV.10)
 */
public class UsurpSkill extends Skill {
    
    public UsurpSkill() {
        super(
            "usurp",
            "Usurp",
            new ResourceLocation("aldeto", "textures/gui/skills/usurp.png"),
            SkillType.PASSIVE,
            true,
            "Other"
        );
    }

    /**
     * Returns 0 for a null player, missing data or an unlearned skill, so callers can treat 0 as
     * "does not have Usurp".
     */
    public static int getUsurpLevel(Player player) {
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;
        SkillInstance inst = data.getSkillInstance("usurp");
        return inst != null ? inst.getLevel() : 0;
    }

    public static boolean hasUsurp(Player player) {
        return getUsurpLevel(player) > 0;
    }

    /**
     * Adds about 1.111 points per level above 1. Level 1 gives 10.0, and level 10 gives 10 + 9 *
     * 1.111 = 19.999, just under 20. Out-of-range levels are not clamped, so level 0 gives 8.889.
     */
    public static double getSkillPointPercent(int level) {
        return 10.0 + (level - 1) * 1.111;
    }

    /**
     * Integer division adds one skill every two levels. Levels 1-2 give 1, levels 3-4 give 2, and
     * level 10 gives 1 + 9 / 2 = 5. Level 0 also gives 1, because -1 / 2 truncates to 0.
     */
    public static int getRandomSkillCount(int level) {
        return 1 + (level - 1) / 2;
    }
    
    @Override
    public int getMaxLevel() {
        return 10;
    }
    
    @Override
    public int getBaseCost() {
        return -1;
    }
    
    @Override
    public float getBaseGain() {
        return 1.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 35.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.6f;
    }
    
    @Override
    public float getDifficultyModifier() {
        return 0.9f;
    }
    
    @Override
    public String getDescription() {
        return "Usurp the power of the fallen. Steal skill points and skills from kills.";
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: On kill, randomly do one of:",
            "  • Steal 10%-20% of victim's skill points (max 1000)",
            "  • Steal 1-5 random non-unique skills from victim",
            "    (excludes race skills, nullification gives tier 2)",
            "    (if already have skill or higher evolution,",
            "     gain 50 EXP for the owned skill)",
            "",
            "EXP Gain: Loot loot chests",
            "  • Higher value items grant more EXP",
            "  • Chests already looted by others grant only 1 EXP",
            "",
            "Evolution: Auto-evolves to Greed at LV.10 with 100% EXP",
            "  • If trueUnique gamerule is on, checks Greed ownership first"
        );
    }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("greed");
    }
    
    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Evolve from Snatch at max level",
            "Cannot be learned through combat or purchase"
        );
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Everything below changes player data, so the method stops here when this flag is set.
        if (player.m_9236_().f_46443_) return;
        
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        
        SkillInstance instance = data.getSkillInstance(getId());
        if (instance == null) return;
        
        // Auto-evolve to Greed at LV.10 when EXP reaches 100%
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
            if (canEvolve()) {
                evolveToGreed(player, data, instance);
            }
        }
    }
    
    private void evolveToGreed(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // True Unique: enforce if enabled and someone already owns greed
        if (player instanceof ServerPlayer sp) {
            // The ownership check runs before any data changes. A blocked evolution therefore
            // leaves Usurp, its level and its experience untouched.
            boolean trueUnique = sp.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                var ownership = UniqueSkillOwnershipData.get(sp.m_20194_());
                if (ownership.ensureAndCheckOwnedByAnother(sp.m_20194_(), "greed", sp.m_20148_())) {
                    // Owned by another player — do nothing (don't evolve)
                    return;
                }
            }
        }
        String oldSkillId = "usurp";
        String newSkillId = "greed";
        // The enabled flag is read before removal, because the old instance is gone afterwards.
        // The new "greed" instance starts at level 1 with the same on/off state.
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill(oldSkillId);
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        // The instance may still be absent after addSkill, so the flag is only copied when a
        // "greed" instance can be read back.
        if (newInstance != null) newInstance.setEnabled(wasEnabled);
        // If trueUnique, claim greed for this player
        if (player instanceof ServerPlayer sp) {
            // The game rule is read again. The claim only happens after "greed" has actually been
            // added for this player.
            boolean trueUnique = sp.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
            if (trueUnique) {
                var ownership = UniqueSkillOwnershipData.get(sp.m_20194_());
                ownership.claimForPlayer("greed", sp.m_20148_());
            }
        }
        if (player instanceof ServerPlayer sp) {
            // This runs after the data swap, so "usurp" is also removed from the capability for
            // server players.
            PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);
        }
        
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_("Usurp: LV. 10").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[Greed: LV. 1]").m_130940_(ChatFormatting.GREEN));
            
            // The change message is framed between two copies of the separator line. markDirty
            // comes last, after all data edits, so the updated skill set is flagged for sync.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }
}
