/*
 * A bucket item that holds a poison configuration in its stack tag and passes that tag's data to
 * other code through a static map keyed by player UUID. createStack writes the impact damage,
 * damage-over-time settings, paralysis and a derived fluid damage rate. On use, the held stack's
 * tag is stored in PENDING_CONFIG before the normal bucket behaviour runs, and
 * consumePendingConfig takes it out again. The tooltip reads the same keys back.
 */
package com.aldeto.mod.core.item;

import com.aldeto.mod.data.ItemRegistry;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FlowingFluid;

public class PoisonFluidBucketItem extends BucketItem {
    public static final String NBT_IMPACT_DAMAGE = "ImpactDamage";
    public static final String NBT_DOT_ENABLED = "DotEnabled";
    public static final String NBT_DOT_DURATION_TICKS = "DotDurationTicks";
    public static final String NBT_DOT_DPS = "DotDps";
    public static final String NBT_PARALYSIS_ENABLED = "ParalysisEnabled";
    public static final String NBT_DPS_PER_SECOND = "DpsPerSecond";

    /**
     * Holds at most one configuration per player; a later use replaces an entry that was never
     * consumed.
     */
    private static final ConcurrentHashMap<UUID, CompoundTag> PENDING_CONFIG = new ConcurrentHashMap<>();

    public static CompoundTag consumePendingConfig(UUID playerUUID) {
        // Removes as it returns, so each stored configuration is handed out once; null means
        // nothing is pending.
        return PENDING_CONFIG.remove(playerUUID);
    }

    public PoisonFluidBucketItem(Supplier<? extends FlowingFluid> fluid,
                                 Properties properties) {
        super(fluid, properties);
    }

    public static ItemStack createStack(float impactDamage, boolean dotEnabled, int dotDurationTicks,
                                        float dotDps, boolean paralysisEnabled,
                                        Supplier<? extends FlowingFluid> fluidSupplier) {
        ItemStack stack = new ItemStack(ItemRegistry.POISON_FLUID_BUCKET.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128350_(NBT_IMPACT_DAMAGE, impactDamage);
        tag.m_128379_(NBT_DOT_ENABLED, dotEnabled);
        tag.m_128405_(NBT_DOT_DURATION_TICKS, dotDurationTicks);
        tag.m_128350_(NBT_DOT_DPS, dotDps);
        tag.m_128379_(NBT_PARALYSIS_ENABLED, paralysisEnabled);
        // The fluid damage per second is half the impact damage: an impact of 8.0 stores 4.0.
        tag.m_128350_(NBT_DPS_PER_SECOND, impactDamage * 0.5f);
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack heldStack = player.m_21120_(hand);
        if (!heldStack.m_41619_() && heldStack.m_41782_()) {
            // Stored before calling the bucket logic, so the entry is in place while that logic
            // runs; an untagged stack leaves any older entry for this player untouched.
            PENDING_CONFIG.put(player.m_20148_(), heldStack.m_41783_().m_6426_());
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // An untagged bucket shows only this line and skips the base tooltip.
        if (tag == null) {
            tooltip.add(Component.m_237113_("§7No poison configured"));
            return;
        }

        float damage = tag.m_128457_(NBT_IMPACT_DAMAGE);
        boolean dot = tag.m_128471_(NBT_DOT_ENABLED);
        int dotTicks = tag.m_128451_(NBT_DOT_DURATION_TICKS);
        float dps = tag.m_128457_(NBT_DOT_DPS);
        boolean paralysis = tag.m_128471_(NBT_PARALYSIS_ENABLED);
        float dpsPerSecond = tag.m_128457_(NBT_DPS_PER_SECOND);

        // The first line shows the derived per-second rate, not the raw impact damage.
        tooltip.add(Component.m_237113_(String.format("§dFluid Damage: §f%.1f/s", dpsPerSecond)));
        if (dot) {
            // Ticks become seconds at 20 per second, so 100 ticks shows as 5.0s.
            float durationSec = dotTicks / 20.0f;
            tooltip.add(Component.m_237113_(String.format("§5DOT: §f%.1f DPS §7for §f%.1fs", dps, durationSec)));
        }
        if (paralysis) {
            tooltip.add(Component.m_237113_("§eParalysis: §fApplied on contact"));
        }
        super.m_7373_(stack, level, tooltip, flag);
    }
}
