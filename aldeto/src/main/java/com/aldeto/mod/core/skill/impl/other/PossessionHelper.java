/*
 * Spawns a human body mob that mirrors a player's evolution, stats, non-unique skills, resources,
 * rotation and active effects at the player's position. convertPlayerBody returns null when the
 * spider data is missing or uninitialized, or when the entity type yields no mob. Otherwise it
 * returns the mob already added to the level, tagged with the player's UUID under "PlayerBody" and
 * tied to the player with zero trust and no option to rebel.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.HybridAldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.data.MobRegistry;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Helper class for player possession logic
 */
public class PossessionHelper {

    /**
     * Convert a player into a body entity for possession
     */
    public static LivingEntity convertPlayerBody(ServerPlayer player) {
        PlayerSpiderData data = SpiderCapability.get(player);
        // Uninitialized data has no usable stats to copy, so no body is made.
        if (data == null || !data.isInitialized()) return null;

        ServerLevel level = (ServerLevel) player.m_9236_();
        HybridAldetoMob body = MobRegistry.HUMAN_BODY.get().m_20615_(level);
        if (body == null) return null;

        body.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        body.m_6593_(player.m_7755_());
        body.m_20340_(true);

        // The same object is used through its GenericAldetoMob type. The cast throws if
        // HybridAldetoMob stops being one.
        GenericAldetoMob km = (GenericAldetoMob) body;

        Evolution currentEvolution = data.getCurrentEvolution();
        if (currentEvolution != null) {
            km.setEvolutionId(currentEvolution.getId());
            km.setRaceId(currentEvolution.getRaceId());
        }

        // Raw maxima are copied first; current MP and SP follow at 628 and health after attributes
        // are applied.
        km.setRawHP(data.getRawMaxHP());
        km.setRawMP(data.getRawMaxMP());
        km.setRawSPYellow(data.getRawMaxSPYellow());
        km.setRawSPRed(data.getRawMaxSPRed());
        km.setRawAttack(data.getRawAttack());
        km.setRawDefense(data.getRawDefense());
        km.setRawMagic(data.getRawMagic());
        km.setRawResistance(data.getRawResistance());
        km.setRawSpeed(data.getRawSpeed());
        km.setMobLevel(data.getLevel());
        km.setMobExperience(data.getExperience());
        km.setMobSkillPoints(data.getSkillPoints());

        km.getMobTitles().addAll(data.getTitles());

        // Unique skills are never carried over, and names without an instance are skipped.
        for (String skillName : data.getSkills()) {
            if (SkillManager.isUniqueSkill(skillName)) continue;
            SkillInstance inst = data.getSkillInstance(skillName);
            if (inst != null) {
                km.setMobSkill(skillName, inst.getLevel());
            }
        }

        km.setCurrentMP(data.getMP());
        km.setCurrentSPYellow(data.getSPYellow());
        km.setCurrentSPRed(data.getSPRed());

        km.setPlayerSkinUuid(player.m_20148_());

        body.getPersistentData().m_128362_("PlayerBody", player.m_20148_());

        km.m_21828_(player);
        km.m_21557_(true);
        km.setTrustedValue(0);
        km.setForcedContract(false);
        km.setCanRebel(false);

        km.f_20883_ = player.f_20883_;
        km.m_5616_(player.m_6080_());
        km.m_146922_(player.m_146908_());
        km.m_146926_(player.m_146909_());
        km.f_19859_ = player.f_19859_;
        km.f_19860_ = player.f_19860_;
        km.f_19790_ = player.f_19790_;
        km.f_19791_ = player.f_19791_;
        km.f_19792_ = player.f_19792_;

        // Attributes are rebuilt from the copied raw stats before the player's health value is
        // written onto the mob.
        AldetoMobGrowthHelper.applyAttributes(km);

        km.m_21153_(player.m_21223_());

        km.setHumanification(data.isHumanForm());
        km.setLightAttribute(data.isLightAttribute());
        km.setDarkAttribute(data.isDarkAttribute());
        km.setMagicWarfareActive(data.isMagicWarfareActive());

        // Each effect is wrapped in a new MobEffectInstance so the mob holds its own copy instead
        // of the player's object.
        for (MobEffectInstance effect : player.m_21220_()) {
            km.m_7292_(new MobEffectInstance(effect));
        }

        // The mob joins the level only after every field is set.
        level.m_7967_(km);

        return km;
    }
}
