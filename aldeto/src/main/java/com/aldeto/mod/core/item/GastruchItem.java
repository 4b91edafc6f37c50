package com.aldeto.mod.core.item;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.data.DamageTypeRegistry;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Gastruch - consumable food item
 * Can be eaten like food and deals rot damage after consumption
 */
public class GastruchItem extends Item {
    
    public static final FoodProperties GASTRUCH_FOOD = new FoodProperties.Builder()
        .m_38760_(8) // 4 hunger bars
        .m_38758_(0.3F) // Moderate saturation
        .m_38757_()
        .m_38767_();
    
    public GastruchItem() {
        super(new Item.Properties()
            .m_41489_(GASTRUCH_FOOD)
            .m_41487_(64)); // Stack size of 64
    }
    
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        
        if (player.m_36391_(false)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        } else {
            return InteractionResultHolder.m_19098_(stack);
        }
    }
    
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Rot damage applied after eating
        if (entity instanceof Player player && !level.f_46443_) {
            // Worked example: 5.0 base damage, or 2.5 with Foul Feeder.
            float damage = 5.0F; // Base rot damage
            
            // Foul Feeder title: -50% rot damage
            PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
            if (data != null && data.hasTitle("Foul Feeder")) {
                damage *= 0.5F; // 50% damage reduction
            }
            
            DamageSource rotSource = 
                DamageTypeRegistry.rot(player, null);
            // When the rot source is null, the same damage amount is still dealt through the
            // fallback source.
            if (rotSource != null) {
                player.m_6469_(rotSource, damage);
            } else {
                // Fallback if damage type not found
                player.m_6469_(level.m_269111_().m_269264_(), damage);
            }
        }
        
        // Call super to handle food consumption
        return super.m_5922_(stack, level, entity);
    }
    
    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }
    
    @Override
    public int m_8105_(ItemStack stack) {
        return 32; // Normal eating duration
    }
}
