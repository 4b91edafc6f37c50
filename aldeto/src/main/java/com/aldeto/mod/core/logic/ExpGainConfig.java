/*
 * Defines a server-side Forge config with one multiplier for experience gain, stored in
 * "aldeto_exp.toml". The static block builds the spec once when the class loads, init registers it
 * with the mod loading context, and getExpMultiplier reads the current value. The value is limited
 * to 0.0 to 100.0 and defaults to 1.0.
 */
package com.aldeto.mod.core.logic;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class ExpGainConfig {
    public static final ForgeConfigSpec SERVER_SPEC;

    public static final ForgeConfigSpec.DoubleValue EXP_GAIN_MULTIPLIER;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Experience gain settings — server-wide EXP rate adjustment");
        builder.push("exp_gain");

        EXP_GAIN_MULTIPLIER = builder.comment(
                        "Global EXP gain multiplier.",
                        "1.0 = normal rate, 2.0 = double EXP, 0.5 = half EXP.",
                        "Affects both player and mob leveling EXP from all sources."
                )
                .defineInRange("exp_gain_multiplier", 1.0, 0.0, 100.0);

        builder.pop();
        SERVER_SPEC = builder.build();
    }

    /**
     * Registers the spec as a SERVER config, so its values are loaded for each server.
     */
    public static void init() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.SERVER, SERVER_SPEC, "aldeto_exp.toml");
    }

    /**
     * 0.0 is within the allowed range, so callers that multiply by this value will get zero
     * experience at that setting.
     */
    public static double getExpMultiplier() {
        return EXP_GAIN_MULTIPLIER.get();
    }
}
