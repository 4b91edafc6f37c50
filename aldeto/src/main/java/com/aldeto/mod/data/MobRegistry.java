/*
 * Declares the mod's entity types as deferred entries in one DeferredRegister for the entity-type
 * registry. Each public field holds a RegistryObject whose supplier builds an EntityType from a
 * constructor reference, a MobCategory and a chain of builder settings. Forge calls each supplier
 * during entity-type registration, not when the class loads. The sixteen ResourceLocation
 * constants supply the m_20712_ string of the entries that use them; the other entries pass a
 * literal. Loading the class runs every ENTITIES.register call in declaration order, and the
 * suppliers run only if ENTITIES has been attached to the mod event bus.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.HybridAldetoMob;
import com.aldeto.mod.core.entity.anogratch.Anogratch;
import com.aldeto.mod.core.entity.basilisks.ElroeBasilisk;
import com.aldeto.mod.core.entity.bees.Finjicote;
import com.aldeto.mod.core.entity.bees.HighFinjicote;
import com.aldeto.mod.core.entity.bugs.ElroeGastruch;
import com.aldeto.mod.core.entity.centipedes.CentipedeBodySegmentEntity;
import com.aldeto.mod.core.entity.centipedes.CentipedeTailEntity;
import com.aldeto.mod.core.entity.centipedes.ElroeFerect;
import com.aldeto.mod.core.entity.dinosaurs.ElroeRandanel;
import com.aldeto.mod.core.entity.earthdragon.EarthDragonAraba;
import com.aldeto.mod.core.entity.earthdragon.ElroeKolift;
import com.aldeto.mod.core.entity.eggs.EggEntity;
import com.aldeto.mod.core.entity.firedragon.ElroeGunerush;
import com.aldeto.mod.core.entity.firedragon.ElroeGuneseven;
import com.aldeto.mod.core.entity.fish.ElroeDaznatch;
import com.aldeto.mod.core.entity.frogs.ElroeFrog;
import com.aldeto.mod.core.entity.frogs.ElroeGeafrog;
import com.aldeto.mod.core.entity.goblins.GoblinMob;
import com.aldeto.mod.core.entity.humans.HumanEntity;
import com.aldeto.mod.core.entity.mice.ElroeGreym;
import com.aldeto.mod.core.entity.others.BlackMagicMissileEntity;
import com.aldeto.mod.core.entity.others.BlackSpearEntity;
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
import com.aldeto.mod.core.entity.others.ThreadHookEntity;
import com.aldeto.mod.core.entity.others.ThreadProjectileEntity;
import com.aldeto.mod.core.entity.others.WaterFlowEntity;
import com.aldeto.mod.core.entity.penguins.ElroePeckatot;
import com.aldeto.mod.core.entity.snails.SmallLesserSnail;
import com.aldeto.mod.core.entity.snakes.ElroeBaladorado;
import com.aldeto.mod.core.entity.snakes.SnakeBodySegmentEntity;
import com.aldeto.mod.core.entity.snakes.SnakeTailEntity;
import com.aldeto.mod.core.entity.spiders.LesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallLesserTaratect;
import com.aldeto.mod.core.entity.spiders.SmallPoisonTaratect;
import com.aldeto.mod.core.entity.spiders.SmallTaratect;
import com.aldeto.mod.core.entity.spiders.Taratect;
import com.aldeto.mod.core.entity.spiders.ZoaEle;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state and is never instantiated. Static fields initialize from top to bottom,
 * so the ID constants and ENTITIES are set before the first RegistryObject initializer reads them.
 * If any initializer throws, class loading fails, and later uses of MobRegistry throw
 * NoClassDefFoundError.
 */
public class MobRegistry {

    /**
     * These paths repeat the names given to ENTITIES.register below, and the namespace repeats the
     * one passed to DeferredRegister.create, so change them together. toString() joins namespace
     * and path with a colon: SPIDER_WEB_PROJECTILE_ID yields "aldeto:spider_web_projectile",
     * which is the string the projectile entries pass to m_20712_.
     */
    private static final ResourceLocation SPIDER_WEB_PROJECTILE_ID = new ResourceLocation("aldeto", "spider_web_projectile");
    /**
     * Each ID constant is read by exactly one entry below, in its m_20712_ call. A path containing
     * characters outside lowercase letters, digits and _ - . / makes the ResourceLocation
     * constructor throw during class initialization, which aborts loading of the whole registry.
     */
    private static final ResourceLocation SPIDER_WEB_TRAP_ID = new ResourceLocation("aldeto", "spider_web_trap");
    private static final ResourceLocation SPIDER_WEB_BIND_ID = new ResourceLocation("aldeto", "spider_web_bind");
    private static final ResourceLocation ENERGY_BALL_ID = new ResourceLocation("aldeto", "energy_ball");
    private static final ResourceLocation POISON_BALL_ID = new ResourceLocation("aldeto", "poison_ball");
    private static final ResourceLocation EXPEL_PROJECTILE_ID = new ResourceLocation("aldeto", "expel_projectile");
    private static final ResourceLocation PEBBLE_PROJECTILE_ID = new ResourceLocation("aldeto", "pebble_projectile");
    private static final ResourceLocation FIREBALL_PROJECTILE_ID = new ResourceLocation("aldeto", "fireball_projectile");
    private static final ResourceLocation EARTH_BALL_PROJECTILE_ID = new ResourceLocation("aldeto", "earth_ball_projectile");
    /**
     * FORTRESS_SHELL_ID and the constants after it follow the same pattern. Renaming only the
     * constant or only the register key leaves the two strings out of step, because nothing here
     * derives one from the other.
     */
    private static final ResourceLocation FORTRESS_SHELL_ID = new ResourceLocation("aldeto", "fortress_shell");
    private static final ResourceLocation DARK_BULLET_ID = new ResourceLocation("aldeto", "dark_bullet");
    private static final ResourceLocation DARK_SLASH_ID = new ResourceLocation("aldeto", "dark_slash");
    private static final ResourceLocation BLACK_MAGIC_MISSILE_ID = new ResourceLocation("aldeto", "black_magic_missile");
    private static final ResourceLocation THREAD_HOOK_ID = new ResourceLocation("aldeto", "thread_hook");
    private static final ResourceLocation THREAD_PROJECTILE_ID = new ResourceLocation("aldeto", "thread_projectile");
    private static final ResourceLocation BLACK_SPEAR_ID = new ResourceLocation("aldeto", "black_spear");

    /**
     * ENTITIES must stay declared above every RegistryObject field below. Those fields call
     * ENTITIES.register from their static initializers, and Java rejects a simple-name use of a
     * static field before its declaration. The "aldeto" passed here becomes the namespace of
     * every name registered through it, so "goblin" is registered as aldeto:goblin.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.f_256939_, "aldeto");

    /**
     * The lambda is stored here, not called, so no EntityType exists yet. Until Forge runs
     * registration, the RegistryObject is empty and get() on it throws. SpiderWebProjectile::new
     * has to fit the builder's factory shape, which takes the EntityType and the Level, and the
     * compiler checks this. The values 0.25f, 0.25f are width and height in blocks, so the box
     * reaches 0.125 blocks to each side of the entity's position.
     */
    public static final RegistryObject<EntityType<SpiderWebProjectile>> SPIDER_WEB_PROJECTILE =
            ENTITIES.register("spider_web_projectile", () ->
                    EntityType.Builder.<SpiderWebProjectile>m_20704_(SpiderWebProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20702_(10)
                            .m_20712_(SPIDER_WEB_PROJECTILE_ID.toString())
            );

    /**
     * Gives a flat box 0.6 blocks wide on both horizontal axes and 0.2 high. Because m_20717_ is
     * not called, this entry keeps the builder's default update interval, unlike ENERGY_BALL,
     * which sets 1.
     */
    public static final RegistryObject<EntityType<SpiderWebTrapEntity>> SPIDER_WEB_TRAP =
            ENTITIES.register("spider_web_trap", () ->
                    EntityType.Builder.<SpiderWebTrapEntity>m_20704_(SpiderWebTrapEntity::new, MobCategory.MISC)
                            .m_20699_(0.6f, 0.2f)
                            .m_20702_(10)
                            .m_20712_(SPIDER_WEB_TRAP_ID.toString())
            );

    /**
     * A box of 1.1 by 2.1 is larger in both directions than the 0.6 by 1.8 given to HUMAN below.
     * The tracking range of 10 is counted in chunks, so clients within 160 blocks receive this
     * entity, subject to the server's view-distance limit.
     */
    public static final RegistryObject<EntityType<SpiderWebBindEntity>> SPIDER_WEB_BIND =
            ENTITIES.register("spider_web_bind", () ->
                    EntityType.Builder.<SpiderWebBindEntity>m_20704_(SpiderWebBindEntity::new, MobCategory.MISC)
                            .m_20699_(1.1f, 2.1f)
                            .m_20702_(10)
                            .m_20712_(SPIDER_WEB_BIND_ID.toString())
            );

    /**
     * A tracking range of 64 chunks is nominally 1024 blocks, but the server clamps it to its view
     * distance, so that limit usually decides. m_20717_(1) sends a position update every tick; a
     * value of 3 would send one every third tick.
     */
    public static final RegistryObject<EntityType<EnergyBallEntity>> ENERGY_BALL =
            ENTITIES.register("energy_ball", () ->
                    EntityType.Builder.<EnergyBallEntity>m_20704_(EnergyBallEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_(ENERGY_BALL_ID.toString())
            );

    /**
     * This entry has no ID constant and passes the bare path "water_flow" to m_20712_, not the
     * "aldeto:" form the projectile entries above use.
     */
    public static final RegistryObject<EntityType<WaterFlowEntity>> WATER_FLOW =
            ENTITIES.register("water_flow", () ->
                    EntityType.Builder.<WaterFlowEntity>m_20704_(WaterFlowEntity::new, MobCategory.MISC)
                            .m_20699_(2.0f, 0.5f)
                            .m_20702_(8)
                            .m_20717_(3)
                            .m_20712_("water_flow")
            );

    /**
     * Like WATER_FLOW, this entry passes the bare "lightning_flow" to m_20712_ and has no ID
     * constant. Its box is 2.0 blocks on each side, and it shares ENERGY_BALL's range of 64 and
     * interval of 1.
     */
    public static final RegistryObject<EntityType<LightningFlowEntity>> LIGHTNING_FLOW =
            ENTITIES.register("lightning_flow", () ->
                    EntityType.Builder.<LightningFlowEntity>m_20704_(LightningFlowEntity::new, MobCategory.MISC)
                            .m_20699_(2.0f, 2.0f)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_("lightning_flow")
            );


    /**
     * Uses the same size and range as SPIDER_WEB_PROJECTILE (0.25 blocks and 10 chunks) and also
     * omits m_20717_. The field name and the key use "poison_ball", while the class name ends in
     * Projectile.
     */
    public static final RegistryObject<EntityType<PoisonBallProjectile>> POISON_BALL =
            ENTITIES.register("poison_ball", () ->
                    EntityType.Builder.<PoisonBallProjectile>m_20704_(PoisonBallProjectile::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20702_(10)
                            .m_20712_(POISON_BALL_ID.toString())
            );

    /**
     * A range of 16 chunks is 256 blocks before the view-distance clamp, and this entry sets the
     * one-tick update interval.
     */
    public static final RegistryObject<EntityType<ExpelProjectileEntity>> EXPEL_PROJECTILE =
            ENTITIES.register("expel_projectile", () ->
                    EntityType.Builder.<ExpelProjectileEntity>m_20704_(ExpelProjectileEntity::new, MobCategory.MISC)
                            .m_20699_(0.35f, 0.35f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(EXPEL_PROJECTILE_ID.toString())
            );

    /**
     * PEBBLE_PROJECTILE, FIREBALL_PROJECTILE, EARTH_BALL_PROJECTILE, THREAD_HOOK and BLACK_SPEAR
     * share identical builder settings: 0.3 by 0.3, range 16, interval 1. Only the class and the
     * key tell these types apart.
     */
    public static final RegistryObject<EntityType<PebbleProjectileEntity>> PEBBLE_PROJECTILE =
            ENTITIES.register("pebble_projectile", () ->
                    EntityType.Builder.<PebbleProjectileEntity>m_20704_(PebbleProjectileEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(PEBBLE_PROJECTILE_ID.toString())
            );

    /**
     * Gets its own key, so a saved entity of this type reloads as FireballProjectileEntity, even
     * though the builder settings match PEBBLE_PROJECTILE.
     */
    public static final RegistryObject<EntityType<FireballProjectileEntity>> FIREBALL_PROJECTILE =
            ENTITIES.register("fireball_projectile", () ->
                    EntityType.Builder.<FireballProjectileEntity>m_20704_(FireballProjectileEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(FIREBALL_PROJECTILE_ID.toString())
            );
    /**
     * The registry path "earth_ball_projectile" and EARTH_BALL_PROJECTILE_ID hold the same string
     * and have to change together.
     */
    public static final RegistryObject<EntityType<EarthBallProjectileEntity>> EARTH_BALL_PROJECTILE =
            ENTITIES.register("earth_ball_projectile", () ->
                    EntityType.Builder.<EarthBallProjectileEntity>m_20704_(EarthBallProjectileEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(EARTH_BALL_PROJECTILE_ID.toString())
            );
    /**
     * Width applies to both horizontal axes, so 6.0 by 6.0 gives a cube, the largest box in this
     * registry. It reaches 3 blocks out from the position on each horizontal axis and 6 blocks up
     * from the position's y.
     */
    public static final RegistryObject<EntityType<FortressShellEntity>> FORTRESS_SHELL =
            ENTITIES.register("fortress_shell", () ->
                    EntityType.Builder.<FortressShellEntity>m_20704_(FortressShellEntity::new, MobCategory.MISC)
                            .m_20699_(6.0f, 6.0f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(FORTRESS_SHELL_ID.toString())
            );
    /**
     * A 0.5 box, the same size as ENERGY_BALL, but with a range of 16 chunks instead of 64.
     */
    public static final RegistryObject<EntityType<DarkBulletEntity>> DARK_BULLET =
            ENTITIES.register("dark_bullet", () ->
                    EntityType.Builder.<DarkBulletEntity>m_20704_(DarkBulletEntity::new, MobCategory.MISC)
                            .m_20699_(0.5f, 0.5f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(DARK_BULLET_ID.toString())
            );
    /**
     * The box is 3.0 wide and 2.0 high. Because one width covers both x and z, the footprint is 3
     * by 3 and cannot be made longer along one axis through this builder.
     */
    public static final RegistryObject<EntityType<DarkSlashEntity>> DARK_SLASH =
            ENTITIES.register("dark_slash", () ->
                    EntityType.Builder.<DarkSlashEntity>m_20704_(DarkSlashEntity::new, MobCategory.MISC)
                            .m_20699_(3.0f, 2.0f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(DARK_SLASH_ID.toString())
            );
    /**
     * A 0.4 box, between the 0.3 entries and the 0.5 entries, with the same range of 16 and
     * interval of 1 as its neighbours.
     */
    public static final RegistryObject<EntityType<BlackMagicMissileEntity>> BLACK_MAGIC_MISSILE =
            ENTITIES.register("black_magic_missile", () ->
                    EntityType.Builder.<BlackMagicMissileEntity>m_20704_(BlackMagicMissileEntity::new, MobCategory.MISC)
                            .m_20699_(0.4f, 0.4f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(BLACK_MAGIC_MISSILE_ID.toString())
            );
    /**
     * Registered as aldeto:thread_hook. THREAD_HOOK_ID supplies the matching string for m_20712_.
     */
    public static final RegistryObject<EntityType<ThreadHookEntity>> THREAD_HOOK =
            ENTITIES.register("thread_hook", () ->
                    EntityType.Builder.<ThreadHookEntity>m_20704_(ThreadHookEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(THREAD_HOOK_ID.toString())
            );
    /**
     * Unlike THREAD_HOOK, this entry uses a range of 10 and no m_20717_, matching
     * SPIDER_WEB_PROJECTILE and POISON_BALL.
     */
    public static final RegistryObject<EntityType<ThreadProjectileEntity>> THREAD_PROJECTILE =
            ENTITIES.register("thread_projectile", () ->
                    EntityType.Builder.<ThreadProjectileEntity>m_20704_(ThreadProjectileEntity::new, MobCategory.MISC)
                            .m_20699_(0.25f, 0.25f)
                            .m_20702_(10)
                            .m_20712_(THREAD_PROJECTILE_ID.toString())
            );

    /**
     * The last entry that takes its m_20712_ string from an ID constant. Every entry after it
     * passes a literal path.
     */
    public static final RegistryObject<EntityType<BlackSpearEntity>> BLACK_SPEAR =
            ENTITIES.register("black_spear", () ->
                    EntityType.Builder.<BlackSpearEntity>m_20704_(BlackSpearEntity::new, MobCategory.MISC)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(16)
                            .m_20717_(1)
                            .m_20712_(BLACK_SPEAR_ID.toString())
            );

    /**
     * MONSTER is the vanilla category counted against the hostile natural-spawn cap. The
     * projectile and effect types above use MISC, which natural spawning by category does not
     * pick. From here on, m_20712_ receives the bare registry path, for example
     * "small_lesser_taratect", not the "aldeto:" form.
     */
    public static final RegistryObject<EntityType<SmallLesserTaratect>> SMALL_LESSER_TARATECT =
            ENTITIES.register("small_lesser_taratect", () ->
                    EntityType.Builder.<SmallLesserTaratect>m_20704_(SmallLesserTaratect::new, MobCategory.MONSTER)
                            .m_20699_(0.8f, 0.6f)
                            .m_20702_(8)
                            .m_20712_("small_lesser_taratect")
            );

    /**
     * Keys have to be unique within ENTITIES. A repeated name makes register throw
     * IllegalArgumentException while the class is being initialized, which stops every later field
     * from being set.
     */
    public static final RegistryObject<EntityType<LesserTaratect>> LESSER_TARATECT =
            ENTITIES.register("lesser_taratect", () ->
                    EntityType.Builder.<LesserTaratect>m_20704_(LesserTaratect::new, MobCategory.MONSTER)
                            .m_20699_(1.0f, 0.8f)
                            .m_20702_(8)
                            .m_20712_("lesser_taratect")
            );

    /**
     * Shares SMALL_LESSER_TARATECT's 0.8 by 0.6 box and range of 8. Only the class and key differ.
     */
    public static final RegistryObject<EntityType<SmallPoisonTaratect>> SMALL_POISON_TARATECT =
            ENTITIES.register("small_poison_taratect", () ->
                    EntityType.Builder.<SmallPoisonTaratect>m_20704_(SmallPoisonTaratect::new, MobCategory.MONSTER)
                            .m_20699_(0.8f, 0.6f)
                            .m_20702_(8)
                            .m_20712_("small_poison_taratect")
            );

    /**
     * At 1.2 wide, this is the widest of the spider entries. Its range of 8 chunks reaches 128
     * blocks.
     */
    public static final RegistryObject<EntityType<ZoaEle>> ZOA_ELE =
            ENTITIES.register("zoa_ele", () ->
                    EntityType.Builder.<ZoaEle>m_20704_(ZoaEle::new, MobCategory.MONSTER)
                            .m_20699_(1.2f, 0.8f)
                            .m_20702_(8)
                            .m_20712_("zoa_ele")
            );

    /**
     * This is the third spider entry with the 0.8 by 0.6 box. A new variant could copy this block
     * and change the key, the class and the m_20712_ string together.
     */
    public static final RegistryObject<EntityType<SmallTaratect>> SMALL_TARATECT =
            ENTITIES.register("small_taratect", () ->
                    EntityType.Builder.<SmallTaratect>m_20704_(SmallTaratect::new, MobCategory.MONSTER)
                            .m_20699_(0.8f, 0.6f)
                            .m_20702_(8)
                            .m_20712_("small_taratect")
            );

    /**
     * Taller than it is wide (0.8 by 1.3), and placed in MONSTER like the entries around it.
     */
    public static final RegistryObject<EntityType<ElroePeckatot>> ELROE_PECKATOT =
            ENTITIES.register("elroe_peckatot", () ->
                    EntityType.Builder.<ElroePeckatot>m_20704_(ElroePeckatot::new, MobCategory.MONSTER)
                            .m_20699_(0.8f, 1.3f)
                            .m_20702_(8)
                            .m_20712_("elroe_peckatot")
            );

    /**
     * A 0.5 by 0.4 box, the same as ELROE_GASTRUCH below.
     */
    public static final RegistryObject<EntityType<ElroeGreym>> ELROE_GREYM =
            ENTITIES.register("elroe_greym", () ->
                    EntityType.Builder.<ElroeGreym>m_20704_(ElroeGreym::new, MobCategory.MONSTER)
                            .m_20699_(0.5f, 0.4f)
                            .m_20702_(8)
                            .m_20712_("elroe_greym")
            );

    /**
     * Matches LESSER_TARATECT exactly: 1.0 by 0.8 with a range of 8.
     */
    public static final RegistryObject<EntityType<Taratect>> TARATECT =
            ENTITIES.register("taratect", () ->
                    EntityType.Builder.<Taratect>m_20704_(Taratect::new, MobCategory.MONSTER)
                            .m_20699_(1.0f, 0.8f)
                            .m_20702_(8)
                            .m_20712_("taratect")
            );

    /**
     * ELROE_FROG and ELROE_GEAFROG share a 0.6 by 0.5 box and a range of 8.
     */
    public static final RegistryObject<EntityType<ElroeFrog>> ELROE_FROG =
            ENTITIES.register("elroe_frog", () ->
                    EntityType.Builder.<ElroeFrog>m_20704_(ElroeFrog::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 0.5f)
                            .m_20702_(8)
                            .m_20712_("elroe_frog")
            );

    /**
     * Registered as aldeto:elroe_geafrog. Its settings are identical to ELROE_FROG's.
     */
    public static final RegistryObject<EntityType<ElroeGeafrog>> ELROE_GEAFROG =
            ENTITIES.register("elroe_geafrog", () ->
                    EntityType.Builder.<ElroeGeafrog>m_20704_(ElroeGeafrog::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 0.5f)
                            .m_20702_(8)
                            .m_20712_("elroe_geafrog")
            );

    /**
     * A range of 10 matches SNAKE_BODY_SEGMENT and SNAKE_TAIL below, so clients track all three
     * out to the same distance.
     */
    public static final RegistryObject<EntityType<ElroeBaladorado>> ELROE_BALADORADO =
            ENTITIES.register("elroe_baladorado", () ->
                    EntityType.Builder.<ElroeBaladorado>m_20704_(ElroeBaladorado::new, MobCategory.MONSTER)
                            .m_20699_(0.4f, 0.4f)
                            .m_20702_(10)
                            .m_20712_("elroe_baladorado")
            );

    /**
     * A range of 20 chunks is 320 blocks before the view-distance clamp, the widest range among
     * the MONSTER entries after EARTH_DRAGON_ARABA.
     */
    public static final RegistryObject<EntityType<ElroeRandanel>> ELROE_RANDANEL =
            ENTITIES.register("elroe_randanel", () ->
                    EntityType.Builder.<ElroeRandanel>m_20704_(ElroeRandanel::new, MobCategory.MONSTER)
                            .m_20699_(0.6f, 1.0f)
                            .m_20702_(20)
                            .m_20712_("elroe_randanel")
            );

    /**
     * This entry, SNAKE_TAIL, CENTIPEDE_BODY_SEGMENT and CENTIPEDE_TAIL are the only four that
     * call m_20716_, so removing that call changes just these types. They are still placed in
     * MONSTER.
     */
    public static final RegistryObject<EntityType<SnakeBodySegmentEntity>> SNAKE_BODY_SEGMENT =
            ENTITIES.register("snake_body_segment",
                    () -> EntityType.Builder.<SnakeBodySegmentEntity>m_20704_(SnakeBodySegmentEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5f, 0.3f)
                            .m_20702_(10)
                            .m_20716_()
                            .m_20712_("snake_body_segment")
            );

    /**
     * Lower than the body segment (0.25 against 0.3) at the same width and range.
     */
    public static final RegistryObject<EntityType<SnakeTailEntity>> SNAKE_TAIL =
            ENTITIES.register("snake_tail",
                    () -> EntityType.Builder.<SnakeTailEntity>m_20704_(SnakeTailEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5f, 0.25f)
                            .m_20702_(10)
                            .m_20716_()
                            .m_20712_("snake_tail")
            );

    /**
     * GOBLIN is in CREATURE, as are GENERIC_ALDETO_MOB, HUMAN and HUMAN_BODY, so it counts
     * toward the passive-creature cap rather than the monster one.
     */
    public static final RegistryObject<EntityType<GoblinMob>> GOBLIN = ENTITIES.register("goblin", () ->
            EntityType.Builder.<GoblinMob>m_20704_(GoblinMob::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.2f)
                    .m_20702_(10)
                    .m_20712_("goblin")
    );

    /**
     * Its 0.5 by 0.4 box and range of 8 match ELROE_GREYM.
     */
    public static final RegistryObject<EntityType<ElroeGastruch>> ELROE_GASTRUCH =
            ENTITIES.register("elroe_gastruch", () ->
                    EntityType.Builder.<ElroeGastruch>m_20704_(ElroeGastruch::new, MobCategory.MONSTER)
                            .m_20699_(0.5f, 0.4f)
                            .m_20702_(8)
                            .m_20712_("elroe_gastruch")
            );
    /**
     * A 0.3 box with a range of 10, the same range as the two centipede part types that follow.
     */
    public static final RegistryObject<EntityType<ElroeFerect>> ELROE_FERECT =
            ENTITIES.register("elroe_ferect", () ->
                    EntityType.Builder.<ElroeFerect>m_20704_(ElroeFerect::new, MobCategory.MONSTER)
                            .m_20699_(0.3f, 0.3f)
                            .m_20702_(10)
                            .m_20712_("elroe_ferect")
            );
    /**
     * Same size as SNAKE_TAIL (0.5 by 0.25) and also calls m_20716_.
     */
    public static final RegistryObject<EntityType<CentipedeBodySegmentEntity>> CENTIPEDE_BODY_SEGMENT =
            ENTITIES.register("centipede_body_segment",
                    () -> EntityType.Builder.<CentipedeBodySegmentEntity>m_20704_(CentipedeBodySegmentEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.5f, 0.25f)
                            .m_20702_(10)
                            .m_20716_()
                            .m_20712_("centipede_body_segment")
            );

    /**
     * The smallest of the part types at 0.4 by 0.2.
     */
    public static final RegistryObject<EntityType<CentipedeTailEntity>> CENTIPEDE_TAIL =
            ENTITIES.register("centipede_tail",
                    () -> EntityType.Builder.<CentipedeTailEntity>m_20704_(CentipedeTailEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.4f, 0.2f)
                            .m_20702_(10)
                            .m_20716_()
                            .m_20712_("centipede_tail")
            );

    /**
     * A 2.0 by 3.0 box with a range of 64 chunks, which in practice is clamped to the server view
     * distance. With no m_20717_ call, it keeps the default update interval.
     */
    public static final RegistryObject<EntityType<EarthDragonAraba>> EARTH_DRAGON_ARABA =
            ENTITIES.register("earth_dragon_araba", () ->
                    EntityType.Builder.<EarthDragonAraba>m_20704_(EarthDragonAraba::new, MobCategory.MONSTER)
                            .m_20699_(2.0f, 3.0f)
                            .m_20702_(64)
                            .m_20712_("earth_dragon_araba")
            );
    /**
     * Taller than wide (0.3 by 0.4), with a range of 8.
     */
    public static final RegistryObject<EntityType<SmallLesserSnail>> SMALL_LESSER_SNAIL =
            ENTITIES.register("small_lesser_snail", () ->
                    EntityType.Builder.<SmallLesserSnail>m_20704_(SmallLesserSnail::new, MobCategory.MONSTER)
                            .m_20699_(0.3f, 0.4f)
                            .m_20702_(8)
                            .m_20712_("small_lesser_snail")
            );

    /**
     * A 0.8 by 1.2 box and a range of 10. From here on, each entry writes its register call on the
     * field line.
     */
    public static final RegistryObject<EntityType<Anogratch>> ANOGRATCH = ENTITIES.register("anogratch", () ->
            EntityType.Builder.<Anogratch>m_20704_(Anogratch::new, MobCategory.MONSTER)
                    .m_20699_(0.8f, 1.2f)
                    .m_20702_(10)
                    .m_20712_("anogratch")
    );

    /**
     * A 0.8 cube. HIGH_FINJICOTE below is the 1.0 version with the same range.
     */
    public static final RegistryObject<EntityType<Finjicote>> FINJICOTE = ENTITIES.register("finjicote", () ->
            EntityType.Builder.<Finjicote>m_20704_(Finjicote::new, MobCategory.MONSTER)
                    .m_20699_(0.8f, 0.8f)
                    .m_20702_(10)
                    .m_20712_("finjicote")
    );

    /**
     * A 1.0 by 1.0 box. Its key, aldeto:high_finjicote, is separate from FINJICOTE's.
     */
    public static final RegistryObject<EntityType<HighFinjicote>> HIGH_FINJICOTE = ENTITIES.register("high_finjicote", () ->
            EntityType.Builder.<HighFinjicote>m_20704_(HighFinjicote::new, MobCategory.MONSTER)
                    .m_20699_(1.0f, 1.0f)
                    .m_20702_(10)
                    .m_20712_("high_finjicote")
    );


    /**
     * ELROE_GUNERUSH and ELROE_GUNESEVEN have identical settings, 1.5 by 1.3 with a range of 8.
     */
    public static final RegistryObject<EntityType<ElroeGunerush>> ELROE_GUNERUSH = ENTITIES.register("elroe_gunerush", () ->
            EntityType.Builder.<ElroeGunerush>m_20704_(ElroeGunerush::new, MobCategory.MONSTER)
                    .m_20699_(1.5f, 1.3f)
                    .m_20702_(8)
                    .m_20712_("elroe_gunerush")
    );

    /**
     * Differs from ELROE_GUNERUSH only in class and key.
     */
    public static final RegistryObject<EntityType<ElroeGuneseven>> ELROE_GUNESEVEN = ENTITIES.register("elroe_guneseven", () ->
            EntityType.Builder.<ElroeGuneseven>m_20704_(ElroeGuneseven::new, MobCategory.MONSTER)
                    .m_20699_(1.5f, 1.3f)
                    .m_20702_(8)
                    .m_20712_("elroe_guneseven")
    );

    /**
     * Matches the frog entries' 0.6 by 0.5 box and range of 8.
     */
    public static final RegistryObject<EntityType<ElroeKolift>> ELROE_KOLIFT = ENTITIES.register("elroe_kolift", () ->
            EntityType.Builder.<ElroeKolift>m_20704_(ElroeKolift::new, MobCategory.MONSTER)
                    .m_20699_(0.6f, 0.5f)
                    .m_20702_(8)
                    .m_20712_("elroe_kolift")
    );


    /**
     * ELROE_BASILISK and ELROE_DAZNATCH share the 0.8 by 0.6 box used by several spider entries.
     */
    public static final RegistryObject<EntityType<ElroeBasilisk>> ELROE_BASILISK = ENTITIES.register("elroe_basilisk", () ->
            EntityType.Builder.<ElroeBasilisk>m_20704_(ElroeBasilisk::new, MobCategory.MONSTER)
                    .m_20699_(0.8f, 0.6f)
                    .m_20702_(8)
                    .m_20712_("elroe_basilisk")
    );

    /**
     * Registered in MONSTER like the basilisk above, with the same size and range.
     */
    public static final RegistryObject<EntityType<ElroeDaznatch>> ELROE_DAZNATCH = ENTITIES.register("elroe_daznatch", () ->
            EntityType.Builder.<ElroeDaznatch>m_20704_(ElroeDaznatch::new, MobCategory.MONSTER)
                    .m_20699_(0.8f, 0.6f)
                    .m_20702_(8)
                    .m_20712_("elroe_daznatch")
    );

    /**
     * One of the four CREATURE entries. Its 0.6 by 0.8 box and range of 8 match none of the other
     * three.
     */
    public static final RegistryObject<EntityType<GenericAldetoMob>> GENERIC_ALDETO_MOB = ENTITIES.register("generic_aldeto_mob", () ->
            EntityType.Builder.<GenericAldetoMob>m_20704_(GenericAldetoMob::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 0.8f)
                    .m_20702_(8)
                    .m_20712_("generic_aldeto_mob")
    );


    /**
     * HUMAN and HUMAN_BODY share a 0.6 by 1.8 box, a range of 10 and the CREATURE category.
     */
    public static final RegistryObject<EntityType<HumanEntity>> HUMAN = ENTITIES.register("human", () ->
            EntityType.Builder.<HumanEntity>m_20704_(HumanEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(10)
                    .m_20712_("human")
    );


    /**
     * The key is "human_body" and the class is HybridAldetoMob, so the key, the field name and
     * the class name all differ. Saved entities and the summon command resolve the type by the key
     * aldeto:human_body, not by the class or field name.
     */
    public static final RegistryObject<EntityType<HybridAldetoMob>> HUMAN_BODY = ENTITIES.register("human_body", () ->
            EntityType.Builder.<HybridAldetoMob>m_20704_(HybridAldetoMob::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.8f)
                    .m_20702_(10)
                    .m_20712_("human_body")
    );



    /**
     * MISC, like the projectile entries, so natural spawning by category never picks this type.
     * Instances come only from code that creates them directly.
     */
    public static final RegistryObject<EntityType<EggEntity>> EGG_ENTITY = ENTITIES.register("egg_entity", () ->
            EntityType.Builder.<EggEntity>m_20704_(EggEntity::new, MobCategory.MISC)
                    .m_20699_(0.5f, 0.5f)
                    .m_20702_(8)
                    .m_20712_("egg_entity")
    );




    /**
     * Only writes one log line. It neither calls ENTITIES.register nor attaches ENTITIES to a bus.
     * Calling any static method loads MobRegistry and runs its static initializers first, so each
     * ENTITIES.register call above has run before the message prints. No supplier has been called
     * at that point.
     */
    public static void register() {
        AldeToMod.LOGGER.info("Registering mobs...");
    }
}
