/*
 * Replaces the vanilla hunger rules of FoodData with rules driven by the player's spider data.
 * aldeto$getMaxFood gives the food cap: getMaxSPRed once the data is initialized, otherwise 20.
 * The tick constants, needsFood and both eat paths use that cap. Both eat paths scale nutrition by
 * the enabled overeating, satiation and gluttony skills, clamp food and saturation, then send any
 * overflow to skill experience, one of two distribution helpers and addFoodOverEaten. Every tick
 * is cancelled and handed to StaminaManager. The owning player must first be stored by
 * aldeto$setPlayer or by the first tick.
 */
package com.aldeto.mod.mixins;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.StaminaManager;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.impl.other.OvereatingSkill;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1000 is Mixin's default, so this mixin is ordered like any other mixin that leaves
 * priority unset.
 */
@Mixin(value = FoodData.class, priority = 1000)
public abstract class MixinFoodData implements IFoodData {

    /**
     * Both eat paths write this directly and clamp it to aldeto$getMaxFood rather than 20, so it
     * can rise above the vanilla limit.
     */
    @Shadow private int f_38696_; // foodLevel
    /**
     * Both eat paths still clamp this at 20, whatever the food cap is.
     */
    @Shadow private float f_38697_; // saturationLevel
    @Shadow private float f_38698_; // exhaustionLevel
    @Shadow private int f_38699_; // tickTimer

    // 新增：添加玩家字段
    private Player aldeto$player;
    
    // IFoodData 接口实现
    @Override
    public void aldeto$setPlayer(Player player) {
        // FoodData holds no owner of its own. Until this call or the first onTick sets one,
        // eat(int, float) is cancelled and the food cap stays at 20.
        this.aldeto$player = player;
    }
    
    @Override
    public Player aldeto$getPlayer() {
        return this.aldeto$player;
    }
    
    @Override
    public int aldeto$getTickTimer() {
        return this.f_38699_;
    }
    
    @Override
    public void aldeto$setTickTimer(int timer) {
        this.f_38699_ = timer;
    }
    
    @Override
    public float aldeto$getExhaustionLevel() {
        return this.f_38698_;
    }
    
    @Override
    public void aldeto$setExhaustionLevel(float level) {
        this.f_38698_ = level;
    }
    
    @Override
    public void aldeto$setSaturationLevel(float level) {
        this.f_38697_ = level;
    }
    
    @Shadow
    public abstract void m_38707_(int foodLevel, float saturationLevel);

    // 辅助方法：获取最大食物值
    private int aldeto$getMaxFood() {
        // With no player, no capability or uninitialized data, the cap falls back to 20.
        if(aldeto$player != null) {
            return SpiderCapability.getSpiderData(aldeto$player)
                    .map(data -> data.isInitialized() ? data.getMaxSPRed() : 20)
                    .orElse(20);
        }
        return 20;
    }
    
    // 替换tick中的最大食物值常量
    @ModifyConstant(method = "tick(Lnet/minecraft/world/entity/player/Player;)V", constant = @Constant(intValue = 20))
    private int modifyMaxFoodConstant(int original) {
        return aldeto$getMaxFood();
    }
    
    @ModifyConstant(method = "tick(Lnet/minecraft/world/entity/player/Player;)V", constant = @Constant(floatValue = 20.0F))
    private float modifyMaxSaturationConstant(float original) {
        // The saturation cap in tick stays at 20 while the food cap changes, matching the clamps
        // in both eat paths.
        return 20.0F;
    }

    // 重写eat方法，防止原版逻辑覆盖我们的自定义处理
    @Inject(method = "eat(IF)V", at = @At("HEAD"), cancellable = true)
    public void onEatNutrition(int nutrition, float saturationModifier, CallbackInfo callbackInfo) {
        // With no owner the call is cancelled outright, so nothing is eaten at all, not even by
        // vanilla logic.
        if(aldeto$player == null) {
            callbackInfo.cancel();
            return;
        }

        // A player without initialized data falls through to vanilla eating, because the method is
        // only cancelled when the data is initialized.
        SpiderCapability.getSpiderData(aldeto$player).ifPresent(data -> {
            if (!data.isInitialized())
                return;

            // Nutrition is held as a float so the three boosts compound before one truncation.
            // Overeating comes first, then satiation, then gluttony.
            float boostedNutrition = nutrition;

            // 1. 获取过饱食技能实例并应用收益加成
            if (data.hasSkill("overeating"))
            {
                SkillInstance overeatingInst2 = data.getSkillInstance("overeating");
                if (overeatingInst2 != null && overeatingInst2.isEnabled())
                    boostedNutrition = OvereatingSkill.applyFoodBoost(boostedNutrition, overeatingInst2.getLevel());
            }

            // 2. 获取餍足技能实例并应用收益加成
            if (data.hasSkill("satiation"))
            {
                SkillInstance satiationInst2 = data.getSkillInstance("satiation");
                if (satiationInst2 != null && satiationInst2.isEnabled())
                {
                    int satiationLevel = satiationInst2.getLevel();
                    // 加成百分比 = 100 + 等级 * 10
                    int satiationGainPercent = 100 + satiationLevel * 10;
                    // Satiation level 2 gives 120 percent, so the multiplier is 2.2. Nutrition 4
                    // becomes 8.8, and with gluttony also enabled it becomes 52.8.
                    boostedNutrition *= (1.0f + satiationGainPercent / 100.0f);
                }
            }

            // 3. 获取贪食技能实例并应用收益加成（认为+500%，即增幅到原本的6倍）
            if (data.hasSkill("gluttony"))
            {
                SkillInstance gluttonyInst2 = data.getSkillInstance("gluttony");
                if (gluttonyInst2 != null && gluttonyInst2.isEnabled()) {
                    boostedNutrition *= 6.0f;
                }
            }

            // The cast truncates toward zero, so 52.8 becomes 52 and 0.9 becomes 0.
            int finalNutrition = (int) boostedNutrition;
            int maxFood = aldeto$getMaxFood();
            int oldFoodLevel = this.f_38696_;
            // Food is clamped to the per-player cap, and the part cut off is measured separately
            // below.
            this.f_38696_ = Math.min(this.f_38696_ + finalNutrition, maxFood);
            // Saturation grows by nutrition times modifier times two, then is clamped to 20. For
            // example, 6 nutrition at 0.6 adds 7.2.
            this.f_38697_ = Math.min(this.f_38697_ + finalNutrition * saturationModifier * 2.0F, 20.0F);

            // The overflow is measured from the food level before eating. Old food 18, nutrition 8
            // and cap 20 give overEaten 6.
            int overEaten = Math.max(0, (oldFoodLevel + finalNutrition) - maxFood);
            if (overEaten > 0) {
                // 重新获取实例以确保最新状态
                SkillInstance overeatingInst = data.getSkillInstance("overeating");
                SkillInstance satiationInst = data.getSkillInstance("satiation");
                SkillInstance gluttonyInst = data.getSkillInstance("gluttony");
                
                // An instance counts only when it exists and is enabled. The hasSkill checks above
                // are not repeated here.
                boolean hasOvereating = overeatingInst != null && overeatingInst.isEnabled();
                boolean hasSatiation = satiationInst != null && satiationInst.isEnabled();
                // foodExp is the overflow divided by ten and rounded up, so an overflow of 6 still
                // gives 1 experience.
                boolean hasGluttony = gluttonyInst != null && gluttonyInst.isEnabled();
                
                // 计算食物经验（向上取整）
                int foodExp = (int) Math.ceil(overEaten / 10.0);
                
                // 处理技能经验（只有在服务端执行才会真正增加经验）
                if (hasOvereating && foodExp > 0 && !this.aldeto$player.m_9236_().f_46443_) {
                    overeatingInst.addExperience(foodExp, this.aldeto$player);
                }
                
                // Overeating and satiation can each gain the same foodExp from one meal.
                if (hasSatiation && foodExp > 0 && !this.aldeto$player.m_9236_().f_46443_) {
                    satiationInst.addExperience(foodExp, this.aldeto$player);
                }
                
                // 摄入过量分配逻辑
                if (hasGluttony || hasSatiation) {
                    // 贪食(gluttony)/餍足(satiation)的分配逻辑
                    distributeSatiationExcess(data, overEaten);
                } else if (hasOvereating) {
                    // 过饱食(overeating)的分配逻辑
                    distributeOvereatingExcess(data, overEaten);
                }
                
                // 设置过量状态供其他功能使用
                data.addFoodOverEaten(overEaten);
            }
        });
        
        // 取消原版方法调用，避免重复处理
        if (SpiderCapability.getSpiderData(aldeto$player).map(PlayerSpiderData::isInitialized).orElse(false))
            callbackInfo.cancel();
    }

    // 重写eat方法，用于处理直接缩放营养值的食物物品
    @Inject(method = "eat(Lnet/minecraft/world/item/Item;Lnet/minecraft/world/item/ItemStack;)V", at = @At("HEAD"), cancellable = true)
    public void onEatItem(Item item, ItemStack stack, CallbackInfo callbackInfo) {
        // 检查是否是食物物品
        if (item.m_41472_()) {
            FoodProperties foodProperties = item.getFoodProperties(stack, this.aldeto$player);
            // When the item has no food properties or the owner is unknown, the callback is left
            // alone and vanilla eating runs.
            if (foodProperties != null && this.aldeto$player != null) {
                // 使用与eat(int, float)相同的逻辑
                SpiderCapability.getSpiderData(this.aldeto$player).ifPresent(data -> {
                    if (!data.isInitialized())
                        return;

                    // 使用食物物品的原始营养值和饱和度
                    int nutrition = foodProperties.m_38744_();
                    // These are the item's own values, read from its FoodProperties, not values
                    // passed in by a caller.
                    float saturationModifier = foodProperties.m_38745_();

                    float boostedNutrition = nutrition;

                    // 1. 获取过饱食技能实例并应用收益加成
                    if (data.hasSkill("overeating")) {
                        SkillInstance overeatingInst2 = data.getSkillInstance("overeating");
                        if (overeatingInst2 != null && overeatingInst2.isEnabled()) {
                            boostedNutrition = OvereatingSkill.applyFoodBoost(boostedNutrition, overeatingInst2.getLevel());
                        }
                    }

                    // 2. 获取餍足技能实例并应用收益加成
                    if (data.hasSkill("satiation")) {
                        SkillInstance satiationInst2 = data.getSkillInstance("satiation");
                        if (satiationInst2 != null && satiationInst2.isEnabled()) {
                            int satiationLevel = satiationInst2.getLevel();
                            // 加成百分比 = 100 + 等级 * 10
                            int satiationGainPercent = 100 + satiationLevel * 10;
                            boostedNutrition *= (1.0f + satiationGainPercent / 100.0f);
                        }
                    }

                    // 3. 获取贪食技能实例并应用收益加成（认为+500%，即增幅到原本的6倍）
                    if (data.hasSkill("gluttony")) {
                        SkillInstance gluttonyInst2 = data.getSkillInstance("gluttony");
                        if (gluttonyInst2 != null && gluttonyInst2.isEnabled()) {
                            boostedNutrition *= 6.0f;
                        }
                    }

                    // From here on the logic matches eat(int, float): the same clamps, overflow,
                    // experience and distribution, with the item's values as input.
                    int finalNutrition = (int) boostedNutrition;


                    // 5. 分配摄入过量多余部分到自身属性
                    int maxFood = aldeto$getMaxFood();
                    int oldFoodLevel = this.f_38696_;
                    this.f_38696_ = Math.min(this.f_38696_ + finalNutrition, maxFood);
                    this.f_38697_ = Math.min(this.f_38697_ + finalNutrition * saturationModifier * 2.0F, 20.0F);

                    // The overflow is measured before the clamp, so food over the cap goes to the
                    // helpers instead of being lost.
                    int overEaten = Math.max(0, (oldFoodLevel + finalNutrition) - maxFood);


                    if (overEaten > 0) {
                        // 重新获取实例以确保最新状态
                        SkillInstance overeatingInst = data.getSkillInstance("overeating");
                        SkillInstance satiationInst = data.getSkillInstance("satiation");
                        SkillInstance gluttonyInst = data.getSkillInstance("gluttony");
                        
                        boolean hasOvereating = overeatingInst != null && overeatingInst.isEnabled();
                        boolean hasSatiation = satiationInst != null && satiationInst.isEnabled();
                        boolean hasGluttony = gluttonyInst != null && gluttonyInst.isEnabled();
                        
                        // 计算食物经验（向上取整）
                        int foodExp = (int) Math.ceil(overEaten / 10.0);
                        
                        // 处理技能经验（只有在服务端执行才会真正增加经验）
                        if (hasOvereating && foodExp > 0 && !this.aldeto$player.m_9236_().f_46443_) {
                            overeatingInst.addExperience(foodExp, this.aldeto$player);
                        }
                        
                        if (hasSatiation && foodExp > 0 && !this.aldeto$player.m_9236_().f_46443_) {
                            satiationInst.addExperience(foodExp, this.aldeto$player);
                        }
                        
                        // 摄入过量分配逻辑
                        if (hasGluttony || hasSatiation) {
                            // 贪食(gluttony)/餍足(satiation)的分配逻辑
                            distributeSatiationExcess(data, overEaten);
                        } else if (hasOvereating) {
                            // 过饱食(overeating)的分配逻辑
                            distributeOvereatingExcess(data, overEaten);
                        }
                        
                        // 设置过量状态供其他功能使用
                        data.addFoodOverEaten(overEaten);
                    }
                });
                
                // 取消原版方法调用，避免重复处理
                if (SpiderCapability.getSpiderData(this.aldeto$player).map(PlayerSpiderData::isInitialized).orElse(false))
                    callbackInfo.cancel();
            }
        }
    }

    // 重写needsFood方法
    @Inject(method = "needsFood()Z", at = @At("HEAD"), cancellable = true)
    public void onNeedsFood(CallbackInfoReturnable<Boolean> callbackInfoReturnable) {
        // The per-player cap replaces vanilla's 20. With a cap of 30, a food level of 20 still
        // reports that food is needed.
        callbackInfoReturnable.setReturnValue(this.f_38696_ < aldeto$getMaxFood());
    }

    // 在 tick() 方法开头注入
    @Inject(method = "tick(Lnet/minecraft/world/entity/player/Player;)V", at = @At("HEAD"), cancellable = true)
    public void onTick(Player player, CallbackInfo ci) {
        // 自动设置玩家（防御性编程）
        if(this.aldeto$player == null)
            this.aldeto$player = player;
        
        // StaminaManager receives both the vanilla view and the IFoodData view of this object, so
        // it can use the accessors above.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // 调用 Handler 接管逻辑
            StaminaManager.handleTickWithData(player, (FoodData)(Object)this, this, data);
        });
        // The tick is cancelled even when the player has no spider data, so the vanilla tick body
        // never runs for any player.
        ci.cancel();
    }
    
    // 摄入过量分配逻辑 - 过饱食
    private void distributeOvereatingExcess(PlayerSpiderData data, int foodGain) {
        // 1. 叠加至SP黄值上限（上限不可超出）
        int spYellowSpace = data.getMaxSPYellow() - data.getSPYellow();
        // Overflow first fills the room up to the yellow SP maximum. With room 3 and a gain of 5,
        // yellow rises by 3.
        if (spYellowSpace > 0) {
            int toYellow = Math.min(foodGain, spYellowSpace);
            data.setSPYellow(data.getSPYellow() + toYellow);
            foodGain -= toYellow;
        }
        
        // 2. 剩余部分叠加至银值活性SP
        if (foodGain > 0) {
            // In that example the remaining 2 go to addExcessSPYellow, so no overflow is dropped.
            data.addExcessSPYellow(foodGain);
        }
    }
    
    // 摄入过量分配逻辑 - 贪食/餍足
    private void distributeSatiationExcess(PlayerSpiderData data, int foodGain) {
        // The overflow is split into three equal shares, one each for HP, MP and yellow SP, in
        // that slot order.
        int share = foodGain / 3;
        int remainder = foodGain % 3; // 第三步中分配到有空位的属性

        // 计算各属性可接受上限
        int maxHP = data.getMaxHP() - (int)data.getRottedHP() - (int)data.getSpaceRottedHP();
        // The usable HP cap is the maximum minus both rotted amounts, kept at zero or above.
        if (maxHP < 0) maxHP = 0;
        // Room is counted against the truncated m_21223_ reading, so any fractional part is
        // ignored.
        int hpSpace = Math.max(0, maxHP - (int)this.aldeto$player.m_21223_());

        int mpSpace = data.getMaxMP() - data.getMP();
        int spYellowSpace = data.getMaxSPYellow() - data.getSPYellow();

        int[] spaces = {hpSpace, mpSpace, spYellowSpace};
        int[] gained = new int[3];

        // 第一步：先平均分配基础份额 (share)
        for (int i = 0; i < 3; i++) {
            // Step one gives each slot at most its share. With a gain of 10 and room of 1, 5 and
            // 0, the gains are 1, 3 and 0.
            int give = Math.min(share, spaces[i]);
            gained[i] = give;
            spaces[i] -= give;
        }

        // 第二步：迭代补齐因上限溢出的部分
        for (int i = 0; i < 3; i++) {
            // Step two moves a slot's unplaced share into the other slots, earlier slots first. In
            // the example, slot 0's 2 go to MP, giving 1, 5 and 0.
            int leftover = share - gained[i];
            if (leftover > 0) {
                for (int j = 0; j < 3 && leftover > 0; j++) {
                    if (i == j) continue;
                    if (spaces[j] > 0) {
                        int give = Math.min(leftover, spaces[j]);
                        gained[j] += give;
                        spaces[j] -= give;
                        leftover -= give;
                    }
                }
            }
        }

        // 第三步：将带有 3 的余数强行分配到有空位的属性中
        for (int i = 0; i < 3 && remainder > 0; i++) {
            // Step three gives the division remainder to the first slots that still have room. In
            // the example no room is left, so it is kept for the overflow.
            if (spaces[i] > 0) {
                int give = Math.min(remainder, spaces[i]);
                gained[i] += give;
                spaces[i] -= give;
                remainder -= give;
            }
        }

        // 应用获得的属性
        this.aldeto$player.m_21153_(Math.max(this.aldeto$player.m_21223_(), Math.min(this.aldeto$player.m_21223_() + gained[0], maxHP)));
        // MP and yellow SP are set directly, because the room checks above already keep them
        // within their maximums.
        data.setMP(data.getMP() + gained[1]);
        data.setSPYellow(data.getSPYellow() + gained[2]);

        // 计算溢出部分
        int leftover = foodGain - (gained[0] + gained[1] + gained[2]);
        // Anything not placed in a slot goes to the excess pools. In the example 10 minus 6 leaves
        // 4.
        if (leftover > 0) {
            int excessShare = leftover / 3;
            // With 4 left over, the share is 1 and the remainder is 1. Excess HP and MP each get 1
            // and excess red SP gets 2.
            int excessRemainder = leftover % 3;

            data.addExcessHP(excessShare);
            data.addExcessMP(excessShare);

            // 余数喂给固定属性 (这里选取 SPRed)，防止浪费
            data.addExcessSPRed(excessShare + excessRemainder);
        }
    }
}
