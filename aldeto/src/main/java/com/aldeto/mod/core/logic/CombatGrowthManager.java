/*
 * Records, for each player, per-opponent counts of hits dealt, hits taken and dodges in a static
 * two-level map, then turns them into stat growth, kill counts, Demon Lord and Hero points, and
 * skill grants when that player kills the opponent. onLivingAttack, onLivingHurt and recordDodge
 * create or refresh CombatData entries through getOrCreateData. onLivingDeath reads the entry for
 * the killer and the victim, hands it to applyCombatGrowth and the point calculators, then removes
 * it. onServerTick drops entries idle longer than COMBAT_TIMEOUT, so rewards depend on the fight
 * staying active. Separately, onLivingHurt passes both combatants to tryApplyHeroCombatBoost
 * whenever a living attacker hits something.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks combat between players and their opponents and grows player stats
 * like Attack, Magic, Defense, Resistance and Speed when a tracked target is killed.
 */
@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CombatGrowthManager {

    /**
     * An entry counts as expired once more than this many milliseconds pass since its last
     * update(). The tick sweep then deletes it, and the counters gathered before that gap are
     * lost.
     */
    private static final long COMBAT_TIMEOUT = 15000; // 15 seconds
    /**
     * Outer key is the tracking player's UUID and inner key is the opponent's UUID. In PvP each
     * player keeps its own entry for the other, so one fight fills two separate CombatData
     * objects. It is a plain HashMap touched only from the handlers and the tick sweep.
     */
    private static final Map<UUID, Map<UUID, CombatData>> PLAYER_COMBAT_TRACKER = new HashMap<>();
    
    // Average total stats of a human
    private static final int AVERAGE_HUMAN_TOTAL_STATS = 248;

    /**
     * Every attack event aimed at a player first counts as a dodge. onLivingHurt takes one back
     * when the same hit lands with a positive amount. Example: three attacks, two of which deal
     * damage, leave dodges at 3 - 2 = 1.
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof Player player) {
            // The same m_9236_().f_46443_ guard appears before every change to the tracker in this
            // class.
            if (player.m_9236_().f_46443_) return;
            Entity attacker = event.getSource().m_7639_();
            
            // Track "Dodges" (Defense continuous capacity growth)
            if (attacker != null) {
                // The entry is keyed as (victim player, attacker), so dodges are stored on the
                // player's own record of that opponent.
                CombatData data = getOrCreateData(player, attacker);
                data.dodges++;
                data.update();
            }
        }
    }

    /**
     * Three independent blocks follow: the player as attacker (offense and assassination), the
     * player as target (damage taken), and the Hero/Demon Lord boost. In PvP the first two both
     * run, each on a different player's map.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        Entity attacker = event.getSource().m_7639_();
        LivingEntity target = event.getEntity();

        if (attacker instanceof Player player && !player.m_9236_().f_46443_) {
            // Created here if absent, so the first hit against a target starts tracking even if no
            // attack event was seen.
            CombatData data = getOrCreateData(player, target);
            
            // Track Offense with magic check
            if (StatManager.isMagicDamage(event.getSource())) {
                data.magicAttacks++;
            } else {
                data.physicalAttacks++;
            }

            // PLAYER -> ENTITY assassination check
            int stealthLevel = StealthSkill.getStealthLevel(player);
            // The three skill levels are read once so that both the assassination test and the
            // stealth recording use the same values.
            int camoLevel = CamouflageSkill.getCamouflageLevel(player);
            int conceLevel = ConcealmentSkill.getConcealmentLevel(player);
            
            boolean hasStealth = stealthLevel > 0;
            boolean hasCamo = camoLevel > 0;
            boolean hasConcealment = conceLevel > 0;

            // The assassination test runs only if player.m_6144_() is true or at least one of the
            // three skills has a level above zero.
            if (player.m_6144_() || hasStealth || hasCamo || hasConcealment) {
                boolean targetIsUnaware = false;
                
                // Only Mob targets can be judged unaware. Players and other non-Mob living
                // entities never set the assassination flag.
                if (target instanceof Mob mob) {
                    // Check if the mob has targeted the player
                    if (mob.m_5448_() == null || mob.m_5448_() != player) {
                        // A mob counts as unaware when its m_5448_() is null or is some entity
                        // other than this player.
                        targetIsUnaware = true;
                    }
                }
                
                if (targetIsUnaware) {
                    // With any of the three skills, an unaware target is enough. Without them the
                    // angle test below must also pass.
                    if (hasStealth || hasCamo || hasConcealment) {
                        // Skill-based assassination bypasses look direction check
                        data.isAssassination = true;
                    } else {
                        // Shift-based assassination still requires target to be looking away
                        Vec3 targetLook = target.m_20154_();
                        // playerToTarget is derived from the player's and the target's m_20182_()
                        // values, while targetLook comes from target.m_20154_().
                        Vec3 playerToTarget = player.m_20182_().m_82546_(target.m_20182_()).m_82541_();
                        double dot = targetLook.m_82526_(playerToTarget);
                        // The threshold compares the m_82526_ result of the two vectors against
                        // 0.2. Values at or above 0.2 leave the flag unset for this hit.
                        if (dot < 0.2) { // Target looking away
                            // The flag is never cleared once set. A later open hit on the same
                            // target still counts the eventual kill as an assassination, until the
                            // entry is removed or expires.
                            data.isAssassination = true;
                        }
                    }
                }
            }

            // Track STEALTH skill attacks (Humanity system)
            if (stealthLevel > 0) {
                // Only the Stealth level triggers this recording. Camouflage or Concealment alone
                // do not.
                StealthSkill.recordPlayerAttack(player, target);
            }
            
            data.update();
        }
        
        // Defensive tracking for a hurt player, keyed by whichever entity m_7639_() reports. A
        // null source entity records nothing.
        if (target instanceof Player player && !player.m_9236_().f_46443_) {
            Entity attackerEntity = event.getSource().m_7639_();
            if (attackerEntity != null) {
                CombatData data = getOrCreateData(player, attackerEntity);
                // Zero or negative amounts change no counters but still refresh the timestamp
                // below.
                if (event.getAmount() > 0) {
                    // Took successful hit, did not dodge
                    data.dodges = Math.max(0, data.dodges - 1);
                    
                    // Track damage taken type
                    if (StatManager.isMagicDamage(event.getSource())) {
                        data.magicDamageTaken++;
                    } else {
                        data.physicalDamageTaken++;
                    }
                }
                data.update();
            }
        }
        
        // --- Hero and Demon Lord Combat Boost ---
        if (attacker != null && !attacker.m_9236_().f_46443_ && attacker instanceof LivingEntity) {
            // Called in both directions, so whichever side holds "Hero" is boosted when the other
            // holds "Demon Lord". This runs on every qualifying hurt event, for mobs as well as
            // players.
            tryApplyHeroCombatBoost((LivingEntity)attacker, target);
            tryApplyHeroCombatBoost(target, (LivingEntity)attacker);
        }
    }
    
    /**
     * Does nothing unless heroCandidate has the "Hero" title and dlCandidate has the "Demon Lord"
     * title. Only players and AldetoMob can hold either title here.
     */
    private static void tryApplyHeroCombatBoost(LivingEntity heroCandidate, LivingEntity dlCandidate) {
        // Both flags must end up true. Entity types other than Player or AldetoMob leave them
        // false, so the method returns without effect.
        boolean isHero = false;
        boolean isDL = false;
        
        if (heroCandidate instanceof Player p) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(p).orElse(null);
            if (data != null && data.hasTitle("Hero")) isHero = true;
        } else if (heroCandidate instanceof AldetoMob km) {
            if (km.getMobTitles().contains("Hero")) isHero = true;
        }
        
        if (dlCandidate instanceof Player p) {
            PlayerSpiderData data = SpiderCapability.getSpiderData(p).orElse(null);
            if (data != null && data.hasTitle("Demon Lord")) isDL = true;
        } else if (dlCandidate instanceof AldetoMob km) {
            if (km.getMobTitles().contains("Demon Lord")) isDL = true;
        }
        
        // A Demon Lord is matched only against the hero candidate of this call. The reverse
        // pairing is handled by the second call from onLivingHurt.
        if (isHero && isDL) {
            // Demon Lord boosts Hero
            int dlHp = 0, dlMp = 0, dlSpYellow = 0, dlSpRed = 0;
            // These nine values start at zero, so a Demon Lord that is neither a Player nor an
            // AldetoMob would contribute zeros. That case cannot reach here, because isDL is only
            // set for those two types.
            int dlAtk = 0, dlDef = 0, dlMag = 0, dlRes = 0, dlSpd = 0;
            
            // If a Demon Lord player has no spider data, all nine values stay 0 and the boost is
            // still applied with zeros.
            if (dlCandidate instanceof Player p) {
                PlayerSpiderData dlData = SpiderCapability.getSpiderData(p).orElse(null);
                if (dlData != null) {
                    dlHp = dlData.getMaxHP(); dlMp = dlData.getMaxMP();
                    dlSpYellow = dlData.getMaxSPYellow(); dlSpRed = dlData.getMaxSPRed();
                    dlAtk = dlData.getAttack(); dlDef = dlData.getDefense();
                    dlMag = dlData.getMagic(); dlRes = dlData.getResistance(); dlSpd = dlData.getSpeed();
                }
            } else if (dlCandidate instanceof AldetoMob km) {
                // For mobs, HP, MP and both SP values come from the getMaxStat* accessors, while
                // attack, defense, magic, resistance and speed come from the getStat* accessors.
                dlHp = km.getMaxStatHP(); dlMp = km.getMaxStatMP();
                dlSpYellow = km.getMaxStatSPYellow(); dlSpRed = km.getMaxStatSPRed();
                dlAtk = km.getStatAttack(); dlDef = km.getStatDefense();
                dlMag = km.getStatMagic(); dlRes = km.getStatResistance(); dlSpd = km.getStatSpeed();
            }
            
            // The Demon Lord's stats are passed in the same order to either kind of hero. How the
            // boost is stored is left to applyHeroCombatBoost.
            if (heroCandidate instanceof Player p2) {
                PlayerSpiderData heroData = SpiderCapability.getSpiderData(p2).orElse(null);
                if (heroData != null) {
                    heroData.applyHeroCombatBoost(dlHp, dlMp, dlSpYellow, dlSpRed, dlAtk, dlDef, dlMag, dlRes, dlSpd);
                }
            } else if (heroCandidate instanceof AldetoMob km2) {
                km2.applyHeroCombatBoost(dlHp, dlMp, dlSpYellow, dlSpRed, dlAtk, dlDef, dlMag, dlRes, dlSpd);
            }
        }
    }

    /**
     * Explicitly records an evasion for the given player and attacker.
     * Intended to be called by other logic that directly cancels damage,
     * since that doesn't trigger LivingAttackEvent.
     */
    public static void recordDodge(Player player, Entity attacker) {
        // Counts one dodge directly, with no later onLivingHurt to cancel it. The attacker must be
        // non-null, because getOrCreateData reads its UUID.
        if (player.m_9236_().f_46443_) return;
        CombatData data = getOrCreateData(player, attacker);
        data.dodges++;
        data.update();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // The killer is whatever m_7639_() returns. Kills with no entity source, or with a
        // non-player source, fall through and reward nothing.
        Entity attacker = event.getSource().m_7639_();
        LivingEntity target = event.getEntity();

        // MultipartMonsterBody deaths are skipped before any lookup, so neither kills nor points
        // are recorded for them.
        if (target instanceof MultipartMonsterBody) return;

        if (attacker instanceof Player player) {
            if (player.m_9236_().f_46443_) return;

            Map<UUID, CombatData> targetMap = PLAYER_COMBAT_TRACKER.get(player.m_20148_());
            // Without an entry for this exact pair, for example after expiry, every reward below
            // is skipped, including kill counts.
            CombatData data = targetMap != null ? targetMap.get(target.m_20148_()) : null;

            if (data != null) {
                // 1. Assassination Kills
                if (data.isAssassination) {
                    // An assassination kill increments this counter and then continues through all
                    // the regular rewards as well.
                    SpiderCapability.getSpiderData(player).ifPresent(d -> {
                        d.incrementAssassinationKills();
                    });
                }

                // 1.5 Race Kills
                if (isMonsterTarget(target)) {
                    // Monster and human tests are separate. A target can be neither, for example a
                    // non-Monster AldetoMob whose race is not "human".
                    SpiderCapability.getSpiderData(player).ifPresent(d -> {
                        // The monster and human tests are evaluated separately. A target may
                        // satisfy neither, but the two definitions below never both hold for the
                        // same entity.
                        d.incrementMonsterKillCount();
                    });
                }

                // Human includes players with human race data, AldetoMob whose race id is "human",
                // and vanilla villagers and wandering traders.
                if (isHumanTarget(target)) {
                    SpiderCapability.getSpiderData(player).ifPresent(d -> {
                        d.incrementHumanKillCount();
                    });
                }

                // 1.6 Demon Lord Points
                PlayerSpiderData playerData = SpiderCapability.get(player);
                // Base points apply only to human targets, and bonus points to any non-monster.
                // Example: a vanilla villager without capability data totals 248, so 248 / 248
                // gives 1 base plus 0 bonus, for 1 point. A human player with the Hero title and
                // 600 total stats gets 600 / 248 = 2 base plus 1000 bonus, for 1002.
                if (playerData != null) {
                    int dlBasePoints = isHumanTarget(target) ? calculateDemonLordBasePoints(target) : 0;
                    int dlBonusPoints = !isMonsterTarget(target) ? calculateDemonLordBonusPoints(target) : 0;
                    int dlTotalPoints = dlBasePoints + dlBonusPoints;

                    // A non-monster, non-human target with no titles yields 0, and nothing is
                    // added.
                    if (dlTotalPoints > 0) {
                        playerData.addDemonLordPoints(dlTotalPoints);
                        // The instance is looked up before any grant below. On the kill that first
                        // grants demon_lord, the points are therefore added to the counter but not
                        // to skill experience.
                        SkillInstance dlInst = playerData.getSkillInstance("demon_lord");
                        if (dlInst != null) {
                            dlInst.addExperience(dlTotalPoints, player);
                        }
                    }

                    // Check for auto-grant condition: target is not a monster and has HERO title
                    if (!isMonsterTarget(target) && hasTitle(target, "Hero")) {
                        // The grant happens only once per player. Later Hero kills give only the
                        // points computed above.
                        if (!playerData.hasSkill("demon_lord")) {
                            playerData.addSkill("demon_lord", 1);
                            SkillInstance inst = playerData.getSkillInstance("demon_lord");
                            if (inst != null) inst.setEnabled(true);

                            // Send congratulation message
                            if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
                                String skillThaiName = SkillManager.getDisplayName("demon_lord");
                                Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                                        .m_7220_(Component.m_237113_(skillThaiName).m_130940_(ChatFormatting.YELLOW))
                                        .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));

                                // Send separator line
                                Component separator = Component.m_237113_("----------------------------------------")
                                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                                // The acquisition message is sent between two separators and
                                // followed by a sound at the player's position. The same sequence
                                // is used for the hero and desire grants.
                                sp.m_213846_(separator);
                                sp.m_213846_(msg);
                                sp.m_213846_(separator);
                                sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);
                            }
                        }
                    }
                }

                // 1.7 Hero Points
                PlayerSpiderData heroPlayerData = SpiderCapability.get(player);
                // Hero base points apply only to monsters, while bonus titles count for any
                // target. Example: a vanilla zombie with no titles falls back to 248 total stats,
                // giving 1 base and 0 bonus, so 1 hero point. The same zombie gives 0 Demon Lord
                // points, because it is a monster.
                if (heroPlayerData != null) {
                    int heroBasePoints = isMonsterTarget(target) ? calculateHeroBasePoints(target) : 0;
                    int heroBonusPoints = calculateHeroBonusPoints(target);
                    int heroTotalPoints = heroBasePoints + heroBonusPoints;

                    if (heroTotalPoints > 0) {
                        heroPlayerData.addHeroPoints(heroTotalPoints);
                        // As with demon_lord, this instance is fetched before any grant, so the
                        // granting kill's points do not reach skill experience.
                        SkillInstance heroInst = heroPlayerData.getSkillInstance("hero");
                        if (heroInst != null) {
                            heroInst.addExperience(heroTotalPoints, player);
                        }
                    }

                    // Check for auto-grant condition: target has the DEMON LORD title
                    if (hasTitle(target, "Demon Lord")) {
                        if (!heroPlayerData.hasSkill("hero")) {
                            // Unlike the demon_lord grant, acquiring hero also adds a flat 1000
                            // hero points, on top of the 1000 bonus already counted for the Demon
                            // Lord title.
                            heroPlayerData.addHeroPoints(1000);
                            heroPlayerData.addSkill("hero", 1);
                            SkillInstance inst = heroPlayerData.getSkillInstance("hero");
                            if (inst != null) inst.setEnabled(true);

                            // Send congratulation message
                            if (player instanceof ServerPlayer sp && !player.m_9236_().f_46443_) {
                                String skillThaiName = SkillManager.getDisplayName("hero");
                                Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                                        .m_7220_(Component.m_237113_(skillThaiName).m_130940_(ChatFormatting.YELLOW))
                                        .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));

                                // Send separator line
                                Component separator = Component.m_237113_("----------------------------------------")
                                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                                sp.m_213846_(separator);
                                sp.m_213846_(msg);
                                sp.m_213846_(separator);
                                sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);
                            }
                        }
                    }
                }

                // Stat growth runs for every tracked kill, assassinations included. Only the
                // dignity and desire step below is restricted to non-assassination kills.
                applyCombatGrowth(player, target, data);
                
                if (!data.isAssassination) {
                    // 3. Skill Experience Multipliers / Acquisition (Dignity & Desire)
                    float attackerThreat = ExpManager.getThreat(player);
                    // The attacker's threat is floored at 1 in the division, so a very weak
                    // attacker cannot inflate the ratio past the target's raw threat.
                    float targetThreat = ExpManager.getThreat(target);
                    float threatRatio = targetThreat / Math.max(1.0f, attackerThreat);
                    
                    // Only targets at least as threatening as the player reward dignity or desire.
                    if (threatRatio >= 1.0f) {
                        PlayerSpiderData pData = SpiderCapability.get(player);
                        if (pData != null) {
                            // Dignity takes precedence. A player holding both skills only ever
                            // feeds dignity.
                            if (pData.hasSkill("dignity")) {
                                SkillInstance inst = pData.getSkillInstance("dignity");
                                if (inst != null) {
                                    // bonusExp is 10 raised to (ratio - 1), truncated, then
                                    // clamped to the range 1..10000. For example, a ratio of 1.0
                                    // gives 1, 2.0 gives 10, 3.5 gives 316, and 5.0 or more gives
                                    // 10000.
                                    int bonusExp = (int) Math.pow(10.0, (double) threatRatio - 1.0);
                                    bonusExp = Math.max(1, Math.min(bonusExp, 10000));
                                    inst.addExperience(bonusExp, player);
                                }
                            } else if (pData.hasSkill("desire")) {
                                SkillInstance inst = pData.getSkillInstance("desire");
                                if (inst != null) {
                                    int bonusExp = (int) Math.pow(10.0, (double) threatRatio - 1.0);
                                    bonusExp = Math.max(1, Math.min(bonusExp, 10000));
                                    inst.addExperience(bonusExp, player);
                                }
                            } else {
                                // Desire is learned only at a ratio of 2 or more and only if
                                // SkillManager.canLearnSkill allows it. The kill that grants it
                                // gives no experience to it.
                                if (threatRatio >= 2.0f && SkillManager.canLearnSkill("desire", pData)) {
                                    pData.addSkill("desire", 1);
                                    String skillThaiName = SkillManager.getDisplayName("desire");
                                    Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                                            .m_7220_(Component.m_237113_(skillThaiName).m_130940_(ChatFormatting.YELLOW))
                                            .m_7220_(Component.m_237113_("] has been acquired.>").m_130940_(ChatFormatting.WHITE));
                                    
                                    // Send separator line
                                    Component separator = Component.m_237113_("----------------------------------------")
                                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);

                                    player.m_213846_(separator);
                                    player.m_213846_(msg);
                                    player.m_213846_(separator);
                                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0f, 1.0f);
                                    // The capability is marked dirty after the skill is added. The
                                    // demon_lord and hero grants above do not call markDirty in
                                    // this method.
                                    SpiderCapability.markDirty(player);
                                }
                            }
                        }
                    }
                }

                // Removing the entry means a reused or later target with the same UUID starts from
                // fresh counters. The player's outer map is left in place, even when empty, until
                // the tick sweep.
                targetMap.remove(target.m_20148_());
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            // The sweep runs at END phase only when m_129921_() is a multiple of 20, not on every
            // tick.
            if (event.getServer().m_129921_() % 20 == 0) {
                // Cleanup expired data
                PLAYER_COMBAT_TRACKER.forEach((uuid, targets) -> 
                    targets.entrySet().removeIf(entry -> entry.getValue().isExpired()));
                // This runs after the inner pass, so maps emptied by expiry in the same sweep are
                // dropped at once. The inner removeIf calls only change inner maps, not the outer
                // map being iterated by forEach.
                PLAYER_COMBAT_TRACKER.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            }
        }
    }

    /**
     * Each stat grows by its raw value times 0.001, times diffMult, times the share of the
     * matching action, truncated to an int. Example: raw attack 2000, diffMult 1.5 and 3 of 4 hits
     * physical give 2000 * 0.001 * 1.5 * 0.75 = 2.25, so +2. With raw attack 500, diffMult 1 and
     * all hits physical, the result is 0.5, which truncates to 0, so there is no growth.
     */
    private static void applyCombatGrowth(Player player, LivingEntity target, CombatData data) {
        SpiderCapability.getSpiderData(player).ifPresent(playerData -> {
            float playerThreat = ExpManager.getThreat(player);
            float targetThreat = ExpManager.getThreat(target);
            
            // diffMult has no lower bound. A target with threat 0.5 against a player with threat
            // 10 gives 0.05, which almost always truncates to zero growth.
            float diffMult = targetThreat / Math.max(1.0f, playerThreat);
            
            double globalGrowthRate = 0.001;
            // The text uses § color codes and is sent only if at least one stat actually grew.
            StringBuilder growthMsg = new StringBuilder("§d[W System] §fCombat Growth (" + target.m_5446_().getString() + "): ");
            boolean grewAny = false;

            // 1. Offense: Attack Hits (Attack) and Magic Hits (Magic, boosted by divinity)
            int totalOffense = data.getTotalOffense();
            // The physical and magic shares always sum to 1, so offense growth is split between
            // Attack and Magic by how the hits were dealt.
            if (totalOffense > 0) {
                double physicalRatio = (double) data.physicalAttacks / totalOffense;
                double magicRatio = (double) data.magicAttacks / totalOffense;

                if (physicalRatio > 0) {
                    double growthAmount = playerData.getRawAttack() * globalGrowthRate * diffMult * physicalRatio;
                    int intGrowth = (int) growthAmount;
                    if (intGrowth > 0) {
                        playerData.setAttack(playerData.getRawAttack() + intGrowth);
                        playerData.addAttackGrowthBonus(intGrowth);
                        playerData.awardAttackCapacityCombatGrowthExp();
                        growthMsg.append("§aAtk +").append(intGrowth).append(" ");
                        grewAny = true;
                    }
                }

                if (magicRatio > 0) {
                    // Magic growth is scaled by an extra 1 plus the player's magic divinity
                    // multiplier. For example, a multiplier of 0.5 raises the effective rate to
                    // 0.0015.
                    double mlg = 1.0 + playerData.getMagicDivinityGrowthMultiplier();
                    double growthAmount = playerData.getRawMagic() * (globalGrowthRate * mlg) * diffMult * magicRatio;
                    int intGrowth = (int) growthAmount;
                    if (intGrowth > 0) {
                        playerData.setMagic(playerData.getRawMagic() + intGrowth);
                        playerData.addMagicGrowthBonus(intGrowth);
                        playerData.awardMagicCapacityCombatGrowthExp();
                        growthMsg.append("§bMag +").append(intGrowth).append(" ");
                        grewAny = true;
                    }
                }
            }

            // 2. Defense: Dodges (Speed), Physical Taken (Defense), Magic Taken (Resistance)
            int totalDefense = data.getTotalDefense();
            // All three defensive shares use dodges plus both kinds of damage taken as the
            // denominator. For example, 2 dodges, 1 physical hit and 1 magic hit give shares of
            // 0.5, 0.25 and 0.25.
            if (totalDefense > 0) {
                double dodgeRatio = (double) data.dodges / totalDefense;
                double physTakenRatio = (double) data.physicalDamageTaken / totalDefense;
                double magicTakenRatio = (double) data.magicDamageTaken / totalDefense;

                if (dodgeRatio > 0) {
                    double growthAmount = playerData.getRawSpeed() * globalGrowthRate * diffMult * dodgeRatio;
                    int intGrowth = (int) growthAmount;
                    if (intGrowth > 0) {
                        playerData.setSpeed(playerData.getRawSpeed() + intGrowth);
                        playerData.addSpeedGrowthBonus(intGrowth);
                        growthMsg.append("§eSpd +").append(intGrowth).append(" ");
                        grewAny = true;
                    }
                }

                if (physTakenRatio > 0) {
                    double growthAmount = playerData.getRawDefense() * globalGrowthRate * diffMult * physTakenRatio;
                    int intGrowth = (int) growthAmount;
                    if (intGrowth > 0) {
                        playerData.setDefense(playerData.getRawDefense() + intGrowth);
                        playerData.addDefenseGrowthBonus(intGrowth);
                        playerData.awardDefenseCapacityCombatGrowthExp();
                        growthMsg.append("§7Def +").append(intGrowth).append(" ");
                        grewAny = true;
                    }
                }

                if (magicTakenRatio > 0) {
                    double growthAmount = playerData.getRawResistance() * globalGrowthRate * diffMult * magicTakenRatio;
                    int intGrowth = (int) growthAmount;
                    if (intGrowth > 0) {
                        playerData.setResistance(playerData.getRawResistance() + intGrowth);
                        playerData.addResistanceGrowthBonus(intGrowth);
                        playerData.awardResistanceCapacityCombatGrowthExp();
                        growthMsg.append("§9Res +").append(intGrowth).append(" ");
                        grewAny = true;
                    }
                }
            }

            // markDirty is called only when something grew and the player is a ServerPlayer.
            if (grewAny && player instanceof ServerPlayer sp) {
                sp.m_240418_(Component.m_237113_(growthMsg.toString().trim()), false);
                SpiderCapability.markDirty(sp);
            }
        });
    }

    /**
     * Creates the player's inner map and the opponent's entry on first use. A new CombatData is
     * stamped with the current time, so it is never already expired.
     */
    private static CombatData getOrCreateData(Player player, Entity target) {
        return PLAYER_COMBAT_TRACKER.computeIfAbsent(player.m_20148_(), k -> new HashMap<>())
                                   .computeIfAbsent(target.m_20148_(), k -> new CombatData());
    }

    /**
     * A player without spider data counts as a monster. A AldetoMob needs both the Monster type
     * and a race other than "human".
     */
    private static boolean isMonsterTarget(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData pData = SpiderCapability.get(player);
            return pData == null || !pData.isHumanRace();
        }

        // An AldetoMob that is not a Monster is never treated as a monster, whatever its race id.
        if (target instanceof AldetoMob km) {
            return target instanceof Monster && !"human".equals(km.getMobRaceId());
        }

        // Default for vanilla entities
        return target instanceof Monster;
    }

    /**
     * A player with no spider data is not human, but isMonsterTarget does count that player as a
     * monster.
     */
    private static boolean isHumanTarget(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData pData = SpiderCapability.get(player);
            return pData != null && pData.isHumanRace();
        }
        
        if (target instanceof AldetoMob km) {
            return "human".equals(km.getMobRaceId());
        }
        
        // Fallback to vanilla Villager/WanderingTrader
        return target instanceof Villager || target instanceof WanderingTrader;
    }

    private static int calculateDemonLordBasePoints(LivingEntity target) {
        int targetTotalStats = getTargetTotalStats(target);
        // Integer division with a floor of 1. For example, 600 total stats give 2 points, and 100
        // give 0, raised to 1.
        return Math.max(1, targetTotalStats / AVERAGE_HUMAN_TOTAL_STATS);
    }

    /**
     * Players without data, villagers without the capability, and every other entity type all use
     * 248, which makes the base exactly 1 point.
     */
    private static int getTargetTotalStats(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData pData = SpiderCapability.get(player);
            if (pData != null) {
                return pData.getMaxHP() + pData.getMaxMP() + pData.getAttack() + pData.getDefense() + pData.getMagic() + pData.getResistance() + pData.getSpeed() + pData.getMaxSPYellow() + pData.getMaxSPRed();
            }
        }

        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(vData -> {
                return vData.getMaxHP() + vData.getMaxMP() + vData.getAttack() + vData.getDefense() + vData.getMagic() + vData.getResistance() + vData.getSpeed() + vData.getSpYellow() + vData.getSpRed();
            }).orElse(AVERAGE_HUMAN_TOTAL_STATS);
        }

        // AldetoMob HP, MP and SP are summed from the getStat* accessors here, while
        // tryApplyHeroCombatBoost reads the getMaxStat* accessors for those values.
        if (target instanceof AldetoMob km) {
            return km.getStatHP() + km.getStatMP() + km.getStatAttack() + km.getStatDefense() + 
                   km.getStatMagic() + km.getStatResistance() + km.getStatSpeed() + 
                   km.getStatSPYellow() + km.getStatSPRed();
        }

        return AVERAGE_HUMAN_TOTAL_STATS;
    }

    /**
     * Each title adds its amount independently. For example, a target with Hero, one Ruler title
     * and Saint gives 1000 + 500 + 50 = 1550.
     */
    private static int calculateDemonLordBonusPoints(LivingEntity target) {
        int bonus = 0;
        
        // Hero Bonus
        if (hasTitle(target, "Hero")) bonus += 1000;
        // Ruler Bonuses
        if (hasTitle(target, "Ruler of Perseverance")) bonus += 500;
        if (hasTitle(target, "Ruler of Charity")) bonus += 500;
        if (hasTitle(target, "Ruler of Mercy")) bonus += 500;
        if (hasTitle(target, "Ruler of Temperance")) bonus += 500;
        if (hasTitle(target, "Ruler of Diligence")) bonus += 500;
        if (hasTitle(target, "Ruler of Humility")) bonus += 500;
        if (hasTitle(target, "Ruler of Chastity")) bonus += 500;
        // Kill Count Titles (DL side)
        if (hasTitle(target, "Rescuer")) bonus += 10;
        if (hasTitle(target, "Saint")) bonus += 50;
        if (hasTitle(target, "Savior")) bonus += 100;
        if (hasTitle(target, "Demon Slayer")) bonus += 5;
        if (hasTitle(target, "Demon Slaughterer")) bonus += 25;
        if (hasTitle(target, "Demon Calamity")) bonus += 50;

        // A target that holds the hero skill but not the Hero title adds 100. A titled Hero gets
        // only the 1000 counted above.
        if (!hasTitle(target, "Hero") && hasSkill(target, "hero")) bonus += 100;
        
        return bonus;
    }

    /**
     * Uses the same formula as calculateDemonLordBasePoints, so the same total gives both tallies
     * the same base.
     */
    private static int calculateHeroBasePoints(LivingEntity target) {
        int targetTotalStats = getTargetTotalStats(target);
        return Math.max(1, targetTotalStats / AVERAGE_HUMAN_TOTAL_STATS);
    }

    /**
     * This is the mirror of the Demon Lord bonus. For example, a target with the Demon Lord title
     * and Country Destroyer gives 1000 + 250 = 1250.
     */
    private static int calculateHeroBonusPoints(LivingEntity target) {
        int bonus = 0;
        if (hasTitle(target, "Demon Lord")) bonus += 1000;
        if (hasTitle(target, "Human Slayer")) bonus += 5;
        if (hasTitle(target, "Human Slaughterer")) bonus += 25;
        if (hasTitle(target, "Human Calamity")) bonus += 50;
        if (hasTitle(target, "Fairy Slayer")) bonus += 5;
        if (hasTitle(target, "Fairy Slaughterer")) bonus += 25;
        if (hasTitle(target, "Fairy Calamity")) bonus += 50;
        if (hasTitle(target, "Kin Eater")) bonus += 10;
        if (hasTitle(target, "Ally Killer")) bonus += 10;
        if (hasTitle(target, "Master Killer")) bonus += 10;
        if (hasTitle(target, "Country Destroyer")) bonus += 250;
        
        if (hasTitle(target, "Ruler of Pride")) bonus += 500;
        if (hasTitle(target, "Ruler of Sloth")) bonus += 500;
        if (hasTitle(target, "Ruler of Gluttony")) bonus += 500;
        if (hasTitle(target, "Ruler of Wrath")) bonus += 500;
        if (hasTitle(target, "Ruler of Greed")) bonus += 500;
        if (hasTitle(target, "Ruler of Lust")) bonus += 500;
        if (hasTitle(target, "Ruler of Envy")) bonus += 500;

        // The 100 for the demon_lord skill applies only when the target does not also hold the
        // Demon Lord title.
        if (!hasTitle(target, "Demon Lord") && hasSkill(target, "demon_lord")) bonus += 100;
        
        return bonus;
    }

    /**
     * Generic helper to check if an entity has a specific title, regardless of its race or type.
     */
    private static boolean hasTitle(LivingEntity entity, String titleName) {
        // Players, villagers and AldetoMob are checked. Any other entity has no titles.
        if (entity instanceof Player player) {
            // A player without spider data has no titles.
            PlayerSpiderData pData = SpiderCapability.get(player);
            return pData != null && pData.hasTitle(titleName);
        }
        
        if (entity instanceof Villager villager) {
            // A villager without the capability has no titles.
            return VillagerCapability.get(villager).map(vData -> vData.hasTitle(titleName)).orElse(false);
        }

        if (entity instanceof AldetoMob km) {
            return km.getMobTitles().contains(titleName);
        }

        return false;
    }

    /**
     * Generic helper to check if an entity has a specific skill.
     */
    private static boolean hasSkill(LivingEntity entity, String skillId) {
        // Skill presence is read through a different interface per type: hasSkill for players, a
        // non-null getSkill for villagers, and a map key for AldetoMob. Any other entity has no
        // skills.
        if (entity instanceof Player player) {
            PlayerSpiderData pData = SpiderCapability.get(player);
            return pData != null && pData.hasSkill(skillId);
        }

        if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager).map(vData -> vData.getSkill(skillId) != null).orElse(false);
        }

        if (entity instanceof AldetoMob km) {
            return km.getMobSkills().containsKey(skillId);
        }

        return false;
    }

    /**
     * Mutable per-pair counters that the event handlers change directly through the public fields.
     * Each instance belongs to one entry of PLAYER_COMBAT_TRACKER.
     */
    public static class CombatData {
        public int physicalAttacks = 0;
        public int magicAttacks = 0;
        public int dodges = 0;
        public int physicalDamageTaken = 0;
        public int magicDamageTaken = 0;
        public boolean isAssassination = false;
        /**
         * Set at construction, so an entry only expires after COMBAT_TIMEOUT milliseconds without
         * update() calls.
         */
        public long lastInteractionTime = System.currentTimeMillis();

        public void update() {
            this.lastInteractionTime = System.currentTimeMillis();
        }

        /**
         * The comparison is strictly greater than, so an entry idle for exactly 15000 ms is still
         * kept.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() - lastInteractionTime > COMBAT_TIMEOUT;
        }

        public int getTotalOffense() {
            return physicalAttacks + magicAttacks;
        }

        /**
         * Dodges share this denominator with both kinds of damage taken, so each dodge shrinks the
         * Defense and Resistance shares.
         */
        public int getTotalDefense() {
            return physicalDamageTaken + magicDamageTaken + dodges;
        }
    }
}
