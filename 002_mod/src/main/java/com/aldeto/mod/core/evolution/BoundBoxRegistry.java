/*
 * Picks the collision box size for a player's current evolution and keeps the extra body parts
 * used by the Arachne spider form. getAABBForEvolution first checks the manual override map, which
 * is keyed by evolution id. If there is no override, it tests the evolution against each race type
 * in turn and hands matches to a per-race switch. Any evolution that matches nothing gets the base
 * 0.6 by 1.8 box. For Arachne, the part arrays are cached per player UUID in a map capped at 100
 * entries. updateMultipartPositions only moves parts that getMultipartPartsForEvolution has
 * already put into that cache.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.core.evolution.dinosaurs.RandanelEvolution;
import com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution;
import com.aldeto.mod.core.evolution.frog.FrogEvolution;
import com.aldeto.mod.core.evolution.goblin.GoblinEvolution;
import com.aldeto.mod.core.evolution.human.HumanEvolution;
import com.aldeto.mod.core.evolution.monkey.MonkeyEvolution;
import com.aldeto.mod.core.evolution.snail.SnailEvolution;
import com.aldeto.mod.core.evolution.snakes.SnakeEvolution;
import com.aldeto.mod.core.evolution.spider.SpiderEvolution;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;

public class BoundBoxRegistry {

    /**
     * These base sizes are the fallback box. They are returned for a null evolution, for
     * HumanEvolution, for MonkeyEvolution and for any type not matched in getAABBForEvolution.
     */
    private static final float BASE_WIDTH  = 0.6f;
    private static final float BASE_HEIGHT = 1.8f;

    // ── Override manual (prioridade máxima) ───────────────────────────────────
    private static final Map<String, EntityDimensions> OVERRIDE_MAP = new HashMap<>();
    private static final int MAX_CACHE_SIZE = 100;

    /**
     * The entry is keyed by the id string alone, so it applies to whichever evolution reports that
     * id, whatever its race. A second call with the same id replaces the earlier size.
     */
    public static void setOverride(String evolutionId, float width, float height) {
        OVERRIDE_MAP.put(evolutionId, EntityDimensions.m_20395_(width, height));
    }

    /**
     * Removing an id that has no override does nothing.
     */
    public static void clearOverride(String evolutionId) {
        OVERRIDE_MAP.remove(evolutionId);
    }

    public static void clearAllOverrides() {
        OVERRIDE_MAP.clear();
    }

    /**
     * Returns null when no override is stored for the id.
     */
    public static EntityDimensions getOverride(String evolutionId) {
        return OVERRIDE_MAP.get(evolutionId);
    }

    // ── Cálculo por evolução ──────────────────────────────────────────────────
    public static EntityDimensions getAABBForEvolution(Evolution evolution) {
        // A null evolution returns before the override map is read, so an override can never apply
        // to it.
        if (evolution == null) return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);

        // Override manual tem prioridade máxima
        EntityDimensions override = OVERRIDE_MAP.get(evolution.getId());
        // For example, after setOverride("x", 2.0f, 3.0f), any evolution whose getId() is "x" gets
        // 2.0 by 3.0 here, even a HumanEvolution, because the type checks below are never reached.
        if (override != null) return override;

        // Calcular tamanho baseado na evolução
        if (evolution instanceof HumanEvolution)
            return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);

        // The race checks run in this fixed order and the first matching type wins. Each per-race
        // method is only reached with a non-null value of its own type.
        if (evolution instanceof GoblinEvolution g)
            return getGoblinDimensions(g);

        if (evolution instanceof FrogEvolution f)
            return getFrogDimensions(f);

        if (evolution instanceof RandanelEvolution d)
            return getDinoDimensions(d); // Dinossauro longo

        if (evolution instanceof SnakeEvolution s)
            return getSnakeDimensions(s); // Cobra cumprida

        if (evolution instanceof SpiderEvolution s)
            return getSpiderDimensions(s);

        if (evolution instanceof SnailEvolution s)
            return getSnailDimensions(s);

        // Dragões
        if (evolution instanceof EarthDragonEvolution d)
            return getEarthDragonDimensions(d);

        // Abelhas
        if (evolution instanceof com.aldeto.mod.core.evolution.bee.BeeEvolution b)
            return getBeeDimensions(b);
        // Bugs
        if (evolution instanceof com.aldeto.mod.core.evolution.bug.BugEvolution b)
            return getBugDimensions(b);
        // Centopeias
        if (evolution instanceof com.aldeto.mod.core.evolution.centipede.CentipedeEvolution c)
            return getCentipedeDimensions(c);

        // Monkey forms take the same base size that the final fallback would also give.
        if (evolution instanceof MonkeyEvolution)
            return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);

        // Reached by any Evolution implementation not tested above.
        return EntityDimensions.m_20395_(BASE_WIDTH, BASE_HEIGHT);
    }

    // ── Tamanhos por raça ─────────────────────────────────────────────────────

    private static EntityDimensions getSpiderDimensions(SpiderEvolution e) {
        // This switch has a default, so a spider form without its own case falls through to the
        // 0.6 by 1.8 human-sized box.
        return switch (e) {
            // Tier 0 - Minúsculas
            case SMALL_LESSER_TARATECT      -> EntityDimensions.m_20395_(0.4f, 0.4f);
            // Tier 1 - Pequenas
            case SMALL_TARATECT, SMALL_POISON_TARATECT,
                 MINIMUM_LESSER_HORO_NEIA -> EntityDimensions.m_20395_(0.8f, 0.6f);
            // Tier 2 - Médias
            case ZOA_ELE                 -> EntityDimensions.m_20395_(1.2f, 0.8f);
            // Example: TARATECT matches this grouped case and gets 2.0 by 1.6, the same as
            // LESSER_TARATECT.
            case LESSER_TARATECT, POISON_TARATECT,
                 TARATECT, LESSER_POISON_TARATECT -> EntityDimensions.m_20395_(2.0f, 1.6f);
            // Tier 3 - Grandes
            case GREAT_TARATECT, GREAT_POISON_TARATECT -> EntityDimensions.m_20395_(5.0f, 2.5f);
            case EDE_SAINE               -> EntityDimensions.m_20395_(2.0f, 1.0f);
            case ZANA_HOROWA             -> EntityDimensions.m_20395_(3.4f, 1.8f);
            case ARCH_TARATECT           -> EntityDimensions.m_20395_(6.0f, 3.5f);
            // Tier 4 - Enormes
            case GREATER_TARATECT, GREATER_POISON_TARATECT,
                 ORTHOCADINAHT           -> EntityDimensions.m_20395_(11.0f, 5.0f);
            // Tier 5 - Colossais
            case QUEEN_TARATECT          -> EntityDimensions.m_20395_(20.0f, 12.0f);
            case ARACHNE                 -> EntityDimensions.m_20395_(2.5f, 2.5f);
            // Humanos cruzados
            case PUPPET_TARATECT, ORIGIN_TARATECT -> EntityDimensions.m_20395_(0.6f, 1.8f);
            default                      -> EntityDimensions.m_20395_(0.6f, 1.8f);
        };
    }

    private static EntityDimensions getGoblinDimensions(GoblinEvolution e) {
        // This switch expression has no default, so it must list every GoblinEvolution constant.
        // Adding a constant without a case stops compilation. The frog, dinosaur, snake, snail,
        // dragon, bee, bug and centipede switches below follow the same rule.
        return switch (e) {
            case GOBLIN          -> EntityDimensions.m_20395_(0.6f, 1.0f); // Baixo e gordo
            case GOBLIN_FIGHTER,
                 GOBLIN_RANGER,
                 GOBLIN_SHAMAN   -> EntityDimensions.m_20395_(0.6f, 1.2f);
            case HOBGOBLIN       -> EntityDimensions.m_20395_(0.7f, 2.2f);
            case HIGH_GOBLIN     -> EntityDimensions.m_20395_(0.9f, 2.3f); // Mais alto
            case OGRE, OGRE_SHAMAN -> EntityDimensions.m_20395_(1.7f, 3.5f); // Bem grande
            case HIGH_OGRE       -> EntityDimensions.m_20395_(1.7f, 4.0f);
            case OGRE_GENERAL    -> EntityDimensions.m_20395_(2.0f, 4.6f);
            // OGRE_KING currently shares OGRE_GENERAL's 2.0 by 4.6 size.
            case OGRE_KING       -> EntityDimensions.m_20395_(2.0f, 4.6f);
            case ONI             -> EntityDimensions.m_20395_(0.6f, 1.8f); // Humano cruzado
        };
    }

    private static EntityDimensions getFrogDimensions(FrogEvolution e) {
        return switch (e) {
            case ELROE_FROG,
                 ELROE_GEAFROG  -> EntityDimensions.m_20395_(0.6f, 0.5f);
        };
    }

    private static EntityDimensions getDinoDimensions(RandanelEvolution e) {
        return switch (e) {
            case ELROE_RANDANEL -> EntityDimensions.m_20395_(0.8f, 1.4f);
        };
    }

    private static EntityDimensions getSnakeDimensions(SnakeEvolution e) {
        return switch (e) {
            case ELROE_BALADORADO -> EntityDimensions.m_20395_(4.0f, 2.0f); // Largo e baixo
        };
    }

    private static EntityDimensions getSnailDimensions(SnailEvolution e) {
        return switch (e) {
            case SMALL_LESSER_SNAIL         -> EntityDimensions.m_20395_(0.3f, 0.4f);
            case SMALL_GREEN_SNAIL          -> EntityDimensions.m_20395_(0.4f, 0.7f);
            case GREEN_SNAIL                -> EntityDimensions.m_20395_(0.6f, 1.1f);
            case IRON_SHELL_SNAIL           -> EntityDimensions.m_20395_(0.9f, 1.8f);
            case FORTRESS_SNAIL             -> EntityDimensions.m_20395_(1.2f, 2.8f);
            case GAIA_CARAPACE              -> EntityDimensions.m_20395_(1.6f, 4.0f);
            case MAIDEN_CORN_SNAIL          -> EntityDimensions.m_20395_(0.6f, 1.3f);
            case HARVEST_BARONESS           -> EntityDimensions.m_20395_(0.7f, 1.8f);
            case CORN_MAID_VALKYRIE         -> EntityDimensions.m_20395_(0.8f, 2.2f);
            case SCALED_SLIME_SNAIL         -> EntityDimensions.m_20395_(0.5f, 1.1f);
            case GREATER_SCALED_SNAIL       -> EntityDimensions.m_20395_(0.6f, 1.5f);
            case ARCH_SCALED_SNAIL          -> EntityDimensions.m_20395_(0.7f, 2.0f);
            case CORN_CARAPACE_PRINCESS     -> EntityDimensions.m_20395_(0.6f, 1.8f);
        };
    }

    private static EntityDimensions getEarthDragonDimensions(
            com.aldeto.mod.core.evolution.earthdragon.EarthDragonEvolution e) {
        return switch (e) {
            case ELROE_KOLIFT  -> EntityDimensions.m_20395_(0.3f, 0.5f);
            case ELROE_KOBALT  -> EntityDimensions.m_20395_(0.5f, 0.6f);
            case ELROE_KOVASH  -> EntityDimensions.m_20395_(0.7f, 1.0f);
            // The last dragon stage jumps from the earlier boxes of under 1.0 to 6.0 by 9.0.
            case EARTH_DRAGON_ARABA -> EntityDimensions.m_20395_(6.0f, 9.0f);
        };
    }

    private static EntityDimensions getBeeDimensions(com.aldeto.mod.core.evolution.bee.BeeEvolution e) {
        return switch (e) {
            case FINJICOTE      -> EntityDimensions.m_20395_(0.5f, 0.8f);
            case HIGH_FINJICOTE -> EntityDimensions.m_20395_(0.6f, 1.0f);
        };
    }

    // Dimensões de Bugs
    private static EntityDimensions getBugDimensions(com.aldeto.mod.core.evolution.bug.BugEvolution e) {
        return switch (e) {
            case ELROE_GASTRUCH -> EntityDimensions.m_20395_(0.4f, 0.6f); // Pequeno
        };
    }

    private static EntityDimensions getCentipedeDimensions(
            com.aldeto.mod.core.evolution.centipede.CentipedeEvolution e) {
        return switch (e) {
            case ELROE_FERECT -> EntityDimensions.m_20395_(1.6f, 0.8f); // Comprido e baixo
        };
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Segmentos multipartes (Arachne)
    // ──────────────────────────────────────────────────────────────────────────

    public static boolean isMultipartForEvolution(Evolution evolution) {
        // Only the ARACHNE spider form counts as multipart. Every other spider, and every other
        // race, returns false.
        if (evolution instanceof SpiderEvolution s)
            return s == SpiderEvolution.ARACHNE;
        return false;
    }

    // Cache LRU de partes por UUID do player (máximo 100 entradas)
    private static final java.util.Map<java.util.UUID,
            net.minecraftforge.entity.PartEntity<?>[]> MULTIPART_CACHE =
            new java.util.LinkedHashMap<>(100, 0.75f, true) {
                // The map is built with access order (the true argument), so both get and put move
                // an entry to the most-recent end. This eviction check then drops the least
                // recently used UUID.
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<java.util.UUID,
                        net.minecraftforge.entity.PartEntity<?>[]> eldest) {
                    // Runs after each put. For example, the 101st distinct UUID pushes size() to
                    // 101, which removes the entry touched longest ago.
                    return size() > 100;
                }
            };

    public static net.minecraftforge.entity.PartEntity<?>[] getMultipartPartsForEvolution(
            Evolution evolution, Player player) {

        // This check matches isMultipartForEvolution, so only Arachne reaches the cache.
        if (evolution instanceof SpiderEvolution s && s == SpiderEvolution.ARACHNE) {

            // The Arachne path dereferences player, so player must be non-null here. The other
            // path never reads it.
            java.util.UUID uuid = player.m_20148_();

            net.minecraftforge.entity.PartEntity<?>[] parts = MULTIPART_CACHE.get(uuid);
            // Parts are built once per UUID and then reused. The same array instance is returned
            // on later calls until it is invalidated or evicted.
            if (parts == null) {
                parts = new net.minecraftforge.entity.PartEntity[]{
                        // Corpo quadrado da Arachne
                        new SpiderPart(player, "spider_chassis", 2.0f, 1.5f),
                        // Torso humano da Arachne
                        new SpiderPart(player, "human_torso", 0.6f, 1.5f)
                };
                // This put can evict another player's cached parts once more than 100 UUIDs are
                // held.
                MULTIPART_CACHE.put(uuid, parts);
            }
            return parts;
        }

        // Non-Arachne calls return a new empty array and leave the cache untouched. A player's
        // earlier Arachne parts therefore stay cached until invalidatePlayerCache removes them.
        return new net.minecraftforge.entity.PartEntity<?>[0];
    }

    /**
     * Drops this player's cached parts, so the next Arachne lookup builds a fresh pair.
     */
    public static void invalidatePlayerCache(Player player) {
        MULTIPART_CACHE.remove(player.m_20148_());
    }

    public static void updateMultipartPositions(Player player) {
        java.util.UUID uuid = player.m_20148_();
        // Players with no cached entry are skipped entirely. This get also counts as an access and
        // refreshes the entry's place in the LRU order.
        net.minecraftforge.entity.PartEntity<?>[] parts = MULTIPART_CACHE.get(uuid);

        if (parts != null) {
            for (net.minecraftforge.entity.PartEntity<?> part : parts) {
                // The coordinates are read before the move so they can be written back below as
                // the previous position.
                double prevX = part.m_20185_();
                double prevY = part.m_20186_();
                double prevZ = part.m_20189_();

                // Sincronizar as partes com a posição do player
                if (part instanceof SpiderPart sp) {
                    // Only a part whose name is exactly "human_torso" is raised. Any other
                    // SpiderPart name, including "spider_chassis", goes to the ground-level
                    // branch.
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
                // After these writes, f_19790_, f_19791_ and f_19792_ hold where the part was
                // before this update. A part that is not a SpiderPart is not moved, so for it
                // these fields end up equal to its current coordinates.
                part.f_19791_ = prevY;
                part.f_19792_ = prevZ;
            }
        }
    }

}
