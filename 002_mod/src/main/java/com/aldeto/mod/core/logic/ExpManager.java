/*
 * Turns entity deaths into experience and level-ups for players, villagers and mod mobs. The Forge
 * death handler records each kill for the revenge window, rates the reward from the threat of
 * killer and target, may add a 20 percent revenge bonus, and then passes the amount to the
 * matching addExperience overload. Those overloads run a level-up loop in which each threshold
 * comes from the stat growth that level would give, and player level-ups also apply growth
 * corrections and send chat notices. Two static maps are shared across all calls: per-killer
 * streak counts for the repeat penalty, and recent kills for revenge checks.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.DignitySkill;
import com.aldeto.mod.core.skill.impl.other.PrideSkill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registering on the Forge bus is what makes onEntityDeath receive every LivingDeathEvent, which
 * is the only entry point here that reacts to kills by itself.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ExpManager {

    // Множитель опыта для каждой расы.
    // Для остальных рас и неизвестных значений — 1.0.
    private static final Map<String, Float> RACE_EXP_MULTIPLIERS = Map.of(
            // Lesser-расы получают меньше опыта.
            "small_lesser_taratect", 0.8f,
            // Средние формы получают стандартный опыт.
            "small_taratect", 1.0f
    );

    /**
     * Outer key is the killer's UUID, inner key is the id from getRaceId for the target; only
     * getRepeatPenalty reads, writes and prunes it.
     */
    private static final Map<UUID, Map<String, KillTrack>> KILL_HISTORY = new HashMap<>();
    /**
     * A gap longer than 45 seconds since the last kill of the same type restarts the streak, and
     * entries idle for twice this, 90 seconds, are pruned.
     */
    private static final long REPEAT_RESET_TIME = 45_000L;

    /**
     * Player overload: applies a Pride or Dignity boost, spends experience on as many levels as it
     * covers, keeps the remainder and syncs the client.
     */
    public static void addExperience(PlayerSpiderData data, int amount) {
        int realAmount = amount;
        if (data.getPlayer() != null) {
            // Pride имеет приоритет над Dignity.
            // Попытка 1: множитель Pride.
            float prideMult = PrideSkill.getPlayerExpMultiplier(data.getPlayer());
            // The Dignity branch runs only when Pride gives no boost above 1.0, so the two
            // multipliers never stack; for example 100 with Pride 1.5 gives 150, and the int cast
            // drops any fraction.
            if (prideMult > 1.0f) {
                realAmount = (int)(realAmount * prideMult);
            } else {
                // Попытка 2: если Pride не сработал, проверить Dignity.
                float dignityMult = DignitySkill.getPlayerExpMultiplier(data.getPlayer());
                if (dignityMult > 1.0f) {
                    realAmount = (int)(realAmount * dignityMult);
                }
            }
        }

        int currentExp = data.getExperience();
        int newExp = currentExp + realAmount;
        // The threshold depends on the level, so it is recomputed after every levelUp call inside
        // the loop.
        int required = getRequiredExp(data, data.getLevel());

        boolean leveledUp = false;
        int levelsGained = 0;

        // Ограничение в 10 000 уровней защищает от слишком длинных циклов
        // при чрезвычайно больших наборах опыта.
        while (newExp >= required && levelsGained < 10_000) {
            leveledUp = true;
            // Example: 30 stored plus 100 gained is 130; with a threshold of 100 one level is
            // gained and 30 carries over, and the loop stops if the next threshold is above 30. At
            // max level levelUp returns without raising the level, so the same threshold keeps
            // being subtracted until the remainder drops below it or the 10 000 cap is hit, and
            // leveledUp is still set.
            newExp -= required;
            levelUp(data);
            required = getRequiredExp(data, data.getLevel());
            levelsGained++;
        }

        // Only the leftover below the current threshold is stored.
        data.setExperience(newExp);

        // Отправить обновленные данные игроку:
        // если leveledUp — level/maxHP/maxMP изменились; используем полный sync.
        // Иначе только пометить грязным.
        if (data.getPlayer() instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            if (leveledUp) {
                SpiderCapability.sync(serverPlayer);
            } else {
                SpiderCapability.markDirty(serverPlayer);
            }
        }
    }

    /**
     * Cost of the next level for a player: the stat growth that level gives is weighted into one
     * power number, then cost = (20 + 5 × power) × race multiplier × (1 + 0.1 × level), truncated
     * and at least 1. Example: power 10 at level 5 with multiplier 0.8 gives 70 × 0.8 × 1.5 = 84.
     */
    public static int getRequiredExp(PlayerSpiderData data, int level) {
        // Without a bound player the UUID is null; class name, the false flag and the UUID are
        // passed on to getGrowthDelta unchanged.
        java.util.UUID uuid = data.getPlayer() != null ? data.getPlayer().getUUID() : null;
        var delta = RaceGrowth.getGrowthDelta(
                data.getCurrentEvolution(),
                level,
                data.getClassName(),
                false,
                uuid
        );

        // Attack and defense gains weigh most (1.5) and MP gains least (0.3), so levels that raise
        // combat stats cost more experience.
        double powerGain = (double)delta.hp() * 0.5
                + (double)delta.mp() * 0.3
                + (double)delta.spY() * 0.4
                + (double)delta.spR() * 0.4
                + (double)delta.atk() * 1.5
                + (double)delta.def() * 1.5
                + (double)delta.mag() * 1.4
                + (double)delta.res() * 1.4
                + (double)delta.spd() * 1.2;

        float requiredExp = (20.0f + (float)powerGain * 5.0f);

        // Human races are keyed by race id and others by evolution id; only the two ids in
        // RACE_EXP_MULTIPLIERS get a value other than 1.0.
        String evoId = !data.isHumanRace() ? data.getCurrentEvolution().getId() : data.getRaceId();
        requiredExp *= getRaceExpMultiplier(evoId);

        // Adds 10 percent per level: level 0 keeps the base, level 10 doubles it.
        requiredExp *= (1.0f + (level * 0.10f));
        // The floor of 1 makes every level cost something, so each pass of the level-up loops
        // removes experience.
        return Math.max(1, (int)requiredExp);
    }

    /**
     * Any id missing from the map, including null, yields 1.0 because Map.of rejects null keys
     * only on insert and getOrDefault returns the default.
     */
    private static float getRaceExpMultiplier(String raceId) {
        return RACE_EXP_MULTIPLIERS.getOrDefault(raceId, 1.0f);
    }

    /**
     * Оценивает требуемый опыт для следующего уровня указанной эволюции.
     */
    public static int getRequiredExpForEvolution(Evolution evolution, int level) {
        // Same formula as getRequiredExp, but growth is taken from the three-argument
        // getGrowthDelta with no class name or UUID, and the multiplier is keyed by evolution id,
        // so for a player with a class or a human race the result may differ.
        var delta = com.aldeto.mod.core.evolution.RaceGrowth.getGrowthDelta(evolution, level, null);

        // Сила прироста — взвешенная сумма приростов статов.
        double powerGain = (double)delta.hp() * 0.5 +
                (double)delta.mp() * 0.3 +
                (double)delta.spY() * 0.4 +
                (double)delta.spR() * 0.4 +
                (double)delta.atk() * 1.5 +
                (double)delta.def() * 1.5 +
                (double)delta.mag() * 1.4 +
                (double)delta.res() * 1.4 +
                (double)delta.spd() * 1.2;

        float requiredExp = (20.0f + (float)powerGain * 5.0f);

        String evoId = evolution.getId();
        requiredExp *= RACE_EXP_MULTIPLIERS.getOrDefault(evoId, 1.0f);

        requiredExp *= (1.0f + (level * 0.10f));
        return Math.max(1, (int)requiredExp);
    }

    /**
     * Оценивает общий накопленный опыт, необходимый для достижения целевого уровня.
     */
    public static int getTotalExpForEvolution(Evolution evolution, int targetLevel) {
        // Sums the costs of levels 1 up to targetLevel − 1; reaching level 3 costs cost(1) +
        // cost(2), and a targetLevel of 1 or less gives 0.
        int total = 0;
        for (int lvl = 1; lvl < targetLevel; lvl++) {
            total += getRequiredExpForEvolution(evolution, lvl);
        }
        return total;
    }

    /**
     * Рассчитывает, сколько опыта получает убийца за убийство цели.
     */
    public static int calculateExpFromKill(Entity killer, Entity target) {
        // A result of 0 makes onEntityDeath skip every experience award.
        if (killer == null || target == null) return 0;

        // Threats are weighted sums of stats from getStats, so player, villager, mod mob and
        // vanilla values all land on one scale.
        Stats killerStats = getStats(killer);
        Stats targetStats = getStats(target);
        SpiderEvolution.MonsterRank targetRank = getRank(target);

        float killerThreat = calculateThreatValue(killerStats);
        float targetThreat = calculateThreatValue(targetStats);

        // Считаем все сущности мода (игроки, жители деревни, мобы мода)
        // «изначально важными», чтобы они всегда давали полное вознаграждение опытом,
        // независимо от ванильных атрибутов.
        boolean isModEntity = (target instanceof Player p && SpiderCapability.get(p) != null) ||
                (target instanceof Villager v && VillagerCapability.get(v).isPresent()) ||
                (target instanceof AldetoMob);
        // Substring matching means any description id containing one of these words counts as a
        // boss; a wither skeleton's id, for instance, contains "wither".
        String descId = target.getType().getDescriptionId();
        boolean isBoss = descId.contains("ender_dragon") || descId.contains("wither") ||
                descId.contains("warden") || descId.contains("iron_golem");

        // Passive vanilla entities such as animals return a flat 1 here, before getRepeatPenalty
        // runs, so they never enter the kill-streak history.
        if (!isModEntity && !(target instanceof Monster) && !isBoss) return 1;

        // Вычисляет базовый опыт от ранга и
        // общего уровня угрозы.
        float baseExp = targetThreat * 0.1f;
        // Example: target threat 500 gives a base of 50; rank B raises it to 60, and a vanilla
        // target then drops it to 51.
        baseExp *= getRankMultiplier(targetRank);

        // Ванильные мобы дают немного меньше опыта,
        // чем сущности мода.
        baseExp *= isModEntity ? 1.0f : 0.85f;

        // Коэффициент угрозы цели относительно убийцы.
        float ratio = targetThreat / Math.max(1.0f, killerThreat);
        // Example with target threat 500: a killer at 250 gives ratio 2 and a ×1.5 factor; a
        // killer at 2000 gives 0.25 and ×0.25; a killer at 10 000 gives 0.05, raised to the 0.1
        // floor. The cap of 5 limits the boost to ×3.
        ratio = Math.min(ratio, 5.0f); // предельно 500%
        if (ratio < 1.0f) {
            baseExp *= Math.max(0.1f, ratio); // уменьшить, но не ниже 10% для слабых противников
        } else {
            baseExp *= (1.0f + (ratio - 1.0f) * 0.5f); // линейное усиление за более сильную цель
        }

        // Небольшая коррекция контекста — монстр за человека получает больше
        // опыта.
        if (isMonster(killer) && isHuman(target)) baseExp *= 1.2f;

        baseExp *= getContribution(killer, target);
        // getRepeatPenalty also records this kill, so every call to calculateExpFromKill, not just
        // the one in onEntityDeath, advances the killer's streak.
        baseExp *= getRepeatPenalty(killer, target);
        // Truncates to an int and guarantees at least 1 experience for any counted kill.
        return Math.max(1, (int) baseExp);
    }

    /**
     * Checks run in a fixed order: initialized player data, villager capability, AldetoMob, then
     * vanilla attributes of any living entity, then a fixed fallback; a player whose data is not
     * initialized falls through to the vanilla-attribute branch.
     */
    private static Stats getStats(Entity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && data.isInitialized()) {
                return new Stats(data.getMaxHP(), data.getMP(), data.getMaxSPYellow(), data.getMaxSPRed(), data.getAttack(), data.getDefense(), data.getMagic(), data.getResistance(), data.getSpeed());
            }
        }
        if (entity instanceof Villager villager) {
            VillagerCapability.VillagerData data = VillagerCapability.get(villager).orElse(null);
            if (data != null) {
                // Сырая скорость для расчётов опыта.
                return new Stats(data.getMaxHP(), data.getMaxMP(), data.getSpYellow(), data.getSpRed(), data.getAttack(), data.getDefense(), data.getMagic(), data.getResistance(), data.getRawSpeed());
            }
        }
        if (entity instanceof AldetoMob km) {
            return new Stats(km.getStatHP(), km.getStatMP(), km.getStatSPYellow(), km.getStatSPRed(),
                    km.getStatAttack(), km.getStatDefense(), km.getStatMagic(), km.getStatResistance(), km.getStatSpeed());
        }
        if (entity instanceof LivingEntity living) {
            float hp = (float) living.getAttributeValue(Attributes.MAX_HEALTH);
            // Ванильные атака и броня намного меньше статов мода;
            // ниже они масштабируются.
            AttributeInstance atkAttr = living.getAttribute(Attributes.ATTACK_DAMAGE);
            // An entity without an attack attribute counts as 1 attack, which after ×10 becomes
            // the 10 minimum.
            float atk = atkAttr != null ? (float) atkAttr.getValue() : 1.0f;
            AttributeInstance armorAttr = living.getAttribute(Attributes.ARMOR);
            float armor = armorAttr != null ? (float) armorAttr.getValue() : 0.0f;
            // Скорость масштабируется множителем 50.
            float speed = (float) living.getAttributeValue(Attributes.MOVEMENT_SPEED) * 50.0f;
            // Атака/защита умножаются на 10 (не меньше 10), чтобы быть
            // сопоставимыми со статами мода.
            return new Stats(hp, 20f, 20f, 20f, Math.max(atk * 10f, 10f), Math.max(armor * 10f, 10f), 0f, 10f, speed);
        }
        // Reached only by non-living entities.
        return new Stats(10f, 0f, 10f, 10f, 1f, 1f, 0f, 0f, 1f);
    }

    /**
     * Human-race players, villagers, vanilla mobs and mod mobs whose evolution id does not resolve
     * all get UNKNOWN, which scores a neutral 1.0.
     */
    private static SpiderEvolution.MonsterRank getRank(Entity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && !data.isHumanRace()) return data.getCurrentEvolution().getRank();
        }
        if (entity instanceof AldetoMob km) {
            Evolution evo = Evolution.fromId(km.getMobEvolutionId());
            if (evo != null) return evo.getRank();
        }
        return SpiderEvolution.MonsterRank.UNKNOWN;
    }

    /**
     * This id is the key for both the repeat penalty and revenge matching: every villager shares
     * "human", spider players use their evolution id, and other entities use their description id,
     * so each vanilla type has its own streak.
     */
    private static String getRaceId(Entity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) return !data.isHumanRace() ? data.getCurrentEvolution().getId() : data.getRaceId();
        }
        if (entity instanceof Villager) {
            return "human";
        }
        return entity.getType().getDescriptionId();
    }

    /**
     * Players count as monsters when their race id is not "human"; every non-player entity except
     * villagers counts, including animals.
     */
    private static boolean isMonster(Entity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && !"human".equals(data.getRaceId());
        }
        return !(entity instanceof Player) && !(entity instanceof Villager);
    }

    /**
     * Only "human"-race players and villagers qualify, and the ×1.2 bonus needs a monster killer
     * as well.
     */
    private static boolean isHuman(Entity entity) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && "human".equals(data.getRaceId());
        }
        return entity instanceof Villager;
    }

    /** Выдаёт приблизительное значение угрозы сущности. */
    public static float getThreat(Entity entity) {
        if (entity == null) return 0f;
        Stats s = getStats(entity);
        return calculateThreatValue(s);
    }

    /** Угроза — взвешенная сумма статов. */
    private static float calculateThreatValue(Stats s) {
        // Example: 20 health, 3 attack damage, 2 armor and speed 0.25 from the vanilla branch give
        // 6 + 60 + 30 + 0 + 12 + 7.1 ≈ 115 threat.
        return (s.hp * 0.3f) + (s.attack * 2.0f) + (s.defense * 1.5f) + (s.magic * 1.5f) + (s.resistance * 1.2f) + ((float)Math.sqrt(s.speed) * 2.0f);
    }

    /**
     * Ranks below C shrink the reward, ranks above raise it, up to ×2.2 for LEGENDARY; null is
     * treated like C.
     */
    private static float getRankMultiplier(SpiderEvolution.MonsterRank rank) {
        if (rank == null) return 1.0f;
        return switch (rank) {
            case F -> 0.85f; case E -> 0.90f; case D -> 0.95f;
            case C -> 1.0f; case B -> 1.2f; case A -> 1.4f;
            case S -> 1.7f; case LEGENDARY -> 2.2f; case UNKNOWN -> 1.0f;
        };
    }

    /**
     * The penalty is based on the count before this kill: the first kill gives 1.0, the second
     * 0.95, the fifth 0.80, and the sixth and later stay at the 0.75 floor.
     */
    private static float getRepeatPenalty(Entity killer, Entity target) {
        String targetType = getRaceId(target);
        UUID killerId = killer.getUUID();
        long now = System.currentTimeMillis();

        Map<String, KillTrack> killerHistory = KILL_HISTORY.computeIfAbsent(killerId, k -> new HashMap<>());
        KillTrack track = killerHistory.get(targetType);

        // The window is measured from the most recent kill, so kills spaced under 45 seconds apart
        // keep the streak alive with no end.
        if (track != null && (now - track.lastKillTime) > REPEAT_RESET_TIME) {
            track = null;
        }

        int count = (track == null) ? 0 : track.count;
        // A new record replaces the old one each time because KillTrack is immutable.
        killerHistory.put(targetType, new KillTrack(count + 1, now));

        // Убираем записи старше REPEAT_RESET_TIME * 2.
        // Также чистим пустые внутренние карты, а общий размер
        // ограничен, чтобы избежать неограниченного роста.
        long stale = REPEAT_RESET_TIME * 2L;
        // Only this killer's inner map is pruned; other killers' stale entries stay until they
        // kill again or the map is cleared.
        killerHistory.entrySet().removeIf(e -> (now - e.getValue().lastKillTime()) > stale);
        KILL_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Простой предел: если карта становится очень большой, очищаем её полностью.
        final int MAX_TRACKED = 10000;
        if (KILL_HISTORY.size() > MAX_TRACKED) {
            // Clearing drops every killer's streak at once, so all penalties restart at 1.0.
            KILL_HISTORY.clear();
        }

        float penalty = 1.0f - (count * 0.05f);
        return Math.max(0.75f, penalty);
    }

    private static float getContribution(Entity killer, Entity target) {
        // Заглушка: вклад пока всегда 1.0.
        return 1.0f;
    }

    // Перегрузка для LivingEntity
    public static void addExperience(LivingEntity entity, int amount) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) {
                addExperience(data, amount);
            }
        } else if (entity instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(villagerData -> addExperience(villager, villagerData, amount));
        }
    }

    /**
     * Unlike the player version there is no iteration cap or max level; the loop still ends
     * because each threshold is at least 1.
     */
    public static void addExperience(Villager villager, VillagerCapability.VillagerData data, int amount) {
        int currentExp = data.getExperience();
        int newExp = currentExp + amount;
        int required = getRequiredExpForVillager(data, data.getLevel());

        while (newExp >= required) {
            newExp -= required;
            levelUpVillager(villager, data);
            required = getRequiredExpForVillager(data, data.getLevel());
        }

        data.setExperience(newExp);

        // Синхронизация атрибутов сущности после изменения уровня
        VillagerCapability.syncAttributes(villager);
    }

    /**
     * Uses the growth of level + 1, unlike the player formula which uses the current level, and
     * applies no race multiplier.
     */
    private static int getRequiredExpForVillager(VillagerCapability.VillagerData data, int level) {
        // Прирост статов человека для следующего уровня
        var delta = RaceGrowth.getGrowthDelta(HumanEvolution.HUMAN, level + 1);

        // Сила прироста — взвешенная сумма приростов статов.
        double powerGain = (double)delta.hp() * 0.5 +
                (double)delta.mp() * 0.3 +
                (double)delta.spY() * 0.4 +
                (double)delta.spR() * 0.4 +
                (double)delta.atk() * 1.5 +
                (double)delta.def() * 1.5 +
                (double)delta.mag() * 1.4 +
                (double)delta.res() * 1.4 +
                (double)delta.spd() * 1.2;

        float requiredExp = (20.0f + (float)powerGain * 5.0f);

        requiredExp *= (1.0f + (level * 0.10f));
        return Math.max(1, (int)requiredExp);
    }

    /**
     * Villagers holding the "n_i_w" skill also get up to 3000 health, MP and both SP pools
     * restored on each level, each capped at its maximum.
     */
    private static void levelUpVillager(Villager villager, VillagerCapability.VillagerData data) {
        data.setLevel(data.getLevel() + 1);
        RaceGrowth.applyLevelUpBonusForVillager(data);
        if (data.getSkills().containsKey("n_i_w")) {
            villager.setHealth(Math.min(data.getMaxHP(), villager.getHealth() + 3000));
            data.setCurrentMP(Math.min(data.getMaxMP(), data.getCurrentMP() + 3000));
            data.setCurrentSPYellow(Math.min(data.getSpYellow(), data.getCurrentSPYellow() + 3000));
            data.setCurrentSPRed(Math.min(data.getSpRed(), data.getCurrentSPRed() + 3000));
        }
    }

    // ========== ОТСЛЕЖИВАНИЕ УБИЙСТВ И СИСТЕМА МЩЕНИЯ ==========

    private static final long REVENGE_WINDOW_MS = 20 * 60 * 1000; // 20 минут

    // Отслеживание убийств: killerUUID -> Set of {victimUUID, victimRaceId, timestamp}
    private static final Map<UUID, Set<RevengeKillEntry>> KILLER_HISTORY = new HashMap<>();

    /**
     * Записывает убийство в историю для механики мщения.
     * Вызывается при любом убийстве живой сущностью.
     */
    private static void recordKillEvent(LivingEntity killer, LivingEntity target) {
        if (killer == null || target == null) return;

        UUID killerId = killer.getUUID();
        String targetRaceId = getRaceId(target);
        long now = System.currentTimeMillis();

        // История убийств убийцы
        Set<RevengeKillEntry> entries = KILLER_HISTORY.computeIfAbsent(killerId, k -> new HashSet<>());
        // The set holds records, so only an identical victim, race and millisecond would be merged
        // as a duplicate.
        entries.add(new RevengeKillEntry(target.getUUID(), targetRaceId, now));

        // Удаляем записи убийцы старше окна мщения
        entries.removeIf(e -> (now - e.timestamp()) > REVENGE_WINDOW_MS);

        // Уборка всего хранилища, только в первую секунду каждой минуты
        if (now % 60000 < 1000) {
            // Full cleanup runs only when a kill lands in the first second of a wall-clock minute;
            // otherwise only the current killer's set is trimmed.
            cleanupRevengeHistory(now);
        }
    }

    /**
     * Clean up revenge history to prevent memory leak
     */
    private static void cleanupRevengeHistory(long now) {
        // Remove entries older than window from all killers
        KILLER_HISTORY.values().forEach(entries ->
            entries.removeIf(e -> (now - e.timestamp()) > REVENGE_WINDOW_MS));

        // Remove empty killer records
        KILLER_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Fail-safe: clear all if too large
        if (KILLER_HISTORY.size() > 10000) {
            KILLER_HISTORY.clear();
        }
    }

    /**
     * Checks if a kill is a revenge kill:
     * within the last 20 minutes the target killed this player
     * or a victim of the player's race.
     */
    public static boolean isRevengeKill(Player player, Entity target) {
        if (player == null || target == null) return false;

        Set<RevengeKillEntry> targetKills = KILLER_HISTORY.get(target.getUUID());
        if (targetKills == null || targetKills.isEmpty()) return false;

        UUID playerId = player.getUUID();
        PlayerSpiderData playerData = SpiderCapability.get(player);
        // A player without spider data never gets a revenge match.
        if (playerData == null) return false;

        // Built like getRaceId for players, so a "human"-race player matches any villager the
        // target killed, since villagers are recorded as "human".
        String playerRaceId = !playerData.isHumanRace() ?
            playerData.getCurrentEvolution().getId() : playerData.getRaceId();

        long now = System.currentTimeMillis();

        // Check the target's recent kills against the player and the player's race
        for (RevengeKillEntry entry : targetKills) {
            if ((now - entry.timestamp()) > REVENGE_WINDOW_MS) {
                continue; // Too old
            }

            // Check direct victim
            if (entry.victimId().equals(playerId)) {
                return true; // Direct revenge!
            }

            // Check race match
            if (entry.victimRaceId().equals(playerRaceId)) {
                return true; // Revenge for their race!
            }
        }

        return false;
    }

    /**
     * Checks if player has the revenge skill enabled.
     */
    public static boolean hasRevengeSkill(Player player) {
        if (player == null) return false;

        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;

        SkillInstance revenge = data.getSkillInstance("revenge");
        return revenge != null && revenge.isEnabled();
    }

    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        Entity killer = event.getSource().getEntity();
        LivingEntity target = event.getEntity();
        if (target instanceof com.aldeto.mod.core.entity.multipart.MultipartMonsterBody) return;
        if (killer != null && killer.equals(target)) return;

        if (killer instanceof LivingEntity livingKiller) {
            recordKillEvent(livingKiller, target);

            if (livingKiller instanceof Player playerKiller) {
                // Killing an S-rank boss at half health or less sets a lasting flag on the
                // player's data, and only the first time.
                if (PlayerSpiderData.isSRankBoss(target) && playerKiller.getHealth() / playerKiller.getMaxHealth() <= 0.5f) {
                    SpiderCapability.getSpiderData(playerKiller).ifPresent(optionalData -> {
                        PlayerSpiderData spiderData = (PlayerSpiderData) optionalData;
                        if (!spiderData.hasDefeatedSBossAtLowHealth()) {
                            spiderData.setDefeatedSBossAtLowHealth(true);
                        }
                    });
                }
            }

            int exp = calculateExpFromKill(livingKiller, target);

            if (exp > 0 && killer instanceof Player playerKiller) {
                // Applied after the repeat penalty and floor; 50 becomes 60 and the action-bar
                // message shows it.
                if (isRevengeKill(playerKiller, target) && hasRevengeSkill(playerKiller)) {
                    exp = (int)(exp * 1.20f);
                    playerKiller.displayClientMessage(Component.literal("\u00a7c[Revenge] \u00a7f+20% EXP bonus!").withStyle(ChatFormatting.RED), true);
                }
            }

            if (exp > 0) {
                // The LivingEntity overload covers players and villagers; mod mobs gain through
                // AldetoMobGrowthHelper instead, since that overload ignores them.
                addExperience(livingKiller, exp);
                if (livingKiller instanceof AldetoMob km) {
                    AldetoMobGrowthHelper.addExperience(km, exp);
                }
            }

            // Each kill made while anger or rage is active adds 1 experience to that skill,
            // whatever amount the kill gave.
            if (livingKiller instanceof ServerPlayer playerKiller) {
                PlayerSpiderData killerData = SpiderCapability.get(playerKiller);
                if (killerData != null) {
                    SkillInstance angerInstance = killerData.getSkillInstance("anger");
                    if (angerInstance != null && killerData.isAngerActive(playerKiller)) {
                        angerInstance.addExperience(1, playerKiller);
                    }

                    SkillInstance rageInstance = killerData.getSkillInstance("rage");
                    if (rageInstance != null && killerData.isRageActive(playerKiller)) {
                        rageInstance.addExperience(1, playerKiller);
                    }
                }
            }
        }
    }

    /**
     * Raises one level unless already at the evolution's cap (99999 for human races), grants skill
     * points, applies growth and the per-stat corrections, then sends chat notices.
     */
    private static void levelUp(PlayerSpiderData data) {
        int oldLevel = data.getLevel();
        int maxLevel = (!data.isHumanRace() ? data.getCurrentEvolution().getMaxLevel() : 99999);

        if (oldLevel >= maxLevel) return;

        data.setLevel(oldLevel + 1);
        int newLevel = data.getLevel();

        // Human races receive a fixed 20 skill points per level; other races use their evolution's
        // value.
        int spBonus = (!data.isHumanRace() ? data.getCurrentEvolution().getSkillPointsPerLevel() : 20);
        data.addSkillPoints(spBonus);

        RaceGrowth.applyLevelUpBonus(data);

        data.applySpeedGrowthCorrection();
        data.applyMagicCapacityGrowthCorrection();
        data.applyLifeGrowthCorrection();
        data.applySpGrowthCorrection();
        data.applySpRedGrowthCorrection();

        data.applyAttackGrowthCorrection();
        data.applyDefenseGrowthCorrection();
        data.applyMagicGrowthCorrection();
        data.applyResistanceGrowthCorrection();

        // With the "n_i_w" skill, SP yellow and MP are refilled by up to 3000, and health as well
        // while the player is alive; sync runs before health is raised.
        if (data.hasSkill("n_i_w")) {
            data.setSPYellow(Math.min(data.getMaxSPYellow(), data.getSPYellow() + 3000));
            data.setMP(Math.min(data.getMaxMP(), data.getMP() + 3000));
            if (data.getPlayer() != null && !data.getPlayer().isDeadOrDying()) {
                SpiderCapability.sync((net.minecraft.server.level.ServerPlayer) data.getPlayer());
                data.getPlayer().setHealth(Math.min(data.getMaxHP(), data.getPlayer().getHealth() + 3000));
            }
            SpiderCapability.markDirty(data.getPlayer());
        }

        if (data.getPlayer() != null) {
            String evo = data.getEvolutionName().toUpperCase();
            MutableComponent separator = Component.literal("----------------------------------------").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            MutableComponent title = Component.literal("EXPERIENCE POINTS HAVE REACHED THE FIXED AMOUNT").withStyle(ChatFormatting.GREEN);
            MutableComponent change = Component.literal("[" + evo + " LV " + oldLevel + "]").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(" HAS BECOME ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("[" + evo + " LV " + newLevel + "]").withStyle(ChatFormatting.GREEN));

            data.getPlayer().sendSystemMessage(separator);
            data.getPlayer().sendSystemMessage(title);
            data.getPlayer().sendSystemMessage(change);
            data.getPlayer().sendSystemMessage(separator);
        }

        // The evolve notice fires only on the level-up that reaches the cap exactly, and only when
        // at least one listed evolution passes canEvolveTo.
        if (newLevel == maxLevel && maxLevel != 99999 && !data.isHumanRace()) {
            List<Evolution> possibleEvolutions = data.getCurrentEvolution().getPossibleEvolutions(data);
            if (possibleEvolutions != null && !possibleEvolutions.isEmpty()) {
                boolean canEvolve = possibleEvolutions.stream().anyMatch(data::canEvolveTo);

                if (canEvolve && data.getPlayer() != null) {
                    String evo = data.getEvolutionName().toUpperCase();
                    MutableComponent separator2 = Component.literal("----------------------------------------").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                    MutableComponent evolveMessage = Component.literal("INDIVIDUAL [").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(evo).withStyle(ChatFormatting.YELLOW))
                            .append(Component.literal("] IS ABLE TO EVOLVE").withStyle(ChatFormatting.GRAY));
                    data.getPlayer().sendSystemMessage(separator2);
                    data.getPlayer().sendSystemMessage(evolveMessage);
                    data.getPlayer().sendSystemMessage(separator2);
                }
            }
        }

        // Fires once, when a human-race player without a class reaches level 10 exactly.
        if (data.isHumanRace() && newLevel == 10 && data.getClassName().isEmpty() && data.getPlayer() != null) {
            MutableComponent separator2 = Component.literal("----------------------------------------").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            MutableComponent classUnlock = Component.literal("[CLASS SELECTION UNLOCKED]").withStyle(ChatFormatting.GREEN);
            MutableComponent classMsg = Component.literal("You can now choose a class!").withStyle(ChatFormatting.WHITE);
            MutableComponent classHint = Component.literal("Open the Evolution menu to select: ")
                    .append(Component.literal("Fighter").withStyle(ChatFormatting.RED))
                    .append(", ")
                    .append(Component.literal("Ranger").withStyle(ChatFormatting.GREEN))
                    .append(", ")
                    .append(Component.literal("Mage").withStyle(ChatFormatting.LIGHT_PURPLE))
                    .append(", ")
                    .append(Component.literal("Tanker").withStyle(ChatFormatting.BLUE));

            data.getPlayer().sendSystemMessage(separator2);
            data.getPlayer().sendSystemMessage(classUnlock);
            data.getPlayer().sendSystemMessage(classMsg);
            data.getPlayer().sendSystemMessage(classHint);
            data.getPlayer().sendSystemMessage(separator2);
        }
    }

    // --- Структуры данных ---
    private record Stats(float hp, float mp, float spY, float spR, float attack, float defense, float magic, float resistance, float speed) {}
    /**
     * Number of kills in the current streak and the time of the latest, in milliseconds.
     */
    private record KillTrack(int count, long lastKillTime) {}
    /**
     * One kill as seen by the revenge check: who died, the race id recorded for them, and when.
     */
    private record RevengeKillEntry(UUID victimId, String victimRaceId, long timestamp) {}
}
