package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.basilisk.BasiliskGrowth;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bee.BeeGrowth;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.bug.BugGrowth;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeGrowth;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelGrowth;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonGrowth;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonGrowth;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.fish.FishGrowth;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.frog.FrogGrowth;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinGrowth;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.human.HumanGrowth;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonGrowth;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyGrowth;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseGrowth;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinGrowth;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snail.SnailGrowth;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeGrowth;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderGrowth;
import com.aldeto.mod.core.evolution.vampire.VampireEvolution;
import com.aldeto.mod.core.evolution.vampire.VampireGrowth;
import com.aldeto.mod.core.skill.impl.other.PrideSkill;

import java.util.Random;
import java.util.UUID;

/**
 * Static dispatcher with one instanceof branch per family. The first matching branch wins, and any
 * family without a branch gets the flat default delta.
 */
public abstract class RaceGrowth {
    /**
     * Per-level increments for the nine stats. spY and spR feed the yellow and red SP maxima in
     * applyLevelUpBonus.
     */
    public record StatDelta(int hp, int mp, int spY, int spR, int atk, int def, int mag, int res, int spd) {}

    /**
     * Level-up stat growth for <em>every</em> creature family (spider, human,
     * goblin, …). Each family owns its own growth curve in its {@code *Growth}
     * class, reached through one dispatch chain here — mirroring
     * {@link RaceTitles}/{@link RaceStats}.
     *
     * <p>The returned values represent what is ADDED per level. The {@code rand} is seeded
     * deterministically by level and evolution, so the same level always yields the same stat growth
     * on repeated queries.
     */
    public static StatDelta getGrowthDelta(Evolution evolution, int level) {
        return getGrowthDelta(evolution, level, null);
    }

    /**
     * Variant with class context, so the class can affect growth. {@code className} may be null.
     */
    public static StatDelta getGrowthDelta(Evolution evolution, int level, String className) {
        return getGrowthDelta(evolution, level, className, false);
    }

    /**
     * Full variant with the class context and the OGRE magic capability flag.
     */
    public static StatDelta getGrowthDelta(Evolution evolution, int level, String className, boolean ogreMagicCapable) {
        return getGrowthDelta(evolution, level, className, ogreMagicCapable, null);
    }

    /**
     * Full variant with the player's UUID: the UUID's high bits are mixed into the seed, so each
     * player gets their own (still repeatable) growth rolls. A null UUID leaves the seed as is.
     */
    public static StatDelta getGrowthDelta(Evolution evolution, int level, String className, boolean ogreMagicCapable, UUID playerUuid) {
        // The seed mixes level and the evolution's hash, so repeated queries for the same pair
        // return the same delta. For example, level 5 contributes 155 before the hash is added. A
        // null evolution seeds from the level alone.
        long seed = level * 31L + (evolution != null ? evolution.getId().hashCode() : 0);
        if (playerUuid != null) {
            seed ^= playerUuid.getMostSignificantBits();
        }
        Random rand = new Random(seed);
        // A null evolution gets +1 to every stat.
        if (evolution == null) return getDefaultDelta(level, rand);

        if (evolution instanceof SpiderEvolution spiderEvo) {
            return SpiderGrowth.getGrowthDeltaInternal(spiderEvo, level, rand);
        }
        // Human growth gets no evolution value, only the level, rand and class name.
        if (evolution instanceof HumanEvolution) {
            return HumanGrowth.getHumanDelta(level, rand, className);
        }
        // Goblins are the only family that receives the ogre magic flag.
        if (evolution instanceof GoblinEvolution g) {
            return GoblinGrowth.getGrowthDelta(g, level, rand, className, ogreMagicCapable);
        }
        if (evolution instanceof FrogEvolution f) {
            return FrogGrowth.getGrowthDeltaInternal(f, level, rand);
        }
        if (evolution instanceof SnakeEvolution s) {
            return SnakeGrowth.getGrowthDeltaInternal(s, level, rand);
        }
        if (evolution instanceof RandanelEvolution r) {
            return RandanelGrowth.getGrowthDeltaInternal(r, level, rand);
        }
        if (evolution instanceof EarthDragonEvolution d) {
            return EarthDragonGrowth.getGrowthDeltaInternal(d, level, rand);
        }
        if (evolution instanceof BugEvolution b) {
            return BugGrowth.getGrowthDeltaInternal(b, level, rand);
        }
        if (evolution instanceof CentipedeEvolution c) {
            return CentipedeGrowth.getGrowthDeltaInternal(c, level, rand);
        }
        if (evolution instanceof SnailEvolution sn) {
            return SnailGrowth.getGrowthDeltaInternal(sn, level, rand);
        }
        if (evolution instanceof MonkeyEvolution mk) {
            return MonkeyGrowth.getGrowthDeltaInternal(mk, level, rand);
        }
        if (evolution instanceof BeeEvolution be) {
            return BeeGrowth.getGrowthDeltaInternal(be, level, rand);
        }
        if (evolution instanceof FireDragonEvolution fd) {
            return FireDragonGrowth.getGrowthDeltaInternal(fd, level, rand);
        }
        if (evolution instanceof LightDragonEvolution ld) {
            return LightDragonGrowth.getGrowthDeltaInternal(ld, level, rand);
        }
        if (evolution instanceof BasiliskEvolution ba) {
            return BasiliskGrowth.getGrowthDeltaInternal(ba, level, rand);
        }
        if (evolution instanceof FishEvolution fi) {
            return FishGrowth.getGrowthDeltaInternal(fi, level, rand);
        }
        if (evolution instanceof MouseEvolution mo) {
            return MouseGrowth.getGrowthDeltaInternal(mo, level, rand);
        }
        if (evolution instanceof PenguinEvolution pe) {
            return PenguinGrowth.getGrowthDeltaInternal(pe, level, rand);
        }
        if (evolution instanceof VampireEvolution) {
            return VampireGrowth.getVampireDelta(level, rand);
        }
        // Evolutions with no branch here fall back to +1 per stat.
        return getDefaultDelta(level, rand);
    }

    /**
     * One-off stat bonus granted when evolving into the given form (added on top of the current
     * stats). Families that define no evolution bonus give a zero delta.
     */
    public static StatDelta getDelta1(Evolution evolution, String className, boolean ogreMagicCapable) {
        if (evolution instanceof HumanEvolution h) return HumanGrowth.getDelta1(h);
        if (evolution instanceof FireDragonEvolution fd) return FireDragonGrowth.getDelta1(fd);
        if (evolution instanceof LightDragonEvolution ld) return LightDragonGrowth.getDelta1(ld);
        if (evolution instanceof BasiliskEvolution ba) return BasiliskGrowth.getDelta1(ba);
        if (evolution instanceof FishEvolution fi) return FishGrowth.getDelta1(fi);
        if (evolution instanceof MouseEvolution mo) return MouseGrowth.getDelta1(mo);
        if (evolution instanceof PenguinEvolution pe) return PenguinGrowth.getDelta1(pe);
        if (evolution instanceof VampireEvolution va) return VampireGrowth.getDelta1(va);
        return new StatDelta(0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Applies the level-up stat growth to the player's data, boosted by 50% when the player has Pride.
     */
    public static void applyLevelUpBonus(PlayerSpiderData data) {
        // Each call adds one level's growth, so calling this twice for the same level applies the
        // growth twice.
        StatDelta delta = getGrowthDelta(data.getCurrentEvolution(), data.getLevel(), data.getClassName(),
                data.isOgreMagicCapable());

        // Check if player has Pride for level-up stat boost (50% bonus)
        if (data.getPlayer() != null && PrideSkill.hasPride(data.getPlayer())) {
            // Each component is multiplied by 1.5 and truncated toward zero. So 3 becomes 4 (from
            // 4.5), 2 becomes 3, and 1 stays 1.
            delta = new StatDelta(
                    (int)(delta.hp() * 1.5f),
                    (int)(delta.mp() * 1.5f),
                    (int)(delta.spY() * 1.5f),
                    (int)(delta.spR() * 1.5f),
                    (int)(delta.atk() * 1.5f),
                    (int)(delta.def() * 1.5f),
                    (int)(delta.mag() * 1.5f),
                    (int)(delta.res() * 1.5f),
                    (int)(delta.spd() * 1.5f)
            );
        }

        // === APPLY to all 9 player stats ===
        data.setMaxHP(data.getRawMaxHP() + delta.hp());
        // Every stat is set from its raw getter plus the delta.
        data.setMaxMP(data.getRawMaxMP() + delta.mp());
        data.setMaxSPYellow(data.getRawMaxSPYellow() + delta.spY());
        data.setMaxSPRed(data.getRawMaxSPRed() + delta.spR());
        data.setAttack(data.getRawAttack() + delta.atk());
        data.setDefense(data.getRawDefense() + delta.def());

        // Magic level-up growth — the Magic Divinity aptitude grows magic power faster.
        int magicDelta = delta.mag();
        // This applies on top of the Pride boost. With Pride and a divinity bonus of 0.5, a magic
        // delta of 3 becomes 4 and then 6.
        float magicMultiplier = 1.0f + data.getMagicDivinityGrowthMultiplier();
        // A bonus of zero or below leaves the delta unchanged.
        if (magicMultiplier > 1.0f) {
            magicDelta = (int)(magicDelta * magicMultiplier);
        }
        data.setMagic(data.getRawMagic() + magicDelta);

        data.setResistance(data.getRawResistance() + delta.res());
        data.setSpeed(data.getRawSpeed() + delta.spd());
    }

    /**
     * Human-stat growth for a villager, using the human level-up curve
     * ({@link SpiderGrowth#getHumanDelta}) seeded by the villager's level.
     */
    public static void applyLevelUpBonusForVillager(VillagerCapability.VillagerData data) {
        // The seed uses the level only and the human curve is always used, so every villager at
        // the same level gains the same amounts.
        Random rand = new Random(data.getLevel() * 31L);
        StatDelta delta = SpiderGrowth.getHumanDelta(data.getLevel(), rand);
        data.setMaxHP(data.getMaxHP() + delta.hp());
        data.setMaxMP(data.getMaxMP() + delta.mp());
        data.setSpYellow(data.getSpYellow() + delta.spY());
        data.setSpRed(data.getSpRed() + delta.spR());
        data.setAttack(data.getAttack() + delta.atk());
        data.setDefense(data.getDefense() + delta.def());
        data.setMagic(data.getMagic() + delta.mag());
        data.setResistance(data.getResistance() + delta.res());
        data.setSpeed(data.getRawSpeed() + delta.spd());
    }

    /**
     * level and rand are unused, so this delta is always +1 per stat.
     */
    protected static StatDelta getDefaultDelta(int level, Random rand) {
        return new StatDelta(
            1, 1, 1, 1,
            1, 1, 1, 1, 1
        );
    }

}
