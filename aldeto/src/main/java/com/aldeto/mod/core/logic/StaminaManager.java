/*
 * Runs the per-tick food and stamina update for players with initialized spider data. Each tick,
 * natural regeneration, exhaustion and starvation run in that order. Regeneration and starvation
 * share one tick timer stored on the food data through IFoodData, so both count on the same
 * counter. Costs are taken from saturation first and then from the capability's excess or base SP
 * pools. The food level serves as the red SP pool, and yellow SP drain is scaled by the
 * evolution's bounding-box size.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;

import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.GameRules;

public class StaminaManager {

    /**
     * Reference area used as the divisor in getSizeRatio, so a body of vanilla player size gives a
     * ratio of 1.
     */
    public static final float VANILLA_PLAYER_AREA = 1.08f; // 0.6 * 1.8

    public static void handleTick(Player player, FoodData foodData) {
        // Food data that doesn't implement IFoodData is skipped, since the timer and exhaustion
        // accessors live on that interface.
        if (!(foodData instanceof IFoodData internal)) return;
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> handleTickWithData(player, foodData, internal, data));
    }

    public static void handleTickWithData(Player player, FoodData foodData, IFoodData internal, PlayerSpiderData data) {
        // Uninitialized spider data skips every step, starvation included.
        if (!data.isInitialized()) return;

        handleNaturalRegeneration(player, foodData, internal, data);
        handleExhaustion(player, foodData, internal, data);
        handleStarvation(player, foodData, internal);
    }

    private static void handleNaturalRegeneration(Player player, FoodData foodData, IFoodData internal, PlayerSpiderData data) {
        if (!player.m_9236_().m_46469_().m_46207_(GameRules.f_46139_)) return;
        // The healing cap is max health minus rotted HP. For example, with a max of 20 and 4
        // rotted, nothing heals at 16 or above.
        if (player.m_21223_() >= (player.m_21233_() - data.getRottedHP())) return;

        int maxSP = data.getMaxSPRed();
        float saturation = foodData.m_38722_();
        int food = foodData.m_38702_();
        int timer = internal.aldeto$getTickTimer();

        // Fast path: needs saturation and food at least equal to the red SP maximum. Every 10
        // ticks it heals min(saturation, 6)/6 and charges that same min as exhaustion, so
        // saturation 3 heals 0.5 and costs 3.
        if (saturation > 0.0F && player.m_36325_() && food >= maxSP) {
            if (++timer >= 10) {
                float healAmount = Math.min(saturation, 6.0F);
                player.m_5634_(healAmount / 6.0F);
                drainHealingExhaustion(foodData, internal, data, healAmount);
                timer = 0;
            }
        } else if (food >= (int)(maxSP * 0.9F) && player.m_36325_()) {
            if (++timer >= 80) {
                player.m_5634_(1.0F);
                drainHealingExhaustion(foodData, internal, data, 6.0F);
                timer = 0;
            }
        }
        // When neither path applies, the timer keeps its count rather than resetting.
        internal.aldeto$setTickTimer(timer);
    }

    private static void drainHealingExhaustion(FoodData foodData, IFoodData internal, PlayerSpiderData data, float amount) {
        float currentExhaustion = internal.aldeto$getExhaustionLevel() + amount;
        // Each whole 4.0 above the threshold removes one unit, from saturation first, then excess
        // red SP, then food. For example, exhaustion 2.5 plus 6 gives 8.5, which takes two units
        // and leaves 0.5; exactly 4.0 takes nothing.
        while (currentExhaustion > 4.0F) {
            currentExhaustion -= 4.0F;
            if (foodData.m_38722_() > 0.0F) {
                internal.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
            } else if (data.getExcessSPRed() > 0) {
                data.addExcessSPRed(-1);
            } else {
                foodData.m_38705_(Math.max(foodData.m_38702_() - 1, 0));
            }
        }
        internal.aldeto$setExhaustionLevel(currentExhaustion);
    }

    public static float getSizeRatio(PlayerSpiderData data) {
        EntityDimensions dims = BoundBoxRegistry.getAABBForEvolution(data.getCurrentEvolution());
        // The product of the two dimension fields is divided by 1.08. Fields of 1.2 and 1.8 give
        // 2.16, a ratio of 2.0, and the result is floored at 0.1.
        float area = dims.f_20377_ * dims.f_20378_;
        // Floor the ratio at 0.1
        return Math.max(0.1f, area / VANILLA_PLAYER_AREA);
    }

    private static void handleExhaustion(Player player, FoodData foodData, IFoodData internal, PlayerSpiderData data) {
        float exhaustion = internal.aldeto$getExhaustionLevel();
        // Only one 4.0 chunk is spent per tick, so a large backlog of exhaustion drains over
        // several ticks.
        if (exhaustion > 4.0F) {
            internal.aldeto$setExhaustionLevel(exhaustion - 4.0F);

            boolean hasHunger = player.m_21023_(MobEffects.f_19612_);

            // With hasHunger the cost is always one unit and never touches yellow SP.
            if (hasHunger) {
                if (foodData.m_38722_() > 0.0F) {
                    internal.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
                } else if (data.getExcessSPRed() > 0) {
                    data.addExcessSPRed(-1);
                } else {
                    foodData.m_38705_(Math.max(foodData.m_38702_() - 1, 0));
                }
            } else {
                // Spend Excess SP before Stamina
                if (foodData.m_38722_() > 0.0F) {
                    internal.aldeto$setSaturationLevel(Math.max(foodData.m_38722_() - 1.0F, 0.0F));
                } else if (data.getExcessSPYellow() > 0 || data.getSPYellow() > 0) {
                    // The ratio is truncated, with a minimum of 1. A ratio of 2.0 drains 2, while
                    // 1.9 and 0.5 both drain 1.
                    int yellowDrain = Math.max(1, (int)getSizeRatio(data));
                    if (data.getExcessSPYellow() > 0) {
                        // drainExcessSPYellow returns how much it actually took, and only the
                        // remainder comes out of base yellow SP, which is clamped at 0.
                        int fromExcess = data.drainExcessSPYellow(yellowDrain);
                        yellowDrain -= fromExcess;
                    }
                    if (yellowDrain > 0) {
                        data.setSPYellow(Math.max(0, data.getSPYellow() - yellowDrain));
                    }
                    data.onAction();
                } else {
                    // Once saturation and all yellow SP are gone, the same size-scaled amount
                    // comes from excess red SP and then from food.
                    int redDrain = Math.max(1, (int)getSizeRatio(data));
                    if (data.getExcessSPRed() > 0) {
                        int fromExcess = Math.min(data.getExcessSPRed(), redDrain);
                        data.addExcessSPRed(-fromExcess);
                        redDrain -= fromExcess;
                    }
                    if (redDrain > 0) {
                        foodData.m_38705_(Math.max(foodData.m_38702_() - redDrain, 0));
                    }
                }
            }
        }
    }

    private static void handleStarvation(Player player, FoodData foodData, IFoodData internal) {
        if (foodData.m_38702_() <= 0) {
            int timer = internal.aldeto$getTickTimer();
            // This counter is the same one regeneration uses, so it keeps any count left over from
            // healing.
            if (++timer >= 80) {
                Difficulty difficulty = player.m_9236_().m_46791_();
                // Damage is dealt above 10 health, on any health on HARD, or above 1 health on
                // NORMAL. For example, 5 health on NORMAL takes 1 damage, while 1 health on NORMAL
                // or 8 on another difficulty takes none.
                boolean canHurt = player.m_21223_() > 10.0F || difficulty == Difficulty.HARD || (player.m_21223_() > 1.0F && difficulty == Difficulty.NORMAL);
                if (canHurt) {
                    player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                }
                timer = 0;
            }
            internal.aldeto$setTickTimer(timer);
        }
    }
}
