/*
 * Toggleable passive flight that charges a resource while the player is flying and earns EXP by
 * distance flown. onToggle sets or clears the player's ability fields and, when disabling, wipes
 * this player's entries in the three static tracking maps. onTick runs on the server only: it
 * first checks whether the skill is ready to evolve into "high_speed_flight" and, if so, swaps the
 * skill and announces it; otherwise, while the skill is enabled and the player is flying, it
 * charges MP or yellow SP and turns flight off on shortfall. It then adds the distance since the
 * previous tick to a carried-over total. onPlayerLeave clears the same per-player maps.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Полет - способность летать, расходует ману при полете.
 * Летающие расы вместо маны расходуют SP (yellow) каждые 10 сек.
 * После достижения максимального уровня эволюционирует в высокоскоростной полет.
 */
public class FlightSkill extends Skill {

    /**
     * Distance flown not yet turned into EXP; always kept below EXP_PER_BLOCK after a payout.
     */
    private static final Map<UUID, Double> DISTANCE_FLOWN = new HashMap<>();
    /**
     * Player position at the previous flying tick; absent when tracking must restart, so the next
     * tick only sets a baseline.
     */
    private static final Map<UUID, Vec3> PREVIOUS_POSITIONS = new HashMap<>();
    /**
     * Dimension the distance was last measured in, used to spot dimension changes.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_DIMENSION = new HashMap<>();

    // Расход маны в секунду в зависимости от уровня
    private static final int BASE_MP_COST = 10;
    // Расход SP (yellow) в 10 секунд для летающих рас
    private static final int BASE_FLYING_RACE_SP_COST = 10;
    // Дистанция полета (в блоках) за 1 ед. экспы
    private static final double EXP_PER_BLOCK = 10.0;

    public FlightSkill() {
        super("flight", "Flight",
                new ResourceLocation("aldeto", "textures/gui/skills/flight.png"),
                SkillType.PASSIVE, true, "Passive");
    }

    @Override
    public int getBaseCost() { return 10000; }

    @Override
    public float getBaseExp() { return 100; }

    @Override
    public float getGrowthRate() { return 1.5f; }

    @Override
    public int getMaxLevel() { return 10; }

    /**
     * Получить расход маны в секунду для данного уровня.
     */
    public static int getMpCostPerSecond(int level) {
        // Cost falls by 1 per level and never drops below 1: level 1 costs 10, level 5 costs 6,
        // level 10 costs 1.
        return Math.max(1, BASE_MP_COST - (level - 1));
    }

    /**
     * Получить расход SP (yellow) каждые 10 секунд для летающих рас.
     */
    public static int getFlyingRaceSpCostPer10Sec(int level) {
        // Same curve as the MP cost but charged per 200 ticks: level 1 takes 10 SP, level 10 takes
        // 1.
        return Math.max(1, BASE_FLYING_RACE_SP_COST - (level - 1));
    }

    /**
     * Получить ID навыка для эволюции.
     */
    public static String getEvolutionSkillId() {
        return "high_speed_flight";
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("high_speed_flight");
    }

    @Override
    public String getDescription() {
        return "Defy the earth itself — rise above the ground where mortals fear to tread. " +
                "Toggle this gift and feel gravity release its hold, letting you soar through open sky. " +
                "Those born to fly spend differently — their stamina rather than mana — but the freedom " +
                "is identical. The higher you climb, the more the world falls away beneath you.";
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Both branches clear f_35935_, which onTick reads to decide whether charging and distance
        // tracking happen; only enabling sets f_35936_, and m_6885_ is called after each change.
        if (active) {
            // Включение полета
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
        } else {
            // Выключение полета
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            // Disabling drops all tracking, so distance carried over and the old position aren't
            // reused when flight is switched on again.
            DISTANCE_FLOWN.remove(player.m_20148_());
            PREVIOUS_POSITIONS.remove(player.m_20148_());
            LAST_DIMENSION.remove(player.m_20148_());
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance instance = data.getSkillInstance("flight");
        if (instance == null) return;

        // Проверка эволюции (максимальный уровень + полная экспа + возможность эволюции)
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                && instance.canSkillEvolve()) {
            // Проверяем, не эволюционировал ли уже этот навык
            if (data.hasSkill("high_speed_flight")) {
                return;
            }

            String oldSkillId = "flight";
            String newSkillId = "high_speed_flight";
            // Read before the swap so the evolved skill starts in the same on/off state.
            boolean wasEnabled = instance.isEnabled();

            // The old skill is removed before the new one is added at level 1, and the new
            // instance is only looked up after it exists.
            data.removeSkill(oldSkillId);
            data.addSkill(newSkillId, 1);

            SkillInstance newInstance = data.getSkillInstance(newSkillId);
            if (newInstance != null) {
                newInstance.setEnabled(wasEnabled);
            }

            // Сбрасываем счетчик дистанции
            DISTANCE_FLOWN.remove(player.m_20148_());
            PREVIOUS_POSITIONS.remove(player.m_20148_());

            if (player instanceof ServerPlayer sp) {
                com.aldeto.mod.core.PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                // Анонс эволюции
                Component separator = Component.m_237113_("----------------------------------------")
                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                .m_130940_(ChatFormatting.GREEN);
                // The announcement shows the level passed in by the caller, not one read from the
                // instance.
                Component change = Component.m_237113_("SKILL [")
                                .m_7220_(Component.m_237113_("Flight: LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                .m_7220_(Component.m_237113_("[" + SkillManager.getDisplayName(newSkillId) + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                sp.m_213846_(separator);
                sp.m_213846_(title);
                sp.m_213846_(change);
                sp.m_213846_(separator);

                // Marked dirty after every change above so the swapped skill set is saved or
                // synced.
                SpiderCapability.markDirty(sp);
            }
            // An evolving tick returns here, so no MP or SP is charged and no distance is counted
            // on it.
            return;
        }

        // Если навык выключен, не расходуем ресурсы
        if (!instance.isEnabled()) return;

        // Charging and distance tracking happen only while f_35935_ is set; a player with the
        // skill on who is not flying pays nothing.
        if (player.m_150110_().f_35935_) {
            // Проверяем, является ли игрок летающей расой
            Evolution evolution = data.getCurrentEvolution();
            // Races whose evolution reports canFly pay slower yellow SP instead of per-second MP.
            boolean hasInherentFlight = evolution != null && evolution.canFly();

            if (!hasInherentFlight) {
                // Расход маны в секунду для нелетающих рас
                if (player.f_19797_ % 20 == 0) {
                    int mpCost = getMpCostPerSecond(level);
                    if (!data.consumeMP(mpCost)) {
                        // Отключаем полет при нехватке маны
                        instance.setEnabled(false);
                        // Switching off through onToggle also clears the ability fields and the
                        // tracking maps, so the return skips the distance update for this tick.
                        onToggle(player, instance, false);
                        return;
                    }
                }
            } else {
                // Для летающих рас - расход SP (yellow) каждые 10 секунд
                if (player.f_19797_ % 200 == 0) {
                    int spCost = getFlyingRaceSpCostPer10Sec(level);
                    if (!data.consumeSPYellow(spCost)) {
                        // Отключаем полет при нехватке SP
                        instance.setEnabled(false);
                        onToggle(player, instance, false);
                        return;
                    }
                }
            }

            // Считаем дистанцию для экспы
            Vec3 currentPos = player.m_20182_();
            Vec3 previousPos = PREVIOUS_POSITIONS.get(player.m_20148_());

            ResourceKey<Level> currentDimension = player.m_9236_().m_46472_();
            ResourceKey<Level> lastDim = LAST_DIMENSION.get(player.m_20148_());

            // After a dimension change the new position becomes the baseline and the remainder is
            // reset to 0, so the jump between dimensions earns nothing.
            if (lastDim != null && !lastDim.equals(currentDimension)) {
                PREVIOUS_POSITIONS.put(player.m_20148_(), currentPos);
                DISTANCE_FLOWN.put(player.m_20148_(), 0.0);
                LAST_DIMENSION.put(player.m_20148_(), currentDimension);
                return;
            }

            // First flying tick for this player: the dimension is only recorded, no reset.
            if (lastDim == null) {
                LAST_DIMENSION.put(player.m_20148_(), currentDimension);
            }

            if (previousPos != null) {
                // Straight-line distance since the previous flying tick; on a player's first
                // flying tick there is no baseline and nothing is added.
                double actualDistThisTick = currentPos.m_82554_(previousPos);
                double totalDist = DISTANCE_FLOWN.getOrDefault(player.m_20148_(), 0.0) + actualDistThisTick;
                DISTANCE_FLOWN.put(player.m_20148_(), totalDist);

                // Получаем экспу за каждые EXP_PER_BLOCK пролетенных блоков
                if (totalDist >= EXP_PER_BLOCK) {
                    // Whole units are paid out and the fraction is kept: a total of 23.5 blocks
                    // gives 2 EXP and leaves 3.5.
                    int expGained = (int)(totalDist / EXP_PER_BLOCK);
                    instance.addExperience(expGained, player);
                    DISTANCE_FLOWN.put(player.m_20148_(), totalDist % EXP_PER_BLOCK);
                }
            }

            PREVIOUS_POSITIONS.put(player.m_20148_(), currentPos);
        } else {
            // Dropping the baseline when not flying means ground travel between flights is never
            // counted; the carried distance is kept.
            PREVIOUS_POSITIONS.remove(player.m_20148_());
        }
    }

    /**
     * Clears all per-player flight tracking for the given UUID.
     */
    public static void onPlayerLeave(UUID uuid) {
        DISTANCE_FLOWN.remove(uuid);
        PREVIOUS_POSITIONS.remove(uuid);
        LAST_DIMENSION.remove(uuid);
    }
}
