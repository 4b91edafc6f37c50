/*
 * Registers an operator-gated /statue command that turns a living entity into a stone statue block
 * placed at its position. The entity's registry type id and saved tag become the statue's
 * contents, along with an evolution id taken from an AldetoMob or from a player's spider data. For
 * a server player with initialized spider data, a HUMAN_BODY dummy mob is built instead. It copies
 * the player's position, name, skin id, rotation, evolution and race, raw stats, pools, health and
 * effects, and the dummy's type and tag are stored in place of the player's. Non-living targets
 * only get an error message.
 */
package com.aldeto.mod.command;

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
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto")
public class StatueCommand {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("statue")
                .requires(source -> source.m_6761_(2)) // Operator level
                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .executes(context -> {
                            createStatue(context.getSource(), EntityArgument.m_91452_(context, "target"));
                            return 1;
                        })
                )
        );
    }

    private static void createStatue(CommandSourceStack source, Entity target) {
        if (target instanceof LivingEntity living) {
            Level level = living.m_9236_();
            BlockPos pos = living.m_20183_();

            // Data to store in statue
            EntityType<?> entityType = living.m_6095_();
            ResourceLocation entityTypeId = EntityType.m_20613_(entityType); // Registry ID
            CompoundTag nbt = living.m_20240_(new CompoundTag()); // Full save data without the type id
            
            // This stays null for entities that are neither an AldetoMob nor a player with a
            // current evolution, and it is stored as an empty string below.
            String evolutionId = null;
            
            // Try to capture evolution/skin from AldetoMob OR Player
            if (living instanceof AldetoMob mob) {
                evolutionId = mob.getMobEvolutionId();
            } else if (target instanceof ServerPlayer player) {
                // Capture Player Evolution and Stats
                LazyOptional<PlayerSpiderData> dataOpt = SpiderCapability.getSpiderData(player);
                
                // Without data, or when the data is not initialized, the player's own type and tag
                // are kept, so the statue holds a player rather than a dummy mob.
                if (dataOpt.isPresent()) {
                    PlayerSpiderData data = dataOpt.orElse(null);
                    if (data != null && data.isInitialized()) {
                        Evolution evo = data.getCurrentEvolution();
                        if (evo != null) {
                            evolutionId = evo.getId();
                        }

                        // Create dummy mob to handle stats and skins
                        // Use HUMAN_BODY to ensure it renders as a player
                        HybridAldetoMob dummy = MobRegistry.HUMAN_BODY.get().m_20615_(level);
                        // If the dummy cannot be created, the evolution id found above is still
                        // stored, but with the player's own type and tag.
                        if (dummy != null) {
                            // Nothing here adds the dummy to the level; it is only configured and
                            // then saved to a tag.
                            dummy.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                            dummy.m_6593_(player.m_7755_());
                            dummy.m_20340_(true);
                            
                            // Copy Skin
                            dummy.setPlayerSkinUuid(player.m_20148_());
                            
                            dummy.m_21557_(true); // Statue shouldn't move
                            dummy.m_20242_(true); // Statue shouldn't fall

                            // Copy Rotation
                            dummy.m_146922_(player.m_146908_());
                            dummy.m_146926_(player.m_146909_());
                            dummy.f_20883_ = player.f_20883_;
                            dummy.m_5616_(player.m_6080_());
                            dummy.f_19859_ = player.f_19859_;
                            dummy.f_19860_ = player.f_19860_;
                            
                            // Copy Evolution/Race IDs
                            Evolution currentEvolution = data.getCurrentEvolution();
                            // This repeats the earlier evolution lookup so that the dummy's own
                            // tag carries both the evolution and race ids, apart from the
                            // evolution id stored on the statue.
                            if (currentEvolution != null) {
                                dummy.setEvolutionId(currentEvolution.getId());
                                dummy.setRaceId(currentEvolution.getRaceId());
                            }
                            
                            // Copy Stats
                            GenericAldetoMob km = dummy;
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
                            
                            // Current HP is not among these values. Health is set after
                            // applyAttributes, so it is applied once the attributes derived from
                            // the copied raw stats are in place.
                            km.setCurrentMP(data.getMP());
                            km.setCurrentSPYellow(data.getSPYellow());
                            km.setCurrentSPRed(data.getSPRed());
                            
                            // Apply stats
                            AldetoMobGrowthHelper.applyAttributes(km);
                            
                            // Set health matches player
                            km.m_21153_(player.m_21223_());
                            
                            // Copy effects
                            for (MobEffectInstance effect : player.m_21220_()) {
                                dummy.m_7292_(effect);
                            }
                            
                            // Update entityType and NBT based on dummy
                            entityType = dummy.m_6095_();
                            entityTypeId = EntityType.m_20613_(entityType);
                            
                            // Save dummy to NBT so it carries the copied stats, skin and effects
                            nbt = dummy.m_20240_(new CompoundTag());
                        }
                    }
                }
            }

            // Reset HurtTime to ensure it renders in normal color (not red flash)
            nbt.m_128405_("HurtTime", 0);
            nbt.m_128405_("HurtDuration", 0);

            // Placing the block, filling it and sending the feedback all sit inside this check.
            // When the flag is true, nothing is placed and no message is sent.
            if (!level.f_46443_) {
                // The statue replaces whatever block was at the entity's position and uses the
                // block's default state.
                level.m_7731_(pos, BlockRegistry.STONE_STATUE.get().m_49966_(), 3);
                
                BlockEntity be = level.m_7702_(pos);
                // If the block entity read back is not a StoneStatueBlockEntity, the block stays
                // placed but holds no entity data.
                if (be instanceof StoneStatueBlockEntity statue) {
                    statue.setEntityType(entityTypeId.toString());
                    statue.setEntityData(nbt);
                    // An empty string marks a statue with no evolution.
                    statue.setEvolutionId(evolutionId != null ? evolutionId : "");
                    statue.m_6596_();
                }
                
                // The name comes from the target's own type, so a player statue is reported as a
                // player even though the dummy's type was stored.
                source.m_288197_(() -> Component.m_237113_("Created stone statue of " + living.m_6095_().m_20675_()), true);
            }
        } else {
            source.m_81352_(Component.m_237113_("Target must be a living entity."));
        }
    }
}
