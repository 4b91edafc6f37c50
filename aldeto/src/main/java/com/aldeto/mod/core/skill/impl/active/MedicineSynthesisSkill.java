/*
 * Lets a player hold the skill to pour MP, tick by tick, into a per-player charge, then turns that
 * charge into a MedicineItem stack built with an amount equal to the MP spent. onHoldTick adds to
 * the charge in the static ACCUMULATED_MP map until the level cap is reached, MP runs out or a
 * payment fails, and then calls onHoldEnd itself. onHoldEnd takes the charge out of the map, hands
 * over the item, plays a sound, awards experience and reports the result. onTick and
 * completeExecution do no work.
 */
package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.MedicineItem;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Medicine Synthesis - Derived from Poison Synthesis at level 10.
 * Hold to channel MP and create healing medicine.
 * MP drain = 2 + (level - 1) * 10/9 per tick, accumulating up to a level-based cap until released or out of MP.
 * Medicine heal amount equals MP consumed (1 MP = 1 HP).
 * Does NOT count as natural healing.
 */
public class MedicineSynthesisSkill extends Skill {
    
    /**
     * Charge per player UUID, shared by every instance of this class; an entry exists from the
     * first paid hold tick until onHoldEnd removes it, so each new hold starts from zero.
     */
    private static final Map<UUID, Integer> ACCUMULATED_MP = new HashMap<>();
    
    public MedicineSynthesisSkill() {
        super(
            "medicine_synthesis",
            "Medicine Synthesis",
            new ResourceLocation("aldeto", "textures/gui/skills/medicine_synthesis.png"),
            SkillType.ACTIVE,
            false,
            "Active"
        );
    }
    
    // ==================== BALANCE CONFIG ====================
    
    @Override
    public int getBaseCost() {
        return 500;
    }
    
    @Override
    public float getBaseGain() {
        return 15.0f;
    }
    
    @Override
    public float getBaseExp() {
        return 100.0f;
    }
    
    @Override
    public float getGrowthRate() {
        return 1.5f;
    }
    
    @Override
    public int getMaxLevel() {
        return 10;
    }
    
    // ==================== LOGIC ====================
    
    @Override
    public boolean isHoldToCast() {
        // Marks the skill as hold-to-cast; the work is done in onHoldTick and onHoldEnd, since
        // completeExecution returns true without acting.
        return true;
    }
    
    @Override
    public boolean hasCustomActionBar() {
        return true;
    }
    
    @Override
    public int getCooldown(int level) {
        return 0;
    }
    
    public static int getMpDrainRate(int level) {
        // The integer cast truncates: level 1 drains 2 MP, level 4 drains 2 + 3 = 5, level 5
        // drains 2 + 4 = 6, and level 10 drains 2 + 10 = 12.
        return 2 + (int)((level - 1) * (10.0 / 9.0));
    }
    
    public static int getMaxAccumulated(int level) {
        // Equal to 100 × level for whole levels: 100 at level 1, 1000 at level 10.
        return 100 + (int)((level - 1) * 100.0);
    }
    
    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Besides this early return the method does nothing, so charging only happens through
        // onHoldTick.
        if (player.m_9236_().f_46443_) return;
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        SkillInstance instance = SpiderCapability.getSpiderData(player)
            .map(d -> d.getSkillInstance("medicine_synthesis"))
            .orElse(null);
        
        // Without an instance the tick does nothing and does not end the hold.
        if (instance == null) return;
        
        int accumulated = ACCUMULATED_MP.getOrDefault(player.m_20148_(), 0);
        int maxAccum = getMaxAccumulated(level);
        
        // Reaching the cap ends the hold from inside the tick, so the item is made without the
        // player letting go.
        if (accumulated >= maxAccum) {
            onHoldEnd(player, level, modeIndex);
            return;
        }
        
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // With no MP left the hold also ends, and whatever was charged so far is still turned
            // into medicine.
            if (data.getMP() < 1) {
                onHoldEnd(player, level, modeIndex);
                return;
            }
            
            int drainRate = getMpDrainRate(level);
            // The drain is clipped to the room left under the cap and then to the MP available; at
            // level 3 (rate 4, cap 300) with 298 charged, only 2 MP is taken, reaching exactly
            // 300.
            int mpDrain = Math.min(drainRate, maxAccum - accumulated);
            mpDrain = Math.min(mpDrain, data.getMP());
            
            // If consumeMP refuses the amount, nothing is added and the hold ends, so the map only
            // holds MP that was actually paid.
            if (mpDrain > 0 && data.consumeMP(mpDrain)) {
                ACCUMULATED_MP.put(player.m_20148_(), accumulated + mpDrain);
                int newAccum = accumulated + mpDrain;
                
                // The progress text is only built on ticks where f_19797_ is a multiple of 10, not
                // on every tick.
                if (player instanceof ServerPlayer sp && sp.f_19797_ % 10 == 0) {
                    // The heal is one-to-one with the charge, so 150 MP charged shows +150 HP.
                    int healAmount = newAccum;
                    sp.m_5661_(
                        Component.m_237113_("§aCharging: §f" + newAccum + "/" + maxAccum + " MP §7(§a+" + healAmount + " HP§7)"),
                        true
                    );
                }
            } else {
                onHoldEnd(player, level, modeIndex);
            }
        });
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        SkillInstance instance = SpiderCapability.getSpiderData(player)
            .map(d -> d.getSkillInstance("medicine_synthesis"))
            .orElse(null);
        
        if (instance == null) return;
        
        // Cleared before the zero check, so the casting state is reset even when nothing was
        // charged.
        instance.clearCasting();
        
        // remove both reads and drops the entry, so a second onHoldEnd for the same hold finds
        // null, treats it as 0 and returns without making another item.
        Integer stored = ACCUMULATED_MP.remove(player.m_20148_());
        int accumulated = stored != null ? stored : 0;
        if (accumulated <= 0) return;
        
        int healAmount = accumulated;
        
        // Create medicine item
        ItemStack medicineStack = MedicineItem.createStack(healAmount);
        // Each call gets its own copy from m_41777_, and the copy given to m_36176_ is only made
        // when the first call returns false.
        if (!player.m_150109_().m_36054_(medicineStack.m_41777_())) {
            player.m_36176_(medicineStack.m_41777_(), false);
        }
        
        // Sound
        player.m_9236_().m_6263_(
            null,
            player.m_20185_(), player.m_20186_(), player.m_20189_(),
            SoundEvents.f_11770_,
            SoundSource.PLAYERS,
            0.5f, 1.5f
        );
        
        // EXP Gain
        int expGained = Math.max(1, healAmount / 10);
        // Experience is healAmount / 10 with integer division, floored at 1: 1000 HP gives 100, 25
        // gives 2, and 5 gives 1.
        instance.addExperience(expGained, player);
        
        // Only a ServerPlayer gets the framed chat report and markDirty; the item, sound and
        // experience above apply to any Player.
        if (player instanceof ServerPlayer sp) {
            Component separator = Component.m_237113_("----------------------------------------")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            
            // Reads like [Medicine Synthesis] Created medicine +300 HP (+30 EXP), with § codes
            // inside the plain text pieces switching colour.
            Component msg = Component.m_237113_("[")
                .m_7220_(Component.m_237113_("Medicine Synthesis").m_130940_(ChatFormatting.GREEN))
                .m_7220_(Component.m_237113_("] Created medicine §a+").m_130946_(String.valueOf(healAmount)).m_130946_(" HP§f ("))
                .m_7220_(Component.m_237113_("+" + expGained + " EXP").m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("§f)"));
                
            sp.m_213846_(separator);
            sp.m_213846_(msg);
            sp.m_213846_(separator);
            
            SpiderCapability.markDirty(sp);
        }
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Returns success without acting, because all the work is done by the hold callbacks.
        return true;
    }
    
    // ==================== DISPLAY ====================
    
    @Override
    public String getDescription() {
        return "From the same mastery that creates poisons, a gentler art emerges — the synthesis of medicine." +
               " Hold to channel your life force into restorative creations." +
               " The more you invest, the greater the healing. Though it walks in poison's shadow, its purpose is to mend rather than harm.";
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Hold-to-Cast: Channel MP to create healing medicine",
            "  • MP Drain: 2 → 12 per tick based on level",
            "  • Formula: 2 + (level - 1) × 1.11",
            "  • Max Accumulated: 100 → 1000 MP based on level",
            "  • Formula: 100 + (level - 1) × 100",
            "  • Heal Amount: Equal to MP consumed (1 MP = 1 HP)",
            "",
            "Medicine Item:",
            "  • Heals HP equal to its configured amount when consumed",
            "  • Does NOT count as natural healing (no HP regen skill EXP)",
            "  • Right-click to consume and heal",
            "",
            "EXP Sources:",
            "  • Per creation: healAmount / 10 (rounded up, min 1)",
            "  • At Lv10: ~10 creates of 1000 HP medicine = level up",
            "",
            "Derivation: Auto-granted when Poison Synthesis reaches Lv10",
            "  • Does NOT replace Poison Synthesis (both exist)"
        );
    }
}
