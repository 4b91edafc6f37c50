/*
 * Provides a toggle skill whose on state is a single magic-power flag in the player's
 * PlayerSpiderData. Using the skill or toggling it from the skill list sets that flag, and
 * switching on first calls disableAllAttackEffects so other attack effects are off.
 * getMpCostPerDamage and calculateDamageImpact are public helpers computed only from their
 * arguments. On each server tick, onTick checks whether the skill is at max level with full
 * experience. If so, it replaces the skill with magic_power_super_attack at level 1, left
 * disabled, then notifies the player and syncs the removal.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 法力转换攻击 - 将玩家的所有攻击转换为法术(Magic)类型
 * <p>
 * 这是一个"扳机型"技能，启用后持续生效，需要手动解除。
 * <p>
 * 特殊特性：
 * 1. 按造成的伤害消耗MP，消耗量随等级增加而减少
 * 2. 十级后可在技能列表中解除
 * 3. 满级时升满经验后自动进化为「法力润超必中」
 * <p>
 * MP消耗计算：
 * 扣除的MP值 = effect(level) × damage
 * <p>
 * 效果递减函数（线性下降）：
 * - f(1) = 1.0
 * - f(2) = 0.9111
 * - ...
 * - f(10) = 0.2
 * 公式：f(level) = 1.0 - 0.08889 × (level - 1)
 * 即：每级减少0.08889
 */
public class MagicPowerAttackSkill extends Skill {
    
    public MagicPowerAttackSkill() {
        super("magic_power_attack", "Magic Power Attack",
              new ResourceLocation("aldeto", "textures/gui/skills/magic_power_attack.png"),
              SkillType.ACTIVE, true, "Attack");
    }
    
    @Override public int getBaseCost() { return 250; }
    @Override public float getBaseGain() { return 8.0f; }
    @Override public int getExpGain() { return 0; }
    @Override public float getBaseExp() { return 60.0f; }
    @Override public float getGrowthRate() { return 1.45f; }
    @Override public float getDifficultyModifier() { return 1.15f; }
    @Override public float getTypeModifier() { return 1.1f; }
    @Override public int getMaxLevel() { return 10; }
    
    @Override
    public List<String> getEvolutionChain() {
        return List.of("magic_power_super_attack");
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Does nothing when instance is null, but still returns true. The new state is the inverse
        // of the current flag, so repeated use alternates between on and off.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            if (instance != null) {
                boolean isCurrentlyActive = data.isMagicPowerActive();
                // 如果要激活，先关闭其他攻击技能
                if (!isCurrentlyActive) {
                    data.disableAllAttackEffects();
                }
                data.setMagicPowerActive(!isCurrentlyActive);
            }
        });
        return true;
    }
    
    /**
     * 获取MP消耗系数
     * <p>
     * 消耗量随等级线性减少：
     * Lv1: 1.0 MP per damage
     * Lv10: 0.2 MP per damage
     *
     * @param level 技能等级（1-10）
     * @return 每点伤害消耗的MP量
     */
    public float getMpCostPerDamage(int level) {
        // 线性递减：从1.0降到0.2
        float baseCost = 1.0f;
        // Subtracting 0.8/9 per level takes level 1 to 1.0 and level 10 to 0.2; level 5 gives
        // about 0.644. Levels outside 1 to 10 are not clamped.
        float costReduction = (level - 1) * (0.8f / 9.0f); // 总共减少0.8，分9步
        return baseCost - costReduction;
    }
    
    /**
     * 计算单次攻击的经验增益（不经倍增）
     * 基于造成的伤害计算，有上限
     * 
     * @param damageDealt 造成的伤害
     * @return 经验增益值（未应用total倍增）
     */
    public float calculateDamageImpact(float damageDealt) {
        // 基于伤害的基础经验：每10点伤害 × 0.1
        float impact = 0.5f + (damageDealt / 10.0f) * 0.1f;
        // 每次攻击上限2.5点经验（应用倍增器前）
        return Math.min(impact, 2.5f);
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // The evolution check runs only on the server.
        if (player.m_9236_().f_46443_) return;
        
        // 检查是否可以进化
        var dataOpt = SpiderCapability.get(player);
        // get returns the data directly and may be null. Evolution then needs the instance at max
        // level, its experience at or above the requirement, and canEvolve to allow it.
        if (dataOpt != null) {
            SkillInstance instance = dataOpt.getSkillInstance(getId());
            if (instance != null && instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && canEvolve()) {
                evolveToMagicPowerSuperAttack(player, dataOpt, instance);
            }
        }
    }
    
    /**
     * 进化为法力润超必中
     */
    private void evolveToMagicPowerSuperAttack(Player player, PlayerSpiderData data, SkillInstance instance) {
        // 进化逻辑：替换旧技能为新技能
        data.removeSkill(getId());
        // The old skill is removed before the new one is added. The new skill starts at level 1
        // and is switched off right after, so the player must enable it.
        data.addSkill("magic_power_super_attack", 1);
        // 新技能添加后，默认关闭状态（需要手动开启）
        var newInstance = data.getSkillInstance("magic_power_super_attack");
        if (newInstance != null) {
            newInstance.setEnabled(false);
        }
        // 同步到客户端
        if (player instanceof ServerPlayer sp) {
            // Removes the old skill from the player's capability on the server player's side as
            // well. Four chat lines follow, and markDirty is called last.
            PlayerEventHandler.removeSkillFromCapability(sp, getId());
            
            // 发送进化通知
            Component separator = Component.m_237113_("----------------------------------------")  
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                .m_130940_(ChatFormatting.GREEN);
            // The levels in this text are fixed; they match max level 10 and the new skill's
            // starting level of 1.
            Component change = Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_("Magic Power Attack: LV. 10").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[Magic Power Super-Attack: LV. 1]").m_130940_(ChatFormatting.GREEN));
            
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            
            SpiderCapability.markDirty(sp);
        }
    }
    
    @Override
    public String getDescription() {
        return "Infuse your very strikes with arcane force — every blow becomes a conduit " +
               "for raw magical power. Your weapons become instruments of mystical devastation, " +
               "bypassing physical resistances to strike at the magical essence beneath. " +
               "The mana that flows through you transforms combat into an art of pure magical expression.";
    }
    
    @Override
    public int getCooldown(int level) {
        // No cooldown, so the toggle can be flipped on consecutive uses.
        return 0;
    }
    
    /**
     * Only allowed from level 10 upward; a null instance never qualifies.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // 十级后可以在技能列表中解除
        return instance != null && instance.getLevel() >= 10;
    }
    
    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Sets the flag to the requested state rather than flipping it as completeExecution does;
        // does nothing if the player has no data.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            // 如果要激活，先关闭其他攻击技能
            if (active) {
                data.disableAllAttackEffects();
            }
            data.setMagicPowerActive(active);
        }
    }
    
    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // Reports off when the player has no data.
        PlayerSpiderData data = SpiderCapability.get(player);
        return data != null && data.isMagicPowerActive();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Magic Power Attack (Toggle)",
            "",
            "Effect: Converts ALL damage to MAGIC type (bypasses physical defense)",
            "",
            "MP Cost: Lv1: 1.0 MP per damage → Lv10: 0.2 MP per damage",
            "  Linear reduction from 1.0 to 0.2 over 10 levels",
            "",
            "Toggle: Lv10+ can toggle from skill list menu",
            "Evolution: Auto-evolves to Magic Power Super-Attack at LV.10 with 100% EXP",
            "",
            "Note: All damage becomes magic type while active"
        );
    }
}
