/*
 * Keeps up to 64 ResourceLocation instances, keyed by their string form, so repeated requests
 * return one shared object. Both getOrCreate overloads use the same map. Every access, including
 * clear and size, locks on CACHE, because the LinkedHashMap is not synchronized and access-order
 * mode reorders it even on get.
 */
package com.aldeto.mod.util;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * ResourceLocation 缓存池
 * <p>减少高频创建 ResourceLocation 的开销。</p>
 * <p>使用 LinkedHashMap 实现 LRU（最近最少使用）淘汰策略，
 * 限制最大缓存容量以避免无限内存增长。</p>
 */
public class ResourceLocationCache {

    /** 缓存最大容量 */
    private static final int MAX_CACHE_SIZE = 64;

    /** LRU 缓存映射 */
    private static final LinkedHashMap<String, ResourceLocation> CACHE =
            new LinkedHashMap<String, ResourceLocation>(16, 0.75f, true) {
                // LinkedHashMap calls this after each put. Because the constructor sets access
                // order to true, the eldest entry is the one least recently read or written, and
                // returning true at size 65 removes it, bringing the map back to 64.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ResourceLocation> eldest) {
                    return size() > MAX_CACHE_SIZE;
                }
            };

    /**
     * 获取或创建缓存的 ResourceLocation
     *
     * @param namespace 命名空间
     * @param path      路径
     * @return 可能是缓存的实例，也可能是新创建的
     */
    public static ResourceLocation getOrCreate(String namespace, String path) {
        // The key is namespace:path, the same text the single-string overload uses as its key, so
        // ("minecraft", "stone") and "minecraft:stone" share one entry.
        String key = namespace + ":" + path;
        synchronized (CACHE) {
            ResourceLocation existing = CACHE.get(key);
            if (existing != null) {
                return existing;
            }

            // Built only on a miss; if the constructor throws for an invalid namespace or path,
            // nothing is stored.
            ResourceLocation newLoc = new ResourceLocation(namespace, path);
            CACHE.put(key, newLoc);
            return newLoc;
        }
    }

    /**
     * 获取或创建缓存的 ResourceLocation（单字符串版本）
     *
     * @param fullPath 完整路径（含命名空间，以冒号分隔）
     * @return 可能是缓存的实例，也可能是新创建的
     */
    public static ResourceLocation getOrCreate(String fullPath) {
        // fullPath is used as the key exactly as given, so "stone" and "minecraft:stone" are
        // cached as two entries even though both name the same location.
        synchronized (CACHE) {
            ResourceLocation existing = CACHE.get(fullPath);
            if (existing != null) {
                return existing;
            }

            ResourceLocation newLoc = new ResourceLocation(fullPath);
            CACHE.put(fullPath, newLoc);
            return newLoc;
        }
    }

    /**
     * 清空缓存池
     */
    public static void clear() {
        // Uses the same lock as getOrCreate, so a concurrent lookup sees either the old entry or
        // an empty map, and in the second case builds a fresh instance.
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * 获取当前缓存大小
     *
     * @return 缓存条目数量
     */
    public static int size() {
        synchronized (CACHE) {
            return CACHE.size();
        }
    }
}
