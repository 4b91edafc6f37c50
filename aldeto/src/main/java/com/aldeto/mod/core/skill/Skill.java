package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.MagicChargeManager;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.core.skill.impl.perception.ArithmeticProcessingSkill;
import com.aldeto.mod.core.skill.impl.perception.HighSpeedProcessingSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Base for every skill. It holds the skill's identity, its mode and sub-mode tables and its
 * level-up grants. It also holds the shared casting, cost and EXP rules, which subclasses tune by
 * overriding the small hook methods.
 */
public abstract class Skill {
    private final String id;
    private final String name;
    private final ResourceLocation icon;
    private final SkillType type;
    /**
     * Modes and sub-modes are filled only through addMode and addSubMode, so subclasses add them
     * in their constructors. Their list positions are the mode and sub-mode indices used
     * everywhere else.
     */
    private final List<String> modes = new ArrayList<>();
    private final Map<Integer, List<String>> subModes = new HashMap<>();
    private final boolean canEvolve;
    private final String category;

    /** Skills granted at specific levels: level -> skill id */
    private final Map<Integer, String> grantedSkillsAtLevel = new HashMap<>();

    public Skill(String id, String name, ResourceLocation icon, SkillType type) {
        // Category stays null unless the six-argument constructor is used. Skills with a positive
        // casting time must pass a category, because execute lowercases it.
        this(id, name, icon, type, false, null);
    }

    public Skill(String id, String name, ResourceLocation icon, SkillType type, boolean canEvolve) {
        this(id, name, icon, type, canEvolve, null);
    }

    public Skill(String id, String name, ResourceLocation icon, SkillType type, boolean canEvolve, String category) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.type = type;
        this.canEvolve = canEvolve;
        this.category = category;
    }


    protected void addGrantedSkillAtLevel(int level, String skillId) {
        // Each level holds one skill id, so a second grant at the same level replaces the first.
        grantedSkillsAtLevel.put(level, skillId);
    }

    /** Returns all skills granted at specific levels */
    public Map<Integer, String> getGrantedSkillsAtLevel() {
        // Returns the live map, so changes made through it affect later level-ups.
        return grantedSkillsAtLevel;
    }

    /** Called when this skill levels up; grants skills whose level threshold was just reached */
    public void onLevelUp(Player player, int oldLevel, int newLevel) {
        for (var entry : grantedSkillsAtLevel.entrySet()) {
            int grantLevel = entry.getKey();
            String skillId = entry.getValue();
            // Fires once for each threshold crossed by this level-up. With grants at 3 and 5,
            // going from 2 to 5 grants both, and going from 5 to 6 grants neither.
            if (newLevel >= grantLevel && oldLevel < grantLevel) {
                grantSkill(player, skillId);
            }
        }
    }

    /** Grants a skill to the player at level 1 (server side only) */
    protected void grantSkill(Player player, String skillId) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;
        // A skill the player already owns keeps its level and produces no message, so repeated
        // grants change nothing.
        if (data.hasSkill(skillId)) return;

        // The skill is added for any player that passes the checks above. Only the message, sound
        // and dirty mark need a ServerPlayer.
        data.addSkill(skillId, 1);

        if (player instanceof ServerPlayer sp) {
            String skillName = SkillManager.getDisplayName(skillId);
            Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                    .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] has been acquired.>")).m_130940_(ChatFormatting.WHITE);

            sp.m_213846_(separator);
            sp.m_213846_(msg);
            sp.m_213846_(separator);

            // Play a sound at the player's location
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);

            SpiderCapability.markDirty(sp);
        }
    }

    /** Category for GUI grouping. */
    public String getCategory() { return category; }

    public String getId() { return id; }
    public String getName() { return name; }
    public ResourceLocation getIcon() { return icon; }
    public SkillType getType() { return type; }

    // ── Multi-Mode Support ──────────────────────────────────

    /** Static mode list (used for GUI display). Override in subclass. */
    public List<String> getModes() { return modes; }

    /**
     * Dynamic mode list based on the player's state.
     * Default: returns static modes.
     * Override for player-dependent mode lists.
     */
    public List<String> getModes(Player player) { return getModes(); }

    protected void addMode(String mode) { modes.add(mode); }

    /** Add sub-mode names for a given mode index. */
    protected void addSubMode(int modeIndex, String subModeName) {
        // Sub-mode indices follow call order for each mode index.
        subModes.computeIfAbsent(modeIndex, k -> new ArrayList<>()).add(subModeName);
    }

    /** Get sub-mode names for a mode index. Empty list = no sub-modes. */
    public List<String> getSubModes(int modeIndex) {
        // Modes without sub-modes get an immutable empty list, so callers must not add to the
        // result. For other modes the live list is returned.
        return subModes.getOrDefault(modeIndex, Collections.emptyList());
    }

    /** Max sub-mode count for a mode. 0 = no sub-modes. */
    public int getMaxSubModes(int modeIndex) {
        return getSubModes(modeIndex).size();
    }

    /** Max sub-mode count for a mode with player context. Default delegates to getMaxSubModes(modeIndex). */
    public int getMaxSubModes(int modeIndex, Player player) {
        return getMaxSubModes(modeIndex);
    }

    /** Get the display name of a sub-mode. */
    public String getSubModeName(int modeIndex, int subModeIndex) {
        List<String> subs = getSubModes(modeIndex);
        // Negative or out-of-range indices give an empty name instead of throwing.
        if (subs.isEmpty() || subModeIndex < 0 || subModeIndex >= subs.size()) return "";
        return subs.get(subModeIndex);
    }

    /** Get the display name of a sub-mode with player context. Default delegates to getSubModeName(modeIndex, subModeIndex). */
    public String getSubModeName(int modeIndex, int subModeIndex, Player player) {
        return getSubModeName(modeIndex, subModeIndex);
    }

    /**
     * Check if a specific mode is unlocked for the given level.
     * Override for level-gated progression.
     */
    public boolean isModeUnlocked(int modeIndex, int level) { return true; }

    /**
     * Check if a specific mode is unlocked for the given player.
     * Use this for checks that depend on player attributes like Thinking Speed,
     * not just the skill's own level. Default: delegates to isModeUnlocked(modeIndex, level).
     */
    public boolean isModeUnlocked(int modeIndex, int level, Player player) {
        return isModeUnlocked(modeIndex, level);
    }

    /**
     * Check if a specific sub-mode is unlocked for the given player.
     * Use this for checks that depend on player attributes like Thinking Speed.
     * Default: returns true (all sub-modes unlocked).
     */
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, Player player) {
        return true;
    }

    /**
     * Get casting time for a specific sub-mode.
     * Return -1 to fall back to the main casting time.
     * Override for sub-mode-specific casting times.
     */
    public int getCastingTime(int modeIndex, int subModeIndex, int level) { return -1; }

    /**
     * Get minimum casting time for this skill activation.
     * Return 0 to not enforce any minimum.
     * Override for skills that have charge-based minimum casting time.
     */
    public int minCastingTime(SkillInstance instance, int modeIndex, int subModeIndex, LivingEntity caster) { return 0; }

    /** Whether this skill can evolve. */
    public boolean canEvolve() { return canEvolve; }

    /** Ordered list of evolution chain skill IDs. Return empty list if no chain. */
    public List<String> getEvolutionChain() { return List.of(); }

    public boolean isPassive() { return type == SkillType.PASSIVE; }

    public boolean isActive() { return type == SkillType.ACTIVE; }

    // ===== SP/MP ECONOMY =====

    /** Base YELLOW SP cost for this skill. */
    public int getBaseCost() { return 100; }

    /** Per-mode MP cost (BLUE) per activation. 0 = no cost. */
    public int getMpCost() { return 0; }

    /** Per-mode YELLOW SP cost per activation. 0 = no cost. */
    public int getYellowSpCost() { return 0; }

    /** Casting time in ticks. 0 = instant. */
    public int getCastingTime() { return 0; }

    /** Whether this skill can be cancelled by releasing hold before casting completes. */
    public boolean isHoldToCast() { return false; }

    /** Description of skill effects. */
    public String getDescription() { return "No description available."; }

    // ── Per-mode API. Default delegates to non-mode-specific versions. ──

    /** Per-mode casting time. Default delegates to getCastingTime(). */
    public int getCastingTime(int modeIndex, int level) { return getCastingTime(); }

    /** Whether this mode supports hold-to-cast (cancel by key release). Default delegates to isHoldToCast(). */
    public boolean isHoldToCast(int modeIndex) { return isHoldToCast(); }

    /** Whether to clear the casting progress bar when the cast completes.
     *  Return false for modes that show their own persistent action bar text
     *  so it doesn't get overwritten. */
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) { return true; }

    /** Starts casting if a casting time applies; otherwise completes the skill instantly. */
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Support casting time
        int level = (instance != null) ? instance.getLevel() : 1;
        // With no instance, the cast is treated as level 1, sub-mode 0.
        int subMode = (instance != null) ? instance.getSubModeIndex() : 0;
        int subModeCastingTime = getCastingTime(modeIndex, subMode, level);
        // A sub-mode time of 0 or more wins over the mode time, so a sub-mode returning 0 forces
        // an instant cast. Only a negative value, such as the default -1, falls back.
        int castingTime = (subModeCastingTime >= 0) ? subModeCastingTime : getCastingTime(modeIndex, level);
        // Negative times from either hook are clamped to 0, which means instant.
        castingTime = Math.max(0, castingTime);

        // Apply thinking speed reduction to magic spells: 3% per level above 1
        if (castingTime > 0 && getCategory().toLowerCase().contains("magic")) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                int thinkingSpeed = data.getThinkingSpeed();
                if (thinkingSpeed > 1) {
                    // Each point above 1 removes 3%. Speed 11 gives 0.70, so 40 ticks become 28.
                    // From speed 31 on, the factor stays at 0.1.
                    float reduction = 1.0f - (thinkingSpeed - 1) * 0.03f;
                    reduction = Math.max(0.1f, reduction); // cap at 90% reduction
                    // The floor of 2 also raises a 1-tick magic cast to 2 ticks whenever speed is
                    // above 1.
                    castingTime = Math.max(2, Math.round(castingTime * reduction));
                }
            }
        }

        // Apply Arithmetic Processing flat reduction to magic spells
        if (castingTime > 0 && getCategory().toLowerCase().contains("magic")) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                int flatReduction = 0;
                SkillInstance arithmeticInstance = data.getSkillInstance("arithmetic_processing");
                if (arithmeticInstance != null && arithmeticInstance.isEnabled()) {
                    flatReduction += ArithmeticProcessingSkill.getReductionTicks(arithmeticInstance.getLevel());
                }

                // High-Speed Processing: flat casting-time reduction for magic skills only.
                SkillInstance highSpeedInstance = data.getSkillInstance("high_speed_processing");
                if (highSpeedInstance != null && highSpeedInstance.isEnabled()) {
                    flatReduction += HighSpeedProcessingSkill.getReductionTicks(highSpeedInstance.getLevel());
                }

                if (flatReduction > 0) {
                    // For example, a 10-tick cast with 12 ticks of reduction becomes 2. A reduced
                    // magic cast never becomes instant here.
                    castingTime = Math.min(castingTime, Math.max(2, castingTime - flatReduction));
                }
            }
        }

        // Applied last so that no reduction goes below the skill's minimum. A positive minimum
        // also turns an instant cast into a timed one.
        castingTime = Math.max(minCastingTime(instance, modeIndex, subMode, player), castingTime);

        // Without an instance the cast cannot be tracked, so it completes at once even when a time
        // applies. This branch consumes no resources in this method.
        if (instance != null && castingTime > 0) {
            instance.startCasting(castingTime, modeIndex, isHoldToCast(modeIndex));
            return true;
        }

        // Instant completion — leave a magic trace if MP was spent and precise operation is not enabled
        boolean executed = completeExecution(player, instance, modeIndex);
        // A trace is left only after a successful instant activation whose mode costs MP. The cost
        // is read again here, after payment.
        if (executed && !player.m_9236_().m_5776_() && getMpCost(instance, modeIndex, player) > 0) {
            boolean hasPreciseOperation = false;
            if (player instanceof Player) {
                PlayerSpiderData data = SpiderCapability.get(player);
                if (data != null) {
                    SkillInstance preciseOp = data.getSkillInstance("precise_magic_power_operation");
                    hasPreciseOperation = preciseOp != null && preciseOp.isEnabled();
                }
            }
            // An enabled Precise Magic Power Operation suppresses the trace, while merely owning
            // it does not.
            if (!hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(player.m_9236_(), player.m_20183_(), 15);
            }
        }
        return executed;
    }

    /** Consumes the activation resources and then activates the skill.
     *  Returns false if the resources could not be consumed. */
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Resources are paid before onActivate, so onActivate never runs for an activation that
        // could not be paid.
        if (!consumeResources(player, instance, modeIndex)) return false;
        onActivate(player, modeIndex);
        return true;
    }

    /** Base YELLOW SP cost for the given instance. Default delegates to getBaseCost(). */
    public int getBaseCost(SkillInstance instance) { return getBaseCost(); }

    /** MP cost per activation. Default delegates to getMpCost(). */
    public int getMpCost(SkillInstance instance, int modeIndex) { return getMpCost(); }
    /** MP cost per activation with player context. Default delegates to getMpCost(instance, modeIndex). */
    public int getMpCost(SkillInstance instance, int modeIndex, Player player) { return getMpCost(instance, modeIndex); }

    /** YELLOW SP cost per activation. Default delegates to getYellowSpCost(). */
    public int getYellowSpCost(SkillInstance instance, int modeIndex) { return getYellowSpCost(); }

    // ── Resource consumption helpers ───────────────────────

    /** Consume resources via mode activation rules (instance=null, mode=1). */
    protected boolean consumeResources(Player player) { return consumeResources(player, null, 1); }

    /** Consume resources via mode activation rules (instance, mode=1). */
    protected boolean consumeResources(Player player, SkillInstance instance) { return consumeResources(player, instance, 1); }

    /** Consume available resources through the shared mode activation rule path. */
    protected boolean consumeResources(Player player, SkillInstance instance, int modeIndex) {
        // Null player or missing data fails without any message. Insufficient MP or SP fails with
        // an action-bar message.
        if (player == null) return false;

        // Negative costs from overrides count as 0.
        int mpCost = Math.max(0, getMpCost(instance, modeIndex, player));
        int spCost = Math.max(0, getYellowSpCost(instance, modeIndex));
        // A free activation succeeds even when the player has no capability data.
        if (mpCost == 0 && spCost == 0) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // MP is taken first, so it can be refunded if the SP charge then fails.
        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§cNot enough MP to use " + getName() + "!"), true);
            return false;
        }
        if (spCost > 0 && !data.consumeSPYellow(spCost)) {
            // Refund MP if YELLOW SP insufficient
            data.setMP(data.getMP() + mpCost);
            player.m_5661_(Component.m_237113_("§cNot enough SP to use " + getName() + "!"), true);
            return false;
        }
        return true;
    }

    /** Base passive EXP gain */
    public float getBaseGain() { return 10f; }

    /** Passive skill impact multiplier.
     *  1f = no nerfs. 0f or less stops progression entirely. */
    public float calculateImpact() { return 1f; }

    /** Calculate effective EXP gain */
    public int getExpGain() {
        float impact = calculateImpact();
        // Impact of 0 or less stops EXP. Any positive impact earns at least 1, so 10 × 0.02 = 0.2
        // still gives 1.
        if (impact <= 0f) return 0;
        return Math.max(1, Math.round(getBaseGain() * impact));
    }

    /** Cooldown in ticks */
    public int getCooldown(int modeIndex, int level) { return getCooldown(level); }
    public int getCooldown(int level) { return 40; } // default 2s in ticks

    // ===== EXP TO LEVEL UP FORMULA =====

    /** L1 base EXP required for this skill */
    public float getBaseExp() { return 55f; }
    /** Growth exponent. Subclasses override. */
    public float getGrowthRate() { return 1.4f; }
    /** Ability Tree difficulty modifier. Default 1.0 */
    public float getDifficultyModifier() { return 1.0f; }
    /** Skill type modifier. Default 1.0 */
    public float getTypeModifier() { return 1.0f; }

    /**
     * Calculate EXP required to reach level+1 from current level.
     * Formula: expToLevel(L) = L1 * L^growth * difficulty * type
     */
    public int getExpToLevelUp(int level) {
        // With the defaults, level 1 needs 55, level 2 needs 55 × 2^1.4 ≈ 145, and level 3 needs ≈
        // 256. Level 0 gives 0, which is raised to 1.
        float exp = getBaseExp() * (float) Math.pow(level, getGrowthRate());
        exp *= getDifficultyModifier();
        exp *= getTypeModifier();
        return Math.max(1, Math.round(exp));
    }

    /** Maximum skill level cap */
    public int getMaxLevel() { return 10; }

    /** Whether this skill can be toggled on/off from the skill list (PASSIVE by default) */
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) { return isPassive(); }

    /**
     * Toggle this skill's enabled state.
     * Default: delegates to SkillInstance.setEnabled().
     * Override for skills with custom toggle logic (e.g., registering/unregistering conditions).
     */
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // A null instance is ignored, so nothing toggles.
        if (instance != null) {
            instance.setEnabled(active);
        }
    }

    /** Whether this skill's effect is currently active (for toggle display).
     *  Override to reflect actual mechanical state. */
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /** Whether this skill provides a custom actionbar message. */
    public boolean hasCustomActionBar() { return false; }

    /** Called when the skill is activated, after its resources have been consumed. */
    public void onActivate(Player player, int modeIndex) {}

    /** Called every tick while the skill is active or passive */
    public void onTick(Player player, int level, int modeIndex) {}

    // ===== HOLD-TO-CAST LIFECYCLE =====

    /** Called every tick while a hold-to-cast skill is being held.
     *  hasCustomActionBar() skills should override this to show their own action bar progress. */
    public void onHoldTick(Player player, int level, int modeIndex) {}

    /** Called every tick while a non-hold (instant-cast) skill is casting.
     *  hasCustomActionBar() skills should override this to show their own action bar progress. */
    public void onCastingTick(Player player, int level, int modeIndex) {}

    /** Called when hold-to-cast is cancelled (e.g. key released before casting time completes) */
    public void onHoldEnd(Player player, int level, int modeIndex) {}

    /** Natural current-level learning conditions shown in the skill tab info page. */
    public List<String> getNaturalLearningConditions() { return List.of(); }

    /** Current skill behavior summary shown in the skill tab info page. */
    public List<String> getBehavior() { return List.of(); }

    /**
     * Skill display name supporting Component.
     * Default: plain text of the skill name. Override for colored names.
     */
    public Component getDisplayName() { return Component.m_237113_(name); }

    // ===== MAGIC-WEAPON DAMAGE SCALING (T3/T2/T1 formula) =====
    // These helpers compute scaled values for magic weapon skills.
    // Scaling divisors: T3 = 3000, T2 = 1500, T1 = 300 player magic.

    /** Scale a base damage value for T3 magic weapons based on player's magic stat. */
    protected float getScaledDamageT3(float baseDamage, int playerMagic) {
        // Each tier divides by its own magic value. For example, T1 base 20 with 150 magic gives
        // 10, and T3 needs 3000 magic for full base. Results never drop below 1, even at 0 magic.
        return Math.max(1.0f, baseDamage * playerMagic / 3000.0f);
    }

    /** Scale a base MP cost for T3 magic weapons based on player's magic stat. */
    protected int getScaledMpCostT3(int baseMpCost, int playerMagic) {
        // MP cost rounds to nearest and is at least 1, so a scaled skill is never free.
        return Math.max(1, Math.round(baseMpCost * playerMagic / 3000.0f));
    }

    /** Scale a base damage value for T2 magic weapons. */
    protected float getScaledDamageT2(float baseDamage, int playerMagic) {
        return Math.max(1.0f, baseDamage * playerMagic / 1500.0f);
    }

    /** Scale a base MP cost for T2 magic weapons. */
    protected int getScaledMpCostT2(int baseMpCost, int playerMagic) {
        return Math.max(1, Math.round(baseMpCost * playerMagic / 1500.0f));
    }

    /** Scale a base damage value for T1 magic weapons. */
    protected float getScaledDamageT1(float baseDamage, int playerMagic) {
        return Math.max(1.0f, baseDamage * playerMagic / 300.0f);
    }

    /** Scale a base MP cost for T1 magic weapons. */
    protected int getScaledMpCostT1(int baseMpCost, int playerMagic) {
        return Math.max(1, Math.round(baseMpCost * playerMagic / 300.0f));
    }

    // ===== MAGIC CHARGE SYSTEM =====
    // Skills that support charging override these methods.

    /** Base damage for charge mode (before caster Magic scaling).
     *  Override in spell skills to enable charging. */
    public float getBaseDamageForCharge(SkillInstance instance, int modeIndex) { return 0.0f; }

    /** Base MP cost for charge mode (before caster Magic scaling). */
    public int getBaseMpCostForCharge(SkillInstance instance, int modeIndex) { return 0; }

    /** Override to true to enable the charge system. */
    public boolean supportsCharging() { return false; }

    /** Common charge-release predicate for chargeable skills. Default is false. */
    public boolean isChargeRelease(SkillInstance instance) { return false; }

    /** Begin magic charge: start the charge tracker and set instance to charging state. */
    protected boolean startMagicCharge(ServerPlayer player, SkillInstance instance, int modeIndex) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        // Require Precise Magic Power Operation, Magic Power Operation, or Height of Occultism
        boolean hasPreciseOperation = data.getSkillInstance("precise_magic_power_operation") != null
                                   || data.getSkillInstance("magic_power_operation") != null
                                   || data.hasSkill("height_of_occultism");
        if (!hasPreciseOperation) return false;

        float baseDmg = getBaseDamageForCharge(instance, modeIndex);
        int baseCost = getBaseMpCostForCharge(instance, modeIndex);
        // Skills that keep the default base charge cost of 0 cannot start a charge.
        if (baseCost <= 0) return false;

        // Compute the charge MP cap
        SkillInstance preciseOp = data.getSkillInstance("precise_magic_power_operation");
        boolean hasHeight = data.hasSkill("height_of_occultism");
        int maxMp;
        // Precise Magic Power Operation takes precedence, so a player with both it and Height of
        // Occultism gets the level-based cap, not the unlimited one.
        if (preciseOp != null) {
            maxMp = data.getMagicChargeMaxMp(preciseOp.getLevel());
        } else if (hasHeight) {
            maxMp = Integer.MAX_VALUE; // Height grants unlimited max MP
        } else {
            maxMp = data.getDefaultChargeMaxMp();
        }

        // Start the tracker
        MagicChargeManager.startCharge(player, getId(), modeIndex, baseDmg, baseCost, maxMp, hasHeight);
        instance.startCharge();
        return true;
    }
}
