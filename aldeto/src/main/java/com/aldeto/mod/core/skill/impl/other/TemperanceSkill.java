/*
 * Defines a one-level, toggleable skill with two cast modes and a passive regeneration tick. When
 * enabled, onTick restores HP, MP, SP and SHP once every 20 ticks in proportion to the player's
 * skill points. Mode 1 reports soul health (SHP) either for the entity the caster is looking at or
 * for the caster, chosen by sub-mode index. Mode 2 wipes the player's data after a 100-tick cast
 * and then re-adds this skill. State lives in PlayerSpiderData and the skill's SkillInstance, and
 * each change is followed by markDirty or a sync so the client sees it.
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

/**
 * Temperance: 节制
 *
 * Toggle: 开启后享有等同于苦修Lv10的恢复效果
 * Base Lv1
 * <p>
 * 模式一：灵魂鉴定 - 查看灵魂生命值
 *   - 子模式1：瞄准 - 视线射线追踪查看对象的SHP
 *   - 子模式2：我自己 - 查看自己的SHP
 * 模式二：肉体回归 - 5秒后完全重置自身状态（保留节制技能），MP消耗30
 * 被动：
 * - 开启时等同于苦修Lv10：每秒回复HP/MP/SP 20*技能点/100，SHP 5*技能点/100
 */
public class TemperanceSkill extends Skill {

    /**
     * Mode indices read by completeExecution and getCastingTime start at 1 in registration order,
     * so Soul Appraisal is mode 1 and Reincarnation is mode 2.
     */
    public TemperanceSkill() {
        super("temperance", "Temperance",
            new ResourceLocation("aldeto", "textures/gui/skills/temperance.png"),
            SkillType.ACTIVE, false, "Other");

        // Mode 1: Soul Appraisal (灵魂鉴定) with 2 sub-modes
        addMode("Soul Appraisal");
        // Sub-modes of mode 1 are read back as 0-based indices in handleSoulAppraisal, so Target
        // is 0 and Self is 1.
        addSubMode(1, "Target");     // Sub-mode 1-1: View target's SHP
        addSubMode(1, "Self");       // Sub-mode 1-2: View own SHP
        // Mode 2: Reincarnation (肉体回归)
        addMode("Reincarnation");
    }

    @Override
    public int getMaxLevel() {
        return 1;  // Temperance has 1 level
    }

    @Override
    public int getBaseCost() {
        return -1;  // Cannot be learned directly, only via evolution
    }

    @Override
    public String getDescription() {
        return "n % of the power to reach godhood. " +
               "Causes the user to retain their memories after dying and reincarnating. " +
               "In addition, the W system is surpassed and the right to interfere with the MA field is obtained.";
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
        // Mode 2 (Reincarnation) has 5 second casting time (100 ticks)
        if (modeIndex == 2) {
            return 100;
        }
        // Every other mode index, including 1, gets no delay, so Soul Appraisal resolves as soon
        // as it is cast.
        return 0;
    }

    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // The same 30 MP is returned for every mode index, so both appraisal sub-modes and the
        // reincarnation cast cost the same.
        return 30;
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns false for null input here and, further down, for non-server players, missing
        // spider data or any mode other than 1 or 2.
        if (player == null || instance == null) return false;

        // Only a ServerPlayer gets past this check, so the appraisal messages and the reset run on
        // the server alone.
        if (player instanceof ServerPlayer serverPlayer) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // Both modes need spider data to be present; only mode 2 uses it directly, for the
            // reset.
            if (data == null) return false;

            // Mode 1: Soul Appraisal / Mode 2: Reincarnation
            if (modeIndex == 1) {
                return handleSoulAppraisal(serverPlayer, instance);
            } else if (modeIndex == 2) {
                return handleReincarnation(serverPlayer, data, instance);
            }
        }

        return false;
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns early on the client side so the regeneration is applied once, on the server.
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Check if Temperance is toggled on
        SkillInstance instance = data.getSkillInstance(getId());
        // Regeneration needs both the skill on record and its enabled flag, so a learned but
        // toggled-off instance does nothing.
        if (instance == null || !instance.isEnabled()) return;

        // Apply Asceticism Lv10 regen every second (20 ticks)
        if (player.f_19797_ % 20 == 0) {
            // This block runs only on ticks where the player's tick counter is a multiple of 20,
            // which is once per second at 20 ticks per second.
            int skillPoints = data.getSkillPoints();
            // Example: 50 skill points give 20*50/100 = 10 per second. 3 points give 0.6, which
            // heals 0.6 HP but adds nothing to MP or SP, because those amounts are cast to int.
            double regenPerSecond = 20.0 * skillPoints / 100.0;

            // With zero or negative skill points the rate is not positive, so HP, MP and SP are
            // left alone. The SHP block below makes its own check.
            if (regenPerSecond > 0) {
                // Regen HP (only if damaged)
                float currentHP = player.m_21223_();
                float maxHP = player.m_21233_();
                if (currentHP < maxHP) {
                    // Capped at the missing amount, so the heal never asks for more than maxHP -
                    // currentHP.
                    float healAmount = (float) Math.min(maxHP - currentHP, regenPerSecond);
                    // The flag is set only around this single heal call, so whatever reads it
                    // during the heal can tell that the healing came from a skill. It is cleared
                    // at once so later heals are not marked.
                    data.setHealingFromSkill(true);
                    player.m_5634_(healAmount);
                    data.setHealingFromSkill(false);
                }

                // Regen MP (only if below max)
                int currentMP = data.getMP();
                int maxMP = data.getMaxMP();
                if (currentMP < maxMP) {
                    // Math.min keeps MP at or below its maximum. The int cast drops the fraction,
                    // so MP rises only in whole points; SP below follows the same rule.
                    data.setMP(Math.min(maxMP, currentMP + (int) regenPerSecond));
                }

                // Regen SP (only if below max)
                int currentSPYellow = data.getSPYellow();
                int maxSPYellow = data.getMaxSPYellow();
                if (currentSPYellow < maxSPYellow) {
                    data.setSPYellow(Math.min(maxSPYellow, currentSPYellow + (int) regenPerSecond));
                }
            }

            // Regen SHP (only if below max)
            double shpRegenPerSecond = 5.0 * skillPoints / 100.0;
            // Example: 50 skill points give 5*50/100 = 2.5, which adds 2 SHP. Below 20 points the
            // int cast yields 0 and SHP does not change.
            if (shpRegenPerSecond > 0) {
                int currentSHP = data.getCurrentSHP();
                int maxSHP = data.getMaxSHP();
                if (currentSHP < maxSHP) {
                    data.setCurrentSHP(Math.min(maxSHP, currentSHP + (int) shpRegenPerSecond));
                }
            }
        }
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        if (player == null || instance == null) return;

        // The flag is written before the player check, so the instance reflects the toggle even
        // when the player is not a ServerPlayer.
        instance.setEnabled(active);

        if (player instanceof ServerPlayer serverPlayer) {
            // markDirty follows the change so the new enabled state is saved and sent on. onTick
            // and isToggleActive read this same flag.
            SpiderCapability.markDirty(serverPlayer);

            if (active) {
                // The second argument true shows the message as an action-bar overlay rather than
                // a chat line, unlike the appraisal result.
                serverPlayer.m_5661_(
                    Component.m_237113_("§d[Temperance] §fSoul appraises the world. Asceticism's grace flows.")
                        .m_130940_(ChatFormatting.AQUA),
                    true
                );
            } else {
                serverPlayer.m_5661_(
                    Component.m_237113_("§7[Temperance] §fTemperance subsides...")
                        .m_130940_(ChatFormatting.GRAY),
                    true
                );
            }
        }
    }

    /**
     * Only a null instance blocks the toggle, so any owned instance can be switched from the list.
     */
    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        // Allow toggling from skill list GUI
        return instance != null;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // Reports the same enabled flag that onToggle writes and onTick reads.
        return instance != null && instance.isEnabled();
    }

    // ==================== Mode 1: Soul Appraisal (灵魂鉴定) ====================

    private boolean handleSoulAppraisal(ServerPlayer serverPlayer, SkillInstance instance) {
        // The sub-mode index is 0-based: 0 selects the target and 1 selects the caster. Any other
        // value returns false without a message.
        int subMode = instance.getSubModeIndex();

        if (subMode == 0) {
            // Sub-mode 1-1: Target
            return showTargetSHP(serverPlayer);
        } else if (subMode == 1) {
            // Sub-mode 1-2: Self
            return showSelfSHP(serverPlayer);
        }

        return false;
    }

    private boolean showTargetSHP(ServerPlayer serverPlayer) {
        // Raycast to find target
        double reachDistance = 64.0;
        // The look segment runs 64 blocks from the eye along the view vector, so endPos = eyePos +
        // viewVec * 64.
        Vec3 eyePos = serverPlayer.m_146892_();
        Vec3 viewVec = serverPlayer.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(reachDistance));

        // Find entity at crosshair
        Entity targetEntity = findEntityAtCrosshair(serverPlayer, eyePos, endPos, reachDistance);

        // A miss sends an overlay notice and returns false.
        if (targetEntity == null) {
            serverPlayer.m_5661_(
                Component.m_237113_("§7§oNo target found within range.")
                    .m_130940_(ChatFormatting.ITALIC),
                true
            );
            return false;
        }

        // Check if we're looking at ourselves
        if (targetEntity.m_20148_().equals(serverPlayer.m_20148_())) {
            // Matching UUIDs mean the picked entity is the caster, who is pointed to the Self
            // sub-mode instead of being read here.
            serverPlayer.m_5661_(
                Component.m_237113_("§7§oUse Soul Appraisal [Self] to view your own SHP.")
                    .m_130940_(ChatFormatting.ITALIC),
                true
            );
            return false;
        }

        // Get target's name
        String entityName = targetEntity.m_7755_().getString();

        // Both values are filled by one of the branches below. Each branch that cannot read data
        // returns false before the display step.
        int currentSHP;
        int maxSHP;

        // Players are tested first because they are also living entities. For a player, both the
        // current SHP and the maximum come from spider data.
        if (targetEntity instanceof Player targetPlayer) {
            // Player target - use SpiderCapability
            PlayerSpiderData spiderData = SpiderCapability.get(targetPlayer);
            if (spiderData == null) {
                serverPlayer.m_5661_(
                    Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                        .m_130940_(ChatFormatting.ITALIC),
                    true
                );
                return false;
            }
            currentSHP = spiderData.getCurrentSHP();
            maxSHP = spiderData.getMaxSHP();
        } else if (targetEntity instanceof LivingEntity livingTarget) {
            // Mob target - use MobCapability
            LazyOptional<MobCapability.MobData> mobData = MobCapability.get(livingTarget);
            // In the mob branch, current SHP comes from MobCapability, but the maximum is taken
            // from the entity's m_21233_ value, the same call onTick uses as max HP.
            if (!mobData.isPresent()) {
                serverPlayer.m_5661_(
                    Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                        .m_130940_(ChatFormatting.ITALIC),
                    true
                );
                return false;
            }
            // resolve().get() is reached only after isPresent returned true, so the optional holds
            // a value here.
            currentSHP = mobData.resolve().get().getCurrentSHP();
            maxSHP = (int) livingTarget.m_21233_();
        } else {
            // Non-living entities have no SHP source, so they end here with a notice.
            serverPlayer.m_5661_(
                Component.m_237113_("§7§oCannot read SHP data for §f" + entityName)
                    .m_130940_(ChatFormatting.ITALIC),
                true
            );
            return false;
        }

        // Display SHP information
        displaySHPMessage(serverPlayer, entityName, currentSHP, maxSHP);
        return true;
    }

    private boolean showSelfSHP(ServerPlayer serverPlayer) {
        // Unlike the target path, this needs no ray pick: it reads the caster's own spider data
        // and labels the result "Your Soul".
        PlayerSpiderData spiderData = SpiderCapability.get(serverPlayer);
        if (spiderData == null) {
            serverPlayer.m_5661_(
                Component.m_237113_("§c§oCannot read your own SHP data.")
                    .m_130940_(ChatFormatting.ITALIC),
                true
            );
            return false;
        }

        int currentSHP = spiderData.getCurrentSHP();
        int maxSHP = spiderData.getMaxSHP();

        // Display SHP information
        displaySHPMessage(serverPlayer, "Your Soul", currentSHP, maxSHP);
        return true;
    }

    private void displaySHPMessage(ServerPlayer serverPlayer, String entityName, int currentSHP, int maxSHP) {
        // A maximum of zero or less gives 0 instead of dividing by zero, so such a soul shows red
        // at 0.0%. Example: 45 of 100 gives 0.45, which is yellow and shown as 45.0%.
        float percentage = maxSHP > 0 ? (float) currentSHP / maxSHP : 0;
        // The thresholds are strict: above 0.6 is green, above 0.3 is yellow, anything else is
        // red. So exactly 60% shows yellow and exactly 30% shows red.
        String color;

        // Color code based on SHP percentage
        if (percentage > 0.6f) {
            color = "§a";  // Green
        } else if (percentage > 0.3f) {
            color = "§e";  // Yellow
        } else {
            color = "§c";  // Red
        }

        // Build styled message lines
        Component header = Component.m_237113_("§d§o═══ Soul Appraisal ═══")
            .m_130940_(ChatFormatting.BOLD);

        Component targetLine = Component.m_237113_("§7Target: §f" + entityName);
        // The number uses the § colour chosen above, but the percentage gets its ChatFormatting
        // from the same thresholds repeated inline. Changing one set of thresholds means changing
        // both.
        Component shpLine = Component.m_237113_("§7Soul Health: " + color + currentSHP + "§7 / " + maxSHP + " §7(")
            .m_7220_(Component.m_237113_(String.format("%.1f%%", percentage * 100))
                .m_130940_(percentage > 0.6f ? ChatFormatting.GREEN : (percentage > 0.3f ? ChatFormatting.YELLOW : ChatFormatting.RED)))
            .m_7220_(Component.m_237113_("§7)"));

        // Send all three lines as a single combined chat message
        serverPlayer.m_5661_(Component.m_237113_("")
            .m_7220_(header)
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(targetLine)
            .m_7220_(Component.m_237113_("\n"))
            .m_7220_(shpLine), false);
    }

    // ==================== Mode 2: Reincarnation (肉体回归) ====================

    private boolean handleReincarnation(ServerPlayer serverPlayer, PlayerSpiderData data, SkillInstance instance) {
        // Store Temperance's enabled state before reset
        boolean wasEnabled = instance.isEnabled();

        // Full reset - clear all player data
        data.fullReset();

        // Restore Temperance skill to level 1
        data.addSkill("temperance", 1);

        // Restore enabled state
        SkillInstance newInst = data.getSkillInstance("temperance");
        // The enabled flag was read from the old instance before fullReset discarded it. Copying
        // it onto the fresh level-1 instance makes the toggle survive reincarnation.
        if (newInst != null) {
            newInst.setEnabled(wasEnabled);
        }

        // True unique: auto-claim temperance for this player
        boolean trueUnique = serverPlayer.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
        // Under the TRUE_UNIQUE game rule, the caster claims temperance again, so ownership stays
        // recorded for this UUID after the reset.
        if (trueUnique) {
            UniqueSkillOwnershipData.get(serverPlayer.m_20194_())
                .claimForPlayer("temperance", serverPlayer.m_20148_());
        }

        // Clear skill capability and sync
        SkillCapability.get(serverPlayer).ifPresent(skillData -> {
            // The separate skill capability is also reset and synced right away. If that
            // capability is absent, this block is skipped.
            skillData.reset();
            SkillCapability.sync(serverPlayer);
        });

        // markDirty and handleJoinSync come after every reset and after the skill is re-added, so
        // the client receives the final state.
        SpiderCapability.markDirty(serverPlayer);

        // Trigger full data sync (class, affiliation, etc.) to client
        PlayerEventHandler.handleJoinSync(serverPlayer);

        // Sent as a chat line (false) rather than an overlay, so it stays visible after the cast.
        serverPlayer.m_5661_(
            Component.m_237113_("§d[Temperance] §fYou have reincarnated. Temperance endures.")
                .m_130940_(ChatFormatting.AQUA),
            false
        );
        return true;
    }

    // ==================== Helper Methods ====================

    private Entity findEntityAtCrosshair(ServerPlayer player, Vec3 start, Vec3 end, double maxDist) {
        // Starting at maxDist means only hits nearer than 64 blocks can be chosen.
        double closestDist = maxDist;
        Entity closest = null;

        // Get all entities along the view direction
        List<Entity> entityList = player.m_9236_().m_45933_(player,
                player.m_20191_().m_82369_(player.m_20252_(1.0F).m_82490_(maxDist)).m_82377_(1.0, 1.0, 1.0));

        // Candidates come from the player's bounding box stretched 64 blocks along the view and
        // inflated by 1. Each candidate is then tested against the exact eye-to-end segment.
        for (Entity entity : entityList) {
            // Entities for which m_6087_ is false are skipped and can never be returned.
            if (!entity.m_6087_()) continue;

            // Each box is grown by 0.3 on every side, which widens the target. clip returns the
            // point where the segment enters the box, or empty on a miss.
            AABB aabb = entity.m_20191_().m_82400_(0.3);
            Vec3 hit = aabb.m_82371_(start, end).orElse(null);

            if (hit != null) {
                double dist = start.m_82554_(hit);
                // The strict < keeps the earlier entity in list order when two hits are equally
                // distant.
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
        // An empty list means there is no further evolution, while TenacitySkill's chain names one
        // target.
        return List.of();  // Temperance is final tier, no further evolutions
    }

    @Override
    public List<String> getBehavior() {
        // These lines are text only and drive no behaviour. They must be kept in step with
        // getCastingTime, getMpCost and onTick by hand.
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
        // Together with the -1 base cost, this points players to evolution from Asceticism as the
        // only listed route.
        return List.of(
            "Evolve from Asceticism at max level"
        );
    }
}
