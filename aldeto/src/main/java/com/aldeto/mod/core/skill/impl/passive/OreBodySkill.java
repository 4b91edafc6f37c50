package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * OreBodySkill (鉱石体 / Kousekitai) — passive equipable defense skill.
 *
 * Three-tier evolution chain:
 *   T1  Ore Body          (鉱石体 / "ore_body")        +10 DEF base
 *   T2  Steel Body        (鋼鉄の身体 / "steel_body")   +25 DEF base
 *   T3  Ultra-Steel Body  (超鋼身体 / "ultra_steel_body")  +100 DEF base
 *
 * All three tiers are toggle skills.
 * EXP gain shrinks with level (1/(1+lv*0.1)).
 * At max level, once enough EXP accumulates, the skill evolves to the next tier
 * automatically on the next tick.
 *
 * Defense bonus exposed via getDefenseBonus(tier, level) and getActiveOreBodyDefenseBonus(player).
 */
public class OreBodySkill extends Skill {

    // ─── Tier IDs ──────────────────────────────────────────────────────────────
    public static final String T1_ID = "ore_body";
    /**
     * T2_ID and T3_ID are the keys looked up in the player's skill data and the targets onTick
     * evolves into, so changing either string changes which saved skill is found.
     */
    public static final String T2_ID = "steel_body";
    public static final String T3_ID = "ultra_steel_body";

    // ─── Per-tier base defense bonus (at level 1) ──────────────────────────────
    // Each level adds one more of this base amount.
    // T1: 10 DEF, T2: 25 DEF, T3: 100 DEF
    private static final double T1_BASE_DEF = 10.0;
    /**
     * getDefenseBonus uses each base as its own per-level step, so a tier's bonus is base × level.
     * For example, T2 at lv 4 gives 25 × 4 = 100.
     */
    private static final double T2_BASE_DEF = 25.0;
    private static final double T3_BASE_DEF = 100.0;

    /** Which tier this instance represents (1 = T1, 2 = T2, 3 = T3). */
    private final int tier;

    /** Defense bonus granted at level 1 for this tier. */
    private final double baseDefense;

    /** Additional defense per level beyond level 1. */
    private final double defensePerLevel;

    /** Max level for this tier. */
    private final int maxLevel;

    /**
     * @param tier            1 = Ore Body, 2 = Steel Body, 3 = Ultra-Steel Body
     * @param id              Full skill ID (e.g. "ore_body", "steel_body")
     * @param name            Display name
     * @param baseDefense     Defense at level 1
     * @param defensePerLevel Additional defense per level above 1
     * @param maxLevel        Max level for this tier
     * @param canEvolve       Whether this tier can evolve to the next
     */
    public OreBodySkill(int tier, String id, String name,
                        double baseDefense, double defensePerLevel,
                        int maxLevel, boolean canEvolve) {
        // The texture path is built from the id, so "ore_body" resolves to
        // aldeto:textures/gui/skills/ore_body.png and every tier needs its own image.
        super(id, name,
                new ResourceLocation("aldeto", "textures/gui/skills/" + id + ".png"),
                SkillType.PASSIVE, canEvolve,
                "Passive"); // acquisition method
        this.tier = tier;
        this.baseDefense = baseDefense;
        this.defensePerLevel = defensePerLevel;
        this.maxLevel = maxLevel;
    }

    // ─── Static defense bonus helpers ──────────────────────────────────────────

    /**
     * Defense bonus contributed by the Ore Body family at the given tier/level.
     * Formula: baseDefense + defensePerLevel * (level - 1).
     *
     *   T1 lv 1  →  10,  lv 2 → 20,  ...,  lv 10 → 100
     *   T2 lv 1  →  25,  lv 2 → 50,  ...,  lv 10 → 250
     *   T3 lv 1  → 100,  lv 2 → 200, ...,  lv 10 → 1000
     */
    public static double getDefenseBonus(int tier, int level) {
        double base, perLevel;
        // Any tier other than 2 or 3, including 0 or a negative value, falls through to the T1
        // values.
        switch (tier) {
            case 2: base = T2_BASE_DEF; perLevel = 25.0; break;
            case 3: base = T3_BASE_DEF; perLevel = 100.0; break;
            default: base = T1_BASE_DEF; perLevel = 10.0; break;
        }
        // Levels below 1 are raised to 1, so level 0 still yields the base. There is no upper
        // clamp: T1 at lv 12 gives 120.
        return base + perLevel * (Math.max(1, level) - 1);
    }

    /**
     * Returns the active defense bonus from the highest-tier Ore Body skill
     * that the player currently has enabled.
     * Checks T3 → T2 → T1, returning the first enabled match.
     *
     * @return Defense bonus value, or 0 if no Ore Body skill is active.
     */
    public static int getActiveOreBodyDefenseBonus(Player player) {
        // A null player or missing spider data counts as no active Ore Body, not as an error.
        if (player == null) return 0;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return 0;

        // Check highest tier first
        SkillInstance t3 = data.getSkillInstance(T3_ID);
        // T3 is checked before T2 and T1, so only the highest enabled tier counts. Bonuses never
        // add up even if several tiers are enabled together.
        if (t3 != null && t3.isEnabled()) {
            // The cast truncates, but getDefenseBonus only ever returns whole multiples of 10, 25
            // or 100, so nothing is lost.
            return (int) getDefenseBonus(3, t3.getLevel());
        }

        SkillInstance t2 = data.getSkillInstance(T2_ID);
        if (t2 != null && t2.isEnabled()) {
            return (int) getDefenseBonus(2, t2.getLevel());
        }

        SkillInstance t1 = data.getSkillInstance(T1_ID);
        if (t1 != null && t1.isEnabled()) {
            return (int) getDefenseBonus(1, t1.getLevel());
        }

        return 0;
    }

    /**
     * Returns true if any Ore Body tier is currently enabled.
     */
    public static boolean isAnyOreBodyActive(Player player) {
        // Any enabled tier gives at least 10, so "> 0" means "some tier is enabled". The result is
        // false for a null player or missing data.
        return getActiveOreBodyDefenseBonus(player) > 0;
    }

    // ─── Tick behaviour ────────────────────────────────────────────────────────

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // Each tier looks up its own id, so a T1 object never touches a saved T2 or T3
            // instance.
            SkillInstance instance = data.getSkillInstance(getId());
            if (instance == null || !instance.isEnabled()) return;

            // Server-only logic
            if (player.m_9236_().f_46443_) return;

            // Increment EXP every 20 ticks (1 second) + maintenance MP every second
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Maintenance passive cost: lv MP/sec
                int mpCost = level; // 1 MP/sec at lv1, scale with level
                // If MP runs short, the skill is switched off and the return also skips this
                // tick's EXP gain and evolution check.
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    return;
                }

                // EXP gain shrinks with level
                float baseGain = getBaseGain();
                // 3 / 1.1 ≈ 2.7 gives 2 at lv 1, 3 / 1.5 = 2 at lv 5, and 3 / 2.0 = 1.5 gives 1 at
                // lv 10. The int cast truncates toward zero.
                float levelFactor = 1.0f / (1.0f + level * 0.1f);
                instance.addExperience((int)(baseGain * levelFactor), player);
            }

            // ── Evolution check ─────────────────────────────────────────────
            if (level >= getMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
                // Only T1 and T2 have a next tier. For T3 this stays null and the evolution block
                // does nothing.
                String nextTierId = null;
                if (tier == 1) nextTierId = T2_ID;
                else if (tier == 2) nextTierId = T3_ID;

                // This is skipped when the player already owns the next tier, so an existing T2 or
                // T3 is never replaced by a fresh level-1 copy. The current tier then stays in
                // place.
                if (nextTierId != null && !data.hasSkill(nextTierId)) {
                    String oldSkillId = getId();
                    // This is read before removeSkill, while the old instance is still held. The
                    // earlier return for disabled instances means it is true here.
                    boolean wasEnabled = instance.isEnabled();
                    // The old tier is removed before the new one is added, so the player never
                    // holds both tiers at once.
                    data.removeSkill(oldSkillId);
                    data.addSkill(nextTierId, 1);
                    SkillInstance nextInst = data.getSkillInstance(nextTierId);
                    if (nextInst != null) nextInst.setEnabled(wasEnabled);

                    // Chat notification
                    if (player instanceof ServerPlayer sp) {
                        PlayerEventHandler.removeSkillFromCapability(sp, oldSkillId);

                        // Display names are looked up by id and upper-cased for the chat banner
                        // only.
                        String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase();
                        String newName = SkillManager.getDisplayName(nextTierId).toUpperCase();

                        Component separator = Component.m_237113_("----------------------------------------")
                                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                                .m_130940_(ChatFormatting.GREEN);

                        // The old level shown is the one passed into onTick. The new tier is
                        // always shown as LV. 1, matching addSkill(nextTierId, 1).
                        Component change = Component.m_237113_("SKILL [")
                                .m_7220_(Component.m_237113_(oldName + ": LV. " + level).m_130940_(ChatFormatting.YELLOW))
                                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                                .m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));

                        sp.m_213846_(separator);
                        sp.m_213846_(title);
                        sp.m_213846_(change);
                        sp.m_213846_(separator);

                        // markDirty is reached only for a ServerPlayer, while the skill swap above
                        // happens for any player.
                        SpiderCapability.markDirty(sp);
                    }
                }
            }
        });
    }

    // ─── Skill metadata ────────────────────────────────────────────────────────

    @Override
    public int getCooldown(int level) { return 0; }  // always-on passive, no cooldown

    @Override
    public int getMpCost() { return 0; }  // passive skill, no cast-time MP cost

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() {
        // T1 costs 300.
        // T2 and T3 are evolution-only — cannot be grant-learned.
        return tier == 1 ? 300 : -1;
    }

    @Override
    public int getMaxLevel() { return maxLevel; }

    @Override
    public String getDescription() {
        switch (tier) {
            case 2:
                // Steel Body (T2)
                return "Your skin crystallizes into steel \u2014 not merely hard but truly metallic. " +
                       "The transformation grants protection beyond mere hardness, " +
                       "weaving steel into your very being. " +
                       "Those who perceive matter may glimpse your metallic heart glowing beneath the surface.";
            case 3:
                // Ultra-Steel Body (T3) — ultimate tier
                return "Transcend flesh entirely \u2014 become living steel, " +
                       "a weapon forged from your own determination. " +
                       "Your body becomes a perfect defense, impenetrable and unyielding. " +
                       "At its peak, you stand as an indestructible fortress. " +
                       "Beware: those who see through matter will perceive your crystalline form " +
                       "glowing like a beacon.";
            default:
                // Ore Body (T1)
                return "Infuse your flesh with the essence of ore \u2014 " +
                       "each layer adds iron, copper, tin to your very being. " +
                       "Your skin takes on a mineral quality, deflecting blows " +
                       "that once would have found purchase. " +
                       "Beware those who see through matter: your body reveals its metallic nature to their sight.";
        }
    }

    // ─── EXP parameters ────────────────────────────────────────────────────────
    // Base EXP costs follow the tier progression.
    // T1: 40
    // T2: 60 (when T1 evolves into T2)
    // T3: 80 (when T2 evolves into T3)
    // Growth: 1.3 per level for T1;
    //         T2/T3 use higher growth rates because they're evolution-only
    //         and should require significantly more investment per level.
    // Difficulty: 1.2 base for T1; T2/T3 higher to prevent rushing to max.
    // TypeModifier: 1.1.

    @Override
    public float getBaseExp() {
        switch (tier) {
            case 2: return 60.0f;
            case 3: return 80.0f;  // higher base EXP cost for T3
            default: return 40.0f;
        }
    }

    @Override
    public float getGrowthRate() {
        // T2 and T3 have higher growth rates than T1,
        // ensuring each additional level is much harder to achieve.
        switch (tier) {
            case 2: return 1.35f;
            case 3: return 1.4f;   // steepest growth for T3
            default: return 1.3f;
        }
    }

    @Override
    public float getDifficultyModifier() {
        // Higher tiers are harder — combined with growth rate, this makes
        // raising level very time-consuming.
        switch (tier) {
            case 2: return 1.3f;
            case 3: return 1.4f;   // highest for T3
            default: return 1.2f;
        }
    }

    @Override
    public float getTypeModifier() { return 1.1f; }

    // ─── Evolution chain ───────────────────────────────────────────────────────

    @Override
    public List<String> getEvolutionChain() {
        // T1 (Ore Body) can evolve into T2 (Steel Body)
        // T2 (Steel Body) can evolve into T3 (Ultra-Steel Body)
        // T3 (Ultra-Steel Body) is the final tier — cannot evolve
        switch (tier) {
            case 2:  return List.of(T3_ID);
            case 3:  return List.of();
            // T1 lists both later tiers in order, T2 lists only T3, and T3 lists none. onTick
            // still moves up just one tier per evolution.
            default: return List.of(T2_ID, T3_ID);
        }
    }
}
