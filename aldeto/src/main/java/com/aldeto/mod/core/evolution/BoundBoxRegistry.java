/*
 * Works out the collision box a player gets for their current evolution. It also builds the extra
 * part entities for the Arachne form and moves them with the player. getAABBForEvolution checks a
 * per-id override map first; setOverride and clearOverride change that map at runtime. If no
 * override is set, it picks a per-race size table by the evolution's concrete type, and falls back
 * to 0.6 by 1.8. Part entities sit in a per-UUID cache that holds at most 100 players.
 * getMultipartPartsForEvolution fills that cache, and updateMultipartPositions only moves parts
 * already in it, so the getter must run for a player first. Part definitions for other forms are
 * read from MultipartPartLoader by evolution id.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.basilisk.BasiliskEvolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.firedragon.FireDragonEvolution;
import com.aldeto.mod.core.evolution.fish.FishEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.lightdragon.LightDragonEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.mouse.MouseEvolution;
import com.aldeto.mod.core.evolution.penguin.PenguinEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.entity.PartEntity;

public class BoundBoxRegistry {

    /**
     * Fallback width and height, used for a null evolution, for humans, for any unmatched type and
     * for the few race forms mapped to base size.
     */
    private static final float BASE_WIDTH = 0.6F;
    private static final float BASE_HEIGHT = 1.8F;

    // ==================== MultipartPartDef ====================
    /**
     * 多部件部件定义（供外部使用）
     */
    public record MultipartPartDef(String name, float width, float height, double xOffset, double yOffset, double zOffset, boolean pickable, boolean pushable, boolean collision, boolean suffocate) {}
    
    // ==================== MainHitboxDef ====================
    /**
     * 母体主碰撞箱定义
     * - pickable: 母体是否可被选中/攻击（默认true）
     * - pushable: 母体是否可被推动（默认true）
     * - collision: 母体是否有碰撞箱（默认true）
     */
    public record MainHitboxDef(boolean pickable, boolean pushable, boolean collision) {
        /**
         * One shared all-true instance: the main body can be picked, can be pushed and has
         * collision.
         */
        public static final MainHitboxDef DEFAULT = new MainHitboxDef(true, true, true);
    }

    // ==================== 覆盖系统 ====================
    private static final Map<String, EntityDimensions> OVERRIDE_MAP = new HashMap<>();

    /**
     * Replaces any earlier override for the same id. From then on getAABBForEvolution returns
     * these dimensions for that id ahead of every race table, humans included.
     */
    public static void setOverride(String evolutionId, float width, float height) {
        OVERRIDE_MAP.put(evolutionId, EntityDimensions.m_20395_(width, height));
    }

    /**
     * Removing an id that has no override does nothing. Once removed, the form goes back to its
     * race-table size.
     */
    public static void clearOverride(String evolutionId) {
        OVERRIDE_MAP.remove(evolutionId);
    }

    /**
     * Drops every override at once, so all forms go back to their race-table or base sizes.
     */
    public static void clearAllOverrides() {
        OVERRIDE_MAP.clear();
    }

    /**
     * Returns null when the id has no override, unlike getAABBForEvolution, which always returns a
     * size.
     */
    public static EntityDimensions getOverride(String evolutionId) {
        return OVERRIDE_MAP.get(evolutionId);
    }

    /**
     * Resolution order is: null gives the base size, then an override for the id, then the first
     * matching type check below, then the base size again. Example: SpiderEvolution.QUEEN_TARATECT
     * with no override reaches getSpiderDimensions and gets a box 20.0 wide and 12.0 tall.
     */
    public static EntityDimensions getAABBForEvolution(Evolution evolution) {
        if (evolution == null) {
            return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
        }
        // getId() is the same key setOverride stores under, so an override applies to one form,
        // not to a whole race.
        EntityDimensions override = OVERRIDE_MAP.get(evolution.getId());
        if (override != null) {
            return override;
        }
        if (evolution instanceof HumanEvolution) {
            return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
        }
        if (evolution instanceof GoblinEvolution goblin) {
            return getGoblinDimensions(goblin);
        }
        if (evolution instanceof FrogEvolution frog) {
            return getFrogDimensions(frog);
        }
        if (evolution instanceof RandanelEvolution randanel) {
            return getDinoDimensions(randanel);
        }
        if (evolution instanceof SnakeEvolution snake) {
            return getSnakeDimensions(snake);
        }
        if (evolution instanceof SpiderEvolution spider) {
            return getSpiderDimensions(spider);
        }
        if (evolution instanceof SnailEvolution snail) {
            return getSnailDimensions(snail);
        }
        if (evolution instanceof EarthDragonEvolution earthDragon) {
            return getEarthDragonDimensions(earthDragon);
        }
        if (evolution instanceof FireDragonEvolution fireDragon) {
            return getFireDragonDimensions(fireDragon);
        }
        if (evolution instanceof LightDragonEvolution lightDragon) {
            return getLightDragonDimensions(lightDragon);
        }
        if (evolution instanceof BeeEvolution bee) {
            return getBeeDimensions(bee);
        }
        if (evolution instanceof BasiliskEvolution basilisk) {
            return getBasiliskDimensions(basilisk);
        }
        if (evolution instanceof BugEvolution bug) {
            return getBugDimensions(bug);
        }
        if (evolution instanceof CentipedeEvolution centipede) {
            return getCentipedeDimensions(centipede);
        }
        if (evolution instanceof MonkeyEvolution monkey) {
            return getMonkeyDimensions(monkey);
        }
        if (evolution instanceof PenguinEvolution penguin) {
            return getPenguinDimensions(penguin);
        }
        if (evolution instanceof MouseEvolution mouse) {
            return getMouseDimensions(mouse);
        }
        if (evolution instanceof FishEvolution fish) {
            return getFishDimensions(fish);
        }
        // Any Evolution type not matched above gets the base 0.6 by 1.8 box.
        return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
    }
    
    /**
     * Monkey, penguin, mouse and fish each return one fixed size, whichever form is passed in.
     */
    private static EntityDimensions getMonkeyDimensions(MonkeyEvolution evolution) {
        return EntityDimensions.m_20395_(0.6F, 1.2F);
    }
    
    private static EntityDimensions getPenguinDimensions(PenguinEvolution evolution) {
        return EntityDimensions.m_20395_(0.8F, 1.3F);
    }
    
    private static EntityDimensions getMouseDimensions(MouseEvolution evolution) {
        return EntityDimensions.m_20395_(0.4F, 0.3F);
    }
    
    private static EntityDimensions getFishDimensions(FishEvolution evolution) {
        return EntityDimensions.m_20395_(1.0F, 1.0F);
    }

    // ==================== 蜘蛛族体型 ====================
    private static EntityDimensions getSpiderDimensions(SpiderEvolution e) {
        // Several spider forms share a box. For example, SMALL_TARATECT, SMALL_POISON_TARATECT and
        // MINIMUM_LESSER_HORO_NEIA are all 0.8 wide by 0.6 tall. ARACHNE's main box here is 2.0 by
        // 3.0; its separate chassis and torso parts are built in getMultipartPartsForEvolution.
        return switch (e) {
            case SMALL_LESSER_TARATECT -> EntityDimensions.m_20395_(0.4F, 0.4F);
            case SMALL_TARATECT, SMALL_POISON_TARATECT, MINIMUM_LESSER_HORO_NEIA ->
                EntityDimensions.m_20395_(0.8F, 0.6F);
            case ZOA_ELE -> EntityDimensions.m_20395_(1.2F, 0.8F);

            case LESSER_TARATECT -> EntityDimensions.m_20395_(1.3F, 1.0F);
            case POISON_TARATECT, TARATECT, LESSER_POISON_TARATECT ->
                EntityDimensions.m_20395_(2.0F, 1.6F);
            case GREAT_TARATECT, GREAT_POISON_TARATECT -> EntityDimensions.m_20395_(5.0F, 2.5F);
            case EDE_SAINE -> EntityDimensions.m_20395_(2.0F, 1.0F);
            case ZANA_HOROWA -> EntityDimensions.m_20395_(3.4F, 1.8F);

            case ARCH_TARATECT -> EntityDimensions.m_20395_(6.0F, 3.5F);
            case GREATER_TARATECT, GREATER_POISON_TARATECT, ORTHOCADINAHT ->
                EntityDimensions.m_20395_(11.0F, 5.0F);
            case QUEEN_TARATECT -> EntityDimensions.m_20395_(20.0F, 12.0F);
            case ARACHNE -> EntityDimensions.m_20395_(2.0F, 3.0F);

            // These two forms keep the base player box even though they are spider forms.
            case PUPPET_TARATECT, ORIGIN_TARATECT -> EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);

            // Only this race switch has a default, so a spider constant added without a case gets
            // the base size instead of failing to compile.
            default -> EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
        };
    }

    // ==================== 哥布林族体型 ====================
    private static EntityDimensions getGoblinDimensions(GoblinEvolution e) {
        // There is no default branch, so the switch expression must name every GoblinEvolution
        // constant, and a new constant will not compile until it gets a case here. ONI drops back
        // to the base size, while OGRE_GENERAL and OGRE_KING before it are 4.6 tall.
        return switch (e) {
            case GOBLIN -> EntityDimensions.m_20395_(0.6F, 1.0F);
            case GOBLIN_FIGHTER, GOBLIN_RANGER, GOBLIN_SHAMAN ->
                EntityDimensions.m_20395_(0.6F, 1.2F);

            case HOBGOBLIN -> EntityDimensions.m_20395_(0.7F, 2.2F);
            case HIGH_GOBLIN -> EntityDimensions.m_20395_(0.9F, 2.3F);

            case OGRE, OGRE_SHAMAN -> EntityDimensions.m_20395_(1.7F, 3.5F);
            case HIGH_OGRE -> EntityDimensions.m_20395_(1.7F, 4.0F);
            case OGRE_GENERAL -> EntityDimensions.m_20395_(2.0F, 4.6F);
            case OGRE_KING -> EntityDimensions.m_20395_(2.0F, 4.6F);
            case ONI -> EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
        };
    }
    
    // ==================== 青蛙族体型 ====================
    private static EntityDimensions getFrogDimensions(FrogEvolution e) {
        // Both frog forms get a box 0.6 wide by 0.5 tall.
        return switch (e) {
            case ELROE_FROG -> EntityDimensions.m_20395_(0.6F, 0.5F);
            case ELROE_GEAFROG -> EntityDimensions.m_20395_(0.6F, 0.5F);
        };
    }

    // ==================== 恐龙族体型 ====================
    private static EntityDimensions getDinoDimensions(RandanelEvolution e) {
        // With only one constant the switch still has no default, so any new Randanel form needs a
        // case here before it compiles; the snake, bug, basilisk and centipede switches below work
        // the same way.
        return switch (e) {
            case ELROE_RANDANEL -> EntityDimensions.m_20395_(0.8F, 1.4F);
        };
    }
    
    // ==================== 蛇族体型 ====================
    private static EntityDimensions getSnakeDimensions(SnakeEvolution e) {
        return switch (e) {
            case ELROE_BALADORADO -> EntityDimensions.m_20395_(1.5F, 1.5F);
        };
    }
    
    // ==================== 蜗牛族体型 ====================
    private static EntityDimensions getSnailDimensions(SnailEvolution e) {
        // Sizes range from 0.3 by 0.4 for SMALL_LESSER_SNAIL to 1.6 by 4.0 for GAIA_CARAPACE.
        // Every constant has its own case and there is no default.
        return switch (e) {
            case SMALL_LESSER_SNAIL -> EntityDimensions.m_20395_(0.3F, 0.4F);
            case SMALL_GREEN_SNAIL -> EntityDimensions.m_20395_(0.4F, 0.7F);
            case GREEN_SNAIL -> EntityDimensions.m_20395_(0.6F, 1.1F);
            case IRON_SHELL_SNAIL -> EntityDimensions.m_20395_(0.9F, 1.8F);
            case FORTRESS_SNAIL -> EntityDimensions.m_20395_(1.2F, 2.8F);
            case GAIA_CARAPACE -> EntityDimensions.m_20395_(1.6F, 4.0F);
            case MAIDEN_CORN_SNAIL -> EntityDimensions.m_20395_(0.6F, 1.3F);
            case HARVEST_BARONESS -> EntityDimensions.m_20395_(0.7F, 1.8F);
            case CORN_MAID_VALKYRIE -> EntityDimensions.m_20395_(0.8F, 2.2F);
            case SCALED_SLIME_SNAIL -> EntityDimensions.m_20395_(0.5F, 1.1F);
            case GREATER_SCALED_SNAIL -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case ARCH_SCALED_SNAIL -> EntityDimensions.m_20395_(0.7F, 2.0F);
            case CORN_CARAPACE_PRINCESS -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }
    
    // ==================== 土龙族体型 ====================
    private static EntityDimensions getEarthDragonDimensions(EarthDragonEvolution e) {
        // EARTH_DRAGON_ARABA jumps to 6.0 by 9.0, five times the width of ELROE_KORAITH listed
        // before it.
        return switch (e) {
            case ELROE_KOLIFT -> EntityDimensions.m_20395_(0.3F, 0.5F);
            case ELROE_KOBALT -> EntityDimensions.m_20395_(0.5F, 0.6F);
            case ELROE_KOVASH -> EntityDimensions.m_20395_(0.7F, 1.0F);
            case ELROE_KORAITH -> EntityDimensions.m_20395_(1.2F, 1.8F);
            case EARTH_DRAGON_ARABA -> EntityDimensions.m_20395_(6.0F, 9.0F);
        };
    }
    
    // ==================== 火龙族体型 ====================
    private static EntityDimensions getFireDragonDimensions(FireDragonEvolution e) {
        // Every fire dragon form gets the same box, 1.5 wide by 1.3 tall.
        return switch (e) {
            case ELROE_GUNERUSH -> EntityDimensions.m_20395_(1.5F, 1.3F);
            case ELROE_GUNESEVEN -> EntityDimensions.m_20395_(1.5F, 1.3F);
            case ELROE_GUNERAVE -> EntityDimensions.m_20395_(1.5F, 1.3F);
            case ELROE_GUNESOHKA -> EntityDimensions.m_20395_(1.5F, 1.3F);
            case FIRE_DRAGON_REND -> EntityDimensions.m_20395_(1.5F, 1.3F);
        };
    }
    
    // ==================== 光龙族体型 ====================
    private static EntityDimensions getLightDragonDimensions(LightDragonEvolution e) {
        // LIGHT_DRAGON_BYAKU gets a smaller box (3.0 by 2.0) than LIGHT_WYRM (4.0 by 2.2).
        return switch (e) {
            case LIGHT_WYRM -> EntityDimensions.m_20395_(4.0F, 2.2F);
            case LIGHT_DRAGON_BYAKU -> EntityDimensions.m_20395_(3.0F, 2.0F);
        };
    }
    
    // ==================== 蜜蜂族体型 ====================
    private static EntityDimensions getBeeDimensions(BeeEvolution e) {
        // HIGH_FINJICOTE is twice as wide as FINJICOTE (1.0 against 0.5) and a little taller.
        return switch (e) {
            case FINJICOTE -> EntityDimensions.m_20395_(0.5F, 0.8F);
            case HIGH_FINJICOTE -> EntityDimensions.m_20395_(1.0F, 1.0F);
        };
    }
    
    // ==================== 甲虫族体型 ====================
    private static EntityDimensions getBugDimensions(BugEvolution e) {
        return switch (e) {
            case ELROE_GASTRUCH -> EntityDimensions.m_20395_(0.4F, 0.6F);
        };
    }
    
    // ==================== 蛊蛇族体型 ====================
    private static EntityDimensions getBasiliskDimensions(BasiliskEvolution e) {
        return switch (e) {
            case ELROE_BASILISK -> EntityDimensions.m_20395_(0.4F, 0.8F);
        };
    }
    
    // ==================== 蜈蚣族体型 ====================
    private static EntityDimensions getCentipedeDimensions(CentipedeEvolution e) {
        return switch (e) {
            case ELROE_FERECT -> EntityDimensions.m_20395_(0.3F, 0.3F);
        };
    }

    // ==================== 多部件系统 ====================

    /**
     * 是否有多部件
     * 数据来源：MultipartPartLoader
     */
    public static boolean isMultipartForEvolution(Evolution evolution) {
        // A null evolution has no parts. Otherwise the answer depends only on whether the loader
        // holds definitions for this id.
        if (evolution == null) return false;
        return MultipartPartLoader.INSTANCE.hasPartsForEvolution(evolution.getId());
    }
    
    // Cache LRU de partes por UUID do player (máximo 100 entradas)
    private static final java.util.Map<java.util.UUID,
            net.minecraftforge.entity.PartEntity<?>[]> MULTIPART_CACHE =
            new java.util.LinkedHashMap<>(100, 0.75f, true) {
                // The map is built with access order set to true, so each get moves that entry to
                // the newest end. That makes removeEldestEntry drop the player looked up least
                // recently.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<java.util.UUID,
                        net.minecraftforge.entity.PartEntity<?>[]> eldest) {
                    // This check runs after each put. Adding a 101st distinct UUID evicts one
                    // entry, so at most 100 players are cached. An evicted player's parts are
                    // rebuilt as new objects on the next getter call.
                    return size() > 100;
                }
            };

    /**
     * Only SpiderEvolution.ARACHNE yields parts; any other form, null included, gets a new empty
     * array. For ARACHNE the player must be non-null, because its UUID is read.
     */
    public static net.minecraftforge.entity.PartEntity<?>[] getMultipartPartsForEvolution(
            Evolution evolution, Player player) {

        if (evolution instanceof SpiderEvolution s && s == SpiderEvolution.ARACHNE) {

            // The cache is keyed by UUID, not by the Player object, so two Player instances of the
            // same player share one slot; the parent check below tells them apart.
            java.util.UUID uuid = player.m_20148_();

            // Every caller gets the same array for this player until it is evicted; parts are
            // built once, not on each call.
            net.minecraftforge.entity.PartEntity<?>[] parts = MULTIPART_CACHE.get(uuid);
            // Parts are rebuilt when there is no entry, or when the cached parts belong to another
            // Player instance with the same UUID, so parts never keep an old parent. parts[0]
            // always exists, since every stored array has two elements.
            if (parts == null || parts[0].getParent() != player) {
                parts = new net.minecraftforge.entity.PartEntity[]{
                        // Corpo quadrado da Arachne
                        new SpiderPart(player, "spider_chassis", 2.0f, 1.5f),
                        // Torso humano da Arachne
                        new SpiderPart(player, "human_torso", 0.6f, 1.5f)
                };
                // The put replaces the entry for this UUID and also marks it as the most recently
                // used.
                MULTIPART_CACHE.put(uuid, parts);
            }
            return parts;
        }

        // Returns a new zero-length array on each call, so callers can loop over the result
        // without a null check.
        return new net.minecraftforge.entity.PartEntity<?>[0];
    }

    /**
     * Does nothing when the cache has no entry for this UUID, either because
     * getMultipartPartsForEvolution never ran for this player or because the entry was evicted.
     * Cached parts are never removed when the player changes form, so they keep being moved until
     * evicted.
     */
    public static void updateMultipartPositions(Player player) {
        java.util.UUID uuid = player.m_20148_();
        net.minecraftforge.entity.PartEntity<?>[] parts = MULTIPART_CACHE.get(uuid);

        if (parts != null) {
            for (net.minecraftforge.entity.PartEntity<?> part : parts) {
                // The position is read before the move, so the previous position stored below is
                // where the part stood before this update.
                double prevX = part.m_20185_();
                double prevY = part.m_20186_();
                double prevZ = part.m_20189_();

                // Sincronizar as partes com a posição do player
                if (part instanceof SpiderPart sp) {
                    // Putting the constant first means a null name takes the chassis branch
                    // instead of throwing.
                    if ("human_torso".equals(sp.name)) {
                        // Torso humano fica acima do corpo quadrado
                        part.m_6034_(
                                player.m_20185_(),
                                player.m_20186_() + 1.5, // 1.5 blocos acima do player
                                player.m_20189_()
                        );
                    } else {
                        // Corpo quadrado fica no chão
                        part.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                    }
                }

                // Atualizar a posição anterior manualmente
                part.f_19790_ = prevX;
                part.f_19791_ = prevY;
                part.f_19792_ = prevZ;
            }
        }
    }

    /**
     * A named piece of a player's body (the Arachne's chassis or torso), as wide and tall as
     * given; it moves with the player only where a caller places it.
     */
    static class SpiderPart extends PartEntity<Player> {
        /**
         * updateMultipartPositions matches on this name: "human_torso" is placed 1.5 blocks above
         * the player, and any other name at the player's own position.
         */
        final String name;
        /**
         * Set once in the constructor and returned for every pose.
         */
        private final EntityDimensions size;

        SpiderPart(Player parent, String name, float width, float height) {
            super(parent);
            this.name = name;
            this.size = EntityDimensions.m_20395_(width, height);
            // Runs after size is assigned, so size is already set if this call reads it through
            // m_6972_.
            this.m_6210_();
        }

        /**
         * The pose is ignored, so the part keeps one box in every pose.
         */
        @Override
        public EntityDimensions m_6972_(Pose pose) {
            return size;
        }

        /**
         * These three bodies are empty: the part adds no data of its own and reads nothing from
         * and writes nothing to its CompoundTag.
         */
        @Override
        protected void m_8097_() {
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
        }
    }

    /**
     * 获取多部件定义列表
     * 数据来源：MultipartPartLoader
     */
    public static List<MultipartPartDef> getMultipartPartDefs(Evolution evolution) {
        // A null evolution and a loader miss both give an empty immutable list, so callers never
        // get null.
        if (evolution == null) return List.of();
        List<MultipartPartDef> defs = MultipartPartLoader.INSTANCE.getPartsForEvolution(evolution.getId());
        return defs != null ? defs : List.of();
    }
}
