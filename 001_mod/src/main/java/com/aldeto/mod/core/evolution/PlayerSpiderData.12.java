package com.aldeto.mod.core.evolution;
import com.aldeto.mod.core.events.KumoEvolutionEvent;
import com.aldeto.mod.core.events.KumoPreEvolutionEvent;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.skill.SkillInstance;

import net.minecraft.ChatFormatting;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Holds one player's evolution state and stats. startEvolution begins a change and
 * finalizeEvolution applies it, either at once in creative or later for other players.
 */
public class PlayerSpiderData implements SpiderEvolver {

    // === ФИЗИОЛОГИЧЕСКИЕ ПРОГРЕССИИ ===
    private Evolution currentEvolution = HumanEvolution.HUMAN;
    /**
     * Stays null until the first non-class evolution starts. Class switches never set it.
     */
    private Evolution previousEvolution = null;

    private int level = 1;
    private int experience = 0;

    private final java.util.Map<String, com.aldeto.mod.core.skill.SkillInstance> skills = new java.util.HashMap<>();

    /**
     * Накопленный урон по типу резистенции — сбрасывается при эволюции.
     */
    private final java.util.Map<String, Float> resistanceTrainingDamage = new java.util.HashMap<>();

    private final net.minecraft.world.entity.player.Player player;

    private int currentSPYellow;
    private int currentSPRed;
    private int currentMP;

    private int maxSPYellow = 10;
    private int maxSPRed = 10;
    private int maxHP = 10;
    private int maxMP = 10;
    private int attack = 10;
    private int defense = 10;
    private int magic = 10;
    private int resistance = 10;
    private int speed = 10;
    /**
     * True from startEvolution until finalizeEvolution completes. finalizeEvolution does nothing
     * while this is false.
     */
    private boolean isEvolving = false;
    private float rottedHP = 0.0F;
    private float spaceRottedHP = 0.0F;
    /**
     * Surplus pools. finalizeEvolution spends them before it takes anything from current MP or red
     * SP.
     */
    private int excessMP = 0;
    private int excessSPRed = 0;
    /**
     * An empty string means no class has been chosen yet. startEvolution uses that to tell a first
     * choice from a class change.
     */
    private String className = "";
    private boolean ogreMagicCapable = false;
    private MobEffectInstance cachedBlindness;
    private MobEffectInstance cachedSlowness;
    private MobEffectInstance cachedWeakness;

    public void startEvolution(Evolution target) {
        // A target that fails canEvolveTo is dropped silently, and no event is posted.
        if (!canEvolveTo(target)) return;

        String oldEvoId = currentEvolution != null ? currentEvolution.getId() : "";

        // --- KumoPreEvolutionEvent: можно отменить ---
        var preEvent = new KumoPreEvolutionEvent(player, oldEvoId, target.getId());
        // If a listener cancels the pre-event, the method returns before any state changes, the
        // class switch included.
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(preEvent)) return;

        // === ОСОБАЯ ЛОГИКА ДЛЯ КЛАССОВ (Моментальное переключение) ===
        if (target instanceof HumanEvolution he && he.isClass()) {
            String oldClassName = this.className;
            // A class switch only replaces className. Level, experience, stats and
            // previousEvolution are left as they are.
            this.className = target.getId();
            
            // Отправка уведомления о смене класса
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                net.minecraft.network.chat.MutableComponent separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);
                
                if (oldClassName.isEmpty()) {
                    // Первый выбор
                    net.minecraft.network.chat.MutableComponent classMsg = net.minecraft.network.chat.Component.m_237113_("You have chosen the ")
                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(target.getName())
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" class!")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    // Any class not listed gets an empty focus text, but the gray line is still
                    // sent.
                    String focusText = switch (he) {
                        case HUMAN_FIGHTER -> "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> "Growth focus: HP, Defense, Resistance";
                        default -> "";
                    };
                    net.minecraft.network.chat.MutableComponent focusMsg = net.minecraft.network.chat.Component.m_237113_(focusText).m_130940_(net.minecraft.ChatFormatting.GRAY);
                    
                    serverPlayer.m_213846_(separator);
                    serverPlayer.m_213846_(classMsg);
                    serverPlayer.m_213846_(focusMsg);
                    serverPlayer.m_213846_(separator);
                } else {
                    // Смена класса
                    String oldName = HumanEvolution.fromId(oldClassName) != null 
                            ? HumanEvolution.fromId(oldClassName).getName() 
                            : oldClassName;
                    net.minecraft.network.chat.MutableComponent switchMsg = net.minecraft.network.chat.Component.m_237113_("Changed class from ")
                            .m_130940_(net.minecraft.ChatFormatting.WHITE)
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(oldName)
                                    .m_130940_(net.minecraft.ChatFormatting.RED))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" to ")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(target.getName())
                                    .m_130940_(net.minecraft.ChatFormatting.YELLOW))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_("!")
                                    .m_130940_(net.minecraft.ChatFormatting.WHITE));
                    
                    String focusText = switch (he) {
                        case HUMAN_FIGHTER -> "Growth focus: Attack, HP";
                        case HUMAN_RANGER -> "Growth focus: Attack, Speed";
                        case HUMAN_MAGE -> "Growth focus: MP, Magic";
                        case HUMAN_TANKER -> "Growth focus: HP, Defense, Resistance";
                        default -> "";
                    };
                    net.minecraft.network.chat.MutableComponent focusMsg = net.minecraft.network.chat.Component.m_237113_(focusText).m_130940_(net.minecraft.ChatFormatting.GRAY);
                    
                    serverPlayer.m_213846_(separator);
                    serverPlayer.m_213846_(switchMsg);
                    serverPlayer.m_213846_(focusMsg);
                    serverPlayer.m_213846_(separator);
                }
                SpiderCapability.sync(serverPlayer);
            }
            // Returns without setting isEvolving, so finalizeEvolution will never pick up a class
            // target started here.
            return; // Для классов эволюцию не запускаем
        }

        // Сохраняем прежнюю форму
        previousEvolution = currentEvolution;

        isEvolving = true;
        setTargetEvolutionId(target.getId());
        // 1..2 минуты (1200 тиков + random(0..1200))
        setEvolutionTimer(1200 + player.m_217043_().m_188503_(1201));

        boolean isCreative = player.m_7500_();
        // Creative players get no sleep effects, and their evolution finishes right away at the
        // end of this method.
        if (!isCreative) {
            applyEvolutionSleepEffects();
        }

        // Individual evolution message — sent to the evolving player
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            // Берем имя ПРЕЖДЕ текущей формы (ИНДИВИДУАЛЬНОСТЬ)
            if (previousEvolution != null) {
                String oldName = previousEvolution.getName().toUpperCase();
                String newName = target.getName().toUpperCase();

                net.minecraft.network.chat.Component separator = net.minecraft.network.chat.Component.m_237113_("----------------------------------------")
                        .m_130944_(net.minecraft.ChatFormatting.DARK_GRAY, net.minecraft.ChatFormatting.STRIKETHROUGH);

                net.minecraft.network.chat.Component change = net.minecraft.network.chat.Component.m_237113_("INDIVIDUAL [").m_130940_(ChatFormatting.WHITE)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_(oldName).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("] EVOLVES INTO ")).m_130940_(ChatFormatting.WHITE)
                        .m_7220_(net.minecraft.network.chat.Component.m_237113_("[" + newName + "]").m_130940_(ChatFormatting.GREEN));

                serverPlayer.m_213846_(separator);
                serverPlayer.m_213846_(change);
                serverPlayer.m_213846_(separator);
            }

            // Sent whenever the player is a ServerPlayer, even when there is no previous form to
            // announce.
            SpiderCapability.sync(serverPlayer); // Принудительное обновление после мутации
        }

        if (isCreative) {
            finalizeEvolution();
        }
    }

    /**
     * Накладывает эффекты сна эволюции (слепота, полная медлительность и слабость).
     * Не накладывается, если у игрока есть навык "status_condition_nullification" или "exhaustion_nullification".
     */
    private void applyEvolutionSleepEffects() {
        if (player == null) return;

        // Если есть нужные навыки - не накладываем эффект СОН
        boolean hasNullification = hasSkill("exhaustion_nullification") || hasSkill("status_condition_nullification");
        if (hasNullification) return;

        // Используем закэшированные экземпляры как шаблоны
        if (cachedBlindness == null) {
            // Слепота (на 5 секунд)
            cachedBlindness = new MobEffectInstance(MobEffects.f_19610_, 100, 0, false, false);
            cachedBlindness.setCurativeItems(java.util.Collections.emptyList()); // Запрет на молоко

            // Полная медлительность (255 уровень)
            cachedSlowness = new MobEffectInstance(MobEffects.f_19597_, 40, 255, false, false);
            cachedSlowness.setCurativeItems(java.util.Collections.emptyList());

            // Слабость (не позволяет бить)
            cachedWeakness = new MobEffectInstance(MobEffects.f_19613_, 40, 255, false, false);
            cachedWeakness.setCurativeItems(java.util.Collections.emptyList());
        }

        // Копии, чтобы тики эффекта не расходовали длительность шаблона
        player.m_7292_(new MobEffectInstance(cachedBlindness));
        player.m_7292_(new MobEffectInstance(cachedSlowness));
        player.m_7292_(new MobEffectInstance(cachedWeakness));
    }

    private void finalizeEvolution() {
        // Needs both an active evolution and a non-empty target id. Otherwise the call is a no-op.
        if (isEvolving && !getTargetEvolutionId().isEmpty()) {
            Evolution target = Evolution.fromId(getTargetEvolutionId());
            // An id that no longer resolves ends the evolving state without changing form or
            // stats.
            if (target == null) {
                this.isEvolving = false;
                return;
            }

            // Read before currentEvolution is overwritten, so the post-evolution event carries the
            // old id.
            String oldEvoId = currentEvolution != null ? currentEvolution.getId() : "";

            // Если это класс и мы случайно попали сюда (хотя не должны), 
            // просто завершаем без мутации
            if (target instanceof HumanEvolution he && he.isClass()) {
                this.isEvolving = false;
                setEvolutionTimer(0);
                setTargetEvolutionId("");
                return;
            }

            this.currentEvolution = target;
            
            if (player != null) {
                setPDataString("KumoRace", target.getRaceId());
                setPDataString("KumoEvolution", target.getId());
            }
            
            // HumanEvolution classes have already returned above, so only other evolution types
            // can set className here.
            if (target.isClass()) {
                this.className = target.getId();
            }
            // Every completed evolution restarts progression at level 1 with zero experience.
            this.level = 1;
            this.experience = 0;
            this.resistanceTrainingDamage.clear(); // сброс накопленного урона при смене расы
            this.isEvolving = false;
            setEvolutionTimer(0);
            setTargetEvolutionId("");
            this.rottedHP = 0.0f; this.spaceRottedHP = 0.0f; this.setRotTimer(0);

            // При эволюции в этих драконов теряются навык вирма и титул Wyrm
            if (target instanceof EarthDragonEvolution ag && ag == EarthDragonEvolution.EARTH_DRAGON_ARABA) {
                removeSkill("earth_wyrm");
                removeTitle("Wyrm");
            }
            if (target instanceof FireDragonEvolution rd && rd == FireDragonEvolution.FIRE_DRAGON_REND) {
                removeSkill("fire_wyrm");
                removeTitle("Wyrm");
            }
            if (target instanceof LightDragonEvolution bk && bk == LightDragonEvolution.LIGHT_DRAGON_BYAKU) {
                removeSkill("light_wyrm");
                removeTitle("Wyrm");
            }

            // Случайное определение ogreMagicCapable при первой эволюции до ogre
            if (target instanceof GoblinEvolution gev) {
                boolean isOgreLine = gev == GoblinEvolution.OGRE || gev == GoblinEvolution.OGRE_SHAMAN
                    || gev == GoblinEvolution.HIGH_OGRE || gev == GoblinEvolution.OGRE_GENERAL
                    || gev == GoblinEvolution.OGRE_KING || gev == GoblinEvolution.ONI;
                // A true result is kept for good. A false result is rolled again on each later
                // evolution into the ogre line.
                if (isOgreLine && !ogreMagicCapable) {
                    // Если класс goblin_shaman - гарантированно 100% магический,
                    // иначе 30% шанс
                    if ("goblin_shaman".equals(className)) {
                        ogreMagicCapable = true;
                    } else {
                        net.minecraft.util.RandomSource rand = player != null ? player.m_217043_() : net.minecraft.util.RandomSource.m_216327_();
                        ogreMagicCapable = rand.m_188501_() < 0.30f;
                    }
                }
            }

            // Прирост при эволюции (через RaceGrowth)
            RaceGrowth.StatDelta evoBonus = RaceGrowth.getDelta1(target, this.className, this.ogreMagicCapable);
            this.maxHP += evoBonus.hp(); this.maxMP += evoBonus.mp();
            this.maxSPYellow += evoBonus.spY(); this.maxSPRed += evoBonus.spR();
            this.attack += evoBonus.atk(); this.defense += evoBonus.def();
            this.magic += evoBonus.mag();
            this.resistance += evoBonus.res(); this.speed += evoBonus.spd();
            applySpeedGrowthCorrection(); applyMagicCapacityGrowthCorrection();
            applyLifeGrowthCorrection(); applySpGrowthCorrection(); applySpRedGrowthCorrection();
            applyAttackGrowthCorrection(); applyDefenseGrowthCorrection(); applyMagicGrowthCorrection();

            // The pools are filled only after the corrections, so they start full at the corrected
            // maximums.
            this.currentSPYellow = this.maxSPYellow;
            this.currentSPRed = this.maxSPRed;
            this.currentMP = this.maxMP;
            
            // Вычитаем накопленное излишнее восстановление (только для игроков, не криатив)
            if (player != null && !player.m_7500_()) {
                net.minecraft.util.RandomSource rand = player.m_217043_();
                // These locals read the corrected maximums through the getters and hide the fields
                // of the same names.
                int maxMP = getMaxMP();
                int maxSPRed = getMaxSPRed();
                
                // Случайно вычитаем 1-100% от максимального значения
                int mpPercent = 1 + rand.m_188503_(100); // 1-100%
                int spPercent = 1 + rand.m_188503_(100); // 1-100%
                
                // This is ceiling division with a floor of 1. For example, maxMP 37 at 10% gives
                // (370 + 99) / 100 = 4, and a maxMP of 0 still costs 1.
                int mpToConsume = Math.max(1, (maxMP * mpPercent + 99) / 100); // ceil division
                int spToConsume = Math.max(1, (maxSPRed * spPercent + 99) / 100); // ceil division
                
                // Вычитаем сначала накопленный избыток, потом из текущих значений
                int mpFromExcess = Math.min(excessMP, mpToConsume);
                int spFromExcess = Math.min(excessSPRed, spToConsume);
                
                int mpRemaining = mpToConsume - mpFromExcess;
                int spRemaining = spToConsume - spFromExcess;
                
                excessMP -= mpFromExcess;
                excessSPRed -= spFromExcess;
                
                if (mpRemaining > 0) {
                    // The deduction never takes a pool below 1.
                    this.setMP(Math.max(1, getMP() - mpRemaining));
                }
                if (spRemaining > 0) {
                    this.setSPRed(Math.max(1, getSPRed() - spRemaining));
                }
            }

            if (player != null) {
                player.m_6210_();
                // Runs for every non-null player, so the body parts always match the new form.
                com.aldeto.mod.core.evolution.PlayerMultipartHandler.refreshParts(player, target);

                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    // Звук эволюции
                    serverPlayer.m_9236_().m_6263_(null, serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_(), net.minecraft.sounds.SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);

                    serverPlayer.m_213846_(net.minecraft.network.chat.Component.m_237113_("Evolution complete!").m_130940_(ChatFormatting.GREEN));

                    // Награда при эволюции: случайный опыт мастерства всем навыкам
                    for (SkillInstance skill : this.skills.values()) {
                        int req = skill.getRequiredExperience();
                        if (req > 0) {
                            // The bound of req + 1 gives a roll from 0 to req inclusive. A skill
                            // can gain nothing or a full requirement's worth. Skills reporting no
                            // positive requirement are skipped.
                            int rngExp = player.m_217043_().m_188503_(req + 1);
                            skill.addExperience(rngExp, player);
                        }
                    }

                    // Даём очки за саму эволюцию
                    this.addSkillPoints(target.getEvolutionBonusPoints());

                    // Выдаём бонусы эволюции
                    grantEvolutionBonuses(target);
                    
                    SpiderCapability.sync(serverPlayer);
                }

                // Заполняем шкалы (при эволюции всё хил)
                player.m_21153_(getMaxHP());
                // Uses red SP as it stands after the deduction, not its maximum.
                player.m_36324_().m_38705_(getSPRed());

                // Снимаем эффекты сна эволюции
                player.m_21195_(MobEffects.f_19610_);
                player.m_21195_(MobEffects.f_19597_);
                player.m_21195_(MobEffects.f_19613_);

                // --- KumoEvolutionEvent: уведомляет моды после успешной эволюции ---
                var evoEvent = new KumoEvolutionEvent(player, oldEvoId, target.getId());
                // Posted last, once all state is final. The result is ignored, so listeners cannot
                // undo the evolution.
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(evoEvent);
            }
        }
    }

}
