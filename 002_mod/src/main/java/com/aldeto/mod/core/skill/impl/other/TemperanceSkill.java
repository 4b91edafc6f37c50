/*
 * Defines Temperance, a toggleable active skill with two cast modes and a passive regeneration
 * tick. completeExecution sends mode 1 to Soul Appraisal, which by sub-mode reports the soul
 * health (SHP) either of the entity under the crosshair or of the caster. Mode 2 goes to
 * Reincarnation, which wipes the player's data and grants Temperance again. While the stored
 * instance is enabled, onTick restores HP, MP, yellow SP and SHP every 20 ticks in proportion to
 * the player's skill points. The enabled flag is the shared state: onToggle writes it, onTick and
 * isToggleActive read it, and Reincarnation carries it across the reset.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.LazyOptional;

public class TemperanceSkill extends Skill {

    public TemperanceSkill() {
        super(
            "temperance",
            "Temperance",
            new ResourceLocation("aldeto", "textures/gui/skills/temperance.png"),
            SkillType.ACTIVE,
            false,
            "Other"
        );
        // Sub-modes are attached to mode index 1, which completeExecution treats as Soul
        // Appraisal. handleSoulAppraisal maps sub-mode 0 to Target and 1 to Self, matching the
        // order they are added here.
        addMode("Soul Appraisal");
        addSubMode(1, "Target");
        addSubMode(1, "Self");
        addMode("Reincarnation");
    }

    @Override
    public int getMaxLevel() {
        return 1;
    }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public String getDescription() {
        return "n % of the power to reach godhood. Causes the user to retain their memories " +
               "after dying and reincarnating. In addition, the W system is surpassed " +
               "and the right to interfere with the MA field is obtained.";
    }

    @Override
    public float getBaseGain() {
        return 1.0F;
    }

    @Override
    public float getBaseExp() {
        return 100.0F;
    }

    @Override
    public float getGrowthRate() {
        return 1.6F;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5F;
    }

    @Override
    public int getCastingTime(int modeIndex, int level) {
        if (modeIndex == 2) { // Reincarnation: 5 seconds
            // 100 ticks is 5 seconds at 20 ticks per second. Every other mode, Soul Appraisal
            // included, completes instantly.
            return 100;
        }
        return 0; // Instant
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // Soul Appraisal and Reincarnation both cost 30 MP
        return 30;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Fails without a ServerPlayer and capability data, because both modes send chat messages
        // and Reincarnation reads game rules and server-wide ownership data. A mode index other
        // than 1 or 2 also returns false.
        if (player == null || instance == null) return false;
        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        if (modeIndex == 1) {
            // Soul Appraisal
            return handleSoulAppraisal(serverPlayer, instance);
        } else if (modeIndex == 2) {
            // Reincarnation
            return handleReincarnation(serverPlayer, data, instance);
        }

        return false;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Regeneration runs only on the server side of the world, where the capability data is
        // authoritative.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance(getId());
        // The regeneration is gated by the enabled flag, not by casting, so it acts as the passive
        // side of the toggle.
        if (instance == null || !instance.isEnabled()) return;

        // 实现Asceticism Lv10的自回复效果
        if (player.f_19797_ % 20 == 0) { // 每秒执行一次
            // Example with 250 skill points: regenPerSecond is 20 × 250 / 100 = 50, so each second
            // up to 50 HP, 50 MP and 50 yellow SP are restored.
            int skillPoints = data.getSkillPoints();

            // HP/MP/SP 回复: 20 * 技能点 / 100
            double regenPerSecond = (20.0 * skillPoints) / 100.0;
            // Below 5 skill points the rate falls under 1. For example, 3 points give 0.6: HP
            // still heals 0.6 because heal takes a float, but the int casts below add 0 MP and 0
            // SP. Zero or negative points skip the block entirely.
            if (regenPerSecond > 0) {
                // HP 回复
                float currentHP = player.m_21223_();
                float maxHP = player.m_21233_();
                if (currentHP < maxHP) {
                    // The heal is capped at the missing health. For example, at 18 of 20 HP with a
                    // rate of 50 it heals only 2.
                    float healAmount = (float) Math.min(maxHP - currentHP, regenPerSecond);
                    // Mark as skill healing
                    data.setHealingFromSkill(true);
                    player.m_5634_(healAmount);
                    // The flag is cleared at once, so the skill-healing marker covers only this
                    // one heal call.
                    data.setHealingFromSkill(false);
                }

                // MP 回复
                int currentMP = data.getMP();
                int maxMP = data.getMaxMP();
                if (currentMP < maxMP) {
                    // Math.min keeps MP from passing its maximum. The same clamp applies to yellow
                    // SP below.
                    data.setMP(Math.min(maxMP, currentMP + (int)regenPerSecond));
                }

                // SP 回复
                int currentSPYellow = data.getSPYellow();
                int maxSPYellow = data.getMaxSPYellow();
                if (currentSPYellow < maxSPYellow) {
                    data.setSPYellow(Math.min(maxSPYellow, currentSPYellow + (int)regenPerSecond));
                }
            }

            // SHP 回复: 5 * 技能点 / 100
            double shpRegenPerSecond = (5.0 * skillPoints) / 100.0;
            // The SHP rate is a quarter of the HP rate. 250 points give 12.5, which is truncated
            // to 12, and below 20 points the cast yields 0, so no SHP is restored.
            if (shpRegenPerSecond > 0) {
                int currentSHP = data.getCurrentSHP();
                int maxSHP = data.getMaxSHP();
                if (currentSHP < maxSHP) {
                    data.setCurrentSHP(Math.min(maxSHP, currentSHP + (int)shpRegenPerSecond));
                }
            }
        }
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player == null || instance == null) return;
        // This flag is what onTick checks each second and what isToggleActive reports.
        instance.setEnabled(active);
        if (player instanceof ServerPlayer sp) {
            SpiderCapability.markDirty(sp);
            // With true as the second argument the message goes to the action bar. Its text and
            // colour follow the new state.
            sp.m_5661_(Component.m_237113_(active
                ? "§d[Temperance] §fSoul appraises the world. Asceticism's grace flows."
                : "§7[Temperance] §fTemperance subsides...").m_130940_(active ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Any learned instance may be toggled from the skill list, whatever its level.
        return instance != null;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    // ==================== 辅助方法 ====================

    private boolean handleSoulAppraisal(ServerPlayer serverPlayer, SkillInstance instance) {
        int subMode = instance.getSubModeIndex();
        // The sub-mode stored on the instance chooses the view. Any index other than 0 or 1 fails
        // without a message.
        if (subMode == 0) {
            return showTargetSHP(serverPlayer);
        } else if (subMode == 1) {
            return showSelfSHP(serverPlayer);
        }
        return false;
    }

    private boolean showTargetSHP(ServerPlayer serverPlayer) {
        // The ray runs 64 blocks from the eye position along the look vector, a longer reach than
        // normal interaction.
        double reachDistance = 64.0;
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        Entity targetEntity = findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);

        if (targetEntity == null) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oNo target found within range.")
                .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        // 自己瞄准时显示提示
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            serverPlayer.m_5661_(Component.m_237113_("§7§oUse Soul Appraisal [Self] to view your own SHP.")
                .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        int currentSHP;
        int maxSHP;
        String entityName = targetEntity.m_7755_().getString();

        // Players read both current and max SHP from spider data. Other living entities take
        // current SHP from MobCapability but use max health as the maximum. Non-living targets
        // fail with the same message.
        if (targetEntity instanceof Player targetPlayer) {
            PlayerSpiderData spiderData = SpiderCapability.get(targetPlayer);
            if (spiderData == null) {
                serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                    .m_130940_(ChatFormatting.ITALIC), true);
                return false;
            }
            currentSHP = spiderData.getCurrentSHP();
            maxSHP = spiderData.getMaxSHP();
        } else if (targetEntity instanceof LivingEntity livingTarget) {
            LazyOptional<MobCapability.MobData> mobData = MobCapability.get(livingTarget);
            if (!mobData.isPresent()) {
                serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                    .m_130940_(ChatFormatting.ITALIC), true);
                return false;
            }
            // resolve().get() is reached only after isPresent() returned true, so the optional is
            // never empty here.
            currentSHP = mobData.resolve().get().getCurrentSHP();
            maxSHP = (int)livingTarget.m_21233_();
        } else {
            serverPlayer.m_5661_(Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        displaySHPMessage(serverPlayer, entityName, currentSHP, maxSHP);
        return true;
    }

    private boolean showSelfSHP(ServerPlayer serverPlayer) {
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        if (spiderData == null) {
            serverPlayer.m_5661_(Component.m_237113_("§c§oCannot read your own SHP data.")
                .m_130940_(ChatFormatting.ITALIC), true);
            return false;
        }

        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();
        displaySHPMessage(serverPlayer, "Your Soul", currentSHP, maxSHP);
        return true;
    }

    private void displaySHPMessage(ServerPlayer serverPlayer, String entityName, int currentSHP, int maxSHP) {
        // A zero maximum gives 0% and red instead of dividing by zero. For example, 45 of 100
        // gives 0.45, which is yellow and shown as 45.0%. Exactly 0.6 stays yellow because the
        // thresholds are strict.
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;

        String color;
        if (percentage > 0.6f) {
            color = "§a"; // Green
        } else if (percentage > 0.3f) {
            color = "§e"; // Yellow
        } else {
            color = "§c"; // Red
        }

        Component header = Component.m_237113_("§d§o═══ Soul Appraisal ═══").m_130940_(ChatFormatting.BOLD);
        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);
        // The current value and the percentage use the same thresholds, so both are coloured
        // alike.
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
            .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN :
                           percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED))
            .m_7220_(Component.m_237113_("§7)"));

        // false sends these lines to chat instead of the action bar, so the three-line report
        // stays readable and remains in history.
        serverPlayer.m_5661_(header, false);
        serverPlayer.m_5661_(targetLine, false);
        serverPlayer.m_5661_(shpLine, false);
    }

    /**
     * The order of steps matters. The enabled flag is read before fullReset discards the instance,
     * Temperance is re-added at level 1 so the caster keeps it, and the capability, sync and
     * join-sync calls run only once the data is final.
     */
    private boolean handleReincarnation(ServerPlayer serverPlayer, PlayerSpiderData data, SkillInstance instance) {
        // 保存开关状态（Temperance 在重置后也保留开关状态）
        boolean wasEnabled = instance.isEnabled();

        // 全部状态重置
        data.fullReset();

        // 重置后立刻重新给予 Temperance
        data.addSkill("temperance", 1);

        // 恢复 Temperance 的开关状态
        SkillInstance newInst = data.getSkillInstance("temperance");
        // The null check guards the case where addSkill did not produce a temperance instance. In
        // that case the flag is simply not restored.
        if (newInst != null) {
            newInst.setEnabled(wasEnabled);
        }

        // 如果 true_unique 开启，认领该独特技能
        boolean trueUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
        // When the TRUE_UNIQUE game rule is on, temperance is claimed in the server-wide ownership
        // data under this player's UUID.
        if (trueUnique) {
            UniqueSkillOwnershipData.get(serverPlayer.m_20194_())
                .claimForPlayer("temperance", serverPlayer.m_20148_());
        }

        // 重置 SkillCapability 并同步
        SkillCapability.get(serverPlayer).ifPresent(sd -> {
            // Reset and sync happen only when the skill capability is present. Otherwise this step
            // is silently skipped.
            sd.reset();
            SkillCapability.sync(serverPlayer);
        });

        SpiderCapability.markDirty(serverPlayer);
        // Called after markDirty so it works on the fully reset data that holds the re-granted
        // skill.
        PlayerEventHandler.handleJoinSync(serverPlayer);

        serverPlayer.m_5661_(Component.m_237113_("§d[Temperance] §fYou have reincarnated. Temperance endures.")
            .m_130940_(ChatFormatting.AQUA), false);

        return true;
    }

    private Entity findEntityAtCrosshair(ServerPlayer player, Vec3 start, Vec3 end, double maxDist) {
        // closestDist starts at maxDist, so any hit farther away is ignored and null is returned
        // when nothing closer is found.
        double closestDist = maxDist;
        Entity closest = null;

        // Candidates come from the player's bounding box stretched along the look vector by
        // maxDist and grown by 1 block on each axis. The query excludes the player.
        List<Entity> entityList = player.m_9236_().m_45933_(player,
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(maxDist)).m_82377_(1.0, 1.0, 1.0));

        for (Entity entity : entityList) {
            // Entities that are not pickable, such as those that cannot be targeted, are skipped.
            if (!entity.m_6087_()) continue;

            // Each box is enlarged by 0.3 so thin or small entities are easier to hit with the
            // ray.
            AABB aabb = entity.m_20191_().m_82400_(0.3);

            // clip yields an empty result when the start to end segment misses the box, which is
            // turned into null here.
            Vec3 hit = aabb.m_82371_(start, end).orElse(null);

            if (hit != null) {
                double dist = start.m_82554_(hit);
                // Only a strictly nearer hit replaces the current choice, so the nearest entity
                // along the ray wins and the first one found wins ties.
                if (dist < closestDist) {
                    closestDist = dist;
                    closest = entity;
                }
            }
        }

        return closest;
    }

    @Override
    public List<String> getEvolutionChain() {
        // An empty chain marks Temperance as a final tier that no tick or evolution logic can
        // replace.
        return List.of();
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Toggle Skill: Active when enabled, grants Asceticism Lv10 regen",
            "",
            "Mode 1 - Soul Appraisal: View Soul Health Points (SHP)",
            "  • Sub-mode 1: Target (raycast to view target's SHP)",
            "  • Sub-mode 2: Self (view your own SHP)",
            "  • Shows current SHP, max SHP, and percentage",
            "  • Color-coded: Green (>60%), Yellow (30-60%), Red (<30%)",
            "  • MP Cost: 30 per use",
            "",
            "Mode 2 - Reincarnation: Full reset and reincarnate",
            "  • 5 second casting time",
            "  • Full resets all progress (stats, skills, titles, etc.)",
            "  • Temperance skill is preserved after reincarnation",
            "  • MP Cost: 30 per use",
            "",
            "Passive (when toggled ON):",
            "  • Inherits Asceticism Lv10 regen rates",
            "  • HP/MP/SP: 20 * skillPoints / 100 per second",
            "  • SHP: 5 * skillPoints / 100 per second",
            "",
            "Passive (on death):",
            "  • If toggled ON when unique skills are revoked on death,",
            "    Temperance is instantly regained",
            "  • If toggled OFF when revoked, falls back to Asceticism Lv1",
            "",
            "Note: True unique ruler skill. Final tier, cannot evolve further."
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        // Temperance is not learned by counting actions. It is reached only by evolving from
        // Asceticism.
        return List.of(
            "Evolve from Asceticism at max level"
        );
    }
}
