/*
 * Builds fixed sets of nine integer base stats for each stage of the goblin line, exposed through
 * the RaceStats getters. Callers usually enter through the getStatsForEvolution overloads. These
 * fill in a seeded RandomSource, a null raceId and a false mage flag, then switch on the
 * GoblinEvolution value to a single generator. Each generator builds most stats as a base plus a
 * draw from m_188503_ on the supplied RandomSource, sometimes scaled by a class multiplier, and
 * falls back to fixed values when rand is null. Hobgoblin and high goblin generators read raceId
 * to choose multipliers, and the upper ogre tiers use isMageClass to choose their magic band.
 * Reordering or adding draws changes which value each stat receives from a given RandomSource.
 */
package com.aldeto.mod.core.evolution.goblin;

import com.aldeto.mod.core.evolution.RaceStats;

import net.minecraft.util.RandomSource;

/**
 * ゴブリン系統の個別ステータス
 */
public class GoblinStats implements RaceStats {
    
    /**
     * All nine stat fields are final and set only by the constructor, so a GoblinStats never
     * changes after creation; every factory below builds a new instance rather than adjusting an
     * existing one.
     */
    private final int baseHP;          // 基礎HP
    private final int baseMP;          // 基礎MP
    private final int baseSPYellow;    // 基礎黄色SP
    private final int baseSPRed;       // 基礎赤色SP
    private final int baseAttack;      // 基礎物理攻撃力
    private final int baseDefense;     // 基礎物理防御力
    private final int baseMagic;       // 基礎魔法攻撃力
    private final int baseResistance;  // 基礎魔法防御力
    private final int baseSpeed;       // 基礎素早さ
    
    /**
     * Stores the nine values as given, with no range checks. Every factory passes them by position
     * in the order HP, MP, yellow SP, red SP, attack, defense, magic, resistance, speed, so
     * swapping two arguments in a call mislabels those stats without any compile error.
     */
    public GoblinStats(int baseHP, int baseMP, int baseSPYellow, int baseSPRed,
                       int baseAttack, int baseDefense, int baseMagic, 
                       int baseResistance, int baseSpeed) {
        this.baseHP = baseHP;
        this.baseMP = baseMP;
        this.baseSPYellow = baseSPYellow;
        this.baseSPRed = baseSPRed;
        this.baseAttack = baseAttack;
        this.baseDefense = baseDefense;
        this.baseMagic = baseMagic;
        this.baseResistance = baseResistance;
        this.baseSpeed = baseSpeed;
    }
    
    /**
     * The nine RaceStats getters return the stored values unchanged; any class or evolution
     * scaling is already applied by the factory that built the instance.
     */
    @Override
    public int getBaseHP() {
        return baseHP;
    }
    
    @Override
    public int getBaseMP() {
        return baseMP;
    }
    
    @Override
    public int getBaseSPYellow() {
        return baseSPYellow;
    }
    
    @Override
    public int getBaseSPRed() {
        return baseSPRed;
    }
    
    @Override
    public int getBaseAttack() {
        return baseAttack;
    }
    
    @Override
    public int getBaseDefense() {
        return baseDefense;
    }
    
    @Override
    public int getBaseMagic() {
        return baseMagic;
    }
    
    @Override
    public int getBaseResistance() {
        return baseResistance;
    }
    
    @Override
    public int getBaseSpeed() {
        return baseSpeed;
    }
    
    /**
     * ランダムにステータスを生成
     * 各ステータスはランダムに分配される
     */
    public static GoblinStats generateRandomStats(RandomSource rand) {
        // A null rand is forwarded to generateBalancedStats on either branch, and that method then
        // returns its fixed fallback instead of random values; both branches reach the same
        // generator.
        if (rand == null) {
            return generateBalancedStats(null);
        }
        
        return generateBalancedStats(rand);
    }
    
    /**
     * バランス型ステータスを生成
     * HP・MP・SPは30-80、他のステータスは20-60の範囲
     */
    public static GoblinStats generateBalancedStats(RandomSource rand) {
        // Without a RandomSource the balanced fallback is 45 for HP, MP and both SP pools and 30
        // for the other five stats, so every call with null yields the same values.
        if (rand == null) {
            // デフォルト値
            return new GoblinStats(45, 45, 45, 45, 30, 30, 30, 30, 30);
        }
        
        // HP、MP、SP:Y、SP:R が30-80の間でランダム
        int hp = 30 + rand.m_188503_(51);      // 30-80
        // Each draw takes the next value from rand in the order written, with HP first; for
        // example, a draw of 25 gives hp 55.
        int mp = 30 + rand.m_188503_(51);      // 30-80
        int spYellow = 30 + rand.m_188503_(51); // 30-80
        int spRed = 30 + rand.m_188503_(51);   // 30-80
        
        // 他のステータスが20-60の間でランダム
        int attack = 20 + rand.m_188503_(41);   // 20-60
        // Defense, magic, resistance and speed follow the same 20-plus-draw pattern as attack, in
        // that order; reordering these lines changes which stat gets which value from a seeded
        // source.
        int defense = 20 + rand.m_188503_(41);
        int magic = 20 + rand.m_188503_(41);
        int resistance = 20 + rand.m_188503_(41);
        int speed = 20 + rand.m_188503_(41);
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ゴブリン・ファイターのステータスを生成
     * 物理攻撃力、物理防御力にわり振り
     */
    public static GoblinStats generateFighterStats(RandomSource rand) {
        if (rand == null) {
            // The fighter fallback raises attack and defense to 45 while magic, resistance and
            // speed stay at 30, matching the raised physical bands below.
            return new GoblinStats(45, 45, 45, 45, 45, 45, 30, 30, 30);
        }
        
        int hp = 30 + rand.m_188503_(51);
        int mp = 30 + rand.m_188503_(51);
        int spYellow = 30 + rand.m_188503_(51);
        int spRed = 30 + rand.m_188503_(51);
        
        // 物理系が高め、魔法系・素早さが低め
        int attack = 30 + rand.m_188503_(41);   // 30-70
        // Attack and defense start from 30 rather than 20, while magic, resistance and speed start
        // from 15 with a draw bound of 31; a draw of 10 therefore gives defense 40 but magic only
        // 25.
        int defense = 30 + rand.m_188503_(41);  // 30-70
        int magic = 15 + rand.m_188503_(31);    // 15-45
        int resistance = 15 + rand.m_188503_(31); // 15-45
        int speed = 15 + rand.m_188503_(31);    // 15-45
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ゴブリン・レンジャーのステータスを生成
     * 素早さにわり振り
     */
    public static GoblinStats generateRangerStats(RandomSource rand) {
        if (rand == null) {
            // The ranger fallback differs from the balanced one only in speed, which is 45 instead
            // of 30.
            return new GoblinStats(45, 45, 45, 45, 30, 30, 30, 30, 45);
        }
        
        int hp = 30 + rand.m_188503_(51);
        int mp = 30 + rand.m_188503_(51);
        int spYellow = 30 + rand.m_188503_(51);
        int spRed = 30 + rand.m_188503_(51);
        
        // 素早さが高め
        int attack = 20 + rand.m_188503_(41);   // 20-60
        int defense = 20 + rand.m_188503_(41);  // 20-60
        int magic = 15 + rand.m_188503_(31);    // 15-45
        int resistance = 15 + rand.m_188503_(31); // 15-45
        // Speed is the only stat here based at 30; attack and defense keep the balanced 20 base,
        // while magic and resistance drop to the 15 base.
        int speed = 30 + rand.m_188503_(41);    // 30-70
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ゴブリン・シャーマンのステータスを生成
     * 魔法系にわり振り
     */
    public static GoblinStats generateShamanStats(RandomSource rand) {
        if (rand == null) {
            // The shaman fallback raises MP to 60 and magic and resistance to 45, leaving the
            // physical stats and speed at 30.
            return new GoblinStats(45, 60, 45, 45, 30, 30, 45, 45, 30);
        }
        
        int hp = 30 + rand.m_188503_(51);
        // MP is the only pool here using base 45 and bound 61, so a draw of 30 gives mp 75.
        int mp = 45 + rand.m_188503_(61);  // MPが高め
        int spYellow = 30 + rand.m_188503_(51);
        int spRed = 30 + rand.m_188503_(51);
        
        // 魔法系が高め
        int attack = 15 + rand.m_188503_(31);   // 15-45
        int defense = 15 + rand.m_188503_(31);  // 15-45
        // Magic and resistance use the 30 base while attack, defense and speed use the 15 base,
        // the reverse of the fighter layout.
        int magic = 30 + rand.m_188503_(41);    // 30-70
        int resistance = 30 + rand.m_188503_(41); // 30-70
        int speed = 15 + rand.m_188503_(31);    // 15-45
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ゴブリン系統のベースステータスを取得
     * 
     * @param evolution ゴブリン進化段階
     * @return ゴブリン系統のベースステータス
     */
    public static GoblinStats getStatsForEvolution(GoblinEvolution evolution) {
        // evolutionの場合もシードを使用（null対策）
        long seed = evolution != null ? evolution.getId().hashCode() : 0;
        // The seed is the hash of evolution.getId(), or 0 when evolution is null, and is handed to
        // m_216335_ to build a new RandomSource on each call; calls for the same evolution
        // therefore start from the same seed value.
        return getStatsForEvolution(evolution, RandomSource.m_216335_(seed));
    }
    
    /**
     * ゴブリン系統のベースステータスを取得（乱数源指定）
     * 同じ乱数源を使えば同じ値が生成される
     * 
     * @param evolution ゴブリン進化段階
     * @param rand 乱数源
     * @return ゴブリン系統のベースステータス
     */
    public static GoblinStats getStatsForEvolution(GoblinEvolution evolution, RandomSource rand) {
        // デフォルトのクラス名でオーバーロードを呼び出し
        return getStatsForEvolution(evolution, rand, null);
    }
    
    /**
     * ゴブリン系統のベースステータスを取得（クラス名と乱数源指定）
     * 
     * HOBGOBLIN/HIGH_GOBLINの場合、クラス別補正値を適用
     * 
     * @param evolution ゴブリン進化段階
     * @param rand 乱数源
     * @param raceId クラス種族ID（HOBGOBLIN/HIGH_GOBLIN時に必要）
     * @return ゴブリン系統のベースステータス
     */
    public static GoblinStats getStatsForEvolution(GoblinEvolution evolution, RandomSource rand, String raceId) {
        // Passes false for isMageClass, so callers of this overload always get the non-mage bands
        // for the ogre tiers.
        return getStatsForEvolution(evolution, rand, raceId, false);
    }
    
    /**
     * ゴブリン系統のベースステータスを取得
     * 
     * @param isMageClass オーガ系で魔法職の補正を適用するか
     */
    public static GoblinStats getStatsForEvolution(GoblinEvolution evolution, RandomSource rand, String raceId, boolean isMageClass) {
        // A null evolution falls back to the balanced goblin generator with whatever rand was
        // supplied, so rand may also be null on this path.
        if (evolution == null) {
            return generateBalancedStats(rand);
        }
        
        // Each GoblinEvolution constant maps to exactly one generator. raceId reaches only the
        // hobgoblin, high goblin and oni generators, and isMageClass only OGRE, HIGH_OGRE,
        // OGRE_GENERAL and OGRE_KING, so OGRE_SHAMAN uses neither.
        switch (evolution) {
            case GOBLIN:
                return generateBalancedStats(rand);
                
            case GOBLIN_FIGHTER:
                return generateFighterStats(rand);
                
            case GOBLIN_RANGER:
                return generateRangerStats(rand);

            case GOBLIN_SHAMAN:
                return generateShamanStats(rand);
                
            case HOBGOBLIN:
                return generateHobgoblinStats(rand, raceId);
                
            case HIGH_GOBLIN:
                return generateHighGoblinStats(rand, raceId);
                
            case OGRE:
                return generateOgreStats(rand, isMageClass);
                
            case OGRE_SHAMAN:
                return generateOgreShamanStats(rand);
                
            case HIGH_OGRE:
                return generateHighOgreStats(rand, isMageClass);
                
            case OGRE_GENERAL:
                return generateOgreGeneralStats(rand, isMageClass);
                
            case OGRE_KING:
                return generateOgreKingStats(rand, isMageClass);
                
            case ONI:
                return generateOniStats(rand, raceId);
                
            // A constant added to GoblinEvolution without a case here ends in this branch, which
            // throws IncompatibleClassChangeError instead of returning stats.
            default:
                throw new IncompatibleClassChangeError();
        }
    }
    
    /**
     * 鬼神のステータスを生成
     * - HP・SP:Y・SP:Rが2800-3200
     * - MPが3000-3400
     * - 物理攻撃力が2600-3000
     * - 物理防御力が物理攻撃力の約90%（2340-2700）
     * - 素早さが2000-2400
     * - 魔法攻撃力が3000-3400、魔法防御力が2800-3200
     * 
     * @param rand 乱数源
     * @param raceId クラス種族ID（未使用）
     * @return 鬼神のステータス
     */
    public static GoblinStats generateOniStats(RandomSource rand, String raceId) {
        // HP・SP:Y・SP:Rが2800-3200、MPが3000-3400
        int hp = rand != null ? 2800 + rand.m_188503_(401) : 3000;      // 2800-3200
        // Every Oni stat has a fixed fallback for a null rand; with rand present, each drawn stat
        // uses a base plus a draw with bound 401, so hp of 2800 plus a draw of 150 is 2950.
        int mp = rand != null ? 3000 + rand.m_188503_(401) : 3200;      // 3000-3400
        int spYellow = rand != null ? 2800 + rand.m_188503_(401) : 3000; // 2800-3200
        // Red SP copies yellow SP instead of drawing, so the two pools are always equal for an Oni
        // and one fewer value is taken from rand.
        int spRed = spYellow;                                             // 2800-3200
        
        // 物理攻撃力が2600-3000
        int attack = rand != null ? 2600 + rand.m_188503_(401) : 2800;  // 2600-3000
        // 物理防御力が物理攻撃力の約90%
        int defense = (int)(attack * 0.9);                               // 2340-2700
        
        // 魔法攻撃力が3000-3400、魔法防御力が2800-3200
        int magic = rand != null ? 3000 + rand.m_188503_(401) : 3200;    // 3000-3400
        // Magic and resistance each take their own draw, whereas defense above takes none because
        // it is derived from attack.
        int resistance = rand != null ? 2800 + rand.m_188503_(401) : 3000; // 2800-3200
        
        // 素早さが2000-2400
        int speed = rand != null ? 2000 + rand.m_188503_(401) : 2200;  // 2000-2400
        
        // Defense is attack times 0.9 truncated to int, so the fallback attack 2800 gives 2520 and
        // a drawn attack of 2605 gives 2344.
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * オーガ領主のステータスを生成
     * HP・SP・物理攻撃力: 600-650
     */
    public static GoblinStats generateOgreKingStats(RandomSource rand, boolean isMageClass) {
        // The Ogre King draws hp, yellow SP, attack and speed in that order before the mage
        // branch, with fallbacks at the middle of each band, such as 625 for 600-650 and 580 for
        // 550-610.
        int hp = rand != null ? 600 + rand.m_188503_(51) : 625;      // 600-650
        int spYellow = rand != null ? 600 + rand.m_188503_(51) : 625; // 600-650
        // As for the Oni, red SP mirrors yellow SP and takes no draw.
        int spRed = spYellow;                                           // 600-650
        
        int attack = rand != null ? 600 + rand.m_188503_(51) : 625;  // 600-650
        // Defense truncates attack times 0.9, so the fallback 625 gives 562 because 562.5 is cut
        // down.
        int defense = (int)(attack * 0.9);                              // 540-585
        int speed = rand != null ? 550 + rand.m_188503_(61) : 580;   // 550-610
        
        int mp, magic, resistance;
        // isMageClass shifts MP, magic and resistance together to the higher band; with a null
        // rand the mage fallback is 700 for each, against 550 otherwise.
        if (isMageClass) {
            // 魔法職: MP・魔法攻撃力・魔法防御力が650-750
            mp = rand != null ? 650 + rand.m_188503_(101) : 700;         // 650-750
            magic = rand != null ? 650 + rand.m_188503_(101) : 700;      // 650-750
            resistance = rand != null ? 650 + rand.m_188503_(101) : 700; // 650-750
        } else {
            // 非魔法職: MP・魔法攻撃力・魔法防御力が500-600
            mp = rand != null ? 500 + rand.m_188503_(101) : 550;         // 500-600
            magic = rand != null ? 500 + rand.m_188503_(101) : 550;      // 500-600
            resistance = rand != null ? 500 + rand.m_188503_(101) : 550; // 500-600
        }
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * オーガ将軍のステータスを生成
     * HP・SP・物理攻撃力: 420-455
     */
    public static GoblinStats generateOgreGeneralStats(RandomSource rand, boolean isMageClass) {
        // Uses the same structure as the Ogre King with narrower bands: base 420, bound 36 and
        // fallback 437. A draw of 20 gives 440, and defense then becomes 396.
        int hp = rand != null ? 420 + rand.m_188503_(36) : 437;      // 420-455
        int spYellow = rand != null ? 420 + rand.m_188503_(36) : 437; // 420-455
        int spRed = spYellow;                                           // 420-455
        
        int attack = rand != null ? 420 + rand.m_188503_(36) : 437;  // 420-455
        int defense = (int)(attack * 0.9);                              // 378-409
        // Speed has its own base of 385, bound 43 and fallback 406.
        int speed = rand != null ? 385 + rand.m_188503_(43) : 406;   // 385-427
        
        int mp, magic, resistance;
        // The mage bands use base 455 with bound 71 and fallback 490; the non-mage bands use base
        // 350 with fallback 385.
        if (isMageClass) {
            // 魔法職: MP・魔法攻撃力・魔法防御力が455-525
            mp = rand != null ? 455 + rand.m_188503_(71) : 490;         // 455-525
            magic = rand != null ? 455 + rand.m_188503_(71) : 490;      // 455-525
            resistance = rand != null ? 455 + rand.m_188503_(71) : 490; // 455-525
        } else {
            // 非魔法職: MP・魔法攻撃力・魔法防御力が350-420
            mp = rand != null ? 350 + rand.m_188503_(71) : 385;         // 350-420
            magic = rand != null ? 350 + rand.m_188503_(71) : 385;      // 350-420
            resistance = rand != null ? 350 + rand.m_188503_(71) : 385; // 350-420
        }
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ハイオーガのステータスを生成
     * HP・SP・物理攻撃力: 360-390
     */
    public static GoblinStats generateHighOgreStats(RandomSource rand, boolean isMageClass) {
        // The High Ogre follows the Ogre General layout with base 360, bound 31 and fallback 375;
        // the fallback defense is 337, from 375 times 0.9.
        int hp = rand != null ? 360 + rand.m_188503_(31) : 375;      // 360-390
        int spYellow = rand != null ? 360 + rand.m_188503_(31) : 375; // 360-390
        int spRed = spYellow;                                           // 360-390
        
        int attack = rand != null ? 360 + rand.m_188503_(31) : 375;  // 360-390
        int defense = (int)(attack * 0.9);                              // 324-351
        int speed = rand != null ? 330 + rand.m_188503_(37) : 348;   // 330-366
        
        int mp, magic, resistance;
        // Mage MP, magic and resistance use base 390 and non-mage use base 300, both with bound
        // 61.
        if (isMageClass) {
            // 魔法職: MP・魔法攻撃力・魔法防御力が390-450
            mp = rand != null ? 390 + rand.m_188503_(61) : 420;         // 390-450
            magic = rand != null ? 390 + rand.m_188503_(61) : 420;      // 390-450
            resistance = rand != null ? 390 + rand.m_188503_(61) : 420; // 390-450
        } else {
            // 非魔法職: MP・魔法攻撃力・魔法防御力が300-360
            mp = rand != null ? 300 + rand.m_188503_(61) : 330;         // 300-360
            magic = rand != null ? 300 + rand.m_188503_(61) : 330;      // 300-360
            resistance = rand != null ? 300 + rand.m_188503_(61) : 330; // 300-360
        }
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * オーガ・シャーマンのステータスを生成
     * HP・SP・物理攻撃力: 270-293
     */
    public static GoblinStats generateOgreShamanStats(RandomSource rand) {
        // The Ogre Shaman takes no mage flag, but its MP, magic and resistance share their own
        // band of base 225 and bound 46, which is lower than its HP band.
        int hp = rand != null ? 270 + rand.m_188503_(24) : 281;      // 270-293
        int mp = rand != null ? 225 + rand.m_188503_(46) : 247;     // 225-270
        int spYellow = rand != null ? 270 + rand.m_188503_(24) : 281; // 270-293
        // Red SP again copies yellow SP instead of drawing.
        int spRed = spYellow;                                           // 270-293
        
        int attack = rand != null ? 270 + rand.m_188503_(24) : 281;  // 270-293
        // The fallback attack 281 gives defense 252 after truncating 252.9.
        int defense = (int)(attack * 0.9);                              // 243-263
        int magic = rand != null ? 225 + rand.m_188503_(46) : 247;  // 225-270
        int resistance = rand != null ? 225 + rand.m_188503_(46) : 247; // 225-270
        int speed = rand != null ? 248 + rand.m_188503_(28) : 261;   // 248-275
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ホブゴブリンのステータスを生成
     * HP・MP・SPが45-120の間でランダム、他のステータスはクラス別補正値を適用
     * 
     * @param rand 乱数源
     * @param raceId クラス種族ID
     * @return ホブゴブリンのステータス
     */
    public static GoblinStats generateHobgoblinStats(RandomSource rand, String raceId) {
        // ベースステータス（クラス補正なし）
        int hp = rand != null ? 45 + rand.m_188503_(76) : 67;      // 45-120
        // Hobgoblin pools use base 45 and bound 76, each drawn separately, so unlike the upper
        // ogre tiers red SP can differ from yellow SP; the null fallback is 67 for all four.
        int mp = rand != null ? 45 + rand.m_188503_(76) : 67;      // 45-120
        int spYellow = rand != null ? 45 + rand.m_188503_(76) : 67; // 45-120
        int spRed = rand != null ? 45 + rand.m_188503_(76) : 67;    // 45-120
        
        // クラス別補正値
        float atkMul, defMul, magMul, resMul, spdMul;
        // raceId is compared by calling equals on each literal, so a null or unrecognised raceId
        // falls through to the default branch instead of throwing, and matching is exact and
        // case-sensitive.
        if ("goblin_fighter".equals(raceId)) {
            // ファイター: 物理攻撃力・物理防御力に+75%
            atkMul = 1.75f;
            // The favoured stats get 1.75 and every other stat gets 1.5, so no stat keeps its raw
            // draw.
            defMul = 1.75f;
            magMul = 1.5f;
            resMul = 1.5f;
            spdMul = 1.5f;
        } else if ("goblin_ranger".equals(raceId)) {
            // レンジャー: 素早さに+75%
            atkMul = 1.5f;
            defMul = 1.5f;
            magMul = 1.5f;
            resMul = 1.5f;
            spdMul = 1.75f;
        } else if ("goblin_shaman".equals(raceId)) {
            // シャーマン: 魔法攻撃力・魔法防御力に+75%
            atkMul = 1.5f;
            defMul = 1.5f;
            magMul = 1.75f;
            resMul = 1.75f;
            spdMul = 1.5f;
        } else {
            // デフォルト: 物理攻撃力・物理防御力・魔法攻撃力・魔法防御力・素早さに+50%
            atkMul = 1.5f;
            defMul = 1.5f;
            magMul = 1.5f;
            resMul = 1.5f;
            spdMul = 1.5f;
        }
        
        // Each stat draws base 20 plus a value with bound 41, then is multiplied and truncated: a
        // fighter drawing 15 gets attack 61, from 35 times 1.75. Without rand the fallback is 30
        // times the multiplier, which is 52 at 1.75 and 45 at 1.5.
        int attack = rand != null ? (int)((20 + rand.m_188503_(41)) * atkMul) : (int)(30 * atkMul);
        int defense = rand != null ? (int)((20 + rand.m_188503_(41)) * defMul) : (int)(30 * defMul);
        int magic = rand != null ? (int)((20 + rand.m_188503_(41)) * magMul) : (int)(30 * magMul);
        int resistance = rand != null ? (int)((20 + rand.m_188503_(41)) * resMul) : (int)(30 * resMul);
        int speed = rand != null ? (int)((20 + rand.m_188503_(41)) * spdMul) : (int)(30 * spdMul);
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * ハイゴブリンのステータスを生成
     * - HP・MP・SPが110-159の間でランダム
     * - 他のステータスはクラス別補正値を適用
     * - ファイターは物理攻撃・物理防御×2.5、それ以外×2.2
     * - レンジャーは素早さ×2.5、シャーマンは魔法攻撃・魔法防御×2.5
     * 
     * @param rand 乱数源
     * @param raceId クラス種族ID
     * @return ハイゴブリンのステータス
     */
    public static GoblinStats generateHighGoblinStats(RandomSource rand, String raceId) {
        // ベースステータス（クラス補正なし）
        int hp = rand != null ? 110 + rand.m_188503_(50) : 135;      // 110-159
        // High goblin pools use base 110 and bound 50 with fallback 135, each drawn independently.
        int mp = rand != null ? 110 + rand.m_188503_(50) : 135;      // 110-159
        int spYellow = rand != null ? 110 + rand.m_188503_(50) : 135; // 110-159
        int spRed = rand != null ? 110 + rand.m_188503_(50) : 135;    // 110-159
        
        // クラス別補正値
        float atkMul, defMul, magMul, resMul, spdMul;
        // Uses the same exact raceId matching as the hobgoblin, with 2.5 for favoured stats and
        // 2.2 otherwise; a null or unknown raceId gets 2.2 for every stat.
        if ("goblin_fighter".equals(raceId)) {
            // ファイター: 物理攻撃力・物理防御力に×2.5
            atkMul = 2.5f;
            defMul = 2.5f;
            magMul = 2.2f;
            resMul = 2.2f;
            spdMul = 2.2f;
        } else if ("goblin_ranger".equals(raceId)) {
            // レンジャー: 素早さに×2.5
            atkMul = 2.2f;
            defMul = 2.2f;
            magMul = 2.2f;
            resMul = 2.2f;
            spdMul = 2.5f;
        } else if ("goblin_shaman".equals(raceId)) {
            // シャーマン: 魔法攻撃力・魔法防御力に×2.5
            atkMul = 2.2f;
            defMul = 2.2f;
            magMul = 2.5f;
            resMul = 2.5f;
            spdMul = 2.2f;
        } else {
            // デフォルト: 全ステータス×2.2
            atkMul = 2.2f;
            defMul = 2.2f;
            magMul = 2.2f;
            resMul = 2.2f;
            spdMul = 2.2f;
        }
        
        // With a null rand the fallback is 30 times the multiplier, giving 75 at 2.5 and 66 at
        // 2.2; a drawn 40 at 2.5 gives 100.
        int attack = rand != null ? (int)((20 + rand.m_188503_(41)) * atkMul) : (int)(30 * atkMul);
        int defense = rand != null ? (int)((20 + rand.m_188503_(41)) * defMul) : (int)(30 * defMul);
        int magic = rand != null ? (int)((20 + rand.m_188503_(41)) * magMul) : (int)(30 * magMul);
        int resistance = rand != null ? (int)((20 + rand.m_188503_(41)) * resMul) : (int)(30 * resMul);
        int speed = rand != null ? (int)((20 + rand.m_188503_(41)) * spdMul) : (int)(30 * spdMul);
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
    
    /**
     * Base Ogre stats scale physical values up after drawing and scale speed down, and isMageClass
     * chooses between a boosted and a halved magic band. Unlike the higher ogre tiers, red SP
     * takes its own draw here, and defense is drawn rather than derived from attack.
     */
    public static GoblinStats generateOgreStats(RandomSource rand, boolean isMageClass) {
        // HP、MP、SP:Y、SP:R
        int hp = rand != null ? 60 + rand.m_188503_(101) : 90;      // 60-160
        int mp = rand != null ? 45 + rand.m_188503_(76) : 67;      // 45-120
        int spYellow = rand != null ? 40 + rand.m_188503_(61) : 60; // 40-100
        int spRed = rand != null ? 40 + rand.m_188503_(61) : 60;    // 40-100
        
        // 他のステータス
        int attack = rand != null ? (int)((40 + rand.m_188503_(41)) * 2.0f) : 80;     // 80-160 (×2)
        // Defense multiplies a base-35 draw by 1.75 and truncates, so the lowest draw gives 61
        // from 61.25, matching the fallback; attack doubles a base-40 draw in the same way, with
        // fallback 80.
        int defense = rand != null ? (int)((35 + rand.m_188503_(41)) * 1.75f) : 61; // 61-131 (×1.75)
        
        int magic;
        int resistance;
        // 魔法職補正値は50%（1.5倍）、それ以外は0.5倍
        final float MAGIC_BONUS = 1.5f;
        // Mage ogres scale a base-30 draw by 1.5, so a draw of 10 gives 60. Non-mage ogres halve a
        // base-10 draw, so the same draw gives 10, and the non-mage fallback is 10 against 45 for
        // mages.
        if (isMageClass) {
            // 魔法系クラスの場合: 魔法攻撃力と魔法防御力に+50%
            magic = rand != null ? (int)((30 + rand.m_188503_(41)) * MAGIC_BONUS) : 45;  // 45-105
            resistance = rand != null ? (int)((30 + rand.m_188503_(41)) * MAGIC_BONUS) : 45; // 45-105
        } else {
            // 非魔法系クラスの場合: ベースステータスから大幅に減少
            magic = rand != null ? (int)((10 + rand.m_188503_(31)) * 0.5f) : 10;        // 5-20
            resistance = rand != null ? (int)((10 + rand.m_188503_(31)) * 0.5f) : 10;  // 5-20
        }
        // Speed is drawn after the magic branch, and both branches take two draws, so the
        // isMageClass setting doesn't change how many values are used before it. A draw of 0 gives
        // 11 after truncating 11.25, and the fallback is 16.
        int speed = rand != null ? (int)((15 + rand.m_188503_(31)) * 0.75f) : 16;    // 11-33 (×0.75)
        
        return new GoblinStats(hp, mp, spYellow, spRed, attack, defense, magic, resistance, speed);
    }
}
