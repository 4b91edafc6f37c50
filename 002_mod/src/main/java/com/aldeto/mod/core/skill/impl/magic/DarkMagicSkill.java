/*
 * Implements a four-mode active magic skill whose casts either spawn entities (bullet, slash) or
 * register timed effects with DarkWorldSkillData (cannon beam, field). execute gates every cast on
 * two prerequisite skills before handing off to the base Skill, which later calls
 * completeExecution once casting finishes. Mode 3 is hold-to-cast: completeExecution starts the
 * beam, onHoldTick drains MP and re-aims it each tick, and onHoldEnd or an MP shortfall stops it.
 * Every state change in DarkWorldSkillData is followed by syncToNearby so clients in range receive
 * a DarkMagicSyncPacket.
 */
package com.aldeto.mod.core.skill.impl.magic;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.logic.DarkWorldSkillData;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.DarkMagicSyncPacket;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class DarkMagicSkill extends Skill {
    
    /**
     * Registers four mode names in order; the numeric switches below key their behaviour on
     * indices 1 to 4.
     */
    public DarkMagicSkill() {
        super("dark_magic", "Dark Magic", 
              new ResourceLocation("aldeto", "textures/gui/skills/dark_magic.png"),
              SkillType.ACTIVE, false, "Magic");
        
        addMode("Dark Bullet");
        addMode("Dark Blade");
        addMode("Dark Cannon");
        addMode("Dark World");
    }

    @Override
    public boolean execute(Player player, SkillInstance instance, int modeIndex) {
        // Without spider data no prerequisites can be checked, so the cast fails outright.
        PlayerSpiderData data = SpiderCapability.get(player);
        if (data == null) return false;
        
        // Either magic_power_perception or detection satisfies the perception requirement, but
        // precise_magic_power_operation is always required.
        boolean hasPreciseOperation = data.getSkillInstance("precise_magic_power_operation") != null;
        boolean hasPerception = data.getSkillInstance("magic_power_perception") != null || 
                               data.getSkillInstance("detection") != null;
        
        if (hasPreciseOperation && hasPerception) {
            return super.execute(player, instance, modeIndex);
        }
        
        player.m_5661_(Component.m_237113_("§cDark Magic requires Precise Magic Power Operation and Magic Perception!"), true);
        return false;
    }

    @Override
    public boolean isModeUnlocked(int modeIndex, int level) {
        // Minimum skill level per mode; indices outside 1 to 4 fall to the default and count as
        // unlocked.
        return switch (modeIndex) {
            case 1 -> level >= 1;
            case 2 -> level >= 3;
            case 3 -> level >= 5;
            case 4 -> level >= 8;
            default -> true;
        };
    }
    
    @Override
    public int getCastingTime(int modeIndex, int level) {
        // Durations are in ticks, so mode 4 takes 300 ticks, about fifteen seconds at twenty ticks
        // per second.
        return switch (modeIndex) {
            case 1 -> 100;
            case 2 -> 80;
            case 3 -> 200;
            case 4 -> 300;
            default -> 0;
        };
    }
    
    @Override
    public int getMpCost(SkillInstance instance, int modeIndex) {
        // A null instance is priced as level 1, so mode 1 then costs 300 + 40 = 340.
        int skillLevel = instance != null ? instance.getLevel() : 1;
        
        int baseModeCost = switch (modeIndex) {
            case 1 -> 300 + (skillLevel * 40);
            case 2 -> 350 + (skillLevel * 35);
            case 3 -> 500 + (skillLevel * 30);
            case 4 -> 600 + (skillLevel * 40);
            default -> 300;
        };
        
        // Clamps the cost to at least 5, which only matters if a level were negative enough to
        // pull a formula below that.
        return Math.max(5, baseModeCost);
    }
    
    @Override
    public int getCooldown(int modeIndex, int level) {
        return switch (modeIndex) {
            case 1 -> 40;
            case 2 -> 50;
            case 3 -> 80;
            case 4 -> 100;
            default -> 40;
        };
    }

    @Override
    public boolean shouldClearActionBarOnCastComplete(int modeIndex) { return false; }

    @Override
    public int getBaseCost() {
        return -1;
    }

    @Override
    public float getBaseGain() {
        return 15.0f;
    }

    @Override
    public float getBaseExp() {
        return 120.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.6f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.35f;
    }

    @Override
    public float getTypeModifier() {
        return 1.3f;
    }

    public float calculateActionImpact(int modeIndex) {
        // Scales experience by mode: mode 1 gives 1.25, mode 2 gives 1.5, mode 4 gives 2.0, and
        // the 3.0 cap would first bite at mode 8.
        float impact = 1.0f + (modeIndex * 0.25f);
        return Math.min(impact, 3.0f);
    }

    /**
     * Adds 10% experience when the player holds the named title, rounding to the nearest int;
     * without spider data the base value passes through unchanged.
     */
    protected int applyTitleBonus(int baseExp, Player player) {
        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
        if (data == null) return baseExp;
        float bonus = 1.0f;
        if (data.hasTitle("Ruler of Wisdom")) bonus += 0.10f;
        return Math.round(baseExp * bonus);
    }

    @Override
    public boolean isHoldToCast(int modeIndex) {
        return modeIndex == 3;
    }

    @Override
    public void onCastingTick(Player player, int level, int modeIndex) {
        // Integer division maps modes 1 and 2 to amplifier 0 and modes 3 and 4 to amplifier 1; the
        // effect lasts five ticks, so it must be reapplied every casting tick to persist.
        int amplifier = Math.max(0, (modeIndex - 1) / 2);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, amplifier, false, false, false));
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Runs only on the server side and only for the cannon mode; the ServerPlayer cast in
        // syncToNearby depends on this guard.
        if (!player.m_9236_().f_46443_ && modeIndex == 3) {
            SkillInstance inst = SpiderCapability.getSpiderData(player)
                .map(spiderData -> spiderData.getSkillInstance("dark_magic"))
                .orElse(null);

            // Losing the skill instance mid-hold stops the beam rather than leaving it running
            // with no cost source.
            if (inst == null) {
                com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }

            // Spreads the mode cost over 60 ticks; at level 5 this is (500 + 150) / 60 ≈ 10.83,
            // truncated to 10 MP per tick, with at least 1 MP charged.
            float mpCostPerTick = (float) getMpCost(inst, modeIndex) / 60.0f;
            // A one-element array lets the lambda below report failure, since captured locals must
            // be effectively final.
            boolean[] mpFailed = { false };
            
            // If spider data is absent, ifPresent skips the charge and the flag stays false.
            com.aldeto.mod.core.evolution.SpiderCapability.getSpiderData(player).ifPresent(data -> {
                if (!data.consumeMP((int) Math.max(1, mpCostPerTick))) {
                    mpFailed[0] = true;
                }
            });
            
            // Running out of MP ends the beam immediately and tells nearby clients so they stop
            // drawing it.
            if (mpFailed[0]) {
                player.m_5661_(Component.m_237113_("§cNot enough MP to maintain Dark Cannon!"), true);
                com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(player.m_20148_());
                syncToNearby(player);
                return;
            }

            net.minecraft.world.phys.Vec3 eyePos = player.m_146892_();
            net.minecraft.world.phys.Vec3 look = player.m_20154_();
            
            int skillLevel = inst.getLevel();
            // Matches the damage formula used when the beam starts, so at level 5 both give 800 +
            // 100 = 900.
            float damage = 800 + (skillLevel * 20);
            
            // Re-aims the active beam from the current eye position and look direction every held
            // tick.
            com.aldeto.mod.core.logic.DarkWorldSkillData.updateCannon(player.m_20148_(), eyePos, look, damage);
            syncToNearby(player);

            if (inst != null) {
                // Each held tick grants one experience point, so longer holds train the skill
                // more.
                inst.addExperience(1, player);
            }

            // Refreshes the five-tick effect at amplifier 0 each held tick so it lasts only while
            // the hold continues.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 5, 0, false, false, false));
        }
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Releasing the hold always stops the beam server-side and resyncs, even if it had already
        // been stopped by the MP check.
        if (!player.m_9236_().f_46443_ && modeIndex == 3) {
            com.aldeto.mod.core.logic.DarkWorldSkillData.stopCannon(player.m_20148_());
            syncToNearby(player);
        }
    }

    @Override
    public boolean completeExecution(Player player, SkillInstance instance, int modeIndex) {
        // A null player or a client-side level yields no effect, and both guards run before any
        // resources are spent.
        if (player == null || player.m_9236_().m_5776_()) return false;
        com.aldeto.mod.core.evolution.PlayerSpiderData data = com.aldeto.mod.core.evolution.SpiderCapability.get(player);
        if (data == null) return false;

        net.minecraft.world.level.Level level = player.m_9236_();
        int skillLevel = instance != null ? instance.getLevel() : 1;

        // Hold-to-cast drains its MP per tick while held, so skip the full
        // cost here; other modes pay their cost up front.
        if (modeIndex != 3) {
            if (!super.consumeResources(player, instance, modeIndex)) return false;
        }

        // Resources have already been paid for modes 1, 2 and 4 at this point, so each case only
        // spawns or registers its effect and then syncs.
        switch (modeIndex) {
            case 1:
                executeDarkBullet(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            case 2:
                executeDarkBlade(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
            case 3:
                net.minecraft.world.phys.Vec3 eyePos = player.m_146892_();
                net.minecraft.world.phys.Vec3 look = player.m_20154_();
                float damage = 800 + (skillLevel * 20);
                // Starts the beam with a 60-tick lifetime; onHoldTick then keeps it updated while
                // the hold lasts.
                com.aldeto.mod.core.logic.DarkWorldSkillData.startCannon(player.m_20148_(), eyePos, look, 60, damage);
                syncToNearby(player);
                return true;
            case 4:
                executeDarkWorld(player, level, skillLevel, instance);
                syncToNearby(player);
                return true;
        }

        return false;
    }
    
    private void executeDarkBullet(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Level 2 gives 500 + 100 = 600 damage.
        float damage = 500 + (skillLevel * 50);
        
        net.minecraft.world.phys.Vec3 eyePos = player.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0F);
        
        com.aldeto.mod.core.entity.others.DarkBulletEntity bullet = 
            new com.aldeto.mod.core.entity.others.DarkBulletEntity(level, player, damage, 1.5f);
        
        // The bullet spawns at the eye position and is launched along the look vector at speed 1.5
        // with zero spread.
        bullet.m_146884_(eyePos);
        bullet.m_6686_(lookVec.f_82479_, lookVec.f_82480_, lookVec.f_82481_, 1.5f, 0.0f);
        
        level.m_7967_(bullet);
        
        // Experience here is round(15 × 1.25) = 19, or round(19 × 1.1) = 21 with the title bonus.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(1)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§8Dark Bullet launched!"), true);
    }
    
    private void executeDarkBlade(Player player, Level level, int skillLevel, SkillInstance instance) {
        // Unlike the bullet, the slash receives the look vector at construction and is not given a
        // position or launch velocity here.
        float damage = 600 + (skillLevel * 40);
        
        player.m_20299_(1.0F);
        net.minecraft.world.phys.Vec3 lookVec = player.m_20252_(1.0F);
        
        com.aldeto.mod.core.entity.others.DarkSlashEntity slash = 
            new com.aldeto.mod.core.entity.others.DarkSlashEntity(level, player, damage, lookVec);
        
        level.m_7967_(slash);
        
        // round(15 × 1.5) = 23 experience, or 25 with the title bonus.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(2)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§8Dark Blade slashes forward!"), true);
    }
    
    private void executeDarkWorld(Player player, Level level, int skillLevel, SkillInstance instance) {
        // At level 3 the field deals 65 damage for 260 ticks; its radius is fixed at 30 regardless
        // of level.
        float damage = 50 + (skillLevel * 5);
        int radius = 30;
        int duration = 200 + (skillLevel * 20);
        
        // The field is centred on the player's position at cast time and stays there even if the
        // caster moves away.
        DarkWorldSkillData.addField(player.m_20148_(), 
            player.m_20185_(), player.m_20186_(), player.m_20189_(), 
            radius, duration, damage);
        
        // round(15 × 2.0) = 30 experience, or 33 with the title bonus.
        int expReward = applyTitleBonus(Math.round(getBaseGain() * calculateActionImpact(4)), player);
        if (instance != null) {
            instance.addExperience(expReward, player);
        }
        
        player.m_5661_(Component.m_237113_("§8Dark World expands around you!"), true);
    }
    
    /**
     * Sends a fieldless packet to every player in the same level within 64 blocks, the caster
     * included since its own distance is zero.
     */
    private void syncToNearby(Player player) {
        // This early return on the client protects the ServerPlayer cast that follows.
        if (player.m_9236_().m_5776_()) return;
        DarkMagicSyncPacket packet = new DarkMagicSyncPacket();
        ServerPlayer sp = (ServerPlayer) player;
        for (ServerPlayer nearby : sp.m_20194_().m_6846_().m_11314_()) {
            if (nearby.m_9236_() == player.m_9236_() && nearby.m_20270_(player) < 64) {
                com.aldeto.mod.network.NetworkManager.sendToPlayer(nearby, packet);
            }
        }
    }

    @Override
    public String getDescription() {
        return "Dark magic skill with 4 modes. Requires Precise Magic Power Operation and Magic Perception.";
    }

    @Override
    public List<String> getBehavior() {
        // Descriptive text shown to players; the numbers here are written separately from the
        // formulas above, so any formula change must be mirrored here by hand.
        return List.of(
            "Dark magic skill with 4 modes",
            "  • Requires: Precise Magic Power Operation + Magic Perception (or Detection)",
            "",
            "Mode 1 - Dark Bullet: Projectile of dark energy",
            "  • MP Cost: 300 + level * 40",
            "  • Casting time: 100 ticks (5s)",
            "  • Damage: 500 + level * 50 (Dark)",
            "  • Applies Darkness on hit",
            "",
            "Mode 2 - Dark Blade: Cutting slash",
            "  • MP Cost: 350 + level * 35",
            "  • Casting time: 80 ticks (4s)",
            "  • Damage: 600 + level * 40 (Cutting)",
            "",
            "Mode 3 - Dark Cannon: Beam of destruction (Hold to cast)",
            "  • MP Cost: (500 + level * 30) / 60 per tick",
            "  • Casting time: 200 ticks (10s)",
            "  • Damage: 800 + level * 20 per tick (Dark)",
            "  • Range: 60 blocks, 6 block radius",
            "  • Duration: up to 60 ticks (3s)",
            "",
            "Mode 4 - Dark World: Domain expansion",
            "  • MP Cost: 600 + level * 40",
            "  • Casting time: 300 ticks (15s)",
            "  • Damage: 50 + level * 5 per tick (Dark)",
            "  • Radius: 30 blocks",
            "  • Duration: 200 + level * 20 ticks",
            "  • Applies Darkness + Blindness + Slowness",
            "",
            "Title Bonus: +10% EXP (Ruler of Wisdom)"
        );
    }
}
