/*
 * Represents one skill and level that a title hands out, as an immutable value. The constructor
 * rejects a null name and normalizes the level. Equality and hashing use both fields, so two
 * grants match only when their name and level agree.
 */
package com.aldeto.mod.core.title;

import java.util.Objects;

/**
 * 称号を獲得した際に付与されるスキル情報を表すクラス。
 */
public class SkillGrant {
    private final String skillName;
    private final int level;

    public SkillGrant(String skillName, int level) {
        this.skillName = Objects.requireNonNull(skillName, "skillName cannot be null");
        // Levels below 1 are raised to 1, so 0 or -5 become 1, while 10 stays 10.
        this.level = Math.max(1, level);
    }

    public String getSkillName() {
        return skillName;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return skillName + " LV" + level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SkillGrant that = (SkillGrant) o;
        return level == that.level && skillName.equals(that.skillName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(skillName, level);
    }
}
