/*
 * Awards experience for kills and turns it into level-ups for players with spider or race data and
 * for villagers. A death event records the kill for revenge checks, then scores it from stat-based
 * threat values, target rank, relative strength and a repeat-kill penalty. The score is sent to
 * the player, villager or AldetoMob growth path. The player path applies skill and server
 * multipliers and loops level-ups against a per-level requirement built from race growth deltas.
 * Two static maps keyed by killer UUID hold repeat counters and recent kill records; they are
 * pruned on each kill and by a server-tick sweep every 200 ticks.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.events.KumoLevelUpEvent;
import com.aldeto.mod.core.events.KumoPreLevelUpEvent;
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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ExpManager {

    /**
     * Per-race scale applied to the level requirement. Every listed id maps to 1.0, and ids not
     * listed fall back to 1.0 through getOrDefault, so the requirement is currently unscaled for
     * all races.
     */
    private static final Map<String, Float> RACE_EXP_MULTIPLIERS = Map.of(
            "small_lesser_taratect", 1.0f,
            "small_taratect", 1.0f,
            "small_poison_taratect", 1.0f,
            "zoa_ele", 1.0f
    );

    /**
     * Scales the raw amount, adds it to stored experience, then spends it on as many level-ups as
     * it covers and keeps the remainder. Pride and Dignity never stack: Dignity is only consulted
     * when Pride's multiplier is not above 1.0. Either multiplier counts only when it exceeds 1.0
     * and is truncated to int. The server multiplier comes last and is rounded. Example: amount 25
     * with Pride 1.5 gives 37 (37.5 truncated); a server multiplier of 2.0 then gives 74.
     */
    public static void addExperience(PlayerSpiderData data, int amount) {
        // 스킬 경험치 배율 적용 (교만/Dignity)
        int realAmount = amount;
        if (data.getPlayer() != null) {
            // 교만(Pride) 배율
            float prideMult = PrideSkill.getPlayerExpMultiplier(data.getPlayer());
            if (prideMult > 1.0f) {
                realAmount = (int)(realAmount * prideMult);
            } else {
                // Dignity 배율 (교만과 중복 불가, 교만 우선)
                float dignityMult = DignitySkill.getPlayerExpMultiplier(data.getPlayer());
                if (dignityMult > 1.0f) {
                    realAmount = (int)(realAmount * dignityMult);
                }
            }
        }
        
        // 서버 경험치 배율 적용 (마지막 단계)
        double serverMult = ExpGainConfig.getExpMultiplier();
        if (serverMult != 1.0) {
            realAmount = (int)Math.round(realAmount * serverMult);
        }

        int currentExp = data.getExperience();
        int newExp = currentExp + realAmount;

        int required = getRequiredExp(data, data.getLevel());

        // 레벨업 처리
        boolean leveledUp = false;
        int levelsGained = 0;
        // The requirement is recomputed after each levelUp because it depends on the new level, so
        // one large grant can cross several levels in one call. The 10000 counter bounds the
        // number of iterations.
        while (newExp >= required && levelsGained < 10000) {
            leveledUp = true;
            newExp -= required;
            levelUp(data);
            required = getRequiredExp(data, data.getLevel());
            levelsGained++;
        }
        data.setExperience(newExp);

        // A full sync is sent only when at least one level was crossed; a plain gain just marks
        // the data dirty.
        if (data.getPlayer() instanceof ServerPlayer serverPlayer) {
            if (leveledUp) {
                SpiderCapability.sync(serverPlayer);
            } else {
                SpiderCapability.markDirty(serverPlayer);
            }
        }
    }

    /**
     * Requirement = (20 + 5 × weighted stat growth for this level) × race multiplier × (1 + 0.1 ×
     * level), truncated and floored at 1. The growth delta depends on evolution, level, class name
     * and player UUID. The race key is the race id for human-race data and the evolution id
     * otherwise. Example: a weighted gain of 10 at level 5 gives (20 + 50) × 1.0 × 1.5 = 105.
     */
    public static int getRequiredExp(PlayerSpiderData data, int level) {
        java.util.UUID uuid = data.getPlayer() != null ? data.getPlayer().m_20148_() : null;
        RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(data.getCurrentEvolution(), level, data.getClassName(), false, uuid);

        // 모든 수치를 고려해서 가중 합 계산
        double powerGain = (delta.hp() * 0.5) + (delta.mp() * 0.3) + (delta.spY() * 0.4) + (delta.spR() * 0.4)
                + (delta.atk() * 1.5) + (delta.def() * 1.5) + (delta.mag() * 1.4) + (delta.res() * 1.4)
                + (delta.spd() * 1.2);

        float baseExp = 20.0f;
        float requiredExp = baseExp + ((float) powerGain * 5.0f);

        String evoId = data.isHumanRace() ? data.getRaceId() : data.getCurrentEvolution().getId();
        float multiplier = getRaceExpMultiplier(evoId);
        requiredExp *= multiplier;

        float scalingFactor = 1.0f + (level * 0.1f);
        requiredExp *= scalingFactor;

        return Math.max(1, (int) requiredExp);
    }

    private static float getRaceExpMultiplier(String raceId) {
        return RACE_EXP_MULTIPLIERS.getOrDefault(raceId, 1.0f);
    }

    /**
     * Same formula as getRequiredExp, but the delta is looked up only from the evolution and level
     * (no class or UUID), and the evolution id always selects the multiplier.
     */
    public static int getRequiredExpForEvolution(Evolution evolution, int level) {
        RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(evolution, level, null);
        double powerGain = (delta.hp() * 0.5) + (delta.mp() * 0.3) + (delta.spY() * 0.4) + (delta.spR() * 0.4)
                + (delta.atk() * 1.5) + (delta.def() * 1.5) + (delta.mag() * 1.4) + (delta.res() * 1.4)
                + (delta.spd() * 1.2);

        float baseExp = 20.0f;
        float requiredExp = baseExp + ((float) powerGain * 5.0f);

        String evoId = evolution.getId();
        float multiplier = RACE_EXP_MULTIPLIERS.getOrDefault(evoId, 1.0f);
        requiredExp *= multiplier;

        float scalingFactor = 1.0f + (level * 0.1f);
        requiredExp *= scalingFactor;

        return Math.max(1, (int) requiredExp);
    }

    /**
     * Sums the per-level requirements from level 1 up to targetLevel − 1. Example: a target of 3
     * returns req(1) + req(2); a target of 1 or less returns 0.
     */
    public static int getTotalExpForEvolution(Evolution evolution, int targetLevel) {
        int total = 0;
        for (int lvl = 1; lvl < targetLevel; lvl++) {
            total += getRequiredExpForEvolution(evolution, lvl);
        }
        return total;
    }

    /**
     * Server tick at which the last sweep ran. It starts at 0, so the first sweep happens once the
     * tick reaches 200.
     */
    private static int lastCleanupTick = 0;
    private static final int CLEANUP_INTERVAL_TICKS = 200; // 10초

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        int tick = event.getServer().m_129921_();
        // Skips until 200 ticks have passed since the last sweep. Example: with the last sweep at
        // 400, tick 550 returns and tick 600 sweeps. If the tick is ever below the stored value,
        // the first test fails and the sweep runs at once.
        if (tick >= lastCleanupTick && tick - lastCleanupTick < CLEANUP_INTERVAL_TICKS) return;
        lastCleanupTick = tick;

        cleanupKillHistories(System.currentTimeMillis());
    }

    /**
     * Uses wall-clock milliseconds, not ticks. Repeat records older than 90 s (twice the 45 s
     * reset) and revenge records older than 20 minutes are dropped, and killers left with nothing
     * are removed. If either map still holds more than 10000 killers, that map is emptied
     * entirely.
     */
    private static void cleanupKillHistories(long now) {
        KILL_HISTORY.values().forEach(history -> history.entrySet().removeIf(e ->
                now - e.getValue().lastKillTime() > REPEAT_RESET_TIME * 2));

        KILL_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());

        KILLER_HISTORY.values().forEach(entries -> entries.removeIf(e ->
                now - e.timestamp() > REVENGE_WINDOW_MS));
        KILLER_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());

        // 안전 제한: 맵이 너무 커지면 강제 초기화
        if (KILL_HISTORY.size() > 10000) KILL_HISTORY.clear();
        if (KILLER_HISTORY.size() > 10000) KILLER_HISTORY.clear();
    }

    /**
     * Killer UUID → target race id → kill count and last kill time; this feeds the repeat-kill
     * penalty.
     */
    private static final Map<UUID, Map<String, KillTrack>> KILL_HISTORY = new HashMap<>();
    private static final long REPEAT_RESET_TIME = 45000; // 45초
    private record KillTrack(int count, long lastKillTime) {}

    // 누가 누구를 죽였는지 기록
    private static final Map<UUID, Set<RevengeKillEntry>> KILLER_HISTORY = new HashMap<>();
    /**
     * 20 × 60 × 1000 = 1,200,000 ms, which fits in int arithmetic before widening to long.
     */
    private static final long REVENGE_WINDOW_MS = 20 * 60 * 1000; // 20분 (밀리초)
    /**
     * Record equality covers all three fields, so killing the same victim at a different
     * millisecond adds a separate entry to the set.
     */
    private record RevengeKillEntry(UUID victimId, String victimRaceId, long timestamp) {}

    private record Stats(float hp, float mp, float spY, float spR, float attack, float defense, float magic, float resistance, float speed) {}

    /**
     * Pipeline: threat × 0.1, then × rank multiplier, × 0.85 for non-mod targets, × the
     * relative-strength factor, × 1.2 for a monster killing a human, × contribution, × repeat
     * penalty; the result is truncated and floored at 1. A null killer or target yields 0.
     * Example: target threat 200 gives 20; rank C keeps 20; vanilla gives 17; killer threat 100
     * makes ratio 2 and factor 1.5, giving 25.5; a first kill returns 25.
     */
    public static int calculateExpFromKill(Entity killer, Entity target) {
        if (killer == null || target == null) return 0;

        // 1. 데이터 수집
        Stats killerStats = getStats(killer);
        Stats targetStats = getStats(target);
        SpiderEvolution.MonsterRank targetRank = getRank(target);

        // 절대 위협 수치 vs 상대 비율 수치

        // 1. 절대 위협 수치
        // 가중치는 getThreat 메소드와 일치시킴 (HP*0.5 + MP*0.3 + ...)
        float killerThreat = calculateThreatValue(killerStats);
        float targetThreat = calculateThreatValue(targetStats);

        // isModEntity 정의
        // 모드 데이터를 가진 플레이어, 마을사람, 모드 몬스터
        boolean isModEntity = (target instanceof Player && SpiderCapability.get((Player)target) != null)
                || (target instanceof Villager && VillagerCapability.get((Villager)target).isPresent())
                || (target instanceof AldetoMob);

        // 바닐라 보스급 엔티티는 필터에서 제외
        String descId = target.m_6095_().m_20675_();
        boolean isBoss = descId.contains("ender_dragon") || descId.contains("wither") || descId.contains("warden")
                || descId.contains("iron_golem");

        // Only targets that are not mod entities, not Monster and not matched as bosses take this
        // branch. They give a flat 1, skip the repeat penalty, and are not counted toward it.
        if (!isModEntity && !(target instanceof Monster) && !isBoss) {
            return 1; // 엄격한 필터: 일반 동물이나 비몬스터는 흐름에 관여하지 않음 (미미한 1 Exp)
        }

        // 2. 기본 처치 점수 (Target Original Power)
        float baseExp = targetThreat * 0.1f;

        // 3. 대상 랭크 보정 (F~LEGENDARY)
        // F급(-15%)부터 시작하여 랭크가 높을수록 보너스 (LEGENDARY +50%)
        float rankMult = getRankMultiplier(targetRank);
        baseExp *= rankMult;

        // 3.5 바닐라 몬스터 패널티 (85%)
        if (!isModEntity) {
            baseExp *= 0.85f;
        }

        // 4. 상대 비율 페널티 (Target Power / Killer Threat)
        // 킬러가 몬스터보다 세면 보상 감소 (자신보다 약한 몹 사냥 방지)
        float relativeRatio = targetThreat / Math.max(1.0f, killerThreat);
        relativeRatio = Math.min(relativeRatio, 5.0f);

        // A weaker target scales reward down by the ratio, but never below 0.1. Example: killer
        // threat 400 and target threat 100 give ratio 0.25, which quarters the reward.
        if (relativeRatio < 1.0f) {
            baseExp *= Math.max(0.1f, relativeRatio);
        } else {
        	// 타겟이 강할수록 보상 증가
            baseExp *= 1.0f + ((relativeRatio - 1.0f) * 0.5f);
        }

        // 인간 대상 경험치 +20% 가중치
        if (isMonster(killer) && isHuman(target)) {
            baseExp *= 1.2f;
        }

        // 기여도 적용 (딜 비율)
        float contribution = getContribution(killer, target);
        baseExp *= contribution;

        // 반복 사냥 방지 패널티
        baseExp *= getRepeatPenalty(killer, target);

        return Math.max(1, (int)baseExp);
    }

    /**
     * Sources are checked in order: initialized player data, villager capability data, AldetoMob
     * stat getters, generic living-entity attributes, then a fixed fallback. A player without
     * initialized data falls through to the attribute branch.
     */
    private static Stats getStats(Entity entity) {
        if (entity instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            if (d != null && d.isInitialized()) {
                return new Stats((float)d.getMaxHP(), (float)d.getMP(), (float)d.getMaxSPYellow(), (float)d.getMaxSPRed(), (float)d.getAttack(), (float)d.getDefense(), (float)d.getMagic(), (float)d.getResistance(), (float)d.getSpeed());
            }
        }
        if (entity instanceof Villager v) {
             VillagerCapability.VillagerData d = VillagerCapability.get(v).orElse(null);
             if (d != null) return new Stats((float)d.getMaxHP(), (float)d.getMaxMP(), (float)d.getSpYellow(), (float)d.getSpRed(), (float)d.getAttack(), (float)d.getDefense(), (float)d.getMagic(), (float)d.getResistance(), (float)d.getSpeed());
        }
        if (entity instanceof AldetoMob km) {
            return new Stats(km.getStatHP(), km.getStatMP(), km.getStatSPYellow(), km.getStatSPRed(), km.getStatAttack(), km.getStatDefense(), km.getStatMagic(), km.getStatResistance(), km.getStatSpeed());
        }
        if (entity instanceof LivingEntity l) {
            float hp = (float)l.m_21133_(Attributes.f_22276_);
            AttributeInstance atkAttr = l.m_21051_(Attributes.f_22281_);
            float atk = atkAttr != null ? (float)atkAttr.m_22135_() : 1.0f;
            AttributeInstance armorAttr = l.m_21051_(Attributes.f_22284_);
            float armor = armorAttr != null ? (float)armorAttr.m_22135_() : 0.0f;
            float speed = (float)l.m_21133_(Attributes.f_22279_) * 50;

            // 바닐라 공격력/방어력을 10배로 환산 (최소 10)
            return new Stats(hp, 20f, 20f, 20f, Math.max(atk * 10f, 10f), Math.max(armor * 10f, 10f), 0f, 10f, speed);
        }
        // Reached only for entities that are not LivingEntity.
        return new Stats(10f, 0f, 10f, 10f, 1f, 1f, 0f, 0f, 1f);
    }

    /**
     * Human-race players, vanilla mobs and AldetoMobs with an unknown evolution id all get
     * UNKNOWN, which getRankMultiplier treats as 1.0.
     */
    private static SpiderEvolution.MonsterRank getRank(Entity entity) {
        if (entity instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            if (d != null && !d.isHumanRace()) return d.getCurrentEvolution().getRank();
        }
        if (entity instanceof AldetoMob km) {
            Evolution evo = Evolution.fromId(km.getMobEvolutionId());
            if (evo != null) return evo.getRank();
        }
        return SpiderEvolution.MonsterRank.UNKNOWN;
    }

    /**
     * Key shared by the repeat and revenge records. Players use their race id if human-race,
     * otherwise their evolution id; villagers use "human"; everything else uses the entity type's
     * description id.
     */
    private static String getRaceId(Entity entity) {
        if (entity instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            if (d != null) return d.isHumanRace() ? d.getRaceId() : d.getCurrentEvolution().getId();
        }
        if (entity instanceof Villager) return "human";
        return entity.m_6095_().m_20675_();
    }

    /**
     * A player counts as a monster only if it has data and its race id is not "human"; a player
     * without data is neither. Every entity that is not a player or villager counts as a monster.
     */
    private static boolean isMonster(Entity entity) {
        if (entity instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            return d != null && !"human".equals(d.getRaceId());
        }
        return !(entity instanceof Player) && !(entity instanceof Villager);
    }

    private static boolean isHuman(Entity entity) {
        if (entity instanceof Player p) {
            PlayerSpiderData d = SpiderCapability.get(p);
            return d != null && "human".equals(d.getRaceId());
        }
        return entity instanceof Villager;
    }

    public static float getThreat(Entity entity) {
        if (entity == null) return 0.0f;
        Stats s = getStats(entity);
        return calculateThreatValue(s);
    }

    /**
     * All nine stats at 40 with weights summing to 7.0 give 280.
     */
    public static float getHumanMaxThreat() {
        // 인간의 최대 수치 (모든 수치가 40이라고 가정)
        Stats maxHuman = new Stats(40f, 40f, 40f, 40f, 40f, 40f, 40f, 40f, 40f);
        return calculateThreatValue(maxHuman);
    }

    /**
     * These weights differ from the requirement formula (for example, attack 1.2 here versus 1.5
     * there), so threat values and requirements are not on the same scale.
     */
    private static float calculateThreatValue(Stats s) {
        return (s.hp * 0.5f) + (s.mp * 0.3f) + (s.spY * 0.3f) + (s.spR * 0.3f)
                + (s.attack * 1.2f) + (s.defense * 1.0f) + (s.magic * 1.2f) + (s.resistance * 1.0f)
                + (s.speed * 1.2f);
    }

    private static float getContribution(Entity killer, Entity target) {
        // 기여도 시스템 비활성화 - 전체 경험치 획득
        return 1.0f;
    }

    /**
     * Null maps to 1.0; the switch covers every listed rank, from F at 0.85 to LEGENDARY at 1.5.
     */
    private static float getRankMultiplier(SpiderEvolution.MonsterRank rank) {
        if (rank == null) return 1.0f;
        return switch (rank) {
            case F -> 0.85f;
            case E -> 0.9f;
            case D -> 0.95f;
            case C -> 1.0f;
            case B -> 1.1f;
            case A -> 1.2f;
            case S -> 1.3f;
            case LEGENDARY -> 1.5f;
            case UNKNOWN -> 1.0f;
        };
    }

    /**
     * Counts consecutive kills of one target type, where each kill must come within 45 s of the
     * previous one; the window slides because every kill rewrites the time. The penalty uses the
     * count before this kill: 0 gives 1.0, 1 gives 0.95, and 5 or more gives the 0.75 floor.
     */
    private static float getRepeatPenalty(Entity killer, Entity target) {
        String targetType = getRaceId(target);
        UUID killerId = killer.m_20148_();
        long now = System.currentTimeMillis();

        Map<String, KillTrack> killerHistory = KILL_HISTORY.computeIfAbsent(killerId, k -> new HashMap<>());
        KillTrack track = killerHistory.get(targetType);

        // 만료된 기록이면 리셋
        if (track != null && now - track.lastKillTime > REPEAT_RESET_TIME) {
            track = null;
        }

        int count = (track == null) ? 0 : track.count;

        // 기록 갱신
        killerHistory.put(targetType, new KillTrack(count + 1, now));

        // [메모리 누수 방지] 90초 이상 지난 다른 종족 기록은 즉시 삭제
        killerHistory.entrySet().removeIf(e -> now - e.getValue().lastKillTime() > REPEAT_RESET_TIME * 2);

        // 빈 맵 정리
        KILL_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());

        // 안전 장치
        if (KILL_HISTORY.size() > 10000) KILL_HISTORY.clear();

        float penalty = 1.0f - (count * 0.05f);
        return Math.max(0.75f, penalty);
    }


    /**
     * Dispatches by entity kind. Players without spider data, villagers without the capability,
     * and all other entities receive nothing here.
     */
    public static void addExperience(LivingEntity entity, int amount) {
        if (entity instanceof Player) {
            PlayerSpiderData data = SpiderCapability.get((Player) entity);
            if (data != null) {
                addExperience(data, amount);
            }
        } else if (entity instanceof Villager) {
            Villager villager = (Villager) entity;
            VillagerCapability.get(villager).ifPresent(data -> addExperience(villager, data, amount));
        }
    }

    /**
     * Unlike the player path, no skill or server multiplier is applied and the loop has no
     * iteration cap. Attributes are synced after every call, whether or not a level was gained.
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

        // 속성 동기화
        VillagerCapability.syncAttributes(villager);
    }

    /**
     * Villagers always use the human growth table, and the delta is read for level + 1, not level.
     * No race multiplier is applied. Example: a weighted gain of 8 at level 2 gives (20 + 40) ×
     * 1.2 = 72.
     */
    private static int getRequiredExpForVillager(VillagerCapability.VillagerData data, int level) {
        // 마을사람은 기본적으로 인간 성장률 사용
        RaceGrowth.StatDelta delta = RaceGrowth.getGrowthDelta(HumanEvolution.HUMAN, level + 1);

        // 가중 합 계산
        double powerGain = (delta.hp() * 0.5) + (delta.mp() * 0.3) + (delta.spY() * 0.4) + (delta.spR() * 0.4)
                + (delta.atk() * 1.5) + (delta.def() * 1.5) + (delta.mag() * 1.4) + (delta.res() * 1.4)
                + (delta.spd() * 1.2);

        float baseExp = 20.0f;
        float requiredExp = baseExp + ((float) powerGain * 5.0f);

        // 레벨 스케일링
        float scalingFactor = 1.0f + (level * 0.1f);
        requiredExp *= scalingFactor;

        return Math.max(1, (int) requiredExp);
    }

    /**
     * Raises the level by one and applies villager growth. With the n_i_w skill, it also restores
     * HP, MP and both SP pools by up to 3000 each, capped at their maxima.
     */
    private static void levelUpVillager(Villager villager, VillagerCapability.VillagerData data) {
        data.setLevel(data.getLevel() + 1);
        
        RaceGrowth.applyLevelUpBonusForVillager(data);

        if (data.getSkills().containsKey("n_i_w")) {
            // 레벨업 시 HP, MP, SP 3000 회복
            villager.m_21153_(Math.min(data.getMaxHP(), villager.m_21223_() + 3000.0f));
            data.setCurrentMP(Math.min(data.getMaxMP(), data.getCurrentMP() + 3000));
            data.setCurrentSPYellow(Math.min(data.getSpYellow(), data.getCurrentSPYellow() + 3000));
            data.setCurrentSPRed(Math.min(data.getSpRed(), data.getCurrentSPRed() + 3000));
        }
    }
    /**
     * Adds a timestamped entry for this victim and prunes only this killer's entries older than 20
     * minutes. A sweep over all killers also runs when the current millisecond time falls in the
     * first 1000 ms of a 60000 ms cycle.
     */
    private static void recordKillEvent(LivingEntity killer, LivingEntity target) {
        if (killer == null || target == null) return;

        UUID killerId = killer.m_20148_();
        String targetRaceId = getRaceId(target);
        long now = System.currentTimeMillis();

        Set<RevengeKillEntry> entries = KILLER_HISTORY.computeIfAbsent(killerId, k -> new HashSet<>());

        entries.add(new RevengeKillEntry(target.m_20148_(), targetRaceId, now));

        // 오래된 기록 정리 (20분 이상)
        entries.removeIf(e -> now - e.timestamp() > REVENGE_WINDOW_MS);

        // 주기적 전체 정리
        if (now % 60000 < 1000) cleanupRevengeHistory(now);
    }

    private static void cleanupRevengeHistory(long now) {
        KILLER_HISTORY.values().forEach(entries -> entries.removeIf(e -> now - e.timestamp() > REVENGE_WINDOW_MS));
        KILLER_HISTORY.entrySet().removeIf(e -> e.getValue().isEmpty());
        if (KILLER_HISTORY.size() > 10000) KILLER_HISTORY.clear();
    }

    /**
     * Looks up the records of kills made by the target itself. The kill is a revenge kill if any
     * record within 20 minutes names this player as the victim, or names a victim with the
     * player's current race or evolution id. Example: if the target killed another player of the
     * same evolution 5 minutes ago, this returns true.
     */
    public static boolean isRevengeKill(Player player, Entity target) {
        if (player == null || target == null) return false;

        Set<RevengeKillEntry> targetKills = KILLER_HISTORY.get(target.m_20148_());
        if (targetKills == null || targetKills.isEmpty()) return false;

        UUID playerId = player.m_20148_();
        PlayerSpiderData playerData = SpiderCapability.get(player);
        if (playerData == null) return false;

        String playerRaceId = playerData.isHumanRace() ? playerData.getRaceId() : playerData.getCurrentEvolution().getId();
        long now = System.currentTimeMillis();

        for (RevengeKillEntry entry : targetKills) {
            // 유효 시간 확인
            if (now - entry.timestamp() > REVENGE_WINDOW_MS) continue;

            // 직접적인 복수 (개인)
            if (entry.victimId().equals(playerId)) {
                return true;
            }

            // 종족 단위 복수
            if (entry.victimRaceId().equals(playerRaceId)) {
                return true;
            }
        }
        return false;
    }



    /**
     * True only if the player has a "revenge" skill instance and it is enabled.
     */
    public static boolean hasRevengeSkill(Player player) {
        if (player == null) return false;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        SkillInstance revenge = data.getSkillInstance("revenge");
        return revenge != null && revenge.isEnabled();
    }


    /**
     * Order matters here. The kill is recorded for revenge before exp is computed, the low-health
     * S-rank flag is set, then exp is scored, given the revenge bonus, and routed. Anger and Rage
     * skill exp is handled last and does not depend on exp being positive. Deaths with no living
     * killer award nothing.
     */
    @SubscribeEvent
    public static void onEntityDeath(LivingDeathEvent event) {
        Entity killer = event.getSource().m_7639_();
        LivingEntity target = event.getEntity();

        // Multipart 몬스터는 부모 엔티티(Head)가 경험치를 주므로 개별 Body 처치 시 중복 보상 방지
        if (target instanceof MultipartMonsterBody) return;

        // 자해로 인한 경험치 획득 방지
        if (killer != null && killer.equals(target)) return;

        if (killer instanceof LivingEntity livingKiller) {
            // 복수 판정용 처치 기록
            recordKillEvent(livingKiller, target);

            // 플레이어 HP 50% 이하 상태에서 S랭크 보스 처치 기록
            if (livingKiller instanceof Player playerKiller) {
                boolean isSRankBossKill = PlayerSpiderData.isSRankBoss(target);

                if (isSRankBossKill) {
                    // 처치한 플레이어의 HP가 50% 이하일 때
                    float healthPercent = playerKiller.m_21223_() / playerKiller.m_21233_();
                    if (healthPercent <= 0.5f) {
                        SpiderCapability.getSpiderData(playerKiller).ifPresent(spiderData -> {
                            if (!spiderData.hasDefeatedSBossAtLowHealth()) {
                                // The flag is only ever set to true here, never cleared.
                                spiderData.setDefeatedSBossAtLowHealth(true);
                            }
                        });
                    }
                }
            }

            int exp = calculateExpFromKill(livingKiller, target);
            if (exp > 0) {
                // 원수(Revenge) 판정 - 현재 isRevengeKill은 Player 인스턴스를 요구하므로 Player만 대상
                if (livingKiller instanceof Player playerKiller) {
                     // Needs both a revenge match and the enabled skill. Skill-owning players who
                     // are not avenging anything get no bonus.
                     if (isRevengeKill(playerKiller, target) && hasRevengeSkill(playerKiller)) {
                        // Compound assignment truncates back to int: 25 becomes 30, and 7 becomes
                        // 8 (from 8.4).
                        exp *= 1.2f;
                        playerKiller.m_5661_(Component.m_237113_("\u00a7c[Revenge] \u00a7f+20% EXP bonus!").m_130940_(ChatFormatting.RED), true);
                    }
                }

                // This call gives exp only to players and villagers. AldetoMob killers get
                // theirs from the helper below.
                addExperience(livingKiller, exp);

                // AldetoMob인 경우 전용 헬퍼로 성장 처리
                if (livingKiller instanceof AldetoMob km) {
                    AldetoMobGrowthHelper.addExperience(km, exp);
                }
            }
            
            // 분노/격노 활성 중 처치 시 스킬 경험치 +1
            if (livingKiller instanceof ServerPlayer playerKiller) {
                PlayerSpiderData killerData = SpiderCapability.get(playerKiller);
                if (killerData != null) {
                    // Anger skill EXP
                    SkillInstance angerInstance = killerData.getSkillInstance("anger");
                    // Each kill made while Anger is active adds 1 skill exp, and Rage is checked
                    // the same way, so one kill can feed both skills.
                    if (angerInstance != null && killerData.isAngerActive(playerKiller)) {
                        angerInstance.addExperience(1, playerKiller);
                    }
                    
                    // Rage skill EXP (same trigger as anger)
                    SkillInstance rageInstance = killerData.getSkillInstance("rage");
                    if (rageInstance != null && killerData.isRageActive(playerKiller)) {
                        rageInstance.addExperience(1, playerKiller);
                    }
                }
            }
        }
    }

    /**
     * Returns without changes when the level is already at max or when the pre-event is cancelled.
     * Otherwise, in order, it raises the level, grants skill points, applies the growth bonus and
     * the nine corrections, handles n_i_w restores, sends messages, marks the data dirty and posts
     * the level-up event.
     */
    private static void levelUp(PlayerSpiderData data) {
        int oldLevel = data.getLevel();
        // Human races have no evolution cap and use 99999 instead. The later evolve check excludes
        // that value.
        int maxLevel = data.isHumanRace() ? 99999 : data.getCurrentEvolution().getMaxLevel();
        if (oldLevel >= maxLevel) return;
        
        // 레벨업 전 pre 이벤트 발생
        Event preEvent = new KumoPreLevelUpEvent(data.getPlayer(), oldLevel + 1);
        // post returns true when a listener cancels the event, which stops the level-up before any
        // state changes.
        if (MinecraftForge.EVENT_BUS.post(preEvent)) {
             return; // 취소된 경우 레벨업 중단
        }
        
        data.setLevel(oldLevel + 1);
        int newLevel = data.getLevel();
        
        // SP 보너스 적용
        int spBonus = data.isHumanRace() ? 20 : data.getCurrentEvolution().getSkillPointsPerLevel();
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

        // With n_i_w, yellow SP and MP each gain up to 3000, capped at their maxima. HP is healed
        // by the smaller of 3000 and the missing health, and only while the player is alive.
        if (data.hasSkill("n_i_w")) {
            // n_i_w 효과 (3000 Flat 회복)
            SpiderCapability.sync((ServerPlayer) data.getPlayer());

            // 레벨업 시 현재 수치 회복 (3000 in SP, MP, HP)
            data.setSPYellow(Math.min(data.getMaxSPYellow(), data.getSPYellow() + 3000));
            data.setMP(Math.min(data.getMaxMP(), data.getMP() + 3000));

            // HP는 사망하지 않은 경우에만 회복
            if (data.getPlayer() != null && !data.getPlayer().m_21224_()) {
                float healAmount = Math.min(3000.0f, data.getPlayer().m_21233_() - data.getPlayer().m_21223_());
                if (healAmount > 0) {
                    // The flag wraps the heal call so code that checks it during the heal sees the
                    // healing as skill-caused.
                    data.setHealingFromSkill(true);
                    data.getPlayer().m_5634_(healAmount);
                    data.setHealingFromSkill(false);
                }
            }
        }

        // 시스템 공지 메시지 전송
        if (data.getPlayer() != null) {
            String evo = data.getEvolutionName().toUpperCase();
            MutableComponent separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            MutableComponent title = Component.m_237113_("EXPERIENCE POINTS HAVE REACHED THE FIXED AMOUNT").m_130940_(ChatFormatting.GREEN);
            MutableComponent change = Component.m_237113_("[" + evo + " LV " + oldLevel + "]").m_130940_(ChatFormatting.YELLOW)
                    .m_7220_(Component.m_237113_(" HAS BECOME ").m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("[" + evo + " LV " + newLevel + "]").m_130940_(ChatFormatting.GREEN));

            data.getPlayer().m_213846_(separator);
            data.getPlayer().m_213846_(title);
            data.getPlayer().m_213846_(change);
            data.getPlayer().m_213846_(separator);
        }

        // At the evolution's max level, an evolve notice is sent only if at least one listed next
        // form passes canEvolveTo for this data.
        if (newLevel == maxLevel && maxLevel != 99999 && !data.isHumanRace()) {
            List<Evolution> possibleEvolutions = data.getCurrentEvolution().getPossibleEvolutions(data);
            if (possibleEvolutions != null && !possibleEvolutions.isEmpty()) {
                boolean canEvolve = possibleEvolutions.stream().anyMatch(data::canEvolveTo);
                if (canEvolve && data.getPlayer() != null) {
                    String evo = data.getEvolutionName().toUpperCase();
                    MutableComponent separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                    MutableComponent evolveMessage = Component.m_237113_("INDIVIDUAL [").m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_(evo).m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] IS ABLE TO EVOLVE").m_130940_(ChatFormatting.GRAY));

                    data.getPlayer().m_213846_(separator);
                    data.getPlayer().m_213846_(evolveMessage);
                    data.getPlayer().m_213846_(separator);
                }
            }
        }

        // 인간 클래스 해금 메시지 (레벨 10, 클래스 미선택 시)
        if (data.isHumanRace() && newLevel == 10 && data.getClassName().isEmpty() && data.getPlayer() != null) {
            MutableComponent separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            MutableComponent classUnlock = Component.m_237113_("[CLASS SELECTION UNLOCKED]").m_130940_(ChatFormatting.GREEN);
            MutableComponent classMsg = Component.m_237113_("You can now choose a class!").m_130940_(ChatFormatting.WHITE);
            MutableComponent classHint = Component.m_237113_("Open the Evolution menu to select: ")
                    .m_7220_(Component.m_237113_("Fighter").m_130940_(ChatFormatting.RED)).m_130946_(", ")
                    .m_7220_(Component.m_237113_("Ranger").m_130940_(ChatFormatting.GREEN)).m_130946_(", ")
                    .m_7220_(Component.m_237113_("Mage").m_130940_(ChatFormatting.LIGHT_PURPLE)).m_130946_(", ")
                    .m_7220_(Component.m_237113_("Tanker").m_130940_(ChatFormatting.BLUE));

            data.getPlayer().m_213846_(separator);
            data.getPlayer().m_213846_(classUnlock);
            data.getPlayer().m_213846_(classMsg);
            data.getPlayer().m_213846_(classHint);
            data.getPlayer().m_213846_(separator);
        }

        // Only marks dirty; addExperience sends the full sync after the level-up loop ends.
        SpiderCapability.markDirty(data.getPlayer());

        // 레벨업 이벤트 post
        if (data.getPlayer() != null) {
            // Posted after every stat, point and message change, carrying the new level.
            Event event = new KumoLevelUpEvent(data.getPlayer(), newLevel);
            MinecraftForge.EVENT_BUS.post(event);
        }
    }
}
