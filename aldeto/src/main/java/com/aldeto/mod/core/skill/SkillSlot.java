/*
 * Holds one slot's skill reference and display data as plain mutable fields and round-trips them
 * through a CompoundTag. A new slot starts empty, with empty strings, level 1 and mode and
 * sub-mode 0. saveNBT writes every field under a fixed key and loadNBT reads the same keys back,
 * so the two methods must keep their key names in step.
 */
package com.aldeto.mod.core.skill;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a skill slot.
 * Stores skill reference and display data, including the selected mode and sub-mode.
 */
public class SkillSlot {
    private String skillId;
    private String skillName;
    private String iconPath;
    private int level;
    private int modeIndex;    // Which mode of the ability is selected
    private int subModeIndex; // Which sub-mode of the selected mode is active (0-based)

    public SkillSlot() {
        this.skillId = "";
        this.skillName = "";
        this.iconPath = "";
        this.level = 1;
        this.modeIndex = 0;
        this.subModeIndex = 0;
    }

    /**
     * Treats null as empty too, because setSkillId stores whatever it is given, null included.
     */
    public boolean isEmpty() {
        return skillId == null || skillId.isEmpty();
    }

    public String getSkillId() {
        return skillId;
    }

    public void setSkillId(String skillId) {
        this.skillId = skillId;
    }

    public String getSkillName() {
        return skillName;
    }

    public void setSkillName(String skillName) {
        this.skillName = skillName;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getModeIndex() {
        return modeIndex;
    }

    public void setModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;
    }

    public int getSubModeIndex() {
        return subModeIndex;
    }

    public void setSubModeIndex(int subModeIndex) {
        this.subModeIndex = subModeIndex;
    }

    /**
     * Save to NBT
     */
    public CompoundTag saveNBT() {
        CompoundTag nbt = new CompoundTag();
        // Null strings are written as empty strings, so a slot whose id was set to null saves as
        // an empty slot and reloads with an empty id rather than null.
        nbt.m_128359_("SkillId", skillId != null ? skillId : "");
        nbt.m_128359_("SkillName", skillName != null ? skillName : "");
        nbt.m_128359_("IconPath", iconPath != null ? iconPath : "");
        nbt.m_128405_("Level", level);
        nbt.m_128405_("Mode", modeIndex);
        nbt.m_128405_("SubMode", subModeIndex);
        return nbt;
    }

    /**
     * Load from NBT
     */
    public void loadNBT(CompoundTag nbt) {
        this.skillId = nbt.m_128461_("SkillId");
        this.skillName = nbt.m_128461_("SkillName");
        this.iconPath = nbt.m_128461_("IconPath");
        // Level and Mode are read without the key check that SubMode gets on the last line.
        this.level = nbt.m_128451_("Level");
        this.modeIndex = nbt.m_128451_("Mode");
        // SubMode is read only when that key is present; otherwise it is 0, so tags saved without
        // the key load with the first sub-mode.
        this.subModeIndex = nbt.m_128441_("SubMode") ? nbt.m_128451_("SubMode") : 0;
    }
}
