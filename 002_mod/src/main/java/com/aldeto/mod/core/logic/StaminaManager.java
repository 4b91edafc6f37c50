/*
 * Runs per-tick stamina logic for a player whose food data also implements IFoodData, in three
 * stages: regeneration, then exhaustion spending, then starvation damage. All three need
 * initialized spider data. Regeneration and starvation read and write one tick counter stored on
 * the food data wrapper, so they share and reset the same timer. Exhaustion is a float paid down
 * in chunks of 4.0. Each chunk takes one point of saturation, then food level or yellow SP.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameRules;

public class StaminaManager {

    public static void handleTick(Player player, FoodData foodData) {
        // Without the IFoodData interface there is no timer or exhaustion accessor, so the tick
        // does nothing.
        if (!(foodData instanceof IFoodData extFood)) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> handleTickWithData(player, foodData, extFood, data));
    }

    public static void handleTickWithData(Player player, FoodData foodData, IFoodData extFood, PlayerSpiderData data) {
        if (!data.isInitialized()) return;

        // Order matters: starvation reads the shared timer after regeneration may already have
        // advanced or reset it this tick.
        handleNaturalRegeneration(player, foodData, extFood, data);
        handleExhaustion(player, foodData, extFood, data);
        handleStarvation(player, foodData, extFood);
    }

    private static void handleNaturalRegeneration(Player player, FoodData foodData, IFoodData extFood, PlayerSpiderData data) {
        // Regeneration only runs while the game rule f_46139_ is on.
        if (!player.m_9236_().m_46469_().m_46207_(GameRules.f_46139_)) return;
        // Healing stops at m_21233_() minus getRottedHP(), so rotted HP lowers the ceiling that
        // regeneration can reach.
        if (player.m_21223_() >= (player.m_21233_() - data.getRottedHP())) return;

        int sprLimit = data.getMaxSPRed();
        float saturation = foodData.m_38722_();
        int food = foodData.m_38702_();

        // Timer is stored on the food data wrapper
        int timer = extFood.aldeto$getTickTimer();

        // Fast path needs saturation, m_36325_() true and food at or above getMaxSPRed(). Every 10
        // ticks it heals min(saturation, 6)/6 and charges the same amount as exhaustion. For
        // example, saturation 3 heals 0.5 and adds 3.0 exhaustion.
        if (saturation > 0.0F && player.m_36325_() && food >= sprLimit) {
            timer++;
            if (timer >= 10) {
                float healAmount = Math.min(saturation, 6.0F);
                player.m_5634_(healAmount / 6.0F);
                drainHealingExhaustion(foodData, extFood, healAmount);
                timer = 0;
            }
        } else if (food >= (int)(sprLimit * 0.9F) && player.m_36325_()) {
            timer++;
            if (timer >= 80) {
                player.m_5634_(1.0F);
                drainHealingExhaustion(foodData, extFood, 6.0F);
                timer = 0;
            }
        }

        // The timer is written back even when neither branch ran, so it keeps its count rather
        // than resetting.
        extFood.aldeto$setTickTimer(timer);
    }

    private static void drainHealingExhaustion(FoodData foodData, IFoodData extFood, float amount) {
        // Adds the cost, then pays it down in 4.0 chunks. Each chunk takes one saturation point,
        // or one food point (floored at 0) once saturation is 0. The remainder stored is at most
        // 4.0, for example 1.5 + 6.0 = 7.5 pays one chunk and leaves 3.5.
        float currentExhaustion = extFood.aldeto$getExhaustionLevel() + amount;
        while (currentExhaustion > 4.0F) {
            currentExhaustion -= 4.0F;
            if (foodData.m_38722_() > 0.0F) {
                extFood.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
            } else {
                foodData.m_38705_(Math.max(foodData.m_38702_() - 1, 0));
            }
        }
        extFood.aldeto$setExhaustionLevel(currentExhaustion);
    }

    /**
     * 消耗逻辑：
     * 1. 有【饥饿】效果 -> 先扣软体力 (Saturation)，软体力空了后再扣硬体力 (FoodLevel)。
     * 2. 无【饥饿】效果 -> 先扣软体力 (Saturation)，软体力空了后再扣黄色SP (SPYellow)。
     */
    private static void handleExhaustion(Player player, FoodData foodData, IFoodData extFood, PlayerSpiderData data) {
        float exhaustion = extFood.aldeto$getExhaustionLevel();

        // Only one 4.0 chunk is paid here per tick, unlike drainHealingExhaustion, so a larger
        // backlog drains over several ticks.
        if (exhaustion > 4.0F) {
            extFood.aldeto$setExhaustionLevel(exhaustion - 4.0F);

            boolean hasHunger = player.m_21023_(MobEffects.f_19612_);

            // While the player has effect f_19612_, yellow SP is never spent.
            if (hasHunger) {
                // 饥饿状态：扣软体力或硬体力，不碰SP
                if (foodData.m_38722_() > 0.0F) {
                    extFood.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
                } else {
                    foodData.m_38705_(Math.max(foodData.m_38702_() - 1, 0));
                }
            } else {
                // 非饥饿状态：优先扣软体力，其次扣软SP(黄色)

                if (foodData.m_38722_() > 0.0F) {
                    // CASE 1: 扣软体力
                    extFood.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
                } else {
                    // CASE 2: 软体力已空 -> 扣黄色SP (软SP)

                    if (data.getSPYellow() > 0) {
                        // 扣除总量的 1/20
                        int spCost = data.getMaxSPYellow() / 20;
                        // The cost is getMaxSPYellow()/20 in integer division, for example a
                        // maximum of 100 costs 5 per chunk.
                        data.setSPYellow(data.getSPYellow() - spCost);
                        data.onAction();
                    } else {
                        // CASE 3: 黄色SP也空了 -> 扣硬体力 (红色SP)
                        foodData.m_38705_(Math.max(foodData.m_38702_() - data.getMaxSPYellow() / 20, 0));
                    }
                }
            }
        }
    }

    private static void handleStarvation(Player player, FoodData foodData, IFoodData extFood) {
        // Damage is checked only while food is 0 or below, and it advances the same timer
        // regeneration uses.
        if (foodData.m_38702_() <= 0) {
            // Timer is stored on the food data wrapper
            int timer = extFood.aldeto$getTickTimer();
            timer++;

            if (timer >= 80) {
                Difficulty difficulty = player.m_9236_().m_46791_();
                // Above 10.0 damage always applies, on HARD always, on NORMAL only above 1.0. Any
                // other case is spared, for example 6.0 on EASY.
                boolean canHurt = player.m_21223_() > 10.0F
                        || difficulty == Difficulty.HARD
                        || player.m_21223_() > 1.0F && difficulty == Difficulty.NORMAL;

                if (canHurt) {
                    player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                }
                // The timer resets whether or not damage was dealt, so the check recurs every 80
                // ticks.
                timer = 0;
            }

            extFood.aldeto$setTickTimer(timer);
        }
    }
}
