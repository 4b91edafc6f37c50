/*
 * Handles a client's poison crafting request on the server. It clamps the requested damage and dps
 * percentages, duration, paralysis and stack size to what the caster's poison_synthesis level
 * allows, and turns the percentages into actual values using the caster's magic. It prices the
 * craft in MP per item, then makes either a stack of poison balls or one filled poison bucket.
 * Only after the item is made does it take MP, mark the data dirty and grant skill experience. A
 * missing player, spider data or skill instance, a NaN value, too little MP or no empty bucket
 * ends the request with nothing changed.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.item.PoisonBallItem;
import com.aldeto.mod.core.item.PoisonFluidBucketItem;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillManager;
import com.aldeto.mod.core.skill.impl.active.PoisonSynthesisSkill;
import com.aldeto.mod.data.FluidRegistry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> Server: Poison manipulation crafting request.
 * Damage and dps are passed as PERCENTAGES; duration is in seconds.
 * Server clamps the values by skill level, calculates actual values and consumes MP.
 * paralysis: only takes effect when the skill level unlocks it.
 * capacity: stack size for PoisonBall (1-64); MP cost and experience scale with it.
 */
public class PoisonSynthesisPacket
{
    /**
     * Chooses which branch of handle builds the item; it travels first in the packet.
     */
    public enum ItemType { POISON_BALL, POISON_FLUID }

    private final ItemType itemType;
    private final float damagePercent;   // chosen % of damage, clamped by skill level
    private final boolean dotEnabled;
    private final float dotDuration;     // seconds
    private final float dpsPercent;      // chosen % of dps, clamped by skill level
    private final boolean paralysis;
    private final int capacity;          // clamped to 1-64

    public PoisonSynthesisPacket(ItemType itemType, float damagePercent,
                                  boolean dotEnabled, float dotDuration,
                                  float dpsPercent, boolean paralysis,
                                  int capacity)
    {
        this.itemType = itemType;
        this.damagePercent = damagePercent;
        this.dotEnabled = dotEnabled;
        this.dotDuration = dotDuration;
        this.dpsPercent = dpsPercent;
        this.paralysis = paralysis;
        this.capacity = capacity;
    }

    /**
     * The write order here must match the read order in decode exactly: type, damage percent, dot
     * flag, duration, dps percent, paralysis, capacity. Any mismatch would shift every later
     * value.
     */
    public void encode(FriendlyByteBuf buf)
    {
        buf.m_130068_(itemType);
        buf.writeFloat(damagePercent);
        buf.writeBoolean(dotEnabled);
        buf.writeFloat(dotDuration);
        buf.writeFloat(dpsPercent);
        buf.writeBoolean(paralysis);
        buf.writeInt(capacity);
    }

    public static PoisonSynthesisPacket decode(FriendlyByteBuf buf)
    {
        ItemType type = buf.m_130066_(ItemType.class);
        float damagePercent = buf.readFloat();
        boolean dotEnabled = buf.readBoolean();
        float dotDuration = buf.readFloat();
        float dpsPercent = buf.readFloat();
        boolean paralysis = buf.readBoolean();
        int capacity = buf.readInt();
        return new PoisonSynthesisPacket(type, damagePercent, dotEnabled, dotDuration, dpsPercent, paralysis, capacity);
    }

    /**
     * Every check and change happens inside the queued task on the server thread. The packet
     * itself is marked handled once the task is queued.
     */
    public void handle(Supplier<NetworkEvent.Context> ctxSupplier)
    {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() ->
        {
            ServerPlayer player = ctx.getSender();
            // A null sender means the packet did not come from a player, so nothing is done.
            if (player == null) return;

            PlayerSpiderData spiderData = SpiderCapability.get(player);
            if (spiderData == null) return;

            SkillInstance instance = spiderData.getSkillInstance("poison_synthesis");
            if (instance == null) return;

            int level = instance.getLevel();
            boolean paralysisAllowed = PoisonSynthesisSkill.isParalysisUnlocked(level);

            // Calculate actual values from level, magic, and percentages
            float playerMagic = spiderData.getMagic();
            float maxDmgPct = PoisonSynthesisSkill.getMaxDamagePercent(level);
            float maxDpsPct = PoisonSynthesisSkill.getMaxDpsPercent(level);

            // Clamp requested values
            if (Float.isNaN(damagePercent) || Float.isNaN(dotDuration) || Float.isNaN(dpsPercent)) return;
            // NaN has to be rejected first because Math.min and Math.max pass NaN through, so a
            // NaN request would survive clamping. Infinities are clamped like any other value. The
            // damage percent ends up between the skill's minimum and the level's maximum.
            float clampedDmgPct = Math.max(PoisonSynthesisSkill.getMinDamagePercent(), Math.min(damagePercent, maxDmgPct));
            // Duration is held between 3 seconds and the level's maximum. The 3-second floor is
            // applied last, so a request of 2.5 s becomes 3 s, and so does any level maximum below
            // 3.
            float clampedDuration = Math.max(3.0f, Math.min(dotDuration, PoisonSynthesisSkill.getMaxDotDuration(level)));
            float clampedDpsPct = Math.max(PoisonSynthesisSkill.getMinDpsPercent(), Math.min(dpsPercent, maxDpsPct));
            // Paralysis is kept only when the client asks for it and the level unlocks it. A
            // request for it at a lower level is silently dropped.
            boolean clampedParalysis = paralysis && paralysisAllowed;
            // Capacity is the stack size: a request of 100 becomes 64, and 0 or any negative value
            // becomes 1.
            int clampedCapacity = Math.max(1, Math.min(capacity, 64));

            // Convert percentages to actual values
            float actualDamage = PoisonSynthesisSkill.getActualDamage(clampedDmgPct, playerMagic);
            float actualDps = PoisonSynthesisSkill.getActualDps(clampedDpsPct, playerMagic);

            // Calculate MP cost based on actual values
            int baseMpCost = PoisonSynthesisSkill.calculateMpCost(
                    actualDamage, dotEnabled, clampedDuration, actualDps, clampedParalysis);
            // MP is priced per item, so a base cost of 5 with a capacity of 64 needs 320 MP.
            int totalMpCost = baseMpCost * clampedCapacity;

            if (spiderData == null || spiderData.getMP() < totalMpCost)
            {
                // Too little MP shows the required total to the player and stops before any item
                // is made or any MP is spent.
                player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                        "\u00a7cNot enough MP! Need " + totalMpCost + " MP"), true);
                return;
            }
            // Calculate craft impact for skill experience
            float impact = PoisonSynthesisSkill.calculateCraftImpact(
                    actualDamage, dotEnabled, clampedDuration, actualDps, clampedParalysis);

            // The impact computed above uses the same clamped and converted values as the MP cost,
            // and it is used only for experience.
            if (itemType == ItemType.POISON_BALL)
            {
                // Seconds become ticks at 20 per second, rounded: 4.5 s gives 90 ticks.
                int dotDurationTicks = Math.round(clampedDuration * 20);
                ItemStack poisonBallStack = PoisonBallItem.createStack(
                        actualDamage, dotEnabled, dotDurationTicks, actualDps, clampedParalysis, 20, 60);
                // The stack is resized to the clamped capacity, so one craft yields up to 64
                // identical balls. When the first inventory call returns false, the stack goes to
                // the second call instead.
                poisonBallStack.m_41764_(clampedCapacity);
                if (!player.m_150109_().m_36054_(poisonBallStack))
                    player.m_36176_(poisonBallStack, false);

                player.m_9236_().m_6263_(null,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_12470_, SoundSource.PLAYERS, 0.8f, 0.8f);
            }
            else if (itemType == ItemType.POISON_FLUID)
            {
                ItemStack mainHand = player.m_21205_();
                boolean filled = false;
                int dotDurationTicks = Math.round(clampedDuration * 20);

                // Buckets are looked for in this order. First, a single empty bucket in the main
                // hand is replaced in place. Next, the first inventory slot holding exactly one is
                // replaced in that slot. Last, one bucket is taken from the first slot holding any
                // number, and a separate filled bucket is added. One poison bucket is made per
                // request.
                if (mainHand.m_150930_(Items.f_42446_) && mainHand.m_41613_() == 1)
                {
                    player.m_21008_(InteractionHand.MAIN_HAND, PoisonFluidBucketItem.createStack(
                            actualDamage, dotEnabled, dotDurationTicks, actualDps, clampedParalysis,
                            FluidRegistry.POISON_FLUID_SOURCE));
                    filled = true;
                }
                else
                {
                    // Search inventory for a single empty bucket first
                    for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                    {
                        // Slots are scanned from index 0 upward and the loop breaks at the first
                        // match, so the lowest matching slot is used.
                        ItemStack invStack = player.m_150109_().m_8020_(i);
                        if (invStack.m_150930_(Items.f_42446_) && invStack.m_41613_() == 1)
                        {
                            player.m_150109_().m_6836_(i, PoisonFluidBucketItem.createStack(
                                    actualDamage, dotEnabled, dotDurationTicks, actualDps, clampedParalysis,
                                    FluidRegistry.POISON_FLUID_SOURCE));
                            filled = true;
                            break;
                        }
                    }

                    if (!filled)
                    {
                        // Search inventory for any empty bucket (including stacked ones)
                        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                        {
                            ItemStack invStack = player.m_150109_().m_8020_(i);
                            if (invStack.m_150930_(Items.f_42446_))
                            {
                                // Taking one from a stacked slot leaves the rest of the stack
                                // there, so the filled bucket cannot go into that slot and is
                                // added separately.
                                invStack.m_41774_(1);
                                ItemStack poisonBucket = PoisonFluidBucketItem.createStack(
                                        actualDamage, dotEnabled, Math.round(clampedDuration * 20), actualDps, clampedParalysis,
                                        FluidRegistry.POISON_FLUID_SOURCE);
                                if (!player.m_150109_().m_36054_(poisonBucket))
                                    player.m_36176_(poisonBucket, false);
                                filled = true;
                                break;
                            }
                        }
                    }
                }

                // With no bucket found, the player sees a message, and the request ends before the
                // sound, the MP charge and experience.
                if (!filled)
                {
                    player.m_5661_(net.minecraft.network.chat.Component.m_237113_(
                            "\u00A7cNo empty bucket in inventory!"), true);
                    return;
                }

                player.m_9236_().m_6263_(null,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11770_, SoundSource.PLAYERS, 0.8f, 0.6f);
            }

            // Charged once the item is made, so a refused fill costs nothing
            spiderData.consumeMP(totalMpCost);
            // Flags the spider data as changed right after its MP has been reduced.
            SpiderCapability.markDirty(player);

            // Grant XP
            Skill skillDef = SkillManager.getSkill("poison_synthesis").orElse(null);
            // If no skill definition is registered under this name, the craft still completes and
            // MP is spent, but no experience is given.
            if (skillDef != null)
            {
                // Experience is base gain × impact × difficulty × type × capacity, rounded, with a
                // floor of 1. For example, 2 × 0.5 × 1 × 1 × 10 gives 10, while a product of 0.3
                // rounds to 0 and is raised to 1.
                instance.addExperience(Math.max(1, Math.round(skillDef.getBaseGain() * impact * skillDef.getDifficultyModifier() * skillDef.getTypeModifier() * clampedCapacity)), player);
            }
        });
        // Marked handled as soon as the work is queued, however the queued checks later turn out.
        ctx.setPacketHandled(true);
    }
}
