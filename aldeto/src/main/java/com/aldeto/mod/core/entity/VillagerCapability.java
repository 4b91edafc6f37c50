/*
 * Attaches a serializable VillagerData record to every Villager entity through a Forge capability,
 * advances its day counter on ticks, and pushes its stats into the villager's attributes.
 * onAttachCapabilities gives each villager its own Provider. That Provider's single VillagerData
 * is exposed through get() and written to or read from NBT by serializeNBT and deserializeNBT.
 * onVillagerTick calls VillagerData.tick when villager.m_9236_().f_46443_ is false. tick counts
 * ticks into days and, on days that award skill points, calls syncAttributes. syncAttributes turns
 * maxHP, speed and attack into attribute values and sends a SyncVillagerDataPacket to tracking
 * clients.
 */
package com.aldeto.mod.core.entity;

import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.core.title.TitleRegistry;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.SyncVillagerDataPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VillagerCapability {

    /**
     * Token-based capability handle; Provider.getCapability answers only for this capability and
     * returns empty for all others.
     */
    public static final Capability<VillagerData> VILLAGER_DATA =
            CapabilityManager.get(new CapabilityToken<>() {});

    /**
     * Key under which each Villager's Provider is attached in onAttachCapabilities.
     */
    public static final ResourceLocation ID =
            new ResourceLocation("aldeto", "villager_data");

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Only Villager entities get the data, and each such entity receives a new Provider and so
        // its own VillagerData.
        if (event.getObject() instanceof Villager villager) {
            event.addCapability(ID, new Provider());
        }
    }

    @SubscribeEvent
    public static void onVillagerTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Villager villager) {
            // Ticks are skipped when villager.m_9236_().f_46443_ is true; VillagerData.tick
            // repeats the same check, so a direct call to it is guarded too.
            if (!villager.m_9236_().f_46443_) {
                get(villager).ifPresent(data -> data.tick(villager));
            }
        }
    }

    /**
     * Callers must go through ifPresent or similar, because the optional is empty for entities
     * that never received a Provider.
     */
    public static LazyOptional<VillagerData> get(Villager villager) {
        return villager.getCapability(VILLAGER_DATA);
    }

    /**
     * Copies three stats into attributes, then sends the full data to tracking clients. An
     * attribute instance that is null is skipped, but the packet is still sent.
     */
    public static void syncAttributes(Villager villager) {
        get(villager).ifPresent(data -> {

            AttributeInstance hpAttr = villager.m_21051_(Attributes.f_22276_);
            if (hpAttr != null) {
                hpAttr.m_22100_(data.getMaxHP());
                // After the maximum is lowered, the value from m_21223_ is brought down to
                // getMaxHP() when it exceeds it, so it never stays above the new cap.
                if (villager.m_21223_() > data.getMaxHP())
                    villager.m_21153_(data.getMaxHP());
            }

            AttributeInstance speedAttr = villager.m_21051_(Attributes.f_22279_);
            if (speedAttr != null) {
                // Maps speed linearly with 15 as the 0.3 baseline, capped at 0.9. Speed 15 gives
                // 0.3, 30 gives 0.6 and 45 gives 0.9, while a skanda-boosted 120 gives 2.4,
                // clamped to 0.9. getSpeed is used, so an enabled skanda skill counts here.
                double speedValue = 0.3 * (data.getSpeed() / 15.0);
                if (speedValue > 0.9) speedValue = 0.9;
                speedAttr.m_22100_(speedValue);
            }

            AttributeInstance atkAttr = villager.m_21051_(Attributes.f_22281_);
            if (atkAttr != null) {
                // Attack is scaled down by ten, e.g. attack 25 becomes 2.5.
                atkAttr.m_22100_(data.getAttack() / 10.0);
            }

            // Sent to every client tracking this villager and keyed by villager.m_19879_(), so
            // client copies follow the server data after each sync.
            NetworkManager.INSTANCE.send(PacketDistributor.TRACKING_ENTITY.with(() -> villager), new SyncVillagerDataPacket(villager.m_19879_(), data));
        });
    }

    /**
     * Per-villager state held by one Provider. Every field is written by saveNBT and read back by
     * loadNBT under matching key names, so a new field needs both.
     */
    public static class VillagerData {
        // 基础信息
        private String raceId = "human";
        private VillagerGender gender = VillagerGender.MALE;
        private int skinVariant = 0;
        private int level = 1;
        private int experience = 0;

        // 属性
        private int maxHP = 15;
        private int maxMP = 15;
        private int attack = 15;
        private int defense = 15;
        private int magic = 15;
        private int resistance = 15;
        private int speed = 15;
        private int spYellow = 15;
        private int spRed = 15;
        private int maEnergy = 1000;
        /**
         * Stays false on a fresh record until initHuman runs or a saved value is loaded; the stat
         * defaults above apply only in that state.
         */
        private boolean initialized = false;

        // 当前状态
        private int currentMP;
        /**
         * The current MP and SP values start at 0. Only initHuman sets them to their maxima, and
         * loadNBT restores them.
         */
        private int currentSPYellow;
        private int currentSPRed;

        // 技能点和称号
        private int skillPoints;
        /**
         * tick() counts days, and skillPoints, declared just above, grows by calculateAgingBonus
         * at each day boundary.
         */
        private int ageInDays = 0;
        /**
         * Ticks since the last day boundary, reset to 0 when the count reaches 24000.
         */
        private int totalTicks = 0;
        /**
         * Running total fed by addPoisonDamageDealt; reaching 1500 grants a title.
         */
        private float totalPoisonDamageDealt = 0;
        /**
         * Title names kept in a HashSet, so saving numbers them in iteration order and insertion
         * order does not survive a reload.
         */
        private final Set<String> titles = new HashSet<>();
        /**
         * Keyed by skill name; addSkill replaces any entry with the same name.
         */
        private final Map<String, SkillInstance> skills = new HashMap<>();
        /**
         * Accumulated damage per key. The methods below store only positive totals and never store
         * a null or empty key.
         */
        private final Map<String, Float> resistanceTrainingDamage = new HashMap<>();

        public boolean isInitialized() { return initialized; }
        public void setInitialized(boolean value) { initialized = value; }

        public VillagerGender getGender() { return gender; }
        public void setGender(VillagerGender gender) { this.gender = gender; }

        public int getSkinVariant() { return skinVariant; }
        public void setSkinVariant(int skinVariant) { this.skinVariant = skinVariant; }

        public String getRaceId() { return raceId; }
        public void setRaceId(String raceId) { this.raceId = raceId; }

        public int getLevel() { return level; }
        public int getExperience() { return experience; }
        public void setExperience(int experience) { this.experience = experience; }

        public int getMaxHP() { return maxHP; }
        public int getMaxMP() { return maxMP; }
        public int getAttack() { return attack; }
        /**
         * The Max* getters return the same field as their plain counterparts; no separate maximum
         * is stored for these stats.
         */
        public int getMaxAttack() { return attack; }
        public int getDefense() { return defense; }
        public int getMaxDefense() { return defense; }
        public int getMagic() { return magic; }
        public int getMaxMagic() { return magic; }
        public int getResistance() { return resistance; }
        public int getMaxResistance() { return resistance; }

        public int getRawSpeed() {
            return speed;
        }

        /**
         * Raw speed plus 100 per level of the skanda skill when it is present and enabled, e.g.
         * raw 20 with skanda level 2 gives 220.
         */
        public int getSpeed() {
            int baseSpeed = getRawSpeed();
            SkillInstance skanda = getSkill("skanda");
            if (skanda != null && skanda.isEnabled()) {
                baseSpeed += skanda.getLevel() * 100;
            }
            return baseSpeed;
        }

        /**
         * Computed exactly like getSpeed.
         */
        public int getMaxSpeed() {
            int baseSpeed = getRawSpeed();
            SkillInstance skanda = getSkill("skanda");
            if (skanda != null && skanda.isEnabled()) {
                baseSpeed += skanda.getLevel() * 100;
            }
            return baseSpeed;
        }

        public int getSpYellow() { return spYellow; }
        public int getSpRed() { return spRed; }
        public int getMaEnergy() { return maEnergy; }

        public int getCurrentMP() { return currentMP; }
        public int getCurrentSPYellow() { return currentSPYellow; }
        public int getCurrentSPRed() { return currentSPRed; }

        public void setLevel(int level) { this.level = level; }
        public void setMaxHP(int maxHP) { this.maxHP = maxHP; }
        public void setMaxMP(int maxMP) { this.maxMP = maxMP; }
        public void setAttack(int attack) { this.attack = attack; }
        public void setDefense(int defense) { this.defense = defense; }
        public void setMagic(int magic) { this.magic = magic; }
        public void setResistance(int resistance) { this.resistance = resistance; }
        public void setSpeed(int speed) { this.speed = speed; }
        public void setSpYellow(int spYellow) { this.spYellow = spYellow; }
        public void setSpRed(int spRed) { this.spRed = spRed; }
        public void setMaEnergy(int maEnergy) { this.maEnergy = maEnergy; }

        public void setCurrentMP(int currentMP) { this.currentMP = currentMP; }
        public void setCurrentSPYellow(int currentSPYellow) { this.currentSPYellow = currentSPYellow; }
        public void setCurrentSPRed(int currentSPRed) { this.currentSPRed = currentSPRed; }

        public void addSkill(String skillName, int level) {
            skills.put(skillName, new SkillInstance(skillName, level, SkillManager.getType(skillName)));
        }

        public SkillInstance getSkill(String skillName) {
            return skills.get(skillName);
        }

        /**
         * Returns the live map, so callers that modify it change this record directly.
         */
        public Map<String, SkillInstance> getSkills() { return skills; }

        public float getResistanceTrainingDamage(String key) {
            // Unknown keys read as 0.
            return resistanceTrainingDamage.getOrDefault(key, 0.0f);
        }

        public void addResistanceTrainingDamage(String key, float amount) {
            // Null or empty keys and non-positive amounts are ignored, so a key's total only grows
            // here, e.g. 3.5 then 2.0 gives 5.5.
            if (key == null || key.isEmpty() || amount <= 0.0f) return;
            resistanceTrainingDamage.put(key, getResistanceTrainingDamage(key) + amount);
        }

        public void setResistanceTrainingDamage(String key, float amount) {
            if (key == null || key.isEmpty()) return;
            // Setting zero or less deletes the entry instead of storing it, matching the
            // positive-only rule loadNBT applies.
            if (amount <= 0.0f) {
                resistanceTrainingDamage.remove(key);
            } else {
                resistanceTrainingDamage.put(key, amount);
            }
        }

        public void clearResistanceTrainingDamage(String key) {
            if (key == null) return;
            resistanceTrainingDamage.remove(key);
        }

        /**
         * Rolls a fresh human record: each of the nine stats is 15 plus a roll, maEnergy is 500
         * plus a roll, then gender and skin variant are picked. Skills, experience and skillPoints
         * are left untouched.
         */
        public void initHuman(RandomSource rand) {
            this.raceId = "human";
            this.level = 1;
            this.resistanceTrainingDamage.clear();
            this.maxHP = 15 + rand.m_188503_(26);
            this.maxMP = 15 + rand.m_188503_(26);
            this.attack = 15 + rand.m_188503_(26);
            this.defense = 15 + rand.m_188503_(26);
            this.magic = 15 + rand.m_188503_(26);
            this.resistance = 15 + rand.m_188503_(26);
            this.speed = 15 + rand.m_188503_(26);
            this.spYellow = 15 + rand.m_188503_(26);
            this.spRed = 15 + rand.m_188503_(26);
            this.maEnergy = 500 + rand.m_188503_(1001);
            this.gender = VillagerGender.random(rand);
            this.skinVariant = rand.m_188503_(5);

            // Current pools start full, matching the rolled maxima.
            this.currentMP = this.maxMP;
            this.currentSPYellow = this.spYellow;
            this.currentSPRed = this.spRed;

            // Age counters, the poison total and titles are cleared so a re-roll starts over;
            // initialized is set last.
            this.ageInDays = 0;
            this.totalTicks = 0;
            this.totalPoisonDamageDealt = 0;
            this.titles.clear();

            this.initialized = true;
        }

        /**
         * Writes every field under fixed keys that loadNBT must read with the same names.
         * Collections are stored as sub-tags with numbered keys.
         */
        public void saveNBT(CompoundTag nbt) {
            nbt.m_128379_("Initialized", this.initialized);
            nbt.m_128359_("RaceId", raceId);
            nbt.m_128359_("Gender", gender.name());
            nbt.m_128405_("SkinVariant", skinVariant);
            nbt.m_128405_("Level", level);
            nbt.m_128405_("Experience", experience);

            nbt.m_128405_("MaxHP", maxHP);
            nbt.m_128405_("MaxMP", maxMP);
            nbt.m_128405_("Attack", attack);
            nbt.m_128405_("Defense", defense);
            nbt.m_128405_("Magic", magic);
            nbt.m_128405_("Resistance", resistance);
            nbt.m_128405_("Speed", speed);
            nbt.m_128405_("SPYellow", spYellow);
            nbt.m_128405_("SPRed", spRed);
            nbt.m_128405_("MAEnergy", maEnergy);

            nbt.m_128405_("CurrentMP", currentMP);
            nbt.m_128405_("CurrentSPYellow", currentSPYellow);
            nbt.m_128405_("CurrentSPRed", currentSPRed);

            nbt.m_128405_("AgeInDays", ageInDays);
            nbt.m_128405_("SkillPoints", skillPoints);
            nbt.m_128405_("TotalTicks", totalTicks);
            nbt.m_128350_("TotalPoisonDamageDealt", totalPoisonDamageDealt);

            CompoundTag titlesTag = new CompoundTag();
            // Keys run Title0, Title1, ... with no gaps, which loadNBT relies on because it stops
            // at the first missing index.
            int t = 0;
            for (String title : titles) {
                titlesTag.m_128359_("Title" + t++, title);
            }
            nbt.m_128365_("Titles", titlesTag);

            CompoundTag skillsTag = new CompoundTag();
            int i = 0;
            for (Map.Entry<String, SkillInstance> entry : skills.entrySet()) {
                CompoundTag skillTag = new CompoundTag();
                skillTag.m_128359_("Name", entry.getKey());
                skillTag.m_128405_("Level", entry.getValue().getLevel());
                skillTag.m_128405_("Experience", entry.getValue().getExperience());
                skillTag.m_128379_("Enabled", entry.getValue().isEnabled());
                // Type is stored by enum name so loadNBT can restore it with SkillType.valueOf.
                skillTag.m_128359_("Type", entry.getValue().getType().name());
                skillsTag.m_128365_("Skill" + i++, skillTag);
            }
            nbt.m_128365_("Skills", skillsTag);

            CompoundTag resistanceTag = new CompoundTag();
            int r = 0;
            for (Map.Entry<String, Float> entry : resistanceTrainingDamage.entrySet()) {
                CompoundTag progressTag = new CompoundTag();
                progressTag.m_128359_("Key", entry.getKey());
                progressTag.m_128350_("Damage", entry.getValue());
                resistanceTag.m_128365_("Progress" + r++, progressTag);
            }
            nbt.m_128365_("ResistanceTraining", resistanceTag);
        }

        /**
         * Replaces the whole state from the tag, clearing all three collections first so no
         * earlier entries survive.
         */
        public void loadNBT(CompoundTag nbt) {
            this.initialized = nbt.m_128471_("Initialized");
            this.raceId = nbt.m_128461_("RaceId");
            // An empty race id falls back to human, which also decides whether calculateAgingBonus
            // pays anything.
            if (this.raceId.isEmpty()) {
                this.raceId = "human";
            }
            try {
                // An unknown or empty gender name makes valueOf throw, and the catch falls back to
                // MALE.
                this.gender = VillagerGender.valueOf(nbt.m_128461_("Gender"));
            } catch (Exception e) {
                this.gender = VillagerGender.MALE;
            }
            this.skinVariant = nbt.m_128451_("SkinVariant");
            this.level = nbt.m_128451_("Level");
            this.experience = nbt.m_128451_("Experience");

            // Each of these seven stats reads its own key when m_128441_ reports it present,
            // otherwise the alternate key ending in Stat, e.g. MaxHP, else HPStat.
            this.maxHP = nbt.m_128441_("MaxHP") ? nbt.m_128451_("MaxHP") : nbt.m_128451_("HPStat");
            this.maxMP = nbt.m_128441_("MaxMP") ? nbt.m_128451_("MaxMP") : nbt.m_128451_("MPStat");
            this.attack = nbt.m_128441_("Attack") ? nbt.m_128451_("Attack") : nbt.m_128451_("AttackStat");
            this.defense = nbt.m_128441_("Defense") ? nbt.m_128451_("Defense") : nbt.m_128451_("DefenseStat");
            this.magic = nbt.m_128441_("Magic") ? nbt.m_128451_("Magic") : nbt.m_128451_("MagicStat");
            this.resistance = nbt.m_128441_("Resistance") ? nbt.m_128451_("Resistance") : nbt.m_128451_("ResistanceStat");
            this.speed = nbt.m_128441_("Speed") ? nbt.m_128451_("Speed") : nbt.m_128451_("SpeedStat");
            this.spYellow = nbt.m_128451_("SPYellow");
            this.spRed = nbt.m_128451_("SPRed");
            this.maEnergy = nbt.m_128451_("MAEnergy");

            this.currentMP = nbt.m_128451_("CurrentMP");
            this.currentSPYellow = nbt.m_128451_("CurrentSPYellow");
            this.currentSPRed = nbt.m_128451_("CurrentSPRed");

            this.ageInDays = nbt.m_128451_("AgeInDays");
            this.skillPoints = nbt.m_128451_("SkillPoints");
            this.totalTicks = nbt.m_128451_("TotalTicks");
            this.totalPoisonDamageDealt = nbt.m_128457_("TotalPoisonDamageDealt");

            this.titles.clear();
            CompoundTag titlesTag = nbt.m_128469_("Titles");
            int t = 0;
            // Reads Title0, Title1, ... until the first index that is missing.
            while (titlesTag.m_128441_("Title" + t)) {
                this.titles.add(titlesTag.m_128461_("Title" + t++));
            }

            this.skills.clear();
            CompoundTag skillsTag = nbt.m_128469_("Skills");
            int i = 0;
            while (skillsTag.m_128441_("Skill" + i)) {
                CompoundTag skillTag = skillsTag.m_128469_("Skill" + i);
                String skillName = skillTag.m_128461_("Name");
                String typeStr = skillTag.m_128461_("Type");
                // A saved type wins; an empty one is looked up from the skill name through
                // SkillManager, the same way addSkill does it.
                SkillType type = typeStr.isEmpty() ? SkillManager.getType(skillName) : SkillType.valueOf(typeStr);
                SkillInstance skill = new SkillInstance(skillName, skillTag.m_128451_("Level"), type);
                skill.setExperience(skillTag.m_128451_("Experience"));
                // A skill tag without an Enabled key loads as enabled.
                skill.setEnabled(!skillTag.m_128441_("Enabled") || skillTag.m_128471_("Enabled"));
                this.skills.put(skillName, skill);
                i++;
            }

            this.resistanceTrainingDamage.clear();
            CompoundTag resistanceTag = nbt.m_128469_("ResistanceTraining");
            int r = 0;
            while (resistanceTag.m_128441_("Progress" + r)) {
                CompoundTag progressTag = resistanceTag.m_128469_("Progress" + r);
                String key = progressTag.m_128461_("Key");
                float damage = progressTag.m_128457_("Damage");
                // Entries with an empty key or non-positive damage are dropped, keeping the map
                // positive-only.
                if (!key.isEmpty() && damage > 0.0f) {
                    this.resistanceTrainingDamage.put(key, damage);
                }
                r++;
            }
        }

        public int getSkillPoints() { return skillPoints; }
        public void setSkillPoints(int skillPoints) { this.skillPoints = skillPoints; }

        /**
         * Non-positive amounts are ignored. Once the total reaches 1500 the title is granted, e.g.
         * 1400 then 200 gives 1600 and adds it, and hasTitle stops it being added again.
         */
        public void addPoisonDamageDealt(float amount) {
            if (amount <= 0.0f) return;
            totalPoisonDamageDealt += amount;
            if (!hasTitle("Poison Technique User") && totalPoisonDamageDealt >= 1500.0f) {
                addTitle("Poison Technique User");
            }
        }

        public boolean hasTitle(String title) {
            return titles.contains(title);
        }

        /**
         * Duplicate titles return early, so the skills granted by a title's TitleRegistry entry
         * are added only when the title is first gained. A title with no registry entry just adds
         * its name.
         */
        public void addTitle(String title) {
            if (!titles.add(title)) {
                return;
            }

            TitleRegistry.get(title).ifPresent(def -> def.getGrantedSkills().forEach(grant ->
                    addSkill(grant.getSkillName(), grant.getLevel())
            ));
        }

        public int getAgeInDays() { return ageInDays; }
        public void setAgeInDays(int ageInDays) { this.ageInDays = ageInDays; }

        /**
         * Counts one tick per call, and every 24000 calls start a new day. syncAttributes runs
         * only when that day's bonus is positive, so non-human races never trigger it here.
         */
        public void tick(Villager villager) {
            if (villager.m_9236_().f_46443_) return;

            totalTicks++;

            if (totalTicks >= 24000) {
                totalTicks = 0;
                ageInDays++;

                int bonus = calculateAgingBonus(ageInDays);
                if (bonus > 0) {
                    skillPoints += bonus;
                    syncAttributes(villager);
                }
            }
        }

        /**
         * Pays only human villagers: 1 point per day, plus 10 on multiples of 10 and 50 more on
         * multiples of 100, halved with a floor of 1 after day 500. Day 10 gives 11, day 100 gives
         * 61, day 501 gives 1, day 510 gives 5 and day 1000 gives 30.
         */
        private int calculateAgingBonus(int day) {
            if (!"human".equals(raceId)) {
                return 0;
            }

            int bonus = 1;

            if (day % 10 == 0) bonus += 10;
            if (day % 100 == 0) bonus += 50;

            if (day > 500) bonus = Math.max(1, bonus / 2);

            return bonus;
        }
    }

    /**
     * Holds one VillagerData per attached entity behind a single LazyOptional, so every lookup
     * returns the same instance.
     */
    public static class Provider implements ICapabilitySerializable<CompoundTag> {
        private final VillagerData instance = new VillagerData();
        private final LazyOptional<VillagerData> handler = LazyOptional.of(() -> instance);

        @NotNull
        @Override
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            // orEmpty gives the handler only for VILLAGER_DATA and an empty optional otherwise.
            return VILLAGER_DATA.orEmpty(cap, handler);
        }

        @Override
        public CompoundTag serializeNBT() {
            // A new tag on each call, filled by saveNBT.
            CompoundTag nbt = new CompoundTag();
            instance.saveNBT(nbt);
            return nbt;
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            // Loads straight into the shared instance, so holders from earlier lookups see the
            // restored data.
            instance.loadNBT(nbt);
        }
    }
}
