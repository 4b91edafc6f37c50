/*
 * Holds what an appraisal reported about a target: identity and levels fixed at construction, then
 * public fields the caller fills for harvest and hardness data, current and maximum resource
 * pools, combat stats, skill levels and titles. save writes every field into one CompoundTag under
 * a fixed key, and load rebuilds an instance by reading the same keys back, so a key renamed in
 * one method must be renamed in the other. The skills map and the title list go in as a nested
 * compound and a list of string tags.
 */
package com.aldeto.mod.core.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class AppraisalResult {
    public final String name;
    public final String type;
    public final String species;
    public final String modName;
    public final String targetId;
    public final int level;
    public final int appraisalLv;

    /**
     * Starts at -1 before a caller sets it; load overwrites it with whatever the tag yields for
     * EntityId.
     */
    public int entityId = -1;
    public int skillPoints;

    /**
     * Defaults are false and Normal; load keeps Normal when the tag has no Status key.
     */
    public boolean isBlocked = false;
    public String status = "Normal";

    public float hpRatio;
    public float mpRatio;
    public float spRatio;

    public String harvestTier = "";
    public String idealTool = "";
    public float hardness = 0.0f;
    public float resistance = 0.0f;

    /**
     * These pool fields and the later max fields are saved and loaded separately, and nothing in
     * this class keeps them in step.
     */
    public float hpMax;
    public float mpMax;
    public float spMax;
    public float spRedMax;

    public float hpCur;
    public float mpCur;
    public float spCur;
    public float spRedCur;

    public float rottedHP;
    public float spaceRottedHP;

    public float maxHP;
    public float maxMP;
    public float maxSP;
    public float maxSPRed;

    public int offense;
    public int defense;
    public int armorDefense;
    public int weaponAttack;
    public int armorResistance;
    public int magic;
    public int resistanceStat;
    public int speed;

    public int maxOffense;
    public int maxDefense;
    public int maxMagic;
    public int maxResistance;
    public int maxSpeed;

    /**
     * String keys to int values, written by save as one int entry per key in a nested compound;
     * being a HashMap, it keeps no order.
     */
    public Map<String, Integer> targetSkills = new HashMap<>();
    public List<String> targetTitles = new ArrayList<>();

    public AppraisalResult(String name, String type, String species, String modName, String targetId, int level, int appraisalLv) {
        this.name = name;
        this.type = type;
        this.species = species;
        this.modName = modName;
        this.targetId = targetId;
        this.level = level;
        this.appraisalLv = appraisalLv;
    }

    /**
     * Writes the seven constructor values first, then every mutable field; the order of keys in
     * the compound does not matter, since load reads each one by name.
     */
    public CompoundTag save() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128359_("Name", name);
        nbt.m_128359_("Type", type);
        nbt.m_128359_("Species", species);
        nbt.m_128359_("ModName", modName);
        nbt.m_128359_("TargetId", targetId);
        nbt.m_128405_("Level", level);
        nbt.m_128405_("AppraisalLv", appraisalLv);

        nbt.m_128405_("EntityId", entityId);
        nbt.m_128405_("SkillPoints", skillPoints);

        nbt.m_128379_("IsBlocked", isBlocked);
        nbt.m_128350_("HPRatio", hpRatio);
        nbt.m_128350_("MPRatio", mpRatio);
        nbt.m_128350_("SPRatio", spRatio);
        nbt.m_128359_("Status", status);

        nbt.m_128359_("HarvestTier", harvestTier);
        nbt.m_128359_("IdealTool", idealTool);
        nbt.m_128350_("Hardness", hardness);
        nbt.m_128350_("Resistance", resistance);

        nbt.m_128350_("HPMax", hpMax);
        nbt.m_128350_("MPMax", mpMax);
        nbt.m_128350_("SPMax", spMax);
        nbt.m_128350_("SPRedMax", spRedMax);

        nbt.m_128350_("HPCur", hpCur);
        nbt.m_128350_("MPCur", mpCur);
        nbt.m_128350_("SPCur", spCur);
        nbt.m_128350_("SPRedCur", spRedCur);

        nbt.m_128350_("RottedHP", rottedHP);
        nbt.m_128350_("SpaceRottedHP", spaceRottedHP);

        nbt.m_128350_("MaxHP", maxHP);
        nbt.m_128350_("MaxMP", maxMP);
        nbt.m_128350_("MaxSP", maxSP);
        nbt.m_128350_("MaxSPRed", maxSPRed);

        nbt.m_128405_("MaxOffense", maxOffense);
        nbt.m_128405_("MaxDefense", maxDefense);
        nbt.m_128405_("MaxMagic", maxMagic);
        nbt.m_128405_("MaxResistance", maxResistance);
        nbt.m_128405_("MaxSpeed", maxSpeed);

        nbt.m_128405_("Offense", offense);
        nbt.m_128405_("Defense", defense);
        nbt.m_128405_("ArmorDefense", armorDefense);
        nbt.m_128405_("WeaponAttack", weaponAttack);
        nbt.m_128405_("ArmorResistance", armorResistance);
        nbt.m_128405_("Magic", magic);
        nbt.m_128405_("ResistanceStat", resistanceStat);
        nbt.m_128405_("Speed", speed);

        CompoundTag skillsTag = new CompoundTag();
        // Each map entry becomes an int entry named after its key.
        targetSkills.forEach(skillsTag::m_128405_);
        nbt.m_128365_("TargetSkills", skillsTag);

        ListTag titlesTag = new ListTag();
        for (String title : targetTitles) {
            titlesTag.add(StringTag.m_129297_(title));
        }
        nbt.m_128365_("TargetTitles", titlesTag);

        return nbt;
    }

    /**
     * Constructs with the seven identity values, then assigns the rest; only Status, TargetSkills
     * and TargetTitles are behind a presence check, so every other field takes whatever the getter
     * returns for a missing key.
     */
    public static AppraisalResult load(CompoundTag nbt) {
        AppraisalResult result = new AppraisalResult(
                nbt.m_128461_("Name"),
                nbt.m_128461_("Type"),
                nbt.m_128461_("Species"),
                nbt.m_128461_("ModName"),
                nbt.m_128461_("TargetId"),
                nbt.m_128451_("Level"),
                nbt.m_128451_("AppraisalLv")
        );

        result.entityId = nbt.m_128451_("EntityId");
        result.skillPoints = nbt.m_128451_("SkillPoints");

        result.isBlocked = nbt.m_128471_("IsBlocked");
        result.hpRatio = nbt.m_128457_("HPRatio");
        result.mpRatio = nbt.m_128457_("MPRatio");
        result.spRatio = nbt.m_128457_("SPRatio");
        if (nbt.m_128441_("Status")) result.status = nbt.m_128461_("Status");

        result.harvestTier = nbt.m_128461_("HarvestTier");
        result.idealTool = nbt.m_128461_("IdealTool");
        result.hardness = nbt.m_128457_("Hardness");
        result.resistance = nbt.m_128457_("Resistance");

        result.hpMax = nbt.m_128457_("HPMax");
        result.mpMax = nbt.m_128457_("MPMax");
        result.spMax = nbt.m_128457_("SPMax");
        result.spRedMax = nbt.m_128457_("SPRedMax");

        result.hpCur = nbt.m_128457_("HPCur");
        result.mpCur = nbt.m_128457_("MPCur");
        result.spCur = nbt.m_128457_("SPCur");
        result.spRedCur = nbt.m_128457_("SPRedCur");

        result.rottedHP = nbt.m_128457_("RottedHP");
        result.spaceRottedHP = nbt.m_128457_("SpaceRottedHP");

        result.maxHP = nbt.m_128457_("MaxHP");
        result.maxMP = nbt.m_128457_("MaxMP");
        result.maxSP = nbt.m_128457_("MaxSP");
        result.maxSPRed = nbt.m_128457_("MaxSPRed");

        result.maxOffense = nbt.m_128451_("MaxOffense");
        result.maxDefense = nbt.m_128451_("MaxDefense");
        result.maxMagic = nbt.m_128451_("MaxMagic");
        result.maxResistance = nbt.m_128451_("MaxResistance");
        result.maxSpeed = nbt.m_128451_("MaxSpeed");

        result.offense = nbt.m_128451_("Offense");
        result.defense = nbt.m_128451_("Defense");
        result.armorDefense = nbt.m_128451_("ArmorDefense");
        result.weaponAttack = nbt.m_128451_("WeaponAttack");
        result.armorResistance = nbt.m_128451_("ArmorResistance");
        result.magic = nbt.m_128451_("Magic");
        result.resistanceStat = nbt.m_128451_("ResistanceStat");
        result.speed = nbt.m_128451_("Speed");
        // Copies each key of the nested compound back into the map with its int value.
        if (nbt.m_128441_("TargetSkills")) {
            CompoundTag skillsTag = nbt.m_128469_("TargetSkills");
            for (String key : skillsTag.m_128431_()) {
                result.targetSkills.put(key, skillsTag.m_128451_(key));
            }
        }

        if (nbt.m_128441_("TargetTitles")) {
            // 8 = string tag type
            ListTag titlesTag = nbt.m_128437_("TargetTitles", 8);
            // Reads entries by index, so titles come back in the order save wrote them.
            for (int i = 0; i < titlesTag.size(); i++) {
                result.targetTitles.add(titlesTag.m_128778_(i));
            }
        }

        return result;
    }
}
