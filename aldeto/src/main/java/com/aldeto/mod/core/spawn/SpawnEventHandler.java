/*
 * Controls which mobs may spawn and sets up villagers, through Forge event handlers plus static
 * spawn-rule predicates that share the signature of a spawn placement check. Vanilla monsters,
 * meaning Enemy types in the minecraft namespace, are thinned in the labyrinth level by random
 * rolls in both the placement and finalize events. Elsewhere they are blocked at finalize and
 * again at level join when the ALLOW_VANILLA_MONSTERS game rule is off. Villagers get gender,
 * skin, name and health once, guarded by the capability's initialized flag, and their data is sent
 * to players when the villager joins and when a player starts tracking it. Breeding is limited to
 * two villagers of different genders.
 */
package com.aldeto.mod.core.spawn;

import com.aldeto.mod.core.ModGameRules;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.VillagerGender;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SyncVillagerDataPacket;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "aldeto")
public class SpawnEventHandler {
    /**
     * Pool for the random display name given to a villager on its first setup. The index is drawn
     * with bound size(), so names can be added or removed with no other change, and two villagers
     * can end up with the same name.
     */
    private static final List<String> VILLAGER_NAMES = List.of(
            "Aiden", "Aria", "Ashton", "Bella", "Blake",
            "Brielle", "Caleb", "Camilla", "Carter", "Chloe",
            "Damon", "Elena", "Ethan", "Freya", "Gavin",
            "Hannah", "Hugo", "Iris", "Jasper", "Kira",
            "Liam", "Mia", "Noah", "Olivia", "Owen",
            "Quinn", "Riley", "Sage", "Theo", "Violet",
            "Xander", "Zara", "Felix", "Luna", "Atlas",
            "Nova", "Kai", "Aurora", "Dante", "Selene",
            "Raven", "Orion", "Lyra", "Caspian", "Elara",
            "Theron", "Isolade", "Rowan", "Bram", "Ingrid",
            "Gareth", "Moira", "Alaric", "Seraphina", "Dorian",
            "Elowen", "Magnus", "Talia", "Roland", "Leander",
            "Rosalind", "Benedict", "Callista"
    );

    /**
     * Key for the level aldeto:the_great_elroe_labyrinth. Every labyrinth-specific branch in this
     * class compares a level's m_46472_ against it with == or !=.
     */
    private static final ResourceKey<Level> LABYRINTH_KEY =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("aldeto", "the_great_elroe_labyrinth"));

    /**
     * Share of vanilla spawns cut in the labyrinth. Both users deny on rolls below it:
     * onSpawnPlacementCheck denies when its roll is < 0.8, and onFinalizeSpawn lets a spawn
     * through only when its own roll is >= 0.8.
     */
    private static final float LABYRINTH_VANILLA_SPAWN_REDUCE_CHANCE = 0.8f;
    /**
     * Shared predicate: the block state under the position must pass m_280296_, the test
     * checkSnailSpawnRules names isSolidGround. Only then, through && short-circuit, is
     * Monster.m_217057_ consulted.
     */
    public static boolean checkTaratectSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }
    /**
     * Same solid-ground-then-Monster.m_217057_ test as checkTaratectSpawnRules.
     */
    public static boolean checkFrogSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }
    public static boolean checkBaladoradoSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        // Rejects before any block lookup when m_123342_ of the position is above 218; a value of
        // exactly 218 still goes on to the ground check.
        if(pos.m_123342_()>218) return false;
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }
    public static boolean checkRandanelSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }
    public static boolean checkGastruchSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        // Accepts only m_123342_ from 0 to 128 inclusive, so -1 or 129 return false at once.
        if(pos.m_123342_()>128||pos.m_123342_()<0) return false;
        // Needs a solid block beside or above the spawn position
        boolean nearWall=false;
        // The five lookups are ORed, so the first solid one short-circuits the rest. Unlike most
        // predicates here, the block below is not checked; only this wall test and then
        // Monster.m_217057_ decide.
        if(level.m_8055_(pos.m_122029_()).m_280296_()||
                level.m_8055_(pos.m_122024_()).m_280296_()||
                level.m_8055_(pos.m_122019_()).m_280296_()||
                level.m_8055_(pos.m_122012_()).m_280296_()||
                level.m_8055_(pos.m_7494_()).m_280296_())
        {
            nearWall=true;
        }
        if(!nearWall) return false;
        return Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkFerectSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        // The window is 180 to 256 inclusive: 179 and 257 are rejected, while 200 goes on to the
        // ground and Monster checks.
        if(pos.m_123342_()>256||pos.m_123342_()<180) return false;
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    /**
     * In the labyrinth only, this denies placement of any entity type whose registry id is in the
     * minecraft namespace; no Enemy check is made here. A roll of 0.5 from m_213780_ is below 0.8
     * and sets DENY. A roll of 0.9 leaves the event's result untouched, so normal placement rules
     * apply.
     */
    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (level.m_46472_() != LABYRINTH_KEY) return;

        var id = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntityType());
        // A type with no registry key, or one from another namespace such as aldeto, is left
        // alone.
        if (id == null || !id.m_135827_().equals("minecraft")) return;

        if (level.m_213780_().m_188501_() < LABYRINTH_VANILLA_SPAWN_REDUCE_CHANCE) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Blokuje spawn wszystkich wrogich mobów vanilla jeśli gamerule allowVanillaMonsters = false.
     *  W Labiryncie blokuje tylko 80% — 20% szansy na spawn podstawowego moba vanilla. */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!(event.getLevel() instanceof Level level)) return;
        // Only entities that isVanillaMonster accepts are affected; every other spawn passes
        // through untouched.
        if (!isVanillaMonster(event.getEntity())) return;

        boolean allowVanilla = level.m_46469_().m_46207_(ModGameRules.ALLOW_VANILLA_MONSTERS);
        // The branch is entered in the labyrinth whatever allowVanilla says, so the game rule does
        // not matter there. Outside the labyrinth, allowVanilla true returns without change, and
        // false cancels every vanilla monster.
        if (!allowVanilla || level.m_46472_() == LABYRINTH_KEY) {
            if (level.m_46472_() == LABYRINTH_KEY) {
                // This uses f_46441_, a roll separate from the placement check, so a mob that
                // survived that roll still faces this one. A roll of 0.85 lets it spawn, and 0.3
                // cancels it.
                if (level.f_46441_.m_188501_() >= LABYRINTH_VANILLA_SPAWN_REDUCE_CHANCE) {
                    return;
                }
            }
            // Both the spawn-cancelled flag and the event cancel are set.
            event.setSpawnCancelled(true);
            event.setCanceled(true);
        }
    }

    /** Dodatkowa blokada przy wejściu encji do świata.
     *  Nie dotyczy wymiaru Labiryntu. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        final Entity entity = event.getEntity();
        // Returns when m_5776_ reports true, before either the monster block or the villager
        // setup, so the steps below run only when it is false.
        if (event.getLevel().m_5776_()) return;

        // Inside the labyrinth this step is skipped, so vanilla monsters that passed both rolls
        // are not removed on join.
        if (isVanillaMonster(entity) && event.getLevel().m_46472_() != LABYRINTH_KEY) {
            boolean allowVanilla = event.getLevel().m_46469_().m_46207_(ModGameRules.ALLOW_VANILLA_MONSTERS);
            if (!allowVanilla) {
                event.setCanceled(true);
                return;
            }
        }

        if (entity instanceof Villager villager) {
            VillagerCapability.get(villager).ifPresent(data -> {
                // Setup runs only while the capability is uninitialized. setInitialized(true)
                // comes last, so later joins with the same data skip the block and keep the
                // gender, skin, name and health already rolled.
                if (!data.isInitialized()) {
                    data.setGender(VillagerGender.random(villager.m_217043_()));
                    // The skin variant is drawn with bound 5 from the villager's own random
                    // source, the same source used for gender, human data and name.
                    data.setSkinVariant(villager.m_217043_().m_188503_(5));
                    data.initHuman(villager.m_217043_());
                    String name = VILLAGER_NAMES.get(villager.m_217043_().m_188503_(VILLAGER_NAMES.size()));
                    villager.m_6593_(Component.m_237113_(name));
                    villager.m_20340_(true);
                    // Keep syncAttributes ahead of the m_21153_ call that receives getMaxHP;
                    // swapping them would apply the health value before the attributes are synced.
                    VillagerCapability.syncAttributes(villager);
                    villager.m_21153_(data.getMaxHP());
                    data.setInitialized(true);
                }
                // Sent on every join, initialized or not, to players tracking the villager.
                // Players who begin tracking later get the same packet from onStartTracking.
                NetworkManager.INSTANCE.send(
                        PacketDistributor.TRACKING_ENTITY.with(() -> villager),
                        new SyncVillagerDataPacket(villager.m_19879_(), data)
                );
            });
        }
    }

    /**
     * Sends the villager's data only to the player who just started tracking it, which covers
     * players the join-time send did not reach. It is skipped when the target level's f_46443_
     * flag is true, and also when the villager has no capability.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof Villager villager
                && !event.getTarget().m_9236_().f_46443_) {
            VillagerCapability.get(villager).ifPresent(data ->
                    NetworkManager.INSTANCE.send(
                            PacketDistributor.PLAYER.with(() -> (ServerPlayer) event.getEntity()),
                            new SyncVillagerDataPacket(villager.m_19879_(), data)
                    )
            );
        }
    }

    /**
     * Two villagers may breed only when their genders differ. A villager without the capability
     * counts as MALE, so two such villagers are cancelled, as is one of them paired with a MALE
     * villager. A villager paired with a parent of any other kind is always cancelled, and pairs
     * with no villager are untouched.
     */
    @SubscribeEvent
    public static void onBabySpawn(BabyEntitySpawnEvent event) {
        if (event.getParentA() instanceof Villager vA && event.getParentB() instanceof Villager vB) {
            VillagerGender genderA = VillagerCapability.get(vA)
                    .map(VillagerCapability.VillagerData::getGender)
                    .orElse(VillagerGender.MALE);
            VillagerGender genderB = VillagerCapability.get(vB)
                    .map(VillagerCapability.VillagerData::getGender)
                    .orElse(VillagerGender.MALE);
            if (genderA == genderB) event.setCanceled(true);
        } else if (event.getParentA() instanceof Villager || event.getParentB() instanceof Villager) {
            event.setCanceled(true);
        }
    }
    /**
     * Same 0 to 128 inclusive window as checkGastruchSpawnRules, but it requires solid ground
     * below instead of the wall test.
     */
    public static boolean checkEarthDragonArabaSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        if(pos.m_123342_()>128||pos.m_123342_()<0) return false;
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    /**
     * Unlike the other predicates, this one never calls Monster.m_217057_, so the three local
     * tests alone decide, and all must hold.
     */
    public static boolean checkSnailSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        boolean isSolidGround = level.m_8055_(pos.m_7495_()).m_280296_();
        // isSurface passes if either m_45524_(pos, 0) is above zero or m_45527_ is true.
        boolean isSurface = level.m_45524_(pos, 0) > 0 || level.m_45527_(pos);
        // The position and the neighbour from m_7494_ must both pass m_60795_, so the mob needs
        // two stacked positions that pass.
        boolean fitsInSpace = level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_();
        return isSolidGround && isSurface && fitsInSpace;
    }

    /**
     * Same solid-ground-then-Monster.m_217057_ test as checkTaratectSpawnRules.
     */
    public static boolean checkAnogratchSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkFinjicoteSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        // In the labyrinth only the Monster rule applies, with no height, surface or ground
        // condition.
        if (level instanceof Level lvl && lvl.m_46472_() == LABYRINTH_KEY)
            return Monster.m_217057_(entityType, level, spawnType, pos, random);

        boolean isSurface = level.m_45527_(pos);
        boolean isUnderground = !isSurface && pos.m_123342_() < 50;
        // Outside the labyrinth, surface positions need m_123342_ above 50 and non-surface ones
        // need it below 50, so exactly 50 never passes. Surface at 64 or non-surface at 30 go on
        // to Monster.m_217057_, while surface at 40 or non-surface at 70 return false.
        if ((isSurface && pos.m_123342_() > 50) || isUnderground)
            return Monster.m_217057_(entityType, level, spawnType, pos, random);
        return false;
    }

    /**
     * This predicate and the five after it apply the same solid-ground-then-Monster.m_217057_ test
     * as checkTaratectSpawnRules.
     */
    public static boolean checkElroeGreymSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkGunerushSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkGunesevenSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkElroeKoliftSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkElroeBasiliskSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    public static boolean checkElroeDaznatchSpawnRules(EntityType<? extends Monster> entityType,LevelAccessor level,MobSpawnType spawnType,BlockPos pos,RandomSource random){
        return level.m_8055_(pos.m_7495_()).m_280296_()&& Monster.m_217057_(entityType,level,spawnType,pos,random);
    }

    /**
     * Vanilla here means an Enemy whose type's registry id is in the minecraft namespace. A null
     * id counts as not vanilla, and enemies from other namespaces never pass.
     */
    private static boolean isVanillaMonster(Entity entity) {
        if (!(entity instanceof Enemy)) return false;
        var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return id != null && id.m_135827_().equals("minecraft");
    }
}
