/*
 * Lets a client pick a starting race once. The server looks up the sender's spider data and acts
 * only while that data is not yet initialized. It sets the data up as human or as the Evolution
 * matching the id, applies the reincarnation bonus, syncs, fills resources to their maxima and
 * marks the data dirty. Each stage sits in its own try block, so a failing stage is logged and the
 * later ones still run.
 */
package com.aldeto.mod.network;

import com.aldeto.mod.AldeToMod;
import com.aldeto.mod.core.evolution.Evolution;
import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.SkillManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.apache.logging.log4j.Logger;

public class SelectRacePacket
{
    private static final Logger LOGGER = AldeToMod.LOGGER;
    private final String raceId;

    public SelectRacePacket(String raceId)
    {
        this.raceId = raceId;
    }

    public static void encode(SelectRacePacket msg, FriendlyByteBuf buf)
    {
        buf.m_130070_(msg.raceId);
    }

    public static SelectRacePacket decode(FriendlyByteBuf buf)
    {
        // Reads back the single string written by encode, so the two must stay in the same order
        // and format.
        return new SelectRacePacket(buf.m_130136_(32767));
    }

    public static void handle(SelectRacePacket msg, Supplier<NetworkEvent.Context> ctx)
    {
        ctx.get().enqueueWork(() ->
        {
            try
            {
                ServerPlayer player = ctx.get().getSender();
                if (player == null) return;

                SpiderCapability.getSpiderData(player).ifPresent(data ->
                {
                    // Guards against repeat selection: once the data is initialized, any further
                    // SelectRacePacket from this player does nothing.
                    if (!data.isInitialized())
                    {
                        try
                        {
                            // "human" is matched before Evolution.fromId, so it never goes through
                            // the Evolution lookup; any other id for which fromId returns null is
                            // only logged.
                            if (msg.raceId.equals("human"))
                                data.initHuman(player.m_217043_());
                            else
                            {
                                Evolution evolution = Evolution.fromId(msg.raceId);
                                if (evolution != null)
                                    data.init(evolution);
                                else
                                    LOGGER.error("[Aldeto] SelectRacePacket: Unknown race ID: {}", msg.raceId);
                            }
                        }
                        catch (Throwable e)
                        {
                            LOGGER.error("[Aldeto] SelectRacePacket: Failed to init race '{}'", msg.raceId, e);
                        }
                        // Runs whether or not the race setup above succeeded, so an unknown or
                        // failed id still locks the choice.
                        data.setInitialized(true);

                        // 転生ボーナスの適用（種族の初期化より後に実行する）
                        try
                        {
                            SkillManager.grantReincarnationBonus(player, data);
                        }
                        catch (Throwable e)
                        {
                            LOGGER.error("[Aldeto] SelectRacePacket: reincarnation bonus failed", e);
                        }

                        try { SpiderCapability.sync(player); } catch (Throwable e) { LOGGER.error("[Aldeto] SelectRacePacket: sync failed", e); }
                        try
                        {
                            // These maxima are read after race init and the bonus, so any change
                            // those steps made to them is picked up here.
                            player.m_21153_(data.getMaxHP());
                            player.m_36324_().m_38705_(data.getMaxSPRed());
                            data.setMP(data.getMaxMP());
                            data.setSPYellow(data.getMaxSPYellow());
                            player.m_6210_();
                        } catch (Throwable e) { LOGGER.error("[Aldeto] SelectRacePacket: health/food/size failed", e); }
                        try
                        {
                            // MP and SPYellow were changed after the sync call above, so the data
                            // is flagged dirty again at the end.
                            SpiderCapability.markDirty(player);
                        } catch (Throwable e) { LOGGER.error("[Aldeto] SelectRacePacket: final sync failed", e); }
                    }
                });
            }
            catch (Throwable t)
            {
                LOGGER.error("[Aldeto] SelectRacePacket: UNCAUGHT throwable", t);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
