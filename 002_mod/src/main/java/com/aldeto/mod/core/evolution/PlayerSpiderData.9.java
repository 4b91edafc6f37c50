/*
 * Holds one player's skill map, title set, light and dark flags, loot-chest counter, pending
 * natural skill and field value, and turns skill and title gains into follow-up effects. addSkill
 * stores or raises a skill, strips fixed lower skills for two capstone skills, may insert
 * detection once all nine perception skills are owned, then calls checkAcquirableTitles. That scan
 * calls addTitle for each title now earned, and addTitle grants the title's skills through
 * addSkill, so the two recurse until no new title qualifies. Messages, sound, advancements, sync
 * and attribute spreading only happen for a ServerPlayer. Evolution chains from SkillManager
 * decide which owned skills count as lower or higher tiers.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.title.SkillGrant;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.player.Player;

/**
 * 玩家蜘蛛数据实现
 *
 * <p>存储以下数据：
 * <ul>
 *   <li>技能列表及经验</li>
 *   <li>称号列表</li>
 *   <li>玩家对象引用</li>
 *   <li>光/暗属性（Hero/Demon Lord 称号授予）</li>
 *   <li>Snatch 技能追踪（开箱次数、待选择技能）</li>
 *   <li>领域当前值</li>
 * </ul>
 * </p>
 *
 * <p>实现要点：
 * <ul>
 *   <li>进化链检查，防止获得已进化的低级技能</li>
 *   <li>直接使用SkillInstance管理技能</li>
 *   <li>集合实现为 HashMap 和 HashSet</li>
 * </ul>
 * </p>
 */
public class PlayerSpiderData implements SpiderEvolver {

    /**
     * Keyed by skill name; each value holds that skill's level and experience and is changed in
     * place by the level and experience updates below.
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();
    /**
     * Title names; membership alone marks ownership, and a successful add here is what gates the
     * one-time effects in addTitle.
     */
    private final Set<String> titles = new HashSet<>();
    /**
     * May be null: checkAcquirableTitles, awardLootChestOpen, tryGrantNaturalSkill and the
     * unique-title gate in addTitle test for that before touching the level, while every messaging
     * path first requires a ServerPlayer.
     */
    private final Player player;

    /** 是否拥有光属性（Hero 称号授予） */
    private boolean lightAttribute = false;

    /** 是否拥有暗属性（Demon Lord 称号授予） */
    private boolean darkAttribute = false;

    /** 累计打开的LootChest数量（用于 Snatch 自然获得 100 次检查） */
    private int snatchLootChestCount = 0;

    /** 待选择的自然技能 ID（Snatch），null 表示无 */
    private String pendingNaturalSkill = null;

    /** 领域当前值 */
    private int currentDivinityField = 0;

    /**
     * 添加技能
     *
     * <p>新技能直接添加；已拥有时仅在新等级更高时提升等级。</p>
     *
     * @param skill 技能名称
     * @param level 技能等级
     */
    public void addSkill(String skill, int level) {
        // Clamped to at least 1, so addSkill("x", 0) or a negative level stores or compares as
        // LV1.
        level = Math.max(1, level); // 确保等级至少为 1
        // Only a first-time gain runs this branch's side effects: capstone cleanup, the detection
        // check, the wrath multiplier (currentDivinityField 7 becomes 10, since 10.5 is truncated
        // by the int cast) and the title scan. Re-adding an owned skill can only raise its level.
        if (!skills.containsKey(skill)) {
            // 新技能，直接添加
            skills.put(skill, new SkillInstance(skill, level, SkillManager.getType(skill)));
            // This cleanup runs only when the capstone is new; each removeLowerTierSkill call does
            // nothing for a skill the player does not own.
            if ("celestial_power".equals(skill)) {
                removeLowerTierSkill("magic_mass", skill);
                removeLowerTierSkill("magic_hoard", skill);
                removeLowerTierSkill("ultimate_magic", skill);
                removeLowerTierSkill("technique_user", skill);
                removeLowerTierSkill("monk", skill);
                removeLowerTierSkill("deva", skill);
                removeLowerTierSkill("protection", skill);
                removeLowerTierSkill("talisman", skill);
                removeLowerTierSkill("sanctum", skill);
            }
            // Same cleanup for a second capstone; both removal lists are fixed here and do not
            // come from SkillManager evolution chains.
            if ("height_of_occultism".equals(skill)) {
                removeLowerTierSkill("mp_recovery_speed", skill);
                removeLowerTierSkill("mp_rapid_recovery", skill);
                removeLowerTierSkill("mp_lessened_consumption", skill);
                removeLowerTierSkill("mp_minimized_consumption", skill);
            }
            // 检查是否集齐全部感知技能（获得后不自动移除组件）
            if (isPerceptionSkill(skill)) {
                // Runs after the put above, so the just-added perception skill already counts
                // toward the full set of nine.
                checkAndGrantFreeDetection();
            }
            // 愤怒：领域当前值 ×1.5
            if ("wrath".equals(skill)) currentDivinityField = (int) (currentDivinityField * 1.5f);
            // 检查当前可获取的称号
            checkAcquirableTitles();
        } else {
            // 已有该技能，获取现有技能实例以便后续处理
            SkillInstance existing = skills.get(skill);
            // 只在新等级更高时更新
            if (existing.getLevel() < level) {
                // Never lowers: an owned LV5 skill stays LV5 on addSkill(skill, 3), and experience
                // is left as it was; no title scan runs on this path.
                existing.setLevel(level);
            }
        }
    }


    /**
     * 添加技能（带进化链检查）
     *
     * <p>如果已经拥有该技能的高阶版本，则不会添加该技能。</p>
     *
     * @param skillId 技能ID
     * @param level 技能等级
     * @return 如果成功添加返回true，如果因进化链限制而不添加返回false
     */
    public boolean addSkillWithChainCheck(String skillId, int level) {
        // 检查是否已经拥有该技能的高阶版本（进化链中的更高级技能）
        if (hasHigherTierSkill(skillId)) {
            // Blocks the gain when any skill in this skill's evolution chain is already owned; an
            // id SkillManager cannot resolve has no chain and is never blocked.
            return false; // 不添加该技能
        }

        // 如果该技能是高阶技能，移除所有低阶技能
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Lower-chain cleanup needs a ServerPlayer for its messages, so for any other player
            // the lower tiers are kept and only the addSkill below happens.
            removeLowerChainSkills(skillId, serverPlayer);
        }

        // 添加技能
        addSkill(skillId, level);
        // Also true when the skill was already owned at an equal or higher level and addSkill
        // changed nothing.
        return true;
    }

    /**
     * 判断是否为感知类技能
     */
    private boolean isPerceptionSkill(String skillId) {
        // These nine ids must match the nine checked in checkAndGrantFreeDetection, or the check
        // would be triggered by, or wait on, the wrong skills.
        return skillId.equals("magic_power_perception")
                || skillId.equals("technique_perception")
                || skillId.equals("material_perception")
                || skillId.equals("presence_perception")
                || skillId.equals("danger_perception")
                || skillId.equals("motion_perception")
                || skillId.equals("heat_perception")
                || skillId.equals("reaction_perception")
                || skillId.equals("space_perception");
    }

    /**
     * 检查是否集齐所有感知技能，若是则颁授 Detection。
     * 获得 Detection 后不再移除任何感知组件。
     */
    private void checkAndGrantFreeDetection() {
        // Makes the grant one-time; once detection is owned, later perception gains return here
        // immediately.
        if (hasSkill("detection")) return; // 已有 Detection，无需处理

        // True only when every one of the nine perception skills is owned; their levels play no
        // part.
        boolean hasAll = hasSkill("magic_power_perception")
                && hasSkill("technique_perception")
                && hasSkill("material_perception")
                && hasSkill("presence_perception")
                && hasSkill("danger_perception")
                && hasSkill("motion_perception")
                && hasSkill("heat_perception")
                && hasSkill("reaction_perception")
                && hasSkill("space_perception");

        // Past this point detection goes straight into the map at LV1 as ACTIVE rather than
        // through addSkill, so no capstone cleanup or nested title scan runs for it; the calling
        // addSkill scans titles right after.
        if (!hasAll) return;

        // 颁授 Detection（Active）
        skills.put("detection", new SkillInstance("detection", 1, SkillType.ACTIVE));

        // 发送颁授提示并播放音效
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            String name = SkillManager.getDisplayName("detection");
            net.minecraft.network.chat.Component sep = net.minecraft.network.chat.Component.m_237113_(
                    "----------------------------------------").m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
            net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.m_237113_("<Condition satisfied. Skill [")
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(name).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                    .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been acquired.>").m_130940_(net.minecraft.ChatFormatting.WHITE));
            // The acquisition line is framed by the same strikethrough separator before and after
            // it.
            sp.m_213846_(sep);
            sp.m_213846_(msg);
            sp.m_213846_(sep);
            sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            // Sync is only reached on this ServerPlayer branch; for any other player detection is
            // stored without it.
            SpiderCapability.sync(sp);
        }
    }

    /**
     * 移除技能
     *
     * @param skill 要移除的技能名称
     */
    @Override
    public void removeSkill(String skill) {
        // Removes only the map entry: no message, no sync and no title re-check, so titles earned
        // through this skill are kept.
        skills.remove(skill);
    }

    /**
     * 移除所有低阶技能（用于技能进化）
     *
     * <p>当一个技能进化成更高阶版本时，移除所有低阶技能</p>
     *
     * @param skillId 进化后的高阶技能ID
     * @param serverPlayer 服务端玩家
     */
    private void removeLowerChainSkills(String skillId, net.minecraft.server.level.ServerPlayer serverPlayer) {
        // 遍历所有技能，找到属于同一进化链的低阶技能
        for (String candidate : SkillManager.getAllSkillNames()) {
            // Iterates every registered skill name, not just owned ones; a name SkillManager
            // cannot resolve is skipped.
            Skill skill = SkillManager.getSkill(candidate).orElse(null);
            // A candidate counts as lower tier when skillId appears in the candidate's evolution
            // chain; hasHigherTierSkill uses the same relation from the other side.
            if (skill != null && skill.getEvolutionChain().contains(skillId)) {
                // 这个技能在进化链中，且是低阶技能
                if (skills.containsKey(candidate)) {
                    // Removed whatever its level; each removed owned candidate gets its own
                    // message line, naming it in red and skillId in green.
                    skills.remove(candidate);

                    // 发送提示信息
                    String lowerName = SkillManager.getDisplayName(candidate);
                    String higherName = SkillManager.getDisplayName(skillId);

                    serverPlayer.m_213846_(net.minecraft.network.chat.Component.m_237113_("<Skill [")
                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(lowerName).m_130940_(net.minecraft.ChatFormatting.RED))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(higherName).m_130940_(net.minecraft.ChatFormatting.GREEN))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE)));
                }
            }
        }
    }

    /**
     * 移除低等级兄弟技能
     *
     * <p>当添加高等级技能时，移除低等级兄弟技能</p>
     *
     * @param skillId 要检查的技能ID
     * @param parentSkillId 父技能ID（用于提示信息）
     */
    private void removeLowerTierSkill(String skillId, String parentSkillId) {
        // 检查玩家是否拥有该低等级技能
        if (skills.containsKey(skillId)) {
            // Removal happens for any player type; only the message needs a ServerPlayer.
            skills.remove(skillId);

            // 发送提示信息
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                String skillName = SkillManager.getDisplayName(skillId);
                String parentSkillName = SkillManager.getDisplayName(parentSkillId);

                sp.m_213846_(net.minecraft.network.chat.Component.m_237113_("<Skill [")
                        .m_130940_(net.minecraft.ChatFormatting.WHITE)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(skillName).m_130940_(net.minecraft.ChatFormatting.RED))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(parentSkillName)
                                .m_130940_(net.minecraft.ChatFormatting.GREEN))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE)));
            }
        }
    }

    /**
     * 获取技能实例
     *
     * @param skillName 技能名称
     * @return 技能实例，如果不存在则返回null
     */
    public SkillInstance getSkillInstance(String skillName) {
        // Returns the stored instance itself, so a caller changing its level or experience changes
        // the player's skill; null when not owned.
        return skills.get(skillName);
    }

    /**
     * 检查是否拥有指定技能
     *
     * @param skill 技能名称
     * @return 如果拥有返回true，否则返回false
     */
    @Override
    public boolean hasSkill(String skill) {
        return skills.containsKey(skill);
    }

    /**
     * 获取所有技能名称
     *
     * @return 只读的技能名称集合
     */
    @Override
    public Set<String> getSkills() {
        // A read-only view over the live key set: later adds and removes show through it, and
        // callers cannot change skills through it.
        return Collections.unmodifiableSet(skills.keySet());
    }

    /**
     * 添加称号
     *
     * @param title 称号名称
     */
    @Override
    public void addTitle(String title) {
        Optional<TitleDefinition> titleDef = TitleRegistry.get(title);
        // The ownership gate applies only when all hold: the title is registered and unique,
        // player is non-null, the level's m_5776_ check is false and the TRUE_UNIQUE game rule is
        // on. In every other case the title goes straight to the set.
        if (titleDef.isPresent() && titleDef.get().isUnique() && player != null
                && !player.m_9236_().m_5776_()
                && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
            UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(player.m_20194_());
            // Another owner blocks the title entirely, with no message and none of the effects
            // below.
            if (ownershipData.isOwnedByAnother(title, player.m_20148_())) {
                return;
            }
            // The claim is recorded before titles.add, including when this player already holds
            // the title.
            ownershipData.claimForPlayer(title, player.m_20148_());
        }

        // Effects below run only when the title was not yet in the set. For a non-ServerPlayer the
        // else branch only adds each granted skill through addSkill at its grant level, with no
        // Ruler taboo rule, flags, advancements, chain cleanup or higher-tier check.
        if (titles.add(title)) {
            // 统治者称号：Skill Integration — Taboo 首次获得为 LV2，已有时 +2（上限 LV10）
            if (("Ruler of Pride".equals(title) || "Ruler of Sloth".equals(title) || "Ruler of Gluttony".equals(title)
                    || "Ruler of Wrath".equals(title) || "Ruler of Greed".equals(title)
                    || "Ruler of Lust".equals(title) || "Ruler of Envy".equals(title))
                    && player instanceof net.minecraft.server.level.ServerPlayer sp2) {
                // Ruler titles raise taboo before the granted-skill loop: none owned gives LV2,
                // LV7 becomes 9, LV9 becomes 10, LV10 stays, and experience resets on a raise. If
                // the title's own grants also list taboo, the loop adds one more level, so a first
                // Ruler title can leave taboo at LV3.
                SkillInstance existingTaboo = getSkillInstance("taboo");
                if (existingTaboo == null) {
                    addSkill("taboo", 2);
                    // Runs after addSkill, so owned lower-chain skills of taboo are removed once
                    // taboo exists; addSkill has already done its title scan by then.
                    removeLowerChainSkills("taboo", sp2);
                } else if (existingTaboo.getLevel() < 10) {
                    int oldLevel = existingTaboo.getLevel();
                    existingTaboo.setLevel(oldLevel + 2 > 10 ? 10 : oldLevel + 2);
                    existingTaboo.setExperience(0);
                }
            }
            // 魔王称号：获得暗属性并向所有附近的己方 Mob/子蜘蛛 同步（100 格半径）
            if ("Demon Lord".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                // The flag is set on this data before spreading, and only for a ServerPlayer;
                // Demon Lord added for any other player type leaves darkAttribute false.
                darkAttribute = true;
                propagateDarkAttributeToSubordinates(sp);
                // 触发 become_demon_lord 进度点
                net.minecraft.advancements.Advancement adv = sp.f_8924_.m_129889_()
                        .m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_demon_lord"));
                // An advancement that cannot be found is simply skipped.
                if (adv != null) sp.m_8960_().m_135988_(adv, "become_demon_lord");
            }
            // 勇者称号：获得光属性并向所有附近的己方 Mob/子蜘蛛 同步（100 格半径）
            if ("Hero".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer sp) {
                // Mirrors the Demon Lord branch for the light flag; a player can end up with both
                // flags if both titles are added.
                lightAttribute = true;
                propagateLightAttributeToSubordinates(sp);
                // 触发 become_hero 进度点
                net.minecraft.advancements.Advancement heroAdv = sp.f_8924_.m_129889_()
                        .m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_hero"));
                if (heroAdv != null) sp.m_8960_().m_135988_(heroAdv, "become_hero");
            }
            // 称号获得提示信息
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                // Built once and sent both before the title lines and after all skill lines.
                net.minecraft.network.chat.MutableComponent sep = net.minecraft.network.chat.Component
                        .m_237113_("----------------------------------------")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);

                net.minecraft.network.chat.MutableComponent acqMsg = net.minecraft.network.chat.Component
                        .m_237113_("<Condition satisfied. Acquired title [")
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(title).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));

                // Resulting order: separator, title line, any taboo proficiency messages sent
                // during the loop, the combined new-skills line, one line per integrated skill,
                // then the closing separator.
                sp.m_213846_(sep);
                sp.m_213846_(acqMsg);


                // 获得的技能信息
                TitleRegistry.get(title).ifPresent(def -> {
                    List<SkillGrant> grants = def.getGrantedSkills();
                    if (!grants.isEmpty()) {
                        // Skill Integration: 分离新技能与已有技能(提示合入)
                        List<SkillGrant> newlyAcquiredGrants = new ArrayList<>();
                        List<net.minecraft.network.chat.MutableComponent> integratedSkillMsgs = new ArrayList<>();
                        // Each grant takes one path: the taboo rule, experience for an owned
                        // skill, a new skill, or a silent skip when a higher tier of it is already
                        // owned.
                        for (int i = 0; i < grants.size(); i++) {
                            SkillGrant grant = grants.get(i);
                            String skillName = grant.getSkillName();
                            int grantLv = grant.getLevel();
                            // Taboo：只升 1 级并清空经验
                            if ("taboo".equals(skillName)) {
                                SkillInstance existingTaboo1 = getSkillInstance("taboo");
                                if (existingTaboo1 == null) {
                                    addSkill("taboo", 1);
                                    removeLowerChainSkills("taboo", sp);
                                    newlyAcquiredGrants.add(grant);
                                } else if (existingTaboo1.getLevel() < 10) {
                                    int oldLevel1 = existingTaboo1.getLevel();
                                    // For example LV9 becomes LV10 with experience reset, and the
                                    // message reports "LV. 9" then "LV. 10".
                                    existingTaboo1.setLevel(oldLevel1 + 1);
                                    existingTaboo1.setExperience(0);
                                    // 发送"熟练度提升"提示
                                    String tabooName = SkillManager.getDisplayName("taboo");
                                    net.minecraft.network.chat.Component tabooSeparator = net.minecraft.network.chat.Component
                                            .m_237113_("----------------------------------------")
                                            .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                                    net.minecraft.network.chat.Component tabooTitle = net.minecraft.network.chat.Component
                                            .m_237113_("SKILL PROFICIENCY REACHED.")
                                            .m_130940_(net.minecraft.ChatFormatting.GREEN);
                                    net.minecraft.network.chat.Component tabooChange = net.minecraft.network.chat.Component
                                            .m_237113_("SKILL [")
                                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(tabooName + ": LV. " + oldLevel1)
                                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS BECOME "))
                                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + tabooName + ": LV. " + existingTaboo1.getLevel() + "]")
                                                    .m_130940_(net.minecraft.ChatFormatting.GREEN));
                                    sp.m_213846_(tabooSeparator);
                                    sp.m_213846_(tabooTitle);
                                    sp.m_213846_(tabooChange);
                                    sp.m_213846_(tabooSeparator);
                                }
                                continue;
                            }

                            // An owned skill is not re-added; the grant becomes experience from
                            // calculateIntegrationExp, and addExperience may raise the level,
                            // which is why newLv is read afterwards.
                            if (hasSkill(skillName)) {
                                // 已有技能 -> 获得经验
                                SkillInstance existing = getSkillInstance(skillName);
                                int bonusExp = calculateIntegrationExp(skillName, grantLv);
                                existing.addExperience(bonusExp, sp);
                                int newLv = existing.getLevel();

                                String rawName = skillName;
                                Skill skill = SkillManager.getSkill(skillName).orElse(null);
                                // Falls back to the raw id when SkillManager has no entry for it.
                                if (skill != null) rawName = skill.getDisplayName().getString();

                                net.minecraft.network.chat.MutableComponent lineMsg = net.minecraft.network.chat.Component.m_237113_("<Skill [").m_130940_(net.minecraft.ChatFormatting.WHITE);
                                lineMsg.m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + grantLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + newLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                                // Collected rather than sent, so these lines follow the combined
                                // acquisition line.
                                integratedSkillMsgs.add(lineMsg);

                            } else if (!hasHigherTierSkill(skillName)) {
                                // 新技能 -> 赋予
                                removeLowerChainSkills(skillName, sp);
                                // Lower-chain skills are removed before addSkill stores the new
                                // one; addSkill then runs its own title scan, which can grant
                                // further titles whose messages arrive inside this block.
                                newlyAcquiredGrants.add(grant);
                                addSkill(skillName, grantLv);
                            }
                        }

                        // 整合新技能提示
                        if (!newlyAcquiredGrants.isEmpty()) {
                            net.minecraft.network.chat.MutableComponent skillMsg = net.minecraft.network.chat.Component
                                    .m_237113_("<Acquired skills ");
                            // Entries are joined by single spaces with none after the last, so two
                            // grants give "<Acquired skills [A LV 1] [B LV 2] as a result of title
                            // [T].>".
                            for (int k = 0; k < newlyAcquiredGrants.size(); k++) {
                                SkillGrant g = newlyAcquiredGrants.get(k);
                                String skillId = g.getSkillName();
                                String displayName = skillId;
                                Skill skill = SkillManager.getSkill(skillId).orElse(null);
                                if (skill != null) displayName = skill.getDisplayName().getString();

                                // Shows the level listed in the title's grant.
                                skillMsg.m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + displayName + " LV " + g.getLevel() + "]")
                                        .m_130940_(net.minecraft.ChatFormatting.GOLD));

                                if (k < newlyAcquiredGrants.size() - 1) {
                                    skillMsg.m_130946_(" ");
                                }
                            }

                            skillMsg.m_130946_(" as a result of title [").m_130940_(net.minecraft.ChatFormatting.WHITE)
                                    .m_7220_(net.minecraft.network.chat.Component.m_237113_(title).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                    .m_130946_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE);
                            sp.m_213846_(skillMsg);
                        }
                        // 分行显示合入的提示
                        if (!integratedSkillMsgs.isEmpty()) {
                            for (net.minecraft.network.chat.MutableComponent lineMsg : integratedSkillMsgs) {
                                sp.m_213846_(lineMsg);
                            }
                        }
                    }
                });

                // Closing separator for the whole title block, sent after any new-skill and
                // integration lines.
                sp.m_213846_(sep);
            } else {
                // 非服务端玩家，静默添加技能
                TitleRegistry.get(title).ifPresent(def ->
                        def.getGrantedSkills().forEach(grant -> addSkill(grant.getSkillName(), grant.getLevel())));
            }
        }
    }

    /**
     * 将暗属性同步到魔王主人 100 格半径内的所有己方 Mob/子蜘蛛
     */
    private void propagateDarkAttributeToSubordinates(net.minecraft.server.level.ServerPlayer owner) {
        // Scans every entity in the owner's level and filters by distance, so cost follows the
        // entity count, not the radius.
        net.minecraft.server.level.ServerLevel serverLevel = (net.minecraft.server.level.ServerLevel) owner.m_9236_();
        double range = 100.0;
        for (net.minecraft.world.entity.Entity entity : serverLevel.m_8583_()) {
            // An entity exactly 100 blocks away still qualifies.
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof com.aldeto.mod.core.entity.GenericAldetoMob mob) {
                // Only mobs that pass both m_21824_ and m_21830_(owner) get the flag; mobs are not
                // synced here.
                if (mob.m_21824_() && mob.m_21830_(owner)) {
                    mob.setDarkAttribute(true);
                }
            } else if (entity instanceof net.minecraft.server.level.ServerPlayer subordinate && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                // Other players count when their data reports isOwnedBy(owner); each one changed
                // is synced right away.
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setDarkAttribute(true);
                    SpiderCapability.sync(subordinate);
                }
            }
        }
    }

    /**
     * 将光属性同步到勇者主人 100 格半径内的所有己方 Mob/子蜘蛛
     */
    private void propagateLightAttributeToSubordinates(net.minecraft.server.level.ServerPlayer owner) {
        // Same scan and filters as the dark spread, setting the light flag instead.
        net.minecraft.server.level.ServerLevel serverLevel = (net.minecraft.server.level.ServerLevel) owner.m_9236_();
        double range = 100.0;
        for (net.minecraft.world.entity.Entity entity : serverLevel.m_8583_()) {
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof com.aldeto.mod.core.entity.GenericAldetoMob mob) {
                if (mob.m_21824_() && mob.m_21830_(owner)) {
                    mob.setLightAttribute(true);
                }
            } else if (entity instanceof net.minecraft.server.level.ServerPlayer subordinate && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setLightAttribute(true);
                    SpiderCapability.sync(subordinate);
                }
            }
        }
    }

    /**
     * 检查玩家是否可以获取指定称号
     *
     * @param title 称号名称
     * @return 如果可以获取返回true，否则返回false
     */
    public boolean canAcquireTitle(String title) {
        // Passes this data to TitleRegistry so the registry's rule for the title can inspect its
        // skills and titles.
        return TitleRegistry.canAcquire(this, title);
    }

    /**
     * 预检当前状态下可获取的称号并自动颁授
     *
     * <p>在技能获取后调用，检查所有已注册称号。
     * 魔王和勇者称号仅在未开启 TRUE_UNIQUE 规则且没有统治者称号时自动颁授。</p>
     */
    public void checkAcquirableTitles() {
        // No titles are scanned without a player, or when the level's m_5776_ check is true.
        if (player == null || player.m_9236_().m_5776_()) return;

        UniqueTitleOwnershipData uniqueTitleData = null;
        // Ownership data is loaded only under TRUE_UNIQUE; when it stays null the unique skip
        // below never fires.
        if (player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE)) {
            uniqueTitleData = UniqueTitleOwnershipData.get(player.m_20194_());
        }

        // addTitle can grant skills and addSkill calls this method again, so nested scans run
        // while this loop runs; the hasTitle check keeps a title from being added twice.
        for (com.aldeto.mod.core.title.TitleDefinition def : com.aldeto.mod.core.title.TitleRegistry.getAll()) {
            String titleName = def.getName();
            
            if (this.hasTitle(titleName)) continue;

            // 1. 魔王 (Demon Lord)
            if ("Demon Lord".equals(titleName)) {
                // Demon Lord and Hero bypass canAcquireTitle: they are granted only with
                // TRUE_UNIQUE off, their offer check passing and no title starting with "Ruler of"
                // held, and are skipped otherwise.
                if (!player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE) && canDemonLordBeOffered() && !hasAnyRulerTitle()) {
                    addTitle(titleName);
                }
                continue;
            }
            
            // 2. 勇者 (Hero)
            if ("Hero".equals(titleName)) {
                if (!player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE) && canHeroBeOffered() && !hasAnyRulerTitle()) {
                    addTitle(titleName);
                }
                continue;
            }

            // 3. 静态数据定义的通用称号检查
            if (canAcquireTitle(titleName)) {
                // Under TRUE_UNIQUE, a unique title held by another player is skipped before
                // addTitle is reached.
                if (uniqueTitleData != null && def.isUnique() && uniqueTitleData.isOwnedByAnother(titleName, player.m_20148_())) {
                    continue;
                }
                addTitle(titleName);
            }
        }
    }

    /** LootChest 开箱事件：计数并在达到 100 次时触发 Snatch 自然获得（等待选择） */
    public void awardLootChestOpen() {
        if (player == null || player.m_9236_().m_5776_()) return;
        // The count keeps rising past 100 and is not reset here.
        snatchLootChestCount++;
        // The 100th open sets pendingNaturalSkill to "snatch"; later opens set it again as long as
        // snatch is not owned.
        tryGrantNaturalSkill("snatch", 100, snatchLootChestCount);
    }

    public int getSnatchLootChestCount() { return snatchLootChestCount; }

    private void tryGrantNaturalSkill(String skillId, int threshold, int currentCount) {
        if (player == null || player.m_9236_().m_5776_()) return;
        if (hasSkill(skillId)) return;
        if (hasHigherTierSkill(skillId)) return;
        // Inclusive threshold: a count of 100 against 100 passes. Only a pending choice is
        // recorded; the skill itself is not added here.
        if (currentCount < threshold) return;
        // 达到阈值，记录待选技能
        pendingNaturalSkill = skillId;
    }

    /**
     * 检查是否已经拥有该技能的高阶版本
     *
     * @param skillId 技能ID
     * @return 如果已拥有高阶版本返回true，否则返回false
     */
    private boolean hasHigherTierSkill(String skillId) {
        // 获取该技能的进化链
        Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
        // An unresolvable id has no chain and reports no higher tier.
        if (skillOpt.isEmpty()) {
            return false;
        }

        List<String> evolutionChain = skillOpt.get().getEvolutionChain();

        // 检查玩家是否已经拥有进化链中的更高等级技能
        for (String higherTierSkill : evolutionChain) {
            // Any owned chain entry counts; its position in the chain does not matter.
            if (hasSkill(higherTierSkill)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 尝试获取称号
     *
     * @param title 称号名称
     * @return 如果成功获取返回true，否则返回false
     */
    public boolean tryAcquireTitle(String title) {
        // Returns true once addTitle is called, including when addTitle stops at the
        // unique-ownership check and adds nothing.
        if (!hasTitle(title) && canAcquireTitle(title)) {
            addTitle(title);
            return true;
        }
        return false;
    }

    /**
     * 移除称号
     *
     * @param title 称号名称
     */
    @Override
    public void removeTitle(String title) {
        // Only the name leaves the set: granted skills, light and dark flags and any unique
        // ownership claim stay.
        titles.remove(title);
    }

    /**
     * 检查是否拥有指定称号
     *
     * @param title 称号名称
     * @return 如果拥有返回true，否则返回false
     */
    @Override
    public boolean hasTitle(String title) {
        return titles.contains(title);
    }

    /**
     * 检查是否拥有任何统治者称号（名字以"Ruler of"开头）
     *
     * @return 如果拥有统治者称号返回true，否则返回false
     */
    public boolean hasAnyRulerTitle() {
        // Any title with this prefix counts, including ones outside the seven that raise taboo in
        // addTitle, such as "Ruler of E44OR".
        for (String title : titles) {
            if (title.startsWith("Ruler of")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查是否拥有 Ruler of E44OR 称号
     *
     * @return 如果拥有 Ruler of E44OR 称号返回true，否则返回false
     */
    public boolean hasRulerOfE44OR() {
        // Exact name match, unlike the prefix test in hasAnyRulerTitle.
        return titles.contains("Ruler of E44OR");
    }
}
