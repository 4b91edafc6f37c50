/*
 * Declares the mod's entity types on one DeferredRegister in the "aldeto" namespace, each kept as
 * a RegistryObject. Each RegistryObject's supplier builds an EntityType from the entity
 * constructor, a MobCategory and a chain of builder calls. Nothing is built while the static
 * fields initialize: the suppliers run later, when Forge fires registration for this register, and
 * only then are the RegistryObjects filled in. Calling register() loads the class, which runs
 * every ENTITIES.register call in field order. The entries split into projectiles and effects,
 * which are listed first, and living mobs after them. Among the mobs, only the snake and centipede
 * segment and tail entries add m_20716_.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.anogratch.Anogratch;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.core.entity.bugs.ElroeGastruch;
import com.aldeto.mod.core.entity.centipedes.CentipedeBodySegmentEntity;
import com.aldeto.mod.core.entity.centipedes.CentipedeTailEntity;
import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.aldeto.mod.core.entity.dinosaurs.ElroeRandanel;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.entity.frogs.ElroeFrog;
import com.aldeto.mod.core.entity.frogs.ElroeGeafrog;
import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.entity.others.DarkBulletEntity;
import com.aldeto.mod.core.entity.others.DarkSlashEntity;
import com.aldeto.mod.core.entity.others.EarthBallProjectileEntity;
import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.aldeto.mod.core.entity.others.ExpelProjectileEntity;
import com.aldeto.mod.core.entity.others.FireballProjectileEntity;
import com.aldeto.mod.core.entity.others.FortressShellEntity;
import com.aldeto.mod.core.entity.others.LightningFlowEntity;
import com.aldeto.mod.core.entity.others.PebbleProjectileEntity;
import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.core.entity.others.SpiderWebBindEntity;
import com.aldeto.mod.core.entity.others.SpiderWebProjectile;
import com.aldeto.mod.core.entity.others.SpiderWebTrapEntity;
import com.aldeto.mod.core.entity.others.WaterFlowEntity;
import com.aldeto.mod.core.entity.snails.SmallLesserSnail;
import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
import com.aldeto.mod.core.entity.snakes.SnakeBodySegmentEntity;
import com.aldeto.mod.core.entity.snakes.SnakeTailEntity;
import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallTaratect;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Enregistrement des entités et projectiles du mod.
 */
public class MobRegistry {

    // ── Spider Web Projectile ──
    private static final ResourceLocation SPIDER_WEB_PROJECTILE_ID =
        new ResourceLocation("aldeto", "spider_web_projectile");
    /**
     * The path of each *_ID constant equals the register name of its entry, here
     * "spider_web_trap", so renaming an entry means changing both strings or the value given to
     * m_20712_ stops matching the registry key.
     */
    private static final ResourceLocation SPIDER_WEB_TRAP_ID =
        new ResourceLocation("aldeto", "spider_web_trap");
    /**
     * new ResourceLocation("aldeto", "spider_web_bind") is built during class initialization, so a
     * namespace or path with characters ResourceLocation rejects would throw there, before any
     * entry is registered.
     */
    private static final ResourceLocation SPIDER_WEB_BIND_ID =
        new ResourceLocation("aldeto", "spider_web_bind");
    /**
     * Declared up here with the spider-web IDs rather than beside its entry, but only the
     * ENERGY_BALL supplier reads it.
     */
    private static final ResourceLocation ENERGY_BALL_ID =
        new ResourceLocation("aldeto", "energy_ball");
    /**
     * Must stay above every field that calls ENTITIES.register, because static fields initialize
     * in textual order and those calls use this register; a second register of an already used
     * name on it throws.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.f_256939_, "aldeto");

    /**
     * Registering a name already used on ENTITIES throws, so every name in this class must be
     * unique. SPIDER_WEB_PROJECTILE_ID.toString() yields "aldeto:spider_web_projectile",
     * namespace plus colon plus path, and that string is what m_20712_ receives here.
     * MobCategory.MISC is used for every projectile and effect type, MONSTER for the mobs below,
     * and CREATURE for GOBLIN alone. The category decides which natural-spawn cap a type counts
     * against.
     */
    public static final RegistryObject<EntityType<SpiderWebProjectile>> SPIDER_WEB_PROJECTILE =
        ENTITIES.register("spider_web_projectile", () ->
            EntityType.Builder.<SpiderWebProjectile>m_20704_(SpiderWebProjectile::new, MobCategory.MISC)
                .m_20699_(0.25f, 0.25f).m_20702_(10)
                .m_20712_(SPIDER_WEB_PROJECTILE_ID.toString()));

    /**
     * Same MISC category and m_20702_(10) as the web projectile, and like it no m_20717_ call; the
     * trap, the bind and POISON_BALL follow this same pattern.
     */
    public static final RegistryObject<EntityType<SpiderWebTrapEntity>> SPIDER_WEB_TRAP =
        ENTITIES.register("spider_web_trap", () ->
            EntityType.Builder.<SpiderWebTrapEntity>m_20704_(SpiderWebTrapEntity::new, MobCategory.MISC)
                .m_20699_(0.6f, 0.2f).m_20702_(10)
                .m_20712_(SPIDER_WEB_TRAP_ID.toString()));

    /**
     * m_20699_(1.1f, 2.1f) gives the bind the largest values of the three spider-web entries,
     * against 0.25/0.25 for the projectile and 0.6/0.2 for the trap.
     */
    public static final RegistryObject<EntityType<SpiderWebBindEntity>> SPIDER_WEB_BIND =
        ENTITIES.register("spider_web_bind", () ->
            EntityType.Builder.<SpiderWebBindEntity>m_20704_(SpiderWebBindEntity::new, MobCategory.MISC)
                .m_20699_(1.1f, 2.1f).m_20702_(10)
                .m_20712_(SPIDER_WEB_BIND_ID.toString()));

    /**
     * m_20702_(64) is the highest value passed in this class and is shared only with
     * LIGHTNING_FLOW and EARTH_DRAGON_ARABA; seven of the other twelve projectile and effect
     * entries use 16.
     */
    public static final RegistryObject<EntityType<EnergyBallEntity>> ENERGY_BALL =
        ENTITIES.register("energy_ball", () ->
            EntityType.Builder.<EnergyBallEntity>m_20704_(EnergyBallEntity::new, MobCategory.MISC)
                .m_20699_(0.5f, 0.5f).m_20702_(64).m_20717_(1)
                .m_20712_(ENERGY_BALL_ID.toString()));

    /**
     * Here m_20712_ receives the bare name "water_flow" rather than a namespaced string.
     * LIGHTNING_FLOW and every mob entry below do the same, while entries backed by an *_ID
     * constant pass the "aldeto:"-prefixed form.
     */
    public static final RegistryObject<EntityType<WaterFlowEntity>> WATER_FLOW =
        ENTITIES.register("water_flow", () ->
            EntityType.Builder.<WaterFlowEntity>m_20704_(WaterFlowEntity::new, MobCategory.MISC)
                .m_20699_(2.0f, 0.5f).m_20702_(8).m_20717_(3)
                .m_20712_("water_flow"));

    /**
     * Compared with WATER_FLOW, which gets m_20702_(8) and m_20717_(3), this entry passes 64 and
     * 1, and its m_20699_ pair is 2.0/2.0 where WATER_FLOW has 2.0/0.5.
     */
    public static final RegistryObject<EntityType<LightningFlowEntity>> LIGHTNING_FLOW =
        ENTITIES.register("lightning_flow", () ->
            EntityType.Builder.<LightningFlowEntity>m_20704_(LightningFlowEntity::new, MobCategory.MISC)
                .m_20699_(2.0f, 2.0f).m_20702_(64).m_20717_(1)
                .m_20712_("lightning_flow"));
    // ── Poison Ball Projectile ──
    private static final ResourceLocation POISON_BALL_ID =
        new ResourceLocation("aldeto", "poison_ball");
    /**
     * Repeats the exact builder values of SPIDER_WEB_PROJECTILE (0.25, 0.25, then 10) and likewise
     * omits m_20717_, so the two differ only in constructor and name.
     */
    public static final RegistryObject<EntityType<PoisonBallProjectile>> POISON_BALL =
        ENTITIES.register("poison_ball", () ->
            EntityType.Builder.<PoisonBallProjectile>m_20704_(PoisonBallProjectile::new, MobCategory.MISC)
                .m_20699_(0.25f, 0.25f).m_20702_(10)
                .m_20712_(POISON_BALL_ID.toString()));

    // ── Expel Projectile ──
    private static final ResourceLocation EXPEL_PROJECTILE_ID =
        new ResourceLocation("aldeto", "expel_projectile");
    /**
     * From this entry through DARK_SLASH, every projectile passes m_20702_(16) and m_20717_(1);
     * the entries differ only in their m_20699_ values and entity class.
     */
    public static final RegistryObject<EntityType<ExpelProjectileEntity>> EXPEL_PROJECTILE =
        ENTITIES.register("expel_projectile", () ->
            EntityType.Builder.<ExpelProjectileEntity>m_20704_(ExpelProjectileEntity::new, MobCategory.MISC)
                .m_20699_(0.35f, 0.35f).m_20702_(16).m_20717_(1)
                .m_20712_(EXPEL_PROJECTILE_ID.toString()));

    // ── Pebble Projectile ──
    private static final ResourceLocation PEBBLE_PROJECTILE_ID =
        new ResourceLocation("aldeto", "pebble_projectile");
    /**
     * Builder values 0.3, 0.3, 16 and 1 are identical for this entry, FIREBALL_PROJECTILE and
     * EARTH_BALL_PROJECTILE, so a change meant for all three has to be made in each.
     */
    public static final RegistryObject<EntityType<PebbleProjectileEntity>> PEBBLE_PROJECTILE =
        ENTITIES.register("pebble_projectile", () ->
            EntityType.Builder.<PebbleProjectileEntity>m_20704_(PebbleProjectileEntity::new, MobCategory.MISC)
                .m_20699_(0.3f, 0.3f).m_20702_(16).m_20717_(1)
                .m_20712_(PEBBLE_PROJECTILE_ID.toString()));

    // ── Fireball Projectile ──
    private static final ResourceLocation FIREBALL_PROJECTILE_ID =
        new ResourceLocation("aldeto", "fireball_projectile");
    public static final RegistryObject<EntityType<FireballProjectileEntity>> FIREBALL_PROJECTILE =
        ENTITIES.register("fireball_projectile", () ->
            EntityType.Builder.<FireballProjectileEntity>m_20704_(FireballProjectileEntity::new, MobCategory.MISC)
                .m_20699_(0.3f, 0.3f).m_20702_(16).m_20717_(1)
                .m_20712_(FIREBALL_PROJECTILE_ID.toString()));

    // ── Earth Ball Projectile ──
    private static final ResourceLocation EARTH_BALL_PROJECTILE_ID =
        new ResourceLocation("aldeto", "earth_ball_projectile");
    public static final RegistryObject<EntityType<EarthBallProjectileEntity>> EARTH_BALL_PROJECTILE =
        ENTITIES.register("earth_ball_projectile", () ->
            EntityType.Builder.<EarthBallProjectileEntity>m_20704_(EarthBallProjectileEntity::new, MobCategory.MISC)
                .m_20699_(0.3f, 0.3f).m_20702_(16).m_20717_(1)
                .m_20712_(EARTH_BALL_PROJECTILE_ID.toString()));

    // ── Fortress Shell ──
    private static final ResourceLocation FORTRESS_SHELL_ID =
        new ResourceLocation("aldeto", "fortress_shell");
    /**
     * m_20699_(6.0f, 6.0f) is the largest pair in this class, three times the 2.0 that
     * EARTH_DRAGON_ARABA and the two flow entries pass first.
     */
    public static final RegistryObject<EntityType<FortressShellEntity>> FORTRESS_SHELL =
        ENTITIES.register("fortress_shell", () ->
            EntityType.Builder.<FortressShellEntity>m_20704_(FortressShellEntity::new, MobCategory.MISC)
                .m_20699_(6.0f, 6.0f).m_20702_(16).m_20717_(1)
                .m_20712_(FORTRESS_SHELL_ID.toString()));

    /**
     * Like every other ID constant, its path must stay equal to the register name "dark_bullet"
     * used just below.
     */
    private static final ResourceLocation DARK_BULLET_ID =
        new ResourceLocation("aldeto", "dark_bullet");
    /**
     * Uses the same 0.5/0.5 m_20699_ pair as ENERGY_BALL but m_20702_(16) instead of 64.
     */
    public static final RegistryObject<EntityType<DarkBulletEntity>> DARK_BULLET =
        ENTITIES.register("dark_bullet", () ->
            EntityType.Builder.<DarkBulletEntity>m_20704_(DarkBulletEntity::new, MobCategory.MISC)
                .m_20699_(0.5f, 0.5f).m_20702_(16).m_20717_(1)
                .m_20712_(DARK_BULLET_ID.toString()));

    private static final ResourceLocation DARK_SLASH_ID =
        new ResourceLocation("aldeto", "dark_slash");
    /**
     * Among the projectiles that pass m_20702_(16), this is the only one whose two m_20699_ values
     * differ: 3.0 first, then 2.0.
     */
    public static final RegistryObject<EntityType<DarkSlashEntity>> DARK_SLASH =
        ENTITIES.register("dark_slash", () ->
            EntityType.Builder.<DarkSlashEntity>m_20704_(DarkSlashEntity::new, MobCategory.MISC)
                .m_20699_(3.0f, 2.0f).m_20702_(16).m_20717_(1)
                .m_20712_(DARK_SLASH_ID.toString()));

    // ── Small Lesser Taratect ──
    public static final RegistryObject<EntityType<SmallLesserTaratect>> SMALL_LESSER_TARATECT =
        ENTITIES.register("small_lesser_taratect", () ->
            EntityType.Builder.<SmallLesserTaratect>m_20704_(SmallLesserTaratect::new, MobCategory.MONSTER)
                .m_20699_(1.1f, 0.8f).m_20702_(8)
                .m_20712_("small_lesser_taratect"));

    // ── Small Taratect ──
    public static final RegistryObject<EntityType<SmallTaratect>> SMALL_TARATECT =
        ENTITIES.register("small_taratect", () ->
            EntityType.Builder.<SmallTaratect>m_20704_(SmallTaratect::new, MobCategory.MONSTER)
                .m_20699_(1.1f, 0.8f).m_20702_(8)
                .m_20712_("small_taratect"));

    // ── Elroe Frog ──
    public static final RegistryObject<EntityType<ElroeFrog>> ELROE_FROG =
        ENTITIES.register("elroe_frog", () ->
            EntityType.Builder.<ElroeFrog>m_20704_(ElroeFrog::new, MobCategory.MONSTER)
                .m_20699_(0.6f, 0.4f).m_20702_(8)
                .m_20712_("elroe_frog"));

    // ── Elroe Geafrog ──
    public static final RegistryObject<EntityType<ElroeGeafrog>> ELROE_GEAFROG =
        ENTITIES.register("elroe_geafrog", () ->
            EntityType.Builder.<ElroeGeafrog>m_20704_(ElroeGeafrog::new, MobCategory.MONSTER)
                .m_20699_(1.0f, 0.8f).m_20702_(8)
                .m_20712_("elroe_geafrog"));

    // ── Elroe Baladorado ──
    public static final RegistryObject<EntityType<ElroeBaladorado>> ELROE_BALADORADO =
        ENTITIES.register("elroe_baladorado", () ->
            EntityType.Builder.<ElroeBaladorado>m_20704_(ElroeBaladorado::new, MobCategory.MONSTER)
                .m_20699_(0.4f, 0.4f).m_20702_(10)
                .m_20712_("elroe_baladorado"));

    // ── Elroe Randanel ──
    public static final RegistryObject<EntityType<ElroeRandanel>> ELROE_RANDANEL =
        ENTITIES.register("elroe_randanel", () ->
            EntityType.Builder.<ElroeRandanel>m_20704_(ElroeRandanel::new, MobCategory.MONSTER)
                .m_20699_(0.6f, 1.0f).m_20702_(20)
                .m_20712_("elroe_randanel"));

    // ── Snake Body Segment ──
    public static final RegistryObject<EntityType<SnakeBodySegmentEntity>> SNAKE_BODY_SEGMENT =
        ENTITIES.register("snake_body_segment", () ->
            EntityType.Builder.<SnakeBodySegmentEntity>m_20704_(SnakeBodySegmentEntity::new, MobCategory.MONSTER)
                .m_20699_(0.5f, 0.3f).m_20702_(10).m_20716_()
                .m_20712_("snake_body_segment"));

    // ── Snake Tail ──
    public static final RegistryObject<EntityType<SnakeTailEntity>> SNAKE_TAIL =
        ENTITIES.register("snake_tail", () ->
            EntityType.Builder.<SnakeTailEntity>m_20704_(SnakeTailEntity::new, MobCategory.MONSTER)
                .m_20699_(0.5f, 0.25f).m_20702_(10).m_20716_()
                .m_20712_("snake_tail"));

    // ── Goblin ──
    public static final RegistryObject<EntityType<GoblinMob>> GOBLIN =
        ENTITIES.register("goblin", () ->
            EntityType.Builder.<GoblinMob>m_20704_(GoblinMob::new, MobCategory.CREATURE)
                .m_20699_(0.6f, 1.2f).m_20702_(10)
                .m_20712_("goblin"));

    // ── Elroe Gastruch ──
    public static final RegistryObject<EntityType<ElroeGastruch>> ELROE_GASTRUCH =
        ENTITIES.register("elroe_gastruch", () ->
            EntityType.Builder.<ElroeGastruch>m_20704_(ElroeGastruch::new, MobCategory.MONSTER)
                .m_20699_(0.5f, 0.4f).m_20702_(8)
                .m_20712_("elroe_gastruch"));

    // ── Elroe Ferect ──
    public static final RegistryObject<EntityType<ElroeFerect>> ELROE_FERECT =
        ENTITIES.register("elroe_ferect", () ->
            EntityType.Builder.<ElroeFerect>m_20704_(ElroeFerect::new, MobCategory.MONSTER)
                .m_20699_(0.3f, 0.3f).m_20702_(10)
                .m_20712_("elroe_ferect"));

    // ── Centipede Body Segment ──
    public static final RegistryObject<EntityType<CentipedeBodySegmentEntity>> CENTIPEDE_BODY_SEGMENT =
        ENTITIES.register("centipede_body_segment", () ->
            EntityType.Builder.<CentipedeBodySegmentEntity>m_20704_(CentipedeBodySegmentEntity::new, MobCategory.MONSTER)
                .m_20699_(0.5f, 0.25f).m_20702_(10).m_20716_()
                .m_20712_("centipede_body_segment"));

    // ── Centipede Tail ──
    public static final RegistryObject<EntityType<CentipedeTailEntity>> CENTIPEDE_TAIL =
        ENTITIES.register("centipede_tail", () ->
            EntityType.Builder.<CentipedeTailEntity>m_20704_(CentipedeTailEntity::new, MobCategory.MONSTER)
                .m_20699_(0.4f, 0.2f).m_20702_(10).m_20716_()
                .m_20712_("centipede_tail"));

    // ── Earth Dragon Araba ──
    public static final RegistryObject<EntityType<EarthDragonAraba>> EARTH_DRAGON_ARABA =
        ENTITIES.register("earth_dragon_araba", () ->
            EntityType.Builder.<EarthDragonAraba>m_20704_(EarthDragonAraba::new, MobCategory.MONSTER)
                .m_20699_(2.0f, 3.0f).m_20702_(64)
                .m_20712_("earth_dragon_araba"));

    // ── Small Lesser Snail ──
    public static final RegistryObject<EntityType<SmallLesserSnail>> SMALL_LESSER_SNAIL =
        ENTITIES.register("small_lesser_snail", () ->
            EntityType.Builder.<SmallLesserSnail>m_20704_(SmallLesserSnail::new, MobCategory.MONSTER)
                .m_20699_(0.3f, 0.4f).m_20702_(8)
                .m_20712_("small_lesser_snail"));

    // ── Anogratch ──
    public static final RegistryObject<EntityType<Anogratch>> ANOGRATCH =
        ENTITIES.register("anogratch", () ->
            EntityType.Builder.<Anogratch>m_20704_(Anogratch::new, MobCategory.MONSTER)
                .m_20699_(0.8f, 1.2f).m_20702_(10)
                .m_20712_("anogratch"));

    // ── Finjicote ──
    public static final RegistryObject<EntityType<Finjicote>> FINJICOTE =
        ENTITIES.register("finjicote", () ->
            EntityType.Builder.<Finjicote>m_20704_(Finjicote::new, MobCategory.MONSTER)
                .m_20699_(0.8f, 0.8f).m_20702_(10)
                .m_20712_("finjicote"));

    // ── High Finjicote ──
    public static final RegistryObject<EntityType<HighFinjicote>> HIGH_FINJICOTE =
        ENTITIES.register("high_finjicote", () ->
            EntityType.Builder.<HighFinjicote>m_20704_(HighFinjicote::new, MobCategory.MONSTER)
                .m_20699_(1.0f, 1.0f).m_20702_(10)
                .m_20712_("high_finjicote"));

    /**
     * Méthode d'enregistrement (déclenche le chargement de la classe).
     */
    public static void register() {
        // Only logs; the registrations come from calling this static method at all, which
        // initializes MobRegistry and runs every ENTITIES.register call above. A second call logs
        // again but registers nothing new, since class initialization happens once.
        AldeToMod.LOGGER.info("Registering mobs...");
    }
}
