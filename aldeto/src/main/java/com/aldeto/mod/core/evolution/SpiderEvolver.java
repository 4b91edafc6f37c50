/*
 * Describes a player's race progression: the current evolution with its race id and name, the
 * level and experience, checks and actions for evolving to a target, sets of skill and title ids
 * with add, remove and membership calls, and stat lookups by name with a threshold test.
 */
package com.aldeto.mod.core.evolution;

import java.util.Set;

public interface SpiderEvolver {
    Evolution getCurrentEvolution();
    void setCurrentEvolution(Evolution evolution);
    String getRaceId();
    String getEvolutionName();
    
    int getLevel();
    void setLevel(int level);
    
    // Experience
    int getExperience();
    void addExperience(int amount);
    
    // Evolves and check requirements
    boolean canEvolveTo(Evolution target);
    void evolve(Evolution target);
    
    // Skills and Titles
    Set<String> getSkills();
    boolean hasSkill(String skillId);
    void addSkill(String skillId);
    void removeSkill(String skillId);
    
    Set<String> getTitles();
    boolean hasTitle(String titleId);
    void addTitle(String titleId);
    void removeTitle(String titleId);
    
    // Stats
    int getStat(String statName);
    boolean meetsStatRequirement(String statName, int requiredValue);
}
