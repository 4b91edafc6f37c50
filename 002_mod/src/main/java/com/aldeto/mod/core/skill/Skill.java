/*
 * Defines the base for skills: an id, display name, icon, type and optional category, plus modes
 * and per-mode sub-modes that subclasses fill through addMode and addSubMode. Casting goes through
 * execute, which picks a casting time and shortens it for magic-category skills. It then either
 * starts a timed cast on the SkillInstance or calls completeExecution, which charges MP and yellow
 * SP before onActivate runs. onLevelUp grants other skills when a level threshold is crossed and
 * tells the player in chat with a sound. Most numeric getters return defaults that subclasses can
 * override, and overloads taking a mode, level or player fall back to the simpler ones.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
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
import net.minecraft.world.entity.player.Player;

public abstract class Skill {
    
    private final String id;
    private final String name;
    private final ResourceLocation icon;
    private final SkillType type;
    private final List<String> modes = new ArrayList<>();
    /**
     * Sub-mode names keyed by mode index; a mode with no entry has no sub-modes, and getSubModes
     * then returns an immutable empty list rather than null.
     */
    private final java.util.Map<Integer, List<String>> subModes = new java.util.HashMap<>();
    private final boolean canEvolve;
    private final String category;
    /**
     * Maps a skill level to the one skill id granted on reaching it; a second
     * addGrantedSkillAtLevel call with the same level replaces the earlier id.
     */
    private final Map<Integer, String> grantedSkillsAtLevel = new HashMap<>();
    
    public Skill(String id, String name, ResourceLocation icon, SkillType type) {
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
        grantedSkillsAtLevel.put(level, skillId);
    }

    /**
     * Returns the live map, so changes made by a caller affect later onLevelUp grants.
     */
    public java.util.Map<Integer, String> getGrantedSkillsAtLevel() {
        return grantedSkillsAtLevel;
    }

    /**
     * Grants every skill whose threshold is above oldLevel and at most newLevel, so a jump from 2
     * to 5 grants thresholds 3, 4 and 5 but not 2; a threshold at or below oldLevel is never
     * granted again here.
     */
    public void onLevelUp(Player player, int oldLevel, int newLevel) {
        for (java.util.Map.Entry<Integer, String> entry : grantedSkillsAtLevel.entrySet()) {
            int grantLevel = entry.getKey();
            String skillId = entry.getValue();

            if (newLevel >= grantLevel && oldLevel < grantLevel) {
                grantSkill(player, skillId);
            }
        }
    }

    /**
     * Returns without change when the player has no spider data or already holds the skill, so
     * repeated calls for one id add it at most once. A new skill starts at level 1, and only a
     * ServerPlayer gets the chat lines, the sound and the markDirty call that flags the data as
     * changed.
     */
    protected void grantSkill(Player player, String skillId) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        if (data.hasSkill(skillId)) return;

        data.addSkill(skillId, 1); // 授予
        if (player instanceof ServerPlayer sp) {
            // The name comes from SkillManager rather than from this skill's own name, because
            // skillId names the granted skill, not this one.
            String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(skillId);
            // 纯灰色分隔线
            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH});
            // 技能获得提示文本
            Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                    .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] has been acquired.>")).m_130940_(ChatFormatting.WHITE);
            sp.m_213846_(separator);
            sp.m_213846_(msg);
            sp.m_213846_(separator);
            // 播放提示音效
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F);
            SpiderCapability.markDirty(sp);
        }
    }

    public String getCategory() { return category; }
    public String getId() { return id; }
    public String getName() { return name; }
    public ResourceLocation getIcon() { return icon; }
    public SkillType getType() { return type; }
    public List<String> getModes() { return modes; }
    
    /**
     * Player-aware overload; the default ignores the player and returns the shared list, so a
     * subclass can vary modes per player by overriding it.
     */
    public List<String> getModes(net.minecraft.world.entity.player.Player player) {
        return getModes();
    }
    
    protected void addMode(String mode) { this.modes.add(mode); }
    
    protected void addSubMode(int modeIndex, String subModeName) {
        subModes.computeIfAbsent(modeIndex, k -> new ArrayList<>()).add(subModeName);
    }
    
    public List<String> getSubModes(int modeIndex) { 
        return subModes.getOrDefault(modeIndex, Collections.emptyList()); 
    }
    
    public int getMaxSubModes(int modeIndex) { 
        return getSubModes(modeIndex).size(); 
    }
    
    /**
     * Returns an empty string instead of throwing when the mode has no sub-modes or the index is
     * out of range, for example index 2 on a two-entry list.
     */
    public String getSubModeName(int modeIndex, int subModeIndex) {
        List<String> subs = getSubModes(modeIndex);
        if (subs.isEmpty() || subModeIndex < 0 || subModeIndex >= subs.size()) return "";
        return subs.get(subModeIndex);
    }
    
    /**
     * Every mode counts as unlocked by default; the three-argument overload delegates here, so
     * overriding this form covers both.
     */
    public boolean isModeUnlocked(int modeIndex, int skillLevel) { return true; }
    
    public boolean isModeUnlocked(int modeIndex, int skillLevel, net.minecraft.world.entity.player.Player player) {
        return isModeUnlocked(modeIndex, skillLevel);
    }
    
    public boolean isSubModeUnlocked(int modeIndex, int subModeIndex, net.minecraft.world.entity.player.Player player) { return true; }

    /**
     * Returns -1 to mean no sub-mode specific time, and execute then falls back to
     * getCastingTime(modeIndex, skillLevel); any value of 0 or more is used as is.
     */
    public int getCastingTime(int modeIndex, int subModeIndex, int skillLevel) { return -1; }

    public boolean canEvolve() { return canEvolve; }
    public List<String> getEvolutionChain() { return java.util.List.of(); }
    public boolean isPassive() { return type == SkillType.PASSIVE; }
    public boolean isActive() { return type == SkillType.ACTIVE; }

    public int getBaseCost() { return 100; }
    public int getMpCost() { return 0; }             // MP 消耗 (蓝)
    public int getYellowSpCost() { return 0; }
    public int getCastingTime() { return 0; }        // 0=瞬发/抬手, >0=读条/蓄力
    
    public boolean isHoldToCast() { return false; }  // true=长按蓄力
    
    public String getDescription() { return "No description available."; }

    public int getCastingTime(int modeIndex, int skillLevel) {
        return getCastingTime();
    }

    public boolean isHoldToCast(int modeIndex) {
        return isHoldToCast();
    }

    public boolean shouldClearActionBarOnCastComplete(int mode) {
        return true;
    }
    
    /**
     * Without an instance the skill is treated as level 1 and sub-mode 0, and it can never start a
     * timed cast, so it always completes at once.
     */
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        int skillLevel = instance != null ? instance.getLevel() : 1;
        int subMode = instance != null ? instance.getSubModeIndex() : 0;
        
        int subModeCastingTime = getCastingTime(modeIndex, subMode, skillLevel);
        int castingTime = subModeCastingTime >= 0 ? subModeCastingTime : getCastingTime(modeIndex, skillLevel);

        // Negative overrides become 0, which selects instant execution below.
        castingTime = Math.max(0, castingTime);
        
        // 思考速度按比例缩短魔法技能的读条时间
        if (castingTime > 0 && getCategory() != null && getCategory().toLowerCase().contains("magic")) {
            // Percentage cut for categories containing magic in any letter case: each
            // thinking-speed point above 1 removes 3 percent, floored at 10 percent, so speed 11
            // gives 0.7 and 40 ticks become 28. The result stays at least 1 tick, so a timed cast
            // remains timed.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                int thinkingSpeed = data.getThinkingSpeed();
                if (thinkingSpeed > 1) {
                    float reduction = 1.0f - (thinkingSpeed - 1) * 0.03f;
                    reduction = Math.max(0.1f, reduction);
                    castingTime = Math.max(1, Math.round(castingTime * reduction));
                }
            }
        }
        
        // 算术处理 和 高速处理 按等级固定减少读条刻数
        if (castingTime > 0 && getCategory() != null && getCategory().toLowerCase().contains("magic")) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                // Runs after the percentage cut and subtracts fixed ticks for each enabled
                // processing skill. The result never drops below 2 ticks, or below the current
                // time if that is already shorter: 28 ticks minus a combined 30 leaves 2.
                int flatReduction = 0;
                
                // Only enabled instances count; a learned but switched-off processing skill adds
                // no reduction.
                SkillInstance arithmeticInstance = data.getSkillInstance("arithmetic_processing");
                if (arithmeticInstance != null && arithmeticInstance.isEnabled()) {
                    flatReduction += ArithmeticProcessingSkill.getReductionTicks(arithmeticInstance.getLevel());
                }
                
                SkillInstance highSpeedInstance = data.getSkillInstance("high_speed_processing");
                if (highSpeedInstance != null && highSpeedInstance.isEnabled()) {
                    flatReduction += HighSpeedProcessingSkill.getReductionTicks(highSpeedInstance.getLevel());
                }

                if (flatReduction > 0) {
                    castingTime = Math.min(castingTime, Math.max(2, castingTime - flatReduction));
                }
            }
        }
        
        // Timed path: no resources are charged here, and true only means the cast has started.
        if (instance != null && castingTime > 0) {
            instance.startCasting(castingTime, modeIndex, isHoldToCast(modeIndex));
            return true;
        } else {
            // Instant path: a magic trace is left at the player's block position only if execution
            // succeeded, the level's side check passes, the mode costs MP, and
            // precise_magic_power_operation is not enabled.
            boolean executed = completeExecution(player, instance, modeIndex);
            if (executed && !player.m_9236_().m_5776_() && getMpCost(instance, modeIndex) > 0) {
                boolean hasPreciseOperation = false;
                if (player instanceof net.minecraft.world.entity.player.Player) {
                    PlayerSpiderData playerData = SpiderCapability.get(player);
                    if (playerData != null) {
                        com.aldeto.mod.core.skill.SkillInstance preciseOp = playerData.getSkillInstance("precise_magic_power_operation");
                        if (preciseOp != null && preciseOp.isEnabled()) {
                            hasPreciseOperation = true;
                        }
                    }
                }
                if (!hasPreciseOperation) {
                    MagicTraceManager.registerOrReinforceTrace(player.m_9236_(), player.m_20183_(), 15);
                }
            }
            return executed;
        }
    }

    /**
     * Resources are charged before onActivate, so a failed payment returns false and the
     * activation hook never runs for an unpaid use.
     */
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        if (!consumeResources(player, instance, modeIndex)) return false;
        onActivate(player, modeIndex);
        return true;
    }

    public int getBaseCost(SkillInstance instance) {
        return getBaseCost();
    }

    /**
     * Hooks for per-instance or per-mode pricing; the defaults ignore both arguments.
     */
    public int getMpCost(SkillInstance instance, int modeIndex) {
        return getMpCost();
    }

    public int getYellowSpCost(SkillInstance instance, int modeIndex) {
        return getYellowSpCost();
    }

    /**
     * These shorter overloads charge using mode index 1, not 0.
     */
    protected boolean consumeResources(Player player) {
        return consumeResources(player, null, 1);
    }

    protected boolean consumeResources(Player player, SkillInstance instance) {
        return consumeResources(player, instance, 1);
    }

    /**
     * Negative costs count as 0, and a skill costing nothing succeeds without needing spider data.
     * MP is taken before yellow SP.
     */
    protected boolean consumeResources(Player player, SkillInstance instance, int modeIndex) {
        if (player == null) return false;
        int mpCost = Math.max(0, getMpCost(instance, modeIndex));
        int spCost = Math.max(0, getYellowSpCost(instance, modeIndex));
        if (mpCost == 0 && spCost == 0) return true;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (!data.consumeMP(mpCost)) {
            player.m_5661_(Component.m_237113_("§cNot enough MP to use " + getName() + "!"), true);
            return false;
        }
        if (spCost > 0) {
            if (!data.consumeSPYellow(spCost)) {
                // The MP already taken is added back before the message, so a cast that fails on
                // SP leaves the MP pool as it was.
                data.setMP(data.getMP() + mpCost);
                player.m_5661_(Component.m_237113_("§cNot enough SP to use " + getName() + "!"), true);
                return false;
            }
        }
        return true;
    }

    public float getBaseGain() { return 10.0f; }
    public float calculateImpact() { return 1.0f; }

    /**
     * A non-positive impact yields no experience; otherwise the rounded product is at least 1, so
     * impact 0.04 with base 10 gives 1 instead of 0.
     */
    public int getExpGain() {
        float impact = calculateImpact();
        if (impact <= 0) return 0;
        return Math.max(1, Math.round(getBaseGain() * impact));
    }
    
    public int getCooldown(int modeIndex, int skillLevel) { return getCooldown(skillLevel); }
    public int getCooldown(int skillLevel) { return 40; }

    public float getBaseExp() { return 55.0f;  }
    public float getGrowthRate() { return 1.4f; }
    public float getDifficultyModifier() { return 1.0f; }
    public float getTypeModifier() { return 1.0f; }

    /**
     * Needed experience is base times level raised to the growth rate, scaled by both modifiers:
     * with the defaults level 1 needs 55 and level 2 needs round(55 × 2^1.4) = 145, while level 0
     * gives 0, clamped to 1.
     */
    public int getExpToLevelUp(int currentLevel) {
        float xp = getBaseExp() * (float) Math.pow(currentLevel, getGrowthRate());
        xp *= getDifficultyModifier();
        xp *= getTypeModifier();
        return Math.max(1, Math.round(xp));
    }

    public int getMaxLevel() { return 10; } // 将上限设置为 10 级

    // ==========================================
    // 统一开关处理逻辑
    // ==========================================
    
    /**
     * 决定该技能是否可以在技能界面被手动切换 (ON/OFF)。
     * 默认所有被动技能都可以切换。主动技能需要在具体的类中返回 true 才能切换。
     */
    public boolean canToggleFromSkillList(net.minecraft.world.entity.player.Player player, SkillInstance instance) {
        return isPassive();
    }

    /**
     * 当玩家在技能列表中切换开关状态时调用。
     * 默认仅更新实例的启用状态，技能类可以重写此方法添加自己的效果。
     */
    public void onToggle(net.minecraft.world.entity.player.Player player, SkillInstance instance, boolean newStatus) {
        // A null instance is ignored, so the call then changes nothing.
        if (instance != null) {
            instance.setEnabled(newStatus);
        }
    }
    
    /**
     * 判断该技能当前是否处于启用状态。
     */
    public boolean isToggleActive(net.minecraft.world.entity.player.Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    public boolean hasCustomActionBar() { return false; }

    public void onActivate(Player player, int modeIndex) { }

    public void onTick(Player player, int skillLevel, int modeIndex) { }
    public void onHoldTick(Player player, int skillLevel, int modeIndex) { }
    public void onCastingTick(Player player, int skillLevel, int modeIndex) { }
    public void onHoldEnd(Player player, int skillLevel, int modeIndex) { }

    /**
     * Builds a plain literal from the stored name, separate from SkillManager.getDisplayName,
     * which grantSkill uses for granted skills.
     */
    public Component getDisplayName() {
        return Component.m_237113_(name);
    }

    public List<String> getNaturalLearningConditions() { return java.util.List.of(); }
    public List<String> getBehavior() { return java.util.List.of(); }
}
