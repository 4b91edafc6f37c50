package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DamageElement;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * 속성별 2차 공격 기술의 기반 클래스.
 *
 * <p>각 2차 공격 스킬은 1차 공격 스킬 ID를 보관하며,
 * 서브클래스가 각자의 속성 토글 상태를 관리한다.
 * MP 소비, 반동, 내구도 감소 등 핵심 메커니즘을 공통 구현한다.</p>
 */
public abstract class Tier2ElementalAttackSkill extends Skill {

    /** 이 스킬이 의존하는 1차 공격 스킬 ID */
    private final String t1SkillId;

    /**
     * @param id        스킬 고유 ID
     * @param name      스킬 표시명
     * @param icon      스킬 아이콘 리소스
     * @param t1SkillId 의존하는 1차 공격 스킬 ID
     */
    public Tier2ElementalAttackSkill(String id, String name, ResourceLocation icon,
                                     String t1SkillId) {
        super(id, name, icon, SkillType.ACTIVE, false, "Attack");
        this.t1SkillId = t1SkillId;
    }

    // ─────────────────────────────────────────────────────────────
    //  Skill BASE CLASS OVERRIDES
    // ─────────────────────────────────────────────────────────────

    @Override
    public int getBaseCost() {
        return -1;  // 진화 전용
    }

    @Override
    public float getBaseGain() {
        return 10.0f;
    }

    @Override
    public float getBaseExp() {
        return 80.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.5f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.25f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getExpGain() {
        return 0;  // 2차 스킬은 EXP 미적용
    }

    public boolean canSkillEvolve() {
        return false;  // 2차 스킬은 최종 단계
    }

    /** @return 의존하는 1차 공격 스킬 ID */
    public String getT1SkillId() {
        return t1SkillId;
    }

    // ─────────────────────────────────────────────────────────────
    //  ACTIVATION OVERRIDES
    // ─────────────────────────────────────────────────────────────

    /**
     * 2차 스킬은 토글이 켜져 있을 때만 발동된다.
     */
    public boolean requiresToggle() {
        return true;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // The lambda cannot assign a local boolean, so a one-element array carries the result out.
        // If the player has no spider data, the method returns false.
        final boolean[] success = {false};
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The toggle and null checks run before any MP is charged, so an inactive skill or a
            // missing instance never costs MP.
            if ((requiresToggle() && !isActive(data)) || instance == null) {
                return;
            }

            int cost = getActiveMpCost(instance.getLevel(), data);
            // A cost of zero or less skips consumeMP entirely. A positive cost that consumeMP
            // rejects stops here, before success is set.
            if (cost > 0 && !data.consumeMP(cost)) {
                return;
            }

            // Success is recorded before onUseSkill runs, and that call's result is not used. Once
            // MP is paid, the execution counts as successful.
            success[0] = true;
            onUseSkill(player, instance.getLevel(), instance);
        });
        return success[0];
    }

    /**
     * 공격 시 MP 소모량 계산.
     * 기본값: 5 + level * 2 (서브클래스에서 오버라이드 가능)
     *
     * @param level 스킬 레벨
     * @return MP 소모량
     */
    public int getActiveMpCost(int level, PlayerSpiderData data) {
        // Example: level 1 costs 7 MP and level 10 costs 25.
        return 5 + level * 2;
    }

    public void onActivate(Player player, SkillInstance instance, int modeIndex) {
    }

    // ─────────────────────────────────────────────────────────────
    //  TOGGLE ACTIVATION
    // ─────────────────────────────────────────────────────────────

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Any non-null instance may be toggled here; no level or MP check is made.
        if (instance == null) {
            return false;
        }

        return true;
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean nowActive) {
        // Without spider data the toggle does nothing and no state changes.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Clearing runs before setActive so this skill's own flag is set afterwards and survives.
        // Turning off skips the clearing and changes only this skill.
        if (nowActive) {
            // 하나의 공격 효과만 활성화 가능: 나머지 비활성화
            data.disableAllAttackEffects();
        }

        setActive(data, nowActive);
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        PlayerSpiderData data = SpiderCapability.get(player);
        return data != null && isActive(data);
    }

    // ─────────────────────────────────────────────────────────────
    //  ABSTRACT METHODS FOR SUBCLASSES
    // ─────────────────────────────────────────────────────────────

    /**
     * 이 스킬이 담당하는 속성을 반환.
     *
     * @return 속성
     */
    public abstract DamageElement getElement();

    /**
     * 이 스킬이 현재 활성화되어 있는지 확인.
     *
     * @param data 플레이어 데이터
     * @return 활성화 여부
     */
    protected abstract boolean isActive(PlayerSpiderData data);

    /**
     * 이 스킬의 활성화 상태를 설정.
     *
     * @param data    플레이어 데이터
     * @param enabled 활성화 여부
     */
    protected abstract void setActive(PlayerSpiderData data, boolean enabled);

    /**
     * 이 스킬의 ID를 반환.
     *
     * @return 스킬 ID
     */
    protected abstract String getSkillId();

    /**
     * 스킬 발동 시 스킬별 고유 동작.
     * 구현체에서 실제 데미지/효과 로직을 작성.
     *
     * @param player     공격자
     * @param level      스킬 레벨
     * @param instance   스킬 인스턴스
     * @return 발동 성공 여부
     */
    public abstract boolean onUseSkill(Player player, int level, SkillInstance instance);

    // ─────────────────────────────────────────────────────────────
    //  HELPER METHODS FOR SUBCLASSES
    // ─────────────────────────────────────────────────────────────

    /**
     * 반동 데미지 비율 계산.
     * Lv1: 25%, Lv10: 5%, 선형 감소
     *
     * @param level 스킬 레벨
     * @return 반동 비율 (0.05 ~ 0.25)
     */
    public float getRecoilPercent(int level) {
        // Each level lowers the ratio by 0.20 / 9 ≈ 0.0222. Lv1 gives 0.25, Lv5 ≈ 0.161 and Lv10
        // gives 0.05. The result is not clamped, so level 0 gives ≈ 0.272 and level 11 goes below
        // 0.05.
        return 0.25f - (level - 1) * ((0.25f - 0.05f) / (10f - 1f));
    }

    /**
     * 내구도 감소량 계산.
     * Lv1: 5, Lv10: 0, 선형 감소
     *
     * @param level 스킬 레벨
     * @return 내구도 감소량
     */
    public int getDurabilityPenalty(int level) {
        // Each level lowers the penalty by 5 / 9 ≈ 0.556, rounded to the nearest whole point. Lv1
        // gives 5, Lv6 gives 2 and Lv10 gives 0. The result is clamped at 0, and level 0 gives 6.
        return Math.max(0, Math.round(5f - (level - 1) * (5f / 9f)));
    }

    /**
     * 공격 임팩트 계산.
     * impact = min(0.5 + damage/10 * 0.1, 2.5)
     *
     * @param damage 스냅샷 데미지
     * @return 임팩트 강도
     */
    public float calculateDamageImpact(float damage) {
        // Example: damage 20 gives 0.7. The 2.5 cap is reached at damage 200. Zero damage gives
        // 0.5, and negative damage drops below 0.5.
        return Math.min(0.5f + damage / 10f * 0.1f, 2.5f);
    }

    @Override
    public String getDescription() {
        return "Evolved form of " + getElement().getDisplayName() + " Attack. Imbues your strikes with greater " + getElement().getDisplayName().toLowerCase() + " power with reduced penalties.";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of();  // T2는 진화 체인 없음
    }

    @Override
    public List<String> getBehavior() {
        List<String> lines = new ArrayList<>();
        String elemName = getElement().getDisplayName();

        lines.add("Active Skill: " + elemName + " Super-Enhancement");
        lines.add("");
        lines.add("Effect: Converts attacks to " + elemName + " damage with reduced penalties");
        lines.add("");
        lines.add("Mechanics:");
        lines.add("  Recoil damage (bare-handed): Lv1: 25%, Lv10: 5%");
        lines.add("  Durability penalty (weapon): Lv1: 5, Lv10: 0");
        lines.add("");
        lines.add("Tier 2 Per-Skill Effects (on hit, toggle ON):");
        lines.add("  See specific skill descriptions for unique abilities");
        lines.add("  MP cost per use: Scales with skill's damage formula");
        lines.add("");
        lines.add("Note: Final tier, cannot evolve further");

        return lines;
    }
}
