/*
 * Builds the enhancement skill definitions: a tier-1 and a tier-2 skill for each listed damage
 * element, plus one combined status-condition pair. It also keeps static tables that map each
 * element to its skill ids and each tier-1 id to its tier-2 id. createAll alone fills those
 * tables, so it must run before any lookup, boost, experience or evolution method here gives a
 * result. awardExp gives hit experience to the highest enabled tier the player owns and calls
 * evolveTier1 once a tier-1 skill is full. getDamageBoost and getDestructionAttackBonus read the
 * same tiers in the same order, and the status-condition methods fold the poison, paralysis,
 * petrification and exhaustion skills into the combined skill.
 */
package com.aldeto.mod.core.skill.impl.enhancement;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 强化技能
 * 每个伤害元素对应一对一阶 + 二阶技能，另有状态异常合并技能一对。
 *
 * 一阶升二阶的进化逻辑完全内置于本类：
 *   - createAll()        创建全部技能实例
 *   - getEvolveTarget()  根据一阶技能 ID 返回对应二阶 ID
 *   - awardExp()         自动处理经验分配与进化检查
 */
public class EnhancementSkills {

    // ======================== 一阶 → 二阶映射 ========================
    private static final Map<DamageElement, String> TIER1_MAP = new HashMap<>();
    /**
     * Like TIER1_MAP, this is filled only by createPair and the status-condition block of
     * createAll, so every getter below returns null until createAll has run.
     */
    private static final Map<DamageElement, String> TIER2_MAP = new HashMap<>();
    /**
     * Its keys and values together are exactly the enhancement ids, which isEnhancementSkill,
     * getTier1IdForTier2 and evolveTier1 rely on.
     */
    private static final Map<String, String> EVOLVE_MAP = new HashMap<>();

    /** 状态异常族的 4 个元素，合并为状态异常强化后其专属强化技能会被移除 */
    private static final DamageElement[] STATUS_CONDITION_FAMILY = {
        DamageElement.POISON, DamageElement.PARALYSIS,
        DamageElement.PETRIFICATION, DamageElement.EXHAUSTION
    };

    // ======================== 工厂方法 ========================

    /**
     * 创建所有强化技能
     */
    public static List<Skill> createAll() {
        // Each call builds a new list, but the maps are static, so a second call puts the same ids
        // under the same keys again.
        List<Skill> skills = new ArrayList<>();

        // The list gets each element's tier-1 skill followed by its tier-2 skill, in the order of
        // these calls.
        createPair(skills, DamageElement.DESTRUCTION, "Destruction Enhancement", "Destruction Super-Enhancement");
        createPair(skills, DamageElement.CUTTING,     "Cutting Enhancement",     "Cutting Super-Enhancement");
        createPair(skills, DamageElement.PIERCING,    "Piercing Enhancement",    "Piercing Super-Enhancement");

        createPair(skills, DamageElement.IMPACT,       "Impact Enhancement",     "Impact Super-Enhancement");
        createPair(skills, DamageElement.SHOCK,        "Shock Enhancement",      "Shock Super-Enhancement");
        createPair(skills, DamageElement.PARALYSIS,    "Paralysis Enhancement",  "Paralysis Super-Enhancement");

        createPair(skills, DamageElement.PETRIFICATION, "Petrification Enhancement", "Petrification Super-Enhancement");
        createPair(skills, DamageElement.POISON,         "Poison Enhancement",        "Poison Super-Enhancement");
        createPair(skills, DamageElement.EXHAUSTION,     "Exhaustion Enhancement",    "Exhaustion Super-Enhancement");

        // Tier-2 names here don't follow the Super-Enhancement pattern, so their ids come from
        // these names, e.g. "Flame Enhancement" gives flame_enhancement.
        createPair(skills, DamageElement.ACID,      "Acid Enhancement",        "Strong Acid Enhancement");
        createPair(skills, DamageElement.FIRE,      "Fire Enhancement",        "Flame Enhancement");
        createPair(skills, DamageElement.LIGHTNING, "Lightning Enhancement",   "Bolt Enhancement");
        createPair(skills, DamageElement.WATER,     "Water Enhancement",       "Flood Enhancement");
        createPair(skills, DamageElement.ICE,       "Ice Enhancement",         "Freeze Enhancement");
        createPair(skills, DamageElement.WIND,      "Wind Enhancement",        "Gale Enhancement");
        createPair(skills, DamageElement.EARTH,     "Earth Enhancement",       "Terrain Enhancement");
        createPair(skills, DamageElement.LIGHT,     "Light Enhancement",       "Holy Light Enhancement");
        createPair(skills, DamageElement.DARK,      "Dark Enhancement",        "Black Enhancement");
        createPair(skills, DamageElement.HEAVY,     "Heavy Enhancement",       "Heavy Super-Enhancement");

        // 状态异常合并技能（4 个族强化合并为此）
        String scT1Id = toId("Status Condition Enhancement");
        // This pair is built by hand because its tier-2 takes an extra 0.06f argument. That value
        // matches the 0.06-per-level fallback for this skill in getDamageBoost.
        String scT2Id = toId("Status Condition Super-Enhancement");

        // The tier-1 constructor takes the tier-2 id as its evolve target, so both ids are
        // computed before either skill is made.
        EnhancementSkill scT1 = new EnhancementSkill(
            scT1Id, "Status Condition Enhancement",
            DamageElement.STATUS_CONDITION, 1, scT2Id);
        EnhancementSkill scT2 = new EnhancementSkill(
            scT2Id, "Status Condition Super-Enhancement",
            DamageElement.STATUS_CONDITION, 2, null, 0.06f);
        skills.add(scT1);
        skills.add(scT2);

        // Registering under STATUS_CONDITION lets the boost, experience and consolidation code
        // find the combined pair by element like any other pair.
        TIER1_MAP.put(DamageElement.STATUS_CONDITION, scT1Id);
        TIER2_MAP.put(DamageElement.STATUS_CONDITION, scT2Id);
        EVOLVE_MAP.put(scT1Id, scT2Id);

        return skills;
    }

    /**
     * 创建一对一阶 + 二阶技能，并注册映射
     */
    private static void createPair(List<Skill> skills, DamageElement element,
                                   String t1Name, String t2Name) {
        String t1Id = toId(t1Name);
        String t2Id = toId(t2Name);

        // The tier-1 skill stores t2Id as its evolve target; the tier-2 skill gets null because
        // nothing follows it.
        EnhancementSkill t1 = new EnhancementSkill(t1Id, t1Name, element, 1, t2Id);
        EnhancementSkill t2 = new EnhancementSkill(t2Id, t2Name, element, 2, null);
        skills.add(t1);
        skills.add(t2);

        // 填充映射
        TIER1_MAP.put(element, t1Id);
        TIER2_MAP.put(element, t2Id);
        EVOLVE_MAP.put(t1Id, t2Id);
    }

    /**
     * 将显示名称转换为技能 ID
     * "Acid Enhancement" → "acid_enhancement"
     */
    private static String toId(String displayName) {
        // Example: "Destruction Super-Enhancement" lowercases to "destruction super-enhancement",
        // then spaces and hyphens become underscores, giving destruction_super_enhancement.
        // Locale.ROOT keeps the lowercasing the same under any default locale.
        return displayName.toLowerCase(Locale.ROOT)
                          .replace(' ', '_')
                          .replace('-', '_');
    }

    // ======================== 查询接口 ========================

    /** 获取指定元素的一阶技能 ID */
    public static String getTier1Id(DamageElement element) {
        // Null for any element createAll did not register, and for any element before createAll
        // runs.
        return TIER1_MAP.get(element);
    }

    /** 获取指定元素的二阶技能 ID */
    public static String getTier2Id(DamageElement element) {
        return TIER2_MAP.get(element);
    }

    /** 获取一阶技能对应的二阶技能 ID */
    public static String getEvolveTarget(String tier1Id) {
        // Null for tier-2 ids and unknown ids; evolveTier1 uses that null to stop before changing
        // anything.
        return EVOLVE_MAP.get(tier1Id);
    }

    /** 判断某个 skill ID 是否是强化技能（一阶或二阶） */
    public static boolean isEnhancementSkill(String skillId) {
        // containsValue walks the whole map, so this check grows with the number of pairs.
        return EVOLVE_MAP.containsKey(skillId) || EVOLVE_MAP.containsValue(skillId);
    }

    /** 获取二阶技能对应的一阶技能 ID（反查） */
    public static String getTier1IdForTier2(String tier2Id) {
        // Each tier-2 name is distinct, so at most one entry matches; null when none does.
        for (Map.Entry<String, String> entry : EVOLVE_MAP.entrySet()) {
            if (entry.getValue().equals(tier2Id)) {
                return entry.getKey();
            }
        }
        return null;
    }

    // ======================== 伤害乘数 ========================

    /**
     * 获取指定元素经强化后的伤害提升比例
     *
     * 优先使用技能定义给出的比例；无定义时按等级估算：
     *   二阶每级 +0.04，状态异常二阶每级 +0.06，一阶每级 +0.02
     *
     * 优先级：二阶 > 一阶（避免重复计算）
     * 状态异常族元素（毒/麻痺/石化/疲弱）未学专属强化时使用状态异常强化加成
     *
     * @return 加成比例，如 0.20 表示 +20%；若未学习或未启用则返回 0.0
     */
    public static float getDamageBoost(PlayerSpiderData data, DamageElement element) {
        // Order: the element's own tier-2, its own tier-1, then for family elements the combined
        // tier-2 and tier-1. The first skill that is owned and enabled decides the result and the
        // rest are never added, so boosts don't stack. An owned but disabled skill is skipped,
        // letting a lower tier count.
        if (data == null || element == null) return 0f;

        // 优先检查专属二阶
        String t2Id = TIER2_MAP.get(element);
        if (t2Id != null) {
            SkillInstance t2 = data.getSkillInstance(t2Id);
            if (t2 != null && t2.isEnabled()) {
                // The definition's own rate wins. The per-level fallback runs only when the
                // registered skill is missing or isn't an EnhancementSkill; e.g. level 5 gives 5 ×
                // 0.04 = 0.20.
                Skill def = SkillManager.getSkill(t2Id).orElse(null);
                if (def instanceof EnhancementSkill es) {
                    return es.getDamageBoostPercent(t2.getLevel());
                }
                return t2.getLevel() * 0.04f;
            }
        }

        // 检查专属一阶
        String t1Id = TIER1_MAP.get(element);
        if (t1Id != null) {
            SkillInstance t1 = data.getSkillInstance(t1Id);
            if (t1 != null && t1.isEnabled()) {
                Skill def = SkillManager.getSkill(t1Id).orElse(null);
                if (def instanceof EnhancementSkill es) {
                    return es.getDamageBoostPercent(t1.getLevel());
                }
                // Fallback example: a level 3 tier-1 gives 3 × 0.02 = 0.06.
                return t1.getLevel() * 0.02f;
            }
        }

        // 状态异常族元素：检查状态异常强化技能
        if (isStatusConditionFamilyElement(element)) {
            // 先检查状态异常二阶
            String scT2Id = TIER2_MAP.get(DamageElement.STATUS_CONDITION);
            // Reached only when the element's own skills are missing or disabled, so an enabled
            // Poison Enhancement hides the combined skill for poison damage.
            if (scT2Id != null) {
                SkillInstance scT2 = data.getSkillInstance(scT2Id);
                if (scT2 != null && scT2.isEnabled()) {
                    Skill def = SkillManager.getSkill(scT2Id).orElse(null);
                    if (def instanceof EnhancementSkill es) {
                        return es.getDamageBoostPercent(scT2.getLevel());
                    }
                    // Fallback example: level 5 gives 5 × 0.06 = 0.30.
                    return scT2.getLevel() * 0.06f;
                }
            }
            // 再检查状态异常一阶
            String scT1Id = TIER1_MAP.get(DamageElement.STATUS_CONDITION);
            if (scT1Id != null) {
                SkillInstance scT1 = data.getSkillInstance(scT1Id);
                if (scT1 != null && scT1.isEnabled()) {
                    Skill def = SkillManager.getSkill(scT1Id).orElse(null);
                    if (def instanceof EnhancementSkill es) {
                        return es.getDamageBoostPercent(scT1.getLevel());
                    }
                    return scT1.getLevel() * 0.02f;
                }
            }
        }

        return 0f;
    }

    /**
     * 获取破壊元素的攻击加成点数（二阶每级 +5，一阶每级 +2）
     */
    public static int getDestructionAttackBonus(PlayerSpiderData data) {
        // Flat points rather than a ratio, with the same tier-2-before-tier-1 rule. A level 4
        // tier-2 gives 20, and an enabled tier-2 at level 1 gives 5 even when a tier-1 is also
        // owned.
        if (data == null) return 0;

        // 检查破壊二阶
        String t2Id = TIER2_MAP.get(DamageElement.DESTRUCTION);
        if (t2Id != null) {
            SkillInstance t2 = data.getSkillInstance(t2Id);
            if (t2 != null && t2.isEnabled()) {
                return t2.getLevel() * 5;
            }
        }

        // 检查破壊一阶
        String t1Id = TIER1_MAP.get(DamageElement.DESTRUCTION);
        if (t1Id != null) {
            SkillInstance t1 = data.getSkillInstance(t1Id);
            if (t1 != null && t1.isEnabled()) {
                return t1.getLevel() * 2;
            }
        }

        return 0;
    }

    /**
     * 应用称号经验加成
     * - Ruler of Wrath：所有经验 +10%
     *
     * @param baseExp 基础经验值
     * @param data    玩家属性数据
     * @return 加成后的经验值
     */
    private static int applyTitleBonus(int baseExp, PlayerSpiderData data) {
        // Null data leaves the amount unchanged.
        if (data == null) return baseExp;

        float bonus = 1.0f;

        // Ruler of Wrath：所有经验 +10%
        if (data.hasTitle("Ruler of Wrath")) {
            bonus += 0.1f;
        }

        // Example: 6 with Ruler of Wrath gives 6.6, rounded to 7. A base of 1 gives 1.1, rounded
        // to 1, so small amounts can gain nothing.
        return Math.round(baseExp * bonus);
    }

    /**
     * 应用称号经验加成（按元素类型）
     * - Ruler of Wrath：所有经验 +10%
     * - Ruler of Gluttony：破壊经验再 +10%
     *
     * @param baseExp 基础经验值
     * @param data    玩家属性数据
     * @param element 造成伤害的元素类型
     * @return 加成后的经验值
     */
    private static int applyTitleBonus(int baseExp, PlayerSpiderData data, DamageElement element) {
        // Wrath is applied and rounded first, and Gluttony then applies to that result. For
        // destruction with both titles, 6 becomes 7, then 7.7, then 8.
        int exp = applyTitleBonus(baseExp, data);

        // The call above already handles null; this return keeps hasTitle from being called on
        // null data.
        if (data == null) return exp;

        // Ruler of Gluttony：破壊经验 +10%
        if (data.hasTitle("Ruler of Gluttony")) {
            if (element == DamageElement.DESTRUCTION) {
                exp = Math.round(exp * 1.1f);
            }
        }

        return exp;
    }

    // ======================== 经验分配 ========================

    /**
     * 攻击时分配强化经验，并在一阶满级+满经验时自动进化
     *
     * 优先级：二阶经验优先（略高倍率），不重复加一阶
     * 状态异常族元素：未学专属强化时分配状态异常强化经验
     *
     * 经验公式：max(1, round(baseExp × min(damage/50, 2.0)))
     *   一阶 baseExp = 2，二阶 baseExp = 3（状态异常强化相同）
     *
     * @param player 攻击者
     * @param element 造成伤害的元素类型
     * @param damage 本次攻击的伤害值
     */
    public static void awardExp(Player player, DamageElement element, float damage) {
        // Returns with nothing changed on a null player or element, when the f_46443_ flag of
        // m_9236_() is set, or for non-positive damage, so a zero hit never earns the minimum 1.
        if (player == null || player.m_9236_().f_46443_ || element == null) return;
        if (damage <= 0) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // === 优先检查专属二阶经验 ===
        String t2Id = TIER2_MAP.get(element);
        if (t2Id != null) {
            SkillInstance t2 = data.getSkillInstance(t2Id);
            if (t2 != null && t2.isEnabled()) {
                // Damage of 50 gives the base amount, capped at double. Damage 30 gives 1.8,
                // rounded to 2. Damage 200 is capped at 6. Damage 5 gives 0.3, which rounds to 0
                // and is raised to 1.
                float impact = Math.min(damage / 50.0f, 2.0f);
                int exp = Math.max(1, Math.round(3.0f * impact));
                exp = applyTitleBonus(exp, data, element);
                t2.addExperience(exp, player);
                return; // 二阶分配后不再给一阶加经验
            }
        }

        // === 检查专属一阶经验 ===
        String t1Id = TIER1_MAP.get(element);
        if (t1Id != null) {
            SkillInstance t1 = data.getSkillInstance(t1Id);
            if (t1 != null && t1.isEnabled()) {
                float impact = Math.min(damage / 50.0f, 2.0f);
                // Same scaling at base 2: damage 30 gives 1, damage 200 gives 4.
                int exp = Math.max(1, Math.round(2.0f * impact));
                exp = applyTitleBonus(exp, data, element);
                // Evolution is checked right after adding, so the hit that fills the bar triggers
                // it, and all three conditions must hold. The return below keeps a family element
                // from also feeding the combined skill.
                t1.addExperience(exp, player);

                // 一阶满级 + 满经验时自动进化
                if (t1.isMaxLevel()
                        && t1.getExperience() >= t1.getRequiredExperience()
                        && t1.canSkillEvolve()) {
                    evolveTier1(player, data, t1);
                }
                return;
            }
        }

        // === 状态异常族元素：分配状态异常强化经验 ===
        if (isStatusConditionFamilyElement(element)) {
            // 优先检查状态异常二阶
            String scT2Id = TIER2_MAP.get(DamageElement.STATUS_CONDITION);
            if (scT2Id != null) {
                SkillInstance scT2 = data.getSkillInstance(scT2Id);
                if (scT2 != null && scT2.isEnabled()) {
                    float impact = Math.min(damage / 50.0f, 2.0f);
                    int exp = Math.max(1, Math.round(3.0f * impact));
                    // Only the two-argument bonus is used here, so Ruler of Wrath applies but
                    // Gluttony, which only boosts destruction, is never checked.
                    exp = applyTitleBonus(exp, data);
                    scT2.addExperience(exp, player);
                    return;
                }
            }
            // 再检查状态异常一阶
            String scT1Id = TIER1_MAP.get(DamageElement.STATUS_CONDITION);
            if (scT1Id != null) {
                SkillInstance scT1 = data.getSkillInstance(scT1Id);
                if (scT1 != null && scT1.isEnabled()) {
                    float impact = Math.min(damage / 50.0f, 2.0f);
                    int exp = Math.max(1, Math.round(2.0f * impact));
                    exp = applyTitleBonus(exp, data);
                    scT1.addExperience(exp, player);
                    // 满级 + 满经验时自动进化
                    if (scT1.isMaxLevel()
                            && scT1.getExperience() >= scT1.getRequiredExperience()
                            && scT1.canSkillEvolve()) {
                        // Evolving the combined tier-1 also strips all four family skills inside
                        // evolveTier1.
                        evolveTier1(player, data, scT1);
                    }
                }
            }
        }
    }

    /**
     * 执行一阶→二阶进化
     * 移除一阶实例，作等级1的二阶实例。
     * 如果进化的是状态异常合并技能，移除其余4个族的强化技能。
     * 从玩家能力数据中移除旧技能。
     * 推送[一阶: LV. 10]已进化为[二阶: LV. 1]的提示。
     */
    private static void evolveTier1(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // getName is used as the EVOLVE_MAP key. A tier-2 or unknown name returns before the
        // player's skills are touched.
        String oldSkillId = oldInstance.getName();
        String newSkillId = EVOLVE_MAP.get(oldSkillId);
        if (newSkillId == null) return;

        // Read before removal, because the old instance leaves data; the new tier-2 inherits this
        // state.
        boolean wasEnabled = oldInstance.isEnabled();

        // 移除一阶
        data.removeSkill(oldSkillId);

        // 作二阶（1 级）
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // 如果进化的是状态异常合并技能，移除其余4个族的强化技能
        if (isStatusConditionSuperEnhancement(newSkillId)) {
            // These removals happen before the ServerPlayer check, so they apply to any Player.
            // Only the capability cleanup, chat lines and markDirty need a ServerPlayer.
            removeStatusConditionFamilyEnhancements(data);
        }

        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // 从玩家能力数据中移除旧技能
        PlayerEventHandler.removeSkillFromCapability(serverPlayer, oldSkillId);

        // 分隔线 → 成功标题 → 变更信息 → 分隔线
        String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase(Locale.ROOT);
        String newName = SkillManager.getDisplayName(newSkillId).toUpperCase(Locale.ROOT);

        // Four lines are sent: separator, title, change line, separator. The change line shows the
        // old name at LV. 10 and the new one at LV. 1 as fixed text, not read from the instances.
        Component separator = Component.m_237113_("----------------------------------------")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
            .m_130940_(ChatFormatting.GREEN);
        Component change = Component.m_237113_("SKILL [")
            .m_7220_(Component.m_237113_(oldName + ": LV. 10").m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
            .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

        serverPlayer.m_213846_(separator);
        serverPlayer.m_213846_(title);
        serverPlayer.m_213846_(change);
        serverPlayer.m_213846_(separator);

        // Called only after every change to data in this method is done.
        SpiderCapability.markDirty(serverPlayer);
    }

    // ======================== 状态异常合并逻辑 ========================

    /**
     * 移除状态异常族的4个强化技能（同时移除二阶和一阶）
     * 在获得状态异常强化二阶时调用
     */
    private static void removeStatusConditionFamilyEnhancements(PlayerSpiderData data) {
        // For each family element, the tier-2 id is removed first and then the tier-1 id,
        // whichever of them the player holds.
        for (DamageElement familyElement : STATUS_CONDITION_FAMILY) {
            String familyT1 = TIER1_MAP.get(familyElement);
            String familyT2 = TIER2_MAP.get(familyElement);
            if (familyT2 != null) {
                data.removeSkill(familyT2);
            }
            if (familyT1 != null) {
                data.removeSkill(familyT1);
            }
        }
    }

    /**
     * 判断指定技能是否是状态异常二阶技能
     */
    private static boolean isStatusConditionSuperEnhancement(String skillId) {
        // False when the combined pair isn't registered. Calling equals on the stored id also
        // yields false for a null skillId.
        String scT2Id = TIER2_MAP.get(DamageElement.STATUS_CONDITION);
        return scT2Id != null && scT2Id.equals(skillId);
    }

    /**
     * 判断指定元素是否属于状态异常族（毒/麻痺/石化/疲弱）
     */
    public static boolean isStatusConditionFamilyElement(DamageElement element) {
        // Linear scan over the four family elements; null is never a member.
        if (element == null) return false;
        for (DamageElement familyElement : STATUS_CONDITION_FAMILY) {
            if (familyElement == element) return true;
        }
        return false;
    }

    /**
     * 判断指定技能ID是否是状态异常族的强化技能（含状态异常合并技能本身）
     */
    public static boolean isStatusConditionFamilyEnhancement(String skillId) {
        // 检查是否是4个族的一阶或二阶技能
        for (DamageElement familyElement : STATUS_CONDITION_FAMILY) {
            // True for the eight family ids (four elements, two tiers each) and the two combined
            // ids; false for anything else, including null.
            String t1 = TIER1_MAP.get(familyElement);
            String t2 = TIER2_MAP.get(familyElement);
            if ((t1 != null && t1.equals(skillId)) || (t2 != null && t2.equals(skillId))) {
                return true;
            }
        }
        // 也检查状态异常合并技能本身
        String scT1 = TIER1_MAP.get(DamageElement.STATUS_CONDITION);
        String scT2 = TIER2_MAP.get(DamageElement.STATUS_CONDITION);
        return (scT1 != null && scT1.equals(skillId)) || (scT2 != null && scT2.equals(skillId));
    }

    /**
     * 检查状态异常合并条件：
     * 当玩家尚无状态异常强化技能，且4个族的二阶强化技能全部达到10级时，
     * 移除它们并直接授予状态异常强化二阶
     *
     * @param player 服务端玩家
     * @param data 玩家属性数据
     */
    public static void checkStatusConditionConsolidation(ServerPlayer player, PlayerSpiderData data) {
        // 如果已经有状态异常强化技能，跳过
        String scT2Id = TIER2_MAP.get(DamageElement.STATUS_CONDITION);
        // Continues only when the combined tier-2 is registered and the player holds neither
        // combined tier. An unregistered or owned tier-2 reaches the else return, and an owned
        // tier-1 returns here.
        if (scT2Id != null && !data.hasSkill(scT2Id)) {
            String scT1Id = TIER1_MAP.get(DamageElement.STATUS_CONDITION);
            if (scT1Id != null && data.hasSkill(scT1Id)) {
                return; // 已经有状态异常一阶了
            }
        } else {
            return; // 已经有状态异常二阶了，不需要再合并
        }

        // 检查4个族的二阶技能是否都已达10级
        for (DamageElement familyElement : STATUS_CONDITION_FAMILY) {
            String familyT2 = TIER2_MAP.get(familyElement);
            // All four family tier-2 instances must exist at level 10 or above. One missing or
            // lower stops here with nothing changed.
            if (familyT2 == null) return;

            SkillInstance instance = data.getSkillInstance(familyT2);
            if (instance == null || instance.getLevel() < 10) {
                return; // 有一个未达10级，不触发合并
            }
        }

        // 4个族全部满级！执行合并
        // 移除4个族的强化技能（同时移除二阶和一阶）
        removeStatusConditionFamilyEnhancements(data);

        // 直接作为二阶技能添加（跳过一阶）
        data.addSkill(scT2Id, 1);
        // Granted at level 1 and always enabled, skipping tier-1. From then on awardExp finds this
        // skill first for family elements, since their own skills are gone.
        SkillInstance scT2 = data.getSkillInstance(scT2Id);
        if (scT2 != null) {
            scT2.setEnabled(true);
        }

        // 推送提示消息
        String newName = SkillManager.getDisplayName(scT2Id).toUpperCase(Locale.ROOT);
        // Unlike the evolution message, the change line names only the newly acquired skill.
        Component separator = Component.m_237113_("----------------------------------------")
            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
            .m_130940_(ChatFormatting.GREEN);
        Component change = Component.m_237113_("<Condition satisfied. [")
            .m_7220_(Component.m_237113_(newName).m_130940_(ChatFormatting.YELLOW))
            .m_7220_(Component.m_237113_("] had been acquired.>").m_130940_(ChatFormatting.WHITE));

        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(change);
        player.m_213846_(separator);

        // Runs after the removals, the grant and the chat lines.
        SpiderCapability.markDirty(player);
    }
}
