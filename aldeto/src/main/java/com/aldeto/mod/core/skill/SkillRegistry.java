/*
 * Holds two deferred registers under the "aldeto" namespace, one for attributes and one for items;
 * register itself adds no entries to either and only writes a log line.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.AldeToMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;

/**
 * 技能注册中心。
 * <p>
 * 此类持有属性和物品的 Deferred Register。
 *
 * @see SkillManager 技能管理器
 * @see Skill 技能基类
 */
public class SkillRegistry {
    // ===== Deferred Registers =====
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.f_256728_, "aldeto");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, "aldeto");

    // ===== 注册初始化 =====
    public static void register() {
        AldeToMod.LOGGER.info("Registering skills...");
    }
}
