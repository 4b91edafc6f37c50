package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Per-player data behind SpiderEvolver: evolution, skills, titles, learning counters and the Hero
 * boost. Many counters live in the PData store through getPDataInt/setPDataInt rather than in
 * fields, so resets must use the same keys.
 */
public class PlayerSpiderData implements SpiderEvolver {

    // ===== Special unique player =====
    // On online-mode dedicated servers and in single player, identified by this UUID;
    // on offline-mode dedicated servers, identified by display name.
    public static final UUID YANYAN_THE_SLIME_UUID =
            UUID.fromString("00000000-0000-4000-8000-000000000001");

    /**
     * Every player starts as HUMAN; canEvolveTo returns false if this is ever null.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    private final Map<String, SkillInstance> skills = new HashMap<>();
    /**
     * Holds both permanent and temporary titles, so hasTitle, getTitles and hasAnyRulerTitle all
     * count Possession titles while they last.
     */
    private final Set<String> titles = new HashSet<>();
    /** Temporary titles granted by Possession — also held in {@link #titles} until removed. */
    private final Set<String> temporaryTitles = new HashSet<>();
    // Self Restraint: natural learning progress counter
    private int skillPointsHeldTicks = 0;
    // Grit: survival ticks counter
    private int survivalTicks = 0;
    // ===== S-Rank Bosses =====
    // Entity type IDs treated as S-rank bosses.
    private static final Set<String> S_RANK_BOSS_TYPES = Set.of(
            "aldeto:earth_dragon_araba"
    );

    // ===== Core Player Data =====
    private final Player player;

    // SP (Skill Points), yellow gauge
    private int currentSPYellow;

    // MP (Magic Points)
    private int currentMP;

    // Demon Lord / Hero awakening progress
    private int demonLordPoints = 0;
    private int heroPoints = 0;
    /**
     * Only the Hero conditions read this flag; once set, it stays set until
     * setDefeatedSBossAtLowHealth(false) is called.
     */
    private boolean hasDefeatedSBossAtLowHealth = false;

    // Hero timed combat boost — gains are halved unless true_unique is on; lasts 1200 ticks.
    private int heroBoostHP = 0;
    private int heroBoostMP = 0;
    private int heroBoostSPYellow = 0;
    private int heroBoostSPRed = 0;
    private int heroBoostAttack = 0;
    private int heroBoostDefense = 0;
    private int heroBoostMagic = 0;
    private int heroBoostResistance = 0;
    private int heroBoostSpeed = 0;

    // Overeating — accumulated excess food counter
    private int foodOverEaten = 0;

    // Snatch — loot chest open count
    private int snatchLootChestCount = 0;

    // Forgemanship — unlocked recipe IDs
    private final Set<String> forgemanshipUnlockedRecipes = new LinkedHashSet<>();

    // Natural skill waiting to be granted
    private String pendingNaturalSkill = null;

    /** Subordinate propagation: spread the Dark attribute to owned mobs/players within 100 blocks. */
    private void propagateDarkAttributeToSubordinates(ServerPlayer owner) {
        // Walks every entity in the owner's level and filters by distance, so the cost grows with
        // the level's entity count, not with the range.
        ServerLevel serverLevel = (ServerLevel) owner.m_9236_();
        double range = 100.0;
        for (Entity entity : serverLevel.m_8583_()) {
            // Only a strictly greater value skips, so an entity at exactly 100.0 is still
            // included.
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof GenericAldetoMob aldetoMob) {
                // Mobs only get the flag; unlike players they are not synced and get no message.
                if (aldetoMob.m_21824_() && aldetoMob.m_21830_(owner)) {
                    aldetoMob.setDarkAttribute(true);
                }
            } else if (entity instanceof ServerPlayer subordinate
                    && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setDarkAttribute(true);
                    // Sync after setting the flag so the subordinate's client sees the new
                    // attribute.
                    SpiderCapability.sync(subordinate);
                    MutableComponent darkAttrSep =
                            Component.m_237113_(
                                    "----------------------------------------")
                                    .m_130944_(
                                            ChatFormatting.DARK_GRAY,
                                            ChatFormatting.STRIKETHROUGH);
                    MutableComponent darkAttrMsg =
                            Component.m_237113_("You have obtained the [")
                                    .m_7220_(Component.m_237113_("Dark Attribute")
                                            .m_130940_(ChatFormatting.DARK_RED))
                                    .m_7220_(Component.m_237113_("]!")
                                            .m_130940_(ChatFormatting.WHITE));
                    subordinate.m_213846_(darkAttrSep);
                    subordinate.m_213846_(darkAttrMsg);
                }
            }
        }
    }

    /** Subordinate propagation: spread the Light attribute to owned mobs/players within 100 blocks. */
    private void propagateLightAttributeToSubordinates(ServerPlayer owner) {
        ServerLevel serverLevel = (ServerLevel) owner.m_9236_();
        double range = 100.0;
        // Same pass as the Dark version: the range is inclusive and the owner is skipped.
        for (Entity entity : serverLevel.m_8583_()) {
            if (entity.m_20270_(owner) > range) continue;
            if (entity instanceof GenericAldetoMob aldetoMob) {
                if (aldetoMob.m_21824_() && aldetoMob.m_21830_(owner)) {
                    aldetoMob.setLightAttribute(true);
                }
            } else if (entity instanceof ServerPlayer subordinate
                    && subordinate != owner) {
                PlayerSpiderData subordinateData = SpiderCapability.get(subordinate);
                if (subordinateData != null && subordinateData.isOwnedBy(owner)) {
                    subordinateData.setLightAttribute(true);
                    SpiderCapability.sync(subordinate);
                    MutableComponent lightAttrSep =
                            Component.m_237113_(
                                    "----------------------------------------")
                                    .m_130944_(
                                            ChatFormatting.DARK_GRAY,
                                            ChatFormatting.STRIKETHROUGH);
                    MutableComponent lightAttrMsg =
                            Component.m_237113_("You have obtained the [")
                                    .m_7220_(Component.m_237113_("Light Attribute")
                                            .m_130940_(ChatFormatting.YELLOW))
                                    .m_7220_(Component.m_237113_("]!")
                                            .m_130940_(ChatFormatting.WHITE));
                    subordinate.m_213846_(lightAttrSep);
                    subordinate.m_213846_(lightAttrMsg);
                }
            }
        }
    }

    public boolean canAcquireTitle(String title) {
        return TitleRegistry.canAcquire(this, title);
    }

    /**
     * Grants every registered title the player does not hold yet and currently qualifies for.
     * Demon Lord and Hero are only granted when true_unique is off and no ruler title is held;
     * with true_unique on, unique titles owned by another player are skipped.
     */
    public void checkAcquirableTitles() {
        if (this.player == null) return;
        if (this.player.m_9236_().f_46443_) return;

        // Unique title ownership is only tracked when true_unique is on
        UniqueTitleOwnershipData uniqueTitleData = null;
        // Read once here; while this is false, uniqueTitleData stays null and the ownership check
        // below is skipped.
        boolean uniqueEnabled = this.player.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);

        if (uniqueEnabled) {
            uniqueTitleData = UniqueTitleOwnershipData.get(this.player.m_20194_());
        }

        // Titles are checked in registry order. If Demon Lord is granted first in the same pass,
        // Hero then fails because meetsHeroCondition rejects a Demon Lord holder.
        for (TitleDefinition def : TitleRegistry.getAll()) {
            String titleName = def.getName();
            // Held titles, including temporary ones, are skipped, so a Possession title is never
            // granted again as permanent here.
            if (this.hasTitle(titleName)) continue;

            // ===== Demon Lord =====
            if ("Demon Lord".equals(titleName)) {
                // Demon Lord skips canAcquireTitle and the unique-ownership check. Its gate is
                // true_unique off, the offer conditions, and no ruler title.
                if (!this.player.m_9236_().m_46469_()
                        .m_46207_(ModGameRules.TRUE_UNIQUE)
                        && this.canDemonLordBeOffered()
                        && !this.hasAnyRulerTitle()) {
                    this.addTitle(titleName);
                }
                // Always continue, so Demon Lord never falls through to the generic path, even
                // when not granted.
                continue;
            }
            // ===== Hero =====
            if ("Hero".equals(titleName)) {
                if (!this.player.m_9236_().m_46469_()
                        .m_46207_(ModGameRules.TRUE_UNIQUE)
                        && this.canHeroBeOffered()
                        && !this.hasAnyRulerTitle()) {
                    this.addTitle(titleName);
                }
                continue;
            }

            // Generic titles must pass TitleRegistry before the uniqueness check is applied.
            if (!this.canAcquireTitle(titleName)) continue;

            // True Unique check
            if (uniqueTitleData != null
                    && def.isUnique()
                    && uniqueTitleData.isOwnedByAnother(titleName, this.player.m_20148_())) {
                continue;
            }

            this.addTitle(titleName);
        }
    }

    /**
     * Records one loot-chest opening toward learning the Snatch skill.
     */
    public void awardLootChestOpen() {
        if (player == null || player.m_9236_().f_46443_) return;
        // Counts even when snatch is banned or already known; tryGrantNaturalSkill does the
        // filtering.
        this.snatchLootChestCount++;
        // Queued from the 100th chest on; each later chest re-queues snatch until it is learned.
        tryGrantNaturalSkill("snatch", 100, this.snatchLootChestCount);
    }

    /** Returns the total number of loot chests opened by this player. */
    public int getSnatchLootChestCount() {
        return this.snatchLootChestCount;
    }

    /** Returns the stored Sharp Claw mined-block count. */
    public int getSharpClawBlocksMined() {
        return this.getPDataInt("SharpClawBlocksMined", 0);
    }

    /** Increments the stored Sharp Claw mined-block count by one. */
    public void incrementSharpClawBlocksMined() {
        // Read-modify-write on the stored value; a missing key counts as 0, so the first call
        // stores 1.
        this.setPDataInt("SharpClawBlocksMined", this.getSharpClawBlocksMined() + 1);
    }

    /** Records one Forgemanship craft. */
    public void incrementForgemanshipCraftCount() {
        this.setPDataInt("ForgemanshipCraftCount", this.getPDataInt("ForgemanshipCraftCount", 0) + 1);
    }

    /** Returns the cumulative Forgemanship craft count. */
    public int getForgemanshipCraftCount() {
        return this.getPDataInt("ForgemanshipCraftCount", 0);
    }

    /** Registers an unlocked Forgemanship recipe ID; null or empty IDs are ignored. */
    public void addForgemanshipRecipe(String recipeId) {
        if (recipeId != null && !recipeId.isEmpty()) {
            // The set drops duplicates and keeps unlock order.
            this.forgemanshipUnlockedRecipes.add(recipeId);
        }
    }

    /** Returns true if the player has unlocked the given Forgemanship recipe. */
    public boolean isForgemanshipRecipeUnlocked(String recipeId) {
        return recipeId != null && this.forgemanshipUnlockedRecipes.contains(recipeId);
    }

    /** Returns an unmodifiable view of all unlocked Forgemanship recipe IDs. */
    public Set<String> getForgemanshipRecipes() {
        return Collections.unmodifiableSet(this.forgemanshipUnlockedRecipes);
    }

    // ===== Skill Natural Learning =====

    /**
     * Queues a skill as the pending natural skill if all conditions are met:
     *   - player has not already learned the exact skill
     *   - skill not banned
     *   - no same-line higher-tier skill already acquired
     *   - caller-supplied counter >= threshold
     */
    public void tryGrantNaturalSkill(String skillId, int threshold, int currentCount) {
        // Cheapest rejections come first; the counter check is last, so a skill already learned,
        // banned or outclassed is never queued.
        if (player == null || player.m_9236_().f_46443_) return;
        if (this.hasSkill(skillId)) return;
        if (SkillBanConfig.isSkillBanned(skillId)) return;
        if (hasHigherTierSkill(skillId)) return;
        // The check is >=, so with threshold 100 a count of 100 qualifies and 99 does not.
        if (currentCount < threshold) return;
        // There is a single pending slot: a later qualifying skill replaces one still waiting.
        this.pendingNaturalSkill = skillId;
    }

    /** Greed line (snatch / usurp / greed). */
    private boolean hasGreedLineSkill() {
        return this.hasSkill("snatch")
                || this.hasSkill("usurp")
                || this.hasSkill("greed");
    }

    /**
     * Resets the natural learning progress for a skill, its evolution chain and its
     * lower-tier skills, and clears it as the pending natural skill.
     */
    public void resetNaturalLearningProgress(String skillId) {
        if (skillId == null) return;
        // Clear deferred pending if this is the queued skill
        if (skillId.equals(pendingNaturalSkill)) {
            pendingNaturalSkill = null;
        }
        if (player != null && !player.m_9236_().f_46443_) {
            // Collect all skill IDs that need a progress reset
            Set<String> chainSkills = new LinkedHashSet<>();
            // A LinkedHashSet removes duplicates when the evolution chain and lower tiers overlap.
            chainSkills.add(skillId);
            chainSkills.addAll(SkillManager.getEvolutionChainSkills(skillId));
            chainSkills.addAll(SkillManager.getLowerTierSkills(skillId));

            for (String sid : chainSkills) {
                // IDs without a case have no tracked counter and are left as they are.
                switch (sid) {
                    case "snatch" -> { this.snatchLootChestCount = 0; }
                    case "self_restraint" -> { this.skillPointsHeldTicks = 0; }
                    case "grit" -> { this.survivalTicks = 0; }
                    case "overeating" -> { this.foodOverEaten = 0; }
                    case "sp_recovery_speed" -> { this.setPDataInt("KumoSpRestCycles", 0); }
                    case "mp_lessened_consumption" -> { this.setPDataInt("KumoMpExhaust", 0); }
                    case "sp_lessened_consumption" -> { this.setPDataInt("KumoSpExhaust", 0); }
                    case "mp_recovery_speed" -> { this.setPDataInt("KumoMpRegen", 0); }
                    case "magic_mass" -> { this.setPDataInt("KumoMpConsume", 0); }
                    case "life" -> { this.setPDataInt("KumoHpLost", 0); }
                    case "hit" -> { this.setPDataInt("KumoMeleeAttacks", 0); }
                    case "strength" -> { this.setPDataInt("KumoPhysDmgDealt", 0); }
                    case "solidity" -> { this.setPDataInt("KumoPhysDmgTaken", 0); }
                    case "technique_user" -> { this.setPDataInt("KumoMagicDmgDealt", 0); }
                    case "protection" -> { this.setPDataInt("KumoMagicDmgTaken", 0); }
                    case "hp_auto_recovery" -> { this.setPDataInt("KumoHpHealed", 0); }
                    case "throw" -> { this.setPDataInt("KumoThrowCount", 0); }
                    case "taste_enhancement" -> { this.setPDataInt("KumoRottenFood", 0); }
                    case "swim" -> { this.setPDataInt("KumoSwimDist", 0); }
                    case "swordsmanship" -> { this.setPDataInt("KumoSwordsmanshipDamageDealt", 0); }
                    case "threadsmanship" -> { this.setPDataInt("KumoThreadsmanshipDamageDealt", 0); }
                    case "running" -> { this.setPDataInt("KumoBlocksMoved", 0); }
                    case "persistent" -> { this.setPDataInt("KumoSpRedConsume", 0); }
                    case "instantaneous" -> { this.setPDataInt("KumoSpConsume", 0); }
                    // Resetting demon_lord or hero also clears the awakening points.
                    case "demon_lord" -> { this.demonLordPoints = 0; }
                    case "hero" -> { this.heroPoints = 0; }
                }
            }
            return;
        }
    }

    /**
     * Returns true if the player has already acquired a skill that is a higher-tier
     * evolution of the given skillId.
     */
    private boolean hasHigherTierSkill(String skillId) {
        Optional<Skill> skillOpt = SkillManager.getSkill(skillId);
        // An unknown skill ID has no chain and so never counts as outclassed.
        if (skillOpt.isEmpty()) return false;
        List<String> evolutionChain = skillOpt.get().getEvolutionChain();
        // Any skill from the evolution chain that is already held is enough; the order of the list
        // does not matter.
        for (String higherTierSkill : evolutionChain) {
            if (this.hasSkill(higherTierSkill)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries to acquire the given title.
     * Conditions: title not already held, and {@link #canAcquireTitle(String)} allows it.
     *
     * @param title Title name
     * @return true if acquired successfully
     */
    public boolean tryAcquireTitle(String title) {
        // Same checks as the generic path in checkAcquirableTitles, minus the true_unique
        // ownership check.
        if (this.hasTitle(title)) {
            return false;
        }
        if (!this.canAcquireTitle(title)) {
            return false;
        }
        this.addTitle(title);
        return true;
    }

    /** Removes the given title. */
    @Override
    public void removeTitle(String title) {
        this.titles.remove(title);
    }

    /** Returns true if the player holds the given title. */
    @Override
    public boolean hasTitle(String title) {
        return this.titles.contains(title);
    }

    /** Returns true if the player holds any territory ruler title. */
    public boolean hasAnyRulerTitle() {
        for (String t : this.titles) {
            // A prefix match, so every title starting with "Ruler of" counts, including temporary
            // ones.
            if (t.startsWith("Ruler of")) return true;
        }
        return false;
    }

    /** Returns true if the player holds the Ruler of E44OR title. */
    public boolean hasRulerOfE44OR() {
        return this.titles.contains("Ruler of E44OR");
    }

    /**
     * Checks whether this player is the special unique player.
     *
     * <p>Online-mode dedicated server and integrated server: matched by UUID.
     * <p>Offline-mode dedicated server: matched by display name.
     */
    public boolean isYanYanTheSlime() {
        if (this.player == null) return false;
        // Any server that is not a DedicatedServer, including a null server, falls through to the
        // UUID check.
        MinecraftServer server = this.player.m_20194_();
        if (server instanceof DedicatedServer ds) {
            // Online mode: compare UUID
            if (ds.m_7913_().f_139728_) {
                return YANYAN_THE_SLIME_UUID.equals(this.player.m_20148_());
            }
            // Offline mode: compare display name
            return "SamplePlayer".equals(this.player.m_7755_().getString());
        }
        // Integrated server: compare UUID
        return YANYAN_THE_SLIME_UUID.equals(this.player.m_20148_());
    }

    /** Returns an unmodifiable view of all titles. */
    @Override
    public Set<String> getTitles() {
        return Collections.unmodifiableSet(this.titles);
    }

    /** Returns true if the given temporary title is currently active via Possession. */
    public boolean hasTemporaryTitle(String title) {
        return temporaryTitles.contains(title);
    }

    /**
     * Adds a temporary title (from Possession). Returns false if already present as
     * temporary or already owned.
     */
    public boolean addTemporaryTitle(String title) {
        // A title already held as temporary or permanent is rejected. This keeps every temporary
        // title in titles, and removeTemporaryTitles never strips a permanent title.
        if (temporaryTitles.contains(title)) return false;
        if (titles.contains(title)) return false; // already owned permanently — don't overwrite
        temporaryTitles.add(title);
        titles.add(title);
        return true;
    }

    /** Removes all temporary titles and tells the player which were lost. */
    public void removeTemporaryTitles(ServerPlayer serverPlayer) {
        if (temporaryTitles.isEmpty()) return;
        // Copied before clearing so the message can still list the names.
        List<String> removed = new ArrayList<>(temporaryTitles);
        // Removal must come before clear(), since removeAll uses temporaryTitles as the set to
        // remove.
        titles.removeAll(temporaryTitles);
        temporaryTitles.clear();
        if (!removed.isEmpty()) {
            serverPlayer.m_213846_(Component.m_237113_(
                    "\u00a7c\u00a7o[Possession] Lost temporary titles: \u00a7f"
                    + String.join(", ", removed)).m_130940_(ChatFormatting.ITALIC));
        }
    }

    /** Returns an unmodifiable view of currently active temporary titles. */
    public Set<String> getTemporaryTitles() {
        return Collections.unmodifiableSet(temporaryTitles);
    }

    // ===== Stat System Implementation =====

    /**
     * Retrieves the player's stat value by stat name (case-insensitive).
     * @param statName hp, maxhp, max_hp, mp, maxmp, max_mp, attack, defense, defence, magic, resistance, speed, average
     * @return Current stat value, or 0 if invalid name
     */
    @Override
    public int getStat(String statName) {
        if (statName == null) return 0;
        // Matching is case-insensitive. "hp" and "mp" return the maximums, not the current values.
        return switch (statName.toLowerCase()) {
            case "hp", "maxhp", "max_hp" -> this.getMaxHP();
            case "mp", "maxmp", "max_mp" -> this.getMaxMP();
            case "attack" -> this.getAttack();
            case "defense", "defence" -> this.getDefense();
            case "magic" -> this.getMagic();
            case "resistance" -> this.getResistance();
            case "speed" -> this.getSpeed();
            case "average" -> this.getAverageStats();
            // An unknown name yields 0, so meetsStatRequirement passes for it whenever threshold
            // is 0 or less.
            default -> 0;
        };
    }

    @Override
    public boolean meetsStatRequirement(String statName, int threshold) {
        // Inclusive: a stat equal to the threshold meets it.
        return this.getStat(statName) >= threshold;
    }

    /**
     * Average of the seven stats (max HP, max MP, attack, defense, magic, resistance, speed).
     */
    private int getAverageStats() {
        int total = this.getMaxHP() + this.getMaxMP()
                + this.getAttack() + this.getDefense()
                + this.getMagic() + this.getResistance()
                + this.getSpeed();
        // Integer division truncates: a total of 34999 averages to 4999 and fails the 5000 Demon
        // Lord gate.
        return total / 7;
    }

    // ===== Demon Lord / Hero Awakening System =====

    /**
     * Demon Lord conditions:
     * - Hero title NOT held
     * - average stats at least 5000
     * - has Demon Lord or Great Demon Lord skill
     * - Taboo at level 10 or higher
     */
    public boolean meetsDemonLordCondition() {
        // Mutual exclusion
        if (this.hasTitle("Hero")) return false;

        // Stats gate
        if (this.getAverageStats() < 5000) return false;

        // Skill line presence
        if (!this.hasSkill("demon_lord") && !this.hasSkill("great_demon_lord")) return false;

        SkillInstance taboo = this.getSkillInstance("taboo");
        // Unlike Hero, Demon Lord needs Taboo to be present; without it the result is false.
        if (taboo != null && taboo.getLevel() >= 10) return true;
        return false;
    }

    /**
     * Returns true if the player is eligible to be offered the Demon Lord title.
     */
    public boolean canDemonLordBeOffered() {
        if (this.hasTitle("Demon Lord")) return false;
        return this.meetsDemonLordCondition();
    }

    /**
     * Hero conditions:
     * - Demon Lord title NOT held
     * - human race
     * - Taboo absent or at most level 2
     * - has Hero or Great Hero skill
     * - has defeated an S-class boss at low health
     */
    public boolean meetsHeroCondition() {
        // Mutual exclusion: cannot acquire Hero if already Demon Lord
        if (this.hasTitle("Demon Lord")) return false;

        // Human race only
        if (!this.isHumanRace()) return false;

        // Taboo must be absent or at most level 2
        SkillInstance tabooInst = this.getSkillInstance("taboo");
        // A missing Taboo passes, and levels 0 to 2 pass.
        if (tabooInst != null && tabooInst.getLevel() > 2) return false;

        // Must have Hero or Great Hero skill
        if (!this.hasSkill("hero") && !this.hasSkill("great_hero")) return false;

        // S-class boss defeated at low health
        if (!this.hasDefeatedSBossAtLowHealth) return false;

        return true;
    }

    /**
     * Returns true if the player is eligible to be offered the Hero title.
     */
    public boolean canHeroBeOffered() {
        if (this.hasTitle("Hero")) return false;
        return this.meetsHeroCondition();
    }

    /**
     * Returns true if the player has defeated an S-class boss at low health.
     */
    public boolean hasDefeatedSBossAtLowHealth() {
        return this.hasDefeatedSBossAtLowHealth;
    }

    /**
     * Sets whether the player has defeated an S-class boss at low health.
     */
    public void setDefeatedSBossAtLowHealth(boolean value) {
        this.hasDefeatedSBossAtLowHealth = value;
        this.markDirty();
    }

    /**
     * Returns true if the given entity is one of the S-rank bosses registered in {@link #S_RANK_BOSS_TYPES}.
     */
    public static boolean isSRankBoss(Entity entity) {
        // Matches the full namespaced ID; an entity type with no registry key is never a boss.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && S_RANK_BOSS_TYPES.contains(key.toString());
    }

    /** Returns true if the hero timed combat boost is currently active. */
    public boolean hasHeroCombatBoost() {
        return this.getPDataBool("KumoHeroBoost", false);
    }

    /**
     * Returns the current hero combat boost amounts per stat.
     */
    public int getHeroBoostHP() {return this.heroBoostHP;}
    public int getHeroBoostMP() {return this.heroBoostMP;}
    public int getHeroBoostSPYellow() {return this.heroBoostSPYellow;}
    public int getHeroBoostSPRed() {return this.heroBoostSPRed;}
    public int getHeroBoostAttack() {return this.heroBoostAttack;}
    public int getHeroBoostDefense() {return this.heroBoostDefense;}
    public int getHeroBoostMagic() {return this.heroBoostMagic;}
    public int getHeroBoostResistance() {return this.heroBoostResistance;}
    public int getHeroBoostSpeed() {return this.heroBoostSpeed;}

    // ===== Hero Boost Setters =====
    public void setHeroBoostHP(int v) {this.heroBoostHP = v;}
    public void setHeroBoostMP(int v) {this.heroBoostMP = v;}
    public void setHeroBoostSPYellow(int v) {this.heroBoostSPYellow = v;}
    public void setHeroBoostSPRed(int v) {this.heroBoostSPRed = v;}
    public void setHeroBoostAttack(int v) {this.heroBoostAttack = v;}
    public void setHeroBoostDefense(int v) {this.heroBoostDefense = v;}
    public void setHeroBoostMagic(int v) {this.heroBoostMagic = v;}
    public void setHeroBoostResistance(int v) {this.heroBoostResistance = v;}
    public void setHeroBoostSpeed(int v) {this.heroBoostSpeed = v;}

    /**
     * Activates or refreshes the Hero timed combat boost. Each stored boost becomes the
     * larger of its current value and the given delta (halved unless true_unique is on).
     * The timer is reset to 1200 ticks; a full heal is armed only on a fresh activation.
     */
    public void applyHeroCombatBoost(int dlHP, int dlMP, int dlSPYellow, int dlSPRed,
                                     int dlAttack, int dlDefense, int dlMagic,
                                     int dlResistance, int dlSpeed) {
        boolean isTrueUnique = this.player != null
                && this.player.m_9236_().m_46469_()
                .m_46207_(ModGameRules.TRUE_UNIQUE);
        // With mult 1, only div changes the result: the delta is halved without true_unique and
        // kept whole with it.
        int mult = 1;
        int div = isTrueUnique ? 1 : 2;
        // Keep the larger of the existing boost and the new one.
        this.heroBoostHP = Math.max(this.heroBoostHP, dlHP * mult / div);
        this.heroBoostMP = Math.max(this.heroBoostMP, dlMP * mult / div);
        this.heroBoostSPYellow = Math.max(this.heroBoostSPYellow, dlSPYellow * mult / div);
        this.heroBoostSPRed = Math.max(this.heroBoostSPRed, dlSPRed * mult / div);
        this.heroBoostAttack = Math.max(this.heroBoostAttack, dlAttack * mult / div);
        this.heroBoostDefense = Math.max(this.heroBoostDefense, dlDefense * mult / div);
        this.heroBoostMagic = Math.max(this.heroBoostMagic, dlMagic * mult / div);
        this.heroBoostResistance = Math.max(this.heroBoostResistance, dlResistance * mult / div);
        this.heroBoostSpeed = Math.max(this.heroBoostSpeed, dlSpeed * mult / div);
        // Read before setting the flag; reading after would always give true and never arm the
        // heal.
        boolean wasBoost = this.getPDataBool("KumoHeroBoost", false);
        this.setPDataBool("KumoHeroBoost", true);
        // 60 * 20 = 1200 ticks, 60 seconds at 20 ticks per second. Every refresh resets the timer
        // to the full length.
        this.setPDataInt("KumoHeroTicks", 60 * 20);
        // Arm the full heal only when the boost was not already active.
        if (!wasBoost) {
            // A refresh while the boost is active leaves the heal disarmed, so the full heal
            // happens once per activation.
            this.setPDataBool("KumoHeroHeal", true);
        }
        this.markDirty();
    }

    /**
     * Per-tick counter: decrements the ticks remaining and removes the boost
     * when the timer reaches zero.
     * On the first tick after activation (KumoHeroHeal=true) the player is
     * fully healed and MP and yellow SP are refilled once.
     */
    public void tickHeroCombatBoost() {
        // Nothing happens, not even the heal, unless the boost flag is set.
        if (!this.getPDataBool("KumoHeroBoost", false)) return;
        // Full-heal once on the first tick after activation
        if (this.getPDataBool("KumoHeroHeal", false) && this.player != null) {
            // Cleared before healing so the heal cannot repeat on later ticks. If player is null
            // the flag stays armed.
            this.setPDataBool("KumoHeroHeal", false);
            float healAmount = this.player.m_21233_() - this.player.m_21223_();
            if (healAmount > 0) {
                // Mark the heal as skill-driven while it is applied.
                this.setHealingFromSkill(true);
                this.player.m_5634_(healAmount);
                this.setHealingFromSkill(false);
            }
            // Also restore MP & SP to full so the heal is a complete recovery.
            this.currentMP = this.getMaxMP();
            this.currentSPYellow = this.getMaxSPYellow();
        }
        // A missing timer reads as 0, giving -1, so the boost ends on this tick. From 1200, it
        // ends on the 1200th tick.
        int t = this.getPDataInt("KumoHeroTicks", 0) - 1;
        this.setPDataInt("KumoHeroTicks", t);
        if (t <= 0) {
            // removeHeroCombatBoost also zeroes every stored amount, so the next activation starts
            // from 0 and heals again.
            this.removeHeroCombatBoost();
        }
    }

    /**
     * Ends the Hero timed combat boost: clears its flags and timer and resets
     * all stored boost amounts to zero.
     */
    public void removeHeroCombatBoost() {
        this.setPDataBool("KumoHeroBoost", false);
        this.setPDataInt("KumoHeroTicks", 0);
        this.setPDataBool("KumoHeroHeal", false);
        this.heroBoostHP = 0;
        this.heroBoostMP = 0;
        this.heroBoostSPYellow = 0;
        this.heroBoostSPRed = 0;
        this.heroBoostAttack = 0;
        this.heroBoostDefense = 0;
        this.heroBoostMagic = 0;
        this.heroBoostResistance = 0;
        this.heroBoostSpeed = 0;
        this.markDirty();
    }

    // ===== Helper Methods =====

    /** Checks if the player has any magic-type skill (see {@link #isMagicSkill(String)}). */
    private boolean hasMagicTypeSkill() {
        return this.skills.keySet().stream().anyMatch(this::isMagicSkill);
    }

    /** Checks whether a skill name is considered magic-based. */
    private boolean isMagicSkill(String skillName) {
        if (skillName == null) return false;
        String normalized = skillName.toLowerCase();
        // Any name containing "magic" counts, such as "magic_mass", plus exactly "hades" and
        // "abyss"; the match ignores case.
        return normalized.contains("magic") || normalized.equals("hades") || normalized.equals("abyss");
    }

    /** Checks whether a skill name is considered magic-based (instance). */
    public boolean isMagicSkillFor(String skillName) {
        return isMagicSkill(skillName);
    }

    // ===== Evolution system =====

    @Override
    public boolean canEvolveTo(Evolution target) {
        // A null target or a null current evolution means no evolution is possible.
        if (target == null || currentEvolution == null) return false;
        return currentEvolution.getPossibleEvolutions(this).contains(target);
    }

    @Override
    public void evolve(Evolution target) {
        this.startEvolution(target);
    }

}
