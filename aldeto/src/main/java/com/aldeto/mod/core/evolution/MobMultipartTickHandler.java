/*
 * Sets up multipart hitbox parts whenever a living entity joins a level. When the level check
 * passes, a part sync buffered under the entity's id is taken and applied in place of any existing
 * parts. Otherwise the entity's evolution is resolved, from spider data for players or from the
 * evolution id for mobs, and parts are refreshed only if that evolution is registered as
 * multipart.
 */
package com.aldeto.mod.core.evolution;

import com.aldeto.mod.client.ClientSyncHelper;
import com.aldeto.mod.core.entity.AldetoMob;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aldeto", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MobMultipartTickHandler {
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only living entities get past this check.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (!living.m_6084_()) return;

        if (living.m_9236_().m_5776_()) {
            // A part sync that arrived before the entity joined is applied now
            var pending = ClientSyncHelper.PENDING_MULTIPART_SYNCS.remove(living.m_19879_());
            // remove() consumes the buffered entry, so it is applied at most once; existing parts
            // are cleared first so the packet's parts are not stacked on them.
            if (pending != null) {
                PlayerMultipartHandler.removeAllParts(living);
                PlayerMultipartHandler.addPartsFromPacket(living, pending.partDefs(), pending.mainHitboxDef());
                living.m_6210_();
                // Returning here skips the evolution-based refresh, so the packet's parts win.
                return;
            }
        }

        Evolution evo = resolveEvolution(living);
        if (evo == null) return;

        // Evolutions not registered as multipart leave the entity's parts untouched.
        if (!BoundBoxRegistry.isMultipartForEvolution(evo)) return;

        PlayerMultipartHandler.refreshParts(living, evo);
    }

    private static Evolution resolveEvolution(LivingEntity entity) {
        if (entity instanceof Player player) {
            // A player without spider data resolves to null and gets no parts.
            return SpiderCapability.getSpiderData(player)
                .map(spiderData -> spiderData.getCurrentEvolution())
                .orElse(null);
        } else if (entity instanceof AldetoMob mob) {
            String evoId = mob.getMobEvolutionId();
            // A null or empty id means no evolution, so nothing is built.
            if (evoId == null || evoId.isEmpty()) return null;
            return Evolution.fromId(evoId);
        }
        return null;
    }
}
