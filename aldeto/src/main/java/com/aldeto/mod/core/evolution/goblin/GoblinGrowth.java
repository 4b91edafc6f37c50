/*
 * Works out the stat gains a goblin-line creature gets for one level, chosen by its evolution. The
 * five-argument getGrowthDelta picks one method per form, and the shorter overloads pass a null
 * class name and no ogre magic. Each form method starts hp, mp, spY, spR, atk, def, mag, res and
 * spd from fixed bases. It then adds bonuses tied to the level (level % n == 0) and bonuses drawn
 * from rand, and packs the result into a StatDelta. The Ogre General, Ogre King and Oni forms
 * scale their bases with roll, while the others start from small integers. Every result depends on
 * the order of draws from the shared Random, so with a seeded Random any reordering of draws
 * changes the outcomes.
 */
package com.aldeto.mod.core.evolution.goblin;

import com.aldeto.mod.core.evolution.RaceGrowth;

import java.util.Random;

public class GoblinGrowth extends RaceGrowth {

    public static StatDelta getGrowthDelta(GoblinEvolution evolution, int level, Random rand) {
        return getGrowthDelta(evolution, level, rand, null);
    }

    public static StatDelta getGrowthDelta(GoblinEvolution evolution, int level, Random rand, String className) {
        return getGrowthDelta(evolution, level, rand, className, false);
    }

    public static StatDelta getGrowthDelta(GoblinEvolution evolution, int level, Random rand,
            String className, boolean ogreMagicCapable) {
        // A switch expression with no default must cover every GoblinEvolution constant, and a
        // null evolution throws NullPointerException. className reaches only the HIGH_GOBLIN
        // branch, and ogreMagicCapable reaches only the five ogre forms.
        return switch (evolution) {
            case GOBLIN -> getBaseGoblinDelta(level, rand);
            case HOBGOBLIN -> getHobgoblinDelta(level, rand);
            case GOBLIN_FIGHTER -> getFighterDelta(level, rand);
            case GOBLIN_SHAMAN -> getShamanDelta(level, rand);
            case GOBLIN_RANGER -> getRangerDelta(level, rand);
            case HIGH_GOBLIN -> getHighGoblinDelta(level, rand, className);
            case OGRE -> getOgreDelta(level, rand, ogreMagicCapable);
            case OGRE_SHAMAN -> getOgreShamanDelta(level, rand, ogreMagicCapable);
            case HIGH_OGRE -> getHighOgreDelta(level, rand, ogreMagicCapable);
            case OGRE_GENERAL -> getOgreGeneralDelta(level, rand, ogreMagicCapable);
            case OGRE_KING -> getOgreKingDelta(level, rand, ogreMagicCapable);
            case ONI -> getOniDelta(level, rand);
        };
    }

    private static double roll(double min, double max, Random rand) {
        // Because nextDouble is in [0, 1), the result is uniform in [min, max). For example, min
        // 0.88, max 1.18 and a draw of 0.5 give 1.03.
        return min + rand.nextDouble() * (max - min);
    }

    // ── 禍つ鬼 ─ エンド種族 ─────────────────────────────────────────────
    // 魔法側: mag/res が主軸になり、4 レベルごとにブースト。
    // 超低確率の"鬼神化"で全ステータス同時に上昇。
    public static StatDelta getOniDelta(int level, Random rand) {
        // Each stat is its base times its own roll in [0.88, 1.18), cut down by the int cast. For
        // example, hp 59 × 1.03 = 60.77 becomes 60, and hp always lands between 51 and 69 before
        // any bonus.
        double hpB = 59, mpB = 65, spB = 56, atkB = 46, defB = 46, magB = 60, resB = 62, spdB = 55;
        int hp=(int)(hpB*roll(0.88,1.18,rand)), mp=(int)(mpB*roll(0.88,1.18,rand));
        // spR copies spY's single roll, and both get the same +25 below, so the two values always
        // come out equal.
        int spY=(int)(spB*roll(0.88,1.18,rand)), spR=spY;
        int atk=(int)(atkB*roll(0.88,1.18,rand)), def=(int)(defB*roll(0.88,1.18,rand));
        int mag=(int)(magB*roll(0.88,1.18,rand)), res=(int)(resB*roll(0.88,1.18,rand));
        int spd=(int)(spdB*roll(0.88,1.18,rand));

        // ── 毎 4 レベル：魔法大幅ブースト ───────────────────────────────
        if (level % 4 == 0) { mag += 20; res += 18; mp += 15; }

        // ── 22% 確率：魔法強化発動 ─────────────────────────────────────
        if (rand.nextFloat() < 0.22f) { mag += 15; mp += 10; }

        // ── 10% 確率：鬼神魔法覚醒（mag/res/mp 同時上昇） ─────────
        if (rand.nextFloat() < 0.10f) { mag += 30; res += 25; mp += 20; }

        // ── 4% 確率：鬼神化（全ステータス上昇） ─
        if (rand.nextFloat() < 0.04f) {
            // mag gets twice the +25 given to every other stat. The four chance checks above draw
            // on their own, so all of them can fire in the same level.
            mag += 50; hp += 25; mp += 25;
            spY += 25; spR += 25; atk += 25; def += 25; res += 25; spd += 25;
        }

        // ── 毎 5 レベル：素早さ覚醒 ─────────────────────────────────────
        if (level % 5 == 0) { spd += 8; }

        // Levels that are multiples of 20, such as 20 and 40, get both the every-4 magic boost and
        // the every-5 speed bonus.
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── オーガキング ─────────────────────────────────────────────────
    // オーガジェネラルより高いベースの物理型。
    // 魔法能力を持つ場合は MAG/RES も成長する。
    public static StatDelta getOgreKingDelta(int level, Random rand, boolean ogreMagicCapable) {
        // Uses the same roll-then-bonus scheme as Oni, but with a [0.85, 1.20) spread and
        // atk/def-weighted bases.
        double hpB = 65, mpB = 55, spB = 65, atkB = 70, defB = 65, magB = 20, resB = 20, spdB = 30;
        int hp=(int)(hpB*roll(0.85,1.20,rand)),mp=(int)(mpB*roll(0.85,1.20,rand)),spY=(int)(spB*roll(0.85,1.20,rand)),spR=spY;
        int atk=(int)(atkB*roll(0.85,1.20,rand)),def=(int)(defB*roll(0.85,1.20,rand)),mag=(int)(magB*roll(0.85,1.20,rand)),res=(int)(resB*roll(0.85,1.20,rand)),spd=(int)(spdB*roll(0.85,1.20,rand));
        if(level%4==0){atk+=25;def+=20;}
        if(rand.nextFloat()<0.20f){atk+=20;hp+=15;def+=12;}
        // The 20%, 8% and 4% checks draw on their own, so they can stack. At worst that adds 20 +
        // 45 + 65 = 130 atk on top of the rolled value.
        if(rand.nextFloat()<0.08f){atk+=45;def+=35;}
        if(rand.nextFloat()<0.04f){atk+=65;def+=50;hp+=45;}
        if(level%5==0){spd+=10;}
        // The magic draws happen only when the ogre is magic-capable. They come last, so they
        // don't shift the earlier draws.
        if(ogreMagicCapable){
            if(rand.nextFloat()<0.15f){mag+=10;res+=8;}
            // At level 12 the every-3 magic bonus and the every-4 atk/def boost apply together.
            if(level%3==0){mag+=12;res+=10;}
        }
        return new StatDelta(hp,mp,spY,spR,atk,def,mag,res,spd);
    }

    /**
     * Has the same layout as getOgreKingDelta, with lower bases, smaller bonuses and a [0.85,
     * 1.18) spread.
     */
    public static StatDelta getOgreGeneralDelta(int level, Random rand, boolean ogreMagicCapable) {
        double hpB = 55, mpB = 45, spB = 55, atkB = 60, defB = 60, magB = 15, resB = 15, spdB = 25;
        int hp=(int)(hpB*roll(0.85,1.18,rand)),mp=(int)(mpB*roll(0.85,1.18,rand)),spY=(int)(spB*roll(0.85,1.18,rand)),spR=spY;
        int atk=(int)(atkB*roll(0.85,1.18,rand)),def=(int)(defB*roll(0.85,1.18,rand)),mag=(int)(magB*roll(0.85,1.18,rand)),res=(int)(resB*roll(0.85,1.18,rand)),spd=(int)(spdB*roll(0.85,1.18,rand));
        if(level%4==0){atk+=20;def+=16;}
        if(rand.nextFloat()<0.20f){atk+=15;hp+=12;}
        if(rand.nextFloat()<0.08f){atk+=35;def+=28;}
        if(rand.nextFloat()<0.04f){atk+=50;def+=40;hp+=30;}
        if(level%5==0){spd+=8;}
        if(ogreMagicCapable){
            if(rand.nextFloat()<0.15f){mag+=8;res+=6;}
            if(level%3==0){mag+=10;res+=8;}
        }
        return new StatDelta(hp,mp,spY,spR,atk,def,mag,res,spd);
    }

    /**
     * Uses a narrower [0.85, 1.15) spread and has no 4% top tier. Speed grows every 6 levels, and
     * the magic bonus lands on the same every-4 levels as the atk/def boost.
     */
    public static StatDelta getHighOgreDelta(int level, Random rand, boolean ogreMagicCapable) {
        double hpB = 25, mpB = 12, spB = 24, atkB = 30, defB = 26, magB = 8, resB = 8, spdB = 10;
        int hp=(int)(hpB*roll(0.85,1.15,rand)),mp=(int)(mpB*roll(0.85,1.15,rand)),spY=(int)(spB*roll(0.85,1.15,rand)),spR=spY;
        int atk=(int)(atkB*roll(0.85,1.15,rand)),def=(int)(defB*roll(0.85,1.15,rand)),mag=(int)(magB*roll(0.85,1.15,rand)),res=(int)(resB*roll(0.85,1.15,rand)),spd=(int)(spdB*roll(0.85,1.15,rand));
        if(level%4==0){atk+=12;def+=10;}
        if(rand.nextFloat()<0.20f){hp+=8;atk+=6;}
        if(rand.nextFloat()<0.10f){atk+=18;def+=14;}
        if(level%6==0){spd+=5;}
        if(ogreMagicCapable){
            if(rand.nextFloat()<0.15f){mag+=6;res+=5;}
            if(level%4==0){mag+=8;res+=6;}
        }
        return new StatDelta(hp,mp,spY,spR,atk,def,mag,res,spd);
    }

    public static StatDelta getOgreShamanDelta(int level, Random rand, boolean ogreMagicCapable) {
        // The bases lean physical, and mag/res start at 4. Even the lowest roll keeps them at 3,
        // since 4 × 0.85 = 3.4 becomes 3.
        double hpB = 22, mpB = 8, spB = 20, atkB = 28, defB = 24, magB = 4, resB = 4, spdB = 5;
        int hp=(int)(hpB*roll(0.85,1.15,rand)),mp=(int)(mpB*roll(0.85,1.15,rand)),spY=(int)(spB*roll(0.85,1.15,rand)),spR=spY;
        int atk=(int)(atkB*roll(0.85,1.15,rand)),def=(int)(defB*roll(0.85,1.15,rand)),mag=(int)(magB*roll(0.85,1.15,rand)),res=(int)(resB*roll(0.85,1.15,rand)),spd=(int)(spdB*roll(0.85,1.15,rand));
        if(level%4==0){atk+=10;def+=8;}
        if(rand.nextFloat()<0.18f){hp+=8;atk+=6;}
        if(rand.nextFloat()<0.08f){atk+=20;def+=15;}
        // Unlike the other ogre forms, speed here grows only by chance, with no level-based bonus.
        if(rand.nextFloat()<0.15f){spd+=2;}
        if(ogreMagicCapable){
            if(rand.nextFloat()<0.15f){mag+=4;res+=3;}
            if(level%4==0){mag+=5;res+=4;}
        }
        return new StatDelta(hp,mp,spY,spR,atk,def,mag,res,spd);
    }


    // ── ホブゴブリン ──────────────────────────────────────────────────
    // ゴブリンより高いベースに、周期ボーナスとランダムボーナスが加わる。
    public static StatDelta getHobgoblinDelta(int level, Random rand) {
        int hp=2, mp=2, spY=2, spR=1, atk=2, def=2, mag=1, res=2, spd=2;
        // One r is used for all three checks, so the thresholds nest. At level 1 with r = 0.1, all
        // three blocks fire, since 0.1 is below 0.35, 0.20 and 0.25.
        float r = rand.nextFloat();

        // デフォルト: 毎 2 レベルで +HP+ATK+DEF+SPD。
        if (level % 2 == 0 || r < 0.35f) { hp++; atk++; def++; spd++; }

        // 毎 3 レベルでランダムに 1 系統 +3。
        if (level % 3 == 0 || r < 0.20f) {
            // This second draw happens only when the block fires, so whether it fires shifts every
            // later use of rand.
            int ri = rand.nextInt(4);
            if      (ri == 0) { hp += 3; atk += 2; }
            else if (ri == 1) { def += 3; res += 2; }
            else if (ri == 2) { mp += 3; mag += 2; }
            else              { spd += 3; spY += 2; }
        }

        // 毎 2 レベルで MAG/RES/SPD。
        if (level % 2 == 0 || r < 0.25f) { mag++; res++; spd++; }

        // Each of the first two blocks adds +1 spd and the last adds another, so spd can also gain
        // +3 from the third branch.
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── ハイゴブリン（3 種にそれぞれ専用成長） ────────────────────────
    // 全枝共通: HP+2、SPD+1 保証。
    // 枝ごとに専用の成長ボーナスが付く。
    public static StatDelta getHighGoblinDelta(int level, Random rand, String className) {
        int hp=2, mp=1, spY=2, spR=1, atk=1, def=1, mag=1, res=1, spd=1;
        float r = rand.nextFloat();

        // equals is called on the literal, so a null or unknown className falls through to the
        // fallback branch without throwing.
        boolean fighter = "goblin_fighter".equals(className);
        boolean ranger  = "goblin_ranger".equals(className);
        boolean shaman  = "goblin_shaman".equals(className);

        if (fighter) {
            // At level 4 a fighter passes all three checks, giving atk 1 + 3 + 2 = 6, def 6, hp 3,
            // mp 2, spY 3 and spd 2.
            if (level%2==0||r<0.35f) { atk+=3; def+=3; }
            if (level%2==0||r<0.25f) { hp++; mp++; spY++; spd++; }
            if (level%4==0||r<0.15f) { atk+=2; def+=2; }
        } else if (ranger) {
            if (level%2==0||r<0.35f) { spd+=3; atk+=1; def+=1; }
            if (level%2==0||r<0.25f) { hp++; mp++; spY++; res++; }
            if (level%4==0||r<0.15f) { spd+=2; }
        } else if (shaman) {
            if (level%2==0||r<0.35f) { mp+=3; mag+=3; res+=3; }
            if (level%2==0||r<0.25f) { hp++; atk++; def++; spY++; spd++; }
            if (level%4==0||r<0.15f) { mp+=2; mag+=2; res+=2; }
        } else {
            // 不明なクラスへのフォールバック。
            if (level%2==0||r<0.35f) { atk+=2; def+=2; spd+=2; }
            // The fallback has no every-4 tier, so it grows less than the named branches on
            // multiples of 4.
            if (level%2==0||r<0.25f) { hp++; mp++; spY++; mag++; res++; }
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── オーガ ───────────────────────────────────────────────────────
    // 物理寄りの高成長。魔法能力を持つオーガは MAG/RES を追加で成長。
    public static StatDelta getOgreDelta(int level, Random rand, boolean ogreMagicCapable) {
        int hp=3, mp=1, spY=3, spR=2, atk=4, def=2, mag=1, res=1, spd=1;
        // As in getHobgoblinDelta, one r drives every level/chance check. The magic checks further
        // down draw again.
        float r = rand.nextFloat();

        // デフォルト: 毎 2 レベル or 40% で HP + ATK + DEF + SP。
        if (level%2==0||r<0.40f) { hp+=2; atk+=3; def+=2; spY+=2; }

        // 毎 2 レベル or 30% でボーナス ATK。
        if (level%2==0||r<0.30f) { atk+=4; hp+=2; }

        // 毎 3 レベル or 25% で SP。
        if (level%3==0||r<0.25f) { spY+=2; spR++; }

        // 25%/毎 2 レベルで DEF + RES。
        if (level%2==0||r<0.25f) { def++; res++; }

        // 10% chance + 毎 4 レベルで SPD。
        if (level%4==0||r<0.10f) { spd++; }

        // オーガ魔法能力: MAG/RES も成長する。
        if (ogreMagicCapable) {
            // This draws a fresh float instead of reusing r, so its 15% is independent of the
            // checks above.
            if (rand.nextFloat() < 0.15f) { mag+=3; res+=2; }
            if (level%5==0)               { mag+=4; res+=3; }
        }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── ゴブリン（基本） ───────────────────────────────────────────────
    // 全ステータス 1 から成長するバランス型。
    public static StatDelta getBaseGoblinDelta(int level, Random rand) {
        // Every stat starts at 1, so even a level with no bonuses adds at least 1 to each.
        int hp = 1, mp = 1, spY = 1, spR = 1, atk = 1, def = 1, mag = 1, res = 1, spd = 1;
        float r = rand.nextFloat();

        // 毎 2 レベル or 25%: +HP+ATK+DEF。全般成長のコア。
        if (level % 2 == 0 || r < 0.25f) { hp++; atk++; def++; }

        // 毎 4 レベル or 15%: 大き目ボーナス 1 ステ (+2)。
        if (level % 4 == 0 || r < 0.15f) {
            // The bonus stat is chosen by a second draw, taken only when this block fires.
            int ri = rand.nextInt(4);
            if      (ri == 0) { hp += 2; atk++; }
            else if (ri == 1) { def += 2; res++; }
            else if (ri == 2) { mp += 2; mag++; }
            else              { spd += 2; spY++; }
        }

        // 毎 3 レベル or 20%: MAG/RES/SPD。
        if (level % 3 == 0 || r < 0.20f) { mag++; res++; spd++; }

        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── ゴブリンファイター ────────────────────────────────────────────
    // ATK/DEF 特化で、MAG は伸びない。
    public static StatDelta getFighterDelta(int level, Random rand) {
        // mag starts at 0 and no check adds to it, so a fighter's mag gain is always 0.
        int hp = 1, mp = 1, spY = 1, spR = 1, atk = 2, def = 2, mag = 0, res = 1, spd = 1;
        float r = rand.nextFloat();
        // At level 30, which divides by 2, 3 and 5, all three checks fire, giving atk 5, def 5, hp
        // 4 and spd 2.
        if (level%2==0||r<0.30f) { atk++; def++; }
        if (level%3==0||r<0.20f) { atk+=2; def+=2; hp++; }
        if (level%5==0||r<0.15f) { hp+=2; spd++; }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── ゴブリンレンジャー ────────────────────────────────────────────
    // SPD 特化の成長。
    public static StatDelta getRangerDelta(int level, Random rand) {
        // mag is fixed at 0 here too. spd starts at 2 and can reach 5 from the first two checks.
        int hp = 1, mp = 1, spY = 1, spR = 1, atk = 1, def = 1, mag = 0, res = 1, spd = 2;
        float r = rand.nextFloat();
        if (level%2==0||r<0.30f) { spd++; atk++; def++; }
        if (level%3==0||r<0.20f) { spd+=2; }
        if (level%4==0||r<0.15f) { atk+=2; def++; spY++; }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }

    // ── ゴブリンシャーマン ────────────────────────────────────────────
    // MP/MAG/RES を伸ばす魔法型。ATK は伸びない。
    public static StatDelta getShamanDelta(int level, Random rand) {
        // atk starts at 0 and nothing raises it. At level 12 all three checks fire, giving mag 5,
        // res 5 and mp 6.
        int hp = 1, mp = 2, spY = 1, spR = 1, atk = 0, def = 1, mag = 2, res = 2, spd = 1;
        float r = rand.nextFloat();
        if (level%2==0||r<0.30f) { mag++; res++; }
        if (level%3==0||r<0.20f) { mp+=2; mag+=2; }
        if (level%4==0||r<0.15f) { mp+=2; res+=2; }
        return new StatDelta(hp, mp, spY, spR, atk, def, mag, res, spd);
    }
}
