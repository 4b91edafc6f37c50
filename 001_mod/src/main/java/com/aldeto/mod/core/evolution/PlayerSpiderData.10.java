package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.events.KumoPreSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoPreTitleAcquiredEvent;
import com.aldeto.mod.core.events.KumoSkillAcquiredEvent;
import com.aldeto.mod.core.events.KumoTitleAcquiredEvent;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/**
 * Per-player skill, title and attribute state. Skills are keyed by id, and the cached name array
 * must be marked stale on every change to that key set.
 */
public class PlayerSpiderData implements SpiderEvolver {
    private int level = 1;
    private final Map<String, SkillInstance> skills = new HashMap<>();
    private String[] skillNamesSnapshot = new String[0];
    private boolean skillSnapshotDirty = true;
    private final Set<String> titles = new HashSet<>();
    private final Player player;
    private boolean lightAttribute = false;
    private boolean darkAttribute = false;
    private int currentDivinityField = 0;

    // ========================================================================
    //  스킬 메서드
    // ========================================================================

    public void addSkill(String skill, int level) {
        // Levels below 1 are raised to 1, so addSkill("x", 0) and addSkill("x", -3) both store
        // level 1.
        level = Math.max(1, level);
        // A skill already held only has its level raised, never lowered. That path fires no events
        // and leaves the snapshot alone, because the key set does not change.
        if (!skills.containsKey(skill)) {
            //  Pre-Hook
            Event preEvent = new KumoPreSkillAcquiredEvent(this.player, skill, level);

            // A listener cancelling the pre-event stops the grant before anything is stored, so no
            // removals, titles or post-event follow.
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) {
                return;
            }

            skills.put(skill, new SkillInstance(skill, level, SkillManager.getType(skill)));
            // The new key must be in the map before the checks below, because the perception check
            // reads hasSkill for this very skill.
            markSkillSnapshotDirty();

            // Gaining this skill removes each listed lower skill the player holds. Skills not held
            // are skipped without a message.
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

            if ("height_of_occultism".equals(skill)) {
                removeLowerTierSkill("mp_recovery_speed", skill);
                removeLowerTierSkill("mp_rapid_recovery", skill);
                removeLowerTierSkill("mp_lessened_consumption", skill);
                removeLowerTierSkill("mp_minimized_consumption", skill);
            }

            // This may re-enter addSkill for "detection". That inner call runs its own title check
            // and post-event before this call reaches its own. It cannot loop, because "detection"
            // is not a perception skill.
            if (isPerceptionSkill(skill)) {
                checkAndGrantFreeDetection();
            }

            if ("wrath".equals(skill)) {
                // Scales by 1.5 and truncates toward zero, only on first gain. For example 7
                // becomes 10 (10.5 truncated), and 0 stays 0.
                currentDivinityField =(int)(currentDivinityField * 1.5f);
            }

            // Runs after the tier removals and any free detection grant, so it sees the skill set
            // as it stands after them.
            checkAcquirableTitles();

            // Post-Hook
            Event event = new KumoSkillAcquiredEvent(this.player, skill, level);
            // The post-event result is ignored. By now the skill is stored and cannot be vetoed.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        } else {
            SkillInstance existing = skills.get(skill);
            if (existing.getLevel() < level) {
                existing.setLevel(level);
            }
        }
    }

    /**
     * Returns null when a higher tier is already held, or when the skill ends up not stored. If
     * the skill was already held, it returns the existing instance.
     */
    public SkillInstance addSkillWithChainCheck(String skillId, int level) {
        if (hasHigherTierSkill(skillId)) return null;
        if (player instanceof ServerPlayer serverPlayer) {
            removeLowerChainSkills(skillId, serverPlayer);
        }
        addSkill(skillId, level);
        return getSkillInstance(skillId);
    }

    private boolean isPerceptionSkill(String skillId) {
        // This list has nine ids and includes "magic_power_perception", which
        // INTEGRATED_PERCEPTION_SKILLS leaves out.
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
     * These eight are folded into "detection". "magic_power_perception" is absent, so it is kept
     * after integration.
     */
    private static final String[] INTEGRATED_PERCEPTION_SKILLS = new String[] {
            "technique_perception",
            "material_perception",
            "presence_perception",
            "danger_perception",
            "motion_perception",
            "heat_perception",
            "reaction_perception",
            "space_perception"
    };

    /**
     * Grants "detection" only when it is missing, not banned, and all nine perception skills are
     * held.
     */
    private void checkAndGrantFreeDetection() {
        if (hasSkill("detection")) return;

        if (com.aldeto.mod.core.skill.SkillBanConfig.isSkillBanned("detection")) return;

        boolean hasAllPerceptions =
                hasSkill("magic_power_perception")
                        && hasSkill("technique_perception")
                        && hasSkill("material_perception")
                        && hasSkill("presence_perception")
                        && hasSkill("danger_perception")
                        && hasSkill("motion_perception")
                        && hasSkill("heat_perception")
                        && hasSkill("reaction_perception")
                        && hasSkill("space_perception");

        if (!hasAllPerceptions) return;

        addSkill("detection", 1);
        SkillInstance detectionInstance = getSkillInstance("detection");
        // The instance is null when the grant did not store the skill, for example when the
        // pre-event was cancelled.
        if (detectionInstance != null) {
            // The granted skill starts disabled.
            detectionInstance.setEnabled(false);
        }

        // Chat text and sound go only to a server-side player. The integration below still runs
        // either way.
        if (player instanceof ServerPlayer serverPlayer) {
            String detectionName = SkillManager.getDisplayName("detection");

            net.minecraft.network.chat.MutableComponent separator =
                    net.minecraft.network.chat.Component
                            .m_237113_("----------------------------------------")
                            .m_130944_(
                                    net.minecraft.ChatFormatting.DARK_GRAY,
                                    net.minecraft.ChatFormatting.STRIKETHROUGH
                            );

            net.minecraft.network.chat.MutableComponent msg =
                    net.minecraft.network.chat.Component
                            .m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_(detectionName)
                                            .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                            )
                            .m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_("] has been acquired.>")
                                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            );

            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(msg);
            serverPlayer.m_213846_(separator);

            serverPlayer.m_9236_().m_6263_(
                    null,
                    serverPlayer.m_20185_(),
                    serverPlayer.m_20186_(),
                    serverPlayer.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11871_,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }

        // The eight listed perceptions are removed only after "detection" has been added and
        // announced.
        integratePerceptionSkills(player);
    }

    public void integratePerceptionSkills(net.minecraft.world.entity.player.Player player) {
        // Does nothing without a player, on the client-side level, or when "detection" is not
        // held.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!hasSkill("detection")) return;

        SkillInstance detectionInstance = getSkillInstance("detection");
        if (detectionInstance == null) return;

        int totalIntegrationExp = 0;
        java.util.List<String> integratedSkills = new java.util.ArrayList<>();

        // Iterates the fixed array rather than the map, so removing entries inside the loop is
        // allowed.
        for (String skillId : INTEGRATED_PERCEPTION_SKILLS) {
            SkillInstance original = getSkillInstance(skillId);
            if (original == null) continue;

            int level = original.getLevel();
            // Skills with level 0 or less stay in the map and add no experience.
            if (level <= 0) continue;

            // 통합 경험치 계산
            int bonusExp = calculateIntegrationExp(skillId, level, 8);
            // The summed experience of all integrated skills is added below as a single amount.
            totalIntegrationExp += bonusExp;

            // 스킬 제거
            integratedSkills.add(skillId);
            this.skills.remove(skillId);
            markSkillSnapshotDirty();
        }

        // Detection에 모든 경험치 한 번에 추가 (1회만 레벨업 체크)
        if (totalIntegrationExp > 0 && player instanceof ServerPlayer serverPlayer) {
            // Experience, messages, sound and sync happen only when the total is positive and the
            // player is server-side.
            detectionInstance.addExperience(totalIntegrationExp, serverPlayer);

            // 통합 메시지 출력
            String detectionName = SkillManager.getDisplayName("detection");
            for (String skillId : integratedSkills) {
                Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
                // Falls back to the raw id when the skill is not registered.
                String display = skillOpt.isPresent() ? skillOpt.get().getDisplayName().getString() : skillId;
                net.minecraft.network.chat.MutableComponent integrateMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("<Skill [")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE)
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(display).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(detectionName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(integrateMsg);
            }

            serverPlayer.m_9236_().m_6263_(
                    null,
                    serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_11871_,
                    net.minecraft.sounds.SoundSource.PLAYERS,
                    1.0F, 1.0F
            );

            // The sync runs once, after every removal and the experience change.
            SpiderCapability.sync(serverPlayer);
        }
    }

    @Override
    public void removeSkill(String skill) {
        // Marks the snapshot stale even when the skill was absent. That only causes one extra
        // rebuild.
        skills.remove(skill);
        markSkillSnapshotDirty();
    }

    /**
     * The lower tiers come from SkillManager. Each one held is also removed from the capability
     * through PlayerEventHandler, and the player is told which skill absorbed it.
     */
    private void removeLowerChainSkills(String skillId, ServerPlayer serverPlayer) {
        for (String lowerSkill : SkillManager.getLowerTierSkills(skillId)) {
            if (this.skills.containsKey(lowerSkill)) {
                this.skills.remove(lowerSkill);
                markSkillSnapshotDirty(); // ★ 변경 마킹
                PlayerEventHandler.removeSkillFromCapability(serverPlayer, lowerSkill);

                String lowerName = SkillManager.getDisplayName(lowerSkill);
                String higherName = SkillManager.getDisplayName(skillId);

                serverPlayer.m_213846_(
                        Component.m_237113_("<Skill [")
                                .m_130940_(ChatFormatting.WHITE)
                                .m_7220_(Component.m_237113_(lowerName).m_130940_(ChatFormatting.RED))
                                .m_7220_(Component.m_237113_("] has been integrated into [").m_130940_(ChatFormatting.WHITE))
                                .m_7220_(Component.m_237113_(higherName).m_130940_(ChatFormatting.GREEN))
                                .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE))
                );
            }
        }
    }

    /**
     * Removes from this object only. Unlike removeLowerChainSkills, it does not call
     * PlayerEventHandler.removeSkillFromCapability.
     */
    private void removeLowerTierSkill(String skillId, String parentSkillId) {
        if (skills.containsKey(skillId)) {
            skills.remove(skillId);
            markSkillSnapshotDirty();
            if (player instanceof ServerPlayer sp) {
                String skillName = SkillManager.getDisplayName(skillId);
                String parentSkillName = SkillManager.getDisplayName(parentSkillId);
                sp.m_213846_(Component.m_237113_("<Skill [")
                        .m_130940_(ChatFormatting.WHITE)
                        .m_7220_(Component.m_237113_(skillName).m_130940_(ChatFormatting.RED))
                        .m_7220_(Component.m_237113_("] has been integrated into [").m_130940_(ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(parentSkillName).m_130940_(ChatFormatting.GREEN))
                        .m_7220_(Component.m_237113_("].>").m_130940_(ChatFormatting.WHITE))
                );
            }
        }
    }

    public SkillInstance getSkillInstance(String skillName) {
        return skills.get(skillName);
    }

    @Override
    public boolean hasSkill(String skill) {
        return skills.containsKey(skill);
    }

    @Override
    public Set<String> getSkills() {
        // A read-only live view of the keys: later adds and removes show through it. Iterating it
        // while skills change throws, so loops that may change skills use getSkillNamesSnapshot
        // instead.
        return Collections.unmodifiableSet(skills.keySet());
    }

    private void markSkillSnapshotDirty() {
        this.skillSnapshotDirty = true;
    }

    private void rebuildSkillSnapshot() {
        // Rebuilds only after a key-set change. Level or experience changes never require it.
        if (!skillSnapshotDirty) return;
        skillNamesSnapshot = skills.keySet().toArray(new String[0]);
        skillSnapshotDirty = false;
    }

    public String[] getSkillNamesSnapshot() {
        rebuildSkillSnapshot();
        // Returns the shared cached array, so callers must not modify it.
        return skillNamesSnapshot;
    }

    public void applyPendingCooldownsToClient() {
        // Iterating the snapshot lets skills be added or removed during the loop without breaking
        // it.
        for (String skillName : getSkillNamesSnapshot()) {
            SkillInstance inst = getSkillInstance(skillName);
            // A name in the snapshot may have been removed during the loop, hence the null check.
            if (inst != null) inst.applyPendingCooldownsToClient();
        }
    }

    // ========================================================================
    //  칭호 메서드
    // ========================================================================

    @Override
    public void addTitle(String title) {

        // 1. Pre-Hook 실행
        Event preEvent = new KumoPreTitleAcquiredEvent(this.player, title);
        // A cancelled pre-event returns before any unique-title claim is made.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) {
            return;
        }

        // 트루 유니크 칭호: 다른 플레이어 보유 여부 검증 후 선점
        java.util.Optional<TitleDefinition> titleDef = TitleRegistry.get(title);
        // The single-owner check applies only to unique titles, outside the client-side level, and
        // while the TRUE_UNIQUE game rule holds. Otherwise any number of players may hold the
        // title.
        if (titleDef.isPresent() && titleDef.get().isUnique()) {
            if (this.player != null && !this.player.m_9236_().f_46443_ &&
                    this.player.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE)) {
                UniqueTitleOwnershipData ownershipData = UniqueTitleOwnershipData.get(this.player.m_20194_());
                if (ownershipData.isOwnedByAnother(title, this.player.m_20148_())) {
                    return; // 이미 다른 사람이 보유 중 → 획득 차단
                }
                // The claim happens before the title is stored, including when this player already
                // holds it.
                ownershipData.claimForPlayer(title, this.player.m_20148_());
            }
        }

        // 2-1. 실제 데이터 저장 시도 - true(새로 획득 성공)일 때만 Post-Hook 실행
        if (titles.add(title)) {

            // 3. 세부 로직 (스킬 지급, 메시지 출력 등)
            if ((title.equals("Ruler of Pride") || title.equals("Ruler of Sloth") ||
                    title.equals("Ruler of Gluttony") || title.equals("Ruler of Wrath") ||
                    title.equals("Ruler of Greed") || title.equals("Ruler of Lust") ||
                    title.equals("Ruler of Envy") || title.equals("Ruler of Diligence") ||
                    title.equals("Ruler of Perseverance") || title.equals("Ruler of Mercy") ||
                    title.equals("Ruler of Humility") || title.equals("Ruler of Temperance") ||
                    title.equals("Ruler of Charity") || title.equals("Ruler of Chastity"))
                    && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {

                // Each Ruler title raises "taboo" by 2, capped at 10, and resets its experience.
                // For example 7 becomes 9, and 9 becomes 10. At level 10 nothing changes. If the
                // title's grants also list "taboo", the loop below adds one more level.
                SkillInstance existingTaboo = getSkillInstance("taboo");
                if (existingTaboo == null) {
                    // Here the lower chain is removed after "taboo" is added. In the generic grant
                    // path it is removed before.
                    addSkill("taboo", 2);
                    removeLowerChainSkills("taboo", serverPlayer);
                } else if (existingTaboo.getLevel() < 10) {
                    int oldLevel = existingTaboo.getLevel();
                    existingTaboo.setLevel(oldLevel + 2 > 10 ? 10 : oldLevel + 2);
                    existingTaboo.setExperience(0);
                }
            }

            // The dark attribute is set only for a server-side player. Subordinates are updated
            // before the advancement is awarded.
            if ("Demon Lord".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                this.darkAttribute = true;

                net.minecraft.network.chat.MutableComponent darkAttrSep =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                net.minecraft.network.chat.MutableComponent darkAttrMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("You have obtained the [")
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("Dark Attribute")
                                        .m_130940_(net.minecraft.ChatFormatting.DARK_RED))
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("]!")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(darkAttrSep);
                serverPlayer.m_213846_(darkAttrMsg);

                propagateDarkAttributeToSubordinates(serverPlayer);

                // 프로그레스 어드밴스먼트 지급 처리
                net.minecraft.advancements.Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_demon_lord"));
                // The advancement is awarded only when it is registered.
                if (adv != null) {
                    serverPlayer.m_8960_().m_135988_(adv, "become_demon_lord");
                }
            }

            if ("Hero".equals(title) && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // The light attribute follows the same rules as the dark one: server-side only,
                // and only on first gain.
                this.lightAttribute = true;

                net.minecraft.network.chat.MutableComponent lightAttrSep =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                net.minecraft.network.chat.MutableComponent lightAttrMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("You have obtained the [")
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("Light Attribute")
                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                .m_7220_(net.minecraft.network.chat.Component
                                        .m_237113_("]!")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE));
                serverPlayer.m_213846_(lightAttrSep);
                serverPlayer.m_213846_(lightAttrMsg);

                propagateLightAttributeToSubordinates(serverPlayer);

                // 프로그레스 어드밴스먼트 지급 처리
                net.minecraft.advancements.Advancement adv = serverPlayer.f_8924_.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("aldeto", "become_hero"));
                if (adv != null) {
                    serverPlayer.m_8960_().m_135988_(adv, "become_hero");
                }
            }

            // Only a server-side player gets tier checks, "taboo" stepping and experience for
            // duplicate grants. The else branch just calls addSkill for each grant.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                net.minecraft.network.chat.MutableComponent separator =
                        net.minecraft.network.chat.Component
                                .m_237113_("----------------------------------------")
                                .m_130944_(
                                        net.minecraft.ChatFormatting.DARK_GRAY,
                                        net.minecraft.ChatFormatting.STRIKETHROUGH
                                );

                net.minecraft.network.chat.MutableComponent acqMsg =
                        net.minecraft.network.chat.Component
                                .m_237113_("<The conditions have been met. The title [")
                                .m_7220_(
                                        net.minecraft.network.chat.Component
                                                .m_237113_(title)
                                                .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                                )
                                .m_7220_(
                                        net.minecraft.network.chat.Component
                                                .m_237113_("] has been obtained.>")
                                                .m_130940_(net.minecraft.ChatFormatting.WHITE)
                                );

                serverPlayer.m_213846_(separator);
                serverPlayer.m_213846_(acqMsg);

                TitleRegistry.get(title).ifPresent(def -> {
                    java.util.List<com.aldeto.mod.core.title.SkillGrant> grants = def.getGrantedSkills();
                    // An empty grant list returns early, but the closing separator below is still
                    // sent.
                    if (grants.isEmpty()) return;

                    java.util.List<com.aldeto.mod.core.title.SkillGrant> newlyAcquiredGrants = new java.util.ArrayList<>();
                    java.util.List<net.minecraft.network.chat.MutableComponent> integratedSkillMsgs = new java.util.ArrayList<>();

                    for (int i = 0; i < grants.size(); i++) {
                        com.aldeto.mod.core.title.SkillGrant grant = grants.get(i);
                        String skillName = grant.getSkillName();
                        int grantLv = grant.getLevel();

                        if ("taboo".equals(skillName)) {
                            SkillInstance existingTaboo = getSkillInstance("taboo");
                            if (existingTaboo == null) {
                                addSkill("taboo", 1);
                                removeLowerChainSkills("taboo", (net.minecraft.server.level.ServerPlayer) player);
                                newlyAcquiredGrants.add(grant);
                            } else if (existingTaboo.getLevel() < 10) {
                                int oldLevel = existingTaboo.getLevel();
                                // Stays at most 10 because of the guard above, so 9 becomes 10.
                                existingTaboo.setLevel(oldLevel + 1);
                                existingTaboo.setExperience(0);

                                String tabooName = SkillManager.getDisplayName("taboo");
                                net.minecraft.network.chat.Component tabooSeparator =
                                        net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                                net.minecraft.network.chat.Component tabooTitle =
                                        net.minecraft.network.chat.Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                                .m_130940_(ChatFormatting.GREEN);
                                net.minecraft.network.chat.Component tabooChange =
                                        net.minecraft.network.chat.Component.m_237113_("SKILL [")
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_(tabooName + ": LV. " + oldLevel)
                                                        .m_130940_(ChatFormatting.YELLOW))
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("] HAS BECOME "))
                                                .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + tabooName + ": LV. " + existingTaboo.getLevel() + "]")
                                                        .m_130940_(ChatFormatting.GREEN));

                                serverPlayer.m_213846_(tabooSeparator);
                                serverPlayer.m_213846_(tabooTitle);
                                serverPlayer.m_213846_(tabooChange);
                                serverPlayer.m_213846_(tabooSeparator);
                            }
                        } else {
                            // A skill already held gets experience instead of a new level. The
                            // message shows the granted level and the level after the experience.
                            if (hasSkill(skillName)) {
                                SkillInstance existing = getSkillInstance(skillName);

                                // 이미 보유한 스킬은 통합 경험치로 보상
                                int bonusExp = calculateIntegrationExp(skillName, grantLv);

                                existing.addExperience(bonusExp, serverPlayer);
                                int newLv = existing.getLevel();
                                String rawName = skillName;
                                com.aldeto.mod.core.skill.Skill skill = com.aldeto.mod.core.skill.SkillManager.getSkill(skillName).orElse(null);
                                if (skill != null) {
                                    rawName = skill.getDisplayName().getString();
                                }

                                net.minecraft.network.chat.MutableComponent lineMsg = net.minecraft.network.chat.Component.m_237113_("<Skill [")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE);

                                lineMsg.m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + grantLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] has been integrated into [").m_130940_(net.minecraft.ChatFormatting.WHITE))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(rawName).m_130940_(net.minecraft.ChatFormatting.YELLOW))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(" LV " + newLv).m_130940_(net.minecraft.ChatFormatting.GOLD))
                                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("].>").m_130940_(net.minecraft.ChatFormatting.WHITE));

                                integratedSkillMsgs.add(lineMsg);
                            } else if (!hasHigherTierSkill(skillName)) {
                                removeLowerChainSkills(skillName, (net.minecraft.server.level.ServerPlayer) player);
                                // The grant is listed as learned before addSkill runs.
                                newlyAcquiredGrants.add(grant);
                                // SkillInstance를 통해 Pre-hook를 타기 위해 addSkill에 위임
                                addSkill(skillName, grantLv);
                            }
                        }
                    }

                    // Joins the grants with " and ", for example "[A LV 1] and [B LV 2] and [C LV
                    // 3]". The listed level is the granted one, even when addSkill clamped it.
                    if (!newlyAcquiredGrants.isEmpty()) {
                        net.minecraft.network.chat.MutableComponent skillMsg =
                                net.minecraft.network.chat.Component.m_237113_("<Due to the effects of title [")
                                        .m_7220_(
                                                net.minecraft.network.chat.Component
                                                        .m_237113_(title)
                                                        .m_130940_(net.minecraft.ChatFormatting.YELLOW)
                                        )
                                        .m_130946_("] The skills ")
                                        .m_130940_(net.minecraft.ChatFormatting.WHITE);

                        for (int k = 0; k < newlyAcquiredGrants.size(); k++) {
                            com.aldeto.mod.core.title.SkillGrant g = newlyAcquiredGrants.get(k);
                            String skillId = g.getSkillName();
                            String displayName = skillId;
                            com.aldeto.mod.core.skill.Skill skill = com.aldeto.mod.core.skill.SkillManager.getSkill(skillId).orElse(null);
                            if (skill != null) {
                                displayName = skill.getDisplayName().getString();
                            }

                            skillMsg.m_7220_(
                                    net.minecraft.network.chat.Component
                                            .m_237113_("[" + displayName + " LV " + g.getLevel() + "]")
                                            .m_130940_(net.minecraft.ChatFormatting.GOLD)
                            );

                            if (k < newlyAcquiredGrants.size() - 1) {
                                skillMsg.m_130946_(" and ");
                            }
                        }

                        skillMsg.m_130946_(" have been learned.>")
                                .m_130940_(net.minecraft.ChatFormatting.WHITE);

                        serverPlayer.m_213846_(skillMsg);
                    }

                    // Messages for integrated skills follow the learned-skills message.
                    if (!integratedSkillMsgs.isEmpty()) {
                        for (net.minecraft.network.chat.MutableComponent lineMsg : integratedSkillMsgs) {
                            serverPlayer.m_213846_(lineMsg);
                        }
                    }
                });

                serverPlayer.m_213846_(separator);
            } else {
                // A player that is not server-side gets grants without chain removal, "taboo"
                // stepping or messages. Skills already held only have their level raised.
                TitleRegistry.get(title).ifPresent(def -> {
                    def.getGrantedSkills().forEach(grant ->
                            addSkill(grant.getSkillName(), grant.getLevel())
                    );
                });
            }

            // 4. Post-Hook 실행
            Event titleEvent = new KumoTitleAcquiredEvent(this.player, title);
            // Fires only when the title was newly stored. Adding a title already held fires no
            // post-event.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(titleEvent);
        }
    }

}
