/*
 * Builds two lookup tables from evolution id to a rendering scale, one for the inventory preview
 * and one for the character preview, and answers scale queries from them. A static initializer
 * walks every constant of each evolution family enum and writes the same value into both tables,
 * so the two agree until a register method changes one of them. Lookups by evolution or by id fall
 * back to 1.0 when the evolution is null or the id has no entry. The public register methods can
 * add or overwrite entries at any time after class loading, and the latest write for an id wins.
 */
package com.aldeto.mod.data;

import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.bee.BeeEvolution;
import com.aldeto.mod.core.evolution.bug.BugEvolution;
import com.aldeto.mod.core.evolution.centipede.CentipedeEvolution;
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

/**
 * 进化渲染注册表
 * 存储所有进化形态的渲染配置，包括缩放比例
 */
public class EvolutionRenderRegistry {

    // 背包预览时的缩放比例 (key: evolutionId, value: scale)
    private static final Map<String, Float> INVENTORY_SCALES = new HashMap<>();

    // 人物预览时的缩放比例 (key: evolutionId, value: scale)
    private static final Map<String, Float> PREVIEW_SCALES = new HashMap<>();

    static {
        // 初始化所有进化的渲染配置
        registerAllScales();
    }

    /**
     * Runs once from the static block when the class is first used. Every family is written with
     * HashMap.put, so if two families ever produced the same id, the family registered later in
     * this sequence would keep its scale.
     */
    private static void registerAllScales() {
        // ==================== TARATECT ====================
        registerSpiderScales();

        // ==================== HUMAN ====================
        registerHumanScales();

        // ==================== GOBLIN ====================
        registerGoblinScales();

        // ==================== EARTH DRAGON ====================
        registerEarthDragonScales();

        // ==================== FROG ====================
        registerFrogScales();

        // ==================== SNAKES ====================
        registerSnakeScales();

        // ==================== DINOSAURS ====================
        registerDinosaurScales();

        // ==================== BUG ====================
        registerBugScales();

        // ==================== CENTIPEDE ====================
        registerCentipedeScales();

        // ==================== BEE ====================
        registerBeeScales();

        // ==================== SNAIL ====================
        registerSnailScales();

        // ==================== MONKEY ====================
        registerMonkeyScales();
    }

    // ==================== 蜘蛛家族 ====================
    private static void registerSpiderScales() {
        // Visits every SpiderEvolution constant and stores the scale from the switch below under
        // that constant's id in both tables.
        for (SpiderEvolution ev : SpiderEvolution.values()) {
            float scale = getSpiderInventoryScale(ev);
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    /**
     * This switch expression has no default branch, so it must name every SpiderEvolution
     * constant; adding a constant without a case here stops compilation. For example,
     * QUEEN_TARATECT yields 0.30, so both tables hold 0.30 for its id.
     */
    private static float getSpiderInventoryScale(SpiderEvolution ev) {
        return switch (ev) {
            case ZANA_HOROWA -> 0.65f;
            case EDE_SAINE -> 0.90f;
            case ZOA_ELE -> 1.00f;
            case LESSER_TARATECT -> 0.80f;
            case TARATECT -> 0.70f;
            case GREATER_TARATECT -> 0.35f;
            case ARCH_TARATECT -> 0.55f;
            case QUEEN_TARATECT -> 0.30f;
            case ARACHNE -> 0.80f;
            case POISON_TARATECT -> 0.80f;
            case SMALL_TARATECT -> 1.00f;
            case SMALL_LESSER_TARATECT -> 1.20f;
            case MINIMUM_LESSER_HORO_NEIA -> 1.00f;
            case GREAT_POISON_TARATECT -> 0.50f;
            case SMALL_POISON_TARATECT -> 1.00f;
            case LESSER_POISON_TARATECT -> 0.80f;
            case GREATER_POISON_TARATECT -> 0.35f;
            case PUPPET_TARATECT -> 0.60f;
            case GREAT_TARATECT -> 0.50f;
            case ORTHOCADINAHT -> 0.35f;
            case ORIGIN_TARATECT -> 0.60f;
        };
    }

    // ==================== 人类家族 ====================
    private static void registerHumanScales() {
        // Every human form gets 1.0, the same value the getters return for an id with no entry, so
        // these entries give the same result as being absent unless a register call later
        // overwrites them.
        for (HumanEvolution ev : HumanEvolution.values()) {
            // 人类形态保持默认比例
            float scale = 1.00f;
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 地精家族 ====================
    private static void registerGoblinScales() {
        for (GoblinEvolution ev : GoblinEvolution.values()) {
            // Unlike the other families' switches, this one has a default branch, so any
            // GoblinEvolution constant other than the three named ones, including any added later,
            // gets 0.80 instead of failing to compile.
            float scale = switch (ev) {
                case GOBLIN -> 0.90f;
                case HOBGOBLIN -> 0.70f;
                case ONI -> 1.00f;
                default -> 0.80f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 地龙家族 ====================
    private static void registerEarthDragonScales() {
        for (EarthDragonEvolution ev : EarthDragonEvolution.values()) {
            // Exhaustive over EarthDragonEvolution with no default, so each constant needs its own
            // case.
            float scale = switch (ev) {
                case EARTH_DRAGON_ARABA -> 0.35f;
                case ELROE_KOLIFT -> 1.00f;
                case ELROE_KOVASH -> 0.70f;
                case ELROE_KORAITH -> 0.55f;
                case ELROE_KOBALT -> 0.95f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 蛙娘家族 ====================
    private static void registerFrogScales() {
        for (FrogEvolution ev : FrogEvolution.values()) {
            float scale = switch (ev) {
                case ELROE_FROG -> 1.00f;
                case ELROE_GEAFROG -> 0.80f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 蛇娘家族 ====================
    private static void registerSnakeScales() {
        for (SnakeEvolution ev : SnakeEvolution.values()) {
            // A one-case switch with no default compiles only while ELROE_BALADORADO is the sole
            // SnakeEvolution constant; the dinosaur, bug and centipede switches below follow the
            // same rule for their single constant.
            float scale = switch (ev) {
                case ELROE_BALADORADO -> 0.35f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 恐龙家族 ====================
    private static void registerDinosaurScales() {
        for (RandanelEvolution ev : RandanelEvolution.values()) {
            float scale = switch (ev) {
                case ELROE_RANDANEL -> 0.70f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 昆虫家族 ====================
    private static void registerBugScales() {
        for (BugEvolution ev : BugEvolution.values()) {
            float scale = switch (ev) {
                case ELROE_GASTRUCH -> 0.90f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 蜈蚣家族 ====================
    private static void registerCentipedeScales() {
        for (CentipedeEvolution ev : CentipedeEvolution.values()) {
            float scale = switch (ev) {
                case ELROE_FERECT -> 0.50f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 蜜蜂家族 ====================
    private static void registerBeeScales() {
        for (BeeEvolution ev : BeeEvolution.values()) {
            float scale = switch (ev) {
                case FINJICOTE -> 0.80f;
                case HIGH_FINJICOTE -> 0.70f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 蜗牛家族 ====================
    private static void registerSnailScales() {
        for (SnailEvolution ev : SnailEvolution.values()) {
            // For example, SMALL_LESSER_SNAIL gets 1.10, the only value above 1 in this family,
            // while GAIA_CARAPACE gets 0.35.
            float scale = switch (ev) {
                case SMALL_LESSER_SNAIL -> 1.10f;
                case SMALL_GREEN_SNAIL -> 0.95f;
                case GREEN_SNAIL -> 0.80f;
                case IRON_SHELL_SNAIL -> 0.60f;
                case FORTRESS_SNAIL -> 0.45f;
                case GAIA_CARAPACE -> 0.35f;
                case MAIDEN_CORN_SNAIL -> 0.75f;
                case HARVEST_BARONESS -> 0.70f;
                case CORN_MAID_VALKYRIE -> 0.60f;
                case SCALED_SLIME_SNAIL -> 0.85f;
                case GREATER_SCALED_SNAIL -> 0.70f;
                case ARCH_SCALED_SNAIL -> 0.60f;
                case CORN_CARAPACE_PRINCESS -> 0.65f;
            };
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 猴子家族 ====================
    private static void registerMonkeyScales() {
        // The scale does not depend on the constant, so new MonkeyEvolution constants are covered
        // without any change here.
        for (MonkeyEvolution ev : MonkeyEvolution.values()) {
            // 猴子形态统一使用同一比例
            float scale = 0.80f;
            INVENTORY_SCALES.put(ev.getId(), scale);
            PREVIEW_SCALES.put(ev.getId(), scale);
        }
    }

    // ==================== 公共方法 ====================

    /**
     * 获取背包预览的缩放比例
     * @param evolution 进化实例
     * @return 缩放比例
     */
    public static float getInventoryScale(Evolution evolution) {
        // A null evolution returns 1.0 before getId is called; otherwise the lookup goes by id, so
        // any Evolution whose id matches a stored entry gets that entry's scale.
        if (evolution == null) return 1.0f;
        return INVENTORY_SCALES.getOrDefault(evolution.getId(), 1.0f);
    }

    /**
     * 获取背包预览的缩放比例（通过进化ID）
     * @param evolutionId 进化ID
     * @return 缩放比例
     */
    public static float getInventoryScale(String evolutionId) {
        // A null or unregistered id yields 1.0; HashMap accepts a null key, so null only gets
        // another value if registerInventoryScale or registerScale was called with a null id.
        return INVENTORY_SCALES.getOrDefault(evolutionId, 1.0f);
    }

    /**
     * 获取人物预览的缩放比例
     * @param evolution 进化实例
     * @return 缩放比例
     */
    public static float getPreviewScale(Evolution evolution) {
        // Same null rule as getInventoryScale, but reads the preview table, which can differ from
        // the inventory table after registerInventoryScale or registerPreviewScale.
        if (evolution == null) return 1.0f;
        return PREVIEW_SCALES.getOrDefault(evolution.getId(), 1.0f);
    }

    /**
     * 获取人物预览的缩放比例（通过进化ID）
     * @param evolutionId 进化ID
     * @return 缩放比例
     */
    public static float getPreviewScale(String evolutionId) {
        return PREVIEW_SCALES.getOrDefault(evolutionId, 1.0f);
    }

    /**
     * 注册新的缩放比例
     * @param evolutionId 进化ID
     * @param inventoryScale 背包预览缩放比例
     * @param previewScale 人物预览缩放比例
     */
    public static void registerScale(String evolutionId, float inventoryScale, float previewScale) {
        // Overwrites any existing entry for the id, including those from the static initializer;
        // for example registerScale("x", 0.5f, 0.8f) makes getInventoryScale("x") return 0.5 and
        // getPreviewScale("x") return 0.8.
        INVENTORY_SCALES.put(evolutionId, inventoryScale);
        PREVIEW_SCALES.put(evolutionId, previewScale);
    }

    /**
     * 注册背包预览缩放比例
     * @param evolutionId 进化ID
     * @param scale 缩放比例
     */
    public static void registerInventoryScale(String evolutionId, float scale) {
        // Touches only the inventory table; the preview scale for the same id stays as it was, or
        // 1.0 if it had no entry.
        INVENTORY_SCALES.put(evolutionId, scale);
    }

    /**
     * 注册人物预览缩放比例
     * @param evolutionId 进化ID
     * @param scale 缩放比例
     */
    public static void registerPreviewScale(String evolutionId, float scale) {
        // Touches only the preview table, leaving the inventory scale for the id unchanged.
        PREVIEW_SCALES.put(evolutionId, scale);
    }
}
