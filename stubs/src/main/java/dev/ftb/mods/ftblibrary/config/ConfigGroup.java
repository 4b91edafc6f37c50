// Stand-in for FTB Library's dev.ftb.mods.ftblibrary.config.ConfigGroup: not the real code; only what this project uses, with plain bodies.
package dev.ftb.mods.ftblibrary.config;

public class ConfigGroup {
}
