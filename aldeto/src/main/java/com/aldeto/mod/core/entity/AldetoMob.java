package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.skillai.MobSkillConfig;
import com.aldeto.mod.core.entity.skillai.MobSkillLoader;
import com.aldeto.mod.core.entity.skillai.SkillConfig;
import com.aldeto.mod.core.logic.effect.FearStatCalculator;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Interface per mob custom con sistema evolutivo e statistiche personalizzate.
 *
 * <p>Implementare in ogni entità mob del mod per avere:
 * <ul>
 *   <li>Evoluzione ID (solenic, elfary, trolly, etc.)</li>
 *   <li>Statistiche personalizzate (HP, MP, SP, Attack, Defense, Magic, Resistance, Speed)</li>
 *   <li>Abilità con livelli</li>
 *   <li>Sistema EXP personalizzabile</li>
 * </ul>
 */
public interface AldetoMob {

    // ========================================================================
    // EVOLUTION & RACE
    // ========================================================================

    /**
     * Livello del mob.
     */
    int getMobLevel();

    /**
     * ID dell'evoluzione del mob (es. "solenic", "elfary", "trolly").
     * Usato anche per caricare la configurazione delle skill.
     */
    String getMobEvolutionId();

    /**
     * ID della razza del mob (es. "beasts", "dragon", "fairy", "human").
     */
    String getMobRaceId();

    // ========================================================================
    // MOB STATS (9 stat base)
    // ========================================================================

    /** HP base */
    int getRawHP();

    /** MP base */
    int getRawMP();

    /** SP gialla base */
    int getRawSPYellow();

    /** SP rossa base */
    int getRawSPRed();

    /** Attacco base */
    int getRawAttack();

    /** Difesa base */
    int getRawDefense();

    /** Magia base */
    int getRawMagic();

    /** Resistenza magica base */
    int getRawResistance();

    /** Velocità base */
    int getRawSpeed();

    /**
     * Setter HP base.
     */
    default void setRawHP(int hp) {}

    /**
     * Setter MP base.
     */
    default void setRawMP(int mp) {}

    /**
     * Setter SP gialla base.
     */
    default void setRawSPYellow(int sp) {}

    /**
     * Setter SP rossa base.
     */
    default void setRawSPRed(int sp) {}

    /**
     * Setter Attacco base.
     */
    default void setRawAttack(int attack) {}

    /**
     * Setter Difesa base.
     */
    default void setRawDefense(int defense) {}

    /**
     * Setter Magia base.
     */
    default void setRawMagic(int magic) {}

    /**
     * Setter Resistenza magica base.
     */
    default void setRawResistance(int resistance) {}

    /**
     * Setter Velocità base.
     */
    default void setRawSpeed(int speed) {}

    /**
     * Setter ID evoluzione.
     */
    default void setEvolutionId(String evolutionId) {}

    /**
     * Setter ID razza.
     */
    default void setRaceId(String raceId) {}

    // ========================================================================
    // MAGIC WARFARE - +10 per livello ad attacco, difesa, magia, resistenza e velocita'
    // ========================================================================

    /**
     * Indica se Magic Warfare e' attivo.
     * Default: false.
     */
    default boolean isMagicWarfareActive() { return false; }

    /**
     * Setter per Magic Warfare.
     */
    default void setMagicWarfareActive(boolean active) {}

    /**
     * Bonus di Magic Warfare: +10 per livello della skill, 0 se non attivo.
     */
    default int getMagicWarfareStatBonus() {
        // Magic Warfare needs both the active flag and a positive "magic_warfare" level. Level 3
        // gives +30, which getStatAttack, getStatDefense, getStatMagic, getStatResistance and
        // getStatSpeed each add once.
        if (!isMagicWarfareActive()) return 0;
        // Like most skill lookups in this interface, this assumes getMobSkills() never returns
        // null; getOrDefault on a null map throws.
        Map<String, Integer> skills = this.getMobSkills();
        int level = skills.getOrDefault("magic_warfare", 0);
        return level * 10;
    }

    /**
     * Indica se Flame Wrap e' attivo. Default: false.
     */
    default boolean isFlameWrapActive() { return false; }

    /**
     * Setter per Flame Wrap.
     */
    default void setFlameWrapActive(boolean active) {}

    /**
     * Bonus attacco da Flame Wrap.
     * 1.2% dell'attacco base per livello skill fire_wyrm, massimo 120.
     */
    default int getFlameWrapAttackBonus() {
        if (!isFlameWrapActive()) return 0;
        Map<String, Integer> skills = this.getMobSkills();
        int level = skills.getOrDefault("fire_wyrm", 0);
        // The bonus uses raw attack only, not capacity or other bonuses. raw attack 500 at
        // fire_wyrm 10: 500*10*1.2/100 = 60. At level 30 the result would be 180, so the cap of
        // 120 applies. The int product raw*level is computed before the float multiply, and the
        // cast truncates.
        return Math.min(120, (int) (getRawAttack() * level * 1.2f / 100.0f));
    }

    /**
     * Bonus difesa da Flame Wrap.
     * 0.8% della difesa base per livello skill fire_wyrm, massimo 80.
     */
    default int getFlameWrapDefenseBonus() {
        if (!isFlameWrapActive()) return 0;
        Map<String, Integer> skills = this.getMobSkills();
        int level = skills.getOrDefault("fire_wyrm", 0);
        // Same shape as the attack bonus, using raw defense. 500 defense at level 10 gives
        // 500*10*0.8/100 = 40. The cap of 80 takes over from level 20 at that defense.
        return Math.min(80, (int) (getRawDefense() * level * 0.8f / 100.0f));
    }

    // ========================================================================
    // EARTH DRAGON — Sand Breath mode
    // ========================================================================

    /**
     * Modalita' Earth (sand breath) del drago. Default true.
     */
    default boolean isEarthDragonModeActive() { return true; }

    /** Setter per la modalita' Earth alternativa del drago. */
    default void setEarthDragonModeActive(boolean active) {}

    /** Reset animazione Sand Breath. */
    default void resetSandBreathAnimation() {}

    /** Triggera l'animazione di attacco. */
    default void triggerAttackAnimation(String animName, int slot) {}

    // ========================================================================
    // EFFECTIVE STATS (base + bonus, con hero boost, fear e glitch dove applicabili)
    // ========================================================================

    /**
     * HP effettivi (base + capacity correction bonus + demon lord/hero + hero boost).
     */
    default int getStatHP() {
        // HP gets no fear and no glitch scaling. Only the flat sum and the hero-boost floor apply.
        int base = getRawHP() + getHpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        return applyHPBoost(base);
    }

    /**
     * MP effettivi (base + capacity correction bonus + demon lord/hero + hero boost + glitch).
     */
    default int getStatMP() {
        // MP skips fear but is glitch-scaled. The glitch step runs after the hero-boost floor, so
        // a glitch can push the value below the boosted floor.
        int base = getRawMP() + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        base = applyMPBoost(base);
        // getModifier must return float. The result of Math.round goes into an int with no cast,
        // and only the float overload returns int. Example: 101 * 0.75 = 75.75, which rounds to
        // 76.
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * SP gialla effettive (base + capacity correction bonus + demon lord/hero + hero boost + glitch).
     */
    default int getStatSPYellow() {
        int base = getRawSPYellow() + getSpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        base = applySPYellowBoost(base);
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * SP rossa effettive (base + capacity correction bonus + demon lord/hero + hero boost).
     */
    default int getStatSPRed() {
        // Red SP, like HP, takes no fear and no glitch.
        return applySPRedBoost(getRawSPRed() + getSpRedCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus());
    }

    /**
     * Attacco effettivo (base + capacity correction + Magic Warfare + Flame Wrap + fear + glitch).
     */
    default int getStatAttack() {
        // Order matters. Flat bonuses are summed first, then fear scales that sum, then the hero
        // boost acts as a floor, then the glitch multiplier applies last. Swapping fear and the
        // floor would let fear cut into a hero boost.
        int raw = getRawAttack() + getAttackCapacityBonus() + getMagicWarfareStatBonus() + getFlameWrapAttackBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int base = applyAttackBoost(FearStatCalculator.applyFearToStat(this.asEntity(), raw));
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Difesa effettiva (base + capacity bonus + OreBody + ShellArmor + dragonScales + wyrmBarrier + Magic Warfare flat + FlameWrap flat + fear + glitch).
     */
    default int getStatDefense() {
        // Dragon scales and wyrm barrier appear here and also in getStatResistance, so one skill
        // raises both stats.
        int raw = getRawDefense() + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus() + getMagicWarfareStatBonus() + getFlameWrapDefenseBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int base = applyDefenseBoost(FearStatCalculator.applyFearToStat(this.asEntity(), raw));
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Magia effettiva (base + capacity bonus + Magic Warfare flat + fear + glitch).
     */
    default int getStatMagic() {
        int raw = getRawMagic() + getMagicCapacityBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int base = applyMagicBoost(FearStatCalculator.applyFearToStat(this.asEntity(), raw));
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Resistenza magica effettiva (base + capacity bonus + dragonScales + wyrmBarrier + Magic Warfare flat + fear + glitch).
     */
    default int getStatResistance() {
        // Flame Wrap has no resistance part; only the attack and defense getters add it.
        int raw = getRawResistance() + getResistanceCapacityBonus() + getDragonScalesBonus() + getWyrmBarrierBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int base = applyResistanceBoost(FearStatCalculator.applyFearToStat(this.asEntity(), raw));
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    /**
     * Velocita' effettiva (base + capacity bonus + Magic Warfare flat + fear + glitch).
     */
    default int getStatSpeed() {
        // Speed adds the running, acceleration and skanda sum from getSpeedCapacityBonus, not a
        // priority pick like the other capacity bonuses.
        int raw = getRawSpeed() + getSpeedCapacityBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus();
        int base = applySpeedBoost(FearStatCalculator.applyFearToStat(this.asEntity(), raw));
        if (com.aldeto.mod.core.logic.StatGlitchManager.isGlitched(asEntity())) {
            base = Math.round(base * com.aldeto.mod.core.logic.StatGlitchManager.getModifier(asEntity()));
        }
        return base;
    }

    // ========================================================================
    // MAX EFFECTIVE STATS (senza fear/glitch/hero boost)
    // ========================================================================

    default int getMaxStatHP()         { return getRawHP() + getHpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    /**
     * These maxima are the flat sums before fear, the hero-boost floor and glitch, so they can be
     * lower than the current effective stat while a boost is active.
     */
    default int getMaxStatMP()         { return getRawMP() + getMpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatSPYellow()   { return getRawSPYellow() + getSpCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatSPRed()      { return getRawSPRed() + getSpRedCapacityBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    /**
     * Only the attack and defense maxima include the Flame Wrap terms. The Magic Warfare bonus is
     * included in the attack, defense, magic, resistance and speed maxima, as in the effective
     * getters.
     */
    default int getMaxStatAttack()     { return getRawAttack() + getAttackCapacityBonus() + getMagicWarfareStatBonus() + getFlameWrapAttackBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatDefense()    { return getRawDefense() + getDefenseCapacityBonus() + getOreBodyDefenseBonus() + getShellArmorBonus() + getDragonScalesBonus() + getWyrmBarrierBonus() + getMagicWarfareStatBonus() + getFlameWrapDefenseBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatMagic()      { return getRawMagic() + getMagicCapacityBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatResistance() { return getRawResistance() + getResistanceCapacityBonus() + getDragonScalesBonus() + getWyrmBarrierBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }
    default int getMaxStatSpeed()      { return getRawSpeed() + getSpeedCapacityBonus() + getMagicWarfareStatBonus() + getDemonLordStatBonus() + getHeroStatBonus(); }

    // ========================================================================
    // SKILLS - livelli abilita'
    // ========================================================================

    /**
     * Ritorna la mappa completa di skill → livello del mob.
     */
    Map<String, Integer> getMobSkills();

    // ========================================================================
    // ANTI-DETECTION SKILL LEVELS
    // ========================================================================

    /**
     * Livello camuffamento estratto da getMobSkills(). 0 = non attivo.
     */
    default int getCamouflageLevel() {
        // Returns 0 when the skill is absent; the map itself must be non-null.
        return getMobSkills().getOrDefault("camouflage", 0);
    }

    /**
     * Livello occultamento estratto da getMobSkills(). 0 = non attivo.
     */
    default int getConcealmentLevel() {
        return getMobSkills().getOrDefault("concealment", 0);
    }

    // ========================================================================
    // UNDYING BODY
    // ========================================================================

    /**
     * Giorno (tick/24000) dell'ultimo utilizzo di Undying Body.
     * -1 = mai usato.
     */
    default int getUndyingBodyLastUseDay() {
        return -1;
    }

    /** Setter per Undying Body last-use day. */
    default void setUndyingBodyLastUseDay(int day) { }

    /**
     * Verifica se Undying Body può attivarsi a sopravvivenza questo giorno:
     * true se non e' gia' stato usato nel giorno corrente.
     */
    default boolean canUseUndyingBodySurvival(int currentTick) {
        // One game day is 24000 ticks, so tick 50000 falls on day 2. With the default last-use day
        // of -1 this is always true for non-negative ticks.
        int currentDay = currentTick / 24000;
        return getUndyingBodyLastUseDay() != currentDay;
    }

    // ========================================================================
    // DEMON LORD / HERO STAT BONUS
    // ========================================================================

    /**
     * +1000 per livello di great_demon_lord, altrimenti +100 per livello di demon_lord.
     * Returns 0 se non ha nessuna variante.
     */
    default int getDemonLordStatBonus() {
        // The great variant wins outright. great_demon_lord 2 gives 2000 whatever the demon_lord
        // level is, and demon_lord 3 alone gives 300. This bonus is added to every one of the nine
        // stats.
        Integer greatLv = getMobSkills().get("great_demon_lord");
        if (greatLv != null && greatLv > 0) return greatLv * 1000;
        Integer lv = getMobSkills().get("demon_lord");
        if (lv != null && lv > 0) return lv * 100;
        return 0;
    }

    /**
     * +1000 per livello di great_hero, altrimenti +100 per livello di hero.
     * Returns 0 se non ha nessuna variante.
     */
    default int getHeroStatBonus() {
        // Same precedence as getDemonLordStatBonus, and the two bonuses stack. A mob with both
        // demon_lord 1 and hero 1 gets +200 on each stat.
        Integer greatLv = getMobSkills().get("great_hero");
        if (greatLv != null && greatLv > 0) return greatLv * 1000;
        Integer lv = getMobSkills().get("hero");
        if (lv != null && lv > 0) return lv * 100;
        return 0;
    }

    // ========================================================================
    // COOLDOWNS
    // ========================================================================

    /**
     * Mappa skillId → tick rimanenti del cooldown.
     * Default: null.
     */
    default Map<String, Integer> getSkillCooldowns() { return null; }

    /**
     * Aggiunge o aggiorna una skill nei mob data di questa entità.
     *
     * @param skillId identificativo skill
     * @param level   livello skill
     */
    void setMobSkill(String skillId, int level);
    /** Rimuove una skill dai mob data. */
    void removeMobSkill(String skillId);

    // ========================================================================
    // MOB RESOURCES - MP e SP del mob (runtime state)
    // ========================================================================

    /**
     * MP correnti del mob.
     */
    int getCurrentMP();

    /**
     * SP gialla correnti del mob.
     */
    int getCurrentSPYellow();

    /**
     * SP rossa correnti del mob.
     */
    int getCurrentSPRed();

    /**
     * Setter MP.
     */
    void setMobMP(int amount);

    /**
     * Setter SP gialla.
     */
    void setMobSPYellow(int amount);

    /**
     * Setter SP rossa.
     */
    default void setMobSPRed(int amount) {}

    /**
     * Consuma MP del mob. Se il mob non ha abbastanza MP, ritorna false.
     *
     * @param amount quantità di MP da consumare
     * @return true se il consumo è riuscito, false se non ci sono abbastanza MP
     */
    boolean consumeMobMP(int amount);

    /**
     * Consuma SP gialla del mob. Se il mob non ha abbastanza SP, ritorna false.
     *
     * @param amount quantità di SP da consumare
     * @return true se il consumo è riuscito, false se non ci sono abbastanza SP
     */
    boolean consumeMobSP(int amount);

    // ========================================================================
    // EXCESS STATS
    // ========================================================================

    /** Ritorna l'excess HP accumulato (default 0). */
    default int getExcessHP() { return 0; }

    /** Setter assoluto excess HP. */
    default void setExcessHP(int amount) { }

    /** Aggiunge amount a excessHP. */
    default void addExcessHP(int amount) { }

    /** Ritorna l'excess MP accumulato (default 0). */
    default int getExcessMP() { return 0; }
    default void setExcessMP(int amount) { }
    default void addExcessMP(int amount) { }

    /** Ritorna l'excess SP gialla accumulato (default 0). */
    default int getExcessSPYellow() { return 0; }
    default void setExcessSPYellow(int amount) { }
    default void addExcessSPYellow(int amount) { }

    /** Ritorna l'excess SP rossa accumulato (default 0). */
    default int getExcessSPRed() { return 0; }
    default void setExcessSPRed(int amount) { }
    default void addExcessSPRed(int amount) { }

    // ========================================================================
    // EXPERIENCE & LEVELING
    // ========================================================================

    /**
     * EXP correnti del mob.
     */
    int getMobExperience();

    /**
     * EXP richiesta per livellare il prossimo livello.
     */
    int getMobRequiredExp();

    /**
     * Aggiunge EXP al mob.
     *
     * @param amount quantità di EXP da aggiungere
     */
    void addMobExperience(int amount);

    // ========================================================================
    // MP REGEN ACCUMULATOR & TICKS
    // ========================================================================

    /**
     * Accumulatore di frazioni MP.
     */
    float getMpRegenAccumulator();

    /** Aggiunge alla frazione accumulatore. */
    void addMpRegenAccumulator(float amount);

    /** Sottrae dalla frazione accumulatore. */
    void drainMpRegenAccumulator(int amount);

    /**
     * Contatore tick dall'ultima azione del mob.
     */
    int getTicksSinceLastAction();

    /**
     * Incrementa il contatore di idle.
     */
    void incrementTicksSinceLastAction();

    /**
     * Resetta il contatore tick.
     */
    void resetTicksSinceLastAction();

    // ========================================================================
    // HERO — FIGHTING SPIRIT STATE
    // ========================================================================

    /** True se il mob è stato ridotto a 1 HP dalla skill Hero. */
    default boolean isReducedTo1HPByHero() { return false; }

    /** Setter per la flag di riduzione a 1 HP. */
    default void setReducedTo1HPByHero(boolean value) { }

    // ========================================================================
    // MOB TITLES
    // ========================================================================

    /**
     * Titoli attivi del mob.
     */
    Set<String> getMobTitles();

    // ========================================================================
    // MOB SKILL POINTS
    // ========================================================================

    /**
     * Skill points disponibili per il mob.
     */
    int getMobSkillPoints();

    /**
     * Setter skill points.
     */
    void setMobSkillPoints(int points);

    // ========================================================================
    // SKILL CONFIG LOADING
    // ========================================================================

    /**
     * Carica e applica le skill base del mob dalla configurazione
     * associata al suo ID evoluzione.
     * 
     * @return MobSkillConfig caricato, o null se non trovato
     */
    default MobSkillConfig loadMobSkillsFromConfig() {
        // A null config leaves the skill map untouched. Otherwise only the listed skills are set,
        // each overwriting any existing level for that id. Skills not in the config are never
        // removed here.
        String evolutionId = getMobEvolutionId();
        MobSkillConfig config = MobSkillLoader.getConfig(evolutionId);
        
        if (config == null) {
            return null;
        }
        
        for (SkillConfig skill : config.getSkills()) {
            setMobSkill(skill.getSkillId(), skill.getLevel());
        }
        
        return config;
    }

    // ========================================================================
    // EMPEROR SYSTEM
    // ========================================================================

    /**
     * Verifica se il mob possiede la skill Emperor.
     *
     * @return true se il mob ha Emperor
     */
    default boolean hasEmperorSkill() {
        // This and getEmperorSkillLevel tolerate a null skill map, unlike most other lookups here.
        Map<String, Integer> skills = getMobSkills();
        return skills != null && skills.containsKey("emperor")
            && skills.get("emperor") > 0;
    }

    /**
     * Ritorna il livello attuale di Emperor del mob (default 0).
     */
    default int getEmperorSkillLevel() {
        Map<String, Integer> skills = getMobSkills();
        if (skills == null) return 0;
        return skills.getOrDefault("emperor", 0);
    }

    /**
     * Ritorna il valore corrente di Trusted per questo mob. Default 0.
     */
    default int getTrustedValue() { return 0; }

    /** Setter assoluto Trusted. */
    default void setTrustedValue(int value) { }

    /**
     * Incrementa il valore Trusted di amount livelli.
     */
    default void addTrustedValue(int amount) { }

    /**
     * True se il contratto e' stato forzato.
     */
    default boolean isForcedContract() { return false; }

    /** Setter per forcedContract flag. */
    default void setForcedContract(boolean forced) { }

    /**
     * True se il mob può ribellarsi.
     */
    default boolean canRebel() { return false; }

    /** Setter per canRebel flag. */
    default void setCanRebel(boolean canRebel) { }

    /**
     * Ritorna l'entità LivingEntity sottostante.
     */
    net.minecraft.world.entity.LivingEntity asEntity();

    /**
     * True se il mob sta attualmente eseguendo un casting magico.
     */
    default boolean hasActiveMagicCastingSkill() {
        // The goal is looked up per entity; a missing entity or unregistered goal counts as not
        // casting.
        net.minecraft.world.entity.LivingEntity entity = asEntity();
        if (entity == null) return false;
        com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal goal =
                com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal.getGoal(entity.m_19879_());
        if (goal == null) return false;
        return goal.isMagicCastingActive();
    }

    private static boolean isMagicSkill(String skillId) {
        if (skillId == null || skillId.isEmpty()) return false;
        String id = skillId.toLowerCase();
        return id.contains("magic") || id.equals("hades") || id.equals("abyss");
    }

    /**
     * Interrompe il casting magico corrente, se presente.
     */
    default void cancelMagicCasting() {
        // Does nothing when no goal is registered for this entity.
        findMasterSkillGoal()
                .ifPresent(goal -> goal.interruptMagicCasting());
    }

    /** Goal skill principale registrato per l'entità, se presente. */
    private Optional<com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal> findMasterSkillGoal() {
        net.minecraft.world.entity.LivingEntity entity = asEntity();
        if (entity == null) return Optional.empty();
        com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal goal =
                com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal.getGoal(entity.m_19879_());
        return Optional.ofNullable(goal);
    }

    /**
     * Modalità umanificazione. Default false.
     */
    default boolean isHumanification() { return false; }

    default void setHumanification(boolean active) { }

    // =========================================================================
    // LIGHT / DARK ATTRIBUTE STATE
    // =========================================================================

    default boolean isLightAttribute() { return false; }
    default void setLightAttribute(boolean active) { }

    default boolean isDarkAttribute() { return false; }
    default void setDarkAttribute(boolean active) { }

    // =========================================================================
    // CAPACITY BONUS HELPERS
    // Iterano sulla lista di skill in ordine priority, usando il primo attivo.
    // =========================================================================

    /**
     * Trova il primo livello di skill attivo in una lista di skill e chiama il metodo corrections
     * corrispondente via reflection (static int getXPlusCorrection(int)).
     *
     * @param skillIds     ordine di priorita' (primo = priorita' piu' alta)
     * @param corrClasses parallel array delle classi correzioni
     * @param methodSuffix nome metodo senza prefisso "get" es. "DefensePlusCorrection"
     * @return bonus da sommare alla stat base, 0 se nessuna skill attiva o in caso di errore
     */
    default int getCapacityBonus(String[] skillIds, Class<?>[] corrClasses, String methodSuffix) {
        // skillIds[i] is paired with corrClasses[i], so corrClasses must be at least as long as
        // skillIds. The first id with a positive level decides the result; later ids are not
        // consulted even if that one fails.
        Map<String, Integer> skills = getMobSkills();
        for (int i = 0; i < skillIds.length; i++) {
            Integer lv = skills.get(skillIds[i]);
            if (lv == null || lv <= 0) continue;
            try {
                // The target must be a public method named "get" + methodSuffix taking a single
                // int. invoke receives a null instance, so the method must be static.
                java.lang.reflect.Method method = corrClasses[i].getMethod("get" + methodSuffix, int.class);
                // The returned Object is cast to int, which requires a boxed Integer result. Any
                // reflective failure yields 0 rather than falling back to the next skill in the
                // list.
                return (int) method.invoke(null, lv);
            } catch (Exception ignored) { return 0; }
        }
        return 0;
    }

    /** Bonus attack da skill capacita' offensive. */
    default int getAttackCapacityBonus() {
        // Priority is fortitude, then herculean_strength, then strength. With herculean_strength 3
        // and no fortitude, HerculeanStrengthSkill.getAttackPlusCorrection(3) supplies the bonus.
        return getCapacityBonus(
            new String[]{"fortitude", "herculean_strength", "strength"},
            new Class<?>[]{FortitudeSkillClass(), HerculeanStrengthSkillClass(), StrengthSkillClass()},
            "AttackPlusCorrection");
    }

    /** Bonus defense da skill capacita' difensive. */
    default int getDefenseCapacityBonus() {
        // Priority is stronghold, then sturdy, then solidity.
        return getCapacityBonus(
            new String[]{"stronghold", "sturdy", "solidity"},
            new Class<?>[]{StrongholdSkillClass(), SturdySkillClass(), SoliditySkillClass()},
            "DefensePlusCorrection");
    }

    /**
     * Bonus defense da OreBody/SteelBody/UltraSteelBody (si applica solo il tier piu' alto).
     */
    default int getOreBodyDefenseBonus() {
        // Only the highest tier present counts, passed as tier 3, 2 or 1 with that skill's own
        // level. A mob with both ultra_steel_body and ore_body gets only the ultra value. The cast
        // truncates any fraction.
        Map<String, Integer> skills = getMobSkills();
        Integer ultraLv = skills.get("ultra_steel_body");
        if (ultraLv != null && ultraLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.OreBodySkill.getDefenseBonus(3, ultraLv);
        Integer steelLv = skills.get("steel_body");
        if (steelLv != null && steelLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.OreBodySkill.getDefenseBonus(2, steelLv);
        Integer oreLv = skills.get("ore_body");
        if (oreLv != null && oreLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.OreBodySkill.getDefenseBonus(1, oreLv);
        return 0;
    }

    /**
     * Bonus defense da ShellArmor (HeavyArmor/HardArmor/Shell).
     * Mutually exclusive — use highest.
     */
    default int getShellArmorBonus() {
        // Same highest-tier rule as ore body, checked as heavy_armor, then hard_armor, then shell.
        // Each tier calls its own class rather than a tier argument.
        Map<String, Integer> skills = getMobSkills();
        Integer heavyLv = skills.get("heavy_armor");
        if (heavyLv != null && heavyLv > 0)
            return com.aldeto.mod.core.skill.impl.passive.HeavyArmorSkill.getDefensePlusCorrection(heavyLv);
        Integer hardLv = skills.get("hard_armor");
        if (hardLv != null && hardLv > 0)
            return com.aldeto.mod.core.skill.impl.passive.HardArmorSkill.getDefensePlusCorrection(hardLv);
        Integer shellLv = skills.get("shell");
        if (shellLv != null && shellLv > 0)
            return com.aldeto.mod.core.skill.impl.passive.ShellSkill.getDefensePlusCorrection(shellLv);
        return 0;
    }

    /** Bonus magic da skill capacita' magiche. */
    default int getMagicCapacityBonus() {
        // celestial_power heads the magic, resistance and MP lists. One celestial_power level
        // therefore shadows the other skills in all three of those bonuses.
        return getCapacityBonus(
            new String[]{"celestial_power", "deva", "monk", "technique_user"},
            new Class<?>[]{CelestialPowerSkillClass(), DevaSkillClass(), MonkSkillClass(), TechniqueUserSkillClass()},
            "MagicPlusCorrection");
    }

    /** Bonus resistance da skill capacita' resistenza. */
    default int getResistanceCapacityBonus() {
        return getCapacityBonus(
            new String[]{"celestial_power", "sanctum", "talisman", "protection"},
            new Class<?>[]{CelestialPowerSkillClass(), SanctumSkillClass(), TalismanSkillClass(), ProtectionSkillClass()},
            "ResistancePlusCorrection");
    }

    /** Bonus MP da skill capacita' MP. */
    default int getMpCapacityBonus() {
        // magic_mass is the lowest-priority MP source and is used only when none of the three
        // above has a positive level.
        return getCapacityBonus(
            new String[]{"celestial_power", "ultimate_magic", "magic_hoard", "magic_mass"},
            new Class<?>[]{CelestialPowerSkillClass(), UltimateMagicSkillClass(), MagicHoardSkillClass(), MagicMassSkillClass()},
            "MpPlusCorrection");
    }

    /** Bonus HP da skill capacita' HP/vita. */
    default int getHpCapacityBonus() {
        // Priority is ultimate_life, then longevity, then life.
        return getCapacityBonus(
            new String[]{"ultimate_life", "longevity", "life"},
            new Class<?>[]{UltimateLifeSkillClass(), LongevitySkillClass(), LifeSkillClass()},
            "HpPlusCorrection");
    }

    /** Bonus SP gialla da skill capacita' movimento/stamina. */
    default int getSpCapacityBonus() {
        // Priority is ultimate_movement, then instant_body, then instantaneous.
        return getCapacityBonus(
            new String[]{"ultimate_movement", "instant_body", "instantaneous"},
            new Class<?>[]{UltimateMovementSkillClass(), InstantBodySkillClass(), InstantaneousSkillClass()},
            "SpPlusCorrection");
    }

    /** Bonus SP rossa da skill capacita' rossa. */
    default int getSpRedCapacityBonus() {
        // Priority is fortune, then endurance, then persistent.
        return getCapacityBonus(
            new String[]{"fortune", "endurance", "persistent"},
            new Class<?>[]{FortuneSkillClass(), EnduranceSkillClass(), PersistentSkillClass()},
            "SpRedPlusCorrection");
    }

    /** Bonus speed da running/acceleration/skanda (sommati tra loro). */
    default int getSpeedCapacityBonus() {
        // All three speed sources add together. running 5 plus acceleration 2 gives 5 + 20 = 25,
        // before any skanda part.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer runLv = skills.get("running");
        if (runLv != null && runLv > 0) bonus += runLv;
        Integer accelLv = skills.get("acceleration");
        if (accelLv != null && accelLv > 0) bonus += accelLv * 10;
        Integer skandaLv = skills.get("skanda");
        if (skandaLv != null && skandaLv > 0) {
            // SPEED_PER_LEVEL must be a public static field that reads back as an Integer. On any
            // reflective failure the skanda part is skipped, and running and acceleration still
            // count.
            try { bonus += skandaLv * (int) SkandaSkillClass().getField("SPEED_PER_LEVEL").get(null); }
            catch (Exception ignored) { }
        }
        return bonus;
    }

    // =========================================================================
    // REGEN PER CHUNK
    // =========================================================================

    /** Dimensione del Grande Labirinto di Elroe. */
    ResourceKey<Level> LABYRINTH_KEY = ResourceKey.m_135785_(
        Registries.f_256858_, new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    /**
     * Livello magico del chunk corrente.
     * Overworld/Nether/Il Grande Labirinto di Elroe = 500, altre dimensioni = 100.
     */
    default int getChunkMagicLevel() {
        // Without an entity the level falls back to 100.
        net.minecraft.world.entity.LivingEntity entity = asEntity();
        if (entity == null) return 100;
        Level level = entity.m_9236_();
        ResourceKey<Level> dim = level.m_46472_();
        // This compares keys by reference, which relies on the ResourceKey factory returning
        // shared instances for equal registry and location pairs.
        if (dim == Level.f_46429_ || dim == Level.f_46430_ || dim == LABYRINTH_KEY) return 500;
        return 100;
    }

    /**
     * Regen MP per secondo: livello magico del chunk / 20, minimo 1.
     */
    default int getMPRegenPerSecond() {
        // A chunk level of 500 gives 25 per second and 100 gives 5. The minimum of 1 only matters
        // for chunk levels below 20.
        return Math.max(1, this.getChunkMagicLevel() / 20);
    }

    // =========================================================================
    // APPLY ALL GROWTH CORRECTIONS
    // Calcola le correzioni di crescita di tutte le skill capacity attive.
    // =========================================================================

    /**
     * Applica le correzioni di crescita di tutte le skill capacity attive.
     */
    default void applyAllGrowthCorrections() {
        // The nine corrections run in this fixed order. Each one reads the skill map again, so the
        // map must be non-null for every call.
        applySpeedGrowthCorrection();
        applyMagicCapacityGrowthCorrection();
        applyLifeGrowthCorrection();
        applySpGrowthCorrection();
        applySpRedGrowthCorrection();
        applyAttackGrowthCorrection();
        applyDefenseGrowthCorrection();
        applyMagicGrowthCorrection();
        applyResistanceGrowthCorrection();
    }

    /** Crescita extra speed da Skanda / Acceleration. */
    default void applySpeedGrowthCorrection() {
        // skanda scales with its level, while acceleration adds its field value once regardless of
        // level. Both are read by reflection, and a failure skips only that term.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer skandaLv = skills.get("skanda");
        if (skandaLv != null && skandaLv > 0) {
            try { bonus += skandaLv * (int) SkandaSkillClass().getField("SPEED_PER_PLAYER_LEVEL").get(null); }
            catch (Exception ignored) {}
        }
        Integer accelLv = skills.get("acceleration");
        if (accelLv != null && accelLv > 0) {
            try { bonus += (int) AccelerationSkillClass().getField("SPEED_BONUS_ON_LEVEL_UP").get(null); }
            catch (Exception ignored) {}
        }
    }

    /** Crescita extra MP da CelestialPower/UltimateMagic/MagicHoard. */
    default void applyMagicCapacityGrowthCorrection() {
        // Only the first present skill is consulted, in the order celestial_power, ultimate_magic,
        // magic_hoard. magic_mass takes part in the MP capacity bonus but not here.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); }
            catch (Exception ignored) {}
        } else {
            Integer ultLv = skills.get("ultimate_magic");
            if (ultLv != null && ultLv > 0) {
                try { bonus = (int) UltimateMagicSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); }
                catch (Exception ignored) {}
            } else {
                Integer hoardLv = skills.get("magic_hoard");
                if (hoardLv != null && hoardLv > 0) {
                    try { bonus = (int) MagicHoardSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, hoardLv); }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    /** Crescita extra HP da Longevity/UltimateLife. */
    default void applyLifeGrowthCorrection() {
        // ultimate_life takes priority over longevity; life takes no part in growth.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer ultLv = skills.get("ultimate_life");
        if (ultLv != null && ultLv > 0) {
            try { bonus = (int) UltimateLifeSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); }
            catch (Exception ignored) {}
        } else {
            Integer longLv = skills.get("longevity");
            if (longLv != null && longLv > 0) {
                try { bonus = (int) LongevitySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, longLv); }
                catch (Exception ignored) {}
            }
        }
    }

    /** Crescita extra SP gialla. */
    default void applySpGrowthCorrection() {
        // ultimate_movement takes priority over instant_body; instantaneous takes no part here.
        Map<String, Integer> skills = getMobSkills();
        Integer ultLv = skills.get("ultimate_movement");
        if (ultLv != null && ultLv > 0) {
            try { int b = (int) UltimateMovementSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, ultLv); }
            catch (Exception ignored) {}
        } else {
            Integer bodyLv = skills.get("instant_body");
            if (bodyLv != null && bodyLv > 0) {
                try { int b = (int) InstantBodySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, bodyLv); }
                catch (Exception ignored) {}
            }
        }
    }

    /** Crescita extra SP rossa. */
    default void applySpRedGrowthCorrection() {
        // fortune takes priority over endurance; persistent takes no part here.
        Map<String, Integer> skills = getMobSkills();
        Integer fortLv = skills.get("fortune");
        if (fortLv != null && fortLv > 0) {
            try { int b = (int) FortuneSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, fortLv); }
            catch (Exception ignored) {}
        } else {
            Integer endLv = skills.get("endurance");
            if (endLv != null && endLv > 0) {
                try { int b = (int) EnduranceSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, endLv); }
                catch (Exception ignored) {}
            }
        }
    }

    /** Crescita extra Attack da Fortitude/HerculeanStrength. */
    default void applyAttackGrowthCorrection() {
        // fortitude takes priority over herculean_strength; strength takes no part in growth.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer fortLv = skills.get("fortitude");
        if (fortLv != null && fortLv > 0) {
            try { bonus = (int) FortitudeSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, fortLv); }
            catch (Exception ignored) {}
        } else {
            Integer hercLv = skills.get("herculean_strength");
            if (hercLv != null && hercLv > 0) {
                try { bonus = (int) HerculeanStrengthSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, hercLv); }
                catch (Exception ignored) {}
            }
        }
    }

    /** Crescita extra Defense da Stronghold/Sturdy. */
    default void applyDefenseGrowthCorrection() {
        // stronghold takes priority over sturdy; solidity takes no part in growth.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer shLv = skills.get("stronghold");
        if (shLv != null && shLv > 0) {
            try { bonus = (int) StrongholdSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, shLv); }
            catch (Exception ignored) {}
        } else {
            Integer sturdyLv = skills.get("sturdy");
            if (sturdyLv != null && sturdyLv > 0) {
                try { bonus = (int) SturdySkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, sturdyLv); }
                catch (Exception ignored) {}
            }
        }
    }

    /** Crescita extra Magic da CelestialPower/Deva/Monk. */
    default void applyMagicGrowthCorrection() {
        // The priority is celestial_power, then deva, then monk; technique_user takes no part
        // here.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); }
            catch (Exception ignored) {}
        } else {
            Integer devaLv = skills.get("deva");
            if (devaLv != null && devaLv > 0) {
                try { bonus = (int) DevaSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, devaLv); }
                catch (Exception ignored) {}
            } else {
                Integer monkLv = skills.get("monk");
                if (monkLv != null && monkLv > 0) {
                    try { bonus = (int) MonkSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, monkLv); }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    /** Crescita extra Resistance da CelestialPower/Sanctum/Talisman. */
    default void applyResistanceGrowthCorrection() {
        // The priority is celestial_power, then sanctum, then talisman; protection takes no part
        // here.
        Map<String, Integer> skills = getMobSkills();
        int bonus = 0;
        Integer celestialLv = skills.get("celestial_power");
        if (celestialLv != null && celestialLv > 0) {
            try { bonus = (int) CelestialPowerSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, celestialLv); }
            catch (Exception ignored) {}
        } else {
            Integer sanctLv = skills.get("sanctum");
            if (sanctLv != null && sanctLv > 0) {
                try { bonus = (int) SanctumSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, sanctLv); }
                catch (Exception ignored) {}
            } else {
                Integer talLv = skills.get("talisman");
                if (talLv != null && talLv > 0) {
                    try { bonus = (int) TalismanSkillClass().getMethod("getGrowthCorrection", int.class).invoke(null, talLv); }
                    catch (Exception ignored) {}
                }
            }
        }
    }

    // =========================================================================
    // MOB IMMUNITIES
    // =========================================================================

    /**
     * True se il mob ha immunita' al fuoco (skill heat_nullification attiva).
     */
    default boolean isFireImmuneMob() {
        // This requires a positive level; a heat_nullification entry at 0 does not grant immunity.
        Map<String, Integer> skills = getMobSkills();
        return skills != null && skills.containsKey("heat_nullification")
            && skills.get("heat_nullification") > 0;
    }

    // =========================================================================
    // DRAGON SCALES BONUS (highest tier level applies)
    // =========================================================================

    /** Bonus difesa/resistenza da dragonScales (highest tier). 0 = nessun dragonScales. */
    default int getDragonScalesBonus() {
        // Same highest-tier rule as ore body, in the order divine, imperial, dragon. The result is
        // added to both defense and resistance.
        Map<String, Integer> skills = getMobSkills();
        Integer divineLv = skills.get("divine_scales");
        if (divineLv != null && divineLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill.getBonus(3, divineLv);
        Integer imperialLv = skills.get("imperial_scales");
        if (imperialLv != null && imperialLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill.getBonus(2, imperialLv);
        Integer dragonLv = skills.get("dragon_scales");
        if (dragonLv != null && dragonLv > 0) return (int) com.aldeto.mod.core.skill.impl.passive.DragonScalesSkill.getBonus(1, dragonLv);
        return 0;
    }

    /** Bonus difesa/resistenza flat da WyrmBarrier. 0 = non attiva. */
    default int getWyrmBarrierBonus() {
        Map<String, Integer> skills = getMobSkills();
        Integer barrierLv = skills.get("wyrm_barrier");
        // This is a flat bonus added to both defense and resistance, with no tiering.
        if (barrierLv != null && barrierLv > 0) return (int) com.aldeto.mod.core.skill.impl.active.WyrmBarrierSkill.getBonus(barrierLv);
        return 0;
    }

    // =========================================================================
    // HERO COMBAT BOOST — Applica i delta stat al mob per 60 secondi, poi
    // rimuove automaticamente il boost.
    // =========================================================================

    /** Durata boost in ticks (60 secondi = 1200 tick). */
    int HERO_COMBAT_BOOST_DURATION = 60 * 20;

    // Stato boost: active flag + remaining ticks + saved delta valori
    // Indices: 0=active(boolean as int), 1=ticks, 2=saveHP, 3=saveMP, 4=saveSPY, 5=saveSPR,
    //          6=saveAtk, 7=saveDef, 8=saveMag, 9=saveRes, 10=saveSpd, 11=needsHeal
    java.util.Map<UUID, int[]> HERO_BOOST_DATA = new java.util.WeakHashMap<>();

    /**
     * HERO_BOOST_DATA is one static map shared by every implementing mob and keyed by entity UUID.
     * WeakHashMap is not synchronized, so all access must stay on one thread.
     */
    default int[] getOrCreateBoostData() {
        net.minecraft.world.entity.LivingEntity entity = asEntity();
        // Without an entity, a fresh unstored array is returned. Setters then write into a
        // throwaway array, and getters read 0.
        if (entity == null) return new int[12];
        return HERO_BOOST_DATA.computeIfAbsent(entity.m_20148_(), k -> new int[12]);
    }

    /**
     * Index 0 holds 1 for active and 0 for inactive; any other value reads as inactive.
     */
    default boolean isHeroCombatBoostActive() { return getOrCreateBoostData()[0] == 1; }
    default void setHeroCombatBoostActive(boolean v) { getOrCreateBoostData()[0] = v ? 1 : 0; }

    default int getHeroCombatBoostTicks() { return getOrCreateBoostData()[1]; }
    default void setHeroCombatBoostTicks(int v) { getOrCreateBoostData()[1] = v; }

    // Boost delta salvati
    default int getHeroBoostHP()          { return getOrCreateBoostData()[2]; }
    default int getHeroBoostMP()          { return getOrCreateBoostData()[3]; }
    default int getHeroBoostSPYellow()    { return getOrCreateBoostData()[4]; }
    default int getHeroBoostSPRed()       { return getOrCreateBoostData()[5]; }
    default int getHeroBoostAttack()      { return getOrCreateBoostData()[6]; }
    default int getHeroBoostDefense()     { return getOrCreateBoostData()[7]; }
    default int getHeroBoostMagic()       { return getOrCreateBoostData()[8]; }
    default int getHeroBoostResistance()  { return getOrCreateBoostData()[9]; }
    default int getHeroBoostSpeed()       { return getOrCreateBoostData()[10]; }

    default void setHeroBoostHP(int v)         { getOrCreateBoostData()[2]  = v; }
    default void setHeroBoostMP(int v)         { getOrCreateBoostData()[3]  = v; }
    default void setHeroBoostSPYellow(int v)   { getOrCreateBoostData()[4]  = v; }
    default void setHeroBoostSPRed(int v)      { getOrCreateBoostData()[5]  = v; }
    default void setHeroBoostAttack(int v)     { getOrCreateBoostData()[6]  = v; }
    default void setHeroBoostDefense(int v)    { getOrCreateBoostData()[7]  = v; }
    default void setHeroBoostMagic(int v)      { getOrCreateBoostData()[8]  = v; }
    default void setHeroBoostResistance(int v) { getOrCreateBoostData()[9]  = v; }
    default void setHeroBoostSpeed(int v)      { getOrCreateBoostData()[10] = v; }

    // Flag one-shot: impostato solo quando il boost passa da inattivo ad attivo.
    default boolean getNeedsHeroBoostHeal() { return getOrCreateBoostData()[11] == 1; }
    /**
     * Index 11 is cleared only by this setter or by removeHeroCombatBoost, so whoever consumes the
     * heal must reset it.
     */
    default void setNeedsHeroBoostHeal(boolean v) { getOrCreateBoostData()[11] = v ? 1 : 0; }

    /**
     * Applica i delta stat al mob (solo server-side), mantenendo per ogni stat
     * il maggiore tra il valore salvato e il nuovo delta.
     * Con la gamerule TRUE_UNIQUE il delta e' pieno, altrimenti dimezzato.
     * Riporta la durata a HERO_COMBAT_BOOST_DURATION.
     */
    default void applyHeroCombatBoost(int dlHP, int dlMP, int dlSPY, int dlSPR,
                                       int dlAtk, int dlDef, int dlMag, int dlRes, int dlSpd) {
        net.minecraft.world.entity.LivingEntity entity = asEntity();
        // The boost is only ever written when the entity exists and the level flag checked here is
        // false. Otherwise the call leaves every saved value unchanged.
        if (entity == null || entity.m_9236_().f_46443_) return;
        boolean isTrueUnique = entity.m_9236_().m_46469_().m_46207_(com.aldeto.mod.core.ModGameRules.TRUE_UNIQUE);
        // Outside TRUE_UNIQUE, each delta is halved with integer division. An attack delta of 101
        // becomes 50.
        int mult = isTrueUnique ? 1 : 2;  // TU: dlStat*1/1; normal: dlStat*1/2
        // Keeping the larger of the saved and new values means repeated calls can only raise a
        // stat's boost, never lower it, until the boost is removed.
        setHeroBoostHP(       Math.max(this.getHeroBoostHP(),         dlHP  * 1 / mult));
        setHeroBoostMP(       Math.max(this.getHeroBoostMP(),         dlMP  * 1 / mult));
        setHeroBoostSPYellow( Math.max(this.getHeroBoostSPYellow(),   dlSPY * 1 / mult));
        setHeroBoostSPRed(    Math.max(this.getHeroBoostSPRed(),      dlSPR * 1 / mult));
        setHeroBoostAttack(   Math.max(this.getHeroBoostAttack(),     dlAtk * 1 / mult));
        setHeroBoostDefense(  Math.max(this.getHeroBoostDefense(),    dlDef * 1 / mult));
        setHeroBoostMagic(    Math.max(this.getHeroBoostMagic(),      dlMag * 1 / mult));
        setHeroBoostResistance(Math.max(this.getHeroBoostResistance(),dlRes * 1 / mult));
        setHeroBoostSpeed(    Math.max(this.getHeroBoostSpeed(),      dlSpd * 1 / mult));
        // Read the old flag before setting it. Otherwise the one-shot heal below could never tell
        // a new activation from a refresh.
        boolean wasActive = isHeroCombatBoostActive();
        setHeroCombatBoostActive(true);
        // Every call restarts the full 1200-tick window, even when the boost is already running.
        setHeroCombatBoostTicks(HERO_COMBAT_BOOST_DURATION);
        if (!wasActive) setNeedsHeroBoostHeal(true);  // One-shot all'attivazione
    }

    /** Chiamato ogni tick per decrementare il contatore del boost. */
    default void tickHeroCombatBoost() {
        // An inactive boost keeps its tick count frozen. With ticks set to 1, the next call
        // removes the boost.
        if (!isHeroCombatBoostActive()) return;
        int ticks = getHeroCombatBoostTicks() - 1;
        setHeroCombatBoostTicks(ticks);
        if (ticks <= 0) removeHeroCombatBoost();
    }

    /** Rimuove il boost: azzera i flag e i delta salvati. */
    default void removeHeroCombatBoost() {
        // Zeroing the saved deltas also drops every hero-boost floor, since a stored 0 leaves
        // non-negative stats unchanged.
        setHeroCombatBoostActive(false);
        setHeroCombatBoostTicks(0);
        setNeedsHeroBoostHeal(false);
        setHeroBoostHP(0); setHeroBoostMP(0); setHeroBoostSPYellow(0); setHeroBoostSPRed(0);
        setHeroBoostAttack(0); setHeroBoostDefense(0); setHeroBoostMagic(0);
        setHeroBoostResistance(0); setHeroBoostSpeed(0);
    }

    /**
     * Il valore mostrato e' il maggiore tra la stat reale e il boost salvato.
     */
    default int applyHeroBoostFloor(int base, int guardBoost) {
        // With no boost the saved value is 0, so a negative base is still raised to 0. With a
        // boost of 300, a fear-reduced stat of 120 shows as 300.
        return Math.max(base, guardBoost);
    }
    default int applyHPBoost(int base)         { return applyHeroBoostFloor(base, getHeroBoostHP()); }
    default int applyAttackBoost(int base)     { return applyHeroBoostFloor(base, getHeroBoostAttack()); }
    default int applyDefenseBoost(int base)    { return applyHeroBoostFloor(base, getHeroBoostDefense()); }
    default int applyMagicBoost(int base)      { return applyHeroBoostFloor(base, getHeroBoostMagic()); }
    default int applyResistanceBoost(int base) { return applyHeroBoostFloor(base, getHeroBoostResistance()); }
    default int applySpeedBoost(int base)      { return applyHeroBoostFloor(base, getHeroBoostSpeed()); }
    default int applyMPBoost(int base)         { return applyHeroBoostFloor(base, getHeroBoostMP()); }
    default int applySPYellowBoost(int base)   { return applyHeroBoostFloor(base, getHeroBoostSPYellow()); }
    default int applySPRedBoost(int base)      { return applyHeroBoostFloor(base, getHeroBoostSPRed()); }

    // ---- Classi delle skill usate per le correzioni via reflection ----
    private static Class<?> StrengthSkillClass()        { return com.aldeto.mod.core.skill.impl.stat.StrengthSkill.class; }
    private static Class<?> HerculeanStrengthSkillClass(){ return com.aldeto.mod.core.skill.impl.stat.HerculeanStrengthSkill.class; }
    private static Class<?> FortitudeSkillClass()       { return com.aldeto.mod.core.skill.impl.stat.FortitudeSkill.class; }
    private static Class<?> SoliditySkillClass()        { return com.aldeto.mod.core.skill.impl.stat.SoliditySkill.class; }
    private static Class<?> SturdySkillClass()          { return com.aldeto.mod.core.skill.impl.stat.SturdySkill.class; }
    private static Class<?> StrongholdSkillClass()      { return com.aldeto.mod.core.skill.impl.stat.StrongholdSkill.class; }
    private static Class<?> TechniqueUserSkillClass()   { return com.aldeto.mod.core.skill.impl.stat.TechniqueUserSkill.class; }
    private static Class<?> MonkSkillClass()            { return com.aldeto.mod.core.skill.impl.stat.MonkSkill.class; }
    private static Class<?> DevaSkillClass()            { return com.aldeto.mod.core.skill.impl.stat.DevaSkill.class; }
    private static Class<?> ProtectionSkillClass()      { return com.aldeto.mod.core.skill.impl.stat.ProtectionSkill.class; }
    private static Class<?> TalismanSkillClass()        { return com.aldeto.mod.core.skill.impl.stat.TalismanSkill.class; }
    private static Class<?> SanctumSkillClass()         { return com.aldeto.mod.core.skill.impl.stat.SanctumSkill.class; }
    private static Class<?> MagicMassSkillClass()       { return com.aldeto.mod.core.skill.impl.stat.MagicMassSkill.class; }
    private static Class<?> MagicHoardSkillClass()      { return com.aldeto.mod.core.skill.impl.stat.MagicHoardSkill.class; }
    private static Class<?> UltimateMagicSkillClass()   { return com.aldeto.mod.core.skill.impl.stat.UltimateMagicSkill.class; }
    private static Class<?> LifeSkillClass()            { return com.aldeto.mod.core.skill.impl.stat.LifeSkill.class; }
    private static Class<?> LongevitySkillClass()       { return com.aldeto.mod.core.skill.impl.stat.LongevitySkill.class; }
    private static Class<?> UltimateLifeSkillClass()    { return com.aldeto.mod.core.skill.impl.stat.UltimateLifeSkill.class; }
    private static Class<?> InstantBodySkillClass()     { return com.aldeto.mod.core.skill.impl.stat.InstantBodySkill.class; }
    private static Class<?> UltimateMovementSkillClass(){ return com.aldeto.mod.core.skill.impl.stat.UltimateMovementSkill.class; }
    private static Class<?> EnduranceSkillClass()       { return com.aldeto.mod.core.skill.impl.stat.EnduranceSkill.class; }
    private static Class<?> FortuneSkillClass()         { return com.aldeto.mod.core.skill.impl.stat.FortuneSkill.class; }
    private static Class<?> SkandaSkillClass()          { return com.aldeto.mod.core.skill.impl.stat.SkandaSkill.class; }
    private static Class<?> AccelerationSkillClass()    { return com.aldeto.mod.core.skill.impl.stat.AccelerationSkill.class; }
    private static Class<?> RunningSkillClass()         { return com.aldeto.mod.core.skill.impl.stat.RunningSkill.class; }
    private static Class<?> InstantaneousSkillClass()   { return com.aldeto.mod.core.skill.impl.stat.InstantaneousSkill.class; }
    private static Class<?> PersistentSkillClass()      { return com.aldeto.mod.core.skill.impl.stat.PersistentSkill.class; }
    private static Class<?> CelestialPowerSkillClass()  { return com.aldeto.mod.core.skill.impl.stat.CelestialPowerSkill.class; }
}
