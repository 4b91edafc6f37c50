package com.aldeto.mod.mixins;

import com.aldeto.mod.core.IFoodData;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.impl.passive.SharpClawSkill;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 1000)
public abstract class MixinPlayer {

    /**
     * Shadow per ottenere l'istanza del FoodData.
     * Questo ci permette di passare 'this' all'implementazione in IFoodData.
     */
    @Shadow public abstract FoodData m_36324_();

    /**
     * Al termine del costruttore del Player, inietta l'istanza del giocatore 
     * nel nostro gestore della fame custom.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        // Otteniamo l'istanza attuale del FoodData
        FoodData foodData = this.m_36324_();
        
        // Se il gestore della fame implementa la nostra interfaccia, associamo il player.
        if (foodData instanceof IFoodData iFoodData) {
            // Without IFoodData the food handler never gets its player link.
            iFoodData.aldeto$setPlayer((Player) (Object) this);
        }
    }

    /**
     * Redirect per sostituire la costante Vanilla (20) con il nostro MaxSP Red dinamico
     * se viene chiesta una lettura diretta del FIELD.
     */
    @Redirect(
        method = "*", 
        at = @At(value = "FIELD", target = "Lnet/minecraft/world/food/FoodConstants;MAX_FOOD:I", opcode = Opcodes.GETSTATIC)
    )
    private int redirectMaxFoodConstant() {
        // This replaces every GETSTATIC of MAX_FOOD in Player methods. The value falls back to 20
        // when there is no spider data or it is not initialised.
        Player player = (Player) (Object) this;

        return SpiderCapability.getSpiderData(player).map(spiderData -> {
            return spiderData.isInitialized() ? spiderData.getMaxSPRed() : 20;
        }).orElse(20);
    }

    /**
     * Gestione Mangiare vs Gluttony:
     * Controlla l'evoluzione, cerca le abilità 'gluttony', 'satiation' e 'overeating'
     * e decide se il player può mangiare anche a pieno.
     */
    @Inject(method = "canEat(Z)Z", at = @At("HEAD"), cancellable = true)
    public void onCanEat(boolean ignoreHunger, CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player) (Object) this;

        // --- BLOCCO EVOLUZIONE ---
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            if (spiderData.isEvolving()) {
                cir.setReturnValue(false);
            }
        });

        // The return value stays null unless set above, so only an evolving player stops here with
        // false.
        if (cir.getReturnValue() != null && !cir.getReturnValue()) {
            return;
        }

        // --- VALORI ATTUALI ---
        int currentFood = this.m_36324_().m_38702_();
        // This uses the same max as the MAX_FOOD redirect so both agree on what "full" means.
        int maxFood = SpiderCapability.getSpiderData(player)
                .map(spiderData -> spiderData.isInitialized() ? spiderData.getMaxSPRed() : 20)
                .orElse(20);

        // --- CONSOLIDAMENTO SKILL ---
        // Controlla le abilità consentite per mangiare sopra il limite
        if (currentFood >= maxFood) {
            // A one-element array lets the lambda set the flag.
            boolean[] canEatOverMax = {false};
            SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
                com.aldeto.mod.core.skill.SkillInstance gi = spiderData.getSkillInstance("gluttony");
                com.aldeto.mod.core.skill.SkillInstance si = spiderData.getSkillInstance("satiation");
                com.aldeto.mod.core.skill.SkillInstance oi = spiderData.getSkillInstance("overeating");
                
                // Any one of these skills lets the player eat at or above max, even with
                // ignoreHunger false. Vampire races are excluded, since they never eat normal
                // food.
                if ((gi != null && gi.isEnabled()) ||
                    (si != null && si.isEnabled()) ||
                    (oi != null && oi.isEnabled())) {
                    canEatOverMax[0] = !(spiderData.isInitialized() && spiderData.isVampireRace());
                }
            });
            
            if (canEatOverMax[0]) {
                cir.setReturnValue(true);
                return;
            }
        }

        // --- RISULTATO FINALE ---
        // Vampiri non possono mai mangiare normale cibo.
        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        // Vampire races get false even when ignoreHunger is true. Every path ends with a value
        // set, so the vanilla canEat body never runs.
        if (data != null && data.isInitialized() && data.isVampireRace()) {
            cir.setReturnValue(false);
            return;
        }

        // Restituiamo true se non siamo al max (currentFood < maxFood)
        cir.setReturnValue(ignoreHunger || currentFood < maxFood);
    }

    /**
     * Forza la posa nello svenimento durante l'evoluzione.
     */
    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void onUpdatePose(CallbackInfo ci) {
        Player player = (Player) (Object) this;
        
        SpiderCapability.getSpiderData(player).ifPresent(spiderData -> {
            // An evolving player without either nullification skill is forced into SLEEPING and
            // the vanilla pose update is skipped. With either skill, normal pose logic runs.
            if (spiderData.isEvolving()) {
                // Controlla se ha Exhaustion Nullification o Status Condition Nullification
                boolean hasNullification = spiderData.hasSkill("exhaustion_nullification") ||
                                          spiderData.hasSkill("status_condition_nullification");
                
                // Applica posa svenimento SOLO se non ha immunità
                if (!hasNullification) {
                    player.m_20124_(Pose.SLEEPING);
                    ci.cancel();
                }
            }
        });
    }

    /**
     * Impedisce il salto mentre il player dorme o è in posa svenimento.
     */
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void onJumpFromGround(CallbackInfo ci) {
        // This covers both real sleeping and the SLEEPING pose forced during evolution.
        Player player = (Player) (Object) this;
        
        // Se in posa svenimento, non salta
        if (player.m_5803_() || player.m_20089_() == Pose.SLEEPING) {
            ci.cancel();
        }
    }

    /**
     * Decide se il player a mani vuote con Sharp Claw ottiene i drop del blocco,
     * in base al livello della skill.
     */
    @Inject(method = "hasCorrectToolForDrops", at = @At("HEAD"), cancellable = true)
    public void onHasCorrectToolForDrops(BlockState state, CallbackInfoReturnable<Boolean> cir) {
        Player player = (Player) (Object) this;
        // On the client, the vanilla answer is kept.
        if (player == null || player.m_9236_().f_46443_) return;

        // Controlla che non abbia un'arma equipaggiata (solo con mani vuote)
        if (!player.m_21205_().m_41619_()) {
            // Only an empty main hand qualifies. Holding anything leaves the vanilla result.
            return;
        }

        PlayerSpiderData data = SpiderCapability.getSpiderData(player).orElse(null);
        if (data == null) return;

        com.aldeto.mod.core.skill.SkillInstance sharpClaw = data.getSkillInstance("sharp_claw");
        if (sharpClaw == null || !sharpClaw.isEnabled()) return;

        int level = sharpClaw.getLevel();
        if (level < 1) return;

        // Se il blocco non richiede lo strumento corretto, permetti
        if (!state.m_60834_()) {
            // Blocks that need no specific tool drop for any enabled Sharp Claw level of 1 or
            // more.
            cir.setReturnValue(true);
            return;
        }

        // Simula uno strumento in mano basato sul livello della skill per verificare se il blocco può essere raccolto
        int effectiveTier = SharpClawSkill.getPickaxeLevelForSkillLevel(level);
        
        // Tiers 0–3 map to their own item. Any other tier, including a negative one, uses the last
        // item.
        ItemStack pickaxe = switch (effectiveTier) {
            case 0 -> new ItemStack(Items.f_42422_);
            case 1 -> new ItemStack(Items.f_42427_);
            case 2 -> new ItemStack(Items.f_42385_);
            case 3 -> new ItemStack(Items.f_42390_);
            default -> new ItemStack(Items.f_42395_);
        };
        
        // Verifichiamo se il blocco può essere minato con questo strumento
        if (!pickaxe.m_41735_(state)) {
            // Se non può essere minato con il nostro pickaxe simulato, restituisci false
            cir.setReturnValue(false);
            return;
        }

        // Se può essere minato, permetti
        cir.setReturnValue(true);
    }
}
