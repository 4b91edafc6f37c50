package com.aldeto.mod.core.skill.impl.enhancement;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 속성 강화 스킬 시스템.
 *
 * <p>1차 강화(Enhancement)와 2차 강화(Super-Enhancement)를 통합하여 관리한다.
 * 1차 강화가 Lv.10 만렙에 도달하면 자동으로 2차 강화로 진화하며,
 * 2차 강화는 최종 강화 상태를 나타낸다.</p>
 *
 * <h3>진화 및 대체 규칙</h3>
 * <ul>
 *   <li><b>1차 강화:</b> Lv.10 만렙 시 2차 강화로 자동 진화</li>
 *   <li><b>2차 강화:</b> 최종 강화 (진화 없음)</li>
 * </ul>
 */
public class EnhancementSkill extends Skill {

    private final DamageElement element;
    private final int tier;          // 1: Enhancement, 2: Super-Enhancement
    private final String evolveTargetId;
    private final float boostPerLevel; // 레벨당 데미지 증가율 (기본: 1차 2%, 2차 4%)

    public EnhancementSkill(String id, String displayName, DamageElement element, int tier, String evolveTargetId) {
        // Any tier value other than 1 gets the 0.04 default, not only tier 2.
        this(id, displayName, element, tier, evolveTargetId, tier == 1 ? 0.02f : 0.04f);
    }

    public EnhancementSkill(String id, String displayName, DamageElement element, int tier, String evolveTargetId, float boostPerLevel) {
        // The icon path is built from the id, so every id needs a matching texture at
        // aldeto:textures/gui/skills/<id>.png.
        super(id, displayName, new ResourceLocation("aldeto", "textures/gui/skills/" + id + ".png"),
              SkillType.PASSIVE, tier == 1, "Enhancement");
        this.element = element;
        this.tier = tier;
        this.evolveTargetId = evolveTargetId;
        this.boostPerLevel = boostPerLevel;
    }

    public DamageElement getElement() { return element; }
    public int getTier() { return tier; }
    public String getEvolveTargetId() { return evolveTargetId; }

    // ─────────────────────────────────────────────────────────────
    //  DAMAGE CALCULATION
    // ─────────────────────────────────────────────────────────────

    /**
     * 현재 강화 레벨에 따른 데미지 증가율 반환.
     * @param level 현재 스킬 레벨
     * @return 증가율 (예: 레벨당 0.02 = 2%, 레벨당 0.04 = 4%)
     */
    public float getDamageBoostPercent(int level) {
        // Linear with no clamp. With the default rates, Lv10 gives 0.20 for tier 1 and 0.40 for
        // tier 2.
        return level * boostPerLevel;
    }

    /**
     * 붕괴(물리) 속성 전용: 레벨당 추가 공격력 반환.
     * 1차: 레벨당 +10, 2차: 레벨당 +20
     * @param level 현재 스킬 레벨
     * @return 추가 공격력
     */
    public int getAttackBonus(int level) {
        if (element != DamageElement.DESTRUCTION) return 0;
        // Every tier other than 1 uses the 20-per-level rate. Lv10 gives +100 or +200.
        return tier == 1 ? level * 10 : level * 20;
    }

    // ─────────────────────────────────────────────────────────────
    //  Skill ABSTRACT METHOD IMPLEMENTATIONS
    // ─────────────────────────────────────────────────────────────

    @Override
    public int getBaseCost() {
        return tier == 1 ? 200 : -1;  // 1차: 200, 2차: -1 (진화만)
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public float getBaseExp() {
        return tier == 1 ? 60 : 80;  // 1차: 60, 2차: 80
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public String getDescription() {
        // 상태이상 속성 전용 설명
        if (element == DamageElement.STATUS_CONDITION) {
            return tier == 1
                    ? "Infuse your attacks with the torment of all afflictions — poison burns, fire sears, and cold numbs all who cross your path. Each blow carries the weight of every ailment, wearing down enemies through accumulated suffering."
                    : "Transcend mere affliction into devastation — your attacks become plagues incarnate, each strike spreading multiple conditions that intertwine and amplify each other's suffering. At its peak, your very presence becomes a curse upon your enemies.";
        }

        String elemName = element.getDisplayName().toLowerCase();
        // 붕괴(물리) 속성 전용 설명
        if (element == DamageElement.DESTRUCTION) {
            return tier == 1
                    ? "Channel the fury of entropy itself — your strikes carry the weight of unmaking, corroding armor and shattering shields. Each blow erodes the very foundations of your enemy's defenses."
                    : "Become an avatar of annihilation — destruction flows through you like a river of unmaking. What once merely weakened now shatters utterly, and enemies find their most fortified positions crumbling before your devastating might.";
        }

        // 일반 속성용 설명
        return tier == 1
                ? "Attune your strikes to the essence of " + elemName + " — your attacks resonate with this fundamental force, each blow strengthened by your elemental affinity. The world itself seems to answer your weapons."
                : "Master the deeper currents of " + elemName + " — your connection to this element reaches its apex, and devastating power flows through every strike. What once merely resonated now thunders with elemental fury.";
    }

    // ─────────────────────────────────────────────────────────────
    //  LIFECYCLE HOOKS
    // ─────────────────────────────────────────────────────────────

    @Override
    public void onActivate(Player player, int modeIndex) {
        // 패시브 스킬: 진화 체크는 onTick에서 처리한다.
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        // Only tier 1 with a target id ever evolves. A tier-2 skill skips the check even if it was
        // given a target.
        if (tier == 1 && evolveTargetId != null) {
            SpiderCapability.getSpiderData(player).ifPresent(data -> {
                SkillInstance instance = data.getSkillInstance(getId());
                if (instance != null && instance.isEnabled()) {
                    // 만렙 도달 및 경험치 충족 시 진화 가능 여부 체크
                    if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                        // All three conditions must hold: max level, full experience, and the
                        // instance's own evolve check. Until they do, this check repeats on every
                        // tick.
                        if (instance.canSkillEvolve()) {
                            doEvolve(player, data, instance);
                        }
                    }
                }
            });
        }
    }

    /**
     * 1차 강화를 2차 강화로 진화 (데이터 이전)
     */
    private void doEvolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        if (oldInstance == null || evolveTargetId == null) return;

        // 1. 기존 상태 저장
        boolean wasEnabled = oldInstance.isEnabled();

        // 2. 기존 스킬 삭제
        data.removeSkill(getId());

        // 3. 새로운 스킬을 LV 1로 추가
        data.addSkill(evolveTargetId, 1);

        // 4. 새로 추가된 인스턴스에 기존 상태 이전
        SkillInstance newInstance = data.getSkillInstance(evolveTargetId);
        // If addSkill produced no instance, the enabled state is dropped without any error.
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }

        // 5. 메시지 전송
        if (player instanceof ServerPlayer sp) {
            // Locale.ROOT keeps the uppercase text the same whatever the default locale is, for
            // example the Turkish dotless i.
            String oldName = this.getName().toUpperCase(Locale.ROOT);
            String newName = SkillManager.getDisplayName(evolveTargetId).toUpperCase(Locale.ROOT);

            Component separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.GREEN);
            Component change = Component.m_237113_("SKILL [")
                    .m_7220_(Component.m_237113_(oldName + ": LV. 10").m_130940_(ChatFormatting.YELLOW))
                    .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                    .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

            // The separator is sent both first and last so the two message lines are framed.
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);

            // This is reached only for a ServerPlayer. For other player types the skill swap still
            // happens but is neither announced nor marked dirty here.
            SpiderCapability.markDirty(sp);
        }
    }

    // ─────────────────────────────────────────────────────────────
    //  UI HELPERS
    // ─────────────────────────────────────────────────────────────

    /**
     * 진화 체인 조회.
     * @return 진화 대상 스킬 ID (예: 1차 → 2차, 2차 → 진화 없음)
     */
    @Override
    public List<String> getEvolutionChain() {
        // The tier check comes first, so a tier-2 skill reports an empty chain even when
        // evolveTargetId is set.
        if (tier == 1 && evolveTargetId != null) {
            return List.of(evolveTargetId);
        }
        // 2차 강화: 진화 없음
        return List.of();
    }

    /**
     * UI 설명 표시용 동작 설명 목록.
     */
    @Override
    public List<String> getBehavior() {
        List<String> lines = new ArrayList<>();
        String tierName = tier == 1 ? "Enhancement" : "Super-Enhancement";
        String elemName = element.getDisplayName();

        lines.add("Passive Skill: " + elemName + " " + tierName);
        lines.add("");
        lines.add("Effect: Boosts " + elemName.toLowerCase() + " damage by a percentage");
        lines.add("");
        lines.add("Damage Boost Formula:");
        // "%.0f" rounds to a whole percent, so a custom rate such as 0.015 does not display
        // exactly. The Lv10 line is the rate times 10, for example 0.02 shows 20%.
        lines.add("  Lv1: " + String.format("%.0f%%", boostPerLevel * 100));
        lines.add("  Lv10: " + String.format("%.0f%%", boostPerLevel * 100 * 10));

        // Destruction element special handling: flat attack bonus
        if (element == DamageElement.DESTRUCTION) {
            lines.add("");
            lines.add("Special (Destruction only):");
            // These flat values repeat the constants in getAttackBonus, so both places must change
            // together.
            int flatBonus = tier == 1 ? 10 : 20;
            lines.add("  Also grants +" + flatBonus + " flat attack per level");
            lines.add("  Lv1: +" + flatBonus + " attack, Lv10: +" + (flatBonus * 10) + " attack");
        }

        // Status Condition element special handling
        if (element == DamageElement.STATUS_CONDITION) {
            lines.add("");
            lines.add("Special: Applies to ALL status condition damage");
            lines.add("  (Poison, Paralysis, Petrification, Exhaustion)");
            if (tier == 2) {
                lines.add("  Replacing individual family enhancements");
            }
        }

        if (tier == 1) {
            lines.add("");
            lines.add("Evolution: Evolves to Super-Enhancement at LV.10 with 100% EXP");
        }

        lines.add("");
        lines.add("EXP Gain: Earned when dealing " + elemName.toLowerCase() + " damage");

        return lines;
    }
}
