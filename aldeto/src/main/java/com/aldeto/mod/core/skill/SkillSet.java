package com.aldeto.mod.core.skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * 技能配置组，包含 5 个技能槽位。
 * <p>
 * 作为玩家可配置的技能组合，支持快速切换不同的技能套装。
 *
 * @see SkillCapability.PlayerSkillData
 * @see SkillSlot
 */
public class SkillSet {
    /** 每个配置组的槽位数量 */
    public static final int SLOT_COUNT = 5;
    
    /** 技能槽位数组 */
    private final SkillSlot[] slots = new SkillSlot[SLOT_COUNT];

    /**
     * 创建技能配置组实例。
     * <p>
     * 初始化所有槽位。
     */
    public SkillSet() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = new SkillSlot();
        }
    }

    /**
     * 获取指定索引的技能槽位。
     *
     * @param index 槽位索引（0-4）
     * @return 对应的技能槽位，无效索引返回 null
     */
    public SkillSlot getSlot(int index) {
        // Out-of-range indices give null, not an exception, so callers must check.
        if (index >= 0 && index < SLOT_COUNT) {
            return slots[index];
        }
        return null;
    }

    /**
     * 将配置组数据保存到 NBT。
     *
     * @return 包含所有槽位数据的 CompoundTag
     */
    public CompoundTag saveNBT() {
        CompoundTag nbt = new CompoundTag();
        ListTag list = new ListTag();
        // Slots are written in index order, and loadNBT restores them by position.
        for (SkillSlot slot : slots) {
            list.add(slot.saveNBT());
        }
        nbt.m_128365_("Slots", list);
        return nbt;
    }

    /**
     * 从 NBT 加载配置组数据。
     *
     * @param nbt 包含保存数据的 NBT 复合标签
     */
    public void loadNBT(CompoundTag nbt) {
        // 10 = 复合标签类型
        ListTag list = nbt.m_128437_("Slots", 10);
        // A list shorter than five leaves the later slots unchanged. Entries beyond the fifth are
        // ignored.
        for (int i = 0; i < SLOT_COUNT && i < list.size(); i++) {
            slots[i].loadNBT(list.m_128728_(i));
        }
    }
}
