/*
 * Builds AppraisalResult objects for whatever a server player is looking at within 20 blocks, or
 * for the player alone, and reveals more fields as the appraisal level rises. Both public entry
 * points cast the same entity ray and block ray and keep the closer hit. executeAppraisalLogic
 * uses the player's effective appraisal level and lets ruler skills or concealment block entity
 * results, while executeUnblockableAppraisal fixes the level at 10 and skips both checks. Entity
 * results resolve a multipart body to its head, derive type and species from persistent tags,
 * capabilities and AldetoMob data, then add health, status, stats, skills, skill points and titles
 * at levels 4 through 9. Block results add tool and tier at level 4 and hardness and resistance at
 * level 5.
 */
package com.aldeto.mod.core.skill;

import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.MobCapability;
import com.aldeto.mod.core.entity.VillagerCapability;
import com.aldeto.mod.core.entity.multipart.MultipartMonsterBody;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.StatManager;
import com.aldeto.mod.core.skill.impl.passive.ConcealmentSkill;
import com.aldeto.mod.data.MobStatData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a static helper that builds AppraisalResult objects for what a player is looking at, or
 * for the player themselves. Each field is filled only once the appraisal level reaches its
 * threshold.
 */
public final class AppraisalService {

    /**
     * Static methods only, so this class is never instantiated.
     */
    private AppraisalService() {}

    /**
     * エントリーポイント (通常使用)
     * 視線先エンティティ/ブロックを鑑定する。selfMode時は自分自身を鑑定する。
     */
    public static AppraisalResult executeAppraisalLogic(ServerPlayer player, boolean selfMode) {
        // This falls back to level 1 when the player has no spider capability or does not have the
        // skill.
        int appraisalLv = SpiderCapability.getSpiderData(player).map(PlayerSpiderData::getEffectiveAppraisalLevel).orElse(1);

        // Self mode skips both rays, so the player gets a result even when looking at nothing.
        // Passing isSelf as true skips the ruler and concealment checks, but every level threshold
        // still applies.
        if (selfMode) {
            // 自分自身を鑑定 (隠蔽・ルールチェックなし)
            return generateEntityAppraisal(player, appraisalLv, true);
        }

        // 視線レイキャスト
        double range = 20.0; 
        // The ray starts at eyePos and ends at endPos = eyePos + viewVec * 20. Both the entity
        // search and the block clip below use these same two points.
        Vec3 eyePos = player.m_146892_();
        // The 1.0F argument is the partial tick. It is the same value the unblockable path passes,
        // so both entry points aim along one direction.
        Vec3 viewVec = player.m_20252_(1.0F);
        // endPos is the far end for both rays, so neither hit can lie beyond it.
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        // The search box is the player's box stretched 20 blocks along the view and grown by 1 on
        // every side. The last argument is a squared distance, so range * range = 400 matches the
        // 20-block block ray.
        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_(),
                range * range);

        // The block ray uses outline shapes and ignores fluids, so a block under water can be hit
        // through the water. The player is passed as the context entity.
        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eyePos, endPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        // The entity wins only when the block ray missed or the entity hit is strictly closer.
        // Both sides compare squared distances, so no square root is needed. On a tie the block is
        // appraised.
        if (entityHit != null && (blockHit.m_6662_() == HitResult.Type.MISS || eyePos.m_82557_(entityHit.m_82450_()) < eyePos.m_82557_(blockHit.m_82450_()))) {
            // The hit entity goes through the two-argument overload, which sets isSelf to false,
            // so ruler skills and concealment can block this result.
            return generateEntityAppraisal(entityHit.m_82443_(), appraisalLv);
        } else if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // The state is read from the player's own level at the hit position. The block branch
            // has no blocking check of any kind.
            BlockState state = player.m_9236_().m_8055_(blockHit.m_82425_());
            return generateBlockAppraisal(state, appraisalLv);
        }

        // Nothing was hit within 20 blocks, so callers must handle a null result.
        return null;
    }

    // --- Helper: Entity Appraisal (通常) ---
    private static AppraisalResult generateEntityAppraisal(Entity entity, int lv) {
        // Defaulting isSelf to false makes every non-self appraisal run the ruler and concealment
        // checks.
        return generateEntityAppraisal(entity, lv, false);
    }

    // --- Helper: Entity Appraisal (オプション付き) ---
    private static AppraisalResult generateEntityAppraisal(Entity entity, int lv, boolean isSelf) {
        // マルチパートパーツなら本体エンティティを取得
        if (entity instanceof MultipartMonsterBody body) {
            // When the head is null the part itself is appraised. Otherwise every later lookup,
            // including names, registry id, level, blockers, stats and entityId, uses the head.
            Entity head = body.getHeadEntity(); // 本体(頭)を取得
            if (head != null) {
                entity = head;
            }
        }

        // 1. Base Information
        String type = "Mob";
        // This default species is the entity type's display name. The villager step further down
        // compares species against this same value to tell whether an earlier step has already
        // replaced it.
        String species = entity.m_6095_().m_20676_().getString();
        // targetId keeps the full registry key, namespace and path together. modId keeps only the
        // namespace and is used to look up the mod's display name.
        String targetId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
        String modId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).m_135827_();

        // When no mod container matches the namespace, the capitalized namespace is used instead,
        // so "minecraft" becomes "Minecraft".
        String modName = ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(StringUtils.capitalize(modId));

        // Identify Creature Type
        if (entity instanceof LivingEntity) {
            // Any living entity carrying the KumoEvolution tag gets type "Monster" unless it is a
            // AldetoMob, which uses its race id instead. An unresolved id is turned into a name
            // by replacing underscores with spaces and capitalizing only the first letter, so
            // "giant_spider" becomes "Giant spider".
            if (entity.getPersistentData().m_128441_("KumoEvolution")) {
                // The tag is read as a string and serves twice: to resolve an Evolution, and as
                // the fallback species text when it does not resolve.
                String evoId = entity.getPersistentData().m_128461_("KumoEvolution");
                Evolution evo = Evolution.fromId(evoId);
                // Only an AldetoMob keeps a race-based type here. Any other tagged living entity
                // is labeled "Monster" whatever its race.
                if (entity instanceof AldetoMob km) {
                    type = StringUtils.capitalize(km.getMobRaceId().replace('_', ' '));
                } else {
                    type = "Monster";
                }
                if (evo != null) {
                    species = evo.getName();
                } else {
                    species = StringUtils.capitalize(evoId.replace('_', ' '));
                }
            }

            // The spider capability is looked up on any living entity, not only players. An absent
            // capability or an empty race id leaves type and species as the tag step set them.
            PlayerSpiderData spiderData = entity.getCapability(SpiderCapability.SPIDER_DATA).orElse(null);
            if (spiderData != null) {
                String rId = spiderData.getRaceId();
                if (!rId.isEmpty()) {
                    type = rId;
                    // Only the exact race id "spider" reads the current evolution. Any other
                    // non-empty race sets species to the capitalized race id, so "human" becomes
                    // "Human", and keeps the raw id as type.
                    if ("spider".equals(rId)) {
                        Evolution evo = spiderData.getCurrentEvolution();
                        if (evo != null) {
                            species = evo.getName();
                            // For the spider race, type becomes the evolution id rather than
                            // "spider", so the level-1 name shows that id.
                            type = evo.getId(); 
                        } else {
                            species = "Spider";
                        }
                    } else {
                        species = StringUtils.capitalize(rId);
                    }
                }
            }

            // The villager race applies only while species still equals the entity type's default
            // name. That means an evolution tag or a spider race found above always takes
            // precedence over it.
            if (species.equals(entity.m_6095_().m_20676_().getString())) {
                // An absent villager capability or an empty race id leaves both fields as they
                // are. Otherwise the raw race id becomes type and its capitalized form becomes
                // species.
                VillagerCapability.VillagerData villagerData = entity.getCapability(VillagerCapability.VILLAGER_DATA).orElse(null);
                if (villagerData != null) {
                    String rId = villagerData.getRaceId();
                    if (!rId.isEmpty()) {
                        type = rId;
                        species = StringUtils.capitalize(rId);
                    }
                }
            }

            // This runs last, so a AldetoMob's own evolution id overrides any species set above.
            // It does so only when the id resolves, and type is left as it was.
            if (entity instanceof AldetoMob km) {
                // An unresolved evolution id leaves species as the earlier steps set it.
                String evoId = km.getMobEvolutionId();
                Evolution evo = Evolution.fromId(evoId);
                if (evo != null) {
                    species = evo.getName();
                }
            }
        }

        // Name Formatting
        String baseName = (lv >= 2) ? species : (type != null ? type : entity.m_6095_().m_20676_().getString());

        // Below level 2 the name starts with type rather than species. An untagged mob with no
        // capability therefore reads "Mob Nameless" at level 1 and shows its species from level 2.
        String displayName = entity.m_5446_().getString();
        // Players always count as named, so their name is shown. Other entities without a custom
        // name show "Nameless".
        boolean hasCustomName = entity.m_8077_() || entity instanceof Player;
        String namePart = hasCustomName ? displayName : "Nameless";

        // The target level is computed and stored in the result at every appraisal level, even
        // though the name shows it only from level 3.
        int targetLevel = getEntityLevel(entity);
        String finalName;
        // From level 3 the target level is included, for example "Spider LV5 Nameless".
        if (lv >= 3) {
            finalName = baseName + " LV" + targetLevel + " " + namePart;
        } else {
            finalName = baseName + " " + namePart;
        }

        // entityId holds the numeric id of the entity actually appraised, which for a multipart
        // body is the head rather than the part that was hit.
        AppraisalResult result = new AppraisalResult(finalName, type, species, modName, targetId, targetLevel, lv);
        result.entityId = entity.m_19879_();

        // 自分自身を見る場合でなければ、隠蔽・ルールチェックを行う
        if (!isSelf) {
            // 1. ルールスキルのチェック
            if (hasRulerSkill(entity)) {
                // A blocked result returns before the level-4 section, so it keeps only the name,
                // type, species, mod, id and level fields. Every detail field stays at the
                // result's defaults.
                result.isBlocked = true;
                return result;
            }

            // 2. 隠蔽スキル(Concealment)のチェック
            if (entity instanceof Player targetPlayer) {
                // Concealment is checked only on players. The ruler check runs first, so a
                // ruler-skilled player is blocked whether or not concealment is on.
                if (ConcealmentSkill.isConcealed(targetPlayer)) {
                    result.isBlocked = true;
                    return result;
                }
            }
        }

        // Non-living entities, such as items or boats, stop here. They carry no detail fields at
        // any appraisal level.
        if (lv >= 4 && entity instanceof LivingEntity living) {
            // This is float division of current by maximum health, for example 6 / 20 = 0.3.
            result.hpRatio = living.m_21223_() / living.m_21233_();
            // MP and SP ratios default to full (1.0). Only initialized player data replaces them
            // below.
            result.mpRatio = 1.0f;
            result.spRatio = 1.0f;

            // SpiderCapability.get can return null. In that case, or when the data is not
            // initialized, the full ratios set above stay.
            if (entity instanceof Player p) {
                PlayerSpiderData data = SpiderCapability.get(p);
                if (data != null && data.isInitialized()) {
                    result.mpRatio = data.getMPPercent();
                    result.spRatio = data.getYellowSPPercent();
                }
            }

            if (lv >= 5) {
                // The checks run in order, and the first match wins: Poisoned, then Withered, then
                // Weak, then Normal. At 6 of 20 health the ratio is exactly 0.3 and reads Weak,
                // while 7 of 20 gives 0.35 and reads Normal.
                if (living.m_21023_(MobEffects.f_19614_)) result.status = "Poisoned";
                else if (living.m_21023_(MobEffects.f_19615_)) result.status = "Withered";
                else if (result.hpRatio <= 0.3f) result.status = "Weak";
                else result.status = "Normal";
            }

            if (lv >= 6) {
                // Current and maximum health come straight from the living entity for every type.
                // The cap fields below such as maxHP come only from player data.
                result.hpCur = living.m_21223_();
                result.hpMax = living.m_21233_();

                // Only initialized player data fills these fields. Uninitialized players keep the
                // result's defaults for everything except health.
                if (entity instanceof Player p) {
                    PlayerSpiderData data = SpiderCapability.get(p);
                    if (data != null && data.isInitialized()) {
                        result.mpCur = data.getMP();
                        result.mpMax = data.getMaxMP();
                        result.maxMP = data.getMaxStatMP();
                        
                        result.spCur = data.getSPYellow();
                        result.spMax = data.getMaxSPYellow();
                        result.maxSP = data.getMaxStatSPYellow();
                        
                        result.spRedCur = data.getSPRed();
                        result.spRedMax = data.getMaxSPRed();
                        result.maxSPRed = data.getMaxStatSPRed();
                        
                        result.maxHP = data.getMaxStatHP();
                        
                        result.offense = data.getAttack();
                        result.defense = data.getDefense();
                        // Armor defense, weapon attack and armor resistance come from StatManager
                        // computed on the living entity, not from the capability. They sit beside
                        // the capability's own attack and defense values.
                        result.armorDefense = StatManager.getArmorDefense(living);
                        result.weaponAttack = StatManager.getWeaponAttack(living);
                        result.armorResistance = StatManager.getArmorResistance(living);
                        
                        result.magic = data.getMagic();
                        result.resistanceStat = data.getResistance();
                        result.speed = data.getSpeed();
                        
                        result.maxOffense = data.getMaxStatAttack();
                        result.maxDefense = data.getMaxStatDefense();
                        result.maxMagic = data.getMaxStatMagic();
                        result.maxResistance = data.getMaxStatResistance();
                        result.maxSpeed = data.getMaxStatSpeed();

                        result.rottedHP = data.getRottedHP();
                        result.spaceRottedHP = data.getSpaceRottedHP();
                    }
                }
                else if (entity instanceof Villager v) {
                    // Villagers fill no stat caps such as maxMP, maxOffense or maxHP, and no
                    // weapon attack or armor resistance. Those fields keep their defaults.
                    VillagerCapability.get(v).ifPresent(data -> {
                        // Villagers report current MP equal to maximum, and the same value for
                        // both yellow SP fields and both red SP fields. Their bars therefore
                        // always show as full.
                        result.mpCur = data.getMaxMP();
                        result.mpMax = data.getMaxMP();
                        
                        result.spCur = data.getSpYellow();
                        result.spMax = data.getSpYellow();
                        
                        result.spRedCur = data.getSpRed();
                        result.spRedMax = data.getSpRed();
                        
                        result.offense = data.getAttack();
                        result.defense = data.getDefense();
                        result.armorDefense = StatManager.getArmorDefense(living);
                        
                        result.magic = data.getMagic();
                        result.resistanceStat = data.getResistance();
                        result.speed = data.getSpeed();
                    });
                    // Rot values come from a separate MobCapability. When it is absent the two
                    // fields keep their defaults.
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP();
                        result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                }
                else if (entity instanceof AldetoMob km) {
                    // AldetoMob stats are read straight from the mob. Armor defense, weapon
                    // attack, armor resistance and maxHP are not set for it.
                    result.mpCur = km.getCurrentMP();
                    result.mpMax = km.getStatMP();
                    result.maxMP = km.getMaxStatMP();
                    
                    result.spCur = km.getCurrentSPYellow();
                    result.spMax = km.getStatSPYellow();
                    result.maxSP = km.getMaxStatSPYellow();
                    
                    result.spRedCur = km.getCurrentSPRed();
                    result.spRedMax = km.getStatSPRed();
                    result.maxSPRed = km.getMaxStatSPRed();
                    
                    result.offense = km.getStatAttack();
                    result.defense = km.getStatDefense();
                    result.magic = km.getStatMagic();
                    result.resistanceStat = km.getStatResistance();
                    result.speed = km.getStatSpeed();
                    
                    result.maxOffense = km.getMaxStatAttack();
                    result.maxDefense = km.getMaxStatDefense();
                    result.maxMagic = km.getMaxStatMagic();
                    result.maxResistance = km.getMaxStatResistance();
                    result.maxSpeed = km.getMaxStatSpeed();
                    
                    // As with villagers, rot values come from MobCapability and stay at their
                    // defaults when it is absent.
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP();
                        result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                }
                else {
                    // Entities that are neither players, villagers nor AldetoMob get stats derived
                    // from their attributes, scaled to the same integer fields.
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP();
                        result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                    AttributeInstance atkAttr = living.m_21051_(Attributes.f_22281_);
                    // The attribute is scaled before the cast truncates it, so 2.5 gives
                    // 2.5 * 10 = 25. A missing attack attribute gives
                    // offense 1, and a missing armor attribute gives defense 0.
                    result.offense = atkAttr != null ? (int)(atkAttr.m_22135_() * 10) : 1;
                    
                    // Armor uses the same times-10 scale as attack, so an armor value of 4.0 gives
                    // defense 40.
                    AttributeInstance armorAttr = living.m_21051_(Attributes.f_22284_);
                    result.defense = armorAttr != null ? (int)(armorAttr.m_22135_() * 10) : 0;
                    
                    // Here the cast applies after the multiply, so 0.25 * 50 = 12.5 truncates to
                    // 12.
                    result.speed = (int)(living.m_21133_(Attributes.f_22279_) * 50.0);
                }
            }

            if (lv >= 7) {
                // Player skills are a list of names, and each name is looked up for its instance.
                // A name without an instance is skipped and does not appear in the map.
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> {
                        for (String skillName : data.getSkills()) {
                            SkillInstance si = data.getSkillInstance(skillName);
                            if (si != null) result.targetSkills.put(skillName, si.getLevel());
                        }
                    });
                } else if (entity instanceof Villager v) {
                    VillagerCapability.get(v).ifPresent(data -> {
                        // Villager skills come as a name-to-instance map, and only each instance's
                        // level is copied.
                        data.getSkills().forEach((name, si) -> result.targetSkills.put(name, si.getLevel()));
                    });
                } else if (entity instanceof AldetoMob km) {
                    // The mob's skill map is copied entry by entry into the result.
                    result.targetSkills.putAll(km.getMobSkills());
                }
            }

            // Skill points stay at the result's default for an entity without matching data and
            // for any entity that is not one of the three supported kinds.
            if (lv >= 8) {
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> {
                        result.skillPoints = data.getSkillPoints();
                    });
                } else if (entity instanceof Villager v) {
                    VillagerCapability.get(v).ifPresent(data -> {
                        result.skillPoints = data.getSkillPoints();
                    });
                } else if (entity instanceof AldetoMob km) {
                    result.skillPoints = km.getMobSkillPoints();
                }
            }

            // Villagers and other mobs get no titles, even at this level.
            if (lv >= 9) {
                // An absent spider capability adds no titles, and the result's list stays as it
                // was.
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> {
                        result.targetTitles.addAll(data.getTitles());
                    });
                }
                else if (entity instanceof AldetoMob km) {
                    result.targetTitles.addAll(km.getMobTitles());
                }
            }
        }

        return result;
    }

    // --- Helper: Block Appraisal ---
    private static AppraisalResult generateBlockAppraisal(BlockState state, int lv) {
        // The block's display name is read once and passed twice to the constructor, as both the
        // name and the species.
        String name = state.m_60734_().m_49954_().getString();

        // As with entities, targetId is the full registry key and modId only its namespace.
        String targetId = ForgeRegistries.BLOCKS.getKey(state.m_60734_()).toString();
        String modId = ForgeRegistries.BLOCKS.getKey(state.m_60734_()).m_135827_();

        // The fallback matches the entity path: an unknown namespace is shown with its first
        // letter capitalized.
        String modName = ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(StringUtils.capitalize(modId));

        // Blocks always have level 0, and the block name serves as both the display name and the
        // species.
        AppraisalResult result = new AppraisalResult(name, "Block", name, modName, targetId, 0, lv);

        // Below level 4 a block result has only its name, type "Block", mod, id, level 0 and the
        // appraisal level.
        if (lv >= 4) {
            // The first matching tag wins in the order written, and a block in none of them
            // reports "Any".
            if (state.m_204336_(BlockTags.f_144282_)) result.idealTool = "Pickaxe";
            else if (state.m_204336_(BlockTags.f_144280_)) result.idealTool = "Axe";
            else if (state.m_204336_(BlockTags.f_144283_)) result.idealTool = "Shovel";
            else if (state.m_204336_(BlockTags.f_144281_)) result.idealTool = "Hoe";
            else result.idealTool = "Any";

            // The key is created on every call. A block outside this tag simply fails the check,
            // and because it is tested first it outranks every other tier.
            TagKey<Block> needsNetherite = BlockTags.create(new ResourceLocation("forge", "needs_netherite_tool"));

            // Tiers are tried from highest to lowest, so a block tagged for both iron and diamond
            // reports "Diamond".
            if (state.m_204336_(needsNetherite)) {
                result.harvestTier = "Netherite";
            } else if (state.m_204336_(BlockTags.f_144284_)) {
                result.harvestTier = "Diamond";
            } else if (state.m_204336_(BlockTags.f_144285_)) {
                result.harvestTier = "Iron";
            } else if (state.m_204336_(BlockTags.f_144286_)) {
                result.harvestTier = "Stone";
            } else if (state.m_60834_()) {
                // "Wood/Gold" means the block needs a correct tool but carries none of the tier
                // tags checked above.
                result.harvestTier = "Wood/Gold";
            } else {
                // "Hand" covers blocks that carry no tier tag and do not need a correct tool.
                result.harvestTier = "Hand";
            }
        }
        // Hardness is read with null level and position, so it reflects the block state alone, not
        // its location.
        if (lv >= 5) {
            // Resistance is read from the block rather than the state, so every state of one block
            // reports the same value.
            result.hardness = state.m_60800_(null, null);
            result.resistance = state.m_60734_().m_7325_();
        }

        return result;
    }

    // --- Helper Methods ---

    private static int getSkillLevel(ServerPlayer player, String skillName) {
        // The result is the named skill's level. It falls back to 1 both when the player has no
        // spider data and when the skill has no instance.
        return SpiderCapability.getSpiderData(player).map(data -> {
            SkillInstance s = data.getSkillInstance(skillName);
            return s != null ? s.getLevel() : 1;
        }).orElse(1);
    }

    /**
     * Sources are tried in a fixed order: player capability, villager capability, AldetoMob, the
     * KumoLevel tag, then the base level registered for the KumoEvolution id. Anything else is
     * level 1.
     */
    private static int getEntityLevel(Entity entity) {
        // A player without spider data counts as level 1, and no persistent tag is checked for
        // players.
        if (entity instanceof Player player) {
            return SpiderCapability.getSpiderData(player).map(PlayerSpiderData::getLevel).orElse(1);
        }
        if (entity instanceof Villager villager) {
            return VillagerCapability.get(villager).map(VillagerCapability.VillagerData::getLevel).orElse(1);
        }
        // An AldetoMob returns its own level, so its KumoLevel and KumoEvolution tags are not
        // consulted here.
        if (entity instanceof AldetoMob km) {
            return km.getMobLevel();
        }
        // The KumoLevel tag is checked before KumoEvolution, so an explicit level overrides the
        // evolution's base level.
        if (entity.getPersistentData().m_128441_("KumoLevel")) {
            // The KumoLevel tag is read as an int, so whatever number is stored is returned as is.
            return entity.getPersistentData().m_128451_("KumoLevel");
        }
        if (entity.getPersistentData().m_128441_("KumoEvolution")) {
            String evoId = entity.getPersistentData().m_128461_("KumoEvolution");
            // An evolution id missing from MOB_STATS falls through to level 1, the same as an
            // untagged entity.
            if (MobStatData.MOB_STATS.containsKey(evoId)) {
                return MobStatData.MOB_STATS.get(evoId).baseLevel;
            }
        }
        return 1;
    }

    /**
     * Only players, villagers and AldetoMob can hold a ruler skill. Every other entity, and any
     * entity whose capability is absent, returns false.
     */
    private static boolean hasRulerSkill(Entity entity) {
        // Each path asks SkillManager.isRulerSkill about every skill name and stops at the first
        // match. Players supply a list of names, while villagers and AldetoMob supply the keys of
        // their skill maps.
        if (entity instanceof Player p) {
            return SpiderCapability.getSpiderData(p).map(data -> data.getSkills().stream().anyMatch(SkillManager::isRulerSkill)).orElse(false);
        }
        if (entity instanceof Villager v) {
            return VillagerCapability.get(v).map(data -> data.getSkills().keySet().stream().anyMatch(SkillManager::isRulerSkill)).orElse(false);
        }
        if (entity instanceof AldetoMob km) {
            return km.getMobSkills().keySet().stream().anyMatch(SkillManager::isRulerSkill);
        }
        return false;
    }

    /**
     * 隠蔽スキルやルールスキルを無視して鑑定するメソッド
     * @param player 鑑定者
     * @return 鑑定結果 (ブロックされない。対象がない場合や player が null の場合は null)
     */
    public static AppraisalResult executeUnblockableAppraisal(ServerPlayer player) {
        // A null player yields null instead of an exception.
        if (player == null) return null;

        // 結果は使用しない
        getSkillLevel(player, "appraisal");
        // 全情報を得るため、強制的に高いレベルを指定
        int overrideLv = 10; 

        // 視線レイキャスト (通常と同じ処理)
        double range = 20.0; 
        // This raycast repeats the one in executeAppraisalLogic line for line. A change to the
        // range, the entity filter or the clip settings has to be made in both places, or the two
        // entry points will aim differently.
        Vec3 eyePos = player.m_146892_();
        Vec3 viewVec = player.m_20252_(1.0F);
        Vec3 endPos = eyePos.m_82549_(viewVec.m_82490_(range));

        EntityHitResult entityHit = ProjectileUtil.m_37287_(player, eyePos, endPos,
                player.m_20191_().m_82369_(viewVec.m_82490_(range)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_(),
                range * range);

        BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eyePos, endPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        // The rule matches the normal path: the entity wins only on a missed block ray or a
        // strictly closer entity hit, so on a tie the block is appraised.
        if (entityHit != null && (blockHit.m_6662_() == HitResult.Type.MISS || eyePos.m_82557_(entityHit.m_82450_()) < eyePos.m_82557_(blockHit.m_82450_()))) {
            // エンティティの場合：専用メソッドを使用 (isBlocked = false)
            return generateUnblockableEntityAppraisal(entityHit.m_82443_(), overrideLv);
        } else if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            // ブロックの場合：元の関数で十分だが、レベルを高くしているため情報は充実する
            BlockState state = player.m_9236_().m_8055_(blockHit.m_82425_());
            // At level 10 both block thresholds pass, so the result carries tool, tier, hardness
            // and resistance.
            return generateBlockAppraisal(state, overrideLv);
        }

        // A null result means nothing lay within 20 blocks, and callers must handle it as with the
        // normal path.
        return null;
    }

    /**
     * エンティティ鑑定生成 (ブロッカー無視版)
     * 隠蔽・ルールチェックを行わず、isBlockedを強制 false にする
     */
    private static AppraisalResult generateUnblockableEntityAppraisal(Entity entity, int lv) {
        // --- マルチパート対応 ---
        if (entity instanceof MultipartMonsterBody body) {
            // As in the normal path, a null head leaves the hit part itself as the subject.
            Entity head = body.getHeadEntity();
            if (head != null) entity = head;
        }

        // 1. Base Information
        String type = "Mob";
        // From here to the name formatting the steps match generateEntityAppraisal, so type and
        // species come out the same for the same entity.
        String species = entity.m_6095_().m_20676_().getString();
        String targetId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
        String modId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).m_135827_();

        String modName = ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(StringUtils.capitalize(modId));

        // Identify Creature Type
        if (entity instanceof LivingEntity) {
            // AldetoMod: Evolution
            if (entity.getPersistentData().m_128441_("KumoEvolution")) {
                // The tag yields both the Evolution lookup key and the fallback species text,
                // exactly as in the normal path.
                String evoId = entity.getPersistentData().m_128461_("KumoEvolution");
                Evolution evo = Evolution.fromId(evoId);
                
                if (entity instanceof AldetoMob km) {
                     type = StringUtils.capitalize(km.getMobRaceId().replace('_', ' '));
                } else {
                     type = "Monster"; 
                }

                if (evo != null) {
                    species = evo.getName();
                } else {
                    species = StringUtils.capitalize(evoId.replace('_', ' '));
                }
            }
            
            // Player: Spider Capability
            PlayerSpiderData spiderData = entity.getCapability(SpiderCapability.SPIDER_DATA).orElse(null);
            // Empty race ids are ignored here as well, leaving the tag-derived type and species in
            // place.
            if (spiderData != null) {
                String rId = spiderData.getRaceId();
                if (!rId.isEmpty()) {
                    type = rId; 
                    if ("spider".equals(rId)) {
                        Evolution evo = spiderData.getCurrentEvolution();
                        if (evo != null) {
                            species = evo.getName();
                            type = evo.getId();
                        } else {
                            species = "Spider";
                        }
                    } else {
                        species = StringUtils.capitalize(rId);
                    }
                }
            }

            // Villager
            if (species.equals(entity.m_6095_().m_20676_().getString())) {
                // This runs only while species still equals the type's default name, so an earlier
                // override takes precedence over the villager race.
                VillagerCapability.VillagerData vData = entity.getCapability(VillagerCapability.VILLAGER_DATA).orElse(null);
                if (vData != null) {
                    String rId = vData.getRaceId();
                    if (!rId.isEmpty()) {
                        type = rId;
                        species = StringUtils.capitalize(rId);
                    }
                }
            }
            
            // AldetoMob: Evolution ID
            if (entity instanceof AldetoMob km) {
                 String evoId = km.getMobEvolutionId();
                 Evolution evo = Evolution.fromId(evoId);
                 // The AldetoMob's own evolution id still runs last and replaces species only when
                 // it resolves.
                 if (evo != null) species = evo.getName();
            }
        }

        // Name Formatting
        String baseName = (lv >= 2) ? species : (type != null ? type : entity.m_6095_().m_20676_().getString());
        // Naming follows the normal path: type below level 2, species from level 2, the target
        // level from level 3, and "Nameless" for unnamed non-players.
        String displayName = entity.m_5446_().getString();
        boolean hasCustomName = entity.m_8077_() || entity instanceof Player;
        String namePart = hasCustomName ? displayName : "Nameless";
        
        int targetLevel = getEntityLevel(entity);
        String finalName;
        if (lv >= 3) {
            finalName = baseName + " LV" + targetLevel + " " + namePart;
        } else {
            finalName = baseName + " " + namePart;
        }

        AppraisalResult result = new AppraisalResult(finalName, type, species, modName, targetId, targetLevel, lv);
        // entityId refers to the resolved head for multipart bodies, as in the normal path.
        result.entityId = entity.m_19879_();
        
        // 隠蔽チェックを行わず、強制的に false にする
        result.isBlocked = false;

        // ステータス詳細取得 (ブロック無視なのでここも実行される)
        if (lv >= 4 && entity instanceof LivingEntity living) {
            // The ratio is current over maximum health, and MP and SP stay at 1.0 unless
            // initialized player data replaces them.
            result.hpRatio = living.m_21223_() / living.m_21233_();
            result.mpRatio = 1.0f;
            result.spRatio = 1.0f;

            if (entity instanceof Player p) {
                PlayerSpiderData data = SpiderCapability.get(p);
                if (data != null && data.isInitialized()) {
                    result.mpRatio = data.getMPPercent();
                    result.spRatio = data.getYellowSPPercent();
                }
            }

            // The status order matches the normal path, so the Weak threshold of 0.3 still counts
            // 6 of 20 health as Weak.
            if (lv >= 5) {
                if (living.m_21023_(MobEffects.f_19614_)) result.status = "Poisoned";
                else if (living.m_21023_(MobEffects.f_19615_)) result.status = "Withered";
                else if (result.hpRatio <= 0.3f) result.status = "Weak";
                else result.status = "Normal";
            }

            if (lv >= 6) {
                // 詳細ステータス（数値）も強制取得
                result.hpCur = living.m_21223_(); result.hpMax = living.m_21233_();
                
                // Only initialized player data fills these fields. An uninitialized player keeps
                // defaults for everything but health.
                if (entity instanceof Player p) {
                    PlayerSpiderData data = SpiderCapability.get(p);
                    if (data != null && data.isInitialized()) {
                        result.mpCur = data.getMP(); result.mpMax = data.getMaxMP(); result.maxMP = data.getMaxStatMP();
                        result.spCur = data.getSPYellow(); result.spMax = data.getMaxSPYellow(); result.maxSP = data.getMaxStatSPYellow();
                        result.spRedCur = data.getSPRed(); result.spRedMax = data.getMaxSPRed(); result.maxSPRed = data.getMaxStatSPRed();
                        result.maxHP = data.getMaxStatHP();
                        result.offense = data.getAttack(); result.defense = data.getDefense();
                        result.armorDefense = StatManager.getArmorDefense(living);
                        result.weaponAttack = StatManager.getWeaponAttack(living);
                        result.armorResistance = StatManager.getArmorResistance(living);
                        result.magic = data.getMagic(); result.resistanceStat = data.getResistance(); result.speed = data.getSpeed();
                        result.maxOffense = data.getMaxStatAttack(); result.maxDefense = data.getMaxStatDefense();
                        result.maxMagic = data.getMaxStatMagic(); result.maxResistance = data.getMaxStatResistance(); result.maxSpeed = data.getMaxStatSpeed();
                        result.rottedHP = data.getRottedHP(); result.spaceRottedHP = data.getSpaceRottedHP();
                    }
                } else if (entity instanceof Villager v) {
                    // Villager MP and both SP pairs report one value as both current and maximum,
                    // so their bars read full here as well.
                    VillagerCapability.get(v).ifPresent(data -> {
                        result.mpCur = data.getMaxMP(); result.mpMax = data.getMaxMP();
                        result.spCur = data.getSpYellow(); result.spMax = data.getSpYellow();
                        result.spRedCur = data.getSpRed(); result.spRedMax = data.getSpRed();
                        result.offense = data.getAttack(); result.defense = data.getDefense();
                        result.armorDefense = StatManager.getArmorDefense(living);
                        result.magic = data.getMagic(); result.resistanceStat = data.getResistance(); result.speed = data.getSpeed();
                    });
                    // Rot values come from MobCapability and stay at their defaults when it is
                    // absent.
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP(); result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                } else if (entity instanceof AldetoMob km) {
                    // AldetoMob logic
                    result.mpCur = km.getCurrentMP(); result.mpMax = km.getStatMP(); result.maxMP = km.getMaxStatMP();
                    result.spCur = km.getCurrentSPYellow(); result.spMax = km.getStatSPYellow(); result.maxSP = km.getMaxStatSPYellow();
                    result.spRedCur = km.getCurrentSPRed(); result.spRedMax = km.getStatSPRed(); result.maxSPRed = km.getMaxStatSPRed();
                    result.offense = km.getStatAttack(); result.defense = km.getStatDefense();
                    result.magic = km.getStatMagic(); result.resistanceStat = km.getStatResistance(); result.speed = km.getStatSpeed();
                    result.maxOffense = km.getMaxStatAttack(); result.maxDefense = km.getMaxStatDefense();
                    result.maxMagic = km.getMaxStatMagic(); result.maxResistance = km.getMaxStatResistance(); result.maxSpeed = km.getMaxStatSpeed();
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP(); result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                } else {
                    // Default Mob
                    MobCapability.get(living).ifPresent(data -> {
                        result.rottedHP = data.getRottedHP(); result.spaceRottedHP = data.getSpaceRottedHP();
                    });
                    // The attribute scaling matches the normal path: attack and armor times 10,
                    // with 1 and 0 when missing, and speed times 50 truncated.
                    AttributeInstance atkAttr = living.m_21051_(Attributes.f_22281_);
                    result.offense = atkAttr != null ? (int)(atkAttr.m_22135_() * 10) : 1;
                    AttributeInstance armorAttr = living.m_21051_(Attributes.f_22284_);
                    result.defense = armorAttr != null ? (int)(armorAttr.m_22135_() * 10) : 0;
                    result.speed = (int)(living.m_21133_(Attributes.f_22279_) * 50.0);
                }
            }
            
            // 詳細スキル情報なども強制取得
            if (lv >= 7) {
                // Skill collection matches the normal path. Player names without an instance are
                // skipped.
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> {
                        for (String skillName : data.getSkills()) {
                            SkillInstance si = data.getSkillInstance(skillName);
                            if (si != null) result.targetSkills.put(skillName, si.getLevel());
                        }
                    });
                } else if (entity instanceof Villager v) {
                    VillagerCapability.get(v).ifPresent(data -> {
                        data.getSkills().forEach((name, si) -> result.targetSkills.put(name, si.getLevel()));
                    });
                } else if (entity instanceof AldetoMob km) {
                    result.targetSkills.putAll(km.getMobSkills());
                }
            }

            // Skill points come from the same three sources as in the normal path, and other
            // entities keep the default.
            if (lv >= 8) {
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> result.skillPoints = data.getSkillPoints());
                } else if (entity instanceof Villager v) {
                    VillagerCapability.get(v).ifPresent(data -> result.skillPoints = data.getSkillPoints());
                } else if (entity instanceof AldetoMob km) {
                    result.skillPoints = km.getMobSkillPoints();
                }
            }

            // Only players and AldetoMob contribute titles, so villagers and other mobs show none
            // even at level 10.
            if (lv >= 9) {
                if (entity instanceof Player p) {
                    SpiderCapability.getSpiderData(p).ifPresent(data -> result.targetTitles.addAll(data.getTitles()));
                } else if (entity instanceof AldetoMob km) {
                    result.targetTitles.addAll(km.getMobTitles());
                }
            }
        }

        // The returned result is never marked blocked, whatever skills or concealment the target
        // has.
        return result;
    }
}
