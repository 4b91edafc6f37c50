/*
 * Turns a death caused by petrification into a stone statue placed at the spot where the entity
 * died. The handler reads the entity's type id, its saved NBT with hurt timers zeroed, and an
 * evolution id, all before anything else changes. For a player with initialized spider data, it
 * builds a HUMAN_BODY mob that copies the player's name, skin UUID, rotation, stats, health and
 * effects, and stores that mob's type and NBT instead. The statue block entity receives the
 * captured data, non-player entities are discarded, and a killing player gets a status message.
 */
package com.aldeto.mod.core.logic;

import com.aldeto.mod.core.block.StoneStatueBlockEntity;
import com.aldeto.mod.core.entity.GenericAldetoMob;
import com.aldeto.mod.core.entity.HybridAldetoMob;
import com.aldeto.mod.core.entity.AldetoMob;
import com.aldeto.mod.core.entity.AldetoMobGrowthHelper;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.BlockRegistry;
import com.aldeto.mod.data.MobRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class PetrificationDeathHandler {

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();

        // ── Server-side only ──────────────────────────────────────────────────
        if (entity.m_9236_().f_46443_) return;

        // ── Check damage type ─────────────────────────────────────────────────
        DamageSource source = event.getSource();
        // With no damage source the element can't be classified, so the death is left alone.
        if (source == null) return;

        // DamageElement.from maps the source to an element, and only PETRIFICATION deaths
        // continue; every other death passes through untouched.
        DamageElement element = DamageElement.from(source);
        if (element != DamageElement.PETRIFICATION) return;

        // ── Capture data before death processing ──────────────────────────────
        Level level = entity.m_9236_();
        BlockPos pos = entity.m_20183_();
        // Holds the dead entity's own type id; for a player whose corpse mob is built, it is
        // swapped for the corpse's type further down.
        ResourceLocation entityType = EntityType.m_20613_(entity.m_6095_());

        // Reset hurt timers in the saved NBT
        CompoundTag entityData = entity.m_20240_(new CompoundTag());
        // The NBT is saved from the entity as it is at death, and these two keys are zeroed so the
        // stored copy does not keep the hurt values from the killing blow.
        entityData.m_128405_("HurtTime", 0);
        entityData.m_128405_("HurtDuration", 0);

        // This stays null for entities that are neither a AldetoMob nor a player with a current
        // evolution. It is stored as an empty string further down.
        String evolutionId = null;

        // If it's a AldetoMob, get its evolution ID
        if (entity instanceof AldetoMob mob) {
            // Mobs report their own evolution id; players read it from the spider capability
            // below.
            evolutionId = mob.getMobEvolutionId();
        }
        // If it's a player, get their current evolution ID
        else if (entity instanceof ServerPlayer player) {
            // An absent capability or a null current evolution leaves evolutionId null.
            LazyOptional<PlayerSpiderData> dataOpt = SpiderCapability.getSpiderData(player);
            if (dataOpt.isPresent()) {
                Evolution evo = dataOpt.map(PlayerSpiderData::getCurrentEvolution).orElse(null);
                if (evo != null) {
                    evolutionId = evo.getId();
                }
            }
        }

        // ── Handle Player Corpse Creation ─────────────────────────────────────
        if (entity instanceof ServerPlayer player) {
            // SpiderCapability.get may return null here. If the data is missing or not
            // initialized, no corpse is built and the player's own type and NBT stay in place for
            // the statue.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data != null && data.isInitialized()) {
                // Create Human_Body Corpse
                HybridAldetoMob dummy = MobRegistry.HUMAN_BODY.get().m_20615_(level);
                // If the corpse can't be created, the player's captured data is used as the
                // fallback.
                if (dummy != null) {
                    // 1. Coordinates & Shape
                    dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                    dummy.m_6593_(player.m_7755_());
                    dummy.m_20340_(true); // Show name
                    // The corpse carries the dead player's UUID as its skin source, alongside the
                    // copied display name.
                    dummy.setPlayerSkinUuid(player.m_20148_());
                    dummy.m_21557_(true); // No AI
                    dummy.m_20242_(true);

                    // 2. Orientation / Rotation
                    dummy.m_146922_(player.m_146908_());
                    dummy.m_146926_(player.m_146909_());
                    dummy.f_20883_ = player.f_20883_;
                    dummy.m_5616_(player.m_6080_());
                    dummy.f_19859_ = player.f_19859_;
                    dummy.f_19860_ = player.f_19860_;

                    // 3. Capability Stats Cloning
                    Evolution currentEvolution = data.getCurrentEvolution();
                    // With no current evolution, the corpse keeps whatever evolution and race ids
                    // it was created with.
                    if (currentEvolution != null) {
                        dummy.setEvolutionId(currentEvolution.getId());
                        dummy.setRaceId(currentEvolution.getRaceId());
                    }

                    // The raw stat setters live on GenericAldetoMob, so the cast relies on
                    // HybridAldetoMob being one.
                    GenericAldetoMob km = (GenericAldetoMob) dummy;
                    // Maximum raw pools and combat stats are copied as they are. MP and both SP
                    // pools also get their current values, so the corpse mirrors the player's
                    // state at death rather than full pools.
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
                    km.setCurrentMP(data.getMP());
                    km.setCurrentSPYellow(data.getSPYellow());
                    km.setCurrentSPRed(data.getSPRed());

                    // Force attribute sync
                    AldetoMobGrowthHelper.applyAttributes(km);
                    km.m_21153_(player.m_21223_()); // Sync health

                    // 4. Capture Effects
                    for (MobEffectInstance effect : player.m_21220_()) {
                        dummy.m_7292_(effect);
                    }

                    // Update captured data for statue placement
                    entityType = EntityType.m_20613_(dummy.m_6095_());
                    entityData = dummy.m_20240_(new CompoundTag());
                    // The corpse's NBT is freshly saved, so the hurt keys have to be zeroed again.
                    entityData.m_128405_("HurtTime", 0);
                    entityData.m_128405_("HurtDuration", 0);
                }
            }
        }

        // ── Place Statue Block ────────────────────────────────────────────────
        level.m_7731_(pos, BlockRegistry.STONE_STATUE.get().m_49966_(), 3);

        // ── Populate Block Entity ────────────────────────────────────────────
        BlockEntity be = level.m_7702_(pos);
        // If the placed block has no StoneStatueBlockEntity, the statue stands empty and the
        // captured data is dropped.
        if (be instanceof StoneStatueBlockEntity statue) {
            statue.setEntityType(entityType.toString());
            statue.setEntityData(entityData);
            // Entities without an evolution are stored with an empty id, because the field takes a
            // non-null string.
            statue.setEvolutionId(evolutionId != null ? evolutionId : "");
            // Marks the block entity as changed so the new fields are saved with the chunk.
            statue.m_6596_(); // Mark as changed
        }

        // ── Final mob discard ──────────────────────────────────────────────────
        // Players are not discarded; their death is left to vanilla handling.
        if (!(entity instanceof net.minecraft.world.entity.player.Player)) {
            entity.m_142687_(Entity.RemovalReason.DISCARDED);
        }

        // ── Notify Killer ──────────────────────────────────────────────────────
        if (event.getSource().m_7639_() instanceof Player killer) {
            killer.m_5661_(Component.m_237113_("§8[Petrifying Demon Eye] §fTarget has turned to stone!").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY), true);
        }
    }
}
