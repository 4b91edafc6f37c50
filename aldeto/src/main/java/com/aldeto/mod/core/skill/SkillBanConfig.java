/*
 * Keeps two server-side skill lists in one Forge config spec: skills banned server-wide and skills
 * that can be given as reincarnation bonuses. The static block builds the spec, and init registers
 * it and subscribes this class to the mod bus. The Loading and Reloading handlers then keep the
 * live ModConfig, so that banSkill and unbanSkill can write their changes to disk. Every lookup
 * and edit compares ids after lowercasing them and turning spaces and hyphens into underscores.
 */
package com.aldeto.mod.core.skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Server-wide skill ban configuration.
 * Config file: aldeto_skills.toml (server config)
 */
public class SkillBanConfig {

    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> BANNED_SKILLS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> REINCARNATION_SKILLS;
    public static final ForgeConfigSpec SERVER_SPEC;

    /**
     * Stays null until a Loading event for SERVER_SPEC arrives; until then save() writes nothing,
     * though the in-memory value still changes.
     */
    private static ModConfig serverConfig;

    /**
     * Default of the reincarnation list, used when the config file is first written. Add-ons put
     * their own skills in through addDefaultReincarnationSkill before that.
     */
    private static final List<String> DEFAULT_REINCARNATION_SKILLS = new ArrayList<>(Arrays.asList(
            "skanda",
            "weapon_creation",
            "emperor",
            "student_roster"
    ));

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Skill ban settings — server-wide skill restrictions");
        builder.push("banned_skills");
        // The validator accepts only String elements, and the empty default means nothing is
        // banned until an admin adds entries.
        BANNED_SKILLS = builder.comment(
                "List of skill IDs that are banned server-wide.",
                "Banned skills cannot be learned naturally, bought with SP, or acquired via items.",
                "Admin commands like /aldeto skill add bypass this restriction.",
                "Skill IDs are lowercase, using underscores instead of spaces (e.g. 'magic_mass')."
        ).defineList("banned_skills", () -> Collections.emptyList(), o -> o instanceof String);
        builder.pop();

        builder.push("reincarnation_skills");
        // The supplier builds a fresh copy, so the config default never aliases the mutable
        // DEFAULT_REINCARNATION_SKILLS list.
        REINCARNATION_SKILLS = builder.comment(
                "List of skill IDs that can be granted as reincarnation bonuses.",
                "One random skill from this list is given when a player reincarnates.",
                "Unique skills and 'vampire' are excluded by default because they are too powerful or handled specially.",
                "Skill IDs are lowercase, using underscores instead of spaces (e.g. 'magic_mass')."
        ).defineList("reincarnation_skills", () -> new ArrayList<>(DEFAULT_REINCARNATION_SKILLS), o -> o instanceof String);
        builder.pop();

        SERVER_SPEC = builder.build();
    }

    /**
     * Without both calls, onConfigLoad and onConfigReload never run and serverConfig stays null.
     */
    public static void init() {
        // Register the server config
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, SERVER_SPEC, "aldeto_skills.toml");

        // Track config loading via the mod event bus, where Forge posts the config events
        FMLJavaModLoadingContext.get().getModEventBus().register(SkillBanConfig.class);
    }

    @SubscribeEvent
    public static void onConfigLoad(ModConfigEvent.Loading event) {
        // The mod bus posts these events for every config the mod owns, so only the event for this
        // spec is kept.
        if (event.getConfig().getSpec() == SERVER_SPEC) {
            serverConfig = event.getConfig();
        }
    }

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SERVER_SPEC) {
            serverConfig = event.getConfig();
        }
    }

    // ── Public API ──────────────────────────────────────────

    public static boolean isSkillBanned(String skillId) {
        if (skillId == null || skillId.isEmpty()) return false;
        // Both sides are normalized the same way, so "Magic-Mass" and a stored "magic mass" both
        // become "magic_mass" and match.
        String normalized = skillId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        List<? extends String> banned = BANNED_SKILLS.get();
        if (banned == null) return false;
        for (String s : banned) {
            if (s != null && s.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_').equals(normalized)) return true;
        }
        return false;
    }

    public static void banSkill(String skillId) {
        if (skillId == null || skillId.isEmpty()) return;
        String normalized = skillId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // Works on a copy so the list passed to set is new and mutable rather than the stored
        // value edited in place.
        List<String> banned = new ArrayList<>(BANNED_SKILLS.get());
        for (String s : banned) {
            if (s != null && s.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_').equals(normalized)) return;
        }
        // The normalized form is stored, so a later ban of "Magic Mass" is caught by the loop
        // above as a duplicate.
        banned.add(normalized);
        BANNED_SKILLS.set(banned);
        save();
    }

    public static void unbanSkill(String skillId) {
        if (skillId == null || skillId.isEmpty()) return;
        String normalized = skillId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        List<String> banned = new ArrayList<>(BANNED_SKILLS.get());
        // Removes every entry that normalizes to the same id, so "Magic Mass" and "magic-mass" are
        // both dropped at once.
        banned.removeIf(s -> s != null && s.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_').equals(normalized));
        BANNED_SKILLS.set(banned);
        save();
    }

    public static List<String> getBannedSkills() {
        List<? extends String> banned = BANNED_SKILLS.get();
        // Returns a copy, so callers that edit the result do not change the config value.
        return banned != null ? new ArrayList<>(banned) : new ArrayList<>();
    }

    /** Adds a skill id to the default reincarnation list (ids already there are not added twice). */
    public static void addDefaultReincarnationSkill(String skillId) {
        // contains compares exact strings, so "Skanda" would be added next to the existing
        // "skanda".
        if (skillId != null && !DEFAULT_REINCARNATION_SKILLS.contains(skillId)) {
            DEFAULT_REINCARNATION_SKILLS.add(skillId);
        }
    }

    public static List<String> getReincarnationSkills() {
        List<? extends String> skills = REINCARNATION_SKILLS.get();
        if (skills == null) return new ArrayList<>();

        List<String> filtered = new ArrayList<>();
        for (String s : skills) {
            if (s == null) continue;
            String normalized = s.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            // Filtering happens on every read, so "Vampire" or a unique skill listed in the file
            // is still skipped; the kept entries are returned in normalized form.
            if ("vampire".equals(normalized) || SkillManager.isUniqueSkill(normalized)) continue;
            filtered.add(normalized);
        }
        return filtered;
    }

    private static void save() {
        if (serverConfig != null) {
            serverConfig.save();
        }
    }
}
