/*
 * Stores one title's name, description, granted skills, acquisition predicate and unique flag as
 * an immutable object. The constructor replaces missing optional values with defaults, so the
 * getters never return null. Of the fields, only the name is mandatory.
 */
package com.aldeto.mod.core.title;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 単一の称号の定義。
 */
public class TitleDefinition {
    private final String name;
    private final String description;
    private final List<SkillGrant> grantedSkills;
    private final TitleCondition condition;
    private final boolean isUnique;

    public TitleDefinition(
            String name,
            String description,
            List<SkillGrant> grantedSkills,
            TitleCondition condition
    ) {
        this(name, description, grantedSkills, condition, false);
    }

    public TitleDefinition(
            String name,
            String description,
            List<SkillGrant> grantedSkills,
            TitleCondition condition,
            boolean isUnique
    ) {
        this.name = Objects.requireNonNull(name, "name");
        this.description = Objects.requireNonNullElse(description, "");
        // List.copyOf takes a snapshot, so later changes to the caller's list do not affect the
        // definition. A null list becomes an empty one.
        this.grantedSkills = grantedSkills == null ? List.of() : List.copyOf(grantedSkills);
        // A null predicate defaults to one that always allows acquisition.
        this.condition = condition == null ? (data -> true) : condition;
        this.isUnique = isUnique;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<SkillGrant> getGrantedSkills() {
        return Collections.unmodifiableList(grantedSkills);
    }

    public TitleCondition getCondition() {
        return condition;
    }

    public boolean isUnique() {
        return isUnique;
    }
}
