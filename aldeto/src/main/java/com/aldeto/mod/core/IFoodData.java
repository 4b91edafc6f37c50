package com.aldeto.mod.core;

import net.minecraft.world.entity.player.Player;

/**
 * Mixin interface to add setter/getter methods to FoodData.
 */
public interface IFoodData {
    /**
     * The aldeto$ prefix keeps these from clashing with other methods on the implementing class.
     */
    void aldeto$setPlayer(Player player);

    Player aldeto$getPlayer();

    int aldeto$getTickTimer();

    void aldeto$setTickTimer(int tickTimer);

    float aldeto$getExhaustionLevel();

    void aldeto$setExhaustionLevel(float exhaustionLevel);

    void aldeto$setSaturationLevel(float saturationLevel);
}
