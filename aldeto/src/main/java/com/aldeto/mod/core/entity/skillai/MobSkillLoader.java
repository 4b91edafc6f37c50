/*
 * Loads mob skill settings from data packs. The base SimpleJsonResourceReloadListener collects
 * every JSON file under mob_skills into a map keyed by resource location. apply parses each file
 * into a MobSkillConfig and stores it in a static cache keyed by that location's string form. The
 * Forge event handler registers the one static INSTANCE on each AddReloadListenerEvent, and
 * m_5787_ forwards the collected map to apply. Other code reads configs only through the static
 * getConfig, which also retries with the "aldeto:" namespace. A file that throws while parsing is
 * logged and left out, and the remaining files still load.
 */
package com.aldeto.mod.core.entity.skillai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldeto.mod.AldeToMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 生物技能配置加载器
 * 从 data/<命名空间>/mob_skills/*.json 加载配置
 */
@Mod.EventBusSubscriber(modid = "aldeto")
public class MobSkillLoader extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new Gson();
    private static final MobSkillLoader INSTANCE = new MobSkillLoader();
    /**
     * Static, so every reader shares one table that apply rebuilds. The key is the file's ID, for
     * example "aldeto:primordial_beast_conifer" for
     * data/aldeto/mob_skills/primordial_beast_conifer.json. It is never the mob_id value inside
     * the file.
     */
    private static final Map<String, MobSkillConfig> CONFIG_CACHE = new HashMap<>();

    public MobSkillLoader() {
        super(GSON, "mob_skills");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(INSTANCE);
    }

    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Clearing first means a config removed from the data packs disappears after reload. A
        // file that now fails to parse also leaves no stale copy behind.
        CONFIG_CACHE.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : map.entrySet()) {
            ResourceLocation id = entry.getKey();
            try {
                // Throws when the file's top level is not a JSON object. The catch below then logs
                // and skips just this file.
                JsonObject root = entry.getValue().getAsJsonObject();
                MobSkillConfig config = parseConfig(id, root);
                CONFIG_CACHE.put(id.toString(), config);  // 使用完整ID（包含命名空间）
                AldeToMod.LOGGER.info("Loaded mob skill config: {}", id);
            } catch (Exception e) {
                AldeToMod.LOGGER.error("Failed to load mob skill config: {}", id, e);
            }
        }

        AldeToMod.LOGGER.info("Loaded {} mob skill configs", CONFIG_CACHE.size());
    }

    /**
     * 获取生物的技能配置
     * @param evolutionId 演化生物ID，如 "aldeto:primordial_beast_conifer"
     */
    public static MobSkillConfig getConfig(String evolutionId) {
        // Exact key first, so a fully namespaced ID never takes the retry path. Returns null when
        // neither form is cached.
        MobSkillConfig config = CONFIG_CACHE.get(evolutionId);
        // 如果没找到，尝试添加默认命名空间 "aldeto:" 前缀重试
        if (config == null) {
            // A bare ID gets the default namespace, so "primordial_beast_conifer" is retried as
            // "aldeto:primordial_beast_conifer".
            config = CONFIG_CACHE.get("aldeto:" + evolutionId);
        }
        return config;
    }

    private MobSkillConfig parseConfig(ResourceLocation id, JsonObject root) {
        // mob_id defaults to the file ID and global_cooldown defaults to 20 ticks. Neither value
        // changes the cache key.
        String mobId = root.has("mob_id") ? root.get("mob_id").getAsString() : id.toString();
        int globalCooldown = root.has("global_cooldown") ? root.get("global_cooldown").getAsInt() : 20;

        // 自定义MP消耗
        Map<String, Map<Integer, Integer>> customMpCosts = parseOverrideMap(root, "custom_mp_costs");

        // 自定义SP消耗
        Map<String, Map<Integer, Integer>> customSpCosts = parseOverrideMap(root, "custom_sp_costs");

        // 自定义冷却时间
        Map<String, Map<Integer, Integer>> customCooldowns = parseOverrideMap(root, "custom_cooldowns");

        // 自定义吟唱时间
        Map<String, Map<Integer, Integer>> customCastingTimes = parseOverrideMap(root, "custom_casting_times");

        // 技能列表
        List<SkillConfig> skills = new ArrayList<>();
        // A missing "skills" array yields an empty list. Every element must be an object, or
        // getAsJsonObject throws and apply drops the whole file.
        if (root.has("skills")) {
            JsonArray skillsArray = root.getAsJsonArray("skills");
            for (JsonElement skillElement : skillsArray) {
                skills.add(parseSkillConfig(skillElement.getAsJsonObject()));
            }
        }

        return new MobSkillConfig(mobId, globalCooldown, skills, customMpCosts, customSpCosts, customCooldowns, customCastingTimes);
    }

    /**
     * 解析技能配置
     */
    private SkillConfig parseSkillConfig(JsonObject skillObj) {
        // skill_id is required. Without it, get returns null, the chained call throws, and apply
        // skips the file. level defaults to 1.
        String skillId = skillObj.get("skill_id").getAsString();
        int level = skillObj.has("level") ? skillObj.get("level").getAsInt() : 1;

        // 解析频率配置
        Map<Integer, Float> modeWeights = new HashMap<>();

        if (skillObj.has("frequency")) {
            JsonElement freqElement = skillObj.get("frequency");

            if (freqElement.isJsonPrimitive()) {
                // 单一值：应用到所有模式
                // 如 "frequency": 0.05
                float weight = freqElement.getAsFloat();
                // A weight of exactly 1.0 stores nothing, because SkillConfig.getWeight already
                // returns 1.0 for an empty map. Any other value, such as 0.05, becomes {-1: 0.05}
                // and applies to every mode.
                if (weight != 1.0f) {
                    modeWeights.put(-1, weight);  // -1 表示默认权重
                }
            } else if (freqElement.isJsonObject()) {
                // 按模式配置
                // 如 "frequency": {"0": 0.1, "1": 0.2, "2": 0.7}
                JsonObject freqObj = freqElement.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : freqObj.entrySet()) {
                    try {
                        // Mode keys must be integer strings, so "2" maps to mode 2. A key like "a"
                        // throws NumberFormatException, which is logged, and only that entry is
                        // skipped.
                        int modeIndex = Integer.parseInt(entry.getKey());
                        float weight = entry.getValue().getAsFloat();
                        modeWeights.put(modeIndex, weight);
                    } catch (NumberFormatException e) {
                        AldeToMod.LOGGER.warn("Invalid mode index in frequency: {}", entry.getKey());
                    }
                }
            }
        }

        return new SkillConfig(skillId, level, modeWeights);
    }

    /**
     * 解析覆盖配置的通用方法
     * @param root JSON根对象
     * @param fieldName 字段名 (如 "custom_mp_costs", "custom_sp_costs")
     * @return Map<技能ID, Map<模式索引, 值>>
     */
    private Map<String, Map<Integer, Integer>> parseOverrideMap(JsonObject root, String fieldName) {
        // Shape is skill ID → (mode index → value). For example, {"aldeto:x": {"-1": 10, "2": 0}}
        // gives mode 2 a value of 0 and every other mode a value of 10. An absent field returns
        // the empty map.
        Map<String, Map<Integer, Integer>> result = new HashMap<>();

        if (!root.has(fieldName)) {
            return result;
        }

        // The field must hold a JSON object. Any other type makes this call fail, and apply then
        // drops the whole file.
        JsonObject mapObj = root.getAsJsonObject(fieldName);
        for (Map.Entry<String, JsonElement> entry : mapObj.entrySet()) {
            String skillId = entry.getKey();
            Map<Integer, Integer> overrides = new HashMap<>();

            // A skill whose value is not an object still gets an empty inner map. MobSkillConfig's
            // getters treat that the same as having no entry, because no key matches.
            if (entry.getValue().isJsonObject()) {
                JsonObject overridesObj = entry.getValue().getAsJsonObject();
                for (Map.Entry<String, JsonElement> overrideEntry : overridesObj.entrySet()) {
                    try {
                        int modeIndex = Integer.parseInt(overrideEntry.getKey());
                        int value = overrideEntry.getValue().getAsInt();
                        overrides.put(modeIndex, value);
                    } catch (NumberFormatException e) {
                        AldeToMod.LOGGER.warn("Invalid mode index in {}: {}", fieldName, overrideEntry.getKey());
                    }
                }
            }

            result.put(skillId, overrides);
        }

        return result;
    }

    // 重载入口，交给 apply 处理
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> map, ResourceManager manager, ProfilerFiller filler) {
        // Forwards the reload's file map unchanged to apply.
        apply(map, manager, filler);
    }
}
