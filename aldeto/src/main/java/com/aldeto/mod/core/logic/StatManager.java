/*
 * Runs the mod's combat stat pipeline on Forge living events. onLivingAttack can cancel a hit
 * through a speed-based dodge. onLivingHurt then rewrites the damage amount in a fixed order:
 * element choice, weapon self growth with diminishing returns, active attack skills and their
 * costs, trait, enhancement, sword, crit and title multipliers, stat subtraction, three resistance
 * tiers, special reductions, floors and clamps. Once the amount is settled, the same handler
 * trains resistance, fear and pain skills and awards capacity exp, and the promotion helpers move
 * a maxed skill to its next tier for players, villagers and AldetoMob targets. Players keep
 * progress in PlayerSpiderData and villagers in VillagerCapability, while AldetoMob training lives
 * in the static MOB_TRAINING_DAMAGE map. Weapon traits are read from the AldetoWeaponData tag,
 * partly through a size-limited trait cache, and BYPASS_WEAPON_TRAIT is a per-thread set that
 * onLivingHurt clears before it returns.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.PlayerEventHandler;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillBanConfig;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.attack.MagicPowerAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.MagicPowerSuperAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkill;
import com.aldeto.mod.core.skill.impl.attack.Tier2ElementalAttackSkills;
import com.aldeto.mod.core.skill.impl.enhancement.EnhancementSkills;
import com.aldeto.mod.core.skill.impl.passive.CamouflageSkill;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.core.skill.impl.passive.EvasionSkill;
import com.aldeto.mod.core.skill.impl.passive.HoldBackSkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilityCorrectionSkill;
import com.aldeto.mod.core.skill.impl.passive.ProbabilitySuperCorrectionSkill;
import com.aldeto.mod.core.skill.impl.passive.StealthSkill;
import com.aldeto.mod.core.skill.impl.passive.SwordsmanshipSkill;
import com.aldeto.mod.core.skill.impl.stat.AccelerationSkill;
import com.aldeto.mod.core.skill.impl.stat.RunningSkill;
import com.aldeto.mod.core.skill.impl.stat.SkandaSkill;
import com.aldeto.mod.data.DamageTypeRegistry;
import com.aldeto.mod.data.EffectRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class StatManager {

    // === Resistance tuning ===

    private static final float RESISTANCE_EXP_THRESHOLD_RATIO = 0.005f;
    /**
     * A resistance skill is learned once training damage for its element, summed over many hits,
     * reaches this fraction of max health; with 200 max health that is 40 damage. Fear training
     * uses the same ratio both as its learn threshold and inside its exp formula.
     * RESISTANCE_EXP_THRESHOLD_RATIO above is different: it is the share of max health that a
     * single hit must reach before it trains a skill the target already holds.
     */
    private static final float RESISTANCE_LEARN_THRESHOLD_RATIO = 0.2f;
    /**
     * Exp per point of damage above the per-hit threshold, for Tier 1 resistance skills and
     * pain_mitigation, before it is divided by the level penalty.
     */
    private static final float TIER1_EXP_PER_DAMAGE = 0.2f;
    /**
     * Tier 2 rate is lower, so a super skill needs 2.5 times the qualifying damage of a Tier 1
     * skill for the same raw exp before penalties.
     */
    private static final float TIER2_EXP_PER_DAMAGE = 0.08f;
    /**
     * Penalty per level above 1: the divisor is 1 + (level - 1) * 0.12, so a level 6 Tier 1 skill
     * divides its raw exp by 1.6.
     */
    private static final float TIER1_LEVEL_PENALTY = 0.12f;
    /**
     * The Tier 2 divisor grows faster: at level 6 it is 1 + 5 * 0.18 = 1.9.
     */
    private static final float TIER2_LEVEL_PENALTY = 0.18f;

    /**
     * Per-thread set of attacker ids, as returned by m_19879_. While an attacker's id is present,
     * computeActualElement skips the weapon damage-type trait and onLivingHurt skips the weapon
     * self growth rewrite. onLivingHurt calls remove() on its way out, so a fresh empty set is
     * created for the next event on that thread.
     */
    public static final ThreadLocal<Set<Integer>> BYPASS_WEAPON_TRAIT = ThreadLocal.withInitial(HashSet::new);

    /**
     * Per-entity training progress for AldetoMob targets, keyed by UUID. Inside, a skill id maps
     * to accumulated training damage, and "exp_" + skill id maps to accumulated exp. It lives only
     * in this map, so it is lost on death or eviction.
     */
    private static final Map<UUID, Map<String, Float>> MOB_TRAINING_DAMAGE =
        Collections.synchronizedMap(new LinkedHashMap<UUID, Map<String, Float>>(256, 0.75f, true) {
            // The map is built in access order (the true argument), so once more than
            // MAX_CACHE_SIZE (256) entities hold training data, the UUID touched least recently is
            // dropped together with its progress.
            @Override protected boolean removeEldestEntry(Map.Entry<UUID, Map<String, Float>> eldest) {
                return size() > MAX_CACHE_SIZE;
            }
        });

    /**
     * Computes the actual DamageElement of an incoming hit, accounting for
     * weapon trait overrides and active attack skills. Overloads exist for
     * both hurt and damage events so they stay in sync.
     */
    public static DamageElement computeActualElement(LivingHurtEvent event, PlayerSpiderData attackerData, Player attacker) {
        // Hurt-stage entry point: forwards the source and the event's current amount to the shared
        // private overload.
        return computeActualElement(event.getSource(), attackerData, attacker, event.getAmount());
    }

    /**
     * Damage-stage entry point; it passes this later event's amount, so one hit is resolved by the
     * same precedence rules at both stages.
     */
    public static DamageElement computeActualElement(LivingDamageEvent event, PlayerSpiderData attackerData, Player attacker) {
        return computeActualElement(event.getSource(), attackerData, attacker, event.getAmount());
    }

    /**
     * Each check below may overwrite element, so later checks win: the source's own element, then
     * the weapon trait, magic_power_attack, magic_power_super_attack, the Tier 1 elemental attack
     * and finally the Tier 2 elemental attack. A player with both a Tier 1 and a Tier 2 attack
     * active therefore gets the Tier 2 element.
     */
    private static DamageElement computeActualElement(DamageSource source, PlayerSpiderData attackerData, Player attacker, float amount) {
        // Starting point is whatever DamageElement.from derives from the source; every override
        // below replaces this value rather than combining with it.
        DamageElement element = DamageElement.from(source);
        source.m_7639_();

        // Override with weapon damage type trait if the hit is from the player's melee attack
        if (attacker != null && source.m_7640_() == attacker && !BYPASS_WEAPON_TRAIT.get().contains(attacker.m_19879_())) {
            // The weapon trait counts only when the entity from source.m_7640_() is the attacker
            // itself and the attacker's id is not in BYPASS_WEAPON_TRAIT. A weapon with several
            // Attribute traits can give a different element on each call, because
            // getWeaponDamageTypeTrait picks one at random.
            DamageElement weaponTraitElement = getWeaponDamageTypeTrait(attacker.m_21205_());
            if (weaponTraitElement != null) {
                element = weaponTraitElement;
            }
        }

        // magic_power_attack active
        if (attackerData != null && attackerData.isMagicPowerActive()) {
            // magic_power_attack forces UNKNOWN only when the instance exists and its cached
            // definition is a MagicPowerAttackSkill; a missing instance or definition leaves the
            // element unchanged.
            var instance = attackerData.getSkillInstance("magic_power_attack");
            com.aldeto.mod.core.skill.Skill skillDef = instance != null ? instance.getCachedSkillDef() : null;
            if (skillDef instanceof MagicPowerAttackSkill) {
                // UNKNOWN makes onLivingHurt skip every element-keyed step: attribute addition,
                // enhancement boosts, all three resistance tiers, the Demon Lord and Hero
                // reductions, and element-based resistance training.
                element = DamageElement.UNKNOWN;
            }
        }

        // magic_power_super_attack active
        if (attackerData != null && attackerData.isSuperAttackActive() &&
            attackerData.hasSkill("magic_power_super_attack") && attacker instanceof ServerPlayer) {
            // The super attack override requires a ServerPlayer attacker that holds the skill,
            // plus an enabled instance, the same guards onLivingHurt applies before charging MP
            // for it.
            var superInstance = attackerData.getSkillInstance("magic_power_super_attack");
            if (superInstance != null && superInstance.isEnabled()) {
                element = DamageElement.UNKNOWN;
            }
        }

        // Any elemental attack active
        if (attackerData != null && attackerData.isAnyElementalAttackActive() && attacker != null && source.m_7640_() == attacker) {
            // The Tier 1 elemental override applies to direct hits only, and a null active element
            // leaves the previous choice in place.
            DamageElement activeElement = attackerData.getActiveElementalAttack();
            if (activeElement != null) {
                element = activeElement;
            }
        }

        // Tier 2 elemental attack active
        if (attackerData != null && attackerData.isAnyTier2AttackActive() && attacker != null && source.m_7640_() == attacker) {
            // The Tier 2 override has the last word, because it runs after every other check.
            DamageElement t2Element = attackerData.getActiveTier2ElementalAttack();
            if (t2Element != null) {
                element = t2Element;
            }
        }

        // onLivingHurt uses this value as its starting element and may still set it again in its
        // own attack-skill blocks.
        return element;
    }

    /**
     * Computes dodge chance (0.0 = never dodge, 1.0 = always dodge).
     * vicSpeed = target's speed, atkSpeed = attacker's speed.
     * 0.1% at or below equal speed, rising linearly to 100% at a 100x speed ratio.
     */
    public static float calculateDodgeChance(float vicSpeed, float atkSpeed) {
        // A non-positive attacker speed cannot form a ratio, so it counts as a certain dodge.
        // getEntitySpeed floors every result at 1, so this branch only matters for callers that
        // pass their own speeds.
        if (atkSpeed <= 0) return 1.0f;
        float ratio = vicSpeed / atkSpeed;
        if (ratio >= 100.0f) return 1.0f;
        // Equal or slower targets keep a 0.1% floor rather than 0.
        if (ratio <= 1.0f) return 0.001f;

        // Progress is linear, from 0 at ratio 1 to 1 at ratio 100. Example: target speed 200
        // against attacker speed 20 gives ratio 10, progress 9 / 99 ≈ 0.0909 and a chance of 0.001
        // + 0.0909 * 0.999 ≈ 0.092.
        float progress = (ratio - 1.0f) / 99.0f;
        return 0.001f + progress * 0.999f;
    }

    /**
     * Gets the speed of an entity (Player, Villager, or AldetoMob).
     */
    public static float getEntitySpeed(LivingEntity entity) {
        // Convenience overload that makes a player always fetch its own capability data.
        return getEntitySpeed(entity, null);
    }

    public static float getEntitySpeed(LivingEntity entity, PlayerSpiderData cachedData) {
        // A null entity counts as speed 1, the floor used throughout.
        if (entity == null) return 1.0f;
        if (entity instanceof Player player) {
            // cachedData is used only for players; when it is null the capability is fetched. A
            // missing or uninitialized PlayerSpiderData does not return here but falls through to
            // the attribute fallback at the bottom.
            PlayerSpiderData data = (cachedData != null) ? cachedData : SpiderCapability.get(player);
            if (data != null && data.isInitialized()) {
                return Math.max(1.0f, data.getSpeed());
            }
        } else if (entity instanceof Villager villager) {
            // A villager without the capability gets 15, the same default used when an entity has
            // no attribute instance; with it, the stored speed is floored at 1.
            return VillagerCapability.get(villager).map((data) ->
                (float) Math.max(1, data.getSpeed())
            ).orElse(15.0f);
        } else if (entity instanceof AldetoMob km) {
            // AldetoMob speed comes from its own stat, floored at 1 like players.
            return Math.max(1.0f, km.getStatSpeed());
        }
        // Fallback to vanilla movement speed attribute
        AttributeInstance attr = entity.m_21051_(Attributes.f_22279_);
        // Multiplies the attribute value by 50 and floors at 1, so an attribute value of 0.1 reads
        // as speed 5.
        if (attr != null) return Math.max(1.0f, (float) attr.m_22135_() * 50.0f);
        return 15.0f;
    }

    /**
     * cachedData is the attacker's data; target is the attacked entity. The Hero flag is checked
     * first, so it applies even when cachedData is null.
     */
    public static boolean isAttackUndodgable(LivingEntity attacker, LivingEntity target, DamageSource source, PlayerSpiderData cachedData) {
        // Hero's Strike — all attacks undodgable
        if (attacker instanceof Player heroFlagPlayer && heroFlagPlayer.getPersistentData().m_128471_("HeroStrikeActive")) {
            // The persistent-data flag HeroStrikeActive is read by key; while it is true, every
            // attack from that player is undodgable whatever the target.
            return true;
        }
        // Fixate — attacks against targets inside box are undodgable
        if (attacker instanceof Player fixingPlayer && cachedData != null) {
            // Fixate needs cachedData, so a caller that passes null skips this branch even when
            // fixate is active; onLivingAttack passes the attacker's capability data here.
            if (cachedData.isFixateActive() && cachedData.isEntityInFixateBox(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles dodge: if the target's dodge chance succeeds, cancel the attack.
     * Also handles hero's strike and fixate undodgable flags.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // Returns when the level's f_46443_ flag is set, so dodge rolls, messages and exp happen
        // only where that flag is false.
        if (target.m_9236_().f_46443_) return;

        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        // Only hits whose source reports a LivingEntity through m_7639_ can be dodged; every other
        // source passes through untouched.
        if (!(source.m_7639_() instanceof LivingEntity attacker)) return;
        // Self-inflicted damage is never dodged.
        if (attacker == target) return;

        // Player data for both sides is fetched once here and reused for the speed lookups; the
        // evasion and thought checks below fetch the target's data again.
        PlayerSpiderData targetData = (target instanceof Player p) ? SpiderCapability.get(p) : null;
        PlayerSpiderData attackerData = (attacker instanceof Player pl) ? SpiderCapability.get(pl) : null;

        // Check undodgable flags
        if (isAttackUndodgable(attacker, target, source, attackerData)) return;

        // Calculate speed-based dodge chance
        float vicSpeed = getEntitySpeed(target, targetData);
        // Example: a speed-300 player struck by a speed-30 mob has ratio 10 and a base chance near
        // 9.2% before any evasion bonus.
        float atkSpeed = getEntitySpeed(attacker, attackerData);
        // This chance is what evasion may adjust and what the random roll below is compared with.
        float dodgeChance = calculateDodgeChance(vicSpeed, atkSpeed);

        // Evasion skill bonus (player-only)
        if (target instanceof Player evasionPlayer) {
            // Evasion adjusts the chance only for a player target whose evasion instance exists
            // and is enabled; the bonus formula lives in EvasionSkill and receives the speed-based
            // chance.
            PlayerSpiderData evasionData = SpiderCapability.get(evasionPlayer);
            if (evasionData != null) {
                com.aldeto.mod.core.skill.SkillInstance evasionInstance = evasionData.getSkillInstance("evasion");
                if (evasionInstance != null && evasionInstance.isEnabled()) {
                    // The result replaces dodgeChance outright, so EvasionSkill decides the final
                    // value and any cap on it.
                    dodgeChance = EvasionSkill.applyEvasionBonus(dodgeChance, evasionInstance.getLevel());
                }
            }
        }

        // Thought Acceleration — 100% dodge during active window (checked FIRST, before random dodge)
        boolean thoughtDodged = false;
        // Thought windows are checked before the random roll, so an open window dodges even when
        // the speed chance is 0.1%.
        if (target instanceof Player thoughtPlayer) {
            PlayerSpiderData thoughtData = SpiderCapability.get(thoughtPlayer);
            if (thoughtData != null) {
                // The super window is checked first, so when both windows are open only the super
                // skill's onDodgeSuccess runs. An open window counts as a dodge even when the
                // matching instance is missing, in which case onDodgeSuccess is not called.
                if (com.aldeto.mod.core.skill.impl.perception.ThoughtSuperAccelerationSkill.hasActiveDodgeWindow(thoughtPlayer)) {
                    thoughtDodged = true;
                    var superInstance = thoughtData.getSkillInstance("thought_super_acceleration");
                    if (superInstance != null) {
                        com.aldeto.mod.core.skill.impl.perception.ThoughtSuperAccelerationSkill.onDodgeSuccess(thoughtPlayer, superInstance.getLevel());
                    }
                } else if (com.aldeto.mod.core.skill.impl.perception.ThoughtAccelerationSkill.hasActiveDodgeWindow(thoughtPlayer)) {
                    thoughtDodged = true;
                    var t1Instance = thoughtData.getSkillInstance("thought_acceleration");
                    if (t1Instance != null) {
                        com.aldeto.mod.core.skill.impl.perception.ThoughtAccelerationSkill.onDodgeSuccess(thoughtPlayer, t1Instance.getLevel());
                    }
                }
            }
            if (thoughtDodged) {
                event.setCanceled(true);
                // A thought dodge awards evasion exp only; Skanda, Acceleration and Running exp
                // come only from the random dodge path below.
                awardEvasionDodgeExp(thoughtPlayer, atkSpeed, vicSpeed);
                return; // thought dodge succeeded — skip random dodge
            }
        }

        // Random dodge check
        if (target.m_9236_().f_46441_.m_188501_() < dodgeChance) {
            event.setCanceled(true);
            // Notify the dodging player
            if (target instanceof Player player) {
                player.m_5661_(Component.m_237113_("§e[Dodge] §fYou dodged an attack!"), true);
                // Both exp helpers end up calling calculateDodgeExp with the attacker speed first;
                // only their own parameter orders differ, so keep the argument order at each call
                // site.
                awardSkandaDodgeExp(player, vicSpeed, atkSpeed);
                awardEvasionDodgeExp(player, atkSpeed, vicSpeed);
            } else if (attacker instanceof Player player) {
                player.m_5661_(Component.m_237113_("§e[Dodge] §fTarget dodged your attack!"), true);
            }
        }
    }

    /**
     * Gets the magic attack stat.
     */
    private static float getMagicStat(LivingEntity entity, PlayerSpiderData cachedData) {
        // A player with no data, and any entity other than a player, villager or AldetoMob, has 0
        // magic. Unlike getAttackStat, a player's data does not have to be initialized here.
        if (entity instanceof Player player) {
            PlayerSpiderData data = (cachedData != null) ? cachedData : SpiderCapability.get(player);
            return data != null ? data.getMagic() : 0;
        } else if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager).map(
                VillagerCapability.VillagerData::getMagic
            ).orElse(0);
        } else if (entity instanceof AldetoMob km) {
            return km.getStatMagic();
        }
        return 0;
    }

    /**
     * Gets the magic attack stat.
     */
    private static float getMagicStat(LivingEntity entity) {
        return getMagicStat(entity, null);
    }

    // ================================================================
    // HELPERS
    // ================================================================

    /**
     * Gets the defense stat.
     */
    private static float getDefenseStat(LivingEntity entity, PlayerSpiderData cachedData) {
        // Base defense by entity kind; any other entity starts at 0 and gains only armor defense.
        float baseStat = 0;
        if (entity instanceof Player) {
            // For players the base comes only from cachedData: a null argument yields 0 without a
            // capability lookup, so callers must pass the target's data for the player's own
            // defense to count.
            baseStat = (cachedData != null) ? cachedData.getDefense() : 0;
        } else if (entity instanceof Villager villager) {
            baseStat = VillagerCapability.get(villager).map(
                VillagerCapability.VillagerData::getDefense
            ).orElse(0);
        } else if (entity instanceof AldetoMob km) {
            baseStat = km.getStatDefense();
        }

        // Each Divine Protection trait on any equipped item adds 10% of the base. Example: base
        // 500 with two such traits becomes 500 * 1.2 = 600.
        int count = countDivineProtectionTraits(entity);
        if (count > 0) {
            baseStat = baseStat * (1.0f + 0.10f * (float) count);
        }
        // Armor is added after the multiplier, so Divine Protection never scales armor. Continuing
        // the example, 600 plus 80 from armor gives 680, which onLivingHurt divides by 10 into a
        // flat reduction of 68.
        baseStat += getArmorDefense(entity);
        return baseStat;
    }

    /**
     * Checks if an ItemStack is resistance-type armor.
     */
    public static boolean isResistanceArmor(ItemStack stack) {
        // Needs a tag holding AldetoWeaponData whose ArmorType string is exactly "resistance"; a
        // missing or different value makes the piece count as defense armor.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        CompoundTag tag = stack.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return false;
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        return "resistance".equals(data.m_128461_("ArmorType"));
    }

    /**
     * Gets the resistance stat.
     */
    private static float getResistanceStat(LivingEntity entity, PlayerSpiderData cachedData) {
        // Mirrors getDefenseStat for the magic side: the same entity sources, the same player rule
        // on cachedData and the same Divine Protection multiplier.
        float baseStat = 0;
        if (entity instanceof Player) {
            baseStat = (cachedData != null) ? cachedData.getResistance() : 0;
        } else if (entity instanceof Villager villager) {
            baseStat = VillagerCapability.get(villager).map(
                VillagerCapability.VillagerData::getResistance
            ).orElse(0);
        } else if (entity instanceof AldetoMob km) {
            baseStat = km.getStatResistance();
        }

        int count = countDivineProtectionTraits(entity);
        if (count > 0) {
            baseStat = baseStat * (1.0f + 0.10f * (float) count);
        }
        // Only resistance-type armor is added here, so each armor piece feeds exactly one of the
        // two stats.
        baseStat += getArmorResistance(entity);
        return baseStat;
    }

    /**
     * Gets the total defense granted by equipped armor (excluding resistance-type armor).
     * Each armor piece contributes min((int)(armorValue*10)+selfGrowth, 99999).
     */
    public static int getArmorDefense(LivingEntity entity) {
        // Walks every equipment slot, including the hands; the ArmorItem check keeps held items
        // out unless they are armor.
        int totalArmorDefense = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_()) continue;
            if (!(stack.m_41720_() instanceof ArmorItem)) continue;
            // Resistance-type pieces are skipped here and counted by getArmorResistance instead.
            if (isResistanceArmor(stack)) continue;
            // computeAttributeSum starts at 1.0, so a piece with a single +3 addition modifier
            // reads 4.0 and yields 40 before self growth.
            double value = computeAttributeSum(stack, slot, Attributes.f_22284_);
            int pieceTotal = (int)(value * 10.0) + getSelfGrowthBonus(stack);
            // The cap is per piece: each piece adds at most 99999, but the total over all pieces
            // has no cap.
            totalArmorDefense += Math.min(pieceTotal, 99999);
        }
        return totalArmorDefense;
    }

    /**
     * Gets the total resistance granted by resistance-type armor on an entity.
     */
    public static int getArmorResistance(LivingEntity entity) {
        int totalArmorResistance = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_()) continue;
            if (!(stack.m_41720_() instanceof ArmorItem)) continue;
            // Inverse of the filter in getArmorDefense; the per-piece formula and cap are the
            // same.
            if (!isResistanceArmor(stack)) continue;
            double value = computeAttributeSum(stack, slot, Attributes.f_22284_);
            int pieceTotal = (int)(value * 10.0) + getSelfGrowthBonus(stack);
            totalArmorResistance += Math.min(pieceTotal, 99999);
        }
        return totalArmorResistance;
    }

    /**
     * Checks if a damage source is magic damage.
     */
    public static boolean isMagicDamage(net.minecraft.world.damagesource.DamageSource source) {
        // Decides on the source's message id string, not on the DamageElement.
        if (source == null) return false;
        String msgId = source.m_19385_();
        // contains is case-sensitive, so the explicit "indirectMagic" test is what catches that
        // capitalised id; any other id holding lowercase "magic" matches through contains.
        return msgId != null && (
            msgId.equals("magic") ||
            msgId.equals("indirectMagic") ||
            msgId.contains("magic")
        );
    }

    /**
     * Checks if an attacker has a surprise attack on the target.
     */
    public static boolean isSurpriseAttack(Player attacker, LivingEntity target) {
        // Each level is read from its own skill class; any level above 0 counts as holding that
        // skill.
        int stealthLevel = StealthSkill.getStealthLevel(attacker);
        int camouflageLevel = CamouflageSkill.getCamouflageLevel(attacker);
        int concealmentLevel = ConcealmentSkill.getConcealmentLevel(attacker);

        boolean hasStealth = stealthLevel > 0;
        boolean hasCamouflage = camouflageLevel > 0;
        boolean hasConcealment = concealmentLevel > 0;

        // Check if attacker is sneaking
        boolean isSneaking = attacker.m_6144_();

        // If not sneaking and none of the stealth skills are active, not a surprise attack
        if (!isSneaking && !hasStealth && !hasCamouflage && !hasConcealment) {
            // Sneaking alone still reaches the facing test below, but it cannot use the
            // mob-awareness shortcut, which needs one of the three skills.
            return false;
        }

        // If the target is a mob, check if they are aware of the player
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            // If the mob isn't targeting the attacker and Stealth/Camouflage/Concealment is active, it's a surprise
            if ((mob.m_5448_() == null || mob.m_5448_() != attacker) && (hasStealth || hasCamouflage || hasConcealment)) {
                // A mob already targeting this attacker falls through to the facing test, so it
                // can still be surprised from behind.
                return true;
            }
        }

        // Check if target is looking away from attacker (Vector math)
        net.minecraft.world.phys.Vec3 lookVec = target.m_20154_();
        // toPlayer is the normalised direction from the target to the attacker; its dot product
        // with the target's look vector grows as the target turns toward the attacker.
        net.minecraft.world.phys.Vec3 toPlayer = attacker.m_20182_().m_82546_(target.m_20182_()).m_82541_();
        double dot = lookVec.m_82526_(toPlayer); // Dot product: > 0 means within 90 degrees of looking at player

        // If they are looking away (dot < 0.2)
        if (dot < 0.2) {
            // The cutoff is 0.2 rather than 0, so a target facing roughly sideways also counts as
            // surprised. Players and entities that are not Mob instances reach only this test.
            return true;
        }

        return false;
    }

    /**
     * Checks if an entity has a specific title.
     */
    private static boolean hasTitle(LivingEntity entity, String title) {
        // Title lookup per entity kind; any other entity holds no titles for this check.
        if (entity instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && data.hasTitle(title);
        } else if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager).map(
                data -> data.hasTitle(title)
            ).orElse(false);
        } else if (entity instanceof AldetoMob kumoMob) {
            return kumoMob.getMobTitles().contains(title);
        }
        return false;
    }

    /**
     * Tiers are checked from strongest down and only the first match counts, so a player holding
     * both Monster Calamity and Monster Slayer gets 0.30, not 0.35. Villagers and any other
     * attacker get 0.
     */
    private static float getMonsterSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return 0;
            if (data.hasTitle("Monster Calamity")) return 0.30f;
            if (data.hasTitle("Monster Slaughterer")) return 0.15f;
            if (data.hasTitle("Monster Slayer")) return 0.05f;
        } else if (attacker instanceof AldetoMob kumoMob) {
            Set<String> titles = kumoMob.getMobTitles();
            if (titles.contains("Monster Calamity")) return 0.30f;
            if (titles.contains("Monster Slaughterer")) return 0.15f;
            if (titles.contains("Monster Slayer")) return 0.05f;
        }
        return 0;
    }

    /**
     * Decides who counts as a monster for the Monster titles.
     */
    private static boolean isMonsterTarget(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            // A player with no data counts as a monster, while isHumanTarget treats the same
            // player as not human.
            return data == null || !data.isHumanRace();
        }
        if (target instanceof AldetoMob kumoMob) {
            // A AldetoMob must also be a Monster, and a mob of human race never counts.
            return target instanceof Monster && !"human".equals(kumoMob.getMobRaceId());
        }
        // Any other Monster subclass counts; villagers and animals do not.
        return target instanceof Monster;
    }

    /**
     * Same strongest-title-only rule as the monster bonus, for the Human title line.
     */
    private static float getHumanSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return 0;
            if (data.hasTitle("Human Calamity")) return 0.30f;
            if (data.hasTitle("Human Slaughterer")) return 0.15f;
            if (data.hasTitle("Human Slayer")) return 0.05f;
        } else if (attacker instanceof AldetoMob kumoMob) {
            Set<String> titles = kumoMob.getMobTitles();
            if (titles.contains("Human Calamity")) return 0.30f;
            if (titles.contains("Human Slaughterer")) return 0.15f;
            if (titles.contains("Human Slayer")) return 0.05f;
        }
        return 0;
    }

    private static boolean isHumanTarget(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && data.isHumanRace();
        }
        if (target instanceof AldetoMob kumoMob) {
            return "human".equals(kumoMob.getMobRaceId());
        }
        // Apart from players and AldetoMob, only villagers and wandering traders count as human.
        return target instanceof Villager || target instanceof WanderingTrader;
    }

    /**
     * Wyrm titles have two tiers, and only the higher one applies.
     */
    private static float getWyrmSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return 0;
            if (data.hasTitle("Wyrm Slaughterer")) return 0.20f;
            if (data.hasTitle("Wyrm Slayer")) return 0.10f;
        } else if (attacker instanceof AldetoMob kumoMob) {
            Set<String> titles = kumoMob.getMobTitles();
            if (titles.contains("Wyrm Slaughterer")) return 0.20f;
            if (titles.contains("Wyrm Slayer")) return 0.10f;
        }
        return 0;
    }

    /**
     * Dragon Slayer has a single tier and stacks with the wyrm bonus, because onLivingHurt applies
     * both against the same Wyrm-or-Dragon targets.
     */
    private static float getDragonSlayerDamageBonus(LivingEntity attacker) {
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return 0;
            if (data.hasTitle("Dragon Slayer")) return 0.15f;
        } else if (attacker instanceof AldetoMob kumoMob) {
            Set<String> titles = kumoMob.getMobTitles();
            if (titles.contains("Dragon Slayer")) return 0.15f;
        }
        return 0;
    }

    /**
     * A target counts when it holds either the Wyrm or the Dragon title; the same test gates both
     * the wyrm and the dragon bonus. Any other entity kind never qualifies.
     */
    private static boolean isWyrmOrDragonTarget(LivingEntity target) {
        if (target instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            return data != null && (data.hasTitle("Wyrm") || data.hasTitle("Dragon"));
        }
        if (target instanceof AldetoMob kumoMob) {
            Set<String> titles = kumoMob.getMobTitles();
            return titles.contains("Wyrm") || titles.contains("Dragon");
        }
        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(
                data -> data.hasTitle("Wyrm") || data.hasTitle("Dragon")
            ).orElse(false);
        }
        return false;
    }

    private static float getAttackStat(LivingEntity entity) {
        return getAttackStat(entity, null);
    }

    /**
     * Players count only once their data is initialized, and AldetoMob reads its own stat.
     * Villagers and other entities get 0, which getWeaponAttack and the self growth rewrite pass
     * to DiminishingReturns as the wielder's attack.
     */
    private static float getAttackStat(LivingEntity entity, PlayerSpiderData cachedData) {
        if (entity instanceof Player player) {
            PlayerSpiderData data = (cachedData != null) ? cachedData : SpiderCapability.get(player);
            return (data != null && data.isInitialized()) ? data.getAttack() : 0;
        } else if (entity instanceof AldetoMob km) {
            return km.getStatAttack();
        }
        // Villager/other mobs don't have a traditional attack stat
        return 0;
    }

    /**
     * Sums an item's attribute modifiers for the given slot, starting from a base of 1.0.
     */
    private static double computeAttributeSum(ItemStack stack, EquipmentSlot slot, Attribute attr) {
        // Starts from 1.0 rather than the attribute's base value, then applies the stack's
        // modifiers for the given slot in three buckets.
        double value = 1.0;
        double multiplyBase = 0.0;
        double multiplyTotal = 0.0;

        com.google.common.collect.Multimap<Attribute, AttributeModifier> map = stack.m_41638_(slot);
        if (map.containsKey(attr)) {
            for (AttributeModifier mod : map.get(attr)) {
                AttributeModifier.Operation op = mod.m_22217_();
                // ADDITION modifiers add straight to the value; each multiply bucket is summed
                // first and applied once.
                if (op == AttributeModifier.Operation.ADDITION) {
                    value += mod.m_22218_();
                } else if (op == AttributeModifier.Operation.MULTIPLY_BASE) {
                    multiplyBase += mod.m_22218_();
                } else if (op == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                    multiplyTotal += mod.m_22218_();
                }
            }
        }

        // Example: +6 addition, +0.5 MULTIPLY_BASE and +0.2 MULTIPLY_TOTAL give (1 + 6) * 1.5 *
        // 1.2 = 12.6. Callers multiply by 10 and truncate, so that reads as 126.
        value *= (1.0 + multiplyBase);
        value *= (1.0 + multiplyTotal);
        return value;
    }

    /**
     * Item classes that count as weapons for the elemental attacks' choice between durability cost
     * and HP recoil; the mod's ScytheItem is listed with the vanilla tool classes.
     */
    public static boolean isWeaponType(Item item) {
    return item instanceof SwordItem
            || item instanceof com.aldeto.mod.core.item.ScytheItem
            || item instanceof PickaxeItem
            || item instanceof AxeItem
            || item instanceof ShovelItem
            || item instanceof HoeItem;
    }

    // ─── Misc Helpers ──────────────────────────────────────────────────────────

    /** Self growth bonus from absorbed MA, scaled to at most 99999 stat points. */
    public static int getSelfGrowthBonus(ItemStack stack) {
        // hasTraitCached runs before the tag is read, so the trait cache gets an entry for the
        // stack as a side effect.
        if (stack == null || stack.m_41619_() || !hasTraitCached(stack, "Self Growth")) return 0;
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("AldetoWeaponData")) return 0;
        CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        int absorbedMA = data.m_128451_("AbsorbedMA");
        if (absorbedMA <= 0) return 0;
        // Linear scale in which 100,000,000 absorbed MA reaches the 99999 cap; the product is
        // computed as a long so large int values cannot overflow. Example: 25,000,000 absorbed MA
        // gives 25,000,000 * 99999 / 100,000,000 = 24999 after integer division.
        long bonus = absorbedMA * 99999L / 100000000L;
        return Math.min((int) bonus, 99999);
    }

    /** Returns the raw self-growth bonus in stat points (no diminishing returns). */
    public static int getSelfGrowthBonusRaw(ItemStack stack) {
        // Returns exactly what getSelfGrowthBonus returns; callers apply DiminishingReturns
        // themselves when they need it.
        return getSelfGrowthBonus(stack);
    }

    /** Checks if an ItemStack has a specific "AldetoWeaponData" trait by exact name. */
    public static boolean hasTrait(ItemStack stack, String traitName) {
        // Uncached exact-name check that parses the tag on each call; hasTraitCached gives the
        // same answer through TRAIT_CACHE.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return false;
        CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        // Type 8 asks for a list of string tags; under the NBT rules, a Traits entry of another
        // list type reads as empty, so nothing matches.
        ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            if (traitName.equals(traits.m_128778_(i))) return true;
        }
        return false;
    }

    /**
     * Uncached reader for the first trait named "<Element> Attribute Attack Addition".
     */
    public static DamageElement getAttackAdditionTrait(ItemStack stack) {
    if (stack == null || stack.m_41619_() || !stack.m_41782_()) return null;
    if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return null;
    CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
    if (!data.m_128441_("Traits")) return null;
    ListTag traits = data.m_128437_("Traits", 8);

    for (int i = 0; i < traits.size(); i++) {
        String trait = traits.m_128778_(i);
        if (trait.endsWith(" Attribute Attack Addition")) {
            // Example: "Fire Attribute Attack Addition" is cut to "Fire" and upper-cased with the
            // ROOT locale to FIRE. A name that is not a DamageElement constant is skipped and the
            // search goes on.
            String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
            try {
                return DamageElement.valueOf(elementName);
            } catch (IllegalArgumentException e) { }
        }
    }
    // null when no trait parses, which callers treat as no addition bonus.
    return null;
}

    /**
     * Gets the MP cost for Attack Addition damage boost.
     * Cost = current threat / 100, minimum 1.
     */
    public static float getAttackAdditionMPCost(Player player) {
        // Cost is threat / 100 floored at 1 MP, so a threat of 250 costs 2.5 and onLivingHurt
        // rounds that up to 3 MP.
        float threat = 10.0f;
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data != null) {
            threat = data.getCachedThreat();
        } else {
            threat = ExpManager.getThreat(player);
        }
        return Math.max(1.0f, threat / 100.0f);
    }

    /** Checks if an ItemStack has a trait whose name starts with given prefix. */
    public static boolean hasTraitPrefix(ItemStack stack, String prefix) {
        // Case-sensitive prefix match that parses the tag on every call; there is no cached form.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return false;
        CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            if (traits.m_128778_(i).startsWith(prefix)) return true;
        }
        return false;
    }

    // ─── Weapon Trait Cache ──────────────────────────────────────────────────
    // Caches parsed traits per ItemStack to avoid NBT parsing every tick/event.
    // Cache is invalidated when the item's weapon data changes.

    private static final int MAX_CACHE_SIZE = 256;
    /**
     * Access-ordered LinkedHashMap that keeps at most MAX_CACHE_SIZE entries, dropping the one
     * used least recently. The map itself is not synchronized, so every access in this class is
     * wrapped in synchronized (TRAIT_CACHE). Keys are ItemStack objects, so lookups follow
     * ItemStack's own equals and hashCode.
     */
    private static final Map<ItemStack, TraitCacheEntry> TRAIT_CACHE = new LinkedHashMap<ItemStack, TraitCacheEntry>(MAX_CACHE_SIZE, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<ItemStack, TraitCacheEntry> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };

    /**
     * weaponData is the snapshot compared against the stack's current tag; traits is the parsed
     * list scanned on lookups.
     */
    private static final class TraitCacheEntry {
        final CompoundTag weaponData;
        final ListTag traits;

        TraitCacheEntry(CompoundTag weaponData, ListTag traits) {
            this.weaponData = weaponData;
            this.traits = traits;
        }
    }

    /**
     * Gets cached weapon data and traits for an ItemStack.
     * Returns null if not cached or if the NBT tag has changed (cache stale).
     */
    private static TraitCacheEntry getCachedTraits(ItemStack stack) {
        // Hands out an entry only after checking it against the stack's current tag, so callers
        // never see traits from an older tag.
        if (stack == null || stack.m_41619_()) return null;
        TraitCacheEntry cached;
        synchronized (TRAIT_CACHE) { cached = TRAIT_CACHE.get(stack); }
        if (cached == null) return null;

        // Validate cache by checking if the tag still matches
        CompoundTag currentTag = stack.m_41783_();
        // If the stack has lost its tag or its AldetoWeaponData, the entry is dropped.
        if (currentTag == null || !currentTag.m_128441_("AldetoWeaponData")) {
            synchronized (TRAIT_CACHE) { TRAIT_CACHE.remove(stack); }
            return null;
        }
        CompoundTag currentWeaponData = currentTag.m_128469_("AldetoWeaponData");
        // An entry is reused only while the stack's current AldetoWeaponData equals the stored
        // tag. A removed or differing tag drops the entry and forces a re-parse. clearTraitCache
        // drops an entry without waiting for this comparison.
        if (!currentWeaponData.equals(cached.weaponData)) {
            synchronized (TRAIT_CACHE) { TRAIT_CACHE.remove(stack); }
            return null;
        }
        return cached;
    }

    /**
     * Caches traits for an ItemStack.
     */
    private static void cacheTraits(ItemStack stack, CompoundTag weaponData, ListTag traits) {
        if (stack == null || stack.m_41619_()) return;
        // Stores the result of m_6426_ on the weapon data as the comparison base for
        // getCachedTraits, together with the given trait list. Inserting can evict the entry used
        // least recently.
        synchronized (TRAIT_CACHE) { TRAIT_CACHE.put(stack, new TraitCacheEntry(weaponData.m_6426_(), traits)); }
    }

    /**
     * Clears the trait cache for a specific ItemStack.
     * Call when a weapon is modified.
     */
    public static void clearTraitCache(ItemStack stack) {
        // Null is ignored, and removing a stack that was never cached does nothing.
        if (stack == null) return;
        synchronized (TRAIT_CACHE) { TRAIT_CACHE.remove(stack); }
    }

    /**
     * Clears all trait caches.
     */
    public static void clearAllTraitCaches() {
        synchronized (TRAIT_CACHE) { TRAIT_CACHE.clear(); }
    }

    /** Cached version of hasTrait — uses the trait cache for performance. */
    public static boolean hasTraitCached(ItemStack stack, String traitName) {
        // Stacks without AldetoWeaponData return false before the cache is consulted and are
        // never stored in it.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return false;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return false;

        // A valid entry answers from its stored trait list without parsing the tag again.
        TraitCacheEntry cached = getCachedTraits(stack);
        if (cached != null) {
            for (int i = 0; i < cached.traits.size(); i++) {
                if (traitName.equals(cached.traits.m_128778_(i))) return true;
            }
            return false;
        }

        // Cache miss — parse and cache
        CompoundTag tag = stack.m_41783_();
        // On a miss or a stale entry, the tag is parsed and cached before the answer is computed.
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        if (!weaponData.m_128441_("Traits")) {
            // Weapon data with no Traits key is cached with an empty list, so later calls also
            // answer false without parsing until the tag changes.
            cacheTraits(stack, weaponData, new ListTag());
            return false;
        }
        ListTag traits = weaponData.m_128437_("Traits", 8);
        cacheTraits(stack, weaponData, traits);

        for (int i = 0; i < traits.size(); i++) {
            if (traitName.equals(traits.m_128778_(i))) return true;
        }
        return false;
    }

    /** Cached version of getAttackAdditionTrait — uses the trait cache. */
    public static DamageElement getAttackAdditionTraitCached(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return null;
        if (!stack.m_41783_().m_128441_("AldetoWeaponData")) return null;

        // Same cache flow as hasTraitCached; on a hit the stored list is scanned for the first
        // Attack Addition trait that parses.
        TraitCacheEntry cached = getCachedTraits(stack);
        if (cached != null) {
            for (int i = 0; i < cached.traits.size(); i++) {
                String trait = cached.traits.m_128778_(i);
                if (trait.endsWith(" Attribute Attack Addition")) {
                    String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
                    try { return DamageElement.valueOf(elementName); } catch (IllegalArgumentException e) {}
                }
            }
            return null;
        }

        CompoundTag tag = stack.m_41783_();
        CompoundTag weaponData = tag.m_128469_("AldetoWeaponData");
        if (!weaponData.m_128441_("Traits")) {
            // Trait-less weapon data is cached with an empty list here too.
            cacheTraits(stack, weaponData, new ListTag());
            return null;
        }
        ListTag traits = weaponData.m_128437_("Traits", 8);
        cacheTraits(stack, weaponData, traits);

        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            if (trait.endsWith(" Attribute Attack Addition")) {
                String elementName = trait.substring(0, trait.length() - " Attribute Attack Addition".length()).toUpperCase(java.util.Locale.ROOT);
                try { return DamageElement.valueOf(elementName); } catch (IllegalArgumentException e) {}
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onLivingDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Skipped when the level's f_46443_ flag is set. Any living entity's death removes its
        // UUID entry, though only AldetoMob targets write to this map.
        if (entity.m_9236_().f_46443_) return;

        MOB_TRAINING_DAMAGE.remove(entity.m_20148_());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        float amount = event.getAmount();

        // attackerPlayer is non-null only for player attackers, and attackerData is fetched once
        // and reused by every attacker-side step below.
        Player attackerPlayer = (attacker instanceof Player p) ? p : null;
        PlayerSpiderData attackerData = (attackerPlayer != null) ? SpiderCapability.get(attackerPlayer) : null;
        // Starting element for the hit. The super attack and elemental blocks may set it again,
        // and every later multiplier, reduction and training step keys off the final value.
        DamageElement element = computeActualElement(event, attackerData, attackerPlayer);

        // ── Weapon Self Growth ────────────────────────────────────────────
        // Apply weapon damage diminishing returns and self growth bonus
        if (attacker instanceof Player weaponAttacker) {
            // The self growth rewrite needs a direct hit, a non-empty main hand and an attacker id
            // absent from BYPASS_WEAPON_TRAIT, the same test computeActualElement uses for the
            // weapon trait.
            if (source.m_7640_() == attacker && !BYPASS_WEAPON_TRAIT.get().contains(weaponAttacker.m_19879_())) {
                ItemStack weapon = weaponAttacker.m_21205_();
                if (!weapon.m_41619_()) {
                    float playerAttack = getAttackStat(weaponAttacker);
                    // Recalculate weapon damage with diminishing returns
                    double weaponValue = computeAttributeSum(weapon, EquipmentSlot.MAINHAND, net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
                    // Weapon attack in tenths of damage: an attribute sum of 7.0 becomes 70.
                    int originalWeaponStat = (int)(weaponValue * 10.0);
                    // The wielder's own attack stat is the second argument, so the scaled value
                    // depends on the player as well as the weapon.
                    int scaledWeaponStat = (int) com.aldeto.mod.core.logic.DiminishingReturns.calculateWeaponDiminishing(originalWeaponStat, playerAttack);

                    // Self growth bonus with DR
                    int selfGrowthBase = getSelfGrowthBonusRaw(weapon);
                    int scaledSelfGrowth = (int) com.aldeto.mod.core.logic.DiminishingReturns.calculateWeaponDiminishing(selfGrowthBase, playerAttack);

                    // Swaps the raw weapon part of the amount for its scaled form and adds scaled
                    // self growth, converting back from tenths. Example: amount 10, original 70,
                    // scaled 60 and scaled self growth 25 give 10 - 7 + 6 + 2.5 = 11.5.
                    amount = amount - (originalWeaponStat / 10.0f) + (scaledWeaponStat / 10.0f) + (scaledSelfGrowth / 10.0f);
                    event.setAmount(amount);
                }
            }
        }

        PlayerSpiderData targetData = (target instanceof Player p) ? SpiderCapability.get(p) : null;
        // The held item must pass isWeaponType; any other item, or an empty hand, counts as a fist
        // for the elemental costs below.
        boolean isUsingWeapon = attacker instanceof LivingEntity livingAtk
            && !livingAtk.m_21205_().m_41619_()
            && isWeaponType(livingAtk.m_21205_().m_41720_());

        // ── magic_power_attack: element IMMUNITY + MP cost ───────────
        // MP cost can be tuned in MagicPowerAttackSkill.
        if (attackerData != null && attackerData.isMagicPowerActive()) {
            com.aldeto.mod.core.skill.SkillInstance instance = attackerData.getSkillInstance("magic_power_attack");
            com.aldeto.mod.core.skill.Skill skillDef = instance != null ? instance.getCachedSkillDef() : null;
            if (skillDef instanceof MagicPowerAttackSkill skill) {
                // The per-damage rate depends on the skill level.
                float mpCostPerDamage = skill.getMpCostPerDamage(instance.getLevel());
                // MP cost is the event's current amount times that rate, rounded up: an amount of
                // 12 at 0.5 MP per damage costs 6.
                int mpCost = (int) Math.ceil(event.getAmount() * mpCostPerDamage);
                // If the MP cannot be paid, the skill switches itself off, but this hit keeps both
                // its damage and the UNKNOWN element computeActualElement gave it.
                if (!attackerData.consumeMP(mpCost)) {
                    attackerData.setMagicPowerActive(false);
                } else {
                    // Exp is baseGain times the damage impact, truncated to int, so a small impact
                    // can award 0.
                    float damageImpact = skill.calculateDamageImpact(event.getAmount());
                    float baseExp = skill.getBaseGain();
                    int expGain = (int) (baseExp * damageImpact);
                    instance.addExperience(expGain, (Player) attacker);
                    // Evolution is checked right after the exp award: at max level, with the
                    // required exp met and evolution allowed, this skill is replaced by
                    // magic_power_super_attack.
                    if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()
                            && instance.canSkillEvolve()) {
                        evolveMagicPowerAttack((Player) attacker, attackerData, instance);
                    }
                }
            }
        }

        // ── magic_power_super_attack: element IMMUNITY + stacking ───────────────
        // Costs MP on each hit; if MP runs out, damage is scaled by the remaining MP.
        // At 10 stacks, nearby entities take a burst with knockback and stacks reset to 5.
        if (attackerData != null && attackerData.isSuperAttackActive()
                && attackerData.hasSkill("magic_power_super_attack")
                && attacker instanceof ServerPlayer) {
            com.aldeto.mod.core.skill.SkillInstance superInstance = attackerData.getSkillInstance("magic_power_super_attack");
            if (superInstance != null && superInstance.isEnabled()) {
                ServerPlayer superAttacker = (ServerPlayer) attacker;
                // currentTick is the attacker's tick counter f_19797_ and is compared with the
                // last counted super-attack hit.
                int currentTick = superAttacker.f_19797_;
                int lastHit = attackerData.getLastSuperAttackHitTick();
                int hitICD = 2;

                // Hits fewer than hitICD (2) ticks after the last counted hit skip MP, stacks and
                // exp. Example: last hit at tick 100, a hit at tick 101 is passed over by this
                // block, while one at tick 102 is counted.
                if (currentTick - lastHit >= hitICD) {
                    attackerData.setLastSuperAttackHitTick(currentTick);

                    int level = superInstance.getLevel();
                    // The on-hit cost is rounded up to whole MP.
                    float mpCostFloat = MagicPowerSuperAttackSkill.getOnHitMpCost(event.getAmount(), level);
                    int mpCost = (int) Math.ceil(mpCostFloat);
                    if (!attackerData.consumeMP(mpCost)) {
                        // Partial MP: scale damage by remaining MP
                        float scale = (float) attackerData.getMP() / Math.max(1, mpCost);
                        amount = event.getAmount() * scale;
                        event.setAmount(amount);
                        attackerData.setMP(0);
                    }

                    // Forces UNKNOWN again for hits that passed the ICD, so no element-based
                    // bonus, resistance or training applies.
                    element = DamageElement.UNKNOWN;

                    // Increment internal stack
                    int stacks = attackerData.getSuperAttackStacks();
                    // Stacks are stored in attackerData and grow by one per counted hit.
                    stacks++;
                    attackerData.setSuperAttackStacks(stacks);

                    // Check burst at 10 stacks
                    if (stacks >= MagicPowerSuperAttackSkill.MAX_STACK) {
                        // The burst multiplier comes from the registered skill definition, and
                        // burst damage is the hit's current amount times that multiplier.
                        float burstMult = ((MagicPowerSuperAttackSkill) com.aldeto.mod.core.skill.SkillManager.getSkill("magic_power_super_attack").orElse(null)).getBurstMultiplier(level);
                        float burstDamage = event.getAmount() * burstMult;
                        float burstRadius = 2.5f;
                        float burstKnockback = 0.4f;

                        // Candidates are living entities in the attacker's box grown by
                        // burstRadius that are alive, are not the attacker and pass m_142582_ from
                        // the attacker. The struck target itself is not excluded.
                        java.util.List<net.minecraft.world.entity.LivingEntity> burstTargets = superAttacker.m_9236_().m_6443_(
                            net.minecraft.world.entity.LivingEntity.class,
                            superAttacker.m_20191_().m_82400_(burstRadius),
                            e -> e != superAttacker && e.m_6084_() && superAttacker.m_142582_(e)
                        );

                        // Reset to 5 (not 0)
                        attackerData.setSuperAttackStacks(5);

                        // Each burst target gets its own source built from the level's damage
                        // sources with the attacker as both entities, then m_5997_ with a
                        // horizontal part of length 0.4 pointing away from the attacker and 0.1
                        // vertical.
                        for (net.minecraft.world.entity.LivingEntity burstTarget : burstTargets) {
                            net.minecraft.world.damagesource.DamageSource burstSource = superAttacker.m_9236_().m_269111_().m_269104_(superAttacker, superAttacker);
                            burstTarget.m_6469_(burstSource, burstDamage);

                            double dx = burstTarget.m_20185_() - superAttacker.m_20185_();
                            double dz = burstTarget.m_20189_() - superAttacker.m_20189_();
                            double dist = Math.sqrt(dx * dx + dz * dz);
                            if (dist > 0) {
                                // dist is 0 only when x and z match, and that case skips the push
                                // so the division cannot fail.
                                burstTarget.m_5997_((dx / dist) * burstKnockback, 0.1, (dz / dist) * burstKnockback);
                            }
                        }

                        // Because stacks reset to 5 rather than 0, after the first burst another
                        // fires every fifth counted hit.
                        superAttacker.m_5661_(Component.m_237113_("§d[Burst] §fAuto-burst triggered! Stacks reset to 5."), true);
                    }

                    // Impact is computed from the stack count before the reset, so the hit that
                    // bursts is scored with the full count, and from the target's max health.
                    float impact = MagicPowerSuperAttackSkill.calculateOnHitImpact(event.getAmount(), stacks, target.m_21233_());
                    // At least 1 exp per counted hit; an impact of 2.3 gives round(13.8) = 14.
                    int expGain = Math.max(1, Math.round(6.0f * impact));
                    superInstance.addExperience(expGain, (Player) superAttacker);
                }
            }
        }

        // ── Any elemental attack (fire/poison/ice/lightning/wind) ──────
        // While an elemental attack is active, direct attacks convert
        // all damage to that element. Weapon durability or HP depletes.
        if (attackerData != null && attackerData.isAnyElementalAttackActive()
                && attacker instanceof Player elemAttacker) {
            // Tier 1 elemental conversion needs a direct hit and an enabled instance of the
            // matching attack skill.
            if (source.m_7640_() == attacker) {
                DamageElement activeElement = attackerData.getActiveElementalAttack();
                if (activeElement != null) {
                    // Skill id is built from the element name: FIRE becomes fire_attack.
                    String elemSkillId = activeElement.name().toLowerCase() + "_attack";
                    com.aldeto.mod.core.skill.SkillInstance elemInstance = attackerData.getSkillInstance(elemSkillId);
                    if (elemInstance != null && elemInstance.isEnabled()) {
                        int elemLevel = elemInstance.getLevel();
                        element = activeElement;

                        // Weapon: reduce durability instead of HP
                        if (isUsingWeapon) {
                            // Durability cost falls by 1 per level, from 10 at level 1 to 1 at
                            // level 10, and never goes below 1.
                            int durabilityPenalty = Math.max(1, 10 - ((elemLevel - 1)));
                            ItemStack weapon = elemAttacker.m_21205_();
                            // An indestructible or eternal trait waives the cost; a reinforced
                            // trait lowers it by 1, still floored at 1. A level 5 attack costs 6
                            // durability, or 5 with a reinforced weapon.
                            if (!hasDurabilityNegateTrait(weapon)) {
                                int reduction = hasDurabilityReduceTrait(weapon);
                                if (reduction > 0) durabilityPenalty = Math.max(1, durabilityPenalty - reduction);
                                weapon.m_41622_(durabilityPenalty, elemAttacker,
                                    p -> p.m_21190_(InteractionHand.MAIN_HAND));
                            }
                        } else {
                            // Fist: HP depletion
                            float recoilPercent = 1.0f - ((elemLevel - 1)) * (0.8f / 9.0f);
                            // Fist recoil share is 1 - (level - 1) * 0.8 / 9, from 100% at level 1
                            // to 20% at level 10; at level 4 it is about 73%, so a 10-damage punch
                            // deals about 7.3 back to the attacker.
                            float recoilDamage = event.getAmount() * recoilPercent;
                            if (recoilDamage > 0) {
                                DamageSource recoilSource = DamageTypeRegistry.fromElement(activeElement, elemAttacker, null);
                                // Without a registry source for this element, a plain source from
                                // the level's damage sources is used instead.
                                if (recoilSource == null) recoilSource = elemAttacker.m_9236_().m_269111_().m_269425_();
                                elemAttacker.m_6469_(recoilSource, recoilDamage);
                            }
                        }

                        // XP
                        com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkill elemSkill =
                            (com.aldeto.mod.core.skill.impl.attack.ElementalAttackSkill)
                            com.aldeto.mod.core.skill.SkillManager.getSkill(elemSkillId).orElse(null);
                        // Exp is baseGain times the damage impact, truncated to int; nothing is
                        // awarded when no definition is registered for the id.
                        if (elemSkill != null) {
                            float impact = elemSkill.calculateDamageImpact(event.getAmount());
                            int expGain = (int) (elemSkill.getBaseGain() * impact);
                            elemInstance.addExperience(expGain, elemAttacker);
                        }
                    }
                }
            }
        }

        // ── Tier 2 Elemental Attack ────────────────────────────────────
        if (attackerData != null && attackerData.isAnyTier2AttackActive()
                && attacker instanceof Player t2Attacker) {
            // Tier 2 conversion needs a direct hit, a non-null active element and an enabled
            // instance of the active Tier 2 skill id.
            if (source.m_7640_() == attacker) {
                DamageElement t2Element = attackerData.getActiveTier2ElementalAttack();
                if (t2Element != null) {
                    String t2SkillId = attackerData.getActiveTier2SkillId();
                    SkillInstance t2Instance = attackerData.getSkillInstance(t2SkillId);
                    if (t2Instance != null && t2Instance.isEnabled()) {
                        int t2Level = t2Instance.getLevel();
                        element = t2Element;

                        // Costs and exp use the registered Tier2ElementalAttackSkill; when it is
                        // missing they are skipped, but the element's on-hit effect below still
                        // runs.
                        Tier2ElementalAttackSkill t2Skill = (Tier2ElementalAttackSkill) SkillManager.getSkill(t2SkillId).orElse(null);
                        if (t2Skill != null) {
                            // Weapon: durability cost
                            int durPenalty = t2Skill.getDurabilityPenalty(t2Level);
                            // Weapons pay durability and fists pay HP; unlike Tier 1, no trait
                            // waives or lowers the durability cost here.
                            if (durPenalty > 0 && isUsingWeapon) {
                                ItemStack weapon = t2Attacker.m_21205_();
                                weapon.m_41622_(durPenalty, t2Attacker, p -> p.m_21190_(InteractionHand.MAIN_HAND));
                            }
                            // Fist: HP recoil
                            if (!isUsingWeapon) {
                                // Recoil is the event's current amount times the skill's recoil
                                // percent, dealt through the same registry source with the same
                                // fallback as Tier 1.
                                float t2Recoil = t2Skill.getRecoilPercent(t2Level);
                                if (t2Recoil > 0) {
                                    float recoilDmg = event.getAmount() * t2Recoil;
                                    if (recoilDmg > 0) {
                                        DamageSource recoilSource = DamageTypeRegistry.fromElement(t2Element, t2Attacker, null);
                                        if (recoilSource == null) recoilSource = t2Attacker.m_9236_().m_269111_().m_269425_();
                                        t2Attacker.m_6469_(recoilSource, recoilDmg);
                                    }
                                }
                            }
                        }

                        // Element-specific on-hit effects
                        UUID targetId = target.m_20148_();
                        // One roll per hit from the attacker's random, shared by whichever proc
                        // chance the element uses below.
                        float rng = t2Attacker.m_217043_().m_188501_();
                        if (t2Element == DamageElement.FIRE) {
                            // The ignite chance goes through ProbabilitySuperCorrectionSkill
                            // before the roll, and a successful ignite also awards chance-skill
                            // exp.
                            float igniteChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.FlameAttackSkill.getIgniteChance(t2Level));
                            if (rng < igniteChance) {
                                int burnDur = Tier2ElementalAttackSkills.FlameAttackSkill.getBurnDuration(t2Level);
                                // Burn duration is given in ticks and divided by 20 as an int, so
                                // 70 becomes 3 before it is passed to m_20254_.
                                target.m_20254_(burnDur / 20);
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        } else if (t2Element == DamageElement.LIGHTNING) {
                            // Chain to nearby entities
                            int chains = Tier2ElementalAttackSkills.BoltAttackSkill.getChainTargets(t2Level);
                            float radius = Tier2ElementalAttackSkills.BoltAttackSkill.getChainRadius(t2Level);
                            // Each chained entity takes 30% of the current amount, and the loop
                            // stops once the chain count is reached, in the order the level
                            // returns the nearby entities.
                            float chainDmg = event.getAmount() * 0.3f;
                            int chained = 0;
                            List<LivingEntity> nearbyTargets = t2Attacker.m_9236_().m_6443_(LivingEntity.class,
                                target.m_20191_().m_82400_(radius),
                                e -> e != target && e != t2Attacker && e.m_6084_());
                            for (LivingEntity nearby : nearbyTargets) {
                                if (chained >= chains) break;
                                nearby.m_6469_(t2Attacker.m_9236_().m_269111_().m_269548_(), chainDmg);
                                chained++;
                            }
                        } else if (t2Element == DamageElement.ICE) {
                            // Freeze stacks are stored per target UUID in the attacker's data and
                            // capped at the threshold plus 2, so with a threshold of 3 they stop
                            // at 5.
                            int stacks = attackerData.getFreezeStacks(targetId) + 1;
                            int maxStacks = Tier2ElementalAttackSkills.FreezeAttackSkill.getStackThreshold(t2Level);
                            attackerData.setFreezeStacks(targetId, Math.min(stacks, maxStacks + 2));
                        } else if (t2Element == DamageElement.WIND) {
                            // Gale's proc chance is also corrected first; a proc deals a share of
                            // the current amount as a separate hit through a new source built for
                            // the attacker.
                            float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.GaleAttackSkill.getExtraHitChance(t2Level));
                            if (rng < procChance) {
                                float extraDmgPercent = Tier2ElementalAttackSkills.GaleAttackSkill.getExtraHitDamagePercent(t2Level);
                                float extraDmg = event.getAmount() * extraDmgPercent;
                                target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), extraDmg);
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        } else if (t2Element == DamageElement.POISON) {
                            // Stacks burst once the limit is reached
                            int stacks = attackerData.getPoisonStacks(targetId) + 1;
                            // Poison stacks count per target. On the hit that reaches the limit,
                            // the burst deals per-stack damage times the count and clears the
                            // stacks; with a limit of 5 and 2.0 per stack, the fifth hit bursts
                            // for 10.
                            int limit = Tier2ElementalAttackSkills.DeadlyPoisonAttackSkill.getStackLimit(t2Level);
                            if (stacks >= limit) {
                                float burstDmg = Tier2ElementalAttackSkills.DeadlyPoisonAttackSkill.getBurstDamagePerStack(t2Level) * stacks;
                                attackerData.clearPoisonStacks(targetId);
                                target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), burstDmg);
                            } else {
                                attackerData.setPoisonStacks(targetId, stacks);
                            }
                        } else if (t2Element == DamageElement.ACID) {
                            float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.StrongAcidAttackSkill.getProcChance(t2Level));
                            // An acid proc takes 1 durability from every damageable item the
                            // target wears or holds.
                            if (rng < procChance) {
                                for (EquipmentSlot slot : EquipmentSlot.values()) {
                                    ItemStack stack = target.m_6844_(slot);
                                    if (!stack.m_41619_() && stack.m_41763_()) {
                                        stack.m_41622_(1, target, e -> e.m_21166_(slot));
                                    }
                                }
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        } else if (t2Element == DamageElement.PARALYSIS) {
                            float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.EnhancedParalysisAttackSkill.getProcChance(t2Level));
                            if (rng < procChance) {
                                int duration = Tier2ElementalAttackSkills.EnhancedParalysisAttackSkill.getParalysisDuration(t2Level);
                                // A paralysis proc applies two vanilla effects for the same
                                // duration, with amplifiers 4 and 2.
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, 4, false, true));
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19599_, duration, 2, false, true));
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        } else if (t2Element == DamageElement.HEAVY) {
                            float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.HeavySuperAttackSkill.getProcChance(t2Level));
                            if (rng < procChance) {
                                // A heavy proc adds a separate hit of the current amount times the
                                // level's multiplier.
                                float multiplier = Tier2ElementalAttackSkills.HeavySuperAttackSkill.getHeavyDamageMultiplier(t2Level);
                                float heavyDmg = event.getAmount() * multiplier;
                                target.m_6469_(t2Attacker.m_9236_().m_269111_().m_269075_(t2Attacker), heavyDmg);
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        } else if (t2Element == DamageElement.LIGHT) {
                            // Removes one harmful effect, otherwise grants a random blessing
                            int internalCD = Tier2ElementalAttackSkills.HolyLightAttackSkill.getInternalCooldown(t2Level);
                            // Holy light runs on an internal cooldown held in attackerData instead
                            // of a chance roll; when ready it restarts the cooldown, then cleanses
                            // or blesses. This branch awards no chance-skill exp.
                            if (attackerData.getHolyLightInternalCooldown() <= 0) {
                                attackerData.setHolyLightInternalCooldown(internalCD);
                                boolean hasDebuff = false;
                                // Removes only the first active effect whose m_19486_ check is
                                // false, and the break stops after that one.
                                for (MobEffectInstance effect : t2Attacker.m_21220_()) {
                                    if (!effect.m_19544_().m_19486_()) {
                                        hasDebuff = true;
                                        t2Attacker.m_21195_(effect.m_19544_());
                                        break;
                                    }
                                }
                                if (!hasDebuff) {
                                    // Three equally likely blessings: m_5634_ with 3 + 0.5 * level
                                    // (4.5 at level 3), MP of 5 + level capped at max MP, or a
                                    // 100-tick vanilla effect at amplifier 0.
                                    int roll = t2Attacker.m_217043_().m_188503_(3);
                                    if (roll == 0) {
                                        t2Attacker.m_5634_(3.0f + t2Level * 0.5f);
                                    } else if (roll == 1) {
                                        attackerData.setMP(Math.min(attackerData.getMaxMP(), attackerData.getMP() + 5 + t2Level));
                                    } else {
                                        t2Attacker.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 100, 0, false, false));
                                    }
                                }
                            }
                        } else if (t2Element == DamageElement.DARK) {
                            float procChance = ProbabilitySuperCorrectionSkill.applyChanceCorrection(t2Attacker,
                                Tier2ElementalAttackSkills.BlackAttackSkill.getProcChance(t2Level));
                            if (rng < procChance) {
                                int duration = Tier2ElementalAttackSkills.BlackAttackSkill.getBlindnessDuration(t2Level);
                                // A dark proc applies a vanilla effect for the level's duration.
                                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, true));
                                awardChanceSkillExp(t2Attacker, attackerData);
                            }
                        }

                        // XP
                        if (t2Skill != null) {
                            // Tier 2 exp is based on the event's current amount, which recoil and
                            // the extra hits above do not change; it is truncated to int.
                            float impact = t2Skill.calculateDamageImpact(event.getAmount());
                            float baseExp = t2Skill.getBaseGain();
                            int t2ExpGain = (int) (baseExp * impact);
                            t2Instance.addExperience(t2ExpGain, t2Attacker);
                        }
                    }
                }
            }
        }

        // ── Attribute Attack damage bonus ─────────────────────────────────
        if (attacker instanceof Player atkPlayer) {
            // Attribute Attack Addition gives +20% only when the weapon's addition trait matches
            // the final element, so UNKNOWN hits such as magic power attacks never get it.
            if (element != DamageElement.UNKNOWN) {
                DamageElement attackAddition = getAttackAdditionTraitCached(atkPlayer.m_21205_());
                if (attackAddition != null && attackAddition == element) {
                    float mpCost = getAttackAdditionMPCost(atkPlayer);
                    // MP is charged on every matching hit; without enough MP the bonus is skipped
                    // and nothing else changes.
                    int cost = (int) Math.ceil(mpCost);
                    PlayerSpiderData atkData = attackerData;
                    if (atkData != null && atkData.consumeMP(cost)) {
                        // Multiplies the running amount, so 15 becomes 18.
                        amount = amount * 1.2f;
                        event.setAmount(amount);
                    }
                }
            }
        }

        // Apply Enhancement Skill bonuses
        if (attacker instanceof Player enhPlayer) {
            // Enhancement runs for any player attacker with data and a known element, direct hit
            // or not.
            if (attackerData != null && element != DamageElement.UNKNOWN) {
                // The boost multiplies the running amount; enhancement exp is then awarded on the
                // resulting amount even when the boost is 0.
                float enhBoost = EnhancementSkills.getDamageBoost(attackerData, element);
                if (enhBoost > 0) {
                    amount = amount * (1.0f + enhBoost);
                    event.setAmount(amount);
                }
                // Award Enhancement EXP on hit
                EnhancementSkills.awardExp(enhPlayer, element, amount);
            }
        }

        // ── Swordsmanship skill: sword type bonus damage ──────────────
        if (attacker instanceof Player swordPlayer) {
            // The sword bonus needs a direct hit while holding a vanilla SwordItem; scythes and
            // tools do not count here.
            if (source.m_7640_() == attacker) {
                boolean isUsingSword = !swordPlayer.m_21205_().m_41619_()
                    && swordPlayer.m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem;
                if (isUsingSword) {
                    // Apply sword type bonus damage
                    amount = SwordsmanshipSkill.applySwordDamageBonus(swordPlayer, amount);
                    // amount and the event are updated together, and the boosted value is what
                    // sword-type exp is based on.
                    event.setAmount(amount);

                    // Award XP to the current sword type's subskill
                    float swordDamage = amount;
                    if (attackerData != null) {
                        SwordsmanshipSkill.awardSwordDamageExp(swordPlayer, attackerData, swordDamage);
                    }
                }
            }
        }

        // ── Hit Skill: critical hit bonus damage ───────────────────────
        // For physical melee attacks (not magical or status condition damage)
        if (attacker instanceof Player critPlayer) {
            // Crits apply only to direct hits whose final element is neither magical nor a status
            // condition.
            if (source.m_7640_() == attacker && !element.isMagical() && !element.isStatusCondition()) {
                // Check for Hit skill level
                if (attackerData != null) {
                    // Crit chance comes from the Hit skill's level, is rolled on the attacker's
                    // random, and on success multiplies the event amount by 1.5; amount is then
                    // resynced from the event.
                    com.aldeto.mod.core.skill.SkillInstance hitInst = attackerData.getSkillInstance("hit");
                    if (hitInst != null && hitInst.isEnabled() && hitInst.getLevel() > 0) {
                        float critChance = com.aldeto.mod.core.skill.impl.passive.HitSkill.getCritChance(hitInst.getLevel());
                        if (critPlayer.m_217043_().m_188501_() < critChance) {
                            // Critical hit bonus: +50% damage
                            float currentAmount = event.getAmount();
                            event.setAmount(currentAmount * 1.5f);
                        }
                    }
                }
                // Update amount for subsequent calculations
                amount = event.getAmount();
            }
        }

        // Counts as magic for capacity exp when either the message id or the element says so; the
        // stat used for reduction below follows element.isMagical() alone.
        boolean magicDamage = isMagicDamage(source) || element.isMagical();

        // Apply special damage bonuses (if attacker is LivingEntity).
        if (attacker instanceof LivingEntity) {
            // Apply poison damage bonus (Poison Technique User title)
            if (element == DamageElement.POISON && hasTitle((LivingEntity) attacker, "Poison Technique User")) {
                // Title bonuses compound in order: poison, assassin, monster, human, wyrm, dragon.
                // Example: 100 damage from a Monster Slaughterer who is also a Wyrm Slayer and
                // Dragon Slayer, against a Monster holding the Wyrm title, becomes 115, then
                // 126.5, then about 145.5.
                event.setAmount(amount * 1.10f); // +10% fixed bonus
                amount = event.getAmount();
            }

            // Apply Assassin damage bonus (surprise attack)
            if (hasTitle((LivingEntity) attacker, "Assassin")) {
                // The Assassin surprise bonus needs a player attacker; an AldetoMob with the title
                // gets nothing, because isSurpriseAttack takes a Player.
                LivingEntity targetEntity = target;
                if (targetEntity != null) {
                    boolean isSurprise = (attacker instanceof Player assassinPlayer) ? isSurpriseAttack(assassinPlayer, targetEntity) : false;

                    if (isSurprise) {
                        event.setAmount(amount * 1.10f); // +10% fixed bonus on surprise
                        amount = event.getAmount();
                    }
                }
            }

            // Apply monster slayer damage bonus
            if (target != null && isMonsterTarget(target)) {
                // Monster titles apply only when isMonsterTarget accepts the target.
                float monsterBonus = getMonsterSlayerDamageBonus((LivingEntity) attacker);
                if (monsterBonus > 0) {
                    event.setAmount(amount * (1.0f + monsterBonus));
                    amount = event.getAmount();
                }
            }

            // Apply human slayer damage bonus
            if (target != null && isHumanTarget(target)) {
                // Human titles apply only when isHumanTarget accepts the target.
                float humanBonus = getHumanSlayerDamageBonus((LivingEntity) attacker);
                if (humanBonus > 0) {
                    event.setAmount(amount * (1.0f + humanBonus));
                    amount = event.getAmount();
                }
            }

            // Apply wyrm slayer damage bonus
            if (target != null && isWyrmOrDragonTarget(target)) {
                // Wyrm and dragon bonuses share the same target test, so an attacker holding both
                // title lines gets both multipliers.
                float wyrmBonus = getWyrmSlayerDamageBonus((LivingEntity) attacker);
                if (wyrmBonus > 0) {
                    event.setAmount(amount * (1.0f + wyrmBonus));
                    amount = event.getAmount();
                }
            }

            // Apply dragon slayer damage bonus
            if (target != null && isWyrmOrDragonTarget(target)) {
                float dragonBonus = getDragonSlayerDamageBonus((LivingEntity) attacker);
                if (dragonBonus > 0) {
                    event.setAmount(amount * (1.0f + dragonBonus));
                    amount = event.getAmount();
                }
            }
        }

        // Determine effective stat reduction (skipped for status conditions)
        float reduction;
        // Reduction is a flat subtraction of the target's stat divided by 10, and status
        // conditions bypass stats entirely. Example: a target defense of 680 takes 68 off a
        // physical hit.
        if (element.isMagical()) {
            reduction = getResistanceStat(target, targetData) / 10.0f;
        } else if (element.isStatusCondition()) {
            reduction = 0f;
        } else {
            reduction = getDefenseStat(target, targetData) / 10.0f;
        }

        // statReducedAmount may already be negative here; it is also the incoming value Tier 2
        // takes its percentage from.
        float statReducedAmount = amount - reduction;
        float finalAmount = statReducedAmount;

        // Apply resistance progression (Tier 1: unlockable, Tier 2 super resistance, Tier 3 nullification)
        float tier1Red = getTier1ResistanceReduction(target, element, targetData);
        // Tier 1 is flat: 0.5% of max health per level of the best matching skill.
        finalAmount -= tier1Red;
        // Tier 2 takes its percentage from the amount after stats, not after Tier 1.
        float tier2Red = getTier2ResistanceReduction(target, element, statReducedAmount, targetData);
        finalAmount -= tier2Red;
        // Tier 3 subtracts 99999, which together with the 0 floor below leaves no HP damage.
        float tier3Reduction = getTier3NullificationReduction(target, element, targetData);
        finalAmount -= tier3Reduction;

        // Demon Lord / Hero bonus reduction for all damage with a known element
        if (targetData != null && element != DamageElement.UNKNOWN) {
            // Demon Lord and Hero bonuses are flat subtractions for any known element, and neither
            // allows the 0 floor below; only the three resistance tiers do.
            float dlBonus = targetData.getDemonLordResistanceBonus();
            if (dlBonus > 0) finalAmount -= dlBonus;
        }
        if (targetData != null && element != DamageElement.UNKNOWN) {
            float heroBonus = targetData.getHeroResistanceBonus();
            if (heroBonus > 0) finalAmount -= heroBonus;
        }

        // Undying Body: Tier 2 Lv 5 passive reduction (scales with max HP)
        if (target instanceof Player undyingPlayer && !undyingPlayer.m_9236_().f_46443_) {
            PlayerSpiderData undyingData = targetData;
            if (undyingData != null && undyingData.isUndyingBodyActive()) {
                // Undying Body derives the element from the source again, so any element change
                // made by a weapon trait or an active attack is not used here. The reduction
                // receives max health (at least 0) and the running amount.
                DamageElement undyingElement = DamageElement.from(source);
                if (undyingElement != DamageElement.UNKNOWN && !com.aldeto.mod.core.skill.impl.active.UndyingBodySkill.isExcludedElement(undyingElement)) {
                    float undyingReduction = com.aldeto.mod.core.skill.impl.active.UndyingBodySkill.getTier2Lv5Reduction(Math.max(0, undyingPlayer.m_21233_()), finalAmount);
                    finalAmount -= undyingReduction;
                }
            }
        }

        // Undying Body for mobs
        if (target instanceof AldetoMob undyingMob && !undyingMob.asEntity().m_9236_().f_46443_) {
            // For AldetoMob, Undying Body is on when the mob skill map holds a positive level
            // under undying_body.
            Integer undyingLevel = undyingMob.getMobSkills().get("undying_body");
            if (undyingLevel != null && undyingLevel > 0) {
                DamageElement undyingElement = DamageElement.from(source);
                if (undyingElement != DamageElement.UNKNOWN && !com.aldeto.mod.core.skill.impl.active.UndyingBodySkill.isExcludedElement(undyingElement)) {
                    float undyingReduction = com.aldeto.mod.core.skill.impl.active.UndyingBodySkill.getTier2Lv5Reduction(Math.max(0, undyingMob.asEntity().m_21233_()), finalAmount);
                    finalAmount -= undyingReduction;
                }
            }
        }

        // Floor at 1, or at 0 when any resistance tier reduced the damage
        finalAmount = Math.max((tier3Reduction > 0 || tier1Red > 0 || tier2Red > 0) ? 0f : 1f, finalAmount);

        // Non-heresy damage can't exceed current HP so overkill doesn't inflate
        // resistance training.
        float effectiveDamage = (target == null || element == DamageElement.HERESY)
            ? finalAmount : Math.min(finalAmount, target.m_21223_());

        // Train or promote resistance-branch skills based on the attack actually landing.
        handleResistanceProgression(target, element, effectiveDamage, targetData);
        // Fear training for players needs the target's data; AldetoMob targets train through their
        // own path below.
        if (target instanceof Player fearTarget && targetData != null) {
            trainFearResistance(fearTarget, effectiveDamage, targetData);
        }
        if (target instanceof AldetoMob fearMob) {
            trainFearResistanceMob(fearMob, effectiveDamage);
        }

        // Track poison damage dealt
        if (attacker instanceof LivingEntity && element == DamageElement.POISON) {
            // Poison dealt is recorded from the amount after reductions, before the HP cap and
            // before Immortality.
            addPoisonDamageDealt((LivingEntity) attacker, finalAmount);
        }

        // Heresy/SHP damage
        if (element == DamageElement.HERESY) {
            // Heresy damage goes to SHP instead of HP; the event amount is then set to 0, so HP is
            // not reduced by this hit.
            applySHPDamage(target, finalAmount, source, targetData);
            // Heresy damage is pure SHP — it must not propagate to HP.
            event.setAmount(0);
        } else {
            // Life capacity damage: HP lost by the player, excluding status conditions.
            // Applied before Immortality clamps the damage.
            if (target instanceof Player lifePlayer) {
                // Life capacity exp is the lesser of the final damage and current HP, taken before
                // Immortality clamps, so a hit that Immortality later shrinks is still counted in
                // full.
                if (targetData != null && !element.isStatusCondition()) {
                    float hpBefore = lifePlayer.m_21223_();
                    float estimatedHpLost = Math.min(finalAmount, hpBefore);
                    if (estimatedHpLost > 0) {
                        targetData.awardLifeCapacityDamageExp(estimatedHpLost);
                    }
                }
            }

            // Immortality: prevent HP from dropping below 1 (at the end of all damage calculation)
            if (target instanceof Player immortalityPlayer) {
                PlayerSpiderData td = targetData;
                if (td != null) {
                    SkillInstance immortality = td.getSkillInstance("immortality");
                    if (immortality != null && immortality.isEnabled()) {
                        float currentHP = immortalityPlayer.m_21223_();
                        // Immortality clamps so that HP would end at 1: with 5 HP a 10-damage hit
                        // becomes 4, and at 1 HP or less the amount becomes 0.
                        if (currentHP - finalAmount < 1.0f) {
                            finalAmount = Math.max(0, currentHP - 1.0f);
                        }
                    }
                }
            }
            // Immortality for mobs
            if (target instanceof AldetoMob immortalityMob) {
                // Same clamp for an AldetoMob holding a positive immortality level.
                Integer immortalityLevel = immortalityMob.getMobSkills().get("immortality");
                if (immortalityLevel != null && immortalityLevel > 0) {
                    float currentHP = immortalityMob.asEntity().m_21223_();
                    if (currentHP - finalAmount < 1.0f) {
                        finalAmount = Math.max(0, currentHP - 1.0f);
                    }
                }
            }

            // Defense capacity damage: the actual damage that reached HP, excluding what
            // the defense stat mitigated.
            float effectiveCapacityDamage = Math.min(finalAmount, target.m_21223_());
            // effectiveCapacityDamage is taken after Immortality, so defense, resistance, magic
            // and attack capacity exp all use the clamped amount, capped again at current HP.
            if (target instanceof Player defPlayer) {
                if (targetData != null && !magicDamage && effectiveCapacityDamage > 0) {
                    targetData.awardDefenseCapacityDamageExp(effectiveCapacityDamage);
                }
            }

            // Resistance capacity damage (magic damage that actually reached the target,
            // excluding what the resistance stat mitigated).
            if (target instanceof Player resPlayer) {
                if (targetData != null && magicDamage && effectiveCapacityDamage > 0) {
                    targetData.awardResistanceCapacityDamageExp(effectiveCapacityDamage);
                }
            }

            // Magic capacity damage (attack impact dealt by the player to the target).
            if (attacker instanceof Player magAttacker) {
                if (attackerData != null && magicDamage && effectiveCapacityDamage > 0) {
                    attackerData.awardMagicCapacityDamageExp(effectiveCapacityDamage);
                }
            }

            // Attack capacity damage: attack impact dealt to the target only when the
            // player is bare-handed.
            if (attacker instanceof Player atkFinal) {
                // Attack capacity exp needs a direct non-magic hit with an empty main hand.
                if (attackerData != null && !magicDamage && effectiveCapacityDamage > 0
                    && source.m_7640_() == attacker && atkFinal.m_21205_().m_41619_()) {
                    attackerData.awardAttackCapacityDamageExp(effectiveCapacityDamage);
                }
            }

            // Writes the reduced and clamped damage back; all the reductions above worked on local
            // values only.
            event.setAmount(finalAmount);

            // Status effect logic
            if (element == DamageElement.PARALYSIS) {
                if (target.m_9236_().f_46441_.m_188501_() < 0.2f) { // 20% chance
                    target.m_7292_(new MobEffectInstance(EffectRegistry.PARALYSIS.get(), 10, 0, false, false)); // 0.5 sec
                }
            }

            if (element == DamageElement.ROT) {
                // Rot and space amounts are recorded after the event amount is set, from the same
                // final value.
                final float rotAmount = finalAmount;
                final float targetMaxHP = target.m_21233_();
                // A player records rotted HP in his data, others with the mob capability in theirs.
                if (target instanceof Player rotPlayer) {
                    SpiderCapability.getSpiderData(rotPlayer).ifPresent(d -> d.addRottedHP(rotAmount));
                } else {
                    MobCapability.get(target).ifPresent(mobData -> {
                        mobData.addRottedHP(rotAmount, targetMaxHP);
                    });
                }
            }

            if (element == DamageElement.SPACE) {
                // Space follows the rot pattern with separate totals: players in their spider
                // data, other entities through the mob capability together with max health.
                final float spaceAmount = finalAmount;
                final float targetMaxHP = target.m_21233_();
                if (target instanceof Player spacePlayer) {
                    SpiderCapability.getSpiderData(spacePlayer).ifPresent(d -> d.addSpaceRottedHP(spaceAmount));
                } else {
                    MobCapability.get(target).ifPresent(mobData -> {
                        mobData.addSpaceRottedHP(spaceAmount, targetMaxHP);
                    });
                }
            }

            // Acid damages armor/weapon
            if (element == DamageElement.ACID && finalAmount > 0) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack stack = target.m_6844_(slot);
                    if (!stack.m_41619_() && stack.m_41763_()) {
                        // Each damageable item loses one tenth of the final damage as durability,
                        // at least 1, so 35 damage costs every such item 3.
                        int durabilityDamage = Math.max(1, (int)(finalAmount / 10.0f));
                        stack.m_41622_(durabilityDamage, target, e -> e.m_21166_(slot));
                    }
                }
            }
        }

        // Clear bypass trait flag to avoid memory leak and stale state
        BYPASS_WEAPON_TRAIT.remove();
    }

    /**
     * damageTaken is the HP-capped damage of the hit. Pain mitigation trains first for players,
     * for any element; after that, one hit either learns a new Tier 1 skill or awards exp, never
     * both.
     */
    private static void handleResistanceProgression(LivingEntity target, DamageElement element, float damageTaken, PlayerSpiderData cachedData) {
        if (target == null || damageTaken <= 0f) return;

        float maxHealth = Math.max(0f, target.m_21233_());
        // Non-positive max health stops all training, which also keeps the ratio divisions below
        // from dividing by zero.
        if (maxHealth <= 0f) return;

        if (target instanceof Player player) {
            trainPainMitigation(player, damageTaken, maxHealth, cachedData);
        }

        // UNKNOWN or null elements train only pain mitigation.
        if (element == null || element == DamageElement.UNKNOWN) return;

        // A hit that learns a skill returns here, so it gives no exp to that skill or to any
        // other.
        if (tryLearnResistanceSkill(target, element, damageTaken, maxHealth, cachedData)) {
            return;
        }

        // Two passes: the first uses Tier 1 rates for the best enabled skill of either tier, the
        // second uses Tier 2 rates for the Tier 2 skill only. Shared family skills join each pass
        // as getResistanceExpSkillIds decides.
        for (String skillId : getResistanceExpSkillIds(target, element, false, cachedData)) {
            awardSkillExperience(target, skillId, damageTaken, maxHealth, false, cachedData);
        }
        for (String skillId : getResistanceExpSkillIds(target, element, true, cachedData)) {
            awardSkillExperience(target, skillId, damageTaken, maxHealth, true, cachedData);
        }
    }

    /**
     * Grants proc EXP when a chance skill actually fires: Probability Super-Correction
     * takes precedence if enabled, otherwise Probability Correction.
     */
    private static void awardChanceSkillExp(Player player, PlayerSpiderData cachedData) {
        // Skipped when the level's f_46443_ flag is set; only one correction skill gets proc exp
        // per proc.
        if (player == null || player.m_9236_().f_46443_) return;
        PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);

        SkillInstance sc = data.getSkillInstance("probability_super_correction");
        if (sc != null && sc.isEnabled()) {
            ProbabilitySuperCorrectionSkill.awardProcExp(player, sc);
            return;
        }

        SkillInstance pc = data.getSkillInstance("probability_correction");
        if (pc != null && pc.isEnabled()) {
            ProbabilityCorrectionSkill.awardProcExp(player, pc);
        }
    }

    private static void trainFearResistance(Player player, float damageTaken, PlayerSpiderData data) {
        if (player == null || player.m_9236_().f_46443_ || data == null) return;
        var fearEffect = player.m_21124_(EffectRegistry.FEAR.get());
        // Fear resistance trains only while the FEAR effect is on the player.
        if (fearEffect == null) return;

        // Not learned yet: accumulate damage taken while feared until the learn threshold.
        if (!data.hasSkill("fear_resistance") && !data.hasSkill("fear_super_resistance")
            && !data.hasSkill("fear_nullification")) {
            // Progress is stored under the key fear_resistance in the player's training damage. A
            // 12-damage hit on a 100-HP player with 10 already stored makes 22, passing the 20
            // threshold.
            float progress = getResistanceTrainingDamage(player, "fear_resistance", data) + damageTaken;
            float threshold = player.m_21233_() * RESISTANCE_LEARN_THRESHOLD_RATIO;
            if (progress >= threshold) {
                clearResistanceTrainingDamage(player, "fear_resistance", data);
                // When the skill is banned nothing is learned, and the line after this block
                // writes the full progress back, so every later feared hit reaches the threshold
                // again.
                if (!SkillBanConfig.isSkillBanned("fear_resistance")) {
                    data.addSkill("fear_resistance", 1);
                    SkillInstance inst = data.getSkillInstance("fear_resistance");
                    if (inst != null) inst.setEnabled(true);
                    if (player instanceof ServerPlayer sp) {
                        Component sep = Component.m_237113_("----------------------------------------")
                            .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
                        sp.m_213846_(sep);
                        Component msg = Component.m_237113_("<Condition satisfied. Skill [")
                            .m_7220_(Component.m_237113_("Fear Resistance").m_130940_(ChatFormatting.YELLOW))
                            .m_7220_(Component.m_237113_("] has been acquired.>"))
                            .m_130940_(ChatFormatting.WHITE);
                        sp.m_213846_(msg);
                        sp.m_213846_(sep);
                        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            net.minecraft.sounds.SoundEvents.f_11871_,
                            net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
                        SpiderCapability.markDirty(sp);
                    }
                    return;
                }
            }
            setResistanceTrainingDamage(player, "fear_resistance", progress, data);
            return;
        }

        // Fear resistance tree has at least one learned form — proceed with exp + promotion.
        String activeSkill = null;
        // The highest held tier takes the exp; hasSkill finds it whether or not it is enabled.
        if (data.hasSkill("fear_nullification")) activeSkill = "fear_nullification";
        else if (data.hasSkill("fear_super_resistance")) activeSkill = "fear_super_resistance";
        else if (data.hasSkill("fear_resistance")) activeSkill = "fear_resistance";
        if (activeSkill == null) return;

        SkillInstance instance = data.getSkillInstance(activeSkill);
        if (instance == null) return;
        float maxHealth = Math.max(1f, player.m_21233_());
        // Exp is the share of max health times 20, at least 1: 30 damage on 100 max health gives
        // round(0.3 * 0.2 * 100) = 6.
        int exp = Math.max(1, Math.round((damageTaken / maxHealth) * RESISTANCE_LEARN_THRESHOLD_RATIO * 100f));
        instance.addExperience(exp, player);
        // Promotion is attempted after every award but acts only at max level with full exp.
        promoteResistanceSkillIfNeeded(player, data, activeSkill, instance);
    }

    private static void trainFearResistanceMob(AldetoMob mob, float damageTaken) {
        if (mob == null || mob.asEntity().m_9236_().f_46443_) return;
        var fearEffect = mob.asEntity().m_21124_(EffectRegistry.FEAR.get());
        if (fearEffect == null) return;

        float maxHealth = Math.max(1f, mob.asEntity().m_21233_());
        java.util.Map<String, Integer> skills = mob.getMobSkills();
        boolean hasAny = skills.containsKey("fear_resistance") || skills.containsKey("fear_super_resistance")
            || skills.containsKey("fear_nullification");

        // Mob path: same learn threshold, stored in MOB_TRAINING_DAMAGE. Learning here ignores the
        // skill ban list and sends no message.
        if (!hasAny) {
            float progress = getResistanceTrainingDamage(mob.asEntity(), "fear_resistance") + damageTaken;
            float threshold = maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO;
            if (progress >= threshold) {
                clearResistanceTrainingDamage(mob.asEntity(), "fear_resistance");
                mob.setMobSkill("fear_resistance", 1);
                return;
            }
            setResistanceTrainingDamage(mob.asEntity(), "fear_resistance", progress);
            return;
        }

        String activeSkill = null;
        if (skills.containsKey("fear_nullification")) activeSkill = "fear_nullification";
        else if (skills.containsKey("fear_super_resistance")) activeSkill = "fear_super_resistance";
        else if (skills.containsKey("fear_resistance")) activeSkill = "fear_resistance";
        if (activeSkill == null) return;

        // Same exp formula as for players; addSkillExperience handles mob level-ups and promotion.
        int exp = Math.max(1, Math.round((damageTaken / maxHealth) * RESISTANCE_LEARN_THRESHOLD_RATIO * 100f));
        addSkillExperience(mob.asEntity(), activeSkill, exp);
    }

    /** Pain Mitigation: trains from damage above 0.5% of max HP. TIER 1: 0.2 EXP per excess damage, TIER 2 (Super Mitigation): 0.08 EXP per excess damage */
    private static void trainPainMitigation(Player player, float damageTaken, float maxHealth, PlayerSpiderData data) {
        // Accepts both underscore and spaced skill ids, and prefers the Tier 2 skill when both
        // tiers are held.
        if (data == null) return;

        // Check if player has Pain Mitigation or Pain Super-Mitigation
        // Check underscore format first, then the spaced variant
        String activePainSkill = null;
        boolean isTier2 = false;

        if (data.hasSkill("pain_super_mitigation")) {
            activePainSkill = "pain_super_mitigation";
            isTier2 = true;
        } else if (data.hasSkill("pain super-mitigation")) {
            activePainSkill = "pain super-mitigation";
            isTier2 = true;
        } else if (data.hasSkill("pain_mitigation")) {
            activePainSkill = "pain_mitigation";
        } else if (data.hasSkill("pain mitigation")) {
            activePainSkill = "pain mitigation";
        }

        if (activePainSkill == null) return;

        SkillInstance instance = data.getSkillInstance(activePainSkill);
        if (instance == null) return;

        int level = instance.getLevel();
        // At max level no exp is added; a promotion attempt runs only when the stored exp already
        // meets the requirement.
        if (instance.isMaxLevel()) {
            if (instance.getExperience() >= instance.getRequiredExperience()) {
                promoteResistanceSkillIfNeeded(player, data, activePainSkill, instance);
            }
            return;
        }

        // Example: 100 max health and a 20-damage hit give a ratio of 0.2, above 0.005; qualifying
        // damage is 19.5, and at Tier 1 level 3 exp is 19.5 * 0.2 / 1.24 ≈ 3.15, rounded to 3.
        float ratio = damageTaken / maxHealth;
        float thresholdRatio = RESISTANCE_EXP_THRESHOLD_RATIO; // 0.5% HP threshold

        // Only train if damage is at or above threshold
        if (ratio < thresholdRatio) return;

        // Calculate the portion of damage that exceeds the threshold
        float thresholdDamage = maxHealth * thresholdRatio;

        // Calculate excess damage that CAN be mitigated
        // Use standard level penalties (same as normal resistance skills)
        float qualifyingDamage = Math.max(0f, damageTaken - thresholdDamage);
        if (qualifyingDamage <= 0f) return;

        // Standard EXP per damage rates with standard level penalty (like other resistance skills)
        float perDamageExp = isTier2 ? TIER2_EXP_PER_DAMAGE : TIER1_EXP_PER_DAMAGE; // 0.08f for pain_super_mitigation, 0.2f for pain_mitigation
        float levelPenalty = isTier2 ? 1f + ((level - 1) * TIER2_LEVEL_PENALTY) : 1f + ((level - 1) * TIER1_LEVEL_PENALTY);

        // Same formula as awardSkillExperience, without the Ruler of Perseverance bonus.
        float rawExp = (qualifyingDamage * perDamageExp) / levelPenalty;
        int exp = Math.max(1, Math.round(rawExp));

        instance.addExperience(exp, player);
        promoteResistanceSkillIfNeeded(player, data, activePainSkill, instance);
    }

    /**
     * Builds the ids that receive exp in one pass; the generic Status Condition and Physical
     * elements return none.
     */
    private static String[] getResistanceExpSkillIds(LivingEntity target, DamageElement element, boolean tier2, PlayerSpiderData cachedData) {
        // Generic Status Condition and Physical damage award no resistance EXP directly;
        // their family elements feed the shared skills below.
        if (element == DamageElement.STATUS_CONDITION || element == DamageElement.PHYSICAL) {
            return new String[0];
        }

        // The element's own best skill for this pass, or null when none is held and enabled.
        String highest = findHighestResistanceSkill(target, element, tier2, cachedData);
        // Status family elements also train the shared Status Condition skill of the same tier,
        // even when no specific skill is held; when both ids are equal the id appears only once.
        if (isSharedStatusFamily(element)) {
            String shared = tier2 ? DamageElement.STATUS_CONDITION.getTier2SkillId() : DamageElement.STATUS_CONDITION.getTier1SkillId();
            if (highest == null || highest.isEmpty()) {
                return shared == null || shared.isEmpty() ? new String[0] : new String[] { shared };
            }
            if (shared != null && !shared.isEmpty() && !shared.equals(highest)) {
                return new String[] { highest, shared };
            }
            return new String[] { highest };
        }
        // Physical family elements likewise train the shared Physical skill of the same tier.
        if (isSharedPhysicalFamily(element)) {
            String shared = tier2 ? DamageElement.PHYSICAL.getTier2SkillId() : DamageElement.PHYSICAL.getTier1SkillId();
            if (highest == null || highest.isEmpty()) {
                return shared == null || shared.isEmpty() ? new String[0] : new String[] { shared };
            }
            if (shared != null && !shared.isEmpty() && !shared.equals(highest)) {
                return new String[] { highest, shared };
            }
            return new String[] { highest };
        }
        // Any other element trains only its own best skill, if there is one.
        return highest == null ? new String[0] : new String[] { highest };
    }

    /**
     * The four elements whose resistances also feed the shared Status Condition line, for
     * learning, exp and reductions.
     */
    private static boolean isSharedStatusFamily(DamageElement element) {
        return element == DamageElement.POISON
            || element == DamageElement.PARALYSIS
            || element == DamageElement.PETRIFICATION
            || element == DamageElement.EXHAUSTION;
    }

    /**
     * The five elements whose resistances also feed the shared Physical line.
     */
    private static boolean isSharedPhysicalFamily(DamageElement element) {
        return element == DamageElement.DESTRUCTION
            || element == DamageElement.IMPACT
            || element == DamageElement.CUTTING
            || element == DamageElement.PIERCING
            || element == DamageElement.SHOCK;
    }

    private static void awardSkillExperience(LivingEntity target, String skillId, float damageTaken, float maxHealth, boolean tier2) {
        awardSkillExperience(target, skillId, damageTaken, maxHealth, tier2, null);
    }

    private static void awardSkillExperience(LivingEntity target, String skillId, float damageTaken, float maxHealth, boolean tier2, PlayerSpiderData cachedData) {
        if (skillId == null || skillId.isEmpty()) return;

        // Only enabled skills with a positive level gain exp, because getSkillLevel returns 0 for
        // anything else.
        int level = getSkillLevel(target, skillId, cachedData);
        if (level <= 0) return;

        float ratio = damageTaken / maxHealth;
        // Hits below 0.5% of max health give nothing, and above it only the excess counts; with
        // 1000 max health the first 5 damage of each hit is ignored.
        if (ratio < RESISTANCE_EXP_THRESHOLD_RATIO) return;

        float thresholdDamage = maxHealth * RESISTANCE_EXP_THRESHOLD_RATIO;
        float qualifyingDamage = Math.max(0f, damageTaken - thresholdDamage);
        if (qualifyingDamage <= 0f) return;

        float perDamageExp = tier2 ? TIER2_EXP_PER_DAMAGE : TIER1_EXP_PER_DAMAGE;
        float levelPenalty = tier2 ? 1f + ((level - 1) * TIER2_LEVEL_PENALTY) : 1f + ((level - 1) * TIER1_LEVEL_PENALTY);
        // Example at Tier 2 level 4: 45 qualifying damage * 0.08 = 3.6, divided by 1 + 3 * 0.18 =
        // 1.54, gives about 2.34.
        float rawExp = (qualifyingDamage * perDamageExp) / levelPenalty;

        // Ruler of Perseverance: +10% resistance skill experience
        if (target instanceof Player p) {
            PlayerSpiderData pData = cachedData != null ? cachedData : SpiderCapability.get(p);
            if (pData != null && pData.hasTitle("Ruler of Perseverance")) {
                // Applied before rounding, so 2.34 becomes 2.57 and rounds to 3.
                rawExp = rawExp * 1.10f;
            }
        }

        // At least 1 exp once the threshold is passed.
        int exp = Math.max(1, Math.round(rawExp));
        addSkillExperience(target, skillId, exp, cachedData);
    }

    /**
     * Returns true only on the hit that learns the skill, which makes handleResistanceProgression
     * skip exp for that hit.
     */
    private static boolean tryLearnResistanceSkill(LivingEntity target, DamageElement element, float damageTaken, float maxHealth, PlayerSpiderData cachedData) {
        // Unknown, generic Status Condition and generic Physical damage never teach a Tier 1 skill directly.
        if (element == DamageElement.UNKNOWN || element == DamageElement.STATUS_CONDITION
            || element == DamageElement.PHYSICAL) return false;

        // Elements without a Tier 1 id never teach anything.
        String tier1SkillId = element.getTier1SkillId();
        if (tier1SkillId == null || tier1SkillId.isEmpty()) return false; // Not a resistance damage element

        // If ANY skill (Tier 1, 2, or 3) in the family already exists, do not create a Tier 1 entry.
        // Otherwise, upgrading the skill would leave an outdated Tier 1 version alongside the new one.
        if (hasAnySkillLine(target, element, cachedData)) return false;

        // Progress is summed in the target's own store: player data, villager data or
        // MOB_TRAINING_DAMAGE. Example: with 100 max health, hits of 8, 8 and 8 store 8 and 16,
        // then reach 24, which is at least 20, and learn.
        float progress = getResistanceTrainingDamage(target, tier1SkillId, cachedData) + damageTaken;
        float threshold = maxHealth * RESISTANCE_LEARN_THRESHOLD_RATIO;
        if (progress < threshold) {
            setResistanceTrainingDamage(target, tier1SkillId, progress, cachedData);
            return false;
        }

        // The counter is cleared before learning, so a banned skill starts counting again from 0.
        clearResistanceTrainingDamage(target, tier1SkillId, cachedData);
        learnResistanceSkill(target, element, cachedData);
        return true;
    }

    private static void addSkillExperience(LivingEntity target, String skillId, int exp) {
        addSkillExperience(target, skillId, exp, null);
    }

    /**
     * Sends exp to the right store by entity kind, and every branch tries promotion after adding.
     */
    private static void addSkillExperience(LivingEntity target, String skillId, int exp, PlayerSpiderData cachedData) {
        if (exp <= 0) return;

        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data == null) return;
            // Player ids are tried as given, then with underscores as spaces.
            SkillInstance instance = getSkillInstance(data, skillId);
            if (instance == null) return;
            instance.addExperience(exp, player);
            promoteResistanceSkillIfNeeded(player, data, skillId, instance);
            return;
        }

        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> {
                SkillInstance instance = getSkillInstance(data, skillId);
                if (instance == null) return;
                // Villager instances take exp without a player argument.
                instance.addExperience(exp);
                promoteResistanceSkillIfNeeded(villager, data, skillId, instance);
            });
            return;
        }

        if (target instanceof AldetoMob km) {
            int currentLevel = km.getMobSkills().getOrDefault(skillId, 0);
            if (currentLevel <= 0) return;

            // Mob skills level through MOB_TRAINING_DAMAGE under "exp_" plus the id. Level 10 or
            // more is treated as the top: no exp is stored and promotion is attempted directly.
            if (currentLevel >= 10) {
                promoteResistanceSkillIfNeeded(target, km, skillId, null);
                return;
            }

            UUID uuid = target.m_20148_();
            String expKey = "exp_" + skillId;
            Map<String, Float> mobData = MOB_TRAINING_DAMAGE.computeIfAbsent(uuid, k -> new HashMap<>());
            // Exp adds up over hits until it meets the threshold; any surplus is dropped on
            // level-up.
            float accumulated = mobData.getOrDefault(expKey, 0f) + exp;

            // Level-based threshold from the skill definition
            com.aldeto.mod.core.skill.Skill skillDef =
                com.aldeto.mod.core.skill.SkillManager.getSkill(skillId).orElse(null);
            // Without a registered definition the threshold is 50 + 30 per level: level 2 needs
            // 110 and level 9 needs 320.
            float threshold = skillDef != null
                ? skillDef.getExpToLevelUp(currentLevel)
                : 50f + (currentLevel * 30f); // default threshold for mobs

            // A level-up writes the new level, drops the exp key and tries promotion, which acts
            // only once level 10 is reached.
            if (accumulated >= threshold) {
                km.setMobSkill(skillId, currentLevel + 1);
                mobData.remove(expKey);
                promoteResistanceSkillIfNeeded(target, km, skillId, null);
            } else {
                mobData.put(expKey, accumulated);
            }
        }
    }

    /**
     * Lookup with a spaced fallback: "pain_mitigation" also finds an instance stored as "pain
     * mitigation".
     */
    private static SkillInstance getSkillInstance(PlayerSpiderData data, String skillId) {
        if (data == null || skillId == null || skillId.isEmpty()) return null;
        SkillInstance instance = data.getSkillInstance(skillId);
        if (instance != null) return instance;
        return data.getSkillInstance(skillId.replace('_', ' '));
    }

    private static SkillInstance getSkillInstance(VillagerCapability.VillagerData data, String skillId) {
        if (data == null || skillId == null || skillId.isEmpty()) return null;
        SkillInstance instance = data.getSkill(skillId);
        if (instance != null) return instance;
        return data.getSkill(skillId.replace('_', ' '));
    }

    /**
     * Reads stored training damage under a key; entities other than the three supported kinds read
     * 0.
     */
    private static float getResistanceTrainingDamage(LivingEntity target, String key, PlayerSpiderData cachedData) {
        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            return data != null ? data.getResistanceTrainingDamage(key) : 0f;
        }
        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> data.getResistanceTrainingDamage(key)).orElse(0f);
        }
        if (target instanceof AldetoMob km) {
            Map<String, Float> mobData = MOB_TRAINING_DAMAGE.get(target.m_20148_());
            return mobData == null ? 0f : mobData.getOrDefault(key, 0f);
        }
        return 0f;
    }

    private static float getResistanceTrainingDamage(LivingEntity target, String key) {
        return getResistanceTrainingDamage(target, key, null);
    }

    private static void setResistanceTrainingDamage(LivingEntity target, String key, float amount) {
        setResistanceTrainingDamage(target, key, amount, null);
    }

    /**
     * Writes per entity kind; for AldetoMob the UUID entry is created on demand, and writes for
     * any other kind are dropped.
     */
    private static void setResistanceTrainingDamage(LivingEntity target, String key, float amount, PlayerSpiderData cachedData) {
        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) data.setResistanceTrainingDamage(key, amount);
            return;
        }
        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> data.setResistanceTrainingDamage(key, amount));
            return;
        }
        if (target instanceof AldetoMob km) {
            MOB_TRAINING_DAMAGE.computeIfAbsent(target.m_20148_(), k -> new HashMap<>()).put(key, amount);
        }
    }

    private static void clearResistanceTrainingDamage(LivingEntity target, String key) {
        clearResistanceTrainingDamage(target, key, null);
    }

    /**
     * For AldetoMob the UUID entry is removed once its last key is gone, so empty maps do not stay
     * in MOB_TRAINING_DAMAGE.
     */
    private static void clearResistanceTrainingDamage(LivingEntity target, String key, PlayerSpiderData cachedData) {
        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) data.clearResistanceTrainingDamage(key);
            return;
        }
        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> data.clearResistanceTrainingDamage(key));
            return;
        }
        if (target instanceof AldetoMob km) {
            Map<String, Float> mobData = MOB_TRAINING_DAMAGE.get(target.m_20148_());
            if (mobData != null) {
                mobData.remove(key);
                if (mobData.isEmpty()) MOB_TRAINING_DAMAGE.remove(target.m_20148_());
            }
        }
    }

    /**
     * True when any tier of the element's own line, or of its shared family line, is held. Players
     * and villagers count disabled skills too; AldetoMob counts only positive levels.
     */
    private static boolean hasAnySkillLine(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        return hasSkillEntry(target, element.getTier1SkillId(), cachedData)
            || hasSkillEntry(target, element.getTier2SkillId(), cachedData)
            || hasSkillEntry(target, element.getTier3SkillId(), cachedData)
            || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier1SkillId(), cachedData))
            || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier2SkillId(), cachedData))
            || (isSharedStatusFamily(element) && hasSkillEntry(target, DamageElement.STATUS_CONDITION.getTier3SkillId(), cachedData))
            || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier1SkillId(), cachedData))
            || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier2SkillId(), cachedData))
            || (isSharedPhysicalFamily(element) && hasSkillEntry(target, DamageElement.PHYSICAL.getTier3SkillId(), cachedData));
    }

    private static boolean hasAnySkillLine(LivingEntity target, DamageElement element) {
        return hasAnySkillLine(target, element, null);
    }

    private static boolean hasSkillEntry(LivingEntity target, String skillId) {
        return hasSkillEntry(target, skillId, null);
    }

    private static boolean hasSkillEntry(LivingEntity target, String skillId, PlayerSpiderData cachedData) {
        if (skillId == null || skillId.isEmpty()) return false;
        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            return data != null && getSkillInstance(data, skillId) != null;
        }
        if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> getSkillInstance(data, skillId) != null).orElse(false);
        }
        // For AldetoMob a skill counts as held only with a positive level from MobSkillRunner, not
        // just through a key.
        if (target instanceof AldetoMob km) {
            return getSkillLevel(target, skillId, cachedData) > 0;
        }
        return false;
    }

    /**
     * With tier2 true only the Tier 2 id is considered; with false, Tier 2 is preferred and Tier 1
     * is the fallback. A Tier 3 id is never returned.
     */
    private static String findHighestResistanceSkill(LivingEntity target, DamageElement element, boolean tier2, PlayerSpiderData cachedData) {
        String tier2Id = element.getTier2SkillId();
        String tier1 = element.getTier1SkillId();
        if (tier2) {
            if (hasSkillEnabled(target, tier2Id, cachedData)) return tier2Id;
        } else {
            if (hasSkillEnabled(target, tier2Id, cachedData)) return tier2Id;
            if (hasSkillEnabled(target, tier1, cachedData)) return tier1;
        }
        return null;
    }

    /**
     * Held, enabled and above level 0, as getSkillLevel reports it.
     */
    private static boolean hasSkillEnabled(LivingEntity target, String skillId, PlayerSpiderData cachedData) {
        return getSkillLevel(target, skillId, cachedData) > 0;
    }

    /**
     * holder picks the branch: AldetoMob, PlayerSpiderData or VillagerData. instance is read only
     * for the last two.
     */
    private static void promoteResistanceSkillIfNeeded(LivingEntity target, Object holder, String skillId, SkillInstance instance) {
        // Any id that fromSkillId maps to UNKNOWN stops here, before a next id is looked up.
        DamageElement element = DamageElement.fromSkillId(skillId);
        if (element == DamageElement.UNKNOWN) return;

        String nextSkillId = getNextResistanceSkillId(skillId, element);
        if (nextSkillId == null || nextSkillId.isEmpty()) return;

        // Mobs: rely solely on mob skill level; treat promotion as a cap-based level reset.
        if (holder instanceof AldetoMob km) {
            // Mob promotion is level-based: at level 10 or more the skill's training damage is
            // cleared, the skill removed and the next tier added at level 1.
            int mobLevel = km.getMobSkills().getOrDefault(skillId, 0);
            if (mobLevel < 10) return;

            clearResistanceTrainingDamage(target, skillId);
            km.removeMobSkill(skillId);
            km.setMobSkill(nextSkillId, 1);
            return;
        }

        if (instance == null) return;

        int requiredExp = instance.getRequiredExperience();
        // Players and villagers promote only at max level with exp at or above the requirement.
        if (!instance.isMaxLevel() || instance.getExperience() < requiredExp) return;

        // The old skill's enabled state is carried over to the new tier.
        boolean enabled = instance.isEnabled();

        if (holder instanceof PlayerSpiderData data) {
            // Clear the old skill's training damage.
            clearResistanceTrainingDamage(target, skillId);
            // Lower-tier resistance skills below the new id are removed first; the returned bonus
            // exp goes to the new skill only for ServerPlayer targets.
            int bonusExp = com.aldeto.mod.core.skill.SkillManager
                .removeLowerTierResistanceSkills(data, nextSkillId, false);
            data.removeSkill(skillId);
            data.addSkill(nextSkillId, 1);
            SkillInstance newInstance = data.getSkillInstance(nextSkillId);
            if (newInstance != null) {
                newInstance.setEnabled(enabled);
                // Carry over bonus EXP from removed lower-tier skills.
                if (bonusExp > 0 && target instanceof ServerPlayer sp) {
                    newInstance.addExperience(bonusExp, sp);
                }
            }
            // The message, sync and family consolidation follow the data change, so they see the
            // promoted state.
            sendSkillPromotionMessage(target, skillId, nextSkillId);
            syncTarget(target);
            if (target instanceof ServerPlayer sp) {
                com.aldeto.mod.core.skill.SkillManager.checkFamilyConsolidation(sp, data);
            }
            return;
        }

        // Villager promotion removes the old entry from the skill map directly and carries over
        // only the enabled flag, with no bonus exp and no message.
        if (holder instanceof VillagerCapability.VillagerData data) {
            clearResistanceTrainingDamage(target, skillId);
            data.getSkills().remove(skillId);
            data.addSkill(nextSkillId, 1);
            SkillInstance newInstance = data.getSkill(nextSkillId);
            if (newInstance != null) {
                newInstance.setEnabled(enabled);
            }
            syncTarget(target);
        }
    }

    /**
     * Re-checks resistance skill evolution for a player.
     * Call this when XP is added outside of combat
     * to ensure skill evolution is triggered.
     */
    public static void checkResistanceSkillEvolution(ServerPlayer player, PlayerSpiderData data, String skillId) {
        if (player == null || data == null || skillId == null) return;

        SkillInstance instance = data.getSkillInstance(skillId);
        if (instance == null) return;

        // Unlike the combat path, this requires canSkillEvolve before it calls
        // promoteResistanceSkillIfNeeded.
        if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience() && instance.canSkillEvolve()) {
            promoteResistanceSkillIfNeeded(player, data, skillId, instance);
        }
    }

    private static String getNextResistanceSkillId(String currentSkillId, DamageElement element) {
        if (currentSkillId == null || currentSkillId.isEmpty()) return null;
        // Pain Mitigation/Super Mitigation use special promotion paths
        String normSkill = currentSkillId.toLowerCase().replace(' ', '_').replace('-', '_');
        // normSkill is lower case with spaces and hyphens as underscores, so both spellings of
        // each pain skill match the underscore form: pain mitigation leads to
        // pain_super_mitigation and then to suffering_nullification.
        if ("pain_mitigation".equals(normSkill) || "pain mitigation".equals(normSkill)) return "pain_super_mitigation";
        if ("pain_super_mitigation".equals(normSkill) || "pain super-mitigation".equals(normSkill)) return "suffering_nullification";
        if (element == DamageElement.UNKNOWN) return null;
        // Other ids step from Tier 1 to Tier 2 to Tier 3 by exact match with the element's ids; a
        // Tier 3 id or an id that matches neither has no successor.
        if (currentSkillId.equals(element.getTier1SkillId())) return element.getTier2SkillId();
        if (currentSkillId.equals(element.getTier2SkillId())) return element.getTier3SkillId();
        return null;
    }

    private static void learnResistanceSkill(LivingEntity target, DamageElement element) {
        learnResistanceSkill(target, element, null);
    }

    private static void learnResistanceSkill(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        String skillId = element.getTier1SkillId();
        // Skip learning if skill is banned
        if (com.aldeto.mod.core.skill.SkillBanConfig.isSkillBanned(skillId)) return;
        // Adds the element's Tier 1 skill at level 1 and enables it; a null or empty id does
        // nothing.
        if (skillId == null || skillId.isEmpty()) return;

        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data == null) return;
            // The player path sends the learned message and marks the capability dirty only for a
            // ServerPlayer.
            data.addSkill(skillId, 1);
            SkillInstance instance = data.getSkillInstance(skillId);
            if (instance != null) {
                instance.setEnabled(true);
                if (player instanceof ServerPlayer sp) {
                    sendSkillLearnedMessage(sp, skillId);
                    SpiderCapability.markDirty(sp);
                }
            }
            return;
        }

        if (target instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> {
                data.addSkill(skillId, 1);
                SkillInstance instance = data.getSkill(skillId);
                if (instance != null) instance.setEnabled(true);
                // Villager attributes are resynced after the addition.
                VillagerCapability.syncAttributes(villager);
            });
            return;
        }

        if (target instanceof AldetoMob km) {
            // AldetoMob just gets the level in its mob skill map.
            km.setMobSkill(skillId, 1);
        }
    }

    /**
     * Four chat lines framed by separators; the name is SkillManager's display name in upper case.
     */
    private static void sendSkillLearnedMessage(ServerPlayer player, String skillId) {
        String skillName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(skillId).toUpperCase(java.util.Locale.ROOT);
        Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
        Component learned = Component.m_237113_("SKILL [").m_7220_(Component.m_237113_(skillName + ": LV. 1").m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("] HAS BEEN LEARNED."));
        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(learned);
        player.m_213846_(separator);
    }

    /**
     * The old level is shown as the fixed text LV. 10 and the new one as LV. 1; only ServerPlayer
     * targets receive the message.
     */
    private static void sendSkillPromotionMessage(LivingEntity target, String oldSkillId, String newSkillId) {
        if (!(target instanceof ServerPlayer player)) return;
        String oldName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(oldSkillId).toUpperCase(java.util.Locale.ROOT);
        String newName = com.aldeto.mod.core.skill.SkillManager.getDisplayName(newSkillId).toUpperCase(java.util.Locale.ROOT);
        Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
        Component change = Component.m_237113_("SKILL [").m_7220_(Component.m_237113_(oldName + ": LV. 10").m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("] HAS EVOLVED INTO ")).m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));
        player.m_213846_(separator);
        player.m_213846_(title);
        player.m_213846_(change);
        player.m_213846_(separator);
    }

    /**
     * Players are marked dirty and villagers resync attributes; other entities need no sync here.
     */
    private static void syncTarget(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            SpiderCapability.markDirty(player);
        } else if (target instanceof Villager villager) {
            VillagerCapability.syncAttributes(villager);
        }
    }

    private static float getTier1ResistanceReduction(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        float maxHealth = Math.max(0f, target.m_21233_());
        if (maxHealth <= 0f) return 0f;
        if (element == DamageElement.UNKNOWN) return 0f;
        float skillReduction = 0f;
        // Status and physical family elements use the better of the shared skill and their own
        // Tier 1 skill, not the sum.
        if (isStatusConditionTier1(element)) {
            float shared = getSkillReduction(target, maxHealth, DamageElement.STATUS_CONDITION.getTier1SkillId(), cachedData);
            String elemT1 = element.getTier1SkillId();
            if (elemT1 != null && !elemT1.isEmpty() && !elemT1.equals(DamageElement.STATUS_CONDITION.getTier1SkillId())) {
                float specific = getSkillReduction(target, maxHealth, elemT1, cachedData);
                // Example: 200 max health, a shared skill at level 2 gives 2 and a specific one at
                // level 5 gives 5, so 5 is subtracted.
                skillReduction = Math.max(shared, specific);
            } else {
                skillReduction = shared;
            }
        } else if (isPhysicalTier1(element)) {
            float shared = getSkillReduction(target, maxHealth, DamageElement.PHYSICAL.getTier1SkillId(), cachedData);
            String elemT1 = element.getTier1SkillId();
            if (elemT1 != null && !elemT1.isEmpty() && !elemT1.equals(DamageElement.PHYSICAL.getTier1SkillId())) {
                float specific = getSkillReduction(target, maxHealth, elemT1, cachedData);
                skillReduction = Math.max(shared, specific);
            } else {
                skillReduction = shared;
            }
        } else {
            String skillId = element.getTier1SkillId();
            if (skillId != null && !skillId.isEmpty()) {
                skillReduction = getSkillReduction(target, maxHealth, skillId, cachedData);
            }
        }

        // Poison Resist status effect flat damage reduction
        if (element == DamageElement.POISON) {
            // Poison Resist adds to the skill reduction, scaled by max health and the effect's
            // amplifier.
            MobEffectInstance effectInstance = target.m_21124_(EffectRegistry.POISON_RESIST.get());
            if (effectInstance != null) {
                skillReduction += com.aldeto.mod.core.logic.effect.PoisonResistEffect.getReduction(maxHealth, effectInstance.m_19564_());
            }
        }

        return skillReduction;
    }

    private static float getTier2ResistanceReduction(LivingEntity target, DamageElement element, float incomingDamage, PlayerSpiderData cachedData) {
        float maxHealth = Math.max(0f, target.m_21233_());
        // Returns 0 when the amount after stats is already 0 or less, so Tier 2 never applies to a
        // hit that stats fully absorbed.
        if (maxHealth <= 0f || incomingDamage <= 0f) return 0f;
        if (element == DamageElement.UNKNOWN) return 0f;

        // Same best-of rule as Tier 1 for family elements.
        if (isStatusConditionTier1(element)) {
            float shared = getSuperResistanceReduction(target, maxHealth, incomingDamage, DamageElement.STATUS_CONDITION.getTier2SkillId(), cachedData);
            String elemT2 = element.getTier2SkillId();
            if (elemT2 != null && !elemT2.isEmpty() && !elemT2.equals(DamageElement.STATUS_CONDITION.getTier2SkillId())) {
                float specific = getSuperResistanceReduction(target, maxHealth, incomingDamage, elemT2, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }
        if (isPhysicalTier1(element)) {
            float shared = getSuperResistanceReduction(target, maxHealth, incomingDamage, DamageElement.PHYSICAL.getTier2SkillId(), cachedData);
            String elemT2 = element.getTier2SkillId();
            if (elemT2 != null && !elemT2.isEmpty() && !elemT2.equals(DamageElement.PHYSICAL.getTier2SkillId())) {
                float specific = getSuperResistanceReduction(target, maxHealth, incomingDamage, elemT2, cachedData);
                return Math.max(shared, specific);
            }
            return shared;
        }

        String skillId = element.getTier2SkillId();
        if (skillId == null || skillId.isEmpty()) return 0f;
        return getSuperResistanceReduction(target, maxHealth, incomingDamage, skillId, cachedData);
    }

    /**
     * Checks if an element belongs to the Status Condition family.
     * Some elements (like poison or paralysis) share a single generic skill for all
     * variations, like Physical elements do.
     */
    private static boolean isStatusConditionTier1(DamageElement element) {
        // Return true if the element is a status condition OR if it's the generic redirector skill itself.
        return isSharedStatusFamily(element) || element == DamageElement.STATUS_CONDITION;
    }

    /**
     * Checks if an element belongs to the Physical family.
     */
    private static boolean isPhysicalTier1(DamageElement element) {
        return isSharedPhysicalFamily(element) || element == DamageElement.PHYSICAL;
    }

    /** Flat reduction of 0.5% of max HP per skill level. */
    private static float getSkillReduction(LivingEntity target, float maxHealth, String skillId, PlayerSpiderData cachedData) {
        // A null or empty id, or a skill that is not held and enabled, gives no reduction.
        if (skillId == null || skillId.isEmpty()) return 0f;
        int level = getSkillLevel(target, skillId, cachedData);
        if (level <= 0) return 0f;
        
        // level / 200 is 0.5% of max health per level: level 10 on 300 max health subtracts 15.
        return maxHealth * (level / 200f);
    }

    /** Flat portion and incoming-damage portion both use the same lerp. */
    private static float getSuperResistanceReduction(LivingEntity target, float maxHealth, float incomingDamage, String skillId, PlayerSpiderData cachedData) {
        int level = getSkillLevel(target, skillId, cachedData);
        if (level <= 0) return 0f;

        // Maps levels 1 to 10 onto 0 to 1; lerp clamps anything beyond.
        float levelScale = (level - 1) / 9f;
        float flatPercent = lerp(0.05f, 0.10f, levelScale);
        float incomingPercent = lerp(0.02f, 0.20f, levelScale);
        // Example: level 10, 100 max health and 50 incoming give 100 * 0.10 + 50 * 0.20 = 20.
        // Level 1 gives 5% of max health plus 2% of incoming.
        return (maxHealth * flatPercent) + (incomingDamage * incomingPercent);
    }

    /** Linear interpolation with progress clamped to [0, 1]. */
    private static float lerp(float start, float end, float progress) {
        float clamped = Math.max(0f, Math.min(1f, progress));
        return start + (end - start) * clamped;
    }

    /** Nullification: the element's Tier 3 skill, or its shared family's, negates the damage. */
    private static float getTier3NullificationReduction(LivingEntity target, DamageElement element, PlayerSpiderData cachedData) {
        if (element == DamageElement.UNKNOWN) return 0f;
        
        if (isStatusConditionTier1(element)) {
            // Any held Tier 3 skill for the element or for its family returns 99999, which leaves
            // no HP damage after the floor.
            if (getSkillLevel(target, DamageElement.STATUS_CONDITION.getTier3SkillId(), cachedData) > 0) return 99999f;
            String elemT3 = element.getTier3SkillId();
            if (elemT3 != null && !elemT3.isEmpty() && getSkillLevel(target, elemT3, cachedData) > 0) return 99999f;
            return 0f;
        }
        
        if (isPhysicalTier1(element)) {
            if (getSkillLevel(target, DamageElement.PHYSICAL.getTier3SkillId(), cachedData) > 0) return 99999f;
            String elemT3 = element.getTier3SkillId();
            if (elemT3 != null && !elemT3.isEmpty() && getSkillLevel(target, elemT3, cachedData) > 0) return 99999f;
            return 0f;
        }

        String skillId = element.getTier3SkillId();
        if (skillId == null || skillId.isEmpty()) return 0f;
        return getSkillLevel(target, skillId, cachedData) > 0 ? 99999f : 0f;
    }

    private static boolean hasSkillLevel(LivingEntity target, String skillId) {
        return getSkillLevel(target, skillId) > 0;
    }

    private static int getSkillLevel(LivingEntity target, String skillId) {
        return getSkillLevel(target, skillId, null);
    }

    /**
     * Players and villagers report levels only for enabled skills; AldetoMob levels come from
     * MobSkillRunner, clamped at 0.
     */
    private static int getSkillLevel(LivingEntity target, String skillId, PlayerSpiderData cachedData) {
        if (target == null || skillId == null || skillId.isEmpty()) return 0;

        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) {
                SkillInstance instance = getSkillInstance(data, skillId);
                return (instance != null && instance.isEnabled()) ? instance.getLevel() : 0;
            }
        } else if (target instanceof Villager villager) {
            return VillagerCapability.get(villager).map(data -> {
                SkillInstance instance = getSkillInstance(data, skillId);
                return (instance != null && instance.isEnabled()) ? instance.getLevel() : 0;
            }).orElse(0);
        } else if (target instanceof AldetoMob km) {
            int level = com.aldeto.mod.core.entity.MobSkillRunner.getSkillLevel(km, skillId);
            return level > 0 ? level : 0;
        }
        return 0;
    }

    /**
     * Counts the number of "Divine Protection" traits present on an entity's equipped items.
     */
    private static int countDivineProtectionTraits(LivingEntity entity) {
        // Counts every matching trait in every slot, so one item can add more than once.
        if (entity == null) return 0;
        int count = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_()) continue;
            if (!stack.m_41782_()) continue;
            if (!stack.m_41783_().m_128441_("AldetoWeaponData")) continue;
            CompoundTag data = stack.m_41783_().m_128469_("AldetoWeaponData");
            if (!data.m_128441_("Traits")) continue;
            ListTag traits = data.m_128437_("Traits", 8);
            for (int i = 0; i < traits.size(); i++) {
                if ("Divine Protection".equals(traits.m_128778_(i))) count++;
            }
        }
        return count;
    }

    /**
     * Applies Heresy damage to SHP. Hold Back leaves the target with at least 1 SHP.
     * The target dies when its SHP reaches 0.
     */
    private static void applySHPDamage(LivingEntity target, float amount, DamageSource source, PlayerSpiderData cachedData) {
        if (amount <= 0f) return;
        Entity attacker = source.m_7639_();
        float cappedAmount = amount;
        // Hold Back, used by a player attacker, caps damage at current SHP minus 1. Example: 10
        // SHP and 25 damage becomes 9; at 1 SHP the cap is 0, and the method returns without
        // changing anything.
        if (attacker instanceof Player attackingPlayer && HoldBackSkill.isActive(attackingPlayer)) {
            if (target instanceof Player targetPlayer) {
                PlayerSpiderData targetData = cachedData != null ? cachedData : SpiderCapability.get(targetPlayer);
                if (targetData != null) {
                    int currentSHP = targetData.getCurrentSHP();
                    if (currentSHP > 0) cappedAmount = Math.min(cappedAmount, currentSHP - 1);
                }
            } else {
                // Non-player targets read SHP from MobCapability, defaulting to 0, in which case
                // no cap applies.
                int currentSHP = MobCapability.get(target).map(MobCapability.MobData::getCurrentSHP).orElse(0);
                if (currentSHP > 0) cappedAmount = Math.min(cappedAmount, currentSHP - 1);
            }
        }

        float damageToApply = cappedAmount;
        if (damageToApply <= 0f) return;

        if (target instanceof Player player) {
            PlayerSpiderData data = cachedData != null ? cachedData : SpiderCapability.get(player);
            if (data != null) {
                int current = data.getCurrentSHP();
                // Damage is truncated to int before it is subtracted, so 9.7 removes 9 SHP, and
                // the stored value is floored at 0.
                int nextSHP = current - (int) damageToApply;
                data.setCurrentSHP(Math.max(0, nextSHP));
                // When SHP hits 0, m_6074_ is called only if the target still passes m_6084_; a
                // positive result calls m_7605_ with byte 2 instead.
                if (nextSHP <= 0 && target.m_6084_()) {
                    target.m_6074_();
                } else if (nextSHP > 0) {
                    target.m_9236_().m_7605_(target, (byte) 2);
                }
            }
        } else {
            final float finalDamage = damageToApply;
            MobCapability.get(target).ifPresent(data -> {
                int current = data.getCurrentSHP();
                int nextSHP = current - (int) finalDamage;
                data.setCurrentSHP(Math.max(0, nextSHP));
                if (nextSHP <= 0 && target.m_6084_()) {
                    target.m_6074_();
                } else if (nextSHP > 0) {
                    target.m_9236_().m_7605_(target, (byte) 2);
                }
            });
        }
    }

    /**
     * Poison dealt is recorded for players and villagers; an AldetoMob attacker is not recorded.
     */
    private static void addPoisonDamageDealt(LivingEntity attacker, float amount) {
        if (attacker instanceof Player player) {
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null) data.addPoisonDamageDealt(amount);
        } else if (attacker instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> data.addPoisonDamageDealt(amount));
        }
    }

    /** Replaces magic_power_attack with magic_power_super_attack at level 1. */
    private static void evolveMagicPowerAttack(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        String oldSkillId = "magic_power_attack";
        String newSkillId = "magic_power_super_attack";
        boolean wasEnabled = oldInstance.isEnabled();
        // Removes the old skill, switches magic power off and adds the super attack at level 1
        // with the old enabled flag.
        data.removeSkill(oldSkillId);
        data.setMagicPowerActive(false);
        data.addSkill(newSkillId, 1);
        SkillInstance newInstance = data.getSkillInstance(newSkillId);
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        PlayerEventHandler.removeSkillFromCapability((ServerPlayer) player, oldSkillId);

        String oldName = SkillManager.getDisplayName(oldSkillId).toUpperCase(Locale.ROOT);
        String newName = SkillManager.getDisplayName(newSkillId).toUpperCase(Locale.ROOT);
        Component separator = Component.m_237113_("----------------------------------------").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
        Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GREEN);
        Component change = Component.m_237113_("SKILL [").m_7220_(Component.m_237113_(oldName + ": LV. 10").m_130940_(ChatFormatting.YELLOW)).m_7220_(Component.m_237113_("] HAS EVOLVED INTO ")).m_7220_(Component.m_237113_("[" + newName + ": LV. 1]").m_130940_(ChatFormatting.GREEN));
        if (player instanceof ServerPlayer sp) {
            sp.m_213846_(separator);
            sp.m_213846_(title);
            sp.m_213846_(change);
            sp.m_213846_(separator);
            SpiderCapability.markDirty(sp);
        }
    }

    /** True if the weapon has an indestructible or eternal trait. */
    private static boolean hasDurabilityNegateTrait(ItemStack weapon) {
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return false;
        CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return false;
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return false;
        ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            // Trait names are lower-cased and matched by substring, so any trait containing
            // "indestructible" or "eternal" counts.
            String trait = traits.m_128778_(i).toLowerCase();
            if (trait.contains("indestructible") || trait.contains("eternal")) return true;
        }
        return false;
    }

    /** Durability penalty reduction from a reinforced trait (1 if present, else 0). */
    private static int hasDurabilityReduceTrait(ItemStack weapon) {
        // Returns a reduction amount rather than a boolean: 1 for any trait containing
        // "reinforced", else 0.
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return 0;
        CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return 0;
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return 0;
        ListTag traits = data.m_128437_("Traits", 8);
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i).toLowerCase();
            if (trait.contains("reinforced")) return 1;
        }
        return 0;
    }

    /** Awards dodge EXP to the highest enabled speed skill: Skanda, then Acceleration, then Running. */
    private static void awardSkandaDodgeExp(Player player, float vicSpeed, float atkSpeed) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        // Only the first enabled skill in the order Skanda, Acceleration, Running gets exp, and
        // each award is at least 1.
        SkillInstance skanda = data.getSkillInstance("skanda");
        if (skanda != null && skanda.isEnabled()) {
            float exp = SkandaSkill.calculateDodgeExp(atkSpeed, vicSpeed, skanda.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            skanda.addExperience(expGain, player);
            return;
        }

        SkillInstance accel = data.getSkillInstance("acceleration");
        if (accel != null && accel.isEnabled()) {
            float exp = AccelerationSkill.calculateDodgeExp(atkSpeed, vicSpeed, accel.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            accel.addExperience(expGain, player);
            return;
        }

        SkillInstance running = data.getSkillInstance("running");
        if (running != null && running.isEnabled()) {
            float exp = RunningSkill.calculateDodgeExp(atkSpeed, vicSpeed, running.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            running.addExperience(expGain, player);
        }
    }

    /**
     * Evasion exp does not depend on the Skanda chain and is awarded alongside it.
     */
    private static void awardEvasionDodgeExp(Player player, float atkSpeed, float vicSpeed) {
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return;

        SkillInstance evasion = data.getSkillInstance("evasion");
        if (evasion != null && evasion.isEnabled()) {
            float exp = EvasionSkill.calculateDodgeExp(atkSpeed, vicSpeed, evasion.getLevel());
            int expGain = Math.max(1, Math.round(exp));
            evasion.addExperience(expGain, player);
        }
    }

    /** Reads "{Element} Attribute" weapon traits; picks one at random when several are present. */
    public static DamageElement getWeaponDamageTypeTrait(ItemStack weapon) {
        if (weapon == null || weapon.m_41619_() || !weapon.m_41782_()) return null;
        CompoundTag tag = weapon.m_41783_();
        if (!tag.m_128441_("AldetoWeaponData")) return null;
        CompoundTag data = tag.m_128469_("AldetoWeaponData");
        if (!data.m_128441_("Traits")) return null;
        ListTag traits = data.m_128437_("Traits", 8);

        List<DamageElement> candidates = new ArrayList<>();
        for (int i = 0; i < traits.size(); i++) {
            String trait = traits.m_128778_(i);
            // Only traits ending exactly in " Attribute" count, so "Attack Addition" traits are
            // never candidates here.
            if (trait.endsWith(" Attribute")) {
                // Example: "Ice Attribute" becomes ICE; names that are not DamageElement constants
                // are dropped.
                String elementName = trait.substring(0, trait.length() - " Attribute".length()).toUpperCase(Locale.ROOT);
                try {
                    candidates.add(DamageElement.valueOf(elementName));
                } catch (IllegalArgumentException e) { }
            }
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);

        // With several candidates the seed mixes the hover name with System.nanoTime, so the
        // choice can change from one hit to the next.
        Random rand = new Random(Objects.hash(weapon.m_41611_().getString(), System.nanoTime()));
        return candidates.get(rand.nextInt(candidates.size()));
    }

    /** Weapon attack of the held item, with diminishing returns against the wielder's attack stat. */
    public static int getWeaponAttack(LivingEntity entity) {
        if (entity == null) return 0;
        // Held-item weapon attack scaled by diminishing returns against the entity's attack stat,
        // computed as in the self growth rewrite in onLivingHurt.
        float playerAttack = getAttackStat(entity, null);
        ItemStack weapon = entity.m_21205_();
        if (weapon.m_41619_()) return 0;

        double value = computeAttributeSum(weapon, EquipmentSlot.MAINHAND, Attributes.f_22281_);
        // Weapon base is in tenths, like the hurt handler's originalWeaponStat.
        int weaponBase = (int) (value * 10.0);
        int scaledWeaponBase = (int) DiminishingReturns.calculateWeaponDiminishing(weaponBase, playerAttack);
        int selfGrowthBase = getSelfGrowthBonusRaw(weapon);
        int scaledSelfGrowth = (int) DiminishingReturns.calculateWeaponDiminishing(selfGrowthBase, playerAttack);
        int result = scaledWeaponBase + scaledSelfGrowth;
        // The cap applies after the scaled weapon base and the scaled self growth are added
        // together.
        return Math.min(result, 99999);
    }

    /** Raw weapon attack of an item (weapon + self growth, no diminishing returns). */
    public static int getWeaponAttack(ItemStack stack) {
        // Uses no entity and no diminishing returns; the sum is capped at 99999.
        if (stack.m_41619_()) return 0;
        double value = computeAttributeSum(stack, EquipmentSlot.MAINHAND, Attributes.f_22281_);
        int weaponBase = (int) (value * 10.0);
        int selfGrowthBase = getSelfGrowthBonusRaw(stack);
        return Math.min(weaponBase + selfGrowthBase, 99999);
    }
}
