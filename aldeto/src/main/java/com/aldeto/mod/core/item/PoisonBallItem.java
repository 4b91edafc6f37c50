/*
 * Makes a throwable poison ball whose projectile settings travel with each stack. createStack
 * writes seven tag entries under the shared key constants, and the use handler reads them back
 * with per-key fallbacks. On the non-client side it builds a PoisonBallProjectile from those
 * values, aims it from the player and adds it to the level; the sound and the use-up then follow
 * on both sides. The tooltip reads the same keys to describe the stack.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.core.entity.others.PoisonBallProjectile;
import com.aldeto.mod.data.ItemRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Throwable poison ball. Each stack carries its projectile settings as tag entries written by
 * createStack.
 */
public class PoisonBallItem extends Item {
    /**
     * These keys are the only link between createStack, the use handler and the tooltip, so
     * renaming one makes existing stacks fall back to defaults when thrown.
     */
    public static final String NBT_IMPACT_DAMAGE = "ImpactDamage";
    public static final String NBT_DOT_ENABLED = "DotEnabled";
    public static final String NBT_DOT_DURATION_TICKS = "DotDurationTicks";
    public static final String NBT_DOT_DPS = "DotDps";
    public static final String NBT_PARALYSIS_ENABLED = "ParalysisEnabled";
    public static final String NBT_PARALYSIS_MIN_TICKS = "ParalysisMinTicks";
    public static final String NBT_PARALYSIS_MAX_TICKS = "ParalysisMaxTicks";

    public PoisonBallItem() {
        super(new Properties().m_41487_(16));
    }

    /**
     * Every key is written, so a stack made here never reaches the fallbacks in the use handler;
     * values are stored as given, with no ordering check between the paralysis minimum and
     * maximum.
     */
    public static ItemStack createStack(float impactDamage, boolean dotEnabled, int dotDurationTicks,
                                        float dotDps, boolean paralysisEnabled,
                                        int paralysisMinTicks, int paralysisMaxTicks) {
        ItemStack stack = new ItemStack(ItemRegistry.POISON_BALL.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128350_(NBT_IMPACT_DAMAGE, impactDamage);
        tag.m_128379_(NBT_DOT_ENABLED, dotEnabled);
        tag.m_128405_(NBT_DOT_DURATION_TICKS, dotDurationTicks);
        tag.m_128350_(NBT_DOT_DPS, dotDps);
        tag.m_128379_(NBT_PARALYSIS_ENABLED, paralysisEnabled);
        tag.m_128405_(NBT_PARALYSIS_MIN_TICKS, paralysisMinTicks);
        tag.m_128405_(NBT_PARALYSIS_MAX_TICKS, paralysisMaxTicks);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        CompoundTag tag = stack.m_41783_();

        if (!level.f_46443_) {
            // These fallbacks (2.0 impact, 60 DOT ticks, 1.0 DPS, 20 to 60 paralysis ticks, both
            // effects off) apply to a stack with no tag or a tag that lacks the key.
            float impactDamage = tag != null && tag.m_128441_(NBT_IMPACT_DAMAGE) ? tag.m_128457_(NBT_IMPACT_DAMAGE) : 2.0F;
            // The two enable flags take no presence check: with no tag the effect is off, matching
            // the stated fallback.
            boolean dotEnabled = tag != null && tag.m_128471_(NBT_DOT_ENABLED);
            int dotDurationTicks = tag != null && tag.m_128441_(NBT_DOT_DURATION_TICKS) ? tag.m_128451_(NBT_DOT_DURATION_TICKS) : 60;
            float dotDps = tag != null && tag.m_128441_(NBT_DOT_DPS) ? tag.m_128457_(NBT_DOT_DPS) : 1.0F;
            boolean paralysisEnabled = tag != null && tag.m_128471_(NBT_PARALYSIS_ENABLED);
            int paralysisMinTicks = tag != null && tag.m_128441_(NBT_PARALYSIS_MIN_TICKS) ? tag.m_128451_(NBT_PARALYSIS_MIN_TICKS) : 20;
            int paralysisMaxTicks = tag != null && tag.m_128441_(NBT_PARALYSIS_MAX_TICKS) ? tag.m_128451_(NBT_PARALYSIS_MAX_TICKS) : 60;

            // Only the non-client side spawns the projectile; the sound and use-up below run on
            // both sides.
            PoisonBallProjectile ball = new PoisonBallProjectile(level, player,
                    impactDamage, dotEnabled, dotDurationTicks, dotDps,
                    paralysisEnabled, paralysisMinTicks, paralysisMaxTicks);
            // The projectile gets the stack here, before the use-up further down shrinks it.
            ball.m_37446_(stack);
            ball.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 0.8F, 1.0F);
            level.m_7967_(ball);
        }

        // A null first argument is passed along with the player's position.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12470_, SoundSource.PLAYERS, 0.8F, 0.8F);

        // The same f_35937_ check as in MedicineItem decides whether a ball is used up.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);

        // The client flag is passed as the second argument, the same pattern MedicineItem uses.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // An untagged ball still throws with the fallback settings, even though this tooltip says
        // none is configured.
        if (tag == null) {
            tooltip.add(Component.m_237113_("§7No poison configured"));
            return;
        }

        // Unlike the throw path, these reads make no key-presence check, so a tag missing a key is
        // shown with whatever the getter yields rather than the fallback used when throwing.
        float damage = tag.m_128457_(NBT_IMPACT_DAMAGE);
        boolean dot = tag.m_128471_(NBT_DOT_ENABLED);
        int dotTicks = tag.m_128451_(NBT_DOT_DURATION_TICKS);
        float dps = tag.m_128457_(NBT_DOT_DPS);
        boolean paralysis = tag.m_128471_(NBT_PARALYSIS_ENABLED);

        // With one decimal place, an impact of 2.0 shows as 2.0 damage.
        tooltip.add(Component.m_237113_(String.format("§dImpact: §f%.1f damage", damage)));
        if (dot) {
            // Ticks become seconds at 20 per second, so 60 ticks shows as 3.0s.
            float durationSec = dotTicks / 20.0f;
            tooltip.add(Component.m_237113_(String.format("§5DOT: §f%.1f DPS §7for §f%.1fs", dps, durationSec)));
        }
        // The paralysis tick range is not shown, only whether paralysis is on.
        if (paralysis) {
            tooltip.add(Component.m_237113_("§eParalysis: §fEnabled"));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }
}
