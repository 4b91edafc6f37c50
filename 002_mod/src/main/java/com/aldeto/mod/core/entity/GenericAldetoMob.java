/*
 * Defines a tamable, GeckoLib-animated mob that carries its own raw stats, MP and SP pools, skills
 * with cooldowns, titles, trust and contract flags, and an evolution that decides its size, flight
 * and level cap. Level, experience, evolution id and an attack-animation flag live in synced
 * entity data so the client can read them, while the rest sits in plain fields that the save and
 * load overrides write to and read from NBT. fromExisting builds one of these from any AldetoMob,
 * copying its stats, pose and effects and moving unique skill and title ownership to the new UUID.
 * Each server tick counts down cooldowns, runs regeneration, expires the attack flag, charges
 * magic warfare and respawns a body chain for segmented heads. Attack animations are resolved from
 * static tables that every instance shares.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterHead;
import com.aldeto.mod.core.entity.skillai.GenericMasterSkillGoal;
import com.aldeto.mod.core.entity.skillai.MobBehaviorGoal;
import com.aldeto.mod.core.entity.skillai.MultipartConfig;
import com.aldeto.mod.core.evolution.BoundBoxRegistry;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.RaceGrowth;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;
import com.aldeto.mod.core.logic.MagicTraceManager;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.UniqueSkillOwnershipData;
import com.aldeto.mod.core.skill.impl.leadership.LeadershipManager;
import com.aldeto.mod.core.title.TitleDefinition;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.core.title.UniqueTitleOwnershipData;
import com.aldeto.mod.data.MobRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A tameable GeckoLib mob that keeps stats, skills, titles, evolution and multipart links per
 * instance. fromExisting converts any AldetoMob into this form.
 */
public class GenericAldetoMob extends TamableAnimal implements GeoEntity, AldetoMob {

    /**
     * Four synced keys registered against this class; their starting values are set in the define
     * override below, and a change to the level or evolution key triggers a size refresh on the
     * side that receives it.
     */
    private static final EntityDataAccessor<Integer> DATA_LEVEL = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    /**
     * Used as a flag rather than an index: triggerAttackAnimation and setAttackAnimationDuration
     * write 1, the server tick writes 0 when the countdown runs out, and attackPredicate plays the
     * attack controller only while it is above 0.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIMATION = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);
    /**
     * Preferred over the evolutionId field by getMobEvolutionId whenever it holds a non-empty
     * string, which lets the client see the evolution without the field being set there.
     */
    private static final EntityDataAccessor<String> DATA_EVOLUTION_ID = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135030_);
    /**
     * Mirrors the experience field; every method here that writes experience also writes this key,
     * because getMobExperience reads only the synced value.
     */
    private static final EntityDataAccessor<Integer> DATA_EXPERIENCE = SynchedEntityData.m_135353_(GenericAldetoMob.class, EntityDataSerializers.f_135028_);

    /**
     * One animation cache per mob instance, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Looping movement clips; movementPredicate picks exactly one of these six each time it runs.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("misc.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("move.walk");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("move.swim");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("move.sit");
    /** フライトモードの移動アニメーション */
    private static final RawAnimation FLIGHT = RawAnimation.begin().thenLoop("move.flight");
    /** フライトモードの停止中アニメーション */
    private static final RawAnimation FLIGHT_IDLE = RawAnimation.begin().thenLoop("flight.idle");
    private static final int ANIM_IDLE = 0;

    /**
     * Server-side countdown in ticks for the current attack animation; the tick only decrements it
     * while it is above 0 and clears DATA_ANIMATION on the step that reaches 0.
     */
    private int attackAnimationTicks = 0;
    /**
     * Fallback length in ticks, used by triggerAttackAnimation when no table entry matches the
     * skill.
     */
    private static final int ATTACK_ANIMATION_DURATION = 20;

    /**
     * 現在再生中の攻撃アニメーション。
     * triggerAttackAnimation() でスキル実行時に設定し、
     * attackPredicate() で controller.setAnimation() に渡して即座に切り替える。
     */
    private RawAnimation currentAttackAnimation =
            RawAnimation.begin().thenPlay("attack.swing");

    // -----------------------------------------------------------------------
    // 汎用アニメーション解決テーブル
    //
    // triggerAttackAnimation() はモブ固有コードを持たない。
    // ここに登録されたスキルID & パターンからアニメーション名と持続時間を動的に解決する。
    // 新モブ追加時はこの登録テーブルにエントリを追加するだけでよい。
    // -----------------------------------------------------------------------

    private static class AnimationEntry {
        /**
         * Prebuilt clip plus its length in ticks, as returned by resolveAnimation.
         */
        final RawAnimation animation;
        final int duration;
        AnimationEntry(RawAnimation animation, int duration) {
            this.animation = animation;
            this.duration = duration;
        }
    }

    /**
     * Exact lookups keyed by skill id and mode, for example "earth_dragon:2"; static, so
     * registrations made by any caller affect every mob of this class.
     */
    private static final Map<String, AnimationEntry> ANIMATION_EXACT = new HashMap<>();
    /**
     * Ordered keyword list scanned after an exact miss; the first keyword contained in the skill
     * id wins, so insertion order decides ties.
     */
    private static final List<PatternEntry> ANIMATION_PATTERNS = new ArrayList<>();

    /**
     * Holds the clip name instead of a built clip, so each pattern match builds a fresh
     * RawAnimation.
     */
    private static class PatternEntry {
        final String keyword;
        final String animName;
        final int duration;
        PatternEntry(String keyword, String animName, int duration) {
            this.keyword = keyword;
            this.animName = animName;
            this.duration = duration;
        }
    }

    /**
     * Joins id and mode with a colon, so ("fire_wyrm", 1) becomes "fire_wyrm:1" and the same skill
     * in another mode needs its own entry.
     */
    private static String animKey(String skillId, int modeIndex) {
        return skillId + ":" + modeIndex;
    }

    /**
     * A second call with the same skill id and mode replaces the earlier entry, since the map
     * keeps one value per key.
     */
    public static void registerAnimation(String skillId, int modeIndex, String animName, int duration) {
        ANIMATION_EXACT.put(animKey(skillId, modeIndex),
                new AnimationEntry(RawAnimation.begin().thenPlay(animName), duration));
    }

    /**
     * スキルIDのパターンマッチでアニメーションを登録する。
     * contains() で判定するため、より具体的なパターンほど先に登録すること。
     */
    public static void registerPattern(String keyword, String animName, int duration) {
        // Appended to the end, so it is checked only after every pattern registered before it.
        ANIMATION_PATTERNS.add(new PatternEntry(keyword, animName, duration));
    }

    /**
     * Exact entry first, then patterns in order, else null. Traces: ("earth_dragon", 2) hits the
     * exact table, giving attack.roar for 40 ticks; ("earth_dragon", 1) misses, contains none of
     * "magic", "roar" or "leap", and returns null; "dark_magic_roar" matches "magic" first and
     * gets attack.magic for 30 ticks. The skill id must be non-null once the exact lookup misses,
     * because contains is called on it.
     */
    private static AnimationEntry resolveAnimation(String skillId, int modeIndex) {
        AnimationEntry exact = ANIMATION_EXACT.get(animKey(skillId, modeIndex));
        if (exact != null) return exact;
        for (PatternEntry pe : ANIMATION_PATTERNS) {
            if (skillId.contains(pe.keyword)) {
                return new AnimationEntry(RawAnimation.begin().thenPlay(pe.animName), pe.duration);
            }
        }
        return null;
    }

    static {
        // Runs once when the class loads, so these defaults exist before any instance can trigger
        // an animation.
        registerAnimation("poison_synthesis", 1, "attack.shoot", 15);
        registerAnimation("earth_dragon", 2, "attack.roar", 40);
        registerAnimation("fire_wyrm", 1, "attack.fireball", 20);
        registerPattern("magic", "attack.magic", 30);
        registerPattern("roar", "attack.roar", 40);
        registerPattern("leap", "move.leap", 15);
    }

    // =======================================================================
    // 個体ステータス
    // =======================================================================

    // --- 本mob個別のRaw値（個体ごとの固有値。レベルアップで成長する） ---

    private int rawHP = 26;
    /**
     * These defaults (26 for the pools, 8 for combat stats) survive a load only when the tag lacks
     * RawHP, because the load override reads the raw values as one group keyed on that entry.
     */
    private int rawMP = 26;
    private int rawSPYellow = 26;
    private int rawSPRed = 26;
    private int rawAttack = 8;
    private int rawDefense = 8;
    private int rawMagic = 8;
    private int rawResistance = 8;
    private int rawSpeed = 8;

    // --- 現在値（戦闘で消費される。0〜最大で変動） ---

    private int currentMP;
    /**
     * Current pools, kept between 0 and the matching getStat value by every setter; the consume
     * methods lower them and the load override restores them after the raw values.
     */
    private int currentSPYellow;
    private int currentSPRed;

    /** 累積経験値 */
    private int experience = 0;

    /** 習得済みスキル: スキルID → レベル */
    private final Map<String, Integer> mobSkills = new HashMap<>();
    /** スキルクールダウン: スキルID → 残りティック */
    private final Map<String, Integer> skillCooldowns = new HashMap<>();
    /** 称号 */
    private final Set<String> mobTitles = new HashSet<>();
    /** MP自然回復の端数アキュムレーター */
    private float mpRegenAccum = 0;
    /** 最後の戦闘/スキル使用からの経過ティック（SP回復制御用） */
    private int ticksSinceLastAction = 0;
    /** 未使用スキルポイント */
    private int mobSkillPoints = 0;

    /**
     * 進化ID。SynchedEntityDataの値が空のときにgetMobEvolutionId()が返す。
     */
    private String evolutionId = "";

    /**
     * 種族ID。
     */
    private String raceId = "";

    /**
     * 多節個体ベースmob用のセグメント数。
     * 0より大きい場合、Head個体として複数のBody個体を連結する。
     */
    private int segmentCount = 0;

    /**
     * UUID of the first body segment, written by spawnBodySegments; cascadeHurtAnimation starts
     * its walk down the chain from here and does nothing while it is null.
     */
    @Nullable
    private UUID multipartChildUUID = null;
    @Nullable
    private UUID multipartHeadUUID = null;

    /** 魔法戦闘モードのアクティブフラグ */
    private boolean magicWarfareActive = false;

    /** 光・闇属性 */
    private boolean lightAttribute = false;
    /**
     * Light and dark are independent booleans, so both may be true at once; each is saved and
     * loaded under its own key.
     */
    private boolean darkAttribute = false;

    /** 信頼度 (0-100) */
    private int trustedValue = 0;

    /** 強制契約フラグ */
    private boolean forcedContract = false;

    /** 反逆可能フラグ */
    private boolean canRebel = false;

    /**
     * Compared with the evolutionId field, not the synced value, so the answer reflects what
     * setEvolutionId or the load override last wrote on this side.
     */
    private static final Set<String> BEE_EVOLUTIONS = Set.of("finjicote", "high_finjicote");

    /**
     * All per-mob state starts from the field initialisers; synced values start from the define
     * override.
     */
    public GenericAldetoMob(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * 既存アドオンmob (AldetoMob) から GenericAldetoMob を生成する。
     * 既存mobのデータは継承される。
     */
    public static GenericAldetoMob fromExisting(AldetoMob source, @Nullable Player owner, Level level) {
        // Builds the mob from the registered type; it is positioned but not yet added to any
        // level.
        LivingEntity sourceEntity = source.asEntity();
        // The registered type must produce a GenericAldetoMob, otherwise this cast throws
        // ClassCastException.
        GenericAldetoMob mob = (GenericAldetoMob) MobRegistry.GENERIC_ALDETO_MOB.get().m_20615_(level);

        // 位置をコピー（既存mobの位置に生成）
        mob.m_6034_(sourceEntity.m_20185_(), sourceEntity.m_20186_(), sourceEntity.m_20189_());

        // 既存mobのデータプロパティをコピー（setterメソッド経由）
        mob.setEvolutionId(source.getMobEvolutionId());
        // Evolution is set before the level so that setMobLevel clamps against the new evolution's
        // maximum; setEvolutionId also applies flight properties straight away.
        mob.setRaceId(source.getMobRaceId());
        mob.setRawHP(source.getRawHP());
        mob.setRawMP(source.getRawMP());
        mob.setRawSPYellow(source.getRawSPYellow());
        mob.setRawSPRed(source.getRawSPRed());
        mob.setRawAttack(source.getRawAttack());
        mob.setRawDefense(source.getRawDefense());
        mob.setRawMagic(source.getRawMagic());
        mob.setRawResistance(source.getRawResistance());
        mob.setRawSpeed(source.getRawSpeed());
        // Clamped to 1 through the evolution's max level, or 10 without an evolution; a source at
        // level 15 with no evolution arrives at level 10.
        mob.setMobLevel(source.getMobLevel());
        // Goes through setMobExperience, which skips level-up checks, so a copied total at or
        // above the requirement does not level the mob here.
        mob.setMobExperience(source.getMobExperience());
        mob.setMobSkillPoints(source.getMobSkillPoints());
        // Merged into the new mob's empty collections, so later changes to the copied entries on
        // the new mob are made on its own set and map.
        mob.getMobTitles().addAll(source.getMobTitles());
        mob.getMobSkills().putAll(source.getMobSkills());
        // Current values come after every raw value, because their setters clamp to getStatMP and
        // its siblings, which the load code also reads only once raw values are set.
        mob.setCurrentMP(source.getCurrentMP());
        mob.setCurrentSPYellow(source.getCurrentSPYellow());
        mob.setCurrentSPRed(source.getCurrentSPRed());

        // オーナー引き継ぎ
        if (owner != null) {
            // With a null owner no owner call is made and the new mob is left without one.
            mob.m_21828_(owner);
        }
        // 信頼度・契約フラグをコピー
        mob.trustedValue = source.getTrustedValue();
        mob.forcedContract = source.isForcedContract();
        mob.canRebel = source.canRebel();
        // 多節型mobの場合、セグメント数を保持
        if (sourceEntity instanceof MultipartMonsterHead multipartHead) {
            // Any positive count makes the server tick spawn a body chain; the number of segments
            // actually built comes from MultipartConfig for the evolution, not from this value.
            mob.segmentCount = multipartHead.getSegmentCount();
        }

        // 飛行mob用の設定（beeEvolutions はハードコードを使用）
        if (mob.isBeeEvolution()) {
            // Relies on evolutionId already being set by setEvolutionId above; this swap happens
            // on both client and server.
            mob.f_21342_ = new Finjicote.FlyingMoveControl(mob);
        }
        // Runs again after the bee swap, so on the server a flying evolution ends up with the
        // flight move control and flying navigation whatever the bee branch installed.
        mob.applyFlightProperties();

        // 物理的な向きを厳密にソースmobに合わせる
        mob.f_20883_ = sourceEntity.f_20883_;
        // Facing values are copied across as the comment above says, so the new mob starts turned
        // the same way as the source.
        mob.m_5616_(sourceEntity.m_6080_());
        mob.m_146922_(sourceEntity.m_146908_());
        mob.m_146926_(sourceEntity.m_146909_());
        mob.f_19859_ = sourceEntity.f_19859_;
        mob.f_19860_ = sourceEntity.f_19860_;

        // 前ティックの位置もソースmobに合わせる
        mob.f_19790_ = sourceEntity.f_19790_;
        // Previous-tick coordinates are matched as well, so the change from previous to current
        // position starts at the source's spot rather than at the origin.
        mob.f_19791_ = sourceEntity.f_19791_;
        mob.f_19792_ = sourceEntity.f_19792_;

        // Attributes are rebuilt from the copied raw values and level before the next line runs,
        // so it works against the attribute values this mob keeps rather than the createAttributes
        // defaults.
        AldetoMobGrowthHelper.applyAttributes(mob);
        mob.m_21153_(sourceEntity.m_21223_());

        // 全てのポーション効果（リジェネレーション等）を引き継ぐ
        for (MobEffectInstance effect : sourceEntity.m_21220_()) {
            // Each effect in the source's active list is passed to the new mob in turn.
            mob.m_7292_(effect);
        }

        // UniqueSkill所有権の移転: ソースmobの持っているユニークスキルの所有権を、
        // 新生成されたGenericAldetoMobに移す。
        if (!level.f_46443_ && level.m_7654_() != null) {
            UUID sourceUuid = sourceEntity.m_20148_();
            UUID newUuid = mob.m_20148_();
            UniqueSkillOwnershipData skillData = UniqueSkillOwnershipData.get(level.m_7654_());
            // ユニークスキルの所有権移転
            for (String skillId : source.getMobSkills().keySet()) {
                // Only unique skills that already have some owner are moved; an unclaimed unique
                // skill stays unclaimed instead of being claimed for the new UUID.
                if (SkillManager.isUniqueSkill(skillId)) {
                    if (skillData.hasOwner(skillId)) {
                        skillData.clearSkillOwner(skillId);
                        skillData.claimForEntity(skillId, newUuid);
                    }
                }
            }
            // ユニーク称号の所有権移転
            UniqueTitleOwnershipData titleData = UniqueTitleOwnershipData.get(level.m_7654_());
            // Titles missing from TitleRegistry resolve to null and are skipped, as are non-unique
            // titles and unique ones without a current owner.
            for (String titleName : source.getMobTitles()) {
                TitleDefinition def = TitleRegistry.get(titleName).orElse(null);
                if (def != null && def.isUnique() && titleData.hasOwner(titleName)) {
                    titleData.clearTitleOwner(titleName);
                    titleData.claimForEntity(titleName, newUuid);
                }
            }
        }

        // Nothing here adds the new mob to the level or removes the source; the caller has to do
        // both.
        return mob;
    }

    /**
     * HP/攻撃/速度などの基礎属性を定義。
     * 最終的な値はGrowthHelperで適用される。
     */
    public static AttributeSupplier.Builder createAttributes() {
        // Starting attribute set for the entity type; the first value, 26, matches the rawHP
        // default, and AldetoMobGrowthHelper.applyAttributes later sets the values this mob
        // actually uses.
        return TamableAnimal.m_21552_()
                .m_22268_(Attributes.f_22276_, 26.0)  // HP暫定
                .m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.16)
                .m_22268_(Attributes.f_22277_, 24.0)
                .m_22268_(Attributes.f_22284_, 0.0)
                .m_22268_(Attributes.f_22278_, 0.0);
    }

    /**
     * 蜂系進化かどうかを判定する。
     * FlyingMoveControl差し替えの判定に使用。
     */
    public boolean isBeeEvolution() {
        // True only for the two ids in BEE_EVOLUTIONS; an empty evolution id gives false.
        return BEE_EVOLUTIONS.contains(evolutionId);
    }

    /**
     * 進化データに応じたmobサイズの取得。
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // With an evolution the box comes from BoundBoxRegistry for every pose; without one the
        // parent's size for the pose is used.
        Evolution evo = getCurrentEvolution();
        if (evo != null) {
            return BoundBoxRegistry.getAABBForEvolution(evo);
        }
        return super.m_6972_(pose);
    }

    /**
     * 空を飛べる進化モンスターは、落下ダメージを無効にする。
     */
    @Override
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        // Decided by the evolution's canFly, not by whether the mob is airborne at the moment, so
        // a flying evolution takes no fall damage even after a plain jump.
        if (getCurrentEvolution() != null && getCurrentEvolution().canFly()) {
            return false;
        }
        return super.m_142535_(fallDistance, multiplier, source);
    }

    /**
     * 現在の進化データを取得する汎用コンビニエンスメソッド。
     */
    @Nullable
    private Evolution getCurrentEvolution() {
        // Null or empty ids give null, so every caller here treats an unset evolution as having no
        // evolution at all.
        String id = getMobEvolutionId();
        if (id == null || id.isEmpty()) return null;
        return Evolution.fromId(id);
    }

    /**
     * 任意のKumodesuMobの進化データを取得する。
     */
    @Nullable
    public static Evolution getEvolution(AldetoMob mob) {
        // Static twin of getCurrentEvolution for any AldetoMob, relying on that mob's own
        // getMobEvolutionId.
        String evoId = mob.getMobEvolutionId();
        if (evoId != null && !evoId.isEmpty()) {
            return Evolution.fromId(evoId);
        }
        return null;
    }

    /**
     * 各進化のモデル倍率を返す。
     */
    public static float getScaleForEvolution(@Nullable Evolution evo) {
        // Identity checks in a fixed order, first match wins; LESSER_TARATECT gives 2.0, ZOA_ELE
        // gives 3.0, ELROE_KOBALT gives 3.33, and any evolution not listed, or null, gives 1.0.
        if (evo == null) return 1.0f;
        // 3.33倍: ELROE_KOLIFT, ELROE_KOBALT, ELROE_KOVASH
        if (evo == EarthDragonEvolution.ELROE_KOLIFT ||
            evo == EarthDragonEvolution.ELROE_KOBALT ||
            evo == EarthDragonEvolution.ELROE_KOVASH) {
            return 3.33f;
        }
        // 2.0倍: ELROE_RANDANEL
        if (evo == RandanelEvolution.ELROE_RANDANEL) {
            return 2.0f;
        }
        // 3.0倍: SMALL_LESSER_TARATECT, ZOA_ELE, EDE_SAINE, ZANA_HOROWA
        if (evo == SpiderEvolution.SMALL_LESSER_TARATECT ||
            evo == SpiderEvolution.ZOA_ELE ||
            evo == SpiderEvolution.EDE_SAINE ||
            evo == SpiderEvolution.ZANA_HOROWA) {
            return 3.0f;
        }
        // 2.0倍: タラテクトなどの設定
        if (evo == SpiderEvolution.SMALL_TARATECT ||
            evo == SpiderEvolution.SMALL_POISON_TARATECT ||
            evo == SpiderEvolution.LESSER_TARATECT) {
            return 2.0f;
        }

        return 1.0f;
    }

    /**
     * 進化段階に応じた飛行属性（canFly）の適用と、移動コントローラの差し替えを行う。
     */
    private void applyFlightProperties() {
        Evolution evo = getCurrentEvolution();
        // Gravity is switched on both sides from canFly, while the move control and navigation are
        // swapped only on the server.
        boolean shouldFly = evo != null && evo.canFly();
        this.m_20242_(shouldFly);
        if (shouldFly && !this.m_9236_().f_46443_) {
            // 空を飛ぶ進化なら飛行用の制約コントローラと、空路用パスファインダに差し替え
            this.f_21342_ = new Finjicote.FlyingMoveControl(this);
            this.f_21344_ = new FlyingPathNavigation(this, this.m_9236_());
        }
    }

    // -----------------------------------------------------------------------
    // SynchedEntityData定義
    // -----------------------------------------------------------------------

    @Override
    protected void m_8097_() {
        // The parent must register its own keys first; these defaults give level 1, no attack
        // flag, an empty evolution id that makes getMobEvolutionId fall back to the field, and
        // zero experience.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_LEVEL, 1);
        this.f_19804_.m_135372_(DATA_ANIMATION, 0);
        this.f_19804_.m_135372_(DATA_EVOLUTION_ID, "");
        this.f_19804_.m_135372_(DATA_EXPERIENCE, 0);
    }

    // -----------------------------------------------------------------------
    // AldetoMob基本データ（SynchedEntityData読み書き）
    // -----------------------------------------------------------------------

    /** 現在レベルを返す */
    @Override
    public int getMobLevel() {
        // The level lives only in synced data, with no field, so client and server read the same
        // value.
        return this.f_19804_.m_135370_(DATA_LEVEL);
    }

    /**
     * 進化先のIDを返す。
     * SynchedEntityDataから読み取ることでクライアント側でも正しく取得できる。
     */
    @Override
    public String getMobEvolutionId() {
        // A synced empty string counts as unset and the field is returned instead, which covers
        // code paths that wrote the field without the synced key.
        String synced = this.f_19804_.m_135370_(DATA_EVOLUTION_ID);
        // SynchedEntityDataが正を握る
        if (synced != null && !synced.isEmpty()) return synced;
        return this.evolutionId;
    }

    /** 種族IDを返す */
    @Override
    public String getMobRaceId() { return raceId; }

    /** 本体Entityを返す */
    @Override
    public LivingEntity asEntity() { return this; }

    // --- Raw値のgetter（個体ごとの固有値） ---

    @Override public int getRawHP() { return rawHP; }
    @Override public int getRawMP() { return rawMP; }
    @Override public int getRawSPYellow() { return rawSPYellow; }
    @Override public int getRawSPRed() { return rawSPRed; }
    @Override public int getRawAttack() { return rawAttack; }
    @Override public int getRawDefense() { return rawDefense; }
    @Override public int getRawMagic() { return rawMagic; }
    @Override public int getRawResistance() { return rawResistance; }
    @Override public int getRawSpeed() { return rawSpeed; }

    // --- 現在値のgetter ---

    @Override public int getCurrentMP() { return currentMP; }
    @Override public int getCurrentSPYellow() { return currentSPYellow; }
    @Override public int getCurrentSPRed() { return currentSPRed; }

    // --- 現在値のsetter（即時更新用） ---

    @Override
    public void setMobMP(int amount) {
        // Example: with getStatMP at 40, a request of 55 stores 40 and a request of -5 stores 0;
        // setCurrentMP clamps the same way.
        this.currentMP = Math.max(0, Math.min(amount, getStatMP()));
    }

    @Override
    public void setMobSPYellow(int amount) {
        // Same clamp as setMobMP, against the yellow SP maximum.
        this.currentSPYellow = Math.max(0, Math.min(amount, getStatSPYellow()));
    }

    /**
     * MPを消費する。消費後にfalseを返したら攻撃等に移らないこと。
     * @param amount 消費量
     * @return 消費に成功したらtrue
     */
    @Override
    public boolean consumeMobMP(int amount) {
        // Zero or negative amounts succeed without touching MP. With 10 MP, a cost of 12 returns
        // false and leaves 10; a cost of 10 leaves 0 and, on the server without the precise magic
        // power operation skill, registers or reinforces a magic trace at the mob's block with
        // value 20.
        if (amount <= 0) return true;
        if (this.currentMP >= amount) {
            this.currentMP -= amount;

            // 魔力操作〈精密〉が無い場合は痕跡を残す（負の消費（回復）も痕跡には残さない）
            boolean hasPreciseOperation = this.mobSkills.getOrDefault("precise_magic_power_operation", 0) > 0;
            if (amount > 0 && !this.m_9236_().m_5776_() && !hasPreciseOperation) {
                MagicTraceManager.registerOrReinforceTrace(
                    this.m_9236_(), this.m_20183_(), 20
                );
            }

            return true;
        }
        return false;
    }

    /**
     * SPを消費する。残量不足なら消費せずfalseを返す。
     * @param amount 消費量
     * @return 消費に成功したらtrue
     */
    @Override
    public boolean consumeMobSP(int amount) {
        // Draws only from the yellow pool; red SP is never spent here, and a short pool is left
        // untouched.
        if (amount <= 0) return true;
        if (this.currentSPYellow >= amount) {
            this.currentSPYellow -= amount;
            return true;
        }
        return false;
    }

    // --- 累積経験値 ---

    @Override
    public int getMobExperience() { return this.f_19804_.m_135370_(DATA_EXPERIENCE); }

    /** 次のレベルに必要な経験値 */
    @Override
    public int getMobRequiredExp() { return AldetoMobGrowthHelper.getRequiredExp(this); }

    /**
     * 経験値を加算し、必要量に達したらレベルアップを試みる。
     */
    @Override
    public void addMobExperience(int amount) {
        // Without an evolution the cap is 10; at or above the cap the whole amount is dropped and
        // no experience is stored.
        Evolution evo = getCurrentEvolution();
        int maxL = evo != null ? evo.getMaxLevel() : 10;
        if (getMobLevel() >= maxL) return;
        this.experience += amount;
        // The requirement is read again each pass because it can change with the level. If it were
        // 100 at level 1 and 120 at level 2, adding 250 from 0 levels twice and leaves 30;
        // reaching the cap inside the loop keeps whatever remains.
        while (this.experience >= getMobRequiredExp() && getMobLevel() < maxL) {
            this.experience -= getMobRequiredExp();
            levelUp();
        }
        // The synced copy is updated once after all level-ups, from the field the loop worked on.
        this.f_19804_.m_135381_(DATA_EXPERIENCE, this.experience);
    }

    // --- MP回復アキュムレーター ---

    @Override
    public float getMpRegenAccumulator() { return mpRegenAccum; }

    /**
     * A float, so fractional regeneration adds up here; drainMpRegenAccumulator subtracts a whole
     * number and leaves any fraction for later.
     */
    @Override
    public void addMpRegenAccumulator(float amount) { this.mpRegenAccum += amount; }

    @Override
    public void drainMpRegenAccumulator(int amount) { this.mpRegenAccum -= amount; }

    // --- SP回復制御 ---

    @Override
    public int getTicksSinceLastAction() { return this.ticksSinceLastAction; }

    /**
     * Raised one at a time by callers and set back to 0 by resetTicksSinceLastAction; neither call
     * happens inside this class.
     */
    @Override
    public void incrementTicksSinceLastAction() { this.ticksSinceLastAction++; }

    @Override
    public void resetTicksSinceLastAction() { this.ticksSinceLastAction = 0; }

    // --- 所持スキル ---

    @Override
    public Map<String, Integer> getMobSkills() { return mobSkills; }

    /**
     * Returns the live map, so callers change cooldowns in place; the tick lowers positive values,
     * and entries that reach 0 stay in the map but are left out when saving.
     */
    @Override
    public Map<String, Integer> getSkillCooldowns() { return skillCooldowns; }

    @Override
    public void setMobSkill(String skillId, int level) {
        // Overwrites any existing level with no checks; validateMobSkills is run only from the
        // load override.
        this.mobSkills.put(skillId, level);
    }

    @Override
    public void removeMobSkill(String skillId) {
        this.mobSkills.remove(skillId);
    }

    // --- 称号 ---

    @Override
    public Set<String> getMobTitles() { return mobTitles; }

    // --- スキルポイント ---

    @Override
    public int getMobSkillPoints() { return mobSkillPoints; }

    /**
     * Negative amounts are floored to 0.
     */
    @Override
    public void setMobSkillPoints(int amount) { this.mobSkillPoints = Math.max(0, amount); }

    // --- 魔法戦闘モード ---

    @Override
    public boolean isMagicWarfareActive() { return magicWarfareActive; }

    /**
     * While true, the server tick charges MP every 20 ticks and sets this back to false when a
     * charge fails.
     */
    @Override
    public void setMagicWarfareActive(boolean active) { this.magicWarfareActive = active; }

    // --- 属性 ---

    @Override
    public boolean isLightAttribute() { return lightAttribute; }

    @Override
    public void setLightAttribute(boolean active) { this.lightAttribute = active; }

    @Override
    public boolean isDarkAttribute() { return darkAttribute; }

    @Override
    public void setDarkAttribute(boolean active) { this.darkAttribute = active; }

    // --- 信頼度 ---

    @Override
    public int getTrustedValue() { return trustedValue; }

    /**
     * Clamped to 0 through 100: 95 plus 10 stores 100, and 5 minus 20 stores 0.
     */
    @Override
    public void setTrustedValue(int value) { this.trustedValue = Math.max(0, Math.min(100, value)); }

    @Override
    public void addTrustedValue(int amount) { setTrustedValue(trustedValue + amount); }

    // --- 強制契約 ---

    @Override
    public boolean isForcedContract() { return forcedContract; }

    @Override
    public void setForcedContract(boolean forced) { this.forcedContract = forced; }

    // --- 反逆 ---

    @Override
    public boolean canRebel() { return canRebel; }

    @Override
    public void setCanRebel(boolean canRebel) { this.canRebel = canRebel; }

    // -----------------------------------------------------------------------
    // セッター（個体育成・レベルアップ時に呼ばれる）
    // -----------------------------------------------------------------------

    public void setMobLevel(int level) {
        // The cap comes from the current evolution, so the evolution must be set first when both
        // are restored; the size refresh follows each change.
        Evolution evo = getCurrentEvolution();
        int maxL = evo != null ? evo.getMaxLevel() : 10;
        this.f_19804_.m_135381_(DATA_LEVEL, Math.max(1, Math.min(maxL, level)));
        m_6210_();
    }

    /**
     * 進化IDを変更する。フィールドとSynchedEntityDataの両方に設定する。
     * 変更時に飛行コントローラをも上書きする。
     */
    public void setEvolutionId(String id) {
        // The field and the synced key are written together so both sides and the save agree, and
        // flight properties follow the new evolution straight away.
        this.evolutionId = id;
        this.f_19804_.m_135381_(DATA_EVOLUTION_ID, id);
        this.applyFlightProperties();
    }

    /** 種族IDをセットする */
    public void setRaceId(String id) { this.raceId = id; }

    /** 個体のHP Rawを設定する */
    public void setRawHP(int v) { this.rawHP = v; }
    /** 個体のMP Rawを設定する */
    public void setRawMP(int v) { this.rawMP = v; }
    /** 個体のSP(黄)Rawを設定する */
    public void setRawSPYellow(int v) { this.rawSPYellow = v; }
    /** 個体のSP(赤)Rawを設定する */
    public void setRawSPRed(int v) { this.rawSPRed = v; }
    /** 個体の攻撃Rawを設定する */
    public void setRawAttack(int v) { this.rawAttack = v; }
    /** 個体の防御Rawを設定する */
    public void setRawDefense(int v) { this.rawDefense = v; }
    /** 個体の魔力Rawを設定する */
    public void setRawMagic(int v) { this.rawMagic = v; }
    /** 個体の抗魔力Rawを設定する */
    public void setRawResistance(int v) { this.rawResistance = v; }
    /** 個体の速度Rawを設定する */
    public void setRawSpeed(int v) { this.rawSpeed = v; }

    /** 現在MPを設定する（0〜getStatMP()にクランプ） */
    public void setCurrentMP(int v) { this.currentMP = Math.max(0, Math.min(v, getStatMP())); }
    /** 現在SP(黄)を設定する（0〜getStatSPYellow()にクランプ） */
    public void setCurrentSPYellow(int v) { this.currentSPYellow = Math.max(0, Math.min(v, getStatSPYellow())); }
    /** 現在SP(赤)を設定する（0〜getStatSPRed()にクランプ） */
    public void setCurrentSPRed(int v) { this.currentSPRed = Math.max(0, Math.min(v, getStatSPRed())); }
    /** 累積経験値を直接設定する（addMobExperienceと異なりレベルアップ判定をスキップする） */
    public void setMobExperience(int v) { this.experience = v; this.f_19804_.m_135381_(DATA_EXPERIENCE, v); }

    /**
     * Lower numbers win in the goal selector, so skill use at 4 is considered before melee at 5,
     * and following, sitting and floating come before both.
     */
    @Override
    protected void m_8099_() {
        // AI優先順位:
        // 1: 水中で浮く
        this.f_21345_.m_25352_(1, new FloatGoal(this));
        // 2: 座り命令
        this.f_21345_.m_25352_(2, new SitWhenOrderedToGoal(this));
        // 3: 追従
        this.f_21345_.m_25352_(3, new StateAwareFollowOwnerGoal(this, 1.0D, 8.0F, 2.0F, false));

        // 4: スキル実行 (meleeより優先)
        this.f_21345_.m_25352_(4, new GenericMasterSkillGoal(this));
        // 5: 近接攻撃
        this.f_21345_.m_25352_(5, new MeleeAttackGoal(this, 1.2D, true));

        // 6: 種族別行動
        this.f_21345_.m_25352_(6, new MobBehaviorGoal(this));

        // 7: ランダム徘徊 (待機命令中等は徘徊させない)
        this.f_21345_.m_25352_(7, new StateAwareWanderGoal(this, 0.8D));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(
                this, Player.class, 8.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));

        // Target order: defend the owner from attackers, then join the owner's target, then strike
        // back at whatever hurt this mob.
        this.f_21346_.m_25352_(1, new OwnerHurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new OwnerHurtTargetGoal(this));
        this.f_21346_.m_25352_(3, new HurtByTargetGoal(this));
    }

    // --- 状態に応じて追従を制限するGoal ---

    private static class StateAwareFollowOwnerGoal extends FollowOwnerGoal {

        /**
         * Follows the owner only while tame, not ordered to sit, without a target, and in FOLLOW
         * or AGGRESSIVE leadership state, then defers to the parent's distance rules.
         */
        private final GenericAldetoMob mob;
        StateAwareFollowOwnerGoal(GenericAldetoMob mob, double speed, float startDist, float stopDist, boolean teleport) {
            super(mob, speed, startDist, stopDist, teleport);
            this.mob = mob;
        }

        @Override
        public boolean m_8036_() {
            if (!mob.m_21824_() || mob.m_21827_()) return false;
            if (mob.m_5448_() != null) return false;

            // FOLLOW / AGGRESSIVE 状態のときだけ追従する
            LeadershipManager.SubordinateState state = LeadershipManager.getState(mob);
            if (state != LeadershipManager.SubordinateState.FOLLOW
                    && state != LeadershipManager.SubordinateState.AGGRESSIVE) return false;
            return super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            // The continue test repeats the start test's checks except for the tame check, so a
            // follow that loses its target gate or state stops at once.
            if (mob.m_21827_()) return false;
            if (mob.m_5448_() != null) return false;
            LeadershipManager.SubordinateState state = LeadershipManager.getState(mob);
            if (state != LeadershipManager.SubordinateState.FOLLOW
                    && state != LeadershipManager.SubordinateState.AGGRESSIVE) return false;
            return super.m_8045_();
        }
    }

    // --- 状態に応じて散歩を制限するGoal ---

    /**
     * バニラのWaterAvoidingRandomStrollGoalを拡張し、
     * STAY状態では散歩を無効化するGoal。
     */
    private static class StateAwareWanderGoal extends WaterAvoidingRandomStrollGoal {

        private final GenericAldetoMob mob;

        /** オーナーから離れすぎていないか判定するための半径（平方） */
        private static final double OWNER_WANDER_MAX_DIST_SQR = 6.0 * 6.0;

        /**
         * Wandering is blocked in STAY, limited to within 6 blocks of the owner in FOLLOW and
         * AGGRESSIVE, and unrestricted in any other state.
         */
        StateAwareWanderGoal(GenericAldetoMob mob, double speed) {
            super(mob, speed);
            this.mob = mob;
        }

        @Override
        public boolean m_8036_() {
            // Untamed mobs never start this goal, nor do mobs ordered to sit or holding a target.
            if (!mob.m_21824_() || mob.m_21827_()) return false;
            if (mob.m_5448_() != null) return false;
            LeadershipManager.SubordinateState state = LeadershipManager.getState(mob);

            if (state == LeadershipManager.SubordinateState.STAY) return false;

            // FOLLOW / AGGRESSIVE はオーナーの近くでのみ散歩する
            if (state == LeadershipManager.SubordinateState.FOLLOW ||
                    state == LeadershipManager.SubordinateState.AGGRESSIVE) {
                LivingEntity owner = mob.m_269323_();
                if (owner == null) return false;
                // Squared distances: an owner 7 blocks away gives 49, which exceeds 36 and stops
                // wandering; at 5 blocks, 25 passes.
                if (mob.m_20280_(owner) > OWNER_WANDER_MAX_DIST_SQR) return false;
            }

            // その他の状態は制約なし（通常通り動作）
            return super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            // Uses the same state and owner-distance limits as the start test, so a walk in
            // progress stops once the owner moves beyond 6 blocks.
            if (mob.m_21827_()) return false;
            if (mob.m_5448_() != null) return false;
            LeadershipManager.SubordinateState state = LeadershipManager.getState(mob);
            if (state == LeadershipManager.SubordinateState.STAY) return false;
            if (state == LeadershipManager.SubordinateState.FOLLOW ||
                    state == LeadershipManager.SubordinateState.AGGRESSIVE) {
                LivingEntity owner = mob.m_269323_();
                if (owner == null) return false;
                if (mob.m_20280_(owner) > OWNER_WANDER_MAX_DIST_SQR) return false;
            }
            return super.m_8045_();
        }
    }

    // -----------------------------------------------------------------------
    // 毎Tick処理
    // -----------------------------------------------------------------------

    @Override
    public void m_8119_() {
        // The parent tick and tickHeroCombatBoost run on both sides; everything inside the
        // following branch runs only on the server.
        super.m_8119_();
        tickHeroCombatBoost();

        if (!this.m_9236_().f_46443_) {
            // スキルクールダウンの毎Tick減算
            for (Map.Entry<String, Integer> e : this.skillCooldowns.entrySet()) {
                // Each positive cooldown drops by one per tick, so 40 ticks clear in two seconds
                // at 20 ticks per second; zero entries stay at zero.
                if (e.getValue() > 0) {
                    e.setValue(e.getValue() - 1);
                }
            }

            // MP/SPの時間回復
            AldetoMobGrowthHelper.tickRegen(this);

            // アニメーション状態の管理（データ値の操作のみ。直接コントローラーの状態は変更しない）
            if (this.attackAnimationTicks > 0) {
                // Clearing the synced flag is the only step that ends the attack clip;
                // attackPredicate then returns STOP on the client.
                this.attackAnimationTicks--;
                if (this.attackAnimationTicks == 0) {
                    this.f_19804_.m_135381_(DATA_ANIMATION, 0);
                }
            }

            // 魔法戦闘モードのMP消費（1秒（20tick）ごと）
            if (magicWarfareActive && this.f_19797_ % 20 == 0) {
                // Cost is 2 plus the magic_warfare level, defaulting to level 1: 3 MP per charge,
                // or 5 at level 3. It goes through consumeMobMP, so it can also leave a magic
                // trace.
                int skillLevel = this.mobSkills.getOrDefault("magic_warfare", 1);
                int mpCost = 2 + skillLevel;
                if (!consumeMobMP(mpCost)) {
                    this.magicWarfareActive = false; // MP切れ
                }
            }

            // セグメント数が設定されていて、生存中のBodyがいない場合は生成する
            if (this.segmentCount > 0 && this.f_19797_ > 1) {
                // A child id of -1 means no body has been spawned since this instance was created,
                // which always leads to a spawn attempt; the tick count check skips the first
                // ticks after creation.
                boolean needsBody = true;
                if (this.multipartChildId != -1) {
                    Entity child = this.m_9236_().m_6815_(this.multipartChildId);
                    if (child instanceof MultipartMonsterBody body && body.m_6084_()) {
                        needsBody = false;
                    }
                }
                if (needsBody) {
                    // When no MultipartConfig entry exists for the evolution the spawn returns
                    // without building anything, so this check runs again on the next tick.
                    this.spawnBodySegments();
                }
            }
        }
    }

    /** レベル・進化IDの同期時にサイズを再計算する */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Runs on whichever side receives the synced change, keeping the bounding box in step with
        // a level or evolution change made on the server.
        super.m_7350_(key);
        if (DATA_LEVEL.equals(key) || DATA_EVOLUTION_ID.equals(key)) {
            m_6210_();
        }
    }

    /**
     * Any positive value turns on body spawning in the server tick and is saved; 0 turns it off
     * and is not written.
     */
    public int getSegmentCount() { return segmentCount; }

    public void setSegmentCount(int count) { this.segmentCount = count; }

    // -----------------------------------------------------------------------
    // ダメージ時のアニメーション連鎖トリガー
    // -----------------------------------------------------------------------
    // 先頭BodyのエンティティIDを保持
    private int multipartChildId = -1;
    /**
     * Numeric entity id of the first body, -1 until spawnBodySegments runs; the tick uses it to
     * check that the chain's first body is still alive.
     */
    public int getMultipartChildId() { return multipartChildId; }
    /**
     * Walks from the head's first child through each body's child UUID, sending entity event 2 for
     * each living body; the walk ends at the first UUID that finds no living body or when a body
     * reports no child.
     */
    private void cascadeHurtAnimation() {
        if (this.m_9236_().f_46443_ || !(this.m_9236_() instanceof ServerLevel)) return;
        if (this.multipartChildUUID == null) return;

        Optional<UUID> nextChildUUID = Optional.ofNullable(this.multipartChildUUID);

        while (nextChildUUID.isPresent()) {
            Entity child = this.m_9236_().m_7654_().m_129880_(this.m_9236_().m_46472_()).m_8791_(nextChildUUID.get());
            if (child instanceof MultipartMonsterBody body && body.m_6084_()) {
                // クライアントへ子のエンティティイベント(2=Hurt)を送信
                this.m_9236_().m_7605_(body, (byte)2);
                nextChildUUID = body.getChildUUID();
            } else {
                break;
            }
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // 多節型Headがダメージを受けたらBody側にもHurt演出を伝える
        if (!this.m_9236_().f_46443_ && this.segmentCount > 0) {
            // Sent before the parent handles the damage, so the bodies play the hurt event even
            // when the parent then refuses the damage.
            this.cascadeHurtAnimation();
        }
        return super.m_6469_(source, amount);
    }

    // -----------------------------------------------------------------------
    // レベルアップ処理
    // -----------------------------------------------------------------------

    private void levelUp() {
        // Called only from the experience loop, which ensures the level is below the cap, so the
        // clamp in setMobLevel does not trim the new level.
        int newLevel = getMobLevel() + 1;
        setMobLevel(newLevel);

        // The helper may return null, in which case the raw stats stay as they were and only the
        // level changes.
        RaceGrowth.StatDelta delta = AldetoMobGrowthHelper.applyLevelUpBonus(this, newLevel);
        if (delta != null) {
            this.rawHP += delta.hp(); this.rawMP += delta.mp();
            this.rawSPYellow += delta.spY(); this.rawSPRed += delta.spR();
            this.rawAttack += delta.atk(); this.rawDefense += delta.def();
            this.rawMagic += delta.mag(); this.rawResistance += delta.res();
            this.rawSpeed += delta.spd();
        }

        // The new level is also mirrored into persistent data under KumoLevel, and attributes are
        // rebuilt after the raw stats grow so they reflect the new values.
        getPersistentData().m_128405_("KumoLevel", newLevel);
        AldetoMobGrowthHelper.applyAttributes(this);
    }

    // -----------------------------------------------------------------------
    // インタラクション
    // -----------------------------------------------------------------------

    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Client calls, untamed mobs and players who are not the owner all fall through to the
        // parent's handling.
        if (this.m_9236_().f_46443_) return super.m_6071_(player, hand);
        if (!this.m_21824_()) return super.m_6071_(player, hand);
        if (!this.m_21830_(player)) return super.m_6071_(player, hand);
        if (player.m_6144_()) {
            // Sneaking owners flip the sit order in both directions; the result is built from the
            // client flag, which is false here because client calls returned earlier.
            m_21839_(!m_21827_());
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    /**
     * Returning null means a breeding attempt produces no offspring.
     */
    @Nullable
    @Override
    public AgeableMob m_142606_(ServerLevel level, AgeableMob mate) { return null; }

    /**
     * Returns false for every stack.
     */
    @Override
    public boolean m_6898_(ItemStack stack) { return false; }

    // -----------------------------------------------------------------------
    // GeckoLibアニメーション
    // -----------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Two independent controllers let movement and attack clips play together; the third
        // argument is the transition length in ticks, 10 for movement and 2 for attacks so attacks
        // switch in almost at once.
        controllers.add(new AnimationController<>(this, "movement", 10, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "attack", 2, this::attackPredicate));
    }

    private PlayState movementPredicate(AnimationState<?> state) {
        // Checked in order: sitting pose, water or lava, airborne flight, moving, idle. A flying
        // evolution walking on the ground gets WALK, because the flight branch needs it off the
        // ground.
        if (this.m_21825_()) {
            state.getController().setAnimation(SIT);
            return PlayState.CONTINUE;
        }
        if (this.m_20069_() || this.m_20077_()) {
            state.getController().setAnimation(SWIM);
            return PlayState.CONTINUE;
        }

        // 飛行可能な進化段階で空中にいる場合はフライトアニメーションを使う
        Evolution evo = getCurrentEvolution();
        if (evo != null && evo.canFly() && !this.m_20096_()) {
            if (state.isMoving()) {
                state.getController().setAnimation(FLIGHT);
            } else {
                state.getController().setAnimation(FLIGHT_IDLE);
            }
            return PlayState.CONTINUE;
        }

        if (state.isMoving()) {
            state.getController().setAnimation(WALK);
            return PlayState.CONTINUE;
        }
        state.getController().setAnimation(IDLE);
        return PlayState.CONTINUE;
    }

    /**
     * attackPredicate — 攻撃アニメーション再生用コントローラー。
     * currentAttackAnimationを渡すことで、triggerAttackAnimationで設定された
     * 進化固有のアニメーションを確実に再生する。
     */
    private PlayState attackPredicate(AnimationState<?> state) {
        // The attack controller plays only while the synced DATA_ANIMATION flag is above 0.
        if (this.f_19804_.m_135370_(DATA_ANIMATION) > 0) {
            state.getController().setAnimation(this.currentAttackAnimation);
            return PlayState.CONTINUE;
        }
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /**
     * GeckoLib times animations from the entity's own tick counter.
     */
    @Override
    public double getTick(Object animatable) { return this.f_19797_; }

    /**
     * スキル実行時に攻撃アニメーションをトリガーする。
     * 登録テーブルからアニメーション名と持続時間を解決し、完全に汎用的に動作する。
     * 新モブ追加時は static ブロックで registerAnimation/registerPattern を呼ぶだけでよい。
     */
    @Override
    public void triggerAttackAnimation(String skillId, int modeIndex) {
        // Example: ("poison_synthesis", 1) sets 15 ticks of attack.shoot; an unregistered skill
        // such as ("bite", 0) gets the 20-tick attack.swing fallback.
        AnimationEntry entry = resolveAnimation(skillId, modeIndex);
        if (entry != null) {
            this.attackAnimationTicks = entry.duration;
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            this.currentAttackAnimation = entry.animation;
        } else {
            this.attackAnimationTicks = ATTACK_ANIMATION_DURATION;
            this.f_19804_.m_135381_(DATA_ANIMATION, 1);
            // The fallback builds a new swing clip on each call rather than reusing the field's
            // initial one.
            this.currentAttackAnimation = RawAnimation.begin().thenPlay("attack.swing");
        }
    }

    /** 攻撃アニメーションの残りティックを直接設定する */
    public void setAttackAnimationDuration(int duration) {
        // Keeps whatever clip is current. A duration of 0 or less still raises the flag, but the
        // tick lowers the counter only while it is above 0, so the flag stays up until a later
        // positive duration runs down.
        this.attackAnimationTicks = duration;
        this.f_19804_.m_135381_(DATA_ANIMATION, 1);
    }

    // -----------------------------------------------------------------------
    // NBT保存・読み込み
    // -----------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag compound) {
        // The evolution id is saved from the field, so a value present only in synced data is not
        // written.
        super.m_7380_(compound);

        compound.m_128405_("MobLevel", getMobLevel());
        compound.m_128359_("EvolutionId", this.evolutionId);
        compound.m_128359_("RaceId", raceId);
        compound.m_128405_("Experience", this.experience);
        compound.m_128405_("CurrentMP", this.currentMP);
        compound.m_128405_("CurrentSPYellow", this.currentSPYellow);
        compound.m_128405_("CurrentSPRed", this.currentSPRed);

        // Raw値を保存
        compound.m_128405_("RawHP", this.rawHP);
        compound.m_128405_("RawMP", this.rawMP);
        compound.m_128405_("RawSPYellow", this.rawSPYellow);
        compound.m_128405_("RawSPRed", this.rawSPRed);
        compound.m_128405_("RawAttack", this.rawAttack);
        compound.m_128405_("RawDefense", this.rawDefense);
        compound.m_128405_("RawMagic", this.rawMagic);
        compound.m_128405_("RawResistance", this.rawResistance);
        compound.m_128405_("RawSpeed", this.rawSpeed);

        // スキルポイント
        compound.m_128405_("MobSkillPoints", this.mobSkillPoints);

        // 習得スキル
        ListTag skillsTag = new ListTag();
        // Each skill becomes a compound with id and level, read back as compound list entries on
        // load.
        for (Map.Entry<String, Integer> entry : mobSkills.entrySet()) {
            CompoundTag skillTag = new CompoundTag();
            skillTag.m_128359_("id", entry.getKey());
            skillTag.m_128405_("level", entry.getValue());
            skillsTag.add(skillTag);
        }
        compound.m_128365_("MobSkills", skillsTag);

        // 称号
        ListTag titlesTag = new ListTag();
        // Titles are saved as plain string tags and read back with the string list type.
        for (String title : mobTitles) {
            titlesTag.add(StringTag.m_129297_(title));
        }
        compound.m_128365_("MobTitles", titlesTag);

        // クールダウン（0以外のみ保存してNBTサイズを抑える）
        ListTag cooldownsTag = new ListTag();
        // Finished cooldowns are skipped, so loading rebuilds the map with only the running ones.
        for (Map.Entry<String, Integer> entry : skillCooldowns.entrySet()) {
            if (entry.getValue() > 0) {
                CompoundTag cdTag = new CompoundTag();
                cdTag.m_128359_("id", entry.getKey());
                cdTag.m_128405_("ticks", entry.getValue());
                cooldownsTag.add(cdTag);
            }
        }
        compound.m_128365_("SkillCooldowns", cooldownsTag);

        // フラグ類
        compound.m_128379_("MagicWarfareActive", this.magicWarfareActive);
        compound.m_128379_("LightAttribute", this.lightAttribute);
        compound.m_128379_("DarkAttribute", this.darkAttribute);

        // 信頼度・契約フラグ
        compound.m_128405_("TrustedValue", this.trustedValue);
        compound.m_128379_("ForcedContract", this.forcedContract);
        compound.m_128379_("CanRebel", this.canRebel);

        // セグメント数（多節型mobのセグメント数を保持）
        if (this.segmentCount > 0) {
            // Written only when positive; a missing key loads as 0.
            compound.m_128405_("SegmentCount", this.segmentCount);
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        // Order matters: evolution before level so the cap matches, raw values before current
        // pools so their clamp uses restored stats, and attributes after both.
        super.m_7378_(compound);

        this.raceId = compound.m_128441_("RaceId") ? compound.m_128461_("RaceId") : "";
        // Setting the evolution also reapplies flight properties before the level is clamped
        // against it.
        if (compound.m_128441_("EvolutionId")) setEvolutionId(compound.m_128461_("EvolutionId"));
        if (compound.m_128441_("MobLevel")) setMobLevel(compound.m_128451_("MobLevel"));

        // A missing key reads as 0 and that value is pushed to the synced copy, so a tag without
        // Experience resets experience to 0.
        this.experience = compound.m_128451_("Experience");
        this.f_19804_.m_135381_(DATA_EXPERIENCE, this.experience);

        // Raw値を復元（なければデフォルト値を使用）
        if (compound.m_128441_("RawHP")) {
            // RawHP marks the whole group; when it exists every other raw value is read too, and
            // any of those missing reads as 0.
            this.rawHP = compound.m_128451_("RawHP");
            this.rawMP = compound.m_128451_("RawMP");
            this.rawSPYellow = compound.m_128451_("RawSPYellow");
            this.rawSPRed = compound.m_128451_("RawSPRed");
            this.rawAttack = compound.m_128451_("RawAttack");
            this.rawDefense = compound.m_128451_("RawDefense");
            this.rawMagic = compound.m_128451_("RawMagic");
            this.rawResistance = compound.m_128451_("RawResistance");
            this.rawSpeed = compound.m_128451_("RawSpeed");
        }

        // スキルポイント
        this.mobSkillPoints = compound.m_128451_("MobSkillPoints");

        // 習得スキル
        if (compound.m_128441_("MobSkills")) {
            // The map is cleared only when the key is present, so a tag without MobSkills keeps
            // the skills already in memory; list type 10 selects compound entries.
            mobSkills.clear();
            ListTag skillsTag = compound.m_128437_("MobSkills", 10);
            for (int i = 0; i < skillsTag.size(); i++) {
                CompoundTag skillTag = skillsTag.m_128728_(i);
                mobSkills.put(skillTag.m_128461_("id"), skillTag.m_128451_("level"));
            }
        }

        // 称号
        mobTitles.clear();
        // Titles are cleared even when the key is missing, unlike skills.
        if (compound.m_128441_("MobTitles")) {
            ListTag titlesTag = compound.m_128437_("MobTitles", 8);
            for (int i = 0; i < titlesTag.size(); i++) {
                mobTitles.add(titlesTag.m_128778_(i));
            }
        }

        // 現在値（getter方式なのでRaw値がセットされた後に読み込む）
        this.currentMP = compound.m_128441_("CurrentMP") ? Math.min(compound.m_128451_("CurrentMP"), getStatMP()) : getStatMP();
        // A saved value above the restored maximum is cut to it, and a missing key fills the pool
        // to its maximum.
        this.currentSPYellow = compound.m_128441_("CurrentSPYellow") ? Math.min(compound.m_128451_("CurrentSPYellow"), getStatSPYellow()) : getStatSPYellow();
        this.currentSPRed = compound.m_128441_("CurrentSPRed") ? Math.min(compound.m_128451_("CurrentSPRed"), getStatSPRed()) : getStatSPRed();

        // クールダウン
        skillCooldowns.clear();
        // Cooldowns are always cleared first, so only entries saved with positive ticks come back.
        if (compound.m_128441_("SkillCooldowns")) {
            ListTag cooldownsTag = compound.m_128437_("SkillCooldowns", 10);
            for (int i = 0; i < cooldownsTag.size(); i++) {
                CompoundTag cdTag = cooldownsTag.m_128728_(i);
                skillCooldowns.put(cdTag.m_128461_("id"), cdTag.m_128451_("ticks"));
            }
        }

        // フラグ類
        this.magicWarfareActive = compound.m_128471_("MagicWarfareActive");
        // Missing flags read as false.
        this.lightAttribute = compound.m_128471_("LightAttribute");
        this.darkAttribute = compound.m_128471_("DarkAttribute");

        // 信頼度・契約フラグ
        this.trustedValue = compound.m_128451_("TrustedValue");
        // Trust is read straight into the field, outside setTrustedValue's clamp.
        this.forcedContract = compound.m_128471_("ForcedContract");
        this.canRebel = compound.m_128471_("CanRebel");

        // セグメント数（多節型）
        this.segmentCount = compound.m_128441_("SegmentCount") ? compound.m_128451_("SegmentCount") : 0;

        // Finjicote関連
        if (isBeeEvolution()) {
            // Replaces the move control on both sides after setEvolutionId has already applied
            // flight properties.
            this.f_21342_ = new Finjicote.FlyingMoveControl(this);
        }

        // 念のためスキル検証
        AldetoMobGrowthHelper.validateMobSkills(this);

        // 属性・HP適用
        AldetoMobGrowthHelper.applyAttributes(this);

        // PersistentDataにも値を同期
        getPersistentData().m_128405_("KumoLevel", getMobLevel());
        // Level, evolution and race are mirrored into persistent data under Kumo keys after
        // everything else is restored, followed by a size refresh.
        getPersistentData().m_128359_("KumoEvolution", this.evolutionId);
        getPersistentData().m_128359_("KumoRace", this.raceId);

        m_6210_();
    }

    // ===== 動的セグメントBody生成 (多節型) =====
    /**
     * Headの後方にBodyを尻尾まで順次接続生成する。
     */
    private void spawnBodySegments() {
        // Looked up by the evolutionId field; a missing entry or a count of 0 or less spawns
        // nothing and leaves the link fields unchanged.
        MultipartConfig.Entry config =
                MultipartConfig.get(this.evolutionId);
        if (config == null) return;

        int totalSegments = config.segmentCount;
        if (totalSegments <= 0) return;

        MultipartMonsterBody currentParent = null;
        // The vector from the head's rotations is negated, so segments are laid out behind the
        // direction the head faces.
        Vec3 spawnDirection = Vec3.m_82498_(this.m_146909_(), this.m_146908_()).m_82490_(-1.0);

        // The factory receives the level and a tail flag that is true only for the last index; a
        // null result stops the chain early, and segments already added stay in the world without
        // a tail.
        for (int i = 0; i < totalSegments; i++) {
            boolean isTail = (i == totalSegments - 1);
            MultipartMonsterBody bodySegment = config.bodyFactory.apply(this.m_9236_(), isTail);
            if (bodySegment == null) break;

            // The first segment sits half the head's width behind its centre, so a 2.0-wide head
            // puts it 1.0 back; each later one sits its parent's back offset behind that parent.
            double offsetDist = (currentParent == null) ? (this.m_20205_() / 2.0) : currentParent.getBackOffset();
            Vec3 parentPos = (currentParent == null) ? this.m_20182_() : currentParent.m_20182_();
            Vec3 spawnPos = parentPos.m_82549_(spawnDirection.m_82490_(offsetDist));

            // Every segment takes the head's rotations and records the head UUID and its own index
            // in the chain.
            bodySegment.m_7678_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, this.m_146908_(), this.m_146909_());
            bodySegment.setHeadUUID(this.m_20148_());
            bodySegment.setBodyIndex(i);
            bodySegment.setEndSegment(isTail);

            // Both UUID and numeric id are stored on each parent: the UUID lets
            // cascadeHurtAnimation walk the chain, and the numeric id lets the tick check that the
            // first body is alive.
            if (currentParent == null) {
                // 最初のBodyはHeadに直接接続する
                this.multipartChildUUID = bodySegment.m_20148_();
                this.multipartChildId = bodySegment.m_19879_();
                bodySegment.setParentUUID(this.m_20148_());
            } else {
                currentParent.setChildUUID(bodySegment.m_20148_());
                currentParent.setChildId(bodySegment.m_19879_());
                bodySegment.setParentUUID(currentParent.m_20148_());
            }

            // Each segment is added as soon as it is linked, so the next pass can use its position
            // and back offset as the parent.
            this.m_9236_().m_7967_(bodySegment);
            currentParent = bodySegment;
        }

        this.multipartHeadUUID = this.m_20148_();
    }
}
