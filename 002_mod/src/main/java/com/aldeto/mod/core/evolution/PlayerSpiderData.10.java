/*
 * Holds one player's evolution state (race, class, level, experience, skills, titles, base stats)
 * and the rules that read and change it. Named stat lookups feed the Demon Lord and Hero title
 * checks. A temporary hero boost is sized by applyHeroCombatBoost and counted down by repeated
 * tickHeroCombatBoost calls. Evolution goes through startEvolution. A class target switches
 * className at once; any other target arms a timed evolution that finalizeEvolution completes by
 * resetting level, adding race bonuses, refilling resources and rebuilding the player's parts.
 * Mutations call markDirty, and server players are pushed to clients through
 * SpiderCapability.sync.
 */
package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/** 蜘蛛の進化・レベル・スキル・称号・ステータスを一元管理するデータクラス。*/
public class PlayerSpiderData implements SpiderEvolver {
    // 特定プレイヤーのUUID
    public static final UUID YANYAN_THE_SLIME_UUID = UUID.fromString("976a2e4c-e906-4798-bc01-f896648968f6");
    
    /**
     * プレイヤーが特定プレイヤーかどうかをチェック
     * 専用サーバーのオフラインモード時はプレイヤー名でチェック
     */
    public boolean isYanYanTheSlime() {
        // With no bound player there is nothing to compare, so the check fails rather than
        // throwing.
        if (player == null) return false;
        
        // オンラインモードかどうかをチェック
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        // Only a dedicated server can reach the name comparison; integrated and other servers fall
        // through to the UUID comparison at the end.
        if (server instanceof net.minecraft.server.dedicated.DedicatedServer dedicatedServer) {
            // The boolean read from the dedicated server's properties decides whether identity is
            // matched by UUID or by the exact display-name string.
            if (dedicatedServer.m_7913_().f_139728_) {
                // オンラインモードではUUIDでチェック
                return YANYAN_THE_SLIME_UUID.equals(player.m_20148_());
            }
            // オフラインモードではプレイヤー名でチェック
            return "ExamplePlayer01".equals(player.m_7755_().getString());
        }
        
        // 専用サーバー以外はUUIDのみでチェック
        return YANYAN_THE_SLIME_UUID.equals(player.m_20148_());
    }
    /**
     * Every player starts as the plain human race; canEvolveTo asks this value for its possible
     * evolutions, so a null here blocks all evolution.
     */
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    
    /**
     * Set by startEvolution to the race held just before a timed evolution begins; class selection
     * does not touch it.
     */
    private Evolution previousEvolution = null;
    private int level = 1; // 種族レベル（進化で 1 にリセット）
    private int experience = 0; // 経験値（進化で level = 1, experience = 0 にリセット）
    
    /**
     * Keyed by skill id; finalizeEvolution walks the values to hand out random experience, and
     * hasMagicTypeSkill scans the keys.
     */
    private final Map<String, SkillInstance> skills = new HashMap<>();
    // Resistance training damage accumulated per skill
    private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();
    
    // 称号（スキルと違いレベルを持たない純粋なフラグ）
    private final Set<String> titles = new HashSet<>();
    // S ランクボスとして扱うエンティティID
    private static final Set<String> S_RANK_BOSS_TYPES = java.util.Set.of(
            "aldeto:earth_dragon_araba"
    );
    
    // 称号取得（読み取り専用）
    @Override
    public Set<String> getTitles() {
        // Returns a read-only view, so callers cannot add titles directly, yet they still see
        // titles added later through this object.
        return java.util.Collections.unmodifiableSet(titles);
    }
    
    
    // 紐付くプレイヤー
    private final Player player;
    
    
    /**
     * The current pools are not initialised here and start at the int default of 0 until
     * finalizeEvolution or the hero-boost heal fills them.
     */
    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;
    
    // max stats
    private int maxSPYellow = 10;
    /**
     * All maximum and base stats start at 10; each evolution adds its race delta on top, so stats
     * build up across evolutions rather than being replaced.
     */
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    
    // S ランクボスを低体力で倒したか（Hero の条件）
    private boolean hasDefeatedSBossAtLowHealth = false;
    
    // ステータス名から値を取得する
    @Override
    public int getStat(String statName) {
        // A null name gives 0, the same result as any unrecognised name.
        if (statName == null) return 0;
        
        // Matching is done on the lowercased name with several aliases per stat, so "MaxHP",
        // "max_hp" and "HP" all resolve to the same getter.
        switch (statName.toLowerCase()) {
            case "hp":
            case "maxhp":
            case "max_hp":
                // The hp and mp aliases report the maximum values, not the player's current health
                // or mana.
                return getMaxHP();
            case "mp":
            case "maxmp":
            case "max_mp":
                return getMaxMP();
            case "attack":
                return getAttack();
            case "defense":
            case "defence":
                return getDefense();
            case "magic":
                return getMagic();
            case "resistance":
                return getResistance();
            case "speed":
                // Speed is read through getRawSpeed rather than any other speed accessor.
                return getRawSpeed();
            case "average":
                return getAverageStats();
            default:
                return 0;
        }
    }
    
    /**
     * The threshold is inclusive; an unknown stat name yields 0, so it passes only when threshold
     * is 0 or less.
     */
    @Override
    public boolean meetsStatRequirement(String statName, int threshold) {
        return getStat(statName) >= threshold;
    }
    
    /**
     * Averages seven stats and leaves out both SP pools; integer division truncates, so a total of
     * 76 gives 10, the same as 70.
     */
    private int getAverageStats() {
        int total = getMaxHP() + getMaxMP() + getAttack() + getDefense() 
                  + getMagic() + getResistance() + getRawSpeed();
        return total / 7;
    }
    
    /**
     * The checks run cheapest-first and any failure returns false; the Hero title excludes this
     * path outright whatever the stats are.
     */
    public boolean meetsDemonLordCondition() {
        // Hero 称号を持っている場合、魔王にはなれない
        if (hasTitle("Hero")) return false;
        // 平均ステ5000以上
        if (getAverageStats() < 5000) return false;
        // 魔王系スキル（demon_lord または great_demon_lord）を持っている
        if (!hasSkill("demon_lord") && !hasSkill("great_demon_lord")) return false;
        // 禁忌が10以上
        SkillInstance taboo = getSkillInstance("taboo");
        // A missing taboo skill fails here, and level 10 itself is enough to pass.
        if (taboo == null || taboo.getLevel() < 10) return false;
        return true;
    }
    
    /**
     * Gives false once the title is held, so a met condition offers the title only once.
     */
    public boolean canDemonLordBeOffered() {
        // 既に持っている場合は選択肢に出さない
        if (hasTitle("Demon Lord")) return false;
        return meetsDemonLordCondition();
    }
    
    /**
     * Mirror of the Demon Lord check: the Demon Lord title, a non-human race, a taboo level above
     * 2, a missing hero-type skill or an unset low-health boss flag each give false.
     */
    public boolean meetsHeroCondition() {
        // 魔王の称号を持っている場合、Heroは成れない
        if (hasTitle("Demon Lord")) return false;
        // 人間系でない場合、Heroは成れない
        if (!isHumanRace()) return false;
        // 禁忌が3以上の場合、Heroは成れない
        SkillInstance taboo = getSkillInstance("taboo");
        // Unlike the Demon Lord check, a missing taboo skill passes here; only level 3 or higher
        // blocks.
        if (taboo != null && taboo.getLevel() > 2) return false;
        // hero または great_hero を持っている
        if (!hasSkill("hero") && !hasSkill("great_hero")) return false;
        // S ランクのボスを低い体力で倒している
        if (!hasDefeatedSBossAtLowHealth) return false;
        return true;
    }
    
    public boolean canHeroBeOffered() {
        // 既に持っている場合は選択肢に出さない
        if (hasTitle("Hero")) return false;
        return meetsHeroCondition();
    }
    
    public boolean hasDefeatedSBossAtLowHealth() {
        return hasDefeatedSBossAtLowHealth;
    }
    
    /**
     * Marks the data dirty so the flag is saved and synced with the rest of the state.
     */
    public void setDefeatedSBossAtLowHealth(boolean value) {
        this.hasDefeatedSBossAtLowHealth = value;
        markDirty();
    }
    
    /**
     * The entity's type is looked up in the Forge entity registry and compared as a namespaced id
     * string; an unregistered type has a null key and counts as not S-rank.
     */
    public static boolean isSRankBoss(Entity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key != null && S_RANK_BOSS_TYPES.contains(key.toString());
    }
    
    // -----------------------------------------------------------------------
    // 勇者戦闘ブースト（1200tickの間持続）
    // -----------------------------------------------------------------------

    private boolean heroCombatBoostActive = false;
    /**
     * Remaining ticks of the boost; applyHeroCombatBoost sets it to 1200 and tickHeroCombatBoost
     * counts it down to removal.
     */
    private int heroCombatBoostTicks = 0;
    // ブースト量
    private int heroBoostMP = 0, heroBoostSPYellow = 0, heroBoostSPRed = 0;
    /**
     * Flat bonus amounts held while the boost is active; removeHeroCombatBoost zeroes every one of
     * them.
     */
    private int heroBoostAttack = 0, heroBoostDefense = 0, heroBoostMagic = 0;
    private int heroBoostResistance = 0, heroBoostHP = 0, heroBoostSpeed = 0;
    // 新規発動時のみtrueにして次Tickで満タン回復を行う
    private boolean needsHeroBoostHeal = false;

    public boolean hasHeroCombatBoost() {
        return heroCombatBoostActive;
    }

    public int getHeroBoostHP() { return heroBoostHP; }

    public int getHeroBoostMP() { return heroBoostMP; }

    public int getHeroBoostSPYellow() { return heroBoostSPYellow; }

    public int getHeroBoostSPRed() { return heroBoostSPRed; }

    public int getHeroBoostAttack() { return heroBoostAttack; }

    public int getHeroBoostDefense() { return heroBoostDefense; }

    public int getHeroBoostMagic() { return heroBoostMagic; }

    public int getHeroBoostResistance() { return heroBoostResistance; }

    public int getHeroBoostSpeed() { return heroBoostSpeed; }

    /**
     * These setters change only the amount; unlike applyHeroCombatBoost they do not set the active
     * flag, reset the timer or mark the data dirty.
     */
    public void setHeroBoostHP(int value) { this.heroBoostHP = value; }

    public void setHeroBoostMP(int value) { this.heroBoostMP = value; }

    public void setHeroBoostSPYellow(int value) { this.heroBoostSPYellow = value; }

    public void setHeroBoostSPRed(int value) { this.heroBoostSPRed = value; }

    public void setHeroBoostAttack(int value) { this.heroBoostAttack = value; }

    public void setHeroBoostDefense(int value) { this.heroBoostDefense = value; }

    public void setHeroBoostMagic(int value) { this.heroBoostMagic = value; }

    public void setHeroBoostResistance(int value) { this.heroBoostResistance = value; }

    public void setHeroBoostSpeed(int value) { this.heroBoostSpeed = value; }

    /**
     * 魔王のステータスを元に勇者ブーストを適用する。
     * 通常は魔王ステータスの半分、TRUE_UNIQUE ルール有効時は同値。既存のブーストより大きい場合のみ更新する。
     */
    public void applyHeroCombatBoost(int dlHP, int dlMP, int dlSPYellow, int dlSPRed, int dlAttack, int dlDefense,
            int dlMagic, int dlResistance, int dlSpeed) {
        // The game rule is read from the player's level; with no player the rule counts as off, so
        // the boost is halved.
        boolean isTrueUnique = player != null && player.m_9236_().m_46469_().m_46207_(ModGameRules.TRUE_UNIQUE);
        int mult = 1;
        // mult is fixed at 1, so only div matters: with the rule off a Demon Lord attack of 5001
        // becomes 5001 / 2 = 2500 after truncation; with it on the boost equals the Demon Lord
        // value.
        int div = isTrueUnique ? 1 : 2;
        // Math.max keeps the larger of the existing and new boost per stat, so a weaker second
        // opponent cannot lower it, though the timer below still restarts.
        this.heroBoostHP = Math.max(this.heroBoostHP, dlHP * mult / div);
        this.heroBoostMP = Math.max(this.heroBoostMP, dlMP * mult / div);
        this.heroBoostSPYellow = Math.max(this.heroBoostSPYellow, dlSPYellow * mult / div);
        this.heroBoostSPRed = Math.max(this.heroBoostSPRed, dlSPRed * mult / div);
        this.heroBoostAttack = Math.max(this.heroBoostAttack, dlAttack * mult / div);
        this.heroBoostDefense = Math.max(this.heroBoostDefense, dlDefense * mult / div);
        this.heroBoostMagic = Math.max(this.heroBoostMagic, dlMagic * mult / div);
        this.heroBoostResistance = Math.max(this.heroBoostResistance, dlResistance * mult / div);
        this.heroBoostSpeed = Math.max(this.heroBoostSpeed, dlSpeed * mult / div);
        // Read before the flag is set so that refreshing an active boost does not schedule a
        // second full heal.
        boolean wasActive = this.heroCombatBoostActive;
        this.heroCombatBoostActive = true;
        // 1200 ticks is one minute at 20 ticks per second; each new call restarts the full
        // duration.
        this.heroCombatBoostTicks = 1200;
        // 新規発動時のみ満タン回復を予約
        if (!wasActive) {
            this.needsHeroBoostHeal = true;
        }
        markDirty();
    }

    /**
     * Intended to be called once per tick; nothing happens while the boost is inactive.
     */
    public void tickHeroCombatBoost() {
        if (!heroCombatBoostActive) return;
        if (needsHeroBoostHeal && player != null) {
            needsHeroBoostHeal = false;
            // The heal is deferred to the first tick after a new activation; it fills health to
            // the player's maximum health and refills MP and yellow SP, while red SP is left
            // alone.
            player.m_21153_(player.m_21233_());
            this.currentMP = getMaxMP();
            this.currentSPYellow = getMaxSPYellow();
        }
        // Decrement comes before the check, so with a timer of 1200 the boost is removed on the
        // 1200th tick call after activation.
        heroCombatBoostTicks--;
        if (heroCombatBoostTicks <= 0) {
            removeHeroCombatBoost();
        }
    }

    /**
     * Resets the flag, timer, pending heal and every boost amount, and marks the data dirty even
     * when no boost was active.
     */
    public void removeHeroCombatBoost() {
        this.heroCombatBoostActive = false;
        this.heroCombatBoostTicks = 0;
        this.needsHeroBoostHeal = false;
        this.heroBoostHP = 0;
        this.heroBoostMP = 0;
        this.heroBoostSPYellow = 0;
        this.heroBoostSPRed = 0;
        this.heroBoostAttack = 0;
        this.heroBoostDefense = 0;
        this.heroBoostMagic = 0;
        this.heroBoostResistance = 0;
        this.heroBoostSpeed = 0;
        markDirty();
    }

    // evolution
    private boolean isEvolving = false;
    /**
     * Counts down a timed evolution; startEvolution picks a value from 1200 to 2400.
     */
    private int evolutionTimer = 0; // 20ticks/sec: 1min=1200
    /**
     * An empty id means no evolution is pending; finalizeEvolution returns early on it.
     */
    private String targetEvolutionId = "";

    // ジョブID（クラスの進化ID）。種族IDは別の "KumoRace" タグ。
    private String className = "";
    // オーガ系の魔法適性。ゴブリンシャーマンからは100%、その他はオーガ系への進化時に30%の抽選。
    private boolean ogreMagicCapable = false;

    // --- 進化中の睡眠エフェクトのキャッシュ ---
    private net.minecraft.world.effect.MobEffectInstance cachedBlindness;
    /**
     * Templates built once and copied on each use, so their durations are not consumed by earlier
     * applications.
     */
    private net.minecraft.world.effect.MobEffectInstance cachedSlowness;
    private net.minecraft.world.effect.MobEffectInstance cachedWeakness;

    // -----------------------------------------------------------------------
    // SpiderEvolver
    // -----------------------------------------------------------------------

    @Override public boolean canEvolveTo(Evolution target) {
        // A null target or a null current race rejects the evolution instead of throwing.
        if (target == null || this.currentEvolution == null) return false;
        return this.currentEvolution.getPossibleEvolutions(this).contains(target);
    }

    /**
     * Delegates to startEvolution, so class and race targets take the same immediate or timed
     * paths.
     */
    @Override public void evolve(Evolution target) { startEvolution(target); }

    // -----------------------------------------------------------------------
    // 進化エンジン
    // -----------------------------------------------------------------------

    /**
     * クラス（HumanEvolution の Fighter〜Tanker）の場合、即時に className を変更してメッセージを表示する。
     * それ以外の進化はタイマー付きの進化を開始し、睡眠エフェクトを付与する。
     * クリエイティブでは即時に finalizeEvolution を呼び出す。
     */
    public void startEvolution(Evolution target) {
        // Targets not reachable from the current race are ignored silently, with no message.
        if (!canEvolveTo(target)) return;

        // --- クラス選択（即時変更）---
        if (target instanceof HumanEvolution he && he.isClass()) {
            // The old class is captured before being overwritten, to choose between first-choice
            // and class-change wording.
            String oldClassName = this.className;
            // A class change applies immediately and leaves race, level, experience and stats
            // unchanged.
            this.className = target.getId();

            // メッセージ表示
            if (player instanceof ServerPlayer serverPlayer) {
                MutableComponent line1 = Component.m_237113_("----------------------------------------")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                // An empty className means no class was chosen before, so the first-choice message
                // is shown.
                if (oldClassName.isEmpty()) {
                    // 初回選択（classの場合）
                    MutableComponent line2 = Component.m_237113_("You have chosen the ")
                            .m_130940_(ChatFormatting.WHITE)
                            .m_7220_(Component.m_237113_(target.getName()).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_(" class!").m_130940_(ChatFormatting.WHITE));

                    String line3Text = "";
                    // Only the four listed classes have a growth line; any other class hits
                    // default and prints an empty grey line.
                    switch (he) {
                        case HUMAN_FIGHTER -> line3Text = "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> line3Text = "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> line3Text = "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> line3Text = "Growth focus: HP, Defense, Resistance";
                        default -> { }
                    }
                    MutableComponent line3 = Component.m_237113_(line3Text)
                            .m_130940_(ChatFormatting.GRAY);

                    // The divider is sent before and after, framing the announcement and the
                    // growth-focus line.
                    serverPlayer.m_213846_(line1);
                    serverPlayer.m_213846_(line2);
                    serverPlayer.m_213846_(line3);
                    serverPlayer.m_213846_(line1);
                } else {
                    // Class change（classの場合）
                    String oldClassDisplayName = HumanEvolution.fromId(oldClassName) != null 
                            ? HumanEvolution.fromId(oldClassName).getName() : oldClassName;
                    // The old class is shown by its display name when the id still resolves,
                    // otherwise by the raw id.
                    MutableComponent line2 = Component.m_237113_("Changed class from ")
                            .m_130940_(ChatFormatting.WHITE)
                            .m_7220_(Component.m_237113_(oldClassDisplayName).m_130940_(ChatFormatting.RED))
                            .m_7220_(Component.m_237113_(" to ").m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(target.getName()).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("!").m_130940_(ChatFormatting.WHITE));

                    String line3Text = "";
                    switch (he) {
                        case HUMAN_FIGHTER -> line3Text = "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> line3Text = "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> line3Text = "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> line3Text = "Growth focus: HP, Defense, Resistance";
                        default -> { }
                    }
                    MutableComponent line3 = Component.m_237113_(line3Text)
                            .m_130940_(ChatFormatting.GRAY);

                    serverPlayer.m_213846_(line1);
                    serverPlayer.m_213846_(line2);
                    serverPlayer.m_213846_(line3);
                    serverPlayer.m_213846_(line1);
                }

                // Only a server player gets the message and sync; on any other player object
                // className changes without either.
                SpiderCapability.sync(serverPlayer);
            }
            // Returning here keeps the class change out of the timer, the sleep effects and
            // finalizeEvolution.
            return; // timer not used for class selection
        }

        // --- other races (timer-based) ---
        Evolution evoOld = this.currentEvolution;
        // The current race is kept as previousEvolution before the target id is stored and the
        // evolving flag is set.
        this.previousEvolution = evoOld;
        this.isEvolving = true;
        this.targetEvolutionId = target.getId();
        
        // Random timer between 1200 (1min) and 2400 (2min)
        this.evolutionTimer = 1200 + player.m_217043_().m_188503_(1201);
        
        // Apply sleep effects unless creative
        boolean isCreative = player.m_7500_();
        // Creative players get no sleep effects because the evolution finishes at once below.
        if (!isCreative) {
            applyEvolutionSleepEffects();
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Evolution message
            if (evoOld != null) {
                // Both race names are uppercased for the announcement.
                String name = evoOld.getName().toUpperCase();
                String targetName = target.getName().toUpperCase();
                
                Component line1 = Component.m_237113_("----------------------------------------")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                
                Component line2 = Component.m_237113_("INDIVIDUAL [").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("] EVOLVES INTO ")).m_130940_(ChatFormatting.WHITE)
                        .m_7220_(Component.m_237113_("["+targetName+"]").m_130940_(ChatFormatting.GREEN));
                        
                serverPlayer.m_213846_(line1);
                serverPlayer.m_213846_(line2);
                serverPlayer.m_213846_(line1);
            }
            
            // Syncs so clients see the evolving state and the target id.
            SpiderCapability.sync(serverPlayer);
        }

        // In creative the evolution completes within this same call, so the random timer is never
        // counted down.
        if (isCreative) {
            finalizeEvolution();
        }
    }

    /**
     * 進化開始時に盲目・鈍足・弱体化を付与する（治療アイテムでは解除できない）。
     */
    private void applyEvolutionSleepEffects() {
        // Without a player there is nothing to apply effects to.
        if (player == null) return;
        
        // exhaustion_nullification または status_condition_nullification を持っている場合はエフェクトを付与しない
        boolean hasNullification = hasSkill("exhaustion_nullification") || hasSkill("status_condition_nullification");
        // Either nullification skill skips all three effects.
        if (hasNullification) return;

        // Only the blindness template is tested because all three templates are built together.
        if (cachedBlindness == null) {
            cachedBlindness = new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19610_, 100, 0, false, false);
            // Clearing the Forge curative-item list means items that normally remove effects
            // cannot remove this one.
            cachedBlindness.setCurativeItems(java.util.Collections.emptyList());
            
            cachedSlowness = new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19597_, 40, 255, false, false);
            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());
            
            cachedWeakness = new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.f_19613_, 40, 255, false, false);
            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
        }
        
        // Each application adds a fresh copy; blindness lasts 100 ticks at amplifier 0, and
        // slowness and weakness 40 ticks at amplifier 255, all with the ambient and visible flags
        // false.
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(cachedBlindness));
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(cachedSlowness));
        player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(cachedWeakness));
    }
    /**
     * 進化を完了する。
     * 種族を更新してレベル・経験値をリセットし、種族補正と成長補正を適用する。
     */
    private void finalizeEvolution() {
        // Does nothing unless startEvolution armed a target.
        if (!isEvolving || targetEvolutionId.isEmpty()) return;

        Evolution target = Evolution.fromId(targetEvolutionId);
        // An id that no longer resolves cancels the evolution instead of throwing.
        if (target == null) { isEvolving = false; return; }

        // --- Ensure HumanEvolution is never processed via timer (Safety Check) ---
        if (target instanceof HumanEvolution he && he.isClass()) {
            // Class targets are handled only in startEvolution; if one is reached here the pending
            // state is cleared and nothing else changes.
            isEvolving = false;
            evolutionTimer = 0;
            targetEvolutionId = "";
            return;
        }

        // --- ベース種族リセット ---
        this.currentEvolution   = target;
        
        // 種族データをPersistentNBTに保存
        if (player != null) {
            // Race and evolution ids are also written to the player's persistent NBT under fixed
            // string keys.
            player.getPersistentData().m_128359_("KumoRace", target.getRaceId());
            player.getPersistentData().m_128359_("KumoEvolution", target.getId());
        }

        // クラス系の進化なら className も更新
        if (target.isClass()) { this.className = target.getId(); }
        // Level and experience restart at 1 and 0, and resistance-training progress is cleared,
        // every time an evolution completes.
        this.level        = 1;
        this.experience   = 0;
        // 耐性訓練の蓄積は進化でリセットする
        resistanceTrainingDamage.clear();
        this.isEvolving   = false;
        this.evolutionTimer = 0;
        this.targetEvolutionId = "";

        // 竜系進化（アラバ・レンド）の場合は Wyrm の称号・スキルを削除する
        if (target instanceof com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution edTarget
                && edTarget == com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution.EARTH_DRAGON_ARABA) {
            // Reaching Araba drops the earth_wyrm skill and the Wyrm title; the Rend branch below
            // does the same for fire_wyrm.
            removeSkill("earth_wyrm");
            removeTitle("Wyrm");
        }
        if (target instanceof com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution fdTarget
                && fdTarget == com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution.FIRE_DRAGON_REND) {
            removeSkill("fire_wyrm");
            removeTitle("Wyrm");
        }

        // オーガ系への進化時に魔法適性を確定（未取得の場合のみ判定）
        if (target instanceof com.aldeto.mod.core.evolution.goblin.GoblinEvolution ge) {
            // Only these six goblin-line forms count as ogre forms for the magic-aptitude roll.
            boolean isOgreLine = ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.OGRE
                    || ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.OGRE_SHAMAN
                    || ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.HIGH_OGRE
                    || ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.OGRE_GENERAL
                    || ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.OGRE_KING
                    || ge == com.aldeto.mod.core.evolution.goblin.GoblinEvolution.ONI;
            // Aptitude is decided once; after it becomes true no later evolution rolls it again or
            // clears it.
            if (isOgreLine && !ogreMagicCapable) {
                // ゴブリンシャーマンからの進化時は100%魔法適性を継承、それ以外は30%の確率で抽選
                if ("goblin_shaman".equals(this.className)) {
                    // The goblin_shaman check reads className before it is touched, so it reflects
                    // the job held during this evolution.
                    ogreMagicCapable = true;
                } else {
                    // With no player a standalone RandomSource is used, so the roll still happens.
                    RandomSource rand = player != null ? player.m_217043_() : RandomSource.m_216327_();
                    // A float below 0.3 gives about a 30% chance of magic aptitude.
                    ogreMagicCapable = rand.m_188501_() < 0.3F;
                }
            }
        }

        // 進化先・ジョブ・魔法適性に応じた種族補正を加算
        RaceGrowth.StatDelta evoBonus = RaceGrowth.getDelta1(target, this.className, this.ogreMagicCapable);
        // The race bonus depends on target, job and magic aptitude, which is why aptitude is
        // settled first.
        this.maxHP += evoBonus.hp();
        this.maxMP += evoBonus.mp();
        this.maxSPYellow += evoBonus.spY();
        this.maxSPRed += evoBonus.spR();
        this.attack += evoBonus.atk();
        this.defense += evoBonus.def();
        this.magic += evoBonus.mag();
        this.resistance += evoBonus.res();
        this.speed += evoBonus.spd();

        // 各ステータスに成長補正を適用
        applySpeedGrowthCorrection();
        // Growth corrections run after the race bonus, so they act on the already-raised stats.
        applyMagicCapacityGrowthCorrection();
        applyLifeGrowthCorrection();
        applySpGrowthCorrection();
        applySpRedGrowthCorrection();
        applyAttackGrowthCorrection();
        applyDefenseGrowthCorrection();
        applyMagicGrowthCorrection();

        // 成長補正適用後の最大値で現行ステータスを全回復する
        this.currentSPYellow = this.maxSPYellow;
        // Current pools are filled from the corrected maximums before the random drain below.
        this.currentSPRed = this.maxSPRed;
        this.currentMP = this.maxMP;

        // Creative以外はMPと赤SPを最大値の1〜100%ランダムに消費する（最低1は残す）
        if (player != null && !player.m_7500_()) {
            // One random source supplies both percentages, each from 1 to 100.
            RandomSource rand = player.m_217043_();
            int softDownMpPercent = 1 + rand.m_188503_(100);
            int softDownSpPercent = 1 + rand.m_188503_(100);
            
            int maxMpVal = getMaxMP();
            int maxSpVal = getMaxSPRed();
            
            // Rounds up with a floor of 1: max MP 250 at 37% gives (9250 + 99) / 100 = 93 to
            // consume.
            int mpToConsume = Math.max(1, (maxMpVal * softDownMpPercent + 99) / 100);
            int spToConsume = Math.max(1, (maxSpVal * softDownSpPercent + 99) / 100);
            
            int currentMpVal = getMP();
            int currentSpVal = getSPRed();
            
            // Never leaves less than 1: 250 − 93 = 157 remains, and a drain at or above the
            // current value leaves 1.
            setMP(Math.max(1, currentMpVal - mpToConsume));
            setSPRed(Math.max(1, currentSpVal - spToConsume));
        }

        // 体格と部位を新しい種族に合わせて更新
        if (player != null) {
            // The size refresh runs before the parts rebuild so both match the new race.
            player.m_6210_();
            PlayerMultipartHandler.refreshParts(player, target);
        }

        // 進化完了の演出とボーナス付与
        if (player instanceof ServerPlayer serverPlayer) {
            // The completion sound plays at the player's current position, in the players sound
            // category.
            serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(),
                    SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0f, 1.0f);
            serverPlayer.m_213846_(Component.m_237113_("Evolution complete!").m_130940_(ChatFormatting.GREEN));
            
            // 各スキルに0〜必要経験値のランダムな経験値を付与
            for (SkillInstance skill : skills.values()) {
                // Each skill gets between 0 and its required experience inclusive, so a
                // requirement of 50 yields 0 to 50; skills requiring 0 or less are skipped.
                int req = skill.getRequiredExperience();
                if (req > 0) {
                    int amount = player.m_217043_().m_188503_(req + 1);
                    skill.addExperience(amount, player);
                }
            }
            // Skill points and evolution bonuses come before the sync so the client receives them
            // in one update.
            addSkillPoints(target.getEvolutionBonusPoints());
            // 進化ボーナスを付与
            grantEvolutionBonuses(target);
            SpiderCapability.sync(serverPlayer);
        }

        // --- HP回復・満腹度設定・進化デバフ除去 ---
        if (player != null) {
            // Health is set from maxHP, and the food level is set to the red SP maximum.
            player.m_21153_(this.maxHP);
            // 満腹度を赤SPの最大値に合わせる
            player.m_36324_().m_38705_(this.maxSPRed);
            // Removes the three effects that applyEvolutionSleepEffects added.
            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19610_);
            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19597_);
            player.m_21195_(net.minecraft.world.effect.MobEffects.f_19613_);
        }
    }

    // -----------------------------------------------------------------------
    // 魔法スキル判定
    // -----------------------------------------------------------------------
    // 魔法系スキル（名前に magic を含む、または hades / abyss）を持っているかを判定する
    private boolean hasMagicTypeSkill() {
        // An empty skill map gives false.
        return skills.keySet().stream().anyMatch(this::isMagicSkill);
    }

    /**
     * A null name is not magic; any id containing "magic", such as "dark_magic", counts, while
     * hades and abyss must match exactly.
     */
    private boolean isMagicSkill(String skillName) {
        if (skillName == null) return false;
        String s = skillName.toLowerCase();
        return s.contains("magic") || s.equals("hades") || s.equals("abyss");
    }
}
