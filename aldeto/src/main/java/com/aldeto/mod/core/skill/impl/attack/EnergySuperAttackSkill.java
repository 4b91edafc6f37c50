/*
 * Implements a hold-to-charge projectile skill that does its work on the server. completeExecution
 * starts channeling, slows the player and records the current tick in a static map keyed by player
 * UUID. onHoldTick reads that tick on each hold tick to get the charge length, takes MP once per
 * second and redraws a progress bar. onHoldEnd, reaching the charge cap, or running out of MP each
 * lead to fireEnergyBall. fireEnergyBall clears the record and cancels charges under 5 ticks;
 * otherwise it spawns an exploding EnergyBallEntity whose damage, speed and lifetime come from
 * charge, magic and level, then sets the cooldown and lifts the slow.
 */
package com.aldeto.mod.core.skill.impl.attack;

import com.aldeto.mod.core.entity.others.EnergyBallEntity;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * 能量超必中 - 蓄力释放爆炸光弹
 * <p>
 * 使用：按住按键蓄力，松开发射爆炸能量球
 * <p>
 * 蓄力机制：
 * <ul>
 *   <li>按住时每秒扣除MP</li>
 *   <li>MP不足时自动发射</li>
 *   <li>松开按键立即发射</li>
 *   <li>最少蓄力5tick，最多7.5秒</li>
 * </ul>
 * <p>
 * 伤害计算：
 * <ul>
 *   <li>基础伤害 = 5 + chargeTicks × 0.25</li>
 *   <li>实际伤害 = 基础伤害 × (1 + magic/80)</li>
 * </ul>
 */
public class EnergySuperAttackSkill extends Skill {
    
    private static final int MAX_CHARGE = 150; // 最大蓄力时间（7.5秒）
    /**
     * Shared by every player. It holds the tick count at which each player's current charge began.
     * completeExecution writes the entry, and fireEnergyBall or onPlayerLeave removes it.
     */
    private static final Map<UUID, Integer> CHARGE_START_TICKS = new HashMap<>();
    
    public EnergySuperAttackSkill() {
        super("energy_super_attack", "Energy Super-Attack",
              new ResourceLocation("aldeto", "textures/gui/skills/energy_super_attack.png"),
              SkillType.ACTIVE, false, "Attack");
    }
    
    @Override
    public int getBaseCost() { 
        return -1; // 不使用标准MP消耗，按持续蓄力时间消耗
    }
    
    @Override 
    public float getBaseGain() { 
        return 12.0f;
    }
    
    @Override
    public int getExpGain() { 
        return 0;
    }
    
    @Override 
    public float getBaseExp() { 
        return 80.0f;
    }
    
    @Override 
    public float getGrowthRate() { 
        return 1.5f;
    }
    
    @Override
    public float getDifficultyModifier() { 
        return 1.5f; 
    }
    
    @Override
    public float getTypeModifier() { 
        return 1.2f; 
    }
    
    @Override 
    public int getMaxLevel() { 
        return 10;
    }
    
    /**
     * The fixed 60 returned here is not what fireEnergyBall applies; it sets the level-based value
     * from getCooldownStatic instead.
     */
    @Override 
    public int getCooldown(int level) {
        return 60;
    }
    
    @Override
    public int getCastingTime() { 
        return 1;
    }
    
    @Override
    public boolean isHoldToCast() { 
        return true; // 使用持续施法机制
    }
    
    @Override
    public boolean hasCustomActionBar() { 
        return true; // 使用自定义ActionBar显示
    }
    
    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // Runs only on the server; on the client it reports success without starting a charge.
        if (player.m_9236_().f_46443_) return true;
        
        // The slow applied after this is lifted in both branches of fireEnergyBall, whether the
        // charge launches or is cancelled.
        instance.startChanneling(modeIndex);
        // 蓄力期间施加减速
        EnergyAttackSkill.applySlowModifier(player);
        
        // 记录蓄力开始时间
        CHARGE_START_TICKS.put(player.m_20148_(), player.f_19797_);
        
        player.m_5661_(
            Component.m_237113_("§d[Energy Super] §fCharging..."), true);
        return true;
    }
    
    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        // With no stored start tick, the current tick is used, so the charge reads as 0; the clamp
        // keeps chargeTicks at most 150.
        int chargeStart = CHARGE_START_TICKS.getOrDefault(
            player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
        
        // 达到最大蓄力时自动发射
        if (chargeTicks >= MAX_CHARGE) {
            // At the cap the ball fires at once with 150 ticks of charge, before any MP check on
            // this tick.
            fireEnergyBall(player, SpiderCapability.get(player), chargeTicks);
            return;
        }
        
        // 每秒检查一次MP消耗
        if (player.f_19797_ % 20 == 0) {
            // The check uses the absolute tick count modulo 20, not ticks since the charge began,
            // so the first deduction can fall anywhere from 0 to 19 ticks into the charge.
            // Example: level 5 and magic 100 give 4 MP per tick, so 80 MP each second.
            PlayerSpiderData data = SpiderCapability.get(player);
            if (data == null) return;
            
            float magic = data.getMagic();
            int mpPerSecond = getMpCostPerTick(level, magic) * 20;
            
            // If the deduction is refused, any remaining MP is zeroed and the ball fires with the
            // charge reached so far; that fire is still cancelled if the charge is under 5 ticks.
            if (!data.consumeMP(mpPerSecond)) {
                // MP不足，清空剩余MP并自动发射
                if (data.getMP() > 0) {
                    data.setMP(0);
                }
                fireEnergyBall(player, data, chargeTicks);
                return;
            }
        }
        
        // 更新ActionBar显示蓄力进度（每0.5秒更新一次）
        if (player.f_19797_ % 10 == 0 && player instanceof ServerPlayer sp) {
            // Example: 75 of 150 ticks gives 0.5, so 10 of the 20 bars are drawn in the filled
            // colour.
            float percent = Math.min(1.0f, chargeTicks / (float) MAX_CHARGE);
            int barLen = 20;
            int filled = (int)(percent * barLen);
            StringBuilder bar = new StringBuilder("§d[");
            for (int i = 0; i < barLen; i++) {
                bar.append(i < filled ? "§5|" : "§7|");
            }
            bar.append("§d] §e").append(chargeTicks).append("§7/§e").append(MAX_CHARGE);
            sp.m_5661_(Component.m_237113_(bar.toString()), true);
        }
    }
    
    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;
        
        // Releasing the key fires with whatever charge was reached; fireEnergyBall decides between
        // cancelling and launching.
        int chargeStart = CHARGE_START_TICKS.getOrDefault(
            player.m_20148_(), player.f_19797_);
        int chargeTicks = Math.min(player.f_19797_ - chargeStart, MAX_CHARGE);
        
        PlayerSpiderData data = SpiderCapability.get(player);
        fireEnergyBall(player, data, chargeTicks);
    }
    
    /**
     * 发射能量光弹
     */
    private void fireEnergyBall(Player player, PlayerSpiderData data, int chargeTicks) {
        // data may be null, in which case magic counts as 0, level as 1 and no cooldown is set.
        // The start record is removed before either branch, so a later charge measures from its
        // own start.
        SkillInstance instance = data != null 
            ? data.getSkillInstance("energy_super_attack") : null;
        
        // 清除蓄力记录
        CHARGE_START_TICKS.remove(player.m_20148_());
        
        // Charges under 5 ticks end channeling and lift the slow, but spawn nothing and set no
        // cooldown.
        if (chargeTicks < 5) {
            EnergyAttackSkill.removeSlowModifier(player);
            if (instance != null) instance.clearChanneling();
            player.m_5661_(
                Component.m_237113_("§d[Energy Super] §fCancelled (too short)."), true);
            return;
        }
        
        float magic = data != null ? data.getMagic() : 0;
        // Example: 80 ticks of charge with magic 40 gives base 5 + 20 = 25 and damage 25 × 1.5 =
        // 37.5; a full 150-tick charge gives base 42.5.
        float baseDamage = 5.0f + chargeTicks * 0.25f;
        float damage = baseDamage * (1 + magic / 80.0f);
        
        int lv = instance != null ? instance.getLevel() : 1;
        // Speed rises by 1/18 per level, from 0.5 at level 1 to 1.0 at level 10. Lifetime is 100
        // divided by speed, rounded up and capped at 400. So level 1 gets 200 ticks and level 10
        // gets 100, the same travel distance of about 100 blocks.
        double speed = 0.5 + (lv - 1) * 0.05555555555555555;
        int lifetime = Math.min(400, (int) Math.ceil(100.0 / speed));
        
        Vec3 look = player.m_20154_();
        EnergyBallEntity ball = new EnergyBallEntity(
            player.m_9236_(), player, damage, lifetime, true);
        // The ball spawns just below the player's eye height and moves along the look vector
        // scaled by speed.
        ball.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
        ball.m_20334_(
            look.f_82479_ * speed, look.f_82480_ * speed, look.f_82481_ * speed);
        ball.setExplosion(3.0f, 0.5f);
        player.m_9236_().m_7967_(ball);
        
        if (instance != null) {
            // The cooldown from getCooldownStatic is 56 ticks at level 1 and 20 at level 10, never
            // below 20.
            int cd = getCooldownStatic(instance.getLevel());
            instance.setCooldown(cd, cd);
            instance.clearChanneling();
        }
        EnergyAttackSkill.removeSlowModifier(player);
        
        player.m_5661_(
            Component.m_237113_("§d[Energy Super] §fReleased! Damage: §e" +
                String.format("%.1f", damage)), true);
    }
    
    /**
     * The result is rounded to the nearest whole MP and is never below 1; onHoldTick multiplies it
     * by 20 for its once-per-second deduction. Example: level 1 with magic 0 gives 1.3, which
     * rounds to 1.
     */
    public static int getMpCostPerTick(int level, float magic) {
        return Math.max(1, Math.round(
            (1.0f + level * 0.3f) * (1 + magic / 200.0f)));
    }
    
    /**
     * Drops 4 ticks per level; the floor of 20 is first reached at level 10.
     */
    public static int getCooldownStatic(int level) {
        return Math.max(20, 60 - level * 4);
    }
    
    /**
     * 玩家退出时清理状态
     */
    public static void onPlayerLeave(UUID uuid) {
        // Without this, a player who left mid-charge keeps an entry in the static map, since
        // otherwise only firing removes it.
        CHARGE_START_TICKS.remove(uuid);
    }
    
    @Override
    public String getDescription() {
        return "A perfected technique of destruction — condense energy to critical mass " +
               "and unleash it upon the world. Unlike lesser applications, this version " +
               "channels power until it must explode, detonating in a devastating radius " +
               "upon reaching maximum charge. Nothing within that sphere of annihilation " +
               "can resist the accumulated fury of your magic.";
    }
    
    @Override
    public List<String> getBehavior() {
        return List.of(
            "Active Skill: Charge-and-release energy attack with explosion (Hold-to-Cast)",
            "",
            "Effect: Fires a devastating energy ball that explodes on impact",
            "",
            "Mechanics:",
            "  Base damage: 5 + chargeTicks × 0.25",
            "  Magic scaling: damage × (1 + Magic/80)",
            "  Max charge: 150 ticks (7.5 seconds)",
            "  Cancel: release before 5 ticks",
            "  Explosion: 3 damage, 0.5 block radius on impact",
            "",
            "MP Cost: (1 + Lv × 0.3) × (1 + Magic/200) per tick while charging",
            "  Lower MP/damage ratio than Energy Attack",
            "",
            "Projectile Speed: 0.5 + Lv × 0.056 (10-20 blocks/s)",
            "Range: 100 blocks max",
            "",
            "Cooldown: 60 - Lv × 4 ticks (Lv1: 56, Lv10: 20)"
        );
    }
}
