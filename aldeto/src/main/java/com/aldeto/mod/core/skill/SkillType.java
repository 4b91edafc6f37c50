package com.aldeto.mod.core.skill;

/**
 * Skill Type Enum
 */
public enum SkillType {
    /**
     * The active skills shown here pass ACTIVE to their constructor.
     */
    ACTIVE,
    PASSIVE
}
